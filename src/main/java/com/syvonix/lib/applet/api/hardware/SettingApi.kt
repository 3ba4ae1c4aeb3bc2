package com.syvonix.lib.applet.api.hardware

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import org.json.JSONObject

/**
 * getSetting and openSetting: the applet's scopes as {"authSetting": {scope: granted}}; openSetting
 * opens the scope settings page and answers when the user comes back from it.
 */
class SettingApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("getSetting", "openSetting")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSetting" -> callback.onSuccess(authSetting())
            "openSetting" -> callback.startActivityForResult(
                Intent(context, AppletScopeSettingActivity::class.java), REQUEST_CODE_OPEN_SETTING
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode == REQUEST_CODE_OPEN_SETTING) {
            callback.onSuccess(authSetting())
        }
    }

    private fun authSetting(): JSONObject {
        val setting = JSONObject()
        AppletScopeManager(context, FinAppDataSource.appId).getAppletScopeList().forEach {
            setting.put(it.scope, it.enable)
        }
        return JSONObject().put("authSetting", setting)
    }

    companion object {
        private const val REQUEST_CODE_OPEN_SETTING = 1031
    }
}
