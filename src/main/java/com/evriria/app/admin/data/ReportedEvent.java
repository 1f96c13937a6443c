/*
 * Holds one reported event as received from the server and lets it be passed between Android
 * components. Gson fills the fields from JSON by their SerializedName keys, and the Parcel
 * constructor and writeToParcel copy the same fields as boxed values in one fixed order. The only
 * setter that changes its input is setDescription, which collapses whitespace through Util. All
 * other accessors read or write their field unchanged.
 */
package com.evriria.app.admin.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evriria.shared.utils.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportedEvent implements Parcelable {

    /**
     * SerializedName fixes the JSON key, so a field can be renamed in Java without changing the
     * wire format. Expose only has an effect when the Gson instance is built to exclude fields
     * that lack it.
     */
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("eventCreator")
    private String eventCreator;
    @Expose
    @SerializedName("eventType")
    private String eventType;
    @Expose
    @SerializedName("latitude")
    private double latitude;
    @Expose
    @SerializedName("longitude")
    private double longitude;
    @Expose
    @SerializedName("streetAddress")
    private String streetAddress;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("zip")
    private String zip;
    @Expose
    @SerializedName("eventTimestamp")
    private long eventTimestamp;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("eventExpirationTimestamp")
    private long eventExpirationTimestamp;
    @Expose
    @SerializedName("totalBounty")
    private long totalBounty;
    @Expose
    @SerializedName("eventRelevance")
    private String eventRelevance;
    @Expose
    @SerializedName("transactionId")
    private String transactionId;
    @Expose
    @SerializedName("eventExpired")
    private boolean eventExpired;
    @Expose
    @SerializedName("creationTimestamp")
    private long creationTimestamp;
    @Expose
    @SerializedName("bountyId")
    private long bountyId;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("popularityScore")
    private double popularityScore;
    @Expose
    @SerializedName("distanceFromUser")
    private double distanceFromUser;
    @Expose
    @SerializedName("eventReported")
    private long eventReported;
    /**
     * The JSON key and the field are both isBanned, while the accessors are named isIsBanned and
     * setIsBanned. Gson reads and writes fields directly, so the accessor names do not affect
     * parsing.
     */
    @Expose
    @SerializedName("isBanned")
    private boolean isBanned;
    @Expose
    @SerializedName("eventCreatorType")
    private String eventCreatorType;
    @Expose
    @SerializedName("isFavorite")
    private boolean isFavorite;
    @Expose
    @SerializedName("isLawEnforceSponsored")
    private boolean isLawEnforceSponsored;
    @Expose
    @SerializedName("discussionCount")
    private long discussionCount;
    @Expose
    @SerializedName("userPublicKey")
    private String userPublicKey;
    @Expose
    @SerializedName("lastActive")
    private long lastActive;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEventCreator() {
        return eventCreator;
    }

    public void setEventCreator(String eventCreator) {
        this.eventCreator = eventCreator;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only values that pass through this setter are cleaned. Gson and the Parcel constructor
     * assign description directly and keep whitespace exactly as received.
     */
    public void setDescription(String description) {
        this.description = Util.removeExtraWhiteSpace(description);
    }

    public long getEventExpirationTimestamp() {
        return eventExpirationTimestamp;
    }

    public void setEventExpirationTimestamp(long eventExpirationTimestamp) {
        this.eventExpirationTimestamp = eventExpirationTimestamp;
    }

    public long getTotalBounty() {
        return totalBounty;
    }

    public void setTotalBounty(long totalBounty) {
        this.totalBounty = totalBounty;
    }

    public String getEventRelevance() {
        return eventRelevance;
    }

    public void setEventRelevance(String eventRelevance) {
        this.eventRelevance = eventRelevance;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public boolean isEventExpired() {
        return eventExpired;
    }

    public void setEventExpired(boolean eventExpired) {
        this.eventExpired = eventExpired;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getBountyId() {
        return bountyId;
    }

    public void setBountyId(long bountyId) {
        this.bountyId = bountyId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public double getPopularityScore() {
        return popularityScore;
    }

    public void setPopularityScore(double popularityScore) {
        this.popularityScore = popularityScore;
    }

    public double getDistanceFromUser() {
        return distanceFromUser;
    }

    public void setDistanceFromUser(double distanceFromUser) {
        this.distanceFromUser = distanceFromUser;
    }

    public long getEventReported() {
        return eventReported;
    }

    public void setEventReported(long eventReported) {
        this.eventReported = eventReported;
    }

    public boolean isIsBanned() {
        return isBanned;
    }

    public void setIsBanned(boolean isBanned) {
        this.isBanned = isBanned;
    }

    public String getEventCreatorType() {
        return eventCreatorType;
    }

    public void setEventCreatorType(String eventCreatorType) {
        this.eventCreatorType = eventCreatorType;
    }

    public boolean isIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isIsLawEnforceSponsored() {
        return isLawEnforceSponsored;
    }

    public void setIsLawEnforceSponsored(boolean isLawEnforceSponsored) {
        this.isLawEnforceSponsored = isLawEnforceSponsored;
    }

    public long getDiscussionCount() {
        return discussionCount;
    }

    public void setDiscussionCount(long discussionCount) {
        this.discussionCount = discussionCount;
    }

    public String getUserPublicKey() {
        return userPublicKey;
    }

    public void setUserPublicKey(String userPublicKey) {
        this.userPublicKey = userPublicKey;
    }

    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    /**
     * The reads must follow exactly the order that writeToParcel writes, one per field. Adding a
     * field means adding it at the same position in both places, or every later value is read into
     * the wrong field.
     */
    protected ReportedEvent(Parcel in) {
        // readValue returns a boxed Object, which is cast and then unboxed into the primitive
        // field. The class loader passed in only matters for Parcelable or Serializable values, so
        // it has no role for these primitives and strings.
        id = (long) in.readValue(long.class.getClassLoader());
        eventCreator = (String) in.readValue(String.class.getClassLoader());
        eventType = (String) in.readValue(String.class.getClassLoader());
        latitude = (double) in.readValue(double.class.getClassLoader());
        longitude = (double) in.readValue(double.class.getClassLoader());
        streetAddress = (String) in.readValue(String.class.getClassLoader());
        city = (String) in.readValue(String.class.getClassLoader());
        state = (String) in.readValue(String.class.getClassLoader());
        zip = (String) in.readValue(String.class.getClassLoader());
        eventTimestamp = (long) in.readValue(long.class.getClassLoader());
        description = (String) in.readValue(String.class.getClassLoader());
        eventExpirationTimestamp = (long) in.readValue(long.class.getClassLoader());
        totalBounty = (long) in.readValue(long.class.getClassLoader());
        eventRelevance = (String) in.readValue(String.class.getClassLoader());
        transactionId = (String) in.readValue(String.class.getClassLoader());
        eventExpired = (boolean) in.readValue(boolean.class.getClassLoader());
        creationTimestamp = (long) in.readValue(long.class.getClassLoader());
        bountyId = (long) in.readValue(long.class.getClassLoader());
        url = (String) in.readValue(String.class.getClassLoader());
        popularityScore = (double) in.readValue(double.class.getClassLoader());
        distanceFromUser = (double) in.readValue(double.class.getClassLoader());
        eventReported = (long) in.readValue(long.class.getClassLoader());
        isBanned = (boolean) in.readValue(boolean.class.getClassLoader());
        eventCreatorType = (String) in.readValue(String.class.getClassLoader());
        isFavorite = (boolean) in.readValue(boolean.class.getClassLoader());
        isLawEnforceSponsored = (boolean) in.readValue(boolean.class.getClassLoader());
        discussionCount = (long) in.readValue(long.class.getClassLoader());
        userPublicKey = (String) in.readValue(String.class.getClassLoader());
        lastActive = (long) in.readValue(long.class.getClassLoader());
    }

    /**
     * Gson can use this no-argument constructor to create the instance before it sets the fields.
     */
    public ReportedEvent() {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type before writing it. Primitives are written
        // boxed, and the String fields may be null. This order is the contract that the Parcel
        // constructor reads back.
        dest.writeValue(id);
        dest.writeValue(eventCreator);
        dest.writeValue(eventType);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(streetAddress);
        dest.writeValue(city);
        dest.writeValue(state);
        dest.writeValue(zip);
        dest.writeValue(eventTimestamp);
        dest.writeValue(description);
        dest.writeValue(eventExpirationTimestamp);
        dest.writeValue(totalBounty);
        dest.writeValue(eventRelevance);
        dest.writeValue(transactionId);
        dest.writeValue(eventExpired);
        dest.writeValue(creationTimestamp);
        dest.writeValue(bountyId);
        dest.writeValue(url);
        dest.writeValue(popularityScore);
        dest.writeValue(distanceFromUser);
        dest.writeValue(eventReported);
        dest.writeValue(isBanned);
        dest.writeValue(eventCreatorType);
        dest.writeValue(isFavorite);
        dest.writeValue(isLawEnforceSponsored);
        dest.writeValue(discussionCount);
        dest.writeValue(userPublicKey);
        dest.writeValue(lastActive);
    }

    /**
     * Android finds this field by its name, CREATOR, when it rebuilds a ReportedEvent from a
     * Parcel. It has to stay public, static and final.
     */
    public static final Parcelable.Creator<ReportedEvent> CREATOR = new Parcelable.Creator<ReportedEvent>() {
        @Override
        public ReportedEvent createFromParcel(Parcel in) {
            // This delegates to the protected constructor, which reads every field in the order
            // they were written.
            return new ReportedEvent(in);
        }

        @Override
        public ReportedEvent[] newArray(int size) {
            // The array is created empty with the requested size, and each slot starts as null.
            return new ReportedEvent[size];
        }
    };
}
