/*
 * Exposes image applet APIs by mapping each invoked event name to a lazily created
 * ImageModuleHandler, which also receives activity results. Unknown event names fail through the
 * callback. Saving to the photo album is the only call gated by a permission scope, which must be
 * resolved and granted before the handler runs.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import org.json.JSONObject

class MediaApi(private val mActivity: Activity,
               private val mApiListener: ApiHost) : BaseApi(mActivity) {

    /**
     * Built on first use, so one instance serves both the requests and the activity results they
     * lead to.
     */
    private val imageModuleHandler: ImageModuleHandler by lazy {
        ImageModuleHandler(mActivity, mApiListener)
    }

    companion object {
        private const val TAG = "ImageModule"
    }

    /**
     * These names must match the branches in invoke; a name listed here without a branch would
     * fall through to onFail.
     */
    override fun apis(): Array<String> {
        return arrayOf(
                "chooseImage",
                "previewImage",
                "previewMedia",
                "compressImage",
                "saveImageToPhotosAlbum"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("ImageModule", "invoke event=$event param=$param callback=$callback")
        when (event) {
            "chooseImage" -> chooseImage(event, param, callback)
            "previewImage" -> previewImage(param, callback)
            "previewMedia" -> previewMedia(param, callback)
            "saveImageToPhotosAlbum" -> saveImageToPhotosAlbum(event, param, callback)
            "compressImage" -> compressImage(param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * Every activity result goes to the handler unfiltered, so the handler decides whether the
     * request code belongs to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        imageModuleHandler.handleActivityResult(requestCode, resultCode, data, callback)
    }

    private fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }

    /**
     * If scope.writePhotosAlbum has no bean, the call ends with invalidScope. Otherwise the scope
     * request answers through the callback: a grant lets the handler save the image, and a refusal
     * reports authDeny.
     */
    private fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        val appletScopeManager = AppletScopeManager(context, FinAppDataSource.appId ?: "")
        val scopeBean = AppletScopeBean.getBean(context, "scope.writePhotosAlbum")
        if (scopeBean == null) {
            callback.invalidScope(event)
            return
        }
        appletScopeManager.requestScope(scopeBean,
                object : AppletScopeRequestCallback {
                    override fun allow(allow: Boolean) {
                        if (allow) {
                            imageModuleHandler.saveImageToPhotosAlbum(event, param, callback)
                        } else {
                            callback.authDeny(event)
                        }
                    }
                })
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }

}
