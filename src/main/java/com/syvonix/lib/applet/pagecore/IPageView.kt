package com.syvonix.lib.applet.pagecore

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig

/**
 * What page components (such as a video's options) need from the page that holds them.
 */
interface IPageView {

    /**
     * Context and config come from the page, so a component needs no other handle on the applet.
     */
    fun getContext(): Context

    fun getAppConfig(): AppConfig

    /** Sends event to this page's script, as FinChatJSBridge.subscribeHandler. */
    fun callSubscribeHandler(event: String?, params: String?)
}
