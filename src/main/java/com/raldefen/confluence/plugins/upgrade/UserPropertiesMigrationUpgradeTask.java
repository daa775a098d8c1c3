/*
 * Build-6 upgrade task that goes through every user with Confluence access and, for each key in
 * DATES, rewrites a preference held as digit text as the same number stored as a long. Other
 * preferences, and values that are not digit text, are left as they are.
 */
package com.raldefen.confluence.plugins.upgrade;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.confluence.plugins.passpolicy.PluginConstants;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.service.LockUserAccountServiceImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/** Older versions kept the users' dates as text (milliseconds): they become the long values read now. */
@RequiredArgsConstructor
public class UserPropertiesMigrationUpgradeTask implements PluginUpgradeTask {

    private static final List<String> DATES = List.of(
            UserPasswordPolicy.LAST_PASSWORD_CHANGED_DATE,
            UserPasswordPolicy.LAST_EXPIRATION_NOTIFICATION_SEND_DATE,
            UserPasswordPolicy.LAST_EXPIRED_NOTIFICATION_SEND_DATE,
            LockUserAccountServiceImpl.USER_LOCK_AFTER_DATE_KEY);

    private final UserAccessor userAccessor;

    @Override
    public int getBuildNumber() {
        return 6;
    }

    @Override
    public String getShortDescription() {
        return "Turns the users' text dates into long values";
    }

    @Override
    public Collection<Message> doUpgrade() {
        for (String username : userAccessor.getUserNamesWithConfluenceAccess()) {
            UserPreferences preferences = userAccessor.getUserPreferences(userAccessor.getUserByName(username));
            for (String key : DATES) {
                String text = preferences.getString(key);
                // isNumeric is false for null or empty text, so missing keys are skipped. It is
                // also false for a sign or decimal point, so "-5" or "1.5" stay text, while
                // "12345" becomes the long 12345. A digit run too long for a long makes parseLong
                // throw, which ends the task at that user.
                if (StringUtils.isNumeric(text)) {
                    preferences.setLong(key, Long.parseLong(text));
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        return PluginConstants.PLUGIN_KEY;
    }
}
