/*
 * Runs one Bluetooth request and reply that asks a slave for its device counts, using static
 * fields shared by the sending caller and the reply handler. getDeviceCount builds the frame with
 * buildQueryCommand, waits for the application-wide send slot, sends the frame, then polls the
 * volatile done flag every 5 ms. handleResponse is fed incoming chunks and buffers them in
 * response. It checks the trailing CRC16, then stores either a count string or an error in result
 * and sets done. Because the state is static, overlapping queries would share one buffer, flag and
 * result.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * To query the number of the device
 *
 */
public class DeviceService {
    /**
     * Replaced with a new object by handleResponse on each accepted frame; on timeout
     * getDeviceCount marks whatever object is here as failed.
     */
    private static RegisterData result = new RegisterData();

    /**
     * Volatile because getDeviceCount polls it in a loop while handleResponse sets it.
     */
    private static volatile boolean done = false;

    /**
     * Accumulates partial frames across handleResponse calls until a complete frame with a valid
     * CRC arrives.
     */
    private static byte[] response;

    private static int retryCount;

    /**
     * Set whether it has been done
     *
     * @param b     whether it has been done
     */
    public static void setDone(boolean b) {
        done = b;
    }

    /**
     * Set the response message
     *
     * @param message    response message
     */
    public static void setResponse(byte[] message) {
        // Stores a private copy so later changes to the caller's array cannot alter the buffered
        // frame; null clears the buffer.
        if (message != null) {
            response = new byte[message.length];
            System.arraycopy(message, 0, response, 0, message.length);
        } else {
            response = null;
        }
    }

    /**
     * Set the retry count
     *
     * @param i retry count
     */
    public static void setRetryCount(int i) {
        retryCount = i;
    }

    /**
     * Query the number of the device
     *
     * @param activity Activity
     * @return RegisterData the query results
     */
    public RegisterData getDeviceCount(Activity activity) {
        // Used twice: 1000 polls of 5 ms give about 5 seconds to wait for a reply, and 1000
        // retries give about 5 seconds to wait for the send slot.
        int count = 1000;
        LogUtils.logInfo("device service getDeviceCount");
        setDone(false);
        boolean flag = true;
        // Records whether this call claimed the send slot, so that the slot is released only by
        // the caller that took it.
        boolean slotTaken = false;

        // Stale bytes from an earlier exchange would otherwise be prepended to this reply and
        // break its CRC.
        setResponse(null);
        ByteStream command = buildQueryCommand();
        MyApplication app = (MyApplication) activity.getApplication();
        setRetryCount(0);
        while (flag) {
            if (MyApplication.canSend()) {
                // Claims the shared slot before sending so that other senders wait until the reply
                // or the timeout.
                MyApplication.setCanSend(false);
                slotTaken = true;
                // Sending parameter
                app.setIpAddress("device_list");
                byte[] commands = command.copyData();
                BluetoothSender sender = BluetoothSender.getInstance();

                sender.sendBytes(commands);
                // Waits for handleResponse to set done, which here means either a count or a
                // device error code was decoded.
                for (int i = 0; i < count; ++i) {
                    if (done) {
                        MyApplication.setCanSend(true);
                        return result;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("1 getDeviceCount() thread sleep fail" + e.getMessage());
                    }
                }
                // No reply within the wait ends the loop and falls through to the failure result
                // below.
                flag = false;
            } else {
                try {
                    Thread.sleep(5);
                    // Counts only attempts made while the slot was busy; after 1000 of them the
                    // loop gives up.
                    setRetryCount(retryCount + 1);
                    if (retryCount < count) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } catch (InterruptedException e) {
                    LogUtils.logInfo("2 getDeviceCount() thread sleep fail" + e.getMessage());
                }
            }
        }
        // Timeout path for both a missing reply and a send slot that never became free.
        result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
        result.setSuccess(false);
        if (slotTaken) {
            MyApplication.setCanSend(true);
        }
        return result;
    }

