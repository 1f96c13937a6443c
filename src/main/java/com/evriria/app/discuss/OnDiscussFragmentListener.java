package com.evriria.app.discuss;

import com.evriria.app.discuss.model.DiscussionData;
import com.evriria.app.unused.PrivateMessageRequestModel;

import java.util.ArrayList;

/**
 * Callbacks from the discussion list to its host. The vote and send methods also receive the list
 * currently shown.
 */
public interface OnDiscussFragmentListener {

    void replyClick();

    void upVoteMessage(
            String discussionCardMessageId,
            int discussionCardVoteValue,
            ArrayList<DiscussionData> discussionArrList
    );

    void downVoteMessage(
            String discussionCardMessageId,
            int discussionCardVoteValue,
            ArrayList<DiscussionData> discussionArrList
    );

    void reportMessage(String discussionCardMessageId);

    void sendMessage(
            String message,
            ArrayList<DiscussionData> discussionArrList,
            int eventId
    );

    void sendPrivateMessage(
            PrivateMessageRequestModel privateMessage,
            long parentMessageId,
            long replyToUserId);

    /**
     * This is called with the whole discussion item rather than only its id.
     */
    void onImpromptuKudo(DiscussionData discussion);

}
