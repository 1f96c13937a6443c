/*
 * Opened through show(), which stores the title and message as arguments and blocks dismissal by
 * the user, so the caller must dismiss the returned instance.
 */
package com.evriria.shared.utils

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** A dialog with a title, a message and a spinner while work goes on. */
class Progress : DialogFragment() {

    /**
     * Reads the text from arguments, so a dialog recreated after a configuration change keeps it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        ProgressDialog(requireContext()).apply {
            setTitle(arguments?.getString("title"))
            setMessage(arguments?.getString("message"))
            isIndeterminate = true
        }

    companion object {
        @JvmStatic
        fun show(fragmentManager: FragmentManager, title: String, message: String): Progress {
            val progress = Progress()
            progress.arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
            }
            progress.isCancelable = false
            // Shown under the tag "progress".
            progress.show(fragmentManager, "progress")
            return progress
        }
    }
}
