/*
 * Adapter that shows a list of DiscussionData as cards in a public discussion and routes each
 * card's actions (up-vote, down-vote, report, kudo, opening a profile, replying) to the
 * OnDiscussFragmentListener. The list is the caller's own object and is passed to the listener on
 * every vote and send. New or changed messages come back through updateRecyclerView,
 * updateRecyclerViewItem and setData, which change that same list in place and refresh the view.
 * mRecyclerView is only set in onAttachedToRecyclerView, so the send, reply and insert paths need
 * the adapter attached first. setEventId has to be called before the send button in discussView
 * does anything.
 */
package com.evriria.app.discuss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evriria.R;
import com.evriria.app.discuss.model.DiscussionData;
import com.evriria.app.discuss.model.DiscussionMessage;
import com.evriria.app.discuss.model.DiscussionMessageLong;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.messages.TabMessageFragment;
import com.evriria.app.profile.ProfileActivity;
import com.evriria.app.unused.EventData;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class PublicMessagesAdapter extends RecyclerView.Adapter<PublicMessageViewHolder> {

    /**
     * Holds the compose box and send button that initializeDiscussionClickListeners looks up by
     * id.
     */
    View discussView;
    /**
     * Null until onAttachedToRecyclerView runs; used to make the list visible after a send and to
     * scroll to inserted messages.
     */
    RecyclerView mRecyclerView;
    /**
     * Shared by every card: each bind overwrites it with that holder's position, and a reply send
     * sets it to the index of the message being answered, so it holds whatever wrote to it last.
     */
    int parentMessagePos;
    /**
     * The most recent reply built in showStartChatDialog; a new object replaces it on each send.
     */
    DiscussionMessage message;
    /**
     * Stays -1 until setEventId stores a real event id.
     */
    private long eventId = -1;
    Activity activityForDiscussFragment;
    /**
     * The same object the constructor received and the listener gets on each vote or send, so any
     * change made here is visible to those holders too.
     */
    public ArrayList<DiscussionData> discussionMessages;
    private final EventData eventData;
    /**
     * These two fields hold the counts of the card bound most recently, not of any particular
     * message.
     */
    int currentUpvoteCount = -1;
    int currentDownvoteCount = -1;
    private Context context;
    private final OnDiscussFragmentListener listener;
    private String url;
    private int menu;
    private AlertDialog alertDialog;

    /**
     * Stores every argument by reference; the message list is not copied.
     */
    public PublicMessagesAdapter(Context context,
                                 OnDiscussFragmentListener listener,
                                 View v,
                                 Activity activityForDiscussFragment,
                                 ArrayList<DiscussionData> discussionMessages,
                                 EventData eventData) {
        this.context = context;
        this.listener = listener;
        this.discussView = v;
        this.activityForDiscussFragment = activityForDiscussFragment;
        this.discussionMessages = discussionMessages;
        this.eventData = eventData;
    }

    @NonNull
    @Override
    public PublicMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_discussion_revamp, parent, false);

        return new PublicMessageViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull PublicMessageViewHolder holder, int position) {
        // The holder's adapter position is stored on the holder and in the shared field before the
        // card's data is read from that index.
        parentMessagePos = holder.getAdapterPosition();
        holder.cardPosition = holder.getAdapterPosition();

        DiscussionData currentCard = discussionMessages.get(holder.getAdapterPosition());

        holder.messageId = currentCard.getMessageId();
        String userId = currentCard.getUserId();

        // HomeActivity.userId must be non-null because equals is called on it; the current user's
        // own cards show the "me" string and lose the name's compound drawable.
        if (HomeActivity.userId.equals(userId)) {
            holder.userName.setText(R.string.me);
            holder.userName.setCompoundDrawables(null, null, null, null);
        } else {
            holder.userName.setText(userId);
        }

        // getUserType must be non-null; both type strings are compared without regard to case
        // here.
        boolean isRegOrAdmin = ((currentCard.getUserType()).equalsIgnoreCase("user_registered") || (currentCard.getUserType()).equalsIgnoreCase("user_admin"));

        if (isRegOrAdmin) {
            holder.userRegImg.setVisibility(View.VISIBLE);
        } else {
            holder.userRegImg.setVisibility(View.GONE);
        }

        // Messages reported three or more times are replaced by a moderation notice
        if (currentCard.getMessageReported() >= 3) {
            String moderatedLabel = "<b>"
                    + context.getString(R.string.content_moderated) + "</b>";
            holder.discussionText.setText(HtmlCompat.fromHtml(moderatedLabel, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            // Unmoderated content is passed through Util.decodeUrl before display.
            holder.discussionText.setText(Util.decodeUrl(currentCard.getMessageContent()));
        }

        // The ids are written into hidden views so the click handlers read the bound message's id
        // from the holder at click time.
        holder.hiddenMessageId.setText(Long.toString(currentCard.getMessageId()));
        holder.hiddenUserVoteValue.setText(Integer.toString(currentCard.getUserVoteValue()));
        holder.hiddenEventId.setText(Long.toString(currentCard.getEventId()));

        // A parent id of -1 marks a top-level message. Otherwise the loaded list is scanned for
        // the parent's author. If the parent is not in the list, the name stays empty but the
        // reply labels are still shown.
        long parentMessageId = currentCard.getParentMessageId();
        String parentName = "";

        if (parentMessageId != -1) {
            for (DiscussionData msg : discussionMessages) {
                if (msg.getMessageId() == parentMessageId) {
                    parentName = msg.getUserId();
                    break;
                }
            }
            holder.replyParentName.setText(parentName);
            holder.replyParentName.setVisibility(View.VISIBLE);
            holder.replyToText.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE rather than GONE keeps the reply row's space, so top-level cards keep the
            // same layout as replies.
            holder.replyParentName.setText("");
            holder.replyParentName.setVisibility(View.INVISIBLE);
            holder.replyToText.setVisibility(View.INVISIBLE);

        }

        // Date, clock time and relative age all come from the same creation timestamp.
        holder.replyDate.setText(Util.getReplyDate(currentCard.getCreationTimestamp()));
        holder.replyTime.setText(Util.getReplyTime(currentCard.getCreationTimestamp()));
        holder.replyTimeAgo.setText(Util.getTimeAgo(context, currentCard.getCreationTimestamp()));
        // The kudo item appears only when the author is someone else, the author's type is exactly
        // "user" (case-sensitive, unlike the check above), and Util.isRegOrAdmin accepts the
        // viewer's type. Example: an admin viewing a card from type "user" gets menu_msg_card; the
        // same admin viewing a "user_registered" card gets the menu without kudo.
        holder.imgMenu.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(context, holder.imgMenu);
            if (HomeActivity.userId.equals(currentCard.getUserId()) || !(currentCard.getUserType()).equals("user")) {
                popup.inflate(R.menu.menu_msg_card_without_kudo);
            } else if (Util.isRegOrAdmin(HomeActivity.userType)) {
                popup.inflate(R.menu.menu_msg_card);
            } else {
                popup.inflate(R.menu.menu_msg_card_without_kudo);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Items other than kudo and report are ignored, and the handler returns false
                    // for every item.
                    switch (item.getItemId()) {
                        case R.id.menu_pay_kudo:
                            releaseImpromptuKudo(currentCard);
                            break;
                        case R.id.menu_report_msg:
                            reportMessage(currentCard);
                            break;
                    }

                    return false;
                }
            });

            // After the PopupMenu is shown, a MenuPopupHelper built on the same menu and anchored
            // to the same icon is shown with icons forced on.
            popup.show();
            MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), holder.imgMenu);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        });

        currentUpvoteCount = currentCard.getNumUpVotes();
        holder.discussionUpvotesCount.setText(String.valueOf(currentUpvoteCount));

        currentDownvoteCount = currentCard.getNumDownVotes();
        holder.discussionDownvotesCount.setText(String.valueOf(currentDownvoteCount));

        // Each relevance string sets its own icon and label. Any other value leaves what a
        // recycled holder showed before, and a null relevance throws NullPointerException in a
        // string switch.
        switch (currentCard.getEventRelevance()) {
            case "HIGH": {
                holder.proximityIcon.setImageResource(R.drawable.close_proximity_icon);
                holder.proximityLabel.setText("Close");
            }
            break;
            case "MEDIUM": {
                holder.proximityIcon.setImageResource(R.drawable.moderate_proximity_icon);
                holder.proximityLabel.setText("Nearby");
            }
            break;
            case "LOW": {
                holder.proximityIcon.setImageResource(R.drawable.far_proximity_icon);
                holder.proximityLabel.setText("Far");
            }
            break;
        }

        // The local vote record is keyed by the id text in the hidden view. The listener gets the
        // holder's position at click time and the shared list, so it can update that card.
        holder.upVoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String retMessageId = holder.hiddenMessageId.getText().toString();
                if (!LocalData.Message.isUpVoted(retMessageId)) {
                    listener.upVoteMessage(String.valueOf(currentCard.getMessageId()),
                            holder.getAdapterPosition(), discussionMessages);
                } else {
                    Util.showToast("You have already up-voted this message.");
                }
            }
        });

        holder.downVoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String retMessageId = holder.hiddenMessageId.getText().toString();

                if (!LocalData.Message.isDownVoted(retMessageId)) {
                    listener.downVoteMessage(String.valueOf(currentCard.getMessageId()),
                            holder.getAdapterPosition(), discussionMessages);
                } else {
                    Util.showToast("You have already down-voted this message.");
                }
            }
        });

        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // userId is the card author captured at bind time, so tapping your own name does
                // nothing; for others the extra is the shown name, which is their user id.
                if (!userId.equals(HomeActivity.userId)) {
                    Intent in = new Intent(context, ProfileActivity.class);
                    in.putExtra("user_id", holder.userName.getText().toString());
                    context.startActivity(in);
                }
            }
        });

        // The guard checks the card's author, not the parent's author, against the current user;
        // the profile opened is the one named in the reply label.
        holder.replyParentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!userId.equals(HomeActivity.userId)) {
                    Intent in = new Intent(context, ProfileActivity.class);
                    in.putExtra("user_id", holder.replyParentName.getText().toString());
                    context.startActivity(in);
                }
            }
        });

        // Only others' cards can be answered. The keyboard is forced open first and the sheet is
        // posted to the next pass of the main thread's message loop.
        holder.replyIcon.setOnClickListener(view -> {
            if (!userId.equals(HomeActivity.userId)) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                new Handler().post(() -> showStartChatDialog(holder));
            }
        });
    }

    /**
     * Kudo handling is left entirely to the listener.
     */
    final void releaseImpromptuKudo(DiscussionData currentCard) {
        listener.onImpromptuKudo(currentCard);
    }

    /**
     * Builds a confirmation dialog from a custom layout. Only the positive button sends the
     * message id to the listener, and both buttons close the dialog.
     */
    final void reportMessage(DiscussionData currentCard) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_modal_custom, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setView(v);

        TextView title = v.findViewById(R.id.title);

        title.setText(R.string.report_msg);
        title.setVisibility(View.VISIBLE);

        AppCompatButton posBtn = v.findViewById(R.id.btn_positive);

        posBtn.setText(R.string.report);
        posBtn.setVisibility(View.VISIBLE);
        posBtn.setOnClickListener(arg0 -> {
            listener.reportMessage(String.valueOf(currentCard.getMessageId()));
            alertDialog.cancel();
        });

        AppCompatButton negBtn = v.findViewById(R.id.btn_negative);

        negBtn.setText(R.string.cancel);
        negBtn.setVisibility(View.VISIBLE);
        negBtn.setOnClickListener(arg0 -> alertDialog.cancel());

        // The field is assigned before show, and the button lambdas read it when clicked, so they
        // cancel this dialog.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens a bottom sheet for replying to the holder's message; a non-empty reply is sent to the
     * listener as JSON with the message as its parent.
     */
    private void showStartChatDialog(PublicMessageViewHolder itemViewHolder) {
        View sheetView = View.inflate(context, R.layout.new_chat_dialog, null);
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context, R.style.AppBottomSheetDialogThemePrimary);
        mBottomSheetDialog.setContentView(sheetView);

        // After setContentView the sheet view's parent is the container that
        // BottomSheetBehavior.from needs.
        View bottomSheetView = (View) sheetView.getParent();
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from(bottomSheetView);

        EditText editText = sheetView.findViewById(R.id.edit_text);
        TextView title = sheetView.findViewById(R.id.title);
        TextView body = sheetView.findViewById(R.id.body);
        AppCompatButton startBtn = sheetView.findViewById(R.id.btn_start_chat);

        // The title fills the respond_to format with the shown author name; the quoted message is
        // set in italics.
        title.setText(String.format(context.getString(R.string.respond_to), itemViewHolder.userName.getText().toString()));

        body.setText("\"" + itemViewHolder.discussionText.getText().toString() + "\"");
        body.setTypeface(body.getTypeface(), Typeface.ITALIC);

        startBtn.setText(R.string.send_reply);
        startBtn.setOnClickListener(view -> {
            String retMessageId = itemViewHolder.hiddenMessageId.getText().toString();
            // Finds the replied-to message by parsing the hidden id and stores its index in the
            // shared parentMessagePos.
            for (int i = 0; i < discussionMessages.size(); i++) {
                if (discussionMessages.get(i).getMessageId() == Long.parseLong(retMessageId)) {
                    parentMessagePos = i;
                    break;
                }
            }
            // Empty text only shows a toast. Otherwise the sheet is hidden and the reply is built;
            // Integer.parseInt on the event and message id text throws NumberFormatException for
            // ids beyond the int range.
            if (!editText.getText().toString().isEmpty()) {
                mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                TabMessageFragment.hideKeyboardFrom(context, editText);
                message = new DiscussionMessage();
                message.setEventId(Integer.parseInt(itemViewHolder.hiddenEventId.getText().toString()));
                message.setMessageContent(editText.getText().toString());
                message.setParentMessageId(Integer.parseInt(retMessageId));
                message.setUserId(HomeActivity.userId);
                // With HTML escaping off, characters such as < and & stay as written in the JSON
                // instead of becoming unicode escapes.
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                String jsonObject = gson.toJson(message);
                // The last index is passed as the position; with an empty list that is -1.
                listener.sendMessage(jsonObject, discussionMessages, discussionMessages.size() - 1);
                hideKeyboard();
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                Util.showToast(R.string.add_id_to_chat);
            }
        });

        // Collapsing or hiding the sheet closes the keyboard; hiding it also dismisses the dialog.
        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {


                if (newState == BottomSheetBehavior.STATE_COLLAPSED
                        || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    TabMessageFragment.hideKeyboardFrom(context, editText);
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        mBottomSheetDialog.dismiss();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // The soft input mode is set after show because the dialog's window exists by then. The
        // sheet is collapsed now and expanded on the next loop pass, with focus taken again.
        mBottomSheetDialog.show();
        mBottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editText.requestFocus();
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        new Handler().post(() -> {
            mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            editText.requestFocus();
        });
    }

    /**
     * eventId arrives narrowed to int by setEventId.
     */
    private void initializeDiscussionClickListeners(int eventId) {
        EditText discussionMessage = discussView.findViewById(R.id.et_discussion_message);
        ImageButton sendPublicMsg = discussView.findViewById(R.id.btn_send_public_msg);

        sendPublicMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: empty text, then connectivity; only when both pass is the
                // message animated, built and sent.
                if (discussionMessage.getText().toString().isEmpty()) {
                    Util.showToast(R.string.empty_public_msg_error);
                } else if (!NetworkUtil.INSTANCE.isInternetAvailable()) {
                    Util.showToast(R.string.no_internet);
                } else {

                    sendPublicMsg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.select_icon));
                    DiscussionMessageLong data = new DiscussionMessageLong();
                    data.setEventId(eventId);
                    data.setMessageContent(discussionMessage.getText().toString());
                    // -1 marks a top-level message, the same value onBindViewHolder tests for.
                    data.setParentMessageId(-1);
                    data.setUserId(HomeActivity.userId);

                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    String jsonObject = gson.toJson(data);
                    listener.sendMessage(jsonObject, discussionMessages, discussionMessages.size() - 1);

                    // The box is cleared after the JSON is handed off, so the sent text is not
                    // lost.
                    discussionMessage.setText("");
                    hideKeyboard();
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Does nothing when there is no activity, no focused view, or no window token; only then is
     * the token used to hide the keyboard.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (activityForDiscussFragment == null) {
                return;
            } else if (activityForDiscussFragment.getCurrentFocus() == null) {
                return;
            } else if (activityForDiscussFragment.getCurrentFocus().getWindowToken() == null) {
                return;
            }
            inputMethodManager.hideSoftInputFromWindow(activityForDiscussFragment.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Adds the message unless one with the same id is already present. A non-negative position
     * puts it right after its parent: a parent at 2 gives insertion and scroll at 3. A negative
     * position appends: with 5 items it goes to index 5. The parameter shadows the field of the
     * same name.
     */
    public void updateRecyclerView(ArrayList<DiscussionData> discussionMessages, DiscussionData message, int parentMessagePos) {
        boolean messageExists = false;

        for (DiscussionData discussionMessage : discussionMessages) {
            if (discussionMessage.getMessageId() == message.getMessageId()) {
                messageExists = true;
                break;
            }
        }

        if (!messageExists) {
            if (parentMessagePos >= 0) {
                parentMessagePos++;
                discussionMessages.add(parentMessagePos, message);
                notifyDataSetChanged();
                mRecyclerView.smoothScrollToPosition(parentMessagePos);
            } else {
                discussionMessages.add(discussionMessages.size(), message);
                notifyDataSetChanged();
                mRecyclerView.smoothScrollToPosition(discussionMessages.size() - 1);
            }
        }
    }

    /**
     * Loads the URL into a circular avatar with a placeholder; DiskCacheStrategy.DATA caches the
     * fetched source data rather than the transformed image.
     */
    private void loadAvatar(ImageView avatar, String userAvatar) {
        RequestOptions reqOpt = new RequestOptions()
                .placeholder(R.drawable.ic_user_avatar)
                .circleCrop();

        Glide.with(avatar.getContext())
                .load(userAvatar)
                .apply(reqOpt.diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(avatar);
    }


    /**
     * Refills the shared list in place so references held elsewhere see the new contents; data
     * must be a different list object, since clear would empty it before addAll.
     */
    public void setData(List<DiscussionData> data) {
        this.discussionMessages.clear();
        this.discussionMessages.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Replaces the item at position; a position outside the list throws IndexOutOfBoundsException.
     * The whole list is then refreshed.
     */
    public void updateRecyclerViewItem(DiscussionData message, int position) {
        discussionMessages.set(position, message);
        notifyDataSetChanged();
    }

    /**
     * Refreshes everything and scrolls to the given card; needs mRecyclerView to be set.
     */
    private void updateRecyclerView(int messageCardPos) {
        notifyDataSetChanged();
        mRecyclerView.smoothScrollToPosition(messageCardPos);
    }

    /**
     * The count is read from the shared list, so outside changes count once a notify call runs.
     */
    @Override
    public int getItemCount() {
        return discussionMessages.size();
    }

    /**
     * Each call stores the id and sets a new click listener on the send button, replacing the
     * previous one; the id is narrowed to int for the send path.
     */
    public void setEventId(long eventId) {
        this.eventId = eventId;
        initializeDiscussionClickListeners((int) eventId);
    }

    /**
     * Keeps the RecyclerView for the visibility and scrolling calls made elsewhere in the adapter.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }
}
