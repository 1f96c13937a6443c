/*
 * Callback the messages adapter invokes with the message of a tapped card.
 */
package com.evriria.app.admin.list;

import com.evriria.app.admin.ReportedMessage;

public interface OnMessageSelectionListener {

    void onMessageSelected(ReportedMessage message);

}
