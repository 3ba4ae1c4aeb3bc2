/*
 * Hosts a mini-program inside an Android activity by creating one FinAppletContainer in onCreate
 * and forwarding lifecycle callbacks, results, intents, configuration changes and web or service
 * events to it. The container is the single piece of shared state, and page, app info and config
 * lookups all read through it. Every member except dispatchTouchEvent and onDestroy touches the
 * lateinit container, so each one relies on onCreate having got past its isFinishing check. Most
 * overrides call super first and then the container, while onDestroy reverses that order. The five
 * nested classes are empty subclasses that give separate class names with identical behaviour.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.support.annotation.Keep
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.widget.EditText
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.engine.input.textarea.isHoldKeyboard
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.page.KeyboardHelper
import com.syvonix.lib.applet.page.PageView

@Keep
open class FinAppHomeActivity : FinAppBaseActivity() {

    /**
     * This is assigned in onCreate only when the activity is not finishing; onDestroy, the one
     * callback an activity finished early still gets, checks for it.
     */
    internal lateinit var finAppletContainer: FinAppletContainer

    /**
     * May be null when the container reports no active page.
     */
    fun getCurrentPage(): PageView? {
        return finAppletContainer.getActivePage()
    }

    /**
     * Both properties are read from the container on each access rather than cached, so they
     * follow whatever app the container currently holds.
     */
    val mFinAppInfo: FinAppInfo?
        get() = finAppletContainer.getFinAppInfo()

    val mAppConfig: AppConfig?
        get() = finAppletContainer.getAppConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        createFinAppletContainer()
    }

    private fun createFinAppletContainer() {
        // createLoader runs right after construction, before any onStart reaches the container.
        finAppletContainer = FinAppletContainer(this)
        finAppletContainer.createLoader()
    }

    override fun onStop() {
        super.onStop()
        finAppletContainer.onAppStop()
    }

    override fun onStart() {
        super.onStart()
        finAppletContainer.onAppStart()
    }

    /**
     * The answer comes entirely from the container's isLoadingApp check for appId.
     */
    override fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean {
        return finAppletContainer.isLoadingApp(appId)
    }

    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        // Super runs first, so the task is moved before the container starts loading, and super's
        // result is returned unchanged.
        val moveTaskToBack = super.moveTaskToBack(nonRoot)
        finAppletContainer.startLoad()
        return moveTaskToBack
    }

    override fun onPause() {
        super.onPause()
        finAppletContainer.onAppPause()
        // KeyboardHelper is notified after the container, the same order used in onResume.
        KeyboardHelper.onActivityPaused(this)
    }

    override fun onResume() {
        super.onResume()
        finAppletContainer.onAppResume()
        KeyboardHelper.onActivityResumed(this)
    }

    override fun onRestart() {
        super.onRestart()
        finAppletContainer.onAppRestart()
    }

    override fun checkBindAppletWithMainProcess() {
        super.checkBindAppletWithMainProcess()
        // After the base class's binding check, the container is told that the binder died.
        finAppletContainer.onBinderDied()
    }

    override fun checkFinAppProcess(finAppProcess: FinAppProcess, action: () -> Unit) {
        super.checkFinAppProcess(finAppProcess, action)
        finAppletContainer.checkFinAppProcess(finAppProcess, action)
    }

    override fun onDestroy() {
        // Container teardown comes before super.onDestroy, which is the reverse of the other
        // callbacks.
        if (this::finAppletContainer.isInitialized) finAppletContainer.onAppDestroy()
        super.onDestroy()
    }

    override fun onNavigateBackApp(result: String?) {
        super.onNavigateBackApp(result)
        finAppletContainer.callLoaderMethod(result)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        finAppletContainer.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finAppletContainer.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        finAppletContainer.onConfigurationChanged(newConfig)
    }

    override fun syncApp() {
        super.syncApp()
        finAppletContainer.invokeSyncApp()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only ACTION_DOWN with a focused EditText is logged, and every event is still passed to
        // super unchanged.
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val focus = currentFocus
            if (focus != null && focus is EditText) {
                FinAppTrace.d(
                    TAG,
                    "dispatchTouchEvent currentFocus=${currentFocus!!.javaClass.name} isHolding=${focus.isHoldKeyboard()}"
                )
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The snapshot comes from the container and may be null.
     */
    override fun capturePicture(): Bitmap? {
        return finAppletContainer.getSnapshot()
    }

    override fun webSubscribeCallbackHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {
        // Web-side events go to publishToPage and service-side ones to emitEvent, and the activity
        // keeps no state for either.
        finAppletContainer.publishToPage(event, params, viewId, valueCallback)
    }

    override fun serviceSubscribeCallbackHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {
        finAppletContainer.emitEvent(event, params, viewId, valueCallback)
    }

    override fun getCurrentWebViewURL(valueCallback: ValueCallback<String>?) {
        finAppletContainer.getHtmlWebViewInfo(valueCallback)
    }

    fun subscribeHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {
        finAppletContainer.dispatchEvent(event, params, viewId, valueCallback)
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        finAppletContainer.notifyServiceSubscribe(event, params, viewId)
    }

    /**
     * super.onBackPressed is never called, so only the container decides what a back press does,
     * including whether the activity closes.
     */
    override fun onBackPressed() {
        finAppletContainer.onBackPressed()
    }

    companion object {
        private const val TAG = "FinAppHomeActivity"
    }

    @Keep
    class AppHome0 : FinAppHomeActivity()
    @Keep
    class AppHome1 : FinAppHomeActivity()
    @Keep
    class AppHome2 : FinAppHomeActivity()
    @Keep
    class AppHome3 : FinAppHomeActivity()
    @Keep
    class AppHome4 : FinAppHomeActivity()
}
