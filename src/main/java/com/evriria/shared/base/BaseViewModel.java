/*
 * Base ViewModel that copies the saved user's id, key, type and avatar from LocalData into static
 * fields shared by every instance when it is built. It also sends feedback through BaseRepo and
 * shows the progress as toasts. Requests are held in a CompositeDisposable, and onCleared disposes
 * it, which cancels any request still running.
 */
package com.evriria.shared.base;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evriria.shared.data.LocalData;
import com.evriria.shared.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class BaseViewModel extends AndroidViewModel {

    private BaseRepo repo;
    private Application context;
    private CompositeDisposable subscription = new CompositeDisposable();

    // SHARED
    public static String userId, securityKey, userType, userAvatar;
    public MutableLiveData<Boolean> newChatRequest = new MutableLiveData<>();

    public MutableLiveData<String> chatRequestAccepted = new MutableLiveData<>();
    public MutableLiveData<String> chatRequestDeclined = new MutableLiveData<>();
    public MutableLiveData<Boolean> newChatMessage = new MutableLiveData<>();

    /**
     * Each new instance overwrites the static fields. They therefore hold the preferences as they
     * stood when the latest view model was built, and each is null if nothing was saved under its
     * key.
     */
    public BaseViewModel(BaseRepo repo, Application context) {
        super(context);
        this.repo = repo;
        this.context = context;

        // FOR SHARED DATA
        userId = LocalData.User.getUserId();
        securityKey = LocalData.User.getUserSecKey();
        userType = LocalData.User.getUserType();
        userAvatar = LocalData.User.getUserAvatar();

    }

    /** SHARED FUNCTIONS */


    void sendFeedback(String feedback) {
        // The start toast shows on subscribe and the end toast on both success and error. After
        // that comes either the body text or the error message.
        subscription.add(repo.sendFeedback(feedback)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> Util.showToast("Starting Request"))
                .doOnTerminate(() -> Util.showToast("END Request"))
                .subscribe(body -> Util.showToast(body.string()), e -> {
                    e.printStackTrace();
                    Util.showToast("ERROR Request : " + e.getMessage());
                }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        subscription.dispose();
    }
}
