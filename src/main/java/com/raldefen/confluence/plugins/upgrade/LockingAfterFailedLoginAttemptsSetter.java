/*
 * An SAL upgrade task for this add-on. When the failed-login locking flag has never been stored,
 * it stores the flag as false and the fresh-install attempt count beside it, then reports no
 * messages.
 */
package com.raldefen.confluence.plugins.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.PluginConstants;
import com.raldefen.confluence.plugins.service.PasswordPolicyPropertiesService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import java.util.Collection;
import java.util.Collections;

import lombok.RequiredArgsConstructor;

/** Older versions had no locking after failed logins: it starts off, with the fresh-install number of attempts. */
@RequiredArgsConstructor
public class LockingAfterFailedLoginAttemptsSetter implements PluginUpgradeTask {

    private static final String LOCKING_AFTER_FAILED_LOGINS = "userAccountLockingAfterFailedLoginsEnabled";
    private static final String NUMBER_OF_FAILED_ATTEMPTS = "numberOfFailedAttemptsToLockUser";

    private final PluginConfigurationService pluginConfigurationService;
    private final PasswordPolicyPropertiesService passwordPolicyPropertiesService;

    @Override
    public int getBuildNumber() {
        // SAL runs the task when this add-on's recorded build number is below 4 and then records
        // 4, so a later task needs a higher number.
        return 4;
    }

    @Override
    public String getShortDescription() {
        return "Sets locking after failed logins off";
    }

    @Override
    public Collection<Message> doUpgrade() {
        // A null property means the flag was never stored. Where it exists, both the flag and the
        // attempt count are left as they are, so an administrator's saved choice remains.
        if (passwordPolicyPropertiesService.getProperty(LOCKING_AFTER_FAILED_LOGINS) == null) {
            PluginConfiguration freshInstall = new PluginConfiguration();
            passwordPolicyPropertiesService.setPropertyValue(LOCKING_AFTER_FAILED_LOGINS, Boolean.FALSE.toString());
            // The count is taken from a fresh PluginConfiguration, so it matches the default there
            // (5) without a second literal.
            passwordPolicyPropertiesService.setPropertyValue(NUMBER_OF_FAILED_ATTEMPTS,
                    freshInstall.getNumberOfFailedAttemptsToLockUser().toString());
        }
        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        return PluginConstants.PLUGIN_KEY;
    }
}
