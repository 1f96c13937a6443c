/*
 * Collects an event built on an earlier screen, plus a bounty amount and expiry string from the
 * intent, and pays that amount from the wallet before asking the server to create the event.
 * onCreate registers the LiveData observers, reads the intent, then fills the views. The load-key
 * button validates the entered address and, if the balance covers the amount, swaps itself for the
 * checkout button. Checkout calls payToSquint, and the transaction id then arrives through
 * squintTransaction. That observer fills eventViewModel.eventBuilder and calls createNewEvent,
 * whose result through eventCreated records the event and closes the screen.
 */
package com.evriria.app.event.create;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.app.event.EventViewModel;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.me.MeFragment;
import com.evriria.app.wallet.BitcoinViewModel;
import com.evriria.app.wallet.SyncState;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Progress;
import com.evriria.shared.utils.Util;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class CreateBountyEventActivity extends BaseActivity implements View.OnClickListener {
    private ProgressBar new_event_horizontal_progress;
    private TextView bitcoin_event_value;
    private TextView bitcoin_event_address_value;
    private TextView bitcoin_event_expiration_duration;
    private TextView bitcoin_amount_value;
    private TextView wallet_balance_value;
    private TextView tvNotEnoughBalance;
    private AppCompatEditText etPublicKey;
    private TextView tvInvalidKey;
    private AppCompatButton bitcoinLoadPublicKey;
    private AppCompatButton bitcoinCheckoutButton;
    /**
     * Read from the "bountyAmount" extra, which defaults to 0 when absent; it is shown as-is and
     * is the source of milliBitcoinBountyAmount.
     */
    private long bountyAmountWithFees;
    /**
     * Double copy of bountyAmountWithFees, compared against getMilliBtcBalance and passed to
     * payToSquint; set in initViews and again in loadPublicKey.
     */
    private double milliBitcoinBountyAmount;
    private String expiryString;
    private EventViewModel eventViewModel;
    private Progress progress;
    private BitcoinViewModel walletViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event_with_bounty);
        eventViewModel = ViewModelCompat.getViewModel(this, EventViewModel.class);
        walletViewModel = ViewModelCompat.getViewModel(this, BitcoinViewModel.class);

        // getData must run before initViews, because initViews reads eventViewModel.eventBuilder
        // and would fail on a null builder.
        initObserver();
        getData();
        setupToolbar();
        initViews();
    }

    private void getData() {
        // Kept on the view model so the squintTransaction observer fills the same builder that
        // createNewEvent later sends.
        eventViewModel.eventBuilder = getIntent().getParcelableExtra("eventBuilder");
        bountyAmountWithFees = getIntent().getLongExtra("bountyAmount", 0);
        expiryString = getIntent().getStringExtra("expiry");
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.create_n_new_n_event));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back);

            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color));
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    private void initViews() {
        new_event_horizontal_progress = findViewById(R.id.new_event_horizontal_progress);
        bitcoin_event_value = findViewById(R.id.bitcoin_event_value);
        bitcoin_event_address_value = findViewById(R.id.bitcoin_event_address_value);
        bitcoin_event_expiration_duration = findViewById(R.id.bitcoin_event_expiration_duration);
        bitcoin_amount_value = findViewById(R.id.bitcoin_amount_value);
        wallet_balance_value = findViewById(R.id.wallet_balance_value);
        tvNotEnoughBalance = findViewById(R.id.insufficient_wallet_balance_label);
        etPublicKey = findViewById(R.id.bitcoin_payment_public_key_value);
        tvInvalidKey = findViewById(R.id.invalid_bitcoin_payment_public_key_label);
        bitcoinLoadPublicKey = findViewById(R.id.bitcoinLoadPublicKey);
        bitcoinCheckoutButton = findViewById(R.id.bitcoinCheckoutButton);

        // Starting state: only the load-key button is visible, and checkout stays hidden until
        // loadPublicKey accepts a key and finds enough balance.
        new_event_horizontal_progress.setVisibility(View.INVISIBLE);
        tvInvalidKey.setVisibility(View.INVISIBLE);
        tvNotEnoughBalance.setVisibility(View.INVISIBLE);
        bitcoinLoadPublicKey.setVisibility(View.VISIBLE);
        bitcoinCheckoutButton.setVisibility(View.GONE);

        bitcoin_event_value.setText(eventViewModel.eventBuilder.getEventType());
        bitcoin_event_address_value.setText(eventViewModel.eventBuilder.getStreetAddress());
        bitcoin_event_expiration_duration.setText(expiryString);
        // Printed as a plain integer in US locale, so 1500 shows as "1500".
        bitcoin_amount_value.setText(String.format(Locale.US, "%d", bountyAmountWithFees));
        // The balance text is shown only after a completed sync; otherwise "0" is shown with a
        // toast, though the check below still calls getMilliBtcBalance.
        if (LocalData.Wallet.getLocalSyncState() == SyncState.COMPLETED) {
            wallet_balance_value.setText(walletViewModel.getBalance());
        } else {
            wallet_balance_value.setText("0");
            Util.showToast(R.string.wallet_not_synced_wait);
        }

        // Converting through a String keeps the value, so 1500L becomes "1500" and then 1500.0.
        milliBitcoinBountyAmount = Double.parseDouble(String.valueOf(bountyAmountWithFees));
        // This only shows the warning; loadPublicKey repeats the comparison and can hide it again.
        if (milliBitcoinBountyAmount > walletViewModel.getMilliBtcBalance()) {
            tvNotEnoughBalance.setVisibility(View.VISIBLE);
        }

        // requireNonNull throws if getBtcKit returns null, which stops screen setup; otherwise the
        // wallet's receive address prefills the key field with the cursor at its end.
        String receiveAddress = Objects.requireNonNull(walletViewModel.getBtcKit()).receiveAddress();
        if (!TextUtils.isEmpty(receiveAddress)) {
            etPublicKey.setText(receiveAddress);
            etPublicKey.setSelection(receiveAddress.length());
        }

        bitcoinLoadPublicKey.setOnClickListener(this);
        bitcoinCheckoutButton.setOnClickListener(this);
    }

    private void initObserver() {
        eventViewModel.eventCreated.observe(this, value -> {
            // A null or false value counts as failure: the HomeActivity flag is cleared, a long
            // toast is shown and the screen stays open.
            if (value != null && value) {
                Util.showToast(R.string.event_created);
                // On success the new event is added to the shared map with an empty list, and the
                // static flags on HomeActivity and MeFragment are set.
                Database.allMapEventsDict.put(eventViewModel.createdEvent, new ArrayList<>());
                HomeActivity.eventCreated = true;
                MeFragment.eventCreated = true;
                finish();
            } else {
                HomeActivity.eventCreated = false;
                Toast.makeText(CreateBountyEventActivity.this, R.string.event_not_created, Toast.LENGTH_LONG).show();
            }
        });

        // One observer for the screen, so each checkout pays and creates the event once.
        walletViewModel.squintTransaction.observe(this, trxId -> {
            // Only the exact string "trx-error" is treated as a failed payment; any other value,
            // including null or empty, goes on to event creation with that id.
            if (!TextUtils.isEmpty(trxId) && trxId.equals("trx-error")) {
                Util.showToast(R.string.event_not_created);
            } else {
                // The key is read from the field when the payment result arrives, without the trim
                // that loadPublicKey applies before saving.
                eventViewModel.eventBuilder.setUserPublicKey(etPublicKey.getText().toString());
                eventViewModel.eventBuilder.setTransactionId(trxId);
                eventViewModel.createNewEvent();
            }

            // hide horizontal loader
            new_event_horizontal_progress.setVisibility(View.GONE);
        });

        // The dialog is kept in a field so the hide branch can dismiss it; it is dismissed and
        // cleared only while its dialog is showing.
        eventViewModel.showProgress.observe(this, show -> {
            if (show != null && show) {
                progress = Progress.show(getSupportFragmentManager(), getString(R.string.new_event), getString(R.string.creating_event));
            } else {
                if (progress != null) {
                    if (progress.getDialog() != null && progress.getDialog().isShowing()) {
                        progress.dismiss();
                        progress = null;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bitcoinCheckoutButton:
                createEvent();
                break;
            case R.id.bitcoinLoadPublicKey:
                loadPublicKey();
                break;
        }
    }

    private void loadPublicKey() {
        // isValidAddress reports a bad address by throwing, and its return value is not used; any
        // exception marks the key invalid.
        boolean isError = false;
        try {
            walletViewModel.isValidAddress(etPublicKey.getText().toString().trim());
        } catch (Exception e) {
            isError = true;

            // show error label
            tvInvalidKey.setVisibility(View.VISIBLE);
        }

        if (!isError) {
            LocalData.Wallet.savePublicKey(etPublicKey.getText().toString().trim());
            tvInvalidKey.setVisibility(View.INVISIBLE);

            // The balance test uses >=, so a balance of 1500.0 against an amount of 1500.0 reveals
            // checkout.
            milliBitcoinBountyAmount = Double.parseDouble(String.valueOf(bountyAmountWithFees));
            if (walletViewModel.getMilliBtcBalance() >= milliBitcoinBountyAmount) {
                bitcoinCheckoutButton.setVisibility(View.VISIBLE);
                bitcoinCheckoutButton.setTextColor(Color.RED);
                // Once checkout is shown, the load-key button is gone, so paying is the only
                // action left on this screen.
                bitcoinLoadPublicKey.setVisibility(View.GONE);
                tvNotEnoughBalance.setVisibility(View.INVISIBLE);
            } else {
                // show not sufficient balance error
                tvNotEnoughBalance.setVisibility(View.VISIBLE);
            }
        } else {
            // show error label
            tvInvalidKey.setVisibility(View.VISIBLE);
        }
    }

    private void createEvent() {
        // With no wallet view model, only the failure toast is shown.
        if (walletViewModel != null) {
            // Payment is attempted only with connectivity. Otherwise nothing is sent.
            if (NetworkUtil.INSTANCE.isInternetAvailable()) {
                // This bar is hidden again by the squintTransaction observer whatever result
                // arrives.
                new_event_horizontal_progress.setVisibility(View.VISIBLE);

                // The payment result comes back asynchronously through squintTransaction, not from
                // this call.
                walletViewModel.payToSquint(milliBitcoinBountyAmount);
            } else {
                Util.showToast(R.string.no_internet);
            }
        } else {
            Util.showToast(R.string.event_not_created);
        }
    }
}
