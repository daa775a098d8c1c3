/*
 * Keeps a group's name and whether password expiry applies to it, both fixed at construction, for
 * display in views. The name is copied once, so a later rename is not seen.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.user.Group;

public class FormattedGroupPasswordExpirationPolicy {
    private boolean isExpiringEnabled;
    private String groupName;

    public FormattedGroupPasswordExpirationPolicy(Group group, boolean isExpiringEnabled) {
        this.isExpiringEnabled = isExpiringEnabled;
        this.groupName = group.getName();
    }

    public boolean getIsExpiringEnabled()
    {
        return this.isExpiringEnabled;
    }

    public String getGroupName()
    {
        return this.groupName;
    }
}
