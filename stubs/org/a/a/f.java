/*
 * Stand-in for the obfuscated helper class of a crypto library that util/PbkdfEncryptor calls
 * (the library is not served under these names): it turns a password into its UTF-8 bytes.
 */
package org.a.a;

import java.nio.charset.StandardCharsets;

/**
 * Password conversion for the PBKDF2 generator.
 */
public final class f {
    private f() {
    }

    /**
     * @param password the password characters
     * @return their UTF-8 bytes
     */
    public static byte[] a(char[] password) {
        return new String(password).getBytes(StandardCharsets.UTF_8);
    }
}
