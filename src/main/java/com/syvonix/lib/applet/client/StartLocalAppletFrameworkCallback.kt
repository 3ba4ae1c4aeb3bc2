/*
 * Links framework loading to the local applet start chain: success runs the unzip step, and
 * failure reports the framework-load-failed message.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.sync.FrameworkLoader
import com.syvonix.uniplugins_mopsdk.R

class StartLocalAppletFrameworkCallback(
    private val unzipApplet: StartLocalAppletUnzip,
    private val onFailure: StartLocalAppletFailure
) : FrameworkLoader.OnResultListener {

    override fun onResult(success: Boolean) {
        if (success) {
            unzipApplet.invoke()
        } else {
            onFailure.invoke(R.string.fin_applet_framework_load_failed)
        }
    }
}
