/*
 * Registers a Koin definition that builds PublicMessagesViewModel from a DiscussRepo, resolved
 * with a flag that is true only when Tor reports CONNECTED, plus the Android application.
 */
package com.evriria.app.discuss

import com.evriria.ObserverUtils
import com.evriria.shared.tor.TorStatus
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val discussModule = module {
    // The Tor status is read once per view model build, so a later status change does not reach an
    // existing view model.
    viewModel {
        // The repo is resolved with the current Tor connection state
        val repo =
            get<DiscussRepo> { parametersOf(ObserverUtils.torObserver.torStatus == TorStatus.CONNECTED) }
        PublicMessagesViewModel(
            repo,
            androidApplication()
        )
    }
}
