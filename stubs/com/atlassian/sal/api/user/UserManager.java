// Stand-in for Confluence: SAL's user manager.
package com.atlassian.sal.api.user;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

/**
 * A class bound to Confluence's accessor and permission manager here; in SAL, UserManager is an
 * interface.
 */
public class UserManager {
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;

    public UserManager(UserAccessor userAccessor, PermissionManager permissionManager) {
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
    }

    public UserProfile getRemoteUser() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? null : new UserProfile(user);
    }

    public UserKey getRemoteUserKey() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? null : user.getKey();
    }

    public boolean isSystemAdmin(UserKey key) {
        return permissionManager.isSystemAdministrator(userAccessor.getUserByKey(key));
    }

    public boolean authenticate(String username, String password) {
        return userAccessor.authenticate(username, password);
    }
}
