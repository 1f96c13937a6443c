package com.evriria.shared.tor

import android.app.Application
import android.content.Context
import androidx.core.app.NotificationCompat
import com.evriria.R
import com.evriria.app.home.HomeActivity
import io.matthewnelson.topl_core_base.TorConfigFiles
import io.matthewnelson.topl_service.TorServiceController
import io.matthewnelson.topl_service.lifecycle.BackgroundManager
import io.matthewnelson.topl_service.notification.ServiceNotification
import java.io.File

/**
 * Builds the notification, background policy and config files that TorServiceController is set up
 * with.
 */
class CodeSamples {

    /**
     * Used in generating the notification for the Tor service
     **/
    private fun generateTorServiceNotificationBuilder(): ServiceNotification.Builder {
        return ServiceNotification.Builder(
                "TOPL-Android Demo",
                "TOPL-Android Demo",
                "TorOnionProxyLibrary-Android Demo",
                615)
                .setActivityToBeOpenedOnTap(
                        HomeActivity::class.java,
                        null,
                        null,
                        null)
                .setImageTorNetworkingEnabled(R.drawable.tor_stat_network_enabled)
                .setImageTorNetworkingDisabled(R.drawable.tor_stat_network_disabled)
                .setImageTorDataTransfer(R.drawable.tor_stat_network_dataxfer)
                .setImageTorErrors(R.drawable.tor_stat_notifyerr)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCustomColor(R.color.colorPrimary)
                .enableTorRestartButton(true)
                .enableTorStopButton(true)
                .showNotification(true)
    }

    /**
     * Used to manage the applications resources while it is in the background
     **/
    private fun generateBackgroundManagerPolicy(): BackgroundManager.Builder.Policy {
        return BackgroundManager.Builder()
                .respectResourcesWhileInBackground(20)
    }

    /*
    * Sets up the TorServiceController with custom settings, event broadcaster
    * and the given TorConfigFiles.
    * */
    private fun setupTorServices(application: Application, torConfigFiles: TorConfigFiles) {

        // The delays are Long values: 1000 before disabling the network, 100 before restarting tor
        // or stopping the service. With disableStopServiceOnTaskRemoved(false), the service still
        // stops when the task is removed. setBuildConfigDebug(false) keeps library debug behaviour
        // off whatever the app build type.
        TorServiceController.Builder(
                application,
                generateTorServiceNotificationBuilder(),
                generateBackgroundManagerPolicy(),
                14,
                MyTorSettings(),
                "common/geoip",
                "common/geoip6"
        )
                .addTimeToDisableNetworkDelay(1000L)
                .addTimeToRestartTorDelay(100L)
                .addTimeToStopServiceDelay(100L)
                .disableStopServiceOnTaskRemoved(false)
                .setBuildConfigDebug(false)
                .setEventBroadcaster(TorEvents())
                .useCustomTorConfigFiles(torConfigFiles)
                .build()
    }

    /*
    * Sample code for how one would use a custom Torrc configuration file while also
    * assuming that tor is located within the Android application's nativeLibraryDir.
    * */
    fun customTorConfigFilesSetup(context: Context): TorConfigFiles {

        /* the application's native library directory */
        val libraryPath = context.applicationInfo.nativeLibraryDir

        /**root of where we want to install the files*/
        val libraryDir = File(libraryPath)

        /* app-private directory for the tor configuration files */
        val installDir = context.getDir("torservice", Context.MODE_PRIVATE)


        // TorConfigFiles.Builder(root, torConfigInstallDir)
        val builder = TorConfigFiles.Builder(libraryDir, installDir)

        // use the libtor.so binary in the application's nativeLibraryDir
        builder.torExecutable(File(libraryDir, "libtor.so"))

        // tor must be present as libtor.so in nativeLibraryDir, where the packaged native
        // libraries are installed. getDir creates the app-private config directory if it does not
        // exist yet.
        return builder.build()
    }
}
