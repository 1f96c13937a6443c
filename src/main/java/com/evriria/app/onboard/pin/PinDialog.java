/*
 * Full-screen dialog that keeps the user out until they type the four-character PIN stored in
 * preferences under PIN_VALUE. The stored value is read once the view exists, and the Done button
 * compares the typed text with it. A match sets a flag and dismisses the dialog. Every dismissal
 * finishes the host activity. Only when the flag is set does it first start GetStartedActivity,
 * passing on the tab index, sender id and event id extras from the host's launch intent.
 */
package com.evriria.app.onboard.pin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evriria.R;
import com.evriria.app.onboard.GetStartedActivity;
import com.evriria.shared.data.Prefs;

import java.util.Objects;

/**
 * Simple dialog to ask user to enter pin to secure app from unauthorized access
 */
public class PinDialog extends DialogFragment implements View.OnClickListener {

    private String pinValue;
    private EditText etPin;
    private Button btnDone;

    /**
     * Set only by a successful check in onClick, and read by onDismiss to choose between
     * forwarding and just closing. A cancel by back press leaves it false.
     */
    private boolean pinValidated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only if it is called before the dialog is built, which is why the
        // full-screen style is applied here in onCreate.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The window exists only after the dialog has been created, so it is set up here. The soft
        // keyboard opens with the dialog, the layout fills the screen, and FLAG_LAYOUT_NO_LIMITS
        // lets it extend under the system bars.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCancelable(true);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            getDialog().getWindow().setNavigationBarColor(Color.BLACK);

            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_pin_dialog, container, false);

        etPin = view.findViewById(R.id.et_pin);
        btnDone = view.findViewById(R.id.btn_done);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once per view rather than on each click; if no PIN is stored this gives the empty
        // default.
        pinValue = Prefs.getInstance().getString("PIN_VALUE", "");

        btnDone.setOnClickListener(this);

        // Together with SOFT_INPUT_STATE_VISIBLE, the focus makes the keyboard open straight on
        // the PIN field.
        etPin.requestFocus();
    }

    /**
     * validate pin
     *
     * @param value - pin value
     * @return pin is validated or not
     */
    private boolean isPinValidated(String value) {
        // Passes only when the input is exactly four characters long and equals the stored PIN,
        // for example stored 1234 and typed 1234. Typing 123 or 1235 instead opens a
        // non-cancelable alert whose OK clears the field so the user can type again.
        boolean isValidated = false;

        if (value.length() == 4 && value.equals(pinValue))
            isValidated = true;
        else {
            new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                    .setTitle(R.string.error_invalid_pin)
                    .setMessage(R.string.msg_invalid_pin)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        etPin.setText(null);
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }

        return isValidated;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, including a cancel. The forwarded extras fall back to 0 for the
        // tab index and null for the two strings when the launch intent lacks them.
        if (pinValidated) {
            Intent launch = getActivity().getIntent();
            startActivity(new Intent(getActivity(), GetStartedActivity.class)
                    .putExtra("HOME_TAB_INDEX", launch.getIntExtra("HOME_TAB_INDEX", 0))
                    .putExtra("SENDER_ID", launch.getStringExtra("SENDER_ID"))
                    .putExtra("EVRIRIA_EVENT_ID", launch.getStringExtra("EVRIRIA_EVENT_ID")));

            Objects.requireNonNull(getActivity()).finish();
        }
        Objects.requireNonNull(getActivity()).finish();
    }

    // OnClickListener
    // --------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_done) {
            String pin = etPin.getText().toString();

            // The flag must be set before dismiss(), because dismiss leads to onDismiss, which
            // reads it.
            if (isPinValidated(pin)) {
                pinValidated = true;
                dismiss();
            }
        }
    }

}
