/*
 * Process-wide mutable state and constant key strings, all held in static fields: upgrade
 * selection and progress, connection and enable flags, the current model and version, and a fixed
 * table from integer codes to model names. Nothing here synchronizes access. The model table is
 * filled once by the static initializer when the class loads, and the temporary log path is
 * computed at that same moment.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class InverterConfig
{
    /**
     * 当前选择的要升级的设备
     */
    public static int selectedIndex = -1;
    
    /**
     * 上一次断开WIFI接入的时间(毫秒)
     */
    public static long lastTimeMillis = 0;
    
    /**
     * 升级进度
     */
    public static float progress = 0;
    
    /**
     * 设备名称
     */
    public static String deviceName = "";
    
    public static String keyValue = "";
    
    public static boolean isRunning = false;
    
    public static boolean isUpgrading = false;
    
    /**
     * 是否在调试模式
     */
    public static boolean debugMode = false;
    
    public static void setDebugMode(boolean debugMode)
    {
        InverterConfig.debugMode = debugMode;
    }
    
    /**
     * 升级前的版本
     */
    public static String versionName;
    
    /**
     * 升级前的型号
     */
    public static String modelName;
    
    /**
     * 升级前的序列号
     */
    public static String serialNumber;
    
    /**
     * Starts at -1 until some code assigns a state.
     */
    public static int state = -1;
    
    /**
     * 日志快照
     */
    public static String snapshot = "";
    
    /**
     * The literal four-character text "null", not a null reference.
     */
    public static String nullText = "null";
    
    /**
     * Lookups depend on the string value, not the field name, so changing the text would stop
     * matching entries saved under the old text.
     */
    public static String managementProtocolKey = "managementProtocal";
    
    public static String allSizeKey = "allSize";
    
    public static String numberKey = "number";
    
    /**
     * sn号码key
     */
    public static String snNumberKey = "SN_NUMBER";
    
    public static String dischargeValueKey = "CN_DISCHARGE_VALUE";
    
    public static String saveActivityKey = "save_activity";
    
    public static String isKilledKey = "isKilled";
    
    /**
     * 是否使能，使能为true
     */
    public static boolean enabled = false;
    
    public static String lastError = "";
    
    /**
     * The argument is stored as it is: setEnabled(true) makes enabled true.
     */
    public static void setEnabled(boolean disabled)
    {
        InverterConfig.enabled = disabled;
    }
    
    public static boolean connected = false;
    
    public static String defaultModel = "SUN2000L";
    
    public static String currentModel = "";
    
    public static String currentVersion = "";
    
    /**
     * The reference is final but the map stays mutable; get returns null for any code without an
     * entry.
     */
    public static final Map<Integer, String> modelMap = new HashMap<>();
    
    public static boolean debugEnabled = false;
    
    public static boolean updating = false;
    
    public static String wifiNameKey = "wifiName";
    
    public static String wifiPwdKey = "wifiPwd";
    
    public static String dwStrandKey = "dwStrand";
    
    public static String timeKey = "time";
    
    public static String dbNameKey = "dbName";
    
    public static String dbAddressKey = "dbAddress";
    
    public static String dbLineKey = "dbLine";
    
    public static String cnNameKey = "cnName";
    
    public static String cnAddressKey = "cnAddress";
    
    public static String managementIpKey = "managementIp";
    
    public static String managementPortKey = "managementPort";
    
    /**
     * Built once when the class first loads, from the external storage root joined with
     * File.separator.
     */
    public static final String tempLogDir =
        Environment.getExternalStorageDirectory().getPath() + File.separator + "FusionHome" + File.separator
            + "temp_log";
    
    private static final String[] deviceCodes = new String[] {"01073796", "01073804", "01073803", "01073802",
        "01073801", "01073800"};
    
    private static String strandVersion = "";
    
    private static String remark = "";
    
    private static int complianceState;
    
    /**
     * 是否合规
     */
    private static boolean complianceFlag = false;
    
    private static boolean complianceSaveFlag = false;
    
    private static boolean complianceLockFlag;
    
    private static boolean complianceImportFlag;
    
    static {
        // SUN2000L-5/4.6/4/3.68/3KTL
        modelMap.put(300, "SUN2000L-5KTL");
        // Several codes share one name, e.g. 306 and 307. Codes 314, 317, 320, 323 and 326 to 329
        // have no entry, so lookups of those codes give null.
        modelMap.put(301, "SUN2000L-4.6KTL");
        modelMap.put(302, "SUN2000L-4KTL");
        modelMap.put(303, "SUN2000L-3.68KTL");
        modelMap.put(304, "SUN2000L-3KTL");
        modelMap.put(305, "SUN2000L-2KTL");
        // SUN2000L-5/4/3KTL-CN
        modelMap.put(306, "SUN2000L-5KTL-CN");
        modelMap.put(307, "SUN2000L-5KTL-CN");
        modelMap.put(308, "SUN2000L-4KTL-CN");
        modelMap.put(309, "SUN2000L-4KTL-CN");
        modelMap.put(310, "SUN2000L-3KTL-CN");
        modelMap.put(311, "SUN2000L-3KTL-CN");
        // SUN2000-7.6KTL
        modelMap.put(312, "SUN2000-7.6KTL-USL0");
        modelMap.put(313, "SUN2000-7.6KTL-USL0");
        // SUN2000-5KTL
        modelMap.put(315, "SUN2000-5KTL-USL0");
        modelMap.put(316, "SUN2000-5KTL-USL0");
        // SUN2000-3.8KTL
        modelMap.put(318, "SUN2000-3.8KTL-USL0");
        modelMap.put(319, "SUN2000-3.8KTL-USL0");
        // SUN2000L-11.4KTL
        modelMap.put(321, "SUN2000L-11.4KTL-USL0");
        modelMap.put(322, "SUN2000L-11.4KTL-USL0");
        // SUN2000-9KTL
        modelMap.put(324, "SUN2000-9KTL-USL0");
        modelMap.put(325, "SUN2000-9KTL-USL0");
        // SUN2000L-4.95/4.125KTL-JP
        modelMap.put(330, "SUN2000L-4.95KTL-JP");
        modelMap.put(331, "SUN2000L-4.125KTL-JP");
        modelMap.put(332, "SUN2000-10KTL-USL0");
        modelMap.put(333, "SUN2000-10KTL-USL0");
    }
}
