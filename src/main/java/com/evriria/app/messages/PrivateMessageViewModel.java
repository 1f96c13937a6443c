/*
 * Backs the private messaging screens: each request method starts one call on PrivateMessageRepo
 * on the io scheduler, handles the result on the main thread, and reports the outcome through
 * public MutableLiveData fields that views observe. A data field is often set just before its
 * Boolean flag, so an observer of the flag can already read the data. All subscriptions share one
 * CompositeDisposable, which is disposed in onCleared. Two methods also merge downloaded messages
 * into the static maps in Database. Accepting a message request sends a "Request Accepted" chat
 * message, which getChatMessages then filters out of the conversation.
 */
package com.evriria.app.messages;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.messages.model.ChatMessageUI;
import com.evriria.app.messages.model.ChatThread;
import com.evriria.app.messages.model.ChatThreadUI;
import com.evriria.app.messages.model.MessageType;
import com.evriria.app.messages.model.RequestThread;
import com.evriria.app.messages.model.ThreadType;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.unused.EventData;
import com.evriria.app.unused.PrivateMessageData;
import com.evriria.app.unused.PrivateMessageRequestModel;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

public class PrivateMessageViewModel extends AndroidViewModel {

    /**
     * Holds every subscription started here, so onCleared can stop them all at once and no
     * callback touches LiveData after the ViewModel is gone.
     */
    private CompositeDisposable subscription = new CompositeDisposable();

    /**
     * Posted by sendPrivateMessageFromEventDetails and by checkMessages, once for each message the
     * latter parses.
     */
    public MutableLiveData<PrivateMessageData> newMessage = new MutableLiveData<>();
    public MutableLiveData<PrivateMessageData> receivedMessage = new MutableLiveData<>();

    /**
     * Set just before threadsFetched becomes true, so the list is already in place when that flag
     * is observed.
     */
    public MutableLiveData<List<ChatThreadUI>> chatThreads = new MutableLiveData<>();
    public MutableLiveData<Boolean> threadsFetched = new MutableLiveData<>();

    /**
     * Replaced as a whole on each getChatMessages call, never appended to; chatFetched is set
     * after it.
     */
    public MutableLiveData<List<ChatMessageUI>> chatMessages = new MutableLiveData<>();
    public MutableLiveData<Boolean> chatFetched = new MutableLiveData<>();
    public MutableLiveData<Boolean> messageSent = new MutableLiveData<>();
    public MutableLiveData<ChatMessageUI> sentChatMessage = new MutableLiveData<>();

    /**
     * Carries a formatted, user-facing text built from the request_sent_to string and the
     * recipient id.
     */
    public MutableLiveData<String> requestSent = new MutableLiveData<>();
    public MutableLiveData<String> requestNotSent = new MutableLiveData<>();
    /**
     * True after a request is sent or declined, false after any failure in
     * requestForPrivateMessages or respondToMessageRequest.
     */
    public MutableLiveData<Boolean> refreshAdapter = new MutableLiveData<>();
    public MutableLiveData<String> requestAccepted = new MutableLiveData<>();

    public MutableLiveData<Boolean> chatDeleted = new MutableLiveData<>();

    public MutableLiveData<Boolean> profileFetched = new MutableLiveData<>();
    public MutableLiveData<ProfileModel> fetchedProfile = new MutableLiveData<>();

    private PrivateMessageRepo repo;
    /**
     * The Application is kept only to resolve string resources for the formatted request texts.
     */
    private Application context;

    /**
     * The repo parameter rules out the default AndroidViewModel factory, so a factory that
     * supplies both the repo and the Application must create this ViewModel.
     */
    public PrivateMessageViewModel(PrivateMessageRepo repo, Application app) {
        super(app);
        this.repo = repo;
        this.context = app;
    }

