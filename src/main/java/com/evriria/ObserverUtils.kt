/*
 * Holds the single app-wide TorConnectionObserver shared by every activity.
 */
package com.evriria

import com.evriria.shared.tor.TorConnectionObserver

object ObserverUtils {

    @JvmField
    val torObserver = TorConnectionObserver()

}
