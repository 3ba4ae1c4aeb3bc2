/*
 * A titled error message that can pass between Android components through a Parcel.
 */
package com.syvonix.lib.applet.model

import android.os.Parcel
import android.os.Parcelable

/**
 * @desc : 用于描述自定义错误事件
 */
data class Error(val title: String, val message: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The title is written first, so createFromParcel must read the strings in the same order.
        parcel.writeString(title)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Error> {
        override fun createFromParcel(parcel: Parcel): Error {
            // Both strings must be non-null in the parcel, or the !! check throws.
            return Error(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Error?> {
            return arrayOfNulls(size)
        }
    }
}
