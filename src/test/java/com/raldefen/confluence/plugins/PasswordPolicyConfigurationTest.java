/*
 * Drives the administrator configuration pages with form posts and reads saved values back from
 * the configuration bean. A full valid form is held once, and each test changes or adds fields
 * before posting. The first test views, saves and re-reads settings, including a post that carries
 * only some fields. The second posts invalid values, checks that each error is shown on the page,
 * and checks that the stored minimum length stays at its earlier value.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PasswordPolicyConfigurationTest extends HostTestSupport {

    /**
     * Flat name/value pairs in posting order. Most __checkbox_ markers appear without their field,
     * so those boxes post unticked; a test switches one on by adding the field through save.
     */
    private static final String[] VALID = {"enabled", "true", "__checkbox_enabled", "true",
            "maximumPasswordAge", "30", "passwordsRemebmeredInHistory", "3", "minPasswordLength", "10", "maxPasswordLength", "64",
            "__checkbox_passwordCharacterCharacteristicsEnabled", "true", "numberOfCharacteristics", "0",
            "digitCharacterRule", "0", "nonAlphanumericCharacterRule", "0", "uppercaseCharacterRule", "0", "lowercaseCharacterRule", "0",
            "__checkbox_adminCanSkipPasswordChange", "true", "__checkbox_passwordExpirationNotifierEnabled", "true",
            "passwordExpirationNotifierDuration", "5", "__checkbox_userAccountLockingEnabled", "true",
            "__checkbox_userAccountLockingAfterPasswordExpirationEnabled", "true", "daysAfterPasswordExpirationToLockUserAccount", "7",
            "__checkbox_userAccountLockingAfterFailedLoginsEnabled", "true", "numberOfFailedAttemptsToLockUser", "5"};

    /**
     * Copies the valid form, then handles changes as name/value pairs. A name already present has
     * the value after it replaced, and an unknown name is appended with its value. For example,
     * save("minPasswordLength", "70") turns "10" into "70". An odd number of arguments throws on
     * the missing value.
     */
    private HttpResponse<String> save(String... changes) throws Exception {
        List<String> form = new ArrayList<>(Arrays.asList(VALID));
        for (int i = 0; i < changes.length; i += 2) {
            int at = form.indexOf(changes[i]);
            if (at >= 0) {
                form.set(at + 1, changes[i + 1]);
            } else {
                form.addAll(List.of(changes[i], changes[i + 1]));
            }
        }
        return as("admin", "admin").postForm("/admin/passpolicy/doeditconfiguration.action", form.toArray(new String[0]));
    }

    private int savedMinimumLength() {
        return host.getBean(PluginConfigurationService.class).getConfiguration().getMinPasswordLength();
    }

    @Test
    void administratorViewsAndEditsTheSettings() throws Exception {
        String view = as("admin", "admin").get("/admin/passpolicy/configuration.action").body();
        // Without a licence the page shows the licence notice; the save below still stores values,
        // as the next assertions show.
        assertTrue(view.contains("licence can not be used"));
        assertTrue(as("admin", "admin").get("/admin/passpolicy/editconfiguration.action").body().contains("value=\"255\""));

        assertTrue(save().body().contains("licence can not be used"));
        assertEquals(10, savedMinimumLength());
        assertEquals(30, host.getBean(PluginConfigurationService.class).getConfiguration().getMaximumPasswordAge());

        preferences("admin").setLong("last_password_changed_date_property", System.currentTimeMillis());
        save("passwordExpirationNotifierEnabled", "true", "passwordExpirationNotifierEmailFromName", "IT desk",
                "passwordExpirationNotifierEmailSubject", "Change it soon");
        // The saved subject is rendered back into the edit form as the field's value.
        assertTrue(as("admin", "admin").get("/admin/passpolicy/editconfiguration.action").body().contains("value=\"Change it soon\""));

        // A post with only a handful of fields and no checkbox markers is still accepted and
        // stores a minimum length of 8.
        assertEquals(200, as("admin", "admin").postForm("/admin/passpolicy/doeditconfiguration.action", "enabled", "true",
                "maximumPasswordAge", "30", "passwordsRemebmeredInHistory", "3", "minPasswordLength", "8", "maxPasswordLength", "64",
                "numberOfFailedAttemptsToLockUser", "5").statusCode());
        assertEquals(8, savedMinimumLength());
    }

    @Test
    void postedValuesAreCheckedBeforeAnythingIsSaved() throws Exception {
        // Non-numeric input is echoed into the field and followed by an error span; the exact
        // markup is compared.
        assertTrue(save("minPasswordLength", "abc").body().contains("name=\"minPasswordLength\" value=\"abc\"> <span class=\"error\">abc </span>"));
        // 70 exceeds the maximum length of 64 in the valid form.
        assertTrue(save("minPasswordLength", "70").body().contains("Minimum password length can't be greater than maximum"));
        // Six digits plus six uppercase letters need 6 + 6 = 12 characters, more than the minimum
        // length of 10.
        assertTrue(save("passwordCharacterCharacteristicsEnabled", "true", "numberOfCharacteristics", "2",
                "digitCharacterRule", "6", "uppercaseCharacterRule", "6").body()
                .contains("Minimum length based on defined character rules is 12"));
        // Two characteristics are required but only the digit rule is non-zero, so at most one can
        // be met.
        assertTrue(save("passwordCharacterCharacteristicsEnabled", "true", "numberOfCharacteristics", "2",
                "digitCharacterRule", "1").body().contains("Max number of characteristict is 1"));
        assertTrue(save("maximumPasswordAge", "400").body().contains("Number must be between 0 and 365."));
        // None of the invalid posts stored anything, so the minimum length keeps the value it had
        // before them.
        assertEquals(6, savedMinimumLength());
    }
}
