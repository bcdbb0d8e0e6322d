// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.mail;

import javax.mail.Multipart;

public class Email {

    private final String to;
    private final String cc;
    private String from;
    private String fromName;
    private String subject;
    private String body;
    private Multipart multipart;

    /**
     * The bcc argument is ignored in this stub, unlike Jira's Email, which stores it.
     */
    public Email(String to, String cc, String bcc) {
        this.to = to;
        this.cc = cc;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getFrom() {
        return from;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getFromName() {
        return fromName;
    }

    public Email setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }

    /**
     * The replyTo and mimeType arguments are ignored here, unlike Jira's Email, which keeps both
     * values.
     */
    public Email setReplyTo(String replyTo) {
        return this;
    }

    public Email setMimeType(String mimeType) {
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    public Email setMultipart(Multipart multipart) {
        this.multipart = multipart;
        return this;
    }
}
