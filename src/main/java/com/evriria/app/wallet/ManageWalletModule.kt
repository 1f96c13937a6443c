/*
 * Registers ManageWalletModel with Koin as a view model built with the application instance.
 */
package com.evriria.app.wallet

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val manageWalletModule = module {
    viewModel {
        ManageWalletModel(androidApplication())
    }
}
