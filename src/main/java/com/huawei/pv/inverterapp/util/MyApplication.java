/*
 * Holds the app-wide state of the inverter app as static fields behind an Application subclass,
 * and sets up shared services when the process starts. onCreate builds a Modbus channel, starts
 * the heartbeat and the Bluetooth, Wi-Fi and USB transports, and stores the instance that the
 * static helpers reach through getInstance. Login code fills in the protocol and firmware
 * versions, the capability flag strings and the login mode, and getDeviceType and the type helpers
 * derive a device type number from them on every call. Status codes read from devices become
 * running-status strings, display text and drawable ids through the status and image helpers. The
 * exit helpers unwind the activity stack kept by pushActivity and popActivity, reset connection
 * state and return to LoginActivity.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbAccessory;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.frame.buffer.ModbusChannel;
import com.huawei.frame.buffer.ModbusTcpRtuChannel;
import com.huawei.base.modbus.heartbeat.core.HeadProvider;
import com.huawei.base.modbus.heartbeat.core.HeartbeatManager;
import com.huawei.base.modbus.heartbeat.core.HeartbeatTask;
import com.huawei.link.usb.UsbAccessoryLink;
import com.huawei.base.modbus.log.util.LogProxy;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.ESNActivity;
import com.huawei.pv.inverterapp.ui.ESNListActivity;
import com.huawei.pv.inverterapp.ui.ESNModActivity;
import com.huawei.pv.inverterapp.ui.ESNResultActivity;
import com.huawei.pv.inverterapp.ui.InverterUpdateActivity;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.MipcaActivityCapture;
import com.huawei.pv.inverterapp.ui.RegisterItem;
import com.huawei.pv.inverterapp.ui.ToolSetActivity;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerDeviceUpdateListActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerDeviceUpdateListActivity2;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumberRangeWatcher;
import com.huawei.pv.inverterapp.usb.USBService;
import com.huawei.pv.inverterapp.usb.USBUtil;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.solar.link.transport.bluetooth.BluetoothTransport;
import com.huawei.solar.link.transport.wifi.WifiTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * 全局变量类.
 */
public class MyApplication extends Application {
    /**
     * APP is existing
     */
    private static boolean exitingFlag;

    /**
     * Read through getEquipVersion, which returns "v2" while this is blank; getStatusTextExtra
     * shows its text for status 2560 only when this holds "v3".
     */
    private static String equipVersion;

    private static String currentDeviceName;

    /**
     * USB接口字符串
     */
    private static String deviceTypeName = "SUN2000";

    // 应用类的静态变量
    private static MyApplication instance;

    /**
     * Overwritten by loadGlobalParameter with the integer parsed from a string resource; nothing
     * else in this class reads it.
     */
    private static int globalParameter = 1;

    private static LocalBroadcastManager localBroadcastManager;

    private static FileInputStream inputStream;

    private static FileOutputStream outputStream;

    private static boolean sendRecvFlag;

    private static ParcelFileDescriptor fileDescriptor;

    /** The channel flag: upload threads wait in a loop for another thread to set it. */
    private static volatile boolean canSend = true;

    private static int loginType;

    private static boolean isWifiConnect;

    private static boolean updateFlag;

    private static boolean isUsbAttached;

    /**
     * Starts as "-1" and is replaced only through setLastStatusCode; no method here reads it back
     * except the getter.
     */
    private static String lastStatusCode = "-1";

    /**
     * Starts at -1 until setDeviceCode stores a code, so callers can tell "not read yet" apart
     * from a real code.
     */
    private static int deviceCode = -1;

    private static String storagePath;

    private static USBUtil usbUtil;

    private static boolean isUsbConnected;

    private static String extraInfo = "";

    private static String extraInfoTwo = "";

    private static boolean isSmartLoggerFlag;

    private static boolean isPidFlag;

    private static int sunSpecType;

    private static String pidVersion = "PIDV2";

    private static String currentUserName;

    private static String firmwareVersion = "";

    private static long lastTime;

    /**
     * Pairs of "code:model name" joined by "|". getDeviceModelName and getKtlModelName split on
     * "|" and then on ":", and return the name of the first pair whose code equals the argument.
     * The pairs are not in numeric order and some names repeat under different codes, which the
     * lookup tolerates because it compares codes only.
     */
    private static String deviceModelTypes = "0:SUN2000-20KTL|1:SUN2000-17KTL|2:SUN2000-15KTL|3:SUN2000-12KTL|4:SUN2000-10KTL|5:SUN2000-8KTL|6:SUN2000-500KTL|7:SUN2000-500KTL|8:SUN2000-630KTL|9:SUN2000-500KTL|10:SUN2000-630KTL|16:SUN2000-24.5KTL|17:SUN2000-23KTL|18:SUN2000-28KTL|19:SUN2000-33KTL|20:SUN2000-40KTL|21:SUN2000-25KTL-US|22:SUN2000-30KTL-US|23:SUN2000-30KTL-A|24:SUN2000-50KTL-C1|25:SUN2000-22KTL-US|26:SUN2000-42KTL|27:SUN2000-36KTL|28:SUN2000-33KTL-JP|29:SUN2000-40KTL-JP|30:SUN2000-50KTL|31:SUN2000-43KTL-IN-C1|32:SUN2000-24.7KTL-JP|33:SUN2000-60KTL-HV-D1|34:SUN2000-45KTL-US-HV-D0|35:SUN2000-40KTL-US|36:SUN2000-33KTL-US|37:SUN2000-36KTL-US|38:SUN2000-55KTL-HV-D1|39:SUN2000-55KTL-IN-HV-D1|40:SUN2000-55KTL-HV-D1-001|41:SUN2000-60KTL-HV-D1-001|42:SUN2000-36KTL-D|43:SUN2000-33KTL-A|44:SUN2000-33KTL-E001|45:SUN2000-70KTL-C1|46:SUN2000-65KTL-M0|47:SUN2000-60KTL-M1|48:SUN2000-70KTL-INM0|49:SUN2000-55KTL-M0|50:SUN2000-50KTL-M0|51:SUN2000-63KTL-JPM0|52:SUN2000-56KTL-JPM0|53:SUN2000-50KTL-JPM0|54:SUN2000-65KTL-C1|55:SUN2000-60KTL-M0|70:SUN2000-100KTL-USH0|71:SUN2000-100KTL-H1|72:SUN2000-100KTL-H0|73:SUN2000-90KTL-H1|74:SUN2000-95KTL-INH0|75:SUN2000-90KTL-H0|76:SUN2000-63KTL-JPH0|77:SUN2000-105KTL-H0|78:SUN2000-100KTL-H2|79:SUN2000-105KTL-H1|80:SUN2000-105KTL-USH0|81:SUN2000-90KTL-H2|82:SUN2000-95KTL-INH1|56:SUN2000-75KTL-C1|57:SUN2000-70KTL-INM1|58:SUN2000-65KTL-M1|59:SUN2000-50KTL-JPM1|60:SUN2000-29.9KTL";

    /**
     * The single timeout dialog used by exitToLogin. An old one that is still showing is dismissed
     * before a new one replaces it, so at most one is on screen.
     */
    private static LoadingDialog2 timeoutDialog;

    /**
     * Shared by showExitDialog and showReloginDialog. Each dismisses the previous dialog before
     * building its own, so the two never stack, and the positive click nulls the field again.
     */
    private static TipDialog singleDialog;

    /**
     * While false, releaseLoginState and exitAppWithoutDialog write value "170" to register 49999
     * on a background thread before leaving. exitToLogin, restartApp and resetConnection put it
     * back to true.
     */
    private static boolean connectFlag = true;

    /**
     * Starts at -1. Modes 1 and 3 make the exit paths stop ConnectService and close wifiSocket,
     * and make the heartbeat head 0. Mode 2 turns a protocol version with "D3." into device type 7
     * instead of 6.
     */
    private static int loginMode = -1;

    private static boolean relogin;

    private static String cachedValue;

    private static boolean isLoggedIn;

    /**
     * Starts at "1"; only the getter and setter touch it here.
     */
    private static String loggerVersion = "1";

    private static int protocolIndex;

    private static boolean updating;

    private static boolean inverterUpgrade;

    private static boolean isSmartLogger;

    private static boolean setPwd;

    private static String flagData;

    private static String flagData2;

    private static boolean flagA;

    private static boolean flagB;

    private static boolean flagC;

    private static boolean flagD;

    private static boolean flagE;

    /**
     * Starts empty, so getDeviceType returns 0 until setProtocolVersion stores a version string;
     * resolveDeviceType matches it by substring only.
     */
    private static String protocolVersion = "";

    private static boolean flagF;

    private static int flagInt;

    private static int flagIntTwo;

    /**
     * Replaced as a whole by setDeviceMap. getDeviceMap returns the live map, so callers that
     * change it change the shared state.
     */
    private static Map<Integer, DeviceInfo> deviceMap = new HashMap<Integer, DeviceInfo>();

    private static String inverterModel;

    private static String handshakeAddress;

    private static String loginName = "";

    private static int runningStatus;

    private static Context appContext;

    /**
     * The default text has three lines, L1, L2 and L3, each "NA", and stays until another class
     * assigns this public field; the next two fields start the same way.
     */
    public static String serialNumberCurMbb = "L1:NA\nL2:NA\nL3:NA";

    public static String serialNumberFourMbb = "L1:NA\nL2:NA\nL3:NA";

    public static String serialNumberMbb = "L1:NA\nL2:NA\nL3:NA";

    public static boolean blueConnect;

    /**
     * Public and also set through setCommand; starts at "1".
     */
    public static String command = "1";

    public static boolean DISCONN_CHECK;

    public static String rootMbb;

    /**
     * CSV data
     */
    public static String csvCurve = "";

    /**
     * While set, a U16 register that reads 65535 keeps that number instead of becoming "NA". Set
     * before the network parameter and status register reads that need the raw value.
     */
    public static boolean keepRawMaxValue;

    /**
     * Characteristic code read from the equipment, sent with an inverter upgrade.
     */
    public static String publicText;

    /**
     * Feature code of the version that a SmartLogger upgrade targets.
     */
    public static String publicValue;

    private static boolean enterApp;

    private static boolean logDownloading;

    private static String language = "";

    private static String country = "";

    private static boolean customizedVersion;

    private static boolean offlineMode;

    private static boolean bmsSupported;

    private static boolean simpleMode;

    private static boolean userLocked;

    private static boolean param14175Supported;

    private static boolean param40130Supported;

    private static boolean smartLogger1000A;

    private static boolean extendedVersion;

    private static boolean groupFiveQueryDisabled;

    private static boolean incomeRatioCustomized;

    private static boolean inPatrol;

    private static boolean challenging;

    private static boolean appRunning;

    private static boolean loginStarted;

    private static boolean startFromTool;

    private static boolean usbRequesting;

    private static boolean refreshFlag;

    private static int timeoutCount;

    private static String filterText;

    private static int curLoginState;

    /**
     * BluetoothSocket.
     */
    private static BluetoothSocket bluetoothSocket;

    /**
     * Socket to communicate with Wi-Fi.
     */
    private static Socket wifiSocket;

    private static boolean canConnect = true;

    private static int pollCount;

    private static boolean isVpnConnected;

    /**
     * 活动的上下文
     */
    private static Stack<Activity> acts = new Stack<Activity>();

    /**
     * One reader shared by the whole process and returned by getConnectionManager, so any state it
     * keeps survives from one screen to the next.
     */
    private static RegisterReader2 registerReader = new RegisterReader2();

    /**
     * The live list returned by getDeviceList; callers fill and clear it in place, because no
     * setter replaces it.
     */
    private static ArrayList<EsnInfo> scanDeviceList = new ArrayList<EsnInfo>();

    /**
     * Returned as is by getMainDeviceList. It is never replaced, so every caller sees the same
     * list object.
     */
    private static ArrayList<EsnInfo> mainDeviceList = new ArrayList<EsnInfo>();

    private static String csvPath = Environment.getExternalStorageDirectory() + "/Inverterapp/csv/";

    /**
     * sendRequest checks the byte after function 0x41 against this table first, then longTimeOut,
     * then middleTimeOut. A match here gives 10000 ms. The three tables share no value, so the
     * order of the checks does not change the result today; a value added to two tables would take
     * the timeout of the first table checked.
     */
    private static final byte[] shortTimeOut = new byte[] {0x05, 0x06, 0x25, 0x0C};
    /**
     * A request whose sub-byte is in this table waits 20000 ms in sendRequest, e.g. 0x07 or 0x13.
     */
    private static final byte[] longTimeOut = new byte[] {0x07, 0x01, 0x02, 0x03, 0x04, 0x0D, 0x08, 0x10, 0x11, 0x13,
            0x14, 0x15};
    /**
     * A request whose sub-byte is in this table waits 5000 ms in sendRequest, e.g. 0x16 or 0x26.
     */
    private static final byte[] middleTimeOut = new byte[] {0x16, 0x0E, 0x27, 0x28, 0x0F, 0x26};

    private static Map<Integer, String> typeNameMap = new HashMap<Integer, String>();

    private static Map<Integer, DeviceInfo> deviceByIdMap = new HashMap<Integer, DeviceInfo>();

    /**
     * Replaced as a whole by setDeviceInfoList; the getter returns the live list.
     */
    private static List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();

