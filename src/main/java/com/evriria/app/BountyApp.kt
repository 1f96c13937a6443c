/*
 * Sets up the app process: it starts Koin, builds a Tor service controller from saved library
 * preferences, and restores a BitcoinKit from the stored seed when the saved wallet sync state is
 * COMPLETED. The companion object holds process-wide state: the application instance, the running
 * kit and the Tor stop delay read at startup. Kit callbacks write sync state to Wallet storage,
 * log progress and post WalletProgressEvent values over EventBus: 100 when synced and -1 on abort.
 * onCreate must assign instance before anything reads context, because context dereferences it
 * with !!.
 */
package com.evriria.app

import android.app.Application
import android.app.Notification
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evriria.app.home.HomeActivity
import com.evriria.app.wallet.SyncState
import com.evriria.app.wallet.WalletProgressEvent
import com.evriria.shared.data.LocalData
import com.evriria.shared.data.LocalData.Wallet
import com.evriria.shared.data.Prefs
import com.evriria.shared.koin.allModules
import com.evriria.shared.tor.MyTorSettings
import com.evriria.shared.tor.TorEvents
import com.evriria.shared.tor.components.LibraryPrefs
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
import io.matthewnelson.topl_service.TorServiceController
import io.matthewnelson.topl_service.lifecycle.BackgroundManager
import io.matthewnelson.topl_service.notification.ServiceNotification
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import java.util.Locale

class BountyApp : Application() {

    companion object {

        /**
         * Assigned only in onCreate and never cleared afterwards.
         */
        var instance: BountyApp? = null
            private set

        /**
         * Throws NullPointerException if read before onCreate has run, because instance is
         * dereferenced with !!.
         */
        @JvmStatic
        val context: Context
            get() = instance!!.applicationContext

        /**
         * This stays null until startKit runs with sync state COMPLETED.
         */
        var bitcoinKit: BitcoinKit? = null
            private set

        /**
         * Assigned in startTorService; reading it earlier throws
         * UninitializedPropertyAccessException. It holds the stop delay as decimal text, which is
         * parsed back to Long whenever a controller builder is made.
         */
        lateinit var stopTorDelaySettingAtAppStartup: String
            private set

        /**
         * Network, sync mode and seed are read before the state check, but they are used only when
         * the check passes. Each call that passes the check builds and starts a new kit and
         * assigns it to bitcoinKit.
         */
        @JvmStatic
        fun startKit() {
            val btcKitNetworkParam = WalletUtils.getBtcKitNetworkParam()
            val btcKitSyncMode = WalletUtils.getBtcKitSyncMode()
            val seed = LocalData.Wallet.getSeedValue()
            // The seed is split on single spaces, so two spaces in a row produce an empty entry in
            // the word list.
            val words = seed.split(" ")

            // A wallet whose sync completed is restored from the saved seed.
            if (Wallet.getSyncState() == SyncState.COMPLETED) {
                // Local state becomes IN_PROGRESS before the kit is built and started.
                Wallet.saveLocalState(SyncState.IN_PROGRESS)

                // The kit is built from the seed words, the wallet id string, the network
                // parameter and the sync mode, using BIP44 derivation.
                bitcoinKit = BitcoinKit(
                    context,
                    words,
                    "EvririaWallet",
                    btcKitNetworkParam,
                    syncMode = btcKitSyncMode,
                    bip = Bip.BIP44
                )

                // The listener is attached before start() is called at the end of this block.
                bitcoinKit?.setListener(object : BitcoinKit.Listener {
                    override fun onBalanceUpdate(balance: BalanceInfo) {
                        super.onBalanceUpdate(balance)
                        Logger.showWalletLog("Balance >>> $balance")
                    }

                    override fun onLastBlockInfoUpdate(blockInfo: BlockInfo) {
                        super.onLastBlockInfoUpdate(blockInfo)
                    }

                    // Four kit states are handled. ApiSyncing with a non-zero transaction count
                    // falls through without a write. saveState and saveLocalState are separate
                    // writes, and Synced is the only case that calls both.
                    override fun onKitStateUpdate(state: BitcoinCore.KitState) {
                        when (state) {

                            is BitcoinCore.KitState.ApiSyncing -> {
                                if (state.transactions == 0) {
                                    // A zero transaction count during the API sync stage saves
                                    // STARTED.
                                    Wallet.saveState(SyncState.STARTED)
                                }
                            }
                            is BitcoinCore.KitState.Syncing -> {
                                Wallet.saveLocalState(SyncState.IN_PROGRESS)
                                // Locale.US forces a dot as the decimal separator, which the
                                // replace below depends on. In a comma locale, "0,46" would keep
                                // the comma and toInt() would throw.
                                val raw = String.format(Locale.US, "%.2f", state.progress)
                                // Formats progress to two decimals and drops the dot. For example,
                                // 0.456 becomes "0.46", then "046", then 46; 0.05 becomes "005",
                                // then 5; 1.0 becomes "100", then 100.
                                val number = raw.replace(".", "").toInt()
                                // The percentage is only logged here; no WalletProgressEvent is
                                // posted while syncing.
                                Logger.showWalletLog("Block chain downloaded $number %")
                            }
                            is BitcoinCore.KitState.Synced -> {
                                Logger.showWalletLog("Block chain downloaded Complete")
                                // The UI progress is shown at 100 before either sync state is
                                // stored.
                                AlertUtil.showWalletProgress(100, context)
                                // Synced stores COMPLETED in both stores; a later onCreate that
                                // reads it builds and starts the kit again.
                                Wallet.saveState(SyncState.COMPLETED)
                                Wallet.saveLocalState(SyncState.COMPLETED)
                                // Subscribers receive 100 on completion, while abort posts -1, so
                                // one event type carries both outcomes.
                                EventBus.getDefault().post(WalletProgressEvent(100))
                            }
                            is BitcoinCore.KitState.NotSynced -> {
                                // The NotSynced case goes through abort, which sets the local
                                // state to ABORT and notifies the UI.
                                abort("Not Synced")
                            }
                        }
                    }

                    override fun onTransactionsDelete(hashes: List<String>) {
                        super.onTransactionsDelete(hashes)
                    }

                    override fun onTransactionsUpdate(
                        inserted: List<TransactionInfo>,
                        updated: List<TransactionInfo>
                    ) {
                        super.onTransactionsUpdate(inserted, updated)
                        // Only the inserted transactions are logged; the updated list is passed to
                        // super and nothing more.
                        Logger.showWalletLog(inserted.toString())
                    }
                })
                bitcoinKit?.start()
            }
        }

        /**
         * Local state ABORT marks a stopped sync. The event and toast are posted to the main looper,
         * so any thread can call this.
         */
        @JvmStatic
        fun abort(msg: String) {
            // The state is written right away on the calling thread, while the event and toast run
            // later on the main thread.
            Wallet.saveLocalState(SyncState.ABORT)
            Logger.showWalletLog("Wallet Sync Stopped")
            // Each call creates a new Handler bound to the main looper.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                EventBus.getDefault().post(WalletProgressEvent(-1))
                Util.showLongToast(msg)
            }
        }

