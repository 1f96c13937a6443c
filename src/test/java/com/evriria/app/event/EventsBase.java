/*
 * Base for event tests that gives each test a known starting state: static flags and event caches
 * are cleared, Tor is reported as disabled, and the device is placed at 40.42,-3.70. Its helpers
 * build the steps the tests chain together. anonymous signs in a fresh user, create adds events
 * through the service as any user, and home starts the hub on a tab. form long-presses the hub's
 * map and returns the event form that opens, started pops the next queued screen, and pull and
 * tick drive list refreshes on the paused main looper. form depends on home having run first,
 * because it waits for the map that home's activity registers.
 */
package com.evriria.app.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.ServiceServer;

import com.evriria.AppTest;
import com.evriria.ObserverUtils;
import com.evriria.R;
import com.evriria.app.event.create.CreateEventActivity;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.me.MeFragment;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.trending.placeholder.TrendingPlaceholderFragment;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.tor.TorStatus;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import host.MapStandIn;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Events tests: a tall device at 40.42,-3.70 going on without Tor; what other devices do on the service; the hub's map. */
@Config(qualifiers = "h1600dp")
public abstract class EventsBase extends AppTest {

    /**
     * These static flags and caches can carry over from an earlier test in the same process, so
     * each one is reset before the test starts.
     */
    @Before
    public void freshEventState() {
        HomeActivity.eventCreated = false;
        MeFragment.eventCreated = false;
        TrendingPlaceholderFragment.doRefresh = false;
        Database.allListEventsDict.clear();
        Database.allTrendingEventsDict.clear();
        Database.allMapEventsDict.clear();
        Database.allMeItems.clear();
        Database.allMeItemsList.clear();
        // Posting DISABLED_BY_USER lets the app go on without waiting for Tor.
        ObserverUtils.torObserver.post(TorStatus.DISABLED_BY_USER);
        Prefs.getInstance().put("CURRENT_LAT", 40.42);
        Prefs.getInstance().put("CURRENT_LNG", -3.70);
    }

    /** User u creates an event (a bounty > 0 as paid) happening at time when; returns its id. */
    protected static long create(Map<String, Object> u, String type, double lat, double lng, long bounty, long when) throws Exception {
        // Every call sends the same street, city, state and zip, with a transaction id of "tx".
        // The expiry is one day (86,400,000 ms) after now, so events made here stay unexpired for
        // the whole test. The new id is read from the JSON reply.
        return new JSONObject(call(u, "newEvent", null, "eventType", type, "latitude", lat, "longitude", lng, "bountyAmount", bounty,
                "transactionId", "tx", "description", type + " seen", "streetAddress", "1 Main St", "city", "Town", "state", "ST",
                "zip", "10001", "eventTimestamp", when, "eventExpirationTimestamp", System.currentTimeMillis() + 86_400_000L)).getLong("id");
    }

    /** A new anonymous user, signed in on this device. */
    protected static Map<String, Object> anonymous() throws Exception {
        // newuser is called with no signed-in user. Its reply is parsed as a ProfileModel and
        // saved locally, which makes the app treat the user as signed in, while the returned
        // server record is what later calls act as.
        ProfileModel p = new Gson().fromJson(call(null, "newuser", null, "uniqueDevId", "dev", "bountyAppKey", "k"), ProfileModel.class);
        LocalData.User.saveUser(p);
        return ServiceServer.user(p.getUserId());
    }

    protected static HomeActivity home(int tab) {
        // Clearing the last map first means later waits see the map this hub creates, not one left
        // by an earlier activity.
        MapStandIn.last = null;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("HOME_TAB_INDEX", tab);
        // setup takes the activity through create, start and resume, so its views and fragments
        // exist when this returns.
        return Robolectric.buildActivity(HomeActivity.class, i).setup().get();
    }

    /** A long press on the hub's map at this position, and the form it opens once its address is filled in. */
    protected static CreateEventActivity form(double lat, double lng) throws Exception {
        // The listener is found by reflection on its single-LatLng method, because its class is
        // whatever the app registered; setAccessible covers a class that is not public. Each
        // matching method is invoked with the position.
        waitFor(() -> MapStandIn.last != null && MapStandIn.last.listeners.containsKey("setOnMapLongClickListener"));
        Object l = MapStandIn.last.listeners.get("setOnMapLongClickListener");
        for (Method m : l.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == LatLng.class) {
                m.setAccessible(true);
                m.invoke(l, new LatLng(lat, lng));
            }
        }
        // The address is filled in asynchronously after the form opens, so the wait keeps callers
        // from reading an empty field.
        CreateEventActivity form = next(CreateEventActivity.class);
        AutoCompleteTextView address = form.findViewById(R.id.new_event_street_address_value);
        waitFor(() -> address.getText().length() > 0);
        return form;
    }

    /** The next screen the app started, without building it. */
    protected static Intent started(Class<?> type) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so the next call checks the
        // following start.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** A pull on this list's swipe container, and the time it waits before loading. */
    protected static void pull(View root) {
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipeContainer);
        // The private listener is called directly instead of simulating a swipe gesture; the
        // one-second tick then lets the delayed load run.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        tick(1000);
    }

    protected static void tick(long ms) {
        // The main looper is paused in these tests; idleFor advances its clock by ms and runs
        // every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
