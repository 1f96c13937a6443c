// Stands in for bitcoincore's models (library not served): a replacement written for this project,
// not the library's code. Plain value types the kit replacement hands to the app.
package io.horizontalsystems.bitcoincore.models

/** Satoshis; spendable is what the on-device ledger holds. */
data class BalanceInfo(val spendable: Long, val unspendable: Long = 0)

data class BlockInfo(val headerHash: String, val height: Int, val timestamp: Long?)

/** One ledger entry: amount is signed (+ received, - sent), in satoshis. */
data class TransactionInfo(
    val uid: String,
    val transactionHash: String,
    val amount: Long,
    val fee: Long?,
    val address: String?,
    val timestamp: Long
)

enum class TransactionDataSortType { None, Shuffle, Bip69 }

/** Extra output data for plugins; accepted by send/validateAddress and ignored. */
interface IPluginData

class Transaction(val uid: String, val hash: String, val serializedTxInfo: String)

class FullTransaction(val header: Transaction)
