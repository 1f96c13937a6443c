package com.evriria.app.discuss.model;

/** A public message to post with long ids, as the Gson body of insertDiscussionMessage. */
public class DiscussionMessageLong {

    private long eventId;
    private String messageContent;
    private long parentMessageId;
    private String userId;

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setParentMessageId(long parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
