/*
 * Gson model holding a single USD Currency entry read from the JSON key "USD". It writes its only
 * field with writeValue and reads it back with readValue using Currency's class loader, so a round
 * trip keeps that one value. This works only if Currency is a type that Parcel.writeValue
 * supports.
 */
package com.evriria.app.event.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Bpi implements Parcelable {

    @SerializedName("USD")
    private Currency uSD;
    public final static Parcelable.Creator<Bpi> CREATOR = new Parcelable.Creator<Bpi>() {

        @SuppressWarnings({"unchecked"})
        public Bpi createFromParcel(Parcel in) {
            return new Bpi(in);
        }

        public Bpi[] newArray(int size) {
            return (new Bpi[size]);
        }

    };

    /**
     * Reads the single value that writeToParcel wrote; any fields added later must be read in the
     * same order they are written.
     */
    protected Bpi(Parcel in) {
        this.uSD = ((Currency) in.readValue((Currency.class.getClassLoader())));
    }

    public Bpi() {
    }

    public Currency getUSD() {
        return uSD;
    }

    public void setUSD(Currency uSD) {
        this.uSD = uSD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(uSD);
    }

}
