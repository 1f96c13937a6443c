/*
 * Holds the views of one reported-message card, so the messages adapter can fill them on each bind
 * without searching the layout again. The constructor calls init straight after super, so every
 * field is set before the adapter first reads it.
 */
package com.evriria.app.admin.list;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;

public class AdminMessageViewHolder extends RecyclerView.ViewHolder {

    public ConstraintLayout chatCard;
    public TextView userName;
    public TextView messageContent;
    public TextView replyTimeAgo;
    public TextView eventType;

    public AdminMessageViewHolder(View itemView) {
        super(itemView);
        init(itemView);
    }

    private void init(View view) {
        chatCard = view.findViewById(R.id.chatItem);
        eventType = view.findViewById(R.id.eventType);
        userName = view.findViewById(R.id.username_text);
        messageContent = view.findViewById(R.id.discussion_text);
        replyTimeAgo = view.findViewById(R.id.reply_time_ago);

    }
}
