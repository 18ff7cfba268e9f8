/*
 * Converts a frame between two layouts. One is a TCP layout with a seven-byte header in front of
 * the PDU. The other is an address byte, the PDU and a two-byte CRC-16. stripModbusHeader goes
 * from TCP to the CRC form, and addModbusTcpHeader goes back by way of TCPHeadCommand. Both
 * methods return an empty array for input that is too short.
 */
package com.huawei.pv.inverterapp.protocol.model2;

import android.util.Log;

import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.wifi.protocol.TCPHeadCommand;

import java.util.Arrays;

/**
 * TCP frame packaging
 */
public class TcpFrameConverter {
    /**
     * Unpack TCP header
     *
     * @param data byte[]
     * @return byte[]
     */
    public static byte[] stripModbusHeader(final byte[] data) {
        // Nine bytes is the minimum: seven header bytes plus at least two PDU bytes.
        if ((data != null) && (data.length >= 9)) {
            byte[] command = new byte[data.length - 6];
            // Byte 1 of the header becomes the leading address byte, and everything from byte 7 on
            // is kept as the PDU.
            byte[] deviceId = Arrays.copyOfRange(data, 1, 2);
            byte[] pdu = Arrays.copyOfRange(data, 7, data.length);
            System.arraycopy(deviceId, 0, command, 0, 1);
            System.arraycopy(pdu, 0, command, 1, data.length - 7);
            ByteStream buffer = new ByteStream();
            buffer.appendBytes(command, command.length);
            try {
                // The CRC covers the address byte and the PDU and is appended through
                // writeIntAsShortLE. For example, a 9-byte input gives 3 command bytes plus 2 CRC
                // bytes, 5 bytes in all.
                int crc = DataCodec.crc16(buffer.copyData(), 0, buffer.copyData().length - 1);
                buffer.writeIntAsShortLE(crc);
                return buffer.copyData();
            } catch (Exception e) {
                LogUtils.logNotice("[Joint read register command fail:]" + e.getMessage());
            }
        }
        return new byte[0];
    }

    /**
     * Tcpgetmodbusdata
     *
     * @param data byte[]
     * @return byte[]
     */
    public static byte[] addModbusTcpHeader(byte[] data) {
        Log.d("getTcpModbusData=", HexConvertUtil.bytesToSpacedHexUpper(data));
        // At least 3 bytes are needed: an address byte and the two trailing CRC bytes, with a PDU
        // that may be empty.
        if (data != null && data.length >= 3) {
            // The array is sized for the PDU plus seven header bytes. For example, an 8-byte input
            // with a 5-byte PDU gives a 12-byte frame.
            byte[] finalBytes = new byte[data.length - 2 + 6];
            byte[] pud = Arrays.copyOfRange(data, 1, data.length - 2);
            TCPHeadCommand request = new TCPHeadCommand(5, 0);
            request.setFlag(data[0]);
            // The address is used as the unit flag only in login mode 3, and only when it is not
            // zero.
            if (MyApplication.getLoginMode() == 3) {
                if (data[0] != 0) {
                    request.setUnitFlag(data[0]);
                }
            } else {
                LogUtils.logInfo("MyApplication.getConnectedDeviceType()=" + MyApplication.getLoginMode());
            }
            // setFunCode is given the PDU length, not a function code taken from the frame.
            request.setFunCode((short) (pud.length));
            byte[] headerBuffer = request.buildPayload();
            System.arraycopy(headerBuffer, 0, finalBytes, 0, headerBuffer.length);
            System.arraycopy(pud, 0, finalBytes, headerBuffer.length, pud.length);
            return finalBytes;
        }
        return new byte[0];
    }

}
