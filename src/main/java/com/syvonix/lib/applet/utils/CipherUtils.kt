package com.syvonix.lib.applet.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The store server's payload cipher: AES/ECB/PKCS5Padding over Base64 text, the key being the
 * UTF-8 bytes of the given key text (the 32-character MD5 of the sdk secret, so AES-256).
 */
object CipherUtils {

    fun decrypt(content: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key text must encode to 16, 24 or 32 bytes, or init throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        // Base64.DEFAULT accepts line breaks. A wrong key usually ends in BadPaddingException from
        // doFinal, which the caller gets.
        return String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
