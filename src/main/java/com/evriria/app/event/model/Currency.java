/*
 * Holds one currency's code and its bitcoin rate from the exchange-rate reply, filled by Gson from
 * "code" and "rate_float". The two values go into a Parcel in the same order the Parcel
 * constructor reads them back.
 */
package com.evriria.app.event.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** Gson model of one currency entry of "bpi": its code and the price of one bitcoin in it. */
public class Currency implements Parcelable {

    @SerializedName("code")
    private String code;
    @SerializedName("rate_float")
    private double rateFloat;
    public final static Parcelable.Creator<Currency> CREATOR = new Parcelable.Creator<Currency>() {

        public Currency createFromParcel(Parcel in) {
            return new Currency(in);
        }

        public Currency[] newArray(int size) {
            return (new Currency[size]);
        }
    };

    protected Currency(Parcel in) {
        this.code = (String) in.readValue(String.class.getClassLoader());
        // readValue returns a boxed Double, and the cast unboxes it to match the double written in
        // writeToParcel.
        this.rateFloat = (double) in.readValue(double.class.getClassLoader());
    }

    public String getCode() {
        return code;
    }

    public double getRateFloat() {
        return rateFloat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(code);
        dest.writeValue(rateFloat);
    }
}