    void fetchProfile(String userId) {
        // While the call runs, the HIDE_PARAM preference is true. doFinally sets it back to false
        // after success, after error, or on dispose.
        subscription.add(repo.fetchProfile(userId)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    fetchedProfile.setValue(response);
                    profileFetched.setValue(true);
                }, throwable -> {
                    // An HTTP error whose response is present shows the server's error body as the
                    // toast. Any other failure shows the generic chat_not_started text.
                    if(throwable instanceof HttpException){
                        HttpException ex = (HttpException) throwable;
                        if(ex.response() != null){
                            Util.showToast(ex.response().errorBody().string());
                        }else {
                            Util.showToast(R.string.chat_not_started);
                        }
                    }else {
                        Util.showToast(R.string.chat_not_started);
                    }
                    throwable.printStackTrace();
                    // profileFetched is false on every error path, after the toast, so observers
                    // do not wait for a profile.
                    profileFetched.setValue(false);
                }));
    }

    public void deleteChatThread(String chatWithId) {
        subscription.add(repo.deleteChatThread(chatWithId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Only an HTTP success counts as deleted; a non-2xx response and a thrown
                    // error both leave chatDeleted false with no toast.
                    if (response.isSuccessful()) {
                        chatDeleted.setValue(true);
                        Util.showToast(R.string.chat_deleted);
                    } else {
                        chatDeleted.setValue(false);
                    }
                }, throwable -> {
                    chatDeleted.setValue(false);
                }));
    }

    public void sendPrivateMessageFromEventDetails(PrivateMessageRequestModel requestModel) {
        subscription.add(repo.sendPrivateMessage(requestModel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // postValue hands the message to the main thread later even though this
                    // callback already runs there. Errors are ignored, so a failed send leaves no
                    // trace in newMessage.
                    if (response != null) {
                        newMessage.postValue(response);
                        Util.showToast(R.string.message_sent);
                    }
                }, throwable -> {

                }));
    }

    public void requestForPrivateMessages(String requestTo) {
        subscription.add(repo.requestForPrivateMessages(requestTo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    // The trimmed body text picks the outcome, e.g. "Request Sent" (any case)
                    // means sent, while any body containing "Request Accepted", as is or after
                    // Util.removeSpec, means the chat is already open.
                    String data = response.string().trim();

                    // Matched as a substring, so extra text around the marker still counts as
                    // accepted.
                    if (data.contains("Request Accepted") || Util.removeSpec(data).contains("Request Accepted")) {
                        requestAccepted.setValue(requestTo);
                    } else if (data.equalsIgnoreCase("Request Sent")) {
                        requestSent.setValue(String.format(context.getString(R.string.request_sent_to), requestTo));
                        refreshAdapter.setValue(true);
                    } else {
                        // Any other reply text is treated as not sent, and the adapter is told not
                        // to refresh.
                        requestNotSent.setValue(String.format(context.getString(R.string.request_not_sent), requestTo));
                        refreshAdapter.setValue(false);
                    }
                }, throwable -> {
                    // On a thrown error the same text goes to a toast, and requestNotSent is left
                    // unchanged.
                    Util.showToast(String.format(context.getString(R.string.request_not_sent), requestTo));
                    refreshAdapter.setValue(false);
                }));
    }

    public void respondToMessageRequest(String answer, String userId) {
        subscription.add(repo.respondToMessageRequest(answer, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Only an HTTP success leads to either branch. Otherwise the adapter refresh
                    // flag is set to false and nothing else happens.
                    if (response.isSuccessful()) {
                        // The answer is compared ignoring case, so any other value, including a
                        // misspelled accept, takes the decline path.
                        if (answer.equalsIgnoreCase("ACCEPT")) {

                            PrivateMessageRequestModel requestModel = new PrivateMessageRequestModel();
                            requestModel.setEventId(0);
                            // This text is the marker that getChatMessages and
                            // requestForPrivateMessages look for. Event id 0 and the reply-to user
                            // tie it to the private chat with userId.
                            requestModel.setMessageContent("Request Accepted");
                            requestModel.setReplyToUserId(userId);

                            // This starts a second call whose result arrives through messageSent
                            // and sentChatMessage. requestAccepted is set right after, without
                            // waiting for it.
                            sendChatMessage(requestModel);

                            requestAccepted.setValue(userId);
                        } else {
                            refreshAdapter.setValue(true);
                            Util.showToast(R.string.req_declined);
                        }
                    } else {
                        refreshAdapter.setValue(false);
                    }
                }, throwable -> {
                    refreshAdapter.setValue(false);
                }));
    }

    public void sendChatMessage(PrivateMessageRequestModel requestModel) {
        subscription.add(repo.sendChatMessage(requestModel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A null response is reported as a failed send, the same as a thrown error,
                    // though only the error path may toast.
                    if (response != null) {
                        ChatMessageUI chatMessageUI = new ChatMessageUI();
                        chatMessageUI.setChatValue(response);
                        chatMessageUI.setType(MessageType.ME);
                        // postValue delivers later on the main thread, so observers see
                        // messageSent before sentChatMessage.
                        sentChatMessage.postValue(chatMessageUI);

                        messageSent.setValue(true);
                    } else {
                        messageSent.setValue(false);
                    }
                }, throwable -> {
                    // Every error sets messageSent false, but a toast appears only when
                    // NetworkUtil classifies the error as a connectivity problem.
                    throwable.printStackTrace();
                    messageSent.setValue(false);
                    if(NetworkUtil.INSTANCE.isInternetError(throwable)) {
                        Util.showToast(R.string.no_internet);
                    }
                }));
    }

    public void getPrivateThreads() {
        subscription.add(repo.getPrivateThreads()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    List<ChatThreadUI> chatThreadUIS = new ArrayList<>();

                    // One ChatThreadUI is built per thread, keeping the server's order.
                    for (ChatThread chatThread : response) {

                        String otherName = chatThread.getOtherUserName();

                        // If the server gives no name, the title falls back to the other side's
                        // id: when the thread's userId is the signed-in HomeActivity.userId, e.g.
                        // "u1" and "u1", the title is replyToUserId, otherwise it is userId.
                        if (otherName == null || otherName.isEmpty()) {

                            if (chatThread.getUserId().equals(HomeActivity.userId)) {
                                otherName = chatThread.getReplyToUserId();
                            } else {
                                otherName = chatThread.getUserId();
                            }

                        }

                        ChatThreadUI chatThreadUI = new ChatThreadUI();
                        chatThreadUI.setTitle(otherName);
                        // Request threads are wrapped in a RequestThread and typed REQUEST; all
                        // others keep the raw thread typed CHAT, which lets the adapter show
                        // different rows.
                        if (chatThread.getRequest()) {
                            chatThreadUI.setRequestValue(new RequestThread(chatThread));
                            chatThreadUI.setType(ThreadType.REQUEST);
                        } else {
                            chatThreadUI.setChatValue(chatThread);
                            chatThreadUI.setType(ThreadType.CHAT);
                        }

                        chatThreadUIS.add(chatThreadUI);
                    }

                    chatThreads.setValue(chatThreadUIS);

                    threadsFetched.setValue(true);

                }, throwable -> {
                    if(NetworkUtil.INSTANCE.isInternetError(throwable)) {
                        Util.showToast(R.string.no_internet);
                    }
                    threadsFetched.setValue(false);
                    throwable.printStackTrace();
                }));
    }

    public void getChatMessages(String userId) {
        // Always asks the repo with 0 as the second argument, so each call reloads the same result
        // set from scratch.
        subscription.add(repo.getChatMessages(userId, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    List<ChatMessageUI> chatMessageUIS = new ArrayList<>();

                    for (ChatThread chatThread : response) {

                        String message = chatThread.getMessageContent();

                        // Pending request entries are left out of the conversation entirely.
                        if (chatThread.getRequest()) {
                            continue;
                        }

                        // System texts, the request prompt and every spelling of the acceptance
                        // marker sent by respondToMessageRequest, are hidden so only real chat
                        // lines appear.
                        if (!message.equalsIgnoreCase("This user wants to send you a private message")
                                && !message.contains("Request Accepted")
                                && !message.contains("RequestAccepted")
                                && !Util.removeSpec(message).contains("Request Accepted")) {

                            ChatMessageUI chatMessageUI = new ChatMessageUI();
                            chatMessageUI.setChatValue(chatThread);
                            // A message whose sender is the conversation partner userId is shown
                            // as OTHER; every other sender, including the signed-in user, is shown
                            // as ME.
                            if (chatThread.getUserId().equals(userId)) {
                                chatMessageUI.setType(MessageType.OTHER);
                            } else {
                                chatMessageUI.setType(MessageType.ME);
                            }

                            chatMessageUIS.add(chatMessageUI);
                        }
                    }

                    chatMessages.setValue(chatMessageUIS);

                    chatFetched.setValue(true);

                }, throwable -> {

                    chatFetched.setValue(false);
                    throwable.printStackTrace();
                }));
    }

    /**
     * Reloads the conversation, so a new message shows once, with its sender's side, and the text
     * being typed stays.
     */
    public void getLatestChatMessages(String userId) {
        // Runs the same full reload as getChatMessages, so the whole list in chatMessages is
        // replaced by the server's current result.
        getChatMessages(userId);
    }

    /**
     * Only updates Database.allPrivateMessages. It sets no LiveData, so callers read the shared
     * map afterwards.
     */
    void getAllPrivateMessagesForUser() {
        subscription.add(repo.getAllPrivateMessagesForUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        JSONArray messagesArray = new JSONArray(response.string());
                        for (int i = 0; i < messagesArray.length(); ++i) {
                            // The inner catch skips only one malformed entry, and the loop goes on
                            // with the next index.
                            try {
                                JSONObject jsonObject = messagesArray.getJSONObject(i);
                                PrivateMessageData privateMessage = new PrivateMessageData(jsonObject);

                                // A bucket is created only when an event equal to the message's
                                // event id is found among the keys of Database.allMapEventsDict.
                                // The found key object, not the new EventData, is stored.
                                if (!Database.allPrivateMessages.containsKey(new EventData(Long.valueOf(privateMessage.getEventId())))) {
                                    EventData valueEvent = null;

                                    for (EventData eventData : Database.allMapEventsDict.keySet()) {

                                        if (eventData.equals(new EventData(Long.valueOf(privateMessage.getEventId())))) {
                                            valueEvent = eventData;
                                            break;
                                        }
                                    }

                                    if (valueEvent != null) {
                                        Database.allPrivateMessages.put(valueEvent, new ArrayList<>());
                                    }
                                }

                                // Stays null when no matching event exists, so messages for
                                // unknown events are dropped.
                                ArrayList<PrivateMessageData> privateMessages = Database.allPrivateMessages.get(new EventData(Long.valueOf(privateMessage.getEventId())));

                                boolean exists = false;
                                if (privateMessages != null) {
                                    for (PrivateMessageData existingMessage : privateMessages) {
                                        // Duplicates are detected by message id, so running this
                                        // again with the same server data adds nothing.
                                        if (privateMessage.getMessageId() == existingMessage.getMessageId()) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                }

                                if (!exists && privateMessages != null) {
                                    privateMessages.add(privateMessage);
                                }

                            } catch (JSONException e) {
                            }
                        }

                    } catch (Exception e) {
                        // A body that is not a JSON array ends the whole merge here, and the error
                        // is only logged.
                        e.printStackTrace();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                }));
    }

    public void checkMessages(String eventId, ArrayList<PrivateMessageData> messages) {

        // newest is the largest creation timestamp among messages, e.g. 100, 250, 180 gives "250".
        // With an empty list the server receives "-1".
        long newest = -1;

        for (PrivateMessageData message : messages) {

            if (message.getCreationTimestamp() > newest) {
                newest = message.getCreationTimestamp();
            }
        }

        // The timestamp goes to the server as a decimal string, e.g. 250 becomes "250".
        subscription.add(repo.checkMessages(eventId, Long.toString(newest))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        JSONArray messagesArray = new JSONArray(response.string());
                        for (int i = 0; i < messagesArray.length(); ++i) {
                            JSONObject jsonObject = messagesArray.getJSONObject(i);
                            PrivateMessageData privateMessage = new PrivateMessageData(jsonObject);

                            // A message is stored only when its event had no bucket yet and a
                            // matching event exists in allMapEventsDict.
                            if (!Database.allPrivateMessages.containsKey(new EventData(Long.valueOf(privateMessage.getEventId())))) {
                                EventData valueEvent = null;

                                for (EventData eventData : Database.allMapEventsDict.keySet()) {

                                    if (eventData.equals(new EventData(Long.valueOf(privateMessage.getEventId())))) {
                                        valueEvent = eventData;
                                        break;
                                    }
                                }

                                if (valueEvent != null) {
                                    Database.allPrivateMessages.put(valueEvent, new ArrayList<>());

                                    // The list was just created, so no stored message is found and this
                                    // one is added.
                                    Iterator<PrivateMessageData> iterator = Database.allPrivateMessages.get(new EventData(Long.valueOf(privateMessage.getEventId()))).iterator();
                                    boolean exists = false;
                                    if (iterator.hasNext()) {
                                        PrivateMessageData existingMessage = iterator.next();
                                        exists = existingMessage.getMessageId() == existingMessage.getMessageId();
                                    }

                                    if (!exists) {
                                        Database.allPrivateMessages.get(new EventData(Long.valueOf(privateMessage.getEventId()))).add(privateMessage);
                                    }

                                }
                            }

                            // Posted for every parsed message whether or not it was stored, and
                            // since postValue keeps only the latest value until delivery,
                            // observers may see just the last one of a batch.
                            newMessage.postValue(privateMessage);
                        }

                    } catch (Exception e) {
                        // A parse error stops processing the remaining entries; messages posted
                        // before it stay posted. Network errors are ignored.
                        e.printStackTrace();
                    }
                }, throwable -> {
                }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing cancels requests still running, so their callbacks, including the HIDE_PARAM
        // reset in doFinally, run no further LiveData updates.
        subscription.dispose();
    }
}
