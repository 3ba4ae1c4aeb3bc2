/*
 * Handles the service-ready signal. It records the event and initializes app config locally unless
 * remote config is enabled. It then notifies the listener, makes the service web view background
 * transparent and pushes the current theme.
 */
package com.syvonix.lib.applet.main.loading

import android.support.v4.content.ContextCompat
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ThemeUtils

class ServiceReadyState(
        activity: FinAppHomeActivity,
        private val eventListener: OnEventListener,
        private val configPath: String?
) : BasePageState(activity) {

    override fun onStart() {
        super.onStart()
        notifyServiceReady()
    }

    private fun notifyServiceReady() {
        eventRecorder.record("on_service_ready", isSync = false)

        // When remote config is enabled, initConfig is skipped here.
        if (!appContainer.getContainerExt().getIntegrationConfig().isRemoteConfigEnable) {
            appConfigManager.initConfig(activity, configPath)
        }
        eventListener.onServiceReady()
        serviceWebView.setWebViewBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent))
        // Runs last, after any config initialization, since it reads from appConfigManager.
        ThemeUtils.notifyThemeChange(activity, serviceWebView, appConfigManager)
    }
}
