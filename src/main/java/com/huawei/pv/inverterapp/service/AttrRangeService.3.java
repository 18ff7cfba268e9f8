package com.huawei.pv.inverterapp.service;
import android.app.Activity;
import android.text.TextUtils;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.DeviceInfoQuery;
import com.huawei.pv.inverterapp.update.DeviceService;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Service class for mounted device management and register operations.
 */
public class AttrRangeService {
    /**
     * Same register address as the 0xFFFE read in fillSmartLoggerInfo.
     */
    private static final int DEVICE_CONNECT = 65534;

    private static final int DEV_INFO1 = 65520;

    private static final int DEV_INFO3 = 65522;

    private static final int DEV_INFO4 = 65523;

    /**
     * 备注名
     */
    private static final int DEV_INFO5 = 65524;

    private Activity activity;

    private String language;

    private ArrayList<DeviceInfo> deviceListE;

    private ArrayList<DeviceInfo> dcCombinerGroup;

    private ArrayList<DeviceInfo> acCombinerGroup;

    private ArrayList<DeviceInfo> deviceListH;

    private ArrayList<DeviceInfo> dataItems;

    private ArrayList<DeviceInfo> attrListCopy;

    private ArrayList<DeviceInfo> groupList;

    private ArrayList<DeviceInfo> attrList2;

    private ArrayList<DeviceInfo> reservedDeviceList;

    private ArrayList<DeviceInfo> controllerCommonGroup;

    private ArrayList<DeviceInfo> deviceListGroupK;

    private ArrayList<DeviceInfo> deviceListP;

    private ArrayList<DeviceInfo> deviceListGroupS;

    private ArrayList<DeviceInfo> deviceListGroupR;

    private ArrayList<DeviceInfo> deviceListGroupQ;

    private ArrayList<DeviceInfo> deviceListGroupT;

    private ArrayList<DeviceInfo> deviceListGroupU;

    private ArrayList<DeviceInfo> deviceListGroupV;

    private ArrayList<DeviceInfo> deviceListGroupW;

    private ArrayList<DeviceInfo> deviceListGroupX;

    private ArrayList<DeviceInfo> deviceListB;

    private ArrayList<DeviceInfo> deviceListC;

    private ArrayList<DeviceInfo> deviceListD;

    private ArrayList<DeviceInfo> controllerGroup;

    private ArrayList<DeviceInfo> commonDeviceTotalGroup;

    private ArrayList<DeviceInfo> customDevices33537;

    private ArrayList<DeviceInfo> customDevices33538;

    private ArrayList<DeviceInfo> batteryGroup;

    private ArrayList<DeviceInfo> chargerGroup;

    private ArrayList<DeviceInfo> customDevices33540;

    private ArrayList<DeviceInfo> attrList;

    private ArrayList<DeviceInfo> attrList3;

