/*
 * Exercises account locking through the plugin's REST endpoint with two clients: an administrator
 * who locks and unlocks, and the target user whose next page load shows the effect. The second
 * test covers refusals. These are a non-administrator, an anonymous caller, an administrator
 * locking their own account, and the user dave, who stays unlocked and can still load the
 * dashboard.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.confluence.plugins.service.LockUserAccountService;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class LockUserAccountTest extends HostTestSupport {

    private static final String REST = "/rest/passpolicy/1.0/";

    @Test
    void administratorLocksAndUnlocksAnAccount() throws Exception {
        configure(c -> {
            c.setEnabled(true);
            c.setUserAccountLockingEnabled(true);
            c.setUserAccountLockedPageConent("Locked by the policy");
        });
        Client admin = as("admin", "admin");
        Client alice = as("alice", "alice123");

        // The reply is JSON, matched as raw text, so the exact spacing of the serialised field
        // matters.
        assertTrue(admin.postForm(REST + "lockUserAccount", "username", "alice").body().contains("\"isUserLocked\":true"));
        HttpResponse<String> page = alice.get("/dashboard.action");
        // A locked user is answered with a redirect instead of the page. This reads the Location
        // header, so the client must hand back the redirect itself; a client that followed it
        // would leave no header and orElseThrow would fail.
        assertTrue(page.headers().firstValue("Location").orElseThrow().endsWith("/users/useraccountlocked.action"));
        // The locked page must carry the text configured at the start of the test.
        assertTrue(alice.get("/users/useraccountlocked.action").body().contains("Locked by the policy"));

        admin.postForm(REST + "unlockUserAccount", "username", "alice");
        // Unlocking takes effect on the same client, so the dashboard answers 200 again.
        assertEquals(200, alice.get("/dashboard.action").statusCode());
    }

    @Test
    void onlyAnAdministratorLocksAndNeverAnAdministratorOrExternalUser() throws Exception {
        configure(c -> {
            c.setEnabled(true);
            c.setUserAccountLockingEnabled(true);
        });
        LockUserAccountService lockService = host.getBean(LockUserAccountService.class);

        // Refusals come back as a body containing false, not as an error status, so only the body
        // is checked here.
        assertTrue(as("bob", "bob123").postForm(REST + "lockUserAccount", "username", "alice").body().contains("false"));
        assertTrue(anonymous().postForm(REST + "lockUserAccount", "username", "alice").body().contains("false"));
        // The lock state is read straight from the service bean, so this holds whatever the REST
        // reply said.
        assertFalse(lockService.isUserLocked(user("alice")));

        assertTrue(as("admin", "admin").postForm(REST + "lockUserAccount", "username", "admin").body().contains("false"));
        assertFalse(lockService.isUserLocked(user("admin")));

        // The reply is not checked; what matters is that dave stays unlocked and keeps access.
        as("admin", "admin").postForm(REST + "lockUserAccount", "username", "dave");
        assertFalse(lockService.isUserLocked(user("dave")));
        assertEquals(200, as("dave", "dave123").get("/dashboard.action").statusCode());
    }
}
