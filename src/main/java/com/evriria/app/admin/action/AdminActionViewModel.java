/*
 * Drives the admin moderation actions from a view layer: it loads a profile, then bans, suspends
 * or unbans that user, bans or unbans events and messages, and triggers manual refunds. Each
 * action is one RxJava request from AdminRepo or ProfileRepo, and all of them are collected in a
 * single CompositeDisposable that is disposed when the ViewModel is cleared. Results reach
 * observers through public MutableLiveData flags, one per action. The user actions read the user
 * id from fetchedProfile, so fetchProfile must have succeeded before any of them is called.
 */
package com.evriria.app.admin.action;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evriria.R;
import com.evriria.app.admin.AdminRepo;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.profile.data.ProfileRepo;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.HttpException;

/**
 * Every action sets its flag to true only when the trimmed response body equals its expected
 * success text, ignoring case. An error always sets it to false. A body with any other text
 * changes neither the flag nor the toast.
 */
public class AdminActionViewModel extends AndroidViewModel {

    /**
     * Holds every request started here, so one dispose call in onCleared cancels all of them.
     */
    private CompositeDisposable subscription = new CompositeDisposable();
    private AdminRepo repo;
    private ProfileRepo profileRepo;

    /**
     * When a fetch succeeds, fetchedProfile is written before profileFetched becomes true, so an
     * observer that reacts to the flag can already read the profile. On failure only the flag
     * changes, and any earlier profile stays in fetchedProfile.
     */
    public MutableLiveData<Boolean> profileFetched = new MutableLiveData<>();
    public MutableLiveData<ProfileModel> fetchedProfile = new MutableLiveData<>();
    /**
     * Each flag keeps its last value until the next call of the same action, so an observer that
     * attaches later still sees the previous outcome.
     */
    public MutableLiveData<Boolean> userBanned = new MutableLiveData<>();
    public MutableLiveData<Boolean> banRemovedFromUser = new MutableLiveData<>();
    public MutableLiveData<Boolean> messageBanned = new MutableLiveData<>();
    public MutableLiveData<Boolean> banRemovedFromMessage = new MutableLiveData<>();
    public MutableLiveData<Boolean> eventBanned = new MutableLiveData<>();
    public MutableLiveData<Boolean> banRemovedFromEvent = new MutableLiveData<>();
    public MutableLiveData<Boolean> manualRefund = new MutableLiveData<>();

    private Application context;

    /**
     * AndroidViewModel's default factory can only pass the Application, so a custom
     * ViewModelProvider.Factory has to supply both repositories.
     */
    public AdminActionViewModel(AdminRepo repo, ProfileRepo profileRepo,
                                Application context) {
        super(context);
        this.repo = repo;
        this.profileRepo = profileRepo;
        this.context = context;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing cancels any request still running, so no LiveData is updated after the
        // ViewModel is gone.
        subscription.dispose();
    }

