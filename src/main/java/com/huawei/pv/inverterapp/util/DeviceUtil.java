/*
 * Holds the app-wide selected device (name, id, type), three spot-check texts, a debug flag and a
 * cached count and index, and maps a device to register addresses. Most address getters call
 * getDeviceTypeNo, which turns the device's type number into a version string through
 * InverterConfig or falls back to MyApplication's equipment version. Each getter then tests that
 * string against literals, v3 usually first, and returns a fixed address for any version it does
 * not name, including null. A few getters also depend on MyApplication's login mode, and some
 * return a static field or literal without looking at any device. All state is static, so every
 * caller in the process shares one selection.
 */
package com.huawei.pv.inverterapp.util;

import com.huawei.pv.inverterapp.bean.DeviceInfo;

/**
 * Device Util
 * 
 */
public class DeviceUtil
{
    /**
     * Returned as is by getLicenseAddrD; static and non-final, but nothing in this class writes
     * it.
     */
    private static int licenseAddrD = 44061;
    
    private static int licenseAddrN = 44006;
    
    private static int timeAddrO = 44008;
    
    private static int licenseAddrP = 44051;
    
    private static int licenseAddrQ = 44052;
    
    private static int licenseAddrR = 44055;
    
    private static int licenseAddrS = 44056;
    
    private static int licenseAddrT = 44057;
    
    private static int licenseAddrU = 44058;
    
    private static int licenseAddrV = 44059;
    
    private static int licenseAddrW = 44060;
    
    private static int licenseAddrG = 44050;
    
    private static int timeAddrH = 44000;
    
    private static int timeAddrI = 44001;
    
    private static int timeAddrJ = 44002;
    
    private static int timeAddrK = 44003;
    
    private static int timeAddrL = 44004;
    
    private static int timeAddrM = 44005;
    
    private static int spotAddrX = 44200;
    
    private static int spotAddrY = 44201;
    
    private static int spotAddrY2 = 33004;
    
    private static int spotAddrZ2 = 33005;
    
    private static int spotAddrZ = 44202;
    
    private static String spotCheckValue = "";
    
    private static String spotCheckUnit = "";
    
    private static String spotCheckLabel = "";
    
    private static int sunBoxChangeAddrAlt = 33006;
    
    private static int sunCrossRowAddrAlt = 33007;
    
    private static int sunTypeAddrC = 34000;
    
    private static int sunTypeAddrF = 34002;
    
    private static int sunTypeAddrE = 34003;
    
    /**
     * The fallback of getPvStateAddr for every version except v3.
     */
    private static int pvStateAddr = 32324;
    
    /**
     * 当前设备名称
     */
    private static String selectedDeviceName = "";
    
    /**
     * 当前设备Id
     */
    private static String selectedDeviceId = "-1";
    
    /**
     * 当前设备类型
     */
    private static String selectedDeviceType = "";
    
    /**
     * currentPowerAddr, dayElectricityAddr, totalElectricityAddr and nowHourElectricityAddr are
     * the non-v3 fallbacks of the matching getters, whose v3 addresses are literals inside the
     * methods.
     */
    private static int currentPowerAddr = 32288;
    
    private static int dayElectricityAddr = 32300;
    
    private static int totalElectricityAddr = 32306;
    
    private static int nowHourElectricityAddr = 32298;
    
    /**
     * This field is what getEnergyV2Addr returns; getPowerV1Addr returns pvV2Addr instead, so
     * getter names do not match field names here.
     */
    private static int powerV1Addr = 40941;
    
    private static int pvV2Addr = 34036;
    
    /**
     * Returned by getEnergyAltAddr.
     */
    private static int pvV3Addr = 32053;
    
    private static int outputAddr = 32002;
    
    /**
     * Same value as the literal v1 branch of getRunningStatusAddr; getRunningStatusV1Addr returns
     * it without any version check.
     */
    private static int runningStatusV1Addr = 40939;
    
    private static int historyAddr = 36057;
    
    private static int alarmV1Addr = 40525;
    
    private static int energyV1Addr = 40562;
    
