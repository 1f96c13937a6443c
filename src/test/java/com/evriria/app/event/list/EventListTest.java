/*
 * Checks the hub's list tab against two server events from two users, both placed near the device.
 * The tests cover sort and filter choices, opening the event named in the start intent, like and
 * report actions reaching the server, toggling a card's description and opening details. They also
 * cover pulling in a new event, a reported card's state not passing to another card, and the list
 * still loading with HIDE_PARAM set. Rows are read from the RecyclerView's laid-out children, so
 * cards are looked up by the type text they show.
 */
package com.evriria.app.event.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.ServiceServer;

import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.event.EventsBase;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.unused.EventData;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class EventListTest extends EventsBase {

    private Map<String, Object> me, other;
    private long mine, theirs;

    /** Mine: a free theft happening now; theirs: an arrest with a kudo of 5, happening in an hour. */
    @Before
    public void twoUsersEvents() throws Exception {
        // Signing in with the first account makes "me" the device's user, while the second account
        // creates the other event.
        signIn("REG-TOKEN-1");
        me = ServiceServer.accountUser("REG-TOKEN-1");
        other = ServiceServer.accountUser("REG-TOKEN-2");
        long now = System.currentTimeMillis();
        // Both events sit within 0.002 degrees of the device position that the base class sets.
        mine = create(me, "Theft", 40.421, -3.701, 0, now);
        theirs = create(other, "Arrest", 40.422, -3.702, 5, now + 3_600_000L);
    }

    private static View tab(HomeActivity home) {
        // The fragment is attached after setup returns, so the test waits for it before reading
        // its view.
        waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EventListFragment));
        return home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EventListFragment)
                .findFirst().get().requireView();
    }

    private static List<String> types(RecyclerView rv) {
        List<String> l = new ArrayList<>();
        // Only laid-out children are read, so the result lists the rows on screen in display
        // order.
        for (int i = 0; i < rv.getChildCount(); i++) l.add(((TextView) rv.getChildAt(i).findViewById(R.id.eventType)).getText().toString());
        return l;
    }

    private static View card(RecyclerView rv, String type) {
        // A type that is not shown gives index -1, for which getChildAt returns null.
        return rv.getChildAt(types(rv).indexOf(type));
    }

    @Test
    public void listShowsServerEventsSortedAndFilteredAndOpensNotifiedEvent() {
        // The id is passed as a string, and the hub opens that event's detail on start, before the
        // list is read.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("EVRIRIA_EVENT_ID", "" + theirs);
        View tab = tab(Robolectric.buildActivity(HomeActivity.class, i).setup().get());
        assertEquals(theirs, started(EventDetailActivity.class).<EventData>getParcelableExtra("event").getId());
        RecyclerView rv = tab.findViewById(R.id.list_recycler_view);
        Spinner sort = tab.findViewById(R.id.list_sort_spinner), filter = tab.findViewById(R.id.list_filter_spinner);
        waitFor(() -> rv.getChildCount() == 2);
        // Sort 2 puts the Theft first and sort 1 puts the Arrest first; each wait holds until the
        // redrawn list matches.
        sort.setSelection(2);
        waitFor(() -> types(rv).equals(List.of("Theft", "Arrest")));
        sort.setSelection(1);
        waitFor(() -> types(rv).equals(List.of("Arrest", "Theft")));
        // Filter 2 keeps only the Theft and filter 1 keeps only the Arrest.
        filter.setSelection(2);
        waitFor(() -> types(rv).equals(List.of("Theft")));
        filter.setSelection(1);
        waitFor(() -> types(rv).equals(List.of("Arrest")));
        filter.setSelection(4);
        // Filter 4 opens a choice dialog instead of filtering at once, and item 22 in that dialog
        // leaves only the Theft.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(22);
        waitFor(() -> types(rv).equals(List.of("Theft")));
    }

    @Test
    public void cardActionsReachTheServerAndALikeSurvivesARefresh() throws Exception {
        View tab = tab(home(0));
        RecyclerView rv = tab.findViewById(R.id.list_recycler_view);
        waitFor(() -> rv.getChildCount() == 2);
        // Both card views are held across the actions below, which works only while they stay
        // bound to the same events.
        View arrest = card(rv, "Arrest"), theft = card(rv, "Theft");
        arrest.findViewById(R.id.img_like).performClick();
        // Success is judged by the server's likes list for theirs containing my user id.
        waitFor(() -> ((List<?>) ServiceServer.event(theirs).get("likes")).contains(me.get("userId")));
        // the like's answer redraws every card; it is in before the report disables one
        waitFor(() -> Database.allListEventsDict.keySet().stream().anyMatch(e -> e.getId() == theirs && e.isFavorite()));
        theft.findViewById(R.id.btnContentModerate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog sends the report, and afterwards that card's report button is
        // disabled.
        waitFor(() -> ((List<?>) ServiceServer.event(mine).get("reports")).contains(me.get("userId")));
        assertFalse(theft.findViewById(R.id.btnContentModerate).isEnabled());
        // The description icon swaps the summary layout for the description layout.
        arrest.findViewById(R.id.see_description_icon).performClick();
        assertEquals(View.VISIBLE, arrest.findViewById(R.id.event_description_layout).getVisibility());
        assertEquals(View.GONE, arrest.findViewById(R.id.event_summary_layout).getVisibility());
        arrest.performClick();
        assertEquals(theirs, started(EventDetailActivity.class).<EventData>getParcelableExtra("event").getId());

        // A third event made after the list has loaded only appears after a pull.
        create(other, "Arson", 40.423, -3.703, 0, System.currentTimeMillis());
        pull(tab);
        waitFor(() -> rv.getChildCount() == 3);
        ((Spinner) tab.findViewById(R.id.list_filter_spinner)).setSelection(3);
        // With filter 3 after the refresh, only the Arrest card, the one liked above, is shown.
        waitFor(() -> types(rv).equals(List.of("Arrest")));
    }

    @Test
    public void aCardReportedOnShowsTheNextEventReportable() {
        View tab = tab(home(0));
        RecyclerView rv = tab.findViewById(R.id.list_recycler_view);
        Spinner sort = tab.findViewById(R.id.list_sort_spinner);
        waitFor(() -> rv.getChildCount() == 2);
        // Under sort 2 the Theft card is first. Under sort 1 the Arrest card takes that slot, so
        // its enabled report button shows that the reported state was not carried over.
        sort.setSelection(2);
        waitFor(() -> types(rv).equals(List.of("Theft", "Arrest")));
        card(rv, "Theft").findViewById(R.id.btnContentModerate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sort.setSelection(1);
        waitFor(() -> types(rv).equals(List.of("Arrest", "Theft")));
        assertTrue(card(rv, "Arrest").findViewById(R.id.btnContentModerate).isEnabled());
    }

    @Test
    public void listComesAfterA401RefreshesTheToken() {
        // The flag is set before the hub starts so that its first requests see it.
        Prefs.getInstance().put("HIDE_PARAM", true);
        RecyclerView rv = tab(home(0)).findViewById(R.id.list_recycler_view);
        waitFor(() -> rv.getChildCount() == 2);
        // the map's refresh and retry end too, before the next test's requests go out
        waitFor(() -> Database.allMapEventsDict.size() == 2 && credentialsSent());
    }
}
