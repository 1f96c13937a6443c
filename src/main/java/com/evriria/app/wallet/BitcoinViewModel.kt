/*
 * Gives the UI access to the Bitcoin wallet. It checks and saves a seed phrase, restarts
 * BitcoinSyncService to sync it, reports sync status from the stored states, formats the balance
 * and sends payments through the shared kit in BountyApp. Loading follows a fixed order:
 * loadWallet, loadFromPhrase, restartKit, then deleteWallet, which stops the service, clears kit
 * data and writes ABORT. After that, both states are reset to INIT and the service is started. Kit
 * access depends on the local state, while the balance depends on the other stored state. Results
 * reach observers through the LiveData fields.
 */
package com.evriria.app.wallet

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evriria.R
import com.evriria.app.BountyApp
import com.evriria.shared.data.LocalData
import com.evriria.shared.utils.Logger
import com.evriria.shared.utils.Util
import com.evriria.shared.utils.WalletUtils
import io.horizontalsystems.bitcoincore.managers.SendValueErrors
import io.horizontalsystems.bitcoincore.models.TransactionDataSortType
import io.horizontalsystems.bitcoinkit.BitcoinKit
import io.horizontalsystems.hdwalletkit.Mnemonic
import java.util.HashMap
import java.util.Locale

class BitcoinViewModel(private val context: Application) : AndroidViewModel(context) {

    var coinsSent = MutableLiveData<String>()

    var coinsReceived = MutableLiveData<String>()

    /**
     * Set with value, so loadWallet must be called on the main thread.
     */
    var isKeyValid = MutableLiveData<Boolean>()

    @JvmField
    var squintTransaction = MutableLiveData<String>()

    /**
     * A kit is returned only when the local sync state is COMPLETED, so sending is blocked until
     * syncing completes.
     */
    fun getBtcKit(): BitcoinKit? {
        return if (isSynced())
            BountyApp.bitcoinKit else null
    }

    fun isSynced(): Boolean {
        return LocalData.Wallet.getLocalSyncState() == SyncState.COMPLETED
    }

    /**
     * If syncing is not complete, getBtcKit returns null and send is never called. transaction
     * stays null and "trx-error" is posted without a toast.
     */
    fun payToSquint(mBtcAmount: Double) {
        var isSuccess = false
        var transactionId: String? = null
        val amountToSend = WalletUtils.getAmountToSend(mBtcAmount)
        try {
            // Sends with a fixed fee rate of 81 and a shuffled output order, with plugin data from
            // WalletUtils.
            val transaction = getBtcKit()?.send(
                "17iEFY65DHnjXW8bXgjUR3UJ98NvNuMkc5",
                amountToSend,
                feeRate = 81,
                sortType = TransactionDataSortType.Shuffle,
                pluginData = WalletUtils.getPluginData()
            )
            isSuccess = transaction != null
            transactionId = transaction?.header?.uid
            Logger.showWalletLog("Transaction >>>> ${transaction?.header?.serializedTxInfo}")
        } catch (error: Exception) {
            // Insufficient or empty outputs get a balance-specific toast, and any other exception
            // gets a generic one. Both cases post "trx-error".
            if (error is SendValueErrors.InsufficientUnspentOutputs ||
                error is SendValueErrors.EmptyOutputs
            ) {
                Util.showToast(R.string.insufficient_balance_go_to_manage_wallet_in_settings)
            } else
                Util.showToast(R.string.bitcoin_transaction_error)
        }
        if (isSuccess)
            squintTransaction.postValue(transactionId)
        else
            squintTransaction.postValue("trx-error")
    }

    fun isWalletSynced(): Boolean {
        return LocalData.Wallet.getSyncState() == SyncState.COMPLETED
    }

    fun isWalletSyncing(): Boolean {
        // COMPLETED counts too, so a finished sync in either stored state also reports as syncing.
        return isRemoteWalletSyncing() || isLocalWalletSyncing()
    }

