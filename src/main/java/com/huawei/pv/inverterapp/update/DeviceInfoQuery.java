/*
 * Sends a device-information request over Bluetooth and blocks the calling thread until a reply
 * has been parsed or a wait limit passes. getDeviceInfo resets the static state, builds the frame
 * with buildDeviceInfoCommand, claims the send flag held by MyApplication, sends, and polls
 * infoReady. parseResponse takes each received chunk, keeps it in responseBytes, checks length,
 * CRC and function code, fills deviceInfo and sets infoReady. Both methods share one static
 * RegisterData, so every call returns and overwrites the same instance, and concurrent queries
 * share all of these fields.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Queries device information over Bluetooth.
 */
public class DeviceInfoQuery {
    /**
     * Bytes received so far for the current reply. It is cleared at the start of each query and
     * after an accepted data reply, and otherwise kept so that the next chunk is parsed together
     * with it.
     */
    private static byte[] responseBytes;
    /**
     * This is the result object that every getDeviceInfo call returns. A caller that keeps a
     * reference will see it change on the next query.
     */
    private static RegisterData deviceInfo = new RegisterData();
    /**
     * Written by parseResponse and read by the polling loop in getDeviceInfo. It is volatile so
     * that a write from another thread is seen by the loop.
     */
    private static volatile boolean infoReady;
    /**
     * Counts 5 ms waits for the send flag. getDeviceInfo gives up at 1000, about 5 s.
     */
    private static int retryCount;

    /**
     * isReady
     *
     * @param isReady
     */
    public static void setInfoReady(boolean isReady) {
        infoReady = isReady;
    }

    /**
     * setRetryCount
     *
     * @param count
     */
    public static void setRetryCount(int count) {
        retryCount = count;
    }

    /**
     * setResponse
     *
     * @param response
     */
    public static void setResponse(byte[] response) {
        // Stores a copy, so later changes to the caller's array do not alter the buffer. A null
        // argument clears it.
        if (response != null) {
            responseBytes = new byte[response.length];
            System.arraycopy(response, 0, responseBytes, 0, response.length);
        } else {
            responseBytes = null;
        }
    }

