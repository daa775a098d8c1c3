/*
 * Checks saving one setting at a time through the REST endpoint. A refused value leaves the stored
 * setting untouched, an accepted one returns an empty error map, and a translated text is stored
 * under its language key.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import org.junit.jupiter.api.Test;

class ConfigurationRestServiceTest extends HostTestSupport {

    private static final String UPDATE = "/rest/passpolicy/1.0/config/updateConfigValue";
    private static final String SUBJECT = "passwordExpirationNotifierEmailSubject";

    @Test
    void singleSettingsAndTranslatedTextsAreSavedOverRest() throws Exception {
        Client admin = as("admin", "admin");
        assertTrue(admin.get("/admin/passpolicy/overview.action").body().contains("minPasswordLength"));

        String refused = admin.postJson(UPDATE, "{\"id\":\"minPasswordLength\",\"value\":\"abc\"}").body();
        assertTrue(refused.contains("Not a whole number: abc"));
        assertTrue(admin.postJson(UPDATE, "{\"id\":\"minPasswordLength\",\"value\":\"4\"}").body().contains("between 6 and 255"));
        // Both refused values leave the fresh-install minimum of 6 in place.
        assertEquals(6, host.getBean(PluginConfigurationService.class).getConfiguration().getMinPasswordLength());

        // A ConfigJsonResponse with no errors serializes as an empty errors object.
        assertEquals("{\"errors\":{}}", admin.postJson(UPDATE, "{\"id\":\"minPasswordLength\",\"value\":\"10\"}").body());
        assertEquals(10, host.getBean(PluginConfigurationService.class).getConfiguration().getMinPasswordLength());

        // The key field names the language the value is stored under.
        admin.postJson(UPDATE, "{\"id\":\"" + SUBJECT + "\",\"value\":\"Ihr Passwort laeuft ab\",\"key\":\"de_DE\"}");
        String translation = "/rest/passpolicy/1.0/config/getTranslation/" + SUBJECT + "/";
        assertEquals("Ihr Passwort laeuft ab", admin.get(translation + "de_DE").body());
        // A language with no saved text returns the English one.
        assertEquals("Your Confluence password expires soon", admin.get(translation + "es_ES").body());
    }
}
