/*
 * Runs the onboarding screen: returning users are forwarded straight to HomeActivity, while new
 * users see login and register buttons. Either button records the chosen path in launchAction and
 * shows a location prompt. Accepting the prompt checks that location is on and permissions are
 * held, then performAction starts registration, opens LoginDialog or goes home. LiveData observers
 * on GetStartedViewModel react to user creation, one-time tokens and login errors. Every move to
 * another activity goes through launchActivity, which needs a device location, saves it to Prefs
 * and forwards three intent extras before finishing this activity.
 */
package com.evriria.app.onboard

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import com.evriria.BaseActivity
import com.evriria.R
import com.evriria.app.home.HomeActivity
import com.evriria.shared.data.Prefs
import com.evriria.shared.location.LocUtils
import com.evriria.shared.utils.Logger
import com.evriria.shared.utils.Util
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import org.koin.androidx.viewmodel.compat.ViewModelCompat

class GetStartedActivity : BaseActivity(), View.OnClickListener {

    private var buttonsContainer: LinearLayout? = null
    private var viewModel: GetStartedViewModel? = null

    /**
     * Shared path selector, set by the buttons and by the invalid-token dialog. performAction
     * branches on it, and launchActivity passes true to LocUtils.setRequestLocationUpdates only
     * when it equals ACTION_HOME.
     */
    var launchAction = Action.ACTION_HOME

    /**
     * Plain Int constants, not an enum, so performAction sends any value other than 0 or 1 home
     * through its else branch.
     */
    private object Action {
        const val ACTION_LOGIN = 0
        const val ACTION_REGISTER = 1
        const val ACTION_HOME = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_first_time)

        // Fetched through Koin for this activity; initObserver and the later `viewModel!!` uses
        // depend on this running first.
        viewModel = ViewModelCompat.getViewModel(this, GetStartedViewModel::class.java)

