// Stands in for bitcoincore's Bip (library not served): a replacement written for this project,
// not the library's code. Only BIP44 (legacy P2PKH addresses, purpose 44') is supported.
package io.horizontalsystems.bitcoincore.core

enum class Bip(val purpose: Int) {
    BIP44(44)
}
