// Stands in for OkSse's OkSse (library not served): a replacement written for this project, not
// the library's code. Streams through the served okhttp-sse (EventSources) and adds the listener's
// retry loop: a failed or ended stream asks onRetryError, then reconnects with onPreRetry's request.
package com.here.oksse

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import java.util.Timer
import kotlin.concurrent.schedule

class OkSse(private val client: OkHttpClient) {

    fun newServerSentEvent(request: Request, listener: ServerSentEvent.Listener): ServerSentEvent =
        Stream(client, request, listener).also { it.connect() }

    private class Stream(
        client: OkHttpClient,
        @Volatile private var request: Request,
        private val listener: ServerSentEvent.Listener
    ) : ServerSentEvent {
        private val factory = EventSources.createFactory(client)

        @Volatile
        private var closed = false

        @Volatile
        private var current: EventSource? = null

        fun connect() {
            if (closed) return
            current = factory.newEventSource(request, object : EventSourceListener() {
                override fun onOpen(eventSource: EventSource, response: Response) {
                    if (!closed) listener.onOpen(this@Stream, response)
                }

                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    if (!closed) listener.onMessage(this@Stream, id, type, data)
                }

                override fun onClosed(eventSource: EventSource) {
                    if (!closed) retry(null, null)
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    if (!closed) retry(t, response)
                }
            })
            if (closed) current?.cancel()
        }

        private fun retry(t: Throwable?, response: Response?) {
            if (listener.onRetryError(this, t, response)) {
                timer.schedule(RETRY_MS) {
                    if (!closed) {
                        request = listener.onPreRetry(this@Stream, request)
                        connect()
                    }
                }
            } else {
                finish()
            }
        }

        private fun finish() {
            synchronized(this) {
                if (closed) return
                closed = true
            }
            listener.onClosed(this)
        }

        override fun request(): Request = request

        override fun close() {
            finish()
            current?.cancel()
        }
    }

    private companion object {
        /**
         * Every retry here waits this fixed 3 s, unlike OkSse, which lets a retry field in the
         * stream change the wait.
         */
        const val RETRY_MS = 3000L
        val timer = Timer("OkSse-retry", true)
    }
}