    fun isRemoteWalletSyncing(): Boolean {
        return (LocalData.Wallet.getSyncState() == SyncState.STARTED ||
                LocalData.Wallet.getSyncState() == SyncState.IN_PROGRESS ||
                LocalData.Wallet.getSyncState() == SyncState.COMPLETED)
    }

    fun isLocalWalletSyncing(): Boolean {
        return  (LocalData.Wallet.getLocalSyncState() == SyncState.STARTED ||
                LocalData.Wallet.getLocalSyncState() == SyncState.IN_PROGRESS ||
                LocalData.Wallet.getLocalSyncState() == SyncState.COMPLETED)
    }


    fun isValidAddress(publicKey: String) {
        BountyApp.bitcoinKit?.validateAddress(publicKey, HashMap())
    }

    fun getBalance(): String {
        // Locale.US keeps the decimal separator a dot. For example, 2.5 gives "2.50".
        return "%.2f".format(Locale.US, getMilliBtcBalance())
    }

    fun getMilliBtcBalance(): Float {

        return if (BountyApp.bitcoinKit != null && isWalletSynced())
            // Converts satoshis to millibitcoin. For example, 250000 spendable gives 250000 /
            // 100000000 = 0.0025 BTC, then × 1000 = 2.5.
            BountyApp.bitcoinKit!!.balance.spendable.toFloat() / 100000000 * 1000
        else
            0f
    }

    fun loadWallet(keyValue: String) {
        // A phrase with no space is rejected before any mnemonic check.
        if (!keyValue.contains(" ")) {
            isKeyValid.value = false
            return
        }
        val words = keyValue.split(" ")
        try {
            // Used only as a check: the derived seed is discarded, and a thrown exception marks
            // the key invalid.
            Mnemonic().toSeed(words)
        } catch (error: Exception) {
            isKeyValid.value = false
            return
        }
        isKeyValid.value = true
        loadFromPhrase(keyValue)
    }

    private fun loadFromPhrase(mnemonics: String) {
        // The seed is saved before the restart, so the new service reads this phrase in
        // onStartCommand.
        LocalData.Wallet.saveSeed(mnemonics)
        restartKit()
    }

    private fun restartKit() {
        // This must run before the INIT resets, because removeOldWallets writes ABORT and would
        // overwrite them.
        deleteWallet()
        LocalData.Wallet.saveState(SyncState.INIT)
        LocalData.Wallet.saveLocalState(SyncState.INIT)
        startSyncService()
    }

    fun deleteWallet() {
        // The service is stopped first, so its own kit is stopped in onDestroy before stored
        // wallet data is cleared.
        stopService()
        removeOldWallets()
    }

    fun removeOldWallets() {
        // Only the kit held in BountyApp is stopped and cleared. When it is null, just the states
        // are reset.
        if (BountyApp.bitcoinKit != null) {
            try {
                BountyApp.bitcoinKit?.stop()
                // Clears stored data for both wallet ids on the current network.
                BitcoinKit.clear(
                    context,
                    WalletUtils.getBtcKitNetworkParam(),
                    "EvririaWallet"
                )
                BitcoinKit.clear(
                    context,
                    WalletUtils.getBtcKitNetworkParam(),
                    "EvririaDefaultWallet"
                )
                Logger.showWalletLog("Wallet Sync Stopped")
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.showWalletLog("Wallet Sync Stopped Failed")
            }
        }
        // Both states become ABORT even when no kit exists or clearing fails.
        LocalData.Wallet.saveState(SyncState.ABORT)
        LocalData.Wallet.saveLocalState(SyncState.ABORT)
    }

    private fun stopService() {
        val intent = Intent(context, BitcoinSyncService::class.java)
        context.stopService(intent)
    }

    private fun startSyncService() {
        val intent = Intent(context, BitcoinSyncService::class.java)
        // Requires the service to call startForeground quickly, which
        // BitcoinSyncService.onStartCommand does first.
        ContextCompat.startForegroundService(context, intent)
    }

}
