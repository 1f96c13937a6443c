/*
 * Registers thirteen repository classes with Koin so that each is built once, when first
 * requested, from the Android Application and then shared by everything that resolves it.
 */
package com.evriria.shared.data

import com.evriria.app.admin.AdminRepo
import com.evriria.app.discuss.DiscussRepo
import com.evriria.app.event.EventRepo
import com.evriria.app.home.HomeRepo
import com.evriria.app.messages.PrivateMessageRepo
import com.evriria.app.onboard.GetStartedRepo
import com.evriria.app.profile.data.ProfileRepo
import com.evriria.app.reward.collect.CollectRewardRepo
import com.evriria.app.reward.release.RewardRepo
import com.evriria.app.settings.SettingsRepo
import com.evriria.app.trending.placeholder.TrendingRepo
import com.evriria.shared.base.BaseRepo
import com.evriria.shared.location.LocationUpdatesRepo
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Resolving any of these throws unless Koin was started with the Android context, because
 * androidApplication() reads it from the container.
 */
val reposModule = module {
    single { HomeRepo(androidApplication())  }
    single { EventRepo(androidApplication())  }
    single { DiscussRepo(androidApplication())  }
    single { GetStartedRepo(androidApplication())}
    single { LocationUpdatesRepo(androidApplication())  }
    single { CollectRewardRepo(androidApplication())   }
    single { PrivateMessageRepo(androidApplication())   }
    single { TrendingRepo(androidApplication())   }
    single { ProfileRepo(androidApplication()) }
    // This instance is keyed by BaseRepo alone, while every other definition here is keyed by its
    // own class.
    single { BaseRepo(androidApplication())   }
    single { AdminRepo(androidApplication())   }
    single { SettingsRepo(androidApplication())   }
    single { RewardRepo(androidApplication()) }
}
