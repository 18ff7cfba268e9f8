/*
 * Reads several registers from several devices in one Bluetooth request and turns the reply into a
 * map of names to strings. getService takes the shared canSend flag in MyApplication, builds a
 * frame with getReadCommand from the static device list and sends it. It then polls a static
 * dataReady flag for about four seconds and resends up to twice. Incoming bytes go to
 * handleResponse, which accumulates them in a static buffer and, once a frame with a valid head
 * and CRC is complete, parses it either as six fixed fields per device (special format) or as one
 * typed value per device. The parser then stores the map in the shared result and raises
 * dataReady. All this state is static and shared by every instance, so setDevices must be called
 * before getReadCommand.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiDeviceRegister {
    /**
     * Accumulates reply chunks until a full frame is present; it is cleared before each send and
     * only replaced, never changed in place, through the synchronized setResponse.
     */
    private static volatile byte[] responseBytes;
    /**
     * Object that getService hands back; the parsers fill it, and handleResponse writes into it
     * when a null chunk arrives, so it must be set before any reply is handled.
     */
    private static volatile RegisterData result;
    /**
     * Devices of the current request; getReadCommand and both store methods walk it in the same
     * order, so reply records are matched to devices by position.
     */
    private static List<RegisterReadData> devices;
    private static Map<String, String> resultMap;
    /**
     * Raised by the parsers once result holds a final answer (values or a device error); the wait
     * loop in getService returns result as soon as it sees it.
     */
    private static volatile boolean dataReady;
    /**
     * Number of 5 ms waits spent while canSend is false; at 800 (about 4 s) getService gives up.
     */
    private static int waitCount;
    private static int sendCount;
    /**
     * Set when a reply starts with the wrong head byte, so that the wait loop stops early and a
     * resend can follow.
     */
    private static volatile boolean registerCompleted;
    /**
     * Chooses the parser for a 0x41 reply: true reads six fixed fields per device, false reads one
     * typed value per device; getService sets it on every call.
     */
    private static boolean specialFormat = true;

    /**
     * Filled by getReadCommand from each device's register address, register count and logic
     * address; registerCounts is reused to check the reply length, and deviceNos to build map keys
     * in special format.
     */
    private static int[] deviceTypes;
    private static int[] registerCounts;
    private static int[] deviceNos;

    /**
     * Parallel tables for the six fields of a special-format device record, indexed together with
     * fieldNames: decodeValue type code, scale, and width in registers of two bytes. The widths
     * add up to 15 registers, or 30 bytes per device; the nickname takes 10 registers and is
     * decoded as type 12.
     */
    private static final int[] dataTypes = {1, 1, 1, 1, 12, 1};
    private static final int[] scales = {1, 1, 1, 1, 1, 1};
    private static final int[] lengths = {1, 1, 1, 1, 10, 1};
    private static final String[] fieldNames = {"deviceTypeNo", "deviceListNo", "portNum", "physicalAddress", "deviceNickName", "deviceStatus"};

    /**
     * Resends made in the current getService call; it is capped at two, so a request goes out at
     * most three times.
     */
    private int resendCount = 0;
    /**
     * Set while waiting for canSend rather than for a reply; it blocks a resend for that pass of
     * the loop.
     */
    private boolean timedOut = false;

    public static void setSpecialFormat(boolean flag) {
        specialFormat = flag;
    }

    public static void setDataReady(boolean value) {
        dataReady = value;
    }

    /**
     * Copies the incoming array so that later changes by the caller can't alter the buffer; null
     * clears the buffer for the next frame.
     */
    public static synchronized void setResponse(byte[] value) {
        if (value != null) {
            responseBytes = new byte[value.length];
            System.arraycopy(value, 0, responseBytes, 0, value.length);
        } else {
            responseBytes = null;
        }
    }

    public static void setResult(RegisterData value) {
        result = value;
    }

    public static void setWaitCount(int value) {
        waitCount = value;
    }

    public static void setDevices(List<RegisterReadData> value) {
        devices = value;
    }

    public static void setResultMap(Map<String, String> value) {
        resultMap = value;
    }

    public static void setSendCount(int value) {
        sendCount = value;
    }

    public static boolean isRegisterCompleted() {
        return registerCompleted;
    }

    public static void setRegisterCompleted(boolean value) {
        registerCompleted = value;
    }

    /**
     * 发送设备列表复用读取组包发送
     *
     * @param activity activity
     * @param deviceList deviceList
     * @param deviceCode deviceCode
     * @param isSpecialFlag false / true
     * @return 获取到的数据
     */

    public RegisterData getService(Activity activity, List<RegisterReadData> deviceList, int deviceCode, boolean isSpecialFlag) {
        LogUtils.logInfo("###### multiDevice getService isSpecialFlag= " + isSpecialFlag + " crds.size= " + deviceList.size());

        setSpecialFormat(isSpecialFlag);

        // With no activity there is no application object to use, so the call fails at once with
        // error message 0 and sets canSend again so that other senders are not blocked.
        if (activity == null) {
            setResult(new RegisterData());
            LogUtils.logInfo("multiDeviceRegister activity is destory");
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));

            MyApplication.setCanSend(true);
            return result;
        }

        MyApplication application = (MyApplication) activity.getApplication();

        // These are instance fields, so they are reset on every call; the rest of the state is
        // static.
        resendCount = 0;
        timedOut = false;

        // If the Bluetooth service is exiting, the call fails with error message 15, sets canSend
        // again and broadcasts exit.
        if (BlutoothService.isExiting()) {
            LogUtils.logInfo("multiDeviceRegister isExit");

            setResult(new RegisterData());
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));

            MyApplication.setCanSend(true);
            MyApplication.sendExitBroadcast();
            return result;
        }

        LogUtils.logInfo("###### multiDevice getService Database.isLoading()= " + InverterConfig.isLoading()
            + " ,MyApplication.isCanSendFlag()= " + MyApplication.canSend());

        // 加载期间循环发送并等待应答，未收到应答时重发
        boolean keepReading = true;
        // True while this call holds canSend; it decides whether the failure path at the end
        // releases it.
        boolean holdsChannel = false;
        // The loop runs only while InverterConfig reports loading; when loading ends, any wait
        // stops and the failure result is returned.
        while (keepReading && InverterConfig.isLoading()) {
            // canSend works as a lock shared through MyApplication: it is cleared before sending
            // and set again on success, before a resend and on failure.
            if (MyApplication.canSend()) {
                LogUtils.logInfo("###### multiDevice getService ");
                // 完成赋值
                setDataReady(false);
                setResult(new RegisterData());
                setResultMap(new HashMap<String, String>());
                setDevices(deviceList);
                setSendCount(sendCount);
                setWaitCount(0);

                // Flags and buffer are cleared before the frame goes out, so a leftover reply or
                // flag from an earlier request can't end this wait.
                setRegisterCompleted(false);
                timedOut = false;
                MyApplication.setCanSend(false);
                holdsChannel = true;
                // 记录本次发送的标识
                application.setIpAddress("multiDeviceRegister");
                // 初始化缓冲区
                setResponse(null);

                // getReadCommand reads the device list set just above, so setDevices has to come
                // first.
                byte[] commandBytes = getReadCommand(deviceCode);
                BluetoothSender.getInstance().sendBytes(commandBytes);

                // 等待4s
                for (int i = 0; i < 800; i++) {
                    if (!InverterConfig.isLoading()) {
                        break;
                    }
                    // Each poll sleeps 5 ms, so 800 polls make the four-second window. A reply
                    // counts only once a parser has set dataReady, and result is returned as it
                    // stands, which can carry success false from an error reply.
                    if (dataReady && result != null) {
                        MyApplication.setCanSend(true);
                        resendCount = 2;
                        return result;
                    }
                    // A wrong head byte ends the wait early; the check below then decides whether
                    // to resend.
                    if (isRegisterCompleted()) {
                        break;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("[multiDevice read register thread sleep fail:]" + e.getMessage());
                    }
                }
                // Only one send happens per pass; whether another follows is decided only by the
                // resend check below.
                keepReading = false;
            } else {
                // canSend is false here, so the loop waits 5 ms at a time. waitCount is not reset
                // in this branch, so the 800-wait limit counts across busy passes until a send
                // happens.
                timedOut = true;
                try {
                    Thread.sleep(5);
                    setWaitCount(waitCount + 1);
                    if (waitCount >= 800) {
                        keepReading = false;
                    }
                } catch (InterruptedException e) {
                    LogUtils.logNotice("[multiDevice read register thread sleep fail:]" + e.getMessage());
                }
            }
            // A resend happens only after a real send that got no accepted reply (timedOut false),
            // while loading goes on and fewer than two resends have been made. Example: sends go
            // out with resendCount at 0, 1 and 2, and then the loop ends with the failure result.
            // canSend is set again so that the next pass can take it after a 200 ms pause.
            if (InverterConfig.isLoading() && !timedOut && resendCount < 2) {
                resendCount++;

                setRegisterCompleted(false);
                setDataReady(false);
                timedOut = false;
                setWaitCount(0);

                MyApplication.setCanSend(true);
                holdsChannel = false;

                LogUtils.logInfo("MultiDeviceRegisterRead resend data --> reSendCount:" + resendCount);
                keepReading = true;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("MultiDeviceRegisterRead resend sleep exception:" + e.getMessage());
                }
            }
        }
        LogUtils.logInfo("read data :" + ErrorCodeMessages.getErrorMessage(0));
        // Reached when the resends, the busy wait or the loading period have run out. A new object
        // is returned, so the shared result keeps whatever the parsers last wrote.
        RegisterData failure = new RegisterData();
        failure.setSuccess(false);
        failure.setErrMsg(ErrorCodeMessages.getErrorMessage(0));

        // canSend is set again only if this call still holds it; after a busy-wait timeout it is
        // left to whoever cleared it.
        if (holdsChannel) {
            MyApplication.setCanSend(true);
        }
        return failure;
    }

    /**
     * Builds the frame from the static device list and refreshes the three per-device arrays that
     * the reply parsers later use to check lengths and build keys.
     */
    public static byte[] getReadCommand(int deviceCode) {
        LogUtils.logInfo("##### multiDeviceRegister getReadCommend() crds.size() = " + devices.size());
        deviceTypes = new int[devices.size()];
        registerCounts = new int[devices.size()];
        deviceNos = new int[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            RegisterReadData crd = devices.get(i);
            deviceTypes[i] = crd.getRegisterAddress();
            registerCounts[i] = crd.getRegisterNumber();
            deviceNos[i] = crd.getLogicAddress();
        }

        // 获取数据长度：每组设备数量（1个字节）+ 4*设备数量 + 命令长度
        int length = 2 + 4 * deviceTypes.length;
        // Example: three devices give a length of 14. That is the deviceCode and count fields
        // plus, for each device, the logic address, a two-byte big-endian register address and the
        // register count.
        ByteStream data = new ByteStream();
        data = FrameBuilder.applyHeader(data);
        // After the header come 0x41 and 0x37, then the length, deviceCode and device count;
        // dispatchResponse expects 0x41 at index 1 of the reply.
        DataCodec.encodeParameter(data, 0x41, 1, 1);
        DataCodec.encodeParameter(data, 0x37, 1, 1);
        DataCodec.encodeParameter(data, length, 1, 1);
        DataCodec.encodeParameter(data, deviceCode, 1, 1);
        DataCodec.encodeParameter(data, deviceTypes.length, 1, 1);
        for (int i = 0; i < deviceTypes.length; i++) {
            DataCodec.encodeParameter(data, deviceNos[i], 1, 1);
            data.writeShortBE((short) (deviceTypes[i]));
            DataCodec.encodeParameter(data, registerCounts[i], 1, 1);
        }
        try {
            // The CRC covers every byte built so far, header included, and is appended low byte
            // first as the last two bytes; the parsers check replies the same way. Any exception
            // makes the method return null.
            int crc = DataCodec.crc16(data.copyData(), 0, data.copyData().length - 1);
            data.writeIntAsShortLE(crc);
            return data.copyData();
        } catch (Exception e) {
            LogUtils.logNotice("[Joint multiDeviceRegister read command fail:]" + e.getMessage());
            return null;
        }
    }

    /**
     * Synchronized with setResponse, so chunks are appended one at a time. After each chunk the
     * whole buffer is examined again; a frame split over several chunks fails the parsers' length
     * check until its last chunk arrives.
     */
    public static synchronized void handleResponse(byte[] receivedBytes) {
        if (receivedBytes != null) {
            setResponse(ByteArrays.concat(responseBytes, receivedBytes));
            // Five bytes cover the head, the command byte and the length byte at index 3 that the
            // parsers read.
            if (responseBytes.length >= 5) {
                dispatchResponse();
            }
        } else {
            // A null chunk only writes an error message into result; dataReady stays false, so
            // getService keeps waiting until its window ends.
            result.setErrMsg("get data fail");
        }
    }

    private static void dispatchResponse() {
        // Index 0 must be the protocol head, and index 1 picks the handler: 0x41 for register
        // data, 0x83 or 0xC1 for an error reply. Any other command byte is ignored, and the buffer
        // keeps growing until the next send clears it.
        if (responseBytes[0] == FrameHead.getHead()) {
            if (responseBytes[1] == 0x41) {
                if (specialFormat) {
                    parseSpecialRegisters();
                } else {
                    parseRegisters();
                }
            } else if (responseBytes[1] == (byte) 0x83 || responseBytes[1] == (byte) 0xC1) {
                handleLoginResponse();
            }
        } else {
            // 跳出循环
            setRegisterCompleted(true);
            LogUtils.logInfo("1 return head error:" + responseBytes[0]);
        }
    }

    /**
     * The last two bytes hold the CRC, and the rest of the frame is checked against it. A matching
     * error frame becomes a failure with error message 3 and ends the wait; a mismatch is only
     * logged, so the wait goes on.
     */
    private static void handleLoginResponse() {
        ByteStream crcData = new ByteStream();
        crcData.appendArray(responseBytes);
        int crc = crcData.readShortFromEnd();

        ByteStream rawData = new ByteStream();
        rawData.appendBytes(responseBytes, responseBytes.length - 2);
        try {
            int calculatedCrc = DataCodec.crc16(rawData.copyData(), 0, rawData.copyData().length - 1);
            if (calculatedCrc == crc) {
                result.setSuccess(false);
                result.setErrMsg(ErrorCodeMessages.getErrorMessage(3));
                dataReady = true;
                // Byte 2 equal to 0x80 while MyApplication reports no connection also broadcasts
                // exit.
                if (responseBytes[2] == (byte) 0x80 && !MyApplication.isConnectFlag()) {
                    LogUtils.logInfo(" lack of competence to login again");
                    MyApplication.sendExitBroadcast();
                }
            } else {
                LogUtils.logMessage("MultiRegisterRead CRC code failed!");
            }
        } catch (Exception e) {
            LogUtils.logNotice("MultiRegisterRead error: " + e.getMessage());
        }
    }

    private static void parseSpecialRegisters() {
        // The length byte is read as unsigned, 0 to 255. A full frame is four leading bytes, the
        // data and two CRC bytes, so the buffer must be exactly dataLength + 6 bytes long; partial
        // frames are skipped until more bytes arrive.
        int dataLength = responseBytes[3] & 255;
        if (responseBytes.length - 6 == dataLength) {
            ByteStream crcData = new ByteStream();
            crcData.appendArray(responseBytes);
            int crc = crcData.readShortFromEnd();

            ByteStream rawData = new ByteStream();
            rawData.appendBytes(responseBytes, responseBytes.length - 2);
            try {
                int calculatedCrc = DataCodec.crc16(rawData.copyData(), 0, rawData.copyData().length - 1);
                if (calculatedCrc == crc) {
                    // The copy from index 6 to dataLength + 4 skips the two data bytes after the
                    // length byte and stops before the CRC. Example: two devices of 15 registers
                    // each need 2 × (4 + 30) = 68 bytes, so dataLength must be 70 and the frame 76
                    // bytes.
                    byte[] registerData = Arrays.copyOfRange(responseBytes, 6, dataLength + 4);
                    int validDataLength = 0;

                    // Expected size is a four-byte prefix plus two bytes per requested register
                    // for each device, using the counts sent in the request.
                    for (int i = 0; i < registerCounts.length; i++) {
                        validDataLength += 4;
                        validDataLength += registerCounts[i] * 2;
                    }
                    if (registerData.length == validDataLength) {
                        storeRegisterData(registerData);
                    } else {
                        LogUtils.logInfo("Special MultiRegisterRead return error");
                    }
                } else {
                    LogUtils.logMessage("Special MultiRegisterRead CRC fail!register data wrong ");
                }
            } catch (NumberFormatException nfe) {
                LogUtils.logNotice("Special MultiRegisterRead  fail:" + nfe.getMessage());
            } catch (Exception e) {
                LogUtils.logNotice("Special MultiRegisterRead Read register fail:" + e.getMessage());
            }
        } else {
            LogUtils.logMessage("Special MultiRegisterRead command length exception");
        }
    }

    /**
     * Each device record starts after a four-byte prefix and is decoded as the six fields of the
     * class tables. Example: the first record's fields start at offsets 4, 6, 8, 10, 12 and 32 and
     * use 30 bytes; the next record starts at 4 + registerNumber × 2 + 4, which is 38 for 15
     * registers.
     */
    private static void storeRegisterData(byte[] registerData) throws UnsupportedEncodingException {
        int dataOffset = 4;

        for (int i = 0; i < devices.size(); i++) {
            RegisterReadData currentDevice = devices.get(i);
            int valueOffset = dataOffset;

            // 解析每个设备的六个字段
            for (int j = 0; j < 6; j++) {
                // The nickname field (type 12) is read from the full array at valueOffset, so
                // decodeValue gets both the array with its offset and a slice of the field's
                // width.
                String parsedValue = decodeValue(registerData, valueOffset, currentDevice,
                    new ByteStream(Arrays.copyOfRange(registerData, valueOffset, valueOffset + lengths[j] * 2)),
                    dataTypes[j], scales[j]);

                valueOffset += lengths[j] * 2;

                // Without a unit, each key joins the field name and the device's logic address,
                // e.g. "portNum3". With a unit, all six fields go under the register name with the
                // unit appended, so only the sixth field's value stays under that key.
                if (TextUtils.isEmpty(currentDevice.getUnit())) {
                    resultMap.put(fieldNames[j] + deviceNos[i], parsedValue);
                } else {
                    resultMap.put(devices.get(i).getRegisterName(), parsedValue + currentDevice.getUnit());
                }
            }

            // Advances by the device's requested register count, not by the 30 bytes the fields
            // read, so records line up with the sizes checked by the caller.
            dataOffset += currentDevice.getRegisterNumber() * 2 + 4;
        }

        // dataReady is set last, so the polling loop finds the map already stored in result when
        // it sees the flag.
        result.setCompoundReadsData(resultMap);
        result.setSuccess(true);
        dataReady = true;
    }

    /**
     * Runs the same frame checks as the special parser, but each device's bytes become one value,
     * typed by its own valtype and scaled by its valmm.
     */
    private static void parseRegisters() {
        int dataLength = responseBytes[3] & 255;
        if (responseBytes.length - 6 != dataLength) {
            LogUtils.logMessage("MultiRegisterRead command length exception");
            return;
        }

        ByteStream crcData = new ByteStream();
        crcData.appendArray(responseBytes);
        int crc = crcData.readShortFromEnd();

        ByteStream rawData = new ByteStream();
        rawData.appendBytes(responseBytes, responseBytes.length - 2);

        try {
            int calculatedCrc = DataCodec.crc16(rawData.copyData(), 0, rawData.copyData().length - 1);
            if (calculatedCrc != crc) {
                LogUtils.logMessage("MultiRegisterRead CRC fail!register data wrong ");
                return;
            }

            byte[] registerData = Arrays.copyOfRange(responseBytes, 6, dataLength + 4);
            int validDataLength = 0;

            for (int i = 0; i < registerCounts.length; i++) {
                validDataLength += 4;
                validDataLength += registerCounts[i] * 2;
            }

            if (registerData.length == validDataLength) {
                storeBasicRegisterData(registerData);
            } else {
                LogUtils.logInfo("MultiRegisterRead return error");
            }
        } catch (NumberFormatException e) {
            LogUtils.logNotice("MultiRegisterRead  fail:" + e.getMessage());
        } catch (Exception e) {
            LogUtils.logNotice("MultiRegisterRead Read register fail:" + e.getMessage());
        }
    }

    /**
     * Offsets advance as in storeRegisterData: skip each record's four-byte prefix, then read
     * registerNumber × 2 bytes. Keys are register names, so two devices with the same name end up
     * as a single entry.
     */
    private static void storeBasicRegisterData(byte[] registerData) throws UnsupportedEncodingException {
        int dataOffset = 4;

        for (int i = 0; i < devices.size(); i++) {
            RegisterReadData currentDevice = devices.get(i);
            String parsedValue = decodeValue(registerData, dataOffset, currentDevice,
                new ByteStream(Arrays.copyOfRange(registerData, dataOffset, dataOffset + currentDevice.getRegisterNumber() * 2)),
                currentDevice.getValtype(), currentDevice.getValmm());

            if (TextUtils.isEmpty(currentDevice.getUnit())) {
                resultMap.put(devices.get(i).getRegisterName(), parsedValue);
            } else {
                resultMap.put(devices.get(i).getRegisterName(), parsedValue + currentDevice.getUnit());
            }

            dataOffset += currentDevice.getRegisterNumber() * 2 + 4;
        }

        result.setCompoundReadsData(resultMap);
        result.setSuccess(true);
        dataReady = true;
    }

    /**
     * 数据转换
     *
     * @param data byte[] data
     * @param beginIndex int beginIndex
     * @param crd crd
     * @param bytes bytes
     * @param valType valType
     * @param valmm valmm
     * @return String
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    private static String decodeValue(byte[] data, int beginIndex, RegisterReadData crd, ByteStream bytes, int valType, int valmm) throws UnsupportedEncodingException {
        // Type 8 and unknown types return an empty string. Types 11, 12, 13, 98 and 99 read the
        // full array from beginIndex; the other types use only the cut slice.
        String value = "";

        switch (valType) {
            case 1:
                value = parseUInt16Scaled(bytes, valmm);
                break;
            case 2:
                value = parseUInt32Scaled(bytes, valmm);
                break;
            case 3:
                value = parseInt16Scaled(bytes, valmm);
                break;
            case 4:
                value = parseInt32Scaled(bytes, valmm);
                break;
            case 5:
                value = parseUnsignedInt(bytes);
                break;
            case 6:
                value = parseScaledInt(bytes, valmm);
                break;
            case 7:
                value = parseString(bytes);
                break;
            case 8:
                break;
            case 9:
                value = HexConvertUtil.messageToDecimalString(bytes);
                break;
            case 10:
                value = parseValueList(bytes, valmm, value);
                break;
            case 11:
                value = parseMacAddress(data, beginIndex);
                break;
            case 12:
                value = parseChineseString(data, beginIndex, crd);
                break;
            case 13:
                value = parseIpAddress(data, beginIndex);
                break;
            case 98:
                value = parseScaledDouble(data, beginIndex, crd, valmm);
                break;
            case 99:
                value = parseAsciiString(data, beginIndex, crd);
                break;
            default:
                break;
        }

        return value;
    }

    // IP 数据解析
    private static String parseIpAddress(byte[] data, int beginIndex) {
        // Each of the four bytes is formatted on its own, with the same formatter arguments as
        // parseUInt16Scaled except the length, then joined with dots and no trailing dot.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            String str = DataCodec.formatValue(new ByteStream(Arrays.copyOfRange(data, beginIndex + i, beginIndex + i + 1)), 0, 1);

            if (i == 3) {
                sb.append(str);
            } else {
                sb.append(str).append(".");
            }
        }

        return sb.toString();
    }

    // MAC 数据解析
    private static String parseMacAddress(byte[] data, int beginIndex) {
        // Each of the six bytes is formatted as a decimal string, read back with radix 10, turned
        // into hex and padded to two digits. Example: a byte formatted as "10" gives "a", padded
        // to "0a"; the parts are joined with hyphens.
        int radixValue = 10;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            String str = Integer.toHexString(Integer.parseInt(DataCodec.formatValue(new ByteStream(Arrays.copyOfRange(data, beginIndex + i, beginIndex + i + 1)), 0, 1), radixValue));

            if (str.length() == 1) {
                str = "0" + str;
            }

            if (i == 5) {
                sb.append(str);
            } else {
                sb.append(str).append("-");
            }
        }

        return sb.toString().toLowerCase(Locale.US);
    }

    // 数据列表解析
    private static String parseValueList(ByteStream bytes, int valmm, String value) {
        // One entry is made per full four bytes, and a trailing partial group is ignored. With
        // fewer than four bytes the passed-in value ("" from decodeValue) comes back. Every entry,
        // the last included, ends with "|", e.g. "12|34|".
        int max = bytes.size();
        int length = 4;
        int begin = 1;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < max / length; i++) {
            String str = DataCodec.formatValue(bytes, begin, length);
            // A valmm above 1 gives a float quotient; otherwise the text is parsed as a long, so
            // non-integer text throws NumberFormatException, which the parse methods catch and
            // log.
            if (valmm > 1) {
                sb.append(Float.parseFloat(str) / valmm);
            } else {
                sb.append(Long.parseLong(str));
            }

            sb.append("|");
            value = sb.toString();
        }

        return value;
    }

    // 寄存器字节逐个转换后拼接
    private static String parseAsciiString(byte[] data, int beginIndex, RegisterReadData crd) {
        // Takes registerNumber × 2 bytes from beginIndex, renders them as space-separated
        // upper-case hex, passes each byte's pair to hexStringToBinary and joins the results.
        String snString = HexConvertUtil.bytesToSpacedHexUpper(Arrays.copyOfRange(data, beginIndex, beginIndex + crd.getRegisterNumber() * 2));

        String[] arrays = snString.split(" ");
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < arrays.length; i++) {
            sb.append(HexConvertUtil.hexStringToBinary(arrays[i]));
        }

        return sb.toString();
    }

    // Double 类型数据解析
    private static String parseScaledDouble(byte[] data, int beginIndex, RegisterReadData crd, int valmm) {
        String value;

        // Cuts the device's slice and drops its first two bytes, then formats what follows with
        // the same arguments as parseInt16Scaled.
        byte[] databytes = Arrays.copyOfRange(data, beginIndex, beginIndex + crd.getRegisterNumber() * 2);
        byte[] newbytes = Arrays.copyOfRange(databytes, 2, data.length);

        String str = DataCodec.formatValue(new ByteStream(newbytes), 1, 2);

        // Example: the text "-125" with valmm 10 gives "-12.5"; a valmm of 1 or less keeps the
        // integer.
        if (valmm > 1) {
            value = String.valueOf(Double.parseDouble(str) / valmm);
        } else {
            value = String.valueOf(Long.parseLong(str));
        }

        return value;
    }

    // 中文字符串数据解析
    private static String parseChineseString(byte[] data, int beginIndex, RegisterReadData crd) {
        String value = "";
        try {
            // In special format the nickname is always 10 registers (20 bytes), matching the
            // lengths table; otherwise the device's register count sets the width. Decode errors
            // are logged and give an empty string, and the text is trimmed in both cases.
            if (specialFormat) {
                value = HexConvertUtil.bytesToUtf8UntilNull(Arrays.copyOfRange(data, beginIndex, beginIndex + 10 * 2));
            } else {
                value = HexConvertUtil.bytesToUtf8UntilNull(Arrays.copyOfRange(data, beginIndex, beginIndex + crd.getRegisterNumber() * 2));
            }
        } catch (Exception e) {
            LogUtils.logInfo("MultiRegisterRead byte to chinese error" + e.getMessage());
        }

        return value.trim();
    }

    // String 数据解析
    private static String parseString(ByteStream bytes) throws UnsupportedEncodingException {
        // The UTF-8 decode only decides between an empty result and the formatter's type-3
        // rendering of the whole slice; an empty decode returns "" without calling the formatter.
        String value = HexConvertUtil.bytesToUtf8UntilNull(bytes.copyData());

        if (!value.equals("")) {
            value = DataCodec.formatValue(bytes, 3, bytes.size());
        }

        return value;
    }

    // scaledInt 数据解析
    private static String parseScaledInt(ByteStream bytes, int valmm) {
        // A valmm above 1 gives a float quotient, e.g. "250" with 10 gives "25.0". Otherwise
        // integer division by valmm is used: 1 keeps the value, 0 throws ArithmeticException,
        // which the caller's catch logs, and a negative valmm flips the sign.
        String value = DataCodec.formatValue(bytes, 2, 0);
        if (valmm > 1) {
            value = String.valueOf(Float.parseFloat(value) / valmm);
        } else {
            value = String.valueOf(Long.parseLong(value) / valmm);
        }

        return value;
    }

    // unSignedInt 数据解析
    private static String parseUnsignedInt(ByteStream bytes) {
        // Same conversion that decodeValue uses directly for type 9.
        return "" + HexConvertUtil.messageToDecimalString(bytes);
    }

    // Int32Scaled 数据解析
    private static String parseInt32Scaled(ByteStream bytes, int valmm) {
        // Signed 32-bit text from the formatter. The check asks whether "NA" ends with the value,
        // so "NA", "A" and "" pass through unparsed, and any other text must be numeric. Example:
        // "-1500" with valmm 100 gives "-15.0".
        String value = DataCodec.formatValue(bytes, 1, 4);
        if (!"NA".endsWith(value)) {
            if (valmm > 1) {
                value = String.valueOf(Float.parseFloat(value) / valmm);
            } else {
                value = String.valueOf(Long.parseLong(value));
            }
        }

        return value;
    }

    // Int16Scaled 数据解析
    private static String parseInt16Scaled(ByteStream bytes, int valmm) {
        // Signed 16-bit variant of the same rule, e.g. "-15" with valmm 10 gives "-1.5".
        String value = DataCodec.formatValue(bytes, 1, 2);
        if (!"NA".endsWith(value)) {
            if (valmm > 1) {
                value = String.valueOf(Float.parseFloat(value) / valmm);
            } else {
                value = String.valueOf(Long.parseLong(value));
            }
        }

        return value;
    }

    // UInt32Scaled 数据解析
    private static String parseUInt32Scaled(ByteStream bytes, int valmm) {
        // Example: "12345" with valmm 100 gives 123.45, which is handed to formatWithPrecision
        // together with 100; a valmm of 1 or less keeps the integer text.
        String value = DataCodec.formatValue(bytes, 0, 4);
        if (!"NA".endsWith(value)) {
            if (valmm > 1) {
                value = NumberFormatUtil.formatWithPrecision(Double.parseDouble(value) / valmm, valmm);
            } else {
                value = String.valueOf(Long.parseLong(value));
            }
        }

        return value;
    }

    // UInt16Scaled 数据解析
    private static String parseUInt16Scaled(ByteStream bytes, int valmm) {
        // Unsigned 16-bit text, e.g. "2305" with valmm 10 gives "230.5" through Double.toString.
        String value = DataCodec.formatValue(bytes, 0, 2);
        if (!"NA".endsWith(value)) {
            if (valmm > 1) {
                value = String.valueOf(Double.parseDouble(value) / valmm);
            } else {
                value = String.valueOf(Long.parseLong(value));
            }
        }

        return value;
    }
}
