/*
 * Runs a three-step firmware update over Bluetooth. A request frame (65, 7) asks whether the
 * device can take the package, a start frame (65, 39) launches the update, and a progress frame
 * (65, 40) queries it. Each send method waits for the shared MyApplication send flag, clears it,
 * sends once and returns. The matching handle method then collects reply bytes into static
 * buffers, sets the volatile result flags and sets the send flag again. startUpdateService runs
 * the request step and then the start step, polling those flags in 5 ms passes with bounded
 * resends and 5 s back-offs, and turns the outcome into an int code.
 */
package com.huawei.pv.inverterapp.update;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpdateInfoBean;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * FirmwareUpdateHelper<br>
 *
 */
public class FirmwareUpdateHelper {
    /**
     * 等待数据
     */
    private static volatile byte[] waitData;

    /**
     * 发送数据
     */
    private static volatile byte[] loadingData;

    /**
     * 响应数据
     */
    private static volatile ByteStream response;

    /**
     * resultForStart
     */
    private static volatile boolean resultForStart = false;

    /**
     * isDevCanUpdate
     */
    private static volatile boolean isDevCanUpdate = false;

    /**
     * isReceive
     */
    private static volatile boolean isReceive = false;

    /**
     * 请求更新标志
     */
    private static volatile int requestUpdateFlag = -1;

    /**
     * isStartUpdateSuccess
     */
    private static volatile boolean isStartUpdateSuccess = false;

    /**
     * 发送更新标志
     */
    private static volatile int sendUpdateFlag = 0;

    /**
     * 主模式发送次数，用于避免接受不到
     */
    private static int stepCount = 0;

    /**
     * sleep计数
     */
    private static int sleepCount = 0;

    /**
     * getResponse<br>
     *
     * @return response
     */
    public static ByteStream getResponse() {
        // Holds only the 5-byte error frame kept by handleRequestUpdateResult, or whatever
        // setResponse stored. requestUpdate and startUpdateService set it to null before a
        // request, so an old error is not reported again.
        return response;
    }

    /**
     * setResponse<br>
     * @param response .
     */
    public static void setResponse(ByteStream response) {
        // Replaces the shared error-frame holder; pendingErrorFrame reads it only while waitData
        // is null.
        FirmwareUpdateHelper.response = response;
    }

    /**
     * setSendUpdateFlag<br>
     * @param value .
     */
    public static void setSendUpdateFlag(int value) {
        // Holds the result byte of the last valid start reply; 0 means the start was accepted, the
        // same case that sets isStartUpdateSuccess.
        sendUpdateFlag = value;
    }

    /**
     * setRequestUpdateFlag<br>
     * @param value .
     */
    public static void setRequestUpdateFlag(int value) {
        // Written with the result byte of a valid request reply (1 lets the update go ahead), or
        // with -63 when the device answered with an error frame; before any reply the field holds
        // -1.
        requestUpdateFlag = value;
    }

    /**
     * getRequestUpdateFlag<br>
     * @return RequestUpdateFlag .
     */
    public static int getRequestUpdateFlag() {
        return requestUpdateFlag;
    }

    /**
     * getSendUpdateFlag<br>
     * @return SendUpdateFlag .
     */
    public static int getSendUpdateFlag() {
        return sendUpdateFlag;
    }

