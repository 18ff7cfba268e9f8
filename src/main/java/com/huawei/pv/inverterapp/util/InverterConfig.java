/*
 * Holds process-wide app state in static fields: strings, integer indices, two loading booleans, a
 * device list, a name map, a shared int array and the current Activity. Screens read and write
 * these through plain static getters and setters, and no call order is enforced, so each getter
 * returns its field's initial value until the matching setter runs. The only synchronized member
 * is setCurrentActivity. Fixed numbers (register and attribute numbers, error codes and a table of
 * timezone offsets) are returned by constant getters that keep no state. A few string helpers test
 * for blank or numeric text, check a code against a fixed error set and map a device type code to
 * a protocol label.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bean.DeviceInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Shared application state holder with fixed id lookups.
 */
public class InverterConfig {
    /**
     * Every String field starts as "", so its getter returns "" rather than null until its setter
     * runs. Setters store their argument exactly as given, null included, and after setX(null) the
     * getter returns null. Static fields are set up again when the class loads, so these values
     * last only as long as the process and go back to "" after a restart.
     */
    private static String userName = "";
    private static String password = "";
    private static String token = "";
    private static String deviceName = "";
    private static String serialNumber = "";
    private static String modelName = "";
    private static String firmwareVersion = "";
    private static String ipAddress = "";
    private static String portNumber = "";
    private static String gatewayAddress = "";
    private static String subnetMask = "";
    private static String dnsServer = "";
    private static String macAddress = "";
    private static String networkMode = "";
    /**
     * The four index fields start at -1, which lets a caller tell "never chosen" apart from a real
     * choice of index 0. Their setters store any int, so other negative values can also appear
     * here. The int fields get no checking anywhere in this class.
     */
    private static int languageIndex = -1;
    private static int baudRateIndex = -1;
    private static int parityIndex = -1;
    private static int optionIndex = -1;
    /**
     * timeoutCount starts at 0, the Java default for an int field. It changes only through
     * setTimeoutCount, and nothing in this class counts it up or resets it, so callers that want a
     * running count must read, add and write it back themselves.
     */
    private static int timeoutCount;
    private static String cachedValue88 = "";
    private static String cachedValue89 = "";
    private static String cachedValue90 = "";
    private static String cachedValue1 = "";
    /**
     * sharedValue is the one field behind setSharedValue and all six getSharedValue getters. A
     * single call to setSharedValue is therefore seen by every one of those getters at once.
     */
    private static String sharedValue = "";
    private static String cachedValue15 = "";
    /**
     * versionCode is public and has no accessor, so other code reads and assigns it directly. It
     * stays 0 until someone does.
     */
    public static int versionCode = 0;
    private static String cachedValue53 = "";
    private static String cachedValue54 = "";
    private static String cachedValue55 = "";
    private static String cachedValue56 = "";
    private static String cachedValue57 = "";
    private static String cachedValue58 = "";
    private static String cachedValue59 = "";
    private static String cachedValue60 = "";
    private static String cachedValue61 = "";
    private static String cachedValue62 = "";
    private static String cachedValue63 = "";
    private static String cachedValue64 = "";
    private static String cachedValue65 = "";
    private static String cachedValue66 = "";
    private static String cachedValue67 = "";
    private static String cachedValue68 = "";
    private static String cachedValue40 = "";
    private static String cachedValue69 = "";
    private static String cachedValue35 = "";
    private static String cachedValue37 = "";
    private static String cachedValue36 = "";
    private static String cachedValue70 = "";
    private static String cachedValue38 = "";
    private static String cachedValue71 = "";
    private static String cachedValue41 = "";
    private static String cachedValue42 = "";
    private static String cachedValue16 = "";
    private static String cachedValue17 = "";
    private static String cachedValue18 = "";
    private static String cachedValue19 = "";
    private static String cachedValue20 = "";
    private static String cachedValue21 = "";
    private static String cachedValue22 = "";
    private static String cachedValue23 = "";
    private static String cachedValue24 = "";
    private static String deviceType = "";
    private static String deviceModel = "";
    private static String cachedValue25 = "";
    private static String cachedValue26 = "";
    private static String cachedValue31 = "";
    private static String cachedValue28 = "";
    private static String cachedValue29 = "";
    private static String cachedValue30 = "";
    private static String cachedValue27 = "";
    private static String cachedValue33 = "";
    private static String cachedValue34 = "";
    private static String cachedValue32 = "";
    private static String cachedValue72 = "";
    private static String cachedValue49 = "";
    private static String cachedValue50 = "";
    private static String cachedValue51 = "";
    private static String cachedValue52 = "";
    /**
     * valueNames is public and stays null until the first putValueName call creates a HashMap.
     * Code that touches the field directly must allow for null, whereas getValueName already
     * treats a null map and an empty map the same way.
     */
    public static Map<Integer, String> valueNames;
    private static String cachedValue101 = "";
    private static String cachedValue102 = "";
    private static String cachedValue103 = "";
    private static String cachedValue94 = "";
    private static String cachedValue104 = "";
    private static String cachedValue43 = "";
    private static String powerNetName = "";
    private static String cachedValue4 = "";
    private static String cachedValue45 = "";
    private static String cachedValue46 = "";
    private static String cachedValue47 = "";
    private static String cachedValue48 = "";
    private static String cachedValue73 = "";
    /**
     * The static reference keeps the stored Activity reachable until setCurrentActivity replaces
     * it or passes null. setLoading reads it, but only to build its log text.
     */
    private static Activity currentActivity;
    /**
     * loadingFlag and loadingState are two separate booleans. isLoadingFlag and setLoadingFlag
     * work on the first; isLoading and setLoading work on the second. Setting one leaves the other
     * unchanged, and both start false.
     */
    private static boolean loadingFlag;
    private static boolean loadingState;
    private static String cachedValue74 = "";
    private static String cachedValue75 = "";
    private static String cachedValue77 = "";
    private static String cachedValue78 = "";
    private static String cachedValue76 = "";
    /**
     * deviceList stays null until getDeviceList or setDeviceList first creates an ArrayList. After
     * that it is never null again through these methods.
     */
    private static List<DeviceInfo> deviceList;
    private static String cachedValue91 = "";
    private static String cachedValue92 = "";
    private static String cachedValue93 = "";
    private static String cachedValue95 = "";
    private static String cachedValue96 = "";
    private static String cachedValue97 = "";
    private static String cachedValue98 = "";
    private static String cachedValue99 = "";
    private static String cachedValue100 = "";
    private static String cachedValue6 = "";
    private static String cachedValue39 = "";
    private static String cachedValue14 = "";
    private static String cachedValue13 = "";
    private static String cachedValue9 = "";
    private static String cachedValue8 = "";
    private static String cachedValue105 = "";
    private static String cachedValue5 = "";
    private static String cachedValue7 = "";
    private static String cachedValue10 = "";
    private static String cachedValue11 = "";
    private static String environmentMonitorId = "";
    private static String cachedValue80 = "";
    private static String cachedValue81 = "";
    private static String cachedValue82 = "";
    private static String cachedValue83 = "";
    private static String cachedValue84 = "";
    private static String cachedValue85 = "";
    private static String cachedValue86 = "";
    private static String cachedValue87 = "";
    private static String cachedValue12 = "";
    private static String cachedValue3 = "";
    private static String cachedValue2 = "";
    /**
     * Attribute numbers (attrNo in tbl_AttrDefine of the SunApp.db asset) of the inverter enum
     * settings that the settings list singles out. It stores the option text that it shows for such
     * a row in the matching name field, and the enum screen marks the option whose text equals it.
     */
    private static final int LANGUAGE_REGISTER = 12801;
    private static final int DI1_SWITCH_REGISTER = 12802;
    private static final int DI2_SWITCH_REGISTER = 12803;
    private static final int DI_OPERATION_REGISTER = 12804;
    private static final int DRY_CONTACT_REGISTER = 12805;
    private static final int COMM_MODE_REGISTER = 12806;
    private static final int LEAKAGE_PROTECTION_REGISTER = 12807;
    private static final int ISOLATION_REGISTER = 12080;
    private static final int MPPT_SCAN_REGISTER = 12808;
    private static final int RCD_ENHANCE_REGISTER = 12809;
    private static final int NIGHT_REACTIVE_REGISTER = 12810;
    private static final int PQ_MODE_REGISTER = 12811;
    private static final int PV_MODULE_TYPE_REGISTER = 12812;
    private static final int PV_COMPENSATION_REGISTER = 12813;
    private static final int STRING_CONNECTION_REGISTER = 12814;
    private static final int COMM_SHUTDOWN_REGISTER = 12815;
    private static final int DC_RECTIFICATION_REGISTER = 12816;
    private static final int SOFT_START_REGISTER = 12817;
    private static final int HIBERNATE_REGISTER = 12818;
    private static final int MBUS_REGISTER = 12819;
    private static final int AFCI_REGISTER = 12820;
    private static final int ARC_ADAPTIVE_REGISTER = 12821;
    private static final int ANTI_ISLANDING_REGISTER = 12822;
    private static final int LVRT_REGISTER = 12823;
    private static final int HVRT_REGISTER = 12824;
    private static final int TRACKER_CONTROLLER_REGISTER = 12825;
    /**
     * Option texts of the attributes above, "" until the settings list shows the row.
     */
    private static String languageName = "";
    private static String di1SwitchName = "";
    private static String di2SwitchName = "";
    private static String diOperationName = "";
    private static String dryContactName = "";
    private static String commModeName = "";
    private static String leakageProtectionName = "";
    private static String isolationName = "";
    private static String mpptScanName = "";
    private static String rcdEnhanceName = "";
    private static String nightReactiveName = "";
    private static String pqModeName = "";
    private static String pvModuleTypeName = "";
    private static String pvCompensationName = "";
    private static String stringConnectionName = "";
    private static String commShutdownName = "";
    private static String dcRectificationName = "";
    private static String softStartName = "";
    private static String hibernateName = "";
    private static String mbusName = "";
    private static String afciName = "";
    private static String arcAdaptiveName = "";
    private static String antiIslandingName = "";
    private static String lvrtName = "";
    private static String hvrtName = "";
    private static String trackerControllerName = "";
    /**
     * Attribute numbers that only the enum screen (EnumActivity) or the item visibility filter
     * compare with.
     */
    private static final int RS485_PORT_USE_ATTR_ID = 6055;
    private static final int STRONG_ADAPTABILITY_ATTR_ID = 12826;
    private static final int FIRST_NO_ZERO_ATTR_ID = 12827;
    private static final int SECOND_NO_ZERO_ATTR_ID = 12828;
    private static final int BACKUP_SWITCH_ADDRESS = 12829;
    private static final int BATTERY_POWER_SWITCH_ADDRESS = 12830;
    private static final int ANTI_BACKFLOW_ADDRESS = 12831;

