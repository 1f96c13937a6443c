/*
 * Lets the user pay a payee a bitcoin amount, entered in mBTC, for an event, and then records that
 * reward. onCreate reads the event and payee from the intent, gets the event, reward and wallet
 * view models, inflates the layout, and then wires the views and observers. Checkout first checks
 * the balance, shows a progress dialog and asks the wallet to pay. The wallet's transaction result
 * then starts the reward release, and the release result closes the screen. The amount and the
 * progress dialog are kept in fields because they are set in click handlers and read later in the
 * observers.
 */
package com.evriria.app.reward.release

import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.evriria.BaseActivity
import com.evriria.R
import com.evriria.app.event.EventViewModel
import com.evriria.app.event.interfaces.OnRewardActionListener
import com.evriria.app.unused.EventData
import com.evriria.app.wallet.BitcoinViewModel
import com.evriria.shared.data.LocalData
import com.evriria.shared.utils.Progress
import com.evriria.shared.utils.Util
import com.evriria.shared.utils.animateButton
import kotlinx.android.synthetic.main.activity_impromptu_reward.*
import org.koin.androidx.viewmodel.compat.ViewModelCompat
import kotlin.math.ceil

class ImpromptuRewardActivity : BaseActivity(), OnRewardActionListener {
    var viewAdapter: ReleaseRewardListAdapter? = null
    private var payeeId: String? = null
    private var eventViewModel: EventViewModel? = null
    private var rewardViewModel: ReleaseRewardViewModel? = null
    private var walletViewModel: BitcoinViewModel? = null
    private var event: EventData? = null
    /**
     * Shown while a payment is in flight; either observer dismisses it when a result arrives.
     */
    private var progress: Progress? = null
    /**
     * Last amount parsed from the amount field by releaseReward or loadWallet; the transaction
     * observer reads whatever it holds when the wallet result arrives.
     */
    private var milliBitcoinBountyAmount = 0.0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        event = intent.getParcelableExtra("event")
        // The intent must carry either a payeeId extra or an event with a creator, otherwise the
        // non-null assertion throws here.
        payeeId = if (intent.hasExtra("payeeId")) {
            intent.getStringExtra("payeeId")
        } else {
            event?.eventCreator!!
        }

        eventViewModel = ViewModelCompat.getViewModel(this, EventViewModel::class.java)
        rewardViewModel = ViewModelCompat.getViewModel(this, ReleaseRewardViewModel::class.java)
        walletViewModel = ViewModelCompat.getViewModel(this, BitcoinViewModel::class.java)

        // Must run before initViews, because the synthetic view properties resolve against this
        // layout.
        setContentView(R.layout.activity_impromptu_reward)

