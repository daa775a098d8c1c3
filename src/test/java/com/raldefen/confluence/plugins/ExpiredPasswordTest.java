/*
 * Checks when a password counts as expired and what follows from it. An expired user is redirected
 * to the change-password page, and a change ends the redirect. An administrator may skip the
 * change only when the setting allows it, and the password age of every user is reset by POST
 * only.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.confluence.plugins.service.PasswordPolicyService;

import java.net.http.HttpResponse;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class ExpiredPasswordTest extends HostTestSupport {

    private static final String CHANGED = "last_password_changed_date_property";

    /**
     * Turns the policy on with a maximum age of 30 days; a user with no change date then counts as
     * expired.
     */
    private void expiresAfter30Days() {
        configure(c -> {
            c.setEnabled(true);
            c.setMaximumPasswordAge(30);
        });
    }

    @Test
    void expiredPasswordMustBeChangedAndAnAdministratorMaySkip() throws Exception {
        expiresAfter30Days();
        Client alice = as("alice", "alice123");
        HttpResponse<String> dashboard = alice.get("/dashboard.action");
        assertEquals(302, dashboard.statusCode());
        assertTrue(dashboard.headers().firstValue("Location").orElseThrow().endsWith("/users/changemypassword.action"));
        // The change page is served to an expired user without the link back to the dashboard.
        assertFalse(alice.get("/users/changemypassword.action").body().contains("Dashboard</a>"));

        alice.postForm("/users/dochangemypassword.action", "current", "alice123", "password", "newPass1", "confirm", "newPass1");
        assertEquals(200, as("alice", "newPass1").get("/dashboard.action").statusCode());

        Client admin = as("admin", "admin");
        admin.get("/users/skipchangepassword.action");
        // Without adminCanSkipPasswordChange, the skip request leaves the administrator
        // redirected.
        assertEquals(302, admin.get("/dashboard.action").statusCode());
        configure(c -> c.setAdminCanSkipPasswordChange(true));
        // Once the setting is on, the skip request redirects and the dashboard opens.
        assertEquals(302, admin.get("/users/skipchangepassword.action").statusCode());
        assertEquals(200, admin.get("/dashboard.action").statusCode());
    }

    @Test
    void administratorResetsThePasswordAgeOfEveryUser() throws Exception {
        expiresAfter30Days();
        preferences("admin").setLong(CHANGED, System.currentTimeMillis());
        Client admin = as("admin", "admin");
        // Both reset URLs refuse GET with 405; only a POST resets.
        assertEquals(405, admin.get("/admin/passpolicy/overviewresetpasswordage.action").statusCode());
        assertEquals(405, admin.get("/admin/passpolicy/resetpasswordage.action").statusCode());
        assertEquals(302, as("alice", "alice123").get("/dashboard.action").statusCode());

        // After the reset, alice, who had no change date, reaches the dashboard.
        assertEquals(200, admin.postForm("/admin/passpolicy/resetpasswordage.action").statusCode());
        assertEquals(200, as("alice", "alice123").get("/dashboard.action").statusCode());
    }

    @Test
    void passwordHasExpiredOnlyWhenEveryConditionHolds() throws Exception {
        PasswordPolicyService service = host.getBean(PasswordPolicyService.class);
        assertFalse(service.hasUserPasswordExpired(user("alice")));

        expiresAfter30Days();
        assertTrue(service.hasUserPasswordExpired(user("alice")));
        preferences("alice").setLong(CHANGED, new DateTime().minusDays(10).getMillis());
        assertFalse(service.hasUserPasswordExpired(user("alice")));
        // 31 days is 744 hours, above the 720-hour limit; 10 days is 240 hours, below it.
        preferences("alice").setLong(CHANGED, new DateTime().minusDays(31).getMillis());
        assertTrue(service.hasUserPasswordExpired(user("alice")));

        as("admin", "admin").postForm("/rest/passpolicy/1.0/setExpirationPolicy/group", "groupName", "developers", "enabled", "false");
        // Turning developers off ends alice's expiry but not carol's; carol's own preference then
        // turns hers off.
        assertFalse(service.hasUserPasswordExpired(user("alice")));
        assertTrue(service.hasUserPasswordExpired(user("carol")));
        preferences("carol").setBoolean("com.raldefen.jira.plugins.passpolicy:expiring-policy-enabled", false);
        assertFalse(service.hasUserPasswordExpired(user("carol")));
        assertFalse(service.hasUserPasswordExpired(user("dave")));

        // A maximum age of 0 turns expiry off, even for a user with no change date.
        configure(c -> c.setMaximumPasswordAge(0));
        assertFalse(service.hasUserPasswordExpired(user("erik")));
    }
}
