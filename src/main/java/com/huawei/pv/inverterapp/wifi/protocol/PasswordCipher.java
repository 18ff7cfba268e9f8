package com.huawei.pv.inverterapp.wifi.protocol;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC password encryption
 *
 */
public class PasswordCipher {

    /**
     * Two digits per byte, case-insensitive. An odd final digit is dropped, and a non-hex pair
     * throws NumberFormatException.
     */
    public static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer(2 * data.length);
        for (int i = 0; i < data.length; ++i) {
            appendHexByte(buffer, data[i]);
        }
        return buffer.toString();
    }

    private static void appendHexByte(StringBuffer buf, byte b) {
        // b >> 4 sign-extends negative bytes, and masking with 0x0F keeps only the high nibble. So
        // 0xAB gives "AB".
        buf.append("0123456789ABCDEF".charAt(b >> 4 & 0x0F));
        buf.append("0123456789ABCDEF".charAt(b & 0x0F));
    }


    /**
     * AES-CBC encryption with the IV stored in preferences
     *
     * @param key     hex AES key
     * @param value   password, hex for "OLD_PSW", plain text for "NEW_PSW"
     * @param keyMode "OLD_PSW" or "NEW_PSW"
     * @return hex ciphertext, empty for any other mode
     * @throws InvalidAlgorithmParameterException invalid Algorithm Parameter Exception
     * @throws InvalidKeyException                The invalid key exception
     * @throws NoSuchAlgorithmException           No Such Algorithm Exception
     * @throws BadPaddingException                bad Padding Exception
     * @throws IllegalBlockSizeException          illegal Block Size Exception
     * @throws NoSuchPaddingException             No Such Padding Exception
     */
    public static String encryptPassword(String key, String value, String keyMode)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(hexToBytes(key), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is read as hex from preferences. CBC requires it to decode to 16 bytes (32
        // digits), otherwise init throws InvalidAlgorithmParameterException. The key must decode
        // to 16, 24 or 32 bytes.
        String iv = PreferenceHelper.getInstance().getString("ivValue");
        IvParameterSpec ivSpec = new IvParameterSpec(hexToBytes(iv));
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        byte[] encrypted = null;
        // Any other mode leaves encrypted null, and bytesToHex then returns "".
        if ("OLD_PSW".equals(keyMode)) { // Modify old password
            encrypted = cipher.doFinal(DigestUtil.hexToBytes(value));
        }
        if ("NEW_PSW".equals(keyMode)) { // Set new password
            encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        }
        return bytesToHex(encrypted);
    }


}
