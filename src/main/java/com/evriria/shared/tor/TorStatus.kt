package com.evriria.shared.tor

/**
 * Tor related enums
 * */
enum class TorStatus {
    /**
     * DISABLED_BY_USER, like DISCONNECTED, lets TorProxyService start Tor.
     */
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISABLED_BY_USER
}
