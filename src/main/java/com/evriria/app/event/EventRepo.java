/*
 * Makes the event network calls: creating an event from an EventBuilder, fetching the user's own
 * events, adding and removing favorites, reporting, loading one event, reading the bitcoin
 * exchange rate, and geocoding in both directions. Every public method passes its API call through
 * on(). As a result, requests run on the IO scheduler and results arrive on the Android main
 * thread.
 */
package com.evriria.app.event;

import android.app.Application;

import com.evriria.app.event.model.EventBuilder;
import com.evriria.app.event.model.ExchangeRate;
import com.evriria.app.unused.EventData;
import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

public class EventRepo extends BaseRepository {

    private Application context;

    public EventRepo(Application context) {
        this.context = context;
    }

    /**
     * Subscribes on the IO scheduler and observes on the main thread. Because every method goes
     * through here, callbacks such as those in EventViewModel can set LiveData values directly.
     */
    private <T> Observable<T> on(Observable<T> o) {
        return o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<EventData> createEvent(EventBuilder e) {
        // The builder's fourteen fields are passed by position, in the same order EventBuilder
        // parcels them, so a new builder field must also be added here.
        return on(getUserApiInterface(context).createEvent(e.getEventCreator(), e.getEventType(), e.getLatitude(), e.getLongitude(),
                e.getStreetAddress(), e.getCity(), e.getState(), e.getZip(), e.getEventTimestamp(), e.getDescription(),
                e.getBountyAmount(), e.getUserPublicKey(), e.getEventExpirationTimestamp(), e.getTransactionId()));
    }

    public Observable<ResponseBody> fetchUserCreatedEvents() {
        return on(getUserApiInterface(context).fetchUserCreatedEvents());
    }

    public Observable<ResponseBody> addEventAsFavorite(String id) {
        return on(getUserApiInterface(context).addEventAsFavorite(id));
    }

    public Observable<ResponseBody> removeEventAsFavorite(String id) {
        return on(getUserApiInterface(context).removeEventAsFavorite(id));
    }

    public Observable<ResponseBody> reportEvent(String id) {
        return on(getUserApiInterface(context).reportEvent(id));
    }

    public Observable<EventData> getEventById(String id) {
        return on(getUserApiInterface(context).getEventById(id));
    }

    public Observable<ExchangeRate> getExchangeRate() {
        return on(getUserApiInterface(context).getExchangeRate());
    }

    public Observable<ResponseBody> fetchAddressFromLatLng(String latLng) {
        return on(getUserApiInterface(context).fetchAddressFromLatLng("", latLng));
    }

    public Observable<ResponseBody> fetchLatLngFromAddress(String address) {
        return on(getUserApiInterface(context).fetchLatLngFromAddress("", address));
    }
}
