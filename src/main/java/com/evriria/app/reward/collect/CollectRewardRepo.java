/*
 * Wraps the user API's collectReward call for an item id and a payee address, returning the raw
 * response body as an Observable that subscribes on the IO scheduler and delivers on the main
 * thread.
 */
package com.evriria.app.reward.collect;

import android.app.Application;

import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

public class CollectRewardRepo extends BaseRepository{

    private Application context;

    public CollectRewardRepo(Application context) {
        this.context = context;
    }


    public Observable<ResponseBody> collectPayment(String itemId, String payeeBcId){
        return getUserApiInterface(context).collectReward(itemId,payeeBcId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