    /**
     * Returned by getEnergyV3Addr, while energyV1Addr is returned by getEnergyV1Addr.
     */
    private static int energyV2Addr = 40560;
    
    private static int timeAddr = 36010;
    
    /**
     * esnAddr and caption2Addr are what getTimeAddrX and getTimeAddrV return.
     */
    private static int esnAddr = 36040;
    
    private static int caption2Addr = 36025;
    
    /**
     * Backs getCachedCount and setCachedCount; 503 is the value until the first set.
     */
    private static int defaultDeviceCode = 503;
    
    /**
     * Backs getCachedIndex and getProtocolType; as an int field it is 0 until setCachedIndex
     * writes it, so getProtocolType reports 0 before any write.
     */
    private static int selectedMode;
    
    /**
     * Read by isDebugEnabled and written by setDebugEnabled; false until set.
     */
    private static boolean debugEnabled;
    
    // Nothing clears it: the SmartLogger change-password screen connects on its own only for the
    // WLAN password (tool set), and that connection must start the link's threads.
    private static boolean changePswPending = true;
    
    /**
     * voltageAddr, currentAddr and statusAddr back getAlarmAltAddr, getPowerAltAddr and
     * getPvStateAltAddr respectively.
     */
    private static int voltageAddr = 32068;
    
    private static int currentAddr = 32083;
    
    private static int statusAddr = 32098;
    
    /**
     * Evaluated once when the class is initialized, so the path is fixed from then on;
     * MyApplication.getInstance() must return an instance by then, or class initialization fails.
     */
    public static final String tempDirectory = MyApplication.getInstance().getDefaultStoragePath() + "/inverterapp/temp/";
    
    
    /**
     * getSelectedDeviceId
     * @return String
     */
    public static String getSelectedDeviceId()
    {
        // "-1" until setSelectedDeviceId runs.
        return selectedDeviceId;
    }
    
    /**
     * setSelectedDeviceId
     * @param selectedDeviceId String
     */
    public static void setSelectedDeviceId(String selectedDeviceId)
    {
        DeviceUtil.selectedDeviceId = selectedDeviceId;
    }
    
    /**
     * getSelectedDeviceName
     * @return String
     */
    public static String getSelectedDeviceName()
    {
        return selectedDeviceName;
    }
    
    /**
     * setDeviceName
     * @param deviceName String
     */
    public static void setSelectedDeviceName(String deviceName)
    {
        // The name is stored trimmed, so "  A1 " reads back as "A1"; a null name throws
        // NullPointerException here.
        DeviceUtil.selectedDeviceName = deviceName.trim();
    }
    
    /**
     * getSelectedDeviceType
     * @return String
     */
    public static String getSelectedDeviceType()
    {
        return selectedDeviceType;
    }
    
    /**
     * setSelectedDeviceType
     * @param selectedDeviceType String
     */
    public static void setSelectedDeviceType(String selectedDeviceType)
    {
        // Stored exactly as given; no trimming, unlike the device name.
        DeviceUtil.selectedDeviceType = selectedDeviceType;
    }
    
    /**
     * Box change register address, depending on login mode and device version.
     * 
     */
    public static int getSun2000BoxChangeAddr(DeviceInfo deviceinfo)
    {
        // The version is looked up, and logged when missing, even in login modes 1 and 3 where it
        // is not used.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getSun2000BoxChangeNumber");
        if (1 == MyApplication.getLoginMode() || 3 == MyApplication.getLoginMode())
        {
            // Login modes 1 and 3 get this address regardless of version.
            return 47001;
        }
        else if (MyApplication.getLoginMode() == 0)
        {
            // E.g. login mode 0 with a v3 device gives 43048; mode 0 with v2 or null, and any mode
            // other than 0, 1 or 3, give 42181.
            if ("v3".equals(deviceVersion))
            {
                return 43048;
            }
            else
            {
                return 42181;
            }
        }
        else
        {
            return 42181;
        }
    }
    
