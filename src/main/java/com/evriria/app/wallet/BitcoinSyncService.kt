/*
 * Runs a foreground Android service that builds a BitcoinKit from the saved seed phrase, starts
 * it, and turns the kit's listener callbacks into saved sync states, progress notifications and
 * EventBus events. onStartCommand shows the foreground notification, stops any kit the service
 * already holds, creates a fresh one and registers the service as its listener. From then on, kit
 * state updates drive the flow. Syncing updates write IN_PROGRESS and refresh the progress
 * notification. Synced runs setSyncComplete and NotSynced runs abort; both end in stopSelf, and
 * onDestroy then stops the kit. The service writes state only through LocalData.Wallet.saveState
 * and never touches the local state.
 */
package com.evriria.app.wallet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.evriria.BaseActivity
import com.evriria.R
import com.evriria.app.home.HomeActivity
import com.evriria.shared.data.LocalData
import com.evriria.shared.data.Prefs
import com.evriria.shared.utils.AlertUtil
import com.evriria.shared.utils.Logger
import com.evriria.shared.utils.Util
import com.evriria.shared.utils.WalletUtils
import io.horizontalsystems.bitcoincore.BitcoinCore
import io.horizontalsystems.bitcoincore.core.Bip
import io.horizontalsystems.bitcoincore.models.BalanceInfo
import io.horizontalsystems.bitcoincore.models.BlockInfo
import io.horizontalsystems.bitcoincore.models.TransactionInfo
import io.horizontalsystems.bitcoinkit.BitcoinKit
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class BitcoinSyncService : Service(), BitcoinKit.Listener {

    /**
     * Assigned only in onStartCommand, so onDestroy and onStartCommand check isInitialized before
     * stopping it.
     */
    private lateinit var bitcoinKit: BitcoinKit
    /**
     * Network and sync mode are read once, when the service object is constructed, so changes take
     * effect only for a new service instance.
     */
    private val networkType = WalletUtils.getBtcKitNetworkParam()
    private val syncMode = WalletUtils.getBtcKitSyncMode()
    /**
     * Null until onCreate. showProgress and createNotificationChannel use safe calls, so they
     * silently do nothing while it is null.
     */
    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NotificationManager::class.java)
    }

    override fun onBalanceUpdate(balance: BalanceInfo) {
        super.onBalanceUpdate(balance)
        Logger.showWalletLog("Balance >>> $balance")
    }

    /**
     * Each branch either updates progress or ends the service; Synced and NotSynced both lead to
     * stopSelf.
     */
    override fun onKitStateUpdate(state: BitcoinCore.KitState) {
        Logger.showWalletLog("Sync State >>> $state")
        when (state) {
            is BitcoinCore.KitState.Synced -> {
                setSyncComplete()
            }
            is BitcoinCore.KitState.ApiSyncing -> {
                // STARTED is recorded only when the API phase reports zero transactions.
                if (state.transactions == 0)
                    LocalData.Wallet.saveState(SyncState.STARTED)
            }
            is BitcoinCore.KitState.Syncing -> {
                // Turn the fractional progress text into a whole percentage
                val progress = "%.2f".format(Locale.US, state.progress)
                // Turns "%.2f" text into a whole percentage: 0.45 gives "0.45", then "045", then
                // 45. 0.07 gives "007", then 7. 0.996 gives "1.00", then "100", then 100.
                val percent = progress.replace(".", "").toInt()
                Logger.showWalletLog("Block chain downloaded $percent %")
                // At 100 the state and notification are left alone. The Synced branch writes state
                // COMPLETED and shows 100.
                if (percent == 100) return
                // Written on every Syncing update below 100, so a stop between updates leaves
                // IN_PROGRESS in place until another state is saved.
                LocalData.Wallet.saveState(SyncState.IN_PROGRESS)
                // The progress event goes out only while the wallet screen flag is set, but the
                // notification below is refreshed either way.
                if (ManageWalletActivity.isWalletScreenOpened) {
                    // Posting through a main-looper Handler makes the EventBus post call run on
                    // the main thread.
                    Handler(Looper.getMainLooper()).post {
                        EventBus.getDefault().post(WalletProgressEvent(percent))
                        Logger.showWalletLog("Block chain downloaded posted \n")
                    }
                }
                showProgress(percent)
            }
            is BitcoinCore.KitState.NotSynced -> {
                abort("Not Synced")
            }
        }
    }

    /**
     * Writes state COMPLETED, which BitcoinViewModel treats as synced, then notifies any open screen
     * and stops the service.
     */
    private fun setSyncComplete() {
        showProgress(100)
        LocalData.Wallet.saveState(SyncState.COMPLETED)
        // The synced event is skipped when neither the home screen nor the wallet screen flag is
        // set; the saved state still records completion.
        if (HomeActivity.isAppAlive || ManageWalletActivity.isWalletScreenOpened)
            EventBus.getDefault().post(BaseActivity.WalletSyncedEvent(true))
        // Stopping the service triggers onDestroy, which stops the kit.
        stopSelf()
    }

    override fun onLastBlockInfoUpdate(blockInfo: BlockInfo) {
        super.onLastBlockInfoUpdate(blockInfo)
    }

    override fun onTransactionsDelete(hashes: List<String>) {
        super.onTransactionsDelete(hashes)
    }

    override fun onTransactionsUpdate(
        inserted: List<TransactionInfo>,
        updated: List<TransactionInfo>
    ) {
        super.onTransactionsUpdate(inserted, updated)
        Logger.showWalletLog(inserted.toString())
    }

    override fun onDestroy() {
        // Guards against destruction before any start command created a kit.
        if (::bitcoinKit.isInitialized) bitcoinKit.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {


        Logger.showWalletLog("Start Wallet Syncing job")
        // startForeground must run soon after ContextCompat.startForegroundService, so it comes
        // before the slower kit setup.
        setForegroundNotification()

        // The saved phrase is split on single spaces, matching how BitcoinViewModel.loadWallet
        // splits it.
        val words = LocalData.Wallet.getSeedValue().split(" ")
        // A repeated start command replaces the kit, so the old one is stopped first to avoid two
        // kits syncing at once.
        if (::bitcoinKit.isInitialized) bitcoinKit.stop()
        // The wallet id "EvririaWallet" is one of the two ids that
        // BitcoinViewModel.removeOldWallets clears.
        bitcoinKit = BitcoinKit(applicationContext, words, "EvririaWallet", networkType, syncMode = syncMode, bip = Bip.BIP44)
        bitcoinKit.setListener(this)
        bitcoinKit.start()

        Logger.showWalletLog("Finish Foreground job")

        // If the process is killed, the system does not recreate the service; a new start comes
        // only from an explicit start call.
        return START_NOT_STICKY
    }

    private fun setForegroundNotification() {
        createNotificationChannel()
        val notification = NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        applicationContext.resources,
                        R.drawable.ic_notification
                    )
                )
                .setContentTitle(TAG)
                .build()
        // Id 1 differs from NOTIFICATION_ID 42, so the foreground notification and the progress
        // notification from showProgress are separate.
        startForeground(1, notification)
    }

    /**
     * Writes state ABORT, clears the loaded-with-key flag and sends -1 as a progress value so the
     * wallet screen can tell a stop from progress.
     */
    private fun abort(message: String) {
        LocalData.Wallet.saveState(SyncState.ABORT)
        Prefs.getInstance().put("WALLET_LOADED_WITH_KEY", false)
        Logger.showWalletLog("Wallet Sync Stopped")
        Handler(Looper.getMainLooper()).post {
            EventBus.getDefault().post(WalletProgressEvent(-1))
            Util.showLongToast(message)
        }
        stopSelf()
    }

    private fun showProgress(progress: Int) {
        // Reusing NOTIFICATION_ID replaces the previous progress notification rather than adding a
        // new one.
        notificationManager?.notify(
                NOTIFICATION_ID,
                AlertUtil.getWalletNotification(progress, applicationContext)
        )
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once; later starts find it and skip creation.
            if (notificationManager?.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(
                        channelId,
                        TAG,
                        NotificationManager.IMPORTANCE_LOW
                )
                notificationManager?.createNotificationChannel(channel)
            }
        }
    }

    companion object {
        const val NOTIFICATION_ID = 42
        const val channelId = "Wallet-Syncing"
        /**
         * Used both as the foreground notification title and as the channel's visible name.
         */
        const val TAG = "Syncing Bitcoin Wallet"
    }
}
