/*
 * Rebuilds device reply frames for a file upload and activation exchange, and picks what happens
 * next. parseFrame copies each received chunk, appends it to the shared frameBuffer, reads the
 * expected frame length, and then calls every handler with the same pos code. Each handler acts
 * only on its own code, so at most one does any work per call. Handlers check the checksum through
 * UpgradeFileUtil, match the command bytes, and then report through the listener, send a local
 * broadcast, or queue the next UploadRequest on sender. Clearing frameBuffer starts a new frame,
 * and MyApplication.setCanSend(true) allows the next send. All state is static, so setSender and
 * setListener must come before parseFrame.
 */
package com.huawei.pv.inverterapp.protocol.request.task;

import android.app.Activity;
import android.content.Intent;

import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.ui.InverterUpdateActivity;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.UpgradeFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 升级处理
 */
public class UpgradeHandler {

    /**
     * A private copy of the most recently received chunk, made by setFileData.
     */
    private static byte[] fileData;

    /**
     * Collects chunks until a whole frame is present. null or an empty array means no frame is
     * being collected.
     */
    private static byte[] frameBuffer;

    private static RequestQueue sender;

    /**
     * The last UploadRequest queued on sender; each handler overwrites it.
     */
    private static UploadRequest nextState;

    private static UpgradeListener listener;

    /**
     * The value at index 2 of the previous missing-frame reply. Equal values in a row drive
     * resendCount.
     */
    private static int lastFrameSeq = 0;

    /**
     * Counts consecutive missing-frame replies whose index-2 byte repeats. The tenth repeat stops
     * further queuing.
     */
    public static int resendCount = 0;

    /**
     * Indexes of the bits set in the latest missing-frame bitmap. The list is cleared and refilled
     * on each valid reply with pos 121.
     */
    public static final List<Integer> missingFrames = new ArrayList<Integer>();

    /**
     * One entry per startup length reply: 0, or the length read from bytes 3 and 4. Nothing in
     * this class ever clears it.
     */
    public static final List<Integer> pendingLengths = new ArrayList<Integer>();

    /**
     * Holds the message text of the last error that reportError decoded.
     */
    public static final RegisterData errorReporter = new RegisterData();

    public UpgradeHandler() {

    }

    /**
     * Uses an empty array rather than null; appendFileData concatenates onto it in the same way.
     */
    public static void clearBuffer() {
        frameBuffer = null;
        frameBuffer = new byte[0];
    }

    public static void setSender(RequestQueue sender) {
        UpgradeHandler.sender = sender;
    }

    /**
     * pos tells which reply is expected; communModel is not read here. offset 7 is the length
     * assumed while the buffer holds 4 bytes or fewer. Once byte 3 is present, the real length
     * replaces it. A frame counts as complete when frameLen >= nextPos.
     */
    public static void parseFrame(Activity activity, byte[] receivedData, int pos, String communModel) {
        setFileData(receivedData);
        if (null != fileData) {
            appendFileData();
            int offset = 7;
            int frameLen = frameBuffer.length;
            int nextPos = computeFrameLength(pos, frameLen, offset);
            handleNegotiate(pos, frameLen, nextPos);
            handleStartup(pos, frameLen, nextPos);
            handleMissingFrames(pos, frameLen, nextPos);
            handleFileFinish(pos, frameLen, nextPos);
            handleActivate(pos, frameLen, nextPos);
            handleActivateProgress(pos, frameLen, nextPos);
            handleVersionQuery(pos, frameLen, nextPos);
            handleRequestAck(pos, frameLen, nextPos);
        } else {
            LogUtils.logInfo("### File Upload parserStart receive is null! ");
        }

    }

