package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageView2

/**
 * Holds the current [ActivityState] of an applet activity, moves it on as the launch proceeds and
 * records the launch events. States reach it under several names (stateMachine, appletState,
 * eventRecorder, pageReporter, the loader's applet starter).
 */
interface StateManager {

    fun getState(): ActivityState

    /** Ends the current state and makes the given one current. */
    fun switchTo(state: ActivityState)

    /** The applet's files are in place: the service is loaded next. */
    fun onAppletReady()

    fun isReady(): Boolean

    fun onLoadFailed(error: Error, alert: Boolean)

    /**
     * handleError and switchToFailure both forward to onLoadFailed, so overriding that one covers
     * all three.
     */
    fun handleError(error: Error, alert: Boolean) = onLoadFailed(error, alert)

    fun switchToFailure(error: Error, alert: Boolean) = onLoadFailed(error, alert)

    fun setLoading(loading: Boolean)

    /**
     * The default timestamp is taken when the call is made.
     */
    fun recordEvent(eventName: String, timestamp: Long = System.currentTimeMillis())

    fun record(eventName: String, isSync: Boolean = false)

    fun getEventTime(eventName: String): Long?

    /** A start of the given kind ("cold_start", "hot_start") reached the page. */
    fun recordPageEvent(eventName: String, pagePath: String)

    /**
     * The same as recordPageEvent.
     */
    fun report(eventName: String, pagePath: String) = recordPageEvent(eventName, pagePath)

    /** A page failed to open: its error is shown in it. */
    fun reportError(pageCore: PageView2?, error: Error)
}