    /**
     * Package-private, so only code in the admin.action package can start a profile load.
     */
    void fetchProfile(String id) {
        // The request runs on the io scheduler, and results move to the main thread because
        // LiveData.setValue throws when called from another thread. HIDE_PARAM is set to true when
        // the request starts and back to false when it ends with a result or an error, or is
        // disposed. Every action below follows this same pattern.
        subscription.add(
                profileRepo.fetchProfile(id)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(profileModel -> {
                            fetchedProfile.setValue(profileModel);
                            profileFetched.setValue(true);
                        }, throwable -> {
                            // An HTTP error that carries a response shows the server's own error
                            // body as the toast. Any other failure, such as a network exception,
                            // falls back to the fixed not-found message.
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                if (exception.response() != null) {
                                    Util.showToast(exception.response().errorBody().string());
                                } else {
                                    Util.showToast(R.string.profile_data_not_found);
                                }
                            } else {
                                Util.showToast(R.string.profile_data_not_found);
                            }
                            throwable.printStackTrace();
                            // This is set last, after the toast, and fetchedProfile keeps whatever
                            // value it held before.
                            profileFetched.setValue(false);
                        })
        );
    }

    /**
     * Passes days 1 with isBanned false. In banUser this reaches the days == 1 branch and shows
     * the one-day suspension toast.
     */
    public void suspendUserFor1Day() {
        banUser(1, false);
    }

    /**
     * Passes days 7 with isBanned false. Since 7 is not 1, banUser shows the one-week toast.
     */
    public void suspendUserFor1Week() {
        banUser(7, false);
    }

    /**
     * Passes days 0 with isBanned true. The isBanned branch is checked first, so the days value
     * never picks the message here.
     */
    public void banUserPermanently() {
        banUser(0, true);
    }

    /**
     * The user id comes from fetchedProfile when the call is made, so whichever profile was
     * fetched last is the one that gets banned. days and isBanned go to the repository unchanged.
     */
    public void banUser(int days, boolean isBanned) {
        subscription.add(
                repo.banUser(fetchedProfile.getValue().getUserId(), days, isBanned)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            // The whole body is read into a string on the main thread, and trim
                            // strips surrounding whitespace and newlines before the comparison.
                            String response = responseBody.string().trim();
                            if (response.equalsIgnoreCase("User Banned Successully")) {
                                userBanned.setValue(true);
                                // The message depends on isBanned first and then on days: (0,
                                // true) gives the ban message, (1, false) the one-day message, and
                                // (7, false) the one-week message.
                                if (isBanned) {
                                    Util.showToast(R.string.user_banned);
                                } else {
                                    if (days == 1) {
                                        Util.showToast(R.string.user_suspended_1_day);
                                    } else {
                                        Util.showToast(R.string.user_suspended_1_week);
                                    }
                                }
                            }
                        }, throwable -> {
                            // Unlike fetchProfile, the flag is cleared before the toast is chosen,
                            // so observers see the failure even if building the message throws.
                            userBanned.setValue(false);
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                if (exception.response() != null) {
                                    Util.showToast(exception.response().errorBody().string());
                                } else {
                                    Util.showToast(R.string.user_not_banned);
                                }
                            } else {
                                Util.showToast(R.string.user_not_banned);
                            }
                            throwable.printStackTrace();
                        })
        );
    }

    /**
     * Lifts the ban from the user in fetchedProfile. It has the same precondition as banUser, that
     * a profile has been fetched.
     */
    public void removeBanFromUser() {
        subscription.add(
                repo.removeBanFromUser(fetchedProfile.getValue().getUserId())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            String response = responseBody.string().trim();
                            // Only this exact confirmation, in any letter case, counts as success.
                            // Any other 2xx body is ignored without a toast.
                            if (response.equalsIgnoreCase("User Ban Removed Successully")) {
                                banRemovedFromUser.setValue(true);
                                Util.showToast(R.string.user_banned_removed);
                            }
                        }, throwable -> {
                            banRemovedFromUser.setValue(false);
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                if (exception.response() != null) {
                                    Util.showToast(exception.response().errorBody().string());
                                } else {
                                    Util.showToast(R.string.user_banned_not_removed);
                                }
                            } else {
                                Util.showToast(R.string.user_banned_not_removed);
                            }
                            throwable.printStackTrace();
                        })
        );
    }

    /**
     * Unlike the user actions, this takes the event id from the caller and does not depend on
     * fetchedProfile.
     */
    public void banEvent(String eventId) {
        subscription.add(
                repo.banEvent(eventId)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            String response = responseBody.string().trim();
                            if (response.equalsIgnoreCase("Event Banned Successully")) {
                                eventBanned.setValue(true);
                                Util.showToast(R.string.event_banned);
                            }
                        }, throwable -> {
                            eventBanned.setValue(false);
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                if (exception.response() != null) {
                                    Util.showToast(exception.response().errorBody().string());
                                } else {
                                    Util.showToast(R.string.event_not_banned);
                                }
                            } else {
                                Util.showToast(R.string.event_not_banned);
                            }
                            throwable.printStackTrace();
                        })
        );
    }

    /**
     * It has the same shape as banEvent, but checks its own expected success text and sets
     * banRemovedFromEvent.
     */
    public void removeBanFromEvent(String eventId) {
        subscription.add(
                repo.removeBanFromEvent(eventId)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            String response = responseBody.string().trim();
                            if (response.equalsIgnoreCase("Banned Removed Successully")) {
                                banRemovedFromEvent.setValue(true);
                                Util.showToast(R.string.event_banned_removed);
                            }
                        }, throwable -> {
                            banRemovedFromEvent.setValue(false);
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                if (exception.response() != null) {
                                    Util.showToast(exception.response().errorBody().string());
                                } else {
                                    Util.showToast(R.string.event_banned_not_removed);
                                }
                            } else {
                                Util.showToast(R.string.event_banned_not_removed);
                            }
                            throwable.printStackTrace();
                        })
        );
    }

    /**
     * The message id comes from the caller. The outcome goes only to messageBanned, and no profile
     * is needed.
     */
    public void banMessage(String messageId) {
        subscription.add(
                repo.banMessage(messageId)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            String response = responseBody.string().trim();
                            if (response.equalsIgnoreCase("Message Banned Successully")) {
                                messageBanned.setValue(true);
                                Util.showToast(R.string.message_banned);
                            }
                        }, throwable -> {
                            messageBanned.setValue(false);
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                if (exception.response() != null) {
                                    Util.showToast(exception.response().errorBody().string());
                                } else {
                                    Util.showToast(R.string.message_not_banned);
                                }
                            } else {
                                Util.showToast(R.string.message_not_banned);
                            }
                            throwable.printStackTrace();
                        })
        );
    }

    /**
     * This reverses banMessage for the given id. The success text it compares against differs from
     * the ban text, so each action needs its own match.
     */
    public void removeBanFromMessage(String messageId) {
        subscription.add(
                repo.removeBanFromMessage(messageId)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            String response = responseBody.string().trim();
                            if (response.equalsIgnoreCase("Message Ban Removed Successully")) {
                                banRemovedFromMessage.setValue(true);
                                Util.showToast(R.string.message_banned_removed);
                            }
                        }, throwable -> {
                            banRemovedFromMessage.setValue(false);
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                if (exception.response() != null) {
                                    Util.showToast(exception.response().errorBody().string());
                                } else {
                                    Util.showToast(R.string.message_banned_not_removed);
                                }
                            } else {
                                Util.showToast(R.string.message_banned_not_removed);
                            }
                            throwable.printStackTrace();
                        })
        );
    }

    /**
     * The outcome goes to manualRefund. The event id is passed through unchanged.
     */
    public void refundManually(String eventId) {
        // It follows the same pattern as the ban actions. The repository request is built once,
        // when the call is made, and starts running when it is added to the subscription.
        subscription.add(
                repo.refundManually(eventId)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseBody -> {
                            String response = responseBody.string().trim();
                            // The refund succeeds only on this exact confirmation text, ignoring
                            // case. Any other body leaves manualRefund as it was and shows no
                            // toast.
                            if (response.equalsIgnoreCase("Records Updated Successfully")) {
                                manualRefund.setValue(true);
                                Util.showToast(R.string.manual_refund_done);
                            }
                        }, throwable -> {
                            // If the request is disposed before it finishes, no callback runs and
                            // manualRefund keeps its previous value.
                            manualRefund.setValue(false);
                            if (throwable instanceof HttpException) {
                                HttpException exception = (HttpException) throwable;
                                if (exception.response() != null) {
                                    Util.showToast(exception.response().errorBody().string());
                                } else {
                                    Util.showToast(R.string.manual_refund_not_done);
                                }
                            } else {
                                Util.showToast(R.string.manual_refund_not_done);
                            }
                            throwable.printStackTrace();
                        })
        );
    }

}
