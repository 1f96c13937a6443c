/*
 * Robolectric tests of launch and onboarding: Splash leads to GetStarted, then Config, then the
 * hub. Covered are registration with a location permission prompt, one-time-token login after a
 * rejected token, returning users whose launch intent names a tab and an event or sender, the hub
 * starting its Tor service and loading lists, and ConfigActivity's timed progress and Tor dialog.
 * Config's progress moves only when the paused main looper's clock is advanced through idleFor.
 */
package com.evriria.app.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.ServiceServer;

import com.evriria.AppTest;
import com.evriria.ObserverUtils;
import com.evriria.R;
import com.evriria.app.BountyApp;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.messages.TabMessageFragment;
import com.evriria.app.trending.TabTrendingFragment;
import com.evriria.app.unused.EventData;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.tor.TorProxyService;
import com.evriria.shared.tor.TorStatus;
import com.evriria.shared.utils.Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class OnboardingTest extends AppTest {

    private static void idleFor(int seconds) {
        // Advances the main looper's clock and runs every task that falls due in that window;
        // ConfigActivity's progress and its Tor dialog depend on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static GetStartedActivity getStarted() {
        // A user with no session is sent from Splash to GetStarted, which next() returns.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(GetStartedActivity.class);
    }

    @Test
    public void launchShowsGetStartedForNewUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BountyApp);
        GetStartedActivity started = getStarted();
        assertEquals(View.VISIBLE, started.findViewById(R.id.activity_first_time_layout).getVisibility());
    }

    @Test
    public void registerCreatesUserOnServerAndReachesHub() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is denied first, so pressing register shows the location prompt instead of
        // going straight on.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        GetStartedActivity started = getStarted();
        started.findViewById(R.id.btn_register).performClick();
        assertEquals(View.VISIBLE, started.findViewById(R.id.locationLayout).getVisibility());
        started.findViewById(R.id.btnLocationOn).performClick();
        // The requested permissions are granted and the result is delivered by hand. new int[] is
        // all zeros, which equals PackageManager.PERMISSION_GRANTED for each one.
        String[] asked = shadowOf(started).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        started.onRequestPermissionsResult(999, asked, new int[asked.length]);
        // Registration is finished once Util.isNewUser() turns false.
        waitFor(() -> !Util.isNewUser());
        location(48.85, 2.35); // no fix was cached: the app waits for this one
        next(ConfigActivity.class);
        idleFor(27); // Tor does not run here: the warning shows at 30 %
        // Pressing the dialog's positive button and idling one more second lets Config start the
        // hub.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(1);
        next(HomeActivity.class);
        // The server's user must carry the locally stored security key and type "user", and the
        // hub's static fields must hold its id and the fix given above.
        Map<String, Object> user = ServiceServer.user(LocalData.User.getUserId());
        assertEquals(LocalData.User.getUserSecKey(), user.get("securityKey"));
        assertEquals("user", user.get("userType"));
        assertEquals(user.get("userId"), HomeActivity.userId);
        assertEquals(48.85, HomeActivity.userLat, 1e-9);
    }

    private static void submitLogin(GetStartedActivity started, String token, String name, String url) {
        // Idling first lets the login dialog attach; it is taken to be the last fragment shown.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = started.getSupportFragmentManager().getFragments();
        View dialog = ((LoginDialog) shown.get(shown.size() - 1)).requireView();
        ((EditText) dialog.findViewById(R.id.et_token)).setText(token);
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_url)).setText(url);
        dialog.findViewById(R.id.btn_login_submit).performClick();
    }

    @Test
    public void logInWithOneTimeTokenAfterABadOne() {
        location(52.52, 13.40);
        GetStartedActivity started = getStarted();
        started.findViewById(R.id.btn_login).performClick();
        started.findViewById(R.id.btnLocationOn).performClick();
        // The name and url fields are left empty for the rejected attempt.
        submitLogin(started, "NO-SUCH-TOKEN", "", "");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        // A bad token shows the error_invalid_token dialog and leaves the user new; its positive
        // button starts another attempt.
        assertEquals(started.getString(R.string.error_invalid_token), shadowOf(invalid).getTitle());
        assertTrue(Util.isNewUser());
        invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // try again
        submitLogin(started, "REG-TOKEN-1", "Nova", "https://nova.example");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(ConfigActivity.class);
        // The name and url typed with the valid token are stored on that token's server account.
        Map<String, Object> account = ServiceServer.accountUser("REG-TOKEN-1");
        assertEquals(account.get("userId"), LocalData.User.getUserId());
        assertEquals("Nova", account.get("name"));
        assertEquals("https://nova.example", account.get("url"));
    }

    @Test
    public void returningUserWithoutACachedFixReachesTheTabAndEventAPushNames() throws Exception {
        signIn("REG-TOKEN-2");
        // A second account creates an event that expires one day ahead (86,400,000 ms is 24
        // hours); its id comes from the reply's "id".
        String eventId = String.valueOf(new JSONObject(call(ServiceServer.accountUser("REG-TOKEN-1"), "newEvent", null, "eventType", "Arrest",
                "latitude", 40.421, "longitude", -3.701, "eventExpirationTimestamp", System.currentTimeMillis() + 86_400_000L)).getLong("id"));
        // The launch intent carries what a push would: tab 1 and the event's id.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("HOME_TAB_INDEX", 1).putExtra("EVRIRIA_EVENT_ID", eventId);
        Robolectric.buildActivity(SplashActivity.class, push).setup();
        next(GetStartedActivity.class);
        location(40.42, -3.70); // no fix was cached: the app waits for this one
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        HomeActivity home = next(HomeActivity.class);
        // The hub opens on tab 1 with the fix given after launch, then starts EventDetailActivity
        // for the event named in the intent.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_view_pager)).getCurrentItem());
        assertEquals(40.42, HomeActivity.userLat, 1e-9);
        assertEquals(-3.70, HomeActivity.userLon, 1e-9);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(Long.parseLong(eventId), next(EventDetailActivity.class).getIntent().<EventData>getParcelableExtra("event").getId());
    }

    private static <T extends Fragment> T tab(HomeActivity home, Class<T> type) {
        // The fragment is found by class; get() throws NoSuchElementException if none is attached.
        return type.cast(home.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    @Test
    public void returningUsersHubStartsTorAndTrendingAndMessagesLoad() throws Exception {
        // Set-up: one event by another account, one pending request from that account, and one
        // chat with the admin account that the device has accepted. The Messages tab should
        // therefore show two rows, one of them a request.
        Map<String, Object> other = ServiceServer.accountUser("REG-TOKEN-2"), admin = ServiceServer.accountUser("ADMIN-TOKEN-1");
        String me = signIn("REG-TOKEN-1").getUserId();
        call(other, "newEvent", null, "eventType", "Arrest", "latitude", 40.421, "longitude", -3.701,
                "eventExpirationTimestamp", System.currentTimeMillis() + 86_400_000L);
        call(other, "requestForPrivateMessages", null, "receiverId", me);
        call(admin, "requestForPrivateMessages", null, "receiverId", me);
        call(ServiceServer.user(me), "requestActionForPrivateMessages", null, "requestAction", "ACCEPT", "receiverId", admin.get("userId"));
        location(40.42, -3.70);
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(GetStartedActivity.class);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        HomeActivity home = next(HomeActivity.class);
        // The Tor service the hub started is found among the started services and driven through a
        // ServiceController; it is destroyed at the end.
        Intent tor = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> TorProxyService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        ServiceController<TorProxyService> service = Robolectric.buildService(TorProxyService.class, tor).create().startCommand(0, 1);

        TabTrendingFragment trending = tab(home, TabTrendingFragment.class);
        Fragment[] latest = new Fragment[1];
        // The section numbered 1 inside the trending tab is awaited; the array lets the lambda
        // hand it out.
        waitFor(() -> (latest[0] = trending.getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("section_number") == 1).findFirst().orElse(null)) != null);
        RecyclerView events = latest[0].requireView().findViewById(R.id.list_recycler_view);
        RecyclerView threads = tab(home, TabMessageFragment.class).requireView().findViewById(R.id.chat_threads_recycler_view);
        waitFor(() -> events.getChildCount() > 0 && threads.getChildCount() == 2);
        assertEquals("Arrest", ((TextView) events.getChildAt(0).findViewById(R.id.eventType)).getText().toString());
        List<String> rows = new ArrayList<>();
        // Only the first two laid-out rows are read, and one of them must be the request text.
        for (int i = 0; i < 2; i++) rows.add(((TextView) threads.getChildAt(i).findViewById(R.id.discussion_text)).getText().toString());
        assertTrue(rows.contains(home.getString(R.string.wants_to_chat_with_you)));
        service.destroy();
    }

    @Test
    public void configWaitsForTorThenContinuesWithoutPrivacy() {
        signIn("REG-TOKEN-2");
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // While Tor reports CONNECTING, 20 seconds of clock leave the progress bar at 22.
        ObserverUtils.torObserver.post(TorStatus.CONNECTING);
        idleFor(20);
        assertEquals(22, ((ProgressBar) config.findViewById(R.id.pr_progressBar)).getProgress());
        idleFor(7); // at 30 % Tor is still connecting: the Tor dialog
        // btnConnect in the Tor dialog sets the shared status to DISABLED_BY_USER; one more second
        // lets Config start the hub and finish.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnConnect).performClick();
        assertEquals(TorStatus.DISABLED_BY_USER, ObserverUtils.torObserver.getTorStatus());
        idleFor(1);
        next(HomeActivity.class);
        assertTrue(config.isFinishing());
    }
}
