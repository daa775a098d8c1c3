// Stand-in for Confluence: the default mail server, which writes each mail as a file into an outbox folder.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

public class SMTPMailServer {
    private static final AtomicLong COUNTER = new AtomicLong();

    private final String defaultFrom;
    private final Path outbox;

    public SMTPMailServer(String defaultFrom, Path outbox) {
        this.defaultFrom = defaultFrom;
        this.outbox = outbox;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    /**
     * Nothing is sent over SMTP: each mail is written as a file into the outbox instead of to a
     * mail host.
     */
    public void send(Email email) throws MailException {
        if (email.getTo() == null || email.getTo().isBlank()) {
            throw new MailException("The mail has no recipient");
        }
        String from = email.getFrom() != null ? email.getFrom() : defaultFrom;
        String fromHeader = email.getFromName() != null && !email.getFromName().isBlank()
                ? email.getFromName() + " <" + from + ">" : from;
        String content = "To: " + email.getTo() + "\n"
                + "From: " + fromHeader + "\n"
                + "Subject: " + (email.getSubject() == null ? "" : email.getSubject()) + "\n"
                + "Content-Type: " + email.getMimeType() + "\n"
                + "\n"
                + (email.getBody() == null ? "" : email.getBody());
        String fileName = System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + "-"
                + email.getTo().replaceAll("[^A-Za-z0-9@._+-]", "_") + ".eml";
        try {
            Files.createDirectories(outbox);
            Files.writeString(outbox.resolve(fileName), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MailException("Could not write the mail to " + outbox, e);
        }
    }
}
