/*
 * Receives Tor service callbacks and republishes port info, bandwidth and state as LiveData for
 * the UI. Bandwidth and state keep their last raw values, so a repeated callback posts nothing
 * new. Log, notice, debug and exception messages all go to broadcastLogMessage, which only checks
 * their shape.
 */
package com.evriria.shared.tor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.matthewnelson.topl_service_base.TorPortInfo
import io.matthewnelson.topl_service_base.TorServiceEventBroadcaster
import io.matthewnelson.topl_service_base.ServiceUtilities

class TorEvents : TorServiceEventBroadcaster()
{
    /**
     * Stays null until the service first reports its ports.
     */
    private val liveTorPortInfo: MutableLiveData<TorPortInfo?> = MutableLiveData(null)
    fun getLiveTorPortInfo(): LiveData<TorPortInfo?> = liveTorPortInfo

    /**
     * Kept as the raw strings from the service so that each new report can be compared with the
     * last one as text.
     */
    private var lastDownload: String = "0"  // temporary "as a just in case" value
    private var lastUpload: String = "0"  // temporary "as a just in case" value
    private val liveBandwidth: MutableLiveData<String> = MutableLiveData(
            ServiceUtilities
                    .getFormattedBandwidthString(
                            0L,
                            0L))
    fun getLiveBandwidth(): LiveData<String> = liveBandwidth

    private var lastState: String = "Tor: Off"
    private var lastNetworkState: String = "Network: disabled"
    private val liveTorState: MutableLiveData<TorStateData> = MutableLiveData(TorStateData(lastState, lastNetworkState))
    fun getLiveTorState(): LiveData<TorStateData> = liveTorState

    inner class TorStateData(val state: String, val networkState: String)

    override fun broadcastPortInformation(torPortInfo: TorPortInfo) {
        liveTorPortInfo.value = torPortInfo
    }

    override fun broadcastBandwidth(bytesRead: String, bytesWritten: String) {
        // E.g. after "0"/"0", a report of "120"/"40" is stored, while the same pair again is
        // skipped.
        if (bytesRead != lastDownload || bytesWritten != lastUpload) {
            lastDownload = bytesRead
            lastUpload = bytesWritten

            // The last values are updated even with no observer, so an observer that attaches
            // later sees the old formatted text until the next change; toLong throws on text that
            // is not a number.
            if (liveBandwidth.hasActiveObservers()) {
                liveBandwidth.value = ServiceUtilities.getFormattedBandwidthString(lastDownload.toLong(), lastUpload.toLong())
            }
        }
    }

    override fun broadcastDebug(msg: String) {
        broadcastLogMessage(msg)
    }

    override fun broadcastException(msg: String?, e: Exception) {
        // An exception with a null or empty message is neither logged nor printed.
        if (msg.isNullOrEmpty())
            return

        broadcastLogMessage(msg)
        e.printStackTrace()
    }

    override fun broadcastLogMessage(logMessage: String?) {
        if (logMessage.isNullOrEmpty())
            return

        val split = logMessage.split("|")
        // Messages with fewer than three '|'-separated parts are dropped here.
        if (split.size < 3)
            return
    }

    override fun broadcastNotice(msg: String) {
        broadcastLogMessage(msg)
    }

    override fun broadcastTorState(state: String, networkState: String) {
        if (state != lastState || networkState != lastNetworkState) {
            lastState = state
            lastNetworkState = networkState

            // Posting with value requires the main thread, and only a change in either string
            // posts new data.
            liveTorState.value = TorStateData(state, networkState)
        }
    }
}