        /**
         * Builds the Tor notification with fixed channel strings and id 615. Tapping it opens
         * HomeActivity. VISIBILITY_SECRET keeps it off the secure lock screen, and
         * showNotification(false) is passed to the builder.
         */
        fun generateTorServiceNotificationBuilder(
            iconColorRes: Int,
            enableRestart: Boolean,
            enableStop: Boolean,

            ): ServiceNotification.Builder {
            return ServiceNotification.Builder(
                "Evriria",
                "Evriria",
                "Evriria",
                615
            )
                .setActivityToBeOpenedOnTap(HomeActivity::class.java, null, null, null)
                .setVisibility(Notification.VISIBILITY_SECRET)

                .setCustomColor(iconColorRes)
                .enableTorRestartButton(enableRestart)
                .enableTorStopButton(enableStop)
                .showNotification(false)
        }

        /**
         * Each explicit argument overrides the matching saved preference. Preferences are read
         * only for arguments left null, and only on the branch that needs them.
         */
        fun generateBackgroundManagerPolicy(
            prefs: Prefs,
            policy: String? = null,
            killApp: Boolean? = null,
            executionDelay: Int? = null,
        ): BackgroundManager.Builder.Policy {
            val builder = BackgroundManager.Builder()
            // Example: with policy null and a saved value of "BackgroundPolicy_RUN_IN_FOREGROUND",
            // killApp null makes the code read the saved kill-app setting. Any string that matches
            // neither case falls back to respecting resources with a delay of 20.
            return when (policy ?: LibraryPrefs.getBackgroundManagerPolicySetting(prefs)) {
                "BackgroundPolicy_RESPECT_RESOURCES" ->
                    builder.respectResourcesWhileInBackground(
                        executionDelay
                            ?: LibraryPrefs.getBackgroundManagerExecuteDelaySetting(prefs)
                    )

                "BackgroundPolicy_RUN_IN_FOREGROUND" ->
                    builder.runServiceInForeground(
                        killApp
                            ?: LibraryPrefs.getBackgroundManagerKillAppSetting(prefs)
                    )

                else ->
                    builder.respectResourcesWhileInBackground(20)
            }
        }

