/*
 * Int codes stored in ChatMessageUI.type that mark own messages versus others'.
 */
package com.evriria.app.messages.model

object MessageType {
    const val ME = 0
    const val OTHER = 1
}
