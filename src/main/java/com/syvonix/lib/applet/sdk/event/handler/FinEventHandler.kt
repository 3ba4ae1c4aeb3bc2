package com.syvonix.lib.applet.sdk.event.handler

import org.json.JSONException

/**
 * Callback used by the dispatcher to answer events; only publish has no default and must be
 * implemented.
 */
interface FinEventHandler {
    /**
     * v8 背景层发送消息时回调
     * @param event String 消息类型
     * @param callbackId String
     * @param any Any?
     */
    @Throws(JSONException::class)
    fun invoke(event: String, callbackId: String?, any: Any?): Any? {
        // The default returns null, meaning there is no result for the event.
        return null
    }

    /**
     * v8 发布层，接收消息时回调
     * @param event String 消息类型
     * @param viewIds String
     * @param any Any?
     */
    fun publish(event: String, viewIds: String, any: Any?): Any?

    /**
     * plugin 调用，上层宿主发送消息时回调
     * @param event String 消息类型
     * @param any Any?
     */
    fun customInvoke(event: String, any: Any?): Any? {
        // Returns null unless overridden.
        return null
    }
}
