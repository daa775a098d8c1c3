// Stand-in for Confluence: password-reset and sign-up tokens, kept in memory.
package com.atlassian.confluence.user;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserVerificationTokenManager {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private static String slot(String username, UserVerificationTokenType type) {
        return type + ":" + username;
    }

    public String generateAndSaveToken(String username, UserVerificationTokenType type) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(slot(username, type), token);
        return token;
    }

    /**
     * Tokens never expire here, while Confluence also rejects expired ones.
     */
    public boolean hasValidUserToken(String username, UserVerificationTokenType type, String token) {
        return username != null && type != null && token != null && token.equals(tokens.get(slot(username, type)));
    }

    public void clearToken(String username, UserVerificationTokenType type) {
        tokens.remove(slot(username, type));
    }
}
