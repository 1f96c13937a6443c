/*
 * Defines Koin factories that build a Retrofit instance and its OkHttpClient, optionally routing
 * traffic through a local Tor SOCKS proxy. A caller requests Retrofit with parametersOf(useTor),
 * and that flag is passed on to the OkHttpClient factory, which calls getTorHttpClient. Both are
 * factories, so each injection builds a new client instead of sharing one. getTorHttpClient sets
 * timeouts and interceptors, and in Tor mode it adds the proxy and NetCipher settings that use the
 * intent from getStatusIntent.
 */
package com.evriria.shared.network

import android.app.Application
import android.content.Intent
import com.evriria.shared.network.interceptors.ConnectivityInterceptor
import com.evriria.shared.network.interceptors.QueryParamInterceptor
import com.evriria.shared.network.interceptors.TokenInterceptor
import com.evriria.shared.tor.TorConstants
import info.guardianproject.netcipher.client.StrongOkHttpClientBuilder
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

// network module
val retrofitModule = module {
    // The flag is destructured from the injection parameters, so resolving Retrofit without it
    // fails. Calls return RxJava 2 types subscribed on Schedulers.io(), and Gson parses the
    // bodies.
    factory<Retrofit> { (useTor: Boolean) ->
        Retrofit.Builder().baseUrl("https://service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(get { parametersOf(useTor) })
            .build()
    }
    factory<OkHttpClient> { (useTor: Boolean) ->
        getTorHttpClient(androidApplication(), useTor)
    }
}

/**
 * Builds an httpClient to be injected into [retrofitModule]
 *
 * @param app [Application] - Current application running
 * @param useTor [Boolean] - Indicates whether the app should use tor or not
 * @return [OkHttpClient] - An OkHttpClient to be used by the retrofit class
 */
fun getTorHttpClient(app: Application, useTor: Boolean): OkHttpClient {
    // http logging interceptor
    val logging = HttpLoggingInterceptor()
    // At level NONE the interceptor logs nothing. Raising the level would log each request before
    // the later interceptors change it, because application interceptors run in the order they are
    // added.
    logging.level = HttpLoggingInterceptor.Level.NONE

    val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        .readTimeout(60000, TimeUnit.MILLISECONDS)
        .writeTimeout(60000, TimeUnit.MILLISECONDS)
        .addInterceptor(logging)
        .addInterceptor(QueryParamInterceptor())
        .addInterceptor(TokenInterceptor())
        .addInterceptor(ConnectivityInterceptor())
        .connectTimeout(60000, TimeUnit.MILLISECONDS)

    return if (useTor) {
        // The proxy is set on the builder before the NetCipher step, so the fallback below still
        // sends traffic to the loopback SOCKS port.
        builder.proxy(
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", TorConstants.TOR_SOCK_PORT))
        )

        try {
            val strongBuilder = StrongOkHttpClientBuilder.forMaxSecurity(app)
                .withSocksProxy()
                .applyTo(builder, getStatusIntent())

            strongBuilder.build()

        } catch (e: Exception) {
            // Any exception from the NetCipher step is only printed. The client is still built
            // from the proxied builder, just without those extra settings.
            e.printStackTrace()
            builder.build()
        }
    } else {
        builder.build()
    }
}

/**
 * Tor configurations
 *
 * @return [Intent] - The tor intent.
 */
fun getStatusIntent(): Intent {
    val statusIntent = Intent()
    statusIntent.action = "org.torproject.android.intent.action.STATUS"
    statusIntent.putExtra(
        "org.torproject.android.intent.extra.SOCKS_PROXY",
        "socks://127.0.0.1:" + TorConstants.TOR_SOCK_PORT
    )
    statusIntent.putExtra(
        "org.torproject.android.intent.extra.HTTP_PROXY",
        "http://127.0.0.1:" + TorConstants.TOR_HTTP_PORT
    )
    statusIntent.putExtra(
        "org.torproject.android.intent.extra.SOCKS_PROXY_HOST",
        "127.0.0.1"
    )
    statusIntent.putExtra(
        "org.torproject.android.intent.extra.SOCKS_PROXY_PORT",
        TorConstants.TOR_SOCK_PORT
    )
    statusIntent.putExtra(
        "org.torproject.android.intent.extra.HTTP_PROXY_HOST",
        "127.0.0.1"
    )
    statusIntent.putExtra(
        "org.torproject.android.intent.extra.HTTP_PROXY_PORT",
        TorConstants.TOR_HTTP_PORT
    )
    statusIntent.putExtra(
        "org.torproject.android.intent.extra.STATUS",
        "ON"
    )
    return statusIntent
}
