/*
 * Holds one private message: its id, author, event, creation time, parent message, text, a law
 * enforcement flag and the user it replies to. It can be built from a JSON object, a Parcel, an
 * id, or all fields, and it writes itself back to a Parcel. It does not override equals or
 * hashCode, so two instances are equal only when they are the same object.
 */
package com.evriria.app.unused;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONObject;

public class PrivateMessageData implements Parcelable {

    private int messageId;
    private String userId;
    private int eventId;
    private long creationTimestamp;

    private int parentMessageId;
    private String messageContent;
    private boolean isLawEnforcement = false;
    private String replyToUserId;

    /**
     * messageId starts at -1 while every other field keeps its Java default.
     */
    public PrivateMessageData() {
        this.messageId = -1;
    }

    public PrivateMessageData(int messageId) {
        this.messageId = messageId;
    }

    public PrivateMessageData(int messageId,
                              String userId,
                              int eventId,
                              long creationTimestamp,
                              int parentMessageId,
                              String messageContent,
                              boolean isLawEnforcement,
                              String replyToUserId) {
        this.messageId = messageId;
        this.userId = userId;
        this.eventId = eventId;
        this.creationTimestamp = creationTimestamp;
        this.parentMessageId = parentMessageId;
        this.messageContent = messageContent;
        this.isLawEnforcement = isLawEnforcement;
        this.replyToUserId = replyToUserId;
    }

    /**
     * Reads each key by name through optX, so a missing key yields a default such as 0 or false
     * instead of an exception. The creation time comes from the all-lower-case key
     * creationtimestamp.
     */
    public PrivateMessageData(JSONObject privateMessageItem) {
        this(privateMessageItem.optInt("messageId"),
                privateMessageItem.optString("userId"),
                privateMessageItem.optInt("eventId"),
                privateMessageItem.optLong("creationtimestamp"),
                privateMessageItem.optInt("parentMessageId"),
                privateMessageItem.optString("messageContent"),
                privateMessageItem.optBoolean("isLawEnforcement"),
                privateMessageItem.optString("replyToUserId"));
    }

    /**
     * Reads in the same order writeToParcel writes, which here matches the declaration order. The
     * law enforcement flag is one byte, and any nonzero value reads as true.
     */
    protected PrivateMessageData(Parcel in) {
        messageId = in.readInt();
        userId = in.readString();
        eventId = in.readInt();
        creationTimestamp = in.readLong();
        parentMessageId = in.readInt();
        messageContent = in.readString();
        isLawEnforcement = in.readByte() != 0;
        replyToUserId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, so a new field has to be added at the same
        // position in both places.
        dest.writeInt(messageId);
        dest.writeString(userId);
        dest.writeInt(eventId);
        dest.writeLong(creationTimestamp);
        dest.writeInt(parentMessageId);
        dest.writeString(messageContent);
        dest.writeByte((byte) (isLawEnforcement ? 1 : 0));
        dest.writeString(replyToUserId);
    }

    /**
     * Lets Android rebuild messages from a Parcel and allocate arrays of them.
     */
    public static final Creator<PrivateMessageData> CREATOR = new Creator<PrivateMessageData>() {
        @Override
        public PrivateMessageData createFromParcel(Parcel in) {
            return new PrivateMessageData(in);
        }

        @Override
        public PrivateMessageData[] newArray(int size) {
            return new PrivateMessageData[size];
        }
    };

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    /**
     * MessageRecyclerViewAdapter compares this value to choose the newest message shown for each
     * event.
     */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public int getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(int parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public boolean isLawEnforcement() {
        return isLawEnforcement;
    }

    public void setLawEnforcement(boolean lawEnforcement) {
        isLawEnforcement = lawEnforcement;
    }

    public void setReplyToUserId(String replyToUserId) {
        this.replyToUserId = replyToUserId;
    }

    public String getReplyToUserId() {
        return replyToUserId;
    }

    @Override
    public String toString() {
        // Reflects over every field, listing one per line.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

}
