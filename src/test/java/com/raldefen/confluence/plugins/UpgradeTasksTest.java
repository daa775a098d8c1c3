/*
 * Seeds data in an older layout before the host starts, then checks what start-up migrated.
 * Settings move out of the global plugin settings, and the old subject is returned for both de_DE
 * and fr_FR. A text change date becomes a long, a missing expiry flag becomes true, and the lock
 * options get values. The second test changes migrated values, runs every exported upgrade task
 * again by hand, and checks that nothing was overwritten.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.configuration.PasswordPolicyConfigurationService;
import com.raldefen.confluence.plugins.service.PasswordPolicyPropertiesService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class UpgradeTasksTest extends HostTestSupport {

    private static final String EXPIRY = "com.raldefen.jira.plugins.passpolicy:expiring-policy-enabled";
    private static final String CHANGED = "last_password_changed_date_property";

    /** An older version's data: settings in the plugin settings, a plain-text subject, text dates, no expiry flags. */
    @Override
    protected void beforeStart() {
        // Old settings live as strings in the global plugin settings, where the migration must
        // find and remove them.
        PluginSettings settings = host.getPluginSettingsFactory().createGlobalSettings();
        settings.put("minPasswordLength", "9");
        settings.put("userAccountLockingEnabled", "true");
        settings.put("passwordExpirationNotifierEmailSubject", "Old subject");
        // The change date is stored as text holding epoch milliseconds, which the migration must
        // turn into a long.
        preferences("alice").setString(CHANGED, "1700000000000");
        // bob already has an explicit false flag, which must survive both start-up and a rerun.
        preferences("bob").setBoolean(EXPIRY, false);
    }

    private PluginConfiguration configuration() {
        return host.getBean(PluginConfigurationService.class).getConfiguration();
    }

    @Test
    void hostStartBringsOlderDataUpToDate() throws Exception {
        // Six upgrade tasks are expected to be exported as services.
        assertEquals(6, OsgiServices.exported(PluginUpgradeTask.class).size());
        assertEquals(9, configuration().getMinPasswordLength());
        // The migrated key no longer exists in the old settings.
        assertNull(host.getPluginSettingsFactory().createGlobalSettings().get("minPasswordLength"));
        PasswordPolicyConfigurationService service = host.getBean(PasswordPolicyConfigurationService.class);
        assertEquals("Old subject", service.getTranslation("de_DE", "passwordExpirationNotifierEmailSubject"));
        assertEquals("Old subject", service.getTranslation("fr_FR", "passwordExpirationNotifierEmailSubject"));
        assertTrue(configuration().getUserAccountLockingAfterPasswordExpirationEnabled());
        assertEquals(false, configuration().getUserAccountLockingAfterFailedLoginsEnabled());
        // alice had no flag, so the migration adds one set to true.
        assertEquals(Optional.of(true), preferences("alice").getBoolean(EXPIRY));
        assertEquals(Optional.of(1700000000000L), preferences("alice").getLong(CHANGED));
        // The report reads the migrated long and renders it as a date.
        assertTrue(as("admin", "admin").get("/admin/passpolicy/userpasswordpolicies.action?username=alice").body().contains("2023-11-14"));
    }

    @Test
    void tasksThatAlreadyRanChangeNothing() throws Exception {
        PasswordPolicyPropertiesService properties = host.getBean(PasswordPolicyPropertiesService.class);
        // Values are changed after migration, so a task that rewrote them on a rerun would show up
        // below.
        properties.setPropertyValue("userAccountLockingAfterPasswordExpirationEnabled", "false");
        properties.setPropertyValue("numberOfFailedAttemptsToLockUser", "9");
        String subject = properties.getPropertyValue("passwordExpirationNotifierEmailSubject");

        // Each task is run directly, bypassing any record that it already ran, so the tasks
        // themselves must skip work that is done.
        for (PluginUpgradeTask task : OsgiServices.exported(PluginUpgradeTask.class)) {
            task.doUpgrade();
        }
        assertEquals(false, configuration().getUserAccountLockingAfterPasswordExpirationEnabled());
        assertEquals(9, configuration().getNumberOfFailedAttemptsToLockUser());
        assertEquals(subject, properties.getPropertyValue("passwordExpirationNotifierEmailSubject"));
        assertEquals(9, configuration().getMinPasswordLength());
        assertEquals(Optional.of(false), preferences("bob").getBoolean(EXPIRY));
        assertEquals(Optional.of(1700000000000L), preferences("alice").getLong(CHANGED));
    }
}
