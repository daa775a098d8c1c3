// Stand-in for Confluence: the configured mail servers.
package com.atlassian.mail.server;

public class MailServerManager {
    private final SMTPMailServer defaultServer;

    public MailServerManager(SMTPMailServer defaultServer) {
        this.defaultServer = defaultServer;
    }

    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultServer;
    }
}
