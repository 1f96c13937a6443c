/*
 * Lists the private messages of one event, read from Database.allPrivateMessages under a key built
 * as new EventData(eventId). The messages field is fetched again from that map in the constructor,
 * in setEventId, in onCreateViewHolder, in the holder constructor and on every bind. getItemCount
 * reads the map directly, so the map decides both the rows and their count. Each card has a reply
 * icon that, for messages from other users, opens a dialog and hands a PrivateMessageRequestModel
 * to the fragment listener. updateRecyclerView inserts into a given list and scrolls the attached
 * RecyclerView to the new item.
 */
package com.evriria.app.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.unused.EventData;
import com.evriria.app.unused.PrivateMessageData;
import com.evriria.app.unused.PrivateMessageRequestModel;
import com.evriria.shared.data.Database;
import com.evriria.shared.utils.AnimateButtonKt;
import com.evriria.shared.utils.Util;

import java.util.ArrayList;

public class PrivateMessageRecyclerViewAdapter extends RecyclerView.Adapter<PrivateMessageRecyclerViewAdapter.ViewHolder> {
    /**
     * Stays -1 until setEventId is called, so earlier lookups use new EventData(-1) as the key.
     */
    private long eventId = -1;

    /**
     * Package-private so the fragment can pass it to polling and to updateRecyclerView. It is null
     * when the map has no entry for the event.
     */
    ArrayList<PrivateMessageData> messages;

    private Context context;

    /**
     * Set in onAttachedToRecyclerView and used by updateRecyclerView to scroll.
     */
    RecyclerView mRecyclerView;

    private final OnPrivateMessageFragmentListener listener;

    // View Holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        // Attribute Fields
        public long messageId;
        public View view;

        public TextView userName;
        public TextView discussionText;
        public TextView replyTimeAgo;
        public TextView replyTime;
        public TextView replyDate;

        public ImageView shieldIcon;
        public ImageView userIcon;

        public ImageButton replyIcon;

        /**
         * Hidden view that holds the message's event id as text, so the reply dialog can read it
         * back.
         */
        public TextView hiddenEventId;

        /**
         * An inner, non-static class, so its constructor can set the outer adapter's messages
         * field.
         */
        public ViewHolder(View v) {
            super(v);

            view = v;

            userName = v.findViewById(R.id.username_text);
            discussionText = v.findViewById(R.id.discussion_text);
            replyTimeAgo = v.findViewById(R.id.reply_time_ago);
            replyTime = v.findViewById(R.id.reply_time);
            replyDate = v.findViewById(R.id.reply_date);

            shieldIcon = v.findViewById(R.id.shield_icon);
            userIcon = v.findViewById(R.id.user_icon);

            replyIcon = v.findViewById(R.id.private_reply_icon);

            hiddenEventId = v.findViewById(R.id.hidden_card_discussion_private_eventid);

            messages = Database.allPrivateMessages.get(new EventData(eventId));
        }
    }

    public PrivateMessageRecyclerViewAdapter(Context context, OnPrivateMessageFragmentListener fragmentListener) {
        this.context = context;
        this.listener = fragmentListener;
        messages = Database.allPrivateMessages.get(new EventData(eventId));
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PrivateMessageRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_discussion_private, parent, false);
        messages = Database.allPrivateMessages.get(new EventData(eventId));
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // - get element from your data set at this position
        // - replace the contents of the view with that element
        messages = Database.allPrivateMessages.get(new EventData(eventId));
        // position indexes the list fetched from the map just above. getItemCount reads the same
        // map entry, so both use the same size.
        PrivateMessageData privateMessage = messages.get(position);

        holder.messageId = privateMessage.getMessageId();

        // The current user's own messages show the "me" title instead of a user id.
        if (privateMessage.getUserId().equals(HomeActivity.userId)) {
            holder.userName.setText(R.string.me_title);
        } else {
            holder.userName.setText(privateMessage.getUserId());
        }

        holder.discussionText.setText(privateMessage.getMessageContent());
        holder.replyDate.setText(Util.getReplyDate(privateMessage.getCreationTimestamp()));
        holder.replyTime.setText(Util.getReplyTime(privateMessage.getCreationTimestamp()));
        holder.replyTimeAgo.setText(Util.getTimeAgo(context, privateMessage.getCreationTimestamp()));

        // Law-enforcement messages swap the user icon for the shield. Both visibilities are set on
        // every bind because holders are recycled.
        if (privateMessage.isLawEnforcement()) {
            holder.userIcon.setVisibility(View.GONE);
            holder.shieldIcon.setVisibility(View.VISIBLE);
        } else {
            holder.userIcon.setVisibility(View.VISIBLE);
            holder.shieldIcon.setVisibility(View.GONE);
        }

        // The int event id is stored as text so the reply dialog can parse it back.
        holder.hiddenEventId.setText(Integer.toString(privateMessage.getEventId()));

        holder.replyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button animates on every tap, including taps on the user's own messages,
                // which open no dialog.
                AnimateButtonKt.animateButton(holder.replyIcon);

                View dialogView = LayoutInflater.from(context).inflate(R.layout.discussion_message_input_form, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                alertDialogBuilder.setView(dialogView);

                EditText inputText = dialogView.findViewById(R.id.discussion_reply_edit_text);

                // Own messages get no reply dialog.
                if (!privateMessage.getUserId().equals(HomeActivity.userId)) {
                    // Send builds the request. The event id is parsed back from the hidden text,
                    // and the reply-to user is the displayed name, which for another user's
                    // message is that user's id. The parent id is fixed at 0.
                    alertDialogBuilder.setCancelable(true).setPositiveButton(R.string.send, (dialogInterface, i) -> {
                        PrivateMessageRequestModel requestModel = new PrivateMessageRequestModel();
                        requestModel.setEventId(Integer.parseInt(holder.hiddenEventId.getText().toString()));
                        requestModel.setMessageContent(inputText.getText().toString());
                        requestModel.setReplyToUserId(holder.userName.getText().toString());
                        requestModel.setParentMessageId(0);

                        // The listener is the fragment, which passes the request on to its view
                        // model.
                        listener.sendMessage(requestModel);
                        dialogInterface.dismiss();
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        // An empty listener still makes the whole card clickable.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Inserts at pos + 1, so pos = size - 1 appends. For example, with 4 items and pos 3 the item
     * goes to index 4. The fragment passes this adapter's messages field as myDataSet.
     */
    void updateRecyclerView(ArrayList<PrivateMessageData> myDataSet, PrivateMessageData item, int pos) {
        // - update the data set
        // - notify adapter of item change
        // - scroll recycler view to the new added item
        int position = pos + 1;
        myDataSet.add(position, item);
        notifyDataSetChanged();
        // Uses the RecyclerView recorded when the adapter was attached.
        mRecyclerView.smoothScrollToPosition(position);
    }

    // Get size of data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count comes from the map and is 0 when the event has no entry.
        ArrayList<PrivateMessageData> temp = Database.allPrivateMessages.get(new EventData(eventId));
        if (temp != null) {
            return temp.size();
        } else {
            return 0;
        }
    }

    // Attach RecyclerView
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Changing the id also fetches that event's list. The fragment calls notifyDataSetChanged
     * afterwards.
     */
    public void setEventId(long eventId) {
        this.eventId = eventId;
        this.messages = Database.allPrivateMessages.get(new EventData(eventId));
    }
}
