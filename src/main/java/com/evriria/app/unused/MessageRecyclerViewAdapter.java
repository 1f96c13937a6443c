/*
 * Lists one row per event key in the static map Database.allPrivateMessages, taking both events
 * and messages from that map rather than from its own list. Binding a row finds the event at that
 * position in the map's key iteration order and picks that event's newest message. It then fills
 * the card_message views with shortened text, event details and timing. A tap animates the row and
 * passes the event id to the OnMessageSelectionListener.
 */
package com.evriria.app.unused;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.shared.data.Database;
import com.evriria.shared.utils.AnimateButtonKt;
import com.evriria.shared.utils.Util;

import java.text.DecimalFormat;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<MessageRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private final MessageFragment.OnMessageSelectionListener onMessageSelectionListener;

    public MessageRecyclerViewAdapter(Context context,
                                      MessageFragment.OnMessageSelectionListener onMessageSelectionListener) {
        this.context = context;
        this.onMessageSelectionListener = onMessageSelectionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DecimalFormat df = new DecimalFormat("#.##");

        // Walks the keys until the counter equals position, so a row's event is the position-th
        // key in the map's iteration order. For position 2, the loop skips two keys and stops on
        // the third. Rows shift if the map's order changes between binds.
        Iterator<EventData> iterator = Database.allPrivateMessages.keySet().iterator();
        int count = 0;
        EventData event = null;
        PrivateMessageData latestMessage = null;

        while (iterator.hasNext()) {
            event = iterator.next();

            if (count == position) {
                // Keeps the message with the greatest creation timestamp. On equal timestamps the
                // earlier message in the list stays, because the comparison is strictly greater.
                for (PrivateMessageData messageData : Database.allPrivateMessages.get(event)) {
                    if (latestMessage == null) {
                        latestMessage = messageData;
                    } else {
                        if (messageData.getCreationTimestamp() > latestMessage.getCreationTimestamp()) {
                            latestMessage = messageData;
                        }
                    }
                }
                break;
            } else {
                count++;
            }
        }

        // Leaves the holder untouched in three cases: the map has no keys, the chosen event has no
        // messages, or position passes the last key. In each case latestMessage stays null.
        if (event == null || latestMessage == null) {
            return;
        }

        String messageContent = latestMessage.getMessageContent();
        // Caps the preview at 30 characters: a 45-character message becomes its first 27
        // characters plus three dots.
        if (messageContent.length() > 30) {
            messageContent = messageContent.substring(0, 27) + "...";
        }

        /* Setup event Street Name */
        String eventStreet = event.getStreetAddress();
        if (eventStreet != null) {
            // Same rule for the street with a cap of 18: 15 characters plus three dots. A null
            // street is left null and stays null after StringUtils.trim.
            if (eventStreet.length() > 18) {
                eventStreet = eventStreet.substring(0, 15) + "...";
            }
        }

        // Init Holder Variables
        holder.id = event.getId();
        holder.eventType.setText(event.getEventType());
        holder.eventDate.setText(Util.getReplyDate(event.getEventTimestamp()));
        holder.eventTime.setText(Util.getReplyTime(event.getEventTimestamp()));
        holder.eventStreet.setText(StringUtils.trim(eventStreet));
        holder.eventCity.setText(StringUtils.trim(event.getCity()) + ", ");
        holder.eventState.setText(StringUtils.trim(event.getState()) + " ");
        holder.userName.setText(latestMessage.getUserId());
        holder.discussionText.setText(messageContent);
        // The time ago is computed from the event timestamp, not from the latest message's.
        holder.replyTimeAgo.setText(Util.getTimeAgo(context, event.getEventTimestamp()));

        // Set On Click Listener
        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AnimateButtonKt.animateButton(holder.view);
                onMessageSelectionListener.onMessageSelected(holder.id);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Matches the number of keys the bind loop walks.
        return Database.allPrivateMessages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public long id;
        public View view;
        public TextView eventType;
        public TextView eventDate;
        public TextView eventTime;
        public TextView eventStreet;
        public TextView eventCity;
        public TextView eventState;
        public TextView userName;
        public TextView discussionText;
        public TextView replyTimeAgo;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            eventType = view.findViewById(R.id.eventType);
            eventDate = view.findViewById(R.id.eventDate);
            eventTime = view.findViewById(R.id.eventTime);
            eventStreet = view.findViewById(R.id.eventStreet);
            eventCity = view.findViewById(R.id.eventCity);
            eventState = view.findViewById(R.id.eventState);
            userName = view.findViewById(R.id.username_text);
            discussionText = view.findViewById(R.id.discussion_text);
            replyTimeAgo = view.findViewById(R.id.reply_time_ago);
        }
    }
}
