/*
 * Creates events the way a user does, by long-pressing the hub's map to open the form. The first
 * test rejects an empty address, refills the address from a typed suggestion, sets type, expiry
 * and time, and checks every field the server stores. The second checks how a typed address is
 * split into parts. The third checks that five unexpired events by the user replace the submit
 * button with an error view.
 */
package com.evriria.app.event.create;

import static org.junit.Assert.assertEquals;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import backend.ServiceServer;

import com.evriria.R;
import com.evriria.app.event.EventsBase;
import com.evriria.shared.data.Prefs;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CreateEventTest extends EventsBase {

    @Test
    public void freeEventFromTheMapReachesTheServer() throws Exception {
        Map<String, Object> me = anonymous();
        home(0);
        CreateEventActivity form = form(40.43, -3.69);
        AutoCompleteTextView address = form.findViewById(R.id.new_event_street_address_value);
        // The address filled in from the press starts with the pressed coordinates.
        assertEquals("40.43 -3.69 Street, Sample City, SC 10001, Country", address.getText().toString());
        address.setText("");
        form.findViewById(R.id.submitNewEventButton).performClick();
        // An empty address gives the enter_address toast, and the form stays open for the next
        // steps.
        assertEquals(form.getString(R.string.enter_address), ShadowToast.getTextOfLatestToast());

        EditText lat = form.findViewById(R.id.new_event_lat_value), lng = form.findViewById(R.id.new_event_lon_value);
        // Clearing the latitude lets the wait below prove that choosing the suggestion fills it
        // back in.
        lat.setText("");
        address.setText("40.44 -3.68");
        waitFor(() -> address.getAdapter().getCount() > 0 && address.getAdapter().getItem(0).toString().startsWith("40.44"));
        address.showDropDown();
        // showDropDown creates the popup list, which is passed with position 0 so that the first
        // suggestion is chosen.
        address.getOnItemClickListener().onItemClick(ReflectionHelpers.<ListPopupWindow>getField(address, "mPopup").getListView(), null, 0, 0);
        waitFor(() -> lat.getText().toString().equals("40.44") && lng.getText().toString().equals("-3.68"));
        waitFor(() -> address.getText().toString().endsWith("Street, Sample City, SC 10001, Country"));
        ((Spinner) form.findViewById(R.id.new_event_type_spinner)).setSelection(7);
        ((Spinner) form.findViewById(R.id.new_event_expiration_spinner)).setSelection(1);
        // Midnight plus five minutes shows as "12:05 AM" and half past noon as "12:30 PM", so the
        // label uses 12-hour time, and the later pick replaces the earlier one. Type choice 7 is
        // checked below as "Arrest", and expiry choice 1 as 14 days.
        assertEquals("12:05 AM", pickTime(form, 0, 5));
        assertEquals("12:30 PM", pickTime(form, 12, 30));
        form.findViewById(R.id.submitNewEventButton).performClick();

        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.event_created), ShadowToast.getTextOfLatestToast());
        // UNEXPIRED_COUNT rises to 1 with this event.
        assertEquals(1, Prefs.getInstance().getInt("UNEXPIRED_COUNT"));
        Map<String, Object> e = ServiceServer.events().get(0);
        assertEquals(me.get("userId"), e.get("eventCreator"));
        assertEquals("Arrest", e.get("eventType"));
        // No bounty was entered, so the event is stored with a bounty of 0.
        assertEquals(0L, e.get("totalBounty"));
        assertEquals(40.44, e.get("latitude"));
        assertEquals(-3.68, e.get("longitude"));
        assertEquals("Sample City", e.get("city").toString().trim());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis((Long) e.get("eventTimestamp"));
        // Only the local hour and minute of the stored timestamp are compared, matching the 12:30
        // pick.
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // Expiry choice 1 puts the expiry 14 days after now, allowing 3,700,000 ms (a little over
        // an hour) either way.
        assertEquals(14 * 86_400_000.0, (Long) e.get("eventExpirationTimestamp") - System.currentTimeMillis(), 3_700_000);
    }

    private static String pickTime(CreateEventActivity form, int hour, int minute) {
        // Clicking the time field opens the picker, and the newest dialog is taken to be that
        // picker.
        form.findViewById(R.id.new_event_time_value).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ((TextView) form.findViewById(R.id.new_event_time_value)).getText().toString();
    }

    @Test
    public void typedAddressNeedsFourPartsAndMayLackAZip() throws Exception {
        anonymous();
        home(0);
        CreateEventActivity form = form(40.43, -3.69);
        AutoCompleteTextView address = form.findViewById(R.id.new_event_street_address_value);
        address.setText("12 Main St, Springfield");
        // Resetting the toasts means the toast read below can only come from this submit.
        ShadowToast.reset();
        form.findViewById(R.id.submitNewEventButton).performClick();
        assertEquals(form.getString(R.string.enter_address), ShadowToast.getTextOfLatestToast());
        // Four comma-separated parts pass even with no zip, whereas "12 Main St, Springfield",
        // with two parts, was rejected.
        address.setText("12 Main St, Springfield,IL, USA");
        form.findViewById(R.id.submitNewEventButton).performClick();
        waitFor(form::isFinishing);
        Map<String, Object> e = ServiceServer.events().get(0);
        assertEquals("IL", e.get("state"));
        // With no zip typed, the stored zip is 54000.
        assertEquals("54000", e.get("zip"));
    }

    @Test
    public void fiveUnexpiredEventsHideTheSubmitButton() throws Exception {
        Map<String, Object> me = anonymous();
        // Events made through the service rather than the form still count once the hub loads.
        for (int i = 0; i < 5; i++) create(me, "Theft", 40.42, -3.70, 0, System.currentTimeMillis());
        home(0);
        // The hub fills UNEXPIRED_COUNT from the server, so the form is opened only after the
        // count reads 5.
        waitFor(() -> Prefs.getInstance().getInt("UNEXPIRED_COUNT") == 5);
        CreateEventActivity form = form(40.43, -3.69);
        assertEquals(View.GONE, form.findViewById(R.id.submitNewEventButton).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.submitNewEventButton_error).getVisibility());
    }
}
