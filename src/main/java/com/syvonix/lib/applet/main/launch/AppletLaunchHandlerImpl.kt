/*
 * Each load call builds a launcher state for the applet and hands it to the state manager. All
 * five store kinds share one download state, and both local kinds share LocalLaunchState, so the
 * kind alone does not change the path taken here.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.loader.AppletLauncher
import com.syvonix.lib.applet.main.loader.NormalDownloadState

/**
 * Applets from the store (release, review, development, trial, temporary) are fetched over the
 * network by [NormalDownloadState]; local applets, whose files are already on the device, are
 * launched at once.
 */
class AppletLaunchHandlerImpl(
    private val activity: FinAppHomeActivity,
    private val finAppletEventCallback: EventListener
) : AppletLaunchHandler {

    override fun loadReleaseApplet(finAppInfo: FinAppInfo) = download(finAppInfo)

    override fun loadReviewApplet(finAppInfo: FinAppInfo) = download(finAppInfo)

    override fun loadDevelopmentApplet(finAppInfo: FinAppInfo) = download(finAppInfo)

    override fun loadTrialApplet(finAppInfo: FinAppInfo) = download(finAppInfo)

    override fun loadTemporaryApplet(finAppInfo: FinAppInfo) = download(finAppInfo)

    override fun loadLocalApplet(finAppInfo: FinAppInfo) = enter(LocalLaunchState(activity, finAppInfo, finAppletEventCallback))

    override fun loadLocalAssetsApplet(finAppInfo: FinAppInfo) = enter(LocalLaunchState(activity, finAppInfo, finAppletEventCallback))

    private fun download(finAppInfo: FinAppInfo) =
        enter(NormalDownloadState(activity, finAppInfo, finAppletEventCallback))

    /**
     * Every load path ends here. The state manager is looked up through the activity's container
     * loader at each call rather than held.
     */
    private fun enter(state: AppletLauncher) {
        activity.finAppletContainer.finAppletLoader.finAppletStateManager.switchTo(state)
    }

    private class LocalLaunchState(activity: FinAppHomeActivity, appInfo: FinAppInfo, finAppletEventCallback: EventListener) :
        AppletLauncher(activity, appInfo, finAppletEventCallback) {

        /**
         * super.onEnter runs first, so the base launcher's entry steps happen before launchApplet
         * starts the applet from appInfo without any download.
         */
        override fun onEnter() {
            super.onEnter()
            launchApplet(appInfo)
        }
    }
}