    /**
     * Cross row register address, depending on login mode and device version.
     */
    public static int getSun2000CrossRowAddr(DeviceInfo deviceinfo)
    {
        // Same mode split as getSun2000BoxChangeAddr: modes 1 or 3 give 47002, mode 0 with v3
        // gives 43049, every other case 42182.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getSun2000CrossRowNumber");
        if (1 == MyApplication.getLoginMode() || 3 == MyApplication.getLoginMode())
        {
            return 47002;
        }
        else if (MyApplication.getLoginMode() == 0)
        {
            if ("v3".equals(deviceVersion))
            {
                return 43049;
            }
            else
            {
                return 42182;
            }
        }
        else
        {
            return 42182;
        }
    }
    
    /**
     * 获取设备型号地址C
     *  
     */
    public static int getVersionAddrC(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getVersion");
        if ("v3".equals(deviceVersion))
        {
            return 30071;
        }
        else
        {
            // Any version other than v3, including null, yields 0 rather than an address.
            return 0;
        }
    }
    
    /**
     * 获取设备型号地址D
     *  
     */
    public static int getVersionAddrD(DeviceInfo deviceinfo)
    {
        // Shares the log label "getVersion" with getVersionAddrC, so the log does not tell the two
        // callers apart.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getVersion");
        if ("v3".equals(deviceVersion))
        {
            return 30050;
        }
        else
        {
            return 32028;
        }
    }
    
