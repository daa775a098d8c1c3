/*
 * Checks lock-after dates set by an administrator over REST. A date that has passed locks the user
 * on the next request, a future one does not, and removal drops the date from the list. Invalid
 * requests return named errors without storing anything.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LockAfterDateTest extends HostTestSupport {

    private static final String REST = "/rest/passpolicy/1.0/";

    /**
     * Posts as admin, with the JSON built by concatenation so the arguments go in as given; a
     * successful call returns {}.
     */
    private String lockDate(String username, String date) throws Exception {
        return as("admin", "admin").postJson(REST + "updateUserAccountLockAfterDatePolicy",
                "{\"username\":\"" + username + "\",\"lockDate\":\"" + date + "\"}").body();
    }

    @Test
    void accountIsLockedOnceItsDateHasPassed() throws Exception {
        configure(c -> {
            c.setEnabled(true);
            c.setUserAccountLockingEnabled(true);
        });
        // Dates use the form year/month/day hours:minutes.
        assertEquals("{}", lockDate("alice", "2020/01/02 10:00"));
        assertEquals("{}", lockDate("bob", "2999/12/31 23:59"));
        String list = as("admin", "admin").get("/admin/passpolicy/lockafterdate.action").body();
        assertTrue(list.contains("2020/01/02 10:00") && list.contains("2999/12/31 23:59"));

        assertTrue(as("alice", "alice123").get("/dashboard.action").headers().firstValue("Location").orElseThrow()
                .endsWith("/users/useraccountlocked.action"));
        // bob's date lies in the future, so he still reaches the dashboard.
        assertEquals(200, as("bob", "bob123").get("/dashboard.action").statusCode());

        as("admin", "admin").postJson(REST + "removeUserAccountLockAfterDatePolicy", "{\"username\":\"bob\"}");
        assertFalse(as("admin", "admin").get("/admin/passpolicy/lockafterdate.action").body().contains("2999/12/31 23:59"));
    }

    @Test
    void onlyAnAdministratorSetsAValidDateForAnotherKnownUser() throws Exception {
        assertTrue(lockDate("nobody", "2020/01/02 10:00").contains("User nobody doesn't exits."));
        assertTrue(lockDate("admin", "2020/01/02 10:00").contains("You can't lock confluence admin."));
        // The refused request stored no lock date for the administrator.
        assertFalse(preferences("admin").getLong("intenso-password-policy-user-lock-after-date").isPresent());
        assertTrue(lockDate("bob", "next week").contains("\"dateError\":\"Not a valid date: next week\""));
        // bob is not an administrator, so his request for carol fails with usernameError.
        assertTrue(as("bob", "bob123").postJson(REST + "updateUserAccountLockAfterDatePolicy",
                "{\"username\":\"carol\",\"lockDate\":\"2020/01/02 10:00\"}").body().contains("usernameError"));
        // None of the refused requests left a stored date.
        assertFalse(preferences("bob").getLong("intenso-password-policy-user-lock-after-date").isPresent()
                || preferences("carol").getLong("intenso-password-policy-user-lock-after-date").isPresent());
    }
}
