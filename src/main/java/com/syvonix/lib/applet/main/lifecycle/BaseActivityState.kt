/*
 * Shared start behaviour for activity states: start runs the parent start, then posts a
 * non-immediate "start" event stamped with the app's start time, while reportLaunch sends launch
 * start and done events back to back.
 */
package com.syvonix.lib.applet.main.lifecycle

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.ActivityState

abstract class BaseActivityState(activity: FinAppHomeActivity) : ActivityState(activity) {
    override fun start() {
        super.start()
        finAppletContainer.getFinAppletLoader().onFinAppletEvent(
            "start",
            timestamp = finAppInfo.startTime,
            immediately = false
        )
    }

    fun reportLaunch() {
        containerController.onFinAppletEvent(
            "launch_applet_start",
            timestamp = finAppInfo.launchTime
        )
        containerController.onFinAppletEvent("launch_applet_done")
    }
}
