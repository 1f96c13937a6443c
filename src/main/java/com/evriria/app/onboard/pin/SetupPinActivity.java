/*
 * Screen where the user turns PIN protection on or off and sets the PIN, stored in preferences
 * under PIN_ENABLED and PIN_VALUE, the same key PinDialog checks against. On start it reads any
 * stored PIN, fills both fields and sets the switch. The switch's listener shows or hides the PIN
 * inputs. Switching off deletes the stored PIN at once. Turning on only reveals the fields:
 * nothing is stored until Done passes validation, and then the screen closes after a confirmation
 * alert.
 */
package com.evriria.app.onboard.pin;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.shared.data.Prefs;

/**
 * Simple activity screen contain toggle button and few edit text fields which holds pin value
 */
public class SetupPinActivity extends BaseActivity implements View.OnClickListener {

    private SwitchCompat togglePin;
    private EditText etPin;
    private EditText etRePin;
    private Button btnDone;

    private TextView tvError;

    private ConstraintLayout pinValuesContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_pin);

        setupToolbar();

        initViews();
    }

    private void initViews() {
        togglePin = findViewById(R.id.toggle_pin);
        etPin = findViewById(R.id.et_pin);
        etRePin = findViewById(R.id.et_re_pin);
        btnDone = findViewById(R.id.btn_done);
        tvError = findViewById(R.id.tv_error);

        pinValuesContainer = findViewById(R.id.container_pin_values);

        // listeners
        togglePin.setOnCheckedChangeListener((buttonView, isChecked) -> togglePinProtection(isChecked));
        btnDone.setOnClickListener(this);

        // A non-empty stored PIN means protection is on. Both fields are filled with it, the
        // cursor goes to the end of each, and the button reads Change instead of Done.
        String value = Prefs.getInstance().getString("PIN_VALUE", "");

        if (!value.isEmpty()) {
            btnDone.setText(R.string.change);

            etPin.setText(value);
            etRePin.setText(value);

            etRePin.setSelection(value.length());
            etPin.setSelection(value.length());

            // The listener is attached above, so changing the switch here runs togglePinProtection
            // with the new state. CompoundButton notifies its listener only when the checked state
            // actually changes.
            togglePin.setChecked(true);
        } else {
            btnDone.setText(R.string.done);

            togglePin.setChecked(false);
        }
    }

    // Toolbar
    // ------------------------------------------------------------------------------------------------------------------------------------------

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.setup_pin));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back);

            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color));
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    // utils
    // ------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * toggle view according to the toggle button state
     *
     * @param isChecked - button state
     */
    private void togglePinProtection(boolean isChecked) {
        // GONE rather than INVISIBLE, so the hidden inputs take no space in the layout.
        pinValuesContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        // Turning protection off takes effect without pressing Done. The flag is cleared and the
        // PIN removed, so PinDialog's next read gets the empty default. A non-cancelable alert
        // confirms the change.
        if (!isChecked) {
            Prefs.getInstance().put("PIN_ENABLED", false);
            Prefs.getInstance().remove("PIN_VALUE");

            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.enable_pin_text)
                    .setMessage(R.string.pin_disabled)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * save pin details (enabled : pin value) to preferences
     */
    private void savePinChanges() {
        String pin = etPin.getText().toString();
        String rePin = etRePin.getText().toString();

        // Nothing is written unless both entries pass. The alert cannot be cancelled, so its OK
        // button, which also closes this screen, is the only way out of it.
        if (isPinValidated(pin, rePin)) {
            Prefs.getInstance().put("PIN_ENABLED", true);
            Prefs.getInstance().put("PIN_VALUE", pin);

            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.enable_pin_text)
                    .setMessage(R.string.pin_enabled)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * check pin values before save
     *
     * @param pin   - enterd value
     * @param rePin - entered value again
     * @return pin validation completed
     */
    private boolean isPinValidated(String pin, String rePin) {
        // Checks run in a fixed order and only the first failure is shown in tvError: empty PIN,
        // length other than four, empty repeat, then mismatch. For example 12 with repeat 12 stops
        // at the length check, while 1234 with 1243 reaches the mismatch message. When every check
        // passes, any earlier error is hidden again.
        boolean isValidated = false;

        if (pin.isEmpty()) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getString(R.string.error_enter_pin));
        } else if (pin.length() != 4) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getString(R.string.error_4_digit));
        } else if (rePin.isEmpty()) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getString(R.string.error_enter_pin_again));
        } else if (!pin.equals(rePin)) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(getString(R.string.error_pin_not_same));
        } else {
            isValidated = true;

            // hide error
            tvError.setVisibility(View.GONE);
        }

        return isValidated;
    }

    // onClickListener
    // ------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // The listener is only attached to btn_done, but the id is checked anyway before saving.
        if (v.getId() == R.id.btn_done)
            savePinChanges();
    }

}
