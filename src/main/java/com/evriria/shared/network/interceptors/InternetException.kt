/*
 * Signals that the network cannot be reached, always reporting one fixed message.
 */
package com.evriria.shared.network.interceptors

import java.io.IOException

class InternetException(cause: Throwable? = null) : IOException(cause) {
    override val message: String
        get() = "Please check your internet connection"
}
