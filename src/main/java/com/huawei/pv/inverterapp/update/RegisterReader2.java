/*
 * Reads device registers over a Bluetooth link with a polling request/response handshake kept in
 * static fields. readRegisterByAddress and readRegisterWithMode build a function-3 frame with
 * buildReadCommand, send it, then sleep in 5 ms steps until onDataReceived has set readFinished
 * and filled registerResult. onDataReceived gathers incoming bytes in tempData, drops bytes that
 * cannot belong to the reply, and hands a complete frame to parseResponse or handleErrorResponse.
 * The send settings (data type, scale, read mode, expected register count) must be stored before
 * sending, because the parser reads them from the same statics. MyApplication.canSend acts as a
 * gate: it is cleared while a request is outstanding and set back when the call ends or resends.
 */
package com.huawei.pv.inverterapp.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.util.ActivityExitChecker;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class RegisterReader2 extends ActivityExitChecker {
    /**
     * Number of 5 ms sleeps spent waiting for MyApplication.canSend; at 800 (about 4 s) the wait
     * gives up. It is zeroed when a frame is sent or a resend starts, not at the start of a call.
     */
    private static int waitCount;

    /**
     * Selects how parseResponse and its helpers decode the payload: 99 stores raw bytes only, and
     * 1, 2 and 3 switch some helpers to bit-string output; 0 is the plain value path.
     */
    private static int readMode;

    /**
     * Chooses the branch of the switch in parseResponse; values below 10 also get the scale
     * formatting step.
     */
    private static int dataType;

    /**
     * Divisor for numeric values; only values above 1 divide, so 0 and 1 leave the number as read
     * (parseScaledLong also divides by it in the integer branch).
     */
    private static int scale;

    /**
     * Result object shared by the sending loop and the parser: the loop creates a fresh one per
     * send, and parseResponse or handleErrorResponse fills it.
     */
    private static RegisterData registerResult;

    /**
     * Set true by the parser once registerResult holds a final success or error; the waiting loop
     * polls it every 5 ms.
     */
    private static boolean readFinished;

    /**
     * Expected number of registers; a function-3 reply is kept only if its byte count equals twice
     * this. While it is -1, readLen (0 to 255) can never equal -2, so every such reply is
     * discarded.
     */
    private static int registerCount = -1;

    /**
     * Buffer of bytes received so far for the current reply; cleared before each send and whenever
     * the prefix is rejected.
     */
    private static byte[] tempData;

    /**
     * Set outside this class to end the current wait early; the loop then breaks out and may
     * resend.
     */
    private static boolean interrupted;

    /**
     * @return Returns the registerCount.
     */
    public static int getRegisterCount() {
        return registerCount;
    }

    /**
     * @param registerCount The registerCount to set.
     */
    public static void setRegisterCount(int registerCount) {
        RegisterReader2.registerCount = registerCount;
    }

    /**
     * @param readFinished The readFinished to set.
     */
    public static void setReadFinished(boolean readFinished) {
        RegisterReader2.readFinished = readFinished;
    }

    /**
     * @param dataType The dataType to set.
     */
    public static void setDataType(int dataType) {
        RegisterReader2.dataType = dataType;
    }

    /**
     * @param scale The scale to set.
     */
    public static void setScale(int scale) {
        RegisterReader2.scale = scale;
    }

    /**
     * @param tempData The tempData to set.
     */
    public static void setTempData(byte[] tempData) {
        // Stores a copy of the array, so later changes to the caller's array do not alter the
        // buffer; null clears the buffer.
        if (tempData != null) {
            RegisterReader2.tempData = new byte[tempData.length];
            System.arraycopy(tempData, 0, RegisterReader2.tempData, 0, tempData.length);
        } else {
            RegisterReader2.tempData = null;
        }
    }

    /**
     * @param registerResult The registerResult to set.
     */
    public static void setRegisterResult(RegisterData registerResult) {
        RegisterReader2.registerResult = registerResult;
    }

    /**
     * @param waitCount The waitCount to set.
     */
    public static void setWaitCount(int waitCount) {
        RegisterReader2.waitCount = waitCount;
    }

    /**
     * @param mode The readMode to set.
     */
    public static void setReadMode(int mode) {
        readMode = mode;
    }

    /**
     * @param interrupted The interrupted to set.
     */
    public static void setInterrupted(boolean interrupted) {
        RegisterReader2.interrupted = interrupted;
    }

    /**
     * @return Returns the interrupted.
     */
    public static boolean isInterrupted() {
        return interrupted;
    }

    /**
     * A null attribute returns null rather than a failed RegisterData; otherwise the attribute's
     * address, length, value type and mod length become addr, count, type and tempScale.
     */
    public RegisterData readRegister(Activity context, AttrDefine attr) {
        if (attr == null) {
            return null;
        }
        return readRegisterByAddress(context, attr.getRegisterAddress(), attr.getAddressLength(), attr
                .getValType(), attr.getModLength());
    }

    /**
     * Resends made in the current call; the resend branch runs only while it is below 2, so one
     * call sends at most 3 frames.
     */
    private int resendCount = 0;

    /**
     * True while the call is waiting for the send gate; it blocks the resend branch, so waiting
     * for the gate never counts as a failed send.
     */
    private boolean waiting = false;

    /**
     * Sends a read command for the given registers and waits for the response,
     * resending it a limited number of times.
     */
    public RegisterData readRegisterByAddress(
            Activity activity, int addr, int count, int type, int tempScale) {
        if (addr == 40810) {
            LogUtils.logInfo("egisterData:::");
        }
        // A destroyed or non-current activity fails at once with message 0, without touching the
        // send gate or device code.
        if (isActivityDestroyed(activity) || isNotCurrentActivity(activity)) {
            LogUtils.logInfo("RegisterData:::");
            setRegisterResult(new RegisterData());
            registerResult.setSuccess(false);
            registerResult.setErrMsg(
                    ErrorCodeMessages.getErrorMessage(0));
            return registerResult;
        }
        // The cast assumes the application object is a MyApplication; the instance is used only
        // for setIpAddress before each send.
        MyApplication myApp = (MyApplication) activity.getApplication();
        setRegisterCount(count);
        resendCount = 0;
        waiting = false;
        // When the service has exited, the call fails with message 15; unlike the other failure
        // paths, an existing result object is reused rather than replaced.
        if (checkServiceExited()) {
            if (registerResult == null) {
                registerResult = new RegisterData();
            }
            registerResult.setSuccess(false);
            registerResult.setErrMsg(ErrorCodeMessages
                    .getErrorMessage(15));
            return registerResult;
        }
        REPEAT:
        while (true) {
            boolean result = true;
            while (result) {
                // The send gate is taken here and given back on success, on final failure and
                // before each resend; when it is closed the else branch sleeps and counts instead.
                if (MyApplication.canSend()) {
                    // The device code is 1 while this read is outstanding and is put back to -1 on
                    // both the success and the failure exit.
                    MyApplication.setDeviceCode(1);
                    setReadFinished(false);
                    setDataType(type);
                    setScale(tempScale);
                    // A fresh result object is created before sending, so the parser fills a new
                    // object and earlier callers keep theirs.
                    setRegisterResult(new RegisterData());
                    setReadMode(0);
                    setWaitCount(0);
                    setInterrupted(false);
                    this.waiting = false;
                    MyApplication.setCanSend(false);
                    myApp.setIpAddress("readRigester");
                    // Clearing the buffer before sending keeps leftover bytes from an earlier
                    // reply out of this one.
                    setTempData(null);
                    byte[] data = buildReadCommand(addr, count);
                    BluetoothSender.getInstance().sendBytes(data);
                    LogUtils.logInfo("Database.isLoading():::"
                            + InverterConfig.isLoading() + ":flag:" + readFinished + "::address:"
                            + addr);
                    /*
                     * wait for message
                     */
                    for (int i = 0; i < 600; i++) {
                        // If loading has stopped, the wait ends at once; the resend check below
                        // also needs isLoading, so the call then fails.
                        if (InverterConfig.isLoading()) {
                            /*
                             * get it?
                             */
                            if (readFinished && registerResult != null) {
                                MyApplication.setDeviceCode(-1);
                                MyApplication.setCanSend(true);
                                // The counter is set to its limit before returning; the method
                                // returns here in any case.
                                this.resendCount = 2;
                                return registerResult;
                            }
                            /*
                             * data exception
                             */
                            else if (isInterrupted()) {
                                break;
                            } else {
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    LogUtils.logNotice("[read register thread sleep fail:]"
                                            + e.getMessage());
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    // One send attempt ends the inner loop unless the resend branch below starts a
                    // new one through continue REPEAT.
                    result = false;
                } else {
                    // Marks the gate wait, so the resend branch below is skipped while no frame
                    // has been sent.
                    this.waiting = true;
                    try {
                        Thread.sleep(5);
                        setWaitCount(waitCount + 1);
                        // At 800 counts of 5 ms, about 4 s in total, the gate wait gives up and
                        // the call falls through to the failure result.
                        if (waitCount >= 800) {
                            result = false;
                        }
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("[read  thread sleep fail:]"
                                + e.getMessage());
                    }
                }
                // After a failed send attempt with loading still on, the frame is sent again after
                // 200 ms, at most twice. With no reply at all, a call lasts about 3 + 0.2 + 3 +
                // 0.2 + 3 s, roughly 9.4 s, before failing.
                if (InverterConfig.isLoading() && !this.waiting
                        && this.resendCount < 2) {
                    this.resendCount++;
                    setInterrupted(false);
                    setReadFinished(false);
                    this.waiting = false;
                    RegisterReader2.setWaitCount(0);
                    // Opening the gate lets the next pass of REPEAT take it again and send the
                    // same frame.
                    MyApplication.setCanSend(true);
                    LogUtils.logInfo("ReadInverterService resend data --> reSendCount:"
                                    + this.resendCount);
                    try {
                        Thread.sleep(200);
                        continue REPEAT;
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("resend sleep exception:"
                                + e.getMessage());
                        continue REPEAT;
                    }
                }
            }
            // Reached when the inner loop ends with no resend left; control goes to the failure
            // result below.
            break REPEAT;
        }
        LogUtils.logInfo("read data :"
                + ErrorCodeMessages.getErrorMessage(0));
        // Timeout, interruption without resend, stopped loading and gate timeout all end here with
        // message 0; the gate is reopened even if this call never held it.
        setRegisterResult(new RegisterData());
        registerResult.setSuccess(false);
        registerResult.setErrMsg(ErrorCodeMessages.getErrorMessage(
                0));
        MyApplication.setDeviceCode(-1);
        MyApplication.setCanSend(true);
        return registerResult;
    }

    /**
     * Same as {@link #readRegisterByAddress} but with the given read mode and
     * without resetting the wait counter before sending.
     */
    public RegisterData readRegisterWithMode(Activity context, int addr,
                                             int count, int type, int tempScale, int mode) {
        // Same handshake as readRegisterByAddress, but the caller sets the read mode, and the call
        // fails as soon as loading stops, even while waiting for the gate.
        if (isActivityDestroyed(context) || isNotCurrentActivity(context)) {
            setRegisterResult(new RegisterData());
            registerResult.setSuccess(false);
            registerResult.setErrMsg(ErrorCodeMessages.getErrorMessage(
                    0));
            return registerResult;
        }

        MyApplication myApp = (MyApplication) context.getApplication();
        setRegisterCount(count);
        this.resendCount = 0;
        this.waiting = false;
        // An exited service fails with message 15; here a new result object is always made.
        if (checkServiceExited()) {
            setRegisterResult(new RegisterData());
            registerResult.setSuccess(false);
            registerResult.setErrMsg(ErrorCodeMessages
                    .getErrorMessage(15));
            return registerResult;
        }
        REPEAT:
        while (true) {
            boolean result = true;
            LOOP:
            while (result) {
                // Checked on every pass, so a stop in loading ends even the gate wait at once
                // instead of after 800 counts.
                if (!InverterConfig.isLoading()) {
                    break LOOP;
                }
                if (MyApplication.canSend()) {
                    MyApplication.setDeviceCode(1);
                    // The mode is stored before sending because parseResponse reads it from the
                    // static when the reply arrives.
                    setReadMode(mode);
                    setReadFinished(false);
                    setDataType(type);
                    setScale(tempScale);
                    setRegisterResult(new RegisterData());
                    // Sets the counter to its own value, so the gate wait continues from whatever
                    // count earlier calls left.
                    setWaitCount(waitCount);
                    setInterrupted(false);
                    this.waiting = false;
                    MyApplication.setCanSend(false);
                    myApp.setIpAddress("readRigester");
                    setTempData(null);
                    byte[] data = buildReadCommand(addr, count);
                    BluetoothSender.getInstance().sendBytes(data);
                    /*
                     * wait for message
                     */
                    for (int i = 0; i < 600; i++) {
                        if (InverterConfig.isLoading()) {
                            /*
                             * get it?
                             */
                            if (readFinished && registerResult != null) {
                                MyApplication.setDeviceCode(-1);
                                MyApplication.setCanSend(true);
                                this.resendCount = 2;
                                return registerResult;
                            }
                            /*
                             * data exception
                             */
                            else if (isInterrupted()) {
                                break;
                            } else {
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    LogUtils.logNotice("[read register thread sleep fail:]"
                                            + e.getMessage());
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    result = false;
                } else {
                    this.waiting = true;
                    try {
                        Thread.sleep(5);
                        setWaitCount(waitCount + 1);
                        if (waitCount >= 800) {
                            result = false;
                        }
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("[read register thread sleep fail:]"
                                + e.getMessage());
                    }
                }
                // Resend rule as in readRegisterByAddress, except the waiting flag is not cleared
                // here; it is already false after a send attempt.
                if (InverterConfig.isLoading() && !this.waiting
                        && this.resendCount < 2) {
                    this.resendCount++;
                    setInterrupted(false);
                    setReadFinished(false);
                    RegisterReader2.setWaitCount(0);
                    MyApplication.setCanSend(true);
                    LogUtils.logInfo("resend data --> reSendCount:" + this.resendCount);
                    try {
                        Thread.sleep(200);
                        continue REPEAT;
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("resend sleep exception:"
                                + e.getMessage());
                        continue REPEAT;
                    }
                }
            }
            break REPEAT;
        }
        LogUtils.logInfo("read data :"
                + ErrorCodeMessages.getErrorMessage(0));
        // All non-success exits after the handshake starts end with a new failed result carrying
        // message 0 and a reopened send gate.
        setRegisterResult(new RegisterData());
        registerResult.setSuccess(false);
        registerResult.setErrMsg(ErrorCodeMessages.getErrorMessage(
                0));
        MyApplication.setDeviceCode(-1);
        MyApplication.setCanSend(true);
        return registerResult;

    }

    /**
     * Builds a read command frame: header, function code 3, start address,
     * register count and CRC.
     */
    public static byte[] buildReadCommand(int addr, int count) {
        // The frame is the header, 1 byte of function code, 2 bytes of address and 2 of count,
        // both big-endian, then a little-endian CRC. The casts keep the low 16 bits, so an address
        // above 0xFFFF would wrap.
        ByteStream frame = FrameBuilder.applyHeader(new ByteStream());
        frame.writeByte((byte) 3);
        frame.writeShortBE((short) addr);
        frame.writeShortBE((short) count);
        try {
            // The CRC is computed over the frame built so far, passed with the bounds 0 and length
            // - 1, before the CRC bytes are added.
            int crc = DataCodec.crc16(frame.copyData(), 0, frame.copyData().length - 1);
            frame.writeIntAsShortLE(crc);
            return frame.copyData();
        } catch (Exception e) {
            LogUtils.logNotice("[Joint read register command fail:]"
                    + e.getMessage());
            // On failure an empty array is returned, which the send loops pass to sendBytes as
            // they are.
            return new byte[0];
        }
    }

    /**
     * Collects received bytes and parses them once a complete frame is present.
     *
     * @param deviceData received bytes
     */
    @SuppressLint("NewApi")
    public static void onDataReceived(byte[] deviceData) {
        // Bytes are appended to the buffer until a whole frame is present; the expected layout is
        // head byte, function byte, byte count or error code, data, then 2 CRC bytes.
        if (deviceData != null) {
            setTempData(
                    ByteArrays.concat(tempData, deviceData));
            /*
             * head exception
             */
            if (tempData != null && tempData.length >= 1
                    && tempData[0] != FrameHead.getHead()) {
                LogUtils.logInfo("readInverterService getDeviceData head error"
                        + " tempData :"
                        + HexConvertUtil.bytesToDecimalString(tempData));
                setTempData(null);
            }
            /*
             * command exception, discard data
             */
            if (tempData != null && tempData.length >= 3) {
                // The third byte is read unsigned, so 0xC8 counts as 200 bytes rather than -56.
                int readLen = (tempData[2] & 0x000000ff);
                // As a signed byte, -125 is 0x83, function 3 with its high bit set; it is kept as
                // an error reply. A function-3 reply is kept only if its byte count matches: with
                // registerCount 2, byte 2 must be 4.
                if ((tempData[1] != -125)
                        && (tempData[1] != 3
                        || readLen != RegisterReader2.getRegisterCount() * 2)) {
                    LogUtils.logInfo("readInverterService "
                            + "getDeviceData discard tempData :"
                            + HexConvertUtil.bytesToDecimalString(tempData));
                    setTempData(null);
                }
            }
            // Five bytes is the shortest frame that can be handled; a shorter buffer waits for
            // more data.
            if (tempData != null && tempData.length >= 5) {
                if (tempData[1] == 3) {
                    parseResponse();
                }
                /*
                 * error response
                 */
                else if (tempData[1] == -125) {
                    handleErrorResponse();
                }
            }
        } else {
            // A null chunk only writes an error text into the current result and does not set
            // readFinished, so the waiting loop keeps polling.
            registerResult.setErrMsg("get data fail");
        }
    }

    /**
     * Runs on every chunk once 5 or more bytes are present, so it must leave the buffer alone
     * until the frame is complete.
     */
    private static void parseResponse() {
        int length = (int) (tempData[2] & 0xff);
        // The frame is complete when it holds 3 header bytes, length data bytes and 2 CRC bytes;
        // for 2 registers, length is 4 and 9 bytes are needed. A shorter buffer just logs and
        // waits for the next chunk.
        if (tempData.length - 3 == length + 2) {
            ByteStream st = new ByteStream();
            st.setData(tempData);
            // The CRC sent by the device is taken from the last two bytes and compared with one
            // computed over all bytes before them.
            int calCrc = st.readShortFromEnd();
            ByteStream streamForCrc = new ByteStream();
            streamForCrc.appendBytes(tempData, tempData.length - 2);
            int crc = 0;
            try {
                crc = DataCodec.crc16(streamForCrc
                    .copyData(), 0, streamForCrc.copyData().length - 1);
                if (crc == calCrc) {
                    // The payload is bytes 3 to 3 + length; for a 9-byte frame with length 4 that
                    // is bytes 3 to 6.
                    byte[] data = Arrays.copyOfRange(tempData, 3, 3 + length);
                    registerResult.setOriginalData(HexConvertUtil.bytesToGroupedHex(data));
                    // Mode 99 keeps the raw payload bytes and skips all decoding and scaling.
                    if (readMode == 99) {
                        registerResult.setByteData(data);
                        registerResult.setSuccess(true);
                        readFinished = true;
                    } else {
                        String tempData = "";
                        ByteStream dataStream = new ByteStream(data);
                        switch (dataType) {
                            case 1: {
                                tempData = parseWordValue(data, dataStream);
                                break;
                            }
                            case 2: {
                                tempData = parseDoubleValue(data, dataStream);
                                break;
                            }
                            case 3: {
                                tempData = parseScaledInt16(dataStream);
                                break;
                            }
                            case 4: {
                                tempData = parseScaledInt32(dataStream);
                                break;
                            }
                            case 5: {
                                tempData = parseHexOrAscii(data, dataStream);
                                break;
                            }
                            case 6: {
                                tempData = parseScaledLong(dataStream);
                                break;
                            }
                            case 7: {
                                tempData = parseAsciiString(dataStream);
                                break;
                            }
                            case 9: {
                                tempData = HexConvertUtil.bytesToDecimalString(data);
                                break;
                            }
                            case 12: {
                                tempData = decodeChineseString(data);
                                break;
                            }
                            case 14: {
                                tempData = decodeMatch14String(data);
                                break;
                            }
                            case 16: {
                                tempData = HexConvertUtil.bytesToSpacedHexUpper(data);
                                break;
                            }
                            case 20: {
                                tempData = String.valueOf(dataStream.readIntBE());
                                break;
                            }
                            case 10: {
                                // Each 4 bytes are read as a scaled signed 32-bit value followed
                                // by "|"; 8 bytes give two values, as in "12|-3|". With fewer than
                                // 4 bytes the result stays the empty string.
                                int rlen = dataStream.size() / 4;
                                StringBuffer sb = new StringBuffer();
                                for (int i = 0; i < rlen; i++) {
                                    sb.append(parseScaledInt32(dataStream));
                                    sb.append("|");
                                    tempData = sb.toString();
                                }
                                break;
                            }
                            case 11: {
                                // version: one byte per part, joined with dots
                                StringBuffer sb = new StringBuffer();
                                // Each payload byte is formatted on its own through
                                // DataCodec.formatValue with mode 0 and width 1, then joined with
                                // dots, so 3 bytes give three parts such as "1.2.3". The bytes are
                                // taken from the static buffer at i + 3, which matches data[i].
                                for (int i = 0; i < length; i++) {
                                    ByteStream streamForVer = new ByteStream(Arrays
                                            .copyOfRange(RegisterReader2.tempData, i + 3, i + 3 + 1));
                                    String verValue = DataCodec.formatValue(streamForVer, 0, 1);

                                    if (i == length - 1) {
                                        sb.append(verValue);
                                    } else {
                                        sb.append(verValue);
                                        sb.append(".");
                                    }
                                }
                                tempData = sb.toString();
                                break;
                            }
                            case 15: {
                                // float
                                float fd = Float
                                        .intBitsToFloat(Integer.parseInt(DataCodec.formatValue(dataStream, 1, 4)));
                                tempData = "" + fd;
                                break;
                            }

                            case 17: {
                                // two-digit values joined with "-"
                                int rlen = dataStream.size() / 2;
                                StringBuffer sb = new StringBuffer();
                                for (int i = 0; i < rlen; i++) {
                                    String tempValue = parseWordValue(data, dataStream);
                                    if (i == rlen - 1) {
                                        if (tempValue.length() < 2) {
                                            sb.append("0");
                                            sb.append(tempValue);
                                            tempData = sb.toString();
                                        } else {
                                            sb.append(tempValue);
                                            tempData = sb.toString();
                                        }
                                    } else {
                                        if (tempValue.length() < 2) {
                                            sb.append("0");
                                            sb.append(tempValue);
                                            sb.append("-");
                                            tempData = sb.toString();
                                        } else {
                                            sb.append(tempValue);
                                            sb.append("-");
                                            tempData = sb.toString();
                                        }
                                    }
                                }
                                break;
                            }

                            case 18: {
                                // two-digit values joined with ":"
                                int rlen = dataStream.size() / 2;
                                StringBuffer sb = new StringBuffer();
                                for (int i = 0; i < rlen; i++) {
                                    String tempValue = parseWordValue(data, dataStream);

                                    if (i == rlen - 1) {
                                        if (tempValue.length() < 2) {
                                            sb.append("0");
                                            sb.append(tempValue);
                                            tempData = sb.toString();
                                        } else {
                                            sb.append(tempValue);
                                            tempData = sb.toString();
                                        }
                                    } else {
                                        if (tempValue.length() < 2) {
                                            sb.append("0");
                                            sb.append(tempValue);
                                            sb.append(":");
                                            tempData = sb.toString();
                                        } else {
                                            sb.append(tempValue);
                                            sb.append(":");
                                            tempData = sb.toString();
                                        }
                                    }
                                }
                                break;
                            }
                            case 21: {
                                tempData = HexConvertUtil.twoBytesToUnsignedString(data);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Only the types below 10 get the extra formatting, so types such as 10,
                        // 11, 15, 17 and 18 keep their text as built.
                        if (scale > 1 && dataType < 10) {
                            tempData = NumberFormatUtil.formatIfNumeric(tempData, scale);
                        }
                        registerResult.setData(tempData);
                        // operation is successful
                        registerResult.setSuccess(true);
                        // Setting readFinished last lets the waiting loop see a fully filled
                        // result.
                        readFinished = true;
                    }
                } else {
                    // A CRC mismatch only logs; readFinished stays false, so the caller times out
                    // and may resend.
                    LogUtils.logNotice("CRC fail!register data wrong!");
                }
            } catch (NumberFormatException e) {
                // A parse failure whose message contains "NA" or "N/A" ends the read as a failure
                // with the text "NA". Any other number error only logs and leaves the caller to
                // time out.
                if (e.getMessage().contains("NA") || e.getMessage().contains("N/A")) {
                    registerResult.setSuccess(false);
                    registerResult.setErrMsg("NA");
                    readFinished = true;
                } else {
                    LogUtils.logNotice("Read register fail:"+ e.getMessage());
                }
            }catch (UnsupportedEncodingException e) {
                // parseAsciiString is the method here declared to throw this; the read ends at
                // once with message 3.
                registerResult.setSuccess(false);
                registerResult.setErrMsg(ErrorCodeMessages.getErrorMessage(3));
                readFinished = true;
                LogUtils.logInfo("Read register fail,UnsupportedEncodingException:"
                        + e.getMessage());
            }
        } else {
            LogUtils.logNotice("command length exception!");
        }
    }

    /**
     * Handles the 0x83 error reply: head, function byte, error code, 2 CRC bytes. It validates the
     * CRC the same way as parseResponse.
     */
    private static void handleErrorResponse() {
        ByteStream st = new ByteStream();
        st.setData(tempData);
        int calCrc = st.readShortFromEnd();
        ByteStream streamForCrc = new ByteStream();
        streamForCrc.appendBytes(tempData, tempData.length - 2);
        try {
            int crc = DataCodec.crc16(streamForCrc.copyData(), 0, streamForCrc.copyData().length - 1);
            if (crc == calCrc) {
                // Error code 0x80 with the connect flag cleared sends the exit broadcast; the read
                // still ends below with message 3.
                if (tempData[2] == (byte) 0x80) {// 0X80
                    if (!MyApplication.isConnectFlag()) {
                        LogUtils.logInfo(" lack of competence to login again");
                        MyApplication.sendExitBroadcast();
                    }
                }
                // Error code 2 maps to message 2 and any other code to message 3; both end the
                // wait with a failure.
                if (tempData[2] == 2) {
                    registerResult.setSuccess(false);
                    registerResult.setErrMsg(ErrorCodeMessages.getErrorMessage(
                            2));
                } else {
                    registerResult.setSuccess(false);
                    registerResult
                            .setErrMsg(ErrorCodeMessages.getErrorMessage(
                                    3));
                }
                // operation is failed
                readFinished = true;
            } else {
                // A CRC mismatch on an error reply only logs, so the caller keeps polling until it
                // times out.
                LogUtils.logNotice("CRC code failed!");
            }
        } catch (Exception ex) {
            LogUtils.logNotice(ex.getMessage());
        }
    }

    /**
     * A decoding error is logged and leaves the empty string, so the caller always gets a trimmed
     * string.
     */
    private static String decodeChineseString(byte[] data)
    {
        String chineseValue = "";
        try
        {
            chineseValue = HexConvertUtil.bytesToUtf8UntilNull(data);
        }
        catch (Exception e)
        {
            LogUtils.logInfo("byte to chinese error"
                    + e.getMessage());
        }
        return InverterConfig.trimToEmpty(chineseValue);
    }

    /**
     * Decodes a number from the first 8 bytes and text from bytes 8 to 48,
     * joined with "|".
     */
    private static String decodeMatch14String(byte[] tempData) {
        // The number part is built from the first 8 bytes and the text from bytes 8 to 48.
        // Arrays.copyOfRange pads a short payload with zeros and throws if it has fewer than 8
        // bytes; the catches then leave that part empty.
        String chinese = "";
        String numVersion = "";
        StringBuffer returnValue = new StringBuffer();
        try {
            numVersion = HexConvertUtil.bytesToSpacedHexUpper(Arrays.copyOfRange(tempData, 0, 8));
        } catch (Exception e) {
            LogUtils.logInfo("byte to match14 error"
                    + e.getMessage());
        }
        try {
            chinese = HexConvertUtil.bytesToUtf8UntilNull(Arrays.copyOfRange(tempData, 8, 48));
        } catch (Exception e) {
            LogUtils.logInfo("match14 byte to chinese error"
                    + e.getMessage());
        }
        // If the number text is longer than 10 characters, only its character at index 10 is kept:
        // "1", "2" or "3" stay as they are and anything else becomes "1". The result has the form
        // "2|text".
        if (!TextUtils.isEmpty(numVersion) && numVersion.length() > 10) {
            String numValue = numVersion.substring(10, 11);
            if ("1".equalsIgnoreCase(numValue)) {
                numValue = "1";
            } else if ("2".equalsIgnoreCase(numValue)) {
                numValue = "2";
            } else if ("3".equalsIgnoreCase(numValue)) {
                numValue = "3";
            } else {
                numValue = "1";
            }
            numVersion = numValue;
        }
        returnValue.append(numVersion).append("|").append(chinese);
        return InverterConfig.trimToEmpty(returnValue.toString());
    }

    /**
     * @param tempStream   tempStream
     * @return String
     */
    private static String parseValueOrAscii(ByteStream tempStream) {
        // Exactly 4 bytes are read as one int through messageToInt; any other size goes to
        // messageToDecimalString.
        String tempData;
        if (tempStream.size() == 4) {
            tempData = String.valueOf(HexConvertUtil.messageToInt(tempStream));
        } else {
            tempData = HexConvertUtil.messageToDecimalString(tempStream);
        }
        return tempData;
    }

    private static String parseAsciiString(ByteStream dataStream)
            throws UnsupportedEncodingException {
        // Empty text after decoding up to the first null is returned as ""; otherwise the value
        // comes from DataCodec.formatValue with mode 3 over the whole stream.
        String tempData = HexConvertUtil.bytesToUtf8UntilNull(dataStream.copyData());
        if (!tempData.equals("")) {
            tempData = DataCodec.formatValue(dataStream, 3, dataStream.size());
        }
        LogUtils.logInfo("read register data " + tempData);
        return tempData;
    }

    private static String parseScaledLong(ByteStream dataStream) {
        String tempData;
        // With scale above 1 the value is divided as a float, so "1234" with scale 10 gives
        // "123.4"; otherwise it is divided as a long by the scale.
        tempData = DataCodec.formatValue(dataStream, 2, 0);
        if (scale > 1) {
            tempData = "" + Float.parseFloat(tempData) / scale;
        } else {
            tempData = "" + Long.parseLong(tempData) / scale;
        }
        return tempData;
    }

    private static String parseHexOrAscii(byte[] data, ByteStream dataStream) {
        String tempData;
        // Modes 1 and 2 turn each payload byte into its binary text and join them: mode 1 starts
        // at the second byte, mode 2 at the first.
        if (readMode == 1 || readMode == 2) {
            String[] singleData = HexConvertUtil.bytesToSpacedHexUpper(data).split(" ");
            StringBuffer sb = new StringBuffer();
            int i = 1;
            if (readMode == 2) {
                i = 0;
            }
            for (; i < singleData.length; i++) {
                String hex = singleData[i];
                sb.append(HexConvertUtil.hexStringToBinary(hex));
            }
            tempData = sb.toString();
        } else {
            tempData = parseValueOrAscii(dataStream);
        }
        return tempData;
    }

    //signed int32

    private static String parseScaledInt32(ByteStream dataStream) {
        // The value is read as a signed 4-byte number; with scale above 1 it is divided as a
        // float, so "-1500" with scale 100 gives "-15.0". Otherwise it is parsed as a long and
        // printed again.
        String tempData;
        tempData = DataCodec.formatValue(dataStream, 1, 4);
        if (scale > 1) {
            tempData = "" + Float.parseFloat(tempData) / scale;
        } else {
            tempData = "" + Long.parseLong(tempData);
        }
        return tempData;
    }

    //signed int16

    private static String parseScaledInt16(ByteStream dataStream) {
        // The value is read as a signed 2-byte number and scaled as in parseScaledInt32, so "-25"
        // with scale 10 gives "-2.5".
        String tempData;
        tempData = DataCodec.formatValue(dataStream, 1, 2);
        if (scale > 1) {
            tempData = "" + Float.parseFloat(tempData) / scale;
        } else {
            tempData = "" + Long.parseLong(tempData);
        }
        return tempData;
    }

    /**
     * Mode 1 gives binary text from the third byte on, mode 2 a signed 2-byte value read after the
     * first two bytes, mode 3 binary text of all bytes. Any other mode reads a 4-byte value
     * through formatValue mode 0; the scaled results are divided as doubles.
     */
    private static String parseDoubleValue(byte[] data, ByteStream dataStream) {
        String tempData;
        if (readMode == 1) {
            String[] singleData = HexConvertUtil.bytesToSpacedHexUpper(data).split(" ");
            StringBuffer sb = new StringBuffer();
            for (int i = 2; i < singleData.length; i++) {
                String hex = singleData[i];
                sb.append(HexConvertUtil.hexStringToBinary(hex));
            }
            tempData = sb.toString();
        } else if (readMode == 2) {
            byte[] tempByte = Arrays.copyOfRange(data, 2, data.length);
            tempData = DataCodec.formatValue(new ByteStream(tempByte), 1, 2);
            if (scale > 1) {
                tempData = "" + Double.parseDouble(tempData) / scale;
            } else {
                tempData = "" + Long.parseLong(tempData);
            }
        } else if (readMode == 3) {
            String[] singleData = HexConvertUtil.bytesToSpacedHexUpper(data).split(" ");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < singleData.length; i++) {
                String hex = singleData[i];
                sb.append(HexConvertUtil.hexStringToBinary(hex));
            }
            tempData = sb.toString();

        } else {
            tempData = DataCodec.formatValue(dataStream, 0, 4);

            if (scale > 1) {
                tempData = "" + Double.parseDouble(tempData) / scale;
            } else {
                tempData = "" + Long.parseLong(tempData);
            }
        }
        return tempData;
    }

    //WORD:unsigned short
    private static String parseWordValue(byte[] data, ByteStream dataStream) {
        // Modes 1 and 2 give binary text from the second payload byte on; otherwise a 2-byte value
        // is read through formatValue mode 0. With scale above 1 it is divided as a double, so
        // "2305" with scale 10 gives "230.5".
        String tempData;

        if (readMode == 1 || readMode == 2) {
            String[] singleData = HexConvertUtil.bytesToSpacedHexUpper(data).split(" ");
            StringBuffer sb = new StringBuffer();
            for (int i = 1; i < singleData.length; i++) {
                String hex = singleData[i];
                sb.append(HexConvertUtil.hexStringToBinary(hex));
            }
            tempData = sb.toString();
        } else {
            tempData = DataCodec.formatValue(dataStream, 0, 2);
            if (scale > 1) {
                tempData = "" + Double.parseDouble(tempData) / scale;
            } else {
                tempData = "" + Long.parseLong(tempData);
            }
        }
        return tempData;
    }

}
