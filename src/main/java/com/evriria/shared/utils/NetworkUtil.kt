package com.evriria.shared.utils

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.evriria.app.BountyApp
import com.evriria.shared.network.getTorHttpClient
import com.evriria.shared.network.interceptors.InternetException
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object NetworkUtil {

    fun isInternetAvailable(): Boolean {
        val cm = BountyApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun isInternetError(throwable: Throwable): Boolean =
        throwable is InternetException || throwable is IOException

    fun getHttpClient(context: Context, useTor: Boolean): OkHttpClient =
        getTorHttpClient(context.applicationContext as Application, useTor)

    /** Retrofit on the service's base address, over Tor when isProxy is set. */
    fun getRetrofit(isProxy: Boolean, context: Context): Retrofit =
        Retrofit.Builder().baseUrl("https://service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(getHttpClient(context, isProxy))
            .build()
}
