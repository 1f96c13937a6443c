package com.evriria.shared.tor

import java.util.Observable

class TorConnectionObserver : Observable() {
    var torConnected = TorStatus.DISCONNECTED

    fun post(value: TorStatus) {
        torConnected = value
        notifyObs()
    }

    private fun notifyObs() {
        // Without setChanged, notifyObservers notifies nobody.
        setChanged()
        notifyObservers()
    }
}