    /**
     * buildRequestUpdateCmd<br>
     * @param isMoreDeviceUpdate isMoreDeviceUpdate
     * @param bean bean
     * @return stream
     */
    public static ByteStream buildRequestUpdateCmd(boolean isMoreDeviceUpdate, UpdateInfoBean bean) {
        // Builds the request frame field by field: six fixed values, the package type, the version
        // string, twenty zero fields, the package size, each CRC byte of the package, the
        // equipment code, three fixed trailing values and finally a CRC16 over everything before
        // it. The reply handler accepts only an answer that echoes the 65 and 7 written here.
        ByteStream stream = new ByteStream();
        DataCodec.encodeParameter(stream, 0, 1, 1);
        DataCodec.encodeParameter(stream, 65, 1, 1);
        DataCodec.encodeParameter(stream, 7, 1, 1);
        DataCodec.encodeParameter(stream, 54, 1, 1);
        DataCodec.encodeParameter(stream, 68, 1, 1);
        DataCodec.encodeParameter(stream, 49, 1, 1);
        DataCodec.encodeParameter(stream,
            bean.getPackageType(), 1, 1);

        String packageVersion = bean.getPackageVersion();
        DataCodec.encodeParameter(stream, packageVersion, 7, 20);
        // The twenty zero fields are written whatever the length of the version string.
        for (int i = 0; i < 20; i++) {
            DataCodec.encodeParameter(stream, 0, 1, 1);
        }
        LogUtils.logInfo("######### bean.getPackageSize()= " + bean.getPackageSize());
        LogUtils.logInfo("######### bean.getCrc()= "
                + HexConvertUtil.bytesToSpacedHexUpper(bean.getCrc()));
        LogUtils.logInfo("######### bean.getEquipChrtCode()= " + bean.getEquipChrtCode());
        DataCodec.encodeParameter(stream, bean.getPackageSize(), 1, 4);
        // A null CRC array writes no CRC bytes at all, so the equipment code follows the package
        // size directly; an array of any length is written byte by byte.
        if (bean.getCrc() != null) {
            for (int i = 0; i < bean.getCrc().length; i++) {
                DataCodec.encodeParameter(stream, bean.getCrc()[i], 1, 1);
            }
        }
        DataCodec.encodeParameter(stream,
            bean.getEquipChrtCode(), 1, 2);
        DataCodec.encodeParameter(stream, 83, 1, 1);
        DataCodec.encodeParameter(stream, 1, 1, 1);
        DataCodec.encodeParameter(stream, 0, 1, 1);
        try {
            // The CRC covers the whole frame built so far, from index 0 to length-1 of a fresh
            // copy, and is appended through writeIntAsShortLE. If computing it throws, the error
            // is only logged and the frame is returned without a CRC.
            stream.writeIntAsShortLE(DataCodec.crc16(stream.copyData(), 0, stream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logNotice("[creatCmdForRequestUpdate file]CRC fail:" + e.getMessage());
        }
        return stream;
    }

    /**
     * 请求升级方法 request update
     *
     * @param isMoreDeviceUpdate
     *            isMoreDeviceUpdate
     * @param bean
     *            bean
     * @return struct
     */
    public static RegisterData requestUpdate(boolean isMoreDeviceUpdate, UpdateInfoBean bean) {
        // The returned value is null on every path; the device's answer reaches the static flags
        // through handleRequestUpdateResult instead. response and waitData are cleared first, so
        // the reply to this request is collected into an empty buffer.
        RegisterData structReturn = null;
        response = null;
        waitData = null;
        boolean isExsit = true;

        // 发送升级文件信息，请求升级
        sleepCount = 0;
        LogUtils.logInfo("###### requestUpdate Database.isLoading() = "
                + InverterConfig.isLoading() + " ,MyApplication.isCanSendFlag()= "
                + MyApplication.canSend());
        // The loop sends once and exits as soon as the send flag is set. Otherwise it sleeps 5 ms
        // per pass and, after 800 passes (about 4 s), exits without sending. An exception from
        // sleep skips the counter increment and loops again. Unlike sendFrameStartUpdate, this
        // loop does not check InverterConfig.isLoading.
        while (isExsit) {
            if (MyApplication.canSend()) {
                MyApplication.getInstance().setIpAddress("smartlogger_update");
                // The command value "1" matches the step number that runUpdateStep uses for this
                // send.
                MyApplication.setCommand("1");
                // Clearing the flag before sending claims the channel: every other send loop keeps
                // waiting until a reply handler or startUpdateService sets it again.
                MyApplication.setCanSend(false);
                ByteStream stream = buildRequestUpdateCmd(isMoreDeviceUpdate, bean);
                BluetoothSender.getInstance().sendBytes(stream.copyData());
            } else {
                try {
                    Thread.sleep(5);
                    sleepCount++;
                    if (sleepCount < 800) {
                        continue;
                    }
                } catch (Exception exception) {
                    LogUtils.logInfo("update service method name --> requestUpdate :"
                            + exception.getMessage());
                    continue;
                }
            }
            isExsit = false;
        }
        return structReturn;
    }

    /**
     * handleRequestUpdateResult<br>
     * @param byteArrayData byteArrayData
     */
    public static void handleRequestUpdateResult(byte[] byteArrayData) {
        // Reply chunks may arrive split, so each call appends to waitData and judges the frame by
        // its total length. Seven bytes is a normal reply, five bytes is an error reply, and any
        // other length waits for more bytes. Empty or null chunks are only logged. Only the
        // senders and startUpdateService reset waitData, so a buffer that grows past seven bytes
        // never matches again until then.
        if (null != byteArrayData && byteArrayData.length > 0) {
            waitData = ByteArrays.concat(waitData, byteArrayData);

            LogUtils.logInfo("waitData.length:" + waitData.length + "--" + waitData[0]);
            // Only a 7-byte frame that starts with FrameHead's head byte is parsed. After the
            // skipped head it reads the function code, the sub-code, one skipped byte and the
            // result byte; the last two bytes carry the CRC.
            if ((waitData.length == 7) && (waitData[0] == FrameHead.getHead())) {
                ByteStream buf = new ByteStream(waitData);
                int returnCRC = buf.readShortFromEnd();
                buf.skip(1);
                String functionCode = DataCodec.formatValue(buf, 1, 1);
                String errorCode = DataCodec.formatValue(buf, 1, 1);
                buf.skip(1);
                LogUtils.logInfo("###### byteBuf = "
                        + HexConvertUtil.bytesToSpacedHexUpper(buf.copyData()));
                String output = DataCodec.formatValue(buf, 1, 1);
                ByteStream stream = new ByteStream();
                // The CRC is recomputed over the first length-2 bytes, five here, and compared
                // with the value read from the end.
                stream.appendBytes(waitData, waitData.length - 2);
                byte[] temp = stream.copyData();

                try {
                    int funCode = Integer.parseInt(functionCode);
                    int parseCode = Integer.parseInt(errorCode);
                    int crc = DataCodec.crc16(temp, 0, temp.length - 1);
                    int result = Integer.parseInt(output);
                    LogUtils.logMessage("getResultForRequestUpdate CRC:" + (crc == returnCRC)
                            + " ,CRC= " + crc + " ,returnCRC= " + returnCRC);
                    // A reply counts only when its CRC matches and it echoes the 65 and 7 sent by
                    // buildRequestUpdateCmd. Anything else changes no flag, not even the send
                    // flag, so the waiting loop runs until it times out. Example: result 1 sets
                    // isDevCanUpdate true and result 0 sets it false, and both set resultForStart.
                    if ((crc == returnCRC) && (funCode == 65) && (parseCode == 7)) {
                        setRequestUpdateFlag(result);

                        LogUtils.logInfo("############2222 resultForStart = " + resultForStart);
                        LogUtils.logInfo("############4444 requestUpdateFlag = " + requestUpdateFlag);
                        if (result == 1) {
                            isDevCanUpdate = true;
                            LogUtils.logInfo("%%%%%%%% isDevCanUpdate :" + isDevCanUpdate);
                            LogUtils.logInfo("can update.");
                        } else {
                            isDevCanUpdate = false;
                            LogUtils.logInfo("can not update. flag = " + result);
                        }
                        // waitData keeps the 7 bytes on this path; isNoResponse and the resend
                        // check in startUpdateService rely on it being non-empty after a valid
                        // reply.
                        resultForStart = true;
                        MyApplication.setCanSend(true);
                    }

                } catch (Exception exception) {
                    // A parse failure still frees the send flag so the next send is not blocked,
                    // but it records no result.
                    MyApplication.setCanSend(true);
                    LogUtils.logNotice("[Start downloading]parse normal code fail:"
                            + exception.getMessage());
                }
            } else if (waitData.length == 5) {
                ByteStream buf = new ByteStream(waitData);
                buf.skip(1);
                String functionCode = DataCodec.formatValue(buf, 1, 1);
                try {
                    int funCode = Integer.parseInt(functionCode);
                    // -63 is the byte 0xC1 read as signed in the function-code position; index 2
                    // holds the error code, which is logged below and tested for 06 by
                    // startUpdateService.
                    if (funCode == -63) {
                        // 如果返回错误设备当前不可升级
                        if (getResponse() == null) {
                            setResponse(new ByteStream());
                        }
                        response.setData(waitData);
                        MyApplication.setCanSend(true);
                        setRequestUpdateFlag(funCode);

                        LogUtils.logInfo(" getResultForRequestUpdate fail! ,errorCode:" + waitData[2]);
                        LogUtils.reportSuccess(" getResultForRequestUpdate fail! ,errorCode:"
                                + waitData[2]);
                        // Setting resultForStart ends the first wait loop. Clearing waitData lets
                        // pendingErrorFrame report the frame kept in response, and it makes
                        // isNoResponse true, so startUpdateService resends the request.
                        resultForStart = true;
                        waitData = null;
                    }
                } catch (Exception exception) {
                    LogUtils.logNotice("[Request update]parse abnormal code fail:"
                            + exception.getMessage());
                    MyApplication.setCanSend(true);
                }
            }
        } else {
            LogUtils.logInfo("receive length is 0.");
        }

    }

    /**
     * 启动升级
     *
     * @param moreDeviceUpdate
     *            moreDeviceUpdate
     * @param infoBean
     *            infoBean
     */
    public static void sendFrameStartUpdate(boolean moreDeviceUpdate, UpdateInfoBean infoBean) {
        // 启动升级
        loadingData = null;
        // Clearing the success flag, like loadingData, means only the reply to this start frame is
        // judged. The wait-and-send loop is the same as in requestUpdate, with command "2", but it
        // also stops without sending once InverterConfig.isLoading() turns false, including when
        // it is already false on entry.
        isStartUpdateSuccess = false;
        LogUtils.logInfo("###########sendFrameStartUpdate Database.isLoading( = "
                + InverterConfig.isLoading());
        sleepCount = 0;

        boolean isExsit = true;
        while (isExsit && InverterConfig.isLoading()) {
            if (MyApplication.canSend()) {
                MyApplication.getInstance().setIpAddress("smartlogger_update");
                MyApplication.setCommand("2");
                MyApplication.setCanSend(false);
                ByteStream frame = buildDownloadCmd(moreDeviceUpdate, infoBean);
                byte[] b = frame.copyData();
                LogUtils.logInfo("myCommend upgrade:" + HexConvertUtil.bytesToSpacedHexUpper(b));
                BluetoothSender.getInstance().sendBytes(b);
            } else {
                try {
                    Thread.sleep(5);
                    sleepCount++;
                    if (sleepCount < 800) {
                        continue;
                    }
                } catch (Exception exception) {
                    LogUtils.logNotice("sendFrameStartUpdate Thread sleep error:"
                            + exception.getMessage());
                    continue;
                }
            }
            isExsit = false;
        }
    }

    /**
     * buildDownloadCmd<br>
     *
     * @param isUpdateMore
     *            isUpdateMore
     * @param bean
     *            bean
     * @return stream
     */
    public static ByteStream buildDownloadCmd(boolean isUpdateMore, UpdateInfoBean bean) {
        // Builds the start frame: three fixed header values, a body chosen by mode, then a CRC16
        // as in buildRequestUpdateCmd. Batch mode adds 1 and 0. Inverter mode adds a
        // length-prefixed list of every device number in the groups. Otherwise a single-device
        // body ends with the bean's logic address.
        ByteStream stream = new ByteStream();
        DataCodec.encodeParameter(stream, 0, 1, 1);
        DataCodec.encodeParameter(stream, 65, 1, 1);
        DataCodec.encodeParameter(stream, 39, 1, 1);
        LogUtils.logInfo("isBatchUpdate:" + isUpdateMore);
        LogUtils.logInfo("MyApplication.isSupportUpdateMoreDeviceUpdate():"
                + MyApplication.isInverterUpgrade());
        if (isUpdateMore) {
            DataCodec.encodeParameter(stream, 1, 1, 1);
            DataCodec.encodeParameter(stream, 0, 1, 1);
        } else {
            // If inverter upgrade is on but getDeviceGroups returns null, no body is written and
            // the frame holds only the header and the CRC.
            if (MyApplication.isInverterUpgrade()) {
                Map<Integer, List<DeviceInfo>> group = MyApplication.getDeviceGroups();
                if (group != null) {
                    int totalLen = 0;
                    for (List<DeviceInfo> groups : group.values()) {
                        totalLen += groups.size();
                    }
                    // The device total is the number of device-number bytes that follow.
                    int mainDataLen = totalLen;
                    // Both length values count the fields that follow them. mainDataLen + 3 covers
                    // the 85 tag, the inner length, the 0 and the N device numbers; mainDataLen +
                    // 1 covers the 0 and the device numbers. Example: groups {1: [a, b], 2: [c]}
                    // give N = 3 and the body 6, 85, 4, 0, a, b, c.
                    DataCodec.encodeParameter(stream, mainDataLen + 3, 1, 1);
                    DataCodec.encodeParameter(stream, 85, 1, 1);
                    DataCodec.encodeParameter(stream, mainDataLen + 1, 1, 1);
                    DataCodec.encodeParameter(stream, 0, 1, 1);
                    for (List<DeviceInfo> groups : group.values()) {
                        for (int i = 0; i < groups.size(); i++) {
                            DataCodec.encodeParameter(stream, groups.get(i).getDeviceNum(), 1, 1);
                        }
                    }
                }
            } else {
                // The single-device body follows the same pattern: 4 counts 84, 2, 0 and the logic
                // address, and 2 counts the 0 and the address.
                DataCodec.encodeParameter(stream, 4, 1, 1);
                DataCodec.encodeParameter(stream, 84, 1, 1);
                DataCodec.encodeParameter(stream, 2, 1, 1);
                DataCodec.encodeParameter(stream, 0, 1, 1);

                DataCodec.encodeParameter(stream, bean.getLogicAddr(), 1, 1);
            }
        }
        try {
            stream.writeIntAsShortLE(DataCodec.crc16(stream.copyData(), 0, stream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logNotice("[download file]CRC fail:" + e.getMessage());
        }
        return stream;
    }

    /**
     * handleStartUpdateResult<br>
     *
     * @param byteArrayData
     *            byteArrayData
     */
    @SuppressLint("NewApi")
    public static synchronized void handleStartUpdateResult(byte[] byteArrayData) {
        // Like the request handler, this one collects chunks in loadingData and judges the frame
        // by total length. It has no head-byte check, and it never clears the buffer itself;
        // sendFrameStartUpdate does that before each start frame.
        loadingData = ByteArrays.concat(loadingData, byteArrayData);
        if (loadingData != null) {
            if (loadingData.length == 7) {
                ByteStream buf = new ByteStream(loadingData);
                buf.skip(1);
                String functionCode = DataCodec.formatValue(buf, 1, 1);
                String errorCode = DataCodec.formatValue(buf, 1, 1);
                buf.skip(1);
                byte[] bytes = new byte[1];
                bytes[0] = buf.copyData()[0];
                // The result byte is turned into text with bytesToDecimalString rather than
                // formatValue, and then parsed as an int below.
                String output = HexConvertUtil.bytesToDecimalString(bytes);
                try {
                    int funCode = Integer.parseInt(functionCode);
                    int parCode = Integer.parseInt(errorCode);
                    ByteStream bufStream = new ByteStream(loadingData);
                    // The CRC is read from a fresh stream over the same bytes and compared with a
                    // CRC recomputed over the first five bytes, as in the request handler.
                    int returnCRC = bufStream.readShortFromEnd();

                    ByteStream stream = new ByteStream();
                    stream.appendBytes(loadingData, loadingData.length - 2);
                    byte[] temp = stream.copyData();
                    int crc = DataCodec.crc16(temp, 0, temp.length - 1);

                    LogUtils.logInfo("getResultForStartUpdate CRC:" + crc + "   returnCRC:"
                            + returnCRC + " ,funCode = " + funCode);

                    // A reply is accepted only with a matching CRC and an echo of the 65 and 39
                    // written by buildDownloadCmd. Here result 0 means success, whereas 1 does in
                    // the request reply. Example: result 3 leaves isStartUpdateSuccess false but
                    // still ends the wait through resultForStart.
                    if ((crc == returnCRC) && (funCode == 65) && (parCode == 39)) {
                        int flag = Integer.parseInt(output);
                        setSendUpdateFlag(flag);
                        LogUtils.logInfo("###### sendUpdateFlag= " + sendUpdateFlag);
                        if (flag == 0) {
                            isStartUpdateSuccess = true;
                        } else {
                            isStartUpdateSuccess = false;
                        }
                        resultForStart = true;
                        // isReceive goes back to false, undoing the true that startUpdateService
                        // set before sending the start frame.
                        isReceive = false;
                        LogUtils.logInfo("############getResultForStartUpdate 3333 resultForStart = "
                                + resultForStart + " ,isReceive = " + isReceive);
                        MyApplication.setCanSend(true);
                    }

                } catch (Exception exception) {
                    LogUtils.logNotice("[Downloading file] parse normal code fail:"
                            + exception.getMessage());
                    MyApplication.setCanSend(true);
                }
            } else if (loadingData.length == 5) {
                ByteStream buf = new ByteStream(loadingData);
                buf.skip(1);
                String errorCode = DataCodec.formatValue(buf, 1, 1);
                try {
                    int parCode = Integer.parseInt(errorCode);
                    // Here the -63 test reads index 1 directly; the error code at index 2 is left
                    // for startUpdateService, which reads loadingData itself.
                    if (parCode == -63) {
                        // 如果返回错误设置重新设置成等待状态
                        // The error frame stays in loadingData for the 06 back-off in
                        // startUpdateService; the next start frame clears it.
                        MyApplication.setCanSend(true);
                    }
                } catch (Exception exception) {
                    LogUtils.logNotice("[Downloading file] parse abnormal code fail:"
                            + exception.getMessage());
                    MyApplication.setCanSend(true);
                }
            }
        }
    }

    /**
     * 升级步骤执行方法 runUpdateStep
     *
     * @param step
     *            step
     * @param isMoreDeviceUpdate
     *            isMoreDeviceUpdate
     * @param infoBean
     *            infoBean
     */
    private static void runUpdateStep(int step, boolean isMoreDeviceUpdate,
            UpdateInfoBean infoBean) {
        // Clearing resultForStart before each send means a wait loop can only end on a reply
        // handled after this point. Every call adds one to stepCount, even for a step number that
        // sends nothing, and startUpdateService uses that count to bound its step-2 resends.
        resultForStart = false;
        switch (step) {
            case 1:
                requestUpdate(isMoreDeviceUpdate, infoBean);
                break;
            case 2:
                LogUtils.logInfo("启动升级");
                sendFrameStartUpdate(isMoreDeviceUpdate, infoBean);
                break;
            case 3:
                sendProgressRequest();
                break;
            default:
                break;
        }
        stepCount++;
    }

    /**
     * sendProgressRequest<br>
     */
    public static RegisterData sendProgressRequest() {
        // The loop is the same as in requestUpdate, with command "3", and it is likewise not
        // bounded by InverterConfig.isLoading. The returned RegisterData is a new empty object.
        // waitData is cleared only once the channel is claimed, so a wait that times out leaves it
        // unchanged.
        RegisterData structReturn = new RegisterData();

        // 发送进度查询帧
        sleepCount = 0;
        boolean isExsit = true;
        while (isExsit) {
            if (MyApplication.canSend()) {
                MyApplication.getInstance().setIpAddress("smartlogger_update");
                MyApplication.setCommand("3");
                MyApplication.setCanSend(false);
                waitData = null; // 清空等待数据
                ByteStream outBuf = buildGetProgressCmd();
                BluetoothSender.getInstance().sendBytes(outBuf.copyData());
            } else {
                try {
                    Thread.sleep(5);

                    sleepCount++;
                    if (sleepCount < 800) {
                        continue;
                    }
                } catch (Exception exception) {
                    LogUtils.logInfo("Thread sleep fail:" + exception.getMessage());
                    continue;
                }
            }
            isExsit = false;
        }
        return structReturn;
    }

    /**
     * buildGetProgressCmd<br>
     */
    public static ByteStream buildGetProgressCmd() {
        ByteStream stream = new ByteStream();
        // The progress frame is the fixed values 0, 65, 40 and 0, followed by the CRC16 of those
        // four fields.
        DataCodec.encodeParameter(stream, 0, 1, 1);
        DataCodec.encodeParameter(stream, 65, 1, 1);
        DataCodec.encodeParameter(stream, 40, 1, 1);
        DataCodec.encodeParameter(stream, 0, 1, 1);
        try {
            stream.writeIntAsShortLE(DataCodec.crc16(stream.copyData(), 0, stream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logNotice("[createCmdGetProgress]CRC fail:" + e.getMessage());
        }
        return stream;
    }

    /**
     * startUpdateService<br>
     *
     * @param updateService
     *            updateService
     * @param moreDeviceUpdate
     *            moreDeviceUpdate
     * @param infoBean
     *            infoBean
     * @param isSend07Over
     *            isSend07Over
     * @return flag
     */
    public static int startUpdateService(Activity updateService, boolean moreDeviceUpdate,
            UpdateInfoBean infoBean, boolean isSend07Over) {
        // Return codes as the code below sets them: 0 means the start was accepted; 1 means no
        // permission to update, including no valid reply at all; 2 means permission was given but
        // the start was not confirmed; 3 means permission was given but isSend07Over is false, so
        // the start frame is never sent. Each wait is 2000 passes of 5 ms, about 10 s.
        int flag = 0; // 升级标记
        isReceive = false;
        response = null;
        waitData = null;
        int timeCount = 0;

        stepCount = 0;
        isDevCanUpdate = false;
        runUpdateStep(1, moreDeviceUpdate, infoBean); // 首次发送请求
        // requestUpdate above does not look at the loading flag, but every wait loop and resend
        // below stops early once InverterConfig.isLoading() turns false.
        InverterConfig.setLoading(true, 2);
        LogUtils.logInfo("--> startUpdateService after start before download "
                + "Database.isLoading()" + InverterConfig.isLoading());
        try {
            // An error frame with code 06 costs a 5 s pause and ends the wait. Any other error
            // code frees the send flag, and because the handler also set resultForStart, the next
            // check ends the wait.
            while (timeCount < 2000 && InverterConfig.isLoading()) {
                // 获取到错误码,并且错误码为06的时候需要等待5秒,重复发送当前的命令
                byte[] errData = pendingErrorFrame();
                if (errData != null) {
                    if (errData[2] == 6) {
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (Exception e) {
                            LogUtils.logInfo("UpdateService thread sleep 2 exception:"
                                    + e.getMessage());
                        }
                        break;
                    } else {
                        MyApplication.setCanSend(true);
                    }
                }
                if (resultForStart == true) {
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    LogUtils.logInfo("UpdateService thread sleep 1 exception:" + e.toString());
                }
                timeCount++;
            }
        } catch (Exception e1) {
            LogUtils.logInfo("method name --> UpdateService1 :" + e1.toString());
        }

        int reSendCount = 0; // 重发次数
        // Resends happen when no reply was flagged, or when the flagged reply was an error frame,
        // which leaves waitData null. There are up to three, and each clears response and waitData
        // and forces the send flag, so the new request is not blocked by the unanswered one.
        if (isNoResponse()) {
            while (reSendCount < 3 && InverterConfig.isLoading()) { // 无响应重发3次
                response = null;
                waitData = null; // 清空等待数据
                reSendCount++;
                MyApplication.setCanSend(true);
                LogUtils.logInfo("######resend.. request update sendCommand(1),count:"
                        + reSendCount + ",reSendCount3");
                runUpdateStep(1, moreDeviceUpdate, infoBean); // 发送请求
                try {
                    int count = 0; // 计数
                    while (count < 2000 && InverterConfig.isLoading()) { // 2000*5ms:10s轮询等待数据
                        // 接收到
                        byte[] errData = pendingErrorFrame();
                        if (errData != null) {
                            // On the first two resends an 06 error pauses 5 s and moves on to the
                            // next resend. On the third, reSendCount is 3, so the pause is skipped
                            // and only the send flag is freed.
                            if (reSendCount < 3 && errData[2] == 6) {
                                LogUtils.logInfo("update C1 06 error code ,count:" + reSendCount + ",3");
                                long time = 5 * 1000;
                                try {
                                    Thread.sleep(time);
                                } catch (Exception e) {
                                    LogUtils.logInfo("FileUpdownService thread sleep 2 exception:"
                                            + e.getMessage());
                                }
                                break;
                            } else {
                                LogUtils.logInfo(reSendCount
                                        + ",3update return error data waitData.length:"
                                        + errData.length + ","
                                        + errData[1] + ","
                                        + errData[2]);
                                MyApplication.setCanSend(true);
                            }
                        }
                        if (resultForStart == false) {
                            try {
                                Thread.sleep(5); // 5ms阻塞等待数据返回
                            } catch (Exception e) {
                                LogUtils.logInfo("FileUpdownService thread sleep 2 exception:"
                                        + e.getMessage());
                            }
                        } else {
                            LogUtils.logInfo("update  reSendCount:3,count" + reSendCount);
                            // 获取到数据了
                            LogUtils.logInfo("update  get the date count:" + reSendCount + ","
                                    + resultForStart);
                            // A valid reply leaves waitData with 65 at index 1 and 7 at index 2.
                            // That passes this test and sets reSendCount to 3, so no further
                            // resend is made. An error frame has cleared waitData, so the outer
                            // loop resends again while the count allows.
                            if ((waitData != null)
                                    && (waitData.length > 2)
                                    && (waitData[1] != -63) && (waitData[2] != 6)) {
                                reSendCount = 3; // 收到响应停止重发
                            }
                            break;
                        }
                        count++;
                    }
                    // After the third resend brings no reply, the send flag is freed so that later
                    // sends are not blocked.
                    if ((reSendCount == 3) && (resultForStart == false)) {
                        MyApplication.setCanSend(true);
                        LogUtils.logInfo("update reSend 0 get Data fail");
                    }
                } catch (Exception exception) {
                    LogUtils.logInfo("update  method name --> startUpdateService :"
                            + exception.getMessage());
                }
            }
        }
        LogUtils.logInfo("######### step2 isDevCanUpdate= " + isDevCanUpdate
                + " ,Database.isLoading()= " + InverterConfig.isLoading());
        // isDevCanUpdate is reset at the top of this method, and only a valid request reply with
        // result 1 sets it, so error frames and silence both lead to code 1.
        if (isDevCanUpdate) {
            LogUtils.logInfo("isSend07Over" + isSend07Over);
            flag = 3;
            if (!isSend07Over) {
                return flag;
            }
            try {
                // isReceive is set before the start frame goes out, and handleStartUpdateResult
                // sets it back to false when a valid start reply arrives.
                if (!isReceive) {
                    isReceive = true;
                    stepCount = 0;
                    // 监测程序更新状态，是否更新成功
                    MyApplication.setCanSend(true);
                    runUpdateStep(2, moreDeviceUpdate, infoBean);
                    int timeCounts = 0;
                    // The wait for a start reply lasts up to 10 s. A 5-byte C1 error frame in
                    // loadingData only frees the send flag here; it neither pauses nor triggers a
                    // resend.
                    while (timeCounts < 2000 && InverterConfig.isLoading()) {
                        if (resultForStart) {
                            break;
                        }
                        if (loadingData != null && 5 == loadingData.length
                                && (loadingData[1]) == -63) {
                            MyApplication.setCanSend(true);
                        }
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            LogUtils.logInfo("update send loading data sleep Exception"
                                    + e.getMessage());
                        }
                        timeCounts++;
                    }
                    // Resending starts when no valid start reply was flagged during the wait, or
                    // nothing was collected into loadingData, which sendFrameStartUpdate cleared
                    // before sending.
                    if (!resultForStart || loadingData == null || loadingData.length <= 0) {
                        stepCount = 0; // 重发次数初始化为0
                        // runUpdateStep increments stepCount once per pass, so step 2 is sent
                        // again at most three times.
                        while (stepCount < 3 && InverterConfig.isLoading()) {
                            MyApplication.setCanSend(true);
                            LogUtils.logInfo("update resend..  loading data....sendCommand(1):count"
                                    + stepCount);
                            runUpdateStep(2, moreDeviceUpdate, infoBean);
                            int count = 0;
                            while (count < 2000 && InverterConfig.isLoading()) {
                                if (resultForStart) { // 收到响应停止重发
                                    stepCount = 3;
                                    break;
                                }
                                // 获取到错误码，并且错误码为06的时候需要等待5秒，重复发送当前的命令
                                if (loadingData != null && 5 == loadingData.length
                                        && (loadingData[1]) == -63) {
                                    // stepCount is 1, 2 and 3 during the three resend passes, so
                                    // the 5 s wait for error 06 happens only on the first two.
                                    if ((stepCount < 3) && (loadingData[2] == 6)) {
                                        try {
                                            long time = 5 * 1000;
                                            Thread.sleep(time);
                                        } catch (Exception e) {
                                            LogUtils.logInfo("update smartlogger thread sleep 2 exception:"
                                                    + e.getMessage());
                                        }
                                        break;
                                    } else {
                                        MyApplication.setCanSend(true);
                                    }
                                }
                                try {
                                    Thread.sleep(5);
                                } catch (Exception e) { // 5ms阻塞等待数据返回
                                    LogUtils.logInfo("update resend loading data sleep Exception"
                                            + e.getMessage());
                                }
                                count++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("method name --> UpdateService2 :" + e.getMessage());
            }
            LogUtils.logMessage("####isStartUpdateSuccess= " + isStartUpdateSuccess
                    + " ,Database.isLoading():" + InverterConfig.isLoading());
            // isStartUpdateSuccess is cleared by sendFrameStartUpdate and set only by a valid
            // start reply with result 0. A timeout, an error frame or a nonzero result therefore
            // all give code 2.
            if (!isStartUpdateSuccess) {
                flag = 2;
                return flag;
            } else {
                MyApplication.setCanSend(true);
                flag = 0;
            }
        } else {
            flag = 1;
        }
        return flag;
    }

    /**
     * The 5-byte 0xC1 error frame that a reply handler kept in response before it cleared
     * waitData, or null while there is none.
     */
    private static byte[] pendingErrorFrame() {
        // Reading response into a local means the null test and copyData use the same object even
        // if the field is replaced in between. A frame is reported only once waitData is null,
        // which the request handler's error path sets right after storing the frame. Example:
        // bytes with -63 at index 1 and 6 at index 2 come back and trigger the 5 s back-off.
        ByteStream errStream = response;
        if (waitData != null || errStream == null) {
            return null;
        }
        byte[] errData = errStream.copyData();
        return errData != null && 5 == errData.length && errData[1] == -63 ? errData : null;
    }

    /**
     * isNoResponse<br>
     * @return boolean .
     */
    private static boolean isNoResponse() {
        // Example: a valid reply leaves resultForStart true and 7 bytes in waitData, giving false.
        // An error frame sets resultForStart but clears waitData, giving true, and silence gives
        // true as well.
        return !resultForStart || waitData == null || waitData.length == 0;
    }
}
