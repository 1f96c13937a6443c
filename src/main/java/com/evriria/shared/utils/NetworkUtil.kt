/*
 * Provides connection checks and builders for the HTTP stack, reusing getTorHttpClient and the
 * Retrofit factory in retrofitModule.
 */
package com.evriria.shared.utils

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.evriria.app.BountyApp
import com.evriria.shared.network.getTorHttpClient
import com.evriria.shared.network.interceptors.InternetException
import okhttp3.OkHttpClient
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import retrofit2.Retrofit
import java.io.IOException

object NetworkUtil {

    fun isInternetAvailable(): Boolean {
        val cm = BountyApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the call yields null, so the check returns false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Any IOException counts, so a timeout or a refused connection is also treated as a missing
     * connection.
     */
    fun isInternetError(throwable: Throwable): Boolean =
        throwable is InternetException || throwable is IOException

    /**
     * Builds a new client on each call.
     */
    fun getHttpClient(context: Context, useTor: Boolean): OkHttpClient =
        getTorHttpClient(context.applicationContext as Application, useTor)

    /** Retrofit on the service's base address, over Tor when isProxy is set, as retrofitModule builds it. */
    fun getRetrofit(isProxy: Boolean, context: Context): Retrofit =
        GlobalContext.get().get { parametersOf(isProxy) }
}
