/*
 * Spinner adapter that shows event titles from a string array and can mark chosen positions as
 * non-selectable divider rows. Both the collapsed view and the drop-down go through getCustomView,
 * which inflates a divider layout for divider positions and a titled item otherwise. isEnabled
 * uses the same divider list, so addDividersAt has to run before the spinner asks for views or
 * checks enabled state.
 */
package com.evriria.app.event.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evriria.R;

import java.util.Arrays;

public class CreateEventAdapter extends ArrayAdapter<String> {

    private final String[] events;
    /**
     * Set only by addDividersAt; getCustomView and isEnabled both read it.
     */
    private Integer[] dividerIndices;

    public CreateEventAdapter(final Context context, final int resource,
                              final String[] objects) {
        super(context, resource, objects);
        events = objects.clone();
    }

    @Override
    public View getDropDownView(final int position, final View convertView,
                                final ViewGroup parent) {
        return this.getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        return this.getCustomView(position, convertView, parent);
    }

    public View getCustomView(final int position, View convertView,
                              final ViewGroup parent) {

        LayoutInflater layoutInflater = this.getLayoutInflater();

        // Positions are not shifted around dividers: a divider still takes a slot in events, and
        // any text stored at that slot is never shown.
        if (Arrays.asList(dividerIndices).contains(position)) {

            return layoutInflater.inflate(R.layout.horizontal_divider_item,
                    parent, false);
        }

        // A new view is inflated on every call; the passed convertView is replaced rather than
        // recycled.
        convertView = layoutInflater.inflate(R.layout.new_event_item, parent,
                false);

        final TextView tvEventTitle =
                convertView.findViewById(R.id.eventTitle);

        tvEventTitle.setText(events[position]);

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list call isEnabled per position, which lets divider rows be
        // disabled.
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Divider items cannot be selected
        if (Arrays.asList(dividerIndices).contains(position)) {

            return false;
        }
        return super.isEnabled(position);
    }

    private LayoutInflater getLayoutInflater() {
        return (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addDividersAt(final Integer[] dividerIndices) {
        // Stores a copy, so later changes to the caller's array do not move the dividers.
        this.dividerIndices = dividerIndices.clone();
    }
}
