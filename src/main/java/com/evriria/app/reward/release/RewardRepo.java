/*
 * Wraps the user API's releaseRewards call, sending the given PaymentRequestWrapper and returning
 * the raw response body as an Observable that subscribes on the IO scheduler and delivers on the
 * main thread.
 */
package com.evriria.app.reward.release;

import android.app.Application;

import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

public class RewardRepo extends BaseRepository{

    private Application context;

    public RewardRepo(Application context) {
        this.context = context;
    }

    public Observable<ResponseBody> releaseRewards(PaymentRequestWrapper paymentRequest)
    {
        return getUserApiInterface(context).releaseRewards(paymentRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
