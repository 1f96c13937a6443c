/*
 * Holds its fields as a plain bean with one getter and one setter per field and no checks, so it
 * keeps every value as given.
 */
package com.evriria.app.unused;

/** A private message or a reply to send: the event it concerns, the text, whom it answers. */
public class PrivateMessageRequestModel {

    /**
     * Until set, eventId and parentMessageId stay 0 and the two strings stay null.
     */
    private int eventId;
    private String messageContent;
    private String replyToUserId;
    private int parentMessageId;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getReplyToUserId() {
        return replyToUserId;
    }

    public void setReplyToUserId(String replyToUserId) {
        this.replyToUserId = replyToUserId;
    }

    public int getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(int parentMessageId) {
        this.parentMessageId = parentMessageId;
    }
}
