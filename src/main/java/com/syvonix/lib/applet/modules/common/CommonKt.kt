/*
 * Supplies process-wide helpers built lazily on first use: a receiver permission name derived from
 * the package name, an "Android <release>" label, an event recorder picked from the applet
 * process's hosting activity, and a default Gson instance.
 */
@file:JvmName("CommonKt")

package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.core.report.ActivityEventRecorder
import com.syvonix.lib.applet.core.report.DefaultEventRecorder
import com.syvonix.lib.applet.core.report.IEventRecorder
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal fun Context.broadcastPermission() = packageName + ".permission.FIN_APPLET_RECEIVER"

internal val androidSystemVersion: String by lazy {
    "Android " + Build.VERSION.RELEASE
}

// The recorder depends on whether the applet process is hosted by a FinAppBaseActivity
internal val eventRecorder: IEventRecorder by lazy {
    // The check runs only on first access; if the hosting activity changes later, the chosen
    // recorder stays the same.
    if (FinAppProcessClient.appletProcessActivity is FinAppBaseActivity) {
        ActivityEventRecorder()
    } else {
        DefaultEventRecorder()
    }
}

internal val gSon: Gson by lazy {
    GsonBuilder().create()
}
