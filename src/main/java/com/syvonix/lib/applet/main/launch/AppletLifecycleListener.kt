package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Passes the applet activity's lifecycle on to its loader once the loader is initialized. The
 * loader is looked up through the process's applet activity at each event.
 */
class AppletLifecycleListener : LifecycleListener {

    /**
     * Looked up again at each event because the process activity can change; before the container
     * or loader exists, the event is dropped.
     */
    private val controller: ContainerController?
        get() = (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)
            ?.finAppletContainer?.finAppletLoader

    override fun onCreate() {}

    /**
     * The activity's start reaches the loader as onStarted.
     */
    override fun onStart() {
        controller?.onStarted()
    }

    override fun onResume() {
        controller?.onResume()
    }

    override fun onPause() {
        controller?.onPause()
    }

    override fun onStop() {
        controller?.onStop()
    }

    override fun onDestroy() {
        controller?.onDestroy()
    }
}
