/*
 * Runs the repo's three profile calls (fetch, name and url update, avatar upload) on the IO
 * scheduler and returns their results on the main thread through LiveData flags and toasts. The
 * constructor copies the stored user's id, key, type and avatar into static fields, and
 * uploadPhoto reads the id and key from there rather than from its caller. Fetch and upload set
 * the shared HIDE_PARAM preference around the call. Every subscription goes into one
 * CompositeDisposable, which onCleared disposes so pending calls stop delivering to the LiveData.
 */
package com.evriria.app.profile;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evriria.R;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.profile.data.ProfileRepo;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ProfileViewModel extends AndroidViewModel {

    /**
     * Once disposed, RxJava disposes any disposable later added to this container at once, so a
     * call started after onCleared is cancelled as soon as it is added.
     */
    private CompositeDisposable subscription = new CompositeDisposable();

    /**
     * Set by both updateProfile and uploadPhoto, so an observer cannot tell which of the two
     * finished.
     */
    public MutableLiveData<Boolean> profileUpdated = new MutableLiveData<>();
    public MutableLiveData<Boolean> profileFetched = new MutableLiveData<>();
    public MutableLiveData<ProfileModel> fetchedProfile = new MutableLiveData<>();

    private ProfileRepo repo;
    private Application context;
    /**
     * Static, so these four values are shared by all instances and by other classes, and each new
     * ProfileViewModel overwrites them with whatever LocalData holds at that moment.
     */
    public static String userId;
    public static String securityKey;
    public static String userType;
    public static String userAvatar;

    public ProfileViewModel(ProfileRepo repo, Application context) {
        super(context);
        this.repo = repo;
        this.context = context;

        userId = LocalData.User.getUserId();
        securityKey = LocalData.User.getUserSecKey();
        userType = LocalData.User.getUserType();
        userAvatar = LocalData.User.getUserAvatar();
    }

    /**
     * The parameter shadows the static userId field, so the fetch uses the caller's id, not the
     * stored one.
     */
    public void fetchProfile(String userId) {
        subscription.add(repo.fetchProfile(userId)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                    // HIDE_PARAM is true only while a fetch for a non-empty userId is in flight. A
                    // null or empty id sets it to false, and doFinally always resets it to false on
                    // success, error or disposal.
                    if(userId != null && !userId.isEmpty())
                        Prefs.getInstance().put("HIDE_PARAM",true);
                    else
                        Prefs.getInstance().put("HIDE_PARAM",false);
                })
                .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM",false))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                            // The model is published before the flag, so an observer reacting to
                            // profileFetched being true can already read fetchedProfile.
                            fetchedProfile.setValue(model);
                            profileFetched.setValue(true);
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            // On error fetchedProfile keeps its previous value, and only the flag
                            // reports the failure.
                            profileFetched.setValue(false);
                        }));
    }

    public void updateProfile(String name, String url){
        subscription.add(repo.updateProfile(name,url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( r -> {
                            // isSuccessful is true for HTTP codes 200 to 299. Any other code lands
                            // in this else branch, not in the error consumer.
                            if(r.isSuccessful()) {
                                profileUpdated.setValue(true);
                                Util.showToast(R.string.profile_updated);
                            } else {
                                profileUpdated.setValue(false);
                                if (r.errorBody() != null) {
                                    // The server's error body is shown as the toast text as it is.
                                    // If reading it throws, RxJava sends that exception to the
                                    // error consumer below, which sets false again and shows the
                                    // generic message.
                                    String error = r.errorBody().string();
                                    Util.showToast(error);
                                } else {
                                    Util.showToast(R.string.profile_not_updated);
                                }
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            profileUpdated.setValue(false);
                            Util.showToast(R.string.profile_not_updated);
                        }
                )
        );
    }

    /**
     * HIDE_PARAM stays true for the whole upload and returns to false when it terminates either
     * way or is disposed.
     */
    public void uploadPhoto(String path){
        // The id and key come from the static fields filled at construction, so constructing
        // another ProfileViewModel changes what this upload sends.
        subscription.add(repo.uploadAvatar(path,userId,securityKey)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM",true))
                .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM",false))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( r -> {
                            if(r.isSuccessful()) {
                                profileUpdated.setValue(true);
                                Util.showToast(R.string.profile_updated);
                            } else {
                                profileUpdated.setValue(false);
                                if (r.errorBody() != null) {
                                    String error = r.errorBody().string();
                                    Util.showToast(error);
                                } else {
                                    Util.showToast(R.string.profile_not_updated);
                                }
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            profileUpdated.setValue(false);
                            Util.showToast(R.string.profile_not_updated);
                        }
                )
        );
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        subscription.dispose();
    }
}
