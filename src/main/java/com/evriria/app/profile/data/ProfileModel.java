/*
 * Gson fills this read-only profile by reflection from the JSON keys named in @SerializedName.
 * Keys missing from the JSON leave strings null, numbers 0 and banned false. Only banned has a
 * setter.
 */
package com.evriria.app.profile.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Gson model of a user profile, as the service returns it and as LocalData stores it.
 */
public class ProfileModel {

    /**
     * GetStartedViewModel treats a null or empty userId as a failed sign-up or sign-in and saves
     * nothing.
     */
    @Expose
    @SerializedName("userId")
    private String userId;
    @Expose
    @SerializedName("securityKey")
    private String securityKey;
    @Expose
    @SerializedName("userType")
    private String userType;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;
    @Expose
    @SerializedName("creationTimestamp")
    private long creationTimestamp;
    /**
     * The reward totals are longs, so large sums don't overflow an int.
     */
    @Expose
    @SerializedName("rewardsPaid")
    private long rewardsPaid;
    @Expose
    @SerializedName("rewardsCollected")
    private long rewardsCollected;
    @Expose
    @SerializedName("userBanCount")
    private int userBanCount;
    @Expose
    @SerializedName("userBannedMessagesTotal")
    private int userBannedMessagesTotal;
    @Expose
    @SerializedName("userBannedEventsTotal")
    private int userBannedEventsTotal;
    @Expose
    @SerializedName("banned")
    private boolean banned;

    public String getUserId() {
        return userId;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public String getUserType() {
        return userType;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getRewardsPaid() {
        return rewardsPaid;
    }

    public long getRewardsCollected() {
        return rewardsCollected;
    }

    public int getUserBanCount() {
        return userBanCount;
    }

    public int getUserBannedMessagesTotal() {
        return userBannedMessagesTotal;
    }

    public int getUserBannedEventsTotal() {
        return userBannedEventsTotal;
    }

    public boolean isBanned() {
        return banned;
    }

    /**
     * After parsing, code can change banned and no other field.
     */
    public void setBanned(boolean banned) {
        this.banned = banned;
    }
}
