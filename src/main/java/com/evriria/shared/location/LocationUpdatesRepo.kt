package com.evriria.shared.location

import android.app.Application
import android.location.Location
import com.evriria.shared.data.Prefs
import com.evriria.shared.network.BaseRepository

/** The user's current position, as the latest location fix gives it. */
class LocationUpdatesRepo(private val application: Application) : BaseRepository() {

    fun saveLocation(location: Location) {
        Prefs.getInstance().put("CURRENT_LAT", location.latitude)
        Prefs.getInstance().put("CURRENT_LNG", location.longitude)
    }
}
