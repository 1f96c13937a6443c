/*
 * Supplies the app's Bitcoin wallet kit to Koin, built from the stored seed phrase. The sync state
 * stored in LocalData.Wallet decides whether the kit is built, and the kit's listener rewrites
 * that state as syncing proceeds: IN_PROGRESS while running, COMPLETED when synced, ABORT on
 * failure, and STARTED after an empty API sync. Progress reaches the UI through AlertUtil and
 * EventBus WalletProgressEvent posts, where 100 marks completion and -1 marks an abort. The
 * listener is attached before start(), so no early state update is missed.
 */
package com.evriria.app.wallet

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evriria.shared.data.LocalData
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
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module
import java.util.Locale

val bitcoinKitModule = module {
    // A Koin single definition that receives the application context; the kit's listener keeps
    // that context for progress alerts.
    single { provideBitcoinKit(androidApplication()) }
}

// Builds and starts the kit only when the stored sync state is COMPLETED; otherwise returns null.
fun provideBitcoinKit(context: Context): BitcoinKit? {
    val btcKitNetworkParam = WalletUtils.getBtcKitNetworkParam()
    val btcKitSyncMode = WalletUtils.getBtcKitSyncMode()
    val seed = LocalData.Wallet.getSeedValue()
    // The mnemonic is split on single spaces, so each word must be separated by exactly one space.
    val words = seed.split(" ")

    if (LocalData.Wallet.getSyncState() == SyncState.COMPLETED) {
        // Saves local state IN_PROGRESS before building the kit; only the Synced callback saves
        // COMPLETED again.
        LocalData.Wallet.saveLocalState(SyncState.IN_PROGRESS)
        Logger.showWalletLog("Loading KOIN BTC Module with original seed")

        val kit =
            BitcoinKit(
                context, words,
                "EvririaWallet",
                btcKitNetworkParam, syncMode = btcKitSyncMode,
                bip = Bip.BIP44
            )

        kit.setListener(object : BitcoinKit.Listener {
            // These two overrides only defer to the listener's default behaviour.
            override fun onTransactionsDelete(hashes: List<String>) {
                super.onTransactionsDelete(hashes)
            }

            override fun onLastBlockInfoUpdate(blockInfo: BlockInfo) {
                super.onLastBlockInfoUpdate(blockInfo)
            }

            override fun onTransactionsUpdate(
                inserted: List<TransactionInfo>,
                updated: List<TransactionInfo>
            ) {
                super.onTransactionsUpdate(inserted, updated)
                // Only newly inserted transactions are logged; updated ones are ignored.
                Logger.showWalletLog(inserted.toString())
            }

            override fun onBalanceUpdate(balance: BalanceInfo) {
                super.onBalanceUpdate(balance)
                Logger.showWalletLog("Balance >>> $balance")
            }

            override fun onKitStateUpdate(state: BitcoinCore.KitState) {
                when (state) {
                    is BitcoinCore.KitState.Synced -> {
                        Logger.showWalletLog("Block chain downloaded Complete")
                        // The state is saved before the 100 event is posted, so subscribers
                        // reacting to that event read COMPLETED.
                        AlertUtil.showWalletProgress(100, context)
                        LocalData.Wallet.saveLocalState(SyncState.COMPLETED)
                        EventBus.getDefault().post(WalletProgressEvent(100))

                    }
                    is BitcoinCore.KitState.NotSynced -> {
                        // NotSynced ends the sync: abort saves state ABORT and posts progress -1.
                        abort("Not Synced")
                    }
                    is BitcoinCore.KitState.Syncing -> {
                        // Every progress tick saves IN_PROGRESS again.
                        LocalData.Wallet.saveLocalState(SyncState.IN_PROGRESS)
                        // For example, progress 0.45 formats to "0.45", then becomes "045" and logs
                        // 45. At 1.00, "1.00" becomes "100".
                        val progress = String.format(Locale.US, "%.2f", state.progress)
                        // Rounding also applies here: 0.456 formats to "0.46" and logs 46.
                        Logger.showWalletLog(
                            "Block chain downloaded ${
                                progress.replace(".", "").toInt()
                            } %"
                        )
                    }
                    is BitcoinCore.KitState.ApiSyncing -> {
                        // An API sync that found zero transactions saves state STARTED.
                        if (state.transactions == 0) {
                            // A nonzero transaction count leaves the stored state as it was.
                            LocalData.Wallet.saveState(SyncState.STARTED)
                        }
                    }
                }
            }
        })
        kit.start()
        return kit
    } else {
        // When the state is not COMPLETED, nothing is started and the stored state is left
        // untouched.
        return null
    }
}

/**
 * Marks the sync as failed. The ABORT state is saved on the calling thread, while the -1 progress
 * event and the toast showing the message are posted to the main looper, so both come from the
 * main thread.
 */
private fun abort(message: String) {
    LocalData.Wallet.saveState(SyncState.ABORT)
    Logger.showWalletLog("Wallet Sync Stopped")
    Handler(Looper.getMainLooper()).post {
        EventBus.getDefault().post(WalletProgressEvent(-1))
        Util.showLongToast(message)
    }
}
