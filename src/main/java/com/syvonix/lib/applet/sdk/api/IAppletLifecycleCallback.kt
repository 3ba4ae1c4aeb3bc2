package com.syvonix.lib.applet.sdk.api

/**
 * Applet生命周期回调接口
 */
interface IAppletLifecycleCallback {
    /**
     * 当Applet onCreate的时候触发，这时Applet的WebView等资源没有开始加载
     * @param appId
     */
    fun onCreate(appId: String)

    /**
     * Applet首页WebView加载完成再调用，并不一定是Applet页面加载完成，例如：AppService还未加载
     * @param appId
     */
    fun onInitComplete(appId: String)

    /**
     * 当Applet onResume的时候触发
     * @param appId
     */
    fun onResume(appId: String)

    /**
     * 当Applet onStop的时候触发
     * @param appId
     */
    fun onStop(appId: String)

    /**
     * 当Applet onPause的时候触发
     * @param appId
     */
    fun onPause(appId: String)

    /**
     * 当Applet onStart的时候触发
     * @param appId
     */
    fun onStart(appId: String)

    /**
     * 当Applet onDestroy的时候触发，这时Applet的WebView等资源不再有效
     * @param appId
     */
    fun onDestroy(appId: String)

    /**
     * 当Applet打开失败时触发
     * @param appId
     * @param message
     */
    fun onFailure(appId: String, message: String)
}
