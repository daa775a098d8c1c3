// Stand-in for Confluence: a failure to send mail.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
