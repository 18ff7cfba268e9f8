/*
 * Stand-in for the obfuscated PBKDF2 key generator of a crypto library that util/PbkdfEncryptor
 * calls (the library is not served under these names). The JDK's PBKDF2 derives the key.
 */
package org.a.a.b;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 key generator: init with a(password, salt, iterations), derive with a(keyBits).
 */
public class a {
    private final org.a.a.a.c digest;

    private byte[] password;

    private byte[] salt;

    private int iterations;

    /**
     * @param digest the digest of the HMAC
     */
    public a(org.a.a.a.c digest) {
        this.digest = digest;
    }

    /**
     * Sets the password bytes (UTF-8), the salt and the iteration count.
     *
     * @param password password bytes
     * @param salt salt
     * @param iterations iteration count
     */
    public void a(byte[] password, byte[] salt, int iterations) {
        this.password = password.clone();
        this.salt = salt.clone();
        this.iterations = iterations;
    }

    /**
     * Derives a key of the given size.
     *
     * @param keyBits key size in bits
     * @return the key
     * @throws Exception when the key derivation is not available
     */
    public Object a(int keyBits) throws Exception {
        char[] chars = new String(password, StandardCharsets.UTF_8).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, keyBits);
        return new org.a.a.d.a(SecretKeyFactory.getInstance(digest.pbkdf2Name()).generateSecret(spec).getEncoded());
    }
}
