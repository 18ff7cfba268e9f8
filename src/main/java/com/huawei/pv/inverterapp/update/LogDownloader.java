package com.huawei.pv.inverterapp.update;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.Arrays;
import java.util.List;

/**
 * Sends log download commands and collects the responses.
 */
public class LogDownloader  {
    /**
     * State is static so onResponse can fill it. downloadLog always returns a RegisterData:
     * success false with message 15 when nothing usable arrived.
     */
    private int reSendCount = 0;
    private boolean alreadyCarry = false;
    private static int waitCount;
    private static volatile int mode;

    public static void setWaitCount(int waitCount) {
        LogDownloader.waitCount = waitCount;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        LogDownloader.mode = mode;
    }

    // receive buffer
    private static volatile byte[] buffer;

    public static synchronized void setBuffer(byte[] b) {
        if (b != null) {
            buffer = new byte[b.length];
            System.arraycopy(b, 0, buffer, 0, b.length);
        } else {
            buffer = null;
        }
    }

    // result data
    private static volatile RegisterData result;

    public static void setResult(RegisterData result) {
        LogDownloader.result = result;
    }
    /**
     * Marks the exchange as finished: after a good frame, a CRC-valid error reply, or an over-long
     * buffer. It is read together with result != null.
     */
    private static volatile boolean lengthError;

    public static boolean isLengthError() {
        return lengthError;
    }

    public static void setLengthError(boolean lengthError) {
        LogDownloader.lengthError = lengthError;
    }

    /**
     * Sends a command and waits for the result
     *
     * @param sendData send command
     * @param mode   Execution mode
     * @return result
     */
    public RegisterData downloadLog(byte[] sendData, int mode) {
        // Even on exit, a failed result is returned and the gate released.
        if (BlutoothService.isExiting()) {
            LogUtils.logInfo("sl log down 2 isExit");
            // Initialization failure
            setResult(new RegisterData());
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
            MyApplication.setCanSend(true);
            MyApplication.sendExitBroadcast();
            return result;
        }
        runSendLoop(sendData, mode);
        // onResponse filled result, and lengthError marks it as final, whether success or error.
        if (isLengthError() && result != null) {
            return result;
        }
        setDefaultResult();
        return result;
    }
    private void runSendLoop(byte[] sendData, int mode) {
        // waitCount is reset only here and on resends, so ticks spent waiting for the gate add up
        // across passes.
        setWaitCount(0);
        this.reSendCount = 0;
        boolean reenter = true;
        // cycling
        while (reenter) {
            // Each pass either sends or waits one 5 ms tick for the gate. The loop repeats while
            // the gate is busy (until 800 ticks) or when a resend is due.
            reenter = sendStep(sendData, mode, reenter);
            reenter = resendIfNeeded(reenter);
        }
    }
    private boolean sendStep(byte[] sendData, int mode, boolean reenter) {
        if (MyApplication.canSend()) {
            // switch
            setMode(mode);
            // result data
            setResult(new RegisterData());
            // communication failure
            setLengthError(false);
            // A fresh result and an empty buffer before sending, so nothing from an earlier
            // exchange is reported for this one.
            setBuffer(null);
            // timeout initialization
            this.alreadyCarry = false;
            MyApplication.getInstance().setIpAddress("loadLog");
            MyApplication.setCanSend(false);
            sendFrame(sendData);
            // After a send, only resendIfNeeded can keep the loop going.
            reenter = false;
        } else {
            this.alreadyCarry = true;
            reenter = onWaitTick(reenter);
        }
        return reenter;
    }

    private boolean onWaitTick(boolean reenter) {
        try {
            Thread.sleep(5L);
            setWaitCount(waitCount + 1);
            // 800 ticks of 5 ms: after about 4 s waiting for the gate, downloadLog returns the
            // default failure.
            if (waitCount >= 800) {
                reenter = false;
            }
        } catch (Exception e) {
            LogUtils.logInfo("method name --> sendFrameForStart :" + e.getMessage());
        }
        return reenter;
    }


