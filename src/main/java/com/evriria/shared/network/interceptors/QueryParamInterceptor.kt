/*
 * Adds the stored user id and security key as URL query parameters to each outgoing request,
 * unless hidden by a preference. Connectivity is checked first, and the request fails if there is
 * none.
 */
package com.evriria.shared.network.interceptors

import com.evriria.shared.data.LocalData
import com.evriria.shared.data.Prefs
import com.evriria.shared.utils.NetworkUtil
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class QueryParamInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Both values are read on every request, before the connectivity check, so a change to the
        // stored user takes effect on the next call.
        val userId = LocalData.User.getUserId()
        val userSecKey = LocalData.User.getUserSecKey()
        val request = chain.request()

        // With no connection the request never reaches the chain.
        if (!NetworkUtil.isInternetAvailable()) {
            throw InternetException()
        }else{
            if (NetworkUtil.isInternetAvailable()) {
                //add user query params to the endpoint unless hidden
                if (!userId.isNullOrEmpty() && !Prefs.getInstance().getBoolean(Prefs.Key.HIDE_PARAM)) {
                    // Appends rather than replaces, so a URL already carrying userId gets a second
                    // copy; e.g. /feed?page=2 becomes /feed?page=2&userId=…&securityKey=….
                    val newUrl = request.url.newBuilder()
                            .addQueryParameter("userId", userId)
                            .addQueryParameter("securityKey", userSecKey)
                            .build()
                    val newRequest = request.newBuilder()
                            .url(newUrl)
                            .build()
                    return chain.proceed(newRequest)
                }
            }
            // Reached when the user id is null or empty, or HIDE_PARAM is true; the request is
            // forwarded with its URL unchanged.
            return chain.proceed(request.newBuilder()
                    .build())


        }
    }
}
