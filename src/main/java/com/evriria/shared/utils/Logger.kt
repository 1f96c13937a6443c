/*
 * Writes debug-level log messages under the tags TOR and WALLET.
 */
package com.evriria.shared.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun showTorLog(message: String) {
        Log.d("TOR", message)
    }

    @JvmStatic
    fun showWalletLog(message: String) {
        Log.d("WALLET", message)
    }
}
