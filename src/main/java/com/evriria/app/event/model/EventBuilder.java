/*
 * Collects the fourteen text fields of a new event through its setters and carries them between
 * screens as a Parcelable. Every value is a String, including coordinates, amount and timestamps,
 * and EventRepo sends them unchanged to the create-event call. Parceling writes all fields as one
 * string array and the Parcel constructor reads them back by index, so the two lists must keep the
 * same order.
 */
package com.evriria.app.event.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The fields of a new event as newEvent takes them, carried from the form to the payment screen. */
public class EventBuilder implements Parcelable {

    /**
     * Unset fields stay null. writeStringArray accepts null entries, so a partly filled builder
     * can still be parceled.
     */
    private String eventCreator, eventType, latitude, longitude, streetAddress, city, state, zip,
            eventTimestamp, description, bountyAmount, userPublicKey, eventExpirationTimestamp, transactionId;

    /**
     * Rebuilds the builder through the protected Parcel constructor when it is read from an Intent
     * extra.
     */
    public static final Creator<EventBuilder> CREATOR = new Creator<EventBuilder>() {
        public EventBuilder createFromParcel(Parcel in) {
            return new EventBuilder(in);
        }

        public EventBuilder[] newArray(int size) {
            return new EventBuilder[size];
        }
    };

    /**
     * Starts with every field null; the fields are then filled one by one through the setters.
     */
    public EventBuilder() {
    }

    protected EventBuilder(Parcel in) {
        // Indexes 0 to 13 follow the array order in writeToParcel; for example, index 10 is
        // bountyAmount in both. An array shorter than fourteen entries would throw here.
        String[] v = in.createStringArray();
        eventCreator = v[0]; eventType = v[1]; latitude = v[2]; longitude = v[3]; streetAddress = v[4];
        city = v[5]; state = v[6]; zip = v[7]; eventTimestamp = v[8]; description = v[9];
        bountyAmount = v[10]; userPublicKey = v[11]; eventExpirationTimestamp = v[12]; transactionId = v[13];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{eventCreator, eventType, latitude, longitude, streetAddress, city, state, zip,
                eventTimestamp, description, bountyAmount, userPublicKey, eventExpirationTimestamp, transactionId});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEventCreator() { return eventCreator; }
    public void setEventCreator(String eventCreator) { this.eventCreator = eventCreator; }
    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getStreetAddress() { return streetAddress; }
    public void setStreetAddress(String streetAddress) { this.streetAddress = streetAddress; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }
    public String getEventTimestamp() { return eventTimestamp; }
    public void setEventTimestamp(String eventTimestamp) { this.eventTimestamp = eventTimestamp; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getBountyAmount() { return bountyAmount; }
    public void setBountyAmount(String bountyAmount) { this.bountyAmount = bountyAmount; }
    public String getUserPublicKey() { return userPublicKey; }
    public void setUserPublicKey(String userPublicKey) { this.userPublicKey = userPublicKey; }
    public String getEventExpirationTimestamp() { return eventExpirationTimestamp; }
    public void setEventExpirationTimestamp(String eventExpirationTimestamp) { this.eventExpirationTimestamp = eventExpirationTimestamp; }
    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
}
