/*
 * Pays an impromptu reward (kudo) to an event's author from a synced wallet, and checks what
 * happens when the wallet is syncing again. The anonymous author's event is opened from its detail
 * screen with the hub running, and the signed-in payer enters an amount in mBTC. The wallet
 * balance and the backend's payment list show the outcome.
 */
package com.evriria.app.reward.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.wallet.WalletAppTest;
import com.evriria.shared.data.LocalData;

import backend.ServiceServer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ImpromptuRewardTest extends WalletAppTest {

    @Test
    public void kudoOfOneAndAHalfMilliBitcoinIsPaid() throws Exception {
        ProfileModel author = anonymous();
        long eventId = event("0");
        ProfileModel me = signIn("REG-TOKEN-1");
        syncedWallet(300_000L);
        ImpromptuRewardActivity kudo = kudoScreen(eventId);
        assertEquals(author.getUserId(), ((TextView) kudo.findViewById(R.id.user_id_value)).getText().toString());
        // The balance reads in mBTC: 300,000 units show as 3.00, so 100,000 units make 1 mBTC.
        // Paying "1.5" takes 150,000 away and must leave exactly 150,000, with nothing else
        // deducted.
        assertEquals("3.00", ((TextView) kudo.findViewById(R.id.wallet_balance_value)).getText().toString());

        pay(kudo, "1.5");
        waitFor(kudo::isFinishing);
        assertEquals(150_000L, balance());
        Map<String, Object> paid = ServiceServer.payments().get(0);
        assertEquals(author.getUserId(), paid.get("payeeId"));
        assertEquals(me.getUserId(), paid.get("payerId"));
        assertEquals("kudo", paid.get("kind"));
    }

    @Test
    public void kudoWhileTheWalletSyncsAgainPaysNothing() throws Exception {
        anonymous();
        long eventId = event("0");
        signIn("REG-TOKEN-1");
        syncedWallet(300_000L);
        ImpromptuRewardActivity kudo = kudoScreen(eventId);
        LocalData.Wallet.saveLocalState(1); // the kit syncing again, as after a launch
        // The sync state set after the screen opened must stop the payment: an error toast shows,
        // the screen stays open, the 300,000 balance is untouched and no payment is recorded.
        pay(kudo, "1.5");
        waitFor(() -> kudo.getString(R.string.bitcoin_transaction_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(kudo.isFinishing());
        assertEquals(300_000L, balance());
        assertTrue(ServiceServer.payments().isEmpty());
    }

    /** The kudo screen, opened from the event's detail with the hub running. */
    private ImpromptuRewardActivity kudoScreen(long eventId) {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The event is fetched through the API by its id, turned into a string, and passed whole
        // as the detail screen's event extra.
        Intent open = new Intent(app, EventDetailActivity.class).putExtra("event", api().getEventById("" + eventId).blockingFirst());
        Robolectric.buildActivity(EventDetailActivity.class, open).setup().get().findViewById(R.id.btnImprmpReward).performClick();
        return next(ImpromptuRewardActivity.class);
    }

    private static void pay(ImpromptuRewardActivity kudo, String mBtc) {
        kudo.findViewById(R.id.bitcoinLoadWallet).performClick();
        ((EditText) kudo.findViewById(R.id.bitcoin_amount_value)).setText(mBtc);
        kudo.findViewById(R.id.bitcoinCheckoutButton).performClick();
    }
}
