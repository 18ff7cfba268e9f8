/*
 * Builds CommandFrame objects for a file-transfer and upgrade exchange with the device. Each frame
 * holds two lists: the request items to send and the response items that describe the expected
 * reply. Every request starts with function code 0x41 and a sub-function code that selects the
 * operation, followed by a length byte and the payload fields. Response lists repeat the codes and
 * echo request values such as the file type or frame number. Each builder creates fresh lists and
 * a fresh frame on every call.
 */
package com.huawei.pv.inverterapp.protocol.model2;

import com.huawei.pv.inverterapp.protocol.CommandFrame;
import com.huawei.pv.inverterapp.protocol.model.RegisterItem;
import com.huawei.pv.inverterapp.bean.UpgradeZipBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 报文构造类
 */
public class FrameBuilder2 {

    private static Map<String, List<RegisterItem>> requestCache = new ConcurrentHashMap<String, List<RegisterItem>>();

    /**
     * Builds the upgrade-information request. After the dataLen byte comes a TLV with tag 0x40 and
     * length 42, then a second TLV with tag 0x42, length 1 and value 0x01. Taking the third
     * constructor argument of each item as its byte width, 42 = type 1 + version 20 + patch 20 +
     * file count 1. Likewise 47 = tag and length 2 + 42 + the second TLV's 3 bytes.
     */
    public static CommandFrame buildUpgradeRequest(UpgradeZipBean upgradeZip, int fileCount) {
        String version = upgradeZip.getVersion();
        String patchVersion = upgradeZip.getPatchVersion();
        String releaseType = upgradeZip.getReleaseType();
        CommandFrame CF = new CommandFrame();
        List<RegisterItem> reqItem = new ArrayList<>();
        List<RegisterItem> repItem = new ArrayList<>();
        // Sub-function 0x07 is also used by buildSoftwareRequest, so the two requests differ only
        // in their payload.
        reqItem.add(new RegisterItem("funCode", "0x41", 1, 0));
        reqItem.add(new RegisterItem("subFunCode", "0x07", 1, 0));

        reqItem.add(new RegisterItem("dataLen", String.valueOf(47), 1, 0));

        // tlv tag 1
        reqItem.add(new RegisterItem("totalPackageHead", "0x40", 1, 0));
        // tlv length
        RegisterItem packageItem = new RegisterItem("totalPackageLength", String.valueOf(42), 1, 0);
        reqItem.add(packageItem);
        // Only the exact, case-sensitive strings WHOLE_VERSION and PATCH_VERSION select the type
        // byte 0xE0 or 0xE1. A null releaseType takes the fallthrough path.
        if ("WHOLE_VERSION".equals(releaseType)) {
            packageItem = new RegisterItem("upgradePackageType", "0xE0", 1, 0);
        } else if ("PATCH_VERSION".equals(releaseType)) {
            packageItem = new RegisterItem("upgradePackageType", "0xE1", 1, 0);
        }
        // for any other release type the length item is added a second time
        reqItem.add(packageItem);
        // Both version fields have a fixed width of 20 that does not depend on the string passed
        // in, so the constants 42 and 47 stay the same for any version.
        reqItem.add(new RegisterItem("upgradeBigPackage", version, 20, 0));
        reqItem.add(new RegisterItem("upgradePatch", patchVersion, 20, 0));
        reqItem.add(new RegisterItem("upgradeFileCount", String.valueOf(fileCount), 1, 0));
        reqItem.add(new RegisterItem("upgradeTlvTag", "0x42", 1, 0));
        reqItem.add(new RegisterItem("upgradeTlvLength", String.valueOf(1), 1, 0));
        reqItem.add(new RegisterItem("upgradeTlvValue", "0x01", 1, 0));

        repItem.add(new RegisterItem("recFunCode", "0x41", 1, 0));
        repItem.add(new RegisterItem("recSubFunCode", "0x07", 1, 0));
        repItem.add(new RegisterItem("recDataLength", String.valueOf(1), 1, 0));
        // Items built without a value, such as recWupgrade and recTlvValue, name reply fields
        // whose content is not known in advance. The other items carry the constants the reply
        // should repeat.
        repItem.add(new RegisterItem("recWupgrade", 1, 0));
        // tlv tag
        repItem.add(new RegisterItem("recTlvTag", "0x42", 1, 0));
        // tlv length 1
        repItem.add(new RegisterItem("recTlvDataLength", String.valueOf(1), 1, 0));
        repItem.add(new RegisterItem("recTlvValue", 1, 0));

        CF.setRequestItems(reqItem);
        CF.setResponseItems(repItem);
        return CF;
    }

