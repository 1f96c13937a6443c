/*
 * Registers a Koin module that builds PrivateMessageViewModel from a repository resolved using the
 * current Tor connection state.
 */
package com.evriria.app.messages

import com.evriria.ObserverUtils
import com.evriria.shared.tor.TorStatus
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val privateMessageModule = module {
    viewModel {
        // The Tor state is read once each time this factory runs and is passed as a Koin parameter
        // to the repo lookup.
        val repo = get<PrivateMessageRepo> { parametersOf(ObserverUtils.torObserver.torStatus == TorStatus.CONNECTED) }
        PrivateMessageViewModel(repo, androidApplication())
    }
}
