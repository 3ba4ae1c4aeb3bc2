/*
 * Holds the handlers that plugins register and the most recently bound home activity, and routes
 * events to them. Every dispatch and notify call first compares sign with an EventSigner value
 * built from the same arguments and silently drops the event on a mismatch. Invoke and
 * custom-invoke events go to every registered handler in registration order. Subscribe
 * notifications go to the bound activity, or nowhere if none is bound.
 */
package com.syvonix.lib.applet.sdk.event.helper

import android.support.v7.app.AppCompatActivity
import com.syvonix.lib.applet.digest.EventSigner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal object EventDispatcher {

    private var lastActivity: FinAppHomeActivity? = null

    // Only plugin classes may register or unregister handlers
    private fun isCalledFromPlugin(): Boolean {
        // Checks every frame on the current thread's stack, not just the direct caller, for the
        // plugin package prefix.
        return Thread.currentThread().stackTrace.find { it.className.startsWith("com.syvonix.mop.plugins") } != null
    }

    private val extFinEventHandlers by lazy {
        // Copy-on-write, so a dispatch loop walks a snapshot; duplicates are kept and each copy is
        // called.
        CopyOnWriteArrayList<ExtFinEventHandler>()
    }

    fun setActivity(activity: FinAppHomeActivity) {
        lastActivity = activity
    }

    fun clearActivity() {
        lastActivity = null
    }

    fun registerHandler(handler: ExtFinEventHandler) {
        if (isCalledFromPlugin()) {
            extFinEventHandlers.add(handler)
        }
    }

    fun unregisterHandler(handler: ExtFinEventHandler) {
        if (isCalledFromPlugin()) {
            extFinEventHandlers.remove(handler)
        }
    }

    @Throws(JSONException::class)
    fun dispatchInvoke(event: String, params: String?, callbackId: String?, handler: FinEventHandler?, sign: String) {
        if (sign != EventSigner.signEvent(event, params, callbackId)) return
        extFinEventHandlers.forEach {
            it.invoke(event, params, callbackId, handler)
        }
    }

    fun dispatchCustomInvoke(event: String, any: Any?, handler: FinEventHandler?, sign: String) {
        if (sign != EventSigner.signObject(event, any)) return
        extFinEventHandlers.forEach {
            it.customInvoke(event, any, handler)
        }
    }

    fun notifyServiceSubscribe(event: String, params: String?, viewId: Int, sign: String) {
        lastActivity?.apply {
            // The signature is checked only when an activity is bound, and this return exits the
            // whole function.
            if (sign != EventSigner.signInt(event, params, viewId)) return
            notifyServiceSubscribeHandler(event, params, viewId)
        }
    }

    fun notifyPageSubscribe(event: String, params: String?, viewIds: IntArray?, sign: String, extra: JSONObject?) {
        lastActivity?.apply {
            if (sign != EventSigner.signIntArray(event, params, viewIds)) return
            val mapId = extra?.optString("mapId")
            // A null extra or a missing or empty mapId skips the fragment lookup and notifies the
            // page manager with viewIds.
            if (mapId != null && mapId.isNotEmpty()) {
                val fragment = (this as AppCompatActivity).supportFragmentManager?.findFragmentByTag(mapId)
                fragment?.view?.let {
                    // The walk starts two levels above the fragment's view and stops at the first
                    // PageCore ancestor. If none is found, or the fragment or its view is missing,
                    // no handler is notified.
                    var parentView = it.parent?.parent

                    while (parentView != null) {
                        if (parentView is PageCore) {
                            parentView.callSubscribeHandler(event, params)
                            break
                        }
                        parentView = parentView.parent
                    }

                    return@apply
                }
            } else {
                finAppletContainer.getPageManager()?.notifyPageSubscribeHandler(event, params, viewIds)
            }
        }
    }
}