    private boolean resendIfNeeded(boolean reenter) {
        // Only after a send. A reply sets reSendCount to 2 in waitForResponse, so at most two
        // resends follow unanswered sends, three sends in all.
        if (!this.alreadyCarry && reSendCount < 2) {
            reSendCount++;
            setLengthError(false);
            this.alreadyCarry = false;
            // timeout initialization
            setWaitCount(0);
            // Opens the gate so the next sendStep sends immediately.
            MyApplication.setCanSend(true);
            LogUtils.logInfo("2 WriteInverterService resend data --> reSendCount:" + reSendCount);
            try {
                Thread.sleep(200L); // sleep 200ms
            } catch (InterruptedException e) {
                LogUtils.logInfo("resend sleep exception:" + e.getMessage());
            }
            reenter = true;
        }
        return reenter;
    }

    /**
     * Make bluetooth requests
     *
     * @param sendData byte[]
     */
    private void sendFrame(byte[] sendData) {
        BluetoothSender.getInstance().sendBytes(sendData);
        waitForResponse();
    }

    private void waitForResponse() {
        try {
            // cycle sleep time 5ms
            for (int ok = 0; ok < 1000; ok++) {
                if (isLengthError() && result != null) {
                    // The gate is released here only on a reply. On timeout, a resend or
                    // setDefaultResult releases it.
                    MyApplication.setCanSend(true);
                    // A reply arrived, so the remaining resends are used up.
                    this.reSendCount = 2;
                    break;
                }
                Thread.sleep(5L);
            }
        } catch (InterruptedException e) {
            LogUtils.logNotice("[write register thread sleep fail:]" + e.getMessage());
        }
    }

