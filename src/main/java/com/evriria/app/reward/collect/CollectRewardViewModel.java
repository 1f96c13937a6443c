/*
 * Starts the reward collection through CollectRewardRepo and reports the outcome in
 * paymentCollected, which is true only when the response body text is exactly "true". Any other
 * body, and any error, posts false. The subscription is kept in a CompositeDisposable that
 * onCleared disposes.
 */
package com.evriria.app.reward.collect;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class CollectRewardViewModel extends AndroidViewModel {

    private CompositeDisposable subscription = new CompositeDisposable();
    public MutableLiveData<Boolean> paymentCollected = new MutableLiveData<>();
    private CollectRewardRepo repo;
    private Application context;

    public CollectRewardViewModel(CollectRewardRepo repo, Application context) {
        super(context);
        this.repo = repo;
        this.context = context;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        subscription.dispose();
    }

     void collectPayment(String itemId,String payeeBcId) {
        subscription.add(repo.collectPayment(itemId,payeeBcId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> paymentCollected.postValue(result.string().equals("true")),
                        err -> paymentCollected.postValue(false))
        );
    }
}
