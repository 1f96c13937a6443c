package com.evriria.app.reward.release;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.wallet.WalletAppTest;

import backend.ServiceServer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImpromptuRewardTest extends WalletAppTest {

    @Test
    public void kudoOfOneAndAHalfMilliBitcoinIsPaid() throws Exception {
        ProfileModel author = anonymous();
        long eventId = event("0");
        ProfileModel me = signIn("REG-TOKEN-1");
        syncedWallet(300_000L);
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent open = new Intent(app, EventDetailActivity.class).putExtra("event", api().getEventById("" + eventId).blockingFirst());
        Robolectric.buildActivity(EventDetailActivity.class, open).setup().get().findViewById(R.id.btnImprmpReward).performClick();
        ImpromptuRewardActivity kudo = next(ImpromptuRewardActivity.class);
        assertEquals(author.getUserId(), ((TextView) kudo.findViewById(R.id.user_id_value)).getText().toString());
        assertEquals("3.00", ((TextView) kudo.findViewById(R.id.wallet_balance_value)).getText().toString());

        kudo.findViewById(R.id.bitcoinLoadWallet).performClick();
        ((EditText) kudo.findViewById(R.id.bitcoin_amount_value)).setText("1.5");
        kudo.findViewById(R.id.bitcoinCheckoutButton).performClick();
        waitFor(kudo::isFinishing);
        assertEquals(150_000L, balance());
        Map<String, Object> paid = ServiceServer.payments().get(0);
        assertEquals(author.getUserId(), paid.get("payeeId"));
        assertEquals(me.getUserId(), paid.get("payerId"));
        assertEquals("kudo", paid.get("kind"));
    }
}
