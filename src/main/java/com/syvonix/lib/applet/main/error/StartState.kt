/*
 * Marks a successful applet launch. Building the state runs onStart from init, which calls
 * FinAppDataSource.onPause, records a "success" event and tells the host over AIDL that
 * initialization is complete. It then queues a detailed start event carrying app identity, launch
 * duration, start type and page path.
 */
package com.syvonix.lib.applet.main.error

import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.ActivityState

class StartState(
        activity: FinAppHomeActivity,
        private val startType: String,
        private val pagePath: String
) : ActivityState(activity) {

    companion object {}

    init {
        onStart()
    }

    override fun onStart() {
        super.onStart()
        // Runs before recordStartEvent, so the launch duration is read only after this call.
        FinAppDataSource.onPause()
        eventRecorder.record("success", isSync = false)
        reportInitComplete()
        recordStartEvent()
    }

    private fun reportInitComplete() {
        activity.invokeAidlServerApi("onAppInitComplete") {
            it.notifyAppletInitComplete(appInfo.appId)
        }
    }

    private fun recordStartEvent() {
        FinAppDataSource.execute {
            // The logging call is passed to FinAppDataSource.execute and does not block onStart.
            activity.invokeAidlServerApi("recordAppletStartEvent") {
                try {
                    it.logDetailedEvent(
                        appInfo.appId,
                        appInfo.appVersion,
                        appInfo.sequence,
                        appInfo.isGrayVersion,
                        appInfo.frameworkVersion,
                        appInfo.groupId,
                        appInfo.finStoreConfig.apiServer,
                        FinAppDataSource.getAppLaunchDuration(),
                        "",
                        System.currentTimeMillis(),
                        startType,
                        pagePath
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
