/*
 * Checks that a registered user who was paid a reward can collect it only to an address the screen
 * accepts. REG-TOKEN-2 releases a payment of 3 to REG-TOKEN-1 through the API, and the payee then
 * opens the Collect row of the Me tab. A rejected address leaves the payment uncollected. An
 * accepted one records the address and closes the screen.
 */
package com.evriria.app.reward.collect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.evriria.R;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.reward.release.PaymentRequestWrapper;
import com.evriria.app.unused.PaymentData;
import com.evriria.app.wallet.WalletAppTest;
import com.evriria.shared.data.Database;

import backend.ServiceServer;

import java.util.Map;

import org.junit.Test;

public class CollectRewardTest extends WalletAppTest {

    @Test
    public void paymentIsCollectedToAValidAddressOnly() {
        ProfileModel payee = signIn("REG-TOKEN-1");
        signIn("REG-TOKEN-2");
        PaymentData kudo = new PaymentData();
        kudo.setPayeeId(payee.getUserId());
        kudo.setPaymentAmount(3);
        PaymentRequestWrapper request = new PaymentRequestWrapper();
        request.getPayments().add(kudo);
        api().releaseRewards(request).blockingFirst();
        signIn("REG-TOKEN-1");
        meTab();
        CollectRewardActivity collect = tapMeRow("Collect", CollectRewardActivity.class);

        collect.findViewById(R.id.btn_download_bitpay).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.bitpay.wallet", shadowOf(app).getNextStartedActivity().getDataString());

        EditText address = collect.findViewById(R.id.bitcoin_receive_address);
        address.setText("not-an-address");
        collect.findViewById(R.id.submitBitcoinAddressForPayment).performClick();
        // A rejected address shows the invalid label, and the backend's only payment stays
        // uncollected.
        waitFor(() -> collect.findViewById(R.id.invalid_bitcoin_address_collect_label).getVisibility() == View.VISIBLE);
        assertEquals(false, ServiceServer.payments().get(0).get("collected"));

        address.setText("1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        collect.findViewById(R.id.submitBitcoinAddressForPayment).performClick();
        waitFor(collect::isFinishing);
        Map<String, Object> paid = ServiceServer.payments().get(0);
        assertEquals(true, paid.get("collected"));
        assertEquals("1BoatSLRHtKNngkdXEeobR76b53LETtpyT", paid.get("address"));
        // paymentId comes back as some Number and is widened to long for the allMeItems lookup.
        // Its row must now read Collected.
        assertEquals("Collected", Database.allMeItems.get(((Number) paid.get("paymentId")).longValue()).getMeRightDetailsLine1());
    }
}
