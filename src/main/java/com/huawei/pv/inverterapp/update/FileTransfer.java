/*
 * Downloads a file from a device over Bluetooth in three stages: start, data frames and finish.
 * All state is static and shared between the senders and the response handlers. Send methods build
 * a frame, close the MyApplication send gate and push the bytes through BluetoothSender.
 * onStartResponse, onDataResponse and onFinishResponse collect incoming chunks and check the head,
 * command, length and CRC16; on a valid reply they reopen the gate and set resultForStart. The
 * drivers downloadFile, downloadFileFrom and getFrameTotal send through runStage, then poll
 * resultForStart and the buffers in 5 ms steps while InverterConfig.isLoading() holds. A 5-byte
 * reply whose second byte is -63 (0xC1 as a signed byte) is treated as an error frame with its
 * code in the third byte.
 */
package com.huawei.pv.inverterapp.update;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.CommandFrame;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model.RegisterItem;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileTransfer {

    /**
     * Number of 5 ms sleeps a send loop waits for the send gate, about 4 seconds in all; after
     * that it leaves without sending anything.
     */
    private static final int WAIT_COUNT = 800;

    /**
     * Length of the short reply frame; every poll loop treats this length plus a second byte of
     * -63 as an error reply.
     */
    private static final int PRESET_COUNT = 5;

    /**
     * Poll step in milliseconds for gate waits and reply polling; the drivers' 2000 polls at this
     * step give a reply timeout of about 10 seconds.
     */
    private static final int WAIT_MILLISEC = 5;

    /**
     * Sleep after a cancelled finish frame, and the step of the 10-step pause taken when the first
     * start reply carries error code 6.
     */
    private static final int LOAD_WAIT_MILLISEC = 500;

    /**
     * Start-stage retry count used during a log download while the log management screen is
     * active.
     */
    private static final int LOG_CHECK_COUNT = 15;

    /**
     * Replaces a reported frame length above 130 when MyApplication's connect flag is set, before
     * the frame count is computed.
     */
    private static final int PACK_HEAD_MAX_LEN = 100;

    /**
     * Written into MyApplication's IP address field before every send in the send loops.
     */
    private static final String RESET_IP = "fileUpdown";

    /**
     * File type strings passed in as type; selectStage picks the stage byte from them and
     * dispatchCommand picks the parameter layout.
     */
    private static final String ACTIVE_ALARMS = "0xA1";

    private static final String REQUEST_ALARMS = "0xA2";

    private static final String GET_FILE_INFO = "0xA3";

    /**
     * Shares the stage choice of GET_FILE_INFO but gets the fillDataHeader body instead of
     * fillFileInfo.
     */
    private static final String UPLOAD_DATA = "0x11";

    /**
     * Index of the data stage in runStage; plus 5 it is also sub-command 6, written into data
     * frames and required in data replies.
     */
    private static final int DOWNLOAD_DATA_STAGE = 1;

    /**
     * Limit on resends of one data frame, on start retries outside log downloads, and on start and
     * finish retries in downloadFileFrom.
     */
    private static final int RESEND_COUNT_MAX = 3;

    /**
     * Index of the finish stage in runStage; it is also reused as byte offset 2, where a 5-byte
     * error frame holds its error code.
     */
    private static final int THIRD_STAGE = 2;

    private static final int FIRST_STAGE = 0;

    /**
     * Chunks received in the start and finish stages are joined here until a full reply can be
     * parsed. A valid 16-byte start reply is left in place, and downloadFile reads it afterwards.
     */
    public static volatile byte[] waitData;

    /**
     * Set false when a download begins and true on several end paths of downloadFile and
     * downloadFileFrom.
     */
    private static boolean cancelled;

    /**
     * Holds two things at different times: the 5-byte error frame copied by onStartResponse, and
     * during the data stage the joined payloads of all accepted frames.
     */
    private static volatile ByteStream appendData;

    /**
     * Collects the chunks of the current data-stage reply; sendDataFrame clears it before each
     * send.
     */
    private static volatile byte[] packData;

    /**
     * Counter shared by the gate-wait loops; each send method resets it before it starts waiting.
     */
    private static int waitCount;

    /**
     * Number of data frames expected, derived from startInfo; getProgress divides by it.
     */
    private static int frameTotal;

    /**
     * Index of the next data frame to request. sendStartFrame resets it, and only onDataResponse
     * increments it, after a frame passes its CRC.
     */
    private static int frameNo;

    /**
     * Incremented by every runStage call. The resend loops compare it with RESEND_COUNT_MAX, so
     * each send counts as one attempt.
     */
    private static int resendCount;

    /**
     * Stage code chosen by selectStage; buildCommand writes it plus one into the frame.
     */
    private static int stage;

    /**
     * Completion flag for the current stage. runStage clears it before sending, and the handlers
     * set it when a reply is accepted, including a start error frame and an oversized finish
     * reply.
     */
    private static volatile boolean resultForStart;

    /**
     * Holds the value from a 9-byte finish status reply, 1 after an oversized finish reply, and 0
     * otherwise. A nonzero value lets the drivers return the joined data.
     */
    private static int finishTag;

    /**
     * Values from the start reply: index 0 is the file length, 1 the frame length in 0–255, and 2
     * the item value. All stay 0 until a valid 16-byte start reply arrives.
     */
    private static int[] startInfo = new int[3];

    /**
     * File type string saved by sendStartFrame and written into every data and finish frame, so
     * the start stage must run before them.
     */
    private static String fileType;

    /**
     * True while downloadFile has a data frame outstanding. onDataResponse clears it on an
     * accepted frame; if it stays true with no result, the data loop stops.
     */
    private static boolean sendingFrame;

    /**
     * Set by a valid start reply. During an active log load, finish frames are skipped until it is
     * set; with zero frames it decides between returning an empty array and null.
     */
    private static boolean startAcked;

    /**
     * Set the value of whether the data is returned.
     *
     * @param result whether the data is returned
     */
    public static void setResultForStart(boolean result) {
        resultForStart = result;
    }

    /**
     * Get whether the download process has ended.
     *
     * @return whether the download process has ended
     */
    public static boolean getCancelled() {
        return cancelled;
    }

    /**
     * Set whether the download process has ended.
     *
     * @param isCancelled whether the download process has ended
     */
    public static void setCancelled(boolean isCancelled) {
        cancelled = isCancelled;
    }

    /**
     * Select the stage.
     */
    public static void selectStage(String type, DeviceInfo arg) {
        // The chosen code reaches the frame as stage + 1; for example, REQUEST_ALARMS with a
        // non-null label and login mode 2 gives 11, written as 12.
        int PreLoginModel = 12;
        // type must not be null; for ACTIVE_ALARMS arg must not be null either, because getType is
        // called on it with no check.
        if (type.equals(ACTIVE_ALARMS)) {
            if (224 == arg.getType()) {
                stage = 4;
            } else {
                stage = 6;
            }
        } else if (type.equals(REQUEST_ALARMS)) {
            // A null arg skips the label test, so the connect flag and login mode alone decide
            // between 11 and 12.
            if (arg != null && arg.getLabel() == null) {
                stage = 6;
            } else if (MyApplication.isConnectFlag() || MyApplication.getLoginMode() == 2) {
                stage = 11;
            } else {
                stage = PreLoginModel;
            }
        } else if (type.equals(GET_FILE_INFO) || type.equals(UPLOAD_DATA)) {
            if (arg != null && arg.getTitle() == null) {
                stage = 3;
            } else {
                stage = 14;
            }
        } else if (type.equals("0xA5")) {
            stage = 6;
        } else if (type.equals("0x62")) {
            stage = 0;
        } else {
            // Any other type string gets stage 3, the same as a file-info request with a null
            // title.
            stage = 3;
        }
    }

    /**
     * Construct a command frame.
     *
     * @return byte stream
     */
    public static ByteStream buildCommand(String type, DeviceInfo arg) {
        // selectStage must run first because the stage field it sets is encoded two fields later.
        selectStage(type, arg);
        ByteStream byteStream = FrameBuilder.applyHeader(new ByteStream());

        // Fixed prefix after the header: command 0x41 and sub-command 5. onStartResponse expects
        // the same two values back in bytes 1 and 2 of the reply.
        DataCodec.encodeParameter(byteStream, 65, 1, 1);
        DataCodec.encodeParameter(byteStream, 5, 1, 1);
        DataCodec.encodeParameter(byteStream, stage
                + 1, 1, 1);
        DataCodec.encodeParameter(byteStream, type, 1, 1);
        // A code of "-1" drops the argument only after the stage was chosen from it, so the frame
        // keeps that stage but gets the default three-byte body.
        boolean isHistoryAlarmFlag = arg != null
                && "-1".equals(arg.getCode());
        if (isHistoryAlarmFlag) {
            arg = null;
        }
        // With a non-null arg, types other than the four that dispatchCommand handles get no
        // parameter bytes after the type.
        if (arg != null) {
            dispatchCommand(type, arg, byteStream);
        } else {
            // Default body written when no argument applies: the bytes 0, 1 and 0.
            int add = 0;
            int sorOrOdr = 1;
            int confirmCode = 0;
            DataCodec.encodeParameter(byteStream, add, 1, 1);
            DataCodec.encodeParameter(byteStream, sorOrOdr, 1, 1);
            DataCodec.encodeParameter(byteStream, confirmCode,
                    1, 1);
        }
        // The CRC16 covers every byte written so far and is appended as a little-endian short; if
        // it fails, the error is only logged and the frame is still returned.
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(
                    byteStream.copyData(), 0,
                    byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logNotice("[download file]CRC fail:"
                    + e.getMessage());
        }
        return byteStream;
    }

    /**
     * Appends the parameter body for ACTIVE_ALARMS, REQUEST_ALARMS, GET_FILE_INFO and UPLOAD_DATA;
     * any other type adds nothing here.
     */
    private static void dispatchCommand(String type, DeviceInfo arg, ByteStream byteStream) {
        if (type.equals(ACTIVE_ALARMS)) {
            fillActiveAlarm(arg,byteStream);
        } else if (type.equals(REQUEST_ALARMS)) {
            fillStartCommand(arg, byteStream);
        } else if (type.equals(GET_FILE_INFO)) {
            fillFileInfo(arg, byteStream);
        } else if (type.equals(UPLOAD_DATA)) {
            fillDataHeader(arg, byteStream);
        }
    }

    /**
     * Writes the file-info body. A null title gives the bytes 0, 1, 0. Otherwise marker 0x30 and
     * length 0x0C come first, then title (2 bytes), unit (1), label and value as hex (4 each) and
     * 0xFF; 2 + 1 + 4 + 4 + 1 = 12 matches the length.
     */
    private static void fillFileInfo(DeviceInfo arg, ByteStream byteStream) {
        int file = 0;
        int code = 1;
        int confirmCode = 0;
        int controlActivationActionValue = 0xFF;
        int dataLen = 0x0C;
        int hisFu = 0x30;
        // The connect flag selects default encoding and its absence selects little-endian; the two
        // branches must keep the same field order and widths.
        if (MyApplication.isConnectFlag()) {
            String title = arg.getTitle();
            String unit = arg.getUnit();
            if (title == null) {
                DataCodec.encodeParameter(byteStream, file, 1, 1);
                DataCodec.encodeParameter(byteStream, code, 1, 1);
                DataCodec.encodeParameter(byteStream, confirmCode, 1, 1);
            } else {
                String asdu = DataCodec.formatHexLong(arg.getLabel());
                String fu = DataCodec.formatHexLong(arg.getValue());
                DataCodec.encodeParameter(byteStream, hisFu, 1, 1);
                DataCodec.encodeParameter(byteStream, dataLen, 1, 1);
                DataCodec.encodeParameter(byteStream, title, 1, 2);
                DataCodec.encodeParameter(byteStream, unit, 1, 1);
                DataCodec.encodeParameter(byteStream, asdu, 1, 4);
                DataCodec.encodeParameter(byteStream, fu, 1, 4);
                DataCodec.encodeParameter(byteStream, controlActivationActionValue, 1, 1);
            }
        } else {
            String title = arg.getTitle();
            String unit = arg.getUnit();
            if (title == null) {
                DataCodec.encodeParameterLittleEndian(byteStream, file, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, code, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, confirmCode, 1, 1);
            } else {
                String asdu = DataCodec.formatHexLong(arg.getLabel());
                String fu = DataCodec.formatHexLong(arg.getValue());
                DataCodec.encodeParameterLittleEndian(byteStream, hisFu, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, dataLen, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, title, 1, 2);
                DataCodec.encodeParameterLittleEndian(byteStream, unit, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, asdu, 1, 4);
                DataCodec.encodeParameterLittleEndian(byteStream, fu, 1, 4);
                DataCodec.encodeParameterLittleEndian(byteStream, controlActivationActionValue, 1, 1);

            }
        }
    }

    /**
     * Same rules as fillFileInfo, but with marker 0x10 and a body of label, value and a 4-byte
     * zero, so 4 + 4 + 4 = 12 bytes matches the 0x0C length.
     */
    private static void fillDataHeader(DeviceInfo arg, ByteStream byteStream) {
        int file = 0;
        int varMin = 1;
        int confirmCode = 0;
        int pv = 0;
        int dataLen = 0x0C;
        int hisFu = 0x10;
        if (MyApplication.isConnectFlag()) {
            String title = arg.getTitle();
            arg.getUnit();
            if (title == null) {
                DataCodec.encodeParameter(byteStream, file, 1, 1);
                DataCodec.encodeParameter(byteStream, varMin, 1, 1);
                DataCodec.encodeParameter(byteStream, confirmCode, 1, 1);
            } else {
                String asdu = DataCodec.formatHexLong(arg.getLabel());
                String fu = DataCodec.formatHexLong(arg.getValue());
                DataCodec.encodeParameter(byteStream, hisFu, 1, 1);
                DataCodec.encodeParameter(byteStream, dataLen, 1, 1);
                DataCodec.encodeParameter(byteStream, asdu, 1, 4);
                DataCodec.encodeParameter(byteStream, fu, 1, 4);
                DataCodec.encodeParameter(byteStream, pv, 1, 4);
            }
        } else {
            String title = arg.getTitle();
            arg.getUnit();
            if (title == null) {
                DataCodec.encodeParameterLittleEndian(byteStream, file, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, varMin, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, confirmCode, 1, 1);
            } else {
                String asdu = DataCodec.formatHexLong(arg.getLabel());
                String fu = DataCodec.formatHexLong(arg.getValue());
                DataCodec.encodeParameterLittleEndian(byteStream, hisFu, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, dataLen, 1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, asdu, 1, 4);
                DataCodec.encodeParameterLittleEndian(byteStream, fu, 1, 4);
                DataCodec.encodeParameterLittleEndian(byteStream, pv, 1, 4);
            }
        }
    }

    /**
     * Login mode 0 takes the simple layout, which always uses default encoding; every other login
     * mode takes fillAlarmCommand.
     */
    private static void fillStartCommand(DeviceInfo arg, ByteStream byteStream) {
        int loginMode = MyApplication.getLoginMode();
        if (loginMode == 0) {
            fillAlarmCommandSimple(arg, byteStream);
        } else {
            fillAlarmCommand(arg, byteStream);
        }
    }

    /**
     * Builds the alarm request body. With no label it writes history command 0x23, length 4 and
     * the parsed code. With a label, login mode 2 writes query 0x21 with label, value and 0xFF (4
     * + 4 + 1 = 9 bytes); other modes write report 0x24 with those fields plus the one-byte
     * sub-type (10 bytes, 0x0a).
     */
    private static void fillAlarmCommand(DeviceInfo arg, ByteStream byteStream) {
        int historyCmd = 0x23;
        int historyLen = 0x04;
        int reportCmd = 0x24;
        int reportLen = 0x0a;
        int queryCmd = 0x21;
        int queryLen = 0x09;
        int endFlag = 0xFF;
        String rawLabel = arg.getLabel();
        String rawValue = arg.getValue();
        int subType = arg.getSubType();
        if (rawLabel == null) {
            try {
                // The code is parsed before anything is written, so a non-numeric code adds no
                // bytes and is only logged.
                int intCode = Integer.parseInt(arg.getCode());
                DataCodec.encodeParameterLittleEndian(byteStream, historyCmd, 1,
                        1);
                DataCodec.encodeParameterLittleEndian(byteStream, historyLen, 1,
                        1);
                DataCodec.encodeParameterLittleEndian(byteStream,
                        intCode, 1, 4);
            } catch (Exception e) {
                LogUtils.logNotice("[download file]History alarm fail:"
                        + e.getMessage());
            }
        } else {
            String label = DataCodec.formatHexLong(rawLabel);
            String value = DataCodec.formatHexLong(rawValue);
            String type = DataCodec.formatHexInt(subType);
            // Only this query branch uses default encoding; the history and report branches here
            // are little-endian.
            if (MyApplication.getLoginMode() == 2) {
                DataCodec.encodeParameter(byteStream, queryCmd, 1, 1);
                DataCodec.encodeParameter(byteStream, queryLen, 1, 1);
                DataCodec.encodeParameter(byteStream, label, 1, 4);
                DataCodec.encodeParameter(byteStream, value, 1, 4);
                DataCodec.encodeParameter(byteStream, endFlag, 1, 1);
            } else {
                DataCodec.encodeParameterLittleEndian(byteStream, reportCmd, 1,
                        1);
                DataCodec.encodeParameterLittleEndian(byteStream, reportLen,
                        1, 1);
                DataCodec.encodeParameterLittleEndian(byteStream, label,
                        1, 4);
                DataCodec.encodeParameterLittleEndian(byteStream, value,
                        1, 4);
                DataCodec.encodeParameterLittleEndian(byteStream, endFlag, 1,
                        1);
                DataCodec.encodeParameterLittleEndian(byteStream, type,
                        1, 1);
            }
        }
    }

    /**
     * Same layouts as fillAlarmCommand, minus the report variant, and with default encoding
     * throughout.
     */
    private static void fillAlarmCommandSimple(DeviceInfo arg, ByteStream byteStream) {
        int historyCmd = 0x23;
        int historyLen = 0x04;
        int queryCmd = 0x21;
        int queryLen = 0x09;
        int endFlag = 0xFF;
        String rawLabel = arg.getLabel();
        String rawValue = arg.getValue();
        if (rawLabel == null) {
            try {
                // Parsing comes before any write, so a bad code leaves the body empty.
                int intCode = Integer.parseInt(arg.getCode());
                DataCodec.encodeParameter(byteStream, historyCmd, 1, 1);
                DataCodec.encodeParameter(byteStream, historyLen, 1, 1);
                DataCodec.encodeParameter(byteStream, intCode, 1,
                        4);
            } catch (Exception e) {
                LogUtils.logNotice("[download file]History alarm fail:"
                        + e.getMessage());
            }
        } else {
            String label = DataCodec.formatHexLong(rawLabel);
            String value = DataCodec.formatHexLong(rawValue);
            DataCodec.encodeParameter(byteStream, queryCmd, 1, 1);
            DataCodec.encodeParameter(byteStream, queryLen, 1, 1);
            DataCodec.encodeParameter(byteStream, label, 1, 4);
            DataCodec.encodeParameter(byteStream, value, 1, 4);
            DataCodec.encodeParameter(byteStream, endFlag, 1, 1);
        }
    }

    /**
     * For type 224 it writes 224, length 2, a one-byte selection and 0; for any other type it
     * writes command 0x11, length 4 and the code as a 4-byte value.
     */
    private static void fillActiveAlarm(DeviceInfo arg, ByteStream byteStream) {
        int activeCmd = 0x11;
        int codeLen = 0x04;
        int selectLen = 0x02;
        int allSelect = 0xFF;

        if (224 == arg.getType()) {
            int select = arg.getLength();
            // A zero length becomes 0xFF (allSelect) unless getName() returns 1, in which case 0
            // is sent.
            if (select == 0) {
                LogUtils.logInfo("arg.getAll():" + arg.getName());
                if (1 != arg.getName()) {
                    select = allSelect;
                }
            }
            try {

                DataCodec.encodeParameter(byteStream, 224, 1, 1);
                DataCodec.encodeParameter(byteStream, selectLen, 1, 1);
                DataCodec.encodeParameter(byteStream, select, 1, 1);
                DataCodec.encodeParameter(byteStream, 0, 1, 1);
            } catch (Exception e) {
                LogUtils.logNotice("1#"
                        + "[download file]active alarms fail:"
                        + e.getMessage());
            }
        } else {
            try {
                // As in the alarm builders, the code is parsed before any write, so a non-numeric
                // code appends nothing.
                int intCode = Integer.parseInt(arg.getCode());
                DataCodec.encodeParameter(byteStream, activeCmd, 1, 1);
                DataCodec.encodeParameter(byteStream, codeLen, 1, 1);
                DataCodec.encodeParameter(byteStream, intCode, 1, 4);
            } catch (Exception e) {
                LogUtils.logNotice("[download file]active alarms fail:"
                        + e.getMessage());
            }
        }
    }


    /**
     * Send a frame.
     */
    public static RegisterData sendStartFrame(
            String fileTpe, DeviceInfo args) {
        // Clears the buffers the start handler fills and resets frameNo, so every start, each
        // retry included, restarts the frame count at 0.
        appendData = null;
        waitData = null;
        frameNo = 0;
        // Saved for the data and finish frames, which read fileType instead of taking it as a
        // parameter.
        fileType = fileTpe;
        waitCount = 0;
        boolean isContinue = true;
        // Sends once when the gate is open; otherwise it waits in 5 ms steps and leaves without
        // sending after WAIT_COUNT waits. The loop also ends if loading stops.
        while (isContinue && InverterConfig.isLoading()) {
            if (MyApplication.canSend()) {
                MyApplication.getInstance().setIpAddress(RESET_IP);
                MyApplication.getInstance().setWifiPassword("1");
                // Closing the gate before sending holds back the other send loops until a response
                // handler reopens it.
                MyApplication.setCanSend(false);
                byte[] arrayBuffer = buildCommand(fileTpe, args).copyData();
                BluetoothSender.getInstance().sendBytes(arrayBuffer);
            } else {
                try {
                    Thread.sleep(WAIT_MILLISEC);
                    waitCount++;
                    if (waitCount < WAIT_COUNT) {
                        continue;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("method name --> sendFrameForStart :"
                            + e.getMessage());
                    // An interrupted sleep continues without counting that wait toward WAIT_COUNT.
                    continue;
                }
            }
            // Reached either after one send or once the wait budget is used up.
            isContinue = false;
        }
        // Always returns null; callers learn the outcome through resultForStart, startInfo and the
        // buffers.
        return null;
    }

    /**
     * Send the finish frame of a file.
     */
    public static RegisterData sendFinishFrame() {
        // The returned object is never read by runStage.
        RegisterData arg = new RegisterData();
        // During an active log load, no finish frame is sent until a start reply has been
        // accepted.
        if (LogManagementActivity.isLogLoadActive() && !startAcked) {
            return arg;
        }
        waitCount = 0;
        boolean isContinue = true;
        // Unlike the start and data loops, this loop does not check isLoading; it ends after a
        // send or after WAIT_COUNT waits.
        while (isContinue) {
            if (MyApplication.canSend()) {
                MyApplication.getInstance().setIpAddress(RESET_IP);
                MyApplication.getInstance().setWifiPassword("3");
                MyApplication.setCanSend(false);
                // Clearing waitData before the send makes onFinishResponse parse the finish reply
                // from an empty buffer.
                waitData = null;
                ByteStream byteStream = buildFinishFrame();
                BluetoothSender.getInstance().sendBytes(
                        byteStream.copyData());
                // Once sent, the returned object reports failure with message code 0; real
                // completion is signalled only through resultForStart.
                arg.setSuccess(false);
                arg.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
            } else {
                try {
                    Thread.sleep(WAIT_MILLISEC);
                    waitCount++;
                    if (waitCount < WAIT_COUNT) {
                        continue;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("Thread sleep fail:"
                            + e.getMessage());
                    continue;
                }
            }
            isContinue = false;
        }
        return arg;
    }

    /**
     * Cancel sending the last frame of a file.
     */
    public static RegisterData cancelFinishFrame() {
        // Sends the same finish frame as sendFinishFrame, sleeps 500 ms after the send, and
        // reopens the send gate at the end whether or not a reply came.
        RegisterData arg = new RegisterData();
        LogUtils.logInfo("#####cancelSendFrameForFinish fileTpe = "
                + fileType);
        if (LogManagementActivity.isLogLoadActive() && !startAcked) {
            return arg;
        }
        waitCount = 0;
        boolean isContinue = true;
        while (isContinue && InverterConfig.isLoading()) {
            if (MyApplication.canSend()) {
                MyApplication.getInstance().setIpAddress(RESET_IP);
                MyApplication.setCanSend(false);
                waitData = null;
                ByteStream byteStream = buildFinishFrame();
                BluetoothSender.getInstance().sendBytes(byteStream.copyData());
                try {
                    Thread.sleep(LOAD_WAIT_MILLISEC);
                } catch (Exception e) {
                    LogUtils.logInfo(
                            "1 cancelSendFrameForFinish Thread sleep fail:"
                            + e.getMessage());
                }
            } else {
                try {
                    Thread.sleep(WAIT_MILLISEC);
                    waitCount++;
                    if (waitCount < WAIT_COUNT) {
                        continue;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("2 cancelSendFrameForFinish"
                            + "Thread sleep fail:"
                            + e.getMessage());
                    continue;
                }
            }
            isContinue = false;
        }
        // Reopened unconditionally, including when the loop ended without sending.
        MyApplication.setCanSend(true);
        return arg;
    }

    /**
     * Handle the returned data.
     */
    public static void onStartResponse(byte[] data) {
        // Each chunk is added to what was received so far; any failed check below drops the whole
        // buffer, so the next chunk must begin a new frame.
        waitData = ByteArrays.concat(waitData, data);
        if (waitData != null && waitData.length >= 1) {
            int headIndex = 0;
            // A buffer whose first byte is not the frame head is discarded at once.
            if (waitData[headIndex] != FrameHead.getHead()) {
                LogUtils.logInfo("getResultForStart head error waitData :"
                        + HexConvertUtil
                        .bytesToDecimalString(waitData));
                waitData = null;
            }
        }
        if (waitData != null && waitData.length >= 2) {
            int typeIndex = 1;
            int stageIndex = 2;
            // -63 is 0xC1 as a signed byte, the command of an error reply; it passes whatever
            // sub-command follows.
            int noStart = -63;
            // the sub command byte is only checked once it has arrived
            if ((waitData[typeIndex] != 65
                    || (waitData.length > stageIndex && waitData[stageIndex] != 5))
                    && waitData[typeIndex] != noStart) {
                LogUtils.logInfo("getResultForStart discard waitData :"
                        + HexConvertUtil
                        .bytesToDecimalString(waitData));
                waitData = null;
            }
        }
        // A normal start reply is exactly 16 bytes: head, command, three skipped bytes, 4-byte
        // file length, 1-byte frame length, 4-byte item and 2-byte CRC (1 + 1 + 3 + 4 + 1 + 4 + 2
        // = 16). Shorter buffers wait for more chunks.
        if (waitData != null && waitData.length == 16) {
            int cmdCodeType = 0x41;
            int fileLenByteCount = 4;
            ByteStream appendData = new ByteStream(waitData);
            // The CRC taken from the last two bytes is compared with the CRC16 of the first 14
            // bytes.
            int returnCRC = appendData.readShortFromEnd();
            appendData.readBytes(1);
            String cmdCode = DataCodec.formatValue(appendData, 1, 1);
            DataCodec.formatValue(appendData, 1, 1);
            DataCodec.formatValue(appendData, 1, 1);
            DataCodec.formatValue(appendData, 1, 1);
            String fileLen = DataCodec.formatValue(appendData, 1, fileLenByteCount);
            String frameLen = DataCodec.formatValue(appendData, 1, 1);
            String item = DataCodec.formatValue(appendData, 1, fileLenByteCount);
            ByteStream tmp = new ByteStream();
            tmp.appendBytes(waitData, waitData.length - 2);
            byte[] body = tmp.copyData();
            try {
                int funCode = Integer.parseInt(cmdCode);
                int crc = DataCodec.crc16(body, 0, body.length - 1);
                LogUtils.logMessage("CRC:" + (crc == returnCRC) + " ,CRC= " + crc + " ,returnCRC= "
                        + returnCRC);
                // On a CRC or command mismatch nothing is stored and the gate stays closed, so the
                // caller polls until its timeout and may retry.
                if (crc == returnCRC && funCode == cmdCodeType) {
                    int file_len = Integer.parseInt(fileLen);
                    int frame_len = Integer.parseInt(frameLen);
                    int i = Integer.parseInt(item);
                    // The frame length byte can come back negative; adding 256 maps it into 0–255,
                    // so -56 becomes 200.
                    if (frame_len < 0) {
                        frame_len = 256 + frame_len;
                    }
                    startInfo[0] = file_len;
                    startInfo[1] = frame_len;
                    startInfo[2] = i;
                    LogUtils.logInfo("Start parse and load file:" + "file_len:"
                            + file_len + "frame_len:" + frame_len
                            + "item:" + i);
                    // waitData is not cleared here; downloadFile's isStartPending needs it
                    // non-null to treat the start as done.
                    setResultForStart(true);
                    LogUtils.logInfo("2222 resultForStart = "
                            + resultForStart);
                    startAcked = true;
                    // Reopening the gate lets the data stage send its first frame.
                    MyApplication.setCanSend(true);
                }
            } catch (Exception e) {
                // A parse failure reopens the gate but sets no result, so the caller still waits
                // until its timeout.
                MyApplication.setCanSend(true);
                LogUtils.logNotice(
                        "[Start downloading]parse normal code fail:"
                                + e.getMessage());
            }

        } else if (waitData != null && waitData.length == 5) {
            // A 5-byte reply with command -63 is moved into appendData and waitData is cleared.
            // The drivers test for exactly that pair, with the error code at byte 2.
            int intCode = -63;
            ByteStream appendData = new ByteStream(waitData);
            appendData.readBytes(1);
            String cmdCode = DataCodec.formatValue(appendData, 1, 1);
            try {
                int code = Integer.parseInt(cmdCode);
                if (code == intCode) {
                    if (FileTransfer.appendData == null) {
                        FileTransfer.appendData = new ByteStream();
                    }
                    FileTransfer.appendData.setData(waitData);
                    MyApplication.setCanSend(true);
                    LogUtils.logInfo(" fileUpDown getResultForStart fail! "
                            + ",errorCode:" + waitData[2]);
                    LogUtils.reportSuccess(
                            " fileUpDown getResultForStart fail! "
                                    + ",errorCode:"
                                    + waitData[2]);
                    // The result flag is set for an error too, so polling loops stop waiting; they
                    // tell an error from success by waitData being null.
                    setResultForStart(true);
                    waitData = null;
                }
            } catch (Exception e) {
                LogUtils.logNotice("[Start downloading]"
                        + "parse abnormal code fail:"
                        + e.getMessage());
                MyApplication.setCanSend(true);
            }

        }
    }

    /**
     * Generate a command template.
     */
    public static CommandFrame buildLoadTemplate() {
        // Template for data-frame requests: command 0x41, sub-command 6, and data length 3, which
        // covers the one-byte file type and the two-byte frame number. buildDataFrame takes
        // dataLen's value and cmdCode's width from it and supplies the other values itself.
        CommandFrame arg = new CommandFrame();
        String downloadWarn = "0x41";
        String downloadButton = "0x06";
        String all = "0x03";
        String zero = "0";
        List<RegisterItem> items = new ArrayList<RegisterItem>();
        List<RegisterItem> respArgs = new ArrayList<RegisterItem>();
        items.add(new RegisterItem("cmdCode", downloadWarn, 1, 0));
        items.add(new RegisterItem("subCmd", downloadButton, 1, 0));
        items.add(new RegisterItem("dataLen", all, 1, 0));
        items.add(new RegisterItem("fileType", fileType, 1, 0));
        items.add(new RegisterItem("frameNo", zero, 2, 0));
        respArgs.add(new RegisterItem("cmdCode", 1, 0));
        respArgs.add(new RegisterItem("subCmd", 1, 0));
        respArgs.add(new RegisterItem("dataLen", 1, 0));
        respArgs.add(new RegisterItem("fileType", 1, 0));
        arg.setRequestItems(items);
        arg.setResponseItems(respArgs);
        return arg;
    }

    /**
     * Second stage: downloading data.
     */
    public static void sendDataFrame() {
        // Clearing packData before sending makes onDataResponse parse only the reply to this
        // frame.
        packData = null;
        // Nothing is sent when the start reply gave a file length of 0.
        if (startInfo[0] != 0) {
            waitCount = 0;
            boolean isContinue = true;
            while (isContinue && InverterConfig.isLoading()) {
                if (MyApplication.canSend()) {
                    MyApplication.getInstance().setIpAddress(RESET_IP);
                    MyApplication.getInstance().setWifiPassword("2");
                    MyApplication.setCanSend(false);
                    // The frame number sent is the shared frameNo, so the same frame is requested
                    // again until onDataResponse advances it.
                    byte[] arrayBuffer = buildDataFrame(frameNo)
                            .copyData();
                    BluetoothSender.getInstance()
                            .sendBytes(arrayBuffer);
                } else {
                    try {
                        Thread.sleep(WAIT_MILLISEC);
                        waitCount++;
                        if (waitCount < WAIT_COUNT) {
                            continue;
                        }
                    } catch (Exception e) {
                        LogUtils.logNotice("Thread sleep error:"
                                + e.getMessage());
                        continue;
                    }
                }
                isContinue = false;
            }
        }
    }

    /**
     * Parse and assemble packets.
     *
     * @param args received data
     */
    @SuppressLint("NewApi")
    public static synchronized void onDataResponse(byte[] args) {
        // Collects data-stage chunks; synchronized so that two calls cannot interleave their joins
        // into packData.
        packData = ByteArrays.concat(packData, args);
        if (packData != null && packData.length >= 1) {
            int headIndex = 0;
            if (packData[headIndex] != FrameHead.getHead()) {
                LogUtils.logInfo("getResultForUploading head error packData :"
                        + HexConvertUtil
                        .bytesToDecimalString(packData));
                packData = null;
            }
        }
        // Once three bytes are present, a normal reply must carry command 65 (0x41) and
        // sub-command 6; an error command of -63 passes with any sub-command.
        if (packData != null && packData.length > 2) {
            int typeIndex = 1;
            int stageIndex = 2;
            int noStart = -63;
            if ((packData[typeIndex] != 65 || packData[stageIndex] != DOWNLOAD_DATA_STAGE + 5)
                    && packData[typeIndex] != noStart) {
                LogUtils.logInfo("getResultForUploading discard packData :"
                        + HexConvertUtil
                        .bytesToDecimalString(packData));
                packData = null;
            }
        }
        if (packData != null) {
            // A normal reply needs more than 9 bytes before its length byte is used; any buffer of
            // 1 to 9 bytes other than exactly 5 just waits.
            if (packData.length > 9) {
                int cmdCodeType = 0x41;
                ByteStream appendData = new ByteStream(packData);
                appendData.readBytes(1);
                String cmdCode = DataCodec.formatValue(appendData, 1, 1);
                DataCodec.formatValue(appendData, 1, 1);
                // The length byte follows the sub-command, at offset 3 of the frame.
                byte[] dalenByte = {appendData.copyData()[0]};
                String dalen = HexConvertUtil.bytesToDecimalString(dalenByte);
                appendData.readBytes(1);
                try {
                    int headByteCount = 6;
                    // The expected total is the length field plus 6 bytes for head, command,
                    // sub-command, length and the 2-byte CRC; a length of 103 gives 109 bytes.
                    int danum = Integer.parseInt(dalen) + headByteCount;
                    int funCode = Integer.parseInt(cmdCode);
                    LogUtils.logInfo("packData.length:" + packData.length
                            + "   dalen:" + danum + "cmdCode = "
                            + cmdCode);
                    // Only an exact size is checked; shorter buffers wait for more chunks, and
                    // longer ones are handled below.
                    if (packData.length == danum) {
                        ByteStream appendData1 = new ByteStream(
                                packData);
                        int returnCRC = appendData1
                                .readShortFromEnd();
                        ByteStream tmp = new ByteStream();
                        tmp.appendBytes(packData, packData.length - 2);
                        byte[] body = tmp.copyData();
                        int crc = DataCodec.crc16(body, 0, body.length - 1);
                        if (crc == returnCRC && funCode == cmdCodeType) {
                            // The payload starts at offset 7, after head, command, sub-command,
                            // length, file type and the 2-byte frame number, and stops before the
                            // CRC. With a length of 103 it is bytes 7 to 106, 100 bytes in all.
                            byte[] newData = Arrays.copyOfRange(
                                    packData, 7,
                                    packData.length - 2);
                            // A null or empty collector is replaced by a new stream; otherwise the
                            // payload is appended after the earlier frames.
                            if (FileTransfer.appendData == null
                                    || FileTransfer.appendData.copyData().length <= 0) {
                                FileTransfer.appendData = new ByteStream();
                            }
                            FileTransfer.appendData.appendArray(newData);
                            // Advancing frameNo here is what moves the drivers on, because
                            // sendDataFrame always requests the current frameNo.
                            frameNo++;
                            setResultForStart(true);
                            sendingFrame = false;
                            MyApplication.setCanSend(true);
                        } else {
                            // On a CRC or command mismatch the gate stays closed and no result is
                            // set, so the driver times out and resends the frame.
                            LogUtils.logInfo("CRC:" + crc + " returnCRC:" + returnCRC + ",funCode=" + funCode);
                        }
                    } else if (packData.length > danum) {
                        // A buffer longer than expected reopens the gate but is kept, so no later
                        // chunk can match the exact size until sendDataFrame clears it.
                        LogUtils.logInfo("###### getResultForUploading packData.length > dalen "
                                + "packData.length= " + packData.length + " ,dalen = " + danum);
                        MyApplication.setCanSend(true);
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("[Downloading file] "
                            + "parse normal code fail:"
                            + e.getMessage());
                    MyApplication.setCanSend(true);
                }


            } else if (packData.length == 5) {
                int intCode = -63;
                ByteStream appendData = new ByteStream(packData);
                appendData.readBytes(1);
                String cmdCode = DataCodec.formatValue(appendData, 1, 1);
                try {
                    int code = Integer.parseInt(cmdCode);
                    if (code == intCode) {
                        // The error frame is kept in packData for the download loops and the gate
                        // is reopened.
                        MyApplication.setCanSend(true);
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("[Downloading file] "
                            + "parse abnormal code fail:"
                            + e.getMessage());
                    MyApplication.setCanSend(true);
                }

            }
        }
    }

    /**
     * Construct a data frame.
     *
     * @param index frame sequence number
     * @return byte stream
     */
    public static ByteStream buildDataFrame(int index) {
        // Fields follow the template's order: header, 0x41, 6, 3, file type and the 2-byte index,
        // then the CRC16 as a little-endian short.
        CommandFrame arg = buildLoadTemplate();
        List<RegisterItem> reqArgs = arg.getRequestItems();
        ByteStream byteStream = FrameBuilder.applyHeader(new ByteStream());
        for (RegisterItem regArg : reqArgs) {
            if (regArg.getName().equals("cmdCode")) {
                DataCodec.encodeParameter(byteStream, 0x41, 1, regArg.getByteLength());
            }
            if (regArg.getName().equals("subCmd")) {
                DataCodec.encodeParameter(byteStream, DOWNLOAD_DATA_STAGE + 5, 1, 1);
            }
            if (regArg.getName().equals("dataLen")) {
                DataCodec.encodeParameter(byteStream, regArg.getValue(), 1, 1);
            }
            if (regArg.getName().equals("fileType")) {
                DataCodec.encodeParameter(byteStream, fileType, 1, 1);
            }
            if (regArg.getName().equals("frameNo")) {
                // index is the frame number requested from the device; the drivers pass the shared
                // frameNo.
                DataCodec.encodeParameter(byteStream, index, 1, 2);
            }
        }
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logNotice("[Create loading command] fail:" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * Finish downloading data.
     */
    public static CommandFrame buildFinishTemplate() {
        // Finish template: command 0x41, sub-command 0x0c and data length 1, which covers just the
        // file type byte.
        String downloadWarn = "0x41";
        String sendButton = "0x0c";
        String one = "0x01";
        CommandFrame arg = new CommandFrame();
        List<RegisterItem> items = new ArrayList<RegisterItem>();
        items.add(new RegisterItem("cmdCode", downloadWarn, 1, 0));
        items.add(new RegisterItem("subCmd", sendButton, 1, 0));
        items.add(new RegisterItem("dataLen", one, 1, 0));
        items.add(new RegisterItem("fileType", fileType, 1, 0));
        arg.setRequestItems(items);
        return arg;
    }


    /**
     * Finish downloading data, combine request frames.
     */
    public static ByteStream buildFinishFrame() {
        // Only names and byte widths come from the template; command, sub-command and length
        // values are fixed here, and fileType is the value saved by sendStartFrame.
        CommandFrame arg = buildFinishTemplate();
        List<RegisterItem> reqArgs = arg.getRequestItems();
        ByteStream byteStream = FrameBuilder.applyHeader(new ByteStream());
        for (RegisterItem regArg : reqArgs) {
            if (regArg.getName().equals("cmdCode")) {
                int cmdCode = 0x41;
                DataCodec.encodeParameter(byteStream, cmdCode, 1, regArg.getByteLength());
            }
            if (regArg.getName().equals("subCmd")) {
                int subCmd = 0x0c;
                DataCodec.encodeParameter(byteStream, subCmd, 1, regArg.getByteLength());
            }

            if (regArg.getName().equals("dataLen")) {
                DataCodec.encodeParameter(byteStream, 1, 1, regArg.getByteLength());
            }

            if (regArg.getName().equals("fileType")) {
                DataCodec.encodeParameter(byteStream, fileType, 1, regArg.getByteLength());
            }
        }
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream
                    .copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logNotice("[Finish to download command] fail:"
                    + e.getMessage());
        }
        return byteStream;
    }

    /**
     * Handle the returned data in the third stage.
     */
    public static void onFinishResponse(byte[] data) {
        // finishTag is reset on every chunk, so only a reply completed by this call can leave it
        // nonzero.
        finishTag = 0;
        LogUtils.logInfo("getloadFinishResult receive.length:" + data.length);
        waitData = ByteArrays.concat(waitData, data);
        if (waitData != null) {
            LogUtils.logInfo("getloadFinishResult waitData.length:"
                    + waitData.length);
            // Order matters: the oversize check may clear waitData, and the 9-byte and 5-byte
            // checks then skip.
            rejectOversized(waitData);
            checkFinishStatus(waitData);
            checkFinishReply(waitData);
        }
    }

    /**
     * Discard the received data if it is longer than 9 bytes.
     *
     * @param data information package
     */
    private static void rejectOversized(byte[] data) {
        // Tests the shared waitData, which onFinishResponse passes in as data.
        if (waitData.length > 9) {
            waitData = null;
            // An oversized reply ends the stage as finished: the result is set and finishTag
            // becomes 1, so downloadFile's isFinishTagSet turns true and the joined data is
            // returned.
            setResultForStart(true);
            finishTag = 1;
            LogUtils.logInfo("fileupdownService lenOver9.");
        }
    }

    /**
     * Check the return result of the third stage.
     *
     * @param data received data
     */
    private static void checkFinishReply(byte[] data) {
        // Handles a 5-byte finish ack: a CRC16 match over the first three bytes plus command 0x41
        // ends the stage with finishTag left at 0. downloadFile then returns waitData instead of
        // the joined data, and a -63 error frame fails this check and is caught by the driver's
        // own poll.
        if (waitData != null && waitData.length == 5) {
            int cmd = 0x41;
            ByteStream appendData = new ByteStream(waitData);
            int returnCRC = appendData.readShortFromEnd();
            appendData.readBytes(1);
            String cmdCode = DataCodec.formatValue(appendData, 1, 1);
            ByteStream tmp = new ByteStream();
            tmp.appendBytes(waitData, waitData.length - 2);
            byte[] body = tmp.copyData();
            try {

                int crc = DataCodec.crc16(body, 0, body.length - 1);
                int code = Integer.parseInt(cmdCode);
                LogUtils.logInfo("5 crc = " + crc + " , returnCRC= " + returnCRC
                        + " , cmmCode= " + code);
                if (crc == returnCRC && code == cmd) {
                    MyApplication.setCanSend(true);
                    setResultForStart(true);
                }
            } catch (Exception e) {
                LogUtils.logNotice("Return for finishing upload fail:"
                        + e.getMessage());
                MyApplication.setCanSend(true);
            }

        }
    }

    /**
     * Check the third stage status.
     *
     * @param data received data
     */
    private static void checkFinishStatus(byte[] data) {
        // A 9-byte status reply is head, command, three skipped bytes, a 2-byte value and the
        // 2-byte CRC (1 + 1 + 3 + 2 + 2 = 9).
        int headIndex = 0;
        if (waitData != null && waitData.length == 9
                && waitData[headIndex] == FrameHead.getHead()) {
            int len = 2;
            int byteNumber = 1;
            int cmdCodeType = 0x41;
            ByteStream byteStream = new ByteStream(waitData);
            int returnCRC = byteStream.readShortFromEnd();
            byteStream.readBytes(byteNumber);
            String cmdCode = DataCodec.formatValue(byteStream, 1, 1);
            DataCodec.formatValue(byteStream, 1, 1);
            DataCodec.formatValue(byteStream, 1, 1);
            DataCodec.formatValue(byteStream, 1, 1);
            // The two bytes before the CRC are copied before they are consumed, then turned into a
            // decimal string and parsed into finishTag.
            byte[] cCRC = {byteStream.copyData()[0],
                    byteStream.copyData()[1]};
            DataCodec.formatValue(byteStream, 1, len);
            String cCRCstr = HexConvertUtil.bytesToDecimalString(cCRC);
            ByteStream tmp = new ByteStream();
            tmp.appendBytes(waitData, waitData.length - 2);
            byte[] body = tmp.copyData();
            try {
                int crc = DataCodec.crc16(body, 0, body.length - 1);
                int code = Integer.parseInt(cmdCode);
                LogUtils.logInfo("5 crc = " + crc + " , returnCRC= " + returnCRC
                        + " , cmmCode= " + code + ",cCRC = " + cCRCstr);
                if (crc == returnCRC && code == cmdCodeType) {
                    // resultForStart is set before finishTag is parsed, so a parse failure still
                    // ends the wait but leaves finishTag at 0.
                    setResultForStart(true);
                    finishTag = Integer.parseInt(cCRCstr);
                    MyApplication.setCanSend(true);
                }
                LogUtils.logInfo("4 resultForStart = "
                        + resultForStart);
            } catch (Exception e) {
                LogUtils.logNotice("Return for finishing upload fail:"
                        + e.getMessage());
                MyApplication.setCanSend(true);
            }

        }
    }

    /**
     * Clears the result flag before each send so the polls only see a reply to this send. It then
     * increments resendCount once per call, which the resend loops rely on to end; type and args
     * are used only by the start stage.
     */
    private static void runStage(int stage, String type, DeviceInfo args) {
        setResultForStart(false);
        switch (stage) {
            case FIRST_STAGE:
                sendStartFrame(type, args);
                break;
            case DOWNLOAD_DATA_STAGE:
                sendDataFrame();
                break;
            case THIRD_STAGE:
                sendFinishFrame();
                break;
            default:
                break;
        }
        resendCount++;
    }

    /**
     * Download a file through the start, data and finish stages.
     *
     * @param activity Activity
     * @param type     file type
     * @param arg      argument
     */
    public static byte[] downloadFile(Activity activity,
                                      String type, DeviceInfo arg) {
        // 2000 polls of WAIT_MILLISEC give a reply timeout of about 10 seconds per send.
        int dueData = 2000;
        // Serves three roles: the number of 500 ms steps in the first error-6 pause, the step
        // count that splits each start retry's backoff, and the start retry count for log
        // downloads outside the log screen.
        int dueData1 = 10;
        int asdu = 0;
        // -63 is the signed-byte command 0xC1 of an error frame; number 6 is the error code that
        // leads to a pause and a retry rather than an abort.
        int intCode = -63;
        int number = 6;
        // Backoff before a start retry is 5 s normally and 8 s for log downloads; data-frame
        // retries always sleep 5 s.
        final int waTime = 5 * 1000;
        final int waTime1 = 8 * 1000;
        // All shared state is reset, since an earlier download may have left buffers, flags and
        // counters set.
        sendingFrame = false;
        startAcked = false;
        startInfo = null;
        appendData = null;
        waitData = null;
        startInfo = new int[3];
        resendCount = 0;
        setCancelled(false);
        // runStage also resets frameNo and both start buffers through sendStartFrame.
        runStage(FIRST_STAGE, type, arg);
        // The first stage: start
        LogUtils.logInfo(type
                + "--> fileupdownload after start before download Database.isLoading()"
                + InverterConfig.isLoading());
        int reSendCount = 3;
        try {
            for (int count = 0; count < dueData && InverterConfig
                    .isLoading(); count++) {
                // onStartResponse signals an error by clearing waitData and storing the 5-byte
                // frame in appendData, with the code at index THIRD_STAGE (2).
                if (waitData == null && appendData != null
                        && appendData.copyData() != null
                        && PRESET_COUNT == appendData.copyData().length
                        && appendData.copyData()[1]
                        == intCode) {
                    // Any code other than 6 aborts: a finish frame is sent and the error frame is
                    // returned to the caller.
                    if (appendData.copyData()[THIRD_STAGE] != number) {
                        runStage(THIRD_STAGE, "", null);
                        MyApplication.setCanSend(true);
                        MyApplication.setCanSend(true);
                        return appendData.copyData();
                    }

                    // Code 6 pauses 10 × 500 ms = 5 s and leaves the poll; isStartPending then
                    // sees waitData null and the retry loop runs.
                    try {
                        for (int i = 0; i < dueData1
                                && InverterConfig.isLoading(); i++) {
                            Thread.sleep(LOAD_WAIT_MILLISEC);
                        }
                    } catch (Exception e) {
                        LogUtils.logInfo(
                                "FileUpdownService thread sleep 2 exception:"
                                        + e.getMessage());

                    }
                    break;
                }
                // A valid start reply ends the poll; fileLen and frameLen are then read from
                // startInfo.
                if (resultForStart) {
                    break;
                }
                try {
                    Thread.sleep(WAIT_MILLISEC);
                } catch (Exception e) {
                    LogUtils.logInfo(
                            "FileUpdownService thread sleep 1 exception:"
                                    + e.toString());
                }
            }
        } catch (Exception e) {
            LogUtils.logInfo("method name --> fileUpService :"
                    + e.toString());
        }
        int fileLen = startInfo[0];
        int frameLen = startInfo[1];
        LogUtils.logInfo("result = " + Arrays.toString(startInfo)
                + " ,waitData= " + Arrays.toString(waitData)
                + " ,isFlag2()= " + isStartPending() + ",fileLen = " + fileLen
                + ",frameLen " + frameLen + ",resultForStart= " + resultForStart);
        // Retries the start stage when no result arrived, or when an error frame set the result
        // but left waitData null.
        if (isStartPending()) {
            int count = 0;
            int backoffMs = asdu;
            // Sets the retry budget: 15 during a log download with the log screen active, 10 for
            // other log downloads, 3 otherwise. A log download's 8000 ms backoff is slept as 10
            // steps of 800 ms.
            if (MyApplication.isLogDownloading()) {
                if (LogManagementActivity.isLogLoadActive()) {
                    reSendCount = LOG_CHECK_COUNT;
                } else {
                    reSendCount = dueData1;
                }
                LogUtils.logInfo("isDownloadLog" + reSendCount);
                backoffMs = waTime1;
            } else {
                reSendCount = RESEND_COUNT_MAX;
                backoffMs = waTime;
            }
            while (count < reSendCount
                    && InverterConfig.isLoading()) {
                // Buffers are cleared so only replies to this retry are checked.
                appendData = null;
                waitData = null;
                count++;
                MyApplication.setCanSend(true);
                LogUtils.logInfo(
                        "######resend..  start loading....sendCommand(0),count:"
                                + count + ",reSendCount" + reSendCount);
                runStage(FIRST_STAGE, type, arg);
                try {
                    for (int i = 0; i < dueData
                            && InverterConfig.isLoading(); i++) {
                        if (waitData == null
                                && appendData != null
                                && appendData.copyData() != null
                                && PRESET_COUNT == appendData
                                .copyData().length
                                && appendData.copyData()[1] == intCode) {
                            // Code 6 before the last attempt waits out the backoff and breaks to
                            // the next attempt. On the last attempt, or with any other code, a
                            // finish frame is sent and an empty array returned; with reSendCount
                            // 3, a code 6 on the third try returns an empty array.
                            if (count < reSendCount
                                    && appendData.copyData()[THIRD_STAGE] == number) {
                                LogUtils.logInfo("C1 06 error code ,count:"
                                        + count + "," + reSendCount);

                                try {
                                    int waitItem = backoffMs / dueData1;
                                    for (int k = 0;
                                         k < dueData1
                                                 && InverterConfig.isLoading();
                                         k++) {
                                        Thread.sleep(waitItem);
                                    }
                                } catch (Exception e) {
                                    LogUtils.logInfo(
                                            "FileUpdownService thread sleep 2 exception:"
                                                    + e.getMessage());

                                }
                                break;
                            } else {
                                LogUtils.logInfo(count +
                                                "," + reSendCount
                                                + "return error data appenData.getBuffer().length:"
                                                + appendData.copyData().length
                                                + "," + appendData.copyData()[1]
                                                + "," + appendData.copyData()[THIRD_STAGE]);
                                runStage(THIRD_STAGE, "", null);
                                MyApplication.setCanSend(true);
                                MyApplication.setCanSend(true);
                                return new byte[0];
                            }

                        } else if (resultForStart) {
                            LogUtils.logInfo("reSendCount:"
                                    + reSendCount + ",count" + count);
                            LogUtils.logInfo("get the date count:"
                                    + count + "," + resultForStart);

                            // Only a reply that is not an error frame ends the retries: count is
                            // set to reSendCount to leave the outer loop, and the lengths are read
                            // again from the fresh startInfo.
                            if (waitData[1] != intCode && waitData[THIRD_STAGE] != number) {
                                count = reSendCount;

                                fileLen = startInfo[0];
                                frameLen = startInfo[1];
                                LogUtils.logInfo("re get fileLen = " + fileLen
                                        + " , frameLen = " + frameLen);
                            }
                            break;
                        } else {
                            try {
                                Thread.sleep(WAIT_MILLISEC);
                            } catch (Exception e) {
                                LogUtils.logInfo(
                                        "FileUpdownService thread sleep 2 exception:"
                                                + e.getMessage());
                            }

                        }
                    }

                    // The last attempt timed out with no reply, so a finish frame is sent and null
                    // returned.
                    if (count == reSendCount && !resultForStart) {
                        runStage(THIRD_STAGE, "", null);
                        MyApplication.setCanSend(true);
                        MyApplication.setCanSend(true);
                        LogUtils.logInfo("reSend 0 get Data fail");
                        return null;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("method name --> fileUpService :" + e.getMessage());
                }
            }
        }
        frameTotal = 0;
        // Over USB the frame length is limited to PACK_HEAD_MAX_LEN.
        if (MyApplication.isConnectFlag() && frameLen > 130) {
            if (InverterConfig.isLoading()) {
                frameLen = PACK_HEAD_MAX_LEN;
            }
        }
        // Ceiling division with a zero guard: 1000 bytes in 100-byte frames gives 10 frames, and
        // 1050 bytes gives 11.
        if (hasFrameLen(frameLen)) {
            frameTotal = fileLen % frameLen == 0 ? fileLen
                    / frameLen : fileLen / frameLen + 1;
        }
        // A file length of 0 forces zero frames, so the data stage is skipped.
        if (fileLen == 0) {
            frameTotal = 0;
        }

        // The second stage: load data
        LogUtils.logMessage(
                "--sendCommand 1----fameNo:" + frameNo + "frameTotal:"
                        + frameTotal + "Database.isLoading():"
                        + InverterConfig.isLoading());
        if (hasStartInfo()) {
            try {
                // The start error copy is dropped so appendData collects only data payloads.
                appendData = null;
                while (frameNo < frameTotal
                        && InverterConfig.isLoading()) {
                    // A new frame is sent only when none is outstanding. On success onDataResponse
                    // clears sendingFrame and increments frameNo, so the next pass sends the
                    // following frame.
                    if (!sendingFrame) {
                        sendingFrame = true;
                        resendCount = 0;
                        MyApplication.setCanSend(true);
                        // Send the current frame and wait for its response.
                        runStage(DOWNLOAD_DATA_STAGE, "", null);
                        for (int count = 0; count < dueData
                                && InverterConfig.isLoading(); count++) {
                            if (resultForStart) {
                                sendingFrame = false;
                                break;
                            }
                            // An error frame aborts the whole download: a finish frame is sent and
                            // the error frame returned.
                            if (packData != null
                                    && PRESET_COUNT == packData.length
                                    && packData[1] == intCode) {
                                runStage(THIRD_STAGE, "", null);
                                MyApplication.setCanSend(true);
                                MyApplication.setCanSend(true);
                                return packData;
                            }
                            try {
                                Thread.sleep(WAIT_MILLISEC);
                            } catch (Exception e) {
                                LogUtils.logInfo(
                                        "send loading data sleep Exception" +
                                                e.getMessage());
                            }
                        }
                        // A timeout, or a result with no received data, starts the resend loop for
                        // the same frameNo.
                        if (!resultForStart ||
                                packData == null || packData.length <= 0) {
                            resendCount = 0;
                            // runStage increments resendCount once per pass, so a frame is sent
                            // again at most three times.
                            while (resendCount < RESEND_COUNT_MAX
                                    && InverterConfig.isLoading()) {
                                MyApplication.setCanSend(true);
                                LogUtils.logInfo(
                                        "resend..  loading data....sendCommand(1):count"
                                                + resendCount);
                                runStage(DOWNLOAD_DATA_STAGE, "", null);
                                for (int count = 0; count < dueData
                                        && InverterConfig.isLoading();
                                     count++) {
                                    if (resultForStart) {
                                        sendingFrame = false;
                                        // Setting resendCount to the maximum ends the resend loop
                                        // once the frame is accepted.
                                        resendCount = RESEND_COUNT_MAX;
                                        break;
                                    }
                                    if (packData != null
                                            && PRESET_COUNT == packData.length
                                            && packData[1] == intCode) {
                                        // runStage has already incremented resendCount, so a code
                                        // 6 pauses 5 s and retries only after the first and second
                                        // resend; on the third the download aborts with the error
                                        // frame.
                                        if (resendCount < RESEND_COUNT_MAX
                                                && packData[THIRD_STAGE] == number) {
                                            try {
                                                Thread.sleep(waTime);
                                            } catch (Exception e) {
                                                LogUtils.logInfo(
                                                        "FileUpdownService thread sleep 2 exception:" +
                                                                e.getMessage());
                                            }
                                            break;
                                        }
                                        runStage(THIRD_STAGE, "", null);
                                        MyApplication.setCanSend(true);
                                        MyApplication.setCanSend(true);
                                        return packData;
                                    }

                                    try {
                                        Thread.sleep(WAIT_MILLISEC);
                                    } catch (Exception e) {
                                        LogUtils.logInfo(
                                                "re send loading data sleep Exception" +
                                                        e.getMessage());

                                    }

                                }
                            }
                        }

                    } else if (resultForStart) {
                        // A frame still marked outstanding but with a result is released, so the
                        // next pass sends the following frame.
                        sendingFrame = false;
                    } else {
                        // A frame still outstanding with no result means every resend failed; the
                        // data stage ends with frameNo below frameTotal.
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("method name --> fileUpService :" + e.getMessage());
            }
        }
        LogUtils.logMessage(
                "--sendCommand 2----fameNo:" + frameNo + "frameTotal:"
                        + frameTotal + "Database.isLoading():"
                        + InverterConfig.isLoading());
        MyApplication.setCanSend(true);
        int count = 0;
        // waitData is cleared before the finish frame so the poll below only sees the finish
        // reply.
        waitData = null;
        runStage(THIRD_STAGE, "", null);
        LogUtils.logInfo("1 resultForStart = " + resultForStart);
        try {
            while (count < dueData
                    && InverterConfig.isLoading()) {
                if (resultForStart) {
                    LogUtils.logInfo("send finish complete ");
                    break;
                }
                // A finish error frame ends the download with that frame, or with an empty array
                // when there were no frames.
                if (waitData != null && PRESET_COUNT == waitData.length
                        && waitData[1] == intCode) {
                    setCancelled(true);
                    MyApplication.setCanSend(true);
                    return !(frameTotal == 0) ? waitData
                            : new byte[0];
                }
                try {
                    Thread.sleep(WAIT_MILLISEC);
                } catch (Exception e) {
                    LogUtils.logInfo("send finish sleep Exception" +
                            e.getMessage());

                }
                count++;
            }
        } catch (Exception e) {
            LogUtils.logInfo("method name --> fileUpService :" + e.getMessage());
        }
        // Any frame missing after the data stage gives null, even when the finish reply arrived.
        if (isFrameCountMismatch()) {
            LogUtils.logInfo("fameNo != frameTotal ,loadData fail");
            MyApplication.setCanSend(true);
            LogUtils.logInfo("reSend 3 get Data fail");
            return null;
        } else {
            LogUtils.reportSuccess("finish check :"
                    + Arrays.toString(startInfo) + ",finishTag" + finishTag
                    + ",appenData:" + appendData);
            LogUtils.logInfo("finish check :"
                    + Arrays.toString(startInfo) + ",finishTag" + finishTag
                    + ",appenData:" + appendData);

            // finishTag is nonzero only after a 9-byte status reply or an oversized finish reply;
            // a plain 5-byte ack leaves it 0, and the method then returns waitData further down.
            if (isFinishTagSet()) {
                int cCRC = finishTag;
                if (appendData == null || frameTotal == 0) {
                    frameNo = 0;
                    setCancelled(true);
                    LogUtils.logInfo("Finish to upload data ,data is null!");
                    MyApplication.setCanSend(true);
                    // With zero frames, an accepted start gives an empty array; otherwise the
                    // result is null.
                    if (frameTotal == 0 && startAcked) {
                        return new byte[0];
                    }
                    return null;

                }
                byte[] bytes = appendData.copyData();
                try {
                    // The CRC16 of the joined payload is only logged next to finishTag before the
                    // bytes are returned.
                    int crc = DataCodec.crc16(bytes, 0,
                            bytes.length - 1);
                    LogUtils.logInfo("CRC " + cCRC + ":"
                            + crc);
                    appendData = null;
                    frameNo = 0;
                    setCancelled(true);
                    LogUtils.logInfo("Finish to upload data!");
                    MyApplication.setCanSend(true);
                    return bytes;
                } catch (Exception e) {
                    LogUtils.logNotice("Datapackage is not perfect:"
                            + e.getMessage());
                }
            }
        }
        // Reached when finishTag stayed 0 or the CRC step threw; the result is whatever waitData
        // holds, possibly null.
        MyApplication.setCanSend(true);
        return waitData;
    }

    private static boolean hasStartInfo() {
        return startInfo != null;
    }

    private static boolean isFrameCountMismatch() {
        return frameNo != frameTotal;
    }

    private static boolean isFinishTagSet() {
        LogUtils.logInfo("#####flag3() resltNotNull = " + Arrays.toString(startInfo)
                + " , finishTag= " + finishTag);
        return hasStartInfo() && finishTag != 0;
    }

    private static boolean isStartPending() {
        // Pending unless a start result arrived and waitData still holds the reply; an error frame
        // leaves waitData null, so it also counts as pending.
        return !resultForStart || waitData == null || waitData.length == 0;
    }

    /**
     * Breakpoint download.
     *
     * @param activity       Activity
     * @param type           type
     * @param arg            parameter
     * @param isFromDownload Redownload
     * @param startCount     Start frame number
     */
    public static byte[] downloadFileFrom(Activity activity,
                                          String type, DeviceInfo arg,
                                          boolean isFromDownload, int startCount) {
        int dueData = 2000;
        int intCode = -63;

        // Only the start info and resend counter are reset here; the buffers and frameNo are
        // cleared by sendStartFrame through runStage.
        startInfo = new int[3];

        resendCount = 0;
        cancelled = false;
        // This runStage call already counts as attempt one, so the start retry loop below sends at
        // most two more frames.
        runStage(FIRST_STAGE, type, arg);
        // The first stage: start
        for (int count = 0; count < dueData && InverterConfig
                .isLoading(); count++) {
            // Unlike downloadFile, a start error frame is returned at once, with no finish frame
            // and no pause.
            if (waitData == null && appendData != null
                    && appendData.copyData() != null
                    && PRESET_COUNT == appendData.copyData().length
                    && appendData.copyData()[1] == intCode) {

                MyApplication.setCanSend(true);
                return appendData.copyData();
            } else if (resultForStart) {
                break;
            }
            try {
                Thread.sleep(WAIT_MILLISEC);
            } catch (Exception e) {
                LogUtils.logInfo(
                        "FileUpdownService thread sleep exception" + e.getMessage());
            }
        }
        int fileLen = startInfo[0];
        int frameLen = startInfo[1];

        // A file length of 0 means either no valid start reply or an empty file.
        if (fileLen == 0) {
            // With no reply at all, the start frame is resent until resendCount reaches 3,
            // returning waitData if it becomes a 5-byte -63 frame. After that, cancelled is set
            // and waitData returned.
            if (waitData == null || waitData.length == 0) {
                while (resendCount < RESEND_COUNT_MAX
                        && InverterConfig.isLoading()) {
                    MyApplication.setCanSend(true);
                    runStage(FIRST_STAGE, type, arg);
                    try {
                        for (int count = 0; count < dueData
                                && InverterConfig.isLoading();
                             count++) {
                            if (waitData == null ||
                                    PRESET_COUNT != waitData.length ||
                                    waitData[1] != intCode) {
                                if (resultForStart) {
                                    break;
                                }
                                Thread.sleep(WAIT_MILLISEC);
                            } else {
                                MyApplication.setCanSend(true);
                                return waitData;
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logInfo("method name --> fileUpService :" + e.getMessage());
                    }


                }
                cancelled = true;
                MyApplication.setCanSend(true);
                return waitData;

            } else {
                // A reply with file length 0 but a nonzero frame length returns the one-byte array
                // {11}; otherwise the reply itself is returned.
                if (frameLen > 0) {
                    cancelled = true;
                    MyApplication.setCanSend(true);
                    return new byte[]{11};
                }
                MyApplication.setCanSend(true);
                return waitData;
            }
        }
        if (hasFrameLen(frameLen)) {
            // A positive item value from the start reply is used as the frame total; otherwise the
            // total is the ceiling of fileLen / frameLen.
            if (startInfo[2] > 0) {
                frameTotal = startInfo[2];
            } else {
                frameTotal = fileLen % frameLen == 0 ? fileLen
                        / frameLen : fileLen / frameLen + 1;
            }
        }
        // The second stage: load data
        if (hasStartInfo() && frameTotal > 0) {
            try {
                // Only one frame is fetched: frameNo starts at startCount - 1, and
                // onDataResponse's increment to startCount ends the loop. A startCount of 5
                // requests frame index 4.
                frameNo = startCount - 1;
                while (frameNo < startCount
                        && InverterConfig.isLoading()) {
                    resendCount = 0;
                    LogUtils.logInfo(frameNo + " / " + frameTotal);
                    // Send the current frame and wait for its response.
                    runStage(DOWNLOAD_DATA_STAGE, "", null);
                    // Polling stops on a result, an error frame or the timeout of about 10
                    // seconds; an interrupted sleep escapes to the outer catch.
                    for (int count = 0; count < dueData
                            && InverterConfig.isLoading()
                            && !resultForStart; count++) {
                        if (packData != null
                                && PRESET_COUNT == packData.length
                                && packData[1] == intCode) {
                            MyApplication.setCanSend(true);
                            return packData;
                        }
                        Thread.sleep(WAIT_MILLISEC);
                    }

                    // With no data at all, the frame is resent while resendCount stays below 3,
                    // then packData is returned as it stands, possibly null. If data arrived
                    // without a result, the outer loop sends the same frame again.
                    if (packData == null ||
                            packData.length <= 0) {
                        while (resendCount < RESEND_COUNT_MAX
                                && InverterConfig.isLoading()) {
                            MyApplication.setCanSend(true);
                            runStage(DOWNLOAD_DATA_STAGE, "", null);
                            for (int count = 0; count < dueData
                                    && InverterConfig.isLoading()
                                    && !resultForStart; count++) {
                                if (packData != null
                                        && PRESET_COUNT == packData.length
                                        && packData[1] == intCode) {
                                    MyApplication.setCanSend(true);
                                    return packData;
                                }
                                Thread.sleep(WAIT_MILLISEC);
                            }
                        }

                        MyApplication.setCanSend(true);
                        return packData;
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("method name --> fileUpService :" + e.getMessage());
            }
            LogUtils.logMessage("fameNo:" + frameNo + "frameTotal:"
                    + frameTotal + "Database.isLoading():" + InverterConfig.isLoading());
            // Finish stage for the fetched frame: one send, plus up to two resends when no reply
            // comes, since runStage has already counted the first send.
            if (frameNo * 10 >= frameNo && InverterConfig.isLoading()) {
                resendCount = 0;
                // The third stage
                runStage(THIRD_STAGE, "", null);
                try {
                    for (int count = 0; count < dueData
                            && InverterConfig.isLoading()
                            && !resultForStart; count++) {
                        if (waitData != null
                                && PRESET_COUNT == waitData.length
                                && waitData[1] == intCode) {
                            MyApplication.setCanSend(true);
                            return waitData;
                        }
                        Thread.sleep(WAIT_MILLISEC);
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("method name --> fileUpService :" + e.getMessage());
                }
                // With still no finish reply after the resends, waitData is returned as it stands.
                if (waitData == null || waitData.length <= 0) {
                    while (resendCount < RESEND_COUNT_MAX
                            && InverterConfig.isLoading()) {
                        MyApplication.setCanSend(true);
                        runStage(THIRD_STAGE, "", null);
                        try {
                            for (int count = 0; count < dueData
                                    && InverterConfig.isLoading()
                                    && !resultForStart; count++) {
                                if (waitData != null
                                        && PRESET_COUNT == waitData.length
                                        && waitData[1] == intCode) {
                                    MyApplication.setCanSend(true);
                                    return waitData;
                                }
                                Thread.sleep(WAIT_MILLISEC);
                            }
                        } catch (Exception e) {
                            LogUtils.logInfo("method name --> fileUpService :" + e.getMessage());
                        }
                    }
                    MyApplication.setCanSend(true);
                    return waitData;


                } else if (isFinishTagSet()) {
                    // Reached with a nonzero finishTag: the joined payload of the fetched frame is
                    // returned with its CRC16 only logged, and a null appendData falls through to
                    // the final return of waitData.
                    int cCRC = finishTag;
                    if (appendData != null) {
                        byte[] bytes = appendData.copyData();
                        try {
                            int crc = DataCodec.crc16(bytes, 0,
                                    bytes.length - 1);
                            LogUtils.logInfo("CRC " + cCRC + ":"
                                    + crc);
                            appendData = null;
                            frameNo = 0;
                            cancelled = true;
                            LogUtils.logInfo("Finish to upload data!");
                            MyApplication.setCanSend(true);
                            return bytes;
                        } catch (Exception e) {
                            LogUtils.logNotice("Datapackage is not perfect:"
                                    + e.getMessage());
                        }
                    }
                }
            }

        }
        MyApplication.setCanSend(true);
        return waitData;
    }

    /**
     * Integer percentage of frames received; 3 of 8 frames gives 300 / 8 = 37. Returns 0 while no
     * frame total is known.
     */
    public  static int getProgress(){
        int progress = 0;
        if (frameTotal > 0) {
            progress = frameNo * 100 / frameTotal;
        }
        return progress;
    }

    /**
     * Check the frame total.
     *
     * @param activity Activity
     * @param type     type
     * @param arg      arguments of param
     * @return frame total
     */
    public static int getFrameTotal(Activity activity,
                                    String type, DeviceInfo arg) {
        // Runs only the start stage and waits for a result for up to about 10 seconds; error
        // frames are not checked here.
        int dueData = 2000;
        // The first stage: start
        runStage(FIRST_STAGE, type, arg);

        try {
            for (int count = 0; count < dueData && InverterConfig
                    .isLoading(); count++) {
                if (resultForStart) {
                    break;
                }
                try {
                    Thread.sleep(WAIT_MILLISEC);
                } catch (Exception e) {
                    LogUtils.logInfo(
                            "FileUpdownService thread sleep exception" + e
                                    .getMessage());
                }
            }
        } catch (Exception e) {
            LogUtils.logInfo("method name --> getFrameTotal :"
                    + e.getMessage());
        }
        // startInfo is read whether or not a reply arrived; without one it holds an earlier start
        // reply's values or zeros.
        int fileLen = startInfo[0];
        int frameLen = startInfo[1];
        if (hasFrameLen(frameLen)) {
            // Unlike the download methods, this is ten times the exact ratio, truncated: 1050
            // bytes at a frame length of 100 gives 105. The value is stored in the shared
            // frameTotal that getProgress divides by.
            frameTotal = (int) ((double) fileLen / frameLen * 10);
        }
        if (frameTotal > 0) {
            return frameTotal;
        }
        return 0;
    }

    /**
     * Guards every division by the frame length against zero.
     */
    private static boolean hasFrameLen(int value) {
        return value != 0;
    }

}
