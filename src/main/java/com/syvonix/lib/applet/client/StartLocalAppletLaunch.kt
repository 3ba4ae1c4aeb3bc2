/*
 * Final step of a local applet start: it logs, then hands the prepared app info to
 * FinAppAIDLRouter to launch the applet process.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter

class StartLocalAppletLaunch(
    private val context: Context,
    private val appInfo: FinAppInfo
) : Function0<Unit> {
    override fun invoke() {
        Log.d("FinAppManager", "launchApplet")
        FinAppAIDLRouter.launchAppletProcess(
            context,
            appInfo
        )
    }
}
