/*
 * Reads the last saved position off the main thread and measures the distance to every event in
 * Database.allTrendingEventsDict. It then sends one batch, with the user's id and key, through
 * HomeRepo.
 */
package com.evriria.shared.location

import android.content.Context
import android.location.Location
import android.os.AsyncTask
import com.evriria.app.home.HomeRepo
import com.evriria.shared.data.Database
import com.evriria.shared.data.LocalData
import com.evriria.shared.data.Prefs
import org.koin.java.KoinJavaComponent

/** Tells the service how near the user is to each trending event: HIGH within 1 km, MEDIUM within 5 km, else LOW. */
class ProximityTask : AsyncTask<ArrayList<Context>, Void, Void>() {

    override fun doInBackground(vararg params: ArrayList<Context>): Void? {
        // With no position saved yet, both read 0.0, so distances are taken from latitude 0,
        // longitude 0.
        val lat = Prefs.getInstance().getDouble("CURRENT_LAT", 0.0)
        val lng = Prefs.getInstance().getDouble("CURRENT_LNG", 0.0)
        val request = LocationRequestWrapper()
        request.setUser(LocalData.User.getUserId(), LocalData.User.getUserSecKey())
        request.setPosition(lat, lng)
        // One timestamp covers the whole batch.
        val now = System.currentTimeMillis()
        // distanceBetween writes the metres into the first slot, which is reused for each event.
        val meters = FloatArray(1)
        for (event in Database.allTrendingEventsDict.values) {
            Location.distanceBetween(lat, lng, event.latitude, event.longitude, meters)
            // For example, 800 m gives HIGH, exactly 1000 m gives MEDIUM and 5000 m gives LOW.
            val relevance = if (meters[0] < 1000) "HIGH" else if (meters[0] < 5000) "MEDIUM" else "LOW"
            request.proximities.add(Proximity(relevance, event.id, now))
        }
        // With no events, no request is sent.
        if (request.proximities.isNotEmpty())
            // Errors are only printed.
            KoinJavaComponent.get(HomeRepo::class.java).provideProximity(request).subscribe({}, { it.printStackTrace() })
        return null
    }
}
