// Stands in for hdwalletkit's Mnemonic (library not served): a replacement written for this
// project, not the library's code. BIP39 checking and seeding are handed to bitcoinj's MnemonicCode.
package io.horizontalsystems.hdwalletkit

import org.bitcoinj.crypto.MnemonicCode

class Mnemonic {

    /** BIP39 seed of [mnemonicKeys]; throws (MnemonicException) when they are not a valid phrase. */
    fun toSeed(mnemonicKeys: List<String>, passphrase: String = ""): ByteArray {
        validate(mnemonicKeys)
        return MnemonicCode.toSeed(mnemonicKeys, passphrase)
    }

    /** Throws when [words] are not a BIP39 phrase (unknown word, not 12..24 words, bad checksum). */
    fun validate(words: List<String>) {
        require(words.size in 12..24 && words.size % 3 == 0) { "BIP39 phrases have 12 to 24 words" }
        (MnemonicCode.INSTANCE ?: MnemonicCode()).check(words)
    }
}