    private void setDefaultResult() {
        LogUtils.logInfo("sl log set data :" + ErrorCodeMessages.getErrorMessage(0));
        // timeout initialization
        setResult(new RegisterData());
        result.setSuccess(false);
        result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
        // alreadyCarry is set when the last pass only waited for the gate, which this call then
        // does not hold.
        if (!this.alreadyCarry) {
            MyApplication.setCanSend(true);
        }
    }
    /**
     * Data packet
     *
     * @param receiver byte[]
     */
    public static synchronized void onResponse(byte[] receiver) {

        // connect
        setBuffer(ByteArrays.concat(buffer, receiver));
        // More than 5 bytes are parsed as a full frame. Exactly 5 bytes are an error reply only
        // when byte 1 is 0x86, 0x90 or 0xC1. Any other buffer waits for more bytes.
        if (buffer.length > 5) {
            // normal
            parseFrame();
        } else if (buffer.length == 5) {
            if (buffer[1] == (byte) 0x86 || buffer[1] == (byte) 0x90 || buffer[1] == (byte) 0xC1) {
                // error response
                handleWriteError();
            }
        }
    }
    private static void handleWriteError() {
        // Parse the command of abnormal case
        ByteStream frame = new ByteStream();
        // The last two bytes are the CRC over the first three.
        frame.appendArray(buffer);
        // CRC
        int crc = frame.readShortFromEnd();
        ByteStream payload = new ByteStream();
        payload.appendBytes(buffer, buffer.length - 2);
        try {
            byte[] payloadBytes = payload.copyData();
            int calcCrc = DataCodec.crc16(payloadBytes, 0, payloadBytes.length - 1);
            if (calcCrc == crc) { // CRC matches
                result.setSuccess(false);
                // 0xC1 with code 6 gets its own message; every other error reply gets message 15.
                if (buffer[1] == (byte) 0xC1 && buffer[2] == 6) {
                    result.setErrMsg(MyApplication.getInstance().getResources().getString(R.string.get_form_error_hint));
                } else {
                    result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
                }
                // Ends the wait with success false.
                setLengthError(true);
            } else { // CRC mismatch
                LogUtils.logMessage("Write register CRC fail!");
            }
        } catch (Exception e) {
            LogUtils.logNotice("Parse command of abnormal case(writting register):" + e.getMessage());
        }
    }
    /**
     * Total frame size is the byte at index 3 plus 6. A shorter buffer is kept until more bytes
     * arrive.
     */
    private static void parseFrame() {
        // total length
        int lengthT = (buffer[3] & 0xFF) + 6;
        // Parse the command of normal case
        if (lengthT == buffer.length) {
            ByteStream bl = new ByteStream(buffer);
            // CRC
            int crc = bl.readShortFromEnd();
            bl.readBytes(1);
            try {
                ByteStream payload = new ByteStream();
                payload.appendBytes(buffer, buffer.length - 2);
                byte[] payloadBytes = payload.copyData();
                int calcCrc = DataCodec.crc16(payloadBytes, 0, payloadBytes.length - 1);
                if (calcCrc == crc) {
                    // Download feedback
                    if (getMode() == 1) {
                        // Mode 1 copies the buffer[3] content bytes after the four leading bytes.
                        // For buffer[3] = 10, the frame is 16 bytes and bytes 4 to 13 are copied.
                        byte[] logData = Arrays.copyOfRange(buffer, 4, (buffer[3] & 0xFF) + 4);
                        // Parse feedback
                        result.setByteData(logData);
                    }
                    // Other modes report success without data.
                    result.setSuccess(true);
                    setLengthError(true);
                }
            } catch (NumberFormatException e) {
                // A malformed frame is only logged. lengthError stays false, so the wait runs out
                // and a resend follows.
                LogUtils.logNotice("Parse command of normal case(writting register):" + e.getMessage());
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logNotice("Parse command of normal case(writting register):" + e.getMessage());
            }
        } else if (buffer.length > lengthT) {
            // An over-long buffer ends the wait as a failure.
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
            lengthError = true;
            LogUtils.logNotice("data length error");
        }
    }
    /**
     * Command header structroot
     *
     * @param contentBytes byte count of command content
     * @param addr  command object
     * @param group group number
     * @return ByteStream
     */
    @SuppressWarnings("all")
    private ByteStream buildHeaderCommand(int contentBytes, int addr, int group) {
        // The length byte counts the command object, two address bytes and the group byte (4),
        // plus contentBytes content bytes.
        ByteStream command = new ByteStream();
        // frame header
        command = FrameBuilder.applyHeader(command);
        // subSysType
        DataCodec.encodeParameter(command, 65, 1, 1);
        // subSysNum
        DataCodec.encodeParameter(command, 14, 1, 1);
        // commands length
        DataCodec.encodeParameter(command, 4 + contentBytes, 1, 1);
        // command object
        DataCodec.encodeParameter(command, 51, 1, 1);
        // group parameter
        DataCodec.encodeParameter(command, addr, 1, 2);
        // group number
        DataCodec.encodeParameter(command, group, 1, 1);
        return command;
    }
    /**
     * Generate command
     *
     * @param devList    device information
     * @param first      The command content
     * @param loggerAddr Data logger address
     * @return ByteStream
     */
    public ByteStream buildDownloadCommand(List<DeviceInfo> devList, int loggerAddr, int first) {
        // contentBytes = 6 + devNum: command ID, content length, command, parameter, starting number and
        // device count, then one byte per device ID. The content length 4 + devNum omits the first
        // two. For 3 devices, the length byte is 13 and the content length 7.
        int devNum = devList.size();
        ByteStream command = buildHeaderCommand(6 + devNum, loggerAddr, 0);
        // command ID
        DataCodec.encodeParameter(command, 85, 1, 1);
        // content length
        DataCodec.encodeParameter(command, 4 + devNum, 1, 1);
        // command
        DataCodec.encodeParameter(command, first, 1, 1);

        // parameter
        DataCodec.encodeParameter(command, 0, 1, 1);
        // the starting number
        DataCodec.encodeParameter(command, 0, 1, 1);
        // the number of equipment
        DataCodec.encodeParameter(command, devNum, 1, 1);
        // address
        for (int i = 0; i < devNum; i++) {
            DataCodec.encodeParameter(command, devList.get(i).getDeviceNum(), 1, 1);
        }
        // CRC
        try {
            // The CRC covers every byte written before it, so it must stay the last field
            // appended.
            int crc = DataCodec.crc16(command.copyData(), 0, command.copyData().length - 1);
            command.writeIntAsShortLE(crc);
        } catch (Exception e) {
            LogUtils.logNotice("[download log] creadCmdStart CRC fail:" + e.getMessage());
        }
        return command;
    }
    /**
     * Create upload log command
     *
     * @param downFileList File Info
     * @param loggerAddr Data logger address
     * @return ByteStream
     */
    public ByteStream buildDownFileCommand(List<LogManageType> downFileList, int loggerAddr) {
        // Each file takes 21 bytes: a one-byte type and a 20-byte name. For 2 files, contentBytes is 45, the
        // length byte 49, and the content length 43. The length byte holds 4 + contentBytes, which fits one
        // byte only up to 11 files (238).
        int downFileSum = downFileList.size();
        // content
        int contentBytes = 3 + downFileSum * 21;
        // task header
        ByteStream command = buildHeaderCommand(contentBytes, loggerAddr, 0);
        // command ID
        DataCodec.encodeParameter(command, 86, 1, 1);
        // content length
        DataCodec.encodeParameter(command, contentBytes - 2, 1, 1);
        // the number of files
        DataCodec.encodeParameter(command, downFileSum, 1, 1);
        for (int i = 0; i < downFileSum; i++) {
            // log type
            DataCodec.encodeParameter(command, downFileList.get(i).getLogType(),
                    1, 1);
            // file name
            DataCodec.encodeParameter(command, downFileList.get(i).getLogName(),
                    3, 20);
        }
        // CRC
        try {
            int crc = DataCodec.crc16(command.copyData(), 0, command.copyData().length - 1);
            command.writeIntAsShortLE(crc);
        } catch (Exception e) {
            LogUtils.logNotice("[download log] creadCmdDownFile CRC fail:" + e.getMessage());
        }
        return command;
    }

