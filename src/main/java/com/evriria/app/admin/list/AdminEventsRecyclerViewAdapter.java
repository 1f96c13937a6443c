/*
 * Feeds reported events into a RecyclerView of admin event cards. Callers replace the list with
 * setData or append a page with updateData, and both then redraw the whole list. Each bind hands
 * the event to the holder and routes a tap on the card to the listener given at construction.
 */
package com.evriria.app.admin.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.app.admin.data.ReportedEvent;

import java.util.ArrayList;
import java.util.List;

public class AdminEventsRecyclerViewAdapter extends RecyclerView.Adapter<AdminEventViewHolder> {

    private OnReportedEventSelectionListener listener;
    /**
     * Backing list for every position. Only setData and updateData change it, and each change is
     * followed by notifyDataSetChanged.
     */
    private List<ReportedEvent> filteredList = new ArrayList<>();
    private Context context;

    public AdminEventsRecyclerViewAdapter(Context ctx, OnReportedEventSelectionListener clickListener) {
        this.context = ctx;
        this.listener = clickListener;
    }

    @NonNull
    @Override
    public AdminEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_admin_event, parent, false);

        // The adapter's own context is passed so the holder can resolve strings.
        return new AdminEventViewHolder(context, view, true);
    }

    @Override
    public void onBindViewHolder(@NonNull final AdminEventViewHolder holder, int position) {

        final ReportedEvent eventData = filteredList.get(holder.getAdapterPosition());

        holder.init(eventData);
        // The listener captures this bind's event. A later bind of the same recycled holder
        // replaces it with the current event.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEventSelected(eventData);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public void setData(ArrayList<ReportedEvent> fetchedEvents) {
        filteredList.clear();
        filteredList.addAll(fetchedEvents);
        notifyDataSetChanged();
    }

    /**
     * Compares each fetched event against every stored one. For example, stored ids 1, 2, 3 and
     * fetched ids 3, 4 append just 4. Fetched events are not compared with each other, so two
     * events with the same id in one batch are both added.
     */
    public void updateData(ArrayList<ReportedEvent> fetchedEvents) {

        // Only append fetched events whose id is not already in the list
        ArrayList<ReportedEvent> newEventsData = new ArrayList<>();
        for (ReportedEvent fetchedEvent : fetchedEvents) {
            boolean isNew = true;
            for (ReportedEvent event : filteredList) {
                if (event.getId() == fetchedEvent.getId()) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                newEventsData.add(fetchedEvent);
            }
        }
        filteredList.addAll(newEventsData);
        notifyDataSetChanged();
    }
}
