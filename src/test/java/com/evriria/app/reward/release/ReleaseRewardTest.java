/*
 * Checks how an event's creator splits its bounty among the users who replied. Every test starts
 * from an event with a 10 mBTC bounty and replies from the creator and one other user, and reaches
 * the release screen through the Me tab's Unpaid row. Shares are set by driving each row's slider
 * as a drag would, and the backend's payments show what was released. Release needs an event old
 * enough, which the tests reach by backdating it.
 */
package com.evriria.app.reward.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.wallet.WalletAppTest;
import com.evriria.shared.data.Database;

import backend.ServiceServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** A screen tall enough that the replies' list shows them all. */
@Config(qualifiers = "h1200dp")
public class ReleaseRewardTest extends WalletAppTest {

    /**
     * first and second are anonymous repliers. creator is the signed-in registered user who owns
     * the event.
     */
    private ProfileModel creator, first, second;
    private long eventId;

    /** A registered user's event with a 10 mBTC bounty, where its creator and another user replied. */
    @Before
    public void bountyWithReplies() throws Exception {
        first = anonymous();
        second = anonymous();
        creator = signIn("REG-TOKEN-1");
        eventId = event("10");
        reply(creator, eventId, "Thanks all");
        reply(first, eventId, "It went north");
    }

    private ReleaseRewardActivity releaseScreen() {
        meTab();
        ReleaseRewardActivity screen = tapMeRow("Unpaid", ReleaseRewardActivity.class);
        // Two rows, one for each reply made in bountyWithReplies: the creator's and first's.
        waitFor(() -> list(screen).getChildCount() == 2);
        return screen;
    }

    private static RecyclerView list(ReleaseRewardActivity screen) {
        return screen.findViewById(R.id.release_bounty_recycler_view);
    }

    /**
     * Only rows the RecyclerView has laid out are searched, which is why the screen is made tall.
     * A row matches when its username label equals the author's id.
     */
    private static View row(RecyclerView list, ProfileModel author) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (author.getUserId().equals(((TextView) list.getChildAt(i).findViewById(R.id.username_text)).getText().toString()))
                return list.getChildAt(i);
        throw new AssertionError("no row of " + author.getUserId());
    }

    /** Drags the row's slider to this many mBTC. */
    private static void give(View row, int mBtc) {
        // A row of zero height is collapsed and can't take a share, so dragging one is a test
        // error.
        assertTrue(row.getHeight() > 0);
        SeekBar bar = row.findViewById(R.id.bounty_slider);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Start, setProgress, then stop is the sequence a finger drag sends, so listener code tied
        // to tracking start or stop runs too.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(mBtc);
        drag.onStopTrackingTouch(bar);
    }

    /** The release screen a day after the event, with a second replier's message come in while it is open. */
    private ReleaseRewardActivity releaseScreenOfThreeReplies() {
        // Backdates the event by two DAYs. After second replies while the screen is open, the
        // EventBus post lets the screen pick the reply up, and three rows must then show.
        ServiceServer.backdate(eventId, 2 * DAY);
        ReleaseRewardActivity screen = releaseScreen();
        reply(second, eventId, "Near the station");
        EventBus.getDefault().post(new BaseActivity.PublicMessageEvent(true));
        waitFor(() -> list(screen).getChildCount() == 3);
        return screen;
    }

    @Test
    public void creatorReleasesTheBountyBetweenTwoRepliers() {
        ReleaseRewardActivity screen = releaseScreenOfThreeReplies();
        RecyclerView list = list(screen);
        // The creator's own reply is listed but collapsed to zero height.
        assertEquals(0, row(list, creator).getHeight());
        give(row(list, first), 6);
        give(row(list, second), 4);
        // Remaining: 10 − 6 − 4 = 0, and the release button is enabled.
        assertEquals("0", ((TextView) screen.findViewById(R.id.release_bounty_amount)).getText().toString());
        assertTrue(screen.findViewById(R.id.release_bounty_button).isClickable());

        screen.findViewById(R.id.release_bounty_button).performClick();
        waitFor(screen::isFinishing);
        List<Map<String, Object>> paid = ServiceServer.payments();
        assertEquals(2, paid.size());
        for (Map<String, Object> p : paid) {
            // One payment for each replier, 6 to first and 4 to second, both still uncollected.
            assertEquals(p.get("payeeId").equals(first.getUserId()) ? 6L : 4L, p.get("paymentAmount"));
            assertEquals(false, p.get("collected"));
        }
        assertEquals(true, ServiceServer.event(eventId).get("bountyPaid"));
        assertTrue(Database.allMeItems.values().stream().anyMatch(m -> m.getItemType().equals("Bounty") && m.getMeRightDetailsLine1().equals("Paid")));
    }

    @Test
    public void aTouchWithoutADragGivesNothingAndARedrawnRowKeepsItsShare() {
        ReleaseRewardActivity screen = releaseScreenOfThreeReplies();
        RecyclerView list = list(screen);
        give(row(list, first), 6);
        // A touch without a drag leaves second at 0.
        give(row(list, second), 0);
        list.getAdapter().notifyDataSetChanged(); // the rows drawn again, as after a scroll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the rebind, first's slider still shows 6.
        assertEquals(6, ((SeekBar) row(list, first).findViewById(R.id.bounty_slider)).getProgress());
        give(row(list, first), 8);
        // Raising first to 8 leaves 10 − 8 − 0 = 2 unassigned.
        assertEquals("2", ((TextView) screen.findViewById(R.id.release_bounty_amount)).getText().toString());

        screen.findViewById(R.id.release_bounty_button).performClick();
        waitFor(screen::isFinishing);
        List<Map<String, Object>> paid = ServiceServer.payments();
        // Only first is paid: second's zero share makes no payment, and the 2 left over isn't paid
        // out.
        assertEquals(1, paid.size());
        assertEquals(first.getUserId(), paid.get(0).get("payeeId"));
        assertEquals(8L, paid.get(0).get("paymentAmount"));
    }

    @Test
    public void bountyCannotBeReleasedWithinADayOfItsEvent() {
        // Without backdating the event is new, so the release button isn't clickable.
        assertFalse(releaseScreen().findViewById(R.id.release_bounty_button).isClickable());
    }
}
