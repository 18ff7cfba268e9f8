/*
 * Hashes text with SHA-256 or another named digest, and computes HMAC-SHA256 over a hex-encoded
 * key and hex-encoded data. Both return lowercase hex through toHex, and hmacSha256 first decodes
 * its inputs with hexToBytes, so callers pass hex strings in and get hex strings back.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import android.text.TextUtils;

import com.huawei.pv.inverterapp.util.LogUtils;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SHA-256 digest and HMAC-SHA256
 *
 */
public class DigestUtil {

    /**
     * Emits two lowercase hex digits per byte and zero-pads values below 0x10, so {0x0A, 0xFF}
     * gives "0aff"; the builder is sized for exactly that length.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            final String str = Integer.toHexString(bytes[i] & 0xFF);
            if (str.length() == 1) {
                ret.append('0');
                ret.append(str);
            } else {
                ret.append(str);
            }
        }
        return ret.toString();
    }

    /**
     * Digest of a text
     *
     * @param text      text to hash
     * @param algorithm digest algorithm, SHA-256 when empty
     * @return lower case hex digest, empty for empty text, null if the algorithm is unavailable
     */
    public static String sha256Digest(String text, String algorithm) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // The bytes come from the platform default charset, so the digest follows that encoding.
        byte[] src = text.getBytes(Charset.defaultCharset());
        MessageDigest sha256;
        String algorithmFinal = algorithm;
        try {
            if (TextUtils.isEmpty(algorithmFinal)) {
                algorithmFinal = "SHA-256";
            }
            sha256 = MessageDigest.getInstance(algorithmFinal);
            sha256.update(src);
            byte[] digest = sha256.digest();
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name yields null, while empty text yields an empty string.
            return null;
        }
    }

    /**
     * HMAC-SHA256
     *
     * @param secretKey hex key
     * @param text      hex data
     * @return lower case hex MAC, null on error
     */
    public static String hmacSha256(String secretKey, String text) {
        // Key and data are both hex text, and every two digits become one byte before the MAC
        // runs.
        byte[] dataBytes = hexToBytes(text);
        byte[] keyBytes = hexToBytes(secretKey);

        try {
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            // Initialize mac
            mac.init(signingKey);
            byte[] hmacResult = mac.doFinal(dataBytes);
            return toHex(hmacResult);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.logInfo("HMACSHA256 NoSuchAlgorithmException e:" + e.getMessage());
        } catch (InvalidKeyException e) {
            LogUtils.logInfo("HMACSHA256 InvalidKeyException e:" + e.getMessage());
        }
        // Reached only after an algorithm or key error has been logged.
        return null;
    }

    /**
     * Lowercases first so that A-F and a-f decode alike. Each pair gives the high nibble then the
     * low one, so "A1" becomes 0xA1, and a trailing odd digit is dropped because the array holds
     * length/2 bytes.
     */
    public static byte[] hexToBytes(String hexString) {
        String str = hexString.toLowerCase();
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0, index = 0; i < bytes.length; i++, index += 2) {
            bytes[i] = (byte) ((byte) (Character.digit(str.charAt(index), 16) & 0xFF) << 4
                    | (byte) (Character.digit(str.charAt(index + 1), 16) & 0xFF));
        }
        return bytes;
    }
}
