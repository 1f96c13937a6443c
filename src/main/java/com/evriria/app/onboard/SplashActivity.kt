package com.evriria.app.onboard

import android.content.Intent
import android.os.Bundle
import com.evriria.BaseActivity
import com.evriria.app.onboard.pin.PinDialog
import com.evriria.app.wallet.SyncState
import com.evriria.shared.data.LocalData
import com.evriria.shared.data.Prefs
import com.evriria.shared.location.LocUtils

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each launch resets these before branching, so hide, location and wallet state from an
        // earlier session do not carry over.
        Prefs.getInstance().put("HIDE_PARAM", false)
        LocUtils.setRequestLocationUpdates(false)
        LocalData.Wallet.saveLocalState(SyncState.INIT)

        // With a PIN set, the dialog is shown over this activity, which stays open till the PIN is
        // right. Either way the launch extras are forwarded and this activity finishes.
        if (Prefs.getInstance().getBoolean("PIN_ENABLED")) {
            openPinActivity()
        } else {
            openFirstTimeActivity()
        }
    }

    private fun openPinActivity() {
        val dialogFragment = PinDialog()
        val transaction = this.supportFragmentManager.beginTransaction()
        dialogFragment.show(transaction, null)
    }

    private fun openFirstTimeActivity() {
        val intent = Intent(this, GetStartedActivity::class.java)
        // The tab index defaults to 0, and either ID is forwarded as null when absent.
        intent.putExtra(
            "HOME_TAB_INDEX",
            this.intent.getIntExtra("HOME_TAB_INDEX", 0)
        )
        intent.putExtra("SENDER_ID", this.intent.getStringExtra("SENDER_ID"))
        intent.putExtra("EVRIRIA_EVENT_ID", this.intent.getStringExtra("EVRIRIA_EVENT_ID"))
        startActivity(intent)
        finish()
    }
}
