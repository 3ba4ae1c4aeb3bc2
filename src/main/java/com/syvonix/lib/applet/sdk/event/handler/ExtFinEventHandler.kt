package com.syvonix.lib.applet.sdk.event.handler

/**
 * Base class for plugin listeners that EventDispatcher calls; all methods default to no-ops, so a
 * subclass overrides only the events it needs.
 */
abstract class ExtFinEventHandler {
    /**
     * v8 背景层发送消息时回调
     * @param event String 消息类型
     * @param params String 消息内容
     * @param callbackId String
     * @param handler FinEventHandler
     */
    open fun invoke(event: String, params: String?, callbackId: String?, handler: FinEventHandler?) {
    }

    /**
     * v8 发布层，接收消息时回调
     * @param event String 消息类型
     * @param params String 消息内容
     * @param viewIds String
     * @param handler FinEventHandler
     */
    open fun publish(event: String, params: String?, viewIds: String?, handler: FinEventHandler?) {
    }

    /**
     * plugin 调用，上层宿主发送消息时回调
     * @param event String 消息类型
     * @param any Object? 消息内容
     * @param handler FinEventHandler
     */
    open fun customInvoke(event: String, any: Any?, handler: FinEventHandler?): Unit {
    }
}
