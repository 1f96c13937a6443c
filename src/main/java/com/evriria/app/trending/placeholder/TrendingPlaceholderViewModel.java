/*
 * Loads the latest, popular or nearby event feed a page at a time and hands the results to the
 * fragment through LiveData. Each request passes offset to TrendingRepo. parseFetchedEvents turns
 * the JSON array body into EventData, drops repeated, expired and banned events, posts the page to
 * fetchedEvents when offset is 0 or to fetchedMoreEvents otherwise, then advances offset. Failures
 * reach errorMsg as text, and a 401 on the popular feed refreshes the stored token and repeats
 * that request. All subscriptions share one CompositeDisposable, disposed when the view model is
 * cleared.
 */
package com.evriria.app.trending.placeholder;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evriria.R;
import com.evriria.app.unused.EventData;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

public class TrendingPlaceholderViewModel extends AndroidViewModel {

    /**
     * Counts the events kept so far, not those the server sent. It is both the next request's
     * offset and the switch between first and extra page.
     */
    int offset = 0;
    private final TrendingRepo repo;
    private final Application context;
    private final CompositeDisposable subscription = new CompositeDisposable();
    private final MutableLiveData<ArrayList<EventData>> fetchedMoreEvents = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<EventData>> fetchedEvents = new MutableLiveData<>();
    /**
     * Package-visible so the fragment can post to it directly as well as observe it.
     */
    MutableLiveData<String> errorMsg = new MutableLiveData<>();

    public TrendingPlaceholderViewModel(TrendingRepo repo, Application application) {
        super(application);
        this.repo = repo;
        this.context = application;
    }

    public LiveData<ArrayList<EventData>> getFetchedEvents() {
        return fetchedEvents;
    }

    public LiveData<ArrayList<EventData>> getMoreFetchedEvents() {
        return fetchedMoreEvents;
    }

    /**
     * Continues from the current offset; type 2 is popular, 3 is nearby and anything else is
     * latest.
     */
    void getEvents(int type) {
        switch (type) {
            case 2:
                getPopularEvents();
                break;
            case 3:
                getNearByEvents();
                break;
            default:
                getLatestEvents();
                break;
        }
    }

    /**
     * Same mapping as getEvents, but zeroing offset first makes the result go to fetchedEvents and
     * replace the list.
     */
    void getEventsFromStart(int type) {
        offset = 0;
        switch (type) {
            case 2:
                getPopularEvents();
                break;
            case 3:
                getNearByEvents();
                break;
            default:
                getLatestEvents();
                break;
        }
    }

    void getLatestEvents() {

        // Results here are handled on a computation thread, unlike the other feeds;
        // parseFetchedEvents uses postValue, which works from either thread.
        subscription.add(repo.getLatestEvents(offset).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                .subscribe(responseBody -> {
                    parseFetchedEvents(responseBody);
                }, e -> {
                    if (NetworkUtil.INSTANCE.isInternetError(e)) {
                        errorMsg.postValue(context.getString(R.string.server_not_responding));
                        Util.showToast(R.string.no_internet);
                    } else {
                        errorMsg.postValue(context.getString(R.string.something_wrong));
                    }
                    e.printStackTrace();
                }));
    }

    private void parseFetchedEvents(ResponseBody responseBody) {
        try {
            // responseBody.string() reads the whole body once. Any failure in reading or parsing
            // posts the exception's message; a null message makes the fragment just hide its error
            // box.
            JSONArray data = new JSONArray(responseBody.string());
            ArrayList<EventData> list = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                EventData event = new EventData(data.optJSONObject(i));
                // Duplicates are checked only within this response. An event is kept only if it is
                // not expired, not banned and its expiration time is after now; kept events are
                // also stored by id in the shared Database.allTrendingEventsDict.
                if (!eventAlreadyExists(list, event) && !event.isEventExpired() && !event.isBanned() && event.getEventExpirationTimestamp() > System.currentTimeMillis()) {
                    Database.allTrendingEventsDict.put(event.getId(), event);
                    list.add(event);
                }
            }
            if (offset > 0) fetchedMoreEvents.postValue(list);
            else fetchedEvents.postValue(list);
            // Example: at offset 0, with 20 objects received and 18 kept, the 18 go to
            // fetchedEvents and offset becomes 18, so the next call requests from 18 and posts to
            // fetchedMoreEvents.
            offset += list.size();

        } catch (Exception ex) {
            errorMsg.postValue(ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    private boolean eventAlreadyExists(ArrayList<EventData> events, EventData event) {
        for (EventData eventData : events) {
            if (eventData.getId() == event.getId()) return true;
        }
        return false;
    }

    void getPopularEvents() {

        subscription.add(repo.getPopularEvents(offset).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    parseFetchedEvents(responseBody);
                }, e -> {
                    // A 401 on the popular feed refreshes the token, which requests the feed
                    // again. No error is posted for that case unless the refresh fails.
                    if (e instanceof HttpException && ((HttpException) e).code() == 401) {
                        refreshToken();
                    } else if (NetworkUtil.INSTANCE.isInternetError(e)) {
                        errorMsg.postValue(context.getString(R.string.server_not_responding));
                        Util.showToast(R.string.no_internet);
                    } else {
                        errorMsg.postValue(context.getString(R.string.something_wrong));
                    }
                    e.printStackTrace();
                }));
    }

    void getNearByEvents() {

        subscription.add(repo.getNearByEvents(offset).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    parseFetchedEvents(responseBody);
                }, e -> {
                    if (NetworkUtil.INSTANCE.isInternetError(e)) {
                        errorMsg.postValue(context.getString(R.string.server_not_responding));
                        Util.showToast(R.string.no_internet);
                    } else {
                        errorMsg.postValue(context.getString(R.string.something_wrong));
                    }
                    e.printStackTrace();
                }));
    }

    /**
     * Clears the stored jwt before asking for a new one with the user's id and key. HIDE_PARAM is
     * true while the request runs, and doFinally resets it after success or error. A jwt in the
     * reply is stored and the popular feed is requested again at the same offset; a missing key or
     * bad JSON posts the generic error.
     */
    private void refreshToken() {
        Prefs.getInstance().put("jwt", "");
        subscription.add(
                repo.refreshToken().subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                        .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                        .subscribe(responseBody -> {
                            try {
                                JSONObject responseObject = new JSONObject(responseBody.string());
                                String token = responseObject.getString("jwt");
                                Prefs.getInstance().put("jwt", token);
                                getPopularEvents();
                            } catch (JSONException e) {
                                errorMsg.postValue(context.getString(R.string.something_wrong));
                                e.printStackTrace();
                            }
                        }, e -> {
                            errorMsg.postValue(context.getString(R.string.something_wrong));
                            e.printStackTrace();
                        }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing stops pending request callbacks from posting after the view model is cleared.
        subscription.dispose();
    }
}
