/*
 * Shows an admin the details of one reported event or reported message, together with its author's
 * moderation record, and lets the admin ban or release the content, suspend or ban the author,
 * issue a refund, or copy the author's public key. onCreate hides the layout, shows a progress
 * dialog, reads the intent extras and registers the view model observers, then asks for the
 * author's profile one second later. Once the profile arrives, initViews fills the screen and
 * attaches the click listeners. Each action button opens a new progress dialog and calls the view
 * model. The matching LiveData observer dismisses the dialog, then updates the local banned flag
 * and the button label that the next click reads.
 */
package com.evriria.app.admin.action

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.palette.graphics.Palette
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.evriria.BaseActivity
import com.evriria.R
import com.evriria.app.admin.ReportedMessage
import com.evriria.app.admin.data.ReportedEvent
import com.evriria.app.home.HomeActivity
import com.evriria.app.profile.data.ProfileModel
import com.evriria.shared.utils.Progress
import com.evriria.shared.utils.Progress.Companion.show
import com.evriria.shared.utils.Util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.koin.androidx.viewmodel.compat.ViewModelCompat

/**
 * Handles clicks for all of its own buttons through one onClick, which dispatches on the view id.
 */
class AdminActionActivity : BaseActivity(), View.OnClickListener {

    private var adminActionViewModel: AdminActionViewModel? = null
    private var reportedEvent: ReportedEvent? = null
    private var reportedMessage: ReportedMessage? = null
    private var eventId: Long = -1
    /**
     * Filled from the "userId" extra. Calling toString on a missing extra gives the text "null",
     * not an empty string.
     */
    private var userId: String = ""
    /**
     * Assigned only in the profileFetched observer. initViews and the ban-user click read it, so
     * both can run only after a successful fetch.
     */
    private lateinit var userProfile: ProfileModel
    private var messageId: Long = -1
    /**
     * Set in initViews from whether reportedEvent is present. onClick uses it to choose between
     * the event and message calls.
     */
    private var isEvent: Boolean = false
    /**
     * Holds the most recently shown dialog. Each action replaces this reference, so any observer
     * that fires dismisses the latest dialog.
     */
    private var progress: Progress? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_admin_action)
        val rootLayout = findViewById<ConstraintLayout>(R.id.rootLayout)
        // Kept hidden until initViews has data to show, so empty fields never appear behind the
        // loading dialog.
        rootLayout.visibility = View.GONE
        progress = show(
            supportFragmentManager,
            getString(R.string.please_wait),
            getString(R.string.loading_event_detail)
        )

        adminActionViewModel =
            ViewModelCompat.getViewModel(this, AdminActionViewModel::class.java)

        userId = intent.getStringExtra("userId").toString()
        // Either this extra or the next one must be present. initViews dereferences
        // reportedMessage with !! whenever reportedEvent is null.
        reportedEvent = intent.getParcelableExtra("reportedEvent")
        reportedMessage = intent.getParcelableExtra("reportedMessage")
        // Observers are registered before the delayed fetch is posted, so the profile result has a
        // listener when it arrives.
        initObserver()

        // Posts the fetch to the main looper with a 1000 ms delay rather than running it
        // immediately.
        Handler().postDelayed({
            adminActionViewModel?.fetchProfile(userId)
        }, 1000)

    }

    /**
     * Runs only from the profileFetched observer, after userProfile has been assigned.
     */
    private fun initViews() {
        val rootLayout = findViewById<ConstraintLayout>(R.id.rootLayout)
        rootLayout.visibility = View.VISIBLE

//        Date user since
        findViewById<TextView>(R.id.tv_user_since).text = SimpleDateFormat(
            "MMM d, yyyy h:mm a",
            Locale.US
        ).format(userProfile.creationTimestamp)

//        times suspended
        findViewById<TextView>(R.id.tv_times_susp).text = userProfile.userBanCount.toString()

//        Banned msgs count
        findViewById<TextView>(R.id.tv_banned_msgs).text =
            userProfile.userBannedMessagesTotal.toString()

//        Banned events count
        findViewById<TextView>(R.id.tv_banned_events).text =
            userProfile.userBannedEventsTotal.toString()

//        Ban user
        if (userProfile.isBanned) {
            findViewById<AppCompatButton>(R.id.btn_ban_user).setText(R.string.release_ban_user)
        } else {
            findViewById<AppCompatButton>(R.id.btn_ban_user).setText(R.string.ban_user)
        }

//        Headers
        if (reportedEvent != null) {
            isEvent = true
            findViewById<ConstraintLayout>(R.id.message_details_header).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.event_details_header).visibility = View.VISIBLE
            populateEvent(reportedEvent!!)
        } else {
            isEvent = false
            findViewById<ConstraintLayout>(R.id.message_details_header).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.event_details_header).visibility = View.GONE
            populateMessage(reportedMessage!!)
        }

