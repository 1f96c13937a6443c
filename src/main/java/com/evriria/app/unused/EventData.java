/*
 * Holds one event's creator, type, time, location, address, bounty, description, expiry,
 * discussion and favorite state, and moderation fields. Instances are built from a JSON object, a
 * Parcel, an explicit all-field constructor, or just an id with optional coordinates. Identity is
 * the id alone: equals, hashCode and compareTo all read only id, so lists, maps and sorts treat
 * two objects with the same id as one event. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, and that order differs from the declaration order.
 */
package com.evriria.app.unused;

import android.os.Parcel;
import android.os.Parcelable;

import com.evriria.shared.utils.Util;

import org.json.JSONObject;

public class EventData implements Comparable<EventData>, EventItem, Parcelable {

    /**
     * The only field read by equals, hashCode and compareTo.
     */
    private long id;

    private String eventCreator;
    private String eventType;
    private long eventTimestamp;
    private double latitude;
    private double longitude;
    private String streetAddress;
    private String city;
    private String state;
    private String zip;

    private long totalBounty;
    private boolean isLawEnforceSponsored = false;
    private int bountyId;
    private String description;

    private long eventExpirationTimestamp;
    private String eventRelevance;
    private boolean eventExpired;

    private long creationTimestamp;
    private int discussionCount = 0;
    private boolean isFavorite = false;

    private String eventCreatorType;
    private String userPublicKey;
    private boolean isBanned;
    private long eventReported;

    /**
     * id starts at -1 and every other field keeps its Java default, so this instance equals only
     * other events whose id is -1.
     */
    public EventData() {
        this.id = -1;
    }

