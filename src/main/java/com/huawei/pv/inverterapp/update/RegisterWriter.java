/*
 * Runs a register write as a blocking request and answer over Bluetooth. The caller thread builds
 * a frame with RegisterFrameBuilder, sends it through BluetoothSender, then polls in 5 ms steps
 * until handleResponse, given each received chunk, flags an answer or the wait runs out. Both
 * sides share static state: the address, value, register count, scale and type recorded before
 * each send, the gathered response bytes, the result object and the responseReceived flag.
 * MyApplication.canSend acts as a gate for one outstanding write; it is cleared before a send and
 * reopened on an answer, a resend or a final failure. A write that gets no answer can be resent up
 * to twice and is then reported as failed with error message 15.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.ErrorCodeText;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.Arrays;

/**
 * Writes register values over Bluetooth and evaluates the write responses.
 */
public class RegisterWriter
{
    /**
     * Response bytes gathered across handleResponse calls until they form a whole frame. The
     * buffer is cleared before each send and whenever the head or function byte is wrong.
     */
    private static byte[] responseBytes = null;

    /**
     * Result of the current write. It is replaced by a fresh object before each send and filled by
     * the response handlers; it is volatile because the waiting sender reads it while
     * handleResponse writes it.
     */
    private static volatile RegisterData result = null;

    /**
     * Scaled value as sent, in text form: a float string for type 15 in writeValue, otherwise a
     * whole number. handleReadBackResponse compares the echo against it, and applyResult divides
     * it back by the scale.
     */
    private static String writeValue = null;

    /**
     * Decimal text of the start address, compared with the echoed address. The value "49999" also
     * relaxes the head check and enables the exit broadcast on code -128.
     */
    private static String registerAddr = null;

    /**
     * Holds the register count of the current write; a response whose value field equals this
     * count is also accepted as a match.
     */
    private static String hexValue = null;

    private static String scale = null;

    /**
     * Type of the current write in text form; "15" makes applyResult parse writeValue as a float.
     */
    private static String dataType = null;

    /**
     * When set, exception codes are looked up in ErrorCodeText before any other rule in
     * handleWriteResponse.
     */
    private static boolean errorTableMode = false;

    /**
     * Set to true only by a response handler after a CRC-valid answer, and reset by the sender;
     * the wait loops poll it every 5 ms.
     */
    private static volatile boolean responseReceived = false;

    // 等待反馈的次数
    private int waitCount = 0;

    // 重发次数
    private int resendCount = 0;

    /**
     * True while the loop waits for canSend instead of sending. The retry methods never resend in
     * that state, so a blocked gate ends only when the gate opens or the poll limit passes.
     */
    private boolean responseTimeout = false;

    public static void setErrorTableMode(boolean flag) {
        RegisterWriter.errorTableMode = flag;
    }

    public static void setResponseReceived(boolean received) {
        RegisterWriter.responseReceived = received;
    }

