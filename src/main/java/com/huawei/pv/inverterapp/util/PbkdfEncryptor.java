package com.huawei.pv.inverterapp.util;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * This util is for pbkdf2 encrypt the password.
 *
 */
public class PbkdfEncryptor {
    /**
     * it will encryptAll the passwords with one random 8-byte salt.
     *
     * @param password Text passwords.
     * @param iterations iteration count.
     * @param length derived key size.
     *
     * @return the hex salt followed by the hex derived key of each password, an empty string
     * for null input, or null on error
     *
     */
    public static String encryptAll(String[] password, int iterations, int length) {
        try {
            String pbkdf2passwd = null;
            // A null array gives "". An empty array gives only the 16 hex characters of the salt.
            if (password == null) {
                return "";
            }
            // One salt is shared by every password in the array and is written once, at the start
            // of the result.
            byte[] salt = generateSalt();
            StringBuffer sendBuf = new StringBuffer();
            PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(
                    new SHA256Digest());

            sendBuf.append(toHex(salt));
            // Each password adds one hex block, in input order and with no separator. A null
            // element throws, and the whole call then returns null.
            for (int i = 0; i < password.length; i++) {
                gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password[i].toCharArray()),
                        salt, iterations);
                pbkdf2passwd = toHex(((KeyParameter) gen.generateDerivedParameters(length)).getKey());
                sendBuf.append(pbkdf2passwd);
            }

            return sendBuf.toString();
        } catch (Exception e) {
            LogUtils.logInfo("encryptPBKDF2 error: " + e.getMessage());
        }
        return null;
    }

    /**
     * it wil convert the byte array to a zero-padded hex string.
     *
     * @param array bytes to convert.
     *
     * @return returning hexadecimal value.
     *
     */
    private static String toHex(byte[] array) {
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        // BigInteger drops leading zero bytes, so zeros are padded back to two characters per
        // byte. Example: {0x00, 0x0f} gives "f", padded to "000f".
        int paddingLength = (array.length * 2) - hex.length();
        if (paddingLength > 0) {
            return String.format("%0" + paddingLength + "d", 0) + hex;
        } else {
            return hex;
        }
    }

    /**
     * it will create the bytes of 8 to store the random values.
     *
     *
     * @return the salt.
     *
     */
    private static byte[] generateSalt() {
        // If the generator cannot be created, the error is only logged and the array is returned
        // as allocated.
        byte[] salt = new byte[8];
        try {
            SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
        } catch (Exception e) {
            LogUtils.logInfo("getSalt:" + e.toString());
        }
        return salt;
    }
}
