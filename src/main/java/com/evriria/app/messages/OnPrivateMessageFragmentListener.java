/*
 * Callback through which the private message list hands a composed reply out to be sent.
 */
package com.evriria.app.messages;

import com.evriria.app.unused.PrivateMessageRequestModel;

public interface OnPrivateMessageFragmentListener {
    void sendMessage(PrivateMessageRequestModel requestModel);
}