    /**
     * Keeps its own copy, so later changes to the caller's array do not alter the buffer.
     */
    public static void setResponseBytes(byte[] bytes) {
        if (bytes != null) {
            responseBytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, responseBytes, 0, bytes.length);
        }
        else {
            responseBytes = null;
        }
    }

    public static void setResult(RegisterData result) {
        RegisterWriter.result = result;
    }

    public static void setWriteValue(String writeValue) {
        RegisterWriter.writeValue = writeValue;
    }

    public static void setRegisterAddr(String registerAddr) {
        RegisterWriter.registerAddr = registerAddr;
    }

    public static void setHexValue(String hexValue) {
        RegisterWriter.hexValue = hexValue;
    }

    public static void setScale(String scale) {
        RegisterWriter.scale = scale;
    }

    public static void setDataType(String type) {
        RegisterWriter.dataType = type;
    }

    /**
     * Writes the value of the register described by the bean.
     *
     * @param activity activity
     * @param bean register definition
     * @param registerValue value to write
     * @return write result, or null when the bean is null
     */
    public RegisterData writeBeanValue(Activity activity, AttrDefine bean, String registerValue) {
        if (bean == null) {
            return null;
        }
        // Uses the bean's address length as register count and its modLength as scale, and always
        // sends as type 1, never as a heartbeat.
        return writeValue(activity, bean.getRegisterAddress(), bean.getAddressLength(), registerValue, bean.getModLength(), false,
            1);
    }

    /**
     * Writes one value to the registers starting at beginAddr.
     *
     * @param activity activity
     * @param beginAddr beginAddr
     * @param registerNum registerNum
     * @param registerValue registerValue
     * @param scale scale
     * @param isHeartBeat isHeartBeat
     * @param type type
     * @return RegisterData
     */
    public RegisterData writeValue(Activity activity, int beginAddr, int registerNum, String registerValue, int scale,
        boolean isHeartBeat, int type) {
        MyApplication myApplication;
        Double tmpRegisterValueDouble = 1d;
        if (registerValue == null) {
            LogUtils.logInfo("registerValue == null ");
            return null;
        }
        try {
            // The value is scaled once here for the single-register frame and the stored
            // writeValue; a multi-register frame rescales the raw text itself.
            tmpRegisterValueDouble = AttrRangeService.roundTo(Double.parseDouble(registerValue) * scale, 3);
        }
        catch (NumberFormatException e) {
            LogUtils.logInfo("WriteInverterService sentFrame NumberFormatException:" + e.getMessage());
        }
        myApplication = MyApplication.getInstance();
        // when isExit ,not send data
        if (BlutoothService.isExiting()) {
            setResult(new RegisterData());
            LogUtils.logInfo("WriteInverterService 1 isExit");
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
            MyApplication.setCanSend(true);
            MyApplication.sendExitBroadcast();
            return result;
        }
        sendWithRetry(beginAddr, registerNum, registerValue, scale, isHeartBeat, type, tmpRegisterValueDouble,
            myApplication);
        // An answer that arrived, whether accepted or rejected, is returned as the handlers filled
        // it; otherwise the result is replaced by a generic failure.
        if (responseReceived && result != null) {
            MyApplication.setCanSend(true);
            return result;
        }
        markWriteFailed();
        return result;
    }

    private void sendWithRetry(int beginAddr, int registerNum, String registerValue, int scale, boolean isHeartBeat,
        int type, Double tmpRegisterValueDouble, MyApplication myApplication) {
        resendCount = 0;
        waitCount = 0;
        responseTimeout = false;
        responseReceived = false;
        boolean flg;
        // Each pass either sends once, when the gate is open, or waits 5 ms for it. Example with
        // no answer while loading: send, about 5 s of polling, resend with resendCount 1, resend
        // again with 2, then the loop ends and writeValue reports failure.
        for (boolean sending = true; sending; sending = retryWithLongDelay(flg)) {
            if (MyApplication.canSend()) {
                resetState(isHeartBeat, myApplication);
                waitCount = 0;
                responseTimeout = false;
                setScale(scale + "");
                // Type 15 keeps the fraction in the stored value so applyResult can parse it as a
                // float; other types store the truncated whole number.
                if (type == 15) {
                    setWriteValue(tmpRegisterValueDouble.floatValue() + "");
                }
                else {
                    setWriteValue(tmpRegisterValueDouble.longValue() + "");
                }
                setRegisterAddr(String.valueOf(beginAddr));
                setHexValue(String.valueOf(registerNum));
                setDataType(String.valueOf(type));
                // Closing the gate before sending holds back other writers. waitForRegisterAck
                // reopens it on an answer, retryWithLongDelay before a resend, and markWriteFailed
                // on failure.
                MyApplication.setCanSend(false);
                sendFrame(beginAddr, registerNum, registerValue, scale, type, tmpRegisterValueDouble);
                flg = false;
            }
            else {
                responseTimeout = true;
                flg = pollResponse(sending);
            }
        }
    }

    /**
     * Writes several values, joined with ':', to the registers starting at beginAddr.
     *
     * @param activity activity, not used
     * @param beginAddr beginAddr
     * @param registerNum registerNum
     * @param valueStr valueStr
     * @param scale scale
     * @param num index of the value used for a single register
     * @param type type
     * @return registerData
     */
    public RegisterData writeValues(Activity activity, int beginAddr, int registerNum, String[] valueStr, int scale,
        int num, int type) {
        MyApplication myApplication;
        Double tmpRegisterValueDouble = 1d;
        // Only types below 5 parse and scale valueStr[num]. That number feeds the single-register
        // frame and the stored writeValue, while a multi-register frame gets all values joined.
        if (type < 5) {
            try {
                tmpRegisterValueDouble = AttrRangeService.roundTo(Double.parseDouble(valueStr[num]) * scale, 3);
            }
            catch (NumberFormatException e) {
                LogUtils.logInfo("WriteInverterService sentFrame NumberFormatException:" + e.getMessage());
            }
        }

        myApplication = MyApplication.getInstance();

        // when isExit ,not send data
        if (BlutoothService.isExiting()) {
            LogUtils.logInfo("WriteInverterService 2 isExit");
            setResult(new RegisterData());
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
            MyApplication.setCanSend(true);
            MyApplication.sendExitBroadcast();
            return result;
        }

        sendValuesWithRetry(beginAddr, registerNum, valueStr, scale, type, tmpRegisterValueDouble, myApplication);
        if (responseReceived && result != null) {
            MyApplication.setCanSend(true);
            return result;
        }
        markWriteFailed();
        return result;
    }

    private void sendValuesWithRetry(int beginAddr, int registerNum, String[] valueStr, int scale, int type,
        Double tmpRegisterValueDouble, MyApplication myApplication) {
        resendCount = 0;
        waitCount = 0;
        responseTimeout = false;
        responseReceived = false;
        boolean flg;
        // Same loop as sendWithRetry, but a resend does not depend on InverterConfig.isLoading and
        // waits 200 ms instead of 500 ms; the stored value is always the truncated whole number,
        // whatever the type.
        for (boolean sending = true; sending; sending = retryWithShortDelay(flg)) {
            if (MyApplication.canSend()) {
                setResponseReceived(false);
                setResponseBytes(null);
                waitCount = 0;
                setResult(new RegisterData());
                setScale(scale + "");
                setWriteValue(tmpRegisterValueDouble.longValue() + "");
                setRegisterAddr(String.valueOf(beginAddr));
                setHexValue(String.valueOf(registerNum));
                setDataType(String.valueOf(type));

                responseTimeout = false;
                MyApplication.setCanSend(false);
                myApplication.setIpAddress("writeRigester");
                sendFrame(beginAddr, registerNum, valueStr, scale, type, tmpRegisterValueDouble);
                flg = false;
            }
            else {
                responseTimeout = true;
                flg = pollResponse(sending);
            }
        }
    }

    // number of 5 ms polls to wait for the answer to a write
    private int responseTimeoutFor(int beginAddr) {
        // 500 polls are about 2.5 s of sleep, 1000 about 5 s and 2000 about 10 s. The three
        // addresses here get the shorter wait only when isConnectFlag is true.
        if (40203 == beginAddr || 40200 == beginAddr || 40201 == beginAddr) {
            return MyApplication.isConnectFlag() ? 500 : 1000;
        }
        else if (40987 == beginAddr) {
            return 2000;
        }
        else {
            return 1000;
        }
    }

    private void resetState(boolean isHeartBeat, MyApplication myApplication) {
        // Clears the previous bytes, flag and result before a send, so data from an earlier
        // exchange does not mix with this one. The tag passed to setIpAddress differs for
        // heartbeat writes.
        setResponseReceived(false);
        setResponseBytes(null);
        setResult(new RegisterData());
        if (isHeartBeat) { // heart beat
            myApplication.setIpAddress("heartbeatRigester");
        }
        else {
            myApplication.setIpAddress("writeRigester");
        }
    }

    private StringBuffer joinWithColon(String[] valueStr) {
        // Joins the values with ':' and no trailing separator, so {"1","2","3"} gives "1:2:3"; an
        // empty array gives an empty buffer.
        StringBuffer tmpStr = new StringBuffer();
        for (int idx = 0; idx < valueStr.length; idx++) {
            if (idx == valueStr.length - 1) {
                tmpStr.append(valueStr[idx]);
            }
            else {
                tmpStr.append(valueStr[idx]);
                tmpStr.append(":");
            }
        }
        return tmpStr;
    }

    private void markWriteFailed() {
        // Replaces whatever result exists with a failure carrying message 15, and reopens the gate
        // so the next write can send.
        LogUtils.logInfo("set data :" + ErrorCodeMessages.getErrorMessage(0));
        setResult(new RegisterData());
        if (result != null) {
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
        }
        MyApplication.setCanSend(true);
    }

    private boolean retryWithLongDelay(boolean flg) {
        // A resend happens only after a real send that got no answer (responseTimeout false and
        // resendCount below 2), and only while InverterConfig.isLoading is true. An answer sets
        // resendCount to 2, which stops resends; otherwise the caller's flag passes through
        // unchanged.
        boolean flag = !responseTimeout && resendCount < 2 && InverterConfig.isLoading();
        if (flag) {
            resendCount++;
            setResponseReceived(false);
            responseTimeout = false;
            waitCount = 0;
            MyApplication.setCanSend(true);
            LogUtils.logInfo("1 WriteInverterService resend data --> reSendCount:" + resendCount);
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException e) {
                LogUtils.logInfo("resend sleep exception:" + e.getMessage());
            }
            // Returning true keeps the loop going, and the reopened gate makes the next pass send
            // again.
            flg = true;
        }
        return flg;
    }

    private boolean retryWithShortDelay(boolean flg) {
        // Same rule as retryWithLongDelay without the loading check, so a write that gets no
        // answer is sent at most three times.
        boolean flag = !responseTimeout && resendCount < 2;
        if (flag) {
            resendCount++;
            setResponseReceived(false);
            responseTimeout = false;
            waitCount = 0;
            MyApplication.setCanSend(true);
            LogUtils.logInfo("2 WriteInverterService resend data --> reSendCount:" + resendCount);
            try {
                Thread.sleep(200L);
            }
            catch (InterruptedException e) {
                LogUtils.logInfo("resend sleep exception:" + e.getMessage());
            }
            flg = true;
        }
        return flg;
    }

    // waits while sending is blocked; gives up after 800 polls
    private boolean pollResponse(boolean flg) {
        try {
            // Each call sleeps 5 ms and counts it in waitCount, which every send resets, so the
            // limit is about 4 s per wait for the gate. An interrupt is only logged and the loop
            // goes on.
            Thread.sleep(5L);
            waitCount++;
            if (waitCount >= 800) {
                flg = false;
            }
        }
        catch (InterruptedException e) {
            LogUtils.logNotice("[write register thread sleep fail:]" + e.getMessage());
        }
        return flg;
    }

    private void sendFrame(int beginAddr, int registerNum, String registerValue, int scale, int type,
        Double tmpRegisterValueDouble) {
        // On the single-value path the raw value text also goes to the wait, which needs it for
        // the 49999 case.
        buildAndSend(beginAddr, registerNum, registerValue, scale, type, tmpRegisterValueDouble);
        waitForRegisterAck(beginAddr, registerValue, responseTimeoutFor(beginAddr));
    }

    private void sendFrame(int beginAddr, int registerNum, String[] registerValue, int scale, int type,
        Double tmpRegisterValueDouble) {
        buildAndSend(beginAddr, registerNum, registerValue, scale, type, tmpRegisterValueDouble);
        waitForWriteAck(responseTimeoutFor(beginAddr));
    }

    private void waitForRegisterAck(int beginAddr, String registerValue, int timeoutCount) {
        int timeWaited = 0;
        while (timeWaited < timeoutCount) {
            try {
                // A raw value of "170" written to address 49999 counts as done at once, without
                // waiting for or checking an answer. Either this case or any answer reopens the
                // gate and sets resendCount to 2 so no resend follows. An interrupt ends the wait
                // like a timeout.
                boolean flag = responseReceived
                    || (beginAddr == 49999 && ("170".equals(registerValue)));
                if (flag) {
                    MyApplication.setCanSend(true);
                    resendCount = 2;
                    break;
                }
                Thread.sleep(5L);
                timeWaited++;
            }
            catch (InterruptedException e) {
                LogUtils.logNotice("[write register thread sleep fail:]" + e.getMessage());
                break;
            }
        }
    }

    private void waitForWriteAck(int timeoutCount) {
        int timeWaited = 0;
        while (timeWaited < timeoutCount) {
            try {
                // Same wait without the 49999 exception, used for multi-value writes.
                if (!responseReceived) {
                    Thread.sleep(5L);
                    timeWaited++;
                    continue;
                }
                MyApplication.setCanSend(true);
                resendCount = 2;
                break;
            }
            catch (InterruptedException e) {
                LogUtils.logNotice("[write register thread sleep fail:]" + e.getMessage());
                break;
            }
        }
    }

    private void buildAndSend(int beginAddr, int registerNum, String registerValue, int scale, int type,
        Double tmpRegisterValueDouble) {
        BluetoothSender sender = BluetoothSender.getInstance();
        // Fewer than two registers, including zero, send a single-register frame with the already
        // scaled whole value. Otherwise the raw text and scale go to buildMultiFrame, which scales
        // them itself.
        if (registerNum < 2) {
            sender.sendBytes(RegisterFrameBuilder.buildSingleFrame(beginAddr,
                tmpRegisterValueDouble.longValue()).copyData());
        }
        else if (registerNum >= 2) {
            try {
                sender.sendBytes(RegisterFrameBuilder.buildMultiFrame(beginAddr, registerNum, registerValue, scale,
                    type).copyData());
            }
            catch (NumberFormatException e) {
                LogUtils.logNotice(e.getMessage());
            }
        }
    }

    private void buildAndSend(int beginAddr, int registerNum, String[] registerValue, int scale, int type,
        Double tmpRegisterValueDouble) {
        BluetoothSender sender = BluetoothSender.getInstance();
        if (registerNum < 2) {
            sender.sendBytes(RegisterFrameBuilder.buildSingleFrame(beginAddr,
                tmpRegisterValueDouble.longValue()).copyData());
        }
        else if (registerNum >= 2) {
            try {
                // The values are joined with ':' before buildMultiFrame sees them, so the multi
                // path gets one string, as in the single-value overload.
                sender.sendBytes(RegisterFrameBuilder.buildMultiFrame(beginAddr, registerNum,
                    joinWithColon(registerValue).toString(), scale, type).copyData());
            }
            catch (NumberFormatException e) {
                LogUtils.logNotice(e.getMessage());
            }
        }
    }

    /**
     * Collects the bytes of a write response and evaluates it once it is complete.
     *
     * @param tempData received bytes
     */
    public static void handleResponse(byte[] tempData) {
        // Each chunk is appended to what arrived before, so a frame split across several reads is
        // rebuilt before it is checked.
        setResponseBytes(ByteArrays.concat(responseBytes, tempData));

        // The first byte must match FrameHead.getHead(), except while the current write targets
        // address 49999; a wrong head drops everything gathered so far.
        if (responseBytes != null && responseBytes.length >= 1
            && !"49999".equals(registerAddr)
            && responseBytes[0] != FrameHead.getHead()) {
            LogUtils.logInfo("WriteInverterService getResponseWriteRegister head error waitData :"
                + HexConvertUtil.bytesToDecimalString(responseBytes));
            responseBytes = null;
        }

        // Once three bytes are in, the second must be 6 or 16, or -122 or -112, which are 6 and 16
        // with the top bit set when read as signed bytes. Anything else is dropped.
        if (responseBytes != null && responseBytes.length >= 3
            && responseBytes[1] != 6
            && responseBytes[1] != 16
            && responseBytes[1] != -122
            && responseBytes[1] != -112) {
            LogUtils.logInfo("WriteInverterService getResponseWriteRegister discard tempData :"
                + HexConvertUtil.bytesToDecimalString(responseBytes));
            responseBytes = null;
        }

        // Length decides the parse. Eight bytes are an echo: head, function, address in bytes 2-3,
        // value in bytes 4-5, then two CRC bytes. Five bytes with a top-bit function are a
        // rejection: head, function, code, then two CRC bytes. Other lengths keep gathering.
        if (responseBytes != null && responseBytes.length == 8) {
            handleNormalResponse();
        }
        else if (responseBytes != null && responseBytes.length == 5
            && (responseBytes[1] == -122
            || responseBytes[1] == -112)) {
            handleWriteResponse();
        }
    }

    // exception response: the device rejected the write
    private static void handleWriteResponse() {
        // The last two bytes hold the CRC, which is recomputed over everything before them. Only a
        // match counts as an answer, so a corrupt rejection leaves responseReceived false and the
        // sender times out or resends.
        ByteStream writeStream = new ByteStream();
        writeStream.appendArray(responseBytes);
        int writeCheckCode = writeStream.readShortFromEnd();
        ByteStream writeIpCheck = new ByteStream();
        writeIpCheck.appendBytes(responseBytes, responseBytes.length - 2);
        try {
            byte[] writeCrcData = writeIpCheck.copyData();
            int writeCrc = DataCodec.crc16(writeCrcData, 0, writeCrcData.length - 1);
            if (writeCrc == writeCheckCode) {
                result.setSuccess(false);
                // Message rules apply in order. errorTableMode looks the code up in ErrorCodeText.
                // Code -74 maps to ErrorCodeText 2 or 3 when flag D or A is set, and that flag is
                // then cleared. Otherwise the code is looked up in ErrorCodeMessages only for
                // equipment version "v3", message 15 is used for any other version, and only this
                // last case records excepCode.
                if (errorTableMode) {
                    result.setErrMsg(ErrorCodeText.getErrorMessage(responseBytes[2]));
                }
                else if (MyApplication.isFlagD()
                    && -74 == responseBytes[2]) {
                    result.setErrMsg(ErrorCodeText.getErrorMessage(2));
                    MyApplication.setFlagD(false);
                }
                else if (MyApplication.isFlagA()
                    && -74 == responseBytes[2]) {
                    result.setErrMsg(ErrorCodeText.getErrorMessage(3));
                    MyApplication.setFlagA(false);
                }
                else {
                    if ("v3".equals(MyApplication.getEquipVersion())) {
                        result.setErrMsg(ErrorCodeMessages.getErrorMessage(responseBytes[2]));
                    }
                    else {
                        result.setErrMsg(
                            ErrorCodeMessages.getErrorMessage(15));
                    }
                    result.setExcepCode(responseBytes[2] + "");
                }
                responseReceived = true;
                LogUtils.logInfo(" set data fail! register:" + registerAddr
                    + ",value:" + writeValue + ",errorCode:" + responseBytes[2]);
                // For an address 49999 write, a code of -128 also sends the exit broadcast, on top
                // of the failed result.
                if ("49999".equals(registerAddr)
                    && responseBytes[2] == -128) {
                    LogUtils.logInfo("send heartbeat lack of competence to login again");
                    MyApplication.sendExitBroadcast();
                }
            }
            else {
                LogUtils.logMessage("Write register CRC fail!");
            }
        }
        catch (Exception e) {
            LogUtils.logNotice("Parse command of abnormal case(writting register):" + e
                .getMessage());
        }
    }

    private static void handleNormalResponse() {
        ByteStream writeNormalStream = new ByteStream(responseBytes);
        // The CRC is read from the end, then the head byte is skipped so the function code is read
        // next as a decimal string.
        int writeNormalCheckCode = writeNormalStream.readShortFromEnd();
        writeNormalStream.readBytes(1);
        String command = DataCodec.formatValue(writeNormalStream, 1, 1);
        try {
            int cmdCode = Integer.parseInt(command);
            ByteStream writeNormalCheck = new ByteStream();
            writeNormalCheck.appendBytes(responseBytes, responseBytes.length - 2);
            byte[] writeNormalCrc = writeNormalCheck.copyData();
            // Functions 6 and 16 must both pass the CRC.
            boolean successCode = DataCodec.crc16(writeNormalCrc, 0,
                    writeNormalCrc.length - 1) == writeNormalCheckCode && (cmdCode == 6
                || cmdCode == 16);
            // A CRC mismatch or any other function code leaves responseReceived false, so the
            // sender keeps waiting and may resend.
            if (successCode) {
                handleReadBackResponse();
            }
        }
        catch (NumberFormatException e) {
            LogUtils.logNotice("Parse command of normal case(writting register):" + e.getMessage());
        }
        catch (IndexOutOfBoundsException e) {
            LogUtils.logNotice("Parse command of normal case(writting register):" + e.getMessage());
        }
    }

    // compares the echoed address and value with what was written
    private static void handleReadBackResponse() {
        // Address bytes 2-3 are read as unsigned big-endian hex, so 0x9C 0x40 gives "40000", which
        // is compared with the decimal text stored in registerAddr.
        String responseAddr = String.valueOf(Integer.parseInt(DataCodec.bytesToHex(Arrays
                .copyOfRange(responseBytes, 2, 4)),
                16));
        String responseValue = parseReturnedValue(Arrays.copyOfRange(responseBytes, 4, 6));
        // A missing or zero scale counts as 1, so the division in applyResult never divides by
        // zero.
        long rate = TextUtils.isEmpty(scale) ? 1
            : Long.parseLong(scale) == 0 ? 1 : Long.parseLong(scale);
        boolean isNegative = writeValue != null && writeValue.contains("-");
        // A value field equal to hexValue, the stored register count, passes as well as one equal
        // to the written value; either way the echoed address must match.
        boolean successCode = (matchValue(responseValue, isNegative)
                && responseAddr.equals(registerAddr))
            || (responseValue.equals(hexValue) && responseAddr.equals(registerAddr));
        applyResult(rate, isNegative, successCode);
        // The flag is set only after the result is filled, so the polling sender does not see it
        // before the data is in place.
        responseReceived = true;
    }

    private static void applyResult(long rate, boolean isNegative, boolean successCode) {
        if (successCode) {
            if (isNegative) {
                // The sign is stripped before parsing and put back only for a non-zero whole
                // value; "-125" with scale 10 gives "-12", since long division truncates.
                writeValue = writeValue.trim().substring(1, writeValue.length());
                if ("15".equals(dataType)) {
                    float writeValueFloat = Float.parseFloat(writeValue);
                    result.setData(writeValueFloat / rate + "");
                }
                else {
                    long writeValueLong = Long.parseLong(writeValue);
                    if (writeValueLong != 0) {
                        result.setData("-" + writeValueLong / rate);
                    }
                    else {
                        result.setData(writeValueLong / rate + "");
                    }
                }
            }
            else {
                // Whole values divide with truncation, so "125" over 10 gives "12"; type 15
                // divides as a float, so "125.0" over 10 gives "12.5".
                if ("15".equals(dataType)) {
                    result.setData(Float.parseFloat(writeValue) / rate + "");
                }
                else {
                    result.setData(Long.parseLong(writeValue) / rate + "");
                }
            }
            result.setSuccess(true);
        }
        else {
            // An echo whose address and value do not match is a failure with message 18, but it
            // still counts as an answer, so no resend follows.
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(18));
        }
    }

    private static boolean matchValue(String responseValue, boolean isNegative) {
        boolean successCode;
        if (isNegative) {
            // a negative value is echoed as the low 16 bits of its two's complement
            String writeValueHex = Long.toHexString(Double.valueOf(writeValue).longValue());
            // Any negative long prints as 16 hex digits, so -5 gives fffffffffffffffb. Its last
            // four digits, fffb, parse to 65531, the unsigned form a function-6 echo produces.
            if (writeValueHex.trim().length() == 16) {
                String writeValueCheck = writeValueHex.substring(12, writeValueHex.length());
                successCode = responseValue.equals(String.valueOf(Long.parseLong(
                    writeValueCheck, 16)));
            }
            else {
                successCode = false;
            }
        }
        else {
            // A non-negative value must equal the echoed decimal text exactly, for example "125"
            // against "125".
            successCode = responseValue.equals(writeValue);
        }
        return successCode;
    }

    private static String parseReturnedValue(byte[] range) {
        String returnedValue = "";
        // A function-6 echo is read as unsigned, so 0xFF 0xFB gives "65531". Function 16 keeps
        // formatValue's text only when it parses below zero and otherwise uses the unsigned form;
        // any other code returns an empty string.
        if (responseBytes[1] == 6) {
            returnedValue = String.valueOf(Integer.parseInt(DataCodec.bytesToHex(range),
                16));
        }
        else if (responseBytes[1] == 16) {
            returnedValue = DataCodec.formatValue(new ByteStream(range), 1, 2);
            int returnedValueInt = !TextUtils.isEmpty(returnedValue)
                ? Integer.parseInt(returnedValue)
                : 0;
            if (returnedValueInt >= 0) {
                returnedValue = String.valueOf(Integer.parseInt(DataCodec.bytesToHex(range),
                    16));
            }

        }
        return returnedValue;
    }
}
