/*
 * Checks the administrator's set-password action for another user. The form names the user with
 * HTML escaping, and a mismatched confirmation or a too-short password is refused without changing
 * anything. A valid password is saved with a redirect and adds one entry to carol's password
 * history.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.confluence.plugins.ao.UserPasswordHistoryDAO;

import org.junit.jupiter.api.Test;

class SetUserPasswordTest extends HostTestSupport {

    @Test
    void administratorSetsAUsersPasswordUnderThePolicy() throws Exception {
        configure(c -> {
            c.setEnabled(true);
            c.setMinPasswordLength(8);
            c.setPasswordsRemebmeredInHistory(3);
        });
        Client admin = as("admin", "admin");
        assertTrue(admin.get("/admin/users/setuserpassword.action?username=carol").body().contains("carol"));
        // %3Ci%3E decodes to a tag, which must appear escaped in the page heading.
        assertTrue(admin.get("/admin/users/setuserpassword.action?username=%3Ci%3Ecarol").body().contains("for &lt;i&gt;carol"));

        String mismatch = admin.postForm("/admin/users/dosetuserpassword.action", "username", "carol",
                "password", "carolNew1", "confirm", "carolNew2").body();
        assertTrue(mismatch.contains("The new entered password and the confirmed one do not match."));
        assertTrue(admin.postForm("/admin/users/dosetuserpassword.action", "username", "carol",
                "password", "short", "confirm", "short").body().contains("must be 8 to 255 characters long"));
        // Both refused posts left carol's original password working.
        assertTrue(host.getUserAccessor().authenticate("carol", "carol123"));

        assertEquals(302, admin.postForm("/admin/users/dosetuserpassword.action", "username", "carol",
                "password", "carolNew1", "confirm", "carolNew1").statusCode());
        assertTrue(host.getUserAccessor().authenticate("carol", "carolNew1"));
        // Only the accepted change is recorded in carol's history.
        assertEquals(1, host.getBean(UserPasswordHistoryDAO.class).count("carol"));
    }
}
