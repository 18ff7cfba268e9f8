/*
 * Parses the reply to the second challenge on top of the base flag check. After Response.resolve
 * accepts the frame, it reads a sub-function code and a length. For sub-function 37 it also reads
 * an auth result, a MAC length and the 32 bytes at indexes 12..43. A zero result marks success
 * and, in login mode 3, reads a two-byte default-password status after the MAC. Any other result
 * reads a two-byte error code at index 44.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.Arrays;

public class SecondChallengeResponse extends Response {

    private int childFunCode;

    private int dataLength;

    private int authResult;

    private int macLen;

    private byte[] macAuthCode = new byte[32];

    private short defaultPswStatus = 0;

    private byte[] sessionIV = new byte[16];

    private byte[] sessionId = new byte[32];

    private short errCode;

    private boolean successFlag;
    
    public SecondChallengeResponse() {
    }

    @Override
    public Response resolve(byte[] sendMsg, byte[] receiveMsg) {
        if (super.resolve(sendMsg, receiveMsg).isResolveOk() && receiveMsg.length > 9) {
            // This is the same byte at index 8 that the base class stores as statusCode.
            childFunCode = ByteUtils.unsignedByte(receiveMsg[8]);
            dataLength = ByteUtils.unsignedByte(receiveMsg[9]);
            if (childFunCode == 37 && receiveMsg.length > 11) {
                authResult = ByteUtils.unsignedByte(receiveMsg[10]);
                macLen = ByteUtils.unsignedByte(receiveMsg[11]);
                // copyOfRange pads with zeros when the reply ends before index 44, so macAuthCode
                // always has 32 bytes.
                macAuthCode = Arrays.copyOfRange(receiveMsg, 12, 44);
                if (authResult == 0) { // 第二次挑战命令成功
                    successFlag = true;
                    if (MyApplication.getLoginMode() == 3) {
                        // The offset uses the received MAC length: a macLen of 32 reads bytes 44
                        // and 45 little-endian. An out-of-range offset gives 0.
                        defaultPswStatus = ByteUtils.readShort(receiveMsg, 12 + macLen);//成功才返回这个字段;
                        LogUtils.logInfo("is default pwd: " + defaultPswStatus);
                    }
                    LogUtils.logInfo("SecondChallengeResponse" + "The 2nd Challenge is OK From the Inverter!");
                } else { // 返回错误码
                    successFlag = false;
                    // Little-endian: bytes {0x01, 0x00} at index 44 give 1, and a reply too short
                    // for index 45 gives 0.
                    errCode = ByteUtils.readShort(receiveMsg, 44);
                    LogUtils.logInfo("SecondChallengeResponse" + "dataLength: " + dataLength);
                    LogUtils.logInfo("SecondChallengeResponse" + "errCode: " + errCode);
                }
            }
        }
        return this;
    }
    
    public byte[] getMacAuthCode() {
        return macAuthCode;
    }
    
    public boolean isDefaultPsw() {
        // defaultPswStatus starts at 0, so this is true unless a successful mode-3 reply supplied
        // a nonzero status.
        return (defaultPswStatus == 0);
    }
    
    public short getErrCode() {
        return errCode;
    }
    
    public boolean isSuccess() {
        return successFlag;
    }
    
    @Override
    public String toString() {
        return "SecondChallengeResponse{" + "childFunCode=" + childFunCode + ", dataLength=" + dataLength
            + ", authResult=" + authResult + ", macLen=" + macLen + ", macAuthCode=" + Arrays.toString(macAuthCode)
            + ", isDefaultPsw=" + defaultPswStatus + ", errCode=" + errCode + ", isSuccess=" + successFlag
            + ", sessionIV=" + Arrays.toString(sessionIV) + ", sessionID1=" + Arrays.toString(sessionId) + '}';
    }
}