    /**
     * 根据设备类型对挂载设备分组，设备号为0的设备单独成组，未知类型的设备放入未知分组
     * 
     * @param vct 挂载设备，按序号索引
     * @return 设备类型到设备列表的映射
     */
    private HashMap<String, ArrayList<DeviceInfo>> groupMountDevice(Map<Integer, DeviceInfo> vct) {
        initLists();
        // The loop reads keys 0 to size-1, so the map must hold every index in that range; a key
        // outside it is never visited and a missing index yields a null device.
        for (int i = 0; i < vct.size(); i++) {
            DeviceInfo dev = vct.get(i);
            String strType = dev.getDeviceType();
            String deviceNum = dev.getDeviceNum();
            // The device number is checked before the type, so a device numbered "0" always lands
            // in the "0" group whatever its type.
            if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) {
                deviceListGroupK.add(dev);

                continue;
            }

            if (!TextUtils.isEmpty(strType)) {
                if (strType.equalsIgnoreCase("33280")) {
                    dataItems.add(dev);
                } else if (strType.equalsIgnoreCase("32771")) {
                    attrList2.add(dev);
                } else if (strType.equalsIgnoreCase("32772")
                        || strType.equalsIgnoreCase("32776")) {
                    // Types 32772 and 32776 share one list, which is returned under the key
                    // "32772" only.
                    groupList.add(dev);
                } else if (strType.equalsIgnoreCase("32774")) {
                    attrListCopy.add(dev);
                } else if (strType.equalsIgnoreCase("32778")) {
                    attrList3.add(dev);
                } else if (strType.equalsIgnoreCase("32779")) {
                    deviceListGroupT.add(dev);
                } else if (strType.equalsIgnoreCase("32781")) {
                    deviceListGroupQ.add(dev);
                } else if (strType.equalsIgnoreCase("32788")) {
                    deviceListGroupR.add(dev);
                } else if (strType.equalsIgnoreCase("33856")) {
                    deviceListGroupS.add(dev);
                } else if (strType.equalsIgnoreCase("34816")) {
                    deviceListGroupU.add(dev);
                } else if (strType.equalsIgnoreCase("32773")) {
                    deviceListGroupV.add(dev);
                } else if (strType.equalsIgnoreCase("33037")) {
                    LogUtils.logInfo("add pid device= " + dev);

                    deviceListGroupW.add(dev);
                } else if (strType.equalsIgnoreCase("36864")) {
                    LogUtils.logInfo("add pid2000 device= " + dev);

                    deviceListGroupX.add(dev);
                } else if (strType.equalsIgnoreCase("33036")) {
                    controllerCommonGroup.add(dev);
                } else if (strType.equalsIgnoreCase("33031")) {
                    deviceListB.add(dev);
                } else if (strType.equalsIgnoreCase("33552")) {
                    deviceListC.add(dev);
                } else if (strType.equalsIgnoreCase("33553")) {
                    deviceListD.add(dev);
                } else if (strType.equalsIgnoreCase("33554")) {
                    deviceListE.add(dev);
                } else if (strType.equalsIgnoreCase("33555")) {
                    dcCombinerGroup.add(dev);
                } else if (strType.equalsIgnoreCase("33556")) {
                    acCombinerGroup.add(dev);
                } else if (strType.equalsIgnoreCase("33035") || strType.equalsIgnoreCase("33029")) {
                    // Types 33035 and 33029 share one list, which is returned under the key
                    // "33035" only.
                    controllerGroup.add(dev);
                } else if (strType.equalsIgnoreCase("33536")) {
                    commonDeviceTotalGroup.add(dev);
                } else if (strType.equalsIgnoreCase("33537")) {
                    customDevices33537.add(dev);
                } else if (strType.equalsIgnoreCase("33538")) {
                    customDevices33538.add(dev);
                } else if (strType.equalsIgnoreCase("33539")) {
                    attrList.add(dev);
                } else if (strType.equalsIgnoreCase("33540")) {
                    customDevices33540.add(dev);
                } else if (strType.equalsIgnoreCase("33033")) {
                    deviceListH.add(dev);
                } else if (strType.equalsIgnoreCase("33569")) {
                    chargerGroup.add(dev);
                } else if (strType.equalsIgnoreCase("33571")) {
                    batteryGroup.add(dev);
                } else {
                    LogUtils.logInfo("groupMountDevice unKnow device : " + strType);
                    // Unrecognised and empty types are collected here, but gatherDeviceList2 puts
                    // no entry for this list in its result.
                    deviceListP.add(dev);
                }
            } else {
                LogUtils.logInfo("groupMountDevice unKnow device : " + strType);
                deviceListP.add(dev);

            }
        }
        // The returned map holds these list fields themselves, not copies of them.
        HashMap<String, ArrayList<DeviceInfo>> res = gatherDeviceList2();

