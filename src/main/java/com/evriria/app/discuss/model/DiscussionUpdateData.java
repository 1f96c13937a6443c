/*
 * Bundles a reply returned by the server with the message list and position it belongs to, so
 * sendMessage in the view model can publish all three through one LiveData value.
 */
package com.evriria.app.discuss.model;

import java.util.ArrayList;

public class DiscussionUpdateData {
    /**
     * Holds the caller's list itself, not a copy, so changes an observer makes are seen wherever
     * that list is used.
     */
    private ArrayList<DiscussionData> discussionMessages ;
    /**
     * Index of the parent message in that list, as passed to sendMessage.
     */
    private int parentMessagePos;
    private DiscussionData message;

    public DiscussionUpdateData(ArrayList<DiscussionData> discussionMessages, int parentMessagePos, DiscussionData message) {
        this.discussionMessages = discussionMessages;
        this.parentMessagePos = parentMessagePos;
        this.message = message;
    }

    public ArrayList<DiscussionData> getDiscussionMessages() {
        return discussionMessages;
    }

    public void setDiscussionMessages(ArrayList<DiscussionData> discussionMessages) {
        this.discussionMessages = discussionMessages;
    }

    public int getParentMessagePos() {
        return parentMessagePos;
    }

    public void setParentMessagePos(int parentMessagePos) {
        this.parentMessagePos = parentMessagePos;
    }

    public DiscussionData getMessage() {
        return message;
    }

    public void setMessage(DiscussionData message) {
        this.message = message;
    }
}