        setupToolbar()
        initViews()
        initObservers()
    }

    private fun initObservers() {
        // A true result confirms and finishes the activity, while false or null shows a generic
        // error and keeps the screen open; the dialog is dismissed in both cases.
        rewardViewModel?.rewardReleased?.observe(this, { rewardReleased ->
            progress?.dismiss()
            if (rewardReleased == true) {
                Util.showToast(R.string.bounty_released)
                finish()
            } else Util.showToast(R.string.something_wrong)
        })
        // Only the exact value "trx-error" counts as a failed payment, and it dismisses the dialog
        // without releasing; any other value releases the reward, so an entry of 2.3 mBTC is
        // recorded as 3.
        walletViewModel!!.squintTransaction.observe(this, { trxId: String ->
            if (!TextUtils.isEmpty(trxId) && (trxId == "trx-error")) {
                Util.showToast(R.string.bitcoin_transaction_error)
                if (progress != null) {
                    progress!!.dismiss()
                }
            } else {
                // The reward is released only after the wallet reports a payment id, recorded in
                // whole mBTC: the amount paid, rounded up.
                rewardViewModel?.releaseRewards(
                    event!!,
                    ceil(milliBitcoinBountyAmount).toLong(),
                    payeeId!!
                )
            }
        })
    }

    /**
     * Pre-fills the address field with this wallet's receive address, with the cursor at its end,
     * and fills the labels from the intent extras "eventType", "address" and "expiry".
     */
    private fun initViews() {
        //Show original bitcoin address of this wallet
        val originAddress: String? = walletViewModel?.getBtcKit()?.receiveAddress()
        if (originAddress != null) {
            if (!TextUtils.isEmpty(originAddress)) {
                etPublicKey.setText(originAddress)
                etPublicKey.setSelection(originAddress.length)
                etPublicKey.clearFocus()
            }
        }

        btn_paste.setOnClickListener { v: View? -> pastePublicKey() }

        bitcoinLoadWallet.setOnClickListener {
            loadWallet()
        }
        bitcoinCheckoutButton.setOnClickListener {
            releaseReward()
        }
        user_id_value.text = payeeId
        bitcoin_event_value.text = intent.getStringExtra("eventType")
        bitcoin_event_address_value.text = intent.getStringExtra("address")
        bitcoin_event_expiration_duration.text = intent.getStringExtra("expiry")


        wallet_balance_value.text = walletViewModel?.getBalance()

    }

    override fun onRewardRelease(action: Long) {
    }

    override fun onRewardSubmit(action: Long) {
    }

    /**
     * An empty amount stops here. Otherwise the amount is compared with the mBTC balance using >=,
     * so with a balance of 5.0 an amount of 5.0 is paid and 5.1 shows the not-enough label. The
     * payment result comes back through the squintTransaction observer.
     */
    private fun releaseReward() {
        if (bitcoin_amount_value.text.toString().isEmpty()) {
            Util.showToast(R.string.enter_amount)
            return
        }
        bitcoinCheckoutButton?.let { clickedButton -> clickedButton.animateButton() }
        milliBitcoinBountyAmount = bitcoin_amount_value.text.toString().toDouble()
        if (walletViewModel?.getMilliBtcBalance()!! >= milliBitcoinBountyAmount) {
            bitcoinCheckoutButton.visibility = View.VISIBLE
            bitcoinCheckoutButton.setTextColor(Color.RED)
            bitcoinLoadWallet.visibility = View.GONE
            tvNotEnoughBalance.visibility = View.INVISIBLE

            progress = Progress.show(
                supportFragmentManager,
                getString(R.string.please_wait),
                getString(R.string.sending_kudo)
            )
            walletViewModel?.payToSquint(milliBitcoinBountyAmount)
        } else {
            Util.showToast(R.string.insufficient_balance_go_to_manage_wallet_in_settings)
            tvNotEnoughBalance.visibility = View.VISIBLE
        }
    }


    /**
     * The address counts as invalid only if isValidAddress throws. A valid address is saved and
     * the balance is checked as in releaseReward.
     */
    private fun loadWallet() {
        tvInvalidKey.visibility = View.INVISIBLE
        tvNotEnoughBalance.visibility = View.INVISIBLE
        var valid = true
        try {
            walletViewModel?.isValidAddress(etPublicKey.text.toString().trim { it <= ' ' })
        } catch (e: Exception) {
            tvInvalidKey.visibility = View.VISIBLE
            valid = false
        }
        if (valid) {
            LocalData.Wallet.savePublicKey(etPublicKey.text.toString())
            tvInvalidKey.visibility = View.INVISIBLE
            // Empty or non-numeric text becomes 0.0, so a wallet with any balance of zero or more
            // passes the check and reveals the checkout button.
            milliBitcoinBountyAmount = bitcoin_amount_value.text.toString().toDoubleOrNull() ?: 0.0

            if (walletViewModel?.getMilliBtcBalance()!! >= milliBitcoinBountyAmount) {
                bitcoinCheckoutButton.visibility = View.VISIBLE
                bitcoinCheckoutButton.setTextColor(Color.RED)
                bitcoinLoadWallet.visibility = View.GONE
                tvNotEnoughBalance.visibility = View.INVISIBLE
            } else tvNotEnoughBalance.visibility = View.VISIBLE
        } else tvInvalidKey.visibility = View.VISIBLE
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar);
        title = getString(R.string.pay_user_kudo)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true);
            supportActionBar!!.setDisplayShowHomeEnabled(true);
            if (supportActionBar != null) {
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_navigate_back);
            }
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color));
            // The toolbar's back arrow behaves like the system back button.
            toolbar.setNavigationOnClickListener { v: View? -> onBackPressed() }
        }
    }

    /**
     * Copies the first clipboard item's text into the address field with the cursor at its end; an
     * empty clipboard leaves the field unchanged.
     */
    private fun pastePublicKey() {
        val clipboard =
            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip != null) {
            val item = clip.getItemAt(0)
            val publicKey = item.text.toString()
            etPublicKey.setText(publicKey)
            etPublicKey.setSelection(publicKey.length)
        }
    }
}
