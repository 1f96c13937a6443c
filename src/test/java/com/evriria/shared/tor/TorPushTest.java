/*
 * Robolectric tests of the path from Tor start-up to push notifications. connect() signs in a
 * registered user from ServiceServer and starts Tor from ConfigActivity. It then creates
 * TorProxyService and SSEService from the intents the app started, and waits until ServiceServer
 * counts one open stream for that user. The first test checks the progress bar, the SOCKS port and
 * the proxied API host, and that a Tor status post reaches EventBus subscribers. The second pushes
 * each topic and checks the notification title, the tap intent's tab and id extras, and the sticky
 * event posted.
 */
package com.evriria.shared.tor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.evriria.AppTest;
import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.ObserverUtils;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.onboard.ConfigActivity;
import com.evriria.app.onboard.GetStartedActivity;
import com.evriria.app.onboard.SplashActivity;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.location.LocUtils;
import com.google.gson.Gson;

import backend.ServiceServer;
import host.SocksProxy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TorPushTest extends AppTest {
    /**
     * Every service built in connect() is kept here so the After step can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Application app;
    private NotificationManager nm;
    private ActivityController<ConfigActivity> config;

    @After
    public void stopServices() {
        // config stays null when a test failed before connect() built the activity.
        if (config != null) config.pause().stop().destroy();
        services.forEach(ServiceController::destroy);
        LocUtils.setRequestLocationUpdates(false);
    }

    /** A registered user waits on the config screen while Tor starts; Tor on, the push stream opens through its SOCKS port. */
    private String connect() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // Cleared so targets holds only the hosts this test's connections went through, which the
        // first test checks.
        SocksProxy.targets.clear();
        // The server's account is round-tripped through Gson JSON to turn it into the app's
        // ProfileModel type.
        ProfileModel user = new Gson().fromJson(new Gson().toJson(ServiceServer.accountUser("REG-TOKEN-1")), ProfileModel.class);
        LocalData.User.saveUser(user);
        config = Robolectric.buildActivity(ConfigActivity.class).setup();
        config.get().startTorService();
        ShadowApplication shadow = shadowOf(app);
        // Robolectric only records started services. The test builds TorProxyService from the
        // intent startTorService() issued and runs onStartCommand with flags 0 and start id 1.
        services.add(Robolectric.buildService(TorProxyService.class, shadow.getNextStartedService()).create().startCommand(0, 1));
        waitFor(() -> ObserverUtils.torObserver.getTorStatus() == TorStatus.CONNECTED);
        Intent sse = shadow.getNextStartedService();
        // The next started service after Tor connects must be the SSE stream; anything started in
        // between fails here.
        assertEquals(SSEService.class.getName(), sse.getComponent().getClassName());
        services.add(Robolectric.buildService(SSEService.class, sse).create().startCommand(0, 1));
        // One stream counted for this user on the server shows SSEService got through; the id is
        // returned for the push calls.
        waitFor(() -> ServiceServer.streams(user.getUserId()) == 1);
        return user.getUserId();
    }

    @Test
    public void torOnReachesTheWaitingScreenAndCarriesThePushStream() {
        connect();
        // Runs main-looper tasks scheduled within the next second, so later progress updates land
        // before the bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, config.get().<ProgressBar>findViewById(R.id.pr_progressBar).getProgress());
        assertEquals(SocksProxy.start(), TorConstants.TOR_SOCK_PORT);
        // An api.example:443 entry shows the app's API traffic went through the SOCKS proxy,
        // recorded as host:port.
        assertTrue(SocksProxy.targets.contains("api.example:443"));
        next(HomeActivity.class);
        Screen screen = new Screen();
        // The assert right after unregistering needs DISCONNECTED to reach EventBus subscribers
        // during post() itself, exactly once and alone.
        EventBus.getDefault().register(screen);
        ObserverUtils.torObserver.post(TorStatus.DISCONNECTED);
        EventBus.getDefault().unregister(screen);
        assertEquals(List.of(TorStatus.DISCONNECTED), screen.seen);
    }

    public static class Screen {
        final List<TorStatus> seen = new ArrayList<>();

        @Subscribe
        public void onTor(TorStatus status) {
            seen.add(status);
        }
    }

    @Test
    public void eachPushKindShowsItsNotificationAndTapOpensItsTab() {
        String userId = connect();
        // topic, details, id, title, text, tab, extra that carries the id, sticky event
        Object[][] kinds = {
                {"private_message", "Hi there", "SENDER1", "SENDER1", "Hi there", 2, "SENDER_ID", BaseActivity.MessageEvent.class},
                {"private_message_request", "Two wants to chat with you.", "SENDER2", "Chat Request",
                        "Two wants to chat with you. Go to Messages to accept invite", 2, null, BaseActivity.MessageEvent.class},
                {"discussion_message", "A reply", "7", "New Public Message", "A reply", 0, "EVRIRIA_EVENT_ID", BaseActivity.PublicMessageEvent.class},
                {"event", "New event near you", "8", "Nearby Event", "New event near you", 1, null, BaseActivity.PushMeEvent.class},
                {"admin_notification", "An event was reported", "8", "Moderation Required", "An event was reported", 0, null, BaseActivity.PushMeEvent.class},
                {"payment_collect", "0.5", "9", "You have a kudo to collect!", "0.5 mBTC", 3, null, BaseActivity.PushMeEvent.class},
                {"ban_event", "Your event was banned", "8", "Event Banned", "Your event was banned", 3, null, BaseActivity.PushMeEvent.class},
        };
        // For each row, the test pushes the topic with its details and id. It waits until
        // notification 1 shows the expected text and the row's sticky event exists, then checks
        // the title, the tap target and the extras.
        for (Object[] k : kinds) {
            // Cleared per row so the wait sees this push's sticky event, not one left by an
            // earlier row.
            EventBus.getDefault().removeAllStickyEvents();
            ServiceServer.push(userId, (String) k[0], (String) k[1], (String) k[2]);
            waitFor(() -> shown(k[4]) && (k[7] == null || EventBus.getDefault().getStickyEvent((Class<?>) k[7]) != null));
            // The table expects every kind at notification id 1, so each push replaces the one
            // before.
            Notification n = shadowOf(nm).getNotification(1);
            assertEquals(k[3], shadowOf(n).getContentTitle().toString());
            // Every tap goes to SplashActivity; the tab index and ids ride along as extras.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
            // The default of -1 makes a missing extra fail against every expected tab, 0 included.
            assertEquals(k[5], tap.getIntExtra("HOME_TAB_INDEX", -1));
            // Rows that name an extra check that the pushed id comes back under it; for private
            // messages that is the sender.
            if (k[6] != null) assertEquals(k[2], tap.getStringExtra((String) k[6]));
        }
        // the tap of a private message opens the Messages tab
        ServiceServer.push(userId, "private_message", "Hi again", "SENDER1");
        // Waits for a new text, since notification 1 still shows the last table row's.
        waitFor(() -> shown("Hi again"));
        try {
            // Sending the PendingIntent makes Robolectric record the SplashActivity start rather
            // than launch it.
            shadowOf(nm).getNotification(1).contentIntent.send();
        } catch (Exception e) {
            // send() declares PendingIntent.CanceledException; it is rethrown as an AssertionError
            // to fail the test.
            throw new AssertionError(e);
        }
        next(SplashActivity.class);
        // The activity SplashActivity starts in turn must be GetStartedActivity, carrying the tab
        // index and sender id of the tap.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GetStartedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("HOME_TAB_INDEX", -1));
        assertEquals("SENDER1", started.getStringExtra("SENDER_ID"));
    }

    /**
     * True once notification 1 exists and its content text equals the expected value.
     * String.valueOf turns a null text into "null" instead of throwing.
     */
    private boolean shown(Object text) {
        Notification n = shadowOf(nm).getNotification(1);
        return n != null && text.equals(String.valueOf(shadowOf(n).getContentText()));
    }
}
