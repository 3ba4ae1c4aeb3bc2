/*
 * Decrypts the stored string with the MD5 of a secret key, then parses it into a typed data bean
 * and a uuid.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.CipherUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.google.gson.JsonObject

data class EncryptInfo<T>(val encryptInfo: String) {
    fun decryptInfo(secretKey: String, cls: Class<*>): DecryptInfo<T> {
        val decryptStr = CipherUtils.decrypt(encryptInfo, MD5Utils.md5(secretKey))
        val jObj = gSon.fromJson(decryptStr, JsonObject::class.java)
        // The bean type comes from cls rather than T, which is erased at runtime.
        val bean = gSon.fromJson<T>(jObj.getAsJsonObject("data"), cls)
        val uuid = jObj.getAsJsonPrimitive("uuid").asString
        return DecryptInfo(bean, uuid)
    }
}
