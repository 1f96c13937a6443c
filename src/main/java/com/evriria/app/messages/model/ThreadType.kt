/*
 * Int codes stored in ChatThreadUI.type that select a chat or a request thread.
 */
package com.evriria.app.messages.model

object ThreadType {
    const val CHAT = 0
    const val REQUEST = 1
}
