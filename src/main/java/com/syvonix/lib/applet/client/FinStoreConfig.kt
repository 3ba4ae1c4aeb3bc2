/*
 * Holds the connection settings for one store and normalizes them in init: trailing slashes are
 * trimmed, the prefix is reshaped, spaces are stripped from the secret and cryptType is limited to
 * two values. A store name is then derived by hashing the normalized apiServer.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.core.sdkkey.SdkKeyDecoder
import com.syvonix.lib.applet.utils.MD5Utils

data class FinStoreConfig(
    var sdkKey: String,
    var sdkSecret: String,
    var apiServer: String,
    var apmServer: String,
    @Deprecated("unnecessary")
    var apiPrefix: String,
    val fingerprint: String,
    var cryptType: String,

    var encryptServerData: Boolean = false
) {

    @Transient
    internal val decodedSdkKey = SdkKeyDecoder.decode(sdkKey)

    val storeName: String

    init {
        //统一去除末尾的/
        apiServer = apiServer.removeSuffix("/")
        // An empty apmServer falls back to the already-trimmed apiServer.
        apmServer = if (apmServer.isNotEmpty()) apmServer.removeSuffix("/") else apiServer
        //统一格式化请求前缀
        apiPrefix = "/${apiPrefix.removePrefix("/").removeSuffix("/")}/"
        //统一去掉空格
        sdkSecret = sdkSecret.replace(" ", "")

        // Any other value, including lowercase "md5", is reset to "MD5".
        if (cryptType != "MD5" && cryptType != "SM") {
            cryptType = "MD5"
        }

        storeName = MD5Utils.getMD5String(apiServer)
    }

    companion object {

        /**
         * 该属性表明API使用的前缀
         */
        const val API_PREFIX: String = "/api/v1/mop/"

        const val LOCAL_ASSETS_FIN_STORE_NAME = "localAssetsApplets"
        const val LOCAL_FIN_STORE_NAME = "localApplets"

        val LOCAL_ASSETS_FIN_STORE_NAME_MD5: String = MD5Utils.getMD5String(LOCAL_ASSETS_FIN_STORE_NAME)
        val LOCAL_FIN_STORE_NAME_MD5: String = MD5Utils.getMD5String(LOCAL_FIN_STORE_NAME)
    }

}
