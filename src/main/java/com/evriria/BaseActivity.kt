/*
 * Ties each screen's lifecycle to a bound location service, a shared tor status observer and
 * first-run preference defaults. onStart adds the activity to the shared torObserver and, when
 * LocUtils allows location updates, binds EvririaAppService and registers a LocationReceiver on
 * the local broadcast action. onStop undoes the receiver and the binding before removing the
 * observer. Tor status reaches subclasses via update, which casts the observable, and then
 * onTorStatus. The class also offers helpers for permissions, network, keyboard, tor shutdown and
 * a location-settings dialog. Four small Parcelable event classes each carry one boolean.
 */
package com.evriria

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evriria.shared.data.LocalData
import com.evriria.shared.data.Prefs
import com.evriria.shared.location.EvririaAppService
import com.evriria.shared.location.LocUtils
import com.evriria.shared.location.SaveLocationTask
import com.evriria.shared.obfuscate.ProfanityTask
import com.evriria.shared.tor.SSEService
import com.evriria.shared.tor.TorConnectionObserver
import com.evriria.shared.tor.TorProxyService
import com.evriria.shared.tor.TorStatus
import com.evriria.shared.utils.Logger
import com.evriria.shared.utils.NetworkUtil
import com.evriria.shared.utils.Util
import io.matthewnelson.topl_service.TorServiceController
import java.util.Observable
import java.util.Observer

/**
 * Keeps the location service bound and its broadcast receiver registered while started, and passes
 * tor status changes to subclasses through onTorStatus.
 */
open class BaseActivity : AppCompatActivity(), Observer {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null whenever no
     * connection is active.
     */
    private var mService: EvririaAppService? = null
    /**
     * Created and registered by startEvririaService only when location updates were requested;
     * stopLocationService unregisters it only if it is non-null.
     */
    private var locationReceiver: LocationReceiver? = null
    /**
     * Holds the bindService result. stopLocationService unbinds only while this is true and then
     * resets it, so a second onStop does not unbind twice.
     */
    private var mBound = false
    /**
     * Read by checkLocationPermissions, which returns true only if every entry here is granted.
     */
    private val locationPermissions: Array<String> = if (SDK_INT >= Build.VERSION_CODES.Q) {
        arrayOf(
                ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION
        )
    } else {
        arrayOf(
                ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION
        )
    }

