/*
 * Sends one package-info request over Bluetooth and blocks the calling thread until a reply is
 * accepted or time runs out. queryPackageInfo clears the static buffers and builds the frame with
 * buildPackageInfoCommand. It then waits for the shared send permission in MyApplication, sends
 * the frame and polls the received flag. handleReceived is called elsewhere with each incoming
 * chunk; it appends the chunk to tempData, checks the frame length and CRC, stores the payload in
 * resultData and sets received. All state is static, so only one query can be in flight at a time,
 * and handleReceived must run on another thread while queryPackageInfo sleeps.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * 功能描述 获取包信息查询类
 */
public class PackageInfoQuery {
    /**
     * Payload of the last accepted reply, written by handleReceived and cloned out by
     * queryPackageInfo; it is null before any reply and after a short 0xC1 reply.
     */
    private static volatile byte[] resultData;

    /**
     * Bytes gathered so far for the current reply; chunks are appended until the declared frame
     * length is reached.
     */
    private static volatile byte[] tempData;

    /**
     * Set by handleReceived once a complete, CRC-checked reply is in; volatile so the polling loop
     * in queryPackageInfo sees the change.
     */
    private static volatile boolean received = false;

    /**
     * Counts 5 ms waits for the send permission; at 1000 (about 5 s) the query gives up.
     */
    private static int retryCount = 0;

    /**
     * set ResultData
     *
     * @param resultData 通信接收到的数据
     */
    public static void setResultData(byte[] resultData) {
        if (resultData != null) {
            // A copy is stored, so later changes to the caller's array do not alter the result.
            PackageInfoQuery.resultData = resultData.clone();
        } else {
            PackageInfoQuery.resultData = null;
        }
    }

    /**
     * 设置接收到的数据的标志
     *
     * @param received boolean
     */
    public static void setReceived(boolean received) {
        PackageInfoQuery.received = received;
    }

    /**
     * 设置重试的次数
     *
     * @param retryCount int
     */
    public static void setRetryCount(int retryCount) {
        PackageInfoQuery.retryCount = retryCount;
    }

    /**
     * 保存数据的中间变量
     *
     * @param tempData byte[]
     */
    public static void setTempData(byte[] tempData) {
        if (tempData != null) {
            PackageInfoQuery.tempData = new byte[tempData.length];
            System.arraycopy(tempData, 0, PackageInfoQuery.tempData, 0, tempData.length);
        } else {
            PackageInfoQuery.tempData = null;
        }
    }

