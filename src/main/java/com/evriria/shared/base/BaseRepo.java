/*
 * Builds the feedback request from the user API, looked up with the stored Application on each
 * call, running it on the io scheduler and delivering the response body on the Android main
 * thread.
 */
package com.evriria.shared.base;

import android.app.Application;

import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

public class BaseRepo extends BaseRepository {
    private Application context;

    public BaseRepo(Application context) {
        this.context = context;
    }

    public Observable<ResponseBody> sendFeedback(String feedback) {
        return getUserApiInterface(context)
                .sendFeedback(feedback)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
