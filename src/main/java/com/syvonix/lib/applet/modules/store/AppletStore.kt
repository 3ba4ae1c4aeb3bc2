/*
 * Defines one applet store: its license and store configuration, requests for app info and
 * packages that report through FinCallback, several ways to launch an applet (by id, as a trial or
 * already decrypted), and reset.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.LicenseConfigManager

interface AppletStore {

    val licenseConfigManager: LicenseConfigManager

    val finStoreConfig: FinStoreConfig

    /**
     * The result comes back as a String through callback, not as a return value.
     */
    fun requestAppInfo(context: Context, appId: String, callback: FinCallback<String>)

    fun startApplet(
            context: Context,
            appId: String,
            appVersion: String,
            packageType: Int?,
            startParams: FinAppInfo.StartParams?,
            path: String?,
            query: String?,
            flag: Boolean
    )

    fun startTrialApplet(context: Context, finAppInfo: FinAppInfo)

    /**
     * 打开已解密的小程序。
     */
    fun startDecryptedApplet(
        context: Context, startAppletDecryptInfo: StartAppletDecryptInfo,
        pageInfo: String?
    )

    fun reset()

    /**
     * Like requestAppInfo, it reports through a FinCallback<String> instead of returning the
     * result.
     */
    fun fetchPackage(context: Context, appType: String, appVersion: String, appletId: String, finCallback: FinCallback<String>)

    companion object
}
