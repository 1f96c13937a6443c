/*
 * Declares, with no logic of its own, the callbacks for replying, voting up and down, reporting,
 * sending public and private messages, and an impromptu kudo. The vote and send callbacks carry
 * the current message list together with a position in it.
 */
package com.evriria.app.discuss;

import com.evriria.app.discuss.model.DiscussionData;
import com.evriria.app.unused.PrivateMessageRequestModel;

import java.util.ArrayList;

public interface OnDiscussFragmentListener {

    void replyClick();

    void upVoteMessage(
            String messageId,
            int messagePos,
            ArrayList<DiscussionData> discussionMessages
    );

    void downVoteMessage(
            String messageId,
            int messagePos,
            ArrayList<DiscussionData> discussionMessages
    );

    void reportMessage(String messageId);

    void sendMessage(
            String message,
            ArrayList<DiscussionData> discussionMessages,
            int parentMessagePos
    );

    void sendPrivateMessage(
            PrivateMessageRequestModel privateMessage,
            long eventId,
            long parentMessageId);

    void onImpromptuKudo(DiscussionData discussion);

}
