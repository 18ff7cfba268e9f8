/*
 * Builds the byte frames this app sends during an upgrade exchange, plus one register request
 * frame, each returned as a new ByteStream. Every builder starts an empty stream and writes one
 * leading byte: FrameHead's head byte, or a zero in buildDataFrame. It then writes fields through
 * DataCodec.encodeParameter, and all builders except buildDataFrame try to end with a crc16 over
 * the bytes written so far. Some builders first get a CommandFrame template from FrameBuilder2 and
 * keep it in the shared static currentTemplate. They then write fields in the order of that
 * template's request items, matched by name. Each call rebuilds currentTemplate and reads it back
 * only inside the same method.
 */
package com.huawei.pv.inverterapp.protocol.model2;

import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.bean.UpgradeZipBean;
import com.huawei.pv.inverterapp.protocol.CommandFrame;
import com.huawei.pv.inverterapp.protocol.model.RegisterItem;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.UpgradeFileUtil;

import java.io.File;
import java.util.List;

/**
 * 构造发送报文
 *
 */
public class FrameBuilder {
    /**
     * 当前发送协议数据模版
     */
    private static CommandFrame currentTemplate;

    /**
     * 加帧头
     *
     * @param ds
     *            参数
     * @return 帧对象
     */
    public static ByteStream applyHeader(ByteStream ds) {
        // Writes into the caller's stream in place and returns that same stream, so the call can
        // be chained.
        ds.writeByte(FrameHead.getHead());
        return ds;
    }


    /**
     * 加空帧头
     *
     * @param ds
     *            参数
     * @return 帧对象
     */
    public static ByteStream applyZeroHeader(ByteStream ds) {
        // Writes a zero byte in the slot where applyHeader writes FrameHead's head byte;
        // buildDataFrame opens its frames the same way.
        ds.writeByte((byte) 0);
        return ds;
    }

