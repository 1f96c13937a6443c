/*
 * Gathers the app's Koin modules into one list for startup, and adds one module for view models
 * shared across features. The list covers networking, the API, repositories, the shared view
 * models, the Bitcoin kit and each feature. Koin resolves a definition when it is first requested,
 * so a module may use one listed after it.
 */
package com.evriria.shared.koin

import com.evriria.app.admin.action.adminActionModule
import com.evriria.app.admin.adminModule
import com.evriria.app.home.homeModule
import com.evriria.app.discuss.discussModule
import com.evriria.app.event.eventModule
import com.evriria.app.messages.privateMessageModule
import com.evriria.app.profile.profileModule
import com.evriria.app.reward.collect.payPalModule
import com.evriria.app.reward.release.releaseRewardModule
import com.evriria.app.trending.placeholder.trendingPlaceholderModule
import com.evriria.app.wallet.manageWalletModule
import com.evriria.app.onboard.getStartedModule
import com.evriria.app.settings.settingsModule
import com.evriria.app.wallet.BitcoinViewModel
import com.evriria.app.wallet.bitcoinKitModule
import com.evriria.shared.base.BaseViewModel
import com.evriria.shared.data.reposModule
import com.evriria.shared.network.apiModule
import com.evriria.shared.network.retrofitModule
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/** The view models that screens fetch through Koin and no feature module defines. */
val sharedViewModelsModule = module {
    // Built from the Application alone; each view model owner gets its own instance.
    viewModel { BitcoinViewModel(androidApplication()) }
    // Koin resolves the first argument from whichever module defines its type.
    viewModel { BaseViewModel(get(), androidApplication()) }
}

/** Every Koin module of the app, as BountyApp starts them. */
fun allModules(): List<Module> = listOf(
    retrofitModule,
    apiModule,
    reposModule,
    sharedViewModelsModule,
    bitcoinKitModule,
    getStartedModule,
    homeModule,
    settingsModule,
    eventModule,
    trendingPlaceholderModule,
    discussModule,
    privateMessageModule,
    profileModule,
    releaseRewardModule,
    payPalModule,
    manageWalletModule,
    adminModule,
    adminActionModule,
)
