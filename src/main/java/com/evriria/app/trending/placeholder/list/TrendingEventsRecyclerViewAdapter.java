/*
 * Shows a list of EventData in a RecyclerView using card_event views and EventViewHolder. The
 * adapter keeps its own list of events. setData replaces that list, updateData appends events it
 * does not already hold, and updateEvent sets one event's favorite flag. Each of these calls
 * triggers a full redraw.
 */
package com.evriria.app.trending.placeholder.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.app.event.interfaces.OnEventActionListener;
import com.evriria.app.event.list.EventViewHolder;
import com.evriria.app.unused.EventData;

import java.util.ArrayList;
import java.util.List;

public class TrendingEventsRecyclerViewAdapter extends RecyclerView.Adapter<EventViewHolder> {

    private Context context;
    private OnEventActionListener listener;
    /**
     * Owned by the adapter. Callers' elements are copied in, so later changes to the caller's list
     * do not show until another set or update call.
     */
    private List<EventData> filteredList = new ArrayList<>();

    public TrendingEventsRecyclerViewAdapter(Context context, OnEventActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_event, parent, false);
        return new EventViewHolder(context, view, listener);
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {
        // Uses getAdapterPosition, not the position argument, both to pick the item and as the
        // index passed to init.
        holder.init(filteredList.get(holder.getAdapterPosition()), holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }


    public void setData(ArrayList<EventData> newEvents) {

        filteredList.clear();
        filteredList.addAll(newEvents);

        notifyDataSetChanged();
    }

    public void updateData(ArrayList<EventData> newEvents) {

        for (EventData data: newEvents) {
            // contains relies on EventData.equals, which compares only ids. An incoming event
            // whose id is already listed is skipped even if its other fields differ, and new
            // events go at the end in input order.
            if (!filteredList.contains(data)) {
                filteredList.add(data);
            }
        }

        notifyDataSetChanged();
    }


    public void updateEvent(long eventId, boolean isFavorite) {
        for (EventData data : filteredList) {
            if (data.getId() == eventId) {
                data.setFavorite(isFavorite);
                notifyDataSetChanged();
            }
        }
    }
}
