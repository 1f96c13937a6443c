/*
 * Shows one event's details and collects a bounty amount typed as a dollar figure, then hands the
 * amount in whole cents and the event's street address to the hosting activity. The host must
 * implement OnSubmitBountyFragmentListener, because onAttach casts the context to it. setEventId
 * stores the id and fills the text views from the matching key of Database.allMapEventsDict, so it
 * needs the views that onCreateView binds. A TextWatcher rewrites every edit of the amount field
 * as US currency, and the submit click strips that formatting back to a count of cents.
 */
package com.evriria.app.unused;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evriria.R;
import com.evriria.shared.data.Database;
import com.evriria.shared.utils.AnimateButtonKt;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class SubmitBountyFragment extends Fragment {

    // FRAGMENT DEPENDENCIES
    private OnSubmitBountyFragmentListener onSubmitBountyFragmentListener;

    // UI ELEMENTS
    private TextView eventType, eventDate, eventTime, eventStreet, eventCityStateZip;
    /**
     * -1 means no amount submitted or no event chosen yet; bountyAmount holds cents, so "$12.35"
     * is stored as 1235.
     */
    private long bountyAmount = -1, eventId = -1;


    /**
     * The host activity receives the bounty in cents and the street line exactly as shown in
     * eventStreet.
     */
    public interface OnSubmitBountyFragmentListener {

        /*
            Called when the user clicks the "submit" button
         */
        void onSubmitBountyCheckout(long bounty, String eventAddress);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the listener, this cast throws ClassCastException and the
        // fragment cannot attach.
        onSubmitBountyFragmentListener = (OnSubmitBountyFragmentListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_submit_bounty, container, false);

        // Find the TextView UI objects
        eventType = view.findViewById(R.id.event_type_value);
        eventDate = view.findViewById(R.id.event_date_value);
        eventTime = view.findViewById(R.id.event_time_value);
        eventStreet = view.findViewById(R.id.event_street_address_value);
        eventCityStateZip = view.findViewById(R.id.event_zip_value);

        // Find the edittext UI objects
        final EditText bountyAmountEditText = view.findViewById(R.id.bounty_amount_value);
        bountyAmountEditText.addTextChangedListener(new TextWatcher() {


            // Holds the last text this watcher wrote, so the change caused by its own setText is
            // recognised and not reformatted again.
            String current = "";

            // Reformat the entered digits as a dollar amount in cents and keep the cursor at the end
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is left alone, because Long.parseLong would throw on the empty
                // string left after stripping.
                if("".equals(s.toString())) return;

                if(!s.toString().equals(current)) {
                    // The watcher is detached while it rewrites the text; otherwise setText would
                    // call onTextChanged again from inside itself.
                    bountyAmountEditText.removeTextChangedListener(this);
                    // Digits shift left like a cash register: typing 5 after "$1.23" gives
                    // "$1.235", then "1235", then 12.35, shown as "$12.35"; deleting from "$1.23"
                    // gives "$1.2", then "12", shown as "$0.12".
                    String cleanString = s.toString().replaceAll("[$. ,-]", "");
                    long parsed = Long.parseLong(cleanString);
                    String formatted = NumberFormat.getCurrencyInstance(Locale.US).format(parsed / 100.0);
                    current = formatted;
                    bountyAmountEditText.setText(formatted);
                    // Moving the cursor to the end makes the next typed digit append and keeps the
                    // shifting behaviour.
                    bountyAmountEditText.setSelection(current.length());
                    bountyAmountEditText.addTextChangedListener(this);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });



		// Process a click event on the submit button
        final Button button = view.findViewById(R.id.submitBountyButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field only animates the button and sends nothing to the listener.
                AnimateButtonKt.animateButton(button);
                String bounty = bountyAmountEditText.getText().toString();
                if(!bounty.equals("")) {
                    bounty = bounty.replaceAll("[$. ,-]", "");
                    // The same characters the watcher inserted are removed, so "$12.35" becomes
                    // 1235 cents.
                    bountyAmount = Long.parseLong(bounty);
                    // Pass the bounty and the event address on to the listener
                    onSubmitBountyFragmentListener.onSubmitBountyCheckout(bountyAmount, eventStreet.getText().toString());

                }
            }
        });

        return view;

    }

    /**
     * Scans the map's keys one by one and stops at the first that equals a probe EventData built
     * from eventId. If no key matches, the text views keep their previous contents.
     */
    protected void loadEvent() {

        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        EventData mapEventData=null;
        for(EventData eventData : Database.allMapEventsDict.keySet())
        {
            if(eventData.equals(new EventData(eventId)))
            {
                mapEventData = eventData;
                break;
            }

        }
        if(mapEventData != null) {
            Date eventDateTime;
            eventDateTime = new Date(mapEventData.getEventTimestamp());

            // Capitalises only the first letter and lowercases the rest, so "BURGLARY" becomes
            // "Burglary".
            eventType.setText(mapEventData.getEventType().substring(0, 1).toUpperCase() + mapEventData.getEventType().substring(1).toLowerCase());
            // Full month name, two-digit day and four-digit year, with US month names.
            eventDate.setText(new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(eventDateTime));
            // 12-hour clock with an AM/PM marker, formatted in the device's default locale.
            eventTime.setText(new SimpleDateFormat("h:mm a").format(eventDateTime));
            eventStreet.setText(mapEventData.getStreetAddress());
            // Shown as city, a comma, state, then zip after a space.
            eventCityStateZip.setText(mapEventData.getCity() + ", " + mapEventData.getState() + " " + mapEventData.getZip());
        }
    }

    /**
     * Must run after onCreateView, because loadEvent writes straight into the bound text views.
     */
    public void setEventId(long id) {
        eventId = id;
        loadEvent();
    }




}
