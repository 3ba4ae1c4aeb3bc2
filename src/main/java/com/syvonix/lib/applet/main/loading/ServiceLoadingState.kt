/*
 * Brings up the applet's service web view. If the service is already ready, nothing happens. A
 * fully extracted package is loaded once and the service is started. Otherwise service.html must
 * exist in the source path, and a missing file switches to failure. If it exists, a repeating
 * schedule reloads and restarts the service until it is ready. The end callback switches to
 * failure only if the service is still not ready. The serviceLoading flag stops a second schedule
 * from starting, and onStop shuts the timer down.
 */
package com.syvonix.lib.applet.main.loading

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.utils.ScheduleUtil
import java.io.File
import java.util.concurrent.ScheduledExecutorService

class ServiceLoadingState(activity: FinAppHomeActivity) : BasePageState(activity) {
    /**
     * The executor of the current retry schedule; it is replaced each time a schedule starts and
     * shut down in onStop.
     */
    private var loadTimer: ScheduledExecutorService? = null
    /**
     * True while a retry schedule runs; it is cleared when the service is ready or the schedule
     * ends.
     */
    private var serviceLoading: Boolean = false

    companion object {
        private const val TAG = "ServiceLoadingState"

        private const val LOAD_PERIOD = 5000L
    }

    override fun onStart() {
        super.onStart()
        loadService()
    }

    override fun onStop() {
        super.onStop()
        loadTimer?.shutdown()
    }

    private fun loadService() {
        // Returning early lets loadService be called again safely once the service is up.
        if (serviceWebView.isServiceReady()) {
            FinAppTrace.d(TAG, "loadService() isServiceReady")
            return
        }

        if (FinAppDataSource.packageManager.isFullyExtracted()) {
            eventRecorder.record("load_service_start", isSync = false)
            serviceWebView.load()
            serviceWebView.startService(appInfo.startParams)
        } else {
            val miniAppSourcePath = appConfigManager.getMiniAppSourcePath(activity)
            val appService = File(miniAppSourcePath, "service.html")
            if (!appService.exists()) {
                FinAppTrace.d(TAG, "loadService() service.html not found")
                stateMachine.switchToFailure(
                    Error(
                        "",
                        "service.html not found, 请检查代码包是否已编译"
                    ), false
                )
                return
            }
            // A second call during an active schedule returns here, so only one retry loop runs.
            if (this.serviceLoading) {
                FinAppTrace.d(TAG, "loadService() service is loading")
                return
            }
            this.serviceLoading = true
            // Shuts down any earlier executor before its reference is overwritten.
            loadTimer?.shutdown()
            // Keep reloading the service until it reports ready; report a timeout if it never does
            loadTimer = ScheduleUtil.scheduleRepeating({ count, executor ->
                FinAppTrace.d(TAG, "loadService() period count : $count, isServiceReady : ${serviceWebView.isServiceReady()}")
                // Each tick checks readiness first; once ready it clears the flag and shuts the
                // executor, so no further reloads occur.
                if (serviceWebView.isServiceReady()) {
                    serviceLoading = false
                    executor.shutdown()
                } else {
                    eventRecorder.record("load_service_start", isSync = false)
                    serviceWebView.reload()
                    serviceWebView.startService(appInfo.startParams)
                }
            }, {
                // Final callback: it reports a failure only if the service never became ready and
                // clears the loading flag either way.
                if (!serviceWebView.isServiceReady()) {
                    stateMachine.switchToFailure(
                        Error("", "加载Service超时"), false
                    )
                }
                serviceLoading = false
            }, 10L, 0L, LOAD_PERIOD, postToMain = true)
        }
    }
}
