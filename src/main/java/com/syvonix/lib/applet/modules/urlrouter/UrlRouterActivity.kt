/*
 * Receives a deep-link intent, hands its data URI to UrlRouter, and closes itself. If the SDK is
 * already initialized, it routes at once. Otherwise it registers an init observer and posts a
 * three-second timeout on the main handler. Success routes the link, while an error or the timeout
 * closes the activity. onDestroy unregisters the observer and cancels the timeout so neither runs
 * later.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.net.Uri
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.common.ext.replaceAppletText
import com.syvonix.lib.applet.common.ext.toast
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.MainHandlerHolder

class UrlRouterActivity : BaseActivity() {

    /**
     * Set by either init result so that the timeout runnable does nothing once a result has
     * arrived.
     */
    private var initDone = false
    private var initCallback: FinCallback<Any?>? = null

    private val urlRouter: UrlRouter by lazy { UrlRouter(this) }

    // Gives up when the SDK has not finished initializing in time
    private val waitInitRunnable: Runnable by lazy {
        Runnable {
            if (!initDone) {
                initCallback?.let {
                    FinAppClient.removeInitStatusObserver(it)
                }
                toast("小程序启动失败，SDK未初始化".replaceAppletText(FinAppClient.finAppConfig?.appletText))
                finish()
            }
        }
    }

    companion object;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (FinAppClient.initSuccess) {
            openUri(uri)
        } else {
            initCallback = object : FinCallback<Any?> {
                override fun onSuccess(r: Any?) {
                    initDone = true
                    openUri(uri)
                }

                override fun onError(code: Int, message: String?) {
                    initDone = true
                    finish()
                }

                override fun onProgress(code: Int, message: String?) {
                }
            }
            FinAppClient.addInitStatusObserver(initCallback!!)
            // The delay is 3000 ms; if no init result arrives by then, the runnable unregisters
            // the observer and finishes.
            MainHandlerHolder.getMainHandler().postDelayed(waitInitRunnable, 3000L)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both cleanups are needed because the activity can be destroyed before init reports back.
        initCallback?.let { FinAppClient.removeInitStatusObserver(it) }
        MainHandlerHolder.getMainHandler().removeCallbacks(waitInitRunnable)
    }

    private fun openUri(uri: Uri?) {
        // A null intent URI is routed as an empty string, and the activity finishes whether or not
        // an applet was started.
        urlRouter.route(uri?.toString() ?: "")
        finish()
    }
}
