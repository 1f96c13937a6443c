/*
 * Holds one chat message record that Gson parses from JSON and Android passes between components
 * as a Parcelable. @SerializedName binds each field to a JSON key, and @Expose marks the field for
 * Gson setups that include only exposed fields. Every field is a boxed type, so a key missing from
 * the JSON stays null instead of becoming 0 or false. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so any field that is added, removed or moved must
 * change in both places. ChatAdapter reads getMessageContent and getCreationtimestamp from it to
 * draw a row.
 */
package com.evriria.app.messages.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatThread implements Parcelable {

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays, which
     * is why it must stay public, static and named CREATOR.
     */
    public final static Creator<ChatThread> CREATOR = new Creator<ChatThread>() {

        @SuppressWarnings({
                "unchecked"
        })
        public ChatThread createFromParcel(Parcel in) {
            return new ChatThread(in);
        }

        public ChatThread[] newArray(int size) {
            return (new ChatThread[size]);
        }

    }
            ;
    /**
     * The JSON key comes from the annotation, so renaming the Java field does not change what Gson
     * reads or writes.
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
    /**
     * Keys such as eventtype, parentmessageid and creationtimestamp are all lower case in the
     * JSON, and the Java names follow them.
     */
    @SerializedName("eventtype")
    @Expose
    private String eventtype;
    @SerializedName("lawEnforcement")
    @Expose
    private Boolean lawEnforcement;
    @SerializedName("parentmessageid")
    @Expose
    private Integer parentmessageid;
    /**
     * ChatAdapter unboxes this value with longValue() to pass it to Util.getTimeAgo, so it must be
     * present on any message the adapter shows.
     */
    @SerializedName("creationtimestamp")
    @Expose
    private Long creationtimestamp;
    /**
     * Its accessors are getRequest and setRequest, without the Is prefix that isBanned keeps.
     */
    @SerializedName("isRequest")
    @Expose
    private Boolean isRequest;

    /**
     * readValue returns each value together with the type tag writeValue stored, so a null written
     * comes back as null. Each cast holds only while this read order matches the write order in
     * writeToParcel.
     */
    protected ChatThread(Parcel in) {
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
     * No args constructor for use in serialization
     */
    public ChatThread() {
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
     * flags is not used. writeValue tags each value with its type, so nulls and boxed numbers are
     * restored as they were written.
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
