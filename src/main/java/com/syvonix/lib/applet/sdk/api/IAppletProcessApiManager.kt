/*
 * Declares what code inside an applet's process can call: the current applet's id and info, the
 * current WebView's URL and user agent through callbacks, a custom event, and named string calls
 * into the main process. Calls coming back from the main process go to the handler set with
 * setMainProcessCallHandler.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback

interface IAppletProcessApiManager {

    /**
     * 获取当前Applet标识
     * @return 当前Applet标识
     */
    fun getCurrentAppletId(): String?

    /**
     * 获取当前applet信息
     */
    fun getAppletInfo(): FinAppInfo?

    /**
     * 获取当前WebView地址
     */
    fun getCurrentWebViewURL(callback: FinCallback<String?>)

    /**
     * 获取当前WebView userAgent
     */
    fun getCurrentWebViewUserAgent(callback: FinCallback<String?>)

    /**
     * 让进程中的Applet发送一个自定义事件
     * @param params event数据
     */
    fun sendCustomEvent(params: String)

    /**
     * 从Applet进程调用到主进程
     */
    fun callInMainProcess(name: String, params: String, callback: FinCallback<String?>?)

    /**
     * 设置来自主进程调用的handler
     */
    fun setMainProcessCallHandler(handler: MainProcessCallHandler?)

    /**
     * Receives a named call with string parameters; the callback is nullable, so a reply can only
     * be sent when one is given.
     */
    interface MainProcessCallHandler {

        /**
         * 处理来自主进程的调用
         * 例如：{@link IAppletApiManager#callInAppletProcess(String, String, String, FinCallback)}
         */
        fun onMainProcessCall(name: String, params: String, callback: FinCallback<String?>?)
    }
}
