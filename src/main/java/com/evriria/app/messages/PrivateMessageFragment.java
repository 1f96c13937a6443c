/*
 * Shows one event's summary above its private message list, and sends replies composed in the list
 * through a view model. The event id is kept in a field and in the fragment arguments. setEventId
 * updates both, passes the id to the adapter and fills the summary from the shared Database event
 * map. Polling runs on a Handler: startRealtimeMessageChecking schedules a check every 5 seconds
 * that posts the next one itself, until stopRealtimeMessageChecking clears the flag and the
 * pending callbacks. New messages arrive through the view model's newMessage LiveData and are
 * appended to the adapter's list.
 */
package com.evriria.app.messages;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.app.discuss.model.DiscussionData;
import com.evriria.app.unused.EventData;
import com.evriria.app.unused.PrivateMessageRequestModel;
import com.evriria.shared.data.Database;
import com.evriria.shared.utils.Util;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;
import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class PrivateMessageFragment extends Fragment implements OnPrivateMessageFragmentListener {
    /**
     * Key under which the event id is kept in the arguments Bundle. setEventId writes it and
     * setListAdapter reads it back.
     */
    private static final String ARG_EVENT_ID = "eventId";

    // Model
    private PrivateMessageViewModel viewModel;

    private Context context;

    // View
    private RecyclerView recyclerView;

    // View Fields
    private TextView eventType;
    private TextView eventDate;
    private TextView eventTime;
    private TextView eventStreet;
    private TextView eventCity;
    private TextView eventState;

    public TextView userName;
    public TextView discussionText;
    public TextView replyTimeAgo;

    private NotificationManager notifManager;

    private PrivateMessageRecyclerViewAdapter viewAdapter;

    // Data Fields
    private long eventId = -1;

    private OnPrivateMessageFragmentListener listener;

    /**
     * Each poll checks this flag before scheduling the next one.
     */
    private boolean checkForRealtimeMessages;

    /**
     * Bound to the Looper of the thread that constructs the fragment. The 5-second polls run on
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Makes sure an arguments Bundle exists, so setEventId can write into it without a null check.
     */
    public PrivateMessageFragment() {
        if (this.getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    // On Initial Create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity serves as the context for the adapter and for the time-ago text.
        // onResume sets it again.
        context = getActivity();
    }

    // On Resume
    @Override
    public void onResume() {
        super.onResume();
        context = getActivity();
        viewAdapter.notifyDataSetChanged();    // Forces an update on the adapter.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model is obtained through Koin for this fragment. The observer is registered
        // here, after onCreateView has created the adapter that the observer uses.
        this.viewModel = ViewModelCompat.getViewModel(this, PrivateMessageViewModel.class);
        initObserver();
    }

    private void initObserver() {
        this.viewModel.newMessage.observe(getViewLifecycleOwner(), item -> {
            // Passing size() - 1 makes updateRecyclerView insert at size(), which appends. With 3
            // messages, pos is 2 and the item lands at index 3, then the list scrolls there.
            this.viewAdapter.updateRecyclerView(this.viewAdapter.messages, item, this.viewAdapter.messages.size() - 1);
        });
    }

    // UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_discussion_private, container, false);

        // Views
        eventType = view.findViewById(R.id.eventType);
        eventDate = view.findViewById(R.id.eventDate);
        eventTime = view.findViewById(R.id.eventTime);
        eventStreet = view.findViewById(R.id.eventStreet);
        eventCity = view.findViewById(R.id.eventCity);
        eventState = view.findViewById(R.id.eventState);

        // Event data
        userName = view.findViewById(R.id.username_text);
        discussionText = view.findViewById(R.id.discussion_text);
        replyTimeAgo = view.findViewById(R.id.reply_time_ago);

        // Private Discussion
        recyclerView = view.findViewById(R.id.discussion_private_recycler_view);

        // Fixed size
        recyclerView.setHasFixedSize(true);

        // Linear layout
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Set adapter
        setListAdapter();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With the adapter gone from both places, the null check in setListAdapter builds a new
        // one the next time it runs.
        viewAdapter = null;
        recyclerView.setAdapter(null);
    }

    // Populate event from the event ID
    protected void loadEvent() {
        // Decimal formatting
        DecimalFormat df = new DecimalFormat("#.##");

        // Finds the map key equal to new EventData(eventId), then keeps that event's newest
        // discussion entry by creation timestamp. On ties the first one wins: timestamps 100, 300,
        // 300 keep the first 300.
        EventData foundEvent = null;

        DiscussionData latestData = null;

        for (EventData event : Database.allMapEventsDict.keySet()) {

            if (event.equals(new EventData(eventId))) {

                foundEvent = event;

                for (DiscussionData e : Database.allMapEventsDict.get(event)) {

                    if (latestData == null || e.getCreationTimestamp() > latestData.getCreationTimestamp()) {
                        latestData = e;
                    }

                }

                // Only the first matching key is examined.
                break;
            }

        }

        // Populate UI with event
        if (foundEvent != null && latestData != null) {

            String s = latestData.getMessageContent();

            // Caps the text at 30 characters: 27 kept plus "...". The street is capped the same
            // way at 18 (15 + "...").
            if (s.length() > 30) {
                s = s.substring(0, 27) + "...";
            }

            String street = foundEvent.getStreetAddress();

            if (street.length() > 18) {
                street = street.substring(0, 15) + "...";
            }

            // Capitalises the event type, so "FIRE" becomes "Fire". An empty type makes substring
            // throw.
            eventType.setText(foundEvent.getEventType().substring(0, 1).toUpperCase() + foundEvent.getEventType().substring(1).toLowerCase());
            eventDate.setText(Util.getReplyDate(foundEvent.getEventTimestamp()));
            eventTime.setText(Util.getReplyTime(foundEvent.getEventTimestamp()));
            eventStreet.setText(StringUtils.trim(street));
            // The trailing ", " and " " let the separate city and state views read as "City, ST ".
            eventCity.setText(StringUtils.trim(foundEvent.getCity()) + ", ");
            eventState.setText(StringUtils.trim(foundEvent.getState()) + " ");

            userName.setText(latestData.getUserId());
            discussionText.setText(s);
            // The time-ago text is measured from the event timestamp, not from the message.
            replyTimeAgo.setText(Util.getTimeAgo(context, foundEvent.getEventTimestamp()));
        }
    }

    /**
     * Needs the adapter to exist, meaning onCreateView has run. The arguments are never null here
     * because the constructor creates them.
     */
    public void setEventId(long eventId) {
        this.eventId = eventId;

        // Set the event ID in the recycler adapter
        viewAdapter.setEventId(eventId);
        viewAdapter.notifyDataSetChanged();

        // Set the event ID in the arguments
        Bundle args = getArguments();
        args.putLong(ARG_EVENT_ID, eventId);
        loadEvent();
    }

    /**
     * The flag is set before scheduling, and the first check runs only after the 5-second delay,
     * not immediately.
     */
    public void startRealtimeMessageChecking() {
        checkForRealtimeMessages = true;
        checkPrivateMessagesUpdates();
    }

    /**
     * A check already posted is dropped.
     */
    public void stopRealtimeMessageChecking() {
        checkForRealtimeMessages = false;
        // A null token removes every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void sendMessage(PrivateMessageRequestModel requestModel) {
        // Receives the request built by the adapter's reply dialog.
        viewModel.sendPrivateMessageFromEventDetails(requestModel);
    }

    // Polls for new messages every 5 seconds while checking is enabled
    private void checkPrivateMessagesUpdates() {

        if (checkForRealtimeMessages) {
            // Each run schedules the next one before returning. The chain ends when the flag is
            // false at the time of scheduling.
            handler.postDelayed(() -> {
                // Does nothing once the list has an adapter.
                setListAdapter();
                this.viewModel.checkMessages(Long.toString(eventId), viewAdapter.messages);
                checkPrivateMessagesUpdates();
            }, 5000);
        }
    }

    private void setListAdapter() {
        // Builds an adapter when there is none or the RecyclerView has lost its adapter, for
        // example after onDetach. Otherwise it leaves the current adapter in place.
        if (viewAdapter == null || recyclerView.getAdapter() == null) {
            this.viewAdapter = new PrivateMessageRecyclerViewAdapter(context, this);

            if (this.getArguments() != null) {
                // A Bundle without the key returns 0 from getLong, which replaces the initial -1.
                eventId = this.getArguments().getLong(ARG_EVENT_ID);
                this.viewAdapter.setEventId(eventId);
            }

            recyclerView.setAdapter(viewAdapter);
        }

    }
}
