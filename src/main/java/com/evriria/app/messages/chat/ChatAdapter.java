/*
 * Shows a chat as a list in which each ChatMessageUI row uses one of two card layouts, picked by
 * the message's type. getItemViewType reports that type. onCreateViewHolder inflates the matching
 * card and wraps it in a holder subclass. onBindViewHolder then uses the holder's class to choose
 * the avatar: the local user's avatar for ME rows, and the imgUrl given at construction for every
 * other row. The adapter owns its message list; update replaces it and updateRecyclerView appends
 * to it, and each is followed by a full refresh.
 */
package com.evriria.app.messages.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evriria.R;
import com.evriria.app.messages.model.ChatMessageUI;
import com.evriria.app.messages.model.ChatThread;
import com.evriria.app.messages.model.MessageType;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Avatar address for every row whose type is not ME; it is set once in the constructor and
     * never changed.
     */
    private String imgUrl;
    private ArrayList<ChatMessageUI> messages = new ArrayList<>();

    public ChatAdapter(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only MessageType.ME gets the own-message card; any other type value falls through to the
        // other-user card.
        if (viewType == MessageType.ME) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_me_message, parent, false);
            return new MeMessageViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_other_message, parent, false);
            return new OtherMessageViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Indexes messages with the holder's current adapter position rather than the position
        // argument.
        ChatMessageUI chatMessageUI = messages.get(holder.getAdapterPosition());
        // The holder's class mirrors the view type chosen in onCreateViewHolder, so the cast in
        // each branch matches the holder that was created.
        if (holder instanceof MeMessageViewHolder) {
            populateMeMessage((MeMessageViewHolder)holder, chatMessageUI);
        } else {
            populateOtherMessage((OtherMessageViewHolder)holder, chatMessageUI);
        }
    }

    private void populateMeMessage(MeMessageViewHolder holder, ChatMessageUI chatMessage) {
        populateMessage(holder.message, holder.time, holder.imgAvatar, chatMessage);
        loadAvatar(holder.imgAvatar, LocalData.User.getUserAvatar());
    }

    private void populateOtherMessage(OtherMessageViewHolder holder, ChatMessageUI chatMessage) {
        populateMessage(holder.message, holder.time, holder.imgAvatar, chatMessage);
        loadAvatar(holder.imgAvatar, imgUrl);
    }

    /**
     * When getChatValue returns null, both text views are left as they were. Otherwise the text
     * goes through Util.decodeUrl, and the time label is the Util.getTimeAgo string with each
     * "minutes" replaced by "min".
     */
    private void populateMessage(TextView message, TextView time, ImageView avatar, ChatMessageUI chatMessage) {
        ChatThread chatValue = chatMessage.getChatValue();
        if (chatValue != null) {
            message.setText(Util.decodeUrl(chatValue.getMessageContent()));
            Long timestamp = chatValue.getCreationtimestamp();
            time.setText(Util.getTimeAgo(time.getContext(), timestamp.longValue()).replace("minutes","min"));
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Replaces rather than appends: with 3 rows held and a list of 5 passed in, getItemCount
     * becomes 5. The elements are copied into the adapter's own list, so later changes to the
     * caller's list are not seen until the next update.
     */
    public void update(List<ChatMessageUI> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Adds one message at the end, which is the row the activity scrolls to afterwards.
     */
    void updateRecyclerView(ChatMessageUI chatMessage) {
        messages.add(chatMessage);
        notifyDataSetChanged();
    }

    private void loadAvatar(ImageView iv, String url) {

        // Glide shows the placeholder drawable until the image arrives, crops the result to a
        // circle, and keeps the original fetched data in its disk cache.
        Glide.with(iv.getContext())
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_user_avatar)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(iv);
    }

    /**
     * Both card layouts need tv_message, img_avatar and tv_time_ago, because the adapter writes to
     * all three views found here.
     */
    public static class BaseMessageViewHolder extends RecyclerView.ViewHolder {
        public TextView message;
        public TextView time;
        public ImageView imgAvatar;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        private void init(View itemView) {
            message = itemView.findViewById(R.id.tv_message);
            imgAvatar = itemView.findViewById(R.id.img_avatar);
            time = itemView.findViewById(R.id.tv_time_ago);
        }
    }

    /**
     * This subclass and MeMessageViewHolder add nothing; they exist so onBindViewHolder can tell
     * the two row kinds apart with instanceof.
     */
    public static class OtherMessageViewHolder extends BaseMessageViewHolder {

        public OtherMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class MeMessageViewHolder extends BaseMessageViewHolder {

        public MeMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
