// Stand-in for Confluence: login facts about one user.
package com.atlassian.confluence.security.login;

public class LoginInfo {
    private final Integer currentFailedLoginCount;

    public LoginInfo(Integer currentFailedLoginCount) {
        this.currentFailedLoginCount = currentFailedLoginCount;
    }

    public Integer getCurrentFailedLoginCount() {
        return currentFailedLoginCount;
    }
}