    /**
     * build the software upgrade request
     *
     * @param uz the upgrade zip description
     * @return the command frame
     */
    public static CommandFrame buildSoftwareRequest(UpgradeZipBean uz) {
        String fileType = uz.getTypeCode();
        long length = uz.getFileLength();
        String version = uz.getSoftwareVersion();
        String deviceType = uz.getEquipmentTypeValue();
        CommandFrame CF = new CommandFrame();
        List<RegisterItem> reqItem = new ArrayList<>();
        List<RegisterItem> repItem = new ArrayList<>();
        reqItem.add(new RegisterItem("softFunCode", "0x41", 1, 0));
        reqItem.add(new RegisterItem("softSubFunCode", "0x07", 1, 0));
        // 29 counts every byte after this one: tag 1 + length 1 + 27. In turn, 27 = device type 2
        // + file length 4 + version 20 + file type 1.
        reqItem.add(new RegisterItem("softSubLength", "29", 1, 0));
        reqItem.add(new RegisterItem("softSubSelfTag", "0x41", 1, 0));
        reqItem.add(new RegisterItem("softSubSelfLength", "27", 1, 0));
        reqItem.add(new RegisterItem("softSubSelfDeviceType", deviceType, 2, 0));
        // The long file length goes into a 4-byte field, so only lengths up to 4,294,967,295 can
        // be represented.
        reqItem.add(new RegisterItem("softSubFileLength", String.valueOf(length), 4, 0));
        reqItem.add(new RegisterItem("softSubVersion", version, 20, 0));
        reqItem.add(new RegisterItem("softSubFileType", fileType, 1, 0));

        // The expected reply declares a single data byte, recWupgrade, and no TLV follows it,
        // unlike the reply in buildUpgradeRequest.
        repItem.add(new RegisterItem("recFunCode", "0x41", 1, 0));
        repItem.add(new RegisterItem("recSubFunCode", "0x07", 1, 0));
        repItem.add(new RegisterItem("recDataLength", String.valueOf(1), 1, 0));
        repItem.add(new RegisterItem("recWupgrade", 1, 0));
        CF.setRequestItems(reqItem);
        CF.setResponseItems(repItem);
        return CF;
    }

    public static CommandFrame buildLoadRequest(long fileSize, String type, long frameSize) {
        CommandFrame CF = new CommandFrame();
        List<RegisterItem> reqItem = new ArrayList<>();
        List<RegisterItem> repItem = new ArrayList<>();
        reqItem.add(new RegisterItem("loadFunCode", "0x41", 1, 0));
        reqItem.add(new RegisterItem("loadSubFunCode", "0x01", 1, 0));
        // 0x06 = file type 1 + file length 4 + frame size 1.
        reqItem.add(new RegisterItem("loadDataLength", "0x06", 1, 0));
        reqItem.add(new RegisterItem("loadFileType", String.valueOf(type), 1, 0));
        reqItem.add(new RegisterItem("loadFileLength", String.valueOf(fileSize), 4, 0));
        reqItem.add(new RegisterItem("loadFrameSize", String.valueOf(frameSize), 1, 0));

        // The expected reply has no data-length item. It echoes type, file length and frame size
        // directly after the two codes.
        repItem.add(new RegisterItem("recLoadFunCode", "0x41", 1, 0));
        repItem.add(new RegisterItem("recLoadSubFunCode", "0x01", 1, 0));
        repItem.add(new RegisterItem("recLoadFileType", String.valueOf(type), 1, 0));
        repItem.add(new RegisterItem("recLoadFileLength", String.valueOf(fileSize), 4, 0));
        repItem.add(new RegisterItem("recLoadFrameSize", String.valueOf(frameSize), 1, 0));

        CF.setRequestItems(reqItem);
        CF.setResponseItems(repItem);
        return CF;
    }

