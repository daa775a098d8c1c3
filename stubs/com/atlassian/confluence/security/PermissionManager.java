// Stand-in for Confluence: global administrator permissions.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.user.User;

public class PermissionManager {

    public PermissionManager() {
    }

    public boolean isSystemAdministrator(User user) {
        return user instanceof ConfluenceUserImpl u && u.isSystemAdmin();
    }

    public boolean isConfluenceAdministrator(User user) {
        return user instanceof ConfluenceUserImpl u && (u.isSystemAdmin() || u.isConfluenceAdmin());
    }
}
