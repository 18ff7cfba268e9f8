/*
 * Base reply parser. resolve stores the first sent and received frames, then accepts the reply
 * when its first two bytes and its byte at index 7 equal those of the sent frame, and records the
 * byte at index 8 as a status code. Subclasses call it first and read further only when
 * isResolveOk is true. Being Serializable lets a resolved instance travel as a broadcast Intent
 * extra.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import com.huawei.pv.inverterapp.util.LogUtils;

import java.io.Serializable;
import java.util.Arrays;

public class Response implements Serializable {

    private byte[] sendMsg;

    private byte[] receiveMsg;

    private boolean resolveOk;

    private byte statusCode;

    private byte receiveFlag;

    private String desp;

    public Response resolve(byte[] sendMsg1, byte[] receiveMsg1) {
        // A null frame, or one under seven bytes, is rejected with resolveOk false before any
        // index is read.
        if (sendMsg1 == null || receiveMsg1 == null || sendMsg1.length < 7 || receiveMsg1.length < 7) {
            resolveOk = false;
            desp = "返回的字节为null";
            return this;
        }
        try {
            // Only the first pair is kept; a later resolve call on the same object updates the
            // flags but not the stored frames.
            if (sendMsg == null) {
                sendMsg = sendMsg1;
            }
            if (receiveMsg == null) {
                receiveMsg = receiveMsg1;
            }
            final byte sendF0 = sendMsg1[0];
            final byte sendF1 = sendMsg1[1];
            
            final byte receiveF0 = receiveMsg1[0];
            final byte receiveF1 = receiveMsg1[1];
            
            final byte sendFlag = sendMsg1[7];
            receiveFlag = receiveMsg1[7];
            statusCode = receiveMsg1[8];
            if (sendF0 == receiveF0 && sendF1 == receiveF1 && sendFlag == receiveFlag) {
                resolveOk = true;
                desp = "返回 的标志是一致的";
            }
            else {
                resolveOk = false;
                desp = "返回 的标志是不一致的";
            }
        }
        catch (Exception e) {
            // An out-of-range read, e.g. at index 8 of an 8-byte reply, ends here with resolveOk
            // false and desp unchanged.
            resolveOk = false;
            LogUtils.logInfo("resolve Exception e:" + e.getMessage());
        }
        return this;
    }
    
    public boolean isResolveOk() {
        return resolveOk;
    }
    
    @Override
    public String toString() {
        return "Response [sendMsg=" + Arrays.toString(sendMsg) + ", receiveMsg=" + Arrays.toString(receiveMsg)
            + ", isResolveOk=" + resolveOk + ", desp=" + desp + "]";
    }
    
}
