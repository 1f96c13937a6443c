/*
 * Registers a Koin view-model definition that builds SettingsViewModel from one resolved
 * dependency and the application.
 */
package com.evriria.app.settings

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val settingsModule = module {
    viewModel { SettingsViewModel(get(),androidApplication()) }
}
