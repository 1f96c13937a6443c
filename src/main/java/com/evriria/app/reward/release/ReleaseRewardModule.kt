/*
 * Registers ReleaseRewardViewModel with Koin, giving it the injected repository and the Android
 * Application.
 */
package com.evriria.app.reward.release

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val releaseRewardModule = module {
    viewModel { ReleaseRewardViewModel(get(), androidApplication()) }
}
