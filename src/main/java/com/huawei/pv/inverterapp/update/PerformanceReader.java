/*
 * Reads a series of performance records over Bluetooth, one response frame at a time, and returns
 * them as a list of time-stamped values. readPerformance takes the send gate, sends a request for
 * the current frame index and polls static flags that the receive path sets. onReceive appends
 * incoming bytes to a shared buffer, drops bytes that belong to other exchanges, and hands
 * complete frames to parseDataFrame or five-byte error frames to handleShortFrame. A parsed
 * frame's records are appended to the static list, and its continuation bit decides whether
 * running stays true so the loop asks for the next frame. Two concurrent calls would share the
 * same buffer, records and flags.
 */
package com.huawei.pv.inverterapp.update;

import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Read Performance
 */
public class PerformanceReader{
    /**
     * All state is static so the receive callbacks can update it without an instance.
     * MyApplication.canSend acts as the send gate: it is cleared before each send, and every exit
     * of readPerformance that holds it sets it back to true.
     */
    private static volatile boolean running = true;
    /**
     * Counts 5 ms waits for the send gate; at 800 (about 4 seconds) readPerformance gives up. It
     * is reset on each new frame and each resend.
     */
    private static int waitCount;
    /**
     * Chooses the time step between records in parseDataFrame (0 hour, 1 day, 2 month, 3 year, 4
     * five minutes) and which chart flag is set on failure; it stays -1 until the first send.
     */
    private static int mode = -1;
    private static int state;
    /**
     * When true as a frame completes, the next request restarts at frame 0 instead of advancing.
     */
    private static boolean acked;
    /**
     * Resends of the current frame after a timeout; at most two, so each frame is sent up to three
     * times.
     */
    private int reSendCount = 0;
    /**
     * True when the last pass did not send, or when a frame was answered, so the resend step must
     * be skipped.
     */
    private boolean alreadyCarry = false;

    public static void setWaitCount(int waitCount) {
        PerformanceReader.waitCount = waitCount;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        PerformanceReader.mode = mode;
    }

    public static void setState(int state) {
        PerformanceReader.state = state;
    }

    public static boolean isAcked() {
        return acked;
    }

    public static void setAcked(boolean acked) {
        PerformanceReader.acked = acked;
    }

