/*
 * Shows a screen with one icon button. Tapping the button animates it and shows a progress spinner
 * for three seconds. After the delay it hides the spinner, shows a toast and tells the host
 * activity through the listener interface. The listener is taken from the context in onAttach, so
 * any activity hosting this fragment must implement that interface.
 */
package com.evriria.app.unused;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.evriria.R;
import com.evriria.shared.utils.AnimateButtonKt;
import com.evriria.shared.utils.Util;

public class ReceivePaymentTypeFragment extends Fragment {

    public interface OnReceivePaymentFragmentListener {

        void onSelectReceivePaymentType();
    }

    private ImageButton paypalButton;
    private ProgressBar progressCircle;

    private OnReceivePaymentFragmentListener onReceivePaymentFragmentListener;
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException when the host does not implement the listener, so a
        // wrong host fails on attach rather than on the first tap.
        onReceivePaymentFragmentListener = (OnReceivePaymentFragmentListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_receive_payment_type, container, false);

        progressCircle = view.findViewById(R.id.circularReceiveStatus);
        // The spinner starts hidden and is only shown between a tap and the delayed callback.
        progressCircle.setVisibility(View.INVISIBLE);

        paypalButton = view.findViewById(R.id.paypal_icon);
        paypalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receivePayment();
            }
        });

        return view;
    }

    private void receivePayment() {
        AnimateButtonKt.animateButton(paypalButton);
        progressCircle.setVisibility(View.VISIBLE);
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // for a click, so the delayed callback may update views.
        new Handler().postDelayed(() -> {
            progressCircle.setVisibility(View.INVISIBLE);
            Util.showToast(R.string.payment_data_released);
            onReceivePaymentFragmentListener.onSelectReceivePaymentType();
        }, 3000);
    }
}
