/*
 * Reads a block of registers from the device and turns the reply into named, formatted values.
 * readRegisters clears the application-wide canSend flag, sends the frame from
 * buildReadRegisterCommand and polls the static ready flag; on a timeout it resends up to
 * RESEND_THRESHOLD times. handleResponse is called separately with each received chunk. It appends
 * the chunk to a static buffer, drops data that cannot belong to the expected reply, and hands
 * candidates to dispatchResponse. dispatchResponse either decodes the registers against the list
 * of RegisterReadData definitions or records an error reply. All exchange state is static, so
 * readRegisters resets it before each send.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.util.ActivityExitChecker;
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

public class RegisterReader extends ActivityExitChecker {
    /**
     * Function code 3 is used in requests and in normal replies. Error replies carry 3 +
     * ERROR_CODE_OFFSET, which is 0x83.
     */
    private static final int READ_OPERATION = 3;

    private static final int ERROR_CODE_OFFSET = 0x80;
    private static final int CRC_BYTE_LENGTH = 2;
    /**
     * Number of extra sends allowed after a timed-out send, so a readRegisters call sends at most
     * three times. Setting resendCount to this value turns resending off.
     */
    private static final int RESEND_THRESHOLD = 2;

    /**
     * 800 polls of 5 ms give about 4 seconds per send. The same bound caps the wait for canSend.
     */
    private static final int RETRY_MAX = 800;
    private static final int DELAY_MILLIS = 5;

    private static volatile boolean ready;
    private static byte[] responseData;
    private static volatile RegisterData result;
    private static Map<String, String> resultValues;
    private static List<RegisterReadData> registerDefs;

    private static int retryCount;

    /**
     * Register count of the current request; handleResponse expects the reply's byte-count field
     * to be twice this value. It is -1 until the first read.
     */
    private static int registerCount = -1;
    /**
     * The same count, used by parseRegisterResponse to require exactly expectedCount * 2 payload
     * bytes.
     */
    private static int expectedCount;

    // when set, the unit is not appended to the read values
    private static boolean skipSuffix;
    /**
     * Any caller can set this through setFinished, which stops the poll loop waiting on the
     * current send early.
     */
    private static boolean finished;

    /**
     * Extra sends made so far in the current readRegisters call; reset to 0 at the start of each
     * call.
     */
    private int resendCount = 0;
    /**
     * True once readRegisters has had to wait for canSend. While it is true, no resend is
     * scheduled.
     */
    private boolean notConnected = false;

    public static void setSkipSuffix(boolean isNoNeed) {
        RegisterReader.skipSuffix = isNoNeed;
    }

    public static int getRegisterCount() {
        return registerCount;
    }

    public static void setRegisterCount(int registerCount) {
        RegisterReader.registerCount = registerCount;
    }

    public static boolean isFinished() {
        return RegisterReader.finished;
    }

    public static void setFinished(boolean flag) {
        RegisterReader.finished = flag;
    }

    public static void setReady(boolean ready) {
        RegisterReader.ready = ready;
    }

    public static void setResponseData(byte[] responseData) {
        if (responseData != null) {
            RegisterReader.responseData = new byte[responseData.length];
            System.arraycopy(responseData, 0, RegisterReader.responseData, 0, responseData.length);
        } else {
            RegisterReader.responseData = null;
        }
    }

    public static void setResult(RegisterData result) {
        RegisterReader.result = result;
    }

    public static void setRetryCount(int retryCount) {
        RegisterReader.retryCount = retryCount;
    }

    public static void setRegisterDefs(List<RegisterReadData> registerDefs) {
        RegisterReader.registerDefs = registerDefs;
    }

    public static void setResultValues(Map<String, String> map) {
        RegisterReader.resultValues = map;
    }

    public static void setExpectedCount(int expectedCount) {
        RegisterReader.expectedCount = expectedCount;
    }

    /**
     * skipSuffix is static, so it is cleared right after the read so that later reads append units
     * again.
     */
    public RegisterData readRegistersSkipSuffix(Activity context,
            int address, int count,
            List<RegisterReadData> registerDefs1, boolean isNoNeed) {
        setSkipSuffix(isNoNeed);
        RegisterData registerData = readRegisters(context, address, count, registerDefs1);
        setSkipSuffix(false);
        return registerData;
    }

    public RegisterData readRegisters(Activity context,
            final int address, final int count,
            final List<RegisterReadData> registerDefs1) {
        // A destroyed or non-current activity gets an immediate failure, without sending and
        // without touching canSend.
        if (isActivityDestroyed(context) || isNotCurrentActivity(context)) {
            setResult(new RegisterData());
            RegisterReader.result.setSuccess(false);
            RegisterReader.result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
            return RegisterReader.result;
        }
        final MyApplication myApp = ((MyApplication) context.getApplication());
        setRegisterCount(count);
        resendCount = 0;
        notConnected = false;

        if (checkServiceExited()) {
            setResult(new RegisterData());
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
            return result;
        }
        boolean hasSent = true;
        // The loop also stops as soon as InverterConfig.isLoading() turns false, which leads to
        // the failure result at the end.
        while (hasSent && InverterConfig.isLoading()) {
            if (MyApplication.canSend()) {
                // The device code is 2 while this read waits and is set back to -1 on every exit
                // after this point.
                MyApplication.setDeviceCode(2);
                // All shared reply state is reset before sending, so leftover chunks are discarded
                // and parsing uses this request's definitions and count.
                setReady(false);
                setResult(new RegisterData());
                setResultValues(new HashMap<String, String>());
                setRegisterDefs(registerDefs1);
                setExpectedCount(count);
                setRetryCount(0);
                setFinished(false);
                notConnected = false;
                MyApplication.setCanSend(false);
                myApp.setIpAddress("companyreadRigester");
                setResponseData(null);
                byte[] bytesSend = buildReadRegisterCommand(address, count);
                BluetoothSender.getInstance().sendBytes(bytesSend);
                for (int i = 0; i < RETRY_MAX && InverterConfig.isLoading(); i++) {
                    // A decoded reply and a CRC-valid error reply both set ready. Either one is
                    // returned here, with resending turned off and canSend set free.
                    if (ready && result != null) {
                        MyApplication.setDeviceCode(-1);
                        MyApplication.setCanSend(true);
                        resendCount = RESEND_THRESHOLD;
                        return result;
                    }
                    // finished only cuts the wait short; the resend check below can still send
                    // again.
                    if (RegisterReader.isFinished()) {
                        break;
                    }
                    try {
                        Thread.sleep(DELAY_MILLIS);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("[read register thread sleep fail:]" + e.getMessage());
                        // Restores the interrupt flag and turns off resending, so the method
                        // leaves with the failure result.
                        Thread.currentThread().interrupt();
                        resendCount = RESEND_THRESHOLD;
                        break;
                    }
                }
                hasSent = false;
            } else {
                // canSend is cleared: waits 5 ms and counts the try, giving up after RETRY_MAX
                // tries.
                notConnected = true;
                try {
                    Thread.sleep(DELAY_MILLIS);
                    setRetryCount(retryCount + 1);
                    if (retryCount >= RETRY_MAX) {
                        hasSent = false;
                    }
                } catch (InterruptedException e) {
                    LogUtils.logNotice("[read register thread sleep fail:]" + e.getMessage());
                    Thread.currentThread().interrupt();
                    hasSent = false;
                }
            }
            // Resends only while loading continues, the last pass actually sent, and fewer than
            // RESEND_THRESHOLD resends have been made. With the threshold at 2, a silent device
            // gets three sends of about 4 s each, separated by 200 ms pauses. canSend is set free
            // first so the next pass can take it.
            if (InverterConfig.isLoading() && !notConnected && resendCount < RESEND_THRESHOLD) {
                resendCount++;
                setFinished(false);
                setReady(false);
                notConnected = false;
                setRetryCount(0);
                MyApplication.setCanSend(true);
                LogUtils.logInfo("CompanyReadsInverterService resend data --> reSendCount:" + resendCount);
                // send the command again
                hasSent = true;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("resend sleep exception:" + e.getMessage());
                }
            }
        }
        LogUtils.logInfo("read data :" + ErrorCodeMessages.getErrorMessage(0));
        // Reached after the last timed-out send, on interruption, when canSend never came free, or
        // when loading stopped.
        setResult(new RegisterData());
        result.setSuccess(false);
        result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
        MyApplication.setDeviceCode(-1);
        MyApplication.setCanSend(true);
        return result;

    }

    /**
     * <br>
     * REGISTER READ COMMAND
     */
    public static byte[] buildReadRegisterCommand(int address, int data) {
        // Frame: the FrameBuilder header, function code 3, the start address and register count as
        // big-endian 16-bit values, then the CRC-16 of all preceding bytes, little-endian. For
        // address 0x1000 and 4 registers, the bytes after the header are 03 10 00 00 04 and then
        // the CRC. An encoding failure returns an empty array.
        ByteStream byteStream = new ByteStream();
        byteStream = FrameBuilder.applyHeader(byteStream);
        byteStream.writeByte((byte) READ_OPERATION);
        byteStream.writeShortBE((short) address);
        byteStream.writeShortBE((short) data);
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0,
                    byteStream.copyData().length - 1));
            return byteStream.copyData();
        } catch (Exception e) {
            LogUtils.logNotice("[Joint read register command fail:]" + e.getMessage());
            return new byte[0];
        }
    }

    public static void handleResponse(byte[] dataResponsed) {
        // A null chunk only records a message on the current result and leaves the buffer as it
        // is.
        if (dataResponsed != null) {
            setResponseData(ByteArrays.concat(responseData, dataResponsed));
            // A buffer whose first byte is not the frame head is dropped whole, so a stray chunk
            // cannot pollute the next frame.
            if (responseData != null
                    && responseData.length >= 1 && responseData[0] != FrameHead.getHead()) {
                LogUtils.logInfo("readInverterService getDeviceData head error tempData :"
                        + HexConvertUtil.bytesToDecimalString(responseData));
                responseData = null;
            }
            // Once three bytes have arrived, the buffer is kept only if it is an error reply
            // (0x83) or a read reply whose byte count is twice the requested register count. For
            // example, a 10-register read needs byte 2 to be 20.
            if (responseData != null && responseData.length >= 3
                    && responseData[1] != (byte) (ERROR_CODE_OFFSET + READ_OPERATION)
                    && (responseData[1] != READ_OPERATION
                    || (responseData[2] & 0xff) != (byte) getRegisterCount() * 2)) {
                LogUtils.logInfo((int) responseData[2] + "<-->" + (byte) getRegisterCount() * 2
                        + " readInverterService getDeviceData discard tempData :"
                        + HexConvertUtil.bytesToDecimalString(responseData));
                responseData = null;
            }
            // Five bytes is the smallest frame (head, code, one byte, CRC). A frame still arriving
            // fails the length or CRC check downstream and stays buffered.
            if (responseData != null && responseData.length >= 5) {
                dispatchResponse();
            }
        } else {
            result.setErrMsg("get data fail");
        }
    }

    private static void dispatchResponse() {
        if (responseData[1] == READ_OPERATION) {
            parseRegisterResponse();
        } else if (responseData[1] == (byte) (ERROR_CODE_OFFSET + READ_OPERATION)) {
            handleErrorResponse();
        }
    }

    /**
     * A CRC-valid error reply ends the read as a failure with message code 3; with a bad CRC the
     * buffer is kept so more bytes can arrive. An exception code of 0x80 while
     * MyApplication.isConnectFlag() is false also sends the exit broadcast.
     */
    private static void handleErrorResponse() {
        ByteStream stream = new ByteStream();
        stream.appendArray(responseData);
        int crc = stream.readShortFromEnd();
        ByteStream stream1 = new ByteStream();
        stream1.appendBytes(responseData, responseData.length - CRC_BYTE_LENGTH);
        try {
            int checkCrc = DataCodec.crc16(stream1.copyData(),
                    0, stream1.copyData().length - 1);
            if (checkCrc == crc) {
                result.setSuccess(false);
                result.setErrMsg(ErrorCodeMessages.getErrorMessage(3));
                ready = true;
                if (responseData[2] == (byte) 0x80) {
                    if (!MyApplication.isConnectFlag()) {
                        LogUtils.logInfo(" lack of competence to login again");
                        MyApplication.sendExitBroadcast();
                    }
                }
            } else {
                LogUtils.logNotice("CRC code failed!");
            }
        } catch (Exception e) {
            LogUtils.logNotice(e.getMessage());
        }
    }

    private static void parseRegisterResponse() {
        String tempValue = "";
        // Byte 2 is the payload length. A full frame is 3 leading bytes, the payload and 2 CRC
        // bytes, so a 20-byte payload needs 25 bytes before decoding starts.
        int data_length = responseData[2] & 0xff;
        if (responseData.length - 3 == data_length + 2) {
            ByteStream stream1 = new ByteStream();
            stream1.appendArray(responseData);
            int crc = stream1.readShortFromEnd();
            ByteStream stream = new ByteStream();
            stream.appendBytes(responseData, responseData.length - CRC_BYTE_LENGTH);
            try {
                int checkCrc = DataCodec.crc16(stream.copyData(),
                        0, stream.copyData().length - 1);
                if (checkCrc == crc) {
                    // The payload is bytes 3 up to 3 + data_length. Its hex copy is stored even
                    // when the length test below fails.
                    byte[] companyRegisterData = Arrays.copyOfRange(responseData, 3, 3 + data_length);
                    result.setOriginalData(HexConvertUtil.bytesToHexString(companyRegisterData));
                    // Decodes only when the payload covers exactly the requested registers.
                    // Otherwise ready stays false, and readRegisters waits and then resends.
                    if (companyRegisterData.length == expectedCount * 2) {
                        result.setByteData(companyRegisterData);
                        int dataOffset = 0;
                        // Definitions are taken in order, each using getRegisterNumber() registers
                        // of 2 bytes from dataOffset. For example, definitions of 2, 1 and 4
                        // registers start at byte offsets 0, 4 and 6.
                        for (int i = 0; i < registerDefs.size(); i++) {
                            RegisterReadData registerReadData = registerDefs.get(i);
                            int registerNumber = registerReadData.getRegisterNumber();
                            byte[] currentData = Arrays.copyOfRange(companyRegisterData, dataOffset, dataOffset + 2 * registerNumber);
                            ByteStream registerData = new ByteStream(currentData);
                            int valueType = registerReadData.getValtype();
                            int valueMm = registerReadData.getValmm();
                            // Types 11, 12, 13, 98 and 99 read from the whole payload starting at
                            // dataOffset; every other type reads from the item's own slice.
                            switch (valueType) {
                                case 1: {
                                    tempValue = parseIntValue(registerData, valueMm);
                                    break;
                                }
                                case 2: {
                                    tempValue = parseDoubleValue(registerData, valueMm);
                                    break;
                                }
                                case 3: {
                                    tempValue = parseShortValue(registerData, valueMm);
                                    break;
                                }
                                case 4: {
                                    tempValue = parseFloatValue(registerData, valueMm);
                                    break;
                                }
                                case 5: {
                                    tempValue = parseBytesAsString(registerData);
                                    break;
                                }
                                case 6: {
                                    tempValue = parseScaledLong(registerData, valueMm);
                                    break;
                                }
                                case 7: { // raw text
                                    tempValue = parseRawText(registerData);
                                    break;
                                }
                                case 9: {
                                    tempValue = HexConvertUtil.messageToDecimalString(registerData);
                                    break;
                                }
                                case 10: {
                                    tempValue = parseMultiValue(registerData, valueMm, "");
                                    break;
                                }
                                case 11: { // mac address
                                    tempValue = parseMacAddress(companyRegisterData, dataOffset);
                                    break;
                                }
                                case 12: { // UTF8 string
                                    tempValue = parseChineseText(companyRegisterData, dataOffset, registerReadData);
                                    break;
                                }
                                case 13: { // IP address
                                    tempValue = parseIpAddress(companyRegisterData, dataOffset);
                                    break;
                                }
                                case 14: {
                                    tempValue = parseWideValue(registerData, valueMm);
                                    break;
                                }
                                case 98: {
                                    tempValue = parseShortWithOffset(companyRegisterData, dataOffset, registerReadData, valueMm);
                                    break;
                                }
                                case 99: {
                                    tempValue = parseHexText(companyRegisterData, dataOffset, registerReadData);
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Extra numeric formatting with valueMm is applied to scaled values of
                            // types below 10 and to every type 14 value.
                            if ((valueMm > 1 && valueType < 10) || (14 == valueType)) {
                                tempValue = NumberFormatUtil.formatIfNumeric(tempValue, valueMm);
                            }
                            // Values are stored under the definition's register name, so a
                            // duplicate name overwrites the earlier entry. The unit is appended
                            // unless skipSuffix is set or the unit is empty.
                            if (skipSuffix) {
                                resultValues.put(registerDefs.get(i).getRegisterName(), tempValue);
                            } else {
                                if (TextUtils.isEmpty(registerReadData.getUnit())) {
                                    resultValues.put(registerDefs.get(i).getRegisterName(), tempValue);
                                } else {
                                    resultValues.put(registerDefs.get(i).getRegisterName(), tempValue
                                            + registerReadData.getUnit());
                                }
                            }
                            dataOffset += 2 * registerReadData.getRegisterNumber();
                        }
                        // Success is set only after a complete pass over all definitions. An
                        // exception from any parser is caught below and leaves ready false.
                        result.setCompoundReadsData(resultValues);
                        result.setSuccess(true);
                        ready = true;
                    } else {
                        LogUtils.logInfo("compang read register return error");
                    }
                } else {
                    LogUtils.logNotice("CRC fail!register data wrong ");
                }
            } catch (NumberFormatException e) {
                LogUtils.logNotice("Read register fail:" + e.getMessage());
            } catch (Exception e) {
                LogUtils.logNotice("Read register fail:" + e.getMessage());
            }
        } else {
            LogUtils.logNotice("command length exception");
        }
    }

    /**
     * Reads eight bytes as one value. "NA", "A" and "" pass through unchanged, because
     * "NA".endsWith(value) is true for each of them. Otherwise a valueMm above 1 divides as a
     * double (12345 with valueMm 100 gives "123.45"), and any other value must parse as a long.
     */
    private static String parseWideValue(ByteStream registerData, int valueMm) {
        String tempValue;
        tempValue = DataCodec.formatValue(registerData, 1, 8);
        LogUtils.logInfo("case14CRS:" + tempValue);
        if (!"NA".endsWith(tempValue)) {
            if (valueMm > 1) {
                tempValue = "" + (Double.parseDouble(tempValue) / valueMm);
            } else {
                tempValue = "" + (Long.parseLong(tempValue));
            }
        }
        return tempValue;
    }

    /**
     * Takes four consecutive payload bytes, formats each as a single-byte value, and joins them
     * with three dots.
     */
    private static String parseIpAddress(byte[] companyRegisterData, int dataOffset) {
        StringBuffer mac = new StringBuffer();
        String oneIpPart;
        for (int j = 0; j < 4; ++j) {
            int localOffset = dataOffset + j;
            byte[] oneIpPartData = Arrays.copyOfRange(companyRegisterData, localOffset, localOffset + 1);
            oneIpPart = DataCodec.formatValue(new ByteStream(oneIpPartData), 0, 1);
            if (j == 3) {
                mac.append(oneIpPart);
            } else {
                mac.append(oneIpPart).append(".");
            }
        }
        return mac.toString();
    }

    /**
     * Takes six bytes. Each byte's decimal text is parsed, rewritten as hex, zero-padded to two
     * digits (decimal 10 becomes "0a") and joined with '-'. Lowercasing with Locale.US keeps the
     * result independent of the device locale.
     */
    private static String parseMacAddress(byte[] companyRegisterData, int dataOffset) {
        StringBuffer mac = new StringBuffer();

        String decMacPart;
        for (int j = 0; j < 6; ++j) {
            int localOffset = dataOffset + j;
            decMacPart = DataCodec.formatValue(new ByteStream(Arrays.copyOfRange(companyRegisterData,
                    localOffset, localOffset + 1)), 0, 1);
            String oneMacPart = Integer.toHexString(Integer.parseInt(decMacPart));

            if (oneMacPart.length() == 1) {
                oneMacPart = "0" + oneMacPart;
            }
            if (j == 5) {
                mac.append(oneMacPart);
            } else {
                mac.append(oneMacPart).append("-");
            }
        }
        return mac.toString().toLowerCase(Locale.US);
    }

    /**
     * Reads one 4-byte value for each full 4 bytes of the slice and follows each with '|', so 8
     * bytes give "x|y|". A slice under 4 bytes returns the tempValue argument, which the caller
     * passes as "". A valueMm above 1 uses float division; otherwise the value must parse as a
     * long.
     */
    private static String parseMultiValue(ByteStream registerData, int valueMm, String tempValue) {
        int data_length;
        data_length = registerData.size();
        StringBuffer power_storage = new StringBuffer();
        for (int j = 0; j < data_length / 4; j++) {
            String value = DataCodec.formatValue(registerData, 1, 4);
            if (valueMm > 1) {
                value = "" + (Float.parseFloat(value) / valueMm);
            } else {
                value = "" + (Long.parseLong(value));
            }
            // 分隔符
            power_storage.append(value).append("|");
            tempValue = power_storage.toString();
        }
        return tempValue;
    }

    /**
     * Renders the item's slice as space-separated uppercase hex, converts each byte token with
     * HexConvertUtil.hexStringToBinary, and concatenates the results with no separator.
     */
    private static String parseHexText(byte[] companyRegisterData, int dataOffset,
            RegisterReadData registerReadData) {
        byte[] oneDataPart = Arrays.copyOfRange(companyRegisterData,
                dataOffset, dataOffset + registerReadData.getRegisterNumber() * 2);
        String hex = HexConvertUtil.bytesToSpacedHexUpper(oneDataPart);
        String[] resultData = hex.split(" ");
        StringBuffer result = new StringBuffer();
        for (int j = 0; j < resultData.length; j++) {
            result.append(HexConvertUtil.hexStringToBinary(resultData[j]));
        }
        return result.toString();
    }

    /**
     * Takes the item's slice, drops its first two bytes and decodes the next two.
     * Arrays.copyOfRange zero-fills any part of the range past the source end. Scaling works as in
     * the other numeric parsers.
     */
    private static String parseShortWithOffset(byte[] companyRegisterData, int dataOffset,
            RegisterReadData registerReadData, int valueMm) {
        String tempValue;

        byte[] oneDataPart = Arrays.copyOfRange(companyRegisterData,
                dataOffset, dataOffset + registerReadData.getRegisterNumber() * 2);
        oneDataPart = Arrays.copyOfRange(oneDataPart, 2, companyRegisterData.length);
        String decValue = DataCodec.formatValue(new ByteStream(oneDataPart), 1, 2);

        if (valueMm > 1) {
            tempValue = "" + (Double.parseDouble(decValue) / valueMm);
        } else {
            tempValue = "" + (Long.parseLong(decValue));
        }
        return tempValue;
    }

    /**
     * Decodes UTF-8 text from the item's slice, cut at a null byte by bytesToUtf8UntilNull. Any
     * decoding error yields an empty string, and the result then goes through
     * InverterConfig.trimToEmpty.
     */
    private static String parseChineseText(byte[] companyRegisterData, int dataOffset,
            RegisterReadData registerReadData) {
        String tempValue;
        try {
            byte[] oneDataPart = Arrays.copyOfRange(companyRegisterData,
                    dataOffset, dataOffset + registerReadData.getRegisterNumber() * 2);
            tempValue = HexConvertUtil.bytesToUtf8UntilNull(oneDataPart);
        } catch (Exception e) {
            LogUtils.logInfo("byte to chinese error" + e.getMessage());
            tempValue = "";
        }
        return InverterConfig.trimToEmpty(tempValue);
    }

    /**
     * The text up to the first null byte decides the path: empty text returns "", otherwise the
     * whole slice is formatted again by DataCodec.formatValue with first argument 3. An
     * UnsupportedEncodingException reaches the catch in parseRegisterResponse.
     */
    private static String parseRawText(ByteStream registerData) throws UnsupportedEncodingException {
        String tempValue;
        String original = HexConvertUtil.bytesToUtf8UntilNull(registerData.copyData());
        if (!original.equals("")) {
            tempValue = DataCodec.formatValue(registerData, 3, registerData.size());
        } else {
            tempValue = original;
        }
        LogUtils.logInfo("read register data: " + tempValue);
        return tempValue;
    }

    /**
     * When valueMm is 1 or less this uses integer division by valueMm, so 1 leaves the value
     * unchanged and 0 throws ArithmeticException, which parseRegisterResponse catches. There is no
     * "NA" check here, so non-numeric text throws NumberFormatException and ends up in the same
     * catch.
     */
    private static String parseScaledLong(ByteStream registerData, int valueMm) {
        String tempValue;
        tempValue = DataCodec.formatValue(registerData, 2, 0);
        if (valueMm > 1) {
            tempValue = "" + (Float.parseFloat(tempValue) / valueMm);
        } else {
            tempValue = "" + ((Long.parseLong(tempValue)) / valueMm);
        }
        return tempValue;
    }

    /**
     * Produces the same text as type 9: HexConvertUtil.messageToDecimalString of the slice.
     */
    private static String parseBytesAsString(ByteStream registerData) {
        return "" + HexConvertUtil.messageToDecimalString(registerData);
    }

    /**
     * Reads four bytes with formatValue first argument 1 and scales with float division, so 2500
     * with valueMm 10 gives "250.0".
     */
    private static String parseFloatValue(ByteStream registerData, int valueMm) {
        String tempValue;
        tempValue = DataCodec.formatValue(registerData, 1, 4);
        LogUtils.logInfo("case4CRS:" + tempValue);
        if (!"NA".endsWith(tempValue)) {
            if (valueMm > 1) {
                tempValue = "" + (Float.parseFloat(tempValue) / valueMm);
            } else {
                tempValue = "" + (Long.parseLong(tempValue));
            }
        }
        return tempValue;
    }

    /**
     * Reads two bytes with first argument 1. "NA", "A" and "" are kept; other values are scaled as
     * a float or must parse as a long.
     */
    private static String parseShortValue(ByteStream registerData, int valueMm) {
        String tempValue;
        tempValue = DataCodec.formatValue(registerData, 1, 2);
        if (!"NA".endsWith(tempValue)) {
            if (valueMm > 1) {
                tempValue = "" + (Float.parseFloat(tempValue) / valueMm);
            } else {
                tempValue = "" + (Long.parseLong(tempValue));
            }
        }
        return tempValue;
    }

    /**
     * Reads four bytes with first argument 0 and scales in double precision.
     */
    private static String parseDoubleValue(ByteStream registerData, int valueMm) {
        String tempValue;
        tempValue = DataCodec.formatValue(registerData, 0, 4);
        LogUtils.logInfo("case2CRS:" + tempValue);
        if (!"NA".endsWith(tempValue)) {
            if (valueMm > 1) {
                tempValue = "" + (Double.parseDouble(tempValue) / valueMm);
            } else {
                tempValue = "" + (Long.parseLong(tempValue));
            }
        }
        return tempValue;
    }

    /**
     * Reads two bytes with first argument 0 and scales in double precision, so 235 with valueMm 10
     * gives "23.5".
     */
    private static String parseIntValue(ByteStream registerData, int valueMm) {
        String tempValue;
        tempValue = DataCodec.formatValue(registerData, 0, 2);
        if (!"NA".endsWith(tempValue)) {
            if (valueMm > 1) {
                tempValue = "" + (Double.parseDouble(tempValue) / valueMm);
            } else {
                tempValue = "" + (Long.parseLong(tempValue));
            }
        }
        return tempValue;
    }
}
