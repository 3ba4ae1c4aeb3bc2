package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import org.json.JSONObject

/**
 * Public facade for plugins; each call forwards to EventDispatcher, which adds the registration
 * and signature checks.
 */
object ExtFinEventHelper {

    /**
     * 注册回调
     */
    fun registerEventHandler(handler: ExtFinEventHandler) {
        // Ignored unless a plugin class is on the call stack; see
        // EventDispatcher.isCalledFromPlugin.
        EventDispatcher.registerHandler(handler)
    }

    /**
     * 移除回调
     */
    fun unregisterEventHandler(handler: ExtFinEventHandler) {
        // Ignored under the same plugin-caller rule as registration.
        EventDispatcher.unregisterHandler(handler)
    }

    /**
     * 触发回调
     */
    fun notifyServiceSubscribeHandler(event: String, params: String?, viewId: Int, sign: String) {
        // sign must match EventSigner.signInt for these values, or nothing is delivered.
        EventDispatcher.notifyServiceSubscribe(event, params, viewId, sign)
    }

    /**
     * 触发回调
     * @param params String? content
     * @param viewIds IntArray? viewId
     * @param sign String 签名
     * @param extra JSONObject 扩展字段
     */
    fun notifyPageSubscribeHandler(event: String, params: String?, viewIds: IntArray?, sign: String, extra: JSONObject? = null) {
        // A non-empty "mapId" in extra sends the event to the page that holds that fragment
        // instead of to viewIds.
        EventDispatcher.notifyPageSubscribe(event, params, viewIds, sign, extra)
    }
}
