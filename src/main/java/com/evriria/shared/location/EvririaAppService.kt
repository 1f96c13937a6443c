/*
 * Listens to the device's GPS and network location providers and rebroadcasts each fix inside the
 * app. Clients bind, reach the instance through LocalBinder and call startServices. Updates then
 * run until the service is destroyed.
 */
package com.evriria.shared.location

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Bound by the screens while they show: passes each location fix on as a local broadcast
 * "com.evriria.broadcast" with the Location in the extra "com.evriria.location".
 */
class EvririaAppService : Service(), LocationListener {

    /**
     * Serves only clients in the same process, which get the service object directly.
     */
    inner class LocalBinder : Binder() {
        val service: EvririaAppService
            get() = this@EvririaAppService
    }

    private val binder = LocalBinder()
    private var started = false

    override fun onBind(intent: Intent): IBinder = binder

    @SuppressLint("MissingPermission")
    fun startServices() {
        // Repeat calls return early, so the listener is not registered a second time.
        if (started) return
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Both providers may be registered, and each fix from either one is broadcast.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (manager.isProviderEnabled(provider)) {
                    // Sets a minimum interval of 10,000 ms and a minimum distance of 10 m, with
                    // callbacks on the main thread.
                    manager.requestLocationUpdates(provider, 10_000L, 10f, this, Looper.getMainLooper())
                    // Set only when a provider is on, so a later call tries again if both were
                    // off.
                    started = true
                }
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    override fun onLocationChanged(location: Location) {
        // LocalBroadcastManager delivers only to receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("com.evriria.broadcast").putExtra("com.evriria.location", location)
        )
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        super.onDestroy()
    }
}