    /**
     * sending command and automatic receive response.
     *
     * @param mContext mContext
     * @param deviceId deviceId
     * @return deviceInfo
     */
    public RegisterData getDeviceInfo(Activity mContext, String deviceId) {
        boolean mDevice;
        // Records whether this call cleared the send flag, so that the failure path only sets it
        // back when this call took it.
        boolean slotTaken = false;
        // Resetting before sending means a flag or bytes left from an earlier query cannot satisfy
        // this one.
        setInfoReady(false);
        setResponse(null);
        ByteStream tempBuffer;
        // This is null when deviceId is empty, and the send below then passes a null buffer.
        tempBuffer = buildDeviceInfoCommand(deviceId);
        MyApplication application = (MyApplication) mContext.getApplication();
        setRetryCount(0);
        mDevice = true;
        while (mDevice) {
            if (MyApplication.canSend()) {
                MyApplication.setCanSend(false);
                slotTaken = true;
                application.setIpAddress("device_info");
                byte[] sendBuffer = null;
                if (null != tempBuffer) {
                    sendBuffer = tempBuffer.copyData();
                }
                BluetoothSender.getInstance().sendBytes(sendBuffer);
                // Polls up to 1000 times with 5 ms sleeps, about 5 s. It stops early when
                // InverterConfig.isLoading turns false, and that case falls through to the failure
                // result.
                for (int i = 0; i < 1000; i++) {
                    if (!InverterConfig.isLoading()) {
                        break;
                    }
                    // infoReady is also set by a 5-byte error reply, so the returned deviceInfo
                    // may carry success false together with the device's error message.
                    if (infoReady) {
                        MyApplication.setCanSend(true);
                        return deviceInfo;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {

                        LogUtils.logNotice("1 getDeviceInfo() sleep fail" + e.getMessage());
                    }
                }
                // device info read timeout
                mDevice = false;
                // There is no resend for this query. The flag is now false, so continue ends the
                // loop and reaches the failure result.
                continue;
            }
            try {
                Thread.sleep(5);
                // Only waits for a busy send flag are counted here. At 1000 the loop stops, after
                // roughly 5 s.
                retryCount = retryCount + 1;
                if (retryCount >= 1000) {
                    // send cmd timeout
                    mDevice = false;
                }
            } catch (InterruptedException e) {

                LogUtils.logInfo("2 getDeviceInfo() sleep fail" + e.getMessage());
            }
        }

        // Failure result, without the data of an earlier call.
        deviceInfo.setData(null);
        // Code 0 is used for every failure that did not come from a device error reply.
        deviceInfo.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
        deviceInfo.setSuccess(false);
        if (slotTaken) {
            MyApplication.setCanSend(true);
        }
        return deviceInfo;
    }

    /**
     * Parse device information response.
     *
     * @param convertedData response in byte
     */
    public static void parseResponse(byte[] convertedData) {
        // The new chunk is merged with the kept bytes by ByteArrays.concat. A buffer that matches
        // neither branch below is left for the next chunk.
        setResponse(ByteArrays.concat(responseBytes, convertedData));
        if (responseBytes == null) {
            return;
        }
        // More than 12 bytes is handled as a data reply. Exactly 5 bytes with -85 in the second
        // byte is handled as an error reply.
        if (responseBytes.length > 12) {
            int resCRC;
            int crc;
            int funCode;
            ByteStream buf1;
            byte commType;
            byte faultCode;
            byte[] faultCodeData;
            byte[] buf;
            try {
                ByteStream mBuff1 = new ByteStream();
                mBuff1.appendArray(responseBytes);
                // CRC check
                resCRC = mBuff1.readShortFromEnd();
                mBuff1.readBytes(1);
                funCode = Integer.parseInt(DataCodec.formatValue(mBuff1, 1, 1));
                buf1 = new ByteStream();
                buf1.appendBytes(responseBytes, responseBytes.length - 2);
                // The CRC is computed over every byte except the two trailing CRC bytes, and it
                // must equal the received value.
                crc = DataCodec.crc16(buf1.copyData(), 0, buf1.copyData().length - 1);
                // 43 is the function code written by buildDeviceInfoCommand. If either check
                // fails, nothing is cleared and infoReady stays false.
                if (funCode == 43 && crc == resCRC) {
                    responseBytes = null;
                    buf1.readBytes(5);
                    commType = buf1.copyData()[0];

                    buf1.readBytes(1);

                    faultCode = buf1.copyData()[0];

                    buf1.readBytes(4);
                    faultCodeData = buf1.copyData();
                    // faultCodeData and buf are both copied from the unchanged buf1, so stackUSN
                    // is also the first byte of the text decoded below.
                    byte stackUSN = faultCodeData[0];
                    StringBuffer queryVersion = new StringBuffer();
                    // StringBuffer.append(byte) writes the signed decimal value, so a byte 0xF0
                    // appears as -16. The data has the form commType|faultCode|stackUSN|text.
                    queryVersion.append(commType);
                    queryVersion.append("|");
                    queryVersion.append(faultCode);
                    queryVersion.append("|");
                    queryVersion.append(stackUSN);
                    queryVersion.append("|");
                    buf = new byte[buf1.size()];
                    for (int i = 0; i < buf1.size(); i++) {
                        buf[i] = buf1.copyData()[i];
                    }
                    String str = HexConvertUtil.bytesToUtf8UntilNull(buf);
                    // An empty decoded string is written as the literal NULL.
                    if (TextUtils.isEmpty(str.toString())) {
                        queryVersion.append("NULL");
                    } else {
                        queryVersion.append(str);
                    }
                    deviceInfo.setSuccess(true);
                    deviceInfo.setErrMsg(null);
                    deviceInfo.setData(queryVersion.toString());
                    infoReady = true;
                }
            } catch (Exception e) {
                LogUtils.logNotice("query device info fail:" + e.getMessage());
            }
        } else if (responseBytes.length == 5 && responseBytes[1] == -85) {
            int resCRC;
            int crcData;
            ByteStream mBuff = new ByteStream();
            mBuff.appendArray(responseBytes);
            // CRC check
            resCRC = mBuff.readShortFromEnd();
            ByteStream buf = new ByteStream();
            buf.appendBytes(responseBytes, responseBytes.length - 2);
            try {
                crcData = DataCodec.crc16(buf.copyData(), 0, buf.copyData().length - 1);
                // On a bad CRC, deviceInfo and infoReady are left untouched, so getDeviceInfo
                // keeps polling.
                if (crcData != resCRC) {
                    LogUtils.logMessage("1 Parse device list fail!");
                    return;
                }

                deviceInfo.setSuccess(false);
                deviceInfo.setData("0|0");
                // The third byte of the reply selects the message from ErrorCodeMessages.
                deviceInfo.setErrMsg(ErrorCodeMessages.getErrorMessage(responseBytes[2]));
                infoReady = true;
            } catch (Exception e) {
                LogUtils.logNotice("2 Parse device list fail!: " + e.getMessage());
                return;
            }
        }
    }

    /**
     * buildDeviceInfoCommand
     *
     * @param deviceId deviceId
     * @return command, or null if deviceId is empty
     */
    public static ByteStream buildDeviceInfoCommand(String deviceId) {
        // Stays "0" unless the id converts to a hex string of exactly 16 digits.
        String deviceIdNew = "0";
        if (!TextUtils.isEmpty(deviceId)) {
            String deviceIdHex;
            try {
                deviceIdHex = Long.toHexString(Long.parseLong(deviceId));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("deviceId parseLong NumberFormatException:" + e.getMessage());
                deviceIdHex = "";
            }
            // Only ids whose hex form fills 16 digits keep their last two hex digits. For example,
            // -1 becomes ffffffffffffffff and then 0xff, while 5 becomes 5 and the id stays "0".
            if (deviceIdHex.trim().length() == 16) {
                deviceIdNew = "0x" + deviceIdHex.substring(14, deviceIdHex.length());
            }
            ByteStream command = new ByteStream();
            try {
                // The first byte is 1 when the login mode is 0 and 0 otherwise. It is followed by
                // function code 43, the values 14 and 3, and the shortened id.
                command.writeByte((byte) ((MyApplication.getLoginMode() == 0) ? 1 : 0));
                DataCodec.encodeParameter(command, 43, 1, 1);
                DataCodec.encodeParameter(command, 14, 1, 1);
                DataCodec.encodeParameter(command, 3, 1, 1);
                DataCodec.encodeParameter(command, deviceIdNew, 1, 1);
                // The CRC is taken over every byte written so far and appended as a little-endian
                // short.
                command.writeIntAsShortLE(DataCodec.crc16(command.copyData(), 0, command.copyData().length - 1));
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logNotice("[Get smartLogger device info command fail]" + e.getMessage());
            }
            // An IndexOutOfBoundsException is logged, and the partly built command is still
            // returned.
            return command;
        }
        return null;
    }
}