    /**
     * Verify whether the response is correct. If yes, the decoded data is
     * stored in the result.
     *
     * @param b byte array sent by a slave
     */
    public static void handleResponse(byte[] b) {
        int num = 5;
        // Appends the new chunk to whatever is already buffered, so a frame may arrive in several
        // pieces.
        setResponse(ByteArrays.concat(response, b));
        if (null != response) {
            // More than 12 bytes is treated as a possible normal reply; a frame that fails the
            // checks stays buffered and waits for more data.
            if (response.length > 12) {
                try {
                    ByteStream check = new ByteStream();
                    check.appendArray(response);
                    int crc = check.readShortFromEnd();
                    check.readBytes(1);
                    // Skips the first byte, then reads the function code; a non-numeric code
                    // throws and is only logged.
                    String funCode = DataCodec.formatValue(check, 1, 1);
                    int function = Integer.parseInt(funCode);

                    ByteStream crcStream = new ByteStream();
                    crcStream.appendBytes(response, response.length - 2);
                    // CRC covers every byte except the two trailing CRC bytes.
                    int crcData = DataCodec.crc16(crcStream.copyData(), 0, crcStream.copyData().length - 1);
                    // 43 is 0x2b, the first parameter written by buildQueryCommand.
                    if (function == 43 && crcData == crc) {
                        response = null;
                        // Skips 5 bytes, then 1, then 4, taking the first byte copyData returns
                        // after each skip as the three counts.
                        crcStream.readBytes(num);
                        byte[] nbCount = crcStream.copyData();
                        byte bNumber = nbCount[0];
                        crcStream.readBytes(1);
                        nbCount = crcStream.copyData();
                        byte lNumber = nbCount[0];
                        crcStream.readBytes(4);
                        nbCount = crcStream.copyData();
                        byte sNumber = nbCount[0];
                        StringBuffer countStr = new StringBuffer();
                        // Java appends each signed byte as a decimal number, so bytes 2, 1 and 0
                        // give "2|1|0|0", and 0xFF would give -1.
                        countStr.append(bNumber)
                                .append("|")
                                .append(lNumber)
                                .append("|")
                                .append(sNumber)
                                .append("|")
                                .append(0);
                        result = new RegisterData();
                        result.setData(countStr.toString());
                        result.setSuccess(true);
                        done = true;
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("query device list fail:" + e.getMessage());
                }
            } else if (response.length == num && (byte) 0xAB == response[1]) {
                ByteStream check = new ByteStream();
                check.appendArray(response);
                int crc = check.readShortFromEnd();
                int crcData;
                ByteStream crcStream = new ByteStream();
                crcStream.appendBytes(response, response.length - 2);
                try {
                    crcData = DataCodec.crc16(crcStream.copyData(), 0, crcStream.copyData().length - 1);
                    if (crcData == crc) {
                        result = new RegisterData();
                        result.setSuccess(false);
                        result.setErrMsg(ErrorCodeMessages.getErrorMessage(response[2]));
                        done = true;
                    } else {
                        LogUtils.logMessage("[query equipment]CRC fail for abnormal case!");
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("[query equipment]Parse abnormal code fail:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Build the command to query the number of device
     *
     * @return ByteStream the equipment command
     */
    public static ByteStream buildQueryCommand() {
        ByteStream query = new ByteStream();
        try {
            int parameter = 0;
            // The first byte is 1 when the login mode is 0, and 0 otherwise.
            if (0 == MyApplication.getLoginMode()) {
                parameter = 1;
            }
            query.writeByte((byte) parameter);
            // Four parameters follow: 0x2b, 0x0e, 0x03 and 0x87, each encoded with 0x01 and 0x01.
            DataCodec.encodeParameter(query, 0x2b, 0x01, 0x01);
            DataCodec.encodeParameter(query, 0x0e, 0x01, 0x01);
            DataCodec.encodeParameter(query, 0x03, 0x01, 0x01);
            DataCodec.encodeParameter(query, 0x87, 0x01, 0x01);
            int crc_data = DataCodec.crc16(query.copyData(), 0, query.copyData().length - 1);
            // Appends the CRC of everything written so far, in little-endian order.
            query.writeIntAsShortLE(crc_data);
        } catch (Exception e) {
            LogUtils.logNotice("[Joint query equipment command fail]" + e.getMessage());
        }
        // If encoding throws, the partly built stream is still returned after the error is logged.
        return query;
    }
}