    public static CommandFrame buildFrameRequest(byte[] data, String type, int frameNo) {
        CommandFrame CF = new CommandFrame();
        List<RegisterItem> reqItem = new ArrayList<>();
        List<RegisterItem> repItem = new ArrayList<>();
        reqItem.add(new RegisterItem("frameFunCode", "0x41", 1, 0));
        reqItem.add(new RegisterItem("frameSubFunCode", "0x02", 1, 0));
        // Adds 4 for frame type 1 + frame number 2 + frame size 1, so a 200-byte chunk gives 204.
        // A one-byte field holds at most 255, which keeps this sum in range only for data of at
        // most 251 bytes.
        reqItem.add(new RegisterItem("frameDataLength", String.valueOf(data.length + 4),
                1, 0));

        reqItem.add(new RegisterItem("frameType", String.valueOf(type), 1, 0));
        // The frame number takes two bytes, which allows at most 65,536 distinct frame numbers.
        reqItem.add(new RegisterItem("frameNo", String.valueOf(frameNo), 2, 0));
        reqItem.add(new RegisterItem("frameSize", String.valueOf(data.length), 1, 0));
        reqItem.add(new RegisterItem("frameData", String.valueOf(data), data.length, 0));

        // The expected reply repeats every request field except frameData.
        repItem.add(new RegisterItem("recFrameFunCode", "0x41", 1, 0));
        repItem.add(new RegisterItem("recFrameSubFunCode", "0x02", 1, 0));
        repItem.add(
                new RegisterItem("recFrameDataLength", String.valueOf(data.length + 4), 1, 0));
        repItem.add(new RegisterItem("recFrameType", String.valueOf(type), 1, 0));
        repItem.add(new RegisterItem("recFrameNo", String.valueOf(frameNo), 2, 0));
        repItem.add(new RegisterItem("recFrameSize", String.valueOf(data.length), 1, 0));

        CF.setRequestItems(reqItem);
        CF.setResponseItems(repItem);
        return CF;
    }

    public static CommandFrame buildFrameOverRequest(String type) {
        CommandFrame CF = new CommandFrame();
        List<RegisterItem> reqItem = new ArrayList<>();
        List<RegisterItem> repItem = new ArrayList<>();
        reqItem.add(new RegisterItem("frameOverFunCode", "0x41", 1, 0));
        reqItem.add(new RegisterItem("frameOverSubFunCode", "0x03", 1, 0));
        // 3 = frame type 1 + CRC 2. The reply declares the same length and the same two fields.
        reqItem.add(new RegisterItem("frameOverDataLength", String.valueOf(3), 1, 0));
        reqItem.add(new RegisterItem("frameOverType", String.valueOf(type), 1, 0));
        reqItem.add(new RegisterItem("frameCrc", String.valueOf(type), 2, 0));

        repItem.add(new RegisterItem("recFrameOverFunCode", "0x41", 1, 0));
        repItem.add(new RegisterItem("recFrameOverSubFunCode", "0x03", 1, 0));
        repItem.add(new RegisterItem("recFrameOverDataLength", String.valueOf(3), 1, 0));
        repItem.add(new RegisterItem("recFrameOverType", String.valueOf(type), 1, 0));
        repItem.add(new RegisterItem("recFrameCrc", String.valueOf(type), 2, 0));

        CF.setRequestItems(reqItem);
        CF.setResponseItems(repItem);
        return CF;
    }

