/*
 * Callbacks the chat thread list uses to report opens, deletes, request answers and event taps.
 */
package com.evriria.app.messages;

import com.evriria.app.messages.model.ChatThreadUI;

public interface OnThreadClickListener {

    void onThreadClick(ChatThreadUI chatItem);

    void onDeleteClick(String userId);

    void onRequestClick(String action, String userId);

    void onEventTypeClick(String eventId);
}
