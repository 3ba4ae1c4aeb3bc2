/*
 * Shows an already running applet: start runs the base start, then reports launch, marks the
 * dispatcher active, resumes the config store, and shows home if the applet state is ready,
 * otherwise hides it.
 */
package com.syvonix.lib.applet.main.lifecycle

import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity

class HomeActivityState(activity: FinAppHomeActivity) : BaseActivityState(activity) {

    private fun showHome() {
        reportLaunch()

        containerDispatcher?.isActive = true
        FinAppDataSource.AppletConfigStore.onResume()
        if (appletState.isReady()) {
            homeNavigator.setHomeVisible(true)
        } else {
            homeNavigator.hideHome()
        }
    }

    override fun start() {
        super.start()
        showHome()
    }
}
