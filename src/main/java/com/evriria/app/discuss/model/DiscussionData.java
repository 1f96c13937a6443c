/*
 * Holds one discussion message as parsed from a JSON object or rebuilt from a Parcel, so it can be
 * shown, cached in lists and passed between Android components. The JSON constructor fills every
 * field through the full constructor. The Parcel constructor and writeToParcel must read and write
 * fields in the same order. Setters exist only for the vote counts, the user's vote, user type,
 * report count and ban flag. Because identity rests on messageId, lists, map lookups and sorting
 * treat two instances with the same id as the same message whatever their other fields hold.
 */
package com.evriria.app.discuss.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Identity is the message id alone. equals, hashCode and compareTo ignore every other field, so the
 * natural order is ascending by messageId.
 */
public class DiscussionData  implements Comparable<DiscussionData>,Parcelable {

    /**
     * -1 marks an instance built with the no-argument constructor; every other constructor
     * overwrites it.
     */
    private long messageId = -1;
    private String userId;
    private boolean isLawEnforcement;
    private String eventRelevance;
    private long eventId;
    private String messageContent;
    private long creationTimestamp;
    private long parentMessageId;
    private int numUpVotes;
    private int numDownVotes;
    private int userVoteValue;
    private String userType;
    private int messageReported;
    private boolean isBanned;

    /**
     * Builds a message with only an id, which is enough for equals, hashCode and compareTo; every
     * other field keeps its default.
     */
    public DiscussionData(Long messageID) {
        this.messageId = messageID;
    }

    public DiscussionData() {
    }

    /**
     * Boxed parameters are unboxed into primitive fields, so passing a null Long or Integer throws
     * NullPointerException.
     */
    public DiscussionData(Long messageId, String userId, boolean isLawEnforcement, String eventRelevance, Long eventId, String messageContent, Long creationTimestamp, Long parentMessageId, Integer numUpVotes, Integer numDownVotes, Integer userVoteValue, String userType, Integer messageReported, boolean isBanned) {
        this.messageId = messageId;
        this.userId = userId;
        this.isLawEnforcement = isLawEnforcement;
        this.eventRelevance = eventRelevance;
        this.eventId = eventId;
        this.messageContent = messageContent;
        this.creationTimestamp = creationTimestamp;
        this.parentMessageId = parentMessageId;
        this.numUpVotes = numUpVotes;
        this.numDownVotes = numDownVotes;
        this.userVoteValue = userVoteValue;
        this.userType = userType;
        this.messageReported = messageReported;
        this.isBanned = isBanned;
    }

    public DiscussionData(JSONObject jsonObject){
        // The opt methods do not throw for missing keys: absent numbers become 0, booleans false
        // and strings empty. The timestamp is read from the lowercase key creationtimestamp.
        this(jsonObject.optLong("messageId"),jsonObject.optString("userId"), jsonObject.optBoolean("isLawEnforcement"), jsonObject.optString("eventRelevance"), jsonObject.optLong("eventId"), jsonObject.optString("messageContent"),jsonObject.optLong("creationtimestamp"), jsonObject.optLong("parentMessageId"), jsonObject.optInt("numUpVotes"), jsonObject.optInt("numDownVotes"), jsonObject.optInt("userVoteValue"), jsonObject.optString("userType"), jsonObject.optInt("messageReported"), jsonObject.optBoolean("isBanned"));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. The two booleans travel as boxed values and are unboxed here.
     */
    protected DiscussionData(Parcel in) {
        messageId = in.readLong();
        userId = in.readString();
        isLawEnforcement = (Boolean) in.readValue(Boolean.class.getClassLoader());
        eventRelevance = in.readString();
        eventId = in.readLong();
        messageContent = in.readString();
        creationTimestamp = in.readLong();
        parentMessageId = in.readLong();
        numUpVotes = in.readInt();
        numDownVotes = in.readInt();
        userVoteValue = in.readInt();
        userType = in.readString();
        messageReported = in.readInt();
        isBanned = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android uses this to recreate single instances and arrays from a Parcel.
     */
    public static final Creator<DiscussionData> CREATOR = new Creator<DiscussionData>() {
        @Override
        public DiscussionData createFromParcel(Parcel in) {
            return new DiscussionData(in);
        }

        @Override
        public DiscussionData[] newArray(int size) {
            return new DiscussionData[size];
        }
    };

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        isBanned = banned;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isLawEnforcement() {
        return isLawEnforcement;
    }

    public String getEventRelevance() {
        return eventRelevance;
    }

    public long getEventId() {
        return eventId;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public long getParentMessageId() {
        return parentMessageId;
    }

    public int getNumUpVotes() {
        return numUpVotes;
    }

    public void setNumUpVotes(int numUpVotes) {
        this.numUpVotes = numUpVotes;
    }

    public int getNumDownVotes() {
        return numDownVotes;
    }

    public void setNumDownVotes(int numDownVotes) {
        this.numDownVotes = numDownVotes;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public int getUserVoteValue() {
        return userVoteValue;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUserVoteValue(int userVoteValue) {
        this.userVoteValue = userVoteValue;
    }

    public int getMessageReported() {
        return messageReported;
    }

    public void setMessageReported(int messageReported) {
        this.messageReported = messageReported;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(messageId);
        dest.writeString(userId);
        // Booleans are written with writeValue so the Parcel constructor can read them back with
        // readValue.
        dest.writeValue(isLawEnforcement);
        dest.writeString(eventRelevance);
        dest.writeLong(eventId);
        dest.writeString(messageContent);
        dest.writeLong(creationTimestamp);
        dest.writeLong(parentMessageId);
        dest.writeInt(numUpVotes);
        dest.writeInt(numDownVotes);
        dest.writeInt(userVoteValue);
        dest.writeString(userType);
        dest.writeInt(messageReported);
        dest.writeValue(isBanned);
    }

    @Override
    public String toString(){
        // Lists every field in one line for logs and debugging.
        StringBuilder extrasString = new StringBuilder();
        extrasString.append("Message ID = ").append(this.messageId);
        extrasString.append(", User ID = ").append(this.userId);
        extrasString.append(", User Type = ").append(this.userType);
        extrasString.append(", Is Law Enforcement = ").append(this.isLawEnforcement);
        extrasString.append(", Event ID = ").append(this.eventId);
        extrasString.append(", Event Relevance = ").append(this.eventRelevance);
        extrasString.append(", Message Content = ").append(this.messageContent);
        extrasString.append(", Timestamp = ").append(this.creationTimestamp);
        extrasString.append(", Parent Msg ID = ").append(this.parentMessageId);
        extrasString.append(", Number Votes Up = ").append(this.numUpVotes);
        extrasString.append(", Number Votes Down = ").append(this.numDownVotes);
        extrasString.append(", User Vote Value = ").append(this.userVoteValue);
        extrasString.append(", Reported Messages Count = ").append(this.messageReported);
        extrasString.append(", Banned = ").append(this.isBanned);
        extrasString.append(", Parent Message ID = ").append(this.parentMessageId);

        return extrasString.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DiscussionData)) {
            return false;
        } else {
            DiscussionData other = (DiscussionData) obj;
            // Because only ids are compared, a refreshed copy with new vote counts still equals
            // the cached one.
            return (this.messageId == other.messageId);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals so HashMap and HashSet lookups agree.
        return Long.valueOf(messageId).hashCode();
    }

    @Override
    public int compareTo(DiscussionData discussionData) {
        // For example, ids 5 and 9 compare as negative, so Collections.sort on a list places 5
        // first.
        return Long.valueOf(this.messageId).compareTo(discussionData.getMessageId());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }
}