    /**
     * Drawable ids for a running inverter, keyed by the device type code from normalizeDeviceType.
     * getInverterStatusImage rewrites every entry on each call, and the "33856" entry depends on
     * the device passed, so it holds whatever the latest call put there.
     */
    private static Map<String, Integer> inverters = new HashMap<String, Integer>();
    /**
     * Drawables used for status 1 and status 45056 by the inverter status image helpers, keyed
     * like inverters.
     */
    private static Map<String, Integer> inverterBusyImage = new HashMap<String, Integer>();
    /**
     * Drawables used when the status is empty, 3 or any code the status helpers do not name, keyed
     * like inverters.
     */
    private static Map<String, Integer> inverterIdleImage = new HashMap<String, Integer>();
    /**
     * Drawables used only for status 4 in getStatusImageByStatus.
     */
    private static Map<String, Integer> inverterLoadingImage = new HashMap<String, Integer>();

    /**
     * Running drawables for non-inverter devices, keyed by the type that resolveDeviceImageType
     * returns; getDeviceStatusImage fills it again on every call.
     */
    private static Map<String, Integer> deviceTypeImage = new HashMap<String, Integer>();

    /**
     * Offline drawables for non-inverter devices. getDeviceStatusImage also uses its keys as the
     * list of known types: a type missing here makes that method return 0.
     */
    private static Map<String, Integer> offLineImage = new HashMap<String, Integer>();

    /**
     * Busy drawables, filled for the two PID type codes only and used when such a device reports a
     * status other than 2.
     */
    private static Map<String, Integer> busyImage = new HashMap<String, Integer>();

    /**
     * Drawables for status 49152 (device being added), filled for the two PID type codes; other
     * types get 0.
     */
    private static Map<String, Integer> idleImage = new HashMap<String, Integer>();

    /**
     * Icon per normalized type code, filled again on every call to getDeviceIconImage.
     */
    private static Map<String, Integer> DEVICE_ICON_RESID = new HashMap<String, Integer>();

    private static ArrayList<HashMap<String, String>> paramList = new ArrayList<HashMap<String, String>>();

    /**
     * Final, so the reference never changes; getDeviceGroups returns the live map for callers to
     * fill.
     */
    private static final Map<Integer, List<DeviceInfo>> deviceGroups = new HashMap<Integer, List<DeviceInfo>>();

    private int smartLoggerVersion;

    private String sessionId;

    /**
     * Created once in onCreate and wrapped by the heartbeat task. getBaseClient, getDataClient and
     * getModbusClient all return this one object, and sendRequest sends through it.
     */
    private ModbusTcpRtuChannel baseClient;

    /**
     * Started lazily by getAppHandler and kept running for the life of the process; nothing here
     * quits it.
     */
    private HandlerThread appHandlerThread;

    /**
     * Started lazily by getSendRecvHandler on its first call; every later call reuses the same
     * looper thread.
     */
    private HandlerThread sendRecvThread;

    private Handler sendRecvHandler;

    private Handler appHandler;

    private StoragePathManager pathManager;

    private String scannedStoragePath;

    private String externalStoragePath;

    private String defaultStoragePath;

    private String ipAddress;

    private String macAddress;

    private String hostName;

    private String wifiName;

    private String wifiPassword;

    private String loginPassword;

    /**
     * Read by the heartbeat head provider set up in onCreate: while true and the login mode is not
     * 1 or 3, the head is 1.
     */
    private boolean isConnected = false;

    /**
     * 是否断开连接
     */
    public boolean isConnectCheck = false;

    /**
     * Set to true only by the positive click of the relogin dialog; this class never resets it.
     */
    public boolean userExited = false;

    private boolean threeRs485Port;

    private boolean powerNetTipSkipped;

    private int exitType;

    /**
     * Default role until setCurrentUserRole stores another one.
     */
    private String currentUserRole = "Common User";

    private boolean enabled = true;

    public static ArrayList<EsnInfo> getMainDeviceList() {
        return mainDeviceList;
    }

    public static boolean isWifiConnect() {
        return isWifiConnect;
    }

    public static void setWifiConnect(boolean isWifiConnect) {
        MyApplication.isWifiConnect = isWifiConnect;
    }

    /**
     * This getter and the next two return the same baseClient, typed as the base channel or as the
     * concrete TCP/RTU channel.
     */
    public ModbusChannel getBaseClient() {
        return baseClient;
    }

    public ModbusChannel getDataClient() {
        return baseClient;
    }

    public ModbusTcpRtuChannel getModbusClient() {
        return baseClient;
    }