    // Offsets in seconds, looked up by list index
    private static final int[] timezoneOffsets = {0, 0, 0, 0, 3600, 3600, 3600, 3600, 7200, 7200,
        7200, 7200, 7200, 7200, 7200, 7200, 10800, 10800, 10800, 10800, 10800, 12600, 14400, 14400, 14400,
        16200, 18000, 18000, 19800, 20700, 21600, 21600, 23400, 25200, 28800, 28800, 28800, 28800, 28800,
        32400, 32400, 32400, 34200, 34200, 36000, 36000, 36000, 36000, 39600, 43200, 43200, 43200, 46800,
        -43200, -36000, -32400, -28800, -28800, -25200, -25200, -25200, -21600, -21600, -18000, -18000,
        -16200, -14400, -14400, -14400, -12600, -10800, -10800, -10800};

    /**
     * Ten int slots, all starting at 0. There is no setter, and getIntValues hands out this same
     * array, so callers change the shared values by writing into its slots. The length stays 10
     * because the field is never reassigned.
     */
    private static int[] intValues = new int[10];

    /**
     * Indexes straight into the offset table with no bounds check. The table has 73 entries, so
     * valid indices are 0 to 72, and -1 or 73 throws ArrayIndexOutOfBoundsException. Entries 0 to
     * 52 are zero or positive and never decrease, running from 0 up to 46800. Entries 53 to 72 are
     * negative, running from -43200 up to -10800. For example, index 8 gives 7200 (two hours),
     * index 28 gives 19800 (five and a half hours) and index 53 gives -43200.
     */
    public static int getTimezoneOffset(int index) {
        return timezoneOffsets[index];
    }

    /**
     * Creates the map on first use, then stores the entry. A later put with the same key replaces
     * the earlier name, and because HashMap allows null values, a null name is stored as is.
     */
    public static void putValueName(int key, String value) {
        if (valueNames == null) {
            valueNames = new HashMap<>();
        }
        valueNames.put(key, value);
    }

    /**
     * Returns "" only while the map is null or empty. Once any entry exists, a key that was never
     * put returns null from HashMap.get. For example, before any put, getValueName(2) is ""; after
     * putValueName(1, "a"), getValueName(2) is null and getValueName(1) is "a". Callers should
     * handle both results.
     */
    public static String getValueName(int key) {
        if (valueNames != null && valueNames.size() != 0) {
            return valueNames.get(key);
        }
        return "";
    }

    /**
     * deviceType is read and written only through these two accessors. deviceModel, by contrast,
     * has a getter but no setter in this class, so getDeviceModel keeps returning "".
     */
    public static String getDeviceType() {
        return deviceType;
    }

