/*
 * Backs public discussion of events: each method starts a repository request on the io scheduler,
 * handles the result on the main thread, and reports it through LiveData fields or toasts.
 * fetchPublicMessages replaces the whole list, getMessages and checkMessages push messages not yet
 * in the shared Database cache one at a time, and sendMessage publishes a reply together with its
 * list position. The vote, report and private-message calls answer with toasts or cache updates.
 * Every request joins one CompositeDisposable that onCleared disposes, so no callback runs after
 * the view model is gone. Failures show a no-internet toast only when NetworkUtil classifies them
 * as internet errors.
 */
package com.evriria.app.discuss;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evriria.R;
import com.evriria.app.discuss.model.DiscussionData;
import com.evriria.app.discuss.model.DiscussionUpdateData;
import com.evriria.app.unused.EventData;
import com.evriria.app.unused.PrivateMessageRequestModel;
import com.evriria.shared.data.Database;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class PublicMessagesViewModel extends AndroidViewModel {

    private Application context;
    private DiscussRepo repo;
    /**
     * Collects every request started here so onCleared can cancel them together.
     */
    private CompositeDisposable subscription = new CompositeDisposable();
    public boolean checkForRealtimeMessages = true;
    /**
     * Receives one message per emission from getMessages, and only for messages whose id is not
     * already cached under their event.
     */
    public MutableLiveData<DiscussionData> updateDiscussionDataList = new MutableLiveData<DiscussionData>();
    /**
     * Carries a sent reply together with the list and position that were passed to sendMessage.
     */
    public MutableLiveData<DiscussionUpdateData> updateDiscussionData = new MutableLiveData<>();
    /**
     * Gets a value each time fetchPublicMessages finishes, an empty list on a parse or network
     * failure, so an observer can stop waiting either way.
     */
    public MutableLiveData<ArrayList<DiscussionData>> fetchedMessagesForDiscussion = new MutableLiveData<>();

    public PublicMessagesViewModel(DiscussRepo repo, Application context) {
        super(context);
        this.repo = repo;
        this.context = context;
    }

    public void fetchPublicMessages(String eventId) {
        // The response body is a JSON object whose values are message objects; its keys are only
        // used to reach them.
        subscription.add(repo.fetchPublicMessages(eventId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            try {
                JSONObject object = new JSONObject(result.string());
                // names() is null for an object with no keys, which leads to an empty list being
                // delivered.
                if (object.names() != null) {
                    ArrayList<DiscussionData> posts = new ArrayList<>();
                    for (int i = 0; i < object.names().length(); i++) {
                        DiscussionData message = new DiscussionData(object.getJSONObject(object.names().getString(i)));
                        // Banned messages are dropped before sorting.
                        if (!message.isBanned())
                            posts.add(message);
                    }
                    // Most up-voted messages first
                    Collections.sort(posts, (o1, o2) -> Integer.compare(o1.getNumUpVotes(), o2.getNumUpVotes()));
                    // Sorting ascending and then reversing gives descending votes: counts 3, 7, 1
                    // sort to 1, 3, 7 and end as 7, 3, 1; because the sort is stable, equal counts
                    // come out in the reverse of their response order.
                    Collections.reverse(posts);
                    fetchedMessagesForDiscussion.setValue(posts);
                } else {
                    fetchedMessagesForDiscussion.setValue(new ArrayList<>());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed body or message still delivers an empty list, so observers are not
                // left without a result.
                fetchedMessagesForDiscussion.setValue(new ArrayList<>());
            }
        }, throwable -> {
            if (NetworkUtil.INSTANCE.isInternetError(throwable))
                Util.showToast(R.string.no_internet);

            throwable.printStackTrace();
            fetchedMessagesForDiscussion.setValue(new ArrayList<>());
        }));
    }

    public void getMessages(String eventId, String time) {
        // Unlike fetchPublicMessages this does not replace the list: each message not already
        // present in Database.allMapEventsDict for its event is emitted on its own through
        // updateDiscussionDataList.
        subscription.add(repo.getMessages(eventId, time).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(responseBody -> {
            JSONObject object = new JSONObject(responseBody.string());
            try {
                if (object.names() != null) {
                    for (int i = 0; i < object.names().length(); i++) {
                        DiscussionData  message = new DiscussionData(object.getJSONObject(object.names().getString(i)));
                        boolean alreadyExists = false;
                        // The cache is looked up with a new EventData built from the message's
                        // event id; an event with no cached list counts as having no duplicates.
                        if (Database.allMapEventsDict.get(new EventData(message.getEventId())) != null) {
                            for (DiscussionData p : Database.allMapEventsDict.get(new EventData(message.getEventId()))) {
                                // Ids are primitive longs, so == compares their values.
                                if (p.getMessageId() == message.getMessageId()) {
                                    alreadyExists = true;
                                    break;
                                }
                            }
                        }

                        if (!alreadyExists) {
                            // setValue delivers each new message at once, so none is lost when
                            // several arrive together.
                            updateDiscussionDataList.setValue(message);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }, throwable -> {
            // Failures only toast; no LiveData is updated, so observers keep their current
            // messages.
            if (NetworkUtil.INSTANCE.isInternetError(throwable))
                Util.showToast(R.string.no_internet);

        }));
    }

    /**
     * Uses the current wall-clock time in milliseconds as the time argument; both values are sent
     * as decimal strings, so event 42 becomes 42 as text.
     */
    public void checkMessages(long eventId) {
        long time = System.currentTimeMillis();
        getMessages(Long.toString(eventId), Long.toString(time));
    }

    public void changeMessageVote(String messageId, int voteValue) {
        subscription.add(repo.changeMessageVote(messageId, voteValue).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            if (response.isSuccessful()) {
                // A vote value of 1 shows the up-vote toast; every other value, including 0 and
                // -1, shows the down-vote toast. Unsuccessful responses show nothing.
                if (voteValue == 1)
                    Util.showToast(R.string.message_up_voted);
                else
                    Util.showToast(R.string.message_down_voted);
            }
        }, throwable -> {
            if (NetworkUtil.INSTANCE.isInternetError(throwable))
                Util.showToast(R.string.no_internet);

        }));
    }

    public void reportMessage(String messageId) {
        subscription.add(repo.reportMessage(messageId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            // Nothing is shown for an unsuccessful response; only errors that reach the error
            // handler can toast.
            if (response.isSuccessful()) {
                Util.showToast(R.string.message_reported);
            }
        }, throwable -> {
            if (NetworkUtil.INSTANCE.isInternetError(throwable))
                Util.showToast(R.string.no_internet);

        }));
    }

    public void sendPrivateMessage(PrivateMessageRequestModel requestModel, long eventId, long parentMessageId) {
        subscription.add(repo.sendPrivateMessage(requestModel).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            // The response is the stored private message and is appended to the event's list in
            // Database.allPrivateMessages.
            if (response != null) {
                // When the event has no private-message list yet, one is created. It is keyed by
                // the cached event with this event id, or by the bare id when none is cached.
                if (Database.allPrivateMessages.get(new EventData(eventId)) == null) {
                    EventData eventKey = new EventData(eventId);
                    // The loop runs over all cached events and keeps the last key whose id
                    // matches.
                    for (Map.Entry<EventData, ArrayList<DiscussionData>> entry : Database.allMapEventsDict.entrySet()) {
                        if (entry.getKey().getId() == eventId) {
                            eventKey = entry.getKey();
                        }
                    }
                    Database.allPrivateMessages.put(eventKey, new ArrayList<>());
                }
                // The list is fetched again by the event id carried in the response, cast to long
                // for the key.
                Database.allPrivateMessages.get(new EventData((long) response.getEventId())).add(response);
                Util.showToast(R.string.message_sent);
            }
        }, throwable -> {
            if (NetworkUtil.INSTANCE.isInternetError(throwable))
                Util.showToast(R.string.no_internet);

        }));
    }

    public void sendMessage(String jsonString, ArrayList<DiscussionData> discussionMessages, int position) {
        subscription.add(repo.sendMessage(jsonString).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            if (response != null) {
                // postValue hands the update to the main thread; the list and position pass
                // through untouched so the observer can place the reply.
                updateDiscussionData.postValue(new DiscussionUpdateData( discussionMessages , position , response));
                Util.showToast(R.string.message_sent);
            }
        }, throwable -> {
            if (NetworkUtil.INSTANCE.isInternetError(throwable))
                Util.showToast(R.string.no_internet);

        }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels every pending request so no callback touches LiveData or the Database cache
        // after the view model is cleared; a disposed CompositeDisposable also disposes anything
        // added to it later.
        subscription.dispose();
    }
}
