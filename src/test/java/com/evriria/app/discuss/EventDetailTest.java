/*
 * Exercises the event detail screen on a discussion that setup builds through the app's api(). An
 * anonymous creator makes an event and writes its first message, a registered user answers and
 * up-votes that first message, and a second registered user reads. Every api() call goes out as
 * the user saved last, so event and post save their author before calling. open builds the screen
 * and waits until loading ends with a given number of cards. The tests then tap views and check
 * both the shown texts and what ServiceServer stored.
 */
package com.evriria.app.discuss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.recyclerview.widget.RecyclerView;

import backend.ServiceServer;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.profile.ProfileActivity;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.reward.release.ImpromptuRewardActivity;
import com.evriria.shared.data.LocalData;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A phone's screen height: the event header alone fills Robolectric's default 470dp. */
@Config(qualifiers = "h800dp")
public class EventDetailTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The anonymous creator and the registered reader; me is the user saved once setup ends.
     */
    private ProfileModel anon, me;
    /**
     * The event under test, and the id of its first message, the one up-voted in setup.
     */
    private long eventId, first;
    private EventDetailActivity a;
    private RecyclerView rv;

    /**
     * Creates an event as anon with no bounty and returns its id. The expiry is the creation time
     * with a digit 0 appended, ten times its value: a time of 1000 gives 10000, so the event is
     * far from expiring.
     */
    private long event() {
        LocalData.User.saveUser(anon);
        String now = "" + System.currentTimeMillis();
        return api().createEvent("", "theft", "40.0", "-74.0", "1 Main St", "Town", "NY", "10001", now, "Stolen bike", "0", "", now + "0", "")
                .blockingFirst().getId();
    }

    /**
     * Posts a top-level message (parentMessageId -1) as by in the current eventId and returns its
     * id.
     */
    private long post(ProfileModel by, String text) {
        LocalData.User.saveUser(by);
        return api().sendMessage("{\"eventId\":" + eventId + ",\"messageContent\":\"" + text + "\",\"parentMessageId\":-1}",
                by.getUserId(), by.getSecurityKey()).blockingFirst().getMessageId();
    }

    /** An anonymous user creates an event and writes in it; a registered user answers and up-votes the first message; another registered user reads. */
    @Before
    public void discussion() throws Exception {
        // createNewUser answers with the new profile as raw JSON, so Gson parses it here.
        anon = new Gson().fromJson(api().createNewUser("dev", "k").blockingFirst().string(), ProfileModel.class);
        eventId = event();
        first = post(anon, "Bike seen at the station");
        post(signIn("REG-TOKEN-2"), "Two men ran off");
        // Runs as REG-TOKEN-2, still saved after its post, and gives the first message its one
        // up-vote.
        api().changeMessageVote("" + first, "0", "1").blockingFirst();
        me = signIn("REG-TOKEN-1");
        // HomeActivity's static userId and userType are set to the reader, in addition to the
        // saved profile.
        HomeActivity.userId = me.getUserId();
        HomeActivity.userType = me.getUserType();
    }

    /**
     * Waits both for the loading layout to go and for the list to draw exactly cards rows. A wrong
     * count never matches and times out after 20 s.
     */
    private void open(Intent i, int cards) {
        a = Robolectric.buildActivity(EventDetailActivity.class, i.setClass(app, EventDetailActivity.class)).setup().get();
        rv = a.findViewById(R.id.discussion_recycler_view);
        waitFor(() -> a.findViewById(R.id.loadingLayout).getVisibility() == View.GONE && rv.getChildCount() == cards);
    }

    private void open() {
        // Passes the whole event fetched by id and expects the two setup messages.
        open(new Intent().putExtra("event", api().getEventById("" + eventId).blockingFirst()), 2);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void toast(String t) {
        waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps an item of the card's menu as the shown popup holds it. */
    private void menu(int card, int item) throws Exception {
        rv.getChildAt(card).findViewById(R.id.img_menu).performClick();
        // Takes the newest window root from WindowManagerGlobal's private view list as the popup
        // just shown, then runs the item on the popup's menu adapter directly.
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        ListView list = find(roots.get(roots.size() - 1));
        ((MenuAdapter) list.getAdapter()).getAdapterMenu().performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first ListView under v; returns null when there is none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * The message ServiceServer stored last, which right after setup is the registered user's
     * answer.
     */
    private Map<String, Object> lastMessage() {
        List<Map<String, Object>> all = ServiceServer.messages();
        return all.get(all.size() - 1);
    }

    @Test
    public void showsTheEventAndItsDiscussionMostUpVotedFirst() {
        open();
        assertEquals(anon.getUserId(), text(a.getWindow().getDecorView(), R.id.tvCreatedByValue));
        // The up-voted first message takes row 0 with a count of 1, and the answer follows in row
        // 1.
        assertEquals("Bike seen at the station", text(rv.getChildAt(0), R.id.discussion_text));
        assertEquals(anon.getUserId(), text(rv.getChildAt(0), R.id.username_text));
        assertEquals("1", text(rv.getChildAt(0), R.id.discussion_upvotes_count));
        assertEquals("Two men ran off", text(rv.getChildAt(1), R.id.discussion_text));
    }

    @Test
    public void opensFromAChatsEventLabelWithItsIdAlone() {
        // Only the id is given, as from a chat's event label. The screen must load the event
        // itself, fill in the creator and stay open.
        open(new Intent().putExtra("eventId", eventId), 2);
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.tvCreatedByValue).equals(anon.getUserId()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void postsAMessageAndRefusesAnEmptyOne() {
        // A fresh event with no messages, read as me, shows no cards and the error text.
        eventId = event();
        LocalData.User.saveUser(me);
        open(new Intent().putExtra("event", api().getEventById("" + eventId).blockingFirst()), 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvError).getVisibility());
        View send = a.findViewById(R.id.btn_send_public_msg);
        // An empty send is refused at once with a toast, with no wait needed.
        send.performClick();
        assertEquals(a.getString(R.string.empty_public_msg_error), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_discussion_message)).setText("On my way");
        send.performClick();
        toast(a.getString(R.string.message_sent));
        waitFor(() -> rv.getChildCount() == 1);
        assertEquals("On my way", text(rv.getChildAt(0), R.id.discussion_text));
        // The service stored the message under the reader and this event.
        assertEquals(me.getUserId(), lastMessage().get("userId"));
        assertEquals(eventId, lastMessage().get("eventId"));
    }

    @Test
    public void replyShowsUnderTheMessageItAnswers() {
        open();
        // A reply to the first message: the dialog's title names its author, and the stored reply
        // carries first as parentMessageId.
        rv.getChildAt(0).findViewById(R.id.reply_icon).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.respond_to, anon.getUserId()), ((TextView) d.findViewById(R.id.title)).getText().toString());
        ((EditText) d.findViewById(R.id.edit_text)).setText("Which way?");
        d.findViewById(R.id.btn_start_chat).performClick();
        // The reply is drawn at position 2, after both messages, with the parent's author name
        // shown on it.
        waitFor(() -> rv.findViewHolderForAdapterPosition(2) != null);
        assertEquals(first, lastMessage().get("parentMessageId"));
        View reply = rv.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Which way?", text(reply, R.id.discussion_text));
        assertEquals(anon.getUserId(), text(reply, R.id.reply_parent_name));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.reply_parent_name).getVisibility());
    }

    @Test
    public void votesOnceAndReportsAMessage() throws Exception {
        open();
        // Row 1 is the answer, which starts at 0. An up-vote makes it 1, a second one is refused
        // with a toast, and the service keeps one vote of 1 by me.
        rv.getChildAt(1).findViewById(R.id.arrow_up_icon).performClick();
        toast(a.getString(R.string.message_up_voted));
        assertEquals("1", text(rv.getChildAt(1), R.id.discussion_upvotes_count));
        rv.getChildAt(1).findViewById(R.id.arrow_up_icon).performClick();
        assertEquals("You have already up-voted this message.", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of(me.getUserId(), 1), lastMessage().get("votes"));
        // A down-vote then replaces that vote: the count shows 0 and the stored vote is -1.
        rv.getChildAt(1).findViewById(R.id.arrow_down_icon).performClick();
        toast(a.getString(R.string.message_down_voted));
        assertEquals("0", text(rv.getChildAt(1), R.id.discussion_upvotes_count));
        assertEquals(Map.of(me.getUserId(), -1), lastMessage().get("votes"));

        // Reporting the first message through its card menu, confirmed in the dialog, adds me to
        // its reports; messages().get(0) is that message because it was stored first.
        menu(0, R.id.menu_report_msg);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        toast(a.getString(R.string.message_reported));
        assertEquals(List.of(me.getUserId()), ServiceServer.messages().get(0).get("reports"));
    }

    @Test
    public void reportsAndLikesTheEvent() {
        open();
        // The report, after the alert's confirm, and the like give no toast to wait on, so the
        // test polls the service until each list holds me alone.
        a.findViewById(R.id.report_event).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.imgLike).performClick();
        waitFor(() -> ServiceServer.event(eventId).get("likes").equals(List.of(me.getUserId())));
        waitFor(() -> ServiceServer.event(eventId).get("reports").equals(List.of(me.getUserId())));
    }

    @Test
    public void tappingAnotherAuthorOpensTheirProfile() {
        open();
        // Tapping another user's name starts ProfileActivity with that user's id under user_id.
        rv.getChildAt(0).findViewById(R.id.username_text).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(anon.getUserId(), i.getStringExtra("user_id"));
    }

    @Test
    public void kudoWaitsForTheWalletToSync() throws Exception {
        open();
        View kudo = a.findViewById(R.id.btnImprmpReward);
        assertEquals(View.VISIBLE, kudo.getVisibility());
        // While the wallet is not synced, the kudo button only shows a wait toast and starts
        // nothing.
        kudo.performClick();
        assertEquals(a.getString(R.string.wallet_not_synced_wait), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the wallet's saved state at 3, the same tap opens ImpromptuRewardActivity with no
        // payee. The card menu's kudo item instead passes the message author as payeeId.
        LocalData.Wallet.saveLocalState(3);
        kudo.performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ImpromptuRewardActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.hasExtra("payeeId"));
        menu(0, R.id.menu_pay_kudo);
        assertEquals(anon.getUserId(), shadowOf(app).getNextStartedActivity().getStringExtra("payeeId"));
    }
}
