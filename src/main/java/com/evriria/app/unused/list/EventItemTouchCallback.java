/*
 * ItemTouchHelper callback that lets list rows be swiped in either horizontal direction and
 * refuses drag reordering. It holds the ItemTouchHelperAdapter given at construction.
 */
package com.evriria.app.unused.list;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class EventItemTouchCallback extends ItemTouchHelper.Callback {

    private ItemTouchHelperAdapter adapter;

    public EventItemTouchCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Items can be swiped horizontally but not dragged
        final int dragFlags = 0;
        // START and END follow layout direction, so swipes to the left and to the right both count
        // in left-to-right and right-to-left layouts.
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

        // makeMovementFlags packs the drag and swipe masks into the single int ItemTouchHelper
        // expects; a drag mask of 0 disables dragging.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Reordering the list is not supported
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