    public boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean isRunning) {
        PerformanceReader.running = isRunning;
    }

    /**
     * Creates the list on demand, so this method does not return null even after setRecords(null).
     */
    public static List<PropertyData> getRecords() {
        if (records == null) {
            records =  new ArrayList<>();
        }
        return records;
    }

    public static void addRecord(PropertyData performanceRecord) {
        if (records == null) {
            records =  new ArrayList<>();
        }
        records.add(performanceRecord);
    }

    public static void setRecords(List<PropertyData> records) {
        PerformanceReader.records = records;
    }

    private static List<PropertyData> records;
    private static byte[] buffer;

    /**
     * Stores a copy, so later changes to the caller's array do not reach the buffer; null clears
     * it.
     */
    public static void setBuffer(byte[] b) {
        if (b != null) {
            buffer = new byte[b.length];
            System.arraycopy(b, 0, buffer, 0, b.length);
        } else {
            buffer = null;
        }
    }

    /**
     * Set by the receive path once a frame is finished: parsed, rejected as too long, or a valid
     * short error frame. readPerformance polls it as its signal that a response arrived.
     */
    private static volatile boolean lengthError;

    public static boolean isLengthError() {
        return lengthError;
    }

    public static void setLengthError(boolean lengthError) {
        PerformanceReader.lengthError = lengthError;
    }

    /**
     * Index of the frame to request next. As an instance field it carries over between
     * readPerformance calls on the same object and is reset only when an acked frame completes.
     */
    private int curFrame = 0;

    /**
     * Read Performance Action Entrance
     *
     * @param mode int
     * @param startTime   long
     * @param endTime     long
     * @return the read records, or null on failure
     */
    public List<PropertyData> readPerformance(int mode, long startTime, long endTime) {
        // Stops before any sending when the Bluetooth service is exiting, releasing the gate and
        // broadcasting the exit.
        if (BlutoothService.isExiting()) {
            LogUtils.logInfo("read performance 2 isExit");
            MyApplication.setCanSend(true);
            MyApplication.sendExitBroadcast();
            return null;
        }
        // Clears state left by an earlier call before the first send; records gets a new list, so
        // a list returned earlier is not changed further.
        setWaitCount(0);
        reSendCount = 0;
        setLengthError(false);
        setBuffer(null);
        setRunning(true);
        setAcked(false);
        setState(0);
        setRecords(new ArrayList<>());
        // Tracks whether this call still holds the gate, so the failure path releases it only when
        // it was taken here and not handed back.
        boolean holdsChannel = false;
        while (isRunning()) {
            if (MyApplication.canSend()) {
                setMode(mode);
                this.alreadyCarry = false;
                // Running is cleared before sending; only parseDataFrame seeing the continuation
                // bit, or the resend step, sets it back so the loop goes on.
                setRunning(false);
                MyApplication.getInstance().setIpAddress("performance");
                MyApplication.setCanSend(false);
                holdsChannel = true;
                ByteStream cmdStart = buildPerformanceCommand(mode, this.curFrame, startTime, endTime);
                BluetoothSender.getInstance().sendBytes(cmdStart.copyData());
                try {
                    // Polls every 10 ms up to 1000 times (about 10 seconds) while loading
                    // continues; if loading stops, the wait ends at once, no resend happens, and
                    // the call fails.
                    int okW = 0;
                    // 10ms * 100 * 10
                    while (okW < 1000 && InverterConfig.isLoading()) {
                        if (isLengthError()) {
                            if (isRunning()) {
                                // More frames follow: the index advances by one, e.g. from 2 to 3,
                                // unless acked restarts it at 0. alreadyCarry is set so the resend
                                // step is skipped and the next pass sends the new request.
                                if (isAcked()) {
                                    curFrame = 0;
                                } else {
                                    curFrame++;
                                }
                                LogUtils.logInfo("send next:" + curFrame);
                                setBuffer(null);
                                reSendCount = 0;
                                // timeout initialization
                                setWaitCount(0);
                                this.alreadyCarry = true;
                                setLengthError(false);
                                MyApplication.setCanSend(true);
                                holdsChannel = false;
                                break;
                            } else {
                                // The last frame, a short error frame or an overlong frame ended
                                // the exchange: the records gathered so far are returned, possibly
                                // an empty list.
                                MyApplication.setCanSend(true);
                                return getRecords();
                            }
                        }
                        // cycle sleep 10ms
                        Thread.sleep(10L);
                        okW++;
                    }
                } catch (InterruptedException e) {
                    LogUtils.logNotice("[write register thread sleep fail:]" + e.getMessage());
                }
           } else {
                // Another exchange holds the gate, so this pass only waits and alreadyCarry blocks
                // the resend step.
                this.alreadyCarry = true;
                try {
                    // cycle sleep 5ms
                    Thread.sleep(5L);
                    setWaitCount(waitCount + 1);
                    if (waitCount >= 800) {
                        setRunning(false);
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("method name --> sendFrameForStart :" + e.getMessage());
                }
            }
            // resend
            if (!this.alreadyCarry) {
                // Reached only after a send that timed out without a finished frame: the same
                // frame index is requested again after a 500 ms pause, with running set back to
                // true.
                if (reSendCount < 2 && InverterConfig.isLoading()) {
                    reSendCount++;
                    setLengthError(false);
                    this.alreadyCarry = false;
                    setRunning(true);
                    setBuffer(null);
                    setWaitCount(0);
                    MyApplication.setCanSend(true);
                    holdsChannel = false;
                    LogUtils.logInfo("2 readperformance resend data --> reSendCount:" + reSendCount);
                    try {
                        Thread.sleep(500L); // sleep 500ms
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("resend sleep exception:" + e.getMessage());
                    }
                }
            }
        }
        // initialization fails
        if (getMode() == 0) {
            // Reached when the gate wait timed out, the resends ran out, or loading stopped; mode
            // 0 or 4 sets the same chart flag that handleShortFrame sets.
            EnergyChartActivity.setRefreshing(true);
        } else if (getMode() == 4) {
            EnergyChartActivity.setPageLoading(true);
        }
        LogUtils.logInfo("getperformance data fail :" + ErrorCodeMessages.getErrorMessage(0));
        // The gate is released only if still held; when the gate wait timed out this call never
        // took it.
        if (holdsChannel) {
            MyApplication.setCanSend(true);
        }
        return null;
    }

    /**
     * Performance read command
     *
     * @return command frame
     */
    private ByteStream buildPerformanceCommand(int mode, int curFrame, long startTime, long endTime) {
        // Layout after the header: 65 and 54 (0x41 and 0x36, the pair onReceive accepts in
        // replies), device type 10, frame index, mode, four-byte start and end timestamps, then
        // the two-byte CRC over everything before it.
        ByteStream command = new ByteStream();
        // frame header
        command = FrameBuilder.applyHeader(command);
        // subSysType
        DataCodec.encodeParameter(command, 65, 1, 1);
        // wManufacturerId
        DataCodec.encodeParameter(command, 54, 1, 1);
        // device type
        DataCodec.encodeParameter(command, 10, 1, 1);
        // frame index
        DataCodec.encodeParameter(command, this.curFrame, 1, 1);
        // mode
        DataCodec.encodeParameter(command, mode, 1, 1);
        // start time stamp
        DataCodec.encodeParameter(command, startTime, 1, 4);
        // end time stamp
        DataCodec.encodeParameter(command, endTime, 1, 4);
        // CRC
        try {
            command.writeIntAsShortLE(DataCodec.crc16(command.copyData(), 0, command.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logNotice("[download log] creadCmdStart CRC fail:" + e.getMessage());
        }
        return command;
    }

    /**
     * Data packet
     *
     * @param receiver byte[]
     */
    public static void onReceive(byte[] receiver) {
        //connect
        byte[] singles = ByteArrays.concat(buffer, receiver);
        // Bytes may arrive in pieces, so each chunk is appended to what is buffered and the whole
        // buffer is checked again.
        setBuffer(singles);
        // Head filtering
        if (null != buffer && buffer.length >= 1 && buffer[0] != FrameHead.getHead()) {
            // A buffer whose first byte is not the frame head is dropped whole, so a frame is only
            // recognized when it starts a chunk.
            LogUtils.logInfo("readPerformance getResponseData head error waitData :" + HexConvertUtil.bytesToDecimalString(buffer));
            setBuffer(null);
        }
        // Discard residual data packets
        if (null != buffer && buffer.length >= 3 && buffer[1] != (byte) 0xC1 && (buffer[1] != 0x41 || buffer[2] != 0x36)) {
            // Keeps only error replies (0xC1 in byte 1) and replies whose bytes 1 and 2 are 0x41
            // and 0x36, the 65 and 54 sent in the request; anything else is discarded.
            LogUtils.logInfo(
                    "readInverterService getDeviceData discard tempData :" + HexConvertUtil.bytesToDecimalString(buffer));
            setBuffer(null);
        }
        // normal
        if ((null != buffer) && buffer.length > 5) {
            // More than five bytes may be a full or partial data frame; exactly five with 0xC1 is
            // the short error reply; fewer bytes wait for the next chunk.
            parseDataFrame();
        } else if ((null != buffer) && buffer.length == 5 && buffer[1] == (byte) 0xC1) {
            handleShortFrame();
        }
    }

    /**
     * Disposing of abnormal case
     */
    private static void handleShortFrame() {
        // Parse the command of abnormal case
        ByteStream frame = new ByteStream();
        // The last two bytes hold the received CRC, compared with one computed over the first
        // three bytes.
        frame.appendArray(buffer);
        // CRC
        int crc = frame.readShortFromEnd();
        ByteStream payload = new ByteStream();
        payload.appendBytes(buffer, buffer.length - 2);
        try {
            byte[] payloadBytes = payload.copyData();
            int calcCrc = DataCodec.crc16(payloadBytes, 0, payloadBytes.length - 1);
            if (calcCrc == crc) { // CRC matches
                // On a valid error reply the chart flag for mode 0 or 4 is set unless acked;
                // lengthError then makes readPerformance stop and return the records it has.
                if (!isAcked()) {
                    if (getMode() == 0) {
                        EnergyChartActivity.setRefreshing(true);
                    } else if (getMode() == 4) {
                        EnergyChartActivity.setPageLoading(true);
                    }
                }
                setLengthError(true);
            } else { // CRC mismatch
                // A bad CRC leaves lengthError false, so readPerformance keeps waiting and may
                // resend.
                LogUtils.logMessage("Write register CRC fail!");
            }
        } catch (Exception e) {
            LogUtils.logNotice("Parse command of abnormal case(writting register):" + e.getMessage());
        }
    }


    /**
     * Parsing of data frames
     */
    private static void parseDataFrame() {
        // Byte 3 holds the body length; the six extra bytes are the three leading bytes, the
        // length byte and the two CRC bytes. For example, byte 3 = 10 means a 16-byte frame. A
        // shorter buffer is left alone until more bytes arrive.
        int length = (buffer[3] & 0xFF) + 6;
        // Parse the command of normal case
        if (length == buffer.length) {
            ByteStream bl = new ByteStream(buffer);
            // CRC
            int crc = bl.readShortFromEnd();
            // The reader is advanced past three bytes and then four one-byte fields, so record
            // parsing begins after byte 6, which is read separately as curUnit.
            bl.readBytes(3);
            try {
                ByteStream payload = new ByteStream();
                payload.appendBytes(buffer, buffer.length - 2);
                byte[] payloadBytes = payload.copyData();
                int calcCrc = DataCodec.crc16(payloadBytes, 0, payloadBytes.length - 1);
                if (calcCrc == crc) {
                    // skip four one-byte fields
                    DataCodec.formatValue(bl, 1, 1);
                    DataCodec.formatValue(bl, 1, 1);
                    DataCodec.formatValue(bl, 1, 1);
                    DataCodec.formatValue(bl, 1, 1);
                    // Byte 6 is turned into a binary string; a leading 1 marks that more frames
                    // follow and sets running true below.
                    String curUnit = HexConvertUtil.hexStringToBinary(HexConvertUtil.bytesToSpacedHexUpper(new byte[]{buffer[6]}).trim());
                    LogUtils.logInfo("waitData[6]:" + buffer[6] + ",unitSums2:" + curUnit);
                    // Each group holds a four-byte statistic time, a one-byte byte count, then
                    // count / 4 four-byte values; a count of 12 gives three values. Groups are
                    // read while more than five bytes remain, stopping early if loading ends.
                    while (bl.copyData().length > 5 && InverterConfig.isLoading()) {
                        String statisticTime = DataCodec.formatValue(bl, 1, 4);
                        long mStatisticTime = Long.parseLong(statisticTime);
                        String dataLength = DataCodec.formatValue(bl, 1, 1);
                        LogUtils.logInfo("statisticTime:" + statisticTime + ",dataLength:" + dataLength);
                        int dataSum = Integer.parseInt(dataLength) / 4;
                        for (int i = 0; i < dataSum; i++) {
                            if (!InverterConfig.isLoading()) {
                                break;
                            }
                            String proValue = DataCodec.formatValue(bl, 1, 4);
                            PropertyData tmpValue = new PropertyData();
                            long intervalTime = 0;
                            // Value i is stamped at the group time plus i steps: mode 0 hours (i =
                            // 2 adds 7200 s), mode 1 days, mode 4 five-minute steps (i = 3 adds
                            // 900 s), modes 2 and 3 calendar months and years through shiftTime;
                            // other modes reuse the group time.
                            switch (getMode()) {
                                case 0:
                                    // hour
                                    intervalTime = 1L * i * 3600L;
                                    break;
                                case 1:
                                    // day
                                    intervalTime = 1L * i * 24L * 3600L;
                                    break;
                                case 2:
                                    // month
                                    intervalTime = shiftTime(mStatisticTime, i, Calendar.MONTH) - mStatisticTime;
                                    break;
                                case 3:
                                    // year
                                    intervalTime = shiftTime(mStatisticTime, i, Calendar.YEAR) - mStatisticTime;
                                    break;
                                case 4:
                                    // minute
                                    intervalTime = 300L * (1L * i);
                                    break;
                                default:
                                    break;
                            }
                            LogUtils.logInfo("deal mStatisticTime:" + mStatisticTime + ",interval:" + intervalTime);
                            try {
                                // Raw values are hundredths, e.g. 12345 becomes 123.45 before
                                // formatting; if parsing fails the raw string is kept.
                                proValue = NumberFormatUtil.formatScaled(Double.parseDouble(proValue) / 100, 100);
                            } catch (Exception e) {
                                LogUtils.logInfo("read performance parseDouble");
                            }
                            tmpValue.setStatisticTime(mStatisticTime + intervalTime + "");
                            tmpValue.setProperValue(proValue);
                            addRecord(tmpValue);
                        }
                    }
                    if (curUnit != null && "1".equals(curUnit.subSequence(0, 1))) {
                        setRunning(true);
                    } else {
                        setRunning(false);
                    }
                    // Set last, so records and running are already updated when readPerformance
                    // acts on the flag.
                    setLengthError(true);
                }
            } catch (NumberFormatException e) {
                // A malformed frame leaves lengthError false, so readPerformance keeps waiting and
                // may resend the same frame.
                LogUtils.logNotice("Parse command of normal case(readperformance):" + e.getMessage());
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logNotice("Parse command of normal case(readperformance):" + e.getMessage());
            }
        } else if (buffer.length > length) {
            // A buffer longer than its declared frame ends the exchange unparsed; running is still
            // false from before the send, so readPerformance returns the records it has.
            lengthError = true;
            LogUtils.logNotice("performance data length error");
        }
    }

    /**
     * Converts seconds to a calendar set to UTC, adds interval units of the given field and
     * returns seconds, so month and year steps follow calendar lengths rather than fixed spans;
     * adding a month to the 31st lands on the last day of a shorter month.
     */
    private static long shiftTime(long mStatisticTime, int interval, int field) {
        long nextTime;
        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date(mStatisticTime * 1000L));
        ca.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        ca.add(field, interval);
        nextTime = ca.getTimeInMillis() / 1000L;
        return nextTime;
    }
}
