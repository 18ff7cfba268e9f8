/*
 * Fetches the device's logical address list with a send-then-poll exchange. queryLogicAddressList
 * builds a frame with buildQueryCommand, clears the application-wide canSend flag, sends the frame
 * and then checks the static ready flag every 5 ms. handleResponse is called separately with each
 * received chunk. It appends the chunk to the static responseData buffer, and once a frame with a
 * valid CRC is complete it stores logicAddressList and raises ready. All state is static, so each
 * query starts by clearing whatever the previous one left.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Queries the logical address list.
 */
public class LogicAddressReader {

    /**
     * Function code expected in byte 1 of a normal reply (65 decimal, the value handleResponse
     * checks). An error reply carries it plus ERROR_MASK, which is 0xC1.
     */
    private static final int QUERY_DEVICES_COMMAND = 0x41;
    private static final int ERROR_MASK = 0x80;

    private static final int CRC_BYTE_LENGTH = 2;

    /**
     * 1000 polls of DELAY_MILLIS (5 ms) give a wait of about 5 seconds. The same bound applies to
     * waiting for a reply and to waiting for canSend to come free.
     */
    private static final int RETRY_MAX = 1000;
    private static final int DELAY_MILLIS = 5;

    /**
     * Payload of the last accepted reply. handleResponse writes it and the polling thread reads
     * it; volatile makes that write visible to the poller.
     */
    private static volatile byte[] logicAddressList;

    private static volatile boolean ready;
    /**
     * Bytes received so far for the current reply. The buffer grows chunk by chunk until a
     * complete frame passes its CRC check.
     */
    private static byte[] responseData;

    private static int retryCount;

    public static void setReady(boolean ready) {
        LogicAddressReader.ready = ready;
    }

    /**
     * Stores a copy rather than the caller's array, so later changes to the argument do not reach
     * the buffer.
     */
    public static void setResponseData(byte[] responseData) {
        if (responseData != null) {
            LogicAddressReader.responseData = new byte[responseData.length];
            System.arraycopy(responseData, 0,
                    LogicAddressReader.responseData, 0, responseData.length);
        } else {
            LogicAddressReader.responseData = null;
        }
    }

    public static void setRetryCount(int retryCount) {
        LogicAddressReader.retryCount = retryCount;
    }

    /**
     * Sends the query once, with no resend, and waits up to about 5 seconds. Returns a copy of the
     * list, an empty array when the device answered with an error, and null when no list is
     * stored. canSend is released on every way out once this query has taken it.
     */
    public byte[] queryLogicAddressList(Activity context) {
        // Flags, buffer and list are cleared before sending so that a reply from an earlier query
        // cannot satisfy this one.
        setReady(false);
        setResponseData(null);
        logicAddressList = null;
        ByteStream readStream = buildQueryCommand();
        MyApplication myApp = ((MyApplication) context.getApplication());
        setRetryCount(0);
        boolean hasSent = true;
        boolean holdsSend = false;
        while (hasSent) {
            // canSend is application-wide. It stays cleared while this query waits and is set
            // again before the method returns.
            if (MyApplication.canSend()) {
                MyApplication.setCanSend(false);
                holdsSend = true;
                myApp.setIpAddress("logic_address_list");
                byte[] sendBytes = readStream.copyData();
                BluetoothSender.getInstance().sendBytes(sendBytes);
                int i = 0;
                // Polls ready up to RETRY_MAX times. If the reply never completes, control falls
                // through to hasSent = false, which ends the outer loop without resending.
                while (i < RETRY_MAX) {
                    if (ready) {
                        MyApplication.setCanSend(true);
                        if (logicAddressList != null) {
                            // Returns a clone so callers cannot alter the shared list.
                            return logicAddressList.clone();
                        }
                        // ready with no list means handleResponse accepted a CRC-valid error
                        // frame.
                        return new byte[0];
                    }
                    i++;
                    try {
                        Thread.sleep(DELAY_MILLIS);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("1 getDeviceLogicAddressList() thread sleep fail" + e.getMessage());
                    }
                }
            } else {
                // While canSend is cleared, waits 5 ms per try and gives up after RETRY_MAX tries.
                // An interrupted sleep goes back to the loop top without advancing retryCount.
                try {
                    Thread.sleep(DELAY_MILLIS);
                    setRetryCount(retryCount + 1);
                    if (retryCount < RETRY_MAX) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    LogUtils.logInfo("2 getDeviceLogicAddressList() thread sleep fail" + e.getMessage());
                    continue;
                }
            }
            hasSent = false;
        }
        if (holdsSend) {
            MyApplication.setCanSend(true);
        }
        // After a timeout the list is normally still null, so null is returned. A list stored just
        // after the last poll still comes back as a copy.
        if (logicAddressList != null) {
            return logicAddressList.clone();
        } else {
            return null;
        }
    }

