/*
 * Stand-in for the obfuscated digest class of a crypto library that util/PbkdfEncryptor calls
 * (the library is not served under these names). It names the digest that the key generator
 * uses in its HMAC: SHA-256.
 */
package org.a.a.a;

/**
 * The SHA-256 digest, as a name for the PBKDF2 generator's HMAC.
 */
public class c {
    /**
     * The PBKDF2 algorithm with an HMAC over this digest.
     *
     * @return the JCA name of the key derivation
     */
    public String pbkdf2Name() {
        return "PBKDF2WithHmacSHA256";
    }
}
