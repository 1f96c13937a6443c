// Stands in for OkSse's ServerSentEvent (library not served): a replacement written for this
// project, not the library's code. One server-sent-events stream made by OkSse.
package com.here.oksse

import okhttp3.Request
import okhttp3.Response

interface ServerSentEvent {

    /** The request of the current (or next) connection. */
    fun request(): Request

    /** Cancels the stream and any pending retry; the listener hears onClosed once, nothing after. */
    fun close()

    /** Called on OkHttp's threads. */
    interface Listener {
        fun onOpen(sse: ServerSentEvent, response: Response)

        fun onMessage(sse: ServerSentEvent, id: String?, event: String?, message: String)

        /** Not called: okhttp-sse drops comment lines before they reach this replacement. */
        fun onComment(sse: ServerSentEvent, comment: String)

        /** Not called: okhttp-sse does not surface the "retry:" field; retries wait 3 s. */
        fun onRetryTime(sse: ServerSentEvent, milliseconds: Long): Boolean

        /**
         * The stream failed (throwable and/or an unsuccessful response) or the server ended it
         * (both null). true: reconnect after the retry time, through onPreRetry; false: onClosed.
         */
        fun onRetryError(sse: ServerSentEvent, throwable: Throwable?, response: Response?): Boolean

        /** Returns the request to reconnect with. */
        fun onPreRetry(sse: ServerSentEvent, originalRequest: Request): Request

        fun onClosed(sse: ServerSentEvent)
    }
}
