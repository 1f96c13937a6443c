/*
 * Stores the latest TorStatus and notifies java.util.Observable observers on every post, even when
 * the value is unchanged.
 */
package com.evriria.shared.tor

import java.util.Observable

class TorConnectionObserver : Observable() {
    var torStatus = TorStatus.DISCONNECTED

    fun post(value: TorStatus) {
        torStatus = value
        notifyObs()
    }

    private fun notifyObs() {
        setChanged()
        notifyObservers()
    }
}