    /**
     * Public so subclasses can pass it to a permission request. checkPermissions needs all of its
     * entries granted, and startTorService depends on that check.
     */
    val appPermissions: Array<String> =
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(
                    ACCESS_FINE_LOCATION,
                    ACCESS_COARSE_LOCATION
            )
        } else {
            arrayOf(
                    ACCESS_FINE_LOCATION,
                    ACCESS_COARSE_LOCATION
            )
        }

    /**
     * The binder is cast to EvririaAppService.LocalBinder, so the bound service must return that
     * type. startServices runs on every new connection, not once per process.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as EvririaAppService.LocalBinder
            mService = binder.service
            mBound = true
            mService?.startServices()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation of any subclass, including recreation after a configuration
        // change, not only on first launch.
        ProfanityTask(this).execute()
        // Once is_configured is true this block is skipped, so the five feature toggles are set to
        // true only on the first run and later changes to them persist.
        if (!Prefs.getInstance().getBoolean("is_configured")) {
            Prefs.getInstance().put("is_configured", true)
            Prefs.getInstance().put("ENABLED", true)
            Prefs.getInstance().put("EVENTS", true)
            Prefs.getInstance().put("CHAT", true)
            Prefs.getInstance().put("DISCUSSION", true)
            Prefs.getInstance().put("KUDO", true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Added before the service is started so that status changes during startup reach
        // onTorStatus; it is removed again in onStop.
        ObserverUtils.torObserver.addObserver(this)
        startEvririaService()
    }

    override fun onStop() {
        // Undoes what startEvririaService set up in onStart: the receiver and the binding.
        stopLocationService()
        super.onStop()
        ObserverUtils.torObserver.deleteObserver(this)
    }

    override fun update(o: Observable?, arg: Any?) {
        // Only TorConnectionObserver instances may notify this activity, because o is cast to that
        // type. arg is ignored and the current status is read from the observer itself.
        onTorStatus((o as TorConnectionObserver).torStatus)
    }

    /**
     * Does nothing by default; subclasses override it. It runs on whichever thread calls
     * notifyObservers, and this class does not switch threads.
     */
    open fun onTorStatus(status: TorStatus) {}

    fun startTorService() {
        // Every entry of appPermissions must be granted. Otherwise nothing starts and only a log
        // line is written, so permissions must be requested before calling this.
        if (checkPermissions()) {
            startService(
                    Intent(
                            applicationContext,
                            TorProxyService::class.java
                    )
            )
        } else {
            Logger.showTorLog("Cannot start tor, ask for permission first")
        }
    }

    /**
     * Returns false and shows the no_internet toast in the same step, so callers only need to
     * branch on the result.
     */
    open fun isNetOn(): Boolean {
        if (NetworkUtil.isInternetAvailable()) {
            return true
        }
        Util.showToast(R.string.no_internet)
        return false
    }

    open fun checkLocationPermissions(): Boolean {
        // Stops at the first permission that is not granted; an empty array would return true.
        for (permission: String in locationPermissions) {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(this, permission)
            ) {
                return false
            }
        }
        return true
    }

    open fun checkPermissions(): Boolean {
        // Same all-or-nothing check as checkLocationPermissions, but over appPermissions.
        for (permission: String in appPermissions) {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(this, permission)
            ) {
                return false
            }
        }
        return true
    }

    fun hideKeyboard(view: View?) {
        val imm =
            getSystemService(
                    Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
        // The flags argument 0 sets no hide flags; a null view passes a null window token.
        imm?.hideSoftInputFromWindow(
                view?.windowToken,
                0
        )
    }

    fun locationEnabled(): Boolean {
        val lm =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each provider query has its own try block, so a failure on one leaves that provider
        // false without skipping the other.
        var gpsEnabled = false
        var networkEnabled = false
        try {
            gpsEnabled = lm.isProviderEnabled(
                    LocationManager.GPS_PROVIDER
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        try {
            networkEnabled = lm.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Both providers must be on: GPS on with network off gives false, and a provider whose
        // query threw counts as off.
        return gpsEnabled && networkEnabled
    }

    fun showGpsAlert() {
        // Declared before the listeners so that the positive button's closure can cancel the
        // dialog, which is only created at the end of this method.
        var alertDialog: AlertDialog? = null

        val dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_modal_custom, null
        )

        val dialogBuilder = AlertDialog.Builder(
                this,
                R.style.AlertDialogTheme
        )

        dialogBuilder.setView(dialogView)
        val title = dialogView.findViewById<TextView>(R.id.title)
        title.text = "Enable Location"
        title.visibility = View.VISIBLE
        val message = dialogView.findViewById<TextView>(R.id.message)
        message.text =
            "Location services must be enabled for Evriria to work properly. Please go to Settings,  enable Location/GPS services and launch the Evriria app again."
        message.visibility = View.VISIBLE
        val positiveButton = dialogView.findViewById<AppCompatButton>(R.id.btn_positive)
        positiveButton.setText(R.string.settings)
        positiveButton.visibility = View.VISIBLE
        positiveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the system location settings, closes the dialog and finishes this
                // activity, so the user comes back by relaunching the app.
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                alertDialog?.cancel()
                finish()
            }
        })
        val negativeButton = dialogView.findViewById<AppCompatButton>(R.id.btn_negative)
        negativeButton.setText(R.string.cancel)
        negativeButton.visibility = View.VISIBLE
        negativeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancel also finishes the activity; location settings are not opened on this
                // path.
                finish()
            }
        })
        alertDialog = dialogBuilder.create()
        alertDialog?.show()
    }

    fun startEvririaService() {
        // When LocUtils.requestLocationUpdates returns false, nothing is bound or registered, and
        // stopLocationService then has nothing to undo.
        if (LocUtils.requestLocationUpdates()) {
            // BIND_AUTO_CREATE creates the service if it is not running. Storing the result means
            // a failed bind is not unbound later.
            mBound = bindService(
                    Intent(this, EvririaAppService::class.java),
                    mServiceConnection, BIND_AUTO_CREATE
            )
            // A fresh receiver is made on each start. Only local broadcasts with the
            // com.evriria.broadcast action reach it.
            locationReceiver = LocationReceiver()
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    locationReceiver!!,
                    IntentFilter("com.evriria.broadcast")
            )
        }
    }

    /**
     * Unregisters the receiver first, then unbinds; each step is skipped on its own when it was
     * never set up.
     */
    private fun stopLocationService() {
        if (locationReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(locationReceiver!!)
        }
        if (mBound) {
            unbindService(mServiceConnection)
            mBound = false
        }
    }

    fun stopTor() {
        // Stops the tor controller, then the proxy service, then the SSE service. An exception in
        // any step skips the remaining steps and is only printed.
        try {
            TorServiceController.stopTor()
            stopService(Intent(applicationContext, TorProxyService::class.java))
            stopService(Intent(applicationContext, SSEService::class.java))
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    /**
     * Parceled as a single int, 1 for true and 0 for false; reading treats any non-zero int as
     * true. The three event classes below use the same layout.
     */
    data class PushMeEvent(var newEvent: Boolean) : Parcelable {
        constructor(parcel: Parcel) : this(parcel.readInt() != 0) {
        }

        override fun writeToParcel(
            parcel: Parcel,
            flags: Int
        ) {
            parcel.writeInt(if (newEvent) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so that the Parcelable machinery finds it as the static CREATOR field.
         */
        companion object CREATOR : Parcelable.Creator<PushMeEvent> {
            override fun createFromParcel(parcel: Parcel): PushMeEvent {
                return PushMeEvent(parcel)
            }

            /**
             * Returns an array of nulls of the requested size for the caller to fill.
             */
            override fun newArray(size: Int): Array<PushMeEvent?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same one-int layout as PushMeEvent, carrying newMessage.
     */
    data class PublicMessageEvent(var newMessage: Boolean) : Parcelable {
        constructor(parcel: Parcel) : this(parcel.readInt() != 0) {
        }

        override fun writeToParcel(
            parcel: Parcel,
            flags: Int
        ) {
            parcel.writeInt(if (newMessage) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PublicMessageEvent> {
            override fun createFromParcel(parcel: Parcel): PublicMessageEvent {
                return PublicMessageEvent(parcel)
            }

            override fun newArray(size: Int): Array<PublicMessageEvent?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same one-int layout as PushMeEvent, carrying newChatRequest.
     */
    data class MessageEvent(var newChatRequest: Boolean) : Parcelable {
        constructor(parcel: Parcel) : this(parcel.readInt() != 0) {
        }

        override fun writeToParcel(
            parcel: Parcel,
            flags: Int
        ) {
            parcel.writeInt(if (newChatRequest) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<MessageEvent> {
            override fun createFromParcel(parcel: Parcel): MessageEvent {
                return MessageEvent(parcel)
            }

            override fun newArray(size: Int): Array<MessageEvent?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same one-int layout as PushMeEvent, carrying walletSynced.
     */
    data class WalletSyncedEvent(var walletSynced: Boolean) : Parcelable {
        constructor(parcel: Parcel) : this(parcel.readInt() != 0) {
        }

        override fun writeToParcel(
            parcel: Parcel,
            flags: Int
        ) {
            parcel.writeInt(if (walletSynced) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<WalletSyncedEvent> {
            override fun createFromParcel(parcel: Parcel): WalletSyncedEvent {
                return WalletSyncedEvent(parcel)
            }

            override fun newArray(size: Int): Array<WalletSyncedEvent?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Stores each broadcast location locally and saves it in the background
    private class LocationReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Broadcasts without the com.evriria.location extra are ignored.
            val location: Location? =
                intent.getParcelableExtra("com.evriria.location")
            if (location != null) {
                // Latitude and longitude are stored right away, before the background save, so
                // readers of LocalData see the new point even if the task has not run yet.
                LocalData.User.setSavedLat(location.latitude)
                LocalData.User.setSavedLng(location.longitude)
                // Runs on the shared thread pool instead of the serial default executor, so saves
                // can overlap. The context and the location are passed together as one list
                // argument.
                SaveLocationTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        arrayListOf<Any>(
                                context, location
                        )
                )
            }
        }
    }
}
