/*
 * Describes one app process, with its process and task ids, activity name and app identity fields,
 * and carries it across processes as a Parcelable. writeToParcel and the Parcel constructor must
 * use the same field order. Timestamp is never written to the parcel, so an unparcelled copy gets
 * a fresh elapsedRealtime. Because equals and hashCode include that timestamp, such a copy usually
 * does not equal its source. The companion acts as the CREATOR and also offers checks for whether
 * a process name, the current process or an activity belongs to this runtime.
 */
package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.getCurrentProcessName

class FinAppProcess(
    val processId: Int,
    val taskId: Int,
    val activityName: String,
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val finStoreName: String,
    val frameworkVersion: String,
    var timestamp: Long = SystemClock.elapsedRealtime()
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; the !! assertions hold because
     * every written string comes from a non-null property.
     */
    constructor(parcel: Parcel) : this(
        processId = parcel.readInt(),
        taskId = parcel.readInt(),
        activityName = parcel.readString()!!,
        appId = parcel.readString()!!,
        appType = parcel.readString()!!,
        appVersion = parcel.readString()!!,
        appMd5 = parcel.readString()!!,
        finStoreName = parcel.readString()!!,
        frameworkVersion = parcel.readString()!!
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Adding a field means adding it here and to the Parcel constructor at the same position, or
     * every later read shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(processId)
        parcel.writeInt(taskId)
        parcel.writeString(activityName)
        parcel.writeString(appId)
        parcel.writeString(appType)
        parcel.writeString(appVersion)
        parcel.writeString(appMd5)
        parcel.writeString(finStoreName)
        parcel.writeString(frameworkVersion)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FinAppProcess) return false

        if (processId != other.processId) return false
        if (taskId != other.taskId) return false
        if (activityName != other.activityName) return false
        if (appId != other.appId) return false
        if (appType != other.appType) return false
        if (appVersion != other.appVersion) return false
        if (appMd5 != other.appMd5) return false
        if (finStoreName != other.finStoreName) return false
        if (frameworkVersion != other.frameworkVersion) return false
        // Two instances with identical process and app data but created at different moments
        // compare unequal, and they also hash differently.
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = processId
        result = 31 * result + taskId
        result = 31 * result + activityName.hashCode()
        result = 31 * result + appId.hashCode()
        result = 31 * result + appType.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + appMd5.hashCode()
        result = 31 * result + finStoreName.hashCode()
        result = 31 * result + frameworkVersion.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        return "FinAppProcess(processId=$processId," +
            " taskId=$taskId," +
            " activityName=$activityName," +
            " appId=$appId," +
            " appType=$appType," +
            " appVersion=$appVersion," +
            " appMd5=$appMd5," +
            " finStoreName=$finStoreName," +
            " frameworkVersion=$frameworkVersion," +
            " timestamp=$timestamp)"
    }


    companion object CREATOR : Parcelable.Creator<FinAppProcess> {
        override fun createFromParcel(parcel: Parcel): FinAppProcess {
            return FinAppProcess(parcel)
        }

        override fun newArray(size: Int): Array<FinAppProcess?> {
            return arrayOfNulls(size)
        }

        /**
         * True when the name contains ":FinApp", e.g. "pkg:FinApp2" gives true, "pkg" gives false,
         * and a null name gives false.
         */
        fun isFinAppProcessName(name: String?) = name?.contains(":FinApp") ?: false
        fun isFinAppProcess(context: Context) = isFinAppProcessName(getCurrentProcessName(context))
        /**
         * Only FinAppHomeActivity and its subclasses count, so this does not depend on which
         * process the activity runs in.
         */
        fun isFinAppActivity(activity: Activity) = activity is FinAppHomeActivity
    }
}
