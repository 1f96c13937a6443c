package com.evriria.app.wallet

/** Wallet sync progress on EventBus: 0 to 99 while syncing, 100 when done, -1 when it failed. */
data class WalletProgressEvent(val progress: Int)
