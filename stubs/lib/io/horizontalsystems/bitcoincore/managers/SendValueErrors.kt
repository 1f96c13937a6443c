// Stands in for bitcoincore's SendValueErrors (library not served): a replacement written for this
// project, not the library's code. Thrown by BitcoinKit.send when the ledger can't pay.
package io.horizontalsystems.bitcoincore.managers

sealed class SendValueErrors(message: String) : Exception(message) {
    /** The ledger holds nothing at all. */
    class EmptyOutputs : SendValueErrors("No unspent outputs")

    /** The ledger holds less than the value asked for. */
    class InsufficientUnspentOutputs : SendValueErrors("Insufficient unspent outputs")
}
