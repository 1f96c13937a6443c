/*
 * Holds one entry of the list the Me screen shows: an event, bounty or payment, with its address,
 * timestamps, bounty total, coordinates and two status-text lines. An instance is built from a
 * JSONObject, by Gson through the no-arg constructor and the field annotations, or from a Parcel.
 * writeToParcel sends it back out, which lets it travel as an Intent extra. Equality, hashing and
 * ordering all look only at itemId, so two objects with different fields but the same itemId are
 * equal and sort side by side.
 */
package com.evriria.app.me;

import android.os.Parcel;
import android.os.Parcelable;

import com.evriria.app.unused.EventItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONObject;

public class MeData implements Comparable<MeData>, EventItem, Parcelable {

    /**
     * Starts at -1, so an object made by the no-arg constructor keeps -1 when nothing sets it,
     * including when Gson fills it and the key is absent. The JSON constructor gives 0 for a
     * missing key instead, because optLong defaults to 0.
     */
    @Expose
    @SerializedName("itemId")
    private long itemId = -1;

    @Expose
    @SerializedName("itemType")
    private String itemType;

    @Expose
    @SerializedName("eventType")
    private String eventType;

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
    @SerializedName("creationTimestamp")
    private long creationTimestamp;

    @Expose
    @SerializedName("expirationTimestamp")
    private long expirationTimestamp;

    @Expose
    @SerializedName("totalBounty")
    private int totalBounty;

    @Expose
    @SerializedName("eventDescription")
    private String eventDescription;

    @Expose
    @SerializedName("eventId")
    private long eventId;

    @Expose
    @SerializedName("eventExpired")
    private boolean eventExpired;

    @Expose
    @SerializedName("bountyId")
    private long bountyId;

    /**
     * A missing key gives NaN through the JSON constructor, since optDouble defaults to NaN rather
     * than 0; the same holds for longitude.
     */
    @Expose
    @SerializedName("latitude")
    private double latitude;

    @Expose
    @SerializedName("longitude")
    private double longitude;

    @Expose
    @SerializedName("isBanned")
    private boolean isBanned;

    /**
     * Status word the adapter reads in two ways. It matches substrings to pick colours and the
     * label, and it tests for the exact words Collect and Unpaid to decide click actions. The
     * adapter calls trim and contains on it directly, so it must be non-null whenever the item is
     * bound.
     */
    @Expose
    @SerializedName("meRightDetailsLine1")
    private String meRightDetailsLine1;

    @Expose
    @SerializedName("meRightDetailsLine2")
    private String meRightDetailsLine2;

    @Expose
    @SerializedName("favorite")
    private boolean favorite;



    /**
     * Reads each field with an opt getter, so absent keys never throw: strings become "", ints and
     * longs 0, doubles NaN and booleans false. Example: {"itemId":7,"itemType":"Event"} yields
     * itemId 7, itemType "Event", city "" and latitude NaN. The argument itself must not be null.
     */
    public MeData(JSONObject meDataJSON) {
        this(meDataJSON.optLong("itemId"),
                meDataJSON.optString("itemType"),
                meDataJSON.optString("eventType"),
                meDataJSON.optString("streetAddress"),
                meDataJSON.optString("city"),
                meDataJSON.optString("state"),
                meDataJSON.optString("zip"),
                meDataJSON.optLong("creationTimestamp"),
                meDataJSON.optLong("expirationTimestamp"),
                meDataJSON.optInt("totalBounty"),
                meDataJSON.optString("eventDescription"),
                meDataJSON.optLong("eventId"),
                meDataJSON.optBoolean("eventExpired"),
                meDataJSON.optLong("bountyId"),
                meDataJSON.optDouble("latitude"),
                meDataJSON.optDouble("longitude"),
                meDataJSON.optBoolean("isBanned"),
                meDataJSON.optString("meRightDetailsLine1"),
                meDataJSON.optString("meRightDetailsLine2"),
                meDataJSON.optBoolean("favorite"));
    }




    /**
     * Leaves every field at its default: itemId -1, the other numbers 0, booleans false and
     * strings null. Gson uses a no-arg constructor when one exists, so the -1 survives
     * deserialization whenever the JSON omits itemId.
     */
    public MeData() {}




    /**
     * Stores each argument as given, with no checks. The parameter order matches the argument
     * order in the JSON constructor's call, so the two must change together.
     */
    public MeData(long itemId, String itemType, String eventType, String streetAddress, String city, String state, String zip, long creationTimestamp, long expirationTimestamp, int totalBounty, String eventDescription, long eventId, boolean eventExpired, long bountyId, double latitude, double longitude, boolean isBanned, String meRightDetailsLine1, String meRightDetailsLine2, boolean favorite) {
        this.itemId = itemId;
        this.itemType = itemType;
        this.eventType = eventType;
        this.streetAddress = streetAddress;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.creationTimestamp = creationTimestamp;
        this.expirationTimestamp = expirationTimestamp;
        this.totalBounty = totalBounty;
        this.eventDescription = eventDescription;
        this.eventId = eventId;
        this.eventExpired = eventExpired;
        this.bountyId = bountyId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isBanned = isBanned;
        this.meRightDetailsLine1 = meRightDetailsLine1;
        this.meRightDetailsLine2 = meRightDetailsLine2;
        this.favorite = favorite;
    }




