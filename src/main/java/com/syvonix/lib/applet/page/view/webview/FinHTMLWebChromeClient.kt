/*
 * Connects a WebView's browser-side callbacks to the host activity. Page titles and load progress
 * go to a WebViewEventListener. File chooser requests, and the activity results that complete
 * them, go to a lazily created FinHTMLWebViewFilePicker. Location, camera and microphone requests
 * are confirmed through dialogs, and camera and microphone requests are granted only after the
 * matching Android runtime permissions are held or obtained through checkPermissions. On each
 * progress update an environment script is evaluated in the page, and the host must pass its
 * activity results to handleActivityResult so file picks can finish.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v7.app.AlertDialog
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted

class FinHTMLWebChromeClient(private val activity: Activity, private val eventListener: WebViewEventListener) : BaseWebChromeClient(activity) {

    var webView: WebView? = null

    /**
     * The picker is built on first use by either the file chooser or handleActivityResult, so a
     * WebView that never picks files never creates one.
     */
    private val filePicker by lazy { FinHTMLWebViewFilePicker(activity) }

    val logTag = "WebChromeClient"

    interface WebViewEventListener {
        fun onTitleReceived(webView: WebView?, title: String?)
        fun onProgress(webView: WebView?, newProgress: Int)
    }

    override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, quota: Long, estimatedDatabaseSize: Long, totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater?) {
        Log.e(logTag, "estimatedDatabaseSize:" + estimatedDatabaseSize + ",totalQuota:" + totalQuota + ",url:" + url + ",databaseIdentifier:" + databaseIdentifier)
        // Grants twice the total quota whatever the estimate says; for a totalQuota of 10 MB the
        // updater receives 20 MB.
        quotaUpdater?.updateQuota(totalQuota * 2)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        val builder = AlertDialog.Builder(activity)
        // The positive button allows the origin and asks the WebView to retain that decision
        // (third argument true).
        builder.setMessage(origin + "请求获取您的位置信息?")
                .setPositiveButton("允许") { dialog, which -> callback?.invoke(origin, true, true) }
                .setNegativeButton("不允许", null).create().show()
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val resources = request.resources

            // A set keeps each Android permission once, and an origin asking only for other
            // resources yields an empty list.
            val permissions = HashSet<String>()
            if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissions.add(Manifest.permission.RECORD_AUDIO)
            }
            if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permissions.add(Manifest.permission.CAMERA)
            }

            val permissionList = permissions.toTypedArray()

            // The cancel listener also denies, so closing the dialog without a button still
            // answers the request.
            AlertDialog.Builder(activity)
                    .setMessage(request.origin.toString() + "请求使用您的摄像头或麦克风?")
                    .setPositiveButton("允许") { dialog, which -> grantPermissionRequest(request, resources, permissionList) }
                    .setNegativeButton("不允许") { dialog, which -> request.deny() }
                    .setOnCancelListener { request.deny() }
                    .create().show()
        }
    }

    private fun grantPermissionRequest(request: PermissionRequest, resources: Array<String>, permissionList: Array<String>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        // When isPermissionGranted reports the mapped permissions as held, the page's original
        // resource list is granted without any system prompt.
        if (activity.isPermissionGranted(
                        *permissionList
                )
        ) {
            request.grant(resources)
            return
        }

        // Otherwise the runtime permission flow runs: the granted callback grants the original
        // resources, while both the denied callback and the trailing callback deny the request.
        activity.checkPermissions(*permissionList, granted = { request.grant(resources) }, showRationale = null, denied = {
            request.deny()
        }) { request.deny() }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        view?.let {
            // This runs on every progress update, not once per page; repeating it is harmless
            // because the bridge stub is only installed when it is missing.
            injectEnvironmentScript(view)
        }
        eventListener.onProgress(view, newProgress)
    }

    override fun onReachedMaxAppCacheSize(requiredStorage: Long, quota: Long, quotaUpdater: WebStorage.QuotaUpdater?) {
        Log.e(logTag, "requiredStorage:" + requiredStorage + ",quota:" + quota)
        quotaUpdater?.updateQuota(requiredStorage * 2)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        eventListener.onTitleReceived(view, title)
    }

    override fun onShowFileChooser(webView: WebView, callback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        return filePicker.onShowFileChooser(callback, fileChooserParams)
    }

    // Marks the page as running inside a mini program and stubs the JS bridge if it is missing
    private fun injectEnvironmentScript(view: WebView?) {
        // The script's return value is only logged and not otherwise used.
        view?.evaluateJavascript("window.__fcjs_environment='miniprogram'; if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}") { value ->
            FinAppTrace.d("Page", "onReceiveValue : $value")
        }
    }

    /**
     * No request code check is made here; every result the host forwards reaches the picker.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        filePicker.onActivityResult(requestCode, resultCode, data)
    }

}
