/*
 * Shows reported chat messages as cards in a RecyclerView. setData replaces the list and
 * updateData appends a fetched page, and each is followed by a full redraw. A bind writes the
 * sender id, the URL-decoded text and a relative time, and sends a tap on the card to the listener
 * given at construction.
 */
package com.evriria.app.admin.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.app.admin.ReportedMessage;
import com.evriria.shared.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class AdminMessagesRecyclerViewAdapter extends RecyclerView.Adapter<AdminMessageViewHolder> {

    private OnMessageSelectionListener listener;
    private List<ReportedMessage> filteredList = new ArrayList<>();
    private Context context;

    public AdminMessagesRecyclerViewAdapter(Context ctx, OnMessageSelectionListener clickListener) {
        this.context = ctx;
        this.listener = clickListener;
    }

    @NonNull
    @Override
    public AdminMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_admin_message, parent, false);

        return new AdminMessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AdminMessageViewHolder holder, int position) {

        // The item is read by the holder's adapter position, so the message and the listener below
        // refer to the same entry.
        final ReportedMessage message = filteredList.get(holder.getAdapterPosition());
        holder.userName.setText(message.getUserId());
        holder.messageContent.setText(Util.decodeUrl(message.getMessageContent()));
        // Any occurrence of the word minutes in the relative time from Util is shortened. For
        // example, '5 minutes ago' would show as '5 min ago'.
        holder.replyTimeAgo.setText(Util.getTimeAgo(holder.replyTimeAgo.getContext(), message.getCreationtimestamp()).replace("minutes", "min"));
        holder.chatCard.setOnClickListener(view -> {
            listener.onMessageSelected(message);
        });

    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public void setData(ArrayList<ReportedMessage> fetchedMessages) {
        filteredList.clear();
        filteredList.addAll(fetchedMessages);
        notifyDataSetChanged();
    }

    /**
     * Appends the page exactly as given, with no id check. An entry that the page repeats
     * therefore appears twice.
     */
    public void updateData(ArrayList<ReportedMessage> fetchedMessages) {

        filteredList.addAll(fetchedMessages);
        notifyDataSetChanged();
    }
}