    /**
     * Create load/stop command
     *
     * @param flag       flag
     * @param loggerAddr Data logger address
     * @return ByteStream
     */
    public ByteStream buildLoadOrStopCommand(int flag, int loggerAddr) {
        // task head
        ByteStream command = buildHeaderCommand(3, loggerAddr, 0);
        // command ID
        DataCodec.encodeParameter(command, 87, 1, 1);
        // content length
        DataCodec.encodeParameter(command, 1, 1, 1);
        // flag
        DataCodec.encodeParameter(command, flag, 1, 1);
        // CRC
        try {
            // contentBytes = 3 covers command ID, content length and flag, so the length byte is 7. The CRC
            // must stay last.
            int crc = DataCodec.crc16(command.copyData(), 0, command.copyData().length - 1);
            command.writeIntAsShortLE(crc);
        } catch (Exception e) {
            LogUtils.logNotice("[download log] creadCmdloadingOrStop CRC fail:" + e.getMessage());
        }
        return command;
    }
    /**
     * Check the import progress command
     *
     * @param loggerAddr Data logger address
     * @return ByteStream
     */
    public ByteStream buildSpeedQuery(int loggerAddr) {
        // head command
        ByteStream command = new ByteStream();
        // frame header
        command = FrameBuilder.applyHeader(command);
        // subSysType
        DataCodec.encodeParameter(command, 65, 1, 1);
        // subSysNum
        DataCodec.encodeParameter(command, 15, 1, 1);
        // administrative management unit
        DataCodec.encodeParameter(command, 5, 1, 1);
        // parameter
        DataCodec.encodeParameter(command, loggerAddr, 1, 2);
        // CID
        DataCodec.encodeParameter(command, 88, 1, 1);
        // data length
        DataCodec.encodeParameter(command, 1, 1, 1);
        // agreed value
        DataCodec.encodeParameter(command, 0, 1, 1);
        // CRC
        try {
            // Built without buildHeaderCommand. The third field, 5, equals the bytes that follow
            // before the CRC: two address bytes, CID, data length and value.
            int crc = DataCodec.crc16(command.copyData(), 0, command.copyData().length - 1);
            command.writeIntAsShortLE(crc);
        } catch (Exception e) {
            LogUtils.logNotice("[download log] getSpeedOfProgress CRC fail:" + e.getMessage());
        }
        return command;
    }
}
