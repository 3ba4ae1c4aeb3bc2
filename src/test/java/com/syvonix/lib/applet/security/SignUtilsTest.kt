/*
 * Checks SignUtils.sign against digests computed here over the same text: the JDK's MD5 and Bouncy
 * Castle's SM3. The signed text is the parameters sorted by name, joined with "&", then "&" and
 * the secret; the digest is compared as lowercase hex.
 */
package com.syvonix.lib.applet.security

import com.syvonix.lib.applet.client.FinAppConfig
import org.bouncycastle.crypto.digests.SM3Digest
import org.junit.Assert.assertEquals
import org.junit.Test
import java.security.MessageDigest

/** The store request signer: sorted "name=value" parameters joined with "&", then "&" and the secret. */
class SignUtilsTest {

    /**
     * Given out of order; sorting by name gives sdkKey, timestamp, uuid, which is the order in
     * signed.
     */
    private val params = arrayOf("uuid=u-1", "sdkKey=key-1", "timestamp=1700000000000")
    private val signed = "sdkKey=key-1&timestamp=1700000000000&uuid=u-1&s3cret"

    /**
     * Each byte becomes two lowercase hex digits; Java's formatter adds 256 to a negative Byte, so
     * -1 gives "ff".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    @Test
    fun md5SignsTheSortedParametersAndTheSecret() {
        val expected = MessageDigest.getInstance("MD5").digest(signed.toByteArray()).hex()
        assertEquals(expected, SignUtils.sign("s3cret", FinAppConfig.ENCRYPTION_TYPE_MD5, *params))
    }

    @Test
    fun smSignsTheSameTextWithSm3() {
        val bytes = signed.toByteArray()
        // SM3 produces a 32-byte digest.
        val out = ByteArray(32)
        SM3Digest().apply { update(bytes, 0, bytes.size) }.doFinal(out, 0)
        assertEquals(out.hex(), SignUtils.sign("s3cret", FinAppConfig.ENCRYPTION_TYPE_SM, *params))
    }
}
