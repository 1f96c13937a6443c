package com.evriria.shared.tor

import com.evriria.ObserverUtils

/**
 * Tor's local ports and the start-up flags TorProxyService keeps, and the check that network
 * requests may go out: Tor is connected, or the user chose to go on without it.
 */
object TorConstants {
    @JvmField
    var TOR_SOCK_PORT = 9050
    const val TOR_HTTP_PORT = 8118
    @JvmField
    var FIRST_OFF = true
    @JvmField
    var FIRST_STOPPING = true

    @JvmStatic
    fun isAllowed(): Boolean = isAllowed(ObserverUtils.torObserver.torStatus)

    @JvmStatic
    fun isAllowed(status: TorStatus): Boolean =
        status == TorStatus.CONNECTED || status == TorStatus.DISABLED_BY_USER
}
