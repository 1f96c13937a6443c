/*
 * Lets the user pay a bounty through the PayPal SDK and, once the payment is confirmed, posts the
 * bounty to a server. loadBounty stores the amount, address and event id, and the PayPal button
 * starts checkout only when the amount is positive and an address is set. onCreateView posts a
 * Handler task that starts PayPalService and wires the button to launch PaymentActivity with the
 * shared configuration. The result returns to onActivityResult, which sends the event id, amount,
 * and HomeActivity's user id and security key, and keeps the response text in cToken.
 */
package com.evriria.app.unused;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.shared.utils.AnimateButtonKt;
import com.evriria.shared.utils.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;

public class SubmitPaymentTypeFragment extends Fragment {

    // FRAGMENT DEPENDENCIES
    private SubmitPaymentTypeFragment.OnSubmitPaymentFragmentListener onSubmitPaymentFragmentListener;

    // PAYPAL INTEGRATION
    private static String CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";
    /**
     * Shared by every instance, and passed both when starting PayPalService and in the checkout
     * intent, so both use the same sandbox environment and client id.
     */
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
            .clientId(CLIENT_ID);


    // UI ELEMENTS
    private ImageButton paypalButton;
    /**
     * Stored as loadBounty receives them; 0 or null until loadBounty is called.
     */
    private long bountyAmount;
    private long bountyEventId;
    private String bountyAddress;
    /**
     * Stays null until the server answers a bounty post successfully.
     */
    private String cToken = null;

    public interface OnSubmitPaymentFragmentListener {

        /*
            Called when the user clicks the "submit" button
         */
        void onSelectSubmitPaymentType();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_submit_payment_type, container, false);

        // Pay pal checkout process
        paypalButton = view.findViewById(R.id.paypal_icon);
        paypalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimateButtonKt.animateButton(paypalButton);
                // With a zero or negative amount, or no address, a click only animates the button.
                if(bountyAmount > 0 && bountyAddress != null) {
                    // The address becomes the payment's item description, and PAYMENT_INTENT_SALE
                    // requests an immediate sale in US dollars.
                    PayPalPayment payment = new PayPalPayment(new BigDecimal(bountyAmount), "USD", bountyAddress, PayPalPayment.PAYMENT_INTENT_SALE);
                    Intent intent = new Intent(getActivity(), PaymentActivity.class);
                    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
                    intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
                    // Started with request code 0; the outcome is delivered to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, 0);
                }
            }
        });

        // start paypal service
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // The posted task can run after the fragment has detached, when getActivity()
                // returns null, so the service is started only while an activity is present.
                if (getActivity() != null) {
                    //Start paypal service
                    Intent intent = new Intent(getActivity(), PayPalService.class);
                    //set paypal configuration
                    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION,
                            config);
                    getActivity().startService(intent);
                }
            }
        });


        return view;

    }

    /**
     * Only stores the values; call it before the user taps the PayPal button, or the click is
     * ignored.
     */
    public void loadBounty(long amount, String address, long eventId) {
        bountyAmount = amount;
        bountyAddress = address;
        bountyEventId = eventId;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // If the payment was confirmed, register the bounty on the server

        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = intent
                    .getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            // Without a confirmation extra, no request is made.
            if (confirm != null) {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams rq = new RequestParams();
                    rq.put("eventId", bountyEventId);
                    rq.put("bountyAmount", bountyAmount);
                    rq.put("userId", HomeActivity.userId);
                    rq.put("securityKey", HomeActivity.securityKey);

                    // The post is asynchronous, so this method returns before either callback
                    // runs.
                    client.post("https://192.168.1.179:5000/newBountyForExistingEvent", rq, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            // Now access the cToken
                            cToken = response;
                        }
                        @Override
                        public void onFailure(int statusCode, Header [] headers, String errorResponse,
                                              Throwable t) {
                            // On failure, a generic error toast is shown and cToken keeps its
                            // previous value.
                            Util.showToast(R.string.something_wrong);
                        }
                    });

                } catch (Exception e) {
                    // Any exception thrown while building or sending the request is logged and not
                    // rethrown.
                    Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                }
            }
        }
    }



}
