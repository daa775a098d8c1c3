/*
 * Posts passwords for alice to the validation endpoint without logging in and compares the
 * per-rule JSON reply. Two passwords are recorded first so the history rule has entries to match.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.confluence.plugins.service.PasswordPolicyService;

import org.junit.jupiter.api.Test;

class ValidatePasswordResourceTest extends HostTestSupport {

    /**
     * The password is spliced into the JSON unescaped, so test values must not contain quotes.
     * Spaces are stripped from the reply, so the comparison ignores JSON formatting, and a
     * password containing spaces would be altered too.
     */
    private String check(String password) throws Exception {
        return anonymous().postJson("/rest/passpolicy/1.0/validatePassword",
                "{\"username\":\"alice\",\"password\":\"" + password + "\"}").body().replace(" ", "");
    }

    @Test
    void eachRuleAnswersForThePasswordWithoutLogin() throws Exception {
        minimumEightWithADigitAndThreeRemembered();
        host.getBean(PasswordPolicyService.class).userPasswordChanged("alice", "usedBefore1");
        host.getBean(PasswordPolicyService.class).userPasswordChanged("alice", "current1");

        // weak fails the length, characteristics and digit rules but was never used, so history
        // passes.
        assertEquals("{\"length\":false,\"characteristics\":false,\"digit\":false,\"history\":true}", check("weak"));
        assertEquals("{\"length\":true,\"characteristics\":true,\"digit\":true,\"history\":true}", check("strongPassword7"));
        // usedBefore1 meets every character rule but is in the history, so only history fails.
        assertEquals("{\"length\":true,\"characteristics\":true,\"digit\":true,\"history\":false}", check("usedBefore1"));
    }
}
