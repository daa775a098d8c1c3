/*
 * Checks that the account locks on the configured number of failed logins. The failed-login
 * endpoint then returns the configured locked-page text, and an empty message before that or for
 * an unknown user.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FailedLoginLockTest extends HostTestSupport {

    private static final String CHECK = "/rest/passpolicy/1.0/failedLoginAttempt?username=";

    @Test
    void accountIsLockedAfterTooManyFailedLogins() throws Exception {
        configure(c -> {
            c.setEnabled(true);
            c.setUserAccountLockingEnabled(true);
            c.setUserAccountLockingAfterFailedLoginsEnabled(true);
            c.setNumberOfFailedAttemptsToLockUser(3);
            c.setUserAccountLockedPageConent("Too many failed logins");
        });
        for (int attempt = 1; attempt <= 2; attempt++) {
            anonymous().postForm("/login.action", "os_username", "bob", "os_password", "wrong");
        }
        // Two failures are below the limit of 3, so the message is still empty.
        assertEquals("{\"message\":\"\"}", anonymous().get(CHECK + "bob").body());

        anonymous().postForm("/login.action", "os_username", "bob", "os_password", "wrong");
        assertEquals("{\"message\":\"Too many failed logins\"}", anonymous().get(CHECK + "bob").body());
        // Even the correct password now lands on the locked page.
        assertTrue(as("bob", "bob123").get("/dashboard.action").headers().firstValue("Location").orElseThrow()
                .endsWith("/users/useraccountlocked.action"));

        assertEquals("{\"message\":\"\"}", anonymous().get(CHECK + "nobody").body());
    }
}
