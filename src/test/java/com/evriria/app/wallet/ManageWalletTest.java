/*
 * Walks through the wallet screen: loading a phrase, the sync the load starts, the balance once
 * synced and deleting the wallet, plus two cases of the sync service alone. Sync runs in
 * BitcoinSyncService, while the screen follows the states kept in LocalData.Wallet. The test polls
 * those states and runs the main looper so the screen catches up.
 */
package com.evriria.app.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.shared.data.LocalData;

import io.horizontalsystems.bitcoincore.BitcoinCore;
import io.horizontalsystems.bitcoinkit.BitcoinKit;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class ManageWalletTest extends WalletAppTest {

    private static String text(ManageWalletActivity w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    private static void load(ManageWalletActivity w, String phrase) {
        ((EditText) w.findViewById(R.id.et_private_key)).setText(phrase);
        w.findViewById(R.id.btn_load_key).performClick();
    }

    @Test
    public void phraseLoadsSyncsShowsBalanceAndWalletIsDeleted() throws InterruptedException {
        signIn("REG-TOKEN-1");
        Robolectric.buildActivity(HomeActivity.class).get().onOptionsItemSelected(new RoboMenuItem(R.id.action_manage_wallet));
        // The menu item only starts an intent. The test checks its target and builds the screen
        // from that same intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageWalletActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<ManageWalletActivity> screen = Robolectric.buildActivity(ManageWalletActivity.class, opened).setup();
        ManageWalletActivity w = screen.get();

        load(w, "these words are not a wallet phrase");
        assertEquals(View.VISIBLE, w.findViewById(R.id.tv_key_error).getVisibility());

        load(w, PHRASE);
        assertEquals(w.getString(R.string.key_loaded), text(w, R.id.btn_load_key));
        BitcoinKit.receive(app, "EvririaWallet", 150_000L);
        // The service the load asked for is taken from the application's started services and run
        // by hand. Its 150,000 units show as 1.50 mBTC below.
        Robolectric.buildService(BitcoinSyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the kit reports off the main thread; the screen shows its progress as the main thread runs
        for (int i = 0; i < 500 && LocalData.Wallet.getSyncState() != 3; i++) Thread.sleep(20);
        // Tasks run one at a time, at most 9, so the label is caught at 50% before later tasks
        // replace it.
        for (int i = 0; i < 9 && !text(w, R.id.wallet_syncing_label).endsWith(" 50%"); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(w.getString(R.string.wallet_is_syncing_wait) + " 50%", text(w, R.id.wallet_syncing_label));

        waitFor(() -> LocalData.Wallet.getLocalSyncState() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        w = screen.get();
        assertEquals(View.VISIBLE, w.findViewById(R.id.key_added_layout).getVisibility());
        assertEquals("1.50", text(w, R.id.tv_balance_value));

        // Deleting changes the button text at once. A second later the phrase entry shows again
        // and the stored sync state is 2.
        w.findViewById(R.id.btn_delete_wallet).performClick();
        assertEquals(w.getString(R.string.key_deleted), text(w, R.id.btn_delete_wallet));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, w.findViewById(R.id.enter_key_layout).getVisibility());
        assertEquals(2, LocalData.Wallet.getSyncState());
    }

    @Test
    public void kitStartedAtLaunchSyncsWhereTheDecimalSeparatorIsAComma() {
        // The JVM-wide default locale becomes Spanish, which writes decimals with a comma, and is
        // restored in finally so later tests keep the old one.
        Locale was = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try {
            syncedWallet(150_000L);
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void syncProgressThatRoundsToAHundredLeavesTheStateToSynced() {
        LocalData.Wallet.saveSeed(PHRASE);
        LocalData.Wallet.saveState(2);
        // Progress 0.999 is 99.9%, which rounds to 100. The saved state 2 must stay as it was.
        Robolectric.buildService(BitcoinSyncService.class).create().get().onKitStateUpdate(new BitcoinCore.KitState.Syncing(0.999));
        assertEquals(2, LocalData.Wallet.getSyncState());
    }
}
