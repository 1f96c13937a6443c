/*
 * Builds the three feed requests and the token refresh on the user API from BaseRepository. Each
 * feed request sends the stored CURRENT_LAT and CURRENT_LNG as strings, defaulting to 0.0, plus
 * the stored RADIUS as a string, defaulting to 10, and the caller's offset. With nothing stored it
 * sends "0.0", "0.0" and "10". Every request subscribes on the IO scheduler and delivers on the
 * main thread, which the view model may change again.
 */
package com.evriria.app.trending.placeholder;

import android.app.Application;

import com.evriria.app.home.HomeActivity;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

public class TrendingRepo extends BaseRepository {

    private final Application context;

    public TrendingRepo(Application context) {
        this.context = context;
    }

    /**
     * Preferences are read each time this method is called, so a location stored later affects
     * only later pages.
     */
    public Observable<ResponseBody> getLatestEvents(int offset) {
        return getUserApiInterface(context).getLatestEvents(Prefs.getInstance().getDouble("CURRENT_LAT", 0.0) + "",
                (Prefs.getInstance().getDouble("CURRENT_LNG", 0.0) + ""), String.valueOf(Prefs.getInstance().getInt("RADIUS",
                        10)), offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> getPopularEvents(int offset) {
        return getUserApiInterface(context).getPopularEvents(Prefs.getInstance().getDouble("CURRENT_LAT", 0.0) + "",
                (Prefs.getInstance().getDouble("CURRENT_LNG", 0.0) + ""), String.valueOf(Prefs.getInstance().getInt("RADIUS", 10)), offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> getNearByEvents(int offset) {
        return getUserApiInterface(context).getNearByEvents(Prefs.getInstance().getDouble("CURRENT_LAT", 0.0) + "",
                (Prefs.getInstance().getDouble("CURRENT_LNG", 0.0) + ""), String.valueOf(Prefs.getInstance().getInt("RADIUS", 10)), offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends HomeActivity.userId and securityKey as they are when the call is built.
     */
    public Observable<ResponseBody> refreshToken() {
        return getUserApiInterface(context).refreshToken(HomeActivity.userId, HomeActivity.securityKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
