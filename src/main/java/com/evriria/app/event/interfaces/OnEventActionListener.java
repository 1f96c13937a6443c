/*
 * Callbacks an event card uses to report, favourite, unfavourite or open an event, given the event
 * id and its list position.
 */
package com.evriria.app.event.interfaces;

import com.evriria.app.unused.EventData;

public interface OnEventActionListener {
    void reportEvent(final String eventID, final int position);

    void addFavouriteEvent(final String eventID, final int position);

    void removeFavouriteEvent(final String eventID, final int position);

    void onEventSelected(EventData eventData);
}
