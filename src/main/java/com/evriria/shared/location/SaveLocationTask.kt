package com.evriria.shared.location

import android.location.Location
import android.os.AsyncTask
import org.koin.java.KoinJavaComponent

/** Saves a location fix in the background: the list holds the context and the Location. */
class SaveLocationTask : AsyncTask<ArrayList<Any>, Void, Void>() {

    override fun doInBackground(vararg params: ArrayList<Any>): Void? {
        val location = params[0][1] as Location
        KoinJavaComponent.get(LocationUpdatesRepo::class.java).saveLocation(location)
        return null
    }
}