    /**
     * Delegates to the all-field constructor, reading each JSON key by name. A missing key gives
     * the optX default, such as 0, false or NaN for the coordinates, rather than an exception. The
     * target takes Long and Double parameters, so these primitives are boxed here and unboxed
     * again, and the description passes through Util.removeExtraWhiteSpace.
     */
    public EventData(JSONObject eventItem) {
        this(eventItem.optLong("id"),
                eventItem.optString("eventCreator"),
                eventItem.optString("eventType"),
                eventItem.optLong("eventTimestamp"),
                eventItem.optDouble("latitude"),
                eventItem.optDouble("longitude"),
                eventItem.optString("streetAddress"),
                eventItem.optString("city"),
                eventItem.optString("state"),
                eventItem.optString("zip"),
                eventItem.optLong("totalBounty"),
                eventItem.optBoolean("lawEnforceSponsored"),
                eventItem.optInt("bountyId"),
                eventItem.optString("description"),
                eventItem.optLong("eventExpirationTimestamp"),
                eventItem.optString("eventRelevance"),
                eventItem.optBoolean("eventExpired"),
                eventItem.optLong("creationTimestamp"),
                eventItem.optInt("discussionCount"),
                eventItem.optBoolean("isFavorite"),
                eventItem.optString("eventCreatorType"),
                eventItem.optString("userPublicKey"),
                eventItem.optBoolean("isBanned"),
                eventItem.optLong("eventReported")
        );
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, not in declaration order. For
     * instance, latitude and longitude come right after eventType, while eventTimestamp comes only
     * after zip. Changing one side without the other shifts every later read. Booleans travel as
     * one byte, and any nonzero byte reads as true. Unlike the all-field constructor, this one
     * stores description as read, without Util.removeExtraWhiteSpace.
     */
    protected EventData(Parcel in) {
        id = in.readLong();
        eventCreator = in.readString();
        eventType = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        streetAddress = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        eventTimestamp = in.readLong();
        description = in.readString();
        eventExpirationTimestamp = in.readLong();
        totalBounty = in.readLong();
        eventRelevance = in.readString();
        bountyId = in.readInt();
        eventExpired = in.readByte() != 0;
        creationTimestamp = in.readLong();
        isLawEnforceSponsored = in.readByte() != 0;
        discussionCount = in.readInt();
        isFavorite = in.readByte() != 0;
        eventCreatorType = in.readString();
        userPublicKey = in.readString();
        isBanned = in.readByte() != 0;
        eventReported = in.readLong();
    }

    /**
     * The boxed parameters are unboxed into primitive fields, so a null id, latitude or longitude
     * throws NullPointerException. All other fields keep their defaults.
     */
    public EventData(Long id, Double latitude, Double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Only id is set. Because equals and hashCode are keyed on id, this is enough to look up or
     * compare against a full event with the same id.
     */
    public EventData(Long id) {
        this.id = id;
    }

    /**
     * Assigns each argument to its field, with eventExpirationTime going to
     * eventExpirationTimestamp. A null eventId, latitude, longitude or totalBounty throws
     * NullPointerException when unboxed.
     */
    public EventData(Long eventId,
                     String eventCreator,
                     String eventType,
                     long eventTimestamp,
                     Double latitude,
                     Double longitude,
                     String streetAddress,
                     String city,
                     String state,
                     String zip,
                     Long totalBounty,
                     boolean isLawEnforceSponsored,
                     int bountyId,
                     String description,
                     long eventExpirationTime,
                     String eventRelevance,
                     boolean eventExpired,
                     long creationTimestamp,
                     int discussionCount,
                     boolean isFavorite,
                     String eventCreatorType,
                     String userPublicKey,
                     boolean isBanned,
                     long eventReported) {
        this.id = eventId;
        this.eventCreator = eventCreator;
        this.eventType = eventType;
        this.eventTimestamp = eventTimestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.streetAddress = streetAddress;
        this.city = city;
        this.state = state;
        this.zip = zip;

        this.totalBounty = totalBounty;
        this.isLawEnforceSponsored = isLawEnforceSponsored;
        this.bountyId = bountyId;
        // The only field transformed on the way in; every other argument is stored as given.
        this.description = Util.removeExtraWhiteSpace(description);

        this.eventExpirationTimestamp = eventExpirationTime;
        this.eventRelevance = eventRelevance;
        this.eventExpired = eventExpired;

        this.creationTimestamp = creationTimestamp;
        this.discussionCount = discussionCount;
        this.isFavorite = isFavorite;

        this.eventCreatorType = eventCreatorType;
        this.userPublicKey = userPublicKey;
        this.isBanned = isBanned;
        this.eventReported = eventReported;
    }

    public long getId() {
        return id;
    }

    public String getEventCreator() {
        return eventCreator;
    }

    public String getEventType() {
        return eventType;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public long getTotalBounty() {
        return totalBounty;
    }

    public boolean isLawEnforceSponsored() {
        return isLawEnforceSponsored;
    }

    public int getBountyId() {
        return bountyId;
    }

    public String getDescription() {
        return description;
    }

    public long getEventExpirationTimestamp() {
        return eventExpirationTimestamp;
    }

    public String getEventRelevance() {
        return eventRelevance;
    }

    public boolean isEventExpired() {
        return eventExpired;
    }

    /**
     * Returns the primitive field boxed as a Long, so the result is never null.
     */
    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public int getDiscussionCount() {
        return discussionCount;
    }

    public void setDiscussionCount(int discussionCount) {
        this.discussionCount = discussionCount;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public String getEventCreatorType() {
        return eventCreatorType;
    }

    public void setEventCreatorType(String eventCreatorType) {
        this.eventCreatorType = eventCreatorType;
    }

    public String getUserPublicKey() {
        return userPublicKey;
    }

    public void setUserPublicKey(String userPublicKey) {
        this.userPublicKey = userPublicKey;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        isBanned = banned;
    }

    public long getEventReported() {
        return eventReported;
    }

    public void setEventReported(long eventReported) {
        this.eventReported = eventReported;
    }

    @Override
    public String toString() {
        // Joins fields into one comma-separated line. isFavorite and userPublicKey are not
        // included.
        return "Event ID = " + String.valueOf(id) +
                ", Event Creator = " + eventCreator +
                ", Event Type = " + eventType +
                ", Timestamp = " + String.valueOf(eventTimestamp) +
                ", Lat = " + String.valueOf(latitude) +
                ", Lon = " + String.valueOf(longitude) +
                ", Street = " + streetAddress +
                ", City = " + city +
                ", State = " + state +
                ", Zip = " + zip +
                ", TotalBounty = " + totalBounty +
                ", Sponsored = " + String.valueOf(isLawEnforceSponsored) +
                ", BountyId = " + String.valueOf(bountyId) +
                ", Description = " + description +
                ", Event Expiration Timestamp = " + eventExpirationTimestamp +
                ", Event Relevance = " + eventRelevance +
                ", Event Expired = " + eventExpired +
                ", Discussion Count = " + discussionCount +
                ", User Type = " + eventCreatorType +
                ", Banned = " + isBanned +
                ", Reported Count = " + eventReported +
                ", Creation Timestamp = " + creationTimestamp;
    }

    /**
     * Two events are equal when their ids match, whatever their other fields. A null or
     * non-EventData argument gives false. TrendingEventsRecyclerViewAdapter.updateData relies on
     * this to skip repeats.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof EventData)) {
            return false;
        } else {
            EventData event = (EventData) obj;
            return this.id == event.id;
        }
    }

    /**
     * Hashes only id, consistent with equals, so events with equal ids act as the same map key.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    /**
     * Orders ascending by id; for example, id 5 sorts before id 12. This agrees with equals, since
     * 0 comes back only when the ids match. A null argument throws NullPointerException at getId.
     */
    @Override
    public int compareTo(EventData event) {
        return Long.valueOf(id).compareTo(event.getId());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor mirrors. Booleans become one
     * byte, 1 for true and 0 for false. flags is not read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(eventCreator);
        dest.writeString(eventType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(streetAddress);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeLong(eventTimestamp);
        dest.writeString(description);
        dest.writeLong(eventExpirationTimestamp);
        dest.writeLong(totalBounty);
        dest.writeString(eventRelevance);
        dest.writeInt(bountyId);
        dest.writeByte((byte) (eventExpired ? 1 : 0));
        dest.writeLong(creationTimestamp);
        dest.writeByte((byte) (isLawEnforceSponsored ? 1 : 0));
        dest.writeInt(discussionCount);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeString(eventCreatorType);
        dest.writeString(userPublicKey);
        dest.writeByte((byte) (isBanned ? 1 : 0));
        dest.writeLong(eventReported);
    }

    /**
     * Lets Android rebuild EventData from a Parcel through the protected Parcel constructor and
     * allocate typed arrays of it.
     */
    public static final Creator<EventData> CREATOR = new Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };
}
