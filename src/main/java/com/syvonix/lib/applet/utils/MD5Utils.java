package com.syvonix.lib.applet.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.syvonix.lib.applet.codec.HexUtils;

/**
 * MD5 of a text as lowercase hex; encode and getMD5String are the same digest under the names
 * some callers use.
 */
public class MD5Utils {

    /** Null for a null text. */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            // UTF-8 bytes, so the digest does not depend on the device's default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexUtils.toHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same digest as md5.
     */
    public static String encode(String text) {
        return md5(text);
    }

    public static String getMD5String(String text) {
        return md5(text);
    }
}
