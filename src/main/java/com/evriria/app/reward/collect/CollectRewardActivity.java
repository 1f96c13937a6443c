/*
 * Screen where the user enters or pastes a Bitcoin address to collect the reward for the MeData
 * item passed in the intent. A tap on the collect button validates the address through the wallet
 * view model and, if it passes, asks CollectRewardViewModel to collect. The activity observes
 * paymentCollected: a false or null result shows the invalid-address label and keeps the screen
 * open, while true marks the matching item in Database.allMeItems as collected, shows a toast and
 * finishes. A second button opens the wallet app or, if it is not installed, its store page.
 */
package com.evriria.app.reward.collect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.app.me.MeData;
import com.evriria.app.wallet.BitcoinViewModel;
import com.evriria.shared.data.Database;
import com.evriria.shared.utils.AnimateButtonKt;
import com.evriria.shared.utils.Util;

import java.util.Map;

import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class CollectRewardActivity extends BaseActivity {

    private Button collectButton;
    private EditText publicBitcoinAddress;
    private CollectRewardViewModel collectRewardViewModel;
    private BitcoinViewModel walletViewModel;
    private ImageButton btnPaste;
    private ImageButton btnBitPay;
    private TextView invalidPublicKeyTextView;
    MeData meData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_rewards);

        setupToolbar();
        initViews();
        collectRewardViewModel = ViewModelCompat.getViewModel(this,CollectRewardViewModel.class);
        walletViewModel = ViewModelCompat.getViewModel(this, BitcoinViewModel.class);
        // Runs after both view models exist. The observer also relies on meData and on the label
        // that initViews sets up.
        initObserver();
    }

    private void initObserver(){
        collectRewardViewModel.paymentCollected.observe(this,result -> {
            if(result == null || !result){
                invalidPublicKeyTextView.setVisibility(View.VISIBLE);
                return;
            }

            // A linear scan for the entry whose key is this item's id. The detail line is set on
            // the stored object, which is written back under the same key, and the loop stops at
            // the first match.
            for(Map.Entry<Long,MeData> itemEntry : Database.allMeItems.entrySet()){
                if(itemEntry.getKey() == meData.getItemId()){
                    itemEntry.getValue().setMeRightDetailsLine1("Collected");
                    Database.allMeItems.put(itemEntry.getKey(),itemEntry.getValue());
                    break;
                }
            }
            Util.showToast(R.string.payment_in_process);
            finish();
        });
    }

    private void initViews(){
        // The item being collected. Its id is what collectPayment sends and what the observer
        // matches in Database.allMeItems.
        meData = getIntent().getParcelableExtra("meData");

        publicBitcoinAddress = findViewById(R.id.bitcoin_receive_address);
        collectButton =  findViewById(R.id.submitBitcoinAddressForPayment);
        btnPaste =  findViewById(R.id.btn_paste_bc_address_collect);
        btnBitPay = findViewById(R.id.btn_download_bitpay);
        invalidPublicKeyTextView = findViewById(R.id.invalid_bitcoin_address_collect_label);

        // Hidden until a validation or collection fails. Nothing in this class hides it again once
        // it is shown.
        invalidPublicKeyTextView.setVisibility(View.INVISIBLE);

        collectButton.setOnClickListener(v -> collectPayment());

        btnPaste.setOnClickListener(v -> pasteAddress());

        btnBitPay.setOnClickListener(v -> {

            if (isBitPayInstalled()) {
                // Opens the installed wallet through its launch intent, after isBitPayInstalled
                // has confirmed that the package exists.
                startActivity(getPackageManager().getLaunchIntentForPackage("com.bitpay.wallet"));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bitpay.wallet"));
                // Limiting the view intent to the store's package opens the listing in the store
                // app instead of a browser.
                intent.setPackage("com.android.vending");
                startActivity(intent);
            }
        });
    }

    //pastes the clipboard text as the bitcoin address
    private void pasteAddress(){

        ClipboardManager clipboardManager = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();

        if(clipData != null){

            // Only the first clip item is read, and a clip with no text there leaves the field
            // unchanged.
            ClipData.Item itemText = clipData.getItemAt(0);

            if(!TextUtils.isEmpty(itemText.getText())) {

                String bitCoinAddress = itemText.getText().toString();

                publicBitcoinAddress.setText(bitCoinAddress);
                publicBitcoinAddress.setSelection(bitCoinAddress.length());
            }
        }
    }

    private void collectPayment(){
        hideKeyboard(publicBitcoinAddress);
        AnimateButtonKt.animateButton(collectButton);

        boolean isAddressValid;

        // Validity is judged only by whether isValidAddress throws. Its return value is not used,
        // so any exception counts as an invalid address.
        try {
            walletViewModel.isValidAddress(publicBitcoinAddress.getText().toString().trim());
            isAddressValid = true;
        } catch (Exception e) {
            invalidPublicKeyTextView.setVisibility(View.VISIBLE);
            isAddressValid = false;
        }
        if(isAddressValid){
            // The item id is sent as a decimal string.
            collectRewardViewModel.collectPayment(Long.toString(meData.getItemId()),publicBitcoinAddress.getText().toString());
        } else {
            invalidPublicKeyTextView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isBitPayInstalled(){

        try
        {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // and that exception is the only signal used here.
            getPackageManager().getApplicationInfo("com.bitpay.wallet", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private void setupToolbar(){

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.collect_reward));

        if(getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // The navigation arrow acts like the back button.
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }
}
