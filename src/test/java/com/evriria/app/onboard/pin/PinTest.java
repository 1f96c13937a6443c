/*
 * Tests for the PIN lock: setting, changing and disabling it in SetupPinActivity, stored under the
 * Prefs keys PIN_ENABLED and PIN_VALUE. When the PIN is enabled, SplashActivity first shows a
 * DialogFragment asking for it, and only the right PIN lets launch go on to its usual next screen.
 * A chat notification's extras must still lead to that chat once the PIN has been accepted.
 */
package com.evriria.app.onboard.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import backend.ServiceServer;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.messages.chat.PrivateChatActivity;
import com.evriria.app.onboard.GetStartedActivity;
import com.evriria.app.onboard.SplashActivity;
import com.evriria.app.settings.SettingsActivity;
import com.evriria.shared.data.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PinTest extends AppTest {

    private static void type(Activity a, String pin, String again) {
        ((EditText) a.findViewById(R.id.et_pin)).setText(pin);
        ((EditText) a.findViewById(R.id.et_re_pin)).setText(again);
        // Fills both PIN fields and presses done, which either shows an error or a result dialog.
        a.findViewById(R.id.btn_done).performClick();
    }

    /** The message of the dialog on screen, after pressing its OK. */
    private static String okDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(d).getMessage().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal and whatever the OK press starts run before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void pinTypedTwiceIsSetAndAskedAtTheNextStart() {
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.pin_box).performClick();
        SetupPinActivity setup = next(SetupPinActivity.class);
        // The toggle turns the PIN on before the two values are typed.
        setup.findViewById(R.id.toggle_pin).performClick();
        type(setup, "1234", "5678");
        // Mismatched entries show error_pin_not_same and store nothing.
        assertEquals(setup.getString(R.string.error_pin_not_same), ((TextView) setup.findViewById(R.id.tv_error)).getText().toString());
        assertFalse(Prefs.getInstance().getBoolean("PIN_ENABLED"));
        type(setup, "1234", "1234");
        assertEquals(setup.getString(R.string.pin_enabled), okDialog());
        assertTrue(setup.isFinishing());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> !splash.getSupportFragmentManager().getFragments().isEmpty());
        // At the next launch the PIN prompt is Splash's first fragment.
        DialogFragment pin = (DialogFragment) splash.getSupportFragmentManager().getFragments().get(0);
        EditText et = pin.requireDialog().findViewById(R.id.et_pin);
        Button done = pin.requireDialog().findViewById(R.id.btn_done);
        et.setText("4321");
        done.performClick();
        // A wrong PIN shows msg_invalid_pin and clears the field; the right one finishes Splash
        // and leads on to GetStarted.
        assertEquals(splash.getString(R.string.msg_invalid_pin), okDialog());
        assertEquals("", et.getText().toString());
        et.setText("1234");
        done.performClick();
        waitFor(splash::isFinishing);
        next(GetStartedActivity.class);
    }

    @Test
    public void chatNotificationOpensItsChatAfterTheRightPin() {
        signIn("REG-TOKEN-1");
        location(40.42, -3.70);
        // The PIN is written straight into Prefs instead of going through the setup screen.
        Prefs.getInstance().put("PIN_ENABLED", true);
        Prefs.getInstance().put("PIN_VALUE", "1234");
        String sender = (String) ServiceServer.accountUser("ADMIN-TOKEN-1").get("userId");
        // The same extras a chat notification carries: tab 2 and the sender's id.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("HOME_TAB_INDEX", 2).putExtra("SENDER_ID", sender);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        waitFor(() -> !splash.getSupportFragmentManager().getFragments().isEmpty());
        Dialog pin = ((DialogFragment) splash.getSupportFragmentManager().getFragments().get(0)).requireDialog();
        ((EditText) pin.findViewById(R.id.et_pin)).setText("1234");
        pin.findViewById(R.id.btn_done).performClick();
        waitFor(splash::isFinishing);
        next(GetStartedActivity.class);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        HomeActivity home = next(HomeActivity.class);
        // After the PIN, the hub opens on tab 2 and then starts PrivateChatActivity for the
        // sender; getNextStartedActivity consumes that intent.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.home_view_pager)).getCurrentItem());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(sender, chat.getStringExtra("user_handle"));
    }

    @Test
    public void pinChangedThenDisabled() {
        Prefs.getInstance().put("PIN_ENABLED", true);
        Prefs.getInstance().put("PIN_VALUE", "1234");
        SetupPinActivity setup = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        // With a PIN already set, the done button reads "change", and one matching pair replaces
        // the stored value.
        assertEquals(setup.getString(R.string.change), ((Button) setup.findViewById(R.id.btn_done)).getText().toString());
        type(setup, "9876", "9876");
        okDialog();
        assertEquals("9876", Prefs.getInstance().getString("PIN_VALUE", ""));

        setup = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        // Pressing the toggle on an enabled PIN disables it at once, shows pin_disabled and clears
        // PIN_VALUE to an empty string.
        setup.findViewById(R.id.toggle_pin).performClick();
        assertEquals(setup.getString(R.string.pin_disabled), okDialog());
        assertFalse(Prefs.getInstance().getBoolean("PIN_ENABLED"));
        assertEquals("", Prefs.getInstance().getString("PIN_VALUE", ""));
        // With the PIN off, Splash goes straight to GetStarted without a prompt.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(GetStartedActivity.class);
    }
}
