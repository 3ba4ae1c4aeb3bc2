/*
 * Builds a comma-joined string from an event name plus key names, values or a hash, and returns
 * the license service's messageDigest of that string. The service is fetched from the SDK core
 * client only on the first sign call. signInt goes through signIntArray, and both JSON-taking
 * methods read only the key names of a JSON object text, never its values.
 */
package com.syvonix.lib.applet.digest

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.sdkcore.client.IFinoLicenseService
import org.json.JSONException
import org.json.JSONObject

object EventSigner {

    private val service: IFinoLicenseService by lazy {
        FinoChatSDKCoreClient.getInstance().finoLicenseService()
    }

    private fun digest(content: String): String {
        return service.messageDigest(content)
    }

    @Throws(JSONException::class)
    fun signEvent(event: String, keyList: String?, valueList: String?): String {
        val sb = StringBuilder()
        sb.append(event)
        if (keyList != null) {
            // keyList must be JSON object text, or JSONObject throws JSONException; only its key
            // names are appended, e.g. event "tap", keyList {"a":1,"b":2}, valueList "x" gives
            // "tap,a,b,x" when the iterator yields a then b.
            val keys = JSONObject(keyList).keys()
            while (keys.hasNext()) {
                sb.append(",").append(keys.next())
            }
        }
        if (valueList != null) {
            sb.append(",").append(valueList)
        }
        return digest(sb.toString())
    }

    fun signObject(event: String, value: Any?): String {
        val sb = StringBuilder()
        sb.append(event)
        if (value != null) {
            // Only the hashCode enters the digest, so two values with equal hashCodes sign the
            // same.
            sb.append(",").append(value.hashCode())
        }
        return digest(sb.toString())
    }

    fun signInt(event: String, key: String?, value: Int): String {
        return signIntArray(event, key, intArrayOf(value))
    }

    fun signIntArray(event: String, key: String?, value: IntArray?): String {
        val sb = StringBuilder()
        sb.append(event)
        if (key != null) {
            // No @Throws here, but bad JSON text in key still throws JSONException from this call.
            val keys = JSONObject(key).keys()
            while (keys.hasNext()) {
                sb.append(",").append(keys.next())
            }
        }
        if (value != null) {
            for (v in value) {
                // Each int is narrowed to Short before appending, so 65537 is written as 1 and
                // 40000 as -25536.
                sb.append(",").append(v.toShort())
            }
        }
        return digest(sb.toString())
    }
}