    public static void handleResponse(byte[] dataResponsed) {
        // Each chunk is appended to the buffer. A failed length or CRC check leaves the buffer in
        // place, so a frame split across several calls is completed by later chunks.
        setResponseData(ByteArrays.concat(responseData, dataResponsed));
        if (responseData != null) {
            // More than 6 bytes is treated as a normal reply. Byte 1 is the function code, and the
            // last two bytes are a CRC over everything before them.
            if (responseData.length > 6) {
                try {
                    ByteStream st = new ByteStream();
                    st.appendArray(responseData);
                    int crc = st.readShortFromEnd();
                    st.readBytes(1);
                    // Byte 1 is decoded by DataCodec.formatValue and parsed as an int, then
                    // compared with 65, the value of QUERY_DEVICES_COMMAND.
                    int order = Integer.parseInt(DataCodec.formatValue(st, 1, 1));
                    ByteStream st1 = new ByteStream();
                    st1.appendBytes(responseData, responseData.length - CRC_BYTE_LENGTH);
                    int tempCrcCode = DataCodec.crc16(st1.copyData(),
                            0, st1.copyData().length - 1);
                    if (order == 65 && tempCrcCode == crc) {
                        responseData = null;
                        // st1 holds the frame without its CRC. Dropping its first 6 bytes leaves
                        // the list, so a 20-byte frame yields 20 - 2 - 6 = 12 list bytes.
                        st1.readBytes(6);
                        logicAddressList = null;
                        logicAddressList = st1.copyData();
                        ready = true;
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("query device list fail:" + e.getMessage());
                }
            } else if (responseData.length == 5) {
                if (responseData[1] == (byte) (QUERY_DEVICES_COMMAND + ERROR_MASK)) {
                    ByteStream stream = new ByteStream();
                    stream.appendArray(responseData);
                    int crc = stream.readShortFromEnd();
                    ByteStream stream1 = new ByteStream();
                    stream1.appendBytes(responseData, responseData.length - CRC_BYTE_LENGTH);
                    try {
                        int checkCrc = DataCodec.crc16(stream1.copyData(),
                                0, stream1.copyData().length - 1);
                        if (checkCrc == crc) {
                            logicAddressList = null;
                            ready = true;
                        } else {
                            LogUtils.logNotice("[query logic address]CRC fail for abnormal case!");
                        }
                    } catch (Exception e) {
                        LogUtils.logNotice("[query logic address]Parse abnormal code fail:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Frame layout: address byte 0x00, function code 0x41, the parameter values 56, 1 and 0, then
     * a CRC-16 over all of them written little-endian. If encoding throws, the partly built stream
     * is returned as it is.
     */
    public static ByteStream buildQueryCommand() {
        ByteStream readStream = new ByteStream();
        try {
            Byte physicsAddress = 0x00;
            readStream.writeByte(physicsAddress.byteValue());
            DataCodec.encodeParameter(readStream, QUERY_DEVICES_COMMAND, 1, 1);
            DataCodec.encodeParameter(readStream, 56, 1, 1);
            DataCodec.encodeParameter(readStream, 1, 1, 1);
            DataCodec.encodeParameter(readStream, 0, 1, 1);
            int checkCode = DataCodec.crc16(readStream.copyData(),
                    0, readStream.copyData().length - 1);
            readStream.writeIntAsShortLE(checkCode);
        } catch (Exception e) {
            LogUtils.logNotice("[Joint query logic address fail]" + e.getMessage());
        }
        return readStream;
    }
}
