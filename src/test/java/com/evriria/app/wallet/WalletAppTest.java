package com.evriria.app.wallet;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evriria.AppTest;
import com.evriria.ObserverUtils;
import com.evriria.R;
import com.evriria.app.BountyApp;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.tor.TorStatus;
import com.google.gson.Gson;

import io.horizontalsystems.bitcoinkit.BitcoinKit;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the wallet and reward tests share: the service as the signed-in user, a synced wallet with coins, the hub's Me tab. */
public abstract class WalletAppTest extends AppTest {

    /** A 12-word BIP39 phrase. */
    protected static final String PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    protected static final long DAY = 86_400_000L;
    protected final Application app = RuntimeEnvironment.getApplication();

    /** A new anonymous user, signed in. */
    protected ProfileModel anonymous() throws IOException {
        ProfileModel p = new Gson().fromJson(api().createNewUser("dev", "k").blockingFirst().string(), ProfileModel.class);
        LocalData.User.saveUser(p);
        return p;
    }

    /** An event of the signed-in user with this bounty in mBTC. */
    protected long event(String bounty) {
        long now = System.currentTimeMillis();
        return api().createEvent("", "theft", "40.0", "-74.0", "1 Main St", "Town", "NY", "10001", "" + now, "Lost bike",
                bounty, "", "" + (now + 7 * DAY), "tx").blockingFirst().getId();
    }

    /** This user writes in the event's discussion. */
    protected void reply(ProfileModel as, long eventId, String text) {
        ProfileModel was = LocalData.User.getUser();
        LocalData.User.saveUser(as);
        api().sendMessage("{\"eventId\":" + eventId + ",\"messageContent\":\"" + text + "\"}", as.getUserId(), as.getSecurityKey()).blockingFirst();
        LocalData.User.saveUser(was);
    }

    /** A wallet loaded and synced before, holding these satoshis, started as the app starts it at launch. */
    protected void syncedWallet(long satoshis) {
        BitcoinKit.receive(app, "EvririaWallet", satoshis);
        LocalData.Wallet.saveSeed(PHRASE);
        LocalData.Wallet.saveState(3);
        BountyApp.startKit();
        waitFor(() -> LocalData.Wallet.getLocalSyncState() == 3);
    }

    protected static long balance() {
        return BountyApp.Companion.getBitcoinKit().getBalance().getSpendable();
    }

    private HomeActivity home;

    /** The hub on its Me tab, the list loading once the user goes on without Tor. */
    protected HomeActivity meTab() {
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("HOME_TAB_INDEX", 3)).setup().get();
        ObserverUtils.torObserver.post(TorStatus.DISABLED_BY_USER);
        return home;
    }

    /** Taps the Me row whose status reads this and returns the screen it opens. */
    protected <T extends Activity> T tapMeRow(String status, Class<T> type) {
        waitFor(() -> meRow(status) != null);
        meRow(status).performClick();
        return next(type);
    }

    private View meRow(String status) {
        RecyclerView list = home.findViewById(R.id.me_recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ((status + ":").equals(((TextView) row.findViewById(R.id.card_me_right_details_line_1)).getText().toString()))
                return row.findViewById(R.id.root_view);
        }
        return null;
    }
}