        /**
         * Returns an unbuilt builder; the caller must call build(). The value 14 and the two geoip
         * asset paths are passed to the constructor by position.
         */
        fun setupTorServices(
            application: Application,
            serviceNotificationBuilder: ServiceNotification.Builder,
            backgroundManagerPolicy: BackgroundManager.Builder.Policy,
            disableNetworkDelay: Long,
            restartTimeDelay: Long,
            stopServiceTimeDelay: Long,
            stopServiceOnTaskRemoved: Boolean,
            buildConfigDebug: Boolean
        ): TorServiceController.Builder {
            return TorServiceController.Builder(
                application,
                serviceNotificationBuilder,
                backgroundManagerPolicy,
                14,
                MyTorSettings(),
                "common/geoip",
                "common/geoip6"
            )
                .addTimeToDisableNetworkDelay(disableNetworkDelay)
                .addTimeToRestartTorDelay(restartTimeDelay)
                .addTimeToStopServiceDelay(stopServiceTimeDelay)
                .disableStopServiceOnTaskRemoved(stopServiceOnTaskRemoved)
                .setBuildConfigDebug(buildConfigDebug)
                .setEventBroadcaster(TorEvents())
        }
    }

    /**
     * The order is super, then instance, then Koin, then Tor, then the wallet. instance must be
     * set before startKit, because the kit constructor reads context.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        startKoin {
            // Android context
            androidContext(this@BountyApp)
            // modules
            modules(allModules())
        }
        startTorService()
        // startKit repeats this COMPLETED check itself, so the outer test only skips the call.
        if (LocalData.Wallet.getSyncState() == SyncState.COMPLETED) startKit()
    }

    private fun startTorService() {
        val prefs = Prefs.getInstance()

        val serviceNotificationBuilder = generateTorServiceNotificationBuilder(
            LibraryPrefs.getNotificationColorSetting(prefs),
            LibraryPrefs.getNotificationRestartEnableSetting(prefs),
            LibraryPrefs.getNotificationStopEnableSetting(prefs)
        )

        // Stored as a string in the companion so that other code can see the delay used at
        // startup; both builder calls below parse it back with toLong().
        stopTorDelaySettingAtAppStartup = LibraryPrefs.getControllerStopDelaySetting(prefs).toString()
        val torServiceControllerBuilder = setupTorServices(
            application = this@BountyApp,
            serviceNotificationBuilder = serviceNotificationBuilder,
            backgroundManagerPolicy = generateBackgroundManagerPolicy(prefs),
            disableNetworkDelay = LibraryPrefs.getControllerDisableNetworkDelay(prefs),
            restartTimeDelay = LibraryPrefs.getControllerRestartDelaySetting(prefs),
            stopServiceTimeDelay = stopTorDelaySettingAtAppStartup.toLong(),
            stopServiceOnTaskRemoved = LibraryPrefs.getControllerDisableStopServiceOnTaskRemovedSetting(prefs),
            buildConfigDebug = LibraryPrefs.getControllerBuildConfigDebugSetting(prefs)
        )

        // If build() throws, the controller is rebuilt once with the run-in-foreground policy,
        // killApp true and debug enabled. An exception from that second build is not caught and
        // leaves onCreate.
        try {
            torServiceControllerBuilder.build()
        } catch (e: Exception) {
            // The message is logged only when it is non-null; the exception itself is dropped.
            e.message?.let { Logger.showTorLog(it) }
            setupTorServices(
                application = this@BountyApp,
                serviceNotificationBuilder = serviceNotificationBuilder,
                backgroundManagerPolicy = generateBackgroundManagerPolicy(
                    prefs,
                    policy = "BackgroundPolicy_RUN_IN_FOREGROUND",
                    killApp = true
                ),
                disableNetworkDelay = LibraryPrefs.getControllerDisableNetworkDelay(prefs),
                restartTimeDelay = LibraryPrefs.getControllerRestartDelaySetting(prefs),
                stopServiceTimeDelay = stopTorDelaySettingAtAppStartup.toLong(),
                stopServiceOnTaskRemoved = LibraryPrefs.getControllerDisableStopServiceOnTaskRemovedSetting(prefs),
                buildConfigDebug = true
            ).build()
        }

        // The broadcaster may be null, so it is used only through let. The cast relies on
        // setupTorServices having registered a TorEvents instance; the current process ID is then
        // sent as a log message.
        TorServiceController.appEventBroadcaster?.let {
            (it as TorEvents).broadcastLogMessage("SampleApp|Application|Process ID: ${android.os.Process.myPid()}")
        }
    }
}