    /**
     * 查询包信息
     *
     * @param activity 用于获取应用对象的Activity
     * @param deviceTypeCode 设备类型码
     * @return 接收到的包信息数据
     */
    public byte[] queryPackageInfo(Activity activity,String deviceTypeCode) {
        // Clears the flag and both buffers so the loop below only reacts to data that
        // handleReceived accepts after this point.
        setReceived(false);
        setTempData(null);
        setResultData(null);
        ByteStream command = PackageInfoQuery.buildPackageInfoCommand(deviceTypeCode);
        MyApplication _app = (MyApplication) activity.getApplication();
        boolean flag = true;
        setRetryCount(0);
        while (flag) {
            // canSend is a shared flag that keeps one command outstanding at a time. Every exit
            // path that took it sets it back to true.
            if (MyApplication.canSend()) {
                MyApplication.setCanSend(false);
                _app.setIpAddress("package_info");
                byte[] bt = command != null ? command.copyData() : null;
                BluetoothSender.getInstance().sendBytes(bt);
                // Polls the flag 1000 times with 10 ms sleeps, so the wait for the reply is about
                // 10 s.
                for (int i = 0; i < 1000; i++) {
                    if (received) {
                        LogUtils.logInfo("###### recv " + i + " time");
                        MyApplication.setCanSend(true);
                        if (resultData != null) {
                            return resultData.clone();
                        } else {
                            // A set flag with no payload means the device sent the short 0xC1
                            // reply, which is returned as an empty array rather than null.
                            return new byte[0];
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("1 UDisk update sleep fail" + e.getMessage());
                        // Restores the interrupt status and stops waiting; the code after the loop
                        // then releases the send permission.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Timed out or interrupted: the loop ends and control falls through to the final
                // return of the result or null.
                flag = false;
            } else {
                try {
                    Thread.sleep(5);
                    setRetryCount(retryCount + 1);
                    // Keeps waiting while fewer than 1000 tries have passed; on the 1000th the
                    // method returns null without ever having taken the send permission.
                    if (retryCount < 1000) {
                        continue;
                    }
                    return null;
                } catch (InterruptedException e) {
                    // An interruption here is only logged, and the loop retries without counting
                    // this attempt.
                    LogUtils.logInfo("2 UDisk update sleep fail" + e.getMessage());
                }
            }
        }
        // Hands the permission back after a wait that ended without a reply.
        MyApplication.setCanSend(true);
        LogUtils.logInfo("###### resultData 3333" + ByteStream.bytesToString(resultData));
        if (resultData != null) {
            return resultData.clone();
        } else {
            return null;
        }
    }

    /**
     * 处理接收到的数据
     *
     * @param recData
     *            接收到的数据
     */
    public static void handleReceived(byte[] recData) {
         // Each chunk is appended to what has arrived so far, so a reply split over several calls
         // is rebuilt before parsing.
         PackageInfoQuery.setTempData(ByteArrays.concat(tempData, recData));
        if (tempData != null) {
            // Frames longer than 9 bytes are parsed as data replies; shorter ones are only checked
            // against the 5-byte 0xC1 form below.
            if (tempData.length > 9) {
                try {
                    LogUtils.logInfo("###### recv decode start");
                    ByteStream byteBuff = new ByteStream();
                    byteBuff.appendArray(tempData);
                    // The last two bytes are read as the received CRC.
                    int resCRC = byteBuff.readShortFromEnd();
                    byteBuff.readBytes(1);
// 读功能码
                    int funCode = Integer.parseInt(DataCodec.formatValue(byteBuff, 1, 1));
                    byteBuff.readBytes(1);
// 读数据长度
                    byte[] dalenByte = new byte[]{byteBuff.copyData()[0]};
                    // The length byte counts only the data; adding 6 covers the four header bytes
                    // up to and including it plus the two CRC bytes, so a length byte of 32 means
                    // a 38-byte frame.
                    int dalen = Integer.parseInt(HexConvertUtil.bytesToDecimalString(dalenByte)) + 6;
                    LogUtils.logInfo("tempData.length = " + tempData.length + ",dalen= " + dalen);
                    // Until the gathered bytes reach exactly dalen, nothing is accepted and the
                    // next chunk is awaited.
                    if (tempData.length == dalen) {
                        ByteStream byteBuff1 = new ByteStream();
                        byteBuff1.appendBytes(tempData, tempData.length - 2);
                        // The CRC covers every byte except the trailing two CRC bytes.
                        int crc = DataCodec.crc16(byteBuff1.copyData(), 0, byteBuff1.copyData().length - 1);
                        LogUtils.logInfo("funCode = " + funCode + ",crc= " + crc + " ,resCRC= " + resCRC);
                        // 0x41 is the same value that buildPackageInfoCommand writes right after
                        // the head byte.
                        if (funCode == 0x41 && crc == resCRC) {
                            tempData = null;
                            // Skips the first ten bytes, the header and the version field, so
                            // resultData holds the payload up to but not including the CRC.
                            byteBuff1.readBytes(7);
                            byteBuff1.readBytes(3);// 版本VRC [3]
                            resultData = null;
                            resultData = byteBuff1.copyData();
                            LogUtils.logInfo("###### recv:" + ByteStream.bytesToString(resultData));
                            received = true;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("query device info fail:" + e.getMessage());
                }
            } else if (tempData.length == 5 && tempData[1] == (byte) 0xC1) {
                ByteStream byteBuff = new ByteStream();
                byteBuff.appendArray(tempData);
                int resCRC = byteBuff.readShortFromEnd();
                ByteStream byteBuff1 = new ByteStream();
                byteBuff1.appendBytes(tempData, tempData.length - 2);
                try {
                    int crc = DataCodec.crc16(byteBuff1.copyData(), 0, byteBuff1.copyData().length - 1);
                    if (crc == resCRC) {
                        resultData = null;
                        LogUtils.logInfo("###### resultData 2222");
                        received = true;
                    } else {
                        LogUtils.logMessage("1 Parse update Package fail!");
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("2 Parse update Package fail!: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 获取包信息生成报文
     *
     * @param deviceTypeCode 设备类型码
     * @return byteStream 通信帧
     */
    public static ByteStream buildPackageInfoCommand(String deviceTypeCode) {
        // Builds the frame as a head byte, fixed header values, the data block and a CRC over all
        // of it.
        ByteStream byteStream = new ByteStream();

        try {
            byte head = 0;
            byteStream.writeByte(head);
            // preamble
            DataCodec.encodeParameter(byteStream, 65, 1, 1);
            DataCodec.encodeParameter(byteStream, 14, 1, 1);

            // control field
            DataCodec.encodeParameter(byteStream, 10, 1, 1);
            DataCodec.encodeParameter(byteStream, 0, 1, 1);

            // CID1&&CID2
            DataCodec.encodeParameter(byteStream, 0, 1, 2);
            // data
            // 指令长度
            DataCodec.encodeParameter(byteStream, 1, 1, 1);
            // 功能码82
            DataCodec.encodeParameter(byteStream, 0x52, 1, 1);
            // 相对索引
            DataCodec.encodeParameter(byteStream, 0x04, 1, 1);
            // 升级包个数
            DataCodec.encodeParameter(byteStream, 0, 1, 1);
            DataCodec.encodeParameter(byteStream, 0x01, 1, 1);
            // unicode16编码 逆变器通过该字符判断升级包是否属于该设备
            LogUtils.logInfo("####### deviceTypeCode = " + deviceTypeCode);
            // The device type code is the last field before the CRC.
            DataCodec.encodeParameter(byteStream, deviceTypeCode, 1, 2);
            // The CRC is computed over every byte written so far and appended after them.
            int crc = DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1);
            byteStream.writeIntAsShortLE(crc);
        } catch (IndexOutOfBoundsException e) {
            // On an index error the partly written stream is still returned; other exceptions
            // propagate to the caller.
            LogUtils.logNotice("[Get disk update command fail]" + e.getMessage());
        }
        return byteStream;
    }
}
