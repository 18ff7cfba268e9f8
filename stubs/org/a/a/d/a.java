/*
 * Stand-in for the obfuscated key-parameter class of a crypto library that util/PbkdfEncryptor
 * calls (the library is not served under these names): it holds a derived key.
 */
package org.a.a.d;

/**
 * A derived key.
 */
public class a {
    private final byte[] key;

    /**
     * @param key the key bytes
     */
    public a(byte[] key) {
        this.key = key;
    }

    /**
     * @return the key bytes
     */
    public byte[] a() {
        return key;
    }
}