    /**
     * getVoltageLevelAddr
     *  
     */
    public static int getVoltageLevelAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getVoltageLevel");
        // v3 is the only version tested; v1, v2 and null all fall through to 32136.
        if ("v3".equals(deviceVersion))
        {
            return 42002;
        }
        return 32136;
    }
    
    /**
     * getLowUpdateAddr
     * @return int
     */
    public static int getLowUpdateAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getLowUpdate");
        if ("v3".equals(deviceVersion))
        {
            return 42590;
        }
        return 42167;
    }
    
    /**
     * getSmaxLimitAddr
     * @return int
     */
    public static int getSmaxLimitAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getSmaxLimit");
        if ("v3".equals(deviceVersion))
        {
            return 30077;
        }
        return 32168;
    }
    
    /**
     * P最大功率
     * @return int
     */
    public static int getPmaxLimitAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getPmaxLimit");
        if ("v3".equals(deviceVersion))
        {
            return 30075;
        }
        return 32166;
    }
    
    /**
     * getSun2000SoftwareAddr
     * @return int
     */
    public static int getSun2000SoftwareAddr(DeviceInfo deviceinfo)
    {
        // Four outcomes: v3, v2 and v1 each have an address, and any other value, null included,
        // gets 0.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getSun2000Softwareversion");
        if ("v3".equals(deviceVersion))
        {
            return 30035;
        }
        else if ("v2".equals(deviceVersion))
        {
            return 32028;
        }
        else if ("v1".equals(deviceVersion))
        {
            return 40819;
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * 许可证 注销 地址
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getLicCancelAddr(DeviceInfo deviceinfo)
    {
        // The log label reads "setLicCancle"; log searches need that spelling.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "setLicCancle");
        if ("v3".equals(deviceVersion))
        {
            return 45027;
        }
        
        return 42795;
    }
    
    /**
     * getLicOutDataTimeAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getLicOutDataTimeAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getLicOutDataTime");
        if ("v3".equals(deviceVersion))
        {
            return 35155;
        }
        return 33107;
    }
    
    /**
     * getLicCancelTimeAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getLicCancelTimeAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getLicCancleTime");
        if ("v3".equals(deviceVersion))
        {
            return 35143;
        }
        return 32397;
    }
    
    /**
     * getLicSnAddr
     * @return int
     */
    public static int getLicSnAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getLicSN");
        if ("v3".equals(deviceVersion))
        {
            return 35145;
        }
        return 32387;
    }
    
    /**
     * getLicLoadTimeAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getLicLoadTimeAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getLicLoadTime");
        if ("v3".equals(deviceVersion))
        {
            return 35141;
        }
        return 32385;
    }
    
    /**
     * getLicEndTimeAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getLicEndTimeAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getLicEndTime");
        if ("v3".equals(deviceVersion))
        {
            return 35139;
        }
        return 32383;
    }
    
    /**
     * getLicenseStatusAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getLicenseStatusAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getLicenseStatus");
        if ("v3".equals(deviceVersion))
        {
            return 35138;
        }
        return 32382;
    }
    
    /**
     * getSpotCheckSendAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getSpotCheckSendAddr(DeviceInfo deviceinfo)
    {
        // v3 and v1 get their own addresses; v2, null and any other version share 42725.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "sendSpotCheck");
        if ("v3".equals(deviceVersion))
        {
            return 45012;
        }
        else if ("v1".equals(deviceVersion))
        {
            return 40204;
        }
        return 42725;
    }
    
    /**
     * getAuthStatusAddr
     * @param deviceinfo AuthStatus
     * @return int
     */
    public static int getAuthStatusAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getAuthStatus");
        if ("v3".equals(deviceVersion))
        {
            return 35136;
        }
        return 32380;
    }
    
    /**
     * getSpotCheckDataAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getSpotCheckDataAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getSpotCheckData");
        if ("v3".equals(deviceVersion))
        {
            return 51136;
        }
        else if ("v1".equals(deviceVersion))
        {
            return 40944;
        }
        else
        {
            return 33043;
        }
    }
    
    /**
     * getHistoryAlarmNoAddr
     *  
     */
    public static int getHistoryAlarmNoAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getHistoryAlarmNoAddress");
        // The v3 test uses the version derived for the given device, while the v1 test below reads
        // MyApplication.getEquipVersion() directly, so both sources can decide the result.
        if ("v3".equals(deviceVersion))
        {
            return 32174;
        }
        else if ("v1".equals(MyApplication.getEquipVersion()))
        {
            return 40570;
        }
        else
        {
            return 32341;
        }
    }
    
    /**
     * getAlarmNoAddr
     *  
     */
    public static int getAlarmNoAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getAlarmNoAddress");
        // Same split as getHistoryAlarmNoAddr: device version for v3, the application's equipment
        // version for v1, else 32339.
        if ("v3".equals(deviceVersion))
        {
            return 32172;
        }
        else if ("v1".equals(MyApplication.getEquipVersion()))
        {
            return 40568;
        }
        else
        {
            return 32339;
        }
    }
    
    /**
     * getRunningStatusAddr
     * @return int
     */
    public static int getRunningStatusAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getRunningStatus");
        if ("v3".equals(deviceVersion))
        {
            return 32089;
        }
        else if ("v1".equals(deviceVersion))
        {
            // This literal equals runningStatusV1Addr.
            return 40939;
        }
        else
        {
            return 32287;
        }
    }
    
    /**
     * getPowerAddr
     * @return int
     */
    public static int getPowerAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getPower");
        // Only v3 differs; v1, v2 and null share 32290.
        if ("v3".equals(deviceVersion))
        {
            return 32080;
        }
        else
        {
            return 32290;
        }
    }
    
    /**
     * getSun2000CaptionAddr
     * @return int
     */
    public static int getSun2000CaptionAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getSun2000Caption");
        if ("v3".equals(deviceVersion))
        {
            return 30070;
        }
        else if ("v1".equals(deviceVersion))
        {
            return 40710;
        }
        else
        {
            return 32001;
        }
    }
    
    /**
     * Device version used for the register info.
     * 
     */
    public static String getSun2000RegisterInfo(DeviceInfo deviceinfo)
    {
        // Returns the version string itself, not an address.
        return getDeviceTypeNo(deviceinfo, "getSun2000 register info");
    }
    
    /**
     * getSun2000PnAddr
     * v2:32153 v3:30025
     *  
     */
    public static int getSun2000PnAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getSun2000Pn");
        if ("v3".equals(deviceVersion))
        {
            return 30025;
        }
        else
        {
            return 32153;
        }
    }
    
    /**
     * getSun2000EsnAddr
     * @return int
     */
    public static int getSun2000EsnAddr(DeviceInfo deviceinfo)
    {
        // Same three-way split as getSun2000CaptionAddr: v3, then v1, then 32003 for the rest, v2
        // included.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getSun2000Esn");
        if ("v3".equals(deviceVersion))
        {
            return 30015;
        }
        else if ("v1".equals(deviceVersion))
        {
            return 40713;
        }
        else
        {
            return 32003;
        }
    }
    
    /**
     * getPowAddr
     * v2:42178 v3:42023
     *  
     */
    public static int getPowAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getPow");
        if ("v3".equals(deviceVersion))
        {
            return 42023;
        }
        else
        {
            return 42178;
        }
    }
    
    /**
     * Character code register address
     *  
     */
    public static int getCharacterCodeAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getCharacterCode");
        if ("v3".equals(deviceVersion))
        {
            return 30211;
        }
        else
        {
            return 32126;
        }
    }
    
    /**
     * Alternate character code register address
     *  
     */
    public static int getCharacterCodeAltAddr(DeviceInfo deviceinfo)
    {
        // Uses the same log label as getCharacterCodeAddr and getCharacterCodeV3Addr, so log lines
        // from the three look alike.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getCharacterCode");
        if ("v3".equals(deviceVersion))
        {
            return 30213;
        }
        else
        {
            return 32128;
        }
    }
    
    /**
     * getSpotCheckValue
     * @return String
     */
    public static String getSpotCheckValue()
    {
        return spotCheckValue;
    }
    
    /**
     * setSpotCheckValue
     * @param spotCheckVaule String
     */
    public static void setSpotCheckValue(String spotCheckVaule)
    {
        // The three spot-check texts are stored independently; nothing here keeps value, unit and
        // label in step.
        DeviceUtil.spotCheckValue = spotCheckVaule;
    }
    
    /**
     * getSpotCheckUnit
     * @return String
     */
    public static String getSpotCheckUnit()
    {
        return spotCheckUnit;
    }
    
    /**
     * setSpotCheckUnit
     * @param spotCheckUnit String
     */
    public static void setSpotCheckUnit(String spotCheckUnit)
    {
        DeviceUtil.spotCheckUnit = spotCheckUnit;
    }
    
    /**
     * getSpotCheckLabel
     * @return String
     */
    public static String getSpotCheckLabel()
    {
        return spotCheckLabel;
    }
    
    /**
     * setSpotCheckLabel
     * @param spotCheckLabel String
     */
    public static void setSpotCheckLabel(String spotCheckLabel)
    {
        DeviceUtil.spotCheckLabel = spotCheckLabel;
    }
    
    /**
     * Grid standard code register address
     *  
     */
    public static int getGridStandardCodeAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getGridStandardCode");
        // v1 is tested first here, but the branches are exclusive, so the order does not change
        // the result; an unmatched or null version gets 0.
        if ("v1".equals(deviceVersion))
        {
            return 40002;
        }
        else if ("v2".equals(deviceVersion))
        {
            return 42072;
        }
        else if ("v3".equals(deviceVersion))
        {
            return 42000;
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * getPvStateAltAddr
     *  
     */
    public static int getPvStateAltAddr()
    {
        // Returns statusAddr, 32098, without a device or version check.
        return statusAddr;
    }
    
    /**
     * getPvStateAddr
     *  
     */
    public static int getPvStateAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getPVState");
        if ("v3".equals(deviceVersion))
        {
            return 32002;
        }
        else
        {
            return pvStateAddr;
        }
    }
    
    /**
     * getCurrentPowAddr
     * @return int
     */
    public static int getCurrentPowAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getCurrentPow");
        if ("v3".equals(deviceVersion))
        {
            return 32078;
        }
        else
        {
            return currentPowerAddr;
        }
    }
    
    /**
     * getDayElectricityAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getDayElectricityAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getDayElectricity");
        if ("v3".equals(deviceVersion))
        {
            return 32114;
        }
        else
        {
            return dayElectricityAddr;
        }
    }
    
    /**
     * getTotalElectricityAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getTotalElectricityAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getTotalElectricity");
        if ("v3".equals(deviceVersion))
        {
            return 32106;
        }
        else
        {
            return totalElectricityAddr;
        }
    }
    
    /**
     * getNowHourElectricityAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getNowHourElectricityAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getNowHourElectricity");
        if ("v3".equals(deviceVersion))
        {
            return 32112;
        }
        else
        {
            return nowHourElectricityAddr;
        }
    }
    
    /**
     * getOutputAddr
     * @param deviceinfo deviceinfo
     * @return int
     */
    public static int getOutputAddr(DeviceInfo deviceinfo)
    {
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getOUTPUT");
        if ("v3".equals(deviceVersion))
        {
            return 42001;
        }
        else
        {
            return outputAddr;
        }
    }
    
    /**
     * getPowerAltAddr
     * @return int
     */
    public static int getPowerAltAddr()
    {
        // Returns currentAddr, 32083.
        return currentAddr;
    }
    
    /**
     * getAlarmAltAddr
     * @return int
     */
    public static int getAlarmAltAddr()
    {
        // Returns voltageAddr, 32068.
        return voltageAddr;
    }
    
    /**
     * getEnergyAltAddr
     * @return int
     */
    public static int getEnergyAltAddr()
    {
        return pvV3Addr;
    }
    
    /**
     * getRunningStatusV1Addr
     * @return int
     */
    public static int getRunningStatusV1Addr()
    {
        return runningStatusV1Addr;
    }
    
    /**
     * getEnergyV2Addr
     * @return int
     */
    public static int getEnergyV2Addr()
    {
        return powerV1Addr;
    }
    
    /**
     * getEnergyV1Addr
     * @return int
     */
    public static int getEnergyV1Addr()
    {
        return energyV1Addr;
    }
    
    /**
     * getEnergyV3Addr
     * @return int
     */
    public static int getEnergyV3Addr()
    {
        return energyV2Addr;
    }
    
    /**
     * getLicenseAddrD
     * @return int
     */
    public static int getLicenseAddrD()
    {
        return licenseAddrD;
    }
    
    /**
     * getLicenseAddrN
     * @return int
     */
    public static int getLicenseAddrN()
    {
        return licenseAddrN;
    }
    
    /**
     * getTimeAddrO
     * @return int
     */
    public static int getTimeAddrO()
    {
        return timeAddrO;
    }
    
    /**
     * getPowerV1Addr
     * @return int
     */
    public static int getPowerV1Addr()
    {
        // Returns pvV2Addr, not powerV1Addr.
        return pvV2Addr;
    }
    
    /**
     * getHistoryAddrR
     * @return int
     */
    public static int getHistoryAddrR()
    {
        return historyAddr;
    }
    
    /**
     * getTimeAddrT
     * @return int
     */
    public static int getTimeAddrT()
    {
        return timeAddr;
    }
    
    /**
     * getTimeAddrX
     * @return int
     */
    public static int getTimeAddrX()
    {
        return esnAddr;
    }
    
    /**
     * getTimeAddrV
     * @return int
     */
    public static int getTimeAddrV()
    {
        return caption2Addr;
    }
    
    /**
     * getCachedCount
     * @return int
     */
    public static int getCachedCount()
    {
        // Returns defaultDeviceCode: 503 until setCachedCount runs.
        return defaultDeviceCode;
    }
    
    /**
     * getCachedIndex
     * @return int
     */
    public static int getCachedIndex()
    {
        return selectedMode;
    }
    
    /**
     * isDebugEnabled
     * @return boolean
     */
    public static boolean isDebugEnabled()
    {
        return debugEnabled;
    }
    
    /**
     * setDebugEnabled
     * @param debugEnabled boolean
     */
    public static void setDebugEnabled(boolean debugEnabled)
    {
        DeviceUtil.debugEnabled = debugEnabled;
    }
    
    /**
     * isChangePswPending
     * @return boolean
     */
    public static boolean isChangePswPending()
    {
        return changePswPending;
    }
    
    /**
     * Character code register address (v3: 42598)
     * 
     */
    public static int getCharacterCodeV3Addr(DeviceInfo deviceinfo)
    {
        // v3 gives 42598; every other version, null included, gives 42165.
        String deviceVersion = getDeviceTypeNo(deviceinfo, "getCharacterCode");
        if ("v3".equals(deviceVersion))
        {
            return 42598;
        }
        else
        {
            return 42165;
        }
        
    }
    
    /**
     * getTimeAddrD
     * @return int
     */
    public static int getTimeAddrD()
    {
        // A literal, not a field, and independent of the device and login mode; getLicenseAddrH,
        // getLicenseAddrI, getLicenseAddrRR and getLicenseAddrSS below follow the same pattern.
        return 42730;
        
    }
    
    /**
     * getLicenseAddrH
     * @return int
     */
    
    public static int getLicenseAddrH()
    {
        return 44079;
    }
    
    /**
     * getLicenseAddrI
     * @return int
     */
    public static int getLicenseAddrI()
    {
        return 44080;
    }
    
    /**
     * getLicenseAddrRR
     * @return int
     */
    public static int getLicenseAddrRR()
    {
        return 44054;
    }
    
    /**
     * getLicenseAddrSS
     * @return int
     */
    public static int getLicenseAddrSS()
    {
        return 44053;
    }
    
    /**
     * Version of the given device, or of the connected equipment when the device has no type number.
     * @param deviceinfo device info
     * @param methodName caller name, used in the log
     * @return String
     */
    public static String getDeviceTypeNo(DeviceInfo deviceinfo, String methodName)
    {
        // Both the device and its type number must be non-null to use the mapping; otherwise the
        // fallback below is taken.
        if (deviceinfo != null && deviceinfo.getDeviceTypeNo() != null)
        {
            // The type number is mapped to the version string that the address getters compare
            // with "v1", "v2" and "v3".
            return InverterConfig.getProtocolVersion(deviceinfo.getDeviceTypeNo());
        }
        
        // methodName only labels these log lines; it does not affect the result.
        LogUtils.logInfo(methodName + ":>>>>>>>>>>>>>device.getDeviceTypeNo is null");
        // The label names isInverterDevice, but the value logged is isConnectFlag().
        LogUtils.logInfo("MyApplication.isInverterDevice():" + MyApplication.isConnectFlag());
        LogUtils.logInfo("MyApplication.getEquipVersion():" + MyApplication.getEquipVersion());
        
        // Callers call equals on their literals, so a null result here falls to their default
        // branch rather than throwing.
        return MyApplication.getEquipVersion();
    }
    
    /**
     * setCachedCount
     * @param cachedCount int
     */
    public static void setCachedCount(int cachedCount)
    {
        // No range check; any int replaces the 503 default.
        DeviceUtil.defaultDeviceCode = cachedCount;
    }
    
    /**
     * setCachedIndex
     * @param selectedIndex int
     */
    public static void setCachedIndex(int selectedIndex)
    {
        // Any int is stored; getProtocolType returns it unchanged, so values other than 0 and 1
        // pass through.
        DeviceUtil.selectedMode = selectedIndex;
    }
    
    /**
     * Port of the device's Modbus TCP service: the standard 502, unless the int preference
     * "serverPort" in PreferenceUtil's preferences ("inverterName") names another, e.g. the port of
     * a device stand-in.
     * @return int
     */
    public static int getServerPort()
    {
        // The cast and unboxing expect the stored preference to be an Integer; the default 502 is
        // boxed to match.
        return (Integer)PreferenceUtil.getValue(MyApplication.getInstance(), "serverPort", 502);
    }
    
    /**
     * Address of the WLAN device when the string preference "serverHost" in PreferenceUtil's
     * preferences ("inverterName") names one, e.g. a device stand-in on this machine; empty when
     * unset, and then the peer is computed from the phone's WLAN address.
     * @return String
     */
    public static String getServerHost()
    {
        return (String)PreferenceUtil.getValue(MyApplication.getInstance(), "serverHost", "");
    }
    
    /**
     * The TCP/RTU choice that UDP discovery and login store through setCachedIndex: 0 Modbus TCP,
     * 1 Modbus RTU.
     * @return int
     */
    public static int getProtocolType()
    {
        // Reads the same selectedMode field as getCachedIndex.
        return getCachedIndex();
    }
}
