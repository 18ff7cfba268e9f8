/*
 * Asks the device over Bluetooth for the built-in versions of one or more device types and returns
 * them as a map of strings. queryTargetVersion resets the static flag, buffer and map. Once it
 * holds the shared send permission, it sends the frame from buildTargetVersionCommand and polls
 * received for about 10 s. handleReceived, fed each incoming chunk from elsewhere, rebuilds the
 * reply in tempData and checks its length and CRC. It then splits the payload into 26-byte records
 * and puts three strings per record into the map before setting received. The caller gets the
 * static map object itself; the next query assigns a fresh map rather than clearing it.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageVersionQuery {

    /**
     * Reply bytes gathered across calls to handleReceived; cleared once a complete frame has been
     * checked.
     */
    private static volatile byte[] tempData;

    /**
     * Set by handleReceived when a reply is taken, including replies that leave the map null.
     */
    private static volatile boolean received = false;

    /**
     * Counts 5 ms waits for the send permission, up to 1000.
     */
    private static int retryCount;

    /**
     * Replaced by a new map at the start of each query, and set to null after a short or 0xC1
     * reply.
     */
    private static volatile Map<String, String> map = new HashMap<>();

    /**
     * 设置接收到的数据的标志
     *
     * @param received boolean
     */
    public static void setReceived(boolean received) {
        PackageVersionQuery.received = received;
    }

    /**
     * 设置重试的次数
     *
     * @param retryCount int
     */
    public static void setRetryCount(int retryCount) {
        PackageVersionQuery.retryCount = retryCount;
    }

    /**
     * 保存数据的中间变量
     *
     * @param tempData byte[]
     */
    public static void setTempData(byte[] tempData) {
        if (tempData != null) {
            PackageVersionQuery.tempData = new byte[tempData.length];
            System.arraycopy(tempData, 0, PackageVersionQuery.tempData, 0, tempData.length);
        } else {
            PackageVersionQuery.tempData = null;
        }
    }

    /**
     * 查询目标内置版本;
     *
     * @param activity 用于获取应用对象的Activity
     * @param deviceTypeCodes 设备类型码列表
     * @return 包版本信息
     */
    public Map<String, String> queryTargetVersion(Activity activity, List<String> deviceTypeCodes) {
        // The flag, the buffer and the map are reset here.
        setReceived(false);
        setTempData(null);
        map = new HashMap<>();
        ByteStream command = PackageVersionQuery.buildTargetVersionCommand(deviceTypeCodes);
        MyApplication _app = (MyApplication) activity.getApplication();
        boolean flag = true;
        setRetryCount(0);
        while (flag) {
            if (MyApplication.canSend()) {
                MyApplication.setCanSend(false);
                _app.setIpAddress("package_targe_version_info");
                byte[] bt = command != null ? command.copyData() : null;
                BluetoothSender.getInstance().sendBytes(bt);
                // 1000 polls at 10 ms give the reply about 10 s to arrive.
                for (int i = 0; i < 1000; i++) {
                    if (received) {
                        LogUtils.logInfo("###### resultData 2222" + i);
                        MyApplication.setCanSend(true);
                        // Returns the static map as filled by handleReceived; it is null when the
                        // reply carried fewer than 26 record bytes or was the short 0xC1 form.
                        return map;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("1 UDisk update sleep fail" + e.getMessage());
                        Thread.currentThread().interrupt();
                        // Keeps the interrupt status and stops waiting; the permission is released
                        // after the loop.
                        break;
                    }
                }
                flag = false;
            } else {
                try {
                    Thread.sleep(5);
                    setRetryCount(retryCount + 1);
                    // After 1000 failed tries (about 5 s), null is returned and the permission is
                    // never taken.
                    if (retryCount < 1000) {
                        continue;
                    }
                    return null;
                } catch (InterruptedException e) {
                    // An interrupt here is only logged, and the try is not counted.
                    LogUtils.logInfo("2 UDisk update sleep fail" + e.getMessage());
                }
            }
        }
        // Hands the send permission back after a wait that ended without a reply.
        MyApplication.setCanSend(true);
        LogUtils.logInfo("map.size=" + (map != null ? map.size() : null));
        // On timeout null is returned.
        return null;
    }

    /**
     * 处理接收到的数据
     *
     * @param recData 接收到的数据
     */
    public static void handleReceived(byte[] recData) {
         // Chunks accumulate here until a whole frame is present.
         PackageVersionQuery.setTempData(ByteArrays.concat(tempData, recData));
        if (tempData != null) {
            if (tempData.length > 9) {
                try {
                    LogUtils.logInfo("###### recv 0x51 Data");
                    ByteStream byteBuff = new ByteStream();
                    byteBuff.appendArray(tempData);
                    int resCRC = byteBuff.readShortFromEnd();
                    byteBuff.readBytes(1);
// 读功能码
                    int funCode = Integer.parseInt(DataCodec.formatValue(byteBuff, 1, 1));
                    byteBuff.readBytes(1);
// 读数据长度
                    byte[] dalenByte = new byte[]{byteBuff.copyData()[0]};
                    // Data length plus four header bytes and two CRC bytes; for example, a length
                    // byte of 54 gives 60.
                    int dalen = Integer.parseInt(HexConvertUtil.bytesToDecimalString(dalenByte)) + 6;
                    LogUtils.logInfo("tempData.length = " + tempData.length + ",dalen= " + dalen);
                    // A buffer of at least dalen bytes is parsed; a shorter one waits for more
                    // chunks.
                    if (tempData.length >= dalen) {
                        ByteStream byteBuff1 = new ByteStream();
                        byteBuff1.appendBytes(tempData, tempData.length - 2);
                        int crc = DataCodec.crc16(byteBuff1.copyData(), 0, byteBuff1.copyData().length - 1);

                        LogUtils.logInfo("funCode = " + funCode + ",crc= " + crc + " ,resCRC= " + resCRC);
                        if (funCode == 0x41 && crc == resCRC) {
                            tempData = null;
                            // Three bytes were already read, so these skips move past the first
                            // ten bytes to the start of the records.
                            byteBuff.readBytes(5);
                            byteBuff.readBytes(2);// VRC [2]
                            LogUtils.logInfo(
                                    "byteBuff:" + DataCodec.bytesToHex(byteBuff.copyData()) + " leng:" + (byteBuff.size()-2));
                            // size() minus the 2 CRC bytes is taken as the record area; each
                            // record is 26 bytes, matching the counts 2, 20, 1 and 3 read per
                            // loop.
                            if (byteBuff.size()-2>=26) {
                                // Integer division drops a trailing partial record: 60 record
                                // bytes give n = 2, and the last 8 bytes are not read.
                                int n = (byteBuff.size()-2) / 26;
                                for (int i = 1; i <= n; i++) {
                                    String ChrtCode = DataCodec.formatValue(byteBuff, 1, 2);// 逆变器号
                                    String packageVersion = DataCodec.formatValue(byteBuff, 3, 20);// 版本
                                    String packageType = DataCodec.formatValue(byteBuff, 1, 1);// 升级包类型
                                    byteBuff.readBytes(3);// 任务状态
                                    // The first record keeps the plain keys and each later one
                                    // adds its number, so the second record's version is under
                                    // "packageVersion2".
                                    String key = i == 1 ? "" : String.valueOf(i);
                                    map.put("ChrtCode" + key, ChrtCode);
                                    LogUtils.logInfo("packageVersion:" + packageVersion);
                                    map.put("packageVersion" + key, packageVersion);
                                    map.put("packageType" + key, packageType);
                                }
                            } else {
                                // Too few bytes for even one record: the map is set to null, so
                                // the query returns null even though a reply came.
                                map = null;
                            }
                            received = true;

                        } else {
                            // A wrong function code or CRC discards the gathered bytes, so the
                            // next chunk starts a new frame.
                            tempData = null;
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
                        map = null;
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
     * 获取包信息生成报文;
     *
     * @param deviceTypeCodes 设备类型码列表
     * @return byteStream 通信帧
     */
    public static ByteStream buildTargetVersionCommand(List<String> deviceTypeCodes) {
        // Same frame layout as the package-info request, but with control value 9, function code
        // 0x5a and a list of codes.
        ByteStream byteStream = new ByteStream();

        try {
            byte head = 0;
            byteStream.writeByte(head);
            // preamble
            DataCodec.encodeParameter(byteStream, 65, 1, 1);
            DataCodec.encodeParameter(byteStream, 14, 1, 1);

            // control field
            DataCodec.encodeParameter(byteStream, 9, 1, 1);
            DataCodec.encodeParameter(byteStream, 0, 1, 1);

            // CID1&&CID2
            DataCodec.encodeParameter(byteStream, 0, 1, 2);
            // data
            // 指令长度
            DataCodec.encodeParameter(byteStream, 1, 1, 1);
            // 功能码90
            DataCodec.encodeParameter(byteStream, 0x5a, 1, 1);
            // 获取内置版本信息
            DataCodec.encodeParameter(byteStream, deviceTypeCodes.size() * 2 + 1, 1, 1);
            DataCodec.encodeParameter(byteStream, deviceTypeCodes.size(), 1, 1);
            // unicode16编码 逆变器通过该字符判断升级包是否属于该设备
            LogUtils.logInfo("####### deviceTypeCode = " + deviceTypeCodes);
            // Codes are written in list order after the count.
            for (int i = 0; i < deviceTypeCodes.size(); i++) {
                DataCodec.encodeParameter(byteStream, deviceTypeCodes.get(i), 1, 2);
            }
            // The CRC over everything written so far is appended at the end.
            int crc = DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1);
            byteStream.writeIntAsShortLE(crc);
        } catch (IndexOutOfBoundsException e) {
            // Only index errors are caught; a null list throws a NullPointerException out of the
            // method.
            LogUtils.logNotice("[Get disk update command fail]" + e.getMessage());
        }
        return byteStream;
    }

}