    public long getItemId() {
        return itemId;
    }




    public void setItemId(long itemId) {
        this.itemId = itemId;
    }




    public String getItemType() {
        return itemType;
    }




    public void setItemType(String itemType) {
        this.itemType = itemType;
    }




    public String getEventType() {
        return eventType;
    }




    public void setEventType(String eventType) {
        this.eventType = eventType;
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




    public long getCreationTimestamp() {
        return creationTimestamp;
    }




    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }




    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }




    public void setExpirationTimestamp(long expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }




    public int getTotalBounty() {
        return totalBounty;
    }




    public void setTotalBounty(int totalBounty) {
        this.totalBounty = totalBounty;
    }




    public String getEventDescription() {
        return eventDescription;
    }




    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }




    public long getEventId() {
        return eventId;
    }




    public void setEventId(long eventId) {
        this.eventId = eventId;
    }




    public boolean isEventExpired() {
        return eventExpired;
    }




    public void setEventExpired(boolean eventExpired) {
        this.eventExpired = eventExpired;
    }




    public long getBountyId() {
        return bountyId;
    }




    public void setBountyId(long bountyId) {
        this.bountyId = bountyId;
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




    public boolean isBanned() {
        return isBanned;
    }




    public void setBanned(boolean banned) {
        isBanned = banned;
    }




    public String getMeRightDetailsLine1() {
        return meRightDetailsLine1;
    }




    public void setMeRightDetailsLine1(String meRightDetailsLine1) {
        this.meRightDetailsLine1 = meRightDetailsLine1;
    }




    public String getMeRightDetailsLine2() {
        return meRightDetailsLine2;
    }




    public void setMeRightDetailsLine2(String meRightDetailsLine2) {
        this.meRightDetailsLine2 = meRightDetailsLine2;
    }




    public boolean isFavorite() {
        return favorite;
    }




    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }




    /**
     * Builds the text by reflection over all fields, one per line, so a new field shows up here
     * without any edit.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }




    /**
     * Compares itemId alone, so any MeData with the same id is equal, subclasses included through
     * instanceof. It must stay consistent with hashCode and compareTo.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MeData)) {
            return false;
        }
        final MeData other = (MeData) obj;
        return itemId == other.itemId;
    }




    /**
     * Hashes itemId the way Long does, which matches equals, so hash sets and maps collapse
     * entries that share an id.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(itemId).hashCode();
    }




    /**
     * Orders by itemId ascending, so 3 sorts before 12. It returns 0 exactly when equals is true.
     * The argument must be non-null.
     */
    public int compareTo(final MeData me) {
        return Long.valueOf(itemId).compareTo(me.getItemId());
    }




    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back in the same order.
     * Adding, removing or reordering a field here without the same change there shifts every later
     * read. Each boolean goes out as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeLong(this.itemId);
        dest.writeString(this.itemType);
        dest.writeString(this.eventType);
        dest.writeString(this.streetAddress);
        dest.writeString(this.city);
        dest.writeString(this.state);
        dest.writeString(this.zip);
        dest.writeLong(this.creationTimestamp);
        dest.writeLong(this.expirationTimestamp);
        dest.writeInt(this.totalBounty);
        dest.writeString(this.eventDescription);
        dest.writeLong(this.eventId);
        dest.writeByte(this.eventExpired ? (byte) 1 : (byte) 0);
        dest.writeLong(this.bountyId);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeByte(this.isBanned ? (byte) 1 : (byte) 0);
        dest.writeString(this.meRightDetailsLine1);
        dest.writeString(this.meRightDetailsLine2);
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any nonzero byte reads as
     * true.
     */
    protected MeData(android.os.Parcel in) {
        this.itemId = in.readLong();
        this.itemType = in.readString();
        this.eventType = in.readString();
        this.streetAddress = in.readString();
        this.city = in.readString();
        this.state = in.readString();
        this.zip = in.readString();
        this.creationTimestamp = in.readLong();
        this.expirationTimestamp = in.readLong();
        this.totalBounty = in.readInt();
        this.eventDescription = in.readString();
        this.eventId = in.readLong();
        this.eventExpired = in.readByte() != 0;
        this.bountyId = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.isBanned = in.readByte() != 0;
        this.meRightDetailsLine1 = in.readString();
        this.meRightDetailsLine2 = in.readString();
        this.favorite = in.readByte() != 0;
    }


    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Android finds this static field by name when it rebuilds instances from a Parcel, for
     * example the meData extra the fragment puts on its intents.
     */
    public static final Parcelable.Creator<MeData> CREATOR = new Parcelable.Creator<MeData>() {
        public MeData createFromParcel(Parcel source) {
            return new MeData(source);
        }


        // Creates a typed array of the requested size for parcelled arrays; its slots start null.
        public MeData[] newArray(int size) {
            return new MeData[size];
        }
    };

}
