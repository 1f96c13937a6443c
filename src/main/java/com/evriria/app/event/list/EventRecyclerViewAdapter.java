/*
 * Holds the events shown as cards, a snapshot of the keys of Database.allListEventsDict.
 * setFilterParams rebuilds that snapshot: it drops expired and banned events, then applies the
 * chosen filter. setSortParams only reorders the current snapshot, and updateAll reapplies the
 * stored filter after new data arrives. The two set methods do not notify the RecyclerView, so the
 * caller has to call notifyDataSetChanged afterwards; updateAll and updateEvent notify by
 * themselves.
 */
package com.evriria.app.event.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.app.event.interfaces.OnEventActionListener;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.unused.EventData;
import com.evriria.shared.data.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EventRecyclerViewAdapter
        extends RecyclerView.Adapter<EventViewHolder> {
    @NonNull
    private final OnEventActionListener listener;

    /**
     * Passed to every view holder; the layout is inflated from the parent's own context instead.
     */
    private Context context;
    /**
     * Rebuilt in place by setFilterParams, never replaced, so getItemCount and binding always read
     * the same list.
     */
    private List<EventData> filteredList = new ArrayList<>();

    /**
     * Last filter type and value, stored so updateAll can apply the same filter to new data.
     */
    private String filterType = "";
    private String filterField = "";

    public EventRecyclerViewAdapter(final Context context,
                                    @NonNull final OnEventActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                              final int viewType) {
        final View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_event, parent, false);

        return new EventViewHolder(context, view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull final EventViewHolder holder,
                                 final int position) {

        // The holder's adapter position is used for both the item and the index passed to the
        // card's actions.
        holder.init(filteredList.get(holder.getAdapterPosition()),
                holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public void setSortParams(final String sort) {

        switch (sort) {

            // Newest first: the second item's timestamp is compared to the first's, so timestamps
            // 100 and 200 come out as 200, 100.
            case "event_date_time":
                // Date
                Collections.sort(filteredList, new Comparator<EventData>() {
                    @Override
                    public int compare(EventData eventData,
                                       EventData eventData2) {
                        return Long.compare(eventData2.getEventTimestamp(),
                                eventData.getEventTimestamp());
                    }
                });
                break;

            // Smallest bounty first: bounties 50, 0 and 20 come out as 0, 20, 50.
            case "total_bounty":
                // Bounty
                Collections.sort(filteredList, new Comparator<EventData>() {
                    @Override
                    public int compare(EventData eventData,
                                       EventData eventData2) {
                        return Long.compare(eventData.getTotalBounty(),
                                eventData2.getTotalBounty());
                    }
                });
                break;
            // Any other key, including an empty one, leaves the order as it is.
            default:
                break;
        }
    }

    public void setFilterParams(final String type, final String field) {
        filterType = type;
        filterField = field;

        // The keys are copied into a new list, so removing expired and banned events below does
        // not change the shared dictionary.
        List<EventData> list =
                new ArrayList<>(Database.allListEventsDict.keySet());

        // Remove any expired or banned events first
        for (Iterator<EventData> iter = list.iterator(); iter.hasNext(); ) {
            EventData ed = iter.next();
            if (ed.isEventExpired() || ed.isBanned()) {
                iter.remove();
            }
        }

        // Cleared only after the source list is ready; each filter below refills it from that
        // list.
        filteredList.clear();

        switch (filterType) {

            case "user":
                // Filter to show only events created by the user
                filterByMe(list);
                break;

            case "rewards":
                // Filter to show only events that have a reward
                filterByReward(list);
                break;

            // This type adds nothing, so the list stays empty.
            case "event_time":
                break;

            case "event_type":
                // Filter to show only the selected event type
                filterByType(list, filterField);
                break;

            case "favourite":
                // Filter to show only the favourite events
                filterByFavourite(list);
                break;

            // An empty or unknown type keeps every event that is not expired or banned.
            default:
                filteredList.addAll(list);
                break;
        }
    }

    private void filterByType(final List<EventData> list, final String type) {
        for (EventData data : list) {
            // The event type has to equal the chosen text, ignoring case; a partial match is not
            // enough.
            if (data.getEventType().equalsIgnoreCase(type)) {
                filteredList.add(data);
            }
        }
    }

    private void filterByMe(final List<EventData> list) {
        for (EventData data : list) {
            // Compared with the signed-in user's id held in HomeActivity, ignoring case.
            if (data.getEventCreator().equalsIgnoreCase(HomeActivity.userId)) {
                filteredList.add(data);
            }
        }
    }

    private void filterByReward(final List<EventData> list) {
        for (EventData data : list) {
            // Only a bounty above zero counts, so events with a zero bounty are left out.
            if (data.getTotalBounty() > 0L) {
                filteredList.add(data);
            }
        }
    }

    private void filterByFavourite(final List<EventData> list) {
        for (EventData data : list) {
            if (data.isFavorite()) {
                filteredList.add(data);
            }
        }
    }

    /**
     * Changes the favourite flag only on events in the current filtered list, matched by numeric
     * id. Events hidden by the filter keep their old flag until the next rebuild copies it from
     * the database again.
     */
    public void updateEvent(long eid, boolean add) {

        for (EventData data : filteredList) {
            if (data.getId() == eid) {
                data.setFavorite(add);
                // Notifies once for each match, so duplicate ids cause more than one refresh.
                notifyDataSetChanged();
            }
        }
    }

    public void updateAll() {
        // call set filter to update the list
        setFilterParams(filterType, filterField);
        notifyDataSetChanged();
    }

}
