/*
 * Top-level Gson model for an exchange-rate response, holding the Bpi object found under the key
 * "bpi" and reached as ExchangeRate, then Bpi, then Currency. Because Bpi is Parcelable,
 * writeValue records it together with its class, and readValue rebuilds it through Bpi.CREATOR
 * using Bpi's class loader. The nested USD Currency is therefore parcelled by Bpi's own
 * writeToParcel.
 */
package com.evriria.app.event.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ExchangeRate implements Parcelable {

    @SerializedName("bpi")
    private Bpi bpi;
    public final static Parcelable.Creator<ExchangeRate> CREATOR = new Parcelable.Creator<ExchangeRate>() {
        @SuppressWarnings({"unchecked"})
        public ExchangeRate createFromParcel(Parcel in) {
            return new ExchangeRate(in);
        }

        public ExchangeRate[] newArray(int size) {
            return (new ExchangeRate[size]);
        }
    };

    protected ExchangeRate(Parcel in) {
        this.bpi = ((Bpi) in.readValue((Bpi.class.getClassLoader())));
    }

    public ExchangeRate() {
    }

    public Bpi getBpi() {
        return bpi;
    }

    public void setBpi(Bpi bpi) {
        this.bpi = bpi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(bpi);
    }
}
