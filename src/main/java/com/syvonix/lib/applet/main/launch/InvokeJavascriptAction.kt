package com.syvonix.lib.applet.main.launch

import android.webkit.ValueCallback

/**
 * Calls an event of the service layer and hands its answer to the callback.
 */
class InvokeJavascriptAction(
    private val serviceId: String?,
    private val event: String?,
    private val webViewId: Int,
    private val resultCallback: ValueCallback<String>?
) : (ContainerController) -> Unit {

    override fun invoke(controller: ContainerController) {
        // The ids, event and callback go to the service unchanged, nulls included; the service's
        // answer reaches the callback.
        controller.appService.subscribeHandler(serviceId, event, webViewId, resultCallback)
    }
}
