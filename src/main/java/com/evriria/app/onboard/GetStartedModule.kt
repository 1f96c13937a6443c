/*
 * Declares a Koin module whose factory builds GetStartedViewModel from an injected dependency and
 * the Android application; the Tor check runs each time the view model is created.
 */
package com.evriria.app.onboard

import com.evriria.ObserverUtils
import com.evriria.shared.tor.TorStatus
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val getStartedModule = module {
    viewModel {
        GetStartedViewModel(
            // The repo is created with the current Tor connection state
            get { parametersOf(ObserverUtils.torObserver.torStatus == TorStatus.CONNECTED) },
            androidApplication()
        )
    }
}
