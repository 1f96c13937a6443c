/*
 * Keeps a server-sent-event stream open while the service runs. The URL for the stream is built in
 * onCreate, and each start command opens it through the shared HTTP client. Each incoming message
 * is parsed as JSON and handed to AlertUtil as a push, and comments become notifications. The
 * listener keeps retrying, each time with the same stored request.
 */
package com.evriria.shared.tor

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.evriria.shared.data.LocalData
import com.evriria.shared.utils.AlertUtil
import com.evriria.shared.utils.NetworkUtil
import com.here.oksse.OkSse
import com.here.oksse.ServerSentEvent
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class SSEService : Service() {

    private var connection: ServerSentEvent? = null
    private lateinit var client: OkHttpClient
    private lateinit var request: Request

    override fun onCreate() {
        super.onCreate()
        // The user id is read only when the service is created; a null id is written into the URL
        // as "null", and a later change is not seen until the service is recreated.
        request =
            Request
                .Builder()
                .url("https://api.example/notification?userId=${LocalData.User.getUserId()}")
                .build()

    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        Log.i("SSEService", "onStartCommand :: Starting SSE Service")

        // Closing the previous stream first keeps repeated start commands from leaving two streams
        // open.
        if (connection != null) {
            connection?.close()
            connection = null
        }
        client = NetworkUtil.getHttpClient(applicationContext, true)

        val sseBuilder = OkSse(client)

        connection =
            sseBuilder.newServerSentEvent(
                request,
                SSEListener()
            )


        // After the system kills the service it is not restarted until something starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        connection?.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    private inner class SSEListener : ServerSentEvent.Listener {
        override fun onOpen(sse: ServerSentEvent, response: Response) {
            Log.d("OkSSE", "onOpen Connection Established")
        }

        override fun onMessage(sse: ServerSentEvent, id: String?, event: String?, message: String) {
            Log.d("OkSSE", "onMessage : $message");
            // A message that is not JSON, or a failure inside handlePush, is dropped silently.
            try {
                val obj = JSONObject(message)
                AlertUtil.handlePush(obj, applicationContext)
            } catch (e: Exception) {
            }
        }

        override fun onComment(sse: ServerSentEvent, comment: String) {
            Log.d("OkSSE", "onMessage")
            AlertUtil.createNotification("Comment", comment, "TESTING COMMENT", applicationContext)
        }

        /**
         * Returning true lets OkSse apply the retry time the server sent.
         */
        override fun onRetryTime(sse: ServerSentEvent, milliseconds: Long): Boolean {
            Log.d("OkSSE", "onRetryTime"); return true
        }

        override fun onRetryError(
            sse: ServerSentEvent,
            throwable: Throwable?,
            response: Response?
        ): Boolean {
            // Returning true keeps retrying after every error, with no limit set here.
            Log.d("OkSSE", "onRetryError : ${throwable?.message}"); return true
        }

        override fun onPreRetry(sse: ServerSentEvent, originalRequest: Request): Request {
            Log.d("OkSSE", "onPreRetry")
            // Each reconnect reuses the request built in onCreate, ignoring originalRequest.
            return request
        }

        override fun onClosed(sse: ServerSentEvent) {
            Log.d("OkSSE", "onClosed Connection Closed")
        }
    }
}
