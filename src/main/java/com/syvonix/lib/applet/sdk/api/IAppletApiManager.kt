package com.syvonix.lib.applet.sdk.api

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

/**
 * Public entry point for host apps to open, query, close and talk to applets; most start calls
 * resolve the applet asynchronously, so returning does not mean the applet is already showing.
 */
interface IAppletApiManager {
    /**
     * 获取applet信息
     * @param appletId
     * @return applet信息封装对象
     */
    fun getAppletInfo(appletId: String): FinAppInfo?

    /**
     * 根据文件存储逻辑相对路径获取文件存储绝对路径
     * @param context
     * @param appId Applet标识
     * @param path 文件存储逻辑相对路径
     */
    fun getFinFileAbsolutePath(context: Context, appId: String, path: String): String

    /**
     * 获取Applet源码目录路径
     * @param context
     * @param appId Applet标识
     */
    fun getAppletSourcePath(context: Context, appId: String): String

    /**
     * 获取Applet临时文件目录路径
     * @param context
     * @param appId Applet标识
     */
    fun getAppletTempPath(context: Context, appId: String): String

    /**
     * 获取Applet用户数据目录路径
     * @param context
     * @param appId Applet标识
     */
    fun getAppletUserDataPath(context: Context, appId: String): String

    /**
     * 获取当前Applet标识
     * @return 当前Applet标识
     */
    fun getCurrentAppletId(): String

    /**
     * 获取SDK内所有打开过的Applet列表。
     * @return 存储了所有Applet列表
     */
    fun getUsedApplets(): List<FinApplet>

    /**
     * 指定的Applet打开过则返回true。
     * @return Applet是否打开过
     */
    fun isUsedApplet(appId: String): Boolean

    /**
     * 根据Applet的标识可以获取该Applet的信息（例如：appId,key,name,sequence,icon,lastUsedTime）等。
     * @return 封装了Applet的信息
     */
    fun getUsedApplet(appId: String): FinApplet?

    /**
     * 打开指定的Applet
     *
     * @param context
     * @param appletId
     */
    fun startApplet(context: Context, appletId: String)

    /**
     * 指定的Applet需要快速打开。异步得到Applet的路径地址的信息后打开Applet。
     * 参数中的sequence为请求本Applet的源码包。
     *
     * @param context
     * @param appletId
     * @param sequence Applet的版本号
     * @param startParams 第一次启动时的参数，第二次启动时不会生效
     */
    fun startApplet(context: Context, appletId: String, sequence: Int? = null,
                    startParams: FinAppInfo.StartParams? = null)

    /**
     * 指定的Applet需要快速打开。异步得到Applet的路径地址的信息后打开Applet。
     * 参数中的sequence为请求本Applet的源码包。
     *
     * @param context
     * @param apiServer FinStore地址
     * @param appletId
     * @param sequence Applet的版本号
     * @param startParams 第一次启动时的参数，第二次启动时不会生效
     */
    fun startApplet(context: Context, apiServer: String, appletId: String, sequence: Int? = null,
                    startParams: FinAppInfo.StartParams? = null)

    /**
     * 指定的Applet需要快速打开。异步得到Applet的路径地址的信息后打开Applet。
     * 参数中的sequence为请求本Applet的源码包。
     *
     * @param context
     * @param apiServer FinStore地址
     * @param appletId
     * @param startParams 第一次启动时的参数，第二次启动时不会生效
     */
    fun startApplet(context: Context, apiServer: String, appletId: String, startParams: FinAppInfo.StartParams? = null,
                    offlineLibraryPath: String, offlineAppletPath: String)

    /**
     * 指定的Applet需要快速打开。异步得到Applet的路径地址的信息后打开Applet。
     * 参数中的sequence为请求本Applet的源码包。
     *
     * @param context
     * @param appletId
     * @param startParams 第一次启动时的参数，第二次启动时不会生效
     */
    fun startApplet(context: Context, appletId: String, startParams: Map<String, String>)

    /**
     * FinStore使用二维码（适用于微信）需要快速打开Applet。异步得到Applet的路径地址的信息后打开Applet。
     * 该方法用于打开Applet小程序，在调用此方法后会异步得到申请Applet的路径地址的信息后打开Applet。
     * @param context
     * @param qrCode 二维码扫描器扫描二维码的结果
     * @param callback
     */
    fun startAppletByQrcode(context: Context, qrCode: String, callback: FinCallback<String>)

