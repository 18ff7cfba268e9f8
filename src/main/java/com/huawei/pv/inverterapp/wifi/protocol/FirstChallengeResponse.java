package com.huawei.pv.inverterapp.wifi.protocol;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * First ChallengeResponse
 *
 */
public class FirstChallengeResponse extends Response {
    private int childFunCode;
    private int dataLength;
    // Challenge data received from the device
    private byte[] challengeData = new byte[16];
    private boolean isSuccess;

    public byte[] getChallengeData() {
        return challengeData;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public Response resolve(byte[] sent, byte[] recv) {
        // Offsets are read only after base resolution succeeds. recv needs at least 10 bytes, and
        // a reply shorter than 26 bytes has its challenge zero-padded to 16.
        if (super.resolve(sent, recv).isResolveOk()) {
            // Get Sub Function Code
            childFunCode = ByteUtils.unsignedByte(recv[8]);

            // Get Data Length
            dataLength = ByteUtils.unsignedByte(recv[9]);
            // Sub-function 0x24 must echo the request, and the length byte must be 0x11 (17). Only
            // the 16 bytes at offsets 10 to 25 are kept.
            if (childFunCode != 0x24 || dataLength != 0x11) {
                isSuccess = false;
                return this;
            }

            isSuccess = true;

            // Get random challenge data
            challengeData = Arrays.copyOfRange(recv, 10, 26);

            // Each successful reply overwrites the stored random, so loadStoredRandom returns the
            // one from the latest challenge.
            generateAndStoreRandom(); // Local generated random number is stored locally
        }
        return this;
    }

    @Override
    public String toString() {
        return "FirstChallengeResponse{" + "childFunCode=" + childFunCode + ", dataLength=" + dataLength
                + ", isSuccess=" + isSuccess + '}';
    }

    /**
     * load local Random
     *
     * @return storedRandom
     */
    public static byte[] loadStoredRandom() {
        String storedRandom = PreferenceHelper.getInstance().getString("PWD_S_RAND");
        // Decodes the 32 lower-case hex digits written by generateAndStoreRandom back into the
        // same 16 bytes.
        return DigestUtil.hexToBytes(storedRandom);
    }

    /**
     * generate and store random
     */
    public void generateAndStoreRandom() {
        SecureRandom sr = new SecureRandom();
        byte[] clientRandom = new byte[16];
        // 16 bytes from SecureRandom, stored below as 32 hex digits.
        sr.nextBytes(clientRandom);
        // Store local random number as hex string
        String storedRandom = DigestUtil.toHex(clientRandom);
        PreferenceHelper.getInstance().putString("PWD_S_RAND", storedRandom);
    }
}
