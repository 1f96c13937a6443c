/*
 * Turns push payloads into system notifications and sticky EventBus events, and builds the wallet
 * sync progress notification. handlePush reads topic, details and id from the JSON and picks a
 * title, body and channel for each topic. It calls createNotification, and every named topic also
 * posts a sticky PushMeEvent, MessageEvent or PublicMessageEvent so that subscribers registering
 * later still receive it. createNotification makes sure the channel exists, wraps the
 * SplashActivity intent from getLaunchIntent in a PendingIntent, and posts under the fixed id 1.
 * getWalletNotification and showWalletProgress post a progress bar under BitcoinSyncService's
 * channel and notification id.
 */
package com.evriria.shared.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evriria.BaseActivity.MessageEvent
import com.evriria.BaseActivity.PublicMessageEvent
import com.evriria.BaseActivity.PushMeEvent
import com.evriria.R
import com.evriria.app.onboard.SplashActivity
import com.evriria.app.wallet.BitcoinSyncService
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

object AlertUtil {

    /**
     * getString throws if any of topic, details or id is absent, so all three keys are required
     * even for topics that never use the id.
     */
    @Throws(JSONException::class)
    fun handlePush(messageObject: JSONObject, context: Context) {
        val topic = messageObject.getString("topic")
        val message = messageObject.getString("details")
        var id: String? = messageObject.getString("id")
        when (topic) {
            "admin_notification" -> {
                createNotification(
                    "Moderation Required",
                    message,
                    "Moderation Required",
                    context,
                    topic,
                    id
                )
                EventBus.getDefault().postSticky(PushMeEvent(true))
            }
            "event" -> {
                createNotification(
                    "Nearby Event",
                    message,
                    "Nearby Event",
                    context,
                    topic,
                    id
                )
                EventBus.getDefault().postSticky(PushMeEvent(true))
            }

            "private_message" -> {
                id = messageObject.getString("id")

                EventBus.getDefault().postSticky(MessageEvent(true))

                // For private messages, the id becomes both the notification title and the
                // SENDER_ID extra of the launch intent.
                createNotification(id, message, "Private Message", context, topic, id)
            }

            "private_message_request" -> {
                // The MessageEvent is posted before the branch, so it fires for both replies and
                // new requests.
                EventBus.getDefault().postSticky(MessageEvent(true))
                // The match ignores case. For example, "Request Declined" is treated as a reply
                // and cleaned through Util.removeSpec, while any other text gets the accept prompt
                // appended.
                if (message.contains("declined", true)
                    || message.contains("accepted", true)
                ) {
                    createNotification(
                        "Chat Request",
                        Util.removeSpec(message),
                        "Chat Request",
                        context,
                        topic,
                        id
                    )
                } else {
                    createNotification(
                        "Chat Request",
                        "$message Go to Messages to accept invite",
                        "Chat Request",
                        context,
                        topic,
                        id
                    )
                }
            }

            "discussion_message" -> {
                createNotification(
                    "New Public Message",
                    message,
                    "Public Message",
                    context,
                    topic,
                    id
                )
                // Discussion messages post PublicMessageEvent instead of PushMeEvent; the fallback
                // branch below posts no event at all.
                EventBus.getDefault().postSticky(PublicMessageEvent(true))
            }
            "ban_user" -> {
                createNotification(
                    "Account Banned",
                    message,
                    "Account Banned",
                    context,
                    topic,
                    id
                )
                EventBus.getDefault().postSticky(PushMeEvent(true))
            }
            "ban_event" -> {
                createNotification(
                    "Event Banned",
                    message,
                    "Event Banned",
                    context,
                    topic,
                    id
                )
                EventBus.getDefault().postSticky(PushMeEvent(true))
            }
            "payment_collect" -> {
                // The details value is taken as an amount; for example, "0.5" is shown as "0.5
                // mBTC".
                createNotification(
                    "You have a kudo to collect!",
                    "$message mBTC",
                    "Evriria Kudo",
                    context,
                    topic,
                    id
                )
                EventBus.getDefault().postSticky(PushMeEvent(true))
            }
            "payment_collected" -> {
                createNotification(
                    "You have received your kudo!",
                    "$message mBTC",
                    "Evriria Kudo",
                    context,
                    topic,
                    id
                )
                EventBus.getDefault().postSticky(PushMeEvent(true))
            }

            "ban_message" -> {
                createNotification(
                    "Message Banned",
                    message,
                    "Message Banned",
                    context,
                    topic,
                    id
                )
                EventBus.getDefault().postSticky(PushMeEvent(true))
            }
            else -> createNotification("Evriria", message, "Evriria Message", context, topic, id)

        }


    }


