/*
 * Drives a screen where a private key is pasted or typed, loaded into a wallet through
 * BitcoinViewModel, and then tracked until the wallet is synced, its balance is shown, and it can
 * be deleted. Clicks call view model methods, and the answers come back through LiveData observers
 * and EventBus events. Each answer either patches views directly or re-runs populateViews or
 * recreate to rebuild the layout. populateViews sets visibility in three passes (syncing flag,
 * stored sync state, synced flag), so a later pass overrides an earlier one. Events reach the
 * screen only between onStart and onStop.
 */
package com.evriria.app.wallet

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.evriria.BaseActivity
import com.evriria.R
import com.evriria.app.BountyApp
import com.evriria.app.home.HomeActivity
import com.evriria.shared.data.LocalData
import com.evriria.shared.utils.Logger
import com.evriria.shared.utils.Util
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.compat.ViewModelCompat

class ManageWalletActivity : BaseActivity() {

    /**
     * Both view models are resolved in onCreate and stay null before that, which is why every use
     * goes through a safe call.
     */
    private var manageViewModel: ManageWalletModel? = null
    private var viewModel: BitcoinViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_wallet)
        manageViewModel = ViewModelCompat.getViewModel(this, ManageWalletModel::class.java)
        viewModel = ViewModelCompat.getViewModel(this, BitcoinViewModel::class.java)
        // initViews must run after the view models exist, because it attaches observers to
        // viewModel and queries its state.
        initViews()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.manage_your_bitcoin_wallet)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_navigate_back)
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color))
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }
    }

    private fun initViews() {
        setupToolbar()
        initViewModelObservers()
        populateViews()
    }

    private fun initViewModelObservers() {

        // A true value first re-runs populateViews, which resets the form and re-enables the load
        // button, and then overrides that with the key-loaded state; false or null only shows the
        // key error.
        viewModel?.isKeyValid?.observe(this, { t ->
            run {
                if (t == true) {
                    populateViews()
                    findViewById<TextView>(R.id.wallet_syncing_label)?.visibility = View.VISIBLE
                    findViewById<AppCompatButton>(R.id.btn_load_key).setText(R.string.key_loaded)
                    findViewById<AppCompatButton>(R.id.btn_load_key).isClickable = false
                    findViewById<LinearLayout>(R.id.key_added_layout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.enter_key_layout).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_key_error).visibility = View.VISIBLE
                }
            }
        })

        // Both coin observers toast the emitted value and then reread the balance from the view
        // model.
        viewModel?.coinsReceived?.observe(this, { t ->
            run {
                Util.showToast(t)
                setWalletBalance()
            }
        })

        viewModel?.coinsSent?.observe(this, { t ->
            run {
                Util.showToast(t)
                setWalletBalance()
            }
        })
    }

    private fun populateViews() {

        // Listeners are rebound on every call, and setOnClickListener replaces the previous
        // listener, so repeated calls do not stack handlers.
        findViewById<AppCompatImageButton>(R.id.btn_paste).setOnClickListener { pastePrivateKey() }
        if (viewModel?.isWalletSyncing() == true) {
            findViewById<LinearLayout>(R.id.key_added_layout)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.enter_key_layout)?.visibility = View.GONE
            findViewById<TextView>(R.id.wallet_syncing_label)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.testContainer)?.visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.key_added_layout)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.enter_key_layout)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.wallet_syncing_label)?.visibility = View.GONE
        }
        findViewById<AppCompatButton>(R.id.btn_load_key).setOnClickListener {
            loadKey()
        }
        findViewById<AppCompatButton>(R.id.btn_delete_wallet).setOnClickListener { deleteWallet() }
        findViewById<AppCompatButton>(R.id.btn_send_coins).setOnClickListener { sendCoins()}
        // These resets matter because populateViews is also reached after a deletion and after a
        // valid key, when the buttons were relabelled and made unclickable.
        findViewById<TextView>(R.id.tv_key_error).visibility = View.INVISIBLE
        findViewById<EditText>(R.id.et_private_key).setText("")
        findViewById<AppCompatButton>(R.id.btn_load_key).setText(R.string.load_wallet)
        findViewById<AppCompatButton>(R.id.btn_load_key).isClickable = true
        findViewById<AppCompatButton>(R.id.btn_delete_wallet).setText(R.string.delete_wallet)
        findViewById<AppCompatButton>(R.id.btn_delete_wallet).isClickable = true

        // Second pass: the stored sync state can show the syncing label again, or rerun the admin
        // check and the balance.
        showProgressSyncState()

        // Third pass: once the view model reports synced, the key-entry form is hidden whatever
        // the earlier passes did; the extra container appears only when HomeActivity.userType
        // contains "admin".
        if (viewModel != null && viewModel?.isSynced() == true) {
            findViewById<LinearLayout>(R.id.key_added_layout)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.enter_key_layout)?.visibility = View.GONE
            findViewById<TextView>(R.id.wallet_syncing_label)?.visibility = View.GONE
            if (HomeActivity.userType.contains("admin") && viewModel != null && viewModel?.isSynced() == true) {
                findViewById<LinearLayout>(R.id.testContainer).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.testContainer).visibility = View.GONE
            }
            setWalletBalance()
        }
    }

    /**
     * Copies the text of the first clipboard item into the key field and moves the cursor to its
     * end; with no clip, nothing changes.
     */
    private fun pastePrivateKey() {
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboardManager.primaryClip
        if (clip != null) {
            val item = clip.getItemAt(0)
            val txt = item.text.toString()
            findViewById<EditText>(R.id.et_private_key).setText(txt)
            findViewById<EditText>(R.id.et_private_key).setSelection(txt.length)
        }
    }

    private fun loadKey() {
        // Emptiness is tested on the raw text, while loadWallet receives the trimmed text; the
        // outcome returns through the isKeyValid observer rather than from this call.
        if (findViewById<EditText>(R.id.et_private_key).text.toString().isEmpty()) {
            Util.showToast(R.string.invalid_private_key)
            findViewById<TextView>(R.id.tv_key_error).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_key_error).visibility = View.GONE
            viewModel?.loadWallet(findViewById<EditText>(R.id.et_private_key).text.toString().trim())
        }
    }

    /**
     * Views switch to the deleted state at once. After 1000 ms, populateViews restores the button
     * labels and picks layouts from whatever state the view model reports after deleteWallet.
     */
    private fun deleteWallet() {
        findViewById<TextView>(R.id.tv_balance_value).setText(R.string.empty)
        findViewById<AppCompatButton>(R.id.btn_delete_wallet)?.setText(R.string.key_deleted)
        findViewById<AppCompatButton>(R.id.btn_delete_wallet)?.isClickable = false
        findViewById<LinearLayout>(R.id.key_added_layout)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.enter_key_layout)?.visibility = View.VISIBLE

        viewModel?.deleteWallet()
        Handler().postDelayed({ populateViews() }, 1000)
    }

    /**
     * Reads the sync state stored in LocalData.Wallet, a separate source from the view model
     * checks that populateViews makes around this call.
     */
    private fun showProgressSyncState() {
        // Any state other than INIT, STARTED, IN_PROGRESS or COMPLETED hides the syncing label and
        // leaves the test container as it was.
        when (LocalData.Wallet.getSyncState()) {
            // Wallet still syncing: show the progress label
            SyncState.INIT, SyncState.STARTED, SyncState.IN_PROGRESS -> {
                findViewById<TextView?>(R.id.wallet_syncing_label)?.visibility = View.VISIBLE
                findViewById<LinearLayout?>(R.id.testContainer)?.visibility = View.GONE
            }
            // COMPLETED repeats the synced branch of populateViews: the admin check plus the
            // balance.
            SyncState.COMPLETED -> {
                if (HomeActivity.userType.contains("admin") && viewModel != null && viewModel?.isSynced() == true) {
                    findViewById<LinearLayout>(R.id.testContainer).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.testContainer).visibility = View.GONE
                }
                setWalletBalance()

            }
            else -> {
                findViewById<TextView?>(R.id.wallet_syncing_label)?.visibility = View.GONE
            }
        }
    }

    private fun setWalletBalance() {
        findViewById<TextView>(R.id.tv_balance_value).text = viewModel?.getBalance()
    }

    override fun onResume() {
        super.onResume()
        // Resets the label to the bare message; progress events append the percentage afterwards.
        findViewById<TextView>(R.id.wallet_syncing_label).text = getString(R.string.wallet_is_syncing_wait)
    }

    override fun onStart() {
        super.onStart()
        // The flag is true only while the activity is started, the same window in which EventBus
        // delivers events to it.
        isWalletScreenOpened = true
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        isWalletScreenOpened = false
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread and acts only while the syncing label is visible. Values 0 to 99
     * append a percentage, so 42 gives the wait text plus " 42%". A value of 100 recreates the
     * activity so it is rebuilt from the new state, -1 runs deleteWallet, and any other value is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWalletSyncProgress(event: WalletProgressEvent) {

        if (findViewById<TextView>(R.id.wallet_syncing_label) != null && findViewById<TextView>(R.id.wallet_syncing_label).visibility == View.VISIBLE) {

            if (event.progress in 0..99) {
                findViewById<TextView>(R.id.wallet_syncing_label).text =
                        getString(R.string.wallet_is_syncing_wait) + " " + event.progress + "%"
                Logger.showWalletLog("Block chain downloaded received " + event.progress)
            } else if (event.progress == 100) {
                recreate()
            } else if (event.progress == -1) {
                deleteWallet()
            }
        }

    }

    /**
     * Because the subscription is sticky, the last WalletSyncedEvent is delivered again at
     * registration in onStart, so a sync that finished while the screen was stopped is still seen.
     * When the event reports synced, the kit is started and the activity is recreated after 1000
     * ms.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onWalletSyncEvent(event: BaseActivity.WalletSyncedEvent) {
        if (event.walletSynced) {
            BountyApp.startKit()
            Handler().postDelayed({
                recreate()
            }, 1000)
        }

    }

    private fun sendCoins() {
    }

    companion object {
        @JvmStatic
        var isWalletScreenOpened: Boolean = false

    }
}
