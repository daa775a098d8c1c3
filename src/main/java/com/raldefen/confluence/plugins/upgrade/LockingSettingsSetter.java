/*
 * Upgrade task for build 3 that fills the stored property for locking after password expiry from
 * the account-locking flag of the current plugin configuration. It does so only when that property
 * has no value yet, so a value already saved, or one left by an earlier run, is kept. It reads
 * through the configuration service, writes through the properties service and returns no
 * messages.
 */
package com.raldefen.confluence.plugins.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.confluence.plugins.passpolicy.PluginConstants;
import com.raldefen.confluence.plugins.service.PasswordPolicyPropertiesService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import java.util.Collection;
import java.util.Collections;

import lombok.RequiredArgsConstructor;

/** The "locking" setting of older versions meant locking after password expiry. */
@RequiredArgsConstructor
public class LockingSettingsSetter implements PluginUpgradeTask {

    private static final String LOCKING_AFTER_PASSWORD_EXPIRATION = "userAccountLockingAfterPasswordExpirationEnabled";

    private final PluginConfigurationService pluginConfigurationService;
    private final PasswordPolicyPropertiesService passwordPolicyPropertiesService;

    @Override
    public int getBuildNumber() {
        return 3;
    }

    @Override
    public String getShortDescription() {
        return "Sets locking after password expiry from the locking setting";
    }

    @Override
    public Collection<Message> doUpgrade() {
        if (passwordPolicyPropertiesService.getProperty(LOCKING_AFTER_PASSWORD_EXPIRATION) == null) {
            // The flag must not be null, since toString is called on it; a true flag is stored as
            // the text "true".
            Boolean locking = pluginConfigurationService.getConfiguration().getUserAccountLockingEnabled();
            passwordPolicyPropertiesService.setPropertyValue(LOCKING_AFTER_PASSWORD_EXPIRATION, locking.toString());
        }
        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        return PluginConstants.PLUGIN_KEY;
    }
}
