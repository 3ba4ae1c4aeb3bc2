package com.syvonix.lib.applet.core.sdkkey

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient

/**
 * Decodes an sdk key through the licence library: SMx first, then the plain decoder. The library
 * is the licence, so a key it refuses decodes to null.
 */
object SdkKeyDecoder {

    fun decode(sdkKey: String): DecodedSdkKey? {
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // A blank result counts as a refusal, so a blank SMx result falls through to the plain
        // decoder.
        val decoded = licenseService.decodeKeyBySMx(sdkKey, sdkKey.length)?.takeIf { it.isNotBlank() }
            ?: licenseService.decodeKey(sdkKey, sdkKey.length)?.takeIf { it.isNotBlank() }
            ?: return null
        // The decoded text is split on "&" with nothing trimmed; empty fields stay as "".
        return DecodedSdkKey(decoded.split("&"))
    }
}

/**
 * The "&"-separated fields of a decoded sdk key (field 1 is the host package name, field 3 the
 * offline flag, field 4 the licence-config check flag).
 */
class DecodedSdkKey(val fields: List<String>) {

    /**
     * Zero-based index. A key with fewer fields, or any value other than exactly "1", means no
     * check.
     */
    fun isLicenseCheckEnabled(): Boolean = fields.getOrNull(4) == "1"
}
