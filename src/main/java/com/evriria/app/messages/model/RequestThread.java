/*
 * Carries one message record with the same sixteen fields and JSON keys as ChatThread, as a
 * separate type. Gson can parse it, Android can parcel it, and code can build it from a ChatThread
 * through the copying constructor. Every field is boxed, so missing JSON keys and unset values
 * stay null. writeToParcel and the Parcel constructor must keep one field order. The copying
 * constructor must also be extended whenever a field is added to either class; otherwise the new
 * value is dropped during the conversion.
 */
package com.evriria.app.messages.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestThread implements Parcelable {

    /**
     * Android looks up this public static CREATOR to rebuild RequestThread objects and to allocate
     * arrays of them.
     */
    public final static Creator<RequestThread> CREATOR = new Creator<RequestThread>() {

        @SuppressWarnings({
                "unchecked"
        })
        public RequestThread createFromParcel(Parcel in) {
            return new RequestThread(in);
        }

        public RequestThread[] newArray(int size) {
            return (new RequestThread[size]);
        }

    }
            ;
    /**
     * These keys repeat ChatThread's, so any change to the JSON shape has to be made in both
     * classes.
     */
    @SerializedName("messageId")
    @Expose
    private Integer messageId;
    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("eventId")
    @Expose
    private Integer eventId;
    @SerializedName("messageContent")
    @Expose
    private String messageContent;
    @SerializedName("replyToUserId")
    @Expose
    private String replyToUserId;
    @SerializedName("messageReported")
    @Expose
    private Integer messageReported;
    @SerializedName("isBanned")
    @Expose
    private Boolean isBanned;
    @SerializedName("userType")
    @Expose
    private String userType;
    @SerializedName("otherUserType")
    @Expose
    private String otherUserType;
    @SerializedName("otherUserName")
    @Expose
    private String otherUserName;
    @SerializedName("otherUserImageUrl")
    @Expose
    private String otherUserImageUrl;
    @SerializedName("eventtype")
    @Expose
    private String eventtype;
    @SerializedName("lawEnforcement")
    @Expose
    private Boolean lawEnforcement;
    @SerializedName("parentmessageid")
    @Expose
    private Integer parentmessageid;
    @SerializedName("creationtimestamp")
    @Expose
    private Long creationtimestamp;
    /**
     * As in ChatThread, the accessors are getRequest and setRequest.
     */
    @SerializedName("isRequest")
    @Expose
    private Boolean isRequest;

    /**
     * Reads the sixteen values in the order writeToParcel writes them; a mismatch makes a cast
     * fail or places a value in the wrong field.
     */
    protected RequestThread(Parcel in) {
        this.messageId = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.userId = ((String) in.readValue((String.class.getClassLoader())));
        this.eventId = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.messageContent = ((String) in.readValue((String.class.getClassLoader())));
        this.replyToUserId = ((String) in.readValue((String.class.getClassLoader())));
        this.messageReported = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.isBanned = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.userType = ((String) in.readValue((String.class.getClassLoader())));
        this.otherUserType = ((String) in.readValue((String.class.getClassLoader())));
        this.otherUserName = ((String) in.readValue((String.class.getClassLoader())));
        this.otherUserImageUrl = ((String) in.readValue((String.class.getClassLoader())));
        this.eventtype = ((String) in.readValue((String.class.getClassLoader())));
        this.lawEnforcement = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.parentmessageid = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.creationtimestamp = ((Long) in.readValue((Long.class.getClassLoader())));
        this.isRequest = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
    }

    /**
     * Copies field by field through ChatThread's getters. The references are shared, not cloned,
     * but each field is a String or a boxed value and the setters replace references, so a later
     * setter call on either object does not change the other. A null argument throws
     * NullPointerException at the first getter.
     */
    public RequestThread(ChatThread chatThread) {
        this.messageId = chatThread.getMessageId();
        this.userId = chatThread.getUserId();
        this.eventId = chatThread.getEventId();
        this.messageContent = chatThread.getMessageContent();
        this.replyToUserId = chatThread.getReplyToUserId();
        this.messageReported = chatThread.getMessageReported();
        this.isBanned = chatThread.getIsBanned();
        this.userType = chatThread.getUserType();
        this.otherUserType = chatThread.getOtherUserType();
        this.otherUserName = chatThread.getOtherUserName();
        this.otherUserImageUrl = chatThread.getOtherUserImageUrl();
        this.eventtype = chatThread.getEventtype();
        this.lawEnforcement = chatThread.getLawEnforcement();
        this.parentmessageid = chatThread.getParentmessageid();
        this.creationtimestamp = chatThread.getCreationtimestamp();
        // Nulls are copied as they are; this constructor supplies no defaults of its own.
        this.isRequest = chatThread.getRequest();
    }

    /**
     * No args constructor for use in serialization
     */
    public RequestThread() {
    }

    public Integer getMessageId() {
        return messageId;
    }

    public void setMessageId(Integer messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setEventId(Integer eventId) {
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

    public Integer getMessageReported() {
        return messageReported;
    }

    public void setMessageReported(Integer messageReported) {
        this.messageReported = messageReported;
    }

    public Boolean getIsBanned() {
        return isBanned;
    }

    public void setIsBanned(Boolean isBanned) {
        this.isBanned = isBanned;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getOtherUserType() {
        return otherUserType;
    }

    public void setOtherUserType(String otherUserType) {
        this.otherUserType = otherUserType;
    }

    public String getOtherUserName() {
        return otherUserName;
    }

    public void setOtherUserName(String otherUserName) {
        this.otherUserName = otherUserName;
    }

    public String getOtherUserImageUrl() {
        return otherUserImageUrl;
    }

    public void setOtherUserImageUrl(String otherUserImageUrl) {
        this.otherUserImageUrl = otherUserImageUrl;
    }

    public String getEventtype() {
        return eventtype;
    }

    public void setEventtype(String eventtype) {
        this.eventtype = eventtype;
    }

    public Boolean getLawEnforcement() {
        return lawEnforcement;
    }

    public void setLawEnforcement(Boolean lawEnforcement) {
        this.lawEnforcement = lawEnforcement;
    }

    public Integer getParentmessageid() {
        return parentmessageid;
    }

    public void setParentmessageid(Integer parentmessageid) {
        this.parentmessageid = parentmessageid;
    }

    public Long getCreationtimestamp() {
        return creationtimestamp;
    }

    public void setCreationtimestamp(Long creationtimestamp) {
        this.creationtimestamp = creationtimestamp;
    }

    public Boolean getRequest() {
        return isRequest;
    }

    public void setRequest(Boolean request) {
        isRequest = request;
    }

    /**
     * flags is not used. The sixteen writeValue calls follow the same order as ChatThread's, and
     * each value is written with a type tag so that nulls survive the trip.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(messageId);
        dest.writeValue(userId);
        dest.writeValue(eventId);
        dest.writeValue(messageContent);
        dest.writeValue(replyToUserId);
        dest.writeValue(messageReported);
        dest.writeValue(isBanned);
        dest.writeValue(userType);
        dest.writeValue(otherUserType);
        dest.writeValue(otherUserName);
        dest.writeValue(otherUserImageUrl);
        dest.writeValue(eventtype);
        dest.writeValue(lawEnforcement);
        dest.writeValue(parentmessageid);
        dest.writeValue(creationtimestamp);
        dest.writeValue(isRequest);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

}
