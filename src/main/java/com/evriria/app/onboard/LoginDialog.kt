/*
 * Collects a sign-in token with an optional name and url and hands them to the activity's
 * GetStartedViewModel. Submit stores all three in its LiveData and closes the dialog; cancelling
 * hides the activity's progress.
 */
package com.evriria.app.onboard

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.evriria.R
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Asks for the one-time token of a registered account, with the name and url to show; the
 * activity's observer of the token signs in.
 */
class LoginDialog : DialogFragment() {

    /**
     * Shared with the hosting activity, so values set here reach its observers.
     */
    private val viewModel: GetStartedViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val token = view.findViewById<EditText>(R.id.et_token)
        view.findViewById<Button>(R.id.btn_login_submit).setOnClickListener {
            // A blank token keeps the dialog open and shows an error on the field.
            if (token.text.isBlank()) {
                token.error = getString(R.string.error_invalid_token)
                return@setOnClickListener
            }
            viewModel.userName.value = view.findViewById<EditText>(R.id.et_name).text.toString().trim()
            viewModel.userUrl.value = view.findViewById<EditText>(R.id.et_url).text.toString().trim()
            // Set last, so when the token's observer runs, userName and userUrl already hold this
            // dialog's input.
            viewModel.oneTimeToken.value = token.text.toString().trim()
            dismiss()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (activity as? GetStartedActivity)?.hideProgress()
    }
}
