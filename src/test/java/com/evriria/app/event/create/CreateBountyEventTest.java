/*
 * Drives a paid event from the form through the bounty checkout screen: a registered user with a
 * 500,000-unit wallet enters a bounty of 2, loads the payment key and checks out. One test checks
 * the wallet debit, the ledger's last transaction and the event stored on the server. The other
 * stops the server for the first checkout and checks that retrying leaves exactly one event.
 */
package com.evriria.app.event.create;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evriria.R;
import com.evriria.app.event.EventViewModel;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.wallet.WalletAppTest;

import backend.ServiceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.koin.androidx.viewmodel.compat.ViewModelCompat;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CreateBountyEventTest extends WalletAppTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A registered user with 5 mBTC in a synced wallet fills in an event with a 2 mBTC bounty at a map position. */
    private CreateBountyEventActivity checkout() {
        signIn("REG-TOKEN-1");
        syncedWallet(500_000L);
        // Starting the hub first sets HomeActivity's static user fields, which HomeActivityTest
        // shows it fills.
        Robolectric.buildActivity(HomeActivity.class).setup();
        CreateEventActivity form = Robolectric.buildActivity(CreateEventActivity.class,
                new Intent(app, CreateEventActivity.class).putExtra("lat", 40.0).putExtra("lng", -74.0)).setup().get();
        EventViewModel vm = ViewModelCompat.getViewModel(form, EventViewModel.class);
        // The dollar field needs both the geocoded address and a loaded exchange rate, so the wait
        // covers both.
        waitFor(() -> !text(form, R.id.new_event_street_address_value).isEmpty() && vm.btcToUSD > 0);
        ((EditText) form.findViewById(R.id.new_event_bitcoin_value)).setText("2");
        // At the rate used in these tests, an entry of 2 shows as $80.00, which is $40 each.
        assertEquals("$80.00", text(form, R.id.new_event_dollars_value));
        form.findViewById(R.id.submitNewEventButton).performClick();
        CreateBountyEventActivity pay = next(CreateBountyEventActivity.class);
        assertEquals("2", text(pay, R.id.bitcoin_amount_value));
        // The wallet's 500,000 units show as 5.00, so 100,000 units make one displayed unit.
        assertEquals("5.00", text(pay, R.id.wallet_balance_value));
        pay.findViewById(R.id.bitcoinLoadPublicKey).performClick();
        // The checkout button is only checked as visible after the public key has been loaded.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.bitcoinCheckoutButton).getVisibility());
        return pay;
    }

    @Test
    public void bountyIsPaidFromTheWalletAndTheEventCreated() throws Exception {
        CreateBountyEventActivity pay = checkout();
        pay.findViewById(R.id.bitcoinCheckoutButton).performClick();
        waitFor(pay::isFinishing);
        // 500,000 minus the 2-unit bounty of 200,000 leaves 300,000.
        assertEquals(300_000L, balance());
        List<String> ledger = Files.readAllLines(new File(app.getFilesDir(), "bitcoin-ledger/EvririaWallet.txt").toPath());
        Map<String, Object> event = ServiceServer.events().get(0);
        assertEquals(2L, event.get("totalBounty"));
        // The first space-separated field of the ledger's last line is the transaction id the
        // event was sent with.
        assertEquals(ledger.get(ledger.size() - 1).split(" ")[0], event.get("transactionId"));
        assertEquals(text(pay, R.id.bitcoin_payment_public_key_value), event.get("userPublicKey"));
    }

    @Test
    public void checkoutRetriedAfterAFailedCreationCreatesTheEventOnce() throws Exception {
        CreateBountyEventActivity pay = checkout();
        ServiceServer.stop();
        pay.findViewById(R.id.bitcoinCheckoutButton).performClick();
        waitFor(() -> ShadowToast.showedToast(pay.getString(R.string.event_not_created)));
        ServiceServer.start();
        pay.findViewById(R.id.bitcoinCheckoutButton).performClick();
        waitFor(pay::isFinishing);
        // A real pause, because work that is not on the main looper does not move along with its
        // fake clock.
        Thread.sleep(500); // time for any further creation to reach the server
        waitFor(() -> true);
        assertEquals(1, ServiceServer.events().size());
        // 500,000 − 2 × 200,000 = 100,000: each of the two checkout clicks took the bounty from
        // the wallet, while the server holds one event.
        assertEquals(100_000L, balance());
    }
}
