/*
 * Drives the admin screens against the service replacement. The home screen's admin tabs list
 * reported events, expired bounties and reported messages, and the action screen suspends, bans,
 * releases, approves and refunds. Setup makes one reported event with a bounty and one reported
 * message by a registered author, then leaves an admin saved. Each api() call goes out as
 * whichever user was saved last, so tests switch users with login or saveUser. list and pull drive
 * a tab as a user would, and open, click and label drive the action screen, each waiting on the
 * main looper until the app answers.
 */
package com.evriria.app.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.admin.action.AdminActionActivity;
import com.evriria.app.admin.tabs.ReportedEventsForPaymentsFragment;
import com.evriria.app.admin.tabs.ReportedEventsFragment;
import com.evriria.app.admin.tabs.ReportedMessagesFragment;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.shared.data.LocalData;
import com.google.android.material.tabs.TabLayout;

import backend.ServiceServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import retrofit2.HttpException;

public class AdminTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Writer of the reported message and of the setup's event; the action screen is opened for
     * this user's id.
     */
    private ProfileModel author;
    /**
     * Ids of the event and message that setup reports, both made by author.
     */
    private long eventId, messageId;

    /**
     * Logs in with a token of the service's accounts on a device id built from it, so REG-TOKEN-1
     * uses dev-REG-TOKEN-1 and no two tokens share a device. Saving the profile makes later api()
     * calls go out as this user.
     */
    private ProfileModel login(String token) {
        ProfileModel p = api().getUserWithToken(token, "dev-" + token, "k").blockingFirst();
        LocalData.User.saveUser(p);
        return p;
    }

    /**
     * Creates a theft event with a bounty of 5 as the saved user and returns its id. The expiry is
     * offset from now, so an offset of -1000 makes the event already expired one second ago.
     */
    private long event(long expiry) {
        long now = System.currentTimeMillis();
        return api().createEvent("", "theft", "40.0", "-74.0", "1 Main St", "Town", "NY", "10001", "" + now,
                "Stolen bike", "5", "1BoatSLRHtKNngkdXEeobR76b53LETtpyT", "" + (now + expiry), "tx").blockingFirst().getId();
    }

    /** A registered user creates an event with a bounty and writes in its discussion; another reports both; an admin logs in. */
    @Before
    public void reports() {
        author = login("REG-TOKEN-1");
        // One day ahead, so this event stays unexpired. pulledTabsListEveryReportOnce counts it
        // among reported events but not among expired bounties.
        eventId = event(86_400_000L);
        // The author's id and key are passed along with the event id in the message JSON.
        messageId = api().sendMessage("{\"eventId\":" + eventId + ",\"messageContent\":\"Bad words\"}",
                author.getUserId(), author.getSecurityKey()).blockingFirst().getMessageId();
        // The reports below go out as this second registered user, saved by login.
        login("REG-TOKEN-2");
        api().reportEvent("" + eventId).blockingFirst();
        api().reportMessage("" + messageId).blockingFirst();
        // The admin stays saved for every test, so the home screen shows the admin tabs and
        // AdminRepo calls succeed.
        login("ADMIN-TOKEN-1");
    }

    /**
     * Selects the tab, waits for its fragment to attach, then waits for its list to draw at least
     * one row. A tab with no rows times out after 20 s, so this suits only tabs that hold reports.
     */
    private RecyclerView list(HomeActivity home, int tab, Class<? extends Fragment> type) {
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(tab).select();
        waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        RecyclerView rv = home.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .findFirst().get().requireView().findViewById(R.id.list_recycler_view);
        waitFor(() -> rv.getChildCount() > 0);
        return rv;
    }

    @Test
    public void adminTabsListReportsAndOpenTheActionScreen() {
        // An expired event with a bounty. The payments tab is expected to list it, while the
        // reported-events tab still holds just the setup's event: one row each.
        event(-1000);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.home_tabs);
        // An admin sees seven tabs, against four for a registered user in
        // nonAdminSeesNoAdminTabsAndIsRefused; tab 6 is the payments tab.
        assertEquals(7, tabs.getTabCount());
        assertEquals(home.getString(R.string.reported_payments), tabs.getTabAt(6).getText().toString());

        RecyclerView events = list(home, 5, ReportedEventsFragment.class);
        assertEquals(1, events.getAdapter().getItemCount());
        RecyclerView refunds = list(home, 6, ReportedEventsForPaymentsFragment.class);
        assertEquals(1, refunds.getAdapter().getItemCount());
        RecyclerView messages = list(home, 4, ReportedMessagesFragment.class);
        assertEquals("Bad words", ((TextView) messages.getChildAt(0).findViewById(R.id.discussion_text)).getText().toString());
        // Tapping the reported message opens the action screen for the message's author.
        messages.getChildAt(0).findViewById(R.id.chatItem).performClick();
        AdminActionActivity action = next(AdminActionActivity.class);
        assertEquals(author.getUserId(), action.getIntent().getStringExtra("userId"));
    }

    /** A pull as the user makes it: the spinner shows until the tab's answer, or its error, stops it. */
    private static void pull(RecyclerView rv) {
        // The list sits directly in the SwipeRefreshLayout, hence the cast of its parent.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) rv.getParent();
        swipe.setRefreshing(true);
        // setRefreshing does not call the refresh listener, so the private listener is fetched and
        // called as a swipe gesture would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // idleFor moves the looper's clock on by a second, running delayed tasks that fall due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns only once the spinner stops. If neither the answer nor the error path stops it,
        // waitFor fails after 20 s.
        waitFor(() -> !swipe.isRefreshing());
    }

    /** The rows once scrolling to the last one brings no more. */
    private static int scrolledToTheEnd(RecyclerView rv) {
        // Each pass records the count, scrolls to the last row and lets the looper run for a
        // second. The loop ends when a pass adds no rows: a pass that starts at 10 rows and ends
        // at 12 is followed by one that stays at 12.
        for (int n = 0; n != rv.getAdapter().getItemCount(); ) {
            n = rv.getAdapter().getItemCount();
            rv.scrollToPosition(n - 1);
            long until = System.currentTimeMillis() + 1000;
            // This wait is on time alone, so the main looper keeps running while any further rows
            // load.
            waitFor(() -> System.currentTimeMillis() > until);
        }
        return rv.getAdapter().getItemCount();
    }

    /** After a pull each tab pages through its reports once; a pull that fails stops the spinner too. */
    @Test
    public void pulledTabsListEveryReportOnce() throws Exception {
        // Reports are made straight over HTTP with call, which takes each user's map, so the saved
        // admin stays the app's user.
        Map<String, Object> user = ServiceServer.accountUser("REG-TOKEN-1"), reporter = ServiceServer.accountUser("REG-TOKEN-2");
        // 21 expired, reported events, with a reported message for the first 10. Adding the
        // setup's event and message, the tabs must hold 22 events, 21 expired bounties and 11
        // messages.
        for (int i = 0; i < 21; i++) {
            String id = new JSONObject(call(user, "newEvent", null, "eventType", "theft", "latitude", 40.0, "longitude", -74.0, "bountyAmount", 5,
                    "transactionId", "tx", "eventExpirationTimestamp", System.currentTimeMillis() - 1000)).getString("id");
            call(reporter, "reportEvent", null, "eventId", id);
            if (i < 10) call(reporter, "reportMessage", null, "messageId", new JSONObject(call(user, "insertDiscussionMessage", null,
                    "discussionMessage", "{\"eventId\":" + id + ",\"messageContent\":\"Spam\"}")).getString("messageId"));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView events = list(home, 5, ReportedEventsFragment.class);
        // The first row's description is opened before the pull; after the pull the row's address
        // box must still be visible.
        events.getChildAt(0).findViewById(R.id.see_description_icon).performClick();
        pull(events);
        assertEquals(View.VISIBLE, events.getChildAt(0).findViewById(R.id.addressBox).getVisibility());
        assertEquals(22, scrolledToTheEnd(events));
        RecyclerView refunds = list(home, 6, ReportedEventsForPaymentsFragment.class);
        pull(refunds);
        // 21, not 22: the setup's event expires a day later, so it is not an expired bounty.
        assertEquals(21, scrolledToTheEnd(refunds));
        RecyclerView messages = list(home, 4, ReportedMessagesFragment.class);
        pull(messages);
        assertEquals(11, scrolledToTheEnd(messages));

        LocalData.User.saveUser(author); // not an admin: the pulls are refused
        // Each pull is refused for the non-admin; pull returns only if that error also stops the
        // spinner.
        pull(messages);
        pull(events);
        pull(refunds);
    }

    @Test
    public void nonAdminSeesNoAdminTabsAndIsRefused() {
        // A registered user's home screen shows four tabs, and a direct call for reported messages
        // must fail with HTTP 403, surfacing as HttpException.
        login("REG-TOKEN-1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(4, ((TabLayout) home.findViewById(R.id.home_tabs)).getTabCount());
        try {
            api().getReportedMessages(0).blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(403, e.code());
        }
    }

    /**
     * Opens the action screen for a reported item passed as a Parcelable under key, plus the
     * author's id. It then waits until rootLayout becomes visible.
     */
    private AdminActionActivity open(String key, Parcelable item, String userId) {
        Intent intent = new Intent(app, AdminActionActivity.class).putExtra(key, item).putExtra("userId", userId);
        AdminActionActivity a = Robolectric.buildActivity(AdminActionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> a.findViewById(R.id.rootLayout).getVisibility() == View.VISIBLE);
        return a;
    }

    private AdminActionActivity openMessage() {
        // Takes the first reported message from AdminRepo as the saved admin; setup leaves exactly
        // one.
        return open("reportedMessage", new AdminRepo(app).getReportedMessages(0).blockingFirst().get(0), author.getUserId());
    }

    private AdminActionActivity openEvent() {
        return open("reportedEvent", new AdminRepo(app).getReportedEvents(0).blockingFirst().get(0), author.getUserId());
    }

    /**
     * Clearing earlier toasts first keeps a toast from a previous click from satisfying the wait;
     * the click then waits for the toast with this string id.
     */
    private void click(AdminActionActivity a, int button, int toast) {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(() -> a.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String label(AdminActionActivity a, int button) {
        return ((TextView) a.findViewById(button)).getText().toString();
    }

    @Test
    public void suspendBanAndReleaseUser() {
        AdminActionActivity a = openMessage();
        // A one-day suspension turns the ban button into a release button and sets bannedUntil in
        // the future.
        click(a, R.id.btn_suspend_1_day, R.string.user_suspended_1_day);
        assertEquals(a.getString(R.string.release_ban_user), label(a, R.id.btn_ban_user));
        assertTrue((Long) ServiceServer.user(author.getUserId()).get("bannedUntil") > System.currentTimeMillis());
        ProfileModel admin = LocalData.User.getUser();
        // While suspended, the author is refused with 403 even for unexpired events; the admin is
        // saved back so the next clicks go out as admin.
        LocalData.User.saveUser(author);
        try {
            api().fetchUnexpiredEvents().blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(403, e.code());
        }
        LocalData.User.saveUser(admin);
        // On a suspended user the ban button releases, dropping bannedUntil to 0; a second tap
        // then bans for good and sets banned.
        click(a, R.id.btn_ban_user, R.string.user_banned_removed);
        assertEquals(0L, ServiceServer.user(author.getUserId()).get("bannedUntil"));
        click(a, R.id.btn_ban_user, R.string.user_banned);
        assertEquals(true, ServiceServer.user(author.getUserId()).get("banned"));
    }

    private boolean hidden() {
        try {
            // Queries the map around the event's position; hidden is true when the event's title
            // is absent. An IOException from reading the body becomes an AssertionError, so
            // callers need no throws.
            return !api().getMapEvents("40.0", "-74.0", "10").blockingFirst().string().contains("Stolen bike");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void banAndReleaseEvent() {
        AdminActionActivity a = openEvent();
        // The same button toggles. Once banned, its label turns to release and the event leaves
        // the map; tapped again, the event returns.
        click(a, R.id.btn_ban_event_msg, R.string.event_banned);
        assertEquals(a.getString(R.string.release_ban_event), label(a, R.id.btn_ban_event_msg));
        assertTrue(hidden());
        click(a, R.id.btn_ban_event_msg, R.string.event_banned_removed);
        assertEquals(a.getString(R.string.ban_event), label(a, R.id.btn_ban_event_msg));
        assertFalse(hidden());
    }

    @Test
    public void banMessageRemovesItFromTheDiscussion() throws Exception {
        AdminActionActivity a = openMessage();
        click(a, R.id.btn_ban_event_msg, R.string.message_banned);
        assertEquals(a.getString(R.string.release_ban_msg), label(a, R.id.btn_ban_event_msg));
        // The banned message must be absent from the event's public discussion.
        assertFalse(api().fetchPublicMessages("" + eventId).blockingFirst().string().contains("Bad words"));
    }

    @Test
    public void approveClearsTheReport() {
        AdminActionActivity a = openMessage();
        // Approving clears the report, so the reported-messages list comes back empty; the screen
        // confirms with the message_banned_removed toast.
        click(a, R.id.btn_approve, R.string.message_banned_removed);
        assertTrue(new AdminRepo(app).getReportedMessages(0).blockingFirst().isEmpty());
    }

    @Test
    public void manualRefund() {
        AdminActionActivity a = openEvent();
        // The setup's event carries a bounty of 5, so the refund button shows. After the refund it
        // is gone and the service marks the event refunded.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_refund).getVisibility());
        click(a, R.id.btn_refund, R.string.manual_refund_done);
        assertEquals(View.GONE, a.findViewById(R.id.btn_refund).getVisibility());
        assertEquals(true, ServiceServer.event(eventId).get("refunded"));
    }
}
