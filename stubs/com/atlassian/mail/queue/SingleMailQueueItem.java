// Stand-in for Confluence: one queued mail, sent through the default mail server.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.spring.container.ContainerManager;

public class SingleMailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public void send() throws MailException {
        MailServerManager mailServerManager = (MailServerManager) ContainerManager.getComponent("mailServerManager");
        if (mailServerManager == null || mailServerManager.getDefaultSMTPMailServer() == null) {
            throw new MailException("No default mail server is configured");
        }
        mailServerManager.getDefaultSMTPMailServer().send(email);
    }
}