    /**
     * Negotiation reply. Unlike the size-checked handlers, this one tests the checksum on whatever
     * has been buffered, without comparing frameLen to nextPos. A checksum failure drops the
     * buffer.
     */
    private static void handleNegotiate(int pos, int frameLen, int nextPos) {
        if (pos == 110) {
            if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                UpgradeController.getInstance().stopTimer();
                byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                // A stripped payload that is not 21 bytes long reports "3#1", drops the buffer,
                // and blocks sending with setCanSend(false).
                if (data.length != 21) {
                    UpgradeController.getInstance().stopTimer();
                    listener.reportMessage("3#1");
                    frameBuffer = null;
                    MyApplication.setCanSend(false);
                    return;
                }
                // The handlers test the marker and command bytes at indexes 0 to 2 of the stripped
                // data. If the header differs here, frameBuffer is kept and the next chunk is
                // appended to it.
                if (data[0] == 'A' && data[0 + 1] == 16 && data[0 + 2] == 18) {
                    // 协商结果
                    byte[] reversedArray = new byte[] { data[3 + 0], data[3 + 1] };
                    // Only status 0 reports "1#1". Any other status still clears the buffer and
                    // re-enables sending, with nothing reported.
                    int status = Integer.parseInt(HexConvertUtil.bytesToDecimalString(reversedArray));
                    if (status == 0) {
                        UpgradeController.getInstance().stopTimer();
                        listener.reportMessage("1#1");
                    }
                    frameBuffer = null;
                    MyApplication.setCanSend(true);
                }
            } else {
                frameBuffer = null;
                LogUtils.logNotice("[File Upload NEGOTIATE]CRC fail.");
            }
        }
    }

    /**
     * Codes 8 and 9 share one handler and the same accepted header in isExpectedFrame.
     */
    private static void handleRequestAck(int pos, int frameLen, int nextPos) {
        // 总包升级
        if (pos == 9 || pos == 8) {
            handleUpgradeRequest(frameLen, nextPos);
            LogUtils.logInfo("dealUpdateRequest is done");
        }
    }

    private static void handleVersionQuery(int pos, int frameLen, int nextPos) {
        // 查询版本号
        if (pos == 16) {
            // Decodes only a complete frame. A shorter buffer is checked for the five-byte error
            // reply instead.
            if (frameLen >= nextPos) {
                try {
                    if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                        UpgradeController.getInstance().stopTimer();
                        byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                        // If the payload is not 43 bytes, the method returns and leaves both
                        // frameBuffer and the send flag as they were.
                        if (data.length != 43) {
                            return;
                        }
                        // The fields at indexes 3 and 23 of the payload are hex-encoded and sent
                        // as the version and patch extras of a local broadcast.
                        byte[] versionBytes = new byte[40];
                        System.arraycopy(data, 3, versionBytes, 0, versionBytes.length / 2);
                        String version = DataCodec.bytesToHex(versionBytes);
                        byte[] patchBytes = new byte[40];
                        System.arraycopy(data, 23, patchBytes, 0, patchBytes.length / 2);
                        String patchVersion = DataCodec.bytesToHex(patchBytes);
                        Intent intent = new Intent();
                        intent.putExtra("version", version);
                        intent.putExtra("patch", patchVersion);
                        intent.setAction("com.huawei.upgrade.search.version");
                        MyApplication.getLocalBroadcastManager().sendBroadcast(intent);
                        frameBuffer = null;
                        MyApplication.setCanSend(true);
                    } else {
                        frameBuffer = null;
                        LogUtils.logNotice("[Query version number]CRC fail.");
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("[Query version number]Parse abnormal code fail:" + e.getMessage());
                    MyApplication.setCanSend(true);
                }
            } else {
                // A buffer of exactly 5 bytes whose byte 1 is -63 is passed to isExpectedFrame for
                // any pos, and is treated as an error reply.
                if (null != frameBuffer && frameBuffer.length == 5 && frameBuffer[1] == -63) {
                    reportError(frameBuffer);
                    MyApplication.setCanSend(true);
                }
            }
        }
    }

    private static void handleActivateProgress(int pos, int frameLen, int nextPos) {
        // 升级进度
        if (pos == 15) {
            // The two package modes expect different command bytes: 21 here and 13 in the other
            // branch. They also decide the status byte differently. This branch does not wait for
            // frameLen to reach nextPos.
            if (InverterUpdateActivity.isBigPackage()) {
                try {
                    if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                        UpgradeController.getInstance().stopTimer();
                        byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                        // A payload that is not 6 bytes long returns before setCanSend(true), so
                        // sending stays blocked.
                        if (data.length != 6) {
                            return;
                        }
                        if (data[0] == 'A' && data[1] == 21 && data[2] == 3) {
                            byte byte0 = data[3];
                            byte byte1 = data[4];
                            byte byte2 = data[5];
                            /** Status */
                            if (byte1 != 1) {
                                UpgradeTimer.stop();
                                listener.reportDeactivation(byte0, byte1, byte2);
                            } else {
                                listener.reportActivation(byte0, byte1, byte2);
                            }
                        }
                        frameBuffer = null;
                    } else {
                        frameBuffer = null;
                        LogUtils.logNotice("[Activate progress]CRC fail.");
                    }
                    MyApplication.setCanSend(true);
                } catch (Exception e) {
                    LogUtils.logNotice("[Activation progress]Parse abnormal code fail:" + e.getMessage());
                    MyApplication.setCanSend(true);
                }
            } else {
                if (frameLen >= nextPos) {
                    try {
                        if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                            UpgradeController.getInstance().stopTimer();
                            byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                            if (data.length != 6) {
                                return;
                            }
                            if (data[0] == 'A' && data[0 + 1] == 13 && data[0 + 2] == 3) {
                                byte byte0 = data[3];
                                byte byte1 = data[3 + 1];
                                byte byte2 = data[3 + 2];
                                /** Status */
                                if (byte1 == 0) {
                                    UpgradeTimer.stop();
                                    listener.reportDeactivation(byte0, byte1, byte2);
                                } else {
                                    listener.reportActivation(byte0, byte1, byte2);
                                }
                            }
                            frameBuffer = null;
                        } else {
                            frameBuffer = null;
                            LogUtils.logNotice("[Activate progress]CRC fail.");
                        }
                        MyApplication.setCanSend(true);
                    } catch (Exception e) {
                        LogUtils.logNotice("[Activation progress]Parse abnormal code fail:" + e.getMessage());
                        MyApplication.setCanSend(true);
                    }
                } else {
                    // An error reply that arrives while pos is 15 goes through sendAndPause. This
                    // delays re-enabling sending by about 100 ms.
                    if (null != frameBuffer && frameBuffer.length == 5 && frameBuffer[1] == -63) {
                        sendAndPause();
                    }
                }

            }
        }
    }

    private static void handleActivate(int pos, int frameLen, int nextPos) {
        // 激活
        if (pos == 14) {
            if (InverterUpdateActivity.isBigPackage()) {
                try {
                    if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                        UpgradeController.getInstance().stopTimer();
                        byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                        // If the payload is shorter than 5 bytes, the index error is caught below,
                        // and sending is still re-enabled.
                        if ((data[0] == 'A') && (data[0 + 1] == 20) && (data[0 + 2] == 6)) {
                            byte[] b = new byte[] { data[3 + 0], data[3 + 1] };
                            int result = Integer.parseInt(HexConvertUtil.bytesToDecimalString(b));
                            // A result of 0 starts an UpgradeTimer on the same sender. From then
                            // on it queues pos 15 progress requests every 3000 ms.
                            if (0 == result) {
                                // start timer
                                new UpgradeTimer(sender).start();
                            }
                        }
                        frameBuffer = null;
                    } else {
                        // On a checksum failure this handler keeps frameBuffer, unlike the other
                        // handlers. It still re-enables sending, so the next chunk is appended to
                        // the kept bytes.
                        LogUtils.logNotice("[Activate]CRC fail.");
                    }
                    MyApplication.setCanSend(true);
                } catch (Exception e) {
                    LogUtils.logNotice("[Activation]Parse abnormal code fail:" + e.getMessage());
                    MyApplication.setCanSend(true);
                }
            } else {
                if (frameLen >= nextPos) {
                    try {
                        if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                            UpgradeController.getInstance().stopTimer();
                            byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                            if (data.length != 5) {
                                return;
                            }
                            if ((data[0] == 'A') && (data[0 + 1] == 4) && (data[0 + 2] == 2)) {
                                byte sn = data[3];
                                int result = data[3 + 1];
                                // Here a result byte of 1 starts polling. Any other value goes to
                                // reportRetry with byte 3.
                                if (1 == result) {
                                    // start listener timer
                                    new UpgradeTimer(sender).start();
                                } else {
                                    listener.reportRetry(sn);
                                }
                            }
                            frameBuffer = null;
                        } else {
                            LogUtils.logNotice("[Activate]CRC fail.");
                        }
                        MyApplication.setCanSend(true);
                    } catch (Exception e) {
                        LogUtils.logNotice("[Activation]Parse abnormal code fail:" + e.getMessage());
                        MyApplication.setCanSend(true);
                    }
                } else {
                    if (null != frameBuffer && frameBuffer.length == 5 && frameBuffer[1] == -63) {
                        reportError(frameBuffer);
                        MyApplication.setCanSend(true);
                    }

                }

            }
        }
    }

    private static void handleFileFinish(int pos, int frameLen, int nextPos) {
        // 文件结束
        if (pos == 13) {
            if (InverterUpdateActivity.isBigPackage()) {
                try {
                    if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                        UpgradeController.getInstance().stopTimer();
                        byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                        // Bytes 3 and 4 hold the response code, and bytes 5 and 6 hold the
                        // device's CRC of the file. The local CRC comes from the file at the path
                        // that getSessionId returns. If the file is empty or unreadable, the local
                        // CRC stays 0.
                        if ((data[0] == 'A') && (data[0 + 1] == 19) && (data[0 + 2] == 8)) {
                            byte[] b = new byte[] { data[3 + 0], data[3 + 1] };
                            byte[] b1 = new byte[] { data[3 + 2], data[3 + 3] };
                            int result = Integer.parseInt(HexConvertUtil.bytesToDecimalString(b));// 响应码
                            int fileCrc = Integer.parseInt(HexConvertUtil.bytesToDecimalString(b1));
                            File file = new File(MyApplication.getInstance().getSessionId());
                            byte[] f2byte = UpgradeFileUtil.readFileBytes(file);
                            // 计算CRC
                            int desFileCrc = 0;
                            if (null != f2byte && f2byte.length != 0) {
                                desFileCrc = DataCodec.crc16(f2byte, 0, f2byte.length - 1);
                            }
                            // A match with response 0 reports progress 180. Any positive response
                            // raises an error broadcast. A CRC mismatch with response 0 reports
                            // nothing but still re-enables sending.
                            if (fileCrc == desFileCrc && result == 0) {
                                listener.reportProgress(180);
                            }
                            if (result > 0) {
                                reportError(frameBuffer);
                            }
                            frameBuffer = null;
                            MyApplication.setCanSend(true);
                        }
                    } else {
                        frameBuffer = null;
                        LogUtils.logNotice("[File Upload finish]CRC fail.");
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("[File Upload finish]Parse abnormal code fail:" + e.getMessage());
                    MyApplication.setCanSend(true);
                    return;
                }
            } else {
                if (frameLen >= nextPos) {
                    try {
                        if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                            UpgradeController.getInstance().stopTimer();
                            byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                            if (data.length != 6) {
                                return;
                            }
                            // If the header does not match, frameBuffer is kept and setCanSend is
                            // not called.
                            if ((data[0] == 'A') && (data[0 + 1] == 3) && (data[0 + 2] == 3)) {
                                byte seq = data[3];
                                byte[] fileCrc16 = new byte[] { data[3 + 1], data[3 + 2] };
                                int fileCrc = Integer.parseInt(HexConvertUtil.bytesToDecimalString(fileCrc16));
                                File file = new File(MyApplication.getInstance().getSessionId());
                                byte[] f2byte = UpgradeFileUtil.readFileBytes(file);
                                // 计算CRC
                                int desFileCrc = 0;
                                if (null != f2byte && f2byte.length != 0) {
                                    desFileCrc = DataCodec.crc16(f2byte, 0, f2byte.length - 1);
                                }
                                LogUtils.logInfo("fileCrc =" + fileCrc + "; desFileCrc=" + desFileCrc + "; path="
                                        + MyApplication.getInstance().getSessionId());
                                // If the reply code is 0x67, it is deemed that
                                // the transfer has been done, not verify CRC
                                // code
                                if (seq == 103) {
                                    nextState = new UploadRequest(14);
                                    sender.putRequest2(nextState);
                                } else {
                                    // A matching CRC ends at this step when isTransferOnly is
                                    // true. That mode reports byte 3 as progress. Otherwise
                                    // activation is queued. A mismatch sends the frame to
                                    // reportError.
                                    if (fileCrc == desFileCrc) {
                                        boolean transferOnly = UpgradeController.isTransferOnly();
                                        if (transferOnly) {
                                            listener.reportProgress(seq);
                                        } else {
                                            nextState = new UploadRequest(14);
                                            sender.putRequest2(nextState);
                                        }
                                    } else {
                                        reportError(frameBuffer);
                                    }
                                }
                                frameBuffer = null;
                                MyApplication.setCanSend(true);
                            }
                        } else {
                            frameBuffer = null;
                            LogUtils.logNotice("[File Upload finish]CRC fail.");
                        }
                    } catch (Exception e) {
                        LogUtils.logNotice("[File Upload finish]Parse abnormal code fail:" + e.getMessage());
                        MyApplication.setCanSend(true);
                        return;
                    }
                } else {
                    if (null != frameBuffer && frameBuffer.length == 5 && frameBuffer[1] == -63) {
                        reportError(frameBuffer);
                        MyApplication.setCanSend(true);
                    }
                }
            }
        }
    }

    private static void handleMissingFrames(int pos, int frameLen, int nextPos) {
        // Missing-frame reply. The timer is stopped before the checksum is checked, so even a
        // frame that fails the check stops it.
        if (pos == 121) {
            UpgradeController.getInstance().stopTimer();
            if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                UpgradeController.getInstance().stopTimer();
                byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                missingFrames.clear();
                final int limit = 10;
                // A bitmap is read only when byte 2 is greater than 3 and bytes exist past index
                // 6. Otherwise resendCount resets and the flow goes on as if nothing were missing.
                if (data[2] > 3 && data.length > 6) {
                    // The limit is checked before this reply updates the count. If eleven replies
                    // in a row share the same byte 2, the count reaches 10. The twelfth then
                    // broadcasts the timeout with the count and returns without queuing anything.
                    if (resendCount >= limit) {
                        // >=10 number times
                        frameBuffer = null;
                        LogUtils.logNotice("[File resend Uploading] fail.resendcount:" + resendCount);
                        Intent intent = new Intent();
                        intent.putExtra("count", resendCount);
                        intent.setAction("com.huawei.upgrade.timeout");
                        MyApplication.getLocalBroadcastManager().sendBroadcast(intent);
                        return;
                    }
                    // Each byte from index 6 on becomes a hex pair and then a binary string. The
                    // strings are joined into one flag string.
                    String numsHexStr = HexConvertUtil.bytesToSpacedHexUpper(Arrays.copyOfRange(data, 6, data.length));
                    String[] array = numsHexStr.split(" ");
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < array.length; i++) {
                        sb.append(HexConvertUtil.hexStringToBinary(array[i]));
                    }
                    String flag = sb.toString();
                    LogUtils.logInfo("miss frame flag:" + flag);
                    if (null != flag) {
                        // Each '1' adds its zero-based position. For a flag string of 00000101 the
                        // list becomes [5, 7].
                        for (int i = 1; i <= flag.length(); i++) {
                            if ("1".equals(flag.subSequence(i - 1, i))) {
                                missingFrames.add((i - 1));
                            }
                        }
                    }
                    // A lastFrameSeq of 0 means no earlier reply, so the first reply always resets
                    // the count.
                    if ((lastFrameSeq != 0) && (lastFrameSeq == data[2])) {
                        resendCount++;
                    } else {
                        resendCount = 0;
                    }
                    lastFrameSeq = data[2];
                } else {
                    resendCount = 0;
                }
                // Request 13 (file end) is queued only after the last block with an empty list.
                // Otherwise request 12 sends again.
                if (UpgradeController.isLastBlock() && missingFrames.size() == 0) {
                    nextState = new UploadRequest(13);
                } else {
                    nextState = new UploadRequest(12);
                }
                sender.putRequest2(nextState);
                frameBuffer = null;
                MyApplication.setCanSend(true);
            } else {
                frameBuffer = null;
                LogUtils.logNotice("[File Uploading]CRC fail.");
            }
            // Returns so that a pos of 121 never reaches the pos 12 branch.
            return;
        }
        if (pos == 12) {
            handleUploading(frameLen, nextPos);
        }
    }

    private static void handleStartup(int pos, int frameLen, int nextPos) {
        // 传文件开始
        if (pos == 11) {
            if (InverterUpdateActivity.isBigPackage()) {
                // Each startup reply in this mode resets the resend counter before anything else.
                // An error reply is handled before the checksum path.
                resendCount = 0;
                if (null != frameBuffer && frameBuffer.length == 5 && frameBuffer[1] == -63) {
                    reportError(frameBuffer);
                    MyApplication.setCanSend(true);
                    return;
                }
                try {
                    if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                        handleStartupLength();
                    } else {
                        frameBuffer = null;
                        LogUtils.logNotice("[File Upload Startup]CRC fail.");
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("[File Upload Startup]Parse abnormal code fail:" + e.getMessage());
                    return;
                }
            } else {
                if (frameLen >= nextPos) {
                    handleStartupReply();
                } else {
                    if (null != frameBuffer && frameBuffer.length == 5 && frameBuffer[1] == -63) {
                        reportError(frameBuffer);
                        MyApplication.setCanSend(true);
                    }
                }
            }
        }
    }

    private static void handleStartupReply() {
        try {
            if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                UpgradeController.getInstance().stopTimer();
                byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                if (data.length != 9) {
                    return;
                }
                if ((data[0] == 'A') && (data[1] == 1) && (data[2] == 6)) {
                    // The page size is byte 8 of the 9-byte payload, read through its hex text and
                    // stored on UpgradeController before the first block (request 12) is queued.
                    int pageSize = Integer.parseInt(HexConvertUtil.bytesToHexString(new byte[] { data[8] }), 16);
                    UpgradeController.setPageSize(pageSize);
                    nextState = new UploadRequest(12);
                    sender.putRequest2(nextState);
                    frameBuffer = null;
                    MyApplication.setCanSend(true);
                }
            } else {
                frameBuffer = null;
                LogUtils.logNotice("[File Upload Startup]CRC fail.");
            }
        } catch (Exception e) {
            LogUtils.logNotice("[File Upload Startup]Parse abnormal code fail:" + e.getMessage());
            return;
        }
    }

    private static void handleStartupLength() {
        UpgradeController.getInstance().stopTimer();
        byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
        // A payload shorter than 9 bytes is reported through a fixed five-byte array. reportError
        // also drops frameBuffer, but sending is not re-enabled here.
        if (data.length < 9) {
            reportError(new byte[] { 0, 0, 51, -43, 49 });
            return;
        }
        if ((data[0] == 'A') && (data[1] == 17) && (data[2] == 6)) {
            byte[] lenByte = new byte[] { data[3 + 0], data[3 + 1] };
            // Bytes 3 and 4 are read as one big-endian number from their hex text. If
            // bytesToHexString yields "0100", len is 256.
            int len = Integer.parseInt(HexConvertUtil.bytesToHexString(lenByte), 16);
            LogUtils.logInfo("len:" + len);
            // A length of 0 queues request 12 (upload a block). Any other length queues request 13
            // (file end). Either way the length is appended to pendingLengths.
            if (len == 0) {
                nextState = new UploadRequest(12);
                sender.putRequest2(nextState);
                frameBuffer = null;
                MyApplication.setCanSend(true);
                pendingLengths.add(0);
            } else {
                nextState = new UploadRequest(13);
                sender.putRequest2(nextState);
                frameBuffer = null;
                MyApplication.setCanSend(true);
                pendingLengths.add(len);
            }
        }
    }

    /**
     * The frameLen argument is the buffer length, and nextPos is the fallback length. Byte 3 plus
     * 6 gives the whole frame length: byte 3 = 0x10 gives "10", which is 16, and nextPos becomes
     * 22. A header that does not fit pos drops the buffer.
     */
    private static int computeFrameLength(int pos, int frameLen, int nextPos) {
        // 接收到的帧已大于包头的长度
        if (frameLen > 4) {
            ByteStream byteStream = new ByteStream();
            byteStream.writeByte(frameBuffer[3]);
            // 计算当前帧的总长度
            nextPos = Integer.parseInt(DataCodec.bytesToHex(byteStream.copyData()), 16) + 6;
            if (!isExpectedFrame(pos)) {
                frameBuffer = null;
            }
        }
        return nextPos;
    }

    /**
     * Gives for each pos code the command byte or bytes at index 2 that are accepted after 'A' at
     * index 1. Codes that accept two values cover both package modes. An unknown pos accepts only
     * the five-byte error reply.
     */
    private static boolean isExpectedFrame(int pos) {
        boolean result = false;
        switch (pos) {
            case 110:
                result = frameBuffer[1] == 'A' && frameBuffer[2] == 16;
                break;
            case 8:
            case 9:
                result = (frameBuffer[1] == 'A') && (frameBuffer[2] == 7);
                break;
            case 16:
                result = frameBuffer[1] == 65 && frameBuffer[2] == 8;
                break;
            case 11:
                result = (frameBuffer[1] == 'A') && (frameBuffer[2] == 1 || frameBuffer[2] == 17);
                break;
            case 12:
                result = (frameBuffer[1] == 'A') && (frameBuffer[2] == 2);
                break;
            case 13:
                result = (frameBuffer[1] == 'A') && (frameBuffer[2] == 3 || frameBuffer[2] == 19);
                break;
            case 14:
                result = (frameBuffer[1] == 'A') && (frameBuffer[2] == 4 || frameBuffer[2] == 20);
                break;
            case 15:
                result = (frameBuffer[1] == 'A') && (frameBuffer[2] == 13 || frameBuffer[2] == 21);
                break;
            case 121:
                result = (frameBuffer[1] == 'A') && (frameBuffer[2] == 22);
                break;
            default:
                break;
        }
        // The error-reply clause holds for every pos, so error replies always reach the handlers.
        return result || (frameBuffer.length == 5 && frameBuffer[1] == -63);
    }

    private static void handleUpgradeRequest(int frameLen, int nextPos) {
        if (frameLen >= nextPos) {
            LogUtils.logInfo("R_Upgrade_request " + HexConvertUtil.bytesToSpacedHexUpper(frameBuffer));
            try {
                if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                    UpgradeController.getInstance().stopTimer();
                    byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                    // A header of 7/4 reports "byte3#byte6" only when byte 4 is 66. With bytes 3 =
                    // 2 and 6 = 5 this gives "2#5". A header of 7/1 reports byte 3 as the stage.
                    // Any valid frame is cleared afterwards.
                    if (data[0] == 'A' && data[1] == 7 && data[2] == 4) {
                        if (data[4] == 66) {
                            byte sn1 = data[3];
                            byte sn2 = data[6];
                            listener.reportMessage(sn1 + "#" + sn2);
                        }
                    } else if (data[0] == 'A' && data[1] == 7 && data[2] == 1) {
                        byte sn0 = data[3];
                        listener.reportStage(sn0);
                    }
                    frameBuffer = null;
                    MyApplication.setCanSend(true);
                } else {
                    frameBuffer = null;
                    LogUtils.logNotice("[total package and package upgrade]CRC fail.");
                }
            } catch (Exception e) {
                // An exception here returns without re-enabling sending.
                LogUtils.logNotice("[total package and package upgrade]Parse abnormal code fail:" + e.getMessage());
                return;
            }

        } else {
            if (null != frameBuffer && frameBuffer.length == 5 && frameBuffer[1] == -63) {
                reportError(frameBuffer);
                MyApplication.setCanSend(true);
            }
        }
    }

    /**
     * reportError clears frameBuffer first. The 100 ms sleep then only delays setCanSend. An
     * interrupt ends the wait early and is logged.
     */
    private static void sendAndPause() {
        reportError(frameBuffer);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtils.logInfo("method name --> parserStart :" + e.getMessage());
        }
        MyApplication.setCanSend(true);
    }

    /**
     * With no buffered frame, the copied chunk itself becomes the buffer. Otherwise
     * ByteArrays.concat appends the chunk.
     */
    private static void appendFileData() {
        if (null == frameBuffer) {
            frameBuffer = fileData;
        } else {
            frameBuffer = ByteArrays.concat(frameBuffer, fileData);
        }
    }

    /**
     * Copies the chunk so that later changes to the caller's array do not reach the buffer. A null
     * chunk makes parseFrame skip all handlers.
     */
    private static void setFileData(byte[] receivedData) {
        if (null != receivedData) {
            fileData = new byte[receivedData.length];
            System.arraycopy(receivedData, 0, fileData, 0, receivedData.length);
        } else {
            fileData = null;
        }
    }

    private static void handleUploading(int frameLen, int nextPos) {
        if (frameLen >= nextPos) {
            try {
                if (UpgradeFileUtil.verifyChecksum(frameBuffer)) {
                    UpgradeController.getInstance().stopTimer();
                    byte[] data = UpgradeFileUtil.stripChecksumBytes(frameBuffer);
                    // A payload of another length is rebuilt through ByteStream.appendBytes with a
                    // count of 7 before the header check.
                    if (data.length != 7) {
                        ByteStream bytestream = new ByteStream();
                        bytestream.appendBytes(data, 7);
                        data = bytestream.copyData();
                    }
                    if (data[0] == 'A' && data[1] == 2 && data[2] == 4) {
                        // After the last block the file-end request (13) is queued; otherwise the
                        // next block (12) is queued.
                        boolean allDataSent = UpgradeController.isLastBlock();
                        if (allDataSent) {
                            LogUtils.reportSuccess("add command finish:");
                            LogUtils.logInfo("add command finished!");
                            nextState = new UploadRequest(13);
                            sender.putRequest2(nextState);
                        } else {
                            nextState = new UploadRequest(12);
                            sender.putRequest2(nextState);
                        }
                        frameBuffer = null;
                        MyApplication.setCanSend(true);
                    }
                } else {
                    frameBuffer = null;
                    LogUtils.logNotice("[File Uploading]CRC fail.");
                }
            } catch (Exception e) {
                LogUtils.logNotice("[File Uploading]Parse abnormal code fail:" + e.getMessage());
                MyApplication.setCanSend(true);
            }
        } else {
            if (null != frameBuffer && frameBuffer.length == 5 && frameBuffer[1] == -63) {
                reportError(frameBuffer);
                MyApplication.setCanSend(true);
            }
        }
    }

    /**
     * The handlers call listener without a null check, so it must be set before a reply that
     * reports anything arrives.
     */
    public static void setListener(UpgradeListener l) {
        listener = l;
    }

    /**
     * The broadcast is always sent. The error and error_code extras are added only when recv is
     * non-empty and passes the checksum. The code is recv[2], and its message is also stored in
     * errorReporter. frameBuffer is cleared even when recv is some other array.
     */
    public static void reportError(byte[] recv) {
        Intent intent = new Intent();
        intent.setAction("com.huawei.error.msg");
        if (recv != null && recv.length > 0) {
            if (UpgradeFileUtil.verifyChecksum(recv)) {
                String msg = ErrorCodeMessages.getErrorMessage(recv[2]);
                errorReporter.setErrMsg(msg);
                UpgradeController.getInstance().stopTimer();
                String errorCode = String.valueOf(recv[2]);
                intent.putExtra("error", msg);
                intent.putExtra("error_code", errorCode);
            }
        }
        MyApplication.getLocalBroadcastManager().sendBroadcast(intent);
        frameBuffer = null;
    }
}
