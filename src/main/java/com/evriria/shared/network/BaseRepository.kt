/*
 * Base class for repositories that builds JSON request bodies from maps and creates an ApiService
 * whose Retrofit is requested with isProxy true only while the Tor status is CONNECTED.
 */
package com.evriria.shared.network

import android.content.Context

import com.evriria.ObserverUtils
import com.evriria.shared.tor.TorStatus
import com.evriria.shared.utils.NetworkUtil

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

open class BaseRepository {

    fun createBody(params: Map<String, Any?>): RequestBody {
        // Map entries become JSON fields, e.g. mapOf("a" to 1) gives {"a":1}, sent with a UTF-8
        // JSON media type.
        return JSONObject(params).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    fun getUserApiInterface(app: Context): ApiService {
        val isProxy= ObserverUtils.torObserver.torStatus == TorStatus.CONNECTED
        return NetworkUtil.getRetrofit(isProxy,app).create(ApiService::class.java)
    }
}