    /**
     * Linear scan that stops at the first equal byte; an empty array gives false.
     */
    private boolean isArray(byte[] arr, byte value) {
        boolean result = false;
        for (byte num : arr) {
            if (num == value) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Picks a timeout from the request bytes, then hands the frame to baseClient unchanged.
     * Requests that are not function 0x41 always wait 3000 ms.
     */
    public void sendRequest(byte[] req, ModbusCallback callback) {
        int timeout = 3000;
        byte func;
        byte funcCode;
        // A Modbus TCP frame starts with a 7-byte MBAP header, so the function code is at index 7
        // and the byte after it at index 8. An RTU frame starts with one address byte, so the same
        // two bytes are at indexes 1 and 2. A frame shorter than these indexes throws
        // ArrayIndexOutOfBoundsException.
        if (baseClient.getMode() == ModbusTcpRtuChannel.ProtocolMode.MODBUS_TCP) {
            func = req[7];
            funcCode = req[8];
        } else {
            func = req[1];
            funcCode = req[2];
        }
        // Only function 0x41 gets a longer wait, chosen from the byte after it: e.g. 0x05 gives
        // 10000 ms, 0x07 gives 20000 ms, 0x16 gives 5000 ms, and a byte in no table keeps 3000 ms.
        if (func == 0x41) {
            if (isArray(shortTimeOut, funcCode)) {
                timeout = 10000;
            } else if (isArray(longTimeOut, funcCode)) {
                timeout = 20000;
            } else if (isArray(middleTimeOut, funcCode)) {
                timeout = 5000;
            }
        }
        baseClient.sendRaw(req, timeout, 1, callback);
    }

    /**
     * Creates the thread and handler on the first call and returns the same handler after that, so
     * every task posted here runs one at a time on the "app handler" thread.
     */
    public Handler getAppHandler() {
        if (appHandler == null) {
            appHandlerThread = new HandlerThread("app handler");
            appHandlerThread.start();
            appHandler = new Handler(appHandlerThread.getLooper());
        }
        return appHandler;
    }

    public static boolean isFlagA() {
        return flagA;
    }

    /**
     * 设置标识A.
     *
     * @param flagA boolean
     */
    public static void setFlagA(boolean flagA) {
        MyApplication.flagA = flagA;
    }

    public static boolean isFlagB() {
        return flagB;
    }

    /**
     * 设置标识B.
     *
     * @param flagB boolean
     */
    public static void setFlagB(boolean flagB) {
        MyApplication.flagB = flagB;
    }

    /**
     * Stores the first capability flag string, read from its end by isProtocolFlagSet, and logs
     * each new value.
     */
    public static void setFlagData(String data) {
        flagData = data;
        LogUtils.logInfo("flagData:" + data);
    }

    public static String getFlagData() {
        return flagData;
    }

    /**
     * Second flag string, used by isProtocolFlagSet for feature ordinals above 32.
     */
    public static void setFlagData2(String data) {
        flagData2 = data;
        LogUtils.logInfo("flagData2:" + data);
    }

    public static String getFlagData2() {
        return flagData2;
    }

    public static void setFlagC(boolean flag) {
        flagC = flag;
    }

    /**
     * 判断是否具有某一功能
     *
     * @param feature 功能码
     * @return boolean
     */
    public static boolean isProtocolFlagSet(RegisterIdMap.ProtocolFeature feature) {
        // The enum ordinal is the position in the flag strings. Reordering or inserting constants
        // in RegisterIdMap.ProtocolFeature changes which flag each feature reads.
        int featureCode = feature.ordinal();
        // Worked example: ordinal 5 reads position 5 of flagData; ordinal 35 becomes 35 - 32 = 3
        // and reads position 3 of flagData2. Ordinal 32 itself is not above 32, so it still reads
        // flagData at position 32.
        String flagData = getFlagData();
        if (featureCode > 32) {
            featureCode -= 32;
            flagData = getFlagData2();
        }
        // Only the exact character "1" counts as supported; any other result, including what
        // charAtFromEnd returns for a null string or a missing position, gives false.
        String result = DeviceCapabilityService.charAtFromEnd(flagData, featureCode);
        if ("1".equals(result)) {
            return true;
        }
        return false;
    }

    public static boolean isFlagD() {
        return flagD;
    }

    public static void setFlagD(boolean flag) {
        flagD = flag;
    }

    public static boolean isSetPwd() {
        return setPwd;
    }

    public static void setSetPwd(boolean isSet) {
        setPwd = isSet;
    }

    public static boolean isInverterUpgrade() {
        return inverterUpgrade;
    }

    public static void setInverterUpgrade(boolean inverterUpgrade) {
        MyApplication.inverterUpgrade = inverterUpgrade;
    }

    public static boolean isUsbAttached() {
        return isUsbAttached;
    }

    public static void setUsbAttached(boolean isUsbAttached) {
        MyApplication.isUsbAttached = isUsbAttached;
    }

    public String getCurrentUserRole() {
        return currentUserRole;
    }

    /**
     * set current user role.
     *
     * @param currentUserRole current userRole
     */
    public void setCurrentUserRole(String currentUserRole) {
        this.currentUserRole = currentUserRole;
    }

    public static int getLoginType() {
        return loginType;
    }

    public static void setLoginType(int loginType) {
        MyApplication.loginType = loginType;
    }

    /**
     * Holds whatever setStoragePath last stored; checkLanguageChange compares it with the locale
     * language.
     */
    public static String getStoragePath() {
        return storagePath;
    }

    public static void setStoragePath(String storagePath) {
        MyApplication.storagePath = storagePath;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static boolean isUsbConnected() {
        return isUsbConnected;
    }

    public static void setUsbConnected(boolean isUsbConnected) {
        MyApplication.isUsbConnected = isUsbConnected;
    }

    public static String getLastStatusCode() {
        return lastStatusCode;
    }

    public static void setLastStatusCode(String lastStatusCode) {
        MyApplication.lastStatusCode = lastStatusCode;
    }

    public static int getDeviceCode() {
        return deviceCode;
    }

    public static boolean isSmartLoggerFlag() {
        return isSmartLoggerFlag;
    }

    public static void setSmartLoggerFlag(boolean isSmartLoggerFlag1) {
        MyApplication.isSmartLoggerFlag = isSmartLoggerFlag1;
    }

    public static boolean isPidFlag() {
        return isPidFlag;
    }

    public static void setPidFlag(boolean isPidFlag1) {
        MyApplication.isPidFlag = isPidFlag1;
    }

    public static int getSunSpecType() {
        return sunSpecType;
    }

    /**
     * set sun sepc type.
     *
     * @param specType specType
     */
    public static void setSunSpecType(int specType) {
        MyApplication.sunSpecType = specType;
    }

    /**
     * check sun sepc type flag.
     *
     * @param sunType sunType
     * @return result
     */
    public static boolean isSpecialType1(int sunType) {
        // Arrays.asList on an Integer[] gives a List<Integer>, and indexOf boxes sunType and
        // compares with equals, so e.g. 5 gives index 1 (true) and 2 gives -1 (false). The two
        // methods below work the same way with their own sets.
        Integer[] sunTypes = new Integer[] {1, 5, 8, 11, 12};
        return -1 != Arrays.asList(sunTypes).indexOf(sunType);
    }

    /**
     * check sun sepc type flag.
     *
     * @param sunType sunType
     * @return result
     */
    public static boolean isSpecialType2(int sunType) {
        Integer[] sunTypes = new Integer[] {10, 15};
        return -1 != Arrays.asList(sunTypes).indexOf(sunType);
    }

    /**
     * check sun sepc type flag.
     *
     * @param sunType sunType
     * @return result
     */
    public static boolean isSpecialType3(int sunType) {
        Integer[] sunTypes = new Integer[] {4, 7};
        return -1 != Arrays.asList(sunTypes).indexOf(sunType);
    }

    public static void setDeviceCode(int deviceCode1) {
        MyApplication.deviceCode = deviceCode1;
    }

    /**
     * Defaults to "PIDV2"; isPidDeviceMode is true only after this is set to exactly "PID".
     */
    public static String getPidVersion() {
        return pidVersion;
    }

    /**
     * set pid version.
     *
     * @param pidVersion pid version
     */
    public static void setPidVersion(String pidVersion) {
        MyApplication.pidVersion = pidVersion;
    }

    public static int getLoginMode() {
        return loginMode;
    }

    public static void setLoginMode(int loginMode1) {
        MyApplication.loginMode = loginMode1;
    }

    public static boolean isFlagE() {
        return flagE;
    }

    public static void setFlagE(boolean flagE1) {
        MyApplication.flagE = flagE1;
    }

    /**
     * 设置设备信息列表.
     *
     * @param deviceInfoList DeviceList
     */
    public static void setDeviceInfoList(List<DeviceInfo> deviceInfoList) {
        // Replaces the reference. Callers that kept the old list keep reading the old contents.
        MyApplication.deviceInfoList = deviceInfoList;
    }

    /**
     * 获取设备信息.
     *
     * @return DeviceList
     */
    public static List<DeviceInfo> getDeviceInfoList() {
        return deviceInfoList;
    }

    /**
     * 根据deviceId取出放在map中的设备.
     *
     * @param deviceByIdMap deviceByIdMap
     */
    public static void setDeviceByIdMap(Map<Integer, DeviceInfo> deviceByIdMap) {
        // Replaces the whole map; the getter below returns the live object.
        MyApplication.deviceByIdMap = deviceByIdMap;
    }

    public static Map<Integer, DeviceInfo> getDeviceByIdMap() {
        return deviceByIdMap;
    }

    public static boolean isSmartLogger() {
        return isSmartLogger;
    }

    public static void setSmartLogger(boolean isSmartLogger1) {
        MyApplication.isSmartLogger = isSmartLogger1;
    }

    public static boolean isUpdating() {
        return MyApplication.updating;
    }

    public static void setUpdating(boolean isupdating) {
        MyApplication.updating = isupdating;
    }

    public static String getCommand() {
        return command;
    }

    public static void setCommand(String command1) {
        MyApplication.command = command1;
    }

    public static boolean isRelogin() {
        return relogin;
    }

    public static void setRelogin(boolean isRELOGIN) {
        MyApplication.relogin = isRELOGIN;
    }

    public static int getProtocolIndex() {
        return protocolIndex;
    }

    public static void setProtocolIndex(int protocolIndex1) {
        MyApplication.protocolIndex = protocolIndex1;
    }

    public static String getLoggerVersion() {
        return loggerVersion;
    }

    public static void setLoggerVersion(String loggerVersion1) {
        MyApplication.loggerVersion = loggerVersion1;
    }

    public static boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * The exit paths stop the heartbeat but do not restart it; only a true value here does.
     * Setting false changes the flag only.
     */
    public static void setLoggedIn(boolean isLoggedIn1) {
        MyApplication.isLoggedIn = isLoggedIn1;
        // Each login beats again: the exit paths stop the heartbeat that onCreate started.
        if (isLoggedIn1) {
            HeartbeatManager.getInstance().restart();
        }
    }

    /**
     * Same lazy pattern as getAppHandler, on a separate "sendRecv" thread, so send/receive work
     * does not queue behind app tasks.
     */
    public Handler getSendRecvHandler() {
        if (sendRecvHandler == null) {
            sendRecvThread = new HandlerThread("sendRecv");
            sendRecvThread.start();
            sendRecvHandler = new Handler(sendRecvThread.getLooper());
        }
        return sendRecvHandler;
    }

    public static String getCurrentUserName() {
        return currentUserName;
    }

    /**
     * set username.
     *
     * @param currentUserName1 username
     */
    public static void setCurrentUserName(String currentUserName1) {
        // The name is always kept in memory. It is saved only when it is non-empty and a current
        // activity exists to open the preferences; an empty name clears the memory copy and leaves
        // the saved one alone.
        MyApplication.currentUserName = currentUserName1;
        if (!TextUtils.isEmpty(currentUserName1)) {
            Activity currentActivity = InverterConfig.getCurrentActivity();
            if (currentActivity != null) {
                // File "inverterName" opened with mode 0 (MODE_PRIVATE). commit writes
                // synchronously on the calling thread, so getOrLoadUserName can read the name back
                // right away.
                SharedPreferences sharedPreferences = currentActivity.getSharedPreferences("inverterName", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("currentUserName", currentUserName1);
                editor.commit();
            } else {
                LogUtils.logInfo("setCurrentUName activity is null!");
            }
        }
    }

    /**
     * get username or load it from the shared preferences again.
     */
    public static String getOrLoadUserName() {
        // Returns the in-memory name when present. Otherwise the name has been lost, for example
        // after the process restarted, and it falls back to the saved copy.
        if (TextUtils.isEmpty(MyApplication.getCurrentUserName())) {
            boolean isLoginAPP = isLoginAPP();
            LogUtils.logInfo("currentUName is null!isLoginAPP() = " + isLoginAPP);
            if (isLoginAPP) {
                // Losing the name while a screen past login is open sends the exit broadcast, yet
                // the method still goes on to return a name.
                sendExitBroadcast();
            }
            Activity currentActivity = InverterConfig.getCurrentActivity();
            if (currentActivity != null) {
                SharedPreferences sf = currentActivity.getSharedPreferences("inverterName", 0);
                // "Operator" is the default when nothing was saved, and it is also the result when
                // no activity is current. setCurrentUserName then stores the loaded value in
                // memory and saves it again.
                String name = sf.getString("currentUserName", "Operator");
                setCurrentUserName(name);
                return name;
            } else {
                LogUtils.logInfo("checkUser() activity is null!");
            }
            return "Operator";
        } else {
            return MyApplication.getCurrentUserName();
        }
    }

    /**
     * True only when a current activity exists and it is not the login, tool-set, ESN
     * list/edit/result or code capture screen; with no current activity it is false.
     */
    private static boolean isLoginAPP() {
        if (InverterConfig.getCurrentActivity() != null
            && !((InverterConfig.getCurrentActivity() instanceof LoginActivity)
            || (InverterConfig.getCurrentActivity() instanceof ToolSetActivity)
            || (InverterConfig.getCurrentActivity() instanceof ESNActivity)
            || (InverterConfig.getCurrentActivity() instanceof ESNListActivity)
            || (InverterConfig.getCurrentActivity() instanceof ESNModActivity)
            || (InverterConfig.getCurrentActivity() instanceof ESNResultActivity) || (
                InverterConfig.getCurrentActivity() instanceof MipcaActivityCapture))) {
            return true;
        }
        return false;
    }

    /**
     * 设置当前登录用户的登录信息.
     *
     * @param loginState login state
     */
    public static void setLoginState(int loginState) {
        MyApplication.curLoginState = loginState;
    }

    public static boolean isVpnConnected() {
        return isVpnConnected;
    }

    public static void setVpnIsConnected(boolean isVpn) {
        isVpnConnected = isVpn;
    }

    public static String getProtocolVersion() {
        return protocolVersion;
    }

    public static void setProtocolVersion(String version) {
        LogUtils.logInfo("protocolVersion:" + version);
        MyApplication.protocolVersion = version;
    }

    public static void setLocalBroadcastManager(LocalBroadcastManager localBroadcastManager1) {
        MyApplication.localBroadcastManager = localBroadcastManager1;
    }

    public static void setFlagF(boolean flag) {
        MyApplication.flagF = flag;
    }

    public static boolean isFlagF() {
        return flagF;
    }

    public static int getFlagInt() {
        return flagInt;
    }

    public static void setFlagInt(int flagInt) {
        MyApplication.flagInt = flagInt;
    }

    public static int getFlagIntTwo() {
        return flagIntTwo;
    }

    public static void setFlagIntTwo(int flagIntTwo) {
        MyApplication.flagIntTwo = flagIntTwo;
    }

    public static String getFirmwareVersion() {
        return firmwareVersion;
    }

    public static void setFirmwareVersion(String firmwareVersion1) {
        MyApplication.firmwareVersion = firmwareVersion1;
    }

    /**
     * Both checks rest on getDeviceType, which is computed again from protocolVersion and
     * firmwareVersion on each call.
     */
    public static boolean isTypeOneOrFive() {
        int deviceType = getDeviceType();
        if (deviceType == 1 || deviceType == 5) {
            return true;
        }
        return false;
    }

    public static ArrayList<HashMap<String, String>> getParamList() {
        return paramList;
    }

    public static void setParamList(ArrayList<HashMap<String, String>> paramList) {
        MyApplication.paramList = paramList;
    }

    /**
     * Types 1, 5, 6, 8 and 10 always pass. Type 3 passes only when the firmware string contains
     * one of the two listed versions, so a null firmware fails.
     */
    public static boolean isVersionSupported() {
        int deviceType = getDeviceType();
        if (deviceType == 1 || deviceType == 5 || deviceType == 6 || deviceType == 8 || deviceType == 10) {
            return true;
        } else if (deviceType == 3) {
            if (null != firmwareVersion
                && (firmwareVersion.contains("V200R001C91") || firmwareVersion.contains("V200R001C93"))) {
                return true;
            }
        }
        return false;
    }

    public static Map<Integer, DeviceInfo> getDeviceMap() {
        return deviceMap;
    }

    public static void setDeviceMap(Map<Integer, DeviceInfo> deviceMap) {
        MyApplication.deviceMap = deviceMap;
    }

    public static String getInverterModel() {
        return inverterModel;
    }

    public static void setInverterModel(String inverterModel) {
        MyApplication.inverterModel = inverterModel;
    }

    /**
     * Not cached: each call parses protocolVersion again, so the answer follows the latest
     * setProtocolVersion, setFirmwareVersion and setLoginMode.
     */
    public static int getDeviceType() {
        int type = 0;
        if (protocolVersion != null) {
            type = resolveDeviceType();
        }
        return type;
    }

    /**
     * The checks run in this order and the first substring found decides. Worked example:
     * "...D3.1..." skips the D2 and D2.3/D7 tests and goes to resolveV3Type, giving 7 in login
     * mode 2 and 6 otherwise. A version containing none of the markers gives 0.
     */
    private static int resolveDeviceType() {
        // D2.2 and D6. share one rule: firmware containing V200R002C00 or V200R002C01 gives 1,
        // anything else (null included) gives 0.
        if (protocolVersion.contains("D2.2") || protocolVersion.contains("D6.")) {
            return resolveV2R2Type();
        } else if (protocolVersion.contains("D2.0")) {
            return resolveV2Type();
        } else if (protocolVersion.contains("D2.3") || protocolVersion.contains("D7.")) {
            return 5;
        } else if (protocolVersion.contains("D3.")) {
            return resolveV3Type();
        } else if (protocolVersion.contains("D4.")) {
            return 8;
        } else if (protocolVersion.contains("D1.")) {
            return 4;
        } else if (protocolVersion.contains("D5.")) {
            return 10;
        } else {
            return 0;
        }
    }

    /**
     * Login mode 2 picks 7; every other mode, -1 included, gives 6.
     */
    private static int resolveV3Type() {
        if (MyApplication.getLoginMode() == 2) {
            return 7;
        }
        return 6;

    }

    /**
     * Firmware V200R001C02 gives 2; any other firmware, or none, gives 3. mapDeviceCodeToType uses
     * the same split for code "32772".
     */
    private static int resolveV2Type() {
        if ((null != (firmwareVersion)) && (firmwareVersion.contains("V200R001C02"))) {
            return 2;
        }
        return 3;

    }

    private static int resolveV2R2Type() {
        if ((null != (firmwareVersion))
            && (firmwareVersion.contains("V200R002C00") || firmwareVersion.contains("V200R002C01"))) {
            return 1;
        }
        return 0;

    }

    /**
     * Maps a device code string to the type numbers that getDeviceType uses, and also gives 11, 12
     * and 15, which getDeviceType never returns. Worked example: "32772" with firmware containing
     * V200R001C02 gives 2, with any other firmware 3. A null or unknown code gives 0.
     */
    public static int mapDeviceCodeToType(String deviceCodeStr, String firmVersion) {
        if ("32774".equals(deviceCodeStr)) {
            return 1;
        } else if ("32778".equals(deviceCodeStr)) {
            return 5;
        } else if ("32772".equals(deviceCodeStr)) {
            if ((null != (firmVersion))
                && (firmVersion.contains("V200R001C02"))) {
                return 2;
            } else {
                return 3;
            }
        } else if ("32771".equals(deviceCodeStr)) {
            return 4;
        } else if ("32779".equals(deviceCodeStr)) {
            return 6;
        } else if ("32773".equals(deviceCodeStr)) {
            return 7;
        } else if ("32781".equals(deviceCodeStr)) {
            return 8;
        } else if ("33856".equals(deviceCodeStr)) {
            return 10;
        } else if ("32788".equals(deviceCodeStr)) {
            return 11;
        } else if ("32790".equals(deviceCodeStr)) {
            return 12;
        } else if ("34816".equals(deviceCodeStr)) {
            return 15;
        } else {
            return 0;
        }
    }

    public static boolean isType5() {
        return 5 == getDeviceType();
    }

    public static boolean isType8() {
        return 8 == getDeviceType();
    }
    
    /**
     * Calls getDeviceType up to three times, parsing the version strings each time.
     */
    public static boolean isType8Or1Or5() {
        return 8 == getDeviceType() || 1 == getDeviceType()
                || 5 == getDeviceType();
    }

    /**
     * use the status to set SUN8000 status.
     */
    public static DeviceInfo setSun8000Status(DeviceInfo deviceInfo, String status) {
        // A status that does not parse stays 0 and so maps to running status "3".
        int sunType = 0;
        try {
            sunType = Integer.parseInt(status);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("get sun8000 status execption:" + e.getMessage());
        }
        // Groups the raw codes into the few running-status strings the image helpers read: "3" for
        // start-up and stop codes, "0" for 512, "4" for 49152, and 45056/45057 passed through as
        // they are.
        switch (sunType) {
            case 0: // 初始化
            case 1: // 绝缘检查
            case 2: // 光照检测
            case 256: // 启动
            case 768:
            case 769:
            case 1024:
            case 1280:
            case 1281:
                deviceInfo.setRunningStatus("3");
                break;

            case 512:
                deviceInfo.setRunningStatus("0");
                break;
            case 45056: // 断开
                deviceInfo.setRunningStatus("45056");
                break;
            case 45057:
                deviceInfo.setRunningStatus("45057");
                break;
            case 49152: // 添加中
                deviceInfo.setRunningStatus("4");
                break;
            // Any other code only logs, leaving the running status that deviceInfo already had;
            // the same object is returned either way.
            default:
                LogUtils.logInfo("getSUN8000Status default case." + sunType);
        }
        return deviceInfo;
    }

    /**
     * 设置设备的当前状态.
     * 
     * @param deviceInfo 设备信息
     * @param status 设备当前的状态码
     * @return DeviceInfo
     */
    public static DeviceInfo setInverterStatus(DeviceInfo deviceInfo, String status) {
        // As in setSun8000Status, text that does not parse becomes 0 and therefore running status
        // "3".
        int sunType = 0;
        try {
            sunType = Integer.parseInt(status);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("get status NumberFormatException");
        }
        // The output values match what getStatusImageByCode expects: "0" picks the running image,
        // "3" the idle image, "4" the loading image, and 45056/45057 the offline and running
        // images. E.g. raw "513" becomes "0" and so shows as running.
        switch (sunType) {
            case 0: // 初始化
            case 1: // 绝缘检查
            case 2: // 光照检测
            case 3: // 交流检测
            case 256: // 启动
            case 768: // 停机(异常)
            case 769: // 停机(强制)
            case 770:
            case 771:
            case 772:
            case 773:
            case 774:
            case 1280:
            case 1281:
            case 1536: // 巡检
            case 1792: // AFCI检查
            case 2048: // IV扫描中
            case 40960:
                deviceInfo.setRunningStatus("3");
                break;
            // These seven codes are the same set that isOnGrid treats as on grid.
            case 512: // 并网
            case 513: // 并网(降功率)
            case 514: // 并网(自降额)
            case 1025:
            case 1026:
            case 1027:
            case 1029:
                deviceInfo.setRunningStatus("0");
                break;
            case 45056: // 断开
                deviceInfo.setRunningStatus("45056");
                break;
            case 45057:
                deviceInfo.setRunningStatus("45057");
                break;
            case 49152: // 添加中
                deviceInfo.setRunningStatus("4");
                break;
            // An unknown code keeps the previous running status, so the device shows whatever
            // state it had before.
            default:
                LogUtils.logInfo(deviceInfo.getDeviceName() + " -->getInverterStatus default case." + sunType);
        }
        return deviceInfo;
    }

    /**
     * 根据不同状态码，去设备的状态描述.
     *
     * @param status deviceStatusCode
     * @return String
     */
    public static String getStatusText(int status, Activity activity) {
        // The decimal number is the fallback text, so a code with no string resource is still
        // shown, e.g. 99999 shows as "99999".
        String statusText = "" + status;
        switch (status) {
            case 0: // 初始化
                statusText = activity.getString(R.string.idle_initializing);
                break;
            case 1: // 绝缘检查
                statusText = activity.getString(R.string.idle_iso_detecting);
                break;
            case 2: // 光照检测
                statusText = activity.getString(R.string.idle_irradiation_detecting);
                break;
            case 3: // 交流检测
                statusText = activity.getString(R.string.idle_grid_detecting);
                break;
            case 256: // 启动
                statusText = activity.getString(R.string.starting);
                break;
            case 512: // 并网
                statusText = activity.getString(R.string.nn_grid);
                break;
            case 513: // 降功率并网
                statusText = activity.getString(R.string.on_grid_limited);
                break;
            case 514: // 自降额并网
                statusText = activity.getString(R.string.on_grid_self_reduction);
                break;
            case 768: // 停机(异常)
                statusText = activity.getString(R.string.shutdown_abnormal);
                break;
            case 769: // 停机(强制)
                statusText = activity.getString(R.string.shutdown_forced);
                break;
            case 1025:
                statusText = activity.getString(R.string.grid_dispatch);
                break;

            case 1026:
                statusText = activity.getString(R.string.grid_dispatch_cureve);
                break;

            case 40960: // 未光照停机
                statusText = activity.getString(R.string.idle_no_irradiation);
                break;
            // Codes not named above go on to getStatusTextExtra, which keeps the same number
            // fallback.
            default:
                statusText = getStatusTextExtra(status, activity);
                break;
        }
        return statusText;
    }

    private static String getStatusTextExtra(int status, Activity activity) {
        String statusText = "" + status;
        switch (status) {
            case 770: // 停机(OVGR)
                statusText = activity.getString(R.string.inverter_shutdown_ovgr);
                break;
            case 771: // 停机(通信断)
                statusText = activity.getString(R.string.inverter_shutdown_comm_disconnected);
                break;
            case 772: // 停机(限制)
                statusText = activity.getString(R.string.shutdown_limit);
                break;
            case 773: // 停机(手动)
                statusText = activity.getString(R.string.shutdown_manual);
                break;
            case 774: // 停机(开关断开)
                statusText = activity.getString(R.string.shutdown_switch_off);
                break;
            case 1027:
                statusText = activity.getString(R.string.dev_status_pfu_adjust);
                break;
            case 1029:
                statusText = activity.getString(R.string.dev_status_qp_adjust);
                break;
            case 1280:
                statusText = activity.getString(R.string.spot_check);
                break;
            case 1281:
                statusText = activity.getString(R.string.spot_checking);
                break;
            case 1536:
                statusText = activity.getString(R.string.inspecting);
                break;
            case 1792:
                statusText = activity.getString(R.string.afci_check);
                break;
            case 2048:
                statusText = activity.getString(R.string.iv_scaning);
                break;
            case 2304:
                statusText = activity.getString(R.string.input_check);
                break;
            // For status 2560 the text is set only when the equipment version is "v3"; otherwise
            // the number stays as the text.
            case 2560:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    statusText = activity.getString(R.string.running_off_line_charge);
                }
                break;
            case 45056: // 断开
                statusText = activity.getString(R.string.status_disconnect);
                break;
            case 49152: // 添加中
                statusText = activity.getString(R.string.inverter_adding);
                break;
            default:
                LogUtils.logInfo("default case.");
        }
        return statusText;
    }

    public static String getPidStatusText(String status, Context context) {
        String result = "";
        int pidStatus;
        try {
            pidStatus = Integer.parseInt(status);
        } catch (NumberFormatException e) {
            // Text that does not parse is treated as 0 and so shows the first PID status string
            // instead of an error.
            pidStatus = 0;
            LogUtils.logInfo("getPIDStatus execption:" + e.getMessage());
        }
        switch (pidStatus) {
            case 0:
                result = context.getString(R.string.pid_status0);
                break;
            case 1:
                result = context.getString(R.string.pid_status1);
                break;
            case 2:
                result = context.getString(R.string.pid_status2);
                break;
            case 3:
                result = context.getString(R.string.pid_status3);
                break;
            case 4:
                result = context.getString(R.string.pid_status4);
                break;
            case 5:
                result = context.getString(R.string.pid_status5);
                break;
            case 6:
                result = context.getString(R.string.pid_status6);
                break;
            case 7:
                result = context.getString(R.string.pid_status7);
                break;
            case 8:
                result = context.getString(R.string.pid_status8);
                break;
            case 9:
                result = context.getString(R.string.pid_status9);
                break;
            case 10:
                result = context.getString(R.string.pid_status10);
                break;
            case 11:
                result = context.getString(R.string.pid_status11);
                break;
            case 49152:
                result = context.getString(R.string.inverter_adding);
                break;
            // An unknown code returns the empty string, unlike getStatusText, which falls back to
            // the number.
            default:
                LogUtils.logInfo("2 getPIDStatus default case." + pidStatus);
        }
        return result;
    }

    /**
     * 定义单例模式.
     *
     * @param instance s
     */
    public static void setInstance(MyApplication instance) {
        MyApplication.instance = instance;
    }

    public static boolean isConnectFlag() {
        return connectFlag;
    }

    public static void setConnectFlag(boolean connectFlag1) {
        MyApplication.connectFlag = connectFlag1;
    }

    public static String getDeviceTypeName() {
        return deviceTypeName;
    }

    public static void setDeviceTypeName(String deviceTypeNames) {
        MyApplication.deviceTypeName = deviceTypeNames;
    }

    /**
     * Read by threads that loop until it turns true; the volatile field makes a value set on
     * another thread visible to them.
     */
    public static boolean canSend() {
        return canSend;
    }

    /**
     * Each change is logged through LogProxy, so the log shows when sending was blocked and
     * released.
     */
    public static void setCanSend(boolean canSend) {
        LogProxy.log("setCanSendFlag", "isCanSendFlag:" + canSend);
        MyApplication.canSend = canSend;
    }

    public static boolean isSendRecvFlag() {
        return sendRecvFlag;
    }

    public static void setSendRecvFlag(boolean sendRecvFlag1) {
        MyApplication.sendRecvFlag = sendRecvFlag1;
    }

    public static boolean isAppExiting() {
        return exitingFlag;
    }

    public static void setAppExiting(boolean isExiting1) {
        exitingFlag = isExiting1;
    }

    /**
     * 设置文件描述符.
     *
     * @param parcelFileDescriptor ParcelFileDescriptor
     */
    public static void setFileDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        fileDescriptor = parcelFileDescriptor;
    }

    public static FileInputStream getInputStream() {
        return inputStream;
    }

    public static void setInputStream(FileInputStream fileinput) {
        inputStream = fileinput;
    }

    public static void setOutputStream(FileOutputStream fileOutput) {
        outputStream = fileOutput;
    }

    /**
     * get instance.
     *
     * @return singleton
     */
    public static MyApplication getInstance() {
        // Null until onCreate calls setInstance. Static helpers such as loadGlobalParameter,
        // exitAppUser and restartApp call through it and need the application to be created first.
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getSmartLoggerVersion() {
        return smartLoggerVersion;
    }

    public void setSmartLoggerVersion(int smartLoggerVersion) {
        this.smartLoggerVersion = smartLoggerVersion;
    }

    public static String getHandshakeAddress() {
        return handshakeAddress;
    }

    public static void setHandshakeAddress(String handshakeAddress) {
        MyApplication.handshakeAddress = handshakeAddress;
    }

    public static String getLoginName() {
        return loginName;
    }

    public static void setLoginName(String loginName) {
        MyApplication.loginName = loginName;
    }

    public static void setRunningStatus(int runningStatus) {
        MyApplication.runningStatus = runningStatus;
    }

    /**
     * Exact, case-insensitive match on two full version strings; a longer string that only
     * contains one of them does not count.
     */
    public static boolean isLegacyFirmware() {
        return firmwareVersion != null && (firmwareVersion.equalsIgnoreCase("V200R001C00SPC102")
            || firmwareVersion.equalsIgnoreCase("V200R001C02"));
    }

    /**
     * 获取文件的存储路径.
     *
     * @param context Context
     * @param isCsv csv file
     * @param isImportFile import file
     * @return path
     */
    public static String getFileStorePath(Context context, boolean isCsv, boolean isImportFile) {
        // Base folder from the saved "logger_store_path" preference, or the default download path
        // when nothing was saved.
        String path = context.getSharedPreferences("inverterName", 0)
            .getString("logger_store_path", getDefaultDownloadPath());
        // Import files always use the base folder as it is; only other files get a subfolder.
        if (!isImportFile) {
            String typeName = getDeviceTypeName().toLowerCase(Locale.US);
            // CSV files go to "csv/" whatever the device type. Otherwise the device type name
            // picks the folder, e.g. the default name restored by resetConnection leads to
            // "sun2000Log/". A name matching no branch leaves the base folder.
            if (isCsv) {
                path = path + "csv/";
            } else if (typeName.equalsIgnoreCase("SmartLogger2000") || typeName.equalsIgnoreCase("Logger")) {
                path = path + "smartlogger/";
            } else if (typeName.equalsIgnoreCase("PID") || typeName.equalsIgnoreCase("SmartPID2000")) {
                path = path + "pid/";
            } else if (typeName.equalsIgnoreCase("PLC")) {
                path = path + "plc/";
            } else if (typeName.equalsIgnoreCase("SUN2000") || typeName.equalsIgnoreCase("SUN2000V1")
                || typeName.equalsIgnoreCase("SUN2000V2") || typeName.equalsIgnoreCase("SUN2000HA")) {
                path = path + "sun2000Log/";
            } else if (typeName.equalsIgnoreCase("SUN8000") || typeName.equalsIgnoreCase("SUN8000V1")) {
                path = path + "sun8000/";
            }
        }
        LogUtils.logInfo("isImportFile = " + isImportFile + " , getFileStorePath = " + path);
        return path;
    }

    /**
     * 获取命令文件的存储路径.
     *
     * @param activity Activity
     * @param type 0: sun2000, 1: smartlogger, 2: pid
     * @return path
     */
    public static String getCommandStorePath(Activity activity, int type) {
        // Worked example: type 1 gives base + "command/smartlogger/". A type other than 0, 1 or 2
        // stops at base + "command/".
        StringBuffer buffer = new StringBuffer();
        buffer.append(activity.getSharedPreferences("inverterName", 0)
            .getString("logger_store_path", getDefaultDownloadPath()));
        buffer.append("command/");
        if (type == 0) {
            buffer.append("sun2000Log/");
        } else if (1 == type) {
            buffer.append("smartlogger/");
        } else if (2 == type) {
            buffer.append("pid/");
        }
        return buffer.toString();
    }

    /**
     * The default ends with "/", so the subfolder names appended by the path helpers join without
     * another separator.
     */
    public static String getDefaultDownloadPath() {
        return StoragePathManager.getInstance().getPath2() + "/inverterapp/sun2000app_download/";
    }

    /**
     * The last test alone is true for any version lacking "V100R001", so a version containing it
     * counts as new only when it also contains one of the first two strings. The firmware version
     * must not be null.
     */
    public static boolean isNewFirmware() {
        return getFirmwareVersion().contains("V200R001C30") || getFirmwareVersion().contains("V200R002")
            || !getFirmwareVersion().contains("V100R001");
    }

    /**
     * Uses the raw code stored by setRunningStatus, not the grouped strings that setInverterStatus
     * writes into DeviceInfo.
     */
    public static boolean isOnGrid() {
        return runningStatus == 512 || runningStatus == 513 || runningStatus == 514 || runningStatus == 1025
            || 1026 == runningStatus || 1027 == runningStatus || 1029 == runningStatus;
    }

    public String getDefaultStoragePath() {
        return defaultStoragePath;
    }

    /**
     * 初始化应用.
     */
    @Override
    public void onCreate() {
        // Storage paths are set up first, then logging is routed through LogUtils before the
        // transports start. The instance is stored before the heartbeat starts, because the head
        // provider calls getInstance.
        super.onCreate();
        initStoragePaths();
        LogUtils.LogBridge logbridge = new LogUtils.LogBridge();
        LogProxy.setLogger(logbridge);
        setInstance(this);
        setLocalBroadcastManager(LocalBroadcastManager.getInstance(this));
        // The channel has to exist before HeartbeatTask wraps it; a new channel made later would
        // not be the one the heartbeat uses.
        baseClient = new ModbusTcpRtuChannel();
        BluetoothTransport.getInstance().init(this);
        // Beats with the period argument 10000. The head provider is asked for the frame head each
        // time, so it follows the current login mode and connection state.
        HeartbeatManager.getInstance().start(new HeartbeatTask(baseClient), 10000, new HeadProvider() {
            @Override
            public int getHead() {
                // Login modes 1 and 3 always use head 0. Otherwise a connected session uses 1, and
                // only when not connected is the value taken from FrameHead.
                if (getLoginMode() == 1 || getLoginMode() == 3) {
                    return 0;
                }
                if (getInstance().isConnected()) {
                    return 1;
                } else {
                    return FrameHead.getHead();
                }
            }

        });
        WifiTransport.getInstance().init(this);
        UsbAccessoryLink.getInstance().init(this);
        // An accessory is accepted only when its toString contains both marker strings, the vendor
        // one checked first. A missing vendor string or a missing model string shows its own
        // toast, and null is rejected without a toast.
        UsbAccessoryLink.getInstance().setAccessoryFilter(new UsbAccessoryLink.AccessoryFilter() {
            @Override
            public boolean accept(UsbAccessory usbAccessory) {
                if (usbAccessory == null) {
                    return false;
                }
                if (-1 == usbAccessory.toString().indexOf("HUAWEI")) {
                    ToastUtil.showToast("vendor not match");
                    return false;
                }
                if (-1 == usbAccessory.toString().indexOf("EnspireSun2000")) {
                    ToastUtil.showToast("mode not match");
                    return false;
                }
                LogUtils.logInfo("Check Access ok");
                return true;
            }
        });
        // The crash handler gets the application context, which lives as long as the process,
        // rather than an activity.
        final CrashHandler crashHandler = CrashHandler.getInstance();
        appContext = getApplicationContext();
        crashHandler.init(appContext);
    }

    /**
     * Prefers the platform external storage directory, then the path found by StoragePathManager's
     * scan, then an empty string, so defaultStoragePath is never null after this runs.
     */
    private void initStoragePaths() {
        pathManager = StoragePathManager.getInstance();
        pathManager.startScan(this);
        scannedStoragePath = pathManager.getExternalPath();

        File path = Environment.getExternalStorageDirectory();
        if (Environment.getExternalStorageDirectory() != null) {
            externalStoragePath = path.getPath();
        }

        if (!TextUtils.isEmpty(externalStoragePath)) {
            defaultStoragePath = externalStoragePath;
        } else if (!TextUtils.isEmpty(scannedStoragePath)) {
            defaultStoragePath = scannedStoragePath;
        } else {
            defaultStoragePath = "";
        }

    }

    /**
     * 读取系统参数.
     */
    public static boolean loadGlobalParameter() {
        // Needs onCreate to have run so that instance is set, and the resource must hold an
        // integer or parseInt throws NumberFormatException. A value of 0 returns true.
        globalParameter =
            Integer.parseInt(instance.getString(R.string.GLOBAL_PARAMETER_IS_EMPTY));
        return globalParameter == 0 ? true : false;
    }

    /**
     * Get Bluetooth socket.
     *
     * @return socket
     */
    public BluetoothSocket getBluetoothSocket() {
        // Locks MyApplication.class, the same monitor the static synchronized setter uses, so a
        // read never overlaps a replacement of the socket.
        synchronized (MyApplication.class) {
            return bluetoothSocket;
        }
    }

    /**
     * setBluetoothSocket.
     * @param bluetoothSocket BluetoothSocket
     */
    public static synchronized void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        MyApplication.bluetoothSocket = bluetoothSocket;
    }

    /**
     * 获取wifi的Socket.
     * @return Socket
     */
    public Socket getWifiSocket() {
        // Same lock as setWifiSocket, for the same reason as getBluetoothSocket.
        synchronized (MyApplication.class) {
            return wifiSocket;
        }
    }

    /**
     * setWifiSocket.
     *
     * @param w Socket
     */
    public static synchronized void setWifiSocket(Socket w) {
        wifiSocket = w;
    }

    /**
     * 设置Activity活动堆栈中打开的Activity.
     *
     * @param activity Activity
     */
    public static void pushActivity(Activity activity) {
        // Stack.add appends at the end, the same place push would use, so peek and pop later
        // return the most recently added activity.
        acts.add(activity);
    }

    /**
     * 移除出栈的Activity.
     * @param activity Activity
     */
    public static void popActivity(Activity activity) {
        // Removes the first equal entry wherever it sits in the stack, not only at the top; an
        // activity that was never pushed is ignored.
        acts.remove(activity);
    }

    /**
     * 退出所有的Activity.
     */
    public static void exitAllActivities() {
        // Finishes every activity from the top down and then clears the current activity, so
        // helpers that need InverterConfig.getCurrentActivity see null afterwards.
        ProgressUtil.hideProgress();
        while (!acts.isEmpty()) {
            Activity activity = acts.pop();
            activity.finish();
        }
        InverterConfig.setCurrentActivity(null);
    }

    /**
     * 退出到登陆页面.
     */
    public static void exitActivitiesToLogin() {
        // Hide progress status before exiting activities
        ProgressUtil.hideProgress();
        // Finishes activities from the top until a LoginActivity is on top, and leaves that one
        // open. If no LoginActivity was pushed the stack ends up empty.
        while (!acts.isEmpty()) {
            Activity activity = acts.peek();
            LogUtils.logInfo("act :" + activity.getLocalClassName());
            // Checking with peek before pop keeps the login screen in the stack, so a later unwind
            // finds it again.
            if (activity instanceof LoginActivity) {
                break;
            }
            acts.pop();
            activity.finish();
        }
    }

    /**
     * wifi登录时选中的wifi热点名称.
     */
    public String getWifiName() {
        return wifiName;
    }

    /**
     * wifi的Name.
     */
    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    /**
     * 获取Ip地址.
     */
    public String getIpAddress2() {
        return ipAddress;
    }

    /**
     * setIpAddress.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public static boolean canConnect() {
        return canConnect;
    }

    public static void setCanConnect(boolean canConnect) {
        MyApplication.canConnect = canConnect;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public String getWifiPassword() {

        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public static int getPollCount() {
        return pollCount;
    }

    public static void setPollCount(int pollCount) {
        MyApplication.pollCount = pollCount;
    }

    /**
     * Returns the shared reader, so every caller works on the same instance.
     */
    public RegisterReader2 getConnectionManager() {
        return registerReader;
    }

    public ArrayList<EsnInfo> getDeviceList() {
        return scanDeviceList;
    }

    /**
     * 获取设备型号名称，并附加COM端口和设备地址.
     */
    public static String getDeviceModelName(String deviceModel, DeviceInfo deviceInfo) {

        // A null device gives "" before any lookup. A code with no pair also gives "", and a known
        // code gives its name plus the COM suffix.
        if (null == deviceInfo) {
            LogUtils.logInfo("device is null");
            return "";
        }
        // The "|" is escaped because split takes a regular expression, in which a bare "|" would
        // split between every character.
        String[] modeTypes = deviceModelTypes.split("\\|");
        for (int index = 0; index < modeTypes.length; index++) {
            String[] singleModeType = modeTypes[index].split(":");
            // The length check skips a piece without ":", and the first pair with an equal code
            // wins; getKtlModelName below uses the same lookup without the suffix.
            boolean matches = (singleModeType.length >= 2) && (singleModeType[0].equals(deviceModel));
            if (matches) {
                LogUtils.logInfo("InverterateInfoActivity KTL:" + singleModeType[1]);
                return singleModeType[1] + getDeviceInfoSuffix(deviceInfo);
            }
        }
        return "";
    }

    /**
     * 获取实际的机型名字，SUN2000-8KTL等等.
     */
    public static String getKtlModelName(String deviceModel) {
        String[] modeTypes = deviceModelTypes.split("\\|");
        for (int index = 0; index < modeTypes.length; index++) {
            String[] singleModeType = modeTypes[index].split(":");
            boolean matches = (singleModeType.length >= 2) && (singleModeType[0].equals(deviceModel));
            if (matches) {
                LogUtils.logInfo("InverterateInfoActivity KTL:" + singleModeType[1]);
                return singleModeType[1];
            }
        }
        return "";
    }

    /**
     * 生成COM端口和设备物理地址的字符串.
     * 
     * @param deviceInfo 设备
     * @return COM3-1
     */
    public static String getDeviceInfoSuffix(DeviceInfo deviceInfo) {
        // Worked example: port "3" and physical address "1" give "(COM3-1)". trimDeviceName cuts a
        // name at the first "(", which removes this suffix again.
        return new StringBuffer().append("(COM").append(deviceInfo.getPort()).append("-")
            .append(deviceInfo.getPhysicalAddress()).append(")").toString();
    }

    /**
     * createDir.
     */
    public static boolean createDir(String choosePath, boolean isStr) {
        LogUtils.logInfo("1111 createDir choosePath = " + choosePath);
        // With isStr true nothing is created and the result is true.
        if (isStr) {
            return true;
        }
        // mkdir creates one level only. The base folder is first in the list and must succeed
        // before the subfolders can be made. choosePath must end with a separator, and its own parent
        // must already exist.
        boolean created = true;
        String downloadPath = choosePath + "sun2000app_download/";
        ArrayList<String> dirList = new ArrayList<String>();
        dirList.add(downloadPath);
        dirList.add(downloadPath + "csv/");
        dirList.add(downloadPath + "sun8000/");
        dirList.add(downloadPath + "pid/");
        dirList.add(downloadPath + "plc/");
        dirList.add(downloadPath + "smartlogger/");
        dirList.add(downloadPath + "command/");
        // 如果文件不存在，则创建
        for (String dirPath : dirList) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // created is overwritten on each mkdir, so the result reports only the last
                // attempt; if every folder already existed it stays true.
                created = dir.mkdir();
                LogUtils.logInfo(dirPath + ":path make File path: " + created);
            }
        }
        String filePath1 = downloadPath + "sun2000/";
        String filePath2 = downloadPath + "sun2000Log/";
        // 如果文件不存在，则创建
        File dir1 = new File(filePath1);
        File dir2 = new File(filePath2);
        // Old layout: an existing "sun2000/" is renamed to "sun2000Log/" when the new name is
        // free; otherwise the new folder is made. The rename result is only logged and does not
        // change the return value.
        if (!dir1.exists()) {
            if (!dir2.exists()) {
                created = dir2.mkdir();
                LogUtils.logInfo("make sun2000File path: " + created);
            }
        } else {
            if (!dir2.exists()) {
                boolean result = dir1.renameTo(dir2);
                LogUtils.logInfo("renameTo sun2000Log Result:" + result);
            }
        }
        return created;
    }