    /**
     * 解析微信二维码中的Applet信息
     * @param qrCode 二维码扫描器扫描二维码的结果
     * @param apiServer FinStore地址
     * @param callback
     */
    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo>)

    /**
     * 开启Applet
     * @param context
     * @param decryptRequest
     */
    fun startApplet(context: Context, decryptRequest: StartAppletDecryptRequest): Unit

    /**
     * 调用SearchApplet(App内搜索Applet小程序)
     * @param request 将request.offset字段值假设为n
     * @param callback response是json的字符串,格式{"totalSize": 175900,"info": []},
     * "info"为搜索结果数组，数组中是App的json，App的json格式如：{"appId": "4000XXXXXX50405","latestSequence":47,"previewImage": "", "appIcon": "http://example.com/example.jpg","appName": "********","orgName": "XXXX科技有限公司","categories": [{"name": "***"},{"name": "***"}],"favorited": 1},
     * totalSize表示符合搜索关键词的Applet小程序的总数(用于判断分页请求的结束)，
     * 第 (n+1) ~ n + info数组的个数 个Applet小程序被返回(n>=0)
     */
    fun searchApplet(request: SearchAppletRequest,
                     callback: FinCallback<SearchAppletResponse>)

    /**
     * 打开assets中的Applet
     *
     * @param context
     * @param appInfo
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo)

    /**
     * Opens an applet from caller-supplied framework and applet paths instead of fetching them;
     * each path has its own use-cache flag, and appletPassword goes with appletPath.
     */
    fun startLocalApplet(context: Context, appId: String, appTitle: String, appAvatar: String, apiServerInfo: AppRuntimeDomain, packages: List<com.syvonix.lib.applet.rest.model.Package>, startParams: FinAppInfo.StartParams, frameworkPath: String, frameworkUseCache: Boolean, appletPath: String, appletPassword: String, appletUseCache: Boolean)

    /**
     * 执行在Applet客户端渲染层的JS函数
     * @param appletId Applet标识
     * @param funcName 要执行的JS函数名称
     * @param funcParams 传给JS函数的参数
     * @param callback
     */
    fun callJS(appletId: String, funcName: String, funcParams: String, renderId: Int, callback: FinCallback<String?>)

    /**
     * 从主进程调用到Applet进程
     * @param appletId Applet标识
     * @param funcName 调用名称
     * @param funcParams 调用参数
     * @param callback
     */
    fun callInAppletProcess(appletId: String, funcName: String, funcParams: String, callback: FinCallback<String?>)

    /**
     * 获取applet的某一页的截屏
     * @param appletId Applet标识
     * @param callback Bitmap 对象
     */
    fun captureAppletPicture(appletId: String, callback: FinCallback<Bitmap?>)

    /**
     * 设置Cookie
     * @param context
     * @param url 在H5中Cookie需要设置的URL域名
     * @param cookie Cookie数据
     */
    fun setCookie(context: Context, appId: String, url: String, cookie: String)

    /**
     * 移除Cookie
     * @param context
     * @param url 在H5中Cookie需要设置的URL域名
     */
    fun removeCookie(context: Context, appId: String, url: String)

    /**
     * 关闭applet并删除相应的applet缓存
     * @param appId Applet标识
     */
    fun removeUsedApplet(appId: String)

    /**
     * Unlike removeUsedApplet, this takes no appId and acts on every applet opened before.
     */
    fun removeAllUsedApplets()

    /**
     * 注册applet生命周期回调
     * @param appletLifecycleCallback IAppletLifecycleCallback接口的实现类
     */
    fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback?)

    /**
     * 设置finish和create Applet动画
     * @param anim 系统动画
     */
    fun setActivityTransitionAnim(anim: Anim)

    /**
     * 关闭applet
     * @param appId Applet标识
     */
    fun closeApplet(appId: String?)

    /**
     * 关闭多个applet
     */
    fun closeApplets()

    /**
     * 关闭所有applet
     */
    fun finishAllRunningApplets()

    /**
     * 关闭applet
     * @param appId String
     */
    fun finishRunningApplet(appId: String?)

    /**
     * 清除所有applet缓存
     */
    fun clearApplets()

    /**
     * 内测使用，请勿使用
     */
    fun getCurrentWebViewURL(callback: FinCallback<String?>)

    /**
     * 内测使用，请勿使用
     */
    fun getCurrentWebViewUserAgent(callback: FinCallback<String?>)

    /**
     * 内测使用，请勿使用
     */
    @Deprecated("user FinAppProcessClient.sendCustomEvent")
    fun sendCustomEvent(context: Context, params: String)

    /**
     * 让进程中的Applet发送一个自定义事件
     * @param params event数据
     */
    fun sendCustomEvent(appletId: String, params: String)

    /**
     * 外部设置AppletSessionCallback,开发者可在onAppletSessionInvalid中处理自己的业务逻辑
     * @param callback AppletSessionCallback
     */
    fun setAppletSessionCallback(callback: AppletSessionCallback?)

    /**
     * 外部设置AppletHandler,开发者可在Applet运行时处理自己的业务逻辑
     * @param handler
     */
    fun setAppletHandler(handler: IAppletHandler?)

    /**
     * 获取Applet所在进程的id
     * @return 进程id
     */
    fun getFinAppProcessId(appId: String): Int?

    fun setAppletProcessCallHandler(handler: AppletProcessCallHandler?)

    /**
     * The callback receives the appId of the applet whose session went invalid, so one handler can
     * serve every applet.
     */
    interface AppletSessionCallback {

        /**
         * 外部处理AppletSession无效时处理自己的业务逻辑
         * @param appId String
         */
        fun onAppletSessionInvalid(appId: String)
    }

    /**
     * Receives calls made from the applet process through
     * IAppletProcessApiManager.callInMainProcess; callback may be null, so a handler must check it
     * before replying.
     */
    interface AppletProcessCallHandler {

        /**
         * 处理来自Applet进程的调用
         * 例如：{@link IAppletProcessApiManager#callInMainProcess(String, String, FinCallback)}
         */
        fun onAppletProcessCall(name: String, params: String, callback: FinCallback<String?>?)
    }
}