    public static void setDeviceType(String deviceType) {
        InverterConfig.deviceType = deviceType;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    /**
     * getSharedValue1 to getSharedValue6 have identical bodies and all read sharedValue, so any of
     * them gives the same result. Changing the body of one of them would make it differ from the
     * other five for its callers.
     */
    public static String getSharedValue1() {
        return sharedValue;
    }

    public static String getSharedValue2() {
        return sharedValue;
    }

    public static String getSharedValue3() {
        return sharedValue;
    }

    public static String getSharedValue4() {
        return sharedValue;
    }

    public static String getSharedValue5() {
        return sharedValue;
    }

    public static String getSharedValue6() {
        return sharedValue;
    }

    public static void setSharedValue(String sharedValue) {
        InverterConfig.sharedValue = sharedValue;
    }

    /**
     * Network settings such as the IP address, port, mask, gateway, DNS server and MAC address are
     * kept as plain strings. Nothing here parses or validates them, so a value like "abc" is
     * stored and returned unchanged.
     */
    public static String getIpAddress() {
        return ipAddress;
    }

    public static void setIpAddress(String ipAddress) {
        InverterConfig.ipAddress = ipAddress;
    }

    public static String getPortNumber() {
        return portNumber;
    }

    public static void setPortNumber(String portNumber) {
        InverterConfig.portNumber = portNumber;
    }

    public static String getCachedValue1() {
        return cachedValue1;
    }

    public static void setCachedValue1(String cachedValue1) {
        InverterConfig.cachedValue1 = cachedValue1;
    }

    public static String getMacAddress() {
        return macAddress;
    }

    public static void setMacAddress(String macAddress) {
        InverterConfig.macAddress = macAddress;
    }

    public static String getNetworkMode() {
        return networkMode;
    }

    public static void setNetworkMode(String networkMode) {
        InverterConfig.networkMode = networkMode;
    }

    public static String getSubnetMask() {
        return subnetMask;
    }

    public static void setSubnetMask(String subnetMask) {
        InverterConfig.subnetMask = subnetMask;
    }

    public static String getDnsServer() {
        return dnsServer;
    }

    public static void setDnsServer(String dnsServer) {
        InverterConfig.dnsServer = dnsServer;
    }

    public static String getGatewayAddress() {
        return gatewayAddress;
    }

    public static void setGatewayAddress(String gatewayAddress) {
        InverterConfig.gatewayAddress = gatewayAddress;
    }

    public static String getFirmwareVersion() {
        return firmwareVersion;
    }

    public static void setFirmwareVersion(String firmwareVersion) {
        InverterConfig.firmwareVersion = firmwareVersion;
    }

    public static String getModelName() {
        return modelName;
    }

    public static void setModelName(String modelName) {
        InverterConfig.modelName = modelName;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static void setDeviceName(String deviceName) {
        InverterConfig.deviceName = deviceName;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        InverterConfig.userName = userName;
    }

    public static String getCachedValue2() {
        return cachedValue2;
    }

    public static void setCachedValue2(String cachedValue2) {
        InverterConfig.cachedValue2 = cachedValue2;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static void setSerialNumber(String serialNumber) {
        InverterConfig.serialNumber = serialNumber;
    }

    public static String getCachedValue3() {
        return cachedValue3;
    }

    public static void setCachedValue3(String cachedValue3) {
        InverterConfig.cachedValue3 = cachedValue3;
    }

    /**
     * The password and token are held only in these static fields and are returned exactly as they
     * were set. Nothing here clears them apart from their own setters.
     */
    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        InverterConfig.password = password;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        InverterConfig.token = token;
    }

    public static String getCachedValue4() {
        return cachedValue4;
    }

    public static void setCachedValue4(String cachedValue4) {
        InverterConfig.cachedValue4 = cachedValue4;
    }

    public static String getCachedValue5() {
        return cachedValue5;
    }

    public static void setCachedValue5(String cachedValue5) {
        InverterConfig.cachedValue5 = cachedValue5;
    }

    public static void setCachedValue6(String cachedValue6) {
        InverterConfig.cachedValue6 = cachedValue6;
    }

    public static String getCachedValue6() {
        return cachedValue6;
    }

    public static String getCachedValue7() {
        return cachedValue7;
    }

    public static void setCachedValue7(String cachedValue7) {
        InverterConfig.cachedValue7 = cachedValue7;
    }

    public static String getCachedValue8() {
        return cachedValue8;
    }

    public static void setCachedValue8(String cachedValue8) {
        InverterConfig.cachedValue8 = cachedValue8;
    }

    public static String getCachedValue9() {
        return cachedValue9;
    }

    public static void setCachedValue9(String cachedValue9) {
        InverterConfig.cachedValue9 = cachedValue9;
    }

    public static void setCachedValue10(String cachedValue10) {
        InverterConfig.cachedValue10 = cachedValue10;
    }

    public static String getCachedValue10() {
        return cachedValue10;
    }

    public static void setCachedValue11(String cachedValue11) {
        InverterConfig.cachedValue11 = cachedValue11;
    }

    public static String getCachedValue11() {
        return cachedValue11;
    }

    public static void setCachedValue12(String cachedValue12) {
        InverterConfig.cachedValue12 = cachedValue12;
    }

    public static String getCachedValue12() {
        return cachedValue12;
    }

    public static String getCachedValue13() {
        return cachedValue13;
    }

    public static void setCachedValue13(String cachedValue13) {
        InverterConfig.cachedValue13 = cachedValue13;
    }

    public static String getCachedValue14() {
        return cachedValue14;
    }

    public static void setCachedValue14(String cachedValue14) {
        InverterConfig.cachedValue14 = cachedValue14;
    }

    public static String getCachedValue15() {
        return cachedValue15;
    }

    public static void setCachedValue15(String cachedValue15) {
        InverterConfig.cachedValue15 = cachedValue15;
    }

    public static String getCachedValue16() {
        return cachedValue16;
    }

    public static void setCachedValue16(String cachedValue16) {
        InverterConfig.cachedValue16 = cachedValue16;
    }

    public static String getCachedValue17() {
        return cachedValue17;
    }

    public static void setCachedValue17(String cachedValue17) {
        InverterConfig.cachedValue17 = cachedValue17;
    }

    public static String getCachedValue18() {
        return cachedValue18;
    }

    public static void setCachedValue18(String cachedValue18) {
        InverterConfig.cachedValue18 = cachedValue18;
    }

    public static String getCachedValue19() {
        return cachedValue19;
    }

    public static void setCachedValue19(String cachedValue19) {
        InverterConfig.cachedValue19 = cachedValue19;
    }

    public static String getCachedValue20() {
        return cachedValue20;
    }

    public static void setCachedValue20(String cachedValue20) {
        InverterConfig.cachedValue20 = cachedValue20;
    }

    public static String getCachedValue21() {
        return cachedValue21;
    }

    public static void setCachedValue21(String cachedValue21) {
        InverterConfig.cachedValue21 = cachedValue21;
    }

    public static String getCachedValue22() {
        return cachedValue22;
    }

    public static void setCachedValue22(String cachedValue22) {
        InverterConfig.cachedValue22 = cachedValue22;
    }

    public static String getCachedValue23() {
        return cachedValue23;
    }

    public static void setCachedValue23(String cachedValue23) {
        InverterConfig.cachedValue23 = cachedValue23;
    }

    public static String getCachedValue24() {
        return cachedValue24;
    }

    public static void setCachedValue24(String cachedValue24) {
        InverterConfig.cachedValue24 = cachedValue24;
    }

    public static String getCachedValue25() {
        return cachedValue25;
    }

    public static void setCachedValue25(String cachedValue25) {
        InverterConfig.cachedValue25 = cachedValue25;
    }

    public static String getCachedValue26() {
        return cachedValue26;
    }

    public static void setCachedValue26(String cachedValue26) {
        InverterConfig.cachedValue26 = cachedValue26;
    }

    public static void setCachedValue27(String cachedValue27) {
        InverterConfig.cachedValue27 = cachedValue27;
    }

    public static String getCachedValue27() {
        return cachedValue27;
    }

    public static String getCachedValue28() {
        return cachedValue28;
    }

    public static void setCachedValue28(String cachedValue28) {
        InverterConfig.cachedValue28 = cachedValue28;
    }

    public static String getCachedValue29() {
        return cachedValue29;
    }

    public static void setCachedValue29(String cachedValue29) {
        InverterConfig.cachedValue29 = cachedValue29;
    }

    public static String getCachedValue30() {
        return cachedValue30;
    }

    public static void setCachedValue30(String cachedValue30) {
        InverterConfig.cachedValue30 = cachedValue30;
    }

    public static String getCachedValue31() {
        return cachedValue31;
    }

    public static void setCachedValue31(String cachedValue31) {
        InverterConfig.cachedValue31 = cachedValue31;
    }

    public static String getCachedValue32() {
        return cachedValue32;
    }

    public static void setCachedValue32(String cachedValue32) {
        InverterConfig.cachedValue32 = cachedValue32;
    }

    public static void setCachedValue33(String cachedValue33) {
        InverterConfig.cachedValue33 = cachedValue33;
    }

    public static void setCachedValue34(String cachedValue34) {
        InverterConfig.cachedValue34 = cachedValue34;
    }

    public static String getCachedValue33() {
        return cachedValue33;
    }

    public static String getCachedValue34() {
        return cachedValue34;
    }

    public static String getCachedValue35() {
        return cachedValue35;
    }

    public static void setCachedValue35(String cachedValue35) {
        InverterConfig.cachedValue35 = cachedValue35;
    }

    public static String getCachedValue36() {
        return cachedValue36;
    }

    public static void setCachedValue36(String cachedValue36) {
        InverterConfig.cachedValue36 = cachedValue36;
    }

    public static String getCachedValue37() {
        return cachedValue37;
    }

    public static void setCachedValue37(String cachedValue37) {
        InverterConfig.cachedValue37 = cachedValue37;
    }

    public static String getCachedValue38() {
        return cachedValue38;
    }

    public static void setCachedValue38(String cachedValue38) {
        InverterConfig.cachedValue38 = cachedValue38;
    }

    public static String getCachedValue39() {
        return cachedValue39;
    }

    public static void setCachedValue39(String cachedValue39) {
        InverterConfig.cachedValue39 = cachedValue39;
    }

    public static String getCachedValue40() {
        return cachedValue40;
    }

    public static void setCachedValue40(String cachedValue40) {
        InverterConfig.cachedValue40 = cachedValue40;
    }

    public static String getCachedValue41() {
        return cachedValue41;
    }

    public static void setCachedValue41(String cachedValue41) {
        InverterConfig.cachedValue41 = cachedValue41;
    }

    public static String getCachedValue42() {
        return cachedValue42;
    }

    public static void setCachedValue42(String cachedValue42) {
        InverterConfig.cachedValue42 = cachedValue42;
    }

    public static String getCachedValue43() {
        return cachedValue43;
    }

    public static void setCachedValue43(String cachedValue43) {
        InverterConfig.cachedValue43 = cachedValue43;
    }

    public static String getPowerNetName() {
        return powerNetName;
    }

    public static void setPowerNetName(String powerNetName) {
        InverterConfig.powerNetName = powerNetName;
    }

    public static String getCachedValue45() {
        return cachedValue45;
    }

    public static void setCachedValue45(String cachedValue45) {
        InverterConfig.cachedValue45 = cachedValue45;
    }

    public static String getCachedValue46() {
        return cachedValue46;
    }

    public static void setCachedValue46(String cachedValue46) {
        InverterConfig.cachedValue46 = cachedValue46;
    }

    public static String getCachedValue47() {
        return cachedValue47;
    }

    public static void setCachedValue47(String cachedValue47) {
        InverterConfig.cachedValue47 = cachedValue47;
    }

    public static String getCachedValue48() {
        return cachedValue48;
    }

    public static void setCachedValue48(String cachedValue48) {
        InverterConfig.cachedValue48 = cachedValue48;
    }

    public static String getCachedValue49() {
        return cachedValue49;
    }

    public static void setCachedValue49(String cachedValue49) {
        InverterConfig.cachedValue49 = cachedValue49;
    }

    public static String getCachedValue50() {
        return cachedValue50;
    }

    public static void setCachedValue50(String cachedValue50) {
        InverterConfig.cachedValue50 = cachedValue50;
    }

    public static String getCachedValue51() {
        return cachedValue51;
    }

    public static void setCachedValue51(String cachedValue51) {
        InverterConfig.cachedValue51 = cachedValue51;
    }

    public static String getCachedValue52() {
        return cachedValue52;
    }

    public static void setCachedValue52(String cachedValue52) {
        InverterConfig.cachedValue52 = cachedValue52;
    }

    public static String getCachedValue53() {
        return cachedValue53;
    }

    public static void setCachedValue53(String cachedValue53) {
        InverterConfig.cachedValue53 = cachedValue53;
    }

    public static String getCachedValue54() {
        return cachedValue54;
    }

    public static void setCachedValue54(String cachedValue54) {
        InverterConfig.cachedValue54 = cachedValue54;
    }

    public static String getCachedValue55() {
        return cachedValue55;
    }

    public static void setCachedValue55(String cachedValue55) {
        InverterConfig.cachedValue55 = cachedValue55;
    }

    public static String getCachedValue56() {
        return cachedValue56;
    }

    public static void setCachedValue56(String cachedValue56) {
        InverterConfig.cachedValue56 = cachedValue56;
    }

    public static String getCachedValue57() {
        return cachedValue57;
    }

    public static void setCachedValue57(String cachedValue57) {
        InverterConfig.cachedValue57 = cachedValue57;
    }

    public static String getCachedValue58() {
        return cachedValue58;
    }

    public static void setCachedValue58(String cachedValue58) {
        InverterConfig.cachedValue58 = cachedValue58;
    }

    public static String getCachedValue59() {
        return cachedValue59;
    }

    public static void setCachedValue59(String cachedValue59) {
        InverterConfig.cachedValue59 = cachedValue59;
    }

    public static String getCachedValue60() {
        return cachedValue60;
    }

    public static void setCachedValue60(String cachedValue60) {
        InverterConfig.cachedValue60 = cachedValue60;
    }

    public static String getCachedValue61() {
        return cachedValue61;
    }

    public static void setCachedValue61(String cachedValue61) {
        InverterConfig.cachedValue61 = cachedValue61;
    }

    public static String getCachedValue62() {
        return cachedValue62;
    }

    public static void setCachedValue62(String cachedValue62) {
        InverterConfig.cachedValue62 = cachedValue62;
    }

    public static String getCachedValue63() {
        return cachedValue63;
    }

    public static void setCachedValue63(String cachedValue63) {
        InverterConfig.cachedValue63 = cachedValue63;
    }

    public static String getCachedValue64() {
        return cachedValue64;
    }

    public static void setCachedValue64(String cachedValue64) {
        InverterConfig.cachedValue64 = cachedValue64;
    }

    public static String getCachedValue65() {
        return cachedValue65;
    }

    public static void setCachedValue65(String cachedValue65) {
        InverterConfig.cachedValue65 = cachedValue65;
    }

    public static String getCachedValue66() {
        return cachedValue66;
    }

    public static void setCachedValue66(String cachedValue66) {
        InverterConfig.cachedValue66 = cachedValue66;
    }

    public static String getCachedValue67() {
        return cachedValue67;
    }

    public static void setCachedValue67(String cachedValue67) {
        InverterConfig.cachedValue67 = cachedValue67;
    }

    public static String getCachedValue68() {
        return cachedValue68;
    }

    public static void setCachedValue68(String cachedValue68) {
        InverterConfig.cachedValue68 = cachedValue68;
    }

    public static String getCachedValue69() {
        return cachedValue69;
    }

    public static void setCachedValue69(String cachedValue69) {
        InverterConfig.cachedValue69 = cachedValue69;
    }

    public static String getCachedValue70() {
        return cachedValue70;
    }

    public static void setCachedValue70(String cachedValue70) {
        InverterConfig.cachedValue70 = cachedValue70;
    }

    public static String getCachedValue71() {
        return cachedValue71;
    }

    public static void setCachedValue71(String cachedValue71) {
        InverterConfig.cachedValue71 = cachedValue71;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static String getCachedValue72() {
        return cachedValue72;
    }

    public static void setCachedValue72(String cachedValue72) {
        InverterConfig.cachedValue72 = cachedValue72;
    }

    /**
     * Because the method is static synchronized, concurrent callers of this setter take turns on
     * the InverterConfig.class monitor. No other method in this class takes that lock, and
     * getCurrentActivity reads the field without it.
     */
    public static synchronized void setCurrentActivity(Activity currentActivity) {
        InverterConfig.currentActivity = currentActivity;
    }

    public static boolean isLoadingFlag() {
        return loadingFlag;
    }

    public static void setLoadingFlag(boolean loadingFlag) {
        InverterConfig.loadingFlag = loadingFlag;
    }

    public static boolean isLoading() {
        return loadingState;
    }

    /**
     * The flag argument appears only in the log line and is not stored. String concatenation turns
     * a null Activity into "null" and puts the boolean straight after it, so setLoading(true, 3)
     * with no current Activity logs "setLoading:nulltrue ,flag= 3" and then sets loadingState to
     * true.
     */
    public static void setLoading(boolean loading, int flag) {
        LogUtils.logInfo("setLoading:" + getCurrentActivity() + loading + " ,flag= " + flag);
        loadingState = loading;
    }

    public static String getCachedValue73() {
        return cachedValue73;
    }

    public static void setCachedValue73(String cachedValue73) {
        InverterConfig.cachedValue73 = cachedValue73;
    }

    public static String getCachedValue74() {
        return cachedValue74;
    }

    public static void setCachedValue74(String cachedValue74) {
        InverterConfig.cachedValue74 = cachedValue74;
    }

    public static String getCachedValue75() {
        return cachedValue75;
    }

    public static void setCachedValue75(String cachedValue75) {
        InverterConfig.cachedValue75 = cachedValue75;
    }

    public static String getCachedValue76() {
        return cachedValue76;
    }

    public static void setCachedValue76(String cachedValue76) {
        InverterConfig.cachedValue76 = cachedValue76;
    }

    public static String getCachedValue77() {
        return cachedValue77;
    }

    public static void setCachedValue77(String cachedValue77) {
        InverterConfig.cachedValue77 = cachedValue77;
    }

    public static String getCachedValue78() {
        return cachedValue78;
    }

    public static void setCachedValue78(String cachedValue78) {
        InverterConfig.cachedValue78 = cachedValue78;
    }

    /**
     * Creates an empty list on the first call, then returns the stored list itself rather than a
     * copy. A caller that adds to or removes from the result changes what every later caller sees.
     */
    public static List<DeviceInfo> getDeviceList() {
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        return deviceList;
    }

    /**
     * Copies the entries into a new ArrayList, so later changes to the caller's list do not reach
     * the stored one. The old list is replaced before addAll runs, and ArrayList.addAll(null)
     * throws NullPointerException, so passing null leaves the stored list empty and throws.
     */
    public static void setDeviceList(List<DeviceInfo> list) {
        deviceList = new ArrayList<>();
        deviceList.addAll(list);
    }

    public static String getEnvironmentMonitorId() {
        return environmentMonitorId;
    }

    public static void setEnvironmentMonitorId(String environmentMonitorId) {
        InverterConfig.environmentMonitorId = environmentMonitorId;
    }

    public static String getCachedValue80() {
        return cachedValue80;
    }

    public static void setCachedValue80(String cachedValue80) {
        InverterConfig.cachedValue80 = cachedValue80;
    }

    public static String getCachedValue81() {
        return cachedValue81;
    }

    public static void setCachedValue81(String cachedValue81) {
        InverterConfig.cachedValue81 = cachedValue81;
    }

    public static String getCachedValue82() {
        return cachedValue82;
    }

    public static void setCachedValue82(String cachedValue82) {
        InverterConfig.cachedValue82 = cachedValue82;
    }

    public static String getCachedValue83() {
        return cachedValue83;
    }

    public static void setCachedValue83(String cachedValue83) {
        InverterConfig.cachedValue83 = cachedValue83;
    }

    public static String getCachedValue84() {
        return cachedValue84;
    }

    public static void setCachedValue84(String cachedValue84) {
        InverterConfig.cachedValue84 = cachedValue84;
    }

    public static String getCachedValue85() {
        return cachedValue85;
    }

    public static void setCachedValue85(String cachedValue85) {
        InverterConfig.cachedValue85 = cachedValue85;
    }

    public static String getCachedValue86() {
        return cachedValue86;
    }

    public static void setCachedValue86(String cachedValue86) {
        InverterConfig.cachedValue86 = cachedValue86;
    }

    /**
     * The language, baud rate, parity and option index getters return -1 until their setters run.
     * Callers that use the value as a list position need to check for -1 first.
     */
    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static void setLanguageIndex(int languageIndex) {
        InverterConfig.languageIndex = languageIndex;
    }

    public static int getBaudRateIndex() {
        return baudRateIndex;
    }

    public static void setBaudRateIndex(int baudRateIndex) {
        InverterConfig.baudRateIndex = baudRateIndex;
    }

    public static int getParityIndex() {
        return parityIndex;
    }

    public static void setParityIndex(int parityIndex) {
        InverterConfig.parityIndex = parityIndex;
    }

    public static int getOptionIndex() {
        return optionIndex;
    }

    public static void setOptionIndex(int optionIndex) {
        InverterConfig.optionIndex = optionIndex;
    }

    /**
     * Returns the live array, not a copy, so writing getIntValues()[0] = 5 changes what every
     * caller reads from slot 0.
     */
    public static int[] getIntValues() {
        return intValues;
    }

    public static int getTimeoutCount() {
        return timeoutCount;
    }

    public static void setTimeoutCount(int timeoutCount) {
        InverterConfig.timeoutCount = timeoutCount;
    }

    public static String getCachedValue87() {
        return cachedValue87;
    }

    public static void setCachedValue87(String cachedValue87) {
        InverterConfig.cachedValue87 = cachedValue87;
    }

    /**
     * The one-line accessors here behave like the longer ones above: plain read and write of a
     * static String that starts as "".
     */
    public static String getCachedValue88() { return cachedValue88; }

    public static void setCachedValue88(String cachedValue88) { InverterConfig.cachedValue88 = cachedValue88; }

    public static String getCachedValue89() { return cachedValue89; }

    public static void setCachedValue89(String cachedValue89) { InverterConfig.cachedValue89 = cachedValue89; }

    public static String getCachedValue90() { return cachedValue90; }

    public static void setCachedValue90(String cachedValue90) { InverterConfig.cachedValue90 = cachedValue90; }

    /**
     * TextUtils.isEmpty is true for null and for a zero-length string, which also protects the
     * trim call from a null value. String.trim removes only characters up to U+0020, so "  " and
     * "\t\n" count as blank, but a string made only of U+00A0 (no-break space) does not.
     */
    public static boolean isBlank(String value) {
        return TextUtils.isEmpty(value) || value.trim().length() == 0;
    }

    /**
     * Blank input, including null, becomes "", and anything else comes back trimmed. For example,
     * null gives "", "   " gives "" and " 12 " gives "12". The result is never null.
     */
    public static String trimToEmpty(String value) {
        if (isBlank(value)) {
            return "";
        }
        return value.trim();
    }

    /**
     * Maps a type code string to a protocol label by exact string equality, with no trimming and
     * no parsing. This means " 32771" and "032771" match nothing and return "", unlike the parsing
     * used in isValidErrorCode.
     */
    public static String getProtocolVersion(String typeCode) {
        // Seven codes count as v3. String.valueOf(4116) and String.valueOf(4115) build "4116" and
        // "4115", so they compare the same as string literals would.
        boolean isV3 = "33856".equals(typeCode) || "34816".equals(typeCode) || "32783".equals(typeCode)
            || "32784".equals(typeCode) || "32786".equals(typeCode)
            || String.valueOf(4116).equals(typeCode) || String.valueOf(4115).equals(typeCode);
        // Seven codes count as v2. Neither list shares a code with the other, or with the v1 and
        // PLC codes checked below.
        boolean isV2 = "32772".equals(typeCode) || "32779".equals(typeCode) || "32774".equals(typeCode)
            || "32778".equals(typeCode) || "32781".equals(typeCode) || "32788".equals(typeCode)
            || "32776".equals(typeCode);
        // Checks run in the order v1, v2, v3, PLC, and the first match wins. Since the code sets
        // do not overlap, the order only matters if a code is later added to more than one set.
        if ("32771".equals(typeCode)) {
            return "v1";
        }
        if (isV2) {
            return "v2";
        }
        if (isV3) {
            return "v3";
        }
        if ("33036".equals(typeCode)) {
            return "PLC";
        }
        // Any code not in the sets above, including null, falls through to "". Because the equals
        // calls are made on the literals, a null typeCode never throws.
        return "";
    }

    public static String getCachedValue91() { return cachedValue91; }

    public static void setCachedValue91(String cachedValue91) { InverterConfig.cachedValue91 = cachedValue91; }

    public static String getCachedValue92() { return cachedValue92; }

    public static void setCachedValue92(String cachedValue92) { InverterConfig.cachedValue92 = cachedValue92; }


    public static String getCachedValue93() {
        return cachedValue93;
    }

    public static void setCachedValue93(String cachedValue93) {
        InverterConfig.cachedValue93 = cachedValue93;
    }


    /**
     * Returns true only when the text parses as a Java int equal to one of nine codes: 9000, 9002,
     * 9003, 9004, 9005, 9006, 9023, 9026 and 9029. These are the same nine values the getErrorCode
     * getters return.
     */
    public static boolean isValidErrorCode(String errorCode) {
        boolean retErrorCodeFlag = false;
        try {
            // The || chain stops at the first match, and each elementCompare call parses the
            // string again. For example, "9003" is parsed three times and returns true, while
            // "9001" is parsed all nine times and returns false because retErrorCodeFlag is never
            // set.
            if (elementCompare(errorCode, 9000) || elementCompare(errorCode, 9002)
                || elementCompare(errorCode, 9003) || elementCompare(errorCode, 9004)
                || elementCompare(errorCode, 9005) || elementCompare(errorCode, 9006)
                || elementCompare(errorCode, 9023) || elementCompare(errorCode, 9026)
                || elementCompare(errorCode, 9029)
            ) {
                retErrorCodeFlag = true;
            }
        } catch (NumberFormatException e) {
            // Text that does not parse fails on the very first comparison, since the parse happens
            // before any compare, so control reaches here at once. Examples are null, "", " 9000"
            // and "abc", all of which give false.
            return false;
        }
        return retErrorCodeFlag;
    }

    /**
     * Integer.parseInt runs on every comparison and nothing here catches it. Null, "", "9000.0" or
     * a value outside int range throws NumberFormatException, which isValidErrorCode turns into
     * false. A leading plus or leading zeros parse normally, so "+9000" and "09000" both match 9000.
     */
    private static boolean elementCompare(String value, int compareNum) {
        return compareNum == Integer.parseInt(value);
    }

    /**
     * Decides using the canonical string from BigDecimal.toString rather than the input text. This
     * means input that BigDecimal accepts can still be rejected if its canonical form uses
     * exponent notation.
     */
    public static boolean isNumeric(String value) {
        // The pattern is compiled again on every call. It allows an optional minus sign, at least
        // one digit, an optional point and more digits. It has no plus sign and no exponent, so
        // any canonical form containing "E" fails it.
        Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
        String plain;
        try {
            // new BigDecimal(null) throws NullPointerException and text with spaces throws
            // NumberFormatException; the catch of Exception turns both into false. A leading plus,
            // a trailing point and a leading point are all accepted by BigDecimal, so "+5" becomes
            // "5", "12." becomes "12" and ".5" becomes "0.5".
            plain = new BigDecimal(value).toString();
        } catch (Exception e) {
            return false;
        }
        // Examples traced through BigDecimal.toString: "1e3" becomes "1E+3" and fails; "1e-3"
        // becomes "0.001" and passes; "0.000001" stays "0.000001" and passes; "0.0000001" becomes
        // "1E-7" and fails, because its adjusted exponent is below -6.
        if (!pattern.matcher(plain).matches()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the caller's original text, not the canonical BigDecimal form, whenever isNumeric
     * accepts it. For example, "+5" comes back as "+5", while "abc" and null return the default.
     * The default itself is returned unchecked and may be null or non-numeric.
     */
    public static String numericOrDefault(String value, String defaultValue) {
        if (isNumeric(value)) {
            return value;
        }
        return defaultValue;
    }

    /**
     * The cachedValue accessors from here on follow the same pattern as the rest: they store and
     * return a static String that starts as "". The blank lines inside some bodies have no effect.
     */
    public static void setCachedValue94(String cachedValue94) {

        InverterConfig.cachedValue94 = cachedValue94;
    }

    public static String getCachedValue94() {
        return cachedValue94;

    }

    public static String getCachedValue95() {
        return cachedValue95;
    }

    public static void setCachedValue95(String cachedValue95) {
        InverterConfig.cachedValue95 = cachedValue95;

    }

    public static String getCachedValue96() {
        return cachedValue96;
    }

    public static void setCachedValue96(String cachedValue96) {
        InverterConfig.cachedValue96 = cachedValue96;

    }

    public static String getCachedValue97() {
        return cachedValue97;
    }

    public static void setCachedValue97(String cachedValue97) {
        InverterConfig.cachedValue97 = cachedValue97;

    }

    public static String getCachedValue98() {
        return cachedValue98;
    }

    public static void setCachedValue98(String cachedValue98) {
        InverterConfig.cachedValue98 = cachedValue98;

    }

    public static String getCachedValue99() {
        return cachedValue99;
    }

    public static void setCachedValue99(String cachedValue99) {
        InverterConfig.cachedValue99 = cachedValue99;

    }

    public static String getCachedValue100() {
        return cachedValue100;
    }

    public static void setCachedValue100(String cachedValue100) {
        InverterConfig.cachedValue100 = cachedValue100;

    }

    public static String getCachedValue101() {
        return cachedValue101;

    }

    public static void setCachedValue101(String cachedValue101) {

        InverterConfig.cachedValue101 = cachedValue101;

    }

    public static String getCachedValue102() {
        return cachedValue102;
    }

    public static void setCachedValue102(String cachedValue102) {
        InverterConfig.cachedValue102 = cachedValue102;

    }

    public static String getCachedValue103() {
        return cachedValue103;

    }

    public static void setCachedValue103(String cachedValue103) {

        InverterConfig.cachedValue103 = cachedValue103;

    }

    public static String getCachedValue104() {
        return cachedValue104;
    }

    public static void setCachedValue104(String cachedValue104) {
        InverterConfig.cachedValue104 = cachedValue104;
    }



    /**
     * Each register getter returns a fixed literal and reads no state, so calls can be made in any
     * order and from any thread. Different getters can return the same number, as the Alt variants
     * below show.
     */
    public static int getRegisterAddress14125()
    {
        return 14125;
    }
    public static int getRegisterAddress14068()
    {
        return 14068;
    }
    public static int getRegisterAddress14106()
    {
        return 14106;
    }
    public static int getRegisterAddress14118()
    {
        return 14118;
    }
    public static int getRegisterAddress14115()
    {
        return 14115;
    }
    public static int getRegisterAddress14114()
    {
        return 14114;
    }
    public static int getRegisterAddress14113()
    {
        return 14113;
    }
    public static int getRegisterAddress6126()
    {
        return 6126;
    }
    public static int getRegisterAddress6123()
    {
        return 6123;
    }
    public static int getRegisterAddress6121()
    {
        return 6121;
    }
    public static int getRegisterAddress6122()
    {
        return 6122;
    }
    public static int getRegisterAddress7015()
    {
        return 7015;
    }
    public static int getRegisterAddress14102()
    {
        return 14102;
    }
    public static int getRegisterAddress14516()
    {
        return 14516;
    }
    public static int getRegisterAddress14520()
    {
        return 14520;
    }
    public static int getRegisterAddress13011()
    {
        return 13011;
    }
    public static int getRegisterAddress13012()
    {
        return 13012;
    }
    public static int getRegisterAddress13013()
    {
        return 13013;
    }
    public static int getRegisterAddress12532()
    {
        return 12532;
    }
    public static int getRegisterAddress21002()
    {
        return 21002;
    }
    public static int getRegisterAddress6098()
    {
        return 6098;
    }
    public static int getRegisterAddress6100()
    {
        return 6100;
    }
    public static int getRegisterAddress6102()
    {
        return 6102;
    }
    public static int getRegisterAddress6096()
    {
        return 6096;
    }
    public static int getRegisterAddress60026()
    {
        return 60026;
    }
    public static int getRegisterAddress14167()
    {
        return 14167;
    }
    public static int getRegisterAddress7016()
    {
        return 7016;
    }
    public static int getRegisterAddress14069()
    {
        return 14069;
    }
    public static int getRegisterAddress7026()
    {
        return 7026;
    }
    public static int getRegisterAddress14070()
    {
        return 14070;
    }
    public static int getRegisterAddress6901()
    {
        return 6901;
    }
    public static int getRegisterAddress14130()
    {
        return 14130;
    }
    public static int getRegisterAddress6218()
    {
        return 6218;
    }
    public static int getRegisterAddress14075()
    {
        return 14075;
    }
    public static int getRegisterAddress14029()
    {
        return 14029;
    }
    public static int getRegisterAddress15620()
    {
        return 15620;
    }
    public static int getRegisterAddress15630()
    {
        return 15630;
    }
    public static int getRegisterAddress16000()
    {
        return 16000;
    }
    public static int getRegisterAddress6107()
    {
        return 6107;
    }
    public static int getRegisterAddress15605()
    {
        return 15605;
    }
    public static int getRegisterAddress7004()
    {
        return 7004;
    }
    public static int getRegisterAddress8002()
    {
        return 8002;
    }
    /**
     * Returns 7015, the same value as getRegisterAddress7015. Callers of either method get the
     * same number, and changing one literal would make them differ.
     */
    public static int getRegisterAddress7015Alt()
    {
        return 7015;
    }
    public static int getRegisterAddress8018()
    {
        return 8018;
    }
    /**
     * Returns 7016, the same value as getRegisterAddress7016, in the same way.
     */
    public static int getRegisterAddress7016Alt()
    {
        return 7016;
    }
    public static int getRegisterAddress8019()
    {
        return 8019;
    }
    public static int getRegisterAddress7010()
    {
        return 7010;
    }
    public static int getRegisterAddress8012()
    {
        return 8012;
    }
    public static int getRegisterAddress60023()
    {
        return 60023;
    }
    public static int getRegisterAddress60032()
    {
        return 60032;
    }
    public static int getRegisterAddress6112()
    {
        return 6112;
    }
    public static int getRegisterAddress6109()
    {
        return 6109;
    }
    /**
     * Returns 6107, the same value as getRegisterAddress6107.
     */
    public static int getRegisterAddress6107Alt()
    {
        return 6107;
    }
    public static int getRegisterAddress6093()
    {
        return 6093;
    }
    public static int getRegisterAddress14028()
    {
        return 14028;
    }
    public static int getRegisterAddress6085()
    {
        return 6085;
    }
    public static int getRegisterAddress103()
    {
        return 103;
    }
    public static int getRegisterAddress6048()
    {
        return 6048;
    }
    public static int getRegisterAddress6065()
    {
        return 6065;
    }
    public static int getRegisterAddress6075()
    {
        return 6075;
    }
    public static int getRegisterAddress6003()
    {
        return 6003;
    }
    public static int getRegisterAddress10025()
    {
        return 10025;
    }
    public static int getRegisterAddress12306()
    {
        return 12306;
    }
    public static int getRegisterAddress12072()
    {
        return 12072;
    }
    public static int getRegisterAddress12073()
    {
        return 12073;
    }
    public static int getRegisterAddress10024()
    {
        return 10024;
    }
    public static int getRegisterAddress10026()
    {
        return 10026;
    }
    /**
     * Returns 9000, the first code isValidErrorCode tests. Changing this literal does not change
     * what isValidErrorCode accepts, because that method uses its own literals.
     */
    public static int getErrorCode9000()
    {
        return 9000;
    }
    public static int getRegisterAddress6012()
    {
        return 6012;
    }
    public static int getRegisterAddress6094()
    {
        return 6094;
    }
    public static int getRegisterAddress6018()
    {
        return 6018;
    }
    public static int getRegisterAddress6019()
    {
        return 6019;
    }
    public static int getRegisterAddress6022()
    {
        return 6022;
    }
    public static int getRegisterAddress6023()
    {
        return 6023;
    }
    public static int getRegisterAddress6024()
    {
        return 6024;
    }
    public static int getRegisterAddress6027()
    {
        return 6027;
    }
    public static int getRegisterAddress6028()
    {
        return 6028;
    }
    public static int getRegisterAddress6029()
    {
        return 6029;
    }
    public static int getRegisterAddress6032()
    {
        return 6032;
    }
    public static int getRegisterAddress6033()
    {
        return 6033;
    }
    public static int getRegisterAddress6034()
    {
        return 6034;
    }
    public static int getRegisterAddress6037()
    {
        return 6037;
    }
    public static int getRegisterAddress6038()
    {
        return 6038;
    }
    public static int getRegisterAddress6039()
    {
        return 6039;
    }
    public static int getRegisterAddress6042()
    {
        return 6042;
    }
    public static int getRegisterAddress6043()
    {
        return 6043;
    }
    public static int getRegisterAddress6044()
    {
        return 6044;
    }
    public static int getRegisterAddress6047()
    {
        return 6047;
    }
    public static int getRegisterAddress6056()
    {
        return 6056;
    }
    public static int getRegisterAddress6145()
    {
        return 6145;
    }
    /**
     * Together with getErrorCode9000, these eight getters return the nine codes isValidErrorCode
     * accepts. Each set is written separately, so a code added to one set has to be added to the
     * other by hand.
     */
    public static int getErrorCode9002()
    {
        return 9002;
    }
    public static int getErrorCode9003()
    {
        return 9003;
    }
    public static int getErrorCode9004()
    {
        return 9004;
    }
    public static int getErrorCode9005()
    {
        return 9005;
    }
    public static int getErrorCode9006()
    {
        return 9006;
    }
    public static int getErrorCode9023()
    {
        return 9023;
    }
    public static int getErrorCode9026()
    {
        return 9026;
    }
    public static int getErrorCode9029()
    {
        return 9029;
    }
    public static int getRegisterAddress14138()
    {
        return 14138;
    }
    public static int getRegisterAddress14139()
    {
        return 14139;
    }
    public static int getRegisterAddress14140()
    {
        return 14140;
    }
    public static int getRegisterAddress6146()
    {
        return 6146;
    }
    public static int getRegisterAddress6147()
    {
        return 6147;
    }
    public static int getRegisterAddress6148()
    {
        return 6148;
    }
    public static int getRegisterAddress6149()
    {
        return 6149;
    }
    public static int getRegisterAddress6150()
    {
        return 6150;
    }
    public static int getRegisterAddress14168()
    {
        return 14168;
    }
    public static int getRegisterAddress6128()
    {
        return 6128;
    }
    public static int getRegisterAddress6143()
    {
        return 6143;
    }
    public static int getRegisterAddress14129()
    {
        return 14129;
    }

    /**
     * Each attribute below has a register getter that returns its constant and a name getter and
     * setter pair for its option text. The name getter returns "" until the setter runs, and the
     * setter stores any String, null included, with no comparison to the register.
     */
    public static int getLanguageRegister() {
        return LANGUAGE_REGISTER;
    }

    public static String getLanguageName() {
        return languageName;
    }

    /**
     * Stores the text as given. Nothing in this class compares it with anything, so any matching
     * against option texts happens in the callers.
     */
    public static void setLanguageName(String languageName) {
        InverterConfig.languageName = languageName;
    }

    public static int getDi1SwitchRegister() {
        return DI1_SWITCH_REGISTER;
    }

    public static String getDi1SwitchName() {
        return di1SwitchName;
    }

    public static void setDi1SwitchName(String di1SwitchName) {
        InverterConfig.di1SwitchName = di1SwitchName;
    }

    public static int getDi2SwitchRegister() {
        return DI2_SWITCH_REGISTER;
    }

    public static String getDi2SwitchName() {
        return di2SwitchName;
    }

    public static void setDi2SwitchName(String di2SwitchName) {
        InverterConfig.di2SwitchName = di2SwitchName;
    }

    public static int getDiOperationRegister() {
        return DI_OPERATION_REGISTER;
    }

    public static String getDiOperationName() {
        return diOperationName;
    }

    public static void setDiOperationName(String diOperationName) {
        InverterConfig.diOperationName = diOperationName;
    }

    public static int getDryContactRegister() {
        return DRY_CONTACT_REGISTER;
    }

    public static String getDryContactName() {
        return dryContactName;
    }

    public static void setDryContactName(String dryContactName) {
        InverterConfig.dryContactName = dryContactName;
    }

    public static int getCommModeRegister() {
        return COMM_MODE_REGISTER;
    }

    public static String getCommModeName() {
        return commModeName;
    }

    public static void setCommModeName(String commModeName) {
        InverterConfig.commModeName = commModeName;
    }

    public static int getLeakageProtectionRegister() {
        return LEAKAGE_PROTECTION_REGISTER;
    }

    public static String getLeakageProtectionName() {
        return leakageProtectionName;
    }

    public static void setLeakageProtectionName(String leakageProtectionName) {
        InverterConfig.leakageProtectionName = leakageProtectionName;
    }

    /**
     * Like the other register getters, this one only returns its constant field, and the
     * constant's value is set at its declaration.
     */
    public static int getIsolationRegister() {
        return ISOLATION_REGISTER;
    }

    public static String getIsolationName() {
        return isolationName;
    }

    public static void setIsolationName(String isolationName) {
        InverterConfig.isolationName = isolationName;
    }

    public static int getMpptScanRegister() {
        return MPPT_SCAN_REGISTER;
    }

    public static String getMpptScanName() {
        return mpptScanName;
    }

    public static void setMpptScanName(String mpptScanName) {
        InverterConfig.mpptScanName = mpptScanName;
    }

    public static int getRcdEnhanceRegister() {
        return RCD_ENHANCE_REGISTER;
    }

    public static String getRcdEnhanceName() {
        return rcdEnhanceName;
    }

    public static void setRcdEnhanceName(String rcdEnhanceName) {
        InverterConfig.rcdEnhanceName = rcdEnhanceName;
    }

    public static int getNightReactiveRegister() {
        return NIGHT_REACTIVE_REGISTER;
    }

    public static String getNightReactiveName() {
        return nightReactiveName;
    }

    public static void setNightReactiveName(String nightReactiveName) {
        InverterConfig.nightReactiveName = nightReactiveName;
    }

    public static int getPqModeRegister() {
        return PQ_MODE_REGISTER;
    }

    public static String getPqModeName() {
        return pqModeName;
    }

    public static void setPqModeName(String pqModeName) {
        InverterConfig.pqModeName = pqModeName;
    }

    public static int getPvModuleTypeRegister() {
        return PV_MODULE_TYPE_REGISTER;
    }

    public static String getPvModuleTypeName() {
        return pvModuleTypeName;
    }

    public static void setPvModuleTypeName(String pvModuleTypeName) {
        InverterConfig.pvModuleTypeName = pvModuleTypeName;
    }

    public static int getPvCompensationRegister() {
        return PV_COMPENSATION_REGISTER;
    }

    public static String getPvCompensationName() {
        return pvCompensationName;
    }

    public static void setPvCompensationName(String pvCompensationName) {
        InverterConfig.pvCompensationName = pvCompensationName;
    }

    public static int getStringConnectionRegister() {
        return STRING_CONNECTION_REGISTER;
    }

    public static String getStringConnectionName() {
        return stringConnectionName;
    }

    public static void setStringConnectionName(String stringConnectionName) {
        InverterConfig.stringConnectionName = stringConnectionName;
    }

    public static int getCommShutdownRegister() {
        return COMM_SHUTDOWN_REGISTER;
    }

    public static String getCommShutdownName() {
        return commShutdownName;
    }

    /**
     * The setters for the remaining names follow the same rule: they assign directly with no
     * trimming, and later calls overwrite earlier ones.
     */
    public static void setCommShutdownName(String commShutdownName) {
        InverterConfig.commShutdownName = commShutdownName;
    }

    public static int getDcRectificationRegister() {
        return DC_RECTIFICATION_REGISTER;
    }

    public static String getDcRectificationName() {
        return dcRectificationName;
    }

    public static void setDcRectificationName(String dcRectificationName) {
        InverterConfig.dcRectificationName = dcRectificationName;
    }

    public static int getSoftStartRegister() {
        return SOFT_START_REGISTER;
    }

    public static String getSoftStartName() {
        return softStartName;
    }

    public static void setSoftStartName(String softStartName) {
        InverterConfig.softStartName = softStartName;
    }

    public static int getHibernateRegister() {
        return HIBERNATE_REGISTER;
    }

    public static String getHibernateName() {
        return hibernateName;
    }

    public static void setHibernateName(String hibernateName) {
        InverterConfig.hibernateName = hibernateName;
    }

    public static int getMbusRegister() {
        return MBUS_REGISTER;
    }

    public static String getMbusName() {
        return mbusName;
    }

    public static void setMbusName(String mbusName) {
        InverterConfig.mbusName = mbusName;
    }

    public static int getAfciRegister() {
        return AFCI_REGISTER;
    }

    public static String getAfciName() {
        return afciName;
    }

    public static void setAfciName(String afciName) {
        InverterConfig.afciName = afciName;
    }

    public static int getArcAdaptiveRegister() {
        return ARC_ADAPTIVE_REGISTER;
    }

    public static String getArcAdaptiveName() {
        return arcAdaptiveName;
    }

    public static void setArcAdaptiveName(String arcAdaptiveName) {
        InverterConfig.arcAdaptiveName = arcAdaptiveName;
    }

    public static int getAntiIslandingRegister() {
        return ANTI_ISLANDING_REGISTER;
    }

    public static String getAntiIslandingName() {
        return antiIslandingName;
    }

    public static void setAntiIslandingName(String antiIslandingName) {
        InverterConfig.antiIslandingName = antiIslandingName;
    }

    public static int getLvrtRegister() {
        return LVRT_REGISTER;
    }

    public static String getLvrtName() {
        return lvrtName;
    }

    public static void setLvrtName(String lvrtName) {
        InverterConfig.lvrtName = lvrtName;
    }

    public static int getHvrtRegister() {
        return HVRT_REGISTER;
    }

    public static String getHvrtName() {
        return hvrtName;
    }

    public static void setHvrtName(String hvrtName) {
        InverterConfig.hvrtName = hvrtName;
    }

    /**
     * getTrackerControllerRegister returns the last of the constants in the name-carrying group.
     * No name field exists for the attribute numbers that follow.
     */
    public static int getTrackerControllerRegister() {
        return TRACKER_CONTROLLER_REGISTER;
    }

    public static String getTrackerControllerName() {
        return trackerControllerName;
    }

    public static void setTrackerControllerName(String trackerControllerName) {
        InverterConfig.trackerControllerName = trackerControllerName;
    }

    /**
     * The getters from here to the end each return one of the seven private constants declared
     * after the name fields. None of them has a matching name field or setter.
     */
    public static int getRs485PortUseAttrId() {
        return RS485_PORT_USE_ATTR_ID;
    }

    public static int getStrongAdaptabilityAttrId() {
        return STRONG_ADAPTABILITY_ATTR_ID;
    }

    public static int getFirstNoZeroAttrId() {
        return FIRST_NO_ZERO_ATTR_ID;
    }

    public static int getSecondNoZeroAttrId() {
        return SECOND_NO_ZERO_ATTR_ID;
    }

    /**
     * The three "Address" getters work the same way as the "AttrId" getters above, each returning
     * a fixed private constant. Their values run on from the preceding attribute numbers.
     */
    public static int getBackupSwitchAddress() {
        return BACKUP_SWITCH_ADDRESS;
    }

    public static int getBatteryPowerSwitchAddress() {
        return BATTERY_POWER_SWITCH_ADDRESS;
    }

    public static int getAntiBackflowAddress() {
        return ANTI_BACKFLOW_ADDRESS;
    }


}
