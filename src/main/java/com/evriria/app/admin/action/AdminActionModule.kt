/*
 * Koin module that creates AdminActionViewModel from two dependencies taken from the graph plus
 * the Android application.
 */
package com.evriria.app.admin.action

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val adminActionModule = module {
    viewModel { AdminActionViewModel(get(), get(), androidApplication()) }
}
