/*
 * Attaches the stored access token to each outgoing request as a Bearer Authorization header, then
 * fails early if there is no connectivity.
 */
package com.evriria.shared.network.interceptors

import com.evriria.shared.data.Prefs
import com.evriria.shared.utils.NetworkUtil
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = chain.request().newBuilder()

        val jwtString = Prefs.getInstance().getString(Prefs.Key.User.ACCESS_TOKEN)
        // With a null or empty token the request goes out without any Authorization header.
        if (!jwtString.isNullOrEmpty()) {
            // addHeader appends, so an Authorization header already on the request stays next to
            // this one.
            builder.addHeader(
                    "Authorization",
                    "Bearer $jwtString"
            )
        }

        if (!NetworkUtil.isInternetAvailable()) {
            throw InternetException()
        }
        return chain.proceed(builder.build())
    }
}
