/*
 * Runs the notification requests for SettingsActivity and reports each outcome on one LiveData per
 * switch: true once the server confirms, false on an error. A change is written to LocalData only
 * when confirmed, and before true is posted, so the activity and the next granular request both
 * see the new state. All subscriptions are held in one CompositeDisposable, which is disposed when
 * the view model is cleared.
 */
package com.evriria.app.settings;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evriria.R;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Contains the source components for {@link SettingsActivity}.
 */
public class SettingsViewModel extends AndroidViewModel {
    /**
     * None of these has a starting value, so an observer receives nothing until a request
     * finishes.
     */
    public MutableLiveData<Boolean> pushToggled = new MutableLiveData<>();
    public MutableLiveData<Boolean> eventPushToggled = new MutableLiveData<>();
    public MutableLiveData<Boolean> chatPushToggled = new MutableLiveData<>();
    public MutableLiveData<Boolean> publicPushToggled = new MutableLiveData<>();
    public MutableLiveData<Boolean> kudoPushToggled = new MutableLiveData<>();
    private CompositeDisposable subscription = new CompositeDisposable();
    private SettingsRepo repo;
    private Application context;

    public SettingsViewModel(SettingsRepo repo, Application context) {
        super(context);
        this.repo = repo;
        this.context = context;
    }

    /**
     * Toggles push notifications
     */
    public void togglePush(boolean enable) {
        // Results arrive on the main thread, which setValue on the LiveData requires. An exception
        // thrown while reading the body goes to the error handler below, which flips the switch
        // back.
        subscription.add(
                repo.togglePush(enable)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            // The body is compared after trimming and ignoring case. Any other
                            // text leaves LocalData unchanged and posts no value.
                            if (responseBody.string()
                                    .trim()
                                    .equalsIgnoreCase("Notification state changed successfully")) {
                                LocalData.Alerts.setEnabled(enable);
                                pushToggled.setValue(true);
                            }
                        }, throwable -> {
                            // The toast tells a missing connection apart from any other failure.
                            // In both cases false is posted, so the switch is flipped back.
                            if (NetworkUtil.INSTANCE.isInternetError(throwable)) {
                                Util.showToast(R.string.no_internet);
                            } else {
                                Util.showToast(R.string.push_not_changed);
                            }
                            // Toggle revert
                            pushToggled.setValue(false);
                            throwable.printStackTrace();
                        })
        );
    }

    /**
     * Toggles push notifications for specific types of notifications
     */
    public void toggleGranularPush(boolean enable, int module) {
        subscription.add(
                repo.toggleGranularPush(enable, module)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            // The expected text here says "states", unlike the master toggle's
                            // reply, which says "state".
                            if (responseBody.string()
                                    .trim()
                                    .equalsIgnoreCase("Notification states changed successfully")) {
                                // The module picks both the LocalData flag and the LiveData. A
                                // value outside the four AlertModule constants stores nothing and
                                // posts nothing.
                                if (module == AlertModule.EVENTS) {
                                    LocalData.Alerts.toggleEventAlerts(enable);
                                    eventPushToggled.setValue(true);
                                } else if (module == AlertModule.CHAT) {
                                    LocalData.Alerts.toggleChatAlerts(enable);
                                    chatPushToggled.setValue(true);
                                } else if (module == AlertModule.DISCUSSION) {
                                    LocalData.Alerts.toggleDiscussionAlerts(enable);
                                    publicPushToggled.setValue(true);
                                } else if (module == AlertModule.KUDO) {
                                    LocalData.Alerts.toggleKudoAlerts(enable);
                                    kudoPushToggled.setValue(true);
                                }
                            }
                        }, throwable -> {
                            if (NetworkUtil.INSTANCE.isInternetError(throwable)) {
                                Util.showToast(R.string.no_internet);
                            } else {
                                Util.showToast(R.string.push_not_changed);
                            }

                            // Only the switch that made the request is flipped back; the other
                            // three LiveData are left as they are.
                            if (module == AlertModule.EVENTS) {
                                eventPushToggled.setValue(false);
                            } else if (module == AlertModule.CHAT) {
                                chatPushToggled.setValue(false);
                            } else if (module == AlertModule.DISCUSSION) {
                                publicPushToggled.setValue(false);
                            } else if (module == AlertModule.KUDO) {
                                kudoPushToggled.setValue(false);
                            }
                            throwable.printStackTrace();
                        })
        );
    }


    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing keeps pending requests from calling back after the view model is cleared.
        subscription.dispose();
    }
}
