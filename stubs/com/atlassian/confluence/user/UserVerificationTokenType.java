// Stand-in for Confluence: kinds of e-mailed user tokens.
package com.atlassian.confluence.user;

public enum UserVerificationTokenType {
    PASSWORD_RESET,
    USER_SIGNUP
}
