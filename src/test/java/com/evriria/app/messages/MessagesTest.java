/*
 * Robolectric tests of the hub's Messages tab and the private chat screen, run against the
 * in-process ServiceServer. The device signs in as one account, and the tests use the other two to
 * send requests and messages through the service the way their own apps would. hub() or turn()
 * builds the screen and sets the shared tab and rv fields, and load() then releases the list.
 * row(), bubbles() and shows() read what is on screen, and pushArrives() hands the service's
 * latest push to the app. signIn() must run first, because chat(), say() and pushArrives() all
 * read the device's user id held in a.
 */
package com.evriria.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evriria.AppTest;
import com.evriria.ObserverUtils;
import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.messages.chat.ChatAdapter;
import com.evriria.app.messages.chat.PrivateChatActivity;
import com.evriria.shared.tor.TorStatus;
import com.evriria.shared.utils.AlertUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import backend.ServiceServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.koin.androidx.viewmodel.compat.ViewModelCompat;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTest {
    /**
     * Used for string resources, for building intents and for reading the activities that were
     * started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * a is the device user's id, set by signIn(); b and c are the other two accounts as the
     * service stores them, and id() reads their "userId".
     */
    private String a;
    private Map<String, Object> b, c;
    /**
     * hub is set by hub() and recreated in place by turn(); tab and rv must be looked up again
     * after each rebuild, because the old fragment and its views are gone.
     */
    private ActivityController<HomeActivity> hub;
    private TabMessageFragment tab;
    private RecyclerView rv;

    /** Another user's call to the service (as its app would make it). */
    private static String as(Map<String, Object> u, String path) throws Exception {
        // Delegates to AppTest's call with null as its third argument; the reply text is what
        // tests later parse as JSON.
        return call(u, path, null);
    }

    /** The device signs in as the first account; the other two write to it. */
    private void signIn() {
        // Only the first account becomes the device's session; the other two exist here as
        // server-side maps, so their actions go through as().
        a = signIn("REG-TOKEN-1").getUserId();
        b = ServiceServer.accountUser("REG-TOKEN-2");
        c = ServiceServer.accountUser("ADMIN-TOKEN-1");
    }

    private static String id(Map<String, Object> u) { return (String) u.get("userId"); }

    private void chat(Map<String, Object> from) throws Exception {
        // Opening a chat takes two calls: the sender requests one with a, then a accepts it by
        // acting as its own server user with requestAction=ACCEPT and the sender's id.
        as(from, "requestForPrivateMessages?receiverId=" + a);
        as(ServiceServer.user(a), "requestActionForPrivateMessages?requestAction=ACCEPT&receiverId=" + id(from));
    }

    private void say(Map<String, Object> from, String text) throws Exception {
        // The text goes into the query string unescaped, so callers pass single words with no
        // spaces or '&'.
        as(from, "insertPrivateMessageUpdated?eventId=0&parentMessageId=0&messageContent=" + text + "&replyToUserId=" + a);
    }

    /** The hub on the Messages tab. */
    private HomeActivity hub(String senderId) {
        // Tab index 2 is the Messages tab; a non-null SENDER_ID makes the hub open that sender's
        // chat by itself, as a notification would.
        Intent i = new Intent(app, HomeActivity.class).putExtra("HOME_TAB_INDEX", 2).putExtra("SENDER_ID", senderId);
        // The controller is kept in hub so turn() can recreate this same activity.
        HomeActivity home = (hub = Robolectric.buildActivity(HomeActivity.class, i).setup()).get();
        // The tab is found by its type among the activity's fragments; get() throws
        // NoSuchElementException if it is not attached.
        tab = (TabMessageFragment) home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TabMessageFragment).findFirst().get();
        rv = tab.requireView().findViewById(R.id.chat_threads_recycler_view);
        return home;
    }

    /** The hub rebuilt with its view models, as on turning the phone; tab and rv are the new ones. */
    private void turn() {
        // Recreation destroys the fragment and its views, so both references are refreshed from
        // the new activity.
        hub.recreate();
        tab = (TabMessageFragment) hub.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TabMessageFragment).findFirst().get();
        rv = tab.requireView().findViewById(R.id.chat_threads_recycler_view);
    }

    /** "Continue without privacy" lets the tab load its list, of this many rows (the first ones shown). */
    private void load(int rows) {
        // torObserver is shared state: posting DISABLED_BY_USER is the signal the tab waits for
        // before it fetches its list.
        ObserverUtils.torObserver.post(TorStatus.DISABLED_BY_USER);
        // The row count must match exactly, so each test passes the number of chats plus requests
        // it set up.
        waitFor(() -> tab.requireView().findViewById(R.id.loading_view).getVisibility() == View.GONE && rv.getAdapter().getItemCount() == rows);
    }

    /** Types the id into a new start-chat sheet (another than the one given) and taps start. */
    private View startChat(String id, View previous) {
        // Each tap opens a fresh BottomSheetDialog, and getLatestDialog may still return the old
        // one. Waiting for a start button other than previous ensures the text lands in the new
        // sheet.
        tab.requireView().findViewById(R.id.fab_start_conversation).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_chat) != previous);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(id);
        View start = ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_chat);
        // The pressed button is returned so the next startChat call can pass it as previous.
        start.performClick();
        return start;
    }

    /** The chat screen the tab opened, once its progress dialog is gone and its profile fetch has set HIDE_PARAM back. */
    private PrivateChatActivity opened() {
        // Both an activity start and credentialsSent() must be seen before the check that the
        // "progress" fragment has been removed.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && credentialsSent());
        assertEquals(null, tab.getChildFragmentManager().findFragmentByTag("progress"));
        return laidOut(next(PrivateChatActivity.class));
    }

    /** A chat screen once its messages are fetched and laid out, so none of its work runs into the next test. */
    private static PrivateChatActivity laidOut(PrivateChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        // Loading being gone is not enough on its own: the child count must also equal the adapter
        // count, so every message has been bound before the test goes on.
        waitFor(() -> chat.findViewById(R.id.ll_loading).getVisibility() == View.GONE && list.getChildCount() == list.getAdapter().getItemCount());
        return chat;
    }

    private View row(String title) {
        // A one-element array lets the lambda store the match, since lambdas can only capture
        // effectively final locals. Only attached children are scanned, so a row that is not laid
        // out is never found.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) if (title.equals(text(rv.getChildAt(i), R.id.username_text))) found[0] = rv.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals s. It lets the
     * test find a message wherever the activity's window shows it.
     */
    private static boolean shows(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    /** The service's last push to the signed-in user, as the push stream hands it to the app. */
    private void pushArrives() throws Exception {
        // The pushes are copied first so removeIf only filters the copy. Only those addressed to a
        // are kept, and the last of them is handed on; get() throws if a has none.
        List<Map<String, Object>> p = new ArrayList<>(ServiceServer.pushes());
        p.removeIf(x -> !a.equals(x.get("to")));
        AlertUtil.INSTANCE.handlePush(new JSONObject(p.get(p.size() - 1)), app);
    }

    private static List<String> bubbles(RecyclerView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Each bubble is tagged "me:" when its holder is a MeMessageViewHolder and "peer:"
            // otherwise, in on-screen order.
            l.add((list.getChildViewHolder(v) instanceof ChatAdapter.MeMessageViewHolder ? "me:" : "peer:") + text(v, R.id.tv_message));
        }
        return l;
    }

    @Test
    public void listShowsChatsAndRequestsFollowsPushesAndOpensAChat() throws Exception {
        // c has an accepted chat with one message and b only a request, so load(2) expects one
        // chat row and one request row.
        signIn();
        chat(c);
        say(c, "Hello");
        as(b, "requestForPrivateMessages?receiverId=" + a);
        hub(null);
        load(2);
        assertEquals("Hello", text(row("Admin One"), R.id.discussion_text));
        View request = row("Registered Two");
        assertEquals(app.getString(R.string.wants_to_chat_with_you), text(request, R.id.discussion_text));
        assertEquals(View.VISIBLE, request.findViewById(R.id.btn_accept_request).getVisibility());

        // The service call only stores the message; the row's preview is expected to change to
        // "Again" once pushArrives delivers the push.
        say(c, "Again");
        pushArrives();
        waitFor(() -> text(row("Admin One"), R.id.discussion_text).equals("Again"));

        row("Admin One").findViewById(R.id.chatItem).performClick();
        // Tapping the row opens the chat with c's id as user_handle and c's name as the title.
        PrivateChatActivity chat = laidOut(next(PrivateChatActivity.class));
        assertEquals(id(c), chat.getIntent().getStringExtra("user_handle"));
        assertEquals("Admin One", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void startChatByIdSendsRequestOrOpensTheChat() throws Exception {
        signIn();
        HomeActivity home = hub(null);
        load(0);
        // An empty id only shows the add_id_to_chat toast; the sheet's button is kept as previous
        // for the next attempt.
        View sheet = startChat("", null);
        assertEquals(app.getString(R.string.add_id_to_chat), ShadowToast.getTextOfLatestToast());

        // b has no request pending, so starting a chat sends one. The list gains one pending row
        // with no accept button, and the service stores the chat as "pending".
        sheet = startChat(id(b), sheet);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertTrue(shows(home.getWindow().getDecorView(), app.getString(R.string.request_sent_to, id(b))));
        assertEquals(app.getString(R.string.request_pending), text(row("Registered Two"), R.id.discussion_text));
        assertEquals(View.GONE, row("Registered Two").findViewById(R.id.btn_accept_request).getVisibility());
        assertEquals("pending", ServiceServer.chats().get(0).get("state"));

        // c has already asked to chat, so starting a chat with c accepts that request and opens
        // the chat. It is the second chat the service stored, hence index 1.
        as(c, "requestForPrivateMessages?receiverId=" + a);
        startChat(id(c), sheet);
        assertEquals(id(c), opened().getIntent().getStringExtra("user_handle"));
        assertEquals("accepted", ServiceServer.chats().get(1).get("state"));
    }

    @Test
    public void acceptOpensTheChatEachTimeAndDeclineDropsTheRequest() throws Exception {
        signIn();
        chat(c);
        as(b, "requestForPrivateMessages?receiverId=" + a);
        // A fresh user created with no credentials. It has no display name, so its request row is
        // titled with its id (see row(id(dm))).
        JSONObject d = new JSONObject(as(null, "newuser?uniqueDevId=d1"));
        Map<String, Object> dm = Map.of("userId", d.getString("userId"), "securityKey", d.getString("securityKey"));
        as(dm, "requestForPrivateMessages?receiverId=" + a);

        // The sender's chat opens before the list is released, so opened() is checked before
        // load(3).
        hub(id(c)); // opened from a private message notification
        assertEquals(id(c), opened().getIntent().getStringExtra("user_handle"));
        // Three rows: the chat with c plus the requests from b and the new user.
        load(3);

        // Accepting opens that chat, and the service then holds two accepted chats, with c and
        // with b.
        row("Registered Two").findViewById(R.id.btn_accept_request).performClick();
        PrivateChatActivity chat = opened();
        assertEquals(id(b), chat.getIntent().getStringExtra("user_handle"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.img_registered).getVisibility());
        assertEquals(2, ServiceServer.chats().stream().filter(x -> "accepted".equals(x.get("state"))).count());

        // Declining shows req_declined, drops the row and the service's chat, and pushes a
        // "declined your chat request" notice to the requester.
        row(id(dm)).findViewById(R.id.btn_reject_request).performClick();
        waitFor(() -> app.getString(R.string.req_declined).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(2, ServiceServer.chats().size());
        assertTrue(String.valueOf(ServiceServer.pushes().get(ServiceServer.pushes().size() - 1).get("details")).endsWith("declined your chat request"));
    }

    @Test
    public void bothSeeTheirMessagesInOrderAndNewOnesArriveLive() throws Exception {
        signIn();
        chat(b);
        say(b, "Hello");
        hub(null);
        load(1);
        row("Registered Two").findViewById(R.id.chatItem).performClick();
        PrivateChatActivity chat = next(PrivateChatActivity.class);
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        EditText field = chat.findViewById(R.id.et_Message);
        // At first only b's "Hello" is shown.
        waitFor(() -> list.getChildCount() == 1);

        field.setText("Hey");
        chat.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> list.getChildCount() == 2);
        // Sending clears the input field.
        assertEquals("", field.getText().toString());

        // Text typed but not yet sent must survive the incoming push and the list update it
        // triggers.
        field.setText("Fine");
        say(b, "News");
        pushArrives();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(List.of("peer:Hello", "me:Hey", "peer:News"), bubbles(list));
        assertEquals("Fine", field.getText().toString());

        chat.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> list.getChildCount() == 4);
        // The counter is an array so the observer lambda can change it. After the duplicate push,
        // two deliveries of chatFetched are awaited before checking that no bubble was added
        // twice.
        int[] loads = {0};
        ViewModelCompat.getViewModel(chat, PrivateMessageViewModel.class).chatFetched.observe(chat, done -> loads[0]++);
        pushArrives(); // a push whose message is already shown
        waitFor(() -> loads[0] == 2);
        assertEquals(List.of("peer:Hello", "me:Hey", "peer:News", "me:Fine"), bubbles(list));
        List<String> seenByB = new ArrayList<>();
        // The thread as b fetches it. Index 0 is skipped, and the rest must hold both sides'
        // messages in sending order.
        JSONArray thread = new JSONArray(as(b, "getPrivateMessagesThreadForUser?offset=0&receiverId=" + a));
        for (int i = 1; i < thread.length(); i++) seenByB.add(thread.getJSONObject(i).getString("messageContent")); // after the request
        assertEquals(List.of("Hello", "Hey", "News", "Fine"), seenByB);
    }

    @Test
    public void deletingAChatRemovesIt() throws Exception {
        signIn();
        chat(b);
        say(b, "Hello");
        hub(null);
        load(1);
        // Delete asks for confirmation; the positive button confirms it.
        row("Registered Two").findViewById(R.id.deleteLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.chat_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // With no chats left, the tab shows its error box instead of rows, and the service has
        // dropped both the chat and its messages.
        waitFor(() -> tab.requireView().findViewById(R.id.tvErrorBox).getVisibility() == View.VISIBLE);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(ServiceServer.chats().isEmpty() && ServiceServer.privateMessages().isEmpty());
    }

    @Test
    public void theTabOutlivesTurningThePhoneAfterADeclineAndADelete() throws Exception {
        signIn();
        chat(c);
        as(b, "requestForPrivateMessages?receiverId=" + a);
        hub(null);
        load(2);
        // After the decline leaves one row, the rotation rebuilds the tab. Its list must be
        // released again, hence load(1).
        row("Registered Two").findViewById(R.id.btn_reject_request).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        turn();
        load(1);
        row("Admin One").findViewById(R.id.deleteLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.chat_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // After the delete and a second rotation, the new tab must show the empty state and the
        // service must hold no chats.
        turn();
        waitFor(() -> tab.requireView().findViewById(R.id.tvErrorBox).getVisibility() == View.VISIBLE);
        assertTrue(ServiceServer.chats().isEmpty());
    }
}