    public static CommandFrame buildLoadActivateRequest(String type) {
        CommandFrame CF = new CommandFrame();
        List<RegisterItem> reqItem = new ArrayList<>();
        List<RegisterItem> repItem = new ArrayList<>();
        reqItem.add(new RegisterItem("loadActivateFunCode", "0x41", 1, 0));
        reqItem.add(new RegisterItem("loadActivateSubFunCode", "0x04", 1, 0));
        // The request payload is the type byte alone. The reply declares 3 data bytes and ends
        // with recLoadActivateResponseCode, which has no preset value.
        reqItem.add(new RegisterItem("loadActivateDataLength", String.valueOf(1), 1, 0));
        reqItem.add(new RegisterItem("loadActivateType", String.valueOf(type), 1, 0));

        repItem.add(new RegisterItem("recLoadActivateFunCode", "0x41", 1, 0));
        repItem.add(new RegisterItem("recLoadActivateSubFunCode", "0x04", 1, 0));
        repItem.add(new RegisterItem("recLoadActivateDataLength", String.valueOf(3), 1, 0));
        repItem.add(new RegisterItem("recLoadActivateType", type, 1, 0));
        repItem.add(new RegisterItem("recLoadActivateResponseCode", 1, 0));

        CF.setRequestItems(reqItem);
        CF.setResponseItems(repItem);
        return CF;
    }

    public static CommandFrame buildActivateProRequest(String type) {
        CommandFrame CF = new CommandFrame();
        List<RegisterItem> reqItem = new ArrayList<>();
        List<RegisterItem> repItem = new ArrayList<>();
        reqItem.add(new RegisterItem("loadActivateProFunCode", "0x41", 1, 0));
        // Sub-function 0x0D carries a one-byte type. The reply length 0x03 = type + status +
        // activation byte, and the last two are built with empty values.
        reqItem.add(new RegisterItem("loadActivateProSubFunCode", "0x0D", 1, 0));
        reqItem.add(new RegisterItem("loadActivateProLength", "0x01", 1, 0));
        reqItem.add(new RegisterItem("loadActivateProType", String.valueOf(type), 1, 0));

        repItem.add(new RegisterItem("recActivateProFunCode", "0x41", 1, 0));
        repItem.add(new RegisterItem("recActivateProSubFunCode", "0x0D", 1, 0));
        repItem.add(new RegisterItem("recActivateProLength", "0x03", 1, 0));
        repItem.add(new RegisterItem("recActivateProType", String.valueOf(type), 1, 0));
        repItem.add(new RegisterItem("recActivateStatus", "", 1, 0));
        repItem.add(new RegisterItem("recActivatePro", "", 1, 0));

        CF.setRequestItems(reqItem);
        CF.setResponseItems(repItem);

        return CF;
    }

    public static CommandFrame buildSearchVersionRequest(String type) {
        CommandFrame CF = new CommandFrame();
        List<RegisterItem> reqItem = new ArrayList<>();
        List<RegisterItem> repItem = new ArrayList<>();
        reqItem.add(new RegisterItem("searchVersionFunCode", "0x41", 1, 0));
        // Sub-function 0x08 asks for the versions of the given type.
        reqItem.add(new RegisterItem("searchVersionSubCode", "0x08", 1, 0));
        reqItem.add(new RegisterItem("searchVersionLength", String.valueOf(1), 1, 0));
        reqItem.add(new RegisterItem("searchVersionType", String.valueOf(type), 1, 0));

        repItem.add(new RegisterItem("recSearchFunCode", "0x41", 1, 0));
        repItem.add(new RegisterItem("recSearchSubCode", "0x08", 1, 0));
        // 40 = two 20-byte fields, the version and the patch version. These are the same widths
        // that upgradeBigPackage and upgradePatch use in buildUpgradeRequest.
        repItem.add(new RegisterItem("recSearchLength", String.valueOf(40), 1, 0));
        repItem.add(new RegisterItem("recSearchVersion", 20, 0));
        repItem.add(new RegisterItem("recSearchPatchVersion", 20, 0));

        CF.setRequestItems(reqItem);
        CF.setResponseItems(repItem);
        return CF;
    }

}
