/*
 * Handles the service-start signal by recording the event and initializing app config
 * unconditionally, unlike ServiceReadyState. Config is initialized before the listener is told the
 * service started.
 */
package com.syvonix.lib.applet.main.loading

import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

class ServiceStartState(
        activity: FinAppHomeActivity,
        private val eventListener: OnEventListener,
        private val configPath: String?
) : BasePageState(activity) {

    override fun onStart() {
        super.onStart()
        notifyServiceStart()
    }

    private fun notifyServiceStart() {
        eventRecorder.record("on_service_start", isSync = false)
        appConfigManager.initConfig(activity, configPath)
        eventListener.onServiceStart()
    }
}
