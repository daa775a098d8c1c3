// Stand-in for Confluence: SAL's view of a user.
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.ConfluenceUser;

public class UserProfile {
    private final ConfluenceUser user;

    public UserProfile(ConfluenceUser user) {
        this.user = user;
    }

    public String getUsername() {
        return user.getName();
    }
}
