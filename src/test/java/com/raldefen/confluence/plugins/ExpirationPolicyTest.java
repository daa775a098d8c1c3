/*
 * Checks that an administrator can switch password expiry off and on for a single user or for a
 * group over REST. The same calls from a non-administrator change nothing, and the dashboard
 * answers 200 or a 302 redirect to match the setting.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.confluence.plugins.service.PasswordExpirationService;

import org.junit.jupiter.api.Test;

class ExpirationPolicyTest extends HostTestSupport {

    private static final String REST = "/rest/passpolicy/1.0/setExpirationPolicy/";

    @Test
    void administratorTurnsExpiryOnOrOffForAUserAndAGroup() throws Exception {
        configure(c -> {
            c.setEnabled(true);
            c.setMaximumPasswordAge(30);
        });
        // Gives the administrator a fresh change date, so the admin's own pages are not redirected
        // to the change-password page.
        preferences("admin").setLong("last_password_changed_date_property", System.currentTimeMillis());
        PasswordExpirationService expiration = host.getBean(PasswordExpirationService.class);
        Client admin = as("admin", "admin");

        // alice has no change date, so with expiry on she counts as expired.
        admin.postForm(REST + "user", "username", "alice", "enabled", "false");
        assertEquals(200, as("alice", "alice123").get("/dashboard.action").statusCode());
        admin.postForm(REST + "user", "username", "alice", "enabled", "true");
        assertTrue(expiration.isExpirationPolicyEnabled(user("alice")));
        assertEquals(302, as("alice", "alice123").get("/dashboard.action").statusCode());

        as("bob", "bob123").postForm(REST + "user", "username", "alice", "enabled", "false");
        assertTrue(expiration.isExpirationPolicyEnabled(user("alice")));
        as("bob", "bob123").postForm(REST + "group", "groupName", "developers", "enabled", "false");
        assertTrue(expiration.isExpirationPolicyEnabled("developers"));

        // alice's own flag still reads true, so switching the developers group off is what lets
        // her through.
        admin.postForm(REST + "group", "groupName", "developers", "enabled", "false");
        assertEquals(200, as("alice", "alice123").get("/dashboard.action").statusCode());
        assertTrue(expiration.isExpirationPolicyEnabled(user("alice")));
        assertTrue(admin.get("/admin/passpolicy/overview.action").body().replaceAll("\\s", "")
                .contains("<td>developers</td><td>false</td>"));
    }
}
