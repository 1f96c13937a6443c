package com.evriria.shared.network.interceptors

import com.evriria.shared.utils.NetworkUtil
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class ConnectivityInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        if (!NetworkUtil.isInternetAvailable()) {
            throw InternetException()
        }
        // Any exception from the rest of the chain, not only network errors, reaches the caller as
        // InternetException, with the original as its cause.
        return try {
            chain.proceed(builder.build())
        } catch (e: Exception) {
            throw InternetException(e)
        }

    }
}
