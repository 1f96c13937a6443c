/*
 * Shows a 90-second progress bar while a Tor proxy connects, then sends the user to the home
 * screen, either with Tor connected or with privacy turned off. A countdown drives the bar and
 * halts at 30 percent to read the shared Tor status, and onTorStatus reacts to later status posts.
 * A connecting status opens a wait-or-continue dialog, while other unconnected states open a retry
 * warning. Every route to home ends in launchHomeActivity, and the timer and handler are the state
 * the dialogs act on.
 */
package com.evriria.app.onboard

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import com.evriria.BaseActivity
import com.evriria.ObserverUtils
import com.evriria.R
import com.evriria.app.home.HomeActivity
import com.evriria.shared.location.LocUtils
import com.evriria.shared.tor.TorProxyService
import com.evriria.shared.tor.TorStatus
import com.evriria.shared.utils.CountDownTimer

class ConfigActivity : BaseActivity() {

    /**
     * Kept as a field so the dialogs, onTorStatus and onDestroy can pause, resume, restart or
     * cancel the same countdown.
     */
    private var timer: CountDownTimer? = null
    /**
     * Built on the first showTorDialog call and reused after that, so a second check never stacks
     * another dialog.
     */
    private var noTorDialog: AlertDialog? = null
    /**
     * Set when the bar halts at 30. The first tick after resuming clears it, so a tick that
     * computes 30 again does not re-trigger the check.
     */
    var timerPaused: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)

        val timerTime: Long = 90_000

        timer = object : CountDownTimer(timerTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // With 63,000 ms left, (90,000 - 63,000) / 90,000 * 100 = 30, which triggers the
                // check. Each one-second tick moves the bar about 1.1 percent.
                val progress =
                    ((timerTime - millisUntilFinished).toFloat() / timerTime * 100.0).toInt()
                if (timerPaused) {

                    timerPaused = false
                    updateProgress(progress)

                } else when (progress) {
                    30 -> {
                        pause()
                        timerPaused = true // Set the flag to true to prevent advancing the progress
                        checkTor(this)
                    }
                    else -> updateProgress(progress)
                }
            }
            override fun onFinish() {
                // Restarts the countdown and checks again, so waiting goes on in 90-second rounds
                // until a status decision ends it.
                start()
                checkTor(this)
            }
        }.start()

    }

    override fun onDestroy() {
        // Cancelled so that no further tick calls into the destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Handler() binds to the looper of the thread that creates it, here the main thread, so bar
     * updates and the delayed launch run on the UI thread in the order posted.
     */
    var progressBarHandler: Handler = Handler()

    private fun updateProgress(progress: Int) {
        progressBarHandler.post {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // The animated setProgress overload exists only from API 24.
                findViewById<ProgressBar>(R.id.pr_progressBar).setProgress(progress, true)

            } else {

                findViewById<ProgressBar>(R.id.pr_progressBar).progress = progress

            }
        }
    }

    private fun showTorDialog() {

        if (!isFinishing) {
            val view = LayoutInflater.from(this).inflate(
                R.layout.dialog_tor,
                null
            )

            val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)

            builder.setView(view)
            builder.setCancelable(false)

            val negativeButton: AppCompatButton = view.findViewById(R.id.btnWait)
            val positiveButton: AppCompatButton = view.findViewById(R.id.btnConnect)

            // Set onClickListeners for the buttons
            negativeButton.setOnClickListener {
                // Handle negative button click
                continueWaitingForTor()
                noTorDialog?.dismiss()
            }

            positiveButton.setOnClickListener {
                // Handle positive button click
                continueWithoutPrivacy()
                noTorDialog?.dismiss()
            }

            if (noTorDialog == null) {
                noTorDialog = builder.create()
            }

            if (!isFinishing && noTorDialog?.isShowing == false) {
                noTorDialog?.show()
            }
        }
    }

    private fun continueWaitingForTor() {

        // With a network, the paused countdown resumes. Without one, the Tor service is stopped,
        // DISCONNECTED is posted and the retry warning is shown.
        if (isNetOn()) {
            timer?.resume()
        } else {
            timer?.cancel()
            stopService(Intent(this, TorProxyService::class.java))
            ObserverUtils.torObserver.post(TorStatus.DISCONNECTED)
            showTorWarning()
        }
    }

    private fun continueWithoutPrivacy() {

        // A CONNECTED status is left in place, so observers are not told Tor was disabled.
        if(ObserverUtils.torObserver.torStatus != TorStatus.CONNECTED) ObserverUtils.torObserver.post(TorStatus.DISABLED_BY_USER)
        timer?.cancel()
        stopService(Intent(this, TorProxyService::class.java))
        launchHomeActivity()
    }

    /**
     * Handles status posts that arrive after the 30 percent check, ending the wait as soon as Tor
     * connects or drops.
     */
    override fun onTorStatus(status: TorStatus) {
        if (status == TorStatus.CONNECTED) {
            timer?.cancel()
            updateProgress(100)
            launchHomeActivity()
        } else if (status == TorStatus.DISCONNECTED) {
            timer?.cancel()
            showTorWarning()
        }
    }

    private fun showTorWarning() {
        if (!isFinishing) {
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.privacy_mode))
                .setMessage(getString(R.string.tor_not_connected))
                .setCancelable(false) // Prevent the dialog from being dismissed by tapping outside
                .setNegativeButton(R.string.try_again) { dialog, _ ->
                    // Try again button clicked
                    updateProgress(0)
                    // The countdown restarts from the full 90 seconds after the bar is reset to 0.
                    // continueWaitingForTor then resumes it, or with no network cancels it and
                    // shows this warning again.
                    timer?.start()
                    continueWaitingForTor()
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.continue_text) { dialog, _ ->
                    // Don't retry button clicked
                    ObserverUtils.torObserver.post(TorStatus.DISABLED_BY_USER)
                    dialog.dismiss()
                    launchHomeActivity()
                }
                .create()
                .show()
        }
    }

    private fun launchHomeActivity() {

        // Posted on the same handler as updateProgress, so a bar just set to 100 is drawn before
        // the one-second delay ends. The location flag is set before this screen finishes.
        progressBarHandler.postDelayed({
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            LocUtils.requestLocationUpdates = true
            finish()
        }, 1000)
    }

    /**
     * The parameter shadows the field. The tick and finish callbacks pass the anonymous timer
     * itself.
     */
    private fun checkTor(timer: CountDownTimer?) {

        when (ObserverUtils.torObserver.torStatus) {
            TorStatus.CONNECTED -> {
                timer?.cancel()
                updateProgress(100)
                launchHomeActivity()
            }
            TorStatus.CONNECTING -> {
                showTorDialog()
            }
            else -> {
                showTorWarning()
            }
        }
    }
}
