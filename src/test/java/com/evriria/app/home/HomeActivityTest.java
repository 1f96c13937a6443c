/*
 * Starts the hub for a registered user after another account has made an event near the device. It
 * checks the static user fields the hub fills, the map's first camera move and its single marker,
 * and that clicking the marker opens that event's detail. It also checks that text sent from the
 * feedback menu dialog reaches the server under the user's id.
 */
package com.evriria.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import backend.ServiceServer;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.unused.EventData;
import com.evriria.shared.data.Prefs;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import host.MapStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends AppTest {

    /** Another user creates an event at this position; returns its id. */
    private static String newEvent(String token, double lat, double lng) throws Exception {
        // Only type, description, position and a one-day expiry are sent. The id is returned as a
        // string because marker titles are compared as strings.
        return String.valueOf(new JSONObject(call(ServiceServer.accountUser(token), "newEvent", null, "eventType", "Arrest", "description", "Seen",
                "latitude", lat, "longitude", lng, "eventExpirationTimestamp", System.currentTimeMillis() + 86_400_000L)).getLong("id"));
    }

    private static EditText editText(View v) {
        // Searches the view tree depth-first for the first EditText and returns null when there is
        // none, which lets the loop move on to the next child.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void mapShowsNearbyEventsAndFeedbackReachesServer() throws Exception {
        ProfileModel me = signIn("REG-TOKEN-1");
        String eventId = newEvent("REG-TOKEN-2", 40.421, -3.701);
        Prefs.getInstance().put("CURRENT_LAT", 40.42);
        Prefs.getInstance().put("CURRENT_LNG", -3.70);
        // Cleared so that the wait below only passes for the map of this hub.
        MapStandIn.last = null;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(me.getUserId(), HomeActivity.userId);
        assertEquals(me.getSecurityKey(), HomeActivity.securityKey);
        assertEquals("user_registered", HomeActivity.userType);
        // userLon comes from the CURRENT_LNG preference set above.
        assertEquals(-3.70, HomeActivity.userLon, 1e-9);
        assertEquals(ContextCompat.getColor(home, R.color.street_view_error_color), HomeActivity.STREET_ERROR_COLOR);
        assertTrue(HomeActivity.isAppAlive);

        // Markers are added after the events load, so the test waits for at least one.
        waitFor(() -> MapStandIn.last != null && !MapStandIn.last.markers().isEmpty());
        assertEquals(new LatLng(40.42, -3.70), MapStandIn.last.cameraMoves.get(0).target);
        List<MarkerOptions> markers = MapStandIn.last.markers();
        // Only the other account's event exists, so exactly one marker is expected, titled with
        // its id.
        assertEquals(1, markers.size());
        assertEquals(eventId, markers.get(0).getTitle());
        assertEquals(new LatLng(40.421, -3.701), markers.get(0).getPosition());
        assertTrue(markers.get(0).isVisible());
        // The click by title must be handled, and the hub then starts the detail screen for that
        // event.
        assertTrue(MapStandIn.last.click(eventId));
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Long.parseLong(eventId), ((EventData) detail.getParcelableExtra("event")).getId());

        shadowOf(home).clickMenuItem(R.id.action_feedback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The feedback dialog's input is found by walking its views, because no view id is used to
        // reach it.
        editText(dialog.getWindow().getDecorView()).setText("More events please");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's feedback list is polled until the message arrives.
        waitFor(() -> !ServiceServer.feedback().isEmpty());
        assertEquals("More events please", ServiceServer.feedback().get(0).get("message"));
        assertEquals(me.getUserId(), ServiceServer.feedback().get(0).get("userId"));
    }
}
