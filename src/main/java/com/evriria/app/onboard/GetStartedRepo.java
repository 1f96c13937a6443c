/*
 * Both sign-in calls send the device's ANDROID_ID and the constant app key along with their own
 * argument, while updateProfile sends only the name and url. Each call gets the user API again
 * from the Application held since construction.
 */
package com.evriria.app.onboard;

import android.annotation.SuppressLint;
import android.app.Application;
import android.provider.Settings;

import com.evriria.app.profile.data.ProfileModel;
import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Signs the device up as a new anonymous user, or in with a one-time token. Requests run on the IO
 * scheduler and deliver on the main thread.
 */
public class GetStartedRepo extends BaseRepository {

    /** Names this app to the service. */
    private static final String BOUNTY_APP_KEY = "evriria-android";

    private Application context;

    public GetStartedRepo(Application context) {
        this.context = context;
    }

    @SuppressLint("HardwareIds")
    private String uniqueDevId() {
        // Read on every call rather than stored. The HardwareIds suppression covers reading this
        // identifier.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Observable<ResponseBody> createNewUser() {
        return getUserApiInterface(context).createNewUser(uniqueDevId(), BOUNTY_APP_KEY)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ProfileModel> getUserWithToken(String oneTimeToken) {
        return getUserApiInterface(context).getUserWithToken(oneTimeToken, uniqueDevId(), BOUNTY_APP_KEY)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the raw Retrofit Response, so an HTTP error status arrives as a normal item; callers
     * must check the status code themselves.
     */
    public Observable<Response<Void>> updateProfile(String name, String url) {
        return getUserApiInterface(context).updateProfile(name, url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
