/*
 * Keeps the activity's current state, hands control from one state to the next and keeps the times
 * of launch events by name. switchTo is the one place where the current state changes: it stops
 * the outgoing instance and enters the new one, and the other methods build the next state and
 * pass it through there. Failures and loading-view changes are posted to the UI thread, and the
 * event times sit in a map that every access locks.
 */
package com.syvonix.lib.applet.main.state

import android.view.View
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.error.FailureState
import com.syvonix.lib.applet.main.error.NotFoundState
import com.syvonix.lib.applet.main.error.StartState
import com.syvonix.lib.applet.main.loader.LaunchState
import com.syvonix.lib.applet.main.loading.ServiceLoadingState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageView2

/**
 * The launch goes LaunchState -> (download states) -> ServiceLoadingState ->
 * service start and ready -> PageLoadState -> StartState; any step may end in FailureState.
 */
class StateManagerImpl(private val activity: FinAppHomeActivity) : StateManager {

    /**
     * Starts as LaunchState, built with the manager; this class never calls its onEnter.
     */
    private var state: ActivityState = LaunchState(activity)
    private var ready = false
    /**
     * Insertion-ordered; a name recorded twice keeps its first place but takes the later time.
     */
    private val eventTimes = LinkedHashMap<String, Long>()

    override fun getState(): ActivityState = state

    override fun switchTo(state: ActivityState) {
        FinAppTrace.d(TAG, "switch ${this.state.javaClass.simpleName} -> ${state.javaClass.simpleName}")
        val previous = this.state
        this.state = state
        // Switching to the state that is already current skips onStop but still calls onEnter on
        // it again; this.state is set first, so getState already returns the new state inside both
        // hooks.
        if (previous !== state) {
            previous.onStop()
        }
        state.onEnter()
    }

    /**
     * The controller is told first, then the new state is entered and only afterwards started, so
     * its onEnter runs before its onStart.
     */
    override fun onAppletReady() {
        ready = true
        val controller = activity.finAppletContainer.finAppletLoader
        controller.onServiceLoading()
        val loading = ServiceLoadingState(activity)
        switchTo(loading)
        loading.onStart()
    }

    override fun isReady(): Boolean = ready

    override fun onLoadFailed(error: Error, alert: Boolean) {
        // The switch is posted, so it happens after this method returns.
        activity.runOnUiThread {
            // FailureState shows and reports itself as it is built.
            switchTo(FailureState(activity, error, alert))
        }
    }

    override fun setLoading(loading: Boolean) {
        activity.runOnUiThread {
            val loadingPage = activity.finAppletContainer.loadingPage ?: return@runOnUiThread
            loadingPage.loadingLayout.visibility = if (loading) View.VISIBLE else View.GONE
            if (loading) {
                activity.finAppletContainer.showLoadingLayer()
            } else {
                activity.finAppletContainer.hideLoadingLayer()
            }
        }
    }

    override fun recordEvent(eventName: String, timestamp: Long) {
        synchronized(eventTimes) {
            eventTimes[eventName] = timestamp
        }
    }

    override fun record(eventName: String, isSync: Boolean) {
        recordEvent(eventName)
    }

    override fun getEventTime(eventName: String): Long? = synchronized(eventTimes) { eventTimes[eventName] }

    override fun recordPageEvent(eventName: String, pagePath: String) {
        recordEvent(eventName)
        // StartState reports the start to the main process as it is built.
        switchTo(StartState(activity, eventName, pagePath))
    }

    override fun reportError(pageCore: PageView2?, error: Error) {
        pageCore ?: return
        val notFound = NotFoundState(activity, pageCore, error)
        switchTo(notFound)
        notFound.onStart()
    }

    companion object {
        private const val TAG = "StateManager"
    }
}
