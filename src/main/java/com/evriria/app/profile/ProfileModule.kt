/*
 * Declares a Koin module that builds ProfileViewModel from a ProfileRepo and the Android
 * application. The Tor check inside get runs each time Koin creates the view model, not once at
 * startup.
 */
package com.evriria.app.profile

import com.evriria.ObserverUtils
import com.evriria.app.profile.data.ProfileRepo
import com.evriria.shared.tor.TorStatus
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val profileModule = module {
    viewModel {
        ProfileViewModel(
            // The repo is created with the current Tor connection state
            get<ProfileRepo> { parametersOf(ObserverUtils.torObserver.torStatus == TorStatus.CONNECTED) },
            androidApplication()
        )
    }
}