    /**
     * The third argument of handlePush's calls doubles as the channel id, so each label, such as
     * "Chat Request", gets its own high-importance channel. Each of these channels carries the
     * same visible name "DEFAULT". Below API 26 no channel is created.
     */
    private fun createNotificationChannel(channelId: String, context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "DEFAULT", NotificationManager.IMPORTANCE_HIGH)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Leaving topic and id null sends the tap to getLaunchIntent's fallback, which is tab 0 with
     * no extra ids.
     */
    fun createNotification(
        title: String?,
        body: String?,
        channelId: String,
        context: Context,
        topic: String? = null,
        id: String? = null
    ) {
        // The channel is created on every call; on API 26 and above it must exist before notify,
        // or the notification is not shown.
        createNotificationChannel(channelId, context)

        // Every call uses request code 0 and the same activity, so FLAG_CANCEL_CURRENT cancels the
        // previous PendingIntent, and only the newest extras reach SplashActivity.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, getLaunchIntent(context, topic, id),
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // This sound is applied only in the pre-API-26 branch; on API 26 and above the channel
        // decides the sound.
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationBuilder = Notification.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .setChannelId(channelId)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent)
                .setColorized(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build()

            // Posting under the constant id 1 means each new push notification replaces the one
            // already shown.
            notificationManager.notify(1, notificationBuilder)
        } else {


            /*
            Below Android 8, use NotificationCompat to create builder
            */

            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId(channelId)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis()).build()

            // This branch also uses id 1, so on every API level only the latest push stays
            // visible.
            notificationManager.notify(1, notificationBuilder)
        }
    }

    /**
     * The tab index groups topics as follows: 0 for admin, discussion and unknown topics, 1 for
     * events, 2 for private messages and requests, and 3 for bans and payments. Only
     * discussion_message adds the event-id extra, and only private_message adds SENDER_ID.
     */
    private fun getLaunchIntent(
        context: Context,
        topic: String?,
        id: String?
    ): Intent {
        val intent = Intent(context, SplashActivity::class.java)
        when (topic) {
            "admin_notification" -> {
                intent.putExtra("HOME_TAB_INDEX", 0)
            }
            "event" -> intent.putExtra("HOME_TAB_INDEX", 1)
            "discussion_message" -> {
                intent.putExtra("HOME_TAB_INDEX", 0)
                intent.putExtra("EVRIRIA_EVENT_ID", id)
            }
            "private_message_request" -> intent.putExtra("HOME_TAB_INDEX", 2)

            "private_message" -> {
                intent.putExtra("HOME_TAB_INDEX", 2)
                intent.putExtra("SENDER_ID", id)
            }
            "ban_user" -> intent.putExtra("HOME_TAB_INDEX", 3)
            "payment_collect" -> intent.putExtra("HOME_TAB_INDEX", 3)
            "payment_collected" -> intent.putExtra("HOME_TAB_INDEX", 3)
            "ban_event" -> intent.putExtra("HOME_TAB_INDEX", 3)
            "ban_message" -> intent.putExtra("HOME_TAB_INDEX", 3)
            else -> {
                intent.putExtra("HOME_TAB_INDEX", 0)
            }
        }
        return intent
    }

    /**
     * Progress is drawn against a maximum of 100; for example, 42 shows the text "42 %" and a bar
     * filled to 42/100. Auto-cancel is off, so tapping does not dismiss it.
     */
    fun getWalletNotification(progress: Int, context: Context) = NotificationCompat.Builder(
        context, BitcoinSyncService.channelId
    ).setSmallIcon(R.drawable.ic_notification)
        .setLargeIcon(
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.ic_notification
            )
        )
        .setContentTitle("Syncing Bitcoin Wallet")
        .setContentText("$progress %")
        .setProgress(100, progress, false)
        .setAutoCancel(false).build()


    /**
     * Reusing BitcoinSyncService.NOTIFICATION_ID makes each call update the same notification in
     * place. If the manager lookup returns null, notify is skipped.
     */
    fun showWalletProgress(progress: Int, context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.notify(
            BitcoinSyncService.NOTIFICATION_ID,
            getWalletNotification(progress, context)
        )
    }
}
