/*
 * Parcelable UI item that pairs a message-side code from MessageType with an optional ChatThread,
 * so it can be passed through a Bundle or Intent.
 */
package com.evriria.app.messages.model

import android.os.Parcel
import android.os.Parcelable

data class ChatMessageUI(
    var type: Int = MessageType.ME,
    var chatValue: ChatThread? = null
) : Parcelable {
    /**
     * Fields are read in the same order writeToParcel writes them, the int first and then the
     * parcelable, so changing either side alone breaks decoding.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
            parcel.readParcelable(ChatMessageUI::class.java.classLoader)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        // A null chatValue is written as a null marker and reads back as null.
        parcel.writeParcelable(chatValue, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChatMessageUI> {
        override fun createFromParcel(parcel: Parcel): ChatMessageUI {
            return ChatMessageUI(parcel)
        }

        override fun newArray(size: Int): Array<ChatMessageUI?> {
            return arrayOfNulls(size)
        }

    }

}
