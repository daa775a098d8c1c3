/*
 * Holds one message text; Lombok generates accessors, equals, hashCode and toString.
 */
package com.raldefen.confluence.plugins.rest;

import lombok.Data;

@Data
public class FailedLoginAttemptMessage {
    private String message;
}
