/*
 * Forwards activity binding and event dispatch to the internal EventDispatcher, giving outside
 * code a public entry point. Each dispatch is dropped there unless sign matches the value
 * EventSigner computes from the same event arguments.
 */
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import org.json.JSONException

object AppletEventHelper {

    /**
     * The activity set here replaces any earlier one, and later subscribe notifications use it.
     */
    fun setActivity(activity: FinAppHomeActivity) {
        EventDispatcher.setActivity(activity)
    }

    fun clearActivity() {
        EventDispatcher.clearActivity()
    }

    @Throws(JSONException::class)
    fun dispatchInvoke(event: String, params: String?, callbackId: String?, handler: FinEventHandler?, sign: String) {
        EventDispatcher.dispatchInvoke(event, params, callbackId, handler, sign)
    }

    /**
     * 通用消息分发
     * @param event 事件类型
     * @param any 事件内容
     * @param handler
     */
    fun dispatchCustomInvoke(event: String, any: Any?, handler: FinEventHandler?, sign: String) {
        EventDispatcher.dispatchCustomInvoke(event, any, handler, sign)
    }
}
