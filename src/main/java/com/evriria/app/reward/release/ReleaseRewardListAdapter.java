/*
 * Shows discussion messages as rows with one slider each, letting the user split a bounty pool of
 * totalBounty among the messages' authors. Each bind gives the row a new
 * CustomSeekBarChangeListener. When a drag ends, that listener adjusts the shared
 * aggregatedUserBounties total, clamps an increase to what remains of the pool, records the
 * author's amount in paymentMap and writes the unallocated remainder to the bountyAmount view
 * passed in by the caller. Rows of the current user are collapsed and their sliders never commit.
 * getPaymentMap exposes the recorded payments, and initSeekBarChangeListener resets the split.
 */
package com.evriria.app.reward.release;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.app.discuss.model.DiscussionData;
import com.evriria.app.event.interfaces.OnRewardActionListener;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.unused.PaymentData;
import com.evriria.shared.obfuscate.ProfanityFilter;
import com.evriria.shared.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReleaseRewardListAdapter extends RecyclerView.Adapter<ReleaseRewardListAdapter.ViewHolder> {

    /**
     * Size of the pool being split. It is also each slider's maximum, cast to int.
     */
    public long totalBounty = 0;
    private long eventId = -1;

    private Context context;
    private final OnRewardActionListener onReleaseRewardListener;
    /**
     * Caller-owned label for the part of the pool not yet allocated. It is rewritten after each
     * committed drag.
     */
    private TextView bountyAmount;
    /**
     * Sum of the committed allocations across rows, shared by every listener. Listeners use it to
     * know how much of the pool remains.
     */
    private long aggregatedUserBounties = 0;
    private RecyclerView mRecyclerView;
    private Map paymentMap = new HashMap();
    private CustomSeekBarChangeListener seekBarChangeListener;
    public ArrayList<DiscussionData> discussionMessages = new ArrayList<>();

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public TextView userName;
        public TextView forUserName;
        public TextView discussionText;
        public TextView discussionUpvotesCount;
        public TextView discussionDownvotesCount;
        public TextView replyTimeAgo;
        public TextView replyTime;
        public TextView replyDate;
        public TextView bountyAmount;
        public ImageView proximityIcon;
        public long messageId;
        public SeekBar seekBar;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            userName = view.findViewById(R.id.username_text);
            forUserName = view.findViewById(R.id.release_username_text);
            discussionText = view.findViewById(R.id.discussion_text);
            discussionUpvotesCount = view.findViewById(R.id.discussion_upvotes_count);
            discussionDownvotesCount = view.findViewById(R.id.discussion_downvotes_count);
            replyTimeAgo = view.findViewById(R.id.reply_time_ago);
            replyTime = view.findViewById(R.id.reply_time);
            replyDate = view.findViewById(R.id.reply_date);
            bountyAmount = view.findViewById(R.id.bounty_amount_variable);
            proximityIcon = view.findViewById(R.id.discussion_proximity_icon);
            seekBar = view.findViewById(R.id.bounty_slider);
        }
    }

    /**
     * The int pool size widens into the long field, and allocations start at zero.
     */
    public ReleaseRewardListAdapter(Context context, OnRewardActionListener listener, TextView bountyAmount, int totalBounty) {
        this.context = context;
        onReleaseRewardListener = listener;
        this.bountyAmount = bountyAmount;
        this.totalBounty = totalBounty;
        aggregatedUserBounties = 0;
    }

    //public methods

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_discussion_release_bounty, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ReleaseRewardListAdapter.ViewHolder holder, int position) {

        // Reads by the holder's adapter position rather than by the position argument.
        DiscussionData message = discussionMessages.get(holder.getAdapterPosition());

        // the current user's own message is collapsed to zero size; a reused holder gets its size back
        boolean own = message.getUserId().equals(HomeActivity.userId);
        holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(own ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, own ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.messageId = message.getMessageId();

        holder.userName.setText(message.getUserId());
        holder.forUserName.setText(message.getUserId());
        holder.discussionText.setText(ProfanityFilter.getFilteredText(message.getMessageContent()));
        holder.replyDate.setText(new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(message.getCreationTimestamp()));
        holder.replyTime.setText(Util.getReplyTime(message.getCreationTimestamp()));
        holder.replyTimeAgo.setText(Util.getTimeAgo(context, message.getCreationTimestamp()));
        // A row drawn again keeps what its author was already given.
        PaymentData given = (PaymentData) paymentMap.get(message.getUserId());
        long allocated = given == null ? 0 : given.getPaymentAmount();
        // An author with no entry yet shows the whole pool as the row amount while the slider
        // starts at 0. With an entry, both show the stored amount.
        holder.bountyAmount.setText(String.valueOf(given == null ? totalBounty : allocated));

        if (message.isLawEnforcement()) {
            // The relevance switch below runs afterwards, so for low, medium or high it replaces
            // the shield. Any other value leaves the icon as it is.
            holder.proximityIcon.setImageResource(R.drawable.shield_icon);
        }

        switch (message.getEventRelevance()) {
            case "low":
                holder.proximityIcon.setImageResource(R.drawable.close_proximity_icon);
                break;
            case "medium":
                holder.proximityIcon.setImageResource(R.drawable.moderate_proximity_icon);
                break;
            case "high":
                holder.proximityIcon.setImageResource(R.drawable.far_proximity_icon);
                break;
            default:
                break;
        }
        // Each bind sets the slider to the author's allocation and attaches a new listener. The
        // field keeps only the most recently bound listener.
        holder.seekBar.setMax((int)totalBounty);
        holder.seekBar.setProgress((int) allocated);
        seekBarChangeListener = new CustomSeekBarChangeListener(holder);
        seekBarChangeListener.previousPosition = seekBarChangeListener.currentPosition = allocated;
        holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return discussionMessages.size();
    }

    public void setData(ArrayList<DiscussionData> messages) {
        discussionMessages.clear();
        // The messages are copied into the adapter's own list, so later changes to the caller's
        // list are not seen.
        discussionMessages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Clears the shared allocation total and every row's allocation; the rows are drawn again at 0.
     */
    public void initSeekBarChangeListener()
    {
        if(seekBarChangeListener!=null)
        {
            seekBarChangeListener.initializePositions();
        }
        // Dropping every entry makes each rebound row start from 0 again, because bind reads its
        // allocation from this map.
        paymentMap.clear();
        notifyDataSetChanged();
    }

    public Map getPaymentMap() {
        // Returns the field itself, not a copy, so later commits show up in the map the caller
        // holds.
        return this.paymentMap;
    }

    public void updateRecyclerViewItem(final DiscussionData message, int pos) {
        // pos must be a valid index in the list. The whole list is redrawn.
        discussionMessages.set(pos, message);
        notifyDataSetChanged();
    }

    /**
     * Works on the list passed in, which need not be the adapter's own list. A message whose id is
     * already in it is ignored. Otherwise the message goes right after pos, or at the end when pos
     * is negative, and the view scrolls to it; for example, pos 2 inserts at index 3 and scrolls
     * there. mRecyclerView is set only in onAttachedToRecyclerView, so the adapter must be
     * attached first.
     */
    public void updateRecyclerView(final ArrayList<DiscussionData> discussions, final DiscussionData message, int pos) {
        Boolean idExists = false;

        for (DiscussionData m : discussions) {
            if (m.getMessageId() == message.getMessageId()) {
                idExists = true;
                break;
            }
        }

        if (!idExists) {
            if (pos >= 0) {
                discussions.add(pos + 1, message);
                notifyDataSetChanged();
                mRecyclerView.smoothScrollToPosition(pos + 1);
            } else {
                discussions.add(discussions.size(), message);
                notifyDataSetChanged();
                mRecyclerView.smoothScrollToPosition(discussions.size() - 1);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Per-row listener. previousPosition is the amount last committed for the row and
     * currentPosition the latest progress seen. The pool total it checks against is the adapter's
     * shared aggregatedUserBounties.
     */
    private class CustomSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        long previousPosition=0;
        long currentPosition=0;
        ViewHolder holder;
        CustomSeekBarChangeListener(ViewHolder holder)
        {
            this.holder=holder;
        }

        public void initializePositions()
        {
            // Resets only this listener and the shared total. Setting the progress to 0 also calls
            // onProgressChanged on this listener when the value changes.
            previousPosition=0;
            currentPosition=0;
            aggregatedUserBounties=0;
            holder.seekBar.setProgress(0);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            long tempCurrent=progress;
            // The row label follows the slider only while the move is downward or still fits in
            // the pool. Example: with a pool of 100, 70 committed overall and this row at 10,
            // progress 35 gives 25 + 70 = 95 and is shown, while progress 45 gives 105 and the
            // label keeps its last value. currentPosition is updated in every case.
            if(tempCurrent<previousPosition || (tempCurrent-previousPosition+aggregatedUserBounties)<totalBounty)
            {
                holder.bountyAmount.setText(String.valueOf(progress));
            }
            currentPosition=tempCurrent;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            long difference=0;
            // The payee is read back from the row's user-name text, which bind sets to the
            // message's user id.
            String userId = holder.userName.getText().toString();
            // Sliders on the current user's rows change nothing, because their drags are never
            // committed.
            if(!userId.equals(HomeActivity.userId))
            {
                if(currentPosition>previousPosition)
                {
                    //user has moved the slider to further payment percentages, their difference should be used
                    if((difference=(currentPosition-previousPosition))+aggregatedUserBounties<totalBounty)
                    {
                        aggregatedUserBounties+=difference;
                        previousPosition=currentPosition;
                    }
                    else if(aggregatedUserBounties<totalBounty)
                    {
                        //the difference addition will exceed total bounty amount, so set it to the total amount remaining
                        difference=totalBounty-aggregatedUserBounties;
                        // Example: with a pool of 100, 70 committed and this row at 10 dragged to
                        // 45, the remainder is 30, so the row is set to 40, the total becomes 100
                        // and 40 is committed.
                        currentPosition=previousPosition+difference;
                        seekBar.setProgress((int) currentPosition);
                        holder.bountyAmount.setText(String.valueOf(currentPosition));
                        aggregatedUserBounties +=difference;
                        previousPosition=currentPosition;
                    }
                    else{
                        //we shouldn't be able to move the slider any more because the maximum bounty has been allocated to this event
                        seekBar.setProgress((int) previousPosition);
                    }
                }
                else{
                    // Moving back toward zero, or releasing with no change, returns the difference
                    // to the pool. Example: a row committed at 40 and released at 25 takes 15 off
                    // the shared total.
                    difference=(previousPosition-currentPosition);
                    aggregatedUserBounties-=difference;
                    previousPosition=currentPosition;

                    //user has decreased the payment amount, therefore subtract their decreased payment percentage from the aggregated total
                }
                PaymentData pd = new PaymentData();
                // The amount is the committed slider position. Each commit replaces that user's
                // earlier entry, so paymentMap holds one payment per payee.
                pd.setPaymentAmount(currentPosition);
                pd.setPayeeId(userId);
                paymentMap.put(userId, pd);
                // The caller's label gets the unallocated remainder. Continuing the example above,
                // the total falls from 100 to 85 and the label shows 15.
                bountyAmount.setText(String.valueOf(totalBounty-aggregatedUserBounties));
            }


        }
    }
}
