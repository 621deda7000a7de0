package com.ralnotor.filebrowser.ui.main.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A file chosen for sending: its display name and its path (or, for some flows, its content Uri
 * in string form). Travels between screens in ArrayList extras.
 */
class Sendable(val name: String, val path: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(path)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Sendable> {
        override fun createFromParcel(parcel: Parcel): Sendable {
            return Sendable(parcel.readString() ?: "", parcel.readString() ?: "")
        }

        override fun newArray(size: Int): Array<Sendable?> {
            return arrayOfNulls(size)
        }
    }
}
