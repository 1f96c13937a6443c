/*
 * Registers a Koin factory for CollectRewardViewModel from the Android application and an injected
 * dependency resolved with whether Tor is connected.
 */
package com.evriria.app.reward.collect

import com.evriria.ObserverUtils
import com.evriria.shared.tor.TorStatus
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val payPalModule = module {
    viewModel {
        CollectRewardViewModel(

            get {
                // The Tor state is read each time the factory builds a view model, not once at
                // module load.
                parametersOf(
                    ObserverUtils.torObserver.torStatus == TorStatus.CONNECTED
                )
            },
            androidApplication()
        )
    }
}
