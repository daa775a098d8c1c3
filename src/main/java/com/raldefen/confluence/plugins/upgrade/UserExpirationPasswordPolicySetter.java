/*
 * Build-5 upgrade task that goes through every user name with Confluence access, loads that user's
 * preferences and sets the expiring-policy flag to true only where no value is stored. A user who
 * already has the flag keeps it, whether true or false, so running the task again changes nothing.
 */
package com.raldefen.confluence.plugins.upgrade;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.confluence.plugins.passpolicy.PluginConstants;

import java.util.Collection;
import java.util.Collections;

import lombok.RequiredArgsConstructor;

/** Older versions applied password expiry to every user: a user without the flag gets it on. */
@RequiredArgsConstructor
public class UserExpirationPasswordPolicySetter implements PluginUpgradeTask {

    private static final String EXPIRING_POLICY_ENABLED = "com.raldefen.jira.plugins.passpolicy:expiring-policy-enabled";

    private final UserAccessor userAccessor;

    @Override
    public int getBuildNumber() {
        return 5;
    }

    @Override
    public String getShortDescription() {
        return "Turns password expiry on for users without the flag";
    }

    @Override
    public Collection<Message> doUpgrade() {
        for (String username : userAccessor.getUserNamesWithConfluenceAccess()) {
            UserPreferences preferences = userAccessor.getUserPreferences(userAccessor.getUserByName(username));
            // An empty result means the flag was never stored; a stored false is not empty and so
            // is never overwritten.
            if (preferences.getBoolean(EXPIRING_POLICY_ENABLED).isEmpty()) {
                preferences.setBoolean(EXPIRING_POLICY_ENABLED, true);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        return PluginConstants.PLUGIN_KEY;
    }
}
