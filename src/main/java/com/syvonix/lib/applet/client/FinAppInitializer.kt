/*
 * Brings up the SDK's services in the current process. The crash handler, the IPC router, WebView
 * debugging and gray config are set up in start only when isFirstInit is true. On every call,
 * start then hands FinAppManager.initialize to a background thread, sets up Retrofit and sends a
 * rebind broadcast limited to this app. Because the manager runs asynchronously, the Retrofit
 * setup and the broadcast do not wait for it to finish.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Intent
import android.os.AsyncTask
import android.webkit.WebView
import com.syvonix.lib.applet.core.exception.ExceptionHandlerInstaller
import com.syvonix.lib.applet.core.grayversion.GrayConfigRegistry
import com.syvonix.lib.applet.util.extension.WebViewSetup
import com.syvonix.lib.applet.network.RetrofitInitializer
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter
import com.syvonix.lib.applet.modules.common.broadcastPermission

class FinAppInitializer {

    companion object {
        private const val TAG = "FinAppInitializer"
    }

    private fun initAIDLRouter(application: Application) {
        FinAppAIDLRouter.initialize(application)
    }

    private fun initExceptionHandler() {
        ExceptionHandlerInstaller.install()
    }

    private fun initFinAppManager(finAppManager: FinAppManager) {
        // The task runs on THREAD_POOL_EXECUTOR instead of AsyncTask's serial default, so
        // initialize does not queue behind other tasks and start returns before it completes.
        object : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any): Any? {
                finAppManager.initialize()

                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun initGrayVersionManager() {
        GrayConfigRegistry.setup()
    }

    private fun initRetrofit() {
        RetrofitInitializer.setup()
    }

    private fun initWebView(application: Application, finAppConfig: FinAppConfig) {
        WebViewSetup.setup(application) {
            // Any exception from enabling WebView debugging is printed and swallowed, so the rest
            // of the WebView setup still runs.
            try {
                WebView.setWebContentsDebuggingEnabled(finAppConfig.isDebugMode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun sendRebindBroadcast(application: Application) {
        val intent = Intent("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind")
        // Setting the package keeps the broadcast inside this app, and the permission limits it
        // further to receivers holding broadcastPermission().
        intent.setPackage(application.packageName)
        application.sendBroadcast(intent, application.broadcastPermission())
    }

    fun start(application: Application, finAppConfig: FinAppConfig, finAppManager: FinAppManager, isFirstInit: Boolean) {
        FinAppTrace.d(TAG, "start $isFirstInit")
        // The steps in this block run only on the first init; later calls repeat just the manager,
        // Retrofit and rebind steps.
        if (isFirstInit) {
            initExceptionHandler()
            initAIDLRouter(application)
            initWebView(application, finAppConfig)
            initGrayVersionManager()
        }
        initFinAppManager(finAppManager)
        initRetrofit()
        sendRebindBroadcast(application)
    }
}
