/*
 * Fetches the three admin lists from the repository page by page and publishes each page through
 * LiveData for the tab fragments. Each fetch runs on an IO thread and returns to the main thread.
 * The matching offset decides where the result goes: offset 0 publishes to the first-page
 * LiveData, any larger offset to the more-pages LiveData, and the offset then grows by the page
 * size. Failures go to an error LiveData for that list. Fragments reset an offset to 0 to reload
 * from the start.
 */
package com.evriria.app.admin.tabs;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evriria.R;
import com.evriria.app.admin.AdminRepo;
import com.evriria.app.admin.ReportedMessage;
import com.evriria.app.admin.data.ReportedEvent;
import com.evriria.shared.data.LocalData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class AdminViewModel extends AndroidViewModel {

    private String userId = null;
    private String securityKey = null;
    private String userType = null;
    /**
     * Count of rows already received for each list. Fragments read and reset these directly, and a
     * value above 0 routes the next result to the more-pages LiveData.
     */
    public int messagesOffset = 0;
    public int eventsOffset = 0;
    public int paymentsOffset = 0;
    /**
     * Tab index set from the fragment arguments. getEvents uses it to pick which list to fetch.
     */
    private MutableLiveData<Integer> mIndex = new MutableLiveData<Integer>();
    /**
     * Holds every fetch so that onCleared can cancel all pending requests at once.
     */
    private CompositeDisposable subscription = new CompositeDisposable();
    /**
     * Each list has a first-page and a more-pages LiveData, so observers replace the list on the
     * first and append on the second.
     */
    MutableLiveData<ArrayList<ReportedEvent>> fetchedMorePaymentEvents = new MutableLiveData<>();
    MutableLiveData<ArrayList<ReportedEvent>> fetchedPaymentEvents = new MutableLiveData<>();
    MutableLiveData<ArrayList<ReportedEvent>> fetchedMoreReportedEvents = new MutableLiveData<>();
    MutableLiveData<ArrayList<ReportedEvent>> fetchedReportedEvents = new MutableLiveData<>();
    MutableLiveData<ArrayList<ReportedMessage>> fetchedMessages = new MutableLiveData<>();
    MutableLiveData<ArrayList<ReportedMessage>> fetchedMoreMessages = new MutableLiveData<>();
    /**
     * Error text for each list: either a localized exception message or a resource string.
     */
    MutableLiveData<String> msgError = new MutableLiveData<>();
    MutableLiveData<String> eventError = new MutableLiveData<>();
    MutableLiveData<String> paymentError = new MutableLiveData<>();
    private AdminRepo repo;
    private Application context;

    public AdminViewModel(AdminRepo repo, Application application) {
        super(application);

        this.repo = repo;
        this.context = application;

        userId = LocalData.User.getUserId();
        securityKey = LocalData.User.getUserSecKey();
        userType = LocalData.User.getUserType();
    }

    void setIndex(int index) {
        mIndex.setValue(index);
    }

    /**
     * Index 0 loads messages, 1 loads reported events, and any other value loads the refund
     * records.
     */
    void getEvents() {
        switch (mIndex.getValue()) {
            case 0:
                getReportedMessages();
                break;
            case 1:
                getReportedEvents();
                break;
            default:
                getAllRecordsForManualRefund();
                break;
        }
    }

    void getReportedMessages() {
        // Results are observed on the main thread, so setValue can be called directly in the
        // success callback.
        subscription.add(repo.getReportedMessages(messagesOffset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messages -> {
                            try {
                                // Worked trace: at offset 0, a page of 20 messages goes to
                                // fetchedMessages and sets the offset to 20. The next call sends
                                // its page to fetchedMoreMessages and adds that page's size.
                                if (messagesOffset > 0) {
                                    fetchedMoreMessages.setValue((ArrayList<ReportedMessage>) messages);
                                } else
                                    fetchedMessages.setValue((ArrayList<ReportedMessage>) messages);

                                messagesOffset = messagesOffset + messages.size();
                            } catch (Exception e) {
                                // Any exception while publishing, such as the cast to ArrayList
                                // failing, is reported as a message error instead of ending the
                                // stream.
                                msgError.postValue(e.getLocalizedMessage());
                                e.printStackTrace();

                            }
                        },
                        error -> {
                            // A timeout gets its own message, and every other failure shares a
                            // generic one.
                            if (error instanceof SocketTimeoutException)
                                msgError.postValue(context.getString(R.string.server_not_responding));
                            else
                                msgError.postValue(context.getString(R.string.something_wrong));

                            error.printStackTrace();
                        }));
    }

    void getReportedEvents() {
        // Same paging scheme as for messages, using eventsOffset and the reported-event LiveData.
        subscription.add(repo.getReportedEvents(eventsOffset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(events -> {
                            try {
                                if (eventsOffset > 0) {
                                    fetchedMoreReportedEvents.setValue((ArrayList<ReportedEvent>) events);
                                } else
                                    fetchedReportedEvents.setValue((ArrayList<ReportedEvent>) events);

                                eventsOffset = eventsOffset + events.size();
                            } catch (Exception e) {
                                eventError.postValue(e.getLocalizedMessage());
                                e.printStackTrace();

                            }
                        },
                        error -> {
                            if (error instanceof SocketTimeoutException)
                                eventError.postValue(context.getString(R.string.server_not_responding));
                            else
                                eventError.postValue(context.getString(R.string.something_wrong));

                            error.printStackTrace();
                        }));
    }

    void getAllRecordsForManualRefund() {
        subscription.add(repo.getAllRecordsForManualRefund(paymentsOffset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(events -> {
                            try {
                                ArrayList<ReportedEvent> eventsToShow = new ArrayList<>();
                                for (ReportedEvent event : events) {
                                    // A row is dropped only when both its bounty id and its id are
                                    // 0. A row with just one of them at 0 is kept.
                                    if (event.getBountyId() == 0 && event.getId() == 0)
                                        continue;
                                    eventsToShow.add(event);
                                }

                                // The filtered list is published even when it is empty, so
                                // observers always hear back from the request.
                                if (paymentsOffset > 0) {
                                    fetchedMorePaymentEvents.setValue(eventsToShow);
                                } else
                                    fetchedPaymentEvents.setValue(eventsToShow);

                                // The offset grows by the raw page size, not by the rows kept, so
                                // it stays aligned with the server's rows. For example, 10 rows
                                // with 2 dropped still move it by 10.
                                paymentsOffset = paymentsOffset + events.size();
                            } catch (Exception e) {
                                paymentError.postValue(e.getLocalizedMessage());
                                e.printStackTrace();

                            }
                        },
                        error -> {
                            if (error instanceof SocketTimeoutException)
                                paymentError.postValue(context.getString(R.string.server_not_responding));
                            else
                                paymentError.postValue(context.getString(R.string.something_wrong));

                            error.printStackTrace();
                        }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing cancels pending requests, so no callback writes LiveData after the ViewModel
        // is gone.
        subscription.dispose();
    }
}
