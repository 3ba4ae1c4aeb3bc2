/*
 * Implements IAppletHandler with fixed default answers: Boolean hooks return false, and the list,
 * map and config getters return null. Callback methods answer at once, with getPhoneNumber
 * succeeding with an empty JSONObject, chooseAvatar failing and shareAppMessage cancelling.
 */
package com.syvonix.lib.applet.handler

import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

class NoopAppletHandler : IAppletHandler {

    override fun onNavigationBarCloseButtonClicked(appId: String) {
    }

    override fun contact(json: JSONObject): Boolean {
        return false
    }

    override fun feedback(bundle: Bundle): Boolean {
        return false
    }

    override fun getRegisteredMoreMenuItems(appId: String): MutableList<MoreMenuItem>? {
        return null
    }

    /**
     * The callback is never invoked here, so callers waiting on it get no result.
     */
    override fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        finStoreConfig: String?,
        bitmap: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
    }

    override fun launchApp(extraData: String?): Boolean {
        return false
    }

    override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? {
        return null
    }

    override fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) {
        // Succeeds with an empty object rather than failing, so callers receive no phone fields.
        callback.onSuccess(JSONObject())
    }

    override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) {
        callback.onFailure()
    }

    override fun getUserInfo(): Map<String, String>? {
        return null
    }

    override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
        callback.onCancel()
    }

}
