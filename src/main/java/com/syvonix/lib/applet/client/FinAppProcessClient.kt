/*
 * Process-wide singleton for applet-process state: the extension-API callback, the current
 * activity (set only inside the module) and a lazily built API manager. Whether this is the applet
 * process is derived from that activity on every read.
 */
package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.handler.AppletProcessApiManagerImpl
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager

/**
 * 小程序进程实例化的SDK
 * */
object FinAppProcessClient {

    var callback: Callback? = null

    var appletProcessActivity: Activity? = null
        internal set

    /**
     * The getter ignores the backing field, so this is false whenever the activity is null or is
     * not a FinAppBaseActivity.
     */
    var isFinAppProcess: Boolean = false
        get() = appletProcessActivity is FinAppBaseActivity

    internal var mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler? = null

    /**
     * The manager is built on first access and then reused.
     */
    val appletProcessApiManager: IAppletProcessApiManager by lazy {
        AppletProcessApiManagerImpl()
    }

    interface Callback {

        fun getRegisterExtensionApis(activity: Activity): List<IApi>

        fun getRegisterExtensionWebApis(activity: Activity): List<IApi>

    }

}
