/*
 * Checks password changes against the policy in two ways. Through the change-password form over
 * HTTP, each refusal comes back as a message on the page and a success as a redirect. Through
 * PasswordPolicyService directly, each broken rule yields one message, and
 * validatePasswordWithRules reports each rule as true or false.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.confluence.plugins.service.PasswordPolicyService;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChangeUserPasswordTest extends HostTestSupport {

    /**
     * Sends the same value as password and confirmation, so only the current and new passwords
     * vary.
     */
    private HttpResponse<String> change(Client client, String current, String password) throws Exception {
        return client.postForm("/users/dochangemypassword.action", "current", current, "password", password, "confirm", password);
    }

    @Test
    void userChangesOwnPasswordUnderThePolicy() throws Exception {
        minimumEightWithADigitAndThreeRemembered();
        Client alice = as("alice", "alice123");

        assertTrue(alice.get("/users/changemypassword.action").body().contains("At least 1 digit(s)."));
        assertTrue(change(alice, "wrong", "longpass1").body().contains("Your current password is not correct."));
        assertTrue(change(alice, "alice123", "short1").body().contains("must be 8 to 255 characters long"));
        assertTrue(change(alice, "alice123", "longpassword").body().contains("at least 1 of the character rules"));
        assertTrue(alice.postForm("/users/dochangemypassword.action", "current", "alice123", "password", "longpass1", "confirm", "longpass2")
                .body().contains("The new entered password and the confirmed one do not match."));
        // None of the refused attempts above changed the stored password.
        assertTrue(host.getUserAccessor().authenticate("alice", "alice123"));

        // A successful change answers with a redirect and records the change date in the user's
        // preferences.
        assertEquals(302, change(alice, "alice123", "longpass1").statusCode());
        assertTrue(host.getUserAccessor().authenticate("alice", "longpass1"));
        assertTrue(preferences("alice").getLong("last_password_changed_date_property").isPresent());

        // Logs in again with the new password; going back to alice123 is refused because it is
        // among the three remembered passwords.
        HttpResponse<String> back = change(as("alice", "longpass1"), "longpass1", "alice123");
        assertTrue(back.body().contains("must differ from the last 3 password(s)"));
        assertTrue(host.getUserAccessor().authenticate("alice", "longpass1"));
    }

    @Test
    void rulesApplyOnlyWhenThePolicyIsOnAndEachBrokenRuleGivesAMessage() {
        PasswordPolicyService service = host.getBean(PasswordPolicyService.class);
        // With the policy off, every password passes, even a single character.
        assertEquals(List.of(), service.validatePassword("x", "alice"));

        configure(c -> {
            c.setEnabled(true);
            c.setMinPasswordLength(8);
            c.setMaxPasswordLength(10);
        });
        assertEquals(List.of(), service.validatePassword("abcdefgh", "alice"));
        // Eleven characters break only the maximum of 10, hence a single message.
        assertEquals(1, service.validatePassword("abcdefghijk", "alice").size());

        // configure edits the current settings, so the length limits of 8 to 10 still hold.
        // abcdefG1 meets the digit and uppercase rules, two of three; abcdefg1 meets only the
        // digit rule and gets the one characteristics message.
        configure(c -> {
            c.setNumberOfCharacteristics(2);
            c.setDigitCharacterRule(1);
            c.setUppercaseCharacterRule(1);
            c.setNonAlphanumericCharacterRule(1);
        });
        assertEquals(List.of(), service.validatePassword("abcdefG1", "alice"));
        List<String> messages = service.validatePassword("abcdefg1", "alice");
        assertEquals(List.of("The password must match at least 2 of the character rules below."), messages);
        assertEquals(false, service.validatePasswordWithRules("abcdefg1", "alice").get("uppercase"));

        configure(c -> c.setPasswordsRemebmeredInHistory(2));
        service.userPasswordChanged("alice", "firstPw1");
        service.userPasswordChanged("alice", "secondPw1");
        // firstPw1 passes the length and character rules, so its single message comes from the
        // history.
        assertEquals(1, service.validatePassword("firstPw1", "alice").size());
        assertFalse(service.validatePasswordWithRules("firstPw1", "alice").get("history"));
        assertTrue(service.validatePasswordWithRules("thirdPw1", "alice").get("history"));
        service.userPasswordChanged("alice", "thirdPw1");
        service.userPasswordChanged("alice", "fourthPw1");
        // After two more changes, firstPw1 is allowed again while secondPw1 is still refused.
        assertTrue(service.validatePasswordWithRules("firstPw1", "alice").get("history"));
        assertFalse(service.validatePasswordWithRules("secondPw1", "alice").get("history"));
    }
}
