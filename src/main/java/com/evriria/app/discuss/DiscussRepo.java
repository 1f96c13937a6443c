/*
 * Wraps the discussion calls of the user API interface from BaseRepository as RxJava Observables:
 * fetching and polling public messages, voting, reporting, and sending public and private
 * messages. Each method builds its request, runs it on the io scheduler and delivers results on
 * the Android main thread, so subscribers can update views directly.
 */
package com.evriria.app.discuss;

import android.app.Application;

import com.evriria.app.discuss.model.DiscussionData;
import com.evriria.app.unused.PrivateMessageData;
import com.evriria.app.unused.PrivateMessageRequestModel;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.sql.Timestamp;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class DiscussRepo extends BaseRepository {

    /**
     * The Application handed to getUserApiInterface on every call; the repository keeps no other
     * state.
     */
    private Application context;

    public DiscussRepo(Application context) {
        this.context = context;
    }

    // Fetches existing public messages
    public Observable<ResponseBody> fetchPublicMessages(String eventId) {
        return getUserApiInterface(context)
                .fetchPublicMessages(eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Checks if there are any new messages
    public Observable<ResponseBody> checkMessages(long timeOfLastMessage, String eventId) {
        return getUserApiInterface(context)
                .checkMessages(timeOfLastMessage, eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Fetches existing messages
    public Observable<ResponseBody> getMessages(String eventId, String lastCheckedTime) {
        return getUserApiInterface(context)
                .getMessages(eventId, lastCheckedTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Changes the message vote value
    public Observable<Response<Void>> changeMessageVote(String discussionCardMessageId, int discussionCardVoteValue) {
        // The vote is stamped with the current time in epoch milliseconds, sent as a decimal
        // string. The vote value is sent as a string too, so a value of -1 goes out as "-1".
        return getUserApiInterface(context)
                .changeMessageVote(discussionCardMessageId,
                        Long.toString(new Timestamp(System.currentTimeMillis()).getTime()),
                        discussionCardVoteValue + "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Flags the message as reported
    public Observable<Response<Void>> reportMessage(String discussionCardMessageId) {
        return getUserApiInterface(context)
                .reportMessage(discussionCardMessageId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The int event and parent message ids are sent as decimal strings, e.g. an eventId of 42
     * becomes "42", while the reply-to user id is passed as given.
     */
    public Observable<PrivateMessageData> sendPrivateMessage(PrivateMessageRequestModel privateMessage) {
        return getUserApiInterface(context)
                .sendPrivateMessage(
                        Integer.toString(privateMessage.getEventId()),
                        privateMessage.getMessageContent(),
                        privateMessage.getReplyToUserId(),
                        Integer.toString(privateMessage.getParentMessageId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Sends a message with the current user's id and security key
    public Observable<DiscussionData> sendMessage(String message) {
        // The user id and security key are read from LocalData on each call rather than kept in
        // the repository, so they reflect whatever is stored when the message is sent.
        String userId = LocalData.User.getUserId();
        String userSecKey = LocalData.User.getUserSecKey();
        return getUserApiInterface(context).sendMessage(message, userId, userSecKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
