package com.syvonix.lib.applet.security

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * Signs a store request: the "name=value" parameters sorted and joined with "&", then "&" and the
 * sdk secret; the digest is SM3 (through the licence library) for the SM encryption type and MD5
 * (lowercase hex) otherwise.
 */
object SignUtils {

    fun sign(sdkSecret: String, encryptionType: String, vararg params: String): String {
        // Example: ("uuid=u", "timestamp=1") gives "timestamp=1&uuid=u&" plus the secret. Sorting
        // makes the order of the arguments irrelevant.
        val content = params.sorted().joinToString("&") + "&" + sdkSecret
        return if (encryptionType == FinAppConfig.ENCRYPTION_TYPE_SM) {
            FinoChatSDKCoreClient.getInstance().finoLicenseService().messageDigest(content)
        } else {
            MD5Utils.md5(content)
        }
    }
}
