/*
 * Koin module that creates AdminViewModel from one dependency taken from the graph plus the
 * Android application.
 */
package com.evriria.app.admin

import com.evriria.app.admin.tabs.AdminViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val adminModule = module {
    viewModel { AdminViewModel(get(), androidApplication()) }
}
