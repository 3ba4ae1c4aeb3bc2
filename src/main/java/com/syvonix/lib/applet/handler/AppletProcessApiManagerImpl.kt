/*
 * Serves the applet-process API through the activity held in
 * FinAppProcessClient.appletProcessActivity. When there is no such activity, each call either does
 * nothing or reports "no applet" to its callback. The info getters read the activity's container,
 * sendCustomEvent broadcasts an "onCustomEvent" intent, callInMainProcess adapts ApiCallback
 * results to FinCallback, and both WebView getters parse a JSON result from the same activity
 * method.
 */
package com.syvonix.lib.applet.handler

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.google.gson.JsonObject

class AppletProcessApiManagerImpl : IAppletProcessApiManager {

    private fun getAppletActivity(): FinAppHomeActivity? {
        // A null activity passes through as null, but a stored activity of another type makes this
        // cast throw ClassCastException.
        return FinAppProcessClient.appletProcessActivity as FinAppHomeActivity?
    }

    override fun getAppletInfo(): FinAppInfo? {
        return getAppletActivity()?.finAppletContainer?.finAppInfo
    }

    override fun getCurrentAppletId(): String? {
        return getAppletActivity()?.finAppletContainer?.appId
    }

    override fun sendCustomEvent(params: String) {
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER").apply {
            putExtra("event", "onCustomEvent")
            putExtra("params", params)
        }
        // Only receivers holding broadcastPermission() get the intent; with no activity nothing is
        // sent and no error is raised.
        getAppletActivity()?.let { it.sendBroadcast(intent, it.broadcastPermission()) }
    }

    override fun callInMainProcess(name: String, params: String, callback: FinCallback<String?>?) {
        // With no activity or no container, the call is skipped and the callback is never invoked.
        getAppletActivity()?.finAppletContainer?.callInMainProcess(name, params, object : ApiCallback.ApiCallbackStub() {
            override fun onFail(errorCode: Int, message: String) {
                // The main-process error code and message are dropped, so the caller always sees 0
                // and "failure"; a cancel arrives as -1 and "cancel".
                callback?.onError(0, "failure")
            }

            override fun onSuccess(result: String) {
                callback?.onSuccess(result)
            }

            override fun onCancel() {
                callback?.onError(-1, "cancel")
            }
        })
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String?>) {
        // The elvis branch runs whenever the chain yields null, which includes having no activity;
        // a missing or non-primitive "userAgent" field succeeds with null.
        getAppletActivity()?.getCurrentWebViewURL(ValueCallback { result ->
            val jsonObject = gSon.fromJson(result, JsonObject::class.java)
            val value = jsonObject.get("userAgent")?.takeIf { it.isJsonPrimitive }?.asString
            callback.onSuccess(value)
        }) ?: callback.onError(0, "no applet")
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        // Uses the same activity method as the user-agent getter and differs only in reading the
        // "url" field.
        getAppletActivity()?.getCurrentWebViewURL(ValueCallback { result ->
            val jsonObject = gSon.fromJson(result, JsonObject::class.java)
            val value = jsonObject.get("url")?.takeIf { it.isJsonPrimitive }?.asString
            callback.onSuccess(value)
        }) ?: callback.onError(0, "no applet")
    }

    override fun setMainProcessCallHandler(mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler?) {
        // Stored globally on FinAppProcessClient; passing null clears the handler.
        FinAppProcessClient.mainProcessCallHandler = mainProcessCallHandler
    }
}