    /**
     * 构造升级帧
     *
     * @param upgradeZipModel
     *            升级包信息
     * @param fileCounts
     *            文件个数
     * @return 帧对象
     */
    public static ByteStream buildUpgradeFrame(UpgradeZipBean upgradeZipModel, int fileCounts) {
        // These values are read once before the loop. The two version strings fill the fields
        // encoded with arguments 3 and 20, and releaseType picks the package-type byte.
        String softwareVersion = upgradeZipModel.getVersion();
        String patchVersion = upgradeZipModel.getPatchVersion();
        String releaseType = upgradeZipModel.getReleaseType();
        // Overwrites the shared template. Its request items decide which of the fields below are
        // written and in what order.
        currentTemplate = FrameBuilder2.buildUpgradeRequest(upgradeZipModel, fileCounts);
        ByteStream byteStream = new ByteStream();
        // 帧头
        byteStream.writeByte(FrameHead.getHead());
        List<RegisterItem> list = currentTemplate.getRequestItems();
        // Items are matched by exact name. An item whose name matches no branch writes nothing, so
        // the byte layout follows the template's item list, and a renamed item drops its field
        // without any error.
        for (RegisterItem information : list) {
            if (information.getName().equals("funCode")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);// 65
            } else if (information.getName().equals("subFunCode")) {
                DataCodec.encodeParameter(byteStream, 7, 1, 1);
            } else if (information.getName().equals("dataLen")) {
                DataCodec.encodeParameter(byteStream, 47, 1, 1);
            } else if (information.getName().equals("totalPackageHead")) {
                DataCodec.encodeParameter(byteStream, 64, 1, 1);
            } else if (information.getName().equals("totalPackageLength")) {
                DataCodec.encodeParameter(byteStream, 42, 1, 1);
            } else if (information.getName().equals("upgradePackageType")) {
                // Only these two literal release types write a byte. Any other value, null
                // included, leaves this field out of the frame entirely.
                if ("WHOLE_VERSION".equals(releaseType)) {
                    DataCodec.encodeParameter(byteStream, 224, 1, 1);
                } else if ("PATCH_VERSION".equals(releaseType)) {
                    DataCodec.encodeParameter(byteStream, 225, 1, 1);
                }
            } else if (information.getName().equals("upgradeBigPackage")) {
                DataCodec.encodeParameter(byteStream, softwareVersion, 3, 20);
            } else if (information.getName().equals("upgradePatch")) {
                DataCodec.encodeParameter(byteStream, patchVersion, 3, 20);
            } else if (information.getName().equals("upgradeFileCount")) {
                // The only field in this loop whose value comes from the caller rather than from a
                // constant or the bean.
                DataCodec.encodeParameter(byteStream, fileCounts, 1, 1);
            } else if (information.getName().equals("upgradeTlvTag")) {
                DataCodec.encodeParameter(byteStream, 66, 1, 1);
            } else if (information.getName().equals("upgradeTlvLength")) {
                DataCodec.encodeParameter(byteStream, 1, 1, 1);
            } else if (information.getName().equals("upgradeTlvValue")) {
                DataCodec.encodeParameter(byteStream, 1, 1, 1);
            }
        }
        // The checksum covers every byte written so far, head byte included, taken from a fresh
        // copy of the stream. If crc16 or the append throws, only the message is logged and the
        // frame is returned without a checksum.
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 构造升级发送特征值帧
     *
     * @param loadFileLength
     *            文件长度
     * @param loadFileType
     *            文件类型
     * @param loadFrameSize
     *            帧大小
     * @return 帧对象
     */
    public static ByteStream buildLoadFrame(long loadFileLength, String loadFileType, long loadFrameSize) {
        // Overwrites the shared template with one built from the same three arguments; the loop
        // then emits only the items it names.
        currentTemplate = FrameBuilder2.buildLoadRequest(loadFileLength, loadFileType, loadFrameSize);
        ByteStream byteStream = new ByteStream();
        // 帧头
        byteStream.writeByte(FrameHead.getHead());
        List<RegisterItem> list = currentTemplate.getRequestItems();
        for (RegisterItem information : list) {
            String name = information.getName();
            if (name.equals("loadFunCode")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);// 65
            } else if (name.equals("loadSubFunCode")) {
                DataCodec.encodeParameter(byteStream, 1, 1, 1);
            } else if (name.equals("loadDataLength")) {
                DataCodec.encodeParameter(byteStream, 6, 1, 1);
            } else if (name.equals("loadFileType")) {
                // The file type arrives as a String and is passed to encodeParameter as is, so how
                // it turns into bytes is left to DataCodec.
                DataCodec.encodeParameter(byteStream, loadFileType, 1, 1);
            } else if (name.equals("loadFileLength")) {
                // File length is the only field in this frame encoded with width argument 4.
                DataCodec.encodeParameter(byteStream, loadFileLength, 1, 4);
            } else if (name.equals("loadFrameSize")) {
                DataCodec.encodeParameter(byteStream, loadFrameSize, 1, 1);
            }
        }
        // Same checksum step as in buildUpgradeFrame: over all bytes so far, logged and left off
        // if it throws.
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 产生查询帧
     *
     * @param funCode
     * 功能码
     * @param subFuncCode
     * 子功能码
     * @param regAddress
     * 寄存器地址
     * @param value
     * 值
     * @return return byteStream
     */
    public static ByteStream buildRequestFrame(int funCode, int subFuncCode, String regAddress, long value) {
        // Fixed layout with no template. The caller supplies the function code, sub code, register
        // address and value; every other field is a constant.
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        DataCodec.encodeParameter(byteStream, 65, 1, 1);
        DataCodec.encodeParameter(byteStream, 16, 1, 1);
        DataCodec.encodeParameter(byteStream, 13, 1, 1);
        DataCodec.encodeParameter(byteStream, funCode, 1, 1);
        DataCodec.encodeParameter(byteStream, subFuncCode, 1, 2);
        // The register address is taken as a String and encoded with width argument 4.
        DataCodec.encodeParameter(byteStream, regAddress, 1, 4);
        DataCodec.encodeParameter(byteStream, 1, 1, 2);
        DataCodec.encodeParameter(byteStream, 2, 1, 2);
        DataCodec.encodeParameter(byteStream, value, 1, 2);
        try {
            // Checksum over head and fields; on an exception the frame goes back without it.
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级发送文件信息帧
     *
     * @param totalPackageFileType
     * 类型
     * @param upgradeBigPackage
     * 版本
     * @param loadFileNameTemp
     * 文件
     * @param totalPackageLength
     * 长度
     * @param loadFrameSize
     * 帧大小
     * @param fileCounts
     * 个数
     * @param totalFileLength
     * 文件长度
     * @return return byteStream
     */
    public static ByteStream buildFileFrame(String totalPackageFileType, String upgradeBigPackage,
        String loadFileNameTemp, long totalPackageLength, long loadFrameSize, int fileCounts, long totalFileLength) {
        // The length field counts the name's characters plus 17; a 12-character name gives 29. A
        // null name throws NullPointerException here, before any byte is written.
        int length = loadFileNameTemp.length() + 17;
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());

        DataCodec.encodeParameter(byteStream, 65, 1, 1);
        DataCodec.encodeParameter(byteStream, 17, 1, 1);
        DataCodec.encodeParameter(byteStream, length, 1, 1);

        DataCodec.encodeParameter(byteStream, totalPackageFileType, 1, 1);
        DataCodec.encodeParameter(byteStream, upgradeBigPackage, 1, 2);
        // The name length goes out on its own just before the name. The name is then encoded with
        // argument 5 and that same length.
        DataCodec.encodeParameter(byteStream, loadFileNameTemp.length(), 1, 1);

        DataCodec.encodeParameter(byteStream, loadFileNameTemp, 5, loadFileNameTemp.length());

        DataCodec.encodeParameter(byteStream, totalPackageLength, 1, 4);

        DataCodec.encodeParameter(byteStream, loadFrameSize, 1, 1);
        DataCodec.encodeParameter(byteStream, fileCounts, 1, 2);

        // These two constants come before the last field in the same order as the closing fields
        // of buildRequestFrame.
        DataCodec.encodeParameter(byteStream, 1, 1, 2);
        DataCodec.encodeParameter(byteStream, 2, 1, 2);
        DataCodec.encodeParameter(byteStream, totalFileLength, 1, 2);

        try {
            // Checksum over everything above, including the variable-length name; on an exception
            // it is left off.
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级发送查询帧
     *
     * @return return byteStream
     */
    public static ByteStream buildQueryFrame() {
        // The smallest frame here: the head byte, three constant fields and the checksum, with
        // nothing taken from the caller.
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        DataCodec.encodeParameter(byteStream, 65, 1, 1);
        DataCodec.encodeParameter(byteStream, 22, 1, 1);
        DataCodec.encodeParameter(byteStream, 0, 1, 1);
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级发送帧获取协议
     *
     * @param buffType
     *            协议类型
     * @param blockSize
     *            块大小
     * @return 帧参数
     */
    public static ByteStream buildReadFrame(String buffType, int blockSize) {
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        DataCodec.encodeParameter(byteStream, 65, 1, 1);
        DataCodec.encodeParameter(byteStream, 19, 1, 1);
        DataCodec.encodeParameter(byteStream, 3, 1, 1);
        // buffType and blockSize are the only caller data; blockSize is encoded with width
        // argument 2.
        DataCodec.encodeParameter(byteStream, buffType, 1, 1);
        DataCodec.encodeParameter(byteStream, blockSize, 1, 2);
        try {
            // Same checksum step; a failure is logged and the frame is returned without it.
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 帧构造
     *
     * @param myFiles
     *            文件
     * @param direction
     *            方向
     * @param labelCurrent
     *            标签
     * @return return byteStream
     */
    public static ByteStream buildFrameData(byte[] myFiles, String direction, int labelCurrent) {
        // The template is built from the same chunk, direction and label, so its items should name
        // the fields handled in the loop below.
        currentTemplate = FrameBuilder2.buildFrameRequest(myFiles, direction, labelCurrent);
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        List<RegisterItem> list = currentTemplate.getRequestItems();
        for (RegisterItem information : list) {
            String name = information.getName();
            if (name.equals("frameFunCode")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);
            } else if (name.equals("frameSubFunCode")) {
                DataCodec.encodeParameter(byteStream, 2, 1, 1);
            } else if (name.equals("frameDataLength")) {
                // The data length counts the chunk plus 4; a 128-byte chunk gives 132.
                DataCodec.encodeParameter(byteStream, 4 + myFiles.length, 1, 1);
            } else if (name.equals("frameType")) {
                DataCodec.encodeParameter(byteStream, direction, 1, 1);
            } else if (name.equals("frameNo")) {
                DataCodec.encodeParameter(byteStream, labelCurrent, 1, 2);
            } else if (name.equals("frameSize")) {
                // The chunk length is written again here. The raw bytes are then appended without
                // encoding when the frameData item comes up.
                DataCodec.encodeParameter(byteStream, myFiles.length, 1, 1);
            } else if (name.equals("frameData")) {
                byteStream.appendArray(myFiles);
            }
        }
        try {
            // The checksum also covers the appended raw chunk.
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级传输文件数据帧
     *
     * @param myFiles
     *            文件
     * @param direction
     *            方向
     * @param labelOrigin
     *            原标签
     * @param current
     *            数据长度
     * @return 数据帧
     */
    public static ByteStream buildDataFrame(byte[] myFiles, String direction, int labelOrigin, long current) {
        ByteStream byteStream = new ByteStream();
        // Unlike the other frame builders, this one opens with a zero byte instead of FrameHead's
        // head byte, uses no template and appends no checksum, so the returned stream ends with
        // the raw chunk.
        byteStream.writeByte((byte) 0);
        DataCodec.encodeParameter(byteStream, 65, 1, 1);
        DataCodec.encodeParameter(byteStream, 34, 1, 1);

        // current is the chunk length the caller passes in, and the length field adds 5 to it, so
        // 256 gives 261. The chunk itself is appended whole, whatever value current has.
        DataCodec.encodeParameter(byteStream, 5 + current, 1, 2);
        DataCodec.encodeParameter(byteStream, direction, 1, 1);

        DataCodec.encodeParameter(byteStream, labelOrigin, 1, 2);

        DataCodec.encodeParameter(byteStream, current, 1, 2);
        byteStream.appendArray(myFiles);
        return byteStream;
    }

    /**
     * 升级传输文件数据帧完成
     *
     * @param sFileCapacity
     *            文件
     * @param direction
     *            方向
     * @return 传输数据帧完成
     */
    public static ByteStream buildFileOverFrame(String sFileCapacity, String direction) {
        // The template depends on direction alone; sFileCapacity is used only below, as a file
        // path.
        currentTemplate = FrameBuilder2.buildFrameOverRequest(direction);
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        List<RegisterItem> list = currentTemplate.getRequestItems();
        for (RegisterItem information : list) {
            String name = information.getName();
            if (name.equals("frameOverFunCode")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);// 65
            } else if (name.equals("frameOverSubFunCode")) {
                DataCodec.encodeParameter(byteStream, 3, 1, 1);
            } else if (name.equals("frameOverDataLength")) {
                DataCodec.encodeParameter(byteStream, 3, 1, 1);
            } else if (name.equals("frameOverType")) {
                DataCodec.encodeParameter(byteStream, direction, 1, 1);
            }
        }
        try {
            // Reads the whole file into memory. The file's own crc16 goes in as a field with width
            // argument 2, then the frame checksum is computed over everything, including that
            // field.
            byte[] bytes = UpgradeFileUtil.readFileBytes(new File(sFileCapacity));
            // If the read gives null or zero bytes, both checksums are skipped and the frame ends
            // after the type field. An exception while reading or encoding also leaves them out,
            // after its message is logged.
            if (bytes != null && bytes.length != 0) {
                DataCodec.encodeParameter(byteStream, DataCodec.crc16(bytes, 0, bytes.length - 1), 1, 2);
                byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0,
                    byteStream.copyData().length - 1));
            }
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级发送加载激活帧
     *
     * @param sg
     *            类型
     * @return byteStream
     */
    public static ByteStream buildLoadActivateFrame(String sg) {
        // Overwrites the shared template with one built from sg, then writes the four named items
        // in the template's order.
        currentTemplate = FrameBuilder2.buildLoadActivateRequest(sg);
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        List<RegisterItem> list = currentTemplate.getRequestItems();
        for (RegisterItem information : list) {
            String name = information.getName();
            if (name.equals("loadActivateFunCode")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);
            } else if (name.equals("loadActivateSubFunCode")) {
                DataCodec.encodeParameter(byteStream, 4, 1, 1);
            } else if (name.equals("loadActivateDataLength")) {
                DataCodec.encodeParameter(byteStream, 1, 1, 1);
            } else if (name.equals("loadActivateType")) {
                // The caller's type string is the only value not fixed; it follows the data-length
                // constant 1.
                DataCodec.encodeParameter(byteStream, sg, 1, 1);
            }
        }
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级发送升级信号帧
     *
     * @param sg
     *            类型
     * @return byteStream
     */
    public static ByteStream buildSignalFrame(String sg) {
        // Same four-field shape as the activate frames, but with a fixed order and no template;
        // only the last field comes from the caller.
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        DataCodec.encodeParameter(byteStream, 65, 1, 1);
        DataCodec.encodeParameter(byteStream, 20, 1, 1);
        DataCodec.encodeParameter(byteStream, 1, 1, 1);

        DataCodec.encodeParameter(byteStream, sg, 1, 1);
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 固定帧
     *
     * @param sg
     *            未使用
     * @return byteStream
     */
    public static ByteStream buildFixedFrame(String sg) {
        // sg is never read. The last field is always the constant 255, so every call yields the
        // same bytes as long as FrameHead's head byte stays the same.
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        DataCodec.encodeParameter(byteStream, 65, 1, 1);
        DataCodec.encodeParameter(byteStream, 21, 1, 1);
        DataCodec.encodeParameter(byteStream, 1, 1, 1);

        DataCodec.encodeParameter(byteStream, 255, 1, 1);
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级发送激活专业帧
     *
     * @param sg
     *            类型
     * @return byteStream
     */
    public static ByteStream buildProActivateFrame(String sg) {
        // Overwrites the shared template with one built from sg; the loop writes sg itself as the
        // final type item.
        currentTemplate = FrameBuilder2.buildActivateProRequest(sg);
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        List<RegisterItem> list = currentTemplate.getRequestItems();
        for (RegisterItem information : list) {
            String name = information.getName();
            if (name.equals("loadActivateProFunCode")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);
            } else if (name.equals("loadActivateProSubFunCode")) {
                DataCodec.encodeParameter(byteStream, 13, 1, 1);
            } else if (name.equals("loadActivateProLength")) {
                DataCodec.encodeParameter(byteStream, 1, 1, 1);
            } else if (name.equals("loadActivateProType")) {
                DataCodec.encodeParameter(byteStream, sg, 1, 1);
            }
        }
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级发送获取软件版本帧
     *
     * @param upgradeZipModel
     *            升级包信息
     * @return byteStream
     */
    public static ByteStream buildSoftFrame(UpgradeZipBean upgradeZipModel) {
        // The template is built from the bean, and the bean also supplies the device type, file
        // length, version and type code below.
        currentTemplate = FrameBuilder2.buildSoftwareRequest(upgradeZipModel);
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        List<RegisterItem> list = currentTemplate.getRequestItems();
        // Logs the whole bean through its toString before any field is encoded.
        LogUtils.logInfo("###### bean = " + upgradeZipModel);
        for (RegisterItem information : list) {
            String name = information.getName();
            if (name.equals("softFunCode")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);
            } else if (name.equals("softSubFunCode")) {
                DataCodec.encodeParameter(byteStream, 7, 1, 1);
            } else if (name.equals("softSubLength")) {
                DataCodec.encodeParameter(byteStream, 29, 1, 1);
            } else if (name.equals("softSubSelfTag")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);
            } else if (name.equals("softSubSelfLength")) {
                DataCodec.encodeParameter(byteStream, 27, 1, 1);
            } else if (name.equals("softSubSelfDeviceType")) {
                // The device type is encoded with width argument 2. The log line that follows
                // prints the type code instead, which is written later under softSubFileType.
                DataCodec.encodeParameter(byteStream, upgradeZipModel.getEquipmentType(), 1, 2);
                LogUtils.logInfo("###### 111  bean.getTypeCode() = " + upgradeZipModel.getTypeCode());
            } else if (name.equals("softSubFileLength")) {
                DataCodec.encodeParameter(byteStream, upgradeZipModel.getFileLength(), 1, 4);
            } else if (name.equals("softSubVersion")) {
                // The software version uses arguments 3 and 20, the same as the version strings in
                // buildUpgradeFrame.
                DataCodec.encodeParameter(byteStream, upgradeZipModel.getSoftwareVersion(), 3, 20);
            } else if (name.equals("softSubFileType")) {
                DataCodec.encodeParameter(byteStream, upgradeZipModel.getTypeCode(), 1, 1);
            }
        }
        try {
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }

    /**
     * 升级发送获取版本帧
     *
     * @param sg
     * 类型
     * @return byteStream
     */
    public static ByteStream buildVersionFrame(String sg) {
        // sg only shapes the template. The searchVersionType item below writes the constant 1, not
        // sg.
        currentTemplate = FrameBuilder2.buildSearchVersionRequest(sg);
        ByteStream byteStream = new ByteStream();
        byteStream.writeByte(FrameHead.getHead());
        List<RegisterItem> list = currentTemplate.getRequestItems();
        for (RegisterItem information : list) {
            String name = information.getName();
            if (name.equals("searchVersionFunCode")) {
                DataCodec.encodeParameter(byteStream, 65, 1, 1);
            } else if (name.equals("searchVersionSubCode")) {
                DataCodec.encodeParameter(byteStream, 8, 1, 1);
            } else if (name.equals("searchVersionLength")) {
                DataCodec.encodeParameter(byteStream, 1, 1, 1);
            } else if (name.equals("searchVersionType")) {
                DataCodec.encodeParameter(byteStream, 1, 1, 1);
            }
        }
        try {
            // Checksum over head and fields; on an exception the frame is returned without it.
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
        } catch (Exception e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        return byteStream;
    }
}
