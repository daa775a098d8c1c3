// Stand-in for Confluence: embedded Crowd's user lookup.
package com.atlassian.crowd.embedded.api;

import com.atlassian.confluence.user.UserAccessor;

/**
 * A class here; in Crowd, CrowdService is an interface.
 */
public class CrowdService {
    private final UserAccessor userAccessor;

    public CrowdService(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public User getUser(String name) {
        return userAccessor.getUser(name) instanceof User user ? user : null;
    }
}
