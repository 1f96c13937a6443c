/*
 * A body that is only written to: callers fill its int ids, text and user id through the setters,
 * and Gson reads the private fields by their names when it serializes it.
 */
package com.evriria.app.discuss.model;

/** A reply to post, as the Gson body of insertDiscussionMessage. */
public class DiscussionMessage {

    private int eventId;
    private String messageContent;
    private int parentMessageId;
    private String userId;

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setParentMessageId(int parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
