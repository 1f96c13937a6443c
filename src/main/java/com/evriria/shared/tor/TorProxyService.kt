/*
 * Starts Tor when the shared status is DISCONNECTED or DISABLED_BY_USER, then watches the
 * library's Tor state broadcasts and turns each state into a TorStatus posted to
 * ObserverUtils.torObserver. When Tor reports On, a nested observer reads the SOCKS port into
 * TorConstants.TOR_SOCK_PORT, marks the status connected, clears the user-disabled preference and
 * starts SSEService. A later Stopping stops SSEService and calls startTor again. The FIRST_OFF and
 * FIRST_STOPPING flags are set before each start, and the observers are bound to this
 * LifecycleService's lifecycle.
 */
package com.evriria.shared.tor

import android.content.Intent
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import com.evriria.ObserverUtils
import com.evriria.shared.data.Prefs
import com.evriria.shared.utils.Logger
import io.matthewnelson.topl_service.TorServiceController

class TorProxyService : LifecycleService() {

    /**
     * Any start command that arrives while the status is CONNECTING or CONNECTED skips straight to
     * the return, so repeated starts do not start Tor again or add more observers.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        try {
            if (ObserverUtils.torObserver.torStatus == TorStatus.DISCONNECTED || ObserverUtils.torObserver.torStatus == TorStatus.DISABLED_BY_USER) {

                // Both flags are reset here so that the first Off and the first Stopping state
                // seen after this start are posted as CONNECTING rather than DISCONNECTED.
                TorConstants.FIRST_OFF = true
                TorConstants.FIRST_STOPPING = true
                TorServiceController.startTor()

                // If the broadcaster is null, no state is ever observed. If it is not a TorEvents,
                // the cast throws and the catch below posts DISCONNECTED.
                TorServiceController.appEventBroadcaster?.let { events ->
                    (events as TorEvents).getLiveTorState().observe(
                        this@TorProxyService,
                        Observer {

                            // A null state, or any string other than these four, matches no branch
                            // and changes nothing.
                            when (it?.state) {
                                "Tor: Off" -> {
                                    if (!TorConstants.FIRST_OFF) {
                                        ObserverUtils.torObserver.post(TorStatus.DISCONNECTED)
                                        Logger.showTorLog(
                                            "TOR OFF " +
                                                    "❌❌❌❌"
                                        )
                                    } else {
                                        ObserverUtils.torObserver.post(TorStatus.CONNECTING)
                                        TorConstants.FIRST_OFF = false
                                    }
                                }
                                "Tor: On" -> {
                                    events.getLiveTorPortInfo().observe(
                                        this@TorProxyService,
                                        Observer {
                                            // "-----" stands for a missing port info or socksPort,
                                            // and in that case nothing is posted.
                                            val portInfo = it?.socksPort ?: "-----"

                                            if (portInfo != "-----") {
                                                val port = portInfo.split(":")[1]

                                                TorConstants.TOR_SOCK_PORT = port.toInt()
                                                Logger.showTorLog(
                                                    "TOR " +
                                                            "✅✅✅✅ " + port
                                                )
                                                ObserverUtils.torObserver.post(TorStatus.CONNECTED)
                                                // Reaching a port clears the user-disabled
                                                // preference, so a successful connection overrides
                                                // an earlier opt-out.
                                                Prefs.getInstance().put("TOR_DISABLED_BY_USER", false)

                                                startService(
                                                    Intent(
                                                        applicationContext,
                                                        SSEService::class.java
                                                    )
                                                )
                                            }
                                        })
                                }
                                "Tor: Stopping" -> {
                                    // Only a Stopping state after the first one is treated as a
                                    // real stop.
                                    if (!TorConstants.FIRST_STOPPING) {
                                        ObserverUtils.torObserver.post(TorStatus.DISCONNECTED)
                                        Logger.showTorLog("TOR STOPPED ❌❌❌❌")

                                        //Stop SSE Service when tor is stopped
                                        stopService(
                                            Intent(
                                                applicationContext,
                                                SSEService::class.java
                                            )
                                        )
                                        // Restarting here makes Tor come back automatically after
                                        // every stop that is not the first.
                                        TorServiceController.startTor()
                                    } else {
                                        ObserverUtils.torObserver.post(TorStatus.CONNECTING)
                                        TorConstants.FIRST_STOPPING = false
                                    }
                                }
                                "Tor: Starting" -> {
                                    // This guard keeps repeated Starting states from re-posting
                                    // CONNECTING and repeating the log line.
                                    if (ObserverUtils.torObserver.torStatus != TorStatus.CONNECTING) {
                                        ObserverUtils.torObserver.post(TorStatus.CONNECTING)
                                        Logger.showTorLog("Starting TOR \uD83D\uDEA7 \uD83D\uDEA7 \uD83D\uDEA7 \uD83D\uDEA7")
                                    }
                                }
                            }
                        })
                }

            }
        } catch (e: Exception) {
            // The catch covers only the setup done in this method; code that runs later inside the
            // observers is outside it.
            e.printStackTrace()
            Logger.showTorLog("Couldn't start TOR ❌❌❌❌")
            ObserverUtils.torObserver.post(TorStatus.DISCONNECTED)
        }

        // START_NOT_STICKY means the system does not recreate this service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY
    }


    override fun onDestroy() {
        // DISCONNECTED is posted before super.onDestroy, while the lifecycle-bound observers stop
        // receiving states.
        ObserverUtils.torObserver.post(TorStatus.DISCONNECTED)
        super.onDestroy()
    }
}
