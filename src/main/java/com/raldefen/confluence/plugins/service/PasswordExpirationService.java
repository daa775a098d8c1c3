/*
 * Declares operations to switch password expiration on or off per user and per group, and to query
 * those flags, including a combined check over a user and all of their groups.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;

public interface PasswordExpirationService {
    void setExpirationPolicyEnabledForUser(String username, boolean expitarionPolicyEnabled);

    boolean isExpirationPolicyEnabled(ConfluenceUser user);

    boolean isExpirationPolicyGloballyEnabled(ConfluenceUser user);

    void update(Group group, Boolean expitarionPolicyEnabled);

    boolean isExpirationPolicyEnabled(Group group);

    void update(String groupName, Boolean expitarionPolicyEnabled);

    boolean isExpirationPolicyEnabled(String groupName);
}
