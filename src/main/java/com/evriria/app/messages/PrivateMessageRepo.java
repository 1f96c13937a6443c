/*
 * Exposes the user API's chat, message request and private message calls as RxJava Observables.
 * Each method gets the API interface from BaseRepository using the stored Application, subscribes
 * on the io scheduler and delivers results on the Android main thread, so subscribers can update
 * views directly. No results are kept in this class.
 */
package com.evriria.app.messages;

import android.app.Application;

import com.evriria.app.messages.model.ChatThread;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.unused.PrivateMessageData;
import com.evriria.app.unused.PrivateMessageRequestModel;
import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class PrivateMessageRepo extends BaseRepository {
    /**
     * Passed to getUserApiInterface on every call.
     */
    private Application context;

    public PrivateMessageRepo(Application context) {
        this.context = context;
    }

    public Observable<ProfileModel> fetchProfile(String userId) {
        return getUserApiInterface(context)
                .fetchProfile(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> getAllPrivateMessagesForUser() {
        return getUserApiInterface(context)
                .getAllPrivateMessagesForUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<ChatThread>> getPrivateThreads() {
        return getUserApiInterface(context)
                .getPrivateThreads()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<ChatThread>> getChatMessages(String threadId, int pageNo) {
        return getUserApiInterface(context)
                .getChatMessages(threadId, pageNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The int fields are sent as decimal strings, so a parent id of 0 is sent as "0".
     */
    public Observable<PrivateMessageData> sendPrivateMessage(PrivateMessageRequestModel requestModel) {
        return getUserApiInterface(context)
                .sendPrivateMessage(Integer.toString(requestModel.getEventId()),
                        requestModel.getMessageContent(),
                        requestModel.getReplyToUserId(),
                        Integer.toString(requestModel.getParentMessageId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike sendPrivateMessage, this always sends the literal 0 for the last argument and does
     * not read the model's parentMessageId.
     */
    public Observable<ChatThread> sendChatMessage(PrivateMessageRequestModel requestModel) {
        return getUserApiInterface(context)
                .sendPrivateChatMessage(Integer.toString(requestModel.getEventId()),
                        requestModel.getMessageContent(),
                        requestModel.getReplyToUserId(),
                        0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> requestForPrivateMessages(String userId) {
        return getUserApiInterface(context)
                .requestForPrivateMessages(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * In ChatThreadsAdapter, action is "ACCEPT" or "DECLINE" and userId is the request's user.
     */
    public Observable<Response<Void>> respondToMessageRequest(String action, String userId) {
        return getUserApiInterface(context)
                .respondToMessageRequest(action, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * In ChatThreadsAdapter, userId is the other participant, chosen by the delete handler.
     */
    public Observable<Response<Void>> deleteChatThread(String userId) {
        return getUserApiInterface(context)
                .deleteChatThread(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * eventId and lastCheckedTime are passed on as strings exactly as given.
     */
    public Observable<ResponseBody> checkMessages(String eventId, String lastCheckedTime) {
        return getUserApiInterface(context)
                .checkPrivateMessages(eventId, lastCheckedTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
