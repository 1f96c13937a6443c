/*
 * Registers a Koin view-model definition that builds TrendingPlaceholderViewModel from one
 * resolved dependency and the application.
 */
package com.evriria.app.trending.placeholder

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val trendingPlaceholderModule = module {
    viewModel { TrendingPlaceholderViewModel(get(), androidApplication()) }
}
