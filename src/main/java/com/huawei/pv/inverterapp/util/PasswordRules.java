package com.huawei.pv.inverterapp.util;

import com.huawei.pv.inverterapp.wifi.protocol.DigestUtil;

/**
 * Password rules of the change-password screens, and the two transformed forms of a password:
 * its plain digest and the salted form written to command files.
 */
public final class PasswordRules {
    /** PBKDF2 iterations of the command file verification, used for the password too. */
    private static final int PBKDF2_ITERATIONS = 5000;

    /** PBKDF2 key length in bits, as for the command file verification. */
    private static final int PBKDF2_KEY_BITS = 256;

    private PasswordRules() {
    }

    /**
     * Returns the SHA-256 digest of a password as lower-case hex.
     *
     * @param password the password
     * @return 64 hex digits, or "" for an empty password
     */
    public static String hashPassword(String password) {
        return DigestUtil.sha256Digest(password, "SHA-256");
    }

    /**
     * Returns the salted PBKDF2 form of a password, as the command files carry it: the hex salt
     * followed by the hex key.
     *
     * @param password the password
     * @return the encrypted form, or null when encryption fails
     */
    public static String encrypt(String password) {
        return PbkdfEncryptor.encryptAll(new String[] {password}, PBKDF2_ITERATIONS, PBKDF2_KEY_BITS);
    }

    /**
     * Tells whether a text contains a Chinese (CJK) character.
     *
     * @param text the text
     * @return true when one is found
     */
    public static boolean containsChinese(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a password uses only visible ASCII characters (no spaces) and at least two of
     * the four kinds: lower-case letters, upper-case letters, digits and special characters.
     *
     * @param password the password
     * @return true when it meets the rule
     */
    public static boolean isValidChars(String password) {
        if (password == null) {
            return false;
        }
        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        boolean special = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c <= ' ' || c > '~') {
                return false;
            }
            if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else {
                special = true;
            }
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (special ? 1 : 0);
        return kinds >= 2;
    }
}
