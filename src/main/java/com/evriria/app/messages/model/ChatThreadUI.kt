/*
 * Parcelable UI row whose type, a ThreadType code, marks it as a chat or a request thread,
 * carrying an optional ChatThread, RequestThread and title. The parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.evriria.app.messages.model

import android.os.Parcel
import android.os.Parcelable

data class ChatThreadUI(var type: Int = ThreadType.CHAT,
                        var chatValue: ChatThread? = null,
                        var title: String? = null,
                        var requestValue: RequestThread? = null) : Parcelable {

    /**
     * Reads the int, the chat parcelable, the title string and then the request parcelable. Both
     * nested parcelables use this class's class loader.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readParcelable(ChatThreadUI::class.java.classLoader),
            parcel.readString(),
            parcel.readParcelable(ChatThreadUI::class.java.classLoader)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeParcelable(chatValue, flags)
        // The title sits between the two parcelables, so any new field must go at the same
        // position in both methods.
        parcel.writeString(title)
        parcel.writeParcelable(requestValue, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android resolves this CREATOR field to rebuild instances. newArray returns slots that are
     * all null.
     */
    companion object CREATOR : Parcelable.Creator<ChatThreadUI> {
        override fun createFromParcel(parcel: Parcel): ChatThreadUI {
            return ChatThreadUI(parcel)
        }

        override fun newArray(size: Int): Array<ChatThreadUI?> {
            return arrayOfNulls(size)
        }

    }


}
