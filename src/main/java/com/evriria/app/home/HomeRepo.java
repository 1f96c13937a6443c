/*
 * Repository that turns user-API calls into RxJava Observables for the home screens. Each method
 * asks getUserApiInterface for the interface using the stored Application, makes the request on
 * the io scheduler and delivers results on the Android main thread, so subscribers may touch views
 * directly. Retrofit Observables are cold, so no request is sent until someone subscribes. Most
 * calls emit the raw ResponseBody. The two proximity calls emit Response wrappers, which under
 * Retrofit's RxJava adapter carry the HTTP status and arrive even for non-2xx replies instead of
 * as errors.
 */
package com.evriria.app.home;

import android.app.Application;

import com.evriria.shared.location.LocationRequestWrapper;
import com.evriria.shared.location.Proximity;
import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class HomeRepo extends BaseRepository {

    /**
     * An Application context, so holding it beyond any single screen does not keep an activity
     * alive.
     */
    private Application context;

    public HomeRepo(Application context) {
        this.context = context;
    }

    public Observable<ResponseBody> sendFeedback(String userFeedback) {
        return getUserApiInterface(context).sendFeedback(userFeedback)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> getMeItems() {
        return getUserApiInterface(context).getMeItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Coordinates are sent as strings, so a null latitude or longitude goes out as the text "null"
     * rather than failing here.
     */
    public Observable<ResponseBody> getMapEvents(Double latitude, Double longitude, String lastFetchDate) {
        return getUserApiInterface(context).getMapEvents(String.valueOf(latitude), String.valueOf(longitude), lastFetchDate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    public Observable<ResponseBody> getListEvents(Double latitude, Double longitude, String lastFetchDate) {
        return getUserApiInterface(context).getListEvents(String.valueOf(latitude), String.valueOf(longitude), lastFetchDate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> refreshToken() {
        // The static user id and security key are read when this method is called, so they must be
        // set before calling it, not merely before subscribing.
        return getUserApiInterface(context).refreshToken(HomeActivity.userId, HomeActivity.securityKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> fetchUnexpiredEvents() {
        return getUserApiInterface(context).fetchUnexpiredEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> checkTor() {
        return getUserApiInterface(context).checkTor()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sent in the background after each trending page, so it leaves HIDE_PARAM alone: the flag is
     * global, and the screens' own requests in flight meanwhile would lose their credentials.
     */
    public Observable<Response<ResponseBody>> provideProximity(LocationRequestWrapper locationRequestWrapper) {
        return getUserApiInterface(context).provideProximity(locationRequestWrapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response<ResponseBody>> provideUserProximity(Proximity proximity) {
        // The three proximity fields are unpacked into separate request arguments, read from the
        // object when the call is built.
        return getUserApiInterface(context).provideUserProximity(proximity.getEventRelevance(), proximity.getEventId(), proximity.getLocationTimestamp())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
