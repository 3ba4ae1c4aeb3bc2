// Stand-in for the maker's licence library. decodeKey and decodeKeyBySMx decode sdk keys, which is the
// licence: they always refuse (null). The other calls are plain crypto and do the real work.
package com.syvonix.finochat.sdkcore.client;

public interface IFinoLicenseService {

    /** Always null: no key is decoded by the stand-in. */
    String decodeKey(String content, int length);

    /** Always null: no key is decoded by the stand-in. */
    String decodeKeyBySMx(String content, int length);

    /** SM3 digest of the text, lowercase hex. */
    String messageDigest(String content);

    /** SM4 with the stand-in's own key, Base64. */
    String encodeSMContent(String content, int length);

    /** The reverse of encodeSMContent; null when the text was not made by it. */
    String decodeSMContent(String content, int length);

    /** AES with the stand-in's own key over Base64 text; null when it does not decrypt. */
    String decodeAESContent(String content, int length);
}
