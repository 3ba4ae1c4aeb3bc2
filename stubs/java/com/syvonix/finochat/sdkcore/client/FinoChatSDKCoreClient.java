// Stand-in for the maker's library entry point: it hands out the licence service, which refuses every
// sdk key and does real SM3, SM4 (Bouncy Castle) and AES (JDK) for the rest.
package com.syvonix.finochat.sdkcore.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class FinoChatSDKCoreClient {

    /** The stand-in's own keys (16 bytes each); AES content is AES/ECB/PKCS5Padding under AES_KEY. */
    public static final byte[] SM4_KEY = "stand-in-sm4-key".getBytes(StandardCharsets.UTF_8);
    public static final byte[] AES_KEY = "stand-in-aes-key".getBytes(StandardCharsets.UTF_8);

    private static final FinoChatSDKCoreClient INSTANCE = new FinoChatSDKCoreClient();

    private final IFinoLicenseService licenseService = new LicenseService();

    public static FinoChatSDKCoreClient getInstance() {
        return INSTANCE;
    }

    public IFinoLicenseService finoLicenseService() {
        return licenseService;
    }

    private static class LicenseService implements IFinoLicenseService {

        @Override
        public String decodeKey(String content, int length) {
            return null;
        }

        @Override
        public String decodeKeyBySMx(String content, int length) {
            return null;
        }

        @Override
        public String messageDigest(String content) {
            byte[] in = content.getBytes(StandardCharsets.UTF_8);
            SM3Digest digest = new SM3Digest();
            digest.update(in, 0, in.length);
            byte[] out = new byte[digest.getDigestSize()];
            digest.doFinal(out, 0);
            StringBuilder sb = new StringBuilder();
            for (byte b : out) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }

        @Override
        public String encodeSMContent(String content, int length) {
            return Base64.getEncoder().encodeToString(sm4(true, content.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public String decodeSMContent(String content, int length) {
            try {
                return new String(sm4(false, Base64.getDecoder().decode(content.trim())), StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        public String decodeAESContent(String content, int length) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
                return new String(cipher.doFinal(Base64.getDecoder().decode(content.trim())), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }

        private static byte[] sm4(boolean encrypt, byte[] in) {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
            cipher.init(encrypt, new KeyParameter(SM4_KEY));
            byte[] out = new byte[cipher.getOutputSize(in.length)];
            int n = cipher.processBytes(in, 0, in.length, out, 0);
            try {
                n += cipher.doFinal(out, n);
            } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
                throw new IllegalArgumentException(e);
            }
            byte[] result = new byte[n];
            System.arraycopy(out, 0, result, 0, n);
            return result;
        }
    }
}
