package com.huawei.pv.inverterapp.wifi.protocol;

import android.text.TextUtils;

import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * ProtocolUtil
 *
 */
public class ProtocolUtil {

    /**
     * hex string to integer
     *
     * @param str hex string
     * @return integer, 0 when empty or invalid
     */
    public static int parseHexInt(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        int intValue = 0;
        // Only the text "x0" is removed, wherever it occurs. "0x0A" becomes "0A", but "0x1A" keeps
        // its prefix, fails to parse, and gives 0.
        str = str.replaceAll("x0", "");
        try {
            // Values above 7FFFFFFF do not fit an int, so they throw and return 0.
            intValue = Integer.parseInt(str, 16);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("hexStrToIntformatErr:" + e);
            intValue = 0;
        }
        return intValue;
    }

    /**
     * build Frame
     *
     * @param tcpHead  tcp head
     * @param protocol protocol
     * @return bytes
     */
    public static byte[] buildFrame(BaseCommand tcpHead, BaseCommand protocol) {
        // A null on either side gives an empty frame, not an exception.
        if (tcpHead == null || protocol == null) {
            return new byte[0];
        }
        ByteBuffer2 buf = new ByteBuffer2();

        // Function Code Assignment
        tcpHead.setFunCode(protocol.getFunCode());

        // Write bit stream based on function code
        buf.appendBytes(tcpHead.buildPayload());
        // The frame is the head bytes followed by the command bytes.
        buf.appendBytes(protocol.buildPayload());

        return buf.getBuffer();
    }
}
