/*
 * Builds three items for the me tab and checks where each row leads. The items are an Arson event
 * the user made through the map form, a Theft with a bounty of 5 made through the service, and a
 * payment of 3 that the second account releases to the user for that Theft. The tab then shows
 * four rows, and each row is picked by the text one of its views shows.
 */
package com.evriria.app.me;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.ServiceServer;

import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.event.EventsBase;
import com.evriria.app.event.create.CreateEventActivity;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.reward.collect.CollectRewardActivity;
import com.evriria.app.reward.release.ReleaseRewardActivity;
import com.evriria.app.unused.EventData;

import java.util.Map;

import org.junit.Test;

public class MeFragmentTest extends EventsBase {

    /** The row whose view of this id shows this text. */
    private static View row(RecyclerView rv, int id, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Returns the click target, the row's root_view, from the first row whose view with
            // this id shows the text.
            if (((TextView) rv.getChildAt(i).findViewById(id)).getText().toString().equals(text)) return rv.getChildAt(i).findViewById(R.id.root_view);
        }
        // If no row matches, the test fails with the text it looked for.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void meRowsOpenMyEventACollectAndARelease() throws Exception {
        Map<String, Object> me = ServiceServer.accountUser("REG-TOKEN-1"), other = ServiceServer.accountUser("REG-TOKEN-2");
        signIn("REG-TOKEN-1");
        home(0);
        CreateEventActivity form = form(40.43, -3.69);
        ((Spinner) form.findViewById(R.id.new_event_type_spinner)).setSelection(8);
        form.findViewById(R.id.submitNewEventButton).performClick();
        waitFor(form::isFinishing);
        // The form's event is the only one on the server at this point, so the first event is
        // mine.
        long mine = (Long) ServiceServer.events().get(0).get("id");
        long bounty = create(me, "Theft", 40.421, -3.701, 5, System.currentTimeMillis());
        // The payment names the user as payee, an amount of 3 and the Theft's id.
        call(other, "releaseReward", "{\"payments\":[{\"payeeId\":\"" + me.get("userId") + "\",\"paymentAmount\":3,\"eventId\":" + bounty + "}]}");

        HomeActivity home = home(3);
        waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MeFragment && f.getView() != null));
        RecyclerView rows = home.findViewById(R.id.me_recycler_view);
        // All four rows are awaited before any row is searched, because rows that are not yet
        // bound cannot be found.
        waitFor(() -> rows.getChildCount() == 4);
        row(rows, R.id.card_me_middle_details_line_1, "Arson").performClick();
        assertEquals(mine, started(EventDetailActivity.class).<EventData>getParcelableExtra("event").getId());
        row(rows, R.id.card_me_right_details_line_1, "Collect:").performClick();
        // The collect screen is given the 3 that was released, not the bounty of 5.
        assertEquals(3, started(CollectRewardActivity.class).<MeData>getParcelableExtra("meData").getTotalBounty());
        row(rows, R.id.card_me_right_details_line_1, "Unpaid:").performClick();
        Intent release = started(ReleaseRewardActivity.class);
        // The unpaid row leads to releasing the Theft's bounty, passed by its event id.
        assertEquals(bounty, release.getLongExtra("eventId", 0));
        assertEquals("Bounty", release.<MeData>getParcelableExtra("meData").getItemType());
    }
}
