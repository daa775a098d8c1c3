/*
 * Follows the forgotten-password flow from start to finish. The host's forgot page mails a reset
 * link, the token is taken from the single mail in the outbox, and anonymous posts to the plugin's
 * reset action are checked against the length policy before a valid one changes the password and
 * records a change date. The second test checks refusals for a wrong token and an unknown user,
 * and that the echoed name is HTML-escaped.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ResetUserPasswordTest extends HostTestSupport {

    /**
     * Exactly one mail must exist. The pattern accepts a plain & or &amp; before token, so a text
     * or HTML body both match. Group 2 is the run of word characters that forms the token.
     */
    private String mailedToken() throws Exception {
        List<Path> mails;
        try (var files = Files.list(outbox)) {
            mails = files.toList();
        }
        assertEquals(1, mails.size());
        Matcher link = Pattern.compile("resetuserpassword\\.action\\?username=bob&(amp;)?token=(\\w+)").matcher(Files.readString(mails.get(0)));
        assertTrue(link.find());
        return link.group(2);
    }

    private String reset(String username, String token, String password) throws Exception {
        // Posts the same value as password and confirmation, so only policy and token checks can
        // refuse it.
        return anonymous().postForm("/doresetuserpassword.action", "username", username, "token", token,
                "password", password, "confirm", password).body();
    }

    @Test
    void forgottenPasswordIsResetThroughTheMailedLink() throws Exception {
        configure(c -> {
            c.setEnabled(true);
            c.setMinPasswordLength(10);
        });
        anonymous().postForm("/forgotuserpassword.action", "username", "bob");
        String token = mailedToken();

        // The reset page states the policy range before anything is posted, using the minimum of
        // 10 configured above.
        assertTrue(anonymous().get("/resetuserpassword.action?username=bob&token=" + token).body()
                .contains("must be 10 to 255 characters long"));
        assertTrue(reset("bob", token, "short").contains("must be 10 to 255 characters long"));
        // A redirect (302) signals the reset was accepted.
        assertEquals(302, anonymous().postForm("/doresetuserpassword.action", "username", "bob", "token", token,
                "password", "long-enough-pw", "confirm", "long-enough-pw").statusCode());
        assertTrue(host.getUserAccessor().authenticate("bob", "long-enough-pw"));
        assertTrue(preferences("bob").getLong("last_password_changed_date_property").isPresent());
    }

    @Test
    void wrongTokenAndUnknownUserAreRefused() throws Exception {
        // A real token exists for bob, so the refusal below comes from the token mismatch and not
        // from a missing token.
        host.getTokenManager().generateAndSaveToken("bob", com.atlassian.confluence.user.UserVerificationTokenType.PASSWORD_RESET);
        assertTrue(reset("bob", "not-the-token", "long-enough-pw").contains("The password reset link is not valid or has expired."));
        // A name carrying markup must come back escaped, with no raw tag in the page.
        String unknown = reset("<i>nobody</i>", "not-the-token", "long-enough-pw");
        assertTrue(unknown.contains("There is no user with the name &lt;i&gt;nobody&lt;/i&gt;."));
        assertFalse(unknown.contains("<i>"));
        // Neither refused post changed bob's password.
        assertFalse(host.getUserAccessor().authenticate("bob", "long-enough-pw"));
    }
}
