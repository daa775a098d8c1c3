// Stand-in for Confluence: counts failed logins per user.
package com.atlassian.confluence.security.login;

import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginManager {
    private final Map<String, Integer> failedLogins = new ConcurrentHashMap<>();

    public LoginInfo getLoginInfo(User user) {
        String name = user == null ? null : user.getName();
        return new LoginInfo(name == null ? 0 : failedLogins.getOrDefault(name, 0));
    }

    public void onFailedLoginAttempt(String username) {
        if (username != null) {
            failedLogins.merge(username, 1, Integer::sum);
        }
    }

    public void onSuccessfulLoginAttempt(String username) {
        if (username != null) {
            failedLogins.remove(username);
        }
    }
}
