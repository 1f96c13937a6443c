/*
 * Checks two settings. The push switches must reach the user's record on the backend. The search
 * radius must be stored, shown back and used by the next event-list fetch. Each test first creates
 * an anonymous user through onboarding's view model, then opens settings through the hub's menu.
 */
package com.evriria.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.home.HomeRepo;
import com.evriria.app.home.HomeViewModel;
import com.evriria.app.onboard.GetStartedRepo;
import com.evriria.app.onboard.GetStartedViewModel;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.network.BaseRepository;
import com.xw.repo.BubbleSeekBar;

import backend.ServiceServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SettingsTest extends AppTest {

    /** A new anonymous user, as registering makes one. */
    private static void register() {
        Application app = RuntimeEnvironment.getApplication();
        GetStartedViewModel vm = new GetStartedViewModel(new GetStartedRepo(app), app);
        vm.createNewUser();
        waitFor(() -> vm.getUserCreated().getValue() != null);
    }

    /** Settings as the hub's menu opens it (the hub itself does not start here yet: its map needs Play services). */
    private static SettingsActivity settings() {
        Robolectric.buildActivity(HomeActivity.class).get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        return next(SettingsActivity.class);
    }

    private static void afterDelay() {
        // Runs main-thread tasks due within the next second, so work posted with up to that delay
        // has run before the backend is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pushSwitchesReachTheServer() {
        register();
        SettingsActivity s = settings();
        String id = LocalData.User.getUserId();
        SwitchCompat push = s.findViewById(R.id.toggle_push), kudo = s.findViewById(R.id.toggle_push_kudo_actions);
        // Push starts on. The kudo switch is enabled only while push is on, as the toggles below
        // show.
        assertTrue(push.isChecked() && kudo.isEnabled());

        push.performClick();
        waitFor(() -> !LocalData.Alerts.isEnabled());
        afterDelay();
        assertEquals(false, ServiceServer.user(id).get("push"));
        assertEquals(s.getString(R.string.push_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(kudo.isEnabled());

        push.performClick();
        waitFor(LocalData.Alerts::isEnabled);
        afterDelay();
        assertEquals(true, ServiceServer.user(id).get("push"));
        assertTrue(kudo.isEnabled());

        kudo.performClick();
        waitFor(() -> !LocalData.Alerts.isKudoEnabled());
        afterDelay();
        // The kudo switch maps to the backend's pushBounty flag only; pushEvent stays true.
        assertEquals(false, ServiceServer.user(id).get("pushBounty"));
        assertEquals(true, ServiceServer.user(id).get("pushEvent"));
        assertEquals(s.getString(R.string.push_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radiusIsShownStoredAndUsedByTheNextListFetch() {
        register();
        settings().findViewById(R.id.radius_box).performClick();
        RadiusActivity r = next(RadiusActivity.class);
        ((BubbleSeekBar) r.findViewById(R.id.radius_slider)).setProgress(20);
        // The slider was set to 20. The confirm button, btn_start_chat, saves it and closes the
        // screen.
        r.findViewById(R.id.btn_start_chat).performClick();
        assertTrue(r.isFinishing());
        // 10 is only getInt's fallback; the stored RADIUS must be 20.
        assertEquals(20, Prefs.getInstance().getInt("RADIUS", 10));
        assertEquals(r.getString(R.string.radius_changed_to, 20), ShadowToast.getTextOfLatestToast());
        // A new RadiusActivity reads the stored value back into its message.
        TextView body = Robolectric.buildActivity(RadiusActivity.class).setup().get().findViewById(R.id.body);
        assertEquals(r.getString(R.string.set_radius_msg, 20), body.getText().toString());

        // an event 15 km north is within the new radius only
        long t = System.currentTimeMillis();
        Application app = RuntimeEnvironment.getApplication();
        // 0.135° of latitude at about 111 km per degree is about 15 km, beyond 10 but within the
        // 20 set above. The event starts now and ends 86,400,000 ms, one day, later.
        new BaseRepository().getUserApiInterface(app).createEvent(LocalData.User.getUserId(), "Party", "40.135", "-3.0",
                "", "", "", "", "" + t, "far", "0", "", "" + (t + 86_400_000L), "").blockingFirst();
        HomeViewModel vm = new HomeViewModel(new HomeRepo(app), app);
        // The radius comes from the view model, so finding the single event shows that the stored
        // 20 reached the fetch.
        vm.getListEvents(40.0, -3.0, vm.getRadius());
        waitFor(() -> vm.listEventsFetched.getValue() != null);
        assertEquals(1, Database.allListEventsDict.size());
    }
}
