/*
 * Holds one reported message as Gson parses it from JSON; the banned flag is the only field that
 * can change after parsing. writeToParcel and the Parcel constructor carry the same six values so
 * the object can travel in an Intent, and CREATOR connects the two.
 */
package com.evriria.app.admin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Gson model of a reported discussion message. It can also be passed in an Intent as a
 * Parcelable.
 */
public class ReportedMessage implements Parcelable {

    @Expose
    @SerializedName("messageId")
    private long messageId;
    @Expose
    @SerializedName("userId")
    private String userId;
    @Expose
    @SerializedName("userType")
    private String userType;
    @Expose
    @SerializedName("messageContent")
    private String messageContent;
    /**
     * A boxed Long, so a message whose JSON has no timestamp keeps null here instead of zero.
     */
    @Expose
    @SerializedName("creationtimestamp")
    private Long creationtimestamp;
    @Expose
    @SerializedName("isBanned")
    private boolean isBanned;

    public long getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserType() {
        return userType;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public Long getCreationtimestamp() {
        return creationtimestamp;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        isBanned = banned;
    }

    protected ReportedMessage(Parcel in) {
        // Reads values back in exactly the order writeToParcel writes them, so adding or moving a
        // field means changing both methods. readValue returns boxed objects, and the casts to
        // long and boolean unbox them.
        messageId = (long) in.readValue(long.class.getClassLoader());
        userId = (String) in.readValue(String.class.getClassLoader());
        userType = (String) in.readValue(String.class.getClassLoader());
        messageContent = (String) in.readValue(String.class.getClassLoader());
        creationtimestamp = (Long) in.readValue(Long.class.getClassLoader());
        isBanned = (boolean) in.readValue(boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records each value's type along with it, which is what lets a null
        // creationtimestamp pass through and come back as null.
        dest.writeValue(messageId);
        dest.writeValue(userId);
        dest.writeValue(userType);
        dest.writeValue(messageContent);
        dest.writeValue(creationtimestamp);
        dest.writeValue(isBanned);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReportedMessage> CREATOR = new Creator<ReportedMessage>() {
        @Override
        public ReportedMessage createFromParcel(Parcel in) {
            return new ReportedMessage(in);
        }

        @Override
        public ReportedMessage[] newArray(int size) {
            return new ReportedMessage[size];
        }
    };
}
