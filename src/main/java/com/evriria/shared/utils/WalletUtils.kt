package com.evriria.shared.utils

import io.horizontalsystems.bitcoincore.BitcoinCore
import io.horizontalsystems.bitcoincore.models.IPluginData
import io.horizontalsystems.bitcoinkit.BitcoinKit
import kotlin.math.roundToLong

/** The wallet kit's network and sync mode, and mBTC amounts in satoshis. */
object WalletUtils {
    fun getBtcKitNetworkParam(): BitcoinKit.NetworkType = BitcoinKit.NetworkType.MainNet

    fun getBtcKitSyncMode(): BitcoinCore.SyncMode = BitcoinCore.SyncMode.Api()

    /** 1 mBTC is 100000 satoshis. */
    fun getAmountToSend(milliBtc: Double): Long = (milliBtc * 100_000).roundToLong()

    fun getPluginData(): Map<Byte, IPluginData> = mapOf()
}
