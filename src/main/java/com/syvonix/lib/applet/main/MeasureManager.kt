package com.syvonix.lib.applet.main

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.service.AppService

/**
 * The applet's root layout once the applet is set up: when the service is about to load, its
 * framework is put in place and its WebView taken in, running unseen below the pages.
 */
class MeasureManager(private val layout: ViewGroup, val appConfig: AppConfig) {

    /**
     * The framework is installed on every call, even when the WebView is already attached and
     * nothing more is done.
     */
    fun onServiceLoading(appService: AppService) {
        appService.installFramework()
        // A view can have only one parent, so adding an attached service again would throw.
        if (appService.parent != null) {
            return
        }
        appService.visibility = View.INVISIBLE
        // Index 0 keeps it beneath every page view, and 1x1 keeps it from taking layout space.
        layout.addView(appService, 0, ViewGroup.LayoutParams(1, 1))
    }
}
