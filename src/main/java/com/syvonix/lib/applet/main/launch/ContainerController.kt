package com.syvonix.lib.applet.main.launch

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.state.StateManager
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.sync.FinAppDownloader
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * What the states and launchers of one applet activity call on its loader ([AppletLoader]). Some
 * names do not say what the loader does under them; the default members below map the states'
 * names onto the loader's.
 */
interface ContainerController : OnEventListener {

    val appService: AppService

    val finAppletStateManager: StateManager

    val finAppDownloader: FinAppDownloader

    /** The controller itself, for callers that reach it through the container's loader. */
    val containerController: ContainerController
        get() = this

    fun switchApplet(finAppInfo: FinAppInfo): Boolean

    fun loadApplet(finAppInfo: FinAppInfo)

    fun onDownloadResult(success: Boolean, title: String, message: String)

    fun recordAppletCloseEvent()

    fun reportResult(success: Boolean, title: String, message: String)

    fun setAppletVisible(toshow: Boolean)

    fun onNavigateBackApp(result: String)

    fun setFullscreen(isFullscreen: Boolean, isPlatformBtnVisible: Boolean)

    fun onDestroy()

    fun onStop()

    fun onResume()

    fun onPause()

    fun hideLoading()

    fun onGetPackageFailed(path: String?, pack: Package?)

    fun onLaunchCalled()

    fun onServiceLoading()

    fun launchService(params: String?, ready: Boolean)

    fun notifyPageSubscribeHandler(event: String?, params: String?, webViewIds: IntArray?)

    fun notifyWebSubscribeHandler(event: String?, params: String?, webViewIds: IntArray?)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)

    fun onNewIntent(intent: Intent)

    fun onApplyUpdate()

    fun onNetworkStatusChange(isConnected: Boolean, networkType: String)

    fun onStarted()

    fun onPageEvent(event: String?, params: String?, callback: ICallback?)

    fun invokeJavascript(serviceId: String?, event: String?, webViewId: Int, resultCallback: ValueCallback<String>?)

    fun onFinAppletEvent(eventName: String, packageName: String? = null, errorCode: Long = 0L, dispatch: Boolean = true)

    /**
     * An event stamped with its own time: the state manager records it at once, and it is reported
     * too unless immediately is false.
     */
    fun onFinAppletEvent(eventName: String, timestamp: Long = System.currentTimeMillis(), immediately: Boolean = true) {
        finAppletStateManager.recordEvent(eventName, timestamp)
        if (immediately) {
            onFinAppletEvent(eventName, null, 0L, false)
        }
    }

    fun invokeIfInitialized(action: ContainerController.() -> Unit, fallback: (() -> Unit)? = null)

    // The names the states use.

    fun onAppInfoReady(finAppInfo: FinAppInfo) = loadApplet(finAppInfo)

    fun getAppletStarter(): StateManager = finAppletStateManager

    fun finishWithMessage(isConnected: Boolean, networkType: String) = onNetworkStatusChange(isConnected, networkType)

    fun load(toshow: Boolean) = setAppletVisible(toshow)

    fun load(subscribed: Boolean, hasNewVersion: Boolean) = setFullscreen(subscribed, hasNewVersion)

    fun launch() = hideLoading()

    fun alert(success: Boolean, title: String, message: String) = onDownloadResult(success, title, message)

    fun prompt(success: Boolean, title: String, message: String) = reportResult(success, title, message)

    /** Fetches the packages of a subpackaged applet in the background; results are not awaited. */
    fun preload(applet: FinApplet) {
        applet.packages?.forEach { pack ->
            finAppDownloader.downloadSubpackage(applet, pack, object : FinCallback<File> {
                override fun onSuccess(result: File) {}
                override fun onError(code: Int, error: String?) {}
                override fun onProgress(status: Int, info: String?) {}
            })
        }
    }

    fun loadPackage(finApplet: FinApplet, pack: Package, callback: FinCallback<File>) {
        finAppDownloader.downloadSubpackage(finApplet, pack, callback)
    }

    /** Downloads the applet's archive, blocking the calling (worker) thread until it is done. */
    fun downloadApplet(applet: FinApplet): Result<File, ApiError> {
        val latch = CountDownLatch(1)
        var result: Result<File, ApiError> = Result.failure(ApiError.withError("download failed"))
        finAppDownloader.downloadApplet(applet, object : FinCallback<File> {
            override fun onSuccess(file: File) {
                result = Result.success(file)
                latch.countDown()
            }

            override fun onError(code: Int, error: String?) {
                result = Result.failure(ApiError(code.toString(), error ?: ""))
                latch.countDown()
            }

            override fun onProgress(status: Int, info: String?) {}
        })
        latch.await()
        return result
    }
}
