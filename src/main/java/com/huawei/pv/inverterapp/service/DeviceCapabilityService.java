package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers about the connected device: model and type checks on type-code strings, the
 * feature bits that the support-flag registers report (read once and cached), the SmartLogger
 * status, the user names sent at login, and small number and text conversions.
 *
 * <p>Bit strings are the binary text of the registers, most significant bit first, so bit n is
 * the character n places from the end (see {@link #charAtFromEnd(String, int)}).
 */
public final class DeviceCapabilityService {
    /** SmartLogger type code 1: two registers of support flags (MyApplication flag data). */
    private static final int SL_TYPE_CODE_1 = 40600;

    /** SmartLogger type code 2: two registers of support flags (MyApplication flag data 2). */
    private static final int SL_TYPE_CODE_2 = 40602;

    /** SmartLogger USB driver, update status and update action, one register each. */
    private static final int SL_UPDATE_STATUS = 40811;

    /**
     * SmartLogger CO2 reduction factor, U32 in thousandths, after the device management registers
     * (41146-41150); 41124, behind the price at 41121, is the plant password flag.
     */
    private static final int SL_CO2_RATIO = 41151;

    /** Start of the v3 inverter parameter mask; bit i of the block is entry i of a mask array. */
    private static final int PARAMETER_MASK_START = 30304;

    /** v3 inverter PV string count. */
    private static final int PV_STRING_COUNT = 30071;

    /** Feature code 2 bit that reports string access detection (settings group 134). */
    private static final int STRING_SCAN_BIT = 12;

    /** Feature code 2 bit that reports a connected meter (needed by export limitation modes). */
    private static final int METER_BIT = 17;

    /** Result of {@link #parseScanResult} when nothing was scanned. */
    private static final String SCAN_ERROR = "err";

    /** Request code of the barcode capture screen. */
    private static final int SCAN_REQUEST_CODE = 0xC0DE;

    /** Prefix of the SmartLogger user names (AppOperator, AppEngineer, AppAdmin). */
    private static final String APP_USER_PREFIX = "App";

    /** Binary read of all register bytes (type 5, mode 2 of RegisterReader2). */
    private static final int BITS_TYPE = 5;

    private static final int BITS_MODE = 2;

    /** The type code of the cached device; cleared when the login screen comes back. */
    private static String cachedTypeCode;

    /** Inverter feature code 1 (32 bits), read once per login. */
    private static String featureCode1;

    /** Inverter feature code 2 (32 bits), read once per login. */
    private static String featureCode2;

    /** Inverter v3 read bits, read once per login; null until read. */
    private static Integer v3ReadBits;

    private DeviceCapabilityService() {
    }

    // ===================== model and type checks =====================

    /**
     * Tells whether a type code belongs to the SUN2000 family, i.e. maps to protocol v1, v2 or v3.
     *
     * @param typeCode device type code, e.g. "32774"
     * @return true for a SUN2000 type code
     */
    public static boolean isSun2000Type(String typeCode) {
        String version = InverterConfig.getProtocolVersion(typeCode == null ? null : typeCode.trim());
        return "v1".equals(version) || "v2".equals(version) || "v3".equals(version);
    }

    /**
     * Same as {@link #isSun2000Type(String)}: the protocol versions this app reads are v1 to v3.
     *
     * @param typeCode device type code
     * @return true for a SUN2000 type code
     */
    public static boolean isVersionSupported(String typeCode) {
        return isSun2000Type(typeCode);
    }

    /**
     * Same as {@link #isSun2000Type(String)}.
     *
     * @param typeCode device type code
     * @return true for a SUN2000 type code
     */
    public static boolean isSupportedType(String typeCode) {
        return isSun2000Type(typeCode);
    }

    /**
     * Tells whether a SUN2000 model can be asked for its model text.
     *
     * @param typeCode device type code
     * @return true for a SUN2000 type code
     */
    public static boolean isModelQuerySupported(String typeCode) {
        return isSun2000Type(typeCode);
    }

    /**
     * Tells whether a type code or a model family name is a SUN2000 inverter, whose status and
     * version sit in the inverter registers. Family names are those the device list gives, such
     * as "SUN2000" or "SUN2000HA".
     *
     * @param codeOrModel type code or model family name
     * @return true for the SUN2000 family
     */
    public static boolean isSpecialModel(String codeOrModel) {
        if (TextUtils.isEmpty(codeOrModel)) {
            return false;
        }
        return isSun2000Type(codeOrModel) || codeOrModel.toUpperCase(Locale.US).startsWith("SUN2000");
    }

    /**
     * Tells whether a device is of the SUN2000 family, by its type number.
     *
     * @param deviceInfo device, may be null
     * @return true for a SUN2000 device
     */
    public static boolean isSpecialDevice(DeviceInfo deviceInfo) {
        return deviceInfo != null && isSpecialModel(deviceInfo.getDeviceTypeNo());
    }

    /**
     * Tells whether a type code is an inverter: the SUN2000 family or the SUN8000 ("32773").
     *
     * @param typeCode device type code
     * @return true for an inverter
     */
    public static boolean isInverter(String typeCode) {
        return isSun2000Type(typeCode) || "32773".equals(typeCode);
    }

    /**
     * Tells whether a device type name supports the inverter label screen (SUN2000 and SUN8000).
     *
     * @param deviceType device type name, e.g. "SUN2000"
     * @return true when the type can print a label
     */
    public static boolean supportsLabel(String deviceType) {
        return deviceType != null && deviceType.toUpperCase(Locale.US).startsWith("SUN");
    }

    /**
     * Tells whether a device code read from the device is 198, the 17KTL-SVG variant.
     *
     * @param code code text, may be null
     * @return true for code 198
     */
    public static boolean isCode198(String code) {
        return "198".equals(code);
    }

    /**
     * Tells whether a grid code number is one of the Japan standards (37, 38 and 64 to 67).
     *
     * @param gridCode grid code number as text, may be null
     * @return true for a Japan grid code; false for text that is not a number
     */
    public static boolean isJapanGridCode(String gridCode) {
        int code = parseIntSafe(gridCode, -1);
        return code == 37 || code == 38 || (code >= 64 && code <= 67);
    }

    /**
     * Stores the type code of the connected device; null forgets it together with the cached
     * inverter feature codes, as when the login screen comes back.
     *
     * @param typeCode type code or null
     */
    public static void setCachedTypeCode(String typeCode) {
        cachedTypeCode = typeCode;
        if (typeCode == null) {
            featureCode1 = null;
            featureCode2 = null;
            v3ReadBits = null;
        }
    }

    /**
     * Tells whether the cached type code is of the SUN2000 family.
     *
     * @return false when no type code is cached
     */
    public static boolean isCachedDeviceSpecial() {
        return isSpecialModel(cachedTypeCode);
    }

    // ===================== attribute groups =====================

    /**
     * Tells whether an attribute is a grid protection level or time (12045 to 12070, 14016 to
     * 14023), whose values are checked against each other.
     *
     * @param attrId attribute number
     * @return true for a protection attribute
     */
    public static boolean isInRangeA(int attrId) {
        return (attrId >= 12045 && attrId <= 12070) || (attrId >= 14016 && attrId <= 14023);
    }

    /**
     * Same as {@link #isInRangeA(int)}.
     *
     * @param attrId attribute number
     * @return true for a protection attribute
     */
    public static boolean isProtectionAttr(int attrId) {
        return isInRangeA(attrId);
    }

    /**
     * Tells whether an attribute is one of the paired limits 12736 and 12737.
     *
     * @param attrId attribute number
     * @return true for 12736 or 12737
     */
    public static boolean isSpecialCodeB(int attrId) {
        return attrId == 12736 || attrId == 12737;
    }

    /**
     * Tells whether an attribute is one of the power limits 12508, 10034 and 10035 that are
     * checked against each other.
     *
     * @param attrId attribute number
     * @return true for those attributes
     */
    public static boolean isSpecialCodeC(int attrId) {
        return attrId == 12508 || attrId == 10034 || attrId == 10035;
    }

    /**
     * Same as {@link #isSpecialCodeC(int)}.
     *
     * @param attrId attribute number
     * @return true for those attributes
     */
    public static boolean isJpLimitAttr(int attrId) {
        return isSpecialCodeC(attrId);
    }

    /**
     * Tells whether an attribute is one of the ride-through limits 12087 and 12088.
     *
     * @param attrId attribute number
     * @return true for 12087 or 12088
     */
    public static boolean isRideThroughAttr(int attrId) {
        return attrId == 12087 || attrId == 12088;
    }

    // ===================== bit helpers =====================

    /**
     * Returns the character n places from the end of a bit string, i.e. bit n.
     *
     * @param bits bit string, may be null
     * @param n bit number, 0 for the last character
     * @return "0" or "1", or null when the string is null or too short
     */
    public static String charAtFromEnd(String bits, int n) {
        if (bits == null || n < 0 || n >= bits.length()) {
            return null;
        }
        int index = bits.length() - 1 - n;
        return bits.substring(index, index + 1);
    }

    /**
     * Same as {@link #charAtFromEnd(String, int)}.
     *
     * @param flags flag string
     * @param bit bit number
     * @return the bit character or null
     */
    public static String getFlagBit(String flags, int bit) {
        return charAtFromEnd(flags, bit);
    }

    /**
     * Tells whether bit n of a bit string is "1".
     *
     * @param bits bit string, may be null
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean isBitSetAt(String bits, int bit) {
        return "1".equals(charAtFromEnd(bits, bit));
    }

    /**
     * Same as {@link #isBitSetAt(String, int)}.
     *
     * @param bits bit string
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean isBitEnabled(String bits, int bit) {
        return isBitSetAt(bits, bit);
    }

    /**
     * Tells whether bit n of a number is set.
     *
     * @param value register value
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean isBitSet(int value, int bit) {
        return bit >= 0 && bit < Integer.SIZE && ((value >> bit) & 1) == 1;
    }

    // ===================== inverter feature codes =====================

    /**
     * Reads registers at the current frame head as a bit string, eight characters per byte.
     *
     * @param activity current activity
     * @param address first register
     * @param count number of registers
     * @return the bit string, or null when the read fails
     */
    public static String getDataBits(Activity activity, int address, int count) {
        RegisterData data = new RegisterReader2().readRegisterWithMode(activity, address, count, BITS_TYPE, 1,
            BITS_MODE);
        if (data == null || !data.isSuccess() || TextUtils.isEmpty(data.getData())) {
            LogUtils.logInfo("read bits fail: " + address);
            return null;
        }
        return data.getData();
    }

    /**
     * Returns inverter feature code 1 (32 bits at the character code register), read once and
     * cached until the login screen comes back.
     *
     * @param activity current activity
     * @return the bit string, or null when it cannot be read
     */
    public static String getDatasBits32(Activity activity) {
        if (featureCode1 == null) {
            featureCode1 = getDataBits(activity, DeviceUtil.getCharacterCodeAddr(null), 2);
        }
        return featureCode1;
    }

    /**
     * Returns inverter feature code 2 (32 bits at the alternate character code register), read
     * once and cached until the login screen comes back.
     *
     * @param activity current activity
     * @return the bit string, or null when it cannot be read
     */
    public static String getDatasBitsTwo32(Activity activity) {
        if (featureCode2 == null) {
            featureCode2 = getDataBits(activity, DeviceUtil.getCharacterCodeAltAddr(null), 2);
        }
        return featureCode2;
    }

    /**
     * Returns the high register of inverter feature code 1 as 16 bits, the device type code that
     * the screens keep.
     *
     * @param activity current activity
     * @return the bit string, or null when it cannot be read
     */
    public static String getDatasBits(Activity activity) {
        String bits = getDatasBits32(activity);
        if (bits == null || bits.length() < Short.SIZE) {
            return bits;
        }
        return bits.substring(0, Short.SIZE);
    }

    /**
     * Returns the v3 read bits (the v3 character code register) as a number, read once and cached
     * until the login screen comes back.
     *
     * @param activity current activity
     * @return the register value, 0 when it cannot be read
     */
    public static int getV3ReadBitValue(Activity activity) {
        if (v3ReadBits == null) {
            RegisterData data = new RegisterReader2().readRegisterByAddress(activity,
                DeviceUtil.getCharacterCodeV3Addr(null), 1, 1, 1);
            if (data == null || !data.isSuccess()) {
                return 0;
            }
            v3ReadBits = Integer.valueOf(parseIntSafe(data.getData(), 0));
        }
        return v3ReadBits.intValue();
    }

    /**
     * Tells whether a bit of the cached inverter feature code 1 is set.
     *
     * @param activity current activity
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean isCachedBitOn(Activity activity, int bit) {
        return isBitSetAt(getDatasBits32(activity), bit);
    }

    /**
     * Same as {@link #isCachedBitOn(Activity, int)}, for the directly connected inverter.
     *
     * @param activity current activity
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean isBitOn(Activity activity, int bit) {
        return isCachedBitOn(activity, bit);
    }

    /**
     * Tells whether a bit of feature code 1 of a device behind the SmartLogger is set. The frame
     * head is set to the device for the read and restored afterwards.
     *
     * @param activity current activity
     * @param bit bit number
     * @param device the device
     * @return true when the bit is set
     */
    public static boolean isBitOnForDevice(Activity activity, int bit, DeviceInfo device) {
        byte head = FrameHead.getHead();
        FrameHead.setHead((byte) parseIntSafe(device.getDeviceNum(), head));
        String bits = getDataBits(activity, DeviceUtil.getCharacterCodeAddr(device), 2);
        FrameHead.setHead(head);
        return isBitSetAt(bits, bit);
    }

    /**
     * Tells whether a bit of a 32-bit register pair of the current device is set, e.g. bit 8 of
     * the status at 30209.
     *
     * @param activity current activity
     * @param register first register of the pair
     * @param bit bit number
     * @return true when the read succeeds and the bit is set
     */
    public static boolean isBitOnForDevice(Activity activity, int register, int bit) {
        return isBitSetAt(getDataBits(activity, register, 2), bit);
    }

    /**
     * Returns one bit of an inverter parameter mask register.
     *
     * @param activity current activity
     * @param register mask register
     * @param bit bit number
     * @return "0" or "1", or null when the read fails
     */
    public static String getParameterMaskBit(Activity activity, int register, int bit) {
        return charAtFromEnd(getDataBits(activity, register, 1), bit);
    }

    /**
     * Returns the codes of a mask array that the v3 parameter mask marks as supported: entry i is
     * supported when bit i of the mask block (16 bits a register from 30304) is set.
     *
     * @param activity current activity
     * @param codes the codes in mask-bit order
     * @return the supported codes; empty when the mask cannot be read
     */
    public static ArrayList<Integer> getSupportedCodes(Activity activity, String[] codes) {
        ArrayList<Integer> supported = new ArrayList<Integer>();
        if (codes == null || codes.length == 0) {
            return supported;
        }
        int registers = (codes.length + Short.SIZE - 1) / Short.SIZE;
        String mask = getDataBits(activity, PARAMETER_MASK_START, registers);
        if (mask == null || mask.length() < registers * Short.SIZE) {
            return supported;
        }
        for (int i = 0; i < codes.length; i++) {
            // Register i / 16 of the block holds the bit, most significant bit first.
            int index = (i / Short.SIZE) * Short.SIZE + Short.SIZE - 1 - i % Short.SIZE;
            int code = parseIntSafe(codes[i], -1);
            if (mask.charAt(index) == '1' && code >= 0) {
                supported.add(Integer.valueOf(code));
            }
        }
        return supported;
    }

    /**
     * Tells whether the inverter reports string access detection (settings group 134).
     *
     * @param activity current activity
     * @return true when feature code 2 has the bit
     */
    public static boolean isScanEnabled(Activity activity) {
        return isBitSetAt(getDatasBitsTwo32(activity), STRING_SCAN_BIT);
    }

    /**
     * Tells whether the cached inverter feature code 2 reports a meter, which the export
     * limitation modes need.
     *
     * @return true when the bit is set; false before feature code 2 was read
     */
    public static boolean isMutexFlag() {
        return isBitSetAt(featureCode2, METER_BIT);
    }

    /**
     * Reads the PV string count of the inverter.
     *
     * @param activity current activity
     * @return the string count, or -1 when it cannot be read
     */
    public static int getInverterType(Activity activity) {
        RegisterData data = new RegisterReader2().readRegisterByAddress(activity, PV_STRING_COUNT, 1, 1, 1);
        if (data == null || !data.isSuccess()) {
            return -1;
        }
        return parseIntOrDefault(data.getData());
    }

    // ===================== SmartLogger feature flags =====================

    /**
     * Returns SmartLogger type code 1, from MyApplication when the login stored it, else read and
     * stored there.
     *
     * @param activity current activity
     * @return the bit string, or null when it cannot be read
     */
    public static String getFeatureBits(Activity activity) {
        if (TextUtils.isEmpty(MyApplication.getFlagData())) {
            MyApplication.setFlagData(readSmartLoggerBits(activity, SL_TYPE_CODE_1));
        }
        return MyApplication.getFlagData();
    }

    /**
     * Returns SmartLogger type code 2, from MyApplication when the login stored it, else read and
     * stored there.
     *
     * @param activity current activity
     * @return the bit string, or null when it cannot be read
     */
    private static String getExtFeatureBits(Activity activity) {
        if (TextUtils.isEmpty(MyApplication.getFlagData2())) {
            MyApplication.setFlagData2(readSmartLoggerBits(activity, SL_TYPE_CODE_2));
        }
        return MyApplication.getFlagData2();
    }

    private static String readSmartLoggerBits(Activity activity, int register) {
        byte head = FrameHead.getHead();
        FrameHead.setHead((byte) 0);
        String bits = getDataBits(activity, register, 2);
        FrameHead.setHead(head);
        return bits;
    }

    /**
     * Tells whether a bit of SmartLogger type code 1 is set.
     *
     * @param activity current activity
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean supportsFeature(Activity activity, int bit) {
        return isBitSetAt(getFeatureBits(activity), bit);
    }

    /**
     * Same as {@link #supportsFeature(Activity, int)}.
     *
     * @param activity current activity
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean isSlBitOn(Activity activity, int bit) {
        return supportsFeature(activity, bit);
    }

    /**
     * Tells whether a bit of SmartLogger type code 2 is set.
     *
     * @param activity current activity
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean supportsExtFeature(Activity activity, int bit) {
        return isBitSetAt(getExtFeatureBits(activity), bit);
    }

    /**
     * Tells whether a bit of the type code of the device at the current frame head (a PLC) is set.
     * The type code is read each time, since the head changes from device to device.
     *
     * @param activity current activity
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean supportsPlcFeature(Activity activity, int bit) {
        return isBitSetAt(getDataBits(activity, SL_TYPE_CODE_1, 2), bit);
    }

    /**
     * Same as {@link #supportsPlcFeature(Activity, int)}.
     *
     * @param activity current activity
     * @param bit bit number
     * @return true when the bit is set
     */
    public static boolean isTypeCodeBitOn(Activity activity, int bit) {
        return supportsPlcFeature(activity, bit);
    }

    /**
     * Tells whether a SmartLogger switch is on: character n (from the left) of the 16 switch bits
     * that follow type code 1's first register, as the login read them (MyApplication flag data).
     * A screen's reads stop while no screen is loading, so the switches are not read again here.
     *
     * @param activity current activity
     * @param index switch index
     * @return true when the switch is "1"
     */
    public static boolean isSwitchBitOn(Activity activity, int index) {
        String bits = MyApplication.getFlagData();
        if (bits == null || bits.length() < 16 || index < 0 || index >= 16) {
            return false;
        }
        return bits.charAt(bits.length() - 16 + index) == '1';
    }

    // ===================== SmartLogger status =====================

    /**
     * Reads the SmartLogger USB driver, update status and update action, available through
     * getCompoundReadsData() as "USBDriver", "updateStatus" and "action".
     *
     * @param activity current activity
     * @return the read result, never null
     */
    public static RegisterData getSlStatusResult(Activity activity) {
        List<RegisterReadData> list = new ArrayList<RegisterReadData>();
        list.add(new RegisterReadData("USBDriver", 1, 1, 1, ""));
        list.add(new RegisterReadData("updateStatus", 1, 1, 1, ""));
        list.add(new RegisterReadData("action", 1, 1, 1, ""));
        RegisterData data = new RegisterReader().readRegisters(activity, SL_UPDATE_STATUS, list.size(), list);
        return data == null ? new RegisterData() : data;
    }

    /**
     * Tells whether the SmartLogger is busy with an update, so that its files can't be read now.
     *
     * @param activity current activity
     * @return true when the update status reads and is not "0"
     */
    public static boolean waitSlStatusReady(Activity activity) {
        RegisterData data = getSlStatusResult(activity);
        if (!data.isSuccess() || data.getCompoundReadsData() == null) {
            return false;
        }
        String status = data.getCompoundReadsData().get("updateStatus");
        LogUtils.logInfo("sl updateStatus: " + status);
        return status != null && !"0".equals(status);
    }

    /**
     * Reads the SmartLogger CO2 reduction factor (kg per kWh).
     *
     * @param activity current activity
     * @return the factor, 0 when it cannot be read
     */
    public static double getCo2Ratio(Activity activity) {
        byte head = FrameHead.getHead();
        FrameHead.setHead((byte) 0);
        RegisterData data = new RegisterReader2().readRegisterByAddress(activity, SL_CO2_RATIO, 2, 2, 1000);
        FrameHead.setHead(head);
        if (data == null || !data.isSuccess()) {
            return 0;
        }
        return parseDoubleSafe(data.getData(), 0);
    }

    /**
     * Returns the SmartLogger time zones as "value~name~dst" entries joined by "|"; dst "1" means
     * the zone has daylight saving time. The values are those of attribute 6085.
     *
     * @return the time zone list
     */
    public static String getTimezoneList() {
        StringBuilder builder = new StringBuilder();
        int value = 0;
        for (int hours = -12; hours <= 13; hours++, value++) {
            if (builder.length() > 0) {
                builder.append('|');
            }
            boolean dst = (hours >= -8 && hours <= -5) || (hours >= 0 && hours <= 2) || hours == 10;
            builder.append(value).append('~')
                .append(String.format(Locale.US, "UTC%s%02d:00", hours < 0 ? "-" : "+", Math.abs(hours)))
                .append('~').append(dst ? 1 : 0);
        }
        return builder.toString();
    }

    // ===================== login user names =====================

    /**
     * Maps a login role (Operator, Engineer, Admin) to the user name an inverter or PID knows:
     * the role itself, without the "App" prefix of the SmartLogger names.
     *
     * @param role role or user name
     * @return the inverter user name
     */
    public static String toInverterUserName(String role) {
        if (role != null && role.length() > APP_USER_PREFIX.length() && role.startsWith(APP_USER_PREFIX)
            && Character.isUpperCase(role.charAt(APP_USER_PREFIX.length()))) {
            return role.substring(APP_USER_PREFIX.length());
        }
        return role;
    }

    /**
     * Maps a login role to the SmartLogger user name: "App" and the role, e.g. "AppEngineer". A
     * name that already has the prefix is returned as it is.
     *
     * @param role role or user name
     * @return the SmartLogger user name
     */
    public static String toSmartLoggerUserName(String role) {
        if (TextUtils.isEmpty(role) || role.startsWith(APP_USER_PREFIX)) {
            return role;
        }
        return APP_USER_PREFIX + role;
    }

    /**
     * Same as {@link #toSmartLoggerUserName(String)}, for the stored user name.
     *
     * @param userName stored user name
     * @return the SmartLogger user name
     */
    public static String toAppRole(String userName) {
        return toSmartLoggerUserName(userName);
    }

    /**
     * Same as {@link #toSmartLoggerUserName(String)}, for the current settings user.
     *
     * @param userName current user
     * @return the SmartLogger user name
     */
    public static String toLoginUserName(String userName) {
        return toSmartLoggerUserName(userName);
    }

    // ===================== number and text conversions =====================

    /**
     * Parses an integer.
     *
     * @param text text, may be null
     * @return the number, or -1 when the text is not an integer
     */
    public static int parseIntOrDefault(String text) {
        return parseIntSafe(text, -1);
    }

    /**
     * Parses an integer.
     *
     * @param text text, may be null
     * @param def value for text that is not an integer
     * @return the number or def
     */
    public static int parseIntSafe(String text, int def) {
        if (text == null) {
            return def;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Same as {@link #parseIntSafe(String, int)}.
     *
     * @param text text
     * @param def default
     * @return the number or def
     */
    public static int safeParseInt(String text, int def) {
        return parseIntSafe(text, def);
    }

    /**
     * Parses an integer.
     *
     * @param text text
     * @return the number, or 0 when the text is not an integer
     */
    public static int toInt(String text) {
        return parseIntSafe(text, 0);
    }

    /**
     * Parses a decimal number.
     *
     * @param text text, may be null
     * @param def value for text that is not a number
     * @return the number or def
     */
    public static double parseDoubleSafe(String text, double def) {
        if (text == null) {
            return def;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Same as {@link #parseDoubleSafe(String, double)}.
     *
     * @param text text
     * @param def default
     * @return the number or def
     */
    public static double toDouble(String text, double def) {
        return parseDoubleSafe(text, def);
    }

    /**
     * Parses a decimal number as a float.
     *
     * @param text text
     * @param def value for text that is not a number
     * @return the number or def
     */
    public static float parseFloatSafe(String text, float def) {
        return (float) parseDoubleSafe(text, def);
    }

    /**
     * Tells whether a text is a plain decimal number such as "12", "-3.5" or "0.25".
     *
     * @param text text, may be null
     * @return true for a number
     */
    public static boolean isNumeric(String text) {
        return text != null && text.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /**
     * Tells whether more than half of a text is neither letter nor digit, as in the text of
     * unset registers.
     *
     * @param text text, may be null
     * @return true for null, empty or mostly punctuation
     */
    public static boolean isMostlyPunctuation(String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        int other = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isLetterOrDigit(text.charAt(i))) {
                other++;
            }
        }
        return other * 2 > text.length();
    }

    /**
     * Tells whether a value read from the device (e.g. an ESN) is unusable: blank or mostly
     * punctuation.
     *
     * @param data value, may be null
     * @return true when the value is unusable
     */
    public static boolean isInvalidData(String data) {
        return data == null || isMostlyPunctuation(data.trim());
    }

    /**
     * Tells whether a text contains another.
     *
     * @param text text, may be null
     * @param part part, may be null
     * @return true when both are given and text contains part
     */
    public static boolean containsText(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    /**
     * Returns the year of a chart date text such as "2017", "2017-05" or "2017-05-25".
     *
     * @param dateText date text
     * @return the year, or 0 when the text has none
     */
    public static int getYearValue(String dateText) {
        if (dateText == null) {
            return 0;
        }
        return parseIntSafe(dateText.split("-")[0], 0);
    }

    // ===================== lists and names =====================

    /**
     * Returns a copy of an array without one element.
     *
     * @param array the array
     * @param index index to drop; an index outside the array returns the array unchanged
     * @return the shorter copy
     */
    public static String[] removeElement(String[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            return array;
        }
        String[] result = new String[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /**
     * Groups devices by model name, in list order.
     *
     * @param devices devices
     * @return model name to the devices of that model
     */
    public static Map<String, List<DeviceInfo>> groupByName(List<DeviceInfo> devices) {
        Map<String, List<DeviceInfo>> groups = new LinkedHashMap<String, List<DeviceInfo>>();
        for (DeviceInfo device : devices) {
            String key = device.getDeviceModel() == null ? "" : device.getDeviceModel();
            List<DeviceInfo> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<DeviceInfo>();
                groups.put(key, group);
            }
            group.add(device);
        }
        return groups;
    }

    /**
     * Keeps the "number:name" entries of a grid code enum whose number has parameters in
     * tbl_GridCodePara. The enum is returned unchanged when the table gives no numbers.
     *
     * @param activity current activity
     * @param enumText entries joined by "|"
     * @return the kept entries joined by "|"
     */
    public static String filterNameValues(Activity activity, String enumText) {
        Set<String> codes = readGridCodeNumbers(activity);
        if (TextUtils.isEmpty(enumText) || codes.isEmpty()) {
            return enumText;
        }
        StringBuilder builder = new StringBuilder();
        for (String entry : enumText.split("\\|")) {
            String number = entry.split(":")[0].trim();
            if (codes.contains(number)) {
                if (builder.length() > 0) {
                    builder.append('|');
                }
                builder.append(entry);
            }
        }
        return builder.toString();
    }

    private static Set<String> readGridCodeNumbers(Activity activity) {
        Set<String> codes = new HashSet<String>();
        DatabaseHelper helper = new DatabaseHelper(activity);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select GridCodeNo from tbl_GridCodePara", null);
        while (cursor.moveToNext()) {
            codes.add(cursor.getString(0));
        }
        cursor.close();
        helper.close();
        return codes;
    }

    /**
     * Reads the current value of each attribute from the device into the attribute.
     *
     * @param activity current activity
     * @param attrs attributes with register, length, type and modulus set
     */
    public static void fillEnumValues(Activity activity, List<AttrDefine> attrs) {
        RegisterReader2 reader = new RegisterReader2();
        for (AttrDefine attr : attrs) {
            RegisterData data = reader.readRegisterByAddress(activity, attr.getRegisterAddress(),
                attr.getAddressLength(), attr.getValType(), Math.max(attr.getModLength(), 1));
            if (data != null && data.isSuccess()) {
                attr.setAttrValue(data.getData());
            }
        }
    }

    /**
     * Returns the tbl_AttrDefine name column for an upper-case language code; English for any
     * other language.
     *
     * @param language language code, e.g. "ZH"
     * @return the column name, e.g. "nameCh"
     */
    public static String getLanguageValue(String language) {
        String lang = language == null ? "" : language.toUpperCase(Locale.US);
        switch (lang) {
            case "ZH":
            case "CH":
            case "CN":
                return "nameCh";
            case "JA":
                return "nameJp";
            case "DE":
                return "nameDe";
            case "FR":
                return "nameFr";
            case "RU":
                return "nameRu";
            case "KO":
                return "nameKo";
            case "ES":
                return "nameEs";
            default:
                return "nameEn";
        }
    }

    /**
     * Returns the port name of a device: "MBUS" for port 0, else "COM" and the port number.
     *
     * @param deviceInfo device with a port
     * @return the port name
     */
    public static String getPortText(DeviceInfo deviceInfo) {
        String port = deviceInfo.getPort();
        return "0".equals(port) ? "MBUS" : "COM" + port;
    }

    /**
     * Returns the port number read for a device, as the device stores it.
     *
     * @param portNum port number read from the device
     * @param deviceInfo the device
     * @return the port number, "" when none was read
     */
    public static String mapTypeByDevice(String portNum, DeviceInfo deviceInfo) {
        return portNum == null ? "" : portNum.trim();
    }

    // ===================== misc =====================

    /**
     * Sleeps; an interrupt ends the sleep early and is logged.
     *
     * @param millis milliseconds
     */
    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LogUtils.logInfo("sleep interrupted: " + e.getMessage());
        }
    }

    /**
     * Same as {@link #sleepMillis(long)}.
     *
     * @param millis milliseconds
     */
    public static void sleep(long millis) {
        sleepMillis(millis);
    }

    /**
     * Returns the canonical form of a path, so that ".." parts are resolved before a file is
     * written.
     *
     * @param path file path
     * @return the canonical path, or the path as given when it can't be resolved
     */
    public static String getCanonicalPath(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            LogUtils.logInfo("getCanonicalPath fail: " + e.getMessage());
            return path;
        }
    }

    /**
     * Returns the app's version name.
     *
     * @param context any context
     * @return the version name, "" when unknown
     */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logInfo("getAppVersion fail: " + e.getMessage());
            return "";
        }
    }

    /**
     * Shows a message dialog with an OK button, e.g. that the device is busy.
     *
     * @param activity activity to show it on; nothing is shown when it is null or finishing
     * @param message the message
     */
    public static void showProgressDialog(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Returns the code that the barcode capture screen sent back.
     *
     * @param requestCode request code of the result
     * @param resultCode result code
     * @param data result intent
     * @return the scanned text, "" when the scan was cancelled, or "err" when nothing was decoded
     */
    public static String parseScanResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SCAN_REQUEST_CODE) {
            return SCAN_ERROR;
        }
        if (resultCode != Activity.RESULT_OK) {
            return "";
        }
        if (data == null) {
            return SCAN_ERROR;
        }
        String contents = data.getStringExtra("SCAN_RESULT");
        return TextUtils.isEmpty(contents) ? SCAN_ERROR : contents;
    }
}
