/*
 * Each getter reads one fixed key from the Prefs passed in and falls back to its default when the
 * key is unset. No getter writes or caches a value.
 */
package com.evriria.shared.tor.components

import com.evriria.R
import com.evriria.shared.data.Prefs

/**
 * The Tor controller's settings, read from Prefs with the defaults the app starts with.
 */
object LibraryPrefs {
    /**
     * The default is a colour resource id, not an ARGB value.
     */
    fun getNotificationColorSetting(prefs: Prefs): Int =
        prefs.getInt("NOTIFICATION_COLOR", R.color.colorAccent)

    fun getNotificationRestartEnableSetting(prefs: Prefs): Boolean =
        prefs.getBoolean("NOTIFICATION_RESTART_ENABLE", true)

    fun getNotificationStopEnableSetting(prefs: Prefs): Boolean =
        prefs.getBoolean("NOTIFICATION_STOP_ENABLE", true)

    /**
     * The policy is stored by name, as a string.
     */
    fun getBackgroundManagerPolicySetting(prefs: Prefs): String =
        prefs.getString("BACKGROUND_MANAGER_POLICY", "BackgroundPolicy_RESPECT_RESOURCES")

    /**
     * Read as an Int, unlike the Long controller delays below.
     */
    fun getBackgroundManagerExecuteDelaySetting(prefs: Prefs): Int =
        prefs.getInt("BACKGROUND_MANAGER_EXECUTE_DELAY", 20)

    fun getBackgroundManagerKillAppSetting(prefs: Prefs): Boolean =
        prefs.getBoolean("BACKGROUND_MANAGER_KILL_APP", true)

    fun getControllerStopDelaySetting(prefs: Prefs): Long =
        prefs.getLong("CONTROLLER_STOP_DELAY", 100L)

    /**
     * Defaults to 6000, sixty times the 100 used for the stop and restart delays.
     */
    fun getControllerDisableNetworkDelay(prefs: Prefs): Long =
        prefs.getLong("CONTROLLER_DISABLE_NETWORK_DELAY", 6000L)

    fun getControllerRestartDelaySetting(prefs: Prefs): Long =
        prefs.getLong("CONTROLLER_RESTART_DELAY", 100L)

    /**
     * This flag and the debug flag below both default to false.
     */
    fun getControllerDisableStopServiceOnTaskRemovedSetting(prefs: Prefs): Boolean =
        prefs.getBoolean("CONTROLLER_DISABLE_STOP_SERVICE_ON_TASK_REMOVED", false)

    fun getControllerBuildConfigDebugSetting(prefs: Prefs): Boolean =
        prefs.getBoolean("CONTROLLER_BUILD_CONFIG_DEBUG", false)
}
