/*
 * Stores and reads the password-expiration switch at two levels: a boolean in each user's
 * preferences, and a string property per group name kept through PasswordPolicyPropertiesService.
 * Writes take effect only when the current remote user is a Confluence administrator, while reads
 * need no permission. isExpirationPolicyGloballyEnabled combines both levels, so a user counts as
 * covered only when each of their groups allows it and their own flag is set.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;

import org.springframework.stereotype.Component;

@Component
public class PasswordExpirationServiceImpl implements PasswordExpirationService {
    private final UserManager userManager;
    private final UserAccessor userAccessor;
    private final PasswordPolicyPropertiesService passwordPolicyPropertiesService;
    private final PermissionManager permissionManager;


    public PasswordExpirationServiceImpl(UserManager userManager,
                                         UserAccessor userAccessor,
                                         PasswordPolicyPropertiesService passwordPolicyPropertiesService, PermissionManager permissionManager) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.passwordPolicyPropertiesService = passwordPolicyPropertiesService;
        this.permissionManager = permissionManager;
    }

    @Override
    public void setExpirationPolicyEnabledForUser(String username, boolean expitarionPolicyEnabled) {
        // The caller is resolved from the current request's remote user key. When the admin check
        // fails, the method returns without error, so a refused write looks the same to the caller
        // as a successful one.
        ConfluenceUser loggedInUser = userAccessor.getUserByKey(userManager.getRemoteUserKey());
        if (isConfluenceAdmin(loggedInUser)) {
            ConfluenceUser user = userAccessor.getUserByName(username);
            // An unknown user name is ignored.
            if (user != null) {
                UserPreferences preferences = userAccessor.getUserPreferences(user);
                // The same preference key is read by isExpirationPolicyEnabled(ConfluenceUser) and
                // by the notifier's check.
                preferences.setBoolean("com.raldefen.jira.plugins.passpolicy:expiring-policy-enabled", expitarionPolicyEnabled);
            }
        }
    }

    @Override
    public boolean isExpirationPolicyEnabled(ConfluenceUser user) {
        UserPreferences preferences = userAccessor.getUserPreferences(user);
        return preferences.getBoolean("com.raldefen.jira.plugins.passpolicy:expiring-policy-enabled").orElse(false);
    }

    @Override
    public boolean isExpirationPolicyGloballyEnabled(ConfluenceUser user) {
        // A single group with the policy off decides the result. Example: group A with no property
        // (counted as on) and group B stored as "false" give false without the user flag being
        // read. A user with no groups falls through to the user flag alone.
        for (String groupName : userAccessor.getGroupNames(user)) {
            if (!isExpirationPolicyEnabled(groupName)) {
                return false;
            }
        }
        return isExpirationPolicyEnabled(user);
    }

    @Override
    public void update(Group group, Boolean expitarionPolicyEnabled) {
        update(group.getName(), expitarionPolicyEnabled);
    }

    @Override
    public void update(String groupName, Boolean expitarionPolicyEnabled) {
        ConfluenceUser loggedInUser = userAccessor.getUserByKey(userManager.getRemoteUserKey());
        if (isConfluenceAdmin(loggedInUser)) {
            // Stored as the text "true" or "false" under the bare group name as key; a null
            // Boolean would fail on toString.
            passwordPolicyPropertiesService.setPropertyValue(groupName, expitarionPolicyEnabled.toString());
        }
    }

    @Override
    public boolean isExpirationPolicyEnabled(Group group) {
        return isExpirationPolicyEnabled(group.getName());
    }

    @Override
    public boolean isExpirationPolicyEnabled(String groupName) {
        // A group with no stored property counts as enabled, so groups default to on while the
        // user flag defaults to off. Whether a property exists is checked through the DAO-backed
        // getProperty, but its value is read from the cache.
        if (passwordPolicyPropertiesService.getProperty(groupName) == null) {
            return true;
        } else {
            // parseBoolean turns anything other than a case-insensitive "true", including null,
            // into false.
            return Boolean.parseBoolean(passwordPolicyPropertiesService.getPropertyValue(groupName));
        }
    }

    private boolean isConfluenceAdmin(ConfluenceUser loggedInUser) {
        return permissionManager.isConfluenceAdministrator(loggedInUser);
    }

}
