/*
 * Koin factory: each resolution builds an ApiService from the Retrofit resolved with the caller's
 * isProxy flag.
 */
package com.evriria.shared.network

import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import retrofit2.Retrofit

val apiModule = module {
    factory { (isProxy: Boolean) ->  get<Retrofit>{parametersOf(isProxy)} .create(ApiService::class.java)  }
}
