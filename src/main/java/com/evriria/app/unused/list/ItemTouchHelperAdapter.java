/*
 * Adapters implement this to handle a dismissed list item, passed as a long.
 */
package com.evriria.app.unused.list;

public interface ItemTouchHelperAdapter {

    void onItemDismissed(long ev);

}