        return res;
    }

    /**
     *
     * 挂载设备 获取上级设备信息内容
     * 
     * @param dev 挂载设备
     * @param mountDeviceType 1为逆变器，2为SUN8000，3为PID
     * @return 填充后的设备
     */
    private DeviceInfo fillDeviceInfo(DeviceInfo dev, int mountDeviceType) {
        String strNewHead = dev.getDeviceNum();

        // The returned device is dev itself unless a type 1 or 2 read succeeds, in which case it
        // is the object the MyApplication call returns.
        DeviceInfo resDev = dev;

        try {
            // The cast keeps only the low eight bits, so numbers above 127 wrap: 200 becomes -56.
            // When parsing fails, which includes a null number, the frame head keeps the number it
            // held before.
            byte head = (byte) Integer.parseInt(strNewHead);
            com.huawei.pv.inverterapp.comm.protocol.control.FrameHead.setDeviceNum(head);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("get deviceNum NumberFormatException");
        }

        // Devices numbered "0" or with no number are returned untouched and no register is read.
        if ((strNewHead != null) && !strNewHead.equals("0")) {
            /* 批量读取寄存器 */
            ArrayList<RegisterReadData> regReadList =
                new ArrayList<RegisterReadData>();
            regReadList.add(new RegisterReadData(DEV_INFO1, "deviceTypeNo", 1, 1,
                1, ""));
            regReadList.add(new RegisterReadData(DEV_INFO3, "portNum", 1, 1,
                1, ""));
            regReadList.add(new RegisterReadData(DEV_INFO4, "physicalAddress", 1, 1,
                1, ""));
            regReadList.add(new RegisterReadData(DEV_INFO5, "deviceNickName", 10,
                12, 1, ""));
            regReadList.add(new RegisterReadData(DEVICE_CONNECT, "deviceConnectStatus", 1,
                1, 1, ""));
            // Any other mountDeviceType reads only the five common registers.
            if (mountDeviceType == 1) {
                regReadList.add(new RegisterReadData(32287, "inverterStatus", 1, 1,
                    1, ""));
                regReadList.add(new RegisterReadData(32300, "dayPower", 2, 2, 100, ""));
            } else if (mountDeviceType == 2) {
                regReadList.add(new RegisterReadData(40939, "sun8000Status", 1, 1,
                    1, ""));
                regReadList.add(new RegisterReadData(40562, "sun8000DayPower", 2, 2, 10,
                    ""));
            } else if (mountDeviceType == 3) {
                regReadList.add(new RegisterReadData(35066, "pidStatus", 1, 1,
                    1, ""));
            }

            MultiRegisterReader multiRegisterReader = new MultiRegisterReader();
            RegisterData data = multiRegisterReader.readWithRetry(this.activity, regReadList);
            if (data.isSuccess()) {
                Map<String, String> maps = data.getDataMap();

                // Port and address are stored first because the fallback nickname below reads them
                // back from dev.
                dev.setPortNum(maps.get("portNum"));
                dev.setPhysicalAddress(maps.get("physicalAddress"));

                String deviceNickName = maps.get("deviceNickName").trim();
                if (TextUtils.isEmpty(deviceNickName)) {
                    // A nickname that is blank after trimming is built from name, port and
                    // address: a device named "Meter" on port 2 at address 5 gets "Meter(COM2-5)".
                    deviceNickName =
                        dev.getDeviceName() + "(COM" + dev.getPortNum() + "-" + dev.getPhysicalAddress()
                                + ")";
                }

                dev.setDeviceNickName(deviceNickName);
                // The connection register fills both the connect status and the device status; for
                // type 3 the device status is then overwritten by pidStatus.
                dev.setDeviceConnectStatus((maps.get("deviceConnectStatus")));
                dev.setDeviceStatus((maps.get("deviceConnectStatus")));
                dev.setDeviceTypeNo((maps.get("deviceTypeNo")));

                switch (mountDeviceType) {
                    case 1:
                        // For types 1 and 2 the day power is set on the object the MyApplication
                        // call gives back rather than on dev directly.
                        resDev = MyApplication.setInverterStatus(dev, maps.get("inverterStatus"));
                        resDev.setDayPower(maps.get("dayPower"));
                        break;
                    case 2:
                        resDev = MyApplication.getDeviceModelName(dev, maps.get("sun8000Status"));
                        resDev.setDayPower(maps.get("sun8000DayPower"));
                        break;

                    case 3:
                        dev.setDeviceStatus((maps.get("pidStatus")));
                        break;

                    default:
                        break;
                }
            } else {
                // On a failed read the frame head is set to the same number again and the value it
                // then holds is logged; dev comes back without any new fields.
                try {
                    byte head = (byte) Integer.parseInt(strNewHead);
                    com.huawei.pv.inverterapp.comm.protocol.control.FrameHead
                        .setDeviceNum(head);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("get deviceNum NumberFormatException");
                }

                LogUtils.logInfo("SLDeviceManage###deviceNum:" + strNewHead
                    + ",head" + (int) com.huawei.pv.inverterapp.comm.protocol.control.FrameHead.getDeviceNum());

            }
        }

        return resDev;

    }

    /**
     * 获取设备SmartLogger 参数
     * 
     * @param devList SmartLogger设备列表
     * @return 本机SmartLogger在首位的设备列表
     */
    private ArrayList<DeviceInfo> fillSmartLoggerInfo(ArrayList<DeviceInfo> devList) {

        // Only devices numbered "0" and devices of type 33280 are kept; any other device in
        // devList is left out of the result.
        ArrayList<DeviceInfo> resDev = new ArrayList<DeviceInfo>();
        int sl = 11;
        int sz = 2;
        String m = "";

        if (devList != null && devList.size() > 0) {

            RegisterReader2 registerReader2 = new RegisterReader2();
            for (int i = 0; i < devList.size(); i++) {
                DeviceInfo dev = devList.get(i);

                String deviceNum = dev.getDeviceNum();
                try {
                    // A number that fails to parse leaves the head at the previous device's
                    // number, so the reads below use that number.
                    byte head = (byte) Integer.parseInt(deviceNum);
                    com.huawei.pv.inverterapp.comm.protocol.control.FrameHead
                        .setDeviceNum(head);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getSmartLoggerParameter get deviceNum NumberFormatException"
                        + e.getMessage());
                }
                String deviceType = dev.getDeviceType();
                if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) {
                    RegisterData data =
                        registerReader2.readRegisterWithMode(this.activity, 0xA0C9, sz, sl,
                            1, 0);
                    // The IP address is set only on a successful read; the device is still added
                    // either way.
                    if (data != null && data.isSuccess()) {
                        dev.setIpAddress(data.getData());
                    }

                    // Inserting at index 0 puts the local SmartLogger first; if several devices
                    // are numbered "0", the last one handled ends up first.
                    resDev.add(0, dev);
                } else if (!TextUtils.isEmpty(deviceType) && deviceType.equals("33280")) {
                    ArrayList<RegisterReadData> regReadList =
                        new ArrayList<RegisterReadData>();
                    regReadList.add(new RegisterReadData(0xA0C9, "slavelogger_ip", sz, sl,
                        1, m));
                    // 0xFFFE is the same register as DEVICE_CONNECT.
                    regReadList.add(new RegisterReadData(0xFFFE, "slavelogger_status", 1,
                        1, 1, ""));
                    MultiRegisterReader multiRegisterReader = new MultiRegisterReader();
                    RegisterData data = multiRegisterReader.readWithRetry(this.activity, regReadList);
                    // On failure the device is still added, keeping its previous IP address and
                    // status.
                    if (data.isSuccess()) {
                        Map<String, String> maps = data.getDataMap();

                        dev.setIpAddress((maps.get("slavelogger_ip")));

                        dev.setDeviceStatus((maps.get("slavelogger_status")));

                    } else {
                        LogUtils.logInfo("getSmartLoggerParameter get slavelogger_ip fail!");
                    }
                    resDev.add(dev);
                }
            }
            // Both branches reset the frame head to 0, so it no longer holds the number of the
            // last device handled here.
            byte head = (byte) 0;
            com.huawei.pv.inverterapp.comm.protocol.control.FrameHead.setDeviceNum(head);
            LogUtils.logInfo("####1 getSmartLoggerParameter setHead = " + 0);

        } else {
            // A null or empty list is returned as it is, so a null input gives a null result.
            resDev = devList;
            byte head = (byte) 0;
            com.huawei.pv.inverterapp.comm.protocol.control.FrameHead.setDeviceNum(head);
            LogUtils.logInfo("####2 getSmartLoggerParameter setHead = " + 0);
        }

        return resDev;
    }

    /**
     * Builds the result of groupMountDevice from the filled group lists, keyed by device type
     * code; key "0" holds the devices numbered 0 whatever their type.
     */
    private HashMap<String, ArrayList<DeviceInfo>> gatherDeviceList2() {
        LogUtils.logInfo("start gatherDeviceList()...");
        HashMap<String, ArrayList<DeviceInfo>> hmData =
            new HashMap<String, ArrayList<DeviceInfo>>();

        // Only non-empty groups get a key, so callers must treat a missing key as an empty group.
        if (deviceListGroupK.size() > 0) {
            hmData.put("0", deviceListGroupK);
        }

        if (dataItems.size() > 0) {
            hmData.put("33280", dataItems);
        }

        if (attrList2.size() > 0) {
            hmData.put("32771", attrList2);
        }

        if (groupList.size() > 0) {
            hmData.put("32772", groupList);
        }

        if (attrListCopy.size() > 0) {
            hmData.put("32774", attrListCopy);
        }

        if (attrList3.size() > 0) {
            hmData.put("32778", attrList3);
        }

        if (deviceListGroupT.size() > 0) {
            hmData.put("32779", deviceListGroupT);
        }

        if (deviceListGroupQ.size() > 0) {
            hmData.put("32781", deviceListGroupQ);
        }

        if (deviceListGroupR.size() > 0) {
            hmData.put("32788", deviceListGroupR);
        }

        if (deviceListGroupS.size() > 0) {
            hmData.put("33856", deviceListGroupS);
        }

        if (deviceListGroupU.size() > 0) {
            hmData.put("34816", deviceListGroupU);
        }

        if (deviceListGroupV.size() > 0) {
            hmData.put("32773", deviceListGroupV);
        }

        if (deviceListGroupW.size() > 0) {
            LogUtils.logInfo("add pid device group");
            hmData.put("33037", deviceListGroupW);
        }

        if (deviceListGroupX.size() > 0) {
            LogUtils.logInfo("add pid2000 device group");
            hmData.put("36864", deviceListGroupX);
        }

        if (controllerCommonGroup.size() > 0) {
            hmData.put("33036", controllerCommonGroup);
        }

        if (deviceListB.size() > 0) {
            hmData.put("33031", deviceListB);
        }

        if (controllerGroup.size() > 0) {
            hmData.put("33035", controllerGroup);
        }

        if (batteryGroup.size() > 0) {
            hmData.put("33571", batteryGroup);
        }

        if (deviceListH.size() > 0) {
            hmData.put("33033", deviceListH);
        }

        if (chargerGroup.size() > 0) {
            hmData.put("33569", chargerGroup);
        }

        if (deviceListC.size() > 0) {
            hmData.put("33552", deviceListC);
        }

        if (deviceListD.size() > 0) {
            hmData.put("33553", deviceListD);
        }

        if (deviceListE.size() > 0) {
            hmData.put("33554", deviceListE);
        }

        if (dcCombinerGroup.size() > 0) {
            hmData.put("33555", dcCombinerGroup);
        }

        if (acCombinerGroup.size() > 0) {
            hmData.put("33556", acCombinerGroup);
        }

        if (commonDeviceTotalGroup.size() > 0) {
            hmData.put("33536", commonDeviceTotalGroup);
        }

        if (customDevices33537.size() > 0) {
            hmData.put("33537", customDevices33537);
        }

        if (customDevices33538.size() > 0) {
            hmData.put("33538", customDevices33538);
        }

        if (attrList.size() > 0) {
            hmData.put("33539", attrList);
        }

        if (customDevices33540.size() > 0) {
            hmData.put("33540", customDevices33540);
        }

        LogUtils.logInfo("end gatherDeviceList()...");
        return hmData;
    }

    /**
     * Returns "" for a null or empty type and for any code not tested below, such as 33280 or
     * 33571. Type 32786 gets a name here but has no group in groupMountDevice, which files it with
     * the unrecognised devices.
     */
    private String getDeviceTypeName(String strDeviceType) {
        String strDeviceTypeName = "";

        if (TextUtils.isEmpty(strDeviceType)) {
            return strDeviceTypeName;
        }

        boolean isEMI =
            strDeviceType.equalsIgnoreCase("33031");

        boolean isPID =
            strDeviceType.equalsIgnoreCase("33037");

        boolean isPID2000 =
            strDeviceType.equalsIgnoreCase("36864");

        boolean isPowerMeter =
            strDeviceType.equalsIgnoreCase("33033");

        boolean isDongle =
            strDeviceType.equalsIgnoreCase("33569");

        boolean isCustomDefind =
            (strDeviceType.equalsIgnoreCase("33536"))
                    || (strDeviceType.equalsIgnoreCase("33537"))
                    || (strDeviceType.equalsIgnoreCase("33538"))
                    || (strDeviceType.equalsIgnoreCase("33539"))
                    || (strDeviceType.equalsIgnoreCase("33540"));

        boolean isIECDefind =
            (strDeviceType.equalsIgnoreCase("33552"))
                    || (strDeviceType.equalsIgnoreCase("33553"))
                    || (strDeviceType.equalsIgnoreCase("33554"))
                    || (strDeviceType.equalsIgnoreCase("33555"))
                    || (strDeviceType.equalsIgnoreCase("33556"));

        boolean isPLC =
            (strDeviceType.equalsIgnoreCase("33036"));

        boolean isSUN2000 =
            (strDeviceType.equalsIgnoreCase("32771"))
                    || (strDeviceType.equalsIgnoreCase("32772"))
                    || (strDeviceType.equalsIgnoreCase("32774"))
                    || (strDeviceType.equalsIgnoreCase("32776"))
                    || (strDeviceType.equalsIgnoreCase("32778"))
                    || (strDeviceType.equalsIgnoreCase("32788"))
                    || (strDeviceType.equalsIgnoreCase("32781"));

        boolean isSUN2000MINI =
            (strDeviceType.equalsIgnoreCase("32773"));

        boolean isHA =
            (strDeviceType.equalsIgnoreCase("32779"));

        boolean isHAV2R1 =
            (strDeviceType.equalsIgnoreCase("32786"));

        // Every code appears in one test only, so the flags never overlap and the order of this
        // chain does not change the result.
        if (isEMI) {
            strDeviceTypeName = "EMI";
        } else if (isSUN2000) {
            strDeviceTypeName = "SUN2000";
        } else if (isHA) {
            strDeviceTypeName = "SUN2000HA";
        } else if (isHAV2R1) {
            strDeviceTypeName = "SUN2000HAV2R1";
        } else if (isPID2000) {
            strDeviceTypeName = "SmartPID2000";
        } else if (isPID) {
            strDeviceTypeName = "PID";
        } else if (isPowerMeter) {
            strDeviceTypeName = "PowerMeter";
        } else if (isDongle) {
            strDeviceTypeName = "DLTEQUIP";
        } else if (isCustomDefind) {
            strDeviceTypeName = "CustomDefind";
        } else if (isPLC) {
            strDeviceTypeName = "PLC";
        } else if (isIECDefind) {
            strDeviceTypeName = "IECDefind";
        } else if (isSUN2000MINI) {
            // Code 32773 yields the name "SUN8000".
            strDeviceTypeName = "SUN8000";
        }
        return strDeviceTypeName;
    }

    /**
     * <获取当前挂载的所设备>
     * 
     * @return [return description]
     */
    public RegisterData readDeviceInfo()   {
        DeviceService deviceService = new DeviceService();
        RegisterData param = deviceService.getDeviceCount2(this.activity);
        return param;
    }

    public RegisterData readSingleParam(String devicetypecode)  {
        DeviceInfoQuery service = new DeviceInfoQuery();

        RegisterData rgData = service.getDeviceInfo2(this.activity, devicetypecode);
        return rgData;
    }

    /**
     * <获取逆变的参数>
     * 
     * @param id [source description]
     * @return [return description]
     */
    public RegisterData readParamById(int id)  {

        RegisterData res = fetchRegisterValue(id, 1, "00",
            1);

        return res;
    }


}
