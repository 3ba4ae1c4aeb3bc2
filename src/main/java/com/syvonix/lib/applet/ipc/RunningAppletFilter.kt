package com.syvonix.lib.applet.ipc

// Matches applets that no longer have a process
internal object RunningAppletFilter : (String) -> Boolean {

    /**
     * True when the pool has no process for the id; used to prune ids that are no longer running.
     */
    override fun invoke(appId: String): Boolean {
        return FinAppProcessPool.getFinAppProcess(appId) == null
    }
}
