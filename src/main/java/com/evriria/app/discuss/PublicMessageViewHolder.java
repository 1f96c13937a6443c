/*
 * Holds references to the views of one public discussion message row, looked up once in the
 * constructor so binding code can set them without repeated findViewById calls. Besides the
 * visible name, text, vote counts, reply details, proximity and menu views, it holds three hidden
 * text views and two plain fields for per-row values.
 */
package com.evriria.app.discuss;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;

public class PublicMessageViewHolder extends RecyclerView.ViewHolder{

    public View view;
    public ImageView userRegImg, proximityIcon, userAvatar, replyToText, imgMenu;
    public TextView userName, discussionText, discussionUpvotesCount,
            discussionDownvotesCount, replyTimeAgo, replyTime, replyParentName,
            replyDate, proximityLabel, hiddenMessageId, hiddenUserVoteValue, hiddenEventId;
    public AppCompatButton replyIcon;
    /**
     * Not set by the constructor, so messageId and cardPosition stay 0 until the code binding the
     * row assigns them.
     */
    public long messageId;
    public int cardPosition;
    public AppCompatImageButton upVoteIcon, downVoteIcon;

    /**
     * Any id missing from the inflated row layout leaves its field null, since findViewById
     * returns null when no view matches.
     */
    public PublicMessageViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        userName = itemView.findViewById(R.id.username_text);
        userRegImg = itemView.findViewById(R.id.img_user_reg);
        discussionText = itemView.findViewById(R.id.discussion_text);
        discussionUpvotesCount = itemView.findViewById(R.id.discussion_upvotes_count);
        discussionDownvotesCount = itemView.findViewById(R.id.discussion_downvotes_count);
        replyTimeAgo = itemView.findViewById(R.id.reply_time_ago);
        replyTime = itemView.findViewById(R.id.reply_time);
        replyParentName = itemView.findViewById(R.id.reply_parent_name);
        replyToText = itemView.findViewById(R.id.replying_to);
        replyDate = itemView.findViewById(R.id.reply_date);
        proximityIcon = itemView.findViewById(R.id.discussion_proximity_icon);
        userAvatar = itemView.findViewById(R.id.userAvatar);
        proximityLabel = itemView.findViewById(R.id.proximityLabel);
        replyIcon = itemView.findViewById(R.id.reply_icon);
        upVoteIcon = itemView.findViewById(R.id.arrow_up_icon);
        downVoteIcon = itemView.findViewById(R.id.arrow_down_icon);

        // Hidden card values
        hiddenMessageId = itemView.findViewById(R.id.hidden_card_discussion_message_id);
        hiddenUserVoteValue = itemView.findViewById(R.id.hidden_card_discussion_user_vote_value);
        hiddenEventId = itemView.findViewById(R.id.hidden_card_discussion_eventid);

        // message menu
        imgMenu = itemView.findViewById(R.id.img_menu);
    }

}
