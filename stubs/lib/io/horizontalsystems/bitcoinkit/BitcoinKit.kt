// Stands in for BitcoinKit (library not served): a replacement written for this project, not the
// library's code. Keys and addresses come from bitcoinj (BIP39 seed, BIP44 m/44'/coin'/0'/0/0,
// legacy P2PKH receive address, Address.fromString checks). There is no peer-to-peer network: a
// plain ledger file, <filesDir>/bitcoin-ledger/<walletId>.txt, stands in for the chain. Every kit
// built with the same walletId shares it; balance.spendable is its sum; send() checks the address
// and the sum, records the payment (no miner fee is charged) and returns its id; clear() deletes it.
// start() reports Syncing(0.0), Syncing(0.5), the balance, then Synced. Listener callbacks run on
// one background thread ("BitcoinKit-callbacks"), never on the caller's thread.
//
// Crediting the ledger from a test (coins received from outside):
//     BitcoinKit.receive(context, "EvririaWallet", 150_000L)   // by walletId, any time
//     kit.receive(150_000L)                                       // on a built kit
// Both append a receipt, return its TransactionInfo and tell started kits of that walletId
// (onTransactionsUpdate, onBalanceUpdate).
package io.horizontalsystems.bitcoinkit

import android.content.Context
import io.horizontalsystems.bitcoincore.BitcoinCore
import io.horizontalsystems.bitcoincore.core.Bip
import io.horizontalsystems.bitcoincore.managers.SendValueErrors
import io.horizontalsystems.bitcoincore.models.BalanceInfo
import io.horizontalsystems.bitcoincore.models.BlockInfo
import io.horizontalsystems.bitcoincore.models.FullTransaction
import io.horizontalsystems.bitcoincore.models.IPluginData
import io.horizontalsystems.bitcoincore.models.Transaction
import io.horizontalsystems.bitcoincore.models.TransactionDataSortType
import io.horizontalsystems.bitcoincore.models.TransactionInfo
import io.horizontalsystems.hdwalletkit.Mnemonic
import org.bitcoinj.core.Address
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.params.RegTestParams
import org.bitcoinj.params.TestNet3Params
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class BitcoinKit(
    context: Context,
    words: List<String>,
    val walletId: String,
    val networkType: NetworkType = NetworkType.MainNet,
    val syncMode: BitcoinCore.SyncMode = BitcoinCore.SyncMode.Api(),
    val bip: Bip = Bip.BIP44
) {
    enum class NetworkType { MainNet, TestNet, RegTest }

    interface Listener {
        fun onTransactionsUpdate(inserted: List<TransactionInfo>, updated: List<TransactionInfo>) {}
        fun onTransactionsDelete(hashes: List<String>) {}
        fun onBalanceUpdate(balance: BalanceInfo) {}
        fun onLastBlockInfoUpdate(blockInfo: BlockInfo) {}
        fun onKitStateUpdate(state: BitcoinCore.KitState) {}
    }

    private val params: NetworkParameters = paramsOf(networkType)
    private val ledger = ledgerFile(context, walletId)
    private val seed: ByteArray = Mnemonic().toSeed(words) // throws for an invalid phrase
    private val receive: String by lazy {
        val coin = if (networkType == NetworkType.MainNet) 0 else 1
        var key = HDKeyDerivation.createMasterPrivateKey(seed)
        for (child in listOf(
            ChildNumber(bip.purpose, true), ChildNumber(coin, true), ChildNumber(0, true),
            ChildNumber(0, false), ChildNumber(0, false)
        )) key = HDKeyDerivation.deriveChildKey(key, child)
        LegacyAddress.fromKey(params, key).toString()
    }

    @Volatile
    private var listener: Listener? = null

    @Volatile
    private var started = false

    val balance: BalanceInfo
        get() = BalanceInfo(sum(ledger))

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun start() {
        if (started) return
        started = true
        running.add(this)
        notify { l ->
            l.onKitStateUpdate(BitcoinCore.KitState.Syncing(0.0))
            l.onKitStateUpdate(BitcoinCore.KitState.Syncing(0.5))
            l.onBalanceUpdate(balance)
            l.onKitStateUpdate(BitcoinCore.KitState.Synced)
        }
    }

    fun stop() {
        started = false
        running.remove(this)
    }

    fun receiveAddress(): String = receive

    /** Throws (bitcoinj AddressFormatException) when [address] is not valid on this network. */
    fun validateAddress(address: String, pluginData: Map<Byte, IPluginData>) {
        Address.fromString(params, address)
    }

    fun send(
        address: String,
        value: Long,
        feeRate: Int,
        sortType: TransactionDataSortType = TransactionDataSortType.Shuffle,
        pluginData: Map<Byte, IPluginData> = emptyMap()
    ): FullTransaction {
        validateAddress(address, pluginData)
        require(value > 0) { "value must be positive: $value" }
        val info = synchronized(LOCK) {
            val held = sum(ledger)
            if (held <= 0) throw SendValueErrors.EmptyOutputs()
            if (value > held) throw SendValueErrors.InsufficientUnspentOutputs()
            append(ledger, -value, address)
        }
        announce(ledger, info)
        return FullTransaction(
            Transaction(info.uid, info.transactionHash, "to=$address value=$value feeRate=$feeRate")
        )
    }

    /** Test hook: credits this kit's ledger as coins received from outside. */
    fun receive(satoshis: Long): TransactionInfo = credit(ledger, satoshis)

    private fun notify(block: (Listener) -> Unit) {
        callbacks.execute {
            val l = listener
            if (started && l != null) block(l)
        }
    }

    companion object {
        private val LOCK = Any()
        private val random = SecureRandom()
        private val running = CopyOnWriteArraySet<BitcoinKit>()
        private val callbacks = Executors.newSingleThreadExecutor { r ->
            Thread(r, "BitcoinKit-callbacks").apply { isDaemon = true }
        }

        /** Deletes the ledger of [walletId]. */
        @JvmStatic
        fun clear(context: Context, networkType: NetworkType, walletId: String) {
            synchronized(LOCK) { ledgerFile(context, walletId).delete() }
        }

        /** Test hook: credits the ledger of [walletId] as coins received from outside. */
        @JvmStatic
        fun receive(context: Context, walletId: String, satoshis: Long): TransactionInfo =
            credit(ledgerFile(context, walletId), satoshis)

        private fun credit(file: File, satoshis: Long): TransactionInfo {
            require(satoshis > 0) { "satoshis must be positive: $satoshis" }
            val info = synchronized(LOCK) { append(file, satoshis, null) }
            announce(file, info)
            return info
        }

        private fun announce(file: File, info: TransactionInfo) {
            val balance = BalanceInfo(sum(file))
            for (kit in running) if (kit.ledger == file) kit.notify { l ->
                l.onTransactionsUpdate(listOf(info), emptyList())
                l.onBalanceUpdate(balance)
            }
        }

        private fun paramsOf(type: NetworkType): NetworkParameters = when (type) {
            NetworkType.MainNet -> MainNetParams.get()
            NetworkType.TestNet -> TestNet3Params.get()
            NetworkType.RegTest -> RegTestParams.get()
        }

        private fun ledgerFile(context: Context, walletId: String) =
            File(File(context.filesDir, "bitcoin-ledger"), "$walletId.txt").absoluteFile

        // One line an entry: "<uid> <signed satoshis> <epoch ms> <address or ->".
        private fun entries(file: File): List<TransactionInfo> = synchronized(LOCK) {
            if (!file.exists()) return emptyList()
            file.readLines().filter { it.isNotBlank() }.map { line ->
                val p = line.trim().split(" ")
                TransactionInfo(p[0], p[0], p[1].toLong(), 0, p[3].takeIf { it != "-" }, p[2].toLong())
            }
        }

        private fun sum(file: File): Long = entries(file).sumOf { it.amount }

        private fun append(file: File, amount: Long, address: String?): TransactionInfo {
            val uid = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            val info = TransactionInfo(uid, uid, amount, 0, address, System.currentTimeMillis())
            file.parentFile?.mkdirs()
            file.appendText("$uid $amount ${info.timestamp} ${address ?: "-"}\n")
            return info
        }
    }
}