        initViews()
        initObserver()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.btn_login).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_register).setOnClickListener(this)
        findViewById<Button>(R.id.btnLocationOff).setOnClickListener(this)
        findViewById<Button>(R.id.btnLocationOn).setOnClickListener(this)

        with(findViewById<TextView>(R.id.legal_hyperlink)) {
            isClickable = true
            movementMethod = LinkMovementMethod.getInstance()
            text = HtmlCompat.fromHtml(getString(R.string.lets_go_warning), HtmlCompat.FROM_HTML_MODE_COMPACT)
            setLinkTextColor(ContextCompat.getColor(this@GetStartedActivity, R.color.body_text_color))
        }

        buttonsContainer = findViewById(R.id.buttonsContainer)

        // A returning user goes straight to launchActivity, which can show the GPS alert or a
        // permission request and return without navigating, leaving the splash visible.
        if(Util.isNewUser()) {
           showFirstTimeView()
        } else {
            launchAction = Action.ACTION_HOME
            launchActivity(HomeActivity::class.java)
        }

    }

    private fun initObserver() {

        // True posts the launch to the main-thread Handler, so it runs after this observer call
        // returns. False or null only removes the progress view so the buttons can be used again.
        viewModel?.userCreated?.observe(this, Observer { created ->
            if(created == true) {
                Handler().post {
                    launchActivity(ConfigActivity::class.java)
                }
            } else {
                // User creation was not successful
                hideProgress()
            }
        })

        // A null or empty token is ignored. Otherwise old wallets are removed and the user is
        // fetched with the name and URL values the view model holds at that moment.
        viewModel?.oneTimeToken?.observe(this, Observer { token ->
            if(!token.isNullOrEmpty()) {
                showProgress()
                viewModel?.removeOldWallets()
                viewModel?.getUserWithToken(viewModel!!.userName.value, viewModel!!.userUrl.value)
            }
        })

        viewModel?.loginError?.observe(this, Observer { error ->
            if(error) {
                hideProgress()
                showInvalidTokenDialog()
            }
        })
    }

    /**
     * Not cancelable, so the user must choose. "Try again" switches to the login path and reopens
     * LoginDialog through performAction; cancel leaves the first-time buttons showing.
     */
    private fun showInvalidTokenDialog() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.error_invalid_token)
            .setMessage(R.string.msg_invalid_token)
            .setPositiveButton(R.string.try_again) { dialog, _ ->
                launchAction = Action.ACTION_LOGIN
                dialog.dismiss()
                performAction()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Results with any other request code are ignored. permissions and grantResults are parallel
     * arrays: for [A, B] with [GRANTED, DENIED], failedPermissions becomes [B].
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PRM_REQ_CODE) {
            val failedPermissions = ArrayList<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    failedPermissions.add(permissions[i])
                }
            }

            // An empty grantResults array leaves failedPermissions empty, so that case also takes
            // the granted branch.
            if (failedPermissions.size != 0) {
                var storagePermissionDenied = false // Storage permission has been denied by the user
                var locationPermissionDenied = false // Location permission has been denied by the user

                // Only the first denied permission that needs a rationale decides the dialog
                for (permission in failedPermissions) {
                    //Check if permission required rationale is explained
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        //Setting our boolean flag here
                        if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                            storagePermissionDenied = true
                        } else {
                            // Any denied permission other than WRITE_EXTERNAL_STORAGE is treated
                            // as a location denial. If no denied permission needs a rationale,
                            // neither flag is set and no dialog appears.
                            locationPermissionDenied = true
                        }
                        break
                    }
                }

                if (storagePermissionDenied) {
                    storageDeniedDialog()
                }
                if (locationPermissionDenied) {
                    locationDeniedDialog()
                }
            } else {
                //If permission is granted
                Logger.showTorLog("Starting tor now")
                // Runs only when nothing was denied: startTorService is called first, then
                // performAction continues the path held in launchAction.
                startTorService()
                performAction()
            }
        }
    }


    /**
     * Login and register only record the path and show the location prompt; nothing moves on until
     * btnLocationOn is pressed. btnLocationOff just returns to the first-time layout.
     */
    override fun onClick(view: View) {

        when(view.id) {
            R.id.btnLocationOn -> {
                hideLocationLayout()
                checkLocationAndPermissions()
            }
            R.id.btnLocationOff -> {
                hideLocationLayout()

            }
            R.id.btn_login -> {
                launchAction = Action.ACTION_LOGIN
                showLocationLayout()
            }

            R.id.btn_register -> {
                launchAction = Action.ACTION_REGISTER
                showLocationLayout()
            }
        }
    }

    /**
     * Shows the location prompt and hides the first-time layout; hideLocationLayout does the
     * reverse, so only one of the two is visible at a time.
     */
    private fun showLocationLayout() {
        val locationView = findViewById<FrameLayout>(R.id.locationLayout)
        locationView.visibility = View.VISIBLE
        val firstTimeLayout = findViewById<ConstraintLayout>(R.id.activity_first_time_layout)
        firstTimeLayout.visibility = View.GONE
    }

    private fun hideLocationLayout() {
        val locationView = findViewById<FrameLayout>(R.id.locationLayout)
        locationView.visibility = View.GONE
        val firstTimeLayout = findViewById<ConstraintLayout>(R.id.activity_first_time_layout)
        firstTimeLayout.visibility = View.VISIBLE
    }

    /**
     * If checkPermissions() passes, the path proceeds at once. Otherwise the request's result
     * comes back to onRequestPermissionsResult, which calls performAction only when every
     * permission was granted.
     */
    private fun checkAndRequestPermissions() {
        if (checkPermissions()) {
            performAction()
        } else {
            requestPermissions()
        }
    }

    /**
     * Register shows progress and asks the view model to create a user, and the userCreated
     * observer then opens ConfigActivity. Login opens LoginDialog, whose token reaches the
     * oneTimeToken observer. Any other value goes home.
     */
    private fun performAction() {
        when(launchAction) {
            Action.ACTION_REGISTER -> {
                showProgress()
                viewModel?.removeOldWallets()
                viewModel?.createNewUser()
            }
            Action.ACTION_LOGIN -> {
                val fragment = LoginDialog()
                val ft = supportFragmentManager.beginTransaction()
                fragment.show(ft, null)
            }
            else -> launchActivity(HomeActivity::class.java)
        }
    }
    /**
     * Swaps the buttons for the progress view so the user cannot start a second request;
     * hideProgress restores the buttons.
     */
    private fun showProgress() {
        findViewById<LinearLayout>(R.id.progressBarGo)?.visibility = View.VISIBLE
        buttonsContainer?.visibility = View.GONE
    }

    internal fun hideProgress() {
        findViewById<LinearLayout>(R.id.progressBarGo)?.visibility = View.GONE
        buttonsContainer?.visibility = View.VISIBLE
    }


    private fun requestPermissions() {
        // PRM_REQ_CODE lets onRequestPermissionsResult recognize this result.
        ActivityCompat.requestPermissions(this, appPermissions, PRM_REQ_CODE)
    }

    private fun storageDeniedDialog() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.permission_required)
            .setMessage(R.string.permission_file_rationale)
            .setPositiveButton(R.string.ok, { di, _ ->
                di.dismiss()
                // Re-requests the whole appPermissions set, not only storage.
                requestPermissions()
            })
            .create().show()
    }

    /**
     * The only button opens the system app-details screen, where permissions can be changed after
     * "don't ask again". The dialog closes when the button is clicked.
     */
    private fun locationDeniedDialog() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.permission_required)
            .setMessage(R.string.permission_denied_explanation)
            .setCancelable(false)
            .setPositiveButton(R.string.settings, { _, _ ->
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // Points the settings screen at the package named "com.evriria".
                val uri = Uri.fromParts("package", "com.evriria", null)
                intent.data = uri
                // Starts the settings screen as a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }).create().show()
    }

    /**
     * Swaps the splash for the first-time layout on the UI thread.
     */
    private fun showFirstTimeView() {
        this.runOnUiThread {
            findViewById<View>(R.id.activity_first_time_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.first_time_activity_splash).visibility = View.GONE
        }
    }

    /**
     * Shows the splash with its progress bar, then calls launchActivity for HomeActivity 2000 ms
     * later.
     */
    private fun showLoader() {
        showLoadingView()
        Handler().postDelayed({
            launchActivity(HomeActivity::class.java)
        }, 2000)
    }

    private fun showLoadingView() {
        this.runOnUiThread {
            findViewById<View>(R.id.activity_first_time_layout).visibility = View.GONE
            findViewById<View>(R.id.first_time_activity_splash).visibility = View.VISIBLE
            findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

    /**
     * Both checks are run again inside the block, so a device with location off and permissions
     * missing gets the GPS alert and a permission request together, and no activity is started.
     */
    internal fun <T : Activity> launchActivity(calledActivity: Class<T>) {
        if (!locationEnabled() || !checkLocationPermissions()) {
            if (!locationEnabled()) showGpsAlert()
            if (!checkLocationPermissions()) requestPermissions()
            return
        }

        val locationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // If location is available, the last known fix is used; otherwise fresh high-accuracy
        // updates are requested. Any failure to query availability shows the toast, which also
        // closes this screen.
        locationProviderClient.locationAvailability.addOnSuccessListener { locationAvailability ->
            if (locationAvailability.isLocationAvailable) {
                locationProviderClient
                    .lastLocation
                    .addOnSuccessListener { location: Location? ->
                        if (location != null) {
                            // The coordinates are saved before the next activity starts; a null
                            // last location ends in locationToast instead.
                            Prefs.getInstance().put("CURRENT_LAT", location.latitude)
                            Prefs.getInstance().put("CURRENT_LNG", location.longitude)
                            val i = Intent(this, calledActivity)
                            // The tab index defaults to 0, and the two string extras are copied as
                            // they are, null when this activity's intent lacks them.
                            i.putExtra(
                                "HOME_TAB_INDEX",
                                intent.getIntExtra("HOME_TAB_INDEX", 0)
                            )
                            i.putExtra("SENDER_ID", intent.getStringExtra("SENDER_ID"))
                            i.putExtra("EVRIRIA_EVENT_ID", intent.getStringExtra("EVRIRIA_EVENT_ID"))

                            startActivity(i)
                            // Passes true only on the home path; registration, which reaches
                            // ConfigActivity, passes false.
                            LocUtils.setRequestLocationUpdates(launchAction == Action.ACTION_HOME)
                            finish()
                        } else {
                            locationToast()
                        }
                    }
                    .addOnFailureListener { e -> e.printStackTrace(); locationToast() }
            } else {
                // Asks for a fix every 1000 ms at high accuracy until the callback gets a non-null
                // location.
                val request = LocationRequest.create().apply {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    interval = 1000
                }

                val callback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult?) {
                        locationResult ?: locationToast()
                        for (location in locationResult!!.locations) {
                            if (location != null) {
                                Prefs.getInstance().put("CURRENT_LAT", location.latitude)
                                Prefs.getInstance().put("CURRENT_LNG", location.longitude)
                                val i = Intent(this@GetStartedActivity, calledActivity)
                                    .putExtra("HOME_TAB_INDEX", intent.getIntExtra("HOME_TAB_INDEX", 0))
                                    .putExtra("SENDER_ID", intent.getStringExtra("SENDER_ID"))
                                    .putExtra("EVRIRIA_EVENT_ID", intent.getStringExtra("EVRIRIA_EVENT_ID"))
                                startActivity(i)
                                // Stops updates after the first usable location so the callback
                                // does not keep firing once this activity has finished.
                                locationProviderClient.removeLocationUpdates(this)
                                LocUtils.setRequestLocationUpdates(launchAction == Action.ACTION_HOME)
                                finish()
                            }
                        }
                    }
                }

                locationProviderClient.requestLocationUpdates(request, callback, null)
            }
        }.addOnFailureListener {
            locationToast()
        }
    }

    /**
     * Every location failure ends here, and the toast is followed by finishing this activity.
     */
    internal fun locationToast() {
        Toast.makeText(this, getString(R.string.location_not_working), Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * When location is off, only the GPS alert is shown; permissions are checked only once
     * location is on.
     */
    private fun checkLocationAndPermissions() {
        if (locationEnabled()) {
            checkAndRequestPermissions()
        } else {
            showGpsAlert()
        }
    }

    companion object {
        /**
         * Request code that ties requestPermissions to onRequestPermissionsResult.
         */
        private const val PRM_REQ_CODE = 999
    }
}
