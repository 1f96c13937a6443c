/*
 * Callback the events adapter invokes with the event of a tapped card.
 */
package com.evriria.app.admin.list;

import com.evriria.app.admin.data.ReportedEvent;

public interface OnReportedEventSelectionListener {

    void onEventSelected(ReportedEvent eventData);
}