//        Click listeners
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_suspend_1_day).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_suspend_1_week).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_ban_user).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_refund).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_copy).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_approve).setOnClickListener(this)

    }

    /**
     * function to initiate the observers from the viewmodel
     */
    private fun initObserver() {
        adminActionViewModel?.profileFetched?.observe(this, {
            progress?.dismiss()

            // Both the success flag and a non-null profile are required. Otherwise the activity
            // finishes without ever showing its layout.
            if (it == true && adminActionViewModel?.fetchedProfile?.value != null) {
                userProfile = adminActionViewModel?.fetchedProfile?.value!!
                initViews()
            } else {
                finish()
            }
        })

        adminActionViewModel?.userBanned?.observe(this, {
            progress?.dismiss()
            if (it == true) {
                // Updating the local flag, and not only the label, makes the next tap of the same
                // button request the opposite action.
                userProfile.isBanned = true
                findViewById<AppCompatButton>(R.id.btn_ban_user).setText(R.string.release_ban_user)
            }
        })

        adminActionViewModel?.banRemovedFromUser?.observe(this, {
            progress?.dismiss()
            if (it == true) {
                userProfile.isBanned = false
                findViewById<AppCompatButton>(R.id.btn_ban_user).setText(R.string.ban_user)
            }
        })

        // The message and event observers all write to the same btn_ban_event_msg. Only the pair
        // matching isEvent is expected to fire, because onClick calls only that pair's methods.
        adminActionViewModel?.messageBanned?.observe(this, {
            progress?.dismiss()
            if (it == true) {
                reportedMessage?.isBanned = true
                findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.release_ban_msg)
            }
        })

        adminActionViewModel?.banRemovedFromMessage?.observe(this, {
            progress?.dismiss()
            if (it == true) {
                reportedMessage?.isBanned = false
                findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.ban_message)
            }
        })

        adminActionViewModel?.eventBanned?.observe(this, {
            progress?.dismiss()
            if (it == true) {
                reportedEvent?.isIsBanned = true
                findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.release_ban_event)
            }
        })

        adminActionViewModel?.banRemovedFromEvent?.observe(this, {
            progress?.dismiss()
            if (it == true) {
                reportedEvent?.isIsBanned = false
                findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.ban_event)
            }
        })

        // Hiding the refund button after success stops the refund from being requested twice from
        // this screen.
        adminActionViewModel?.manualRefund?.observe(this, {
            progress?.dismiss()
            if (it == true) {
                findViewById<AppCompatButton>(R.id.btn_refund).visibility = View.GONE
            }
        })
    }

    /**
     * @param rEvent - Reported Event
     * This function used to populate UI with data
     */
    private fun populateEvent(rEvent: ReportedEvent) {
        // Records the event id. The click handlers pass reportedEvent.id directly rather than
        // reading this field.
        eventId = rEvent.id;
        findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.ban_event)
        if (rEvent.isIsBanned) {
            findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.release_ban_event)
        } else {
            findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.ban_event)
        }

        // The public key block and the refund button are made visible only when the event carries
        // a non-empty key. A null key counts as empty.
        if (rEvent.userPublicKey.isNullOrEmpty()) {
            findViewById<ConstraintLayout>(R.id.public_key_block).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.public_key_block).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.btn_refund).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_pub_key).text = rEvent.userPublicKey
        }

        val streetView = findViewById<ImageView>(R.id.event_street_view)
        setStreetViewImage(streetView)

        findViewById<ImageView>(R.id.imgUserCreated).visibility = Util.getShieldVisibility(rEvent)

        // Date(Long) treats eventTimestamp as milliseconds since the epoch. The same Date is then
        // used for both the date field and the time field.
        val creationDate = Date(rEvent.eventTimestamp)

        findViewById<TextView>(R.id.tvCreatedByValue).text = rEvent.eventCreator

        findViewById<TextView>(R.id.tvEventType).text =
            Util.getEventType(rEvent.eventType)

        findViewById<TextView>(R.id.tvEventDateTime).text =
            Util.getFormattedDate(creationDate)

        findViewById<TextView>(R.id.eventTime).text =
            Util.getFormattedTime(creationDate)

        findViewById<TextView>(R.id.tvEventAddress).text = Util.getAddressString(rEvent)

        findViewById<TextView>(R.id.tvEventDesc).text =
            Util.getEventDesc(rEvent.description, this)

        // %d needs an integral totalBounty. A value of 5 renders as "Kudo(mBTC): 5".
        findViewById<TextView>(R.id.tvBountyValue).text =
            String.format("Kudo(mBTC): %d", rEvent.totalBounty)

        findViewById<TextView>(R.id.tvExpiry).text =
            Util.getFutureTime(rEvent.eventExpirationTimestamp)

    }

    /**
     * @param rMessage - Reported message
     * Used to populate message data
     */
    private fun populateMessage(rMessage: ReportedMessage) {
        // Stores the id as a Long. The ban calls in onClick instead convert
        // reportedMessage.messageId to a string.
        messageId = rMessage.messageId.toLong()
        // Tints the back icon solid black with SRC_IN, which keeps the icon's shape but replaces
        // its colours. This happens only in the message layout.
        findViewById<ImageButton>(R.id.btn_back).setColorFilter(
            Color.BLACK,
            android.graphics.PorterDuff.Mode.SRC_IN
        )
        findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.ban_message)
        // Messages never show the public key block, so the refund and copy controls inside it stay
        // hidden on this path.
        findViewById<ConstraintLayout>(R.id.public_key_block).visibility = View.GONE

        if (rMessage.isBanned) {
            findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.release_ban_msg)
        } else {
            findViewById<AppCompatButton>(R.id.btn_ban_event_msg).setText(R.string.ban_message)
        }

        if (rMessage.userType != null) {
            // The match ignores case, so "USER_REGISTERED" also shows the icon. Any other value,
            // or null, hides it.
            findViewById<ImageView>(R.id.imgMessageUserCreated).visibility =
                if (rMessage.userType.equals("user_registered", true)) View.VISIBLE else View.GONE
        }else{
            findViewById<ImageView>(R.id.imgMessageUserCreated).visibility = View.GONE
        }

        // creationtimestamp must be non-null and is read as epoch milliseconds.
        val messageCreationDate = Date(rMessage.creationtimestamp!!)

        findViewById<TextView>(R.id.tvMessageCreatedByValue).text = rMessage.userId

        findViewById<TextView>(R.id.tvMessageDateTime).text =
            SimpleDateFormat("MMMM dd, yyyy, h:mm a", Locale.US).format(messageCreationDate)

        // Only an exactly empty string shows the no_desc text. Any other content is passed through
        // Util.decodeUrl before display.
        if (rMessage.messageContent == "")
            findViewById<TextView>(R.id.tvMessage).setText(R.string.no_desc)
        else
            findViewById<TextView>(R.id.tvMessage).text = Util.decodeUrl(rMessage.messageContent)

    }

    /**
     * @param streetView - Image view to set the street view..
     * Function used to set the street view of the application...
     */
    private fun setStreetViewImage(streetView: ImageView) {
        // Reached only from populateEvent, so reportedEvent is non-null here. Coordinates are
        // passed as their string forms.
        val streetViewUrl = Util.buildStreetViewUrl(
            reportedEvent!!.latitude.toString(),
            reportedEvent?.longitude.toString(),
            this
        )

        // The primary colour fills the view while loading and on failure. DATA caches the
        // originally fetched bytes on disk rather than the transformed bitmap.
        val options = RequestOptions()
        options.placeholder(R.color.colorPrimary)
        options.error(R.color.colorPrimary)
        options.diskCacheStrategy(DiskCacheStrategy.DATA)
        Glide.with(this)
            .asBitmap()
            .load(streetViewUrl)
            .apply(options)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Shows the error image and hides the overlays in addition to the error
                    // colour.
                    loadFailureImage()
                    // Returning false lets Glide carry on with its normal failure handling, so the
                    // error colour from the options is still drawn into the view.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    resource?.let {
                        // Palette runs asynchronously and delivers its result in this callback.
                        // The bitmap is shown only after the check below has passed.
                        Palette.from(it).generate { palette ->
                            // compare the dominant color with the street view "no image available" color
                            val dominantColor = palette?.getDominantColor(
                                ContextCompat.getColor(
                                    baseContext,
                                    R.color.street_view_error_color
                                )
                            )

                            // A null palette makes dominantColor null, which never equals the
                            // constant, so the image is shown.
                            if (dominantColor == HomeActivity.STREET_ERROR_COLOR) {
                                // image not available - set the error
                                loadFailureImage()
                            } else {
                                // everything is fine - set the image
                                streetView.setImageBitmap(resource)
                                findViewById<ImageView>(R.id.event_street_view_overlay).visibility =
                                    View.VISIBLE
                                findViewById<ImageView>(R.id.event_bottom_overlay).visibility =
                                    View.VISIBLE
                                findViewById<ImageView>(R.id.imgError).visibility = View.GONE
                            }
                        }
                    }
                    // Returning true tells Glide the resource has been handled, so Glide does not
                    // put the bitmap into the view itself. Display then depends entirely on the
                    // palette branch above.
                    return true
                }
            })
            .into(streetView)

    }

    /**
     * Shared by the Glide failure path and the palette "no image" path. It leaves whatever
     * placeholder or error colour the view already shows.
     */
    internal fun loadFailureImage() {
        findViewById<ImageView>(R.id.imgError).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.event_street_view_overlay).visibility = View.GONE
        findViewById<ImageView>(R.id.event_bottom_overlay).visibility = View.GONE

    }


    /**
     * Server-backed actions each open a new progress dialog before calling the view model and rely
     * on the matching observer to dismiss it. Copy and back open no dialog.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
//            Suspend user for 1 day
            R.id.btn_suspend_1_day -> {
                progress = show(
                    supportFragmentManager,
                    getString(R.string.please_wait),
                    getString(R.string.process_underway)
                )
                adminActionViewModel?.suspendUserFor1Day()

            }
//            Suspend user for 1 week
            R.id.btn_suspend_1_week -> {
                progress = show(
                    supportFragmentManager,
                    getString(R.string.please_wait),
                    getString(R.string.process_underway)
                )
                adminActionViewModel?.suspendUserFor1Week()

            }
//            Ban/Release user
            R.id.btn_ban_user -> {
                progress = show(
                    supportFragmentManager,
                    getString(R.string.please_wait),
                    getString(R.string.process_underway)
                )

                // The choice depends on the local flag that the userBanned and banRemovedFromUser
                // observers keep in step with the label.
                if (userProfile.isBanned) {
                    adminActionViewModel?.removeBanFromUser()
                } else {
                    adminActionViewModel?.banUserPermanently()
                }
            }
//            Ban event release/ban
            R.id.btn_ban_event_msg -> {
                progress = show(
                    supportFragmentManager,
                    getString(R.string.please_wait),
                    getString(R.string.process_underway)
                )
                // Ids are sent to the view model as strings. reportedEvent.id is used rather than
                // the eventId field.
                if (isEvent) {
                    // Comparing with true treats a null event as not banned, which routes the
                    // click to banEvent.
                    if (reportedEvent?.isIsBanned == true) {
                        adminActionViewModel?.removeBanFromEvent(reportedEvent?.id.toString())

                    } else {
                        adminActionViewModel?.banEvent(reportedEvent?.id.toString())
                    }

                } else {
                    if (reportedMessage?.isBanned == true) {
                        adminActionViewModel?.removeBanFromMessage(reportedMessage?.messageId.toString())
                    } else {
                        adminActionViewModel?.banMessage(reportedMessage?.messageId.toString())
                    }

                }
            }

//            Refund manually
            R.id.btn_refund -> {
                progress = show(
                    supportFragmentManager,
                    getString(R.string.please_wait),
                    getString(R.string.process_underway)
                )
                // Uses the event id only. The refund button is made visible only on the event path
                // when a public key is present.
                adminActionViewModel?.refundManually(reportedEvent?.id.toString())

            }

//            Copy public key to clipboard
            R.id.btn_copy -> {
                copyPublicKey()
            }

//            Approve - release event/message ban
            R.id.btn_approve -> {
                progress = show(
                    supportFragmentManager,
                    getString(R.string.please_wait),
                    getString(R.string.process_underway)
                )
                if (isEvent) {
                    adminActionViewModel?.removeBanFromEvent(reportedEvent?.id.toString())
                } else {
                    adminActionViewModel?.removeBanFromMessage(reportedMessage?.messageId.toString())
                }

            }

//            Close the Activity
            R.id.btn_back -> {
                finish()
            }


        }
    }

    //    Copy public key
    private fun copyPublicKey() {
        // Copies whatever tv_pub_key currently shows, which populateEvent set from the event's
        // public key. The clip is labelled "public key", and a toast confirms the copy.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData = ClipData.newPlainText(
            "public key",
            findViewById<TextView>(R.id.tv_pub_key).text.toString()
        )
        clipboard.setPrimaryClip(clip)
        Util.showToast(getString(R.string.key_copied))
    }

}
