/*
 * Shows a mixed list of chat threads and chat requests, choosing one of two card layouts for each
 * item from the item's type. The adapter owns its list and changes it only in place: update
 * replaces the contents and reset empties them, and each is followed by a full refresh. Binding
 * fills a card and wires its buttons to the OnThreadClickListener given at construction, so
 * opening, deleting, answering requests and opening an event are all reported outward rather than
 * handled here. Comparing a thread's user id with HomeActivity.userId decides which user a delete
 * targets and whether request buttons are shown.
 */
package com.evriria.app.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.messages.model.ChatThread;
import com.evriria.app.messages.model.ChatThreadUI;
import com.evriria.app.messages.model.RequestThread;
import com.evriria.app.messages.model.ThreadType;
import com.evriria.shared.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ChatThreadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created once in the constructor and only cleared or refilled afterwards, so every method
     * works on the same list instance.
     */
    private ArrayList<ChatThreadUI> threadsList;
    private final OnThreadClickListener clickListener;

    /**
     * Holds the views of a card_chat card, looked up once so that rebinding a recycled card does
     * not search the view tree again.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout chatCard;
        public TextView eventType;
        public TextView userName;
        public ImageView imgAvatar;
        public TextView messageContent;
        public TextView replyTimeAgo;
        public RelativeLayout deleteLayout;
        public SwipeRevealLayout swipeLayout;

        public ChatViewHolder(View v) {
            super(v);
            init(v);
        }

        private void init(View v) {
            this.chatCard = v.findViewById(R.id.chatItem);
            this.eventType = v.findViewById(R.id.eventType);
            this.userName = v.findViewById(R.id.username_text);
            this.imgAvatar = v.findViewById(R.id.img_avatar);
            this.messageContent = v.findViewById(R.id.discussion_text);
            this.replyTimeAgo = v.findViewById(R.id.reply_time_ago);
            this.deleteLayout = v.findViewById(R.id.deleteLayout);
            this.swipeLayout = v.findViewById(R.id.swipe_layout);
        }
    }

    /**
     * Holds the views of a card_request card, which has accept and reject buttons instead of the
     * swipe-to-delete area.
     */
    public static class RequestViewHolder extends RecyclerView.ViewHolder {
        public TextView userName;
        public ImageView imgAvatar;
        public ImageButton btnAcceptRequest;
        public ImageButton btnRejectRequest;
        public TextView messageContent;

        public RequestViewHolder(View v) {
            super(v);
            init(v);
        }

        private void init(View v) {
            this.userName = v.findViewById(R.id.username_text);
            this.imgAvatar = v.findViewById(R.id.img_avatar);
            this.btnAcceptRequest = v.findViewById(R.id.btn_accept_request);
            this.btnRejectRequest = v.findViewById(R.id.btn_reject_request);
            this.messageContent = v.findViewById(R.id.discussion_text);
        }
    }

    public ChatThreadsAdapter(OnThreadClickListener clickListener) {

        threadsList = new ArrayList<>();
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the value returned by getItemViewType for the position. Any value other than
        // ThreadType.CHAT gets the request layout.
        RecyclerView.ViewHolder vh;

        // View type 0 is a chat thread, anything else is a request
        if (viewType == ThreadType.CHAT) {
             vh = new ChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_chat, parent, false));
        } else {
             vh = new RequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_request, parent, false));
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The type chosen here fixes the holder class, and onBindViewHolder depends on that class
        // to pick how the card is populated.
        return threadsList.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The item is read at the holder's current adapter position rather than at the position
        // argument.
        ChatThreadUI chatThread = threadsList.get(holder.getAdapterPosition());

        // Any holder that is not a ChatViewHolder is cast to RequestViewHolder, which matches the
        // two classes created in onCreateViewHolder.
        if (holder instanceof ChatThreadsAdapter.ChatViewHolder) {
            populateChatData((ChatViewHolder) holder, chatThread);
        } else {
            populateRequestData((RequestViewHolder) holder, chatThread);
        }

    }

    private void populateChatData(final ChatViewHolder holder, final ChatThreadUI chatItem) {

        ChatThread chatThread = chatItem.getChatValue();

        // Nothing is bound when the item carries no chat value.
        if (null != chatThread) {
            loadAvatar(holder.imgAvatar, chatThread.getOtherUserImageUrl());

            holder.userName.setText(Util.decodeUrl(chatItem.getTitle()));
            holder.messageContent.setText(Util.decodeUrl(Util.removeSpec(chatThread.getMessageContent())));
            // Shortens the unit, so "5 minutes ago" becomes "5 min ago". Only the exact word
            // "minutes" is replaced.
            holder.replyTimeAgo.setText(Util.getTimeAgo(holder.replyTimeAgo.getContext(), chatThread.getCreationtimestamp()).replace("minutes", "min"));

            holder.eventType.setOnClickListener(view -> clickListener.onEventTypeClick(chatThread.getEventId().toString()));

            holder.chatCard.setOnClickListener(view -> clickListener.onThreadClick(chatItem));

            // Deletes the other participant. If the thread's userId is the current user, the
            // reply-to user is reported, otherwise the thread's userId is. For example, with
            // userId "A", replyToUserId "B" and the current user "A", the listener gets
            // onDeleteClick("B").
            holder.deleteLayout.setOnClickListener(view -> {

                String userIdToDelete;

                if (chatItem.getChatValue().getUserId().equals(HomeActivity.userId)) {
                    userIdToDelete = chatItem.getChatValue().getReplyToUserId();
                } else {
                    userIdToDelete = chatItem.getChatValue().getUserId();
                }

                clickListener.onDeleteClick(userIdToDelete);
                // After reporting, the swipe layout is closed with animation so the card slides
                // back over the delete area.
                holder.swipeLayout.close(true);

            });
        }
    }

    private void populateRequestData(RequestViewHolder holder, ChatThreadUI chatItem) {

        RequestThread requestThread = chatItem.getRequestValue();

        if (null != requestThread) {
            loadAvatar(holder.imgAvatar, requestThread.getOtherUserImageUrl());

            holder.userName.setText(chatItem.getTitle());

            // Both buttons report the request's userId, with the action "ACCEPT" or "DECLINE". The
            // id is read from chatItem when the button is clicked.
            holder.btnAcceptRequest.setOnClickListener(view -> clickListener.onRequestClick("ACCEPT", chatItem.getRequestValue().getUserId()));
            holder.btnRejectRequest.setOnClickListener(view -> clickListener.onRequestClick("DECLINE", chatItem.getRequestValue().getUserId()));

            // A request sent by the current user (ids compared ignoring case) hides both buttons
            // and shows pending text. A received request shows them. Both branches set visibility
            // because recycled holders keep whatever state they were last given.
            if (requestThread.getUserId().equalsIgnoreCase(HomeActivity.userId)) {
                holder.btnAcceptRequest.setVisibility(View.GONE);
                holder.btnRejectRequest.setVisibility(View.GONE);
                holder.messageContent.setText(R.string.request_pending);
            } else {
                holder.btnAcceptRequest.setVisibility(View.VISIBLE);
                holder.btnRejectRequest.setVisibility(View.VISIBLE);
                holder.messageContent.setText(R.string.wants_to_chat_with_you);
            }

        }
    }

    @Override
    public int getItemCount() {
        return threadsList.size();
    }

    /**
     * Copies the elements into the owned list, so later changes to the caller's list are not seen
     * until update is called again. notifyDataSetChanged then rebinds every row.
     */
    public void update(List<ChatThreadUI> threads) {
        threadsList.clear();
        threadsList.addAll(threads);
        notifyDataSetChanged();
    }

    public void reset() {
        threadsList.clear();
        notifyDataSetChanged();
    }

    /**
     * Glide shows the default avatar while the image loads, crops the result to a circle and keeps
     * the downloaded original data in its disk cache.
     */
    private void loadAvatar(ImageView view, String imageUrl) {

        Glide.with(view.getContext())
                .load(imageUrl)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_user_avatar)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(view);

    }
}