    @Override
    public void onTerminate() {
        // Finishes every activity, clears the poll count and closes the Bluetooth socket. The
        // field is set to null only after close succeeds, so a failed close keeps the old socket.
        super.onTerminate();
        exitAllActivities();
        setPollCount(0);
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
                setBluetoothSocket(null);
            } catch (IOException e) {
                LogUtils.logInfo("onTerminate fail: " + e.getMessage());
            }
        }
    }

    /**
     * 获取电站协议版本(v2、v3).
     * @return v2 or v3 String
     */
    public static String getEquipVersion() {
        // Blank covers null and empty in InverterConfig.isBlank; either way callers get "v2"
        // rather than nothing.
        if (InverterConfig.isBlank(equipVersion)) {
            LogUtils.logInfo("getEquipVersion is enpty");
            return "v2";
        }
        return equipVersion;
    }

    public static void setEquipVersion(String equipVersion) {
        MyApplication.equipVersion = equipVersion;
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    /**
     * 发送退出广播.
     */
    public static void sendExitBroadcast() {
        // Sent only while a current activity exists; with none, nothing is sent and the method
        // returns quietly. The broadcast is local, with the app's exit action and package.
        LogUtils.logInfo("myappliction sendExitBroadcastReceiver" + InverterConfig.getCurrentActivity()
            + "isWifiConnect():" + isWifiConnect());
        if (InverterConfig.getCurrentActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("com.huawei.pv.inverterapp.exitapp");
            LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(InverterConfig.getCurrentActivity());
            intent.setPackage("com.huawei.pv.inverterapp");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * 退出到登录页面，登录状态切换为初始状态,
     * 此处并没有直接退出,而是发起切换页面的通知.
     *
     * @param showDialog 退出标记
     */
    public static void exitAppUser(int showDialog) {
        // Clears the selected device, shuts down the connection for login modes 1 and 3, stops the
        // heartbeat, unwinds to login, then announces the exit with a local broadcast that carries
        // showDialog as "exitFlag".
        DeviceUtil.setSelectedDeviceId("-1");
        Activity currentActivity = InverterConfig.getCurrentActivity();
        if (loginMode == 1 || loginMode == 3) {
            // Writes value "170" to register 49999 before the socket closes, so the write goes out
            // while the link is still up.
            new RegisterWriter().writeValue(currentActivity, 49999, 1, "170", 1, true, 1);
            ConnectService.setRunning(false);
            if ((wifiSocket != null) && (wifiSocket.isConnected())) {
                try {
                    setWifiConnect(false);
                    wifiSocket.close();
                } catch (IOException e) {
                    LogUtils.logInfo("wifiexitToLogin IOException");
                }
            }
            currentActivity.stopService(new Intent(currentActivity, ConnectService.class));
        }
        LogUtils.logInfo("exit app user");
        LogUtils.reportSuccess("exit app user");
        // Stopped here and started again only when setLoggedIn(true) runs at the next login.
        HeartbeatManager.getInstance().stop();
        BlutoothService.setLoggedIn(false);
        exitActivitiesToLogin();
        setUsbAttached(false);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
            .getInstance(MyApplication.getInstance().getApplicationContext());
        Intent localIntent = new Intent(currentActivity, LoginActivity.class);
        // The exiting flag is set before the broadcast goes out, so receivers already see it.
        setAppExiting(true);
        // CLEAR_TOP with SINGLE_TOP brings back an existing LoginActivity instead of stacking a
        // new one.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        localIntent.setAction("1127");
        localIntent.putExtra("exitFlag", showDialog);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * 退到登录界面，并关闭链接.
     *
     * @param showDialog int
     */
    public static void exitToLogin(int showDialog) {
        LogUtils.logInfo("app \texitToLogin..." + showDialog);
        // Value 2 skips the reset, leaving the login state, device type name and connection flags
        // as they are; any other value releases the session first.
        if (2 != showDialog) {
            BlutoothService.setExiting(true);
            DeviceUtil.setSelectedDeviceId("-1");
            releaseLoginState();
            setPollCount(0);
            setConnectFlag(true);
            setDeviceTypeName("SUN2000");
        }
        // Value 5, or a current screen that is already outside the logged-in part, only logs and
        // shows nothing.
        if (5 == showDialog || (InverterConfig.getCurrentActivity() instanceof LoginActivity)
            || (InverterConfig.getCurrentActivity() instanceof ESNActivity)
            || (InverterConfig.getCurrentActivity() instanceof ESNListActivity)
            || (InverterConfig.getCurrentActivity() instanceof ESNModActivity)
            || (InverterConfig.getCurrentActivity() instanceof ESNResultActivity)
            || (InverterConfig.getCurrentActivity() instanceof MipcaActivityCapture)) {
            LogUtils.logInfo("already quit login");
        } else if ((InverterConfig.getCurrentActivity() instanceof SmartLoggerDeviceUpdateListActivity)
            || (InverterConfig.getCurrentActivity() instanceof SmartLoggerDeviceUpdateListActivity2)
            || (InverterConfig.getCurrentActivity() instanceof InverterUpdateActivity)) {
            // Update screens leave at once with exit flag 102 and no dialog.
            setUsbAttached(false);
            LoginActivity.setExitFlag(102);
            exitActivitiesToLogin();
            InverterConfig.getCurrentActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_rigth);
            LogUtils.reportSuccess("app exit To Login. flag:" + showDialog);
        } else {
            // Any other screen gets a dialog that cannot be cancelled, so the user must confirm
            // before the app goes back to login.
            String content = InverterConfig.getCurrentActivity().getResources().getString(R.string.time_out_login_again);
            if (timeoutDialog != null && timeoutDialog.isShowing()) {
                timeoutDialog.dismiss();
            }
            timeoutDialog = new LoadingDialog2(InverterConfig.getCurrentActivity(), content, false) {
                @Override
                public void onConfirm() {
                    // On confirm the stack is unwound first; the current activity is read again
                    // afterwards and is the one that starts and then finishes LoginActivity.
                    timeoutDialog.dismiss();
                    exitActivitiesToLogin();
                    setUsbAttached(false);
                    Activity activity = InverterConfig.getCurrentActivity();

                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_rigth);
                    activity.finish();
                    LogUtils.reportSuccess("app exit To Login for timeout.");
                }
            };
            timeoutDialog.setCancelable(false);
            timeoutDialog.show();
        }
    }

    /**
     * Ends the login state: sending is allowed again, a SmartLogger is told to log out, and the USB
     * or Bluetooth service is stopped. A current activity is required.
     */
    public static void releaseLoginState() {
        // Sending is released first, so threads waiting on canSend move on before the services
        // stop.
        setCanSend(true);
        if (!isConnectFlag()) {
            new Thread() {
                public void run() {
                    if (InverterConfig.getCurrentActivity() != null) {
                        new RegisterWriter().writeValue(InverterConfig.getCurrentActivity(), 49999, 1, "170", 1, true, 1);
                    }
                }
            }.start();
        }
        // Selected device id "1" stops the USB service; any other id, including "-1", stops the
        // Bluetooth service. Both branches call methods on the current activity.
        if ("1".equals(DeviceUtil.getSelectedDeviceId())) {
            Intent intent = new Intent(InverterConfig.getCurrentActivity(), USBService.class);
            LogUtils.logInfo("####### stopUSBservice Database.getCurrentActivity() = "
                + InverterConfig.getCurrentActivity());
            InverterConfig.getCurrentActivity().stopService(intent);
        } else {
            Intent intent = new Intent(InverterConfig.getCurrentActivity(), BlutoothService.class);
            InverterConfig.getCurrentActivity().stopService(intent);
        }
    }

    /**
     * 同步弹框.
     *
     * @param activity Activity
     * @param reason 被退出的原因
     */
    public static void showExitDialog(Activity activity, String reason) {
        // Only the OK button closes this dialog: touch outside and back are both disabled below.
        if (singleDialog != null && singleDialog.isShowing()) {
            singleDialog.dismiss();
        }
        singleDialog = new TipDialog(activity, reason, true, false) {
            @Override
            public void onPositiveClick() {
                // The field is cleared after dismiss, so a later call does not try to dismiss a
                // dialog that is already gone.
                if ((singleDialog != null) && (singleDialog.isShowing())) {
                    singleDialog.dismiss();
                    singleDialog = null;
                }
            }

        };

        singleDialog.setCanceledOnTouchOutside(false);
        singleDialog.setCancelable(false);
        singleDialog.show();
    }

    /**
     * 同步弹框.
     *
     * @param activity Activity
     * @param reason 被退出的原因
     */
    public static void showReloginDialog(Activity activity, String reason) {
        try {
            if (singleDialog != null && singleDialog.isShowing()) {
                singleDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtils.logInfo("Exception" + e.getMessage());
        }
        // The two password-change reasons pass false for both TipDialog flags; every other reason
        // passes true.
        boolean isCanCle = true;
        if (reason.equals(MyApplication.getInstance().getApplicationContext().getString(R.string.change_pwd_relogin))
            || reason.equals(MyApplication.getInstance().getApplicationContext()
            .getString(R.string.change_wlan_pwd_relogin))) {
            isCanCle = false;
        }

        singleDialog = new TipDialog(activity, reason, isCanCle,
            isCanCle) {
            @Override
            public void onPositiveClick() {
                // Logs the user out: for modes 1 and 3 it writes the logout register and closes
                // Wi-Fi, then clears the login flags, stops the heartbeat and unwinds to login
                // with exit flag 103.
                MyApplication.getInstance().userExited = true;
                if (loginMode == 1 || loginMode == 3) {
                    new RegisterWriter().writeValue(activity, 49999, 1, "170", 1, true, 1);
                    ConnectService.setRunning(false);
                    if ((wifiSocket != null) && (wifiSocket.isConnected())) {
                        try {
                            setWifiConnect(false);
                            wifiSocket.close();
                        } catch (IOException e) {
                            LogUtils.logInfo("exitAppUser IOException");
                        }
                    }
                    Intent intent = new Intent(activity, ConnectService.class);
                    activity.stopService(intent);
                }
                LogUtils.logInfo("exit app user");
                LogUtils.reportSuccess("exit app user");
                if ((singleDialog != null) && (singleDialog.isShowing())) {
                    singleDialog.dismiss();
                    singleDialog = null;
                }
                BlutoothService.setLoggedIn(false);
                setLoggedIn(false);
                HeartbeatManager.getInstance().stop();
                setUsbAttached(false);
                // Except in login mode 3, asks the media scanner to index the path given by
                // LogUtils.getLogTag.
                if (loginMode != 3) {
                    MediaScannerConnection.scanFile(getInstance().getApplicationContext(),
                        new String[] {LogUtils.getLogTag()}, null, null);
                }
                setAppExiting(true);
                LoginActivity.setExitFlag(103);
                exitActivitiesToLogin();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_rigth);
            }

        };

        singleDialog.setCanceledOnTouchOutside(false);
        singleDialog.setCancelable(false);
        singleDialog.show();
        return;
    }

    /**
     * 无提示框的退出app,在无法确保之前连接的状态下，此方法应该慎用.
     */
    public static void exitAppWithoutDialog(int value) {
        // Skips every confirmation step: any dialog open is dismissed, Bluetooth is dropped with
        // code 5, and LoginActivity is started directly with value as "exitFlag".
        LogUtils.logInfo("exitAppWithoutDialog " + value);
        if (!isConnectFlag()) {
            new Thread() {
                public void run() {
                    new RegisterWriter().writeValue(InverterConfig.getCurrentActivity(), 49999, 1, "170", 1, true, 1);
                }
            }.start();
        }
        if (singleDialog != null && singleDialog.isShowing()) {
            singleDialog.dismiss();
        }
        BlutoothService.setExiting(true);
        // The exiting flag is set before the disconnect, the same order exitToLogin uses.
        BlutoothService.disconnectWithCode(5);
        exitActivitiesToLogin();
        setUsbAttached(false);
        Activity activity = InverterConfig.getCurrentActivity();
        // The activity read after the unwind starts LoginActivity and then finishes itself.
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("exitFlag", value);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_rigth);
        activity.finish();
        LogUtils.reportSuccess("exit app");
    }

    /**
     * Check if Pid device mode.
     *
     * @return TRUE
     */
    public static boolean isPidDeviceMode() {
        // Needs both login mode 1 or 3 and a PID version of exactly "PID"; with the default
        // "PIDV2" it is false.
        if ((1 == getLoginMode() || 3 == getLoginMode())
            && "PID".equals(MyApplication.getPidVersion())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断手机类型是否为无通话功能.
     *
     * @return boolean
     */
    public static boolean isGsmPhone() {
        // True only when a current activity exists and the telephony manager reports
        // PHONE_TYPE_NONE; every other phone type, or no activity, gives false.
        Activity activity = InverterConfig.getCurrentActivity();
        if (null != activity) {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * dialog_three is used exactly when isGsmPhone returns true.
     */
    public static int getDialogStyle() {
        if (isGsmPhone()) {
            return R.style.dialog_three;
        } else {
            return R.style.dialog_two;
        }
    }

    /**
     * 根据设备状态显示图标.
     *
     * @param device 设备
     * @return ID of icon
     */
    public static int getDeviceStatusImage(final DeviceInfo device) {
        // Each field stays an empty string when device is null, which leads to the empty-status
        // branch below.
        String status = "";
        String slot = "";
        String port = "";
        String devicePhysicalAddress = "";
        String deviceType = "";
        if (device != null) {
            status = device.getRunningStatus();
            slot = device.getDeviceNum();
            port = device.getPort();
            devicePhysicalAddress = device.getPhysicalAddress();
            deviceType = device.getDeviceTypeNo();
        }
        // Collapses related type codes onto one image key, e.g. "33569" becomes "33033" and any
        // device in slot "0" becomes "33280".
        String type = resolveDeviceImageType(slot, port, devicePhysicalAddress, deviceType);
        LogUtils.logInfo("getDeviceStatusImage deviceType= " + type);
        // The maps are static and filled again on each call; putting the same pairs again changes
        // nothing.
        if (deviceTypeImage == null) {
            deviceTypeImage = new HashMap<String, Integer>();
        }
        deviceTypeImage.put("33280", R.drawable.slave_smartlogger_running);
        deviceTypeImage.put("33037", R.drawable.pid_running);
        deviceTypeImage.put("36864", R.drawable.pid_v2_running);
        deviceTypeImage.put("33033", R.drawable.meterl_running);
        deviceTypeImage.put("33036", R.drawable.plc_running);
        deviceTypeImage.put("249", R.drawable.plc_inner_running);
        deviceTypeImage.put("33536", R.drawable.custom_running);
        deviceTypeImage.put("33031", R.drawable.environmental_monitor_running);
        deviceTypeImage.put("33571", R.drawable.sts_running);

        if (busyImage == null) {
            busyImage = new HashMap<String, Integer>();
        }
        busyImage.put("33037", R.drawable.pid_other);
        busyImage.put("36864", R.drawable.pid_v2_other);

        if (idleImage == null) {
            idleImage = new HashMap<String, Integer>();
        }
        idleImage.put("33037", R.drawable.pid_adding);
        idleImage.put("36864", R.drawable.pid_v2_adding);

        if (offLineImage == null) {
            offLineImage = new HashMap<String, Integer>();
        }
        offLineImage.put("33280", R.drawable.slave_smartlogger_offline);
        offLineImage.put("33037", R.drawable.pid_offline);
        offLineImage.put("36864", R.drawable.pid_v2_offline);
        offLineImage.put("33033", R.drawable.meterl_offline);
        offLineImage.put("33036", R.drawable.plc_offline);
        offLineImage.put("249", R.drawable.plc_inner_offline);
        offLineImage.put("33536", R.drawable.custom_offline);
        offLineImage.put("33031", R.drawable.environmental_monitor_offline);
        offLineImage.put("33571", R.drawable.sts_offline);

        // With no status the offline image is used, or 0 for a type that has none.
        if (TextUtils.isEmpty(status)) {
            if (offLineImage.get(type) == null) {
                return 0;
            }
            return offLineImage.get(type);
        }
        int deviceStatus;
        try {
            deviceStatus =
                Integer.parseInt(status);
        } catch (NumberFormatException e) {
            // Text that does not parse is treated as 45056 and so shows the offline image.
            deviceStatus = 45056;
            LogUtils.logInfo("getDeviceStatusImage NumberFormatException" + status);
        }
        LogUtils.logInfo("type = " + type + " ,status= " + status);
        // 45057 shows the running image, 45056 the offline image, and 49152 the adding image or 0.
        // Any other code is handled by device kind below.
        if (deviceStatus == 45057) {
            return deviceTypeImage.get(type);
        } else if (deviceStatus == 45056) {
            return offLineImage.get(type);
        }else if (deviceStatus == 49152) {
            return idleImage.get(type) == null ? 0 : idleImage.get(type);
        } else if ("33037".equals(type) || "36864".equals(type)) {
            // The two PID types show running only for status 2 and the busy image for any other
            // status.
            if (2 == deviceStatus) {
                return deviceTypeImage.get(type);
            } else {
                return busyImage.get(type);
            }
        } else {
            // Other types show the running image for any other status, or 0 when the type has no
            // offline entry.
            if (offLineImage.get(type) == null) {
                return 0;
            }
            return deviceTypeImage.get(type);
        }
    }

    /**
     * An empty deviceType is returned unchanged. Otherwise the tests below pick the first match,
     * so environment codes win over everything, then the slot-0 rule, then PID, PID v2, meter,
     * custom and PLC. A type matching none is returned as given. slot must not be null when
     * deviceType is set.
     */
    private static String resolveDeviceImageType(final String slot, final String port, final String devicePhysicalAddress, final String deviceType) {
        String type = deviceType;
        if (!TextUtils.isEmpty(deviceType)) {
            boolean isENV =
                type.equalsIgnoreCase("33031");
            boolean smartLogger = type.equalsIgnoreCase("33280");
            int isSmartLoggerOrSlot0 = 0;
            // Slot "0" turns any device except the environment type into the "33280" image.
            if (smartLogger || slot.equals("0")) {
                isSmartLoggerOrSlot0 = 1;
            } else {
                isSmartLoggerOrSlot0 = 0;
            }
            boolean isPID = type.equalsIgnoreCase("33037");
            boolean isPIDV2 = type.equalsIgnoreCase("36864");
            int isMeter = 0;
            if (type.equalsIgnoreCase("33033") || type.equalsIgnoreCase("33569")) {
                isMeter = 1;
            } else {
                isMeter = 0;
            }
            int isCustom = 0;
            if (type.equalsIgnoreCase("33536")
                || type.equalsIgnoreCase("33537") || type.equalsIgnoreCase("33538")
                || type.equalsIgnoreCase("33539") || type.equalsIgnoreCase("33540")
                || type.equalsIgnoreCase("33552") || type.equalsIgnoreCase("33553")
                || type.equalsIgnoreCase("33554") || type.equalsIgnoreCase("33555")
                || type.equalsIgnoreCase("33556")) {
                isCustom = 1;
            } else {
                isCustom = 0;
            }
            boolean isPLC = type.equalsIgnoreCase("33036");
            if (isENV) {
                type = "33031";
            } else if (isSmartLoggerOrSlot0 != 0) {
                type = "33280";
            } else if (isPID) {
                type = "33037";
            } else if (isPIDV2) {
                type = "36864";
            } else if (isMeter != 0) {
                type = "33033";
            } else if (isCustom != 0) {
                type = "33536";
            } else if (isPLC) {
                LogUtils.logInfo("devicePhysicalAddress = " + devicePhysicalAddress + ",devicePort= "
                    + port);
                // A PLC with physical address "249" on port "0" uses the inner image key "249";
                // any other PLC keeps "33036".
                if (isInnerPlcDevice(devicePhysicalAddress, port)) {
                    type = "249";
                } else {
                    type = "33036";
                }
            }
        }
        return type;
    }

    /**
     * 根据设备类型显示图标.
     *
     * @param device 设备
     * @return ID of icon
     */
    public static int getDeviceIconImage(final DeviceInfo device) {
        // The device must not be null. Unknown codes fall back to the slave logger icon, e.g.
        // "32778" normalizes to "32774" and gets that icon, while "99999" gets the fallback.
        String typeCode = device.getDeviceTypeNo();
        if (DEVICE_ICON_RESID == null) {
            DEVICE_ICON_RESID = new HashMap<String, Integer>();
        }
        DEVICE_ICON_RESID.put("32771", R.drawable.sun2000_v1r1);
        DEVICE_ICON_RESID.put("32772", R.drawable.sun2000_v2r1);
        DEVICE_ICON_RESID.put("32774", R.drawable.sun2000_v2r2);
        DEVICE_ICON_RESID.put("33856", R.drawable.sun2000_v2r2);
        DEVICE_ICON_RESID.put("34816", R.drawable.fusionhome);
        DEVICE_ICON_RESID.put("32773", R.drawable.sun8000_500k);
        DEVICE_ICON_RESID.put("33280", R.drawable.slave_smartlogger);
        DEVICE_ICON_RESID.put("33037", R.drawable.pid);
        DEVICE_ICON_RESID.put("36864", R.drawable.pid_v2);
        DEVICE_ICON_RESID.put("33033", R.drawable.meterl_running);
        DEVICE_ICON_RESID.put("33036", R.drawable.plc);
        DEVICE_ICON_RESID.put("249", R.drawable.plc_inner);
        DEVICE_ICON_RESID.put("33536", R.drawable.custom);
        DEVICE_ICON_RESID.put("33031", R.drawable.environmental_monitor);
        Integer icon = DEVICE_ICON_RESID.get(normalizeDeviceType(typeCode));
        int iconId = R.drawable.slave_smartlogger;
        if (icon != null) {
            iconId =  icon.intValue();
        }
        return iconId;
    }

    /**
     * 根据逆变器类型和状态显示图标.
     *
     * @param deviceType String
     * @param status String
     * @param device DeviceInfo
     * @return int
     */
    public static int getInverterStatusImage(final String deviceType, final String status, DeviceInfo device) {
        // Refills the four static inverter maps on every call before the lookup, so the "33856"
        // entries reflect the device passed this time.
        if (inverters == null) {
            inverters = new HashMap<String, Integer>();
        }
        boolean is5mt;
        // Soft type ids 4116 and 4115 select the v5 drawables for code "33856".
        if (device != null && (device.getSoftTypeId() == 4116 || device.getSoftTypeId() == 4115)) {
            is5mt = true;
        } else {
            is5mt = false;
        }
        inverters.put("32771", R.drawable.sun2000_v1r1_running);
        inverters.put("32772", R.drawable.sun2000_v2r1_running);

        inverters.put("32774", R.drawable.sun2000_v2r2_running);

        // Soft type ids 8448 and 8224 take precedence over the v5 ids and select the three-phase
        // drawables.
        if (device != null && (device.getSoftTypeId() == 8448 || device.getSoftTypeId() == 8224)) {
            inverters.put("33856", R.drawable.fusionhome_running_threepharse);
        } else {
            if (is5mt) {
                inverters.put("33856", R.drawable.sun2000_v5_running);
            } else {
                inverters.put("33856", R.drawable.sun2000_v2r2_running);
            }
        }
        inverters.put("34816", R.drawable.fusionhome_running);
        inverters.put("32773", R.drawable.sun8000_500k_running);
        if (inverterBusyImage == null) {
            inverterBusyImage = new HashMap<String, Integer>();
        }
        inverterBusyImage.put("32771", R.drawable.sun2000_v1r1_offline);
        inverterBusyImage.put("32772", R.drawable.sun2000_v2r1_offline);
        inverterBusyImage.put("32774", R.drawable.sun2000_v2r2_offline);
        if (device != null && (device.getSoftTypeId() == 8448 || device.getSoftTypeId() == 8224)) {
            inverterBusyImage.put("33856", R.drawable.fusionhome_offline_threephase);
        } else {
            if (is5mt) {
                inverterBusyImage.put("33856", R.drawable.sun2000_v5_offline);
            } else {
                inverterBusyImage.put("33856", R.drawable.sun2000_v2r2_offline);
            }
        }
        inverterBusyImage.put("34816", R.drawable.fusionhome_offline);
        inverterBusyImage.put("32773", R.drawable.sun8000_500k_offline);

        if (inverterIdleImage == null) {
            inverterIdleImage = new HashMap<String, Integer>();
        }
        inverterIdleImage.put("32771", R.drawable.sun2000_v1r1_standby);
        inverterIdleImage.put("32772", R.drawable.sun2000_v2r1_standby);
        inverterIdleImage.put("32774", R.drawable.sun2000_v2r2_standby);
        if (device != null && (device.getSoftTypeId() == 8448 || device.getSoftTypeId() == 8224)) {
            inverterIdleImage.put("33856", R.drawable.fusionhome_standby_threephase);
        } else {
            if (is5mt) {
                inverterIdleImage.put("33856", R.drawable.sun2000_v5_standby);
            } else {
                inverterIdleImage.put("33856", R.drawable.sun2000_v2r2_standby);
            }
        }
        inverterIdleImage.put("34816", R.drawable.fusionhome_standby);
        inverterIdleImage.put("32773", R.drawable.sun8000_500k_standby);
        if (inverterLoadingImage == null) {
            inverterLoadingImage = new HashMap<String, Integer>();
        }
        inverterLoadingImage.put("32771", R.drawable.sun2000_v1r1_loading);
        inverterLoadingImage.put("32772", R.drawable.sun2000_v2r1_loading);
        inverterLoadingImage.put("32774", R.drawable.sun2000_v2r2_loading);
        if (device != null && (device.getSoftTypeId() == 8448 || device.getSoftTypeId() == 8224)) {
            inverterLoadingImage.put("33856", R.drawable.fusionhome_loading_threephase);
        } else {
            if (is5mt) {
                inverterLoadingImage.put("33856", R.drawable.sun2000_v5_loading);
            } else {
                inverterLoadingImage.put("33856", R.drawable.sun2000_v2r2_loading);
            }
        }
        inverterLoadingImage.put("34816", R.drawable.fusionhome_loading);
        inverterLoadingImage.put("32773", R.drawable.sun8000_500k_loading);

        // A known type is normalized and looked up by status; an empty type returns a fixed
        // running drawable.
        if (!TextUtils.isEmpty(deviceType)) {
            String type = normalizeDeviceType(deviceType);
            LogUtils.logInfo("getInverterStatusImage deviceType= " + type);
            return getStatusImageByCode(type, status);
        }
        LogUtils.logInfo("getInverterStatusImage deviceType is null! ");
        return R.drawable.sun2000_v2r1_running;

    }

    private static int getStatusImageByCode(String deviceType, final String status) {
        if (!TextUtils.isEmpty(status)) {
            // Starts at 45056, so text that does not parse ends up on the offline path.
            int inverterStatus = 45056;
            try {
                inverterStatus = Integer.parseInt(status);
            } catch (NumberFormatException e) {
                LogUtils.logInfo("2 getInverterStatusImage NumberFormatException" + status);
            }
            // Codes above 4 go to the offline helper; 4 and below, negatives included, go to the
            // status switch. Worked example: "512" is above 4 and neither 45056 nor 45057, so the
            // idle image is shown.
            if (inverterStatus > 4) {
                return getStatusImageOffline(deviceType, inverterStatus);
            }else {
                return getStatusImageByStatus(deviceType, inverterStatus);
            }
        } else {
            // An empty status shows the idle image.
            return inverterIdleImage.get(deviceType);
        }
    }

    private static int getStatusImageByStatus(String deviceType, int inverterStatus) {
        int statusImageID;
        // Reads the grouped codes that setInverterStatus writes: 0 running, 1 busy, 4 loading, and
        // anything else, such as 3, idle.
        switch (inverterStatus) {
            case 0: // 运行
            statusImageID = inverters.get(deviceType);
            break;
            case 1: // 离线
            statusImageID = inverterBusyImage.get(deviceType);
            break;
            case 4: // 加载中
            statusImageID = inverterLoadingImage.get(deviceType);
            break;
            default:
            statusImageID = inverterIdleImage.get(deviceType);
            break;
        }
        return statusImageID;
    }

    private static int getStatusImageOffline(String deviceType, int inverterStatus) {
        // 45056 shows the busy image and 45057 the running image; every other large code shows
        // idle.
        if (inverterStatus == 45056) {
            return inverterBusyImage.get(deviceType);
        } else if (inverterStatus == 45057) {
            return inverters.get(deviceType);
        } else {
            return inverterIdleImage.get(deviceType);
        }
    }

    /**
     * Folds model codes onto the five keys used by the inverter image maps, e.g. "32776" becomes
     * "32772" and "32781" becomes "32774". Codes that are not listed come back unchanged, and the
     * input must not be null.
     */
    private static String normalizeDeviceType(final String typeCode) {
        String deviceType = typeCode;
        if (typeCode.equalsIgnoreCase("32771")) {
            deviceType = "32771";
        } else if (typeCode.equalsIgnoreCase("32772") || typeCode.equalsIgnoreCase("32776")) {
            deviceType = "32772";
        } else if (typeCode.equalsIgnoreCase("32774") || typeCode.equalsIgnoreCase("32778")
                || typeCode.equalsIgnoreCase("32781") || typeCode.equalsIgnoreCase("32788")
                || typeCode.equalsIgnoreCase("32779")) {
            deviceType = "32774";
        } else if (typeCode.equalsIgnoreCase("32773")) {
            deviceType = "32773";
        } else if (typeCode.equalsIgnoreCase("33856")) {
            deviceType = "33856";
        }
        return deviceType;
    }

    /**
     * Both values must be non-empty and match exactly; "0249" or port " 0" do not count.
     */
    public static boolean isInnerPlcDevice(String devicePhysicalAddress, String devicePort) {
        return !TextUtils.isEmpty(devicePhysicalAddress) && !TextUtils.isEmpty(devicePort)
            && devicePhysicalAddress.equals("249") && devicePort.equals("0");
    }

    /**
     * 判断语言是否修改，如果有修改，重启应用.
     */
    public static void checkLanguageChange() {
        String newLan = InverterConfig.getCurrentActivity().getResources().getConfiguration().locale.getLanguage()
            .toUpperCase(Locale.US);
        if (getStoragePath() != null && !getStoragePath().equals(newLan)) {
            setUsbAttached(false);
            Intent intent = new Intent(getInstance(), LoginActivity.class);
            PendingIntent restartIntent = PendingIntent.getActivity(getInstance(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
            // The alarm starts LoginActivity one second from now, and restartApp then kills the
            // process, so the app comes back through the login screen. FLAG_CANCEL_CURRENT
            // replaces any earlier pending intent with request code 0.
            long millis = System.currentTimeMillis() + 1000;
            AlarmManager alarmManager = (AlarmManager) getInstance().getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, millis, restartIntent);
            restartApp();
        }
    }

    /**
     * 重启应用.
     */
    public static void restartApp() {
        // Bluetooth streams are closed only when the selected device id is "0"; the id is then
        // reset whatever it was.
        if ("0".equals(DeviceUtil.getSelectedDeviceId())) {
            closeBluetoothStreams(getInstance());
        }
        DeviceUtil.setSelectedDeviceId("-1");
        ProgressUtil.hideProgress();
        InverterConfig.setCurrentActivity(null);
        setPollCount(0);
        setAppExiting(false);
        setConnectFlag(true);
        setDeviceTypeName("SUN2000");
        MyApplication.exitAllActivities();
        // Everything after this point is lost. The state set above matters only to code that runs
        // before the process ends.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // 在处理完成后,关闭输出输入流
    private static void closeBluetoothStreams(MyApplication localMyApplication) {
        // Flushes the output stream, takes the input stream, and closes both in finally. The
        // socket is read again before the input step, so a socket that was set to null meanwhile
        // is skipped.
        InputStream localInputStream = null;
        OutputStream localOutputStream = null;
        try {
            BluetoothSocket btSocket = localMyApplication.getBluetoothSocket();
            if (isSocketConnected(btSocket)) {
                localOutputStream = btSocket.getOutputStream();
                localOutputStream.flush();
            }
            btSocket = localMyApplication.getBluetoothSocket();
            if (isSocketConnected(btSocket)) {
                localInputStream = btSocket.getInputStream();
            }
        } catch (IOException localIOException) {
            LogUtils.logNotice("1 close Stream fail:" + localIOException.getMessage());
        } finally {
            closeStreams(localOutputStream, localInputStream);
        }
    }

    private static boolean isSocketConnected(BluetoothSocket btSocket) {
        return btSocket != null && btSocket.isConnected();
    }

    /**
     * Each close has its own try, so a failure on the input stream still lets the output stream
     * close.
     */
    private static void closeStreams(OutputStream localOutputStream, InputStream localInputStream) {
        if (localInputStream != null) {
            try {
                localInputStream.close();
            } catch (IOException e1) {
                LogUtils.logNotice("close mInputStream  fail:" + e1.getMessage());
            }
        }
        if (localOutputStream != null) {
            try {
                localOutputStream.close();
            } catch (IOException e2) {
                LogUtils.logNotice("close mOutputStream  fail:" + e2.getMessage());
            }
        }
    }

    /**
     * 设置当前设备名称.
     *
     * @param deviceName String
     */
    public static void setCurrentDeviceName(String deviceName) {
        currentDeviceName = deviceName;
    }

    public static String getCurrentDeviceName() {
        return currentDeviceName;
    }

    public static long getLastTime() {
        return lastTime;
    }

    public static void setLastTime(long lastTime) {
        MyApplication.lastTime = lastTime;
    }

    public static Map<Integer, List<DeviceInfo>> getDeviceGroups() {
        return deviceGroups;
    }

    /**
     * 去设备名字后的多余字符，得到准确的设备名称.
     *
     * @param deviceName String
     * @return 逆变器名称
     */
    public static String trimDeviceName(String deviceName) {
        // Empty or null input returns null. Otherwise the text before the first "(" is kept, e.g.
        // "Inv1(COM3-1)" gives "Inv1", and a name without "(" is only trimmed.
        if (TextUtils.isEmpty(deviceName)) {
            return null;
        }
        String[] lists = deviceName.split("\\(");
        return lists[0].trim();
    }

    /**
     * A new RegisterItem is made on each call and this one and the next delegate to it directly.
     */
    public static int getStatusResId(int resId) {
        RegisterItem item = new RegisterItem();
        return item.checkAccessLevel(resId);
    }

    public static int getStatusTextResId(int resId) {
        RegisterItem item = new RegisterItem();
        return item.checkAccessByAddress(resId);
    }

    /**
     * 拆分ip地址用于编辑框显示.
     *
     * @param ipDatas String
     * @param oct1 EditText
     * @param oct2 EditText
     * @param oct3 EditText
     * @param oct4 EditText
     */
    public static void fillEditTexts(String[] ipDatas, EditText oct1, EditText oct2, EditText oct3, EditText oct4) {
        // Exactly four parts fill the fields in order; null or any other count puts "0" in all
        // four.
        if (ipDatas != null && ipDatas.length == 4) {
            oct1.setText(ipDatas[0]);
            oct2.setText(ipDatas[1]);
            oct3.setText(ipDatas[2]);
            oct4.setText(ipDatas[3]);
        } else {
            oct1.setText("0");
            oct2.setText("0");
            oct3.setText("0");
            oct4.setText("0");
        }
    }

    /**
     * 给editText加定制化验证.
     *
     * @param editText EditText
     */
    public static void bindIpValidator(Context con, final EditText editText) {
        // The range watcher shows the out-of-scope string on bad input. A click selects the whole
        // text so the next typing replaces it.
        editText.addTextChangedListener(new NumberRangeWatcher(con,
                editText, R.string.ip_out_of_scope, 1));
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setSelection(0, editText.getText().length());
            }
        });
    }

    /**
     * 给editText加定制化验证，自动录入的时候可以自动跳转.
     *
     * @param editText EditText
     * @param nextEditText EditText
     */
    public static void bindIpValidatorWithNext(final Context con, final EditText editText, final EditText nextEditText) {
        // Passes the next field to the watcher so input can move on by itself. A click puts the
        // cursor at the end rather than selecting the text.
        editText.addTextChangedListener(new NumberRangeWatcher(con, editText,
                R.string.ip_out_of_scope, 1, nextEditText));
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setSelection(editText.getText().length());
            }
        });
    }

    /**
     * 横竖屏转换的时候，进行页面的调整.
     *
     * @param siv View
     * @param activity Activity
     */
    public static void applyOrientationStyle(View siv, Activity activity) {
        ScreenAdapter screenAdapter;
        // Only SCREEN_ORIENTATION_LANDSCAPE counts as landscape; other requested values, such as
        // sensor landscape or unspecified, get the portrait layout.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenAdapter = ScreenAdapter.getLandscape();
        } else {
            screenAdapter = ScreenAdapter.getPortrait();
        }
        screenAdapter.adjustView(siv);
    }

    /**
     * 拼接ip地址.
     *
     * @param buffer StringBuffer
     * @param strOne String
     * @param strTwo String
     * @param strThree String
     * @param strFour String
     */
    public static void appendIpParts(StringBuffer buffer, String strOne, String strTwo, String strThree, String strFour) {
        // Joins the four parts with dots as given, without checking them, e.g. "a","b","c","d"
        // gives "a.b.c.d".
        buffer.append(strOne);
        buffer.append(".");
        buffer.append(strTwo);
        buffer.append(".");
        buffer.append(strThree);
        buffer.append(".");
        buffer.append(strFour);
    }

    /**
     * 得到连接wifi的ip地址.
     *
     * @param context Context
     * @return 返回ip地址
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager =
            (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo.getIpAddress returns the address with the first octet in the lowest byte, which
        // is the order formatIpAddress reads.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return formatIpAddress(ipAddress);
    }

    public static String formatIpAddress(int ipAddress) {
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF)
            + "." + (ipAddress >> 24 & 0xFF);
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAdress) {
        macAddress = macAdress;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public static boolean isDeviceType7(int type) {
        return type == 7;
    }

    public static boolean isDeviceType6(int type) {
        return 6 == type;
    }

    /**
     * True for 1, 6, 8 and 10, the same numbers getDeviceType produces for D2.2/D6 with new
     * firmware, D3, D4 and D5.
     */
    public static boolean isNewProtocolType(int type) {
        return type == 1 || type == 6 || type == 8 || type == 10;
    }

    /**
     * False only for 0, 2, 3, 4 and 7; any other number, including ones getDeviceType never
     * returns, counts as not legacy.
     */
    public static boolean isNotLegacyType(int type) {
        return type != 2 && type != 3 && type != 4 && type != 7 && type != 0;
    }

    public static boolean isExtendedType(int type) {
        // True for 1, 5, 6, 8, 10 and 15; the switch adds 5 and 6 to the four numbers tested
        // first.
        if (type != 1 && type != 8 && type != 10 && type != 15) {
            switch (type) {
                case 5:
                case 6:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    public static boolean isEnterApp() {
        return enterApp;
    }

    public static void setEnterApp(boolean isEnterApp) {
        MyApplication.enterApp = isEnterApp;
    }

    /**
     * True while a log file is being downloaded or exported. The idle timeout in TimerService does
     * not end the session meanwhile, and FileTransfer allows more resends.
     */
    public static boolean isLogDownloading() {
        return logDownloading;
    }

    public static void setLogDownloading(boolean downloading) {
        MyApplication.logDownloading = downloading;
    }

    /**
     * Upper-case language code of the locale, e.g. "ZH", set when the login screen is built.
     */
    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String lang) {
        MyApplication.language = lang;
    }

    /**
     * Upper-case country code of the locale, e.g. "CN". Chinese names are shown only for "ZH"
     * with "CN".
     */
    public static String getCountryCode() {
        return country;
    }

    public static void setCountryCode(String countryCode) {
        MyApplication.country = countryCode;
    }

    /**
     * Forgets the chosen connection after a logout: no connection type, no device link, and the
     * SUN2000 defaults, as exitToLogin does.
     */
    public static void resetConnection() {
        // Unlike exitToLogin, this does not stop services or release the login state.
        DeviceUtil.setSelectedDeviceId("-1");
        setPollCount(0);
        setConnectFlag(true);
        setDeviceTypeName("SUN2000");
    }

    public static boolean isCustomizedVersion() {
        return customizedVersion;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static boolean isBmsSupported() {
        return bmsSupported;
    }

    public static boolean isSimpleMode() {
        return simpleMode;
    }

    public static boolean isUserLocked() {
        return userLocked;
    }

    public static boolean isParam14175Supported() {
        return param14175Supported;
    }

    public static boolean isParam40130Supported() {
        return param40130Supported;
    }

    public static boolean isSmartLogger1000A() {
        return smartLogger1000A;
    }

    public static boolean isExtendedVersion() {
        return extendedVersion;
    }

    public static boolean isGroupFiveQueryDisabled() {
        return groupFiveQueryDisabled;
    }

    public static boolean isIncomeRatioCustomized() {
        return incomeRatioCustomized;
    }

    public boolean isThreeRs485Port() {
        return threeRs485Port;
    }

    public boolean isPowerNetTipSkipped() {
        return powerNetTipSkipped;
    }

    public static void setInPatrol(boolean patrol) {
        MyApplication.inPatrol = patrol;
    }

    public static void setChallenging(boolean isChallenging) {
        MyApplication.challenging = isChallenging;
    }

    public static void setAppRunning(boolean running) {
        MyApplication.appRunning = running;
    }

    public static void setLoginStarted(boolean started) {
        MyApplication.loginStarted = started;
    }

    public static void setStartFromTool(boolean fromTool) {
        MyApplication.startFromTool = fromTool;
    }

    public static void setUsbRequesting(boolean requesting) {
        MyApplication.usbRequesting = requesting;
    }

    public static void setRefreshFlag(boolean flag) {
        MyApplication.refreshFlag = flag;
    }

    public static void setTimeoutCount(int count) {
        MyApplication.timeoutCount = count;
    }

    public static void setFilterText(String text) {
        MyApplication.filterText = text;
    }

    public void setExitType(int type) {
        this.exitType = type;
    }

}
