/*
 * Build-1 upgrade task that moves settings out of the global SAL plugin settings: for each known
 * key with a stored value, it writes the value to the password-policy properties service and then
 * removes the global entry. The key list joins the property names of a default PluginConfiguration
 * with the keys of the default email texts. Keys without a value are skipped, so a second run
 * finds nothing left and changes nothing.
 */
package com.raldefen.confluence.plugins.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.confluence.plugins.passpolicy.EmailTemplate;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.PluginConstants;
import com.raldefen.confluence.plugins.service.PasswordPolicyPropertiesService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

/** Older versions kept the settings in the global plugin settings, under the keys the AO properties use now. */
@RequiredArgsConstructor
public class MoveProperitiesToAO implements PluginUpgradeTask {

    private final PluginSettingsFactory pluginSettingsFactory;
    private final PluginConfigurationService pluginConfigurationService;
    private final PasswordPolicyPropertiesService passwordPolicyPropertiesService;

    @Override
    public int getBuildNumber() {
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "Moves the settings from the plugin settings to the AO properties";
    }

    @Override
    public Collection<Message> doUpgrade() {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // Only the key set of a default configuration is used; copying it into an ArrayList makes
        // room to append the email-text keys.
        List<String> settings = new ArrayList<>(new PluginConfiguration().toProperties().keySet());
        settings.addAll(EmailTemplate.DEFAULT_TEXTS.keySet());
        for (String setting : settings) {
            Object value = pluginSettings.get(setting);
            if (value != null) {
                passwordPolicyPropertiesService.setPropertyValue(setting, value.toString());
                // Removal comes after the write, so if setPropertyValue throws, the global entry
                // is still there for the next run.
                pluginSettings.remove(setting);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        return PluginConstants.PLUGIN_KEY;
    }
}
