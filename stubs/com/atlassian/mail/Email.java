// Stand-in for Confluence: an e-mail message to send.
package com.atlassian.mail;

public class Email {
    private String to;
    private String from;
    private String fromName;
    private String subject;
    private String body;
    private String mimeType = "text/plain";

    public Email(String to) {
        this.to = to;
    }

    public String getTo() { return to; }

    public String getFrom() { return from; }

    /**
     * The setters return void here; in atlassian-mail they return the Email itself for chaining.
     */
    public void setFrom(String from) { this.from = from; }

    public String getFromName() { return fromName; }

    public void setFromName(String fromName) { this.fromName = fromName; }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
