// Stands in for bitcoincore's BitcoinCore (library not served): a replacement written for this
// project, not the library's code. Holds only the kit states and sync modes the app names.
package io.horizontalsystems.bitcoincore

class BitcoinCore private constructor() {

    sealed class KitState {
        object Synced : KitState() {
            override fun toString() = "Synced"
        }

        class NotSynced(val exception: Throwable) : KitState() {
            override fun toString() = "NotSynced(${exception.message})"
        }

        /** progress runs from 0.0 to below 1.0; Synced follows. */
        class Syncing(val progress: Double) : KitState() {
            override fun toString() = "Syncing($progress)"
        }

        class ApiSyncing(val transactions: Int) : KitState() {
            override fun toString() = "ApiSyncing($transactions)"
        }
    }

    /** Accepted and kept; the on-device ledger syncs the same way whatever the mode. */
    sealed class SyncMode {
        class Full : SyncMode()
        class Api : SyncMode()
        class NewWallet : SyncMode()
    }
}
