/*
 * Finds the devices mounted behind the connected unit, groups them by type number and reads their
 * common and status registers. It also sends register reads and writes for the settings screens
 * and looks up parameter, alarm, grid code and model rows in the local SQLite database. Device
 * discovery fills deviceMap from either the logic-address list or the device-count reply.
 * getDeviceMountByGroup caches that map in MyApplication, groupMountDevice files each device into
 * a list by type number, and fetchGroupParameters enriches the lists with batch reads before
 * gatherDeviceList keys them by type string. Register reads depend on the static FrameHead head
 * byte, so methods point it at a device's logic address before reading and set it back to 0
 * afterwards. Static helpers at the end format epoch seconds in GMT, check bracketed range strings
 * and validate IP settings.
 */
package com.huawei.pv.inverterapp.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.IdNameBean;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.ItemTypes.ItemType;
import com.huawei.pv.inverterapp.bean.ModelInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.ui.ProtectionParamConfig;
import com.huawei.pv.inverterapp.update.DeviceInfoQuery;
import com.huawei.pv.inverterapp.update.DeviceService;
import com.huawei.pv.inverterapp.update.EquipChecker;
import com.huawei.pv.inverterapp.update.EquipListChecker;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.LogicAddressReader;
import com.huawei.pv.inverterapp.update.LoginQuery;
import com.huawei.pv.inverterapp.update.MultiDeviceRegister;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.ExceptionLogger;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 属性范围service
 * <p>
 * Service class for mounted device management and register operations.
 * Loads parameter groups and group-5 parameters from the local database. Names come from the
 * column for the current language, and rows are filtered by the permission flag of the current
 * user role. Each public method opens the database, runs its query and closes the cursor and
 * database before returning.
 * Queries that read rated capacity, grid code and setting parameter rows from the local database.
 * Methods reuse the shared cursor and database fields and close the database when they finish, so
 * calls on one instance should not overlap.
 */
public class AttrRangeService {
    // Device group lists, created together in initLists and filled by the grouping methods
    private ArrayList<DeviceInfo> deviceListB;

    private ArrayList<DeviceInfo> deviceListC;

    private ArrayList<DeviceInfo> deviceListD;

    private ArrayList<DeviceInfo> deviceListE;

    private ArrayList<DeviceInfo> deviceListGroupQ;

    private ArrayList<DeviceInfo> deviceListGroupR;

    private ArrayList<DeviceInfo> deviceListGroupS;

    private ArrayList<DeviceInfo> deviceListGroupT;

    private ArrayList<DeviceInfo> deviceListGroupU;

    private ArrayList<DeviceInfo> deviceListGroupV;

    private ArrayList<DeviceInfo> deviceListGroupW;

    private ArrayList<DeviceInfo> deviceListGroupX;

    private ArrayList<DeviceInfo> deviceListH;

    private ArrayList<DeviceInfo> devices33035;

    private ArrayList<DeviceInfo> devices33280;

    private ArrayList<DeviceInfo> deviceListGroupK;

    private ArrayList<DeviceInfo> batteryGroup;

    private ArrayList<DeviceInfo> chargerGroup;

    private ArrayList<DeviceInfo> dcCombinerGroup;

    private ArrayList<DeviceInfo> acCombinerGroup;

    private ArrayList<DeviceInfo> controllerGroup;

    private ArrayList<DeviceInfo> customDevices33537;

    private ArrayList<DeviceInfo> customDevices33538;

    private ArrayList<DeviceInfo> customDevices33539;

    private ArrayList<DeviceInfo> customDevices33540;

    private ArrayList<DeviceInfo> devices32771;

    private ArrayList<DeviceInfo> devices32772;

    private ArrayList<DeviceInfo> devices32774;

    private ArrayList<DeviceInfo> devices32778;

    private ArrayList<DeviceInfo> sun2000TotalGroup;

    private ArrayList<DeviceInfo> commonDeviceTotalGroup;

    private ArrayList<DeviceInfo> controllerCommonGroup;

    private ArrayList<DeviceInfo> deviceListP;

    /**
     * Upper-cased language code of the activity's locale, such as "ZH" or "JA". Every localized
     * column choice compares against it. "ZH" only selects the Chinese columns when
     * MyApplication.getCountryCode() is also "CN"; any code without its own branch falls through
     * to the English columns.
     */
    private String language;
    private boolean loadDetails = false;

    /**
     * Bound as the deviceType parameter of most SQL queries, so it must equal the deviceType
     * values stored in the tables. It keeps its initial value unless initDeviceType maps the
     * current device type name or the three-argument constructor passes a value.
     */
    private String deviceType = "Sun2000";

    private DeviceInfo currDevice = null;

    /**
     * Devices keyed by consecutive indexes from 0. loadDevices and loadMountedDevices clear and
     * refill this map and return this same instance. release sets it to null, and both loaders
     * create a new map in that case.
     */
    private Map<Integer, DeviceInfo> deviceMap = new HashMap<Integer, DeviceInfo>(); // 设备信息Map

    /**
     * Index to the semicolon-split fields of each device string read by loadDevices. A null entry
     * marks a string that did not split into 6 or 7 fields, and the second pass of parseDeviceData
     * skips it.
     */
    private Map<Integer, String[]> deviceInfoMap = new HashMap<Integer, String[]>(); // 设备详细信息Map

    /**
     * Opened once per query through getReadableDatabase. release closes it and sets it to null;
     * after that, the database methods that test it return their empty defaults.
     */
    private DatabaseHelper dbHelper;

    /**
     * Shared handle of the latest query. Each public query method reopens it and normally closes
     * it before returning. loadLimitMap, queryFnValue and queryVnValue do not open it; they rely
     * on the caller still holding it open.
     */
    private SQLiteDatabase database;

    private String defaultDeviceId = "-1";
    /**
     * 数据库操作标识符
     */
    private Cursor cursor = null;

    /**
     * Passed to every register reader and writer, and used for string resources and the locale.
     */
    private Activity activity;

    /**
     * Builds the DatabaseHelper and supplies the names of the date and time items in readParamList
     * and the performance headers.
     */
    private Context context;

    /**
     * Last value read from register 65521 by getDeviceMountByGroup. It is compared with
     * MyApplication.getInverterModel() to decide whether the cached device map can be reused, and
     * it is "" after a failed read and after each reload.
     */
    private String deviceListNum = "-1";

    /**
     * Register addresses read for every mounted device in the batch reads. DEV_INFO1, DEV_INFO3,
     * DEV_INFO4 and DEV_INFO5 are keyed as type number, port, physical address and nickname, and
     * DEVICE_CONNECT is keyed as the status. The nickname spans 10 registers, and the others span
     * one each.
     */
    private static final int DEVICE_CONNECT = 65534;

    private static final int DEV_INFO1 = 65520;

    private static final int DEV_INFO3 = 65522;

    private static final int DEV_INFO4 = 65523;

    /**
     * 备注名
     */
    private static final int DEV_INFO5 = 65524;

    private String marker = "-1";

    /**
     * Group id whose attributes getGroupParamList lists as separate items; the group row itself is
     * not listed. getIEC104GroupParamList and getRS485GroupParamList also leave a group with this
     * id out.
     */
    private static final int ATTRGROUP_5 = 5;

    private static final int ATTRGROUP_48 = 48;

    private static final int ATTRGROUP_49 = 49;

    /**
     * valType codes from the database. getParamType maps 1, 2, 3, 4, 6, 7, 12, 15 and 21 to
     * editType, 5 to spinnerType, 8 to buttonType, 9 to slipSwitchType, 11 to ipType, 13 to
     * nextPage and 14 to textType, and returns null for any other code.
     */
    private static final int BITTYPE_1 = 1;

    private static final int BITTYPE_2 = 2;

    private static final int BITTYPE_3 = 3;

    private static final int BITTYPE_4 = 4;

    private static final int BITTYPE_6 = 6;

    private static final int BITTYPE_7 = 7;

    private static final int BITTYPE_12 = 12;

    private static final int BITTYPE_15 = 15;

    private static final int BITTYPE_21 = 21;

    private static final int BITTYPE_5 = 5;

    private static final int BITTYPE_8 = 8;

    private static final int BITTYPE_9 = 9;

    private static final int BITTYPE_11 = 11;

    private static final int BITTYPE_13 = 13;

    private static final int BITTYPE_14 = 14;

    // Device set while getSettingParamsWithParam reads the parameter list
    private DeviceInfo currentDevice = null;
    private ArrayList<AttrDefine> signalList;
    private ArrayList<AttrDefine> groupSignalList;
    private ArrayList<AttrDefine> filteredSignalList;
    private ArrayList<AttrDefine> sortedSignalList;
    /**
     * Table holding the alarm level, the clearing category, explanations, names and clearing
     * advice for each AlarmID, ReasonID and deviceType. The alarm lookups below read it.
     */
    private static final String TALB_ALARMEXPINFO = "tbl_AlarmExpInfo";
    /**
     * Table keyed by the No column, with model, rated power, Pmax, Qmax, maximum power, string
     * count and MPPT count, read by getModel.
     */
    private static final String TABLE_MODEL = "tbl_ModelInfo";

    private Context mObj;

    private ArrayList<DataItem> itemList;

    private ArrayList<DataItem> cachedItemList;

    private ArrayList<DataItem> pendingItemList;

    private ArrayList<DataItem> resultItemList;
    private String selectedKey = "-1";

    /**
     * Reads the language from the activity's resources, so the activity must not be null.
     * initDeviceType then derives deviceType from the device type name held by MyApplication.
     */
    public AttrRangeService(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        dbHelper = new DatabaseHelper(context);
        String languageStr = activity.getResources().getConfiguration().locale.getLanguage();
        language = languageStr.toUpperCase(Locale.US);
        initDeviceType();
    }

    /**
     * Uses the given deviceType as is and skips initDeviceType, so every query filters on exactly
     * that string.
     */
    public AttrRangeService(Activity activity, Context context, String deviceType) {
        this.activity = activity;
        this.context = context;
        dbHelper = new DatabaseHelper(context);
        String languageStr = activity.getResources().getConfiguration().locale.getLanguage();
        language = languageStr.toUpperCase(Locale.US);
        this.deviceType = deviceType;
    }

    /**
     * Same as the two-argument constructor, and also stores the loadDetails flag.
     */
    public AttrRangeService(Activity activity, Context context, boolean loadDetails) {
        this.activity = activity;
        this.context = context;
        this.loadDetails = loadDetails;
        dbHelper = new DatabaseHelper(context);
        String languageStr = activity.getResources().getConfiguration().locale.getLanguage();
        language = languageStr.toUpperCase(Locale.US);
        initDeviceType();
    }

    /**
     * Maps MyApplication's device type name to the deviceType value used in the database tables.
     * The first two groups of names compare ignoring case and the later ones compare exactly. A
     * name that matches none of them leaves deviceType at its current value.
     */
    private void initDeviceType() {
        // 根据机型决定要加载的数据
        if (MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN2000")
                || MyApplication.getDeviceTypeName()
                .equalsIgnoreCase("SUN2000V1") || MyApplication.getDeviceTypeName()
                .equalsIgnoreCase("SUN2000V2") || MyApplication.getDeviceTypeName()
                .equalsIgnoreCase("SUN2000V2R2US") || MyApplication.getDeviceTypeName()
                .equalsIgnoreCase("SUN2000HA") || MyApplication.getDeviceTypeName()
                .equalsIgnoreCase("SUN2000HAV2R1") || MyApplication.getDeviceTypeName()
                .equalsIgnoreCase("SUN2000FUSIONHOMEJP")) {
            deviceType = "Sun2000";
        } else if (MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN8000V1")
                || MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN8000")
        ) {
            deviceType = "Sun8000";
        } else if (MyApplication.getDeviceTypeName().equals("SmartLogger2000")) {
            deviceType = "SmartLogger";
        } else if (MyApplication.getDeviceTypeName().equals("DLTEQUIP")) {
            deviceType = "Meter";
        } else if (MyApplication.getDeviceTypeName().equals("PID")) {
            // This branch is split further by MyApplication.getPidVersion(); only the exact value
            // "PIDV2" selects the first of the two values.
            if ("PIDV2".equals(MyApplication.getPidVersion())) {
                deviceType = "PIDV2";
            } else {
                deviceType = "PID";
            }
        } else if (MyApplication.getDeviceTypeName().equals("PLC")) {
            deviceType = "PLC";
        } else if (MyApplication.getDeviceTypeName().equals("EMI")) {
            deviceType = "EMISetting";
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Closes the shared cursor and database before the helper, so no handle outlives the
        // helper. Afterwards, the methods that test dbHelper return empty results, and the device
        // loaders build new maps.
        closeGroupCursor();
        closeDatabase();
        database = null;
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        deviceMap = null;
        deviceInfoMap = null;
    }

    @SuppressLint("DefaultLocale")
    public int[] readRegisters(String username, String password) {
        LoginQuery loginQuery = new LoginQuery();
        int loginMode = MyApplication.getLoginMode();
        String loginName = loginMode == 0 || loginMode == 2 ? username.toLowerCase(Locale.US) : username;
        RegisterData resultObj = loginQuery.login(activity, loginName, password);
        if (resultObj != null && resultObj.isSuccess() && 2 == resultObj.getResult().length) {
            handleResult(resultObj.getResult());
            return resultObj.getResult();
        }
        return new int[0];
    }

    /**
     * Counts consecutive logins whose first value is 1 or 2 in MyApplication's login type counter;
     * any other first value resets the counter to 0. The fifth such login in a row resets the
     * counter and calls exitAppWithoutDialog(100). Nothing changes while
     * MyApplication.isLoggedIn() is false.
     */
    private void handleResult(int[] result) {
        if (MyApplication.isLoggedIn()) {
            if (result[0] != 1 && result[0] != 2) {
                MyApplication.setLoginType(0);
            } else {
                MyApplication.setLoginType(MyApplication.getLoginType() + 1);
                if (MyApplication.getLoginType() >= 5) {
                    MyApplication.setLoginType(0);
                    MyApplication.exitAppWithoutDialog(100);
                }
            }
        }
    }

    /**
     * Reads one register at the given address through RegisterReader2. The three trailing 1
     * arguments are passed through unchanged, matching the other single-register reads in this
     * file.
     */
    public RegisterData readRegister(int address) {
        RegisterReader2 registerService = new RegisterReader2();
        // 读寄存器
        return registerService.readRegisterByAddress(activity, address, 1, 1, 1);
    }

    /**
     * Writes 0 to the one-register status flag at the given address. The login reads 40990 as 1
     * on a first login and then opens the quick settings, so clearing it ends that first-login
     * state.
     *
     * @param address status register address
     * @return the write result, null when nothing was sent
     */
    public RegisterData setStatusRegister(int address) {
        RegisterWriter registerWriter = new RegisterWriter();
        // 写状态寄存器
        return registerWriter.writeValue(activity, address, 1, "0", 1, false, 1);
    }

    /**
     * 查询设备列表
     *
     * @return 设备列表
     */
    public synchronized RegisterData getEquipment() {
        // Calls checkEquip at most three times. A successful result sets count to 3, so the return
        // value is the first success, or the last failed or null result after three tries.
        // synchronized stops two callers on this instance from interleaving their retries.
        int count = 0;
        EquipChecker checker = new EquipChecker();
        RegisterData resultObj = null;
        while (count < 3) {
            resultObj = checker.checkEquip(activity);
            // 如果方法调用失败,则重头再做;
            if (resultObj != null && resultObj.isSuccess()) {
                // Jumping count to 3 and continuing ends the loop at the next test without logging
                // a resend line.
                count = 3;
                continue;
            }
            count++;
            LogUtils.logInfo("resend getEquip " + count);
        }
        return resultObj;
    }

    /**
     * Same three-try loop as getEquipment, using checkEquipList. For example, a null result, then
     * a failure, then a success returns the success after logging resend counts 1 and 2.
     */
    public synchronized RegisterData getEquipmentList() {
        int count = 0;
        EquipListChecker checker = new EquipListChecker();
        RegisterData resultObj = null;
        while (count < 3) {
            resultObj = checker.checkEquipList(activity);
            // 如果方法调用失败,则重头再做;
            if (resultObj != null && resultObj.isSuccess()) {
                count = 3;
                continue;
            }
            count++;
            LogUtils.logInfo("resend getEquipList " + count);
        }
        return resultObj;
    }

    /**
     * Builds deviceMap from the device-count reply of readDeviceInfo. That reply splits on "|"
     * into four fields; the third field is the device count and the second is sent to
     * readSingleParam for each device. parseDeviceData then turns each device string into a
     * DeviceInfo, also reading common registers when loadCommonInfo is true. The returned map is
     * this instance's deviceMap; it is never null, and it is empty when the reply fails.
     */
    public Map<Integer, DeviceInfo> loadDevices(boolean loadCommonInfo) {
        RegisterData deviceInfo = readDeviceInfo();
        // 清空
        if (deviceMap != null && !deviceMap.isEmpty()) {
            deviceMap.clear();
        } else {
            deviceMap = new HashMap<Integer, DeviceInfo>();
        }
        Map<Integer, String> deviceInfoMapTmp = new HashMap<Integer, String>();
        if (deviceInfo != null && deviceInfo.isSuccess()) {
            String[] deviceInfoNo = deviceInfo.getData().trim().split("\\|");
            if (4 == deviceInfoNo.length) {
                int deviceNum = 0;
                try {
                    // A count that is not a number leaves deviceNum at 0, so fillDeviceInfo reads
                    // nothing and the map stays empty.
                    deviceNum = Integer.parseInt(deviceInfoNo[2]);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("get deviceNum err:" + e.getMessage());
                }
                fillDeviceInfo(deviceInfoMapTmp, deviceInfoNo, deviceNum);
            }

            // 清空
            if (deviceInfoMap != null && !deviceInfoMap.isEmpty()) {
                deviceInfoMap.clear();
            } else {
                deviceInfoMap = new HashMap<Integer, String[]>();
            }
            // 解析设备信息
            parseDeviceData(loadCommonInfo, deviceInfoMapTmp);
            // parseDeviceData can move the frame head to each device's logic address through
            // fillCommonInfo, so it is set back to 0 afterwards.
            FrameHead.setHead((byte) 0);
        }
        if (deviceMap == null) {
            deviceMap = new HashMap<Integer, DeviceInfo>();
        }
        return deviceMap;
    }

    /**
     * Reads one device string per index while the first field of the latest reply is "-1" and
     * InverterConfig.isLoading() holds. Each reply replaces deviceInfoNo, so a reply whose first
     * field is not "-1" is stored and then ends the loop. Each request after the first sends the
     * second field of the previous reply. Only four-field replies are kept, stored at the loop
     * index, so skipped replies leave missing indexes.
     */
    private void fillDeviceInfo(Map<Integer, String> deviceInfoMapTmp, String[] deviceInfoNo, int deviceNum) {
        for (int i = 0; i < deviceNum && deviceInfoNo[0].equals("-1") && InverterConfig.isLoading(); i++) {
            RegisterData deviceInfo = readSingleParam(deviceInfoNo[1]);
            // An empty reply ends the loop at once, and the entries read so far are kept.
            if (TextUtils.isEmpty(deviceInfo.getData())) {
                LogUtils.logInfo("deviceInfo.getData() is empty!");
                break;
            }
            deviceInfoNo = deviceInfo.getData().trim().split("\\|");
            LogUtils.logInfo("deviceInfo= " + deviceInfo);
            if (4 == deviceInfoNo.length) {
                // Only the fourth field, the semicolon-separated device description, is kept for
                // parsing.
                deviceInfoMapTmp.put(i, deviceInfoNo[3]);
            }
        }
    }

    /**
     * Works in two passes. The first pass splits each stored string on ";" into deviceInfoMap. The
     * second pass splits every "key=value" field on "=" and keeps the value at the field's
     * position. Positions map as: 0 model, 1 device number, 2 physical address, 3 name, 4 logic
     * address, 5 version.
     */
    private void parseDeviceData(boolean loadCommonInfo, Map<Integer, String> deviceInfoMapTmp) {
        if (deviceInfoMapTmp.size() > 0) {
            String[] parsedData = new String[7];
            String[] deviceData = new String[7];
            // Stops early once InverterConfig.isLoading() turns false. deviceMap then holds only
            // the devices parsed so far.
            for (int i = 0; i < deviceInfoMapTmp.size() && InverterConfig.isLoading(); i++) {
                String deviceStr = deviceInfoMapTmp.get(i);
                if (deviceStr != null) {
                    parsedData = deviceStr.split(";");
                }
                boolean isValid = false;
                // Only strings with 6 or 7 fields are kept. A seventh field is parsed in the
                // second pass but not copied into the DeviceInfo.
                if (parsedData.length == 6 || parsedData.length == 7) {
                    isValid = true;
                }
                if (isValid) {
                    if (deviceInfoMap != null) {
                        deviceInfoMap.put(i, parsedData);
                    }
                } else {
                    if (deviceInfoMap != null) {
                        deviceInfoMap.put(i, null);
                    }
                }
            }
            // Walks the indexes from 0 to size minus one with get(i), which matches the one entry
            // per index that the first pass stores, null entries included.
            for (int i = 0; deviceInfoMap != null && i < deviceInfoMap.size() && InverterConfig.isLoading(); i++) {
                String[] deviceInfo = deviceInfoMap.get(i);
                if (deviceInfo == null) {
                    continue;
                }
                for (int j = 0; j < deviceInfo.length && InverterConfig.isLoading(); j++) {
                    String data = deviceInfo[j];
                    if (TextUtils.isEmpty(data)) {
                        continue;
                    }
                    // For example, "Addr=12" gives "12". A field without "=", or with a second
                    // "=", splits into a different number of parts and is skipped.
                    String[] splitValue = data.split("=");
                    if (splitValue.length == 2) {
                        deviceData[j] = splitValue[1];
                    }
                }
                DeviceInfo info = new DeviceInfo();
                // Spaces are removed from the model, so "AB 12" becomes "AB12".
                info.setDeviceModel(deviceData[0].trim().replace(" ", ""));
                info.setDeviceNum(deviceData[1]);
                info.setPhysicalAddress(deviceData[2]);
                info.setDeviceName(deviceData[3]);
                info.setLogicAddress(deviceData[4]);
                // Field 4 overwrites the device number set just above, so the device number and
                // logic address end up equal. fillDeviceInfo(DeviceInfo, int) and groupMountDevice
                // rely on this when they read the device number.
                info.setDeviceNum(deviceData[4]);
                info.setDeviceVersion(deviceData[5]);

                // Common info needs a numeric logic address in field 4, because fillCommonInfo
                // parses it as an int to set the frame head.
                if (loadCommonInfo) {
                    fillCommonInfo(deviceData[4], info);
                }
                if (deviceMap != null) {
                    deviceMap.put(i, info);
                }
            }
        } else {
            LogUtils.logInfo("handle device is null!");
        }
    }

    /**
     * Reads the common register block for one device, addressed by its logic address. Address 0
     * only gets physical address "0". Any other address has six values read in one 15-register
     * read from 65520 and a separate read of register 30110 for the software type id. A failed
     * block read sets the running status to "45056".
     */
    private void fillCommonInfo(String logicAddr, DeviceInfo info) {
        // Keeps InverterConfig in its loading state, with 3 as the second argument, while this
        // device's registers are read. The callers' loops continue only while isLoading() holds.
        InverterConfig.setLoading(true, 3);
        Map<String, String> commonInfoMap = new HashMap<String, String>();
        // The head byte picks the device that the following reads go to, so it must be set before
        // the block read.
        FrameHead.setHead((byte) Integer.parseInt(logicAddr));
        if (logicAddr.equals("0")) {
            info.setPhysicalAddress("0");
        } else {
            // 查询公共信息
            List<RegisterReadData> paramList = new ArrayList<RegisterReadData>();
            // Entry widths are 1, 1, 1, 1, 10 and 1 registers, which add up to the 15 registers
            // requested from 65520. The key of each entry names the value in getCompoundReadsData.
            paramList.add(new RegisterReadData("deviceTypeNo", 1, 1, 1, ""));
            paramList.add(new RegisterReadData("deviceListNo", 1, 1, 1, ""));
            paramList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
            paramList.add(new RegisterReadData("physicalAddress", 1, 1, 1, ""));
            paramList.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
            paramList.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
            // 获结果:
            RegisterReader registerService = new RegisterReader();
            RegisterData regData = registerService
                    .readRegisters(activity, 65520, 15, paramList);
            if (regData.isSuccess()) {
                commonInfoMap.putAll(regData.getCompoundReadsData());
                info.setPort(commonInfoMap.get("portNum"));
                info.setPhysicalAddress(commonInfoMap.get("physicalAddress"));
                String nickName = "";
                if (commonInfoMap.get("deviceNickName") != null) {
                    nickName = commonInfoMap.get("deviceNickName").trim();
                }
                // An empty nickname is replaced by the name followed by "(COM", the port, "-", the
                // physical address and ")". For example, name Dev on port 1 at address 5 gives
                // "Dev(COM1-5)".
                nickName = TextUtils.isEmpty(nickName) ? new StringBuffer().append(info.getDeviceName())
                        .append("(COM").append(info.getPort()).append("-").append(info.getPhysicalAddress())
                        .append(")").toString() : nickName;
                info.setDeviceNickName(nickName);
                info.setRunningStatus(commonInfoMap.get("deviceStatus"));
                info.setStatusCode(commonInfoMap.get("deviceStatus"));
                info.setDeviceTypeNo(commonInfoMap.get("deviceTypeNo"));
            } else {
                // The other loaders use the same "45056" status for devices whose common registers
                // were not read.
                info.setRunningStatus("45056");
                LogUtils.logInfo("getCommonInfo fail!");// 查询设备公共信息失败
            }
            // The head is saved and restored around the read of 30110, so the head in effect after
            // this method is the one set at its start.
            byte savedHead = FrameHead.getHead();
            try {
                FrameHead.setHead((byte) Integer.parseInt(logicAddr));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("" + e.toString());
            }
            RegisterReader2 registerService2 = new RegisterReader2();
            RegisterData softOnlyResult = registerService2
                    .readRegisterByAddress(activity, 30110, 1, 1, 1);
            FrameHead.setHead(savedHead);
            if (softOnlyResult != null && softOnlyResult.isSuccess()) {
                info.setSoftTypeId(Integer.parseInt(softOnlyResult.getData()));
                LogUtils.logInfo("getDeviceMount getSoftOnlyId type:" + Integer
                        .parseInt(softOnlyResult.getData()));
            }
        }
    }

    /**
     * 查询设备列表、公共信息，并放入列表
     *
     * @param loadCommonInfo 是否加载公共信息
     * @return 设备列表
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, DeviceInfo> loadMountedDevices(boolean loadCommonInfo) {
        // isSuccess turns false when any batch read fails, and the map is then cleared at the end.
        // Callers therefore see either devices with all common fields read or an empty map.
        boolean isSuccess = true;
        // 查询ID列表，并保存为Map
        LogicAddressReader service = new LogicAddressReader();
        // The reply has one byte per mounted device, and each byte is a logic address.
        byte[] logicAddrList = service.queryLogicAddressList(activity);
        // 清空
        if (deviceMap != null && !deviceMap.isEmpty()) {
            deviceMap.clear();
        } else {
            deviceMap = new HashMap<Integer, DeviceInfo>();
        }
        // 存放逻辑地址
        int index = 0;
        if (logicAddrList != null && logicAddrList.length > 0) {
            List<RegisterReadData> list = new ArrayList<RegisterReadData>();
            // Stops early once InverterConfig.isLoading() turns false. Only the addresses handled
            // so far get entries.
            for (int i = 0; logicAddrList != null && i < logicAddrList.length
                    && InverterConfig.isLoading(); i++) {
                // Masking reads the byte as unsigned, so (byte) 0xF0 becomes 240 instead of -16.
                int logicAddr = logicAddrList[i] & 0xFF;
                DeviceInfo info = new DeviceInfo();
                info.setLogicAddress(logicAddr + "");
                info.setDeviceNum(logicAddr + "");
                // Only non-zero addresses are queued for the batch read; address 0 gets a fixed
                // nickname and physical address "0" instead.
                if (loadCommonInfo && logicAddr != 0) {
                    // 读寄存器地址
                    RegisterReadData regData = new RegisterReadData(65520, "deviceResult"
                            + logicAddr, 15, 1, 1, "", logicAddr);
                    // Each queued entry asks for 15 registers from 65520 on the device at
                    // logicAddr. Its key is suffixed with the address so that replies from several
                    // devices can share one map.
                    list.add(regData);
                }
                if (logicAddr == 0) {
                    info.setDeviceNickName("Logger(Local)");
                    info.setPhysicalAddress("0");
                }
                // Indexes are consecutive from 0 in address-list order. The loops below and
                // groupMountDevice walk the map with get(i), so the keys must stay consecutive.
                deviceMap.put(index, info);
                index++;
            }

            // Devices are read five per batch. With 12 queued devices, addSize is 5, loopNum is 12
            // / 5 + 1 = 3 and the last batch takes 12 - 2 * 5 = 2 entries. With 10 devices there
            // are two full batches, and with 3 there is one batch of 3.
            int deviceNum = list.size();
            LogUtils.logInfo("####### deviceNum = " + deviceNum);
            if (deviceNum > 0) {
                int maxSize = 5;
                int addSize = deviceNum > maxSize ? maxSize : deviceNum;
                int loopNum = (deviceNum % addSize) == 0 ? (deviceNum / addSize)
                        : (deviceNum / addSize + 1);
                LogUtils.logInfo("####### loopNum:" + loopNum);
                int currLoopSize = addSize;

                InverterConfig.setLoading(true, maxSize);
                Map<String, String> deviceInfoMapTmp = new HashMap<String, String>();
                // Batch reads go out with the head at address 0, and each entry carries its own
                // target address.
                FrameHead.setHead((byte) 0);
                for (int j = 0; j < loopNum; j++) {
                    List<RegisterReadData> addList = new ArrayList<RegisterReadData>();
                    if (j == loopNum - 1) {
                        currLoopSize = deviceNum - (loopNum - 1) * addSize;
                    }
                    LogUtils.logInfo("currLoopSize:" + currLoopSize);
                    for (int k = 0; k < currLoopSize; k++) {
                        addList.add(list.get(k + j * addSize));
                    }
                    MultiDeviceRegister mdrService = new MultiDeviceRegister();
                    // The batch index j is passed to MultiDeviceRegister with true as the last
                    // argument; fillDeviceCaptions and getInverterMultiInfo2 pass false there.
                    RegisterData currResultObj = mdrService.getService(activity, addList, j, true);
                    if (currResultObj.isSuccess()) {
                        // Replies are keyed like "portNum7" for logic address 7, and the loop
                        // below looks up those keys.
                        deviceInfoMapTmp.putAll(currResultObj.getCompoundReadsData());
                    } else {
                        isSuccess = false;
                    }
                }
                // Per-device fields are filled only when every batch succeeded; otherwise the map
                // is cleared at the end.
                if (isSuccess && deviceMap.size() > 0) {
                    LogUtils.logInfo("##### deviceInfoMapTmp.size= " + deviceMap.size());
                    ArrayList<DeviceInfo> refreshList = new ArrayList<DeviceInfo>();
                    for (int i = 0; i < deviceMap.size(); i++) {
                        DeviceInfo info = deviceMap.get(i);
                        String logicAddr = info.getLogicAddress();
                        if (!logicAddr.equals("0")) {
                            // Same save, switch and restore of the head as in fillCommonInfo, so
                            // each device's read of 30110 goes to its own address.
                            byte savedHead = FrameHead.getHead();
                            try {
                                FrameHead.setHead((byte) Integer.parseInt(logicAddr));
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("" + e.toString());
                            }
                            RegisterReader2 registerService = new RegisterReader2();
                            RegisterData softOnlyResult = registerService
                                    .readRegisterByAddress(activity, 30110, 1, 1, 1);
                            FrameHead.setHead(savedHead);
                            if (softOnlyResult != null && softOnlyResult.isSuccess()) {
                                info.setSoftTypeId(Integer.parseInt(softOnlyResult.getData()));
                                LogUtils.logInfo("getDeviceMountNew getSoftOnlyId type:" + Integer
                                        .parseInt(softOnlyResult.getData()));
                            }
                            info.setPort(deviceInfoMapTmp.get("portNum" + logicAddr));
                            info.setPhysicalAddress(deviceInfoMapTmp.get("physicalAddress"
                                    + logicAddr));
                            String nickName = deviceInfoMapTmp.get("deviceNickName" + logicAddr);
                            // trimToEmpty turns a missing or blank nickname into "", which the
                            // check below treats as no nickname.
                            String deviceNickName = InverterConfig.trimToEmpty(nickName);
                            info.setDeviceNickName(deviceNickName);
                            info.setRunningStatus(deviceInfoMapTmp.get("deviceStatus" + logicAddr));
                            info.setStatusCode(deviceInfoMapTmp.get("deviceStatus" + logicAddr));
                            info.setDeviceTypeNo(deviceInfoMapTmp.get("deviceTypeNo" + logicAddr));

                            // 填充设备的默认名称
                            if (TextUtils.isEmpty(deviceNickName)) {
                                String deviceName = getDeviceTypeName(deviceInfoMapTmp.get("deviceTypeNo"
                                        + logicAddr));
                                if (!TextUtils.isEmpty(deviceName)) {
                                    info.setDeviceModel(deviceName);
                                }
                                if (DeviceCapabilityService.isSpecialModel(info.getDeviceModel())) {
                                    refreshList.add(info);
                                } else {
                                    String nickName1 = new StringBuffer().append("(COM").append(info.getPort())
                                            .append('-').append(info.getPhysicalAddress()).append(')').toString();
                                }
                            }
                        } else {
                            // Only logic address 0 reaches this branch, so the local entry always
                            // gets the "45056" status and a log line.
                            info.setRunningStatus("45056");
                            LogUtils.logInfo("getCommonInfo fail! logicAddr = " + logicAddr);
                        }
                        deviceMap.put(i, info);
                    }
                    // Entries whose logic address matches a captioned device are replaced by it.
                    // fillDeviceCaptions returns the list it was given, so the same objects go
                    // back with their new nicknames.
                    if (refreshList.size() > 0) {
                        ArrayList<DeviceInfo> handledList = fillDeviceCaptions(refreshList);
                        for (Map.Entry<Integer, DeviceInfo> entry : deviceMap.entrySet()) {
                            DeviceInfo model = entry.getValue();
                            for (int n = 0; n < handledList.size(); n++) {
                                DeviceInfo handled = handledList.get(n);
                                if (model.getLogicAddress().equals(handled.getLogicAddress())) {
                                    deviceMap.put(entry.getKey(), handled);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            LogUtils.logInfo("getDeviceMountNew handle device is null!");// 一个设备都没有
        }

        // Every path ends with the head at 0, ready for later reads.
        FrameHead.setHead((byte) 0);
        if (!isSuccess) {
            // A failed batch leaves nothing, not even the address-0 entry.
            deviceMap.clear();
        }
        return deviceMap;
    }

    /**
     * Reads register 32001 for each device, with 20 entries per MultiDeviceRegister call, and sets
     * each nickname from the reply keyed "device_caption" plus the logic address. A caption that
     * MyApplication.getDeviceModelName turns into "" is replaced by getDeviceInfoSuffix. Devices
     * are changed in place and the same list is returned; a null or empty list comes back
     * unchanged.
     */
    private ArrayList<DeviceInfo> fillDeviceCaptions(ArrayList<DeviceInfo> deviceList) {
        if ((deviceList != null) && (deviceList.size() > 0)) {
            List<RegisterReadData> addList = new ArrayList<RegisterReadData>();
            for (int i = 0; i < deviceList.size(); i++) {
                int logicAddr = Integer.parseInt(deviceList.get(i).getLogicAddress());
                LogUtils.logInfo("logicAddr:" + logicAddr);
                addList.add(new RegisterReadData(32001, "device_caption" + logicAddr, 1, 1, 1, "",
                        logicAddr));
            }
            // The number of calls is a ceiling division: 45 devices give 45 / 20 + 1 = 3 calls, of
            // 20, 20 and 5 entries.
            int deviceNum = (addList.size() % 20) == 0 ? (addList.size() / 20) : (addList.size() / 20 + 1);
            Map<String, String> resultMap = new HashMap<String, String>();
            try {
                FrameHead.setHead((byte) 0);
            } catch (NumberFormatException e) {
                LogUtils.logInfo("getMultiStatus get deviceNum NumberFormatException");
            }
            for (int j = 0; j < deviceNum; j++) {
                // 查询结果:
                List<RegisterReadData> subList = new ArrayList<RegisterReadData>();
                // subSize is the smaller of 20 and the entries left; for batch index 2 of 45
                // entries that is 45 - 40 = 5.
                int subSize = (20 > (addList.size() - j * 20)) ? (addList.size() - j * 20) : 20;

                for (int k = 0; k < subSize; k++) {
                    LogUtils.logInfo("k + j * addSize:" + (k + j * 20));
                    subList.add(addList.get(k + j * 20));
                }
                RegisterData currResultObj = new MultiDeviceRegister().getService(activity, subList,
                        j, false);
                if (currResultObj.isSuccess()) {
                    resultMap.putAll(currResultObj.getCompoundReadsData());
                }
                // Runs after every batch over all devices, so devices from earlier batches are set
                // again from the growing resultMap with the same captions, and devices not yet
                // read are skipped.
                for (int m = 0; m < deviceList.size(); m++) {
                    DeviceInfo model = deviceList.get(m);
                    if (!resultMap.containsKey("device_caption" + model.getLogicAddress())) {
                        continue;
                    }
                    String caption = resultMap.get("device_caption" + model.getLogicAddress());
                    // 不同设备显示对应设备名称
                    caption = MyApplication.getDeviceModelName(caption, model);
                    if ("".equals(caption)) {
                        caption = MyApplication.getDeviceInfoSuffix(model);
                    }
                    deviceList.get(m).setDeviceNickName(caption);
                }
            }
        }
        return deviceList;
    }

    /**
     * Replaces every group list with a new empty list. groupMountDevice and fetchGroupParameters
     * call it first. Lists that gatherDeviceList returned earlier keep their contents, because
     * they are no longer the fields.
     */
    private void initLists() {
        deviceListB = new ArrayList<DeviceInfo>();
        deviceListC = new ArrayList<DeviceInfo>();
        deviceListD = new ArrayList<DeviceInfo>();
        deviceListE = new ArrayList<DeviceInfo>();
        deviceListGroupQ = new ArrayList<DeviceInfo>();
        deviceListGroupR = new ArrayList<DeviceInfo>();
        deviceListGroupS = new ArrayList<DeviceInfo>();
        deviceListGroupT = new ArrayList<DeviceInfo>();
        deviceListGroupU = new ArrayList<DeviceInfo>();
        deviceListGroupV = new ArrayList<DeviceInfo>();
        deviceListGroupW = new ArrayList<DeviceInfo>();
        deviceListGroupX = new ArrayList<DeviceInfo>();
        deviceListH = new ArrayList<DeviceInfo>();
        devices33035 = new ArrayList<DeviceInfo>();
        devices33280 = new ArrayList<DeviceInfo>();
        deviceListGroupK = new ArrayList<DeviceInfo>();
        batteryGroup = new ArrayList<DeviceInfo>();
        chargerGroup = new ArrayList<DeviceInfo>();
        dcCombinerGroup = new ArrayList<DeviceInfo>();
        acCombinerGroup = new ArrayList<DeviceInfo>();
        controllerGroup = new ArrayList<DeviceInfo>();
        customDevices33537 = new ArrayList<DeviceInfo>();
        customDevices33538 = new ArrayList<DeviceInfo>();
        customDevices33539 = new ArrayList<DeviceInfo>();
        customDevices33540 = new ArrayList<DeviceInfo>();
        devices32771 = new ArrayList<DeviceInfo>();
        devices32772 = new ArrayList<DeviceInfo>();
        devices32774 = new ArrayList<DeviceInfo>();
        devices32778 = new ArrayList<DeviceInfo>();
        sun2000TotalGroup = new ArrayList<DeviceInfo>();
        commonDeviceTotalGroup = new ArrayList<DeviceInfo>();
        controllerCommonGroup = new ArrayList<DeviceInfo>();
        deviceListP = new ArrayList<DeviceInfo>();
    }

    /**
     * Returns the mounted devices grouped by type number, and reloads them only when needed. The
     * register at 65521 is compared with the value cached by MyApplication.getInverterModel(). A
     * failed read, a changed value or an empty cache causes a reload, through loadMountedDevices
     * while updating and loadDevices otherwise, and the new map and value are cached. When
     * isUpdated is true and isNeedGetParameter is false, the groups are returned as they are;
     * otherwise they go through fetchGroupParameters with queryType 1. Null means no devices.
     */
    public Map<String, ArrayList<DeviceInfo>> getDeviceMountByGroup(boolean isUpdated, boolean isNeedGetParameter)
    {
        RegisterReader2 mRegisterReader = new RegisterReader2();
        
        String deviceListNumTemp = MyApplication.getInverterModel();

        RegisterData rd = mRegisterReader.readRegisterByAddress(activity, 65521, 1, 1, 1);
        Map<Integer, DeviceInfo> outputMap = new HashMap<Integer, DeviceInfo>();

        if (rd.isSuccess())
        {
            deviceListNum = rd.getData();
        }
        else
        {
            deviceListNum = "";
            LogUtils.logInfo("1 get deviceListNum error:" + rd.getErrMsg());
        }

        /** 获取缓存的设备 **/
        Map<Integer, DeviceInfo> storeMap = MyApplication.getDeviceMap();
        LogUtils.logInfo("getDeviceMountByGroup storeMap = " + storeMap);
        if (storeMap != null)
        {
            LogUtils.logInfo("getDeviceMountByGroup storeMap.size = " + storeMap.size());
        }
        if (TextUtils.isEmpty(deviceListNum) || !deviceListNum.equals(deviceListNumTemp) || storeMap == null
                || storeMap.isEmpty())
        {
            LogUtils.logInfo("###### getDeviceMountByGroup deviceListNum is different as before! listNumTemp= "
                + deviceListNum + " ,deviceListNum= " + deviceListNumTemp);
            if (MyApplication.isUpdating())
            {
                 outputMap =  loadMountedDevices(true);
            }
            else
            {
                 outputMap =  loadDevices(true);
            }
            // Caches the value just read, or "" after a failed read, so a failed read also forces
            // a reload on the next call.
            MyApplication.setInverterModel(deviceListNum);
            MyApplication.setDeviceMap(outputMap);
            // Cleared after caching; the field only carries meaning inside this method.
            deviceListNum = "";
        }
        else
        {
            // Entries are copied into a new map, so later changes to outputMap do not touch the
            // cached map, but the DeviceInfo objects are shared with it.
            outputMap.putAll(storeMap);
        }

        if (outputMap != null && outputMap.size() > 0)
        {
            HashMap<String, ArrayList<DeviceInfo>> deviceGroup = groupMountDevice(outputMap);
            if (isUpdated && !isNeedGetParameter)
            {
                LogUtils.logInfo("getDeviceMountByGroup 111111");
                return deviceGroup;
            }
            LogUtils.logInfo("get more para");
            // isUpdated is passed as isNeedGetCommonParam, so the common registers are read again
            // only when isUpdated is true.
            return fetchGroupParameters(deviceGroup, 1, isUpdated);
        }
        else
        {
            return null;
        }

    }

    /**
     * Re-reads grouped devices by type key. Keys "0" and "33280" get IP and status reads. Ten
     * inverter keys are collected into one total group, and every unrecognised key into a common
     * group; each group is read in one combined pass after the loop. Keys "32773", "33037" and
     * "36864" are read per key with type 2 or 3. Results are sorted back into the group fields and
     * returned as a new map from gatherDeviceList. A null or empty input is returned as is.
     */
    public HashMap<String, ArrayList<DeviceInfo>> fetchGroupParameters(HashMap<String, ArrayList<DeviceInfo>> deviceGroup,
            int queryType, boolean isNeedGetCommonParam)
    {
        if (deviceGroup == null || deviceGroup.size() <= 0)
        {
            LogUtils.logInfo("getDeviceMountParameter mountDeviceMap.size() is empty!");
            return deviceGroup;
        }

        LogUtils.logInfo("getDeviceMountByGroup 33333333");
        ArrayList<DeviceInfo> sun8000Result;
        ArrayList<DeviceInfo> smartLoggerArray;
        ArrayList<DeviceInfo> pidResult;

        Iterator<Map.Entry<String, ArrayList<DeviceInfo>>> iter = deviceGroup.entrySet().iterator();

        // initLists creates new lists rather than clearing the old ones. The input map, which
        // groupMountDevice built from the previous field lists, therefore keeps its contents while
        // the fields are refilled.
        initLists();
        while (iter.hasNext())
        {
            Map.Entry<String, ArrayList<DeviceInfo>> entry = iter.next();
            String key = entry.getKey();
            ArrayList<DeviceInfo> values = entry.getValue();
            if (values == null || values.size() <= 0)
            {
                LogUtils.logInfo("getDeviceMountParameter entry.getValue() is null!");
                continue;
            }
            
            /** 处理SMART LOGGER **/
            if (key.equalsIgnoreCase("0") || key.equalsIgnoreCase("33280"))
            {
                smartLoggerArray = fillSmartLoggerInfo(values);
                LogUtils.logInfo("add smartLoggerArray " + smartLoggerArray.size());
                regroupLoggerDevices(smartLoggerArray);
            }
            /** 处理SUN2000子设备 **/
            else if (key.equalsIgnoreCase("32771") || key.equalsIgnoreCase("32772")
                    || key.equalsIgnoreCase("32774") || key.equalsIgnoreCase("32778")
                    || key.equalsIgnoreCase("32779") || key.equalsIgnoreCase("32786")
                    || key.equalsIgnoreCase("32781") || key.equalsIgnoreCase("32788")
                    || key.equalsIgnoreCase("33856") || key.equalsIgnoreCase("34816"))
            {
               LogUtils.logInfo("add sun2000TotalGroup " + values.size());
               // These devices are only collected here. They are read in one pass after the loop,
               // so devices of all ten types share the batches.
               sun2000TotalGroup.addAll(values);
             
            }
            else if (key.equalsIgnoreCase("32773"))
            {
                // The last argument, 2, makes the readers add registers 40939 and 40562; queryType
                // is not used by fillGroupDeviceInfo.
                sun8000Result = fillGroupDeviceInfo(values, queryType, isNeedGetCommonParam, 2);
                if (sun8000Result != null && sun8000Result.size() > 0)
                {
                    LogUtils.logInfo("add sun8000Result " + sun8000Result.size());
                    deviceListGroupV.addAll(sun8000Result);
                }
                else
                {
                    LogUtils.logInfo("sun8000Group getParamter fail!");
                }
            }
            /* PID设备 */
            else if (key.equalsIgnoreCase("33037") || key.equalsIgnoreCase("36864"))
            {
                // Type 3 adds register 35066 to each device's reads.
                pidResult = fillGroupDeviceInfo(values, queryType, isNeedGetCommonParam, 3);
                if (pidResult != null && pidResult.size() > 0)
                {
                    LogUtils.logInfo("add pidResult " + pidResult.size());
                    regroupPidDevices(pidResult);
                }
                else
                {
                    LogUtils.logInfo("pidGroup getParamter fail!");
                }
            }
            else
            {
                LogUtils.logInfo("add commonDeviceTotalGroup " + values.size());
                // Any other key, such as "33031" or "33571", joins the common group. That group is
                // read with type 4, which adds no type-specific registers.
                commonDeviceTotalGroup.addAll(values);
            }
                
        }
        
        if (sun2000TotalGroup != null && sun2000TotalGroup.size() > 0)
        {
            // The last argument, 1, makes the readers add the running status and daily energy
            // registers.
            ArrayList<DeviceInfo> sun2000Result = fillGroupDeviceInfo(sun2000TotalGroup, queryType, isNeedGetCommonParam, 1);
            if (sun2000Result != null && sun2000Result.size() > 0)
            {
                regroupSun2000Devices(sun2000Result);
            }
            else
            {
                LogUtils.logInfo("sun2000TotalGroup getParamter fail!");
            }
        }
        
        if (commonDeviceTotalGroup != null && commonDeviceTotalGroup.size() > 0)
        {
            // While not updating, fetchGroupInverterInfo reads only the common registers of each
            // device.
            ArrayList<DeviceInfo> commonResult = fetchGroupInverterInfo(commonDeviceTotalGroup, queryType, isNeedGetCommonParam, 4);
            if (commonResult != null && commonResult.size() > 0)
            {
                regroupCommonDevices(commonResult);
            }
            else
            {
                LogUtils.logInfo("sun2000TotalGroup getParamter fail!");
            }
        }

        // The result holds only non-empty groups; devices whose read-back type has no list are no
        // longer in it.
        HashMap<String, ArrayList<DeviceInfo>> parameterResult = gatherDeviceList();

        LogUtils.logInfo("getDeviceMountByGroup 4444444 parameterResult.size= " + parameterResult.size());
        return parameterResult;
    }

    
    /**
     * 按设备类型号将通用设备分组
     * @param deviceArray 设备列表
     */
    private void regroupCommonDevices(ArrayList<DeviceInfo> deviceArray)
    {
        for (int i = 0; i < deviceArray.size(); i++)
        {
            DeviceInfo deviceInfo = deviceArray.get(i);
            if (deviceInfo == null)
            {
                LogUtils.logInfo("reGroupedCommonDevice deviceInfo is null! i= " + i);
                continue;
            }
            // Routing uses the type number read back from the device, not the key the device
            // arrived under, so a device can land in a different group from its input key. Numbers
            // without a branch, and empty numbers, are dropped.
            String deviceTypeNo = deviceInfo.getDeviceTypeNo();
            if (!TextUtils.isEmpty(deviceTypeNo))
            {
                if (deviceTypeNo.equalsIgnoreCase("33036"))
                {
                    controllerCommonGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33031"))
                {
                    deviceListB.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33035"))
                {
                    devices33035.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33571"))
                {
                    batteryGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33033"))
                {
                    deviceListH.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33569"))
                {
                    chargerGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33552"))
                {
                    deviceListC.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33553"))
                {
                    deviceListD.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33554"))
                {
                    deviceListE.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33555"))
                {
                    dcCombinerGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33556"))
                {
                    acCombinerGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33536"))
                {
                    controllerGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33537"))
                {
                    customDevices33537.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33538"))
                {
                    customDevices33538.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33539"))
                {
                    customDevices33539.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33540"))
                {
                    customDevices33540.add(deviceInfo);
                }
            }
            else
            {
                LogUtils.logInfo("reGroupedCommonDevice deviceTypeNo is empty! i= " + i);
                continue;
            }
        }
    }

    
    /**
     * Sorts devices into the inverter type lists by their read-back type number. A number without
     * a branch here, such as 32786, adds the device to no list, and an empty number is only
     * logged.
     */
    private void regroupSun2000Devices(ArrayList<DeviceInfo> deviceArray)
    {
        for (int i = 0; i < deviceArray.size(); i++)
        {
            DeviceInfo deviceInfo = deviceArray.get(i);
            if (deviceInfo == null)
            {
                LogUtils.logInfo("reGroupedSun2000 deviceInfo is null! i= " + i);
                continue;
            }
            String deviceTypeNo = deviceInfo.getDeviceTypeNo();
            if (!TextUtils.isEmpty(deviceTypeNo))
            {
                if (deviceTypeNo.equalsIgnoreCase("32771"))
                {
                    devices32771.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32772"))
                {
                    devices32772.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32774"))
                {
                    devices32774.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32778"))
                {
                    devices32778.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32779"))
                {
                    deviceListGroupT.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32781"))
                {
                    deviceListGroupQ.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32788"))
                {
                    deviceListGroupR.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33856"))
                {
                    deviceListGroupS.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("34816"))
                {
                    deviceListGroupU.add(deviceInfo);
                }
            }
            else
            {
                LogUtils.logInfo("reGroupedSun2000 deviceTypeNo is empty! i= " + i);
                continue;
            }
        }
    }

    private void regroupLoggerDevices(ArrayList<DeviceInfo> deviceArray)
    {
        // Any device with a non-empty type number, whatever its value, goes to the 33280 list, and
        // any without one goes to the "0" list. fillSmartLoggerInfo has already put the local
        // device first.
        for (int i = 0; i < deviceArray.size(); i++)
        {
            DeviceInfo deviceInfo = deviceArray.get(i);
            if (deviceInfo == null)
            {
                LogUtils.logInfo("reGroupedLogger deviceInfo is null! i= " + i);
                continue;
            }
            String deviceTypeNo = deviceInfo.getDeviceTypeNo();
            if (!TextUtils.isEmpty(deviceTypeNo))
            {
                devices33280.add(deviceInfo);
            }
            else
            {
                deviceListGroupK.add(deviceInfo);
            }
        }
    }

    
    private void regroupPidDevices(ArrayList<DeviceInfo> deviceArray)
    {
        // Splits devices by type number into the 33037 and 36864 lists; other numbers and empty
        // ones are dropped with a log line.
        for (int i = 0; i < deviceArray.size(); i++)
        {
            DeviceInfo deviceInfo = deviceArray.get(i);
            LogUtils.logInfo("deviceArray.size()= " + deviceArray.size());
            if (deviceInfo == null)
            {
                LogUtils.logInfo("reGroupedPid deviceInfo is null! i= " + i);
                continue;
            }
            String deviceTypeNo = deviceInfo.getDeviceTypeNo();
            if (!TextUtils.isEmpty(deviceTypeNo))
            {
                if (deviceTypeNo.equalsIgnoreCase("33037"))
                {
                    LogUtils.logInfo("pidGroup add " + deviceInfo);
                    deviceListGroupW.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("36864"))
                {
                    LogUtils.logInfo("pid2000Group add " + deviceInfo);
                    deviceListGroupX.add(deviceInfo);
                }
            }
            else
            {
                LogUtils.logInfo("reGroupedPid deviceTypeNo is empty! i= " + i);
                continue;
            }

        }

    }

    /**
     * While MyApplication.isUpdating() is true, the devices are read in batches by
     * getInverterMultiInfo2 with inverterType as its type. Otherwise each device is read on its
     * own by fetchDeviceCommonInfo, and the same objects come back in input order. queryType is
     * not read here.
     */
    private ArrayList<DeviceInfo> fetchGroupInverterInfo(ArrayList<DeviceInfo> deviceArray, int queryType,
            boolean isNeedGetCommonParam, int inverterType)
    {
        
        ArrayList<DeviceInfo> value = new ArrayList<DeviceInfo>();
        if (MyApplication.isUpdating())
        {
            value = getInverterMultiInfo2(deviceArray, inverterType, isNeedGetCommonParam);
        }
        else
        {
            for (int i = 0; i < deviceArray.size(); i++)
            {
                value.add(fetchDeviceCommonInfo(deviceArray.get(i)));
            }
        }
        
        return value;
    }

    
    /**
     * 读取单个设备的公共信息
     * @param deviceInfoBefore deviceInfoBefore
     * @return DeviceInfo
     */
    private DeviceInfo fetchDeviceCommonInfo(DeviceInfo deviceInfoBefore)
    {
        // Works on the passed object itself, so the caller's list entry is updated in place and
        // returned.
        DeviceInfo deviceInfo = deviceInfoBefore;
        String deviceNum = deviceInfo.getLogicAddress();
        Map<String, String> regAddrMap = new HashMap<String, String>();

        try
        {
            // The head is set before the address check, so address 0 also leaves the head at 0. A
            // non-numeric address leaves the head unchanged.
            FrameHead.setHead((byte) Integer.parseInt(deviceNum));
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("get deviceNum NumberFormatException");
        }

        // Address 0, or a null address, is returned untouched without any register read.
        if (deviceNum != null && !deviceNum.equals("0"))
        {
            RegisterReader2 mReader = new RegisterReader2();
            RegisterData rdd = mReader.readRegisterByAddress(activity, 30110, 1, 1, 1);
            if (rdd != null && rdd.isSuccess())
            {
                deviceInfo.setSoftTypeId(Integer.parseInt(rdd.getData()));
                LogUtils.logInfo("getCommonInfo getSoftOnlyId type:" + Integer.parseInt(rdd.getData()));
            }

            List<RegisterReadData> compountRegisters = new ArrayList<RegisterReadData>();
            compountRegisters.add(new RegisterReadData("deviceTypeNo", 1, 1, 1, ""));
            compountRegisters.add(new RegisterReadData("deviceListNo", 1, 1, 1, ""));
            compountRegisters.add(new RegisterReadData("portNum", 1, 1, 1, ""));
            compountRegisters.add(new RegisterReadData("physicalAddress", 1, 1, 1, ""));
            // Widths 1, 1, 1, 1, 10 and 1 fill the 15 registers requested from 65520, the same
            // layout as fillCommonInfo with the status keyed "deviceConnectStatus".
            compountRegisters.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
            compountRegisters.add(new RegisterReadData("deviceConnectStatus", 1, 1, 1, ""));
            RegisterData rd = new RegisterReader().readRegisters(activity, 65520, 15, compountRegisters);

            if (rd.isSuccess())
            {
                regAddrMap.putAll(rd.getCompoundReadsData());

                deviceInfo.setPort(regAddrMap.get("portNum"));
                deviceInfo.setPhysicalAddress(regAddrMap.get("physicalAddress"));
                String nickName = regAddrMap.get("deviceNickName").trim();
                // Same fallback name as fillCommonInfo: name, "(COM", port, "-", physical address,
                // ")".
                if (TextUtils.isEmpty(nickName))
                {
                    nickName = new StringBuffer().append(deviceInfo.getDeviceName()).append("(COM")
                            .append(deviceInfo.getPort()).append("-").append(deviceInfo.getPhysicalAddress())
                            .append(")").toString();
                }
                deviceInfo.setDeviceNickName(nickName);
                deviceInfo.setRunningStatus(regAddrMap.get("deviceConnectStatus"));
                deviceInfo.setStatusCode(regAddrMap.get("deviceConnectStatus"));
                String devTp = regAddrMap.get("deviceTypeNo");
                deviceInfo.setDeviceTypeNo(devTp);
            }
            else
            {
                // On failure the head is set to the same address again and logged, and no field of
                // the device changes.
                try
                {
                    FrameHead.setHead((byte) Integer.parseInt(deviceNum));
                }
                catch (NumberFormatException e)
                {
                    LogUtils.logInfo("get deviceNum NumberFormatException");
                }
                LogUtils.logInfo("SLDeviceManage###deviceNum:" + deviceNum + ",head" + (int) FrameHead.getHead());
            }
        }
        return deviceInfo;
    }

    /**
     * Same split as fetchGroupInverterInfo, but without updating each device is read by the
     * two-argument fillDeviceInfo, which adds the registers selected by inverterType. queryType is
     * not read here.
     */
    private ArrayList<DeviceInfo> fillGroupDeviceInfo(ArrayList<DeviceInfo> deviceArray, int queryType,
            boolean isNeedGetCommonParam, int inverterType)
    {
        ArrayList<DeviceInfo> value = new ArrayList<DeviceInfo>();
        if (MyApplication.isUpdating())
        {
            value = getInverterMultiInfo2(deviceArray, inverterType, isNeedGetCommonParam);
        }
        else
        {
            for (int i = 0; i < deviceArray.size(); i++)
            {
                value.add(fillDeviceInfo(deviceArray.get(i), inverterType));
            }
        }
        return value;
    }

    /**
     * 获得多个设备信息，分批读取
     * 
     * @param deviceArray
     *            设备列表
     * @return ArrayList<DeviceInfo>
     */
    private ArrayList<DeviceInfo> getInverterMultiInfo2(ArrayList<DeviceInfo> deviceArray, int queryType,
            boolean isNeedGetCommonParam)
    {
        // Builds one list of read entries for all devices, each key suffixed with the device's
        // logic address, splits it into rounds, and copies the merged replies back onto the device
        // objects. The third parameter selects the extra registers: 1 adds status and daily energy
        // at addresses from DeviceUtil, 2 adds 40939 and 40562, 3 adds 35066, and 4 adds none. A
        // failed round, an empty reply or an exception returns the input list unchanged.
        ArrayList<DeviceInfo> devices = deviceArray;
        ArrayList<DeviceInfo> result = null;
        LogUtils.logInfo("getInverterMultiInfo() caseNum = " + queryType + " ,isNeedGetCommonParam= "
            + isNeedGetCommonParam);
        if (devices == null || devices.size() <= 0)
        {
            return devices;
        }
        int totalDeviceSize = devices.size();

        List<RegisterReadData> crds = new ArrayList<RegisterReadData>();
        RegisterReadData firstRegister;
        int logicAddr;
        try
        {
            for (int i = 0; i < devices.size(); i++)
            {
                DeviceInfo device = devices.get(i);

                logicAddr = Integer.parseInt(device.getLogicAddress());

                // Five common entries per device: type number, port, physical address, a
                // 10-register nickname and status.
                if (isNeedGetCommonParam)
                {
                    firstRegister = new RegisterReadData(DEV_INFO1, "deviceTypeNo" + logicAddr, 1, 1, 1, "", logicAddr);
                    crds.add(firstRegister);
                    crds.add(new RegisterReadData(DEV_INFO3, "portNum" + logicAddr, 1, 1, 1, "", logicAddr));
                    crds.add(new RegisterReadData(DEV_INFO4, "physicalAddress" + logicAddr, 1, 1, 1, "", logicAddr));
                    crds.add(new RegisterReadData(DEV_INFO5, "deviceNickName" + logicAddr, 10, 12, 1, "", logicAddr));
                    crds.add(new RegisterReadData(DEVICE_CONNECT, "deviceStatus" + logicAddr, 1, 1, 1, "", logicAddr));
                }

                if (queryType == 1)
                {
                    crds.add(new RegisterReadData(DeviceUtil.getRunningStatusAddr(device), "inverterStatus"
                            + logicAddr, 1, 1, 1, "", logicAddr));
                    crds.add(new RegisterReadData(DeviceUtil.getDayElectricityAddr(device), "dayPower" + logicAddr, 2, 2,
                            100, "", logicAddr));
                }
                else if (queryType == 2)
                {
                    crds.add(new RegisterReadData(40939, "sun8000Status" + logicAddr, 1, 1, 1, "", logicAddr));
                    crds.add(new RegisterReadData(40562, "sun8000DayPower" + logicAddr, 2, 2, 10, "", logicAddr));
                }
                else if (queryType == 3)
                {
                    crds.add(new RegisterReadData(35066, "pidStatus" + logicAddr, 1, 1, 1, "", logicAddr));
                }
            }

            // Without common entries and with type 4, nothing is queued and the devices come back
            // unchanged.
            if (crds.size() == 0)
            {
                LogUtils.logInfo("getInverterMultiInfo crds.size() == 0");
                return devices;
            }
            int deviceNumPerRound;
            int operationNumPerDevice;
            int everyRoundDeviceSize;
            // Entries per device and devices per round. Without common entries, a round holds 15
            // devices with 1 entry for type 3 and 2 otherwise. With common entries, a round holds
            // 4 devices of 6 entries for type 3, 4 of 5 for type 4, and 3 of 7 otherwise. Each
            // pairing matches the entries queued above: 5 common entries plus 1, 0 or 2 extra.
            if (!isNeedGetCommonParam)
            {
                deviceNumPerRound = 15;
                if (queryType == 3)
                {
                    operationNumPerDevice = 1;
                }
                else
                {
                    operationNumPerDevice = 2;

                }
            }
            else
            {
                if (queryType == 3)
                {
                    deviceNumPerRound = 4;
                    operationNumPerDevice = 6;
                }
                else
                {
                    deviceNumPerRound = 3;
                    operationNumPerDevice = 7;
                }
                if (queryType == 4)
                {
                    deviceNumPerRound = 4;
                    operationNumPerDevice = 5;
                }
            }
            LogUtils.logInfo("batchDeviceSize = " + deviceNumPerRound + " ,searchParamSize= " + operationNumPerDevice);

            // 每批读取的寄存器个数
            everyRoundDeviceSize = deviceNumPerRound * operationNumPerDevice;
            // Fewer devices than a round holds shrink the round to fit them; 2 devices at 7
            // entries give one round of 14 entries.
            if (totalDeviceSize < deviceNumPerRound)
            {
                everyRoundDeviceSize = operationNumPerDevice * totalDeviceSize;
                deviceNumPerRound = totalDeviceSize;
            }

            LogUtils.logInfo("####### getInverterMultiInfo loopSize = " + deviceNumPerRound);

            // Rounds are a ceiling division: 8 devices at 3 per round give 8 / 3 + 1 = 3 rounds,
            // and 6 devices give exactly 2.
            int loopNum = 1;
            if (totalDeviceSize % deviceNumPerRound == 0)
            {
                // 如果不带余数则是loopSize个
                loopNum = totalDeviceSize / deviceNumPerRound;
            }
            else
            {
                loopNum = totalDeviceSize / deviceNumPerRound + 1;
            }

            LogUtils.logInfo("####### getInverterMultiInfo loopNum = " + loopNum);

            int crdsCount = everyRoundDeviceSize;
            Map<String, String> mulInverterInfo = new HashMap<String, String>();

            try
            {
                // Rounds go out through head 0, and each entry names its own device.
                FrameHead.setHead((byte)0);
            }
            catch (NumberFormatException e)
            {
                LogUtils.logInfo("get deviceNum NumberFormatException");
            }

            boolean bool = true;
            for (int i = 0; i < loopNum; i++)
            {
                List<RegisterReadData> crdsLoop = new ArrayList<RegisterReadData>();

                // The last round takes what is left: 8 devices at 7 entries make 56 entries, and
                // 56 - 2 * 21 = 14 remain for round 3.
                if (i == loopNum - 1)
                {
                    // 最后一组，除去前面所有组外的剩余量
                    crdsCount = totalDeviceSize * operationNumPerDevice - (loopNum - 1) * everyRoundDeviceSize;
                }

                for (int j = 0; j < crdsCount; j++)
                {
                    // Entry j of round i sits at j + i * everyRoundDeviceSize, so the rounds take
                    // consecutive slices of crds.
                    crdsLoop.add(crds.get(j + i * everyRoundDeviceSize));
                }

                RegisterData rd = new MultiDeviceRegister().getService(activity, crdsLoop, i, false);
                if (rd.isSuccess())
                {
                    // Reply maps from all rounds are merged, so the keys of every device end up in
                    // mulInverterInfo.
                    mulInverterInfo.putAll(rd.getCompoundReadsData());
                }
                else
                {
                    // A failed round is remembered, and the whole read is then discarded below
                    // even if other rounds succeeded.
                    bool = false;
                }
            }

            if (mulInverterInfo.size() <= 0 || !bool)
            {
                return devices;
            }

            result = new ArrayList<DeviceInfo>();
            String devIp = "";
            LogUtils.logInfo("getInverterMultiInfo isNeedGetCommonParam = " + isNeedGetCommonParam);
            ArrayList<DeviceInfo> gatewayList = new ArrayList<DeviceInfo>();
            for (int i = 0; i < devices.size(); i++)
            {
                DeviceInfo device = devices.get(i);
                logicAddr = Integer.parseInt(device.getLogicAddress());

                LogUtils.logInfo(i + "= device = " + device + ",logicAddr = " + logicAddr);

                if (isNeedGetCommonParam)
                {
                    device.setPort(mulInverterInfo.get("portNum" + logicAddr));
                    device.setPhysicalAddress(mulInverterInfo.get("physicalAddress" + logicAddr));
                    String nickName = mulInverterInfo.get("deviceNickName" + logicAddr).trim();
                    if (TextUtils.isEmpty(nickName))
                    {
                        // A device without a nickname, whose type number before this read is
                        // accepted by isSpecialModel, is queued for a caption read instead of
                        // getting the port-based name.
                        if (DeviceCapabilityService.isSpecialModel(device.getDeviceTypeNo()))
                        {
                            gatewayList.add(device);
                        }
                        else
                        {
                            nickName = new StringBuffer().append(device.getDeviceName()).append("(COM")
                                .append(device.getPort()).append("-").append(device.getPhysicalAddress())
                                .append(")").toString();
                        }
                    }

                    // 95KTL-H0 显示为 100KTL-H1
                    if (nickName.contains("95KTL-H0"))
                    {
                        nickName = new String(nickName.replace("95KTL-H0", "100KTL-H1"));
                    }

                    device.setDeviceNickName(nickName);
                    device.setRunningStatus(mulInverterInfo.get("deviceStatus" + logicAddr));
                    device.setStatusCode(mulInverterInfo.get("deviceStatus" + logicAddr));
                    devIp = mulInverterInfo.get("deviceTypeNo" + logicAddr);
                    device.setDeviceTypeNo(devIp);
                }

                if (queryType == 1)
                {
                    // setInverterStatus returns the device object to keep, and that object
                    // replaces the local reference before the daily energy is set on it.
                    device = MyApplication.setInverterStatus(device, mulInverterInfo.get("inverterStatus" + logicAddr));
                    device.setDayPower(mulInverterInfo.get("dayPower" + logicAddr));
                }
                else if (queryType == 2)
                {
                    device = MyApplication.setSun8000Status(device, mulInverterInfo.get("sun8000Status" + logicAddr));
                    device.setDayPower(mulInverterInfo.get("sun8000DayPower" + logicAddr));
                }
                else if (queryType == 3)
                {
                    // Type 3 copies the status register into the status code only; the running
                    // status keeps the common status.
                    device.setStatusCode(mulInverterInfo.get("pidStatus" + logicAddr));
                }

                // A device is kept when isSpecialModel rejects its type number or it has a
                // non-empty running status. Any other device is in the result only if the caption
                // pass below adds it.
                if (!DeviceCapabilityService.isSpecialModel(device.getDeviceTypeNo()) || !TextUtils.isEmpty(device.getRunningStatus()))
                {
                    result.add(device);
                }
            }
            if (gatewayList.size() <= 0)
            {
                return result;
            }
            // devices now refers to the list fillDeviceCaptions returns, which is gatewayList
            // itself with captions set.
            devices = fillDeviceCaptions(gatewayList);
        }
        catch (Exception e)
        {
            LogUtils.logInfo("getInverterMultiInfo fail: " + e.getMessage());
            return devices;
        }

        try
        {
            // When fillDeviceCaptions ran, the returned list is result followed by the captioned
            // devices it does not already hold.
            devices.removeAll(result);
            // The captioned devices are appended after the devices already in result.
            result.addAll(devices);
            return result;
        }
        catch (Exception e)
        {
            LogUtils.logInfo("getInverterMultiInfo fail: " + e.getMessage());
            return devices;
        }
    }

    /**
     * 根据设备类型对挂载设备分组，设备号为0的设备单独成组，未知类型的设备放入未知分组
     * 
     * @param vct 挂载设备，按序号索引
     * @return 设备类型到设备列表的映射
     */
    private HashMap<String, ArrayList<DeviceInfo>> groupMountDevice(Map<Integer, DeviceInfo> vct) {
        // Walks the indexes from 0 to size minus one with get(i), which matches the consecutive
        // keys that both device loaders produce.
        initLists();
        for (int i = 0; i < vct.size(); i++) {
            DeviceInfo dev = vct.get(i);
            String strType = dev.getDeviceTypeNo();
            String deviceNum = dev.getDeviceNum();
            // Device number "0" always goes to the "0" list, before the type number is looked at.
            if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) {
                deviceListGroupK.add(dev);

                continue;
            }

            if (!TextUtils.isEmpty(strType)) {
                if (strType.equalsIgnoreCase("33280")) {
                    devices33280.add(dev);
                } else if (strType.equalsIgnoreCase("32771")) {
                    devices32771.add(dev);
                } else if (strType.equalsIgnoreCase("32772")
                        || strType.equalsIgnoreCase("32776")) {
                    devices32772.add(dev);
                } else if (strType.equalsIgnoreCase("32774")) {
                    devices32774.add(dev);
                } else if (strType.equalsIgnoreCase("32778")) {
                    devices32778.add(dev);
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
                    devices33035.add(dev);
                } else if (strType.equalsIgnoreCase("33536")) {
                    controllerGroup.add(dev);
                } else if (strType.equalsIgnoreCase("33537")) {
                    customDevices33537.add(dev);
                } else if (strType.equalsIgnoreCase("33538")) {
                    customDevices33538.add(dev);
                } else if (strType.equalsIgnoreCase("33539")) {
                    customDevices33539.add(dev);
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
                    // Unrecognised and empty types are collected here, but gatherDeviceList puts
                    // no entry for this list in its result.
                    deviceListP.add(dev);
                }
            } else {
                LogUtils.logInfo("groupMountDevice unKnow device : " + strType);
                deviceListP.add(dev);

            }
        }
        // The map holds the field lists themselves, not copies. The next initLists call replaces
        // the fields and leaves this map's lists as they are.
        return gatherDeviceList();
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
        // Reads one device through MultiRegisterReader.readWithRetry, which sends the five common
        // entries plus the entries selected by mountDeviceType, and updates dev in place. Types 1
        // and 2 may replace the returned object with the one that MyApplication's status setter
        // returns; type 3 copies register 35066 into the running status. A null device number, or
        // "0", returns dev without reads.
        String strNewHead = dev.getDeviceNum();

        DeviceInfo resDev = dev;

        try {
            // Uses the device number, not the logic address as fetchDeviceCommonInfo does; both
            // device loaders set the two to the same value.
            byte head = (byte) Integer.parseInt(strNewHead);
            com.huawei.pv.inverterapp.comm.protocol.control.FrameHead.setHead(head);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("get deviceNum NumberFormatException");
        }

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
            if (mountDeviceType == 1) {
                // Type 1 uses the fixed registers 32287 and 32300 here, while
                // getInverterMultiInfo2 asks DeviceUtil for these addresses.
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
                Map<String, String> maps = data.getCompoundReadsData();

                dev.setPort(maps.get("portNum"));
                dev.setPhysicalAddress(maps.get("physicalAddress"));

                String deviceNickName = maps.get("deviceNickName").trim();
                if (TextUtils.isEmpty(deviceNickName)) {
                    deviceNickName =
                        dev.getDeviceName() + "(COM" + dev.getPort() + "-" + dev.getPhysicalAddress()
                                + ")";
                }

                dev.setDeviceNickName(deviceNickName);
                // Status code and running status both start from the connect status; case 3 below
                // then overwrites only the running status.
                dev.setStatusCode((maps.get("deviceConnectStatus")));
                dev.setRunningStatus((maps.get("deviceConnectStatus")));
                dev.setDeviceTypeNo((maps.get("deviceTypeNo")));

                switch (mountDeviceType) {
                    case 1:
                        resDev = MyApplication.setInverterStatus(dev, maps.get("inverterStatus"));
                        resDev.setDayPower(maps.get("dayPower"));
                        break;
                    case 2:
                        resDev = MyApplication.setSun8000Status(dev, maps.get("sun8000Status"));
                        resDev.setDayPower(maps.get("sun8000DayPower"));
                        break;

                    case 3:
                        dev.setRunningStatus((maps.get("pidStatus")));
                        break;

                    default:
                        break;
                }
            } else {
                // On failure the head is set to the device again and logged, and dev is returned
                // without changes.
                try {
                    byte head = (byte) Integer.parseInt(strNewHead);
                    com.huawei.pv.inverterapp.comm.protocol.control.FrameHead
                        .setHead(head);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("get deviceNum NumberFormatException");
                }

                LogUtils.logInfo("SLDeviceManage###deviceNum:" + strNewHead
                    + ",head" + (int) com.huawei.pv.inverterapp.comm.protocol.control.FrameHead.getHead());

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

        // Reads an IP value for each device. Device number 0 reads two registers at 0xA0C9
        // directly and is placed first. Devices typed 33280 read the same address plus the status
        // register in one retrying read and are appended. Devices of any other kind are left out
        // of the result. The head is set back to 0 on both paths, and a null or empty input is
        // returned as is.
        ArrayList<DeviceInfo> resDev = new ArrayList<DeviceInfo>();
        int valType = 11;
        int registerCount = 2;
        String unit = "";

        if (devList != null && devList.size() > 0) {

            RegisterReader2 registerReader2 = new RegisterReader2();
            for (int i = 0; i < devList.size(); i++) {
                DeviceInfo dev = devList.get(i);

                String deviceNum = dev.getDeviceNum();
                try {
                    // The head follows each device number, so the read at 0xA0C9 goes to that
                    // device.
                    byte head = (byte) Integer.parseInt(deviceNum);
                    com.huawei.pv.inverterapp.comm.protocol.control.FrameHead
                        .setHead(head);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getSmartLoggerParameter get deviceNum NumberFormatException"
                        + e.getMessage());
                }
                String deviceType = dev.getDeviceTypeNo();
                if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) {
                    // The value type 11 and register count 2 are shared with the batch entry
                    // below, so both paths decode the IP the same way.
                    RegisterData data =
                        registerReader2.readRegisterWithMode(this.activity, 0xA0C9, registerCount, valType,
                            1, 0);
                    if (data != null && data.isSuccess()) {
                        dev.setIpAddress(data.getData());
                    }

                    // Inserting at index 0 keeps the local device first even when it appears later
                    // in the input.
                    resDev.add(0, dev);
                } else if (!TextUtils.isEmpty(deviceType) && deviceType.equals("33280")) {
                    ArrayList<RegisterReadData> regReadList =
                        new ArrayList<RegisterReadData>();
                    regReadList.add(new RegisterReadData(0xA0C9, "slavelogger_ip", registerCount, valType,
                        1, unit));
                    regReadList.add(new RegisterReadData(DEVICE_CONNECT, "slavelogger_status", 1,
                        1, 1, ""));
                    MultiRegisterReader multiRegisterReader = new MultiRegisterReader();
                    RegisterData data = multiRegisterReader.readWithRetry(this.activity, regReadList);
                    if (data.isSuccess()) {
                        Map<String, String> maps = data.getCompoundReadsData();

                        dev.setIpAddress((maps.get("slavelogger_ip")));

                        dev.setRunningStatus((maps.get("slavelogger_status")));

                    } else {
                        // A failed read still appends the device, with its previous IP and status.
                        LogUtils.logInfo("getSmartLoggerParameter get slavelogger_ip fail!");
                    }
                    resDev.add(dev);
                }
            }
            byte head = 0;
            com.huawei.pv.inverterapp.comm.protocol.control.FrameHead.setHead(head);
            LogUtils.logInfo("####1 getSmartLoggerParameter setHead = " + 0);

        } else {
            resDev = devList;
            byte head = 0;
            com.huawei.pv.inverterapp.comm.protocol.control.FrameHead.setHead(head);
            LogUtils.logInfo("####2 getSmartLoggerParameter setHead = " + 0);
        }

        return resDev;
    }

    /**
     * Builds a new map from type key to group list, adding only non-empty lists. The keys are the
     * type numbers used in groupMountDevice, plus "0" for the device-number-0 list. The lists are
     * the fields themselves, not copies. Every field is read without a null check, so initLists
     * must have run first.
     */
    private HashMap<String, ArrayList<DeviceInfo>> gatherDeviceList() {
        LogUtils.logInfo("start gatherDeviceList()...");
        HashMap<String, ArrayList<DeviceInfo>> hmData =
            new HashMap<String, ArrayList<DeviceInfo>>();

        if (deviceListGroupK.size() > 0) {
            hmData.put("0", deviceListGroupK);
        }

        if (devices33280.size() > 0) {
            hmData.put("33280", devices33280);
        }

        if (devices32771.size() > 0) {
            hmData.put("32771", devices32771);
        }

        if (devices32772.size() > 0) {
            hmData.put("32772", devices32772);
        }

        if (devices32774.size() > 0) {
            hmData.put("32774", devices32774);
        }

        if (devices32778.size() > 0) {
            hmData.put("32778", devices32778);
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

        if (devices33035.size() > 0) {
            hmData.put("33035", devices33035);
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

        if (controllerGroup.size() > 0) {
            hmData.put("33536", controllerGroup);
        }

        if (customDevices33537.size() > 0) {
            hmData.put("33537", customDevices33537);
        }

        if (customDevices33538.size() > 0) {
            hmData.put("33538", customDevices33538);
        }

        if (customDevices33539.size() > 0) {
            hmData.put("33539", customDevices33539);
        }

        if (customDevices33540.size() > 0) {
            hmData.put("33540", customDevices33540);
        }

        LogUtils.logInfo("end gatherDeviceList()...");
        return hmData;
    }

    /**
     * Maps a type number to a model name string for devices that have no nickname. The checks run
     * in a fixed order, and an empty or unknown number gives "". For example, "32776" falls in the
     * seven-number inverter group, "33538" in the five custom numbers, and "12345" gives "".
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
        // Asks DeviceService for the device-count reply that loadDevices splits on "|".
        DeviceService deviceService = new DeviceService();
        return deviceService.getDeviceCount(this.activity);
    }

    /**
     * Asks DeviceInfoQuery for one device description; loadDevices sends the second field of the
     * previous reply as devicetypecode.
     */
    public RegisterData readSingleParam(String devicetypecode)  {
        DeviceInfoQuery service = new DeviceInfoQuery();

        return service.getDeviceInfo(this.activity, devicetypecode);
    }

    /**
     * <获取逆变的参数>
     * 
     * @param id [source description]
     * @return [return description]
     */
    public RegisterData readParamById(int id)  {

        // Passes the id as a register address to fetchRegisterValue, with data instance 1, value
        // "00" and flag 1. The address then picks the RegisterWriter call, as described there.
        RegisterData res = fetchRegisterValue(id, 1, "00",
            1);

        return res;
    }

    /**
     * Returns the distinct groups that hold quick-setting attributes (isQuickPara = 1) visible to
     * the current role, ordered by tbl_GroupInfo.sequence, with names in the current language.
     * deviceType is bound as the only parameter.
     */
    public List<IdNameBean> getFastParamGroupList() {
        List<IdNameBean> idNameGroupList = new ArrayList<IdNameBean>();
        if (dbHelper==null){
            LogUtils.logInfo("getFastParamGroupList helper is null");
            return idNameGroupList;
        }
        database = dbHelper.getReadableDatabase();
        String SQL_GET_GROUP_INFO_LIST = "select distinct tbl_GroupInfo.groupid  as myGroupId,tbl_GroupInfo.groupEn as myGroupEn,tbl_GroupInfo.groupCh as myGroupCh,tbl_GroupInfo.groupJp as myGroupJp,tbl_GroupInfo.groupDe as myGroupDe,tbl_GroupInfo.groupFr as myGroupFr,tbl_GroupInfo.groupRu as myGroupRu,tbl_GroupInfo.groupKo as myGroupKo,tbl_GroupInfo.groupEs as myGroupEs from " +
                "(select * from " +
                "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and ";
        // The visibility column depends on the role of the logged-in user
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            // Each role adds its own visibility column, or-ed with alluser: commonuser for
            // Operator, adminUser for Engineer and specialuser for Admin.
            SQL_GET_GROUP_INFO_LIST = SQL_GET_GROUP_INFO_LIST +
                    "(tbl_AttrDefine.commonuser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by groupid) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid " +
                    "ORDER BY sequence";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            SQL_GET_GROUP_INFO_LIST = SQL_GET_GROUP_INFO_LIST +
                    "(tbl_AttrDefine.adminUser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by groupid) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid " +
                    "ORDER BY sequence";
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            SQL_GET_GROUP_INFO_LIST = SQL_GET_GROUP_INFO_LIST +
                    "(tbl_AttrDefine.specialuser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by groupid) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid " +
                    "ORDER BY sequence";
        }
        if (database==null){
            LogUtils.logInfo("getFastParamGroupList db is null");
            return idNameGroupList;
        }
        cursor = database.rawQuery(SQL_GET_GROUP_INFO_LIST, new String[]{deviceType});
        if (cursor != null) {
            IdNameBean groupBean;
            while (cursor.moveToNext()) {
                groupBean = new IdNameBean();
                int ID = cursor.getInt(cursor.getColumnIndex("myGroupId"));
                groupBean.setId(ID);
                // Name column choice: Chinese only for "ZH" with country "CN", then Japanese,
                // German, French, Russian, Korean and Spanish, and English for anything else,
                // including "ZH" outside "CN".
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupCh")));
                } else if (language.equals("JA")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupJp")));
                } else if (language.equals("DE")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupDe")));
                } else if (language.equals("FR")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupFr")));
                } else if (language.equals("RU")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupRu")));
                }else if (language.equals("KO")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupKo")));
                }else if (language.equals("ES")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupEs")));
                } else {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupEn")));
                }
                idNameGroupList.add(groupBean);
            }
            closeGroupCursor();
        }
        closeDatabase();
        return idNameGroupList;
    }

    /**
     * Returns the quick-setting attributes visible to the current role, ordered by attrNo inside
     * the join, each converted by readParamList with page position 0.
     */
    public List<AttrDefine> getFastParamList() {
        List<AttrDefine> paramSettingList = new ArrayList<AttrDefine>();
        if (dbHelper==null){
            LogUtils.logInfo("getFastParamList helper is null");
            return paramSettingList;
        }
        database = dbHelper.getReadableDatabase();
        String SQL_GET_PARAM_SETTING_LIST = "select attrNo  as myAttrNo,tbl_GroupInfo.groupid as myGroupId ," +
                "nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs," +
                "valEnumEn as valEnumEn,valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs," +
                "valType as myValType,valUnitEn as valUnitEn,valUnitCh as valUnitCh," +
                "defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3," +
                "valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength," +
                "valRange as myValRange,register as myRegister, registerV3 as myRegisterV3, registerV1 as myRegisterV1," +
                " readWrite as myReadWrite from " +
                "(select * from " +
                "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and ";
        // Each role branch rebuilds the whole query with its own visibility column, following the
        // same pattern as getFastParamGroupList.
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            SQL_GET_PARAM_SETTING_LIST = "select attrNo  as myAttrNo,tbl_GroupInfo.groupid as myGroupId ," +
                    "nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs," +
                    "valEnumEn as valEnumEn,valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs," +
                    "valType as myValType,valUnitEn as valUnitEn,valUnitCh as valUnitCh," +
                    "defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3," +
                    "valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength," +
                    "valRange as myValRange,register as myRegister, registerV3 as myRegisterV3, registerV1 as myRegisterV1," +
                    " readWrite as myReadWrite from " +
                    "(select * from " +
                    "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                    "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and " +
                    "(tbl_AttrDefine.commonuser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by attrNo) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            SQL_GET_PARAM_SETTING_LIST = "select attrNo  as myAttrNo,tbl_GroupInfo.groupid as myGroupId ," +
                    "nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs," +
                    "valEnumEn as valEnumEn,valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs," +
                    "valType as myValType,valUnitEn as valUnitEn,valUnitCh as valUnitCh," +
                    "defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3," +
                    "valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength," +
                    "valRange as myValRange,register as myRegister, registerV3 as myRegisterV3, registerV1 as myRegisterV1," +
                    " readWrite as myReadWrite from " +
                    "(select * from " +
                    "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                    "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and " +
                    "(tbl_AttrDefine.adminUser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by attrNo) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid";
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            SQL_GET_PARAM_SETTING_LIST = "select attrNo  as myAttrNo,tbl_GroupInfo.groupid as myGroupId ," +
                    "nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs," +
                    "valEnumEn as valEnumEn,valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs," +
                    "valType as myValType,valUnitEn as valUnitEn,valUnitCh as valUnitCh," +
                    "defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3," +
                    "valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength," +
                    "valRange as myValRange,register as myRegister, registerV3 as myRegisterV3, registerV1 as myRegisterV1," +
                    " readWrite as myReadWrite from " +
                    "(select * from " +
                    "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                    "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and " +
                    "(tbl_AttrDefine.specialuser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by attrNo) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid";
        }
        if (database==null){
            LogUtils.logInfo("getFastParamList db is null");
            return paramSettingList;
        }
        cursor = database.rawQuery(SQL_GET_PARAM_SETTING_LIST, new String[]{deviceType});
        if (cursor != null) {
            // readParamList consumes the cursor; it is closed right after, and then the database.
            paramSettingList = readParamList(cursor);
        }
        closeGroupCursor();
        closeDatabase();
        return paramSettingList;
    }

    private ArrayList<AttrDefine>readParamList(Cursor cursor){
        // Page position 0 never matches the 7012 skip rule, which only applies for Admin on page 1
        // and for Engineer on page 58.
        return readParamList(cursor,0);
    }

    /**
     * Turns each cursor row into one AttrDefine, or two for the date/time attributes. Register,
     * modulus and length columns are chosen by MyApplication.getEquipVersion(). userPagePos is the
     * group id passed by querySettingParams and only decides whether attribute 7012 is skipped.
     * Attributes 12282, 12284, 12285, 12287, 12289 and 12290 produce no item.
     */
    private ArrayList<AttrDefine> readParamList(Cursor cursor, int userPagePos) {
        ArrayList<AttrDefine> attrDefineList = new ArrayList<>();
        AttrDefine attrDefine;
        while (cursor.moveToNext()) {
            int myAttrNo = cursor.getInt(cursor.getColumnIndex("myAttrNo"));
            int valType = cursor.getInt(cursor.getColumnIndex("myValType"));
            attrDefine = new AttrDefine();
            attrDefine.setGroupId(cursor.getInt(cursor.getColumnIndex("myGroupId")));
            attrDefine.setAttrId(cursor.getInt(cursor.getColumnIndex("myAttrNo")));
            String readWrite = cursor.getString(cursor.getColumnIndex("myReadWrite"));
            // A null readWrite leaves the access mode unset, and any value other than "RO" or "WO"
            // becomes READ_WRITE.
            if (readWrite != null) {
                if (readWrite.equals("RO")) {
                    attrDefine.setRwFlag(AttrDefine.AccessMode.READ_ONLY);
                } else if (readWrite.equals("WO")) {
                    attrDefine.setRwFlag(AttrDefine.AccessMode.WRITE_ONLY);
                } else {
                    attrDefine.setRwFlag(AttrDefine.AccessMode.READ_WRITE);
                }
            }
            // Register layout depends on the protocol version of the device
            if ("v1".equals(MyApplication.getEquipVersion())) {
                attrDefine.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("myRegisterV1")));
                attrDefine.setModLength(cursor.getInt(cursor.getColumnIndex("v1_myModLength")));
                attrDefine.setAddressLength(cursor.getInt(cursor.getColumnIndex("myAddrLength")));
                if (TextUtils.isEmpty(attrDefine.getRegisterAddress()+"")){
                    attrDefine.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("myRegister")));
                    attrDefine.setModLength(cursor.getInt(cursor.getColumnIndex("myModLength")));
                    LogUtils.logInfo("read V1 register is null!use V2 registerAddress!");
                }
            } else if ("v3".equals(MyApplication.getEquipVersion())) {
                attrDefine.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("myRegisterV3")));
                attrDefine.setModLength(cursor.getInt(cursor.getColumnIndex("v3_myModLength")));
                attrDefine.setAddressLength(cursor.getInt(cursor.getColumnIndex("addrLengthV3")));
            } else {
                attrDefine.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("myRegister")));
                attrDefine.setModLength(cursor.getInt(cursor.getColumnIndex("myModLength")));
                attrDefine.setAddressLength(cursor.getInt(cursor.getColumnIndex("myAddrLength")));
            }
            // Addresses above 65535 do not fit a 16-bit register number, so a row with 70000, for
            // example, is dropped.
            if (attrDefine.getRegisterAddress() > 65535 || TextUtils.isEmpty(attrDefine.getRegisterAddress() + "")) {
                continue;
            }
            // Attribute 7012 is hidden for Admin on page 1 and for Engineer on page 58, and shown
            // everywhere else.
            if (7012 == myAttrNo && (( MyApplication.getOrLoadUserName().equals("Admin") && 1 == userPagePos)
                    || ( MyApplication.getOrLoadUserName().equals("Engineer") && 58 == userPagePos ))){
                continue;
            }
            // On v3, 12231 is treated as valType 2, 12230 and 12231 span two registers, and 60101
            // spans one, overriding the database.
            if (12231 == myAttrNo && "v3".equals(MyApplication.getEquipVersion())) {
                valType = 2;
            }
            if ((12230 == myAttrNo || 12231 == myAttrNo) && "v3".equals(MyApplication.getEquipVersion())) {
                attrDefine.setAddressLength(2);
            }
            if (60101 == myAttrNo && "v3".equals(MyApplication.getEquipVersion())){
                attrDefine.setAddressLength(1);
            }
            // Outside login mode 3, 14126 and 14135 use DeviceUtil's character code address, and
            // 14127 and 14136 its alternate address, instead of the database register.
            if ((myAttrNo==14126 || myAttrNo==14135) && MyApplication.getLoginMode()!=3){
                attrDefine.setRegisterAddress(DeviceUtil.getCharacterCodeAddr((DeviceInfo) null));
            }
            if ((myAttrNo==14127 || myAttrNo==14136) && MyApplication.getLoginMode()!=3){
                attrDefine.setRegisterAddress(DeviceUtil.getCharacterCodeAltAddr((DeviceInfo) null));
            }
            // valType is stored after the overrides above, so getParamType sees the v3 value for
            // 12231.
            attrDefine.setValType(valType);
            attrDefine.setDataType(getParamType(valType));
            attrDefine.setAttrValue("");
            String valRange = cursor.getString(cursor.getColumnIndex("myValRange"));
            attrDefine.setValRange(valRange);
            // Date/time attributes are split into a date item and a time item
            if (10000 == myAttrNo ||
                    6087 == myAttrNo) {
                // Pass 0 reuses attrDefine as the date item. Pass 1 builds a separate time item
                // from the same row, always with the plain register column, and with the v2
                // modulus on v2 or the v1 modulus otherwise.
                for (int i = 0; i <= 1; i++) {
                    if (i == 0) {
                        attrDefine.setAttrName(context.getResources().getString(R.string.date_setting));
                        attrDefine.setAttrUnit("");
                        attrDefine.setDataType(getParamType(valType));
                        attrDefine.setValType(valType);
                        attrDefineList.add(attrDefine);
                    } else if (1 == i) {
                        AttrDefine attrDefine1 = new AttrDefine();
                        attrDefine1.setGroupId(cursor.getInt(cursor.getColumnIndex("myGroupId")));
                        attrDefine1.setAttrId(cursor.getInt(cursor.getColumnIndex("myAttrNo")));
                        attrDefine1.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("myRegister")));
                        attrDefine1.setAddressLength(cursor.getInt(cursor.getColumnIndex("myAddrLength")));

                        if ("v2".equals(MyApplication.getEquipVersion())) {
                            attrDefine1.setModLength(cursor.getInt(cursor.getColumnIndex("myModLength")));
                        } else {
                            attrDefine1.setModLength(cursor.getInt(cursor.getColumnIndex("v1_myModLength")));
                        }
                        attrDefine1.setAttrName(context.getResources().getString(R.string.time_setting));
                        attrDefine1.setAttrUnit("");
                        attrDefine1.setDataType(getParamType(valType));
                        attrDefine1.setValType(valType);
                        attrDefine1.setAttrValue("");
                        attrDefine1.setValRange(cursor.getString(cursor.getColumnIndex("myValRange")));
                        attrDefineList.add(attrDefine1);
                    }
                }
            } else if (12280 == myAttrNo) {
                // 12280 and 12286 become date items with valType 17, and 12283 and 12288 time
                // items with valType 18, each named from string resources. dataType still comes
                // from the database valType.
                attrDefine.setAttrName(context.getResources().getString(R.string.start_date_sun));
                attrDefine.setAttrUnit("");
                attrDefine.setDataType(getParamType(valType));
                attrDefine.setValType(17);
                attrDefineList.add(attrDefine);
            } else if (12283 == myAttrNo) {
                attrDefine.setAttrName(context.getResources().getString(R.string.start_time_sun));
                attrDefine.setAttrUnit("");
                attrDefine.setDataType(getParamType(valType));
                attrDefine.setValType(18);
                attrDefineList.add(attrDefine);
            } else if (12286 == myAttrNo) {
                attrDefine.setAttrName(context.getResources().getString(R.string.end_date_sun));
                attrDefine.setAttrUnit("");
                attrDefine.setDataType(getParamType(valType));
                attrDefine.setValType(17);
                attrDefineList.add(attrDefine);
            } else if (12288 == myAttrNo) {
                attrDefine.setAttrName(context.getResources().getString(R.string.end_time_sun));
                attrDefine.setAttrUnit("");
                attrDefine.setDataType(getParamType(valType));
                attrDefine.setValType(18);
                attrDefineList.add(attrDefine);
            } else if (12282 != myAttrNo
                    && 12284 != myAttrNo
                    && 12285 != myAttrNo
                    && 12287 != myAttrNo
                    && 12289 != myAttrNo
                    && 12290 != myAttrNo) {

                String attrName = getLocalizedName(cursor);
                // On v3, 14029 takes its name and 14028 its enum text from string resources
                // instead of the database.
                if (14029 == myAttrNo && "v3".equals(MyApplication.getEquipVersion())) {
                    attrName = context.getString(R.string.afci_check_model);
                }

                // Attributes 6085 and 12072 store their enum text as a blob that is decoded as
                // UTF-8; every other attribute reads it as text.
                String attrValue = (6085 != myAttrNo
                                && 12072 != myAttrNo)?
                        getLocalizedEnumValue(cursor):getLocalizedBlobEnumValue(cursor);

                if (14028 == myAttrNo && "v3".equals(MyApplication.getEquipVersion())) {
                    attrValue = activity.getString(R.string.input_method);
                }

                String attrUnit = getLocalizedUnit(cursor);
                attrDefine.setAttrName(attrName);
                attrDefine.setEnumName(attrValue);
                // A unit of "N/A" is shown as no unit.
                if (attrUnit != null && attrUnit.equals("N/A")) {
                    attrDefine.setAttrUnit("");
                } else {
                    attrDefine.setAttrUnit(attrUnit);
                }
                attrDefineList.add(attrDefine);
            }
        }
        return attrDefineList;
    }

    /**
     * get name language.
     *
     * @param cursor query cursor of database
     * @return name
     */
    private String getLocalizedName(Cursor cursor) {
        // Any exception while reading the column is logged and "" is returned, so a missing column
        // gives an empty name instead of failing the whole list.
        String name = "";
        try {
            if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                name = cursor.getString(cursor.getColumnIndex("nameCh"));
            } else if (language.equals("JA")) {
                name = cursor.getString(cursor.getColumnIndex("nameJp"));
            } else if (language.equals("DE")) {
                name = cursor.getString(cursor.getColumnIndex("nameDe"));
            } else if (language.equals("FR")) {
                name = cursor.getString(cursor.getColumnIndex("nameFr"));
            } else if (language.equals("RU")) {
                name = cursor.getString(cursor.getColumnIndex("nameRu"));
            } else if (language.equals("KO")) {
                name = cursor.getString(cursor.getColumnIndex("nameKo"));
            } else if (language.equals("ES")) {
                name = cursor.getString(cursor.getColumnIndex("nameEs"));
            } else {
                name = cursor.getString(cursor.getColumnIndex("nameEn"));
                LogUtils.logInfo("nameStr == " + name);
            }
        } catch (Exception exception) {
            LogUtils.logInfo("getNameFromLoc Exception == " + exception.getMessage());
        }
        return name;
    }

    /**
     * get localized enum value.
     *
     * @param cursor query cursor of database
     * @return enum value
     */
    private String getLocalizedEnumValue(Cursor cursor) {
        // Picks the enum column for the language, as getLocalizedName does. Text containing "#"
        // holds alternatives: with protocol "v1" the part before the first "#" is used, and with
        // "v2" the second part, so "a#b" gives "a" or "b". Other versions keep the whole text, and
        // "a#", which splits into one part, is kept whole.
        String enumValue = null;
        if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumCh"));
        } else if (language.equals("JA")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumJp"));
        } else if (language.equals("DE")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumDe"));
        } else if (language.equals("FR")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumFr"));
        } else if (language.equals("RU")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumRu"));
        } else if (language.equals("KO")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumKo"));
        } else if (language.equals("ES")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumEs"));
        } else {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumEn"));
        }
        if (null != enumValue && enumValue.contains("#")) {
            String[] tmp = enumValue.split("#");
            if (tmp.length >= 2) {
                if (MyApplication.getProtocolVersion().equals("v1")) {
                    enumValue = tmp[0];
                } else if (MyApplication.getProtocolVersion().equals("v2")) {
                    enumValue = tmp[1];
                }
            }
        }
        return enumValue;
    }

    /**
     * get Localized BLob enum value.
     *
     * @param cursor query cursor of database
     * @return enum value
     */
    private String getLocalizedBlobEnumValue(Cursor cursor) {
        // Same column choice and "#" handling as getLocalizedEnumValue, but the column is read as
        // a blob and decoded as UTF-8. A null blob is not guarded against.
        String enumValue = "";
        try {
            if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumCh")), "UTF-8");
            } else if (language.equals("JA")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumJp")), "UTF-8");
            } else if (language.equals("DE")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumDe")), "UTF-8");
            } else if (language.equals("FR")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumFr")), "UTF-8");
            } else if (language.equals("RU")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumRu")), "UTF-8");
            } else if (language.equals("KO")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumKo")), "UTF-8");
            } else if (language.equals("ES")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumEs")), "UTF-8");
            } else {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumEn")), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.logInfo("getBlobEnumFromLoc fail:" + e.getMessage());
        }
        if (enumValue.contains("#")) {
            String[] tmp = enumValue.split("#");
            if (tmp.length >= 2) {
                if (MyApplication.getProtocolVersion().equals("v1")) {
                    enumValue = tmp[0];
                } else if (MyApplication.getProtocolVersion().equals("v2")) {
                    enumValue = tmp[1];
                }
            }
        }
        return enumValue;
    }

    /**
     * get localized unit.
     *
     * @param cursor query cursor of database
     * @return unit
     */
    private String getLocalizedUnit(Cursor cursor) {
        // Only Chinese has its own unit column; every other language uses the English unit.
        String unit = cursor.getString(cursor.getColumnIndex("valUnitEn"));
        if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
            unit = cursor.getString(cursor.getColumnIndex("valUnitCh"));
        }
        return unit;
    }

    /**
     * get Param Type.
     *
     * @param valType parameter value
     * @return Item Type
     */
    private ItemType getParamType(int valType) {
        // Returns null for any valType not listed, for example 10, 16, 17 or 18, and callers store
        // that null as the data type.
        if (BITTYPE_1 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_2 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_3 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_4 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_6 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_7 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_12 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_15 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_21 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_5 == valType) {
            return ItemType.spinnerType;
        } else if (BITTYPE_8 == valType) {
            return ItemType.buttonType;
        } else if (BITTYPE_9 == valType) {
            return ItemType.slipSwitchType;
        } else if (BITTYPE_11 == valType) {
            return ItemType.ipType;
        } else if (BITTYPE_13 == valType) {
            return ItemType.nextPage;
        } else if (BITTYPE_14 == valType) {
            return ItemType.textType;
        }

        return null;
    }

    /**
     * get param.
     *
     * @return param list
     */
    public List<AttrDefine> getGroupParamList() {
        // Returns the role-visible groups for deviceType, except group 5, followed by the
        // attributes of group 5 as separate items tagged with group 5. The attribute query only
        // runs when MyApplication.isGroupFiveQueryDisabled() is false. Group and attribute names
        // follow the current language.
        LogUtils.logInfo("--->3");
        List<AttrDefine> groupParamList = new ArrayList<AttrDefine>();
        if (dbHelper == null) {
            LogUtils.logInfo("getGroupParamList helper is null");
            return groupParamList;
        }
        database = dbHelper.getReadableDatabase();

        String groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine"
                + ".attrNo and tbl_ConfingPara"
                + ".equipmentType = tbl_AttrDefine.equipmentType ";

        String attrSqlStr = "select * from tbl_AttrDefine where attrNo in(" + " select distinct attrNo from "
                + "tbl_ConfingPara where groupid = " + ATTRGROUP_5 + ")";
        Cursor attrCursor = null;
        // Engineer uses adminuser and Admin uses specialuser in both queries, each or-ed with
        // alluser.
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".commonuser = 1 or tbl_AttrDefine.alluser = 1) " + "and deviceType = ? ))) order by "
                    + "sequence;";
            attrSqlStr = "select * from tbl_AttrDefine where attrNo in(" + " select distinct attrNo from "
                    + "tbl_ConfingPara where groupid = " + ATTRGROUP_5 + ")" + "and (tbl_AttrDefine"
                    + ".commonuser = 1 or tbl_AttrDefine.alluser = 1) "
                    + " and deviceType = ? ";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType "
                    + "= tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".adminuser = 1 or tbl_AttrDefine.alluser = 1) " + "and deviceType = ? ))) "
                    + " order by sequence;";
            attrSqlStr = "select * from tbl_AttrDefine where attrNo in(" + " select distinct attrNo from "
                    + "tbl_ConfingPara where groupid = " + ATTRGROUP_5 + ")"
                    + "and (tbl_AttrDefine"
                    + ".adminuser = 1 or tbl_AttrDefine.alluser = 1) " + "and deviceType = ? ";
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType "
                    + "= tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".specialuser = 1 or tbl_AttrDefine.alluser = 1) "
                    + "and deviceType = ? ))) " + " order by sequence;";
            attrSqlStr = "select * from tbl_AttrDefine where attrNo in(" + " select distinct attrNo from "
                    + "tbl_ConfingPara where groupid = " + ATTRGROUP_5 + ")"
                    + "and (tbl_AttrDefine"
                    + ".specialuser = 1 or tbl_AttrDefine.alluser = 1) "
                    + "and deviceType = ? ";
        }

        // query group info of database
        cursor = database.rawQuery(groupSqlStr, new String[] {
                deviceType
        });
        if (!MyApplication.isGroupFiveQueryDisabled()) {
            attrCursor = database.rawQuery(attrSqlStr, new String[] {
                    deviceType
            });
        }

        // display group info
        if (cursor != null) {
            AttrDefine attrDefine;
            // A null language falls back to "", which leads to the English columns here and in the
            // attribute loop below.
            if (language == null) {
                language = "";
            }
            while (cursor.moveToNext()) {
                attrDefine = new AttrDefine();
                attrDefine.setGroupId(cursor.getInt(cursor.getColumnIndex("groupid")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupCh")));
                } else if (language.equals("JA")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupJp")));
                } else if (language.equals("DE")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupDe")));
                } else if (language.equals("FR")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupFr")));
                } else if (language.equals("RU")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupRu")));
                } else if (language.equals("KO")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupKo")));
                } else if (language.equals("ES")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupEs")));
                } else {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupEn")));
                }
                // Group 5 itself is not listed, because its attributes are appended directly
                // below.
                if (attrDefine.getGroupId() != ATTRGROUP_5) {
                    // groups 48 and 49 are left out in app mode 2
                    if (MyApplication.getLoginMode() == 2) {
                        if (attrDefine.getGroupId() == ATTRGROUP_48 || attrDefine.getGroupId() == ATTRGROUP_49) {
                            continue;
                        }
                    }
                    groupParamList.add(attrDefine);
                }
            }
            closeGroupCursor();
        }

        // display group info parameter
        if (attrCursor != null) {
            while (attrCursor.moveToNext()) {
                // name translation
                AttrDefine attrDefine = new AttrDefine();
                attrDefine.setAttrId(attrCursor.getInt(attrCursor.getColumnIndex("attrNo")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attrDefine.setAttrName(attrCursor.getString(attrCursor.getColumnIndex("nameCh")));
                } else if (language.equals("JA")) {
                    attrDefine.setAttrName(attrCursor.getString(attrCursor.getColumnIndex("nameJp")));
                } else if (language.equals("DE")) {
                    attrDefine.setAttrName(attrCursor.getString(attrCursor.getColumnIndex("nameDe")));
                } else if (language.equals("FR")) {
                    attrDefine.setAttrName(attrCursor.getString(attrCursor.getColumnIndex("nameFr")));
                } else if (language.equals("RU")) {
                    attrDefine.setAttrName(attrCursor.getString(attrCursor.getColumnIndex("nameRu")));
                } else if (language.equals("KO")) {
                    attrDefine.setAttrName(attrCursor.getString(attrCursor.getColumnIndex("nameKo")));
                } else if (language.equals("ES")) {
                    attrDefine.setAttrName(attrCursor.getString(attrCursor.getColumnIndex("nameEs")));
                } else {
                    attrDefine.setAttrName(attrCursor.getString(attrCursor.getColumnIndex("nameEn")));
                }
                attrDefine.setDataType(getParamType(attrCursor.getInt(attrCursor.getColumnIndex("valType"))));
                attrDefine.setAddressLength(attrCursor.getInt(attrCursor.getColumnIndex("addrLength")));
                // Columns here are chosen by MyApplication.getProtocolVersion(), not
                // getEquipVersion(): "v2" takes register and valModbusModulus, and anything else
                // takes the v1 columns.
                if ("v2".equals(MyApplication.getProtocolVersion())) {
                    attrDefine.setRegisterAddress(attrCursor.getInt(attrCursor.getColumnIndex("register")));
                    attrDefine.setModLength(attrCursor.getInt(attrCursor.getColumnIndex("valModbusModulus")));
                } else {
                    attrDefine.setRegisterAddress(attrCursor.getInt(attrCursor.getColumnIndex("registerV1")));
                    attrDefine.setModLength(attrCursor.getInt(attrCursor.getColumnIndex("v1_valModbusModulus")));
                }
                attrDefine.setGroupId(ATTRGROUP_5);
                groupParamList.add(attrDefine);
            }
            // attrCursor is a local cursor, so it is closed here rather than by closeGroupCursor.
            attrCursor.close();
        }
        closeDatabase();

        return groupParamList;
    }

    /**
     * Closes the shared cursor field if it is open; an exception on close is only logged, and the
     * field keeps its reference.
     */
    private void closeGroupCursor() {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtils.logInfo("Message:cursor--->" + e.getMessage());
            }
        }
    }

    /**
     * Same as closeGroupCursor, for a cursor held in a local variable.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtils.logInfo("Message:cursor--->" + e.getMessage());
            }
        }
    }

    /**
     * get Parameter of group104.
     *
     * @return list of param
     */
    public List<AttrDefine> getIEC104GroupParamList() {
        // Lists the role-visible groups with ids from 62 to 64, both ends included because SQL
        // BETWEEN is inclusive, ordered by sequence, with names in the current language.
        List<AttrDefine> groupParamList = new ArrayList<AttrDefine>();
        if (dbHelper == null) {
            LogUtils.logInfo("getIEC104GroupParamList helper is null");
            return groupParamList;
        }
        database = dbHelper.getReadableDatabase();

        String groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo ="
                + " tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType ";
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".commonuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? )  where groupid BETWEEN ? and ?)) order by sequence;";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType "
                    + "= tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".adminuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? ) where groupid BETWEEN ? and ?))  order "
                    + "by sequence;";
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType "
                    + "= tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".specialuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? ) where groupid BETWEEN ? and ?))  order by sequence;";
        }

        // query group cursor
        cursor = database.rawQuery(groupSqlStr, new String[] {
                "1", "1", deviceType, "62", "64"
        });

        // display group info
        if (cursor != null) {
            AttrDefine attrDefine;
            while (cursor.moveToNext()) {
                attrDefine = new AttrDefine();
                attrDefine.setGroupId(cursor.getInt(cursor.getColumnIndex("groupid")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupCh")));
                } else if (language.equals("JA")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupJp")));
                } else if (language.equals("DE")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupDe")));
                } else if (language.equals("FR")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupFr")));
                } else if (language.equals("RU")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupRu")));
                } else if (language.equals("KO")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupKo")));
                } else if (language.equals("ES")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupEs")));
                } else {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupEn")));
                }
                if (attrDefine.getGroupId() != ATTRGROUP_5) {
                    groupParamList.add(attrDefine);
                }
            }
        }
        closeGroupCursor();
        closeDatabase();
        return groupParamList;
    }

    /**
     * get Paramater of RS485.
     *
     * @param sqlMinGID string of min GID
     * @param sqalMaxGID string of max GID
     * @return paramater list
     */
    public List<AttrDefine> getRS485GroupParamList(String sqlMinGID, String sqalMaxGID) {
        // Same query as getIEC104GroupParamList, with the group id range taken from the caller;
        // for example "10" and "20" list groups 10 to 20 inclusive.
        List<AttrDefine> groupParamList = new ArrayList<AttrDefine>();
        if (dbHelper == null) {
            LogUtils.logInfo("getRS485GroupParamList helper is null");
            return groupParamList;
        }
        database = dbHelper.getReadableDatabase();

        String groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType ";
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = "
                    + "tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".commonuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? )  where groupid BETWEEN ? and ?)) order by sequence;";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = "
                    + "tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".adminuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? ) where groupid BETWEEN ? and ?))  order by "
                    + "sequence;";

        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = "
                    + "tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".specialuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? ) where groupid BETWEEN ? and ?))  order by sequence;";
        }

        // query group info of database
        cursor = database.rawQuery(groupSqlStr, new String[] {
                "1", "1", deviceType, sqlMinGID, sqalMaxGID
        });

        // display group info
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                AttrDefine attrDefine = new AttrDefine();
                attrDefine.setGroupId(cursor.getInt(cursor.getColumnIndex("groupid")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupCh")));
                } else if (language.equals("JA")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupJp")));
                } else if (language.equals("DE")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupDe")));
                } else if (language.equals("FR")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupFr")));
                } else if (language.equals("RU")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupRu")));
                } else if (language.equals("KO")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupKo")));
                } else if (language.equals("ES")) {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupEs")));
                } else {
                    attrDefine.setAttrName(cursor.getString(cursor.getColumnIndex("groupEn")));
                }
                if (attrDefine.getGroupId() != ATTRGROUP_5) {
                    groupParamList.add(attrDefine);
                }
            }
        }
        closeGroupCursor();
        closeDatabase();
        return groupParamList;
    }

    /**
     * Returns the grid code numbers whose rated-capacity column for the given index is set.
     */
    public List<String> getRatedCapacity(String gridCode) {
        // index -> rated-capacity column of tbl_GridCodePara
        final String[] s = new String[]{"0", "1", "2", "3", "4", "5", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
                "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40", "41", "43",
                "44", "45", "46", "47", "48", "49", "50", "51", "52", "53", "60"};
        // The two arrays pair by position: index "0" selects the first column name, "16" the
        // seventh, and "60" the last.
        final String[] ss = new String[]{"C20KTL", "C17KTL", "C15KTL", "C12KTL", "C10KTL", "C8KTL", "C245KTL", "C23KTL", "C28KTL", "C33KTL", "C40KTL", "C25KTL", "C30KTL", "C30KTLA", "C50KTLC1", "C22KTLUS", "C42KTL",
                "C36KTL", "C33KTLJP", "C40KTLJP", "C50KTL", "C43KTLINC1", "C247KTLJP", "C60KTL", "C45KTLUS", "C40KTLUS", "C33KTLUS", "C36KTLUS", "C55KTLHVD1", "C55KTLINHVD1", "C55KTLHVD1001",
                "C60KTLHVD1001", "CSUN200033KTLA", "CSUN200033KTLE001", "C70KTLC1", "C65KTL", "C60KTLV3", "C61KTLINC1", "C55KTL", "C48KTL", "C625KTLJP",
                "C555KTLJP", "C50KTLJP", "C299KTL"};
        final Map<String, String> sMYX = new HashMap<String, String>();
        for (int i = 0; i < s.length; i++) {
            sMYX.put(s[i], ss[i]);
        }
        // An unknown index leaves ratedCapacity null, so the condition reads "null = 1", which
        // matches no row, and the list comes back empty.
        String ratedCapacity = sMYX.get(gridCode);
        LogUtils.logInfo("rated capacity = " + ratedCapacity);

        List<String> gridCodeList = new ArrayList<String>();

        if (null == dbHelper) {
            LogUtils.logInfo("getRatedCapacity helper is null");
            return gridCodeList;
        }
        database = dbHelper.getReadableDatabase();
        // Rows whose capacity column equals 1 are returned as GridCodeNo strings; on v1 equipment
        // only rows with equipmentType 1 count.
        String sqlStr = "select * from tbl_GridCodePara where " + ratedCapacity + " = 1 ";
        String equipmentVersion = MyApplication.getEquipVersion();
        if ("v1".equals(equipmentVersion)) {
            sqlStr = sqlStr + " and equipmentType = 1 ";
        }

        cursor = database.rawQuery(sqlStr, new String[] {});

        while (null != cursor && cursor.moveToNext()) {
            gridCodeList.add("" + cursor.getInt(cursor.getColumnIndex("GridCodeNo")));
        }
        closeGroupCursor();
        closeDatabase();
        return gridCodeList;
    }

    /**
     * Same lookup against tbl_GridCodePara_sun8000, with indexes "0" to "15" mapped in order to
     * its sixteen column names.
     */
    public List<String> getRatedCapacitySun8000(String gridCode) {
        // index -> rated-capacity column of tbl_GridCodePara_sun8000
        final String[] s = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
        final String[] ss = new String[]{"C20KTL", "C17KTL", "C15KTL", "C12KTL", "C10KTL", "C8KTL", "C125KTL", "C250KTL", "C375KTL", "C500KTL","C630KTL",
                "C750KTL", "C875KTL", "C1000KTL", "C1125KTL", "C1250KTL"};
        final Map<String, String> sMYX = new HashMap<String, String>();
        for (int i = 0; i < s.length; i++) {
            sMYX.put(s[i], ss[i]);
        }
        String ratedCapacityPara = sMYX.get(gridCode);
        LogUtils.logInfo("rated capacity = " + ratedCapacityPara);

        List<String> gridCodeList = new ArrayList<String>();

        if (null == dbHelper) {
            LogUtils.logInfo("getRatedCapacitySun8000 helper is null");
            return gridCodeList;
        }
        database = dbHelper.getReadableDatabase();
        String sqlStr = "select * from tbl_GridCodePara_sun8000 where " + ratedCapacityPara + " = 1 ";
        String equipmentVersion = MyApplication.getEquipVersion();
        if ("v1".equals(equipmentVersion)) {
            sqlStr = sqlStr + " and equipmentType = 1 ";
        }

        cursor = database.rawQuery(sqlStr, new String[] {});

        while (null != cursor && cursor.moveToNext()) {
            gridCodeList.add("" + cursor.getInt(cursor.getColumnIndex("GridCodeNo")));
        }
        closeGroupCursor();
        closeDatabase();
        return gridCodeList;
    }

    /**
     * Reads the grid code parameters of a group with the given device set as the current device.
     *
     * @param groupId group id
     * @param language text appended after "order by"
     * @param gridCode grid code number
     */
    public ArrayList<AttrDefine> getSettingParamsWithParam(int groupId, String language, String gridCode, int queryFlag, DeviceInfo device) {
        // currentDevice is set only for this call, so that applyErrorFallback can check capability
        // bit 18 on this device when no connection is flagged. It is cleared again afterwards.
        currentDevice = device;
        ArrayList<AttrDefine> rstGetGourpList = getGridCodeParams(groupId, language, gridCode, queryFlag);
        currentDevice = null;
        return rstGetGourpList;
    }

    /**
     * Reads one attribute row by number. Modulus, register and length columns are chosen by the
     * protocol version that InverterConfig reports for the device's type number: "v2" uses columns
     * 10, 12 and 14, "v3" uses 18, 19 and 20, and any other version uses 11, 13 and 14. The
     * positions follow the select list, so the select text and these indexes must change together.
     * No matching row returns null.
     */
    public AttrDefine queryAttrDefine(DeviceInfo deviceInfo, int attrNo) {

        AttrDefine attrDefine = null;
        database = dbHelper.getReadableDatabase();
        String sqlStr = "select "
                + "attrNo,nameEn,nameCh,nameFr,nameDe,nameJp,nameRu,nameKo,nameEs,valType,valModbusModulus,v1_valModbusModulus,register,registerV1,addrLength,"
                + "alluser,valUnitCh,valUnitEn,v3_valModbusModulus,registerV3,addrLengthV3 from tbl_AttrDefine where attrNo = ?";
        Cursor cursor = database.rawQuery(sqlStr, new String[] {"" + attrNo});

        // moveToFirst on an empty result leaves isAfterLast true, so the loop body is skipped and
        // null is returned.
        cursor.moveToFirst();

        String version = InverterConfig.getProtocolVersion(deviceInfo.getDeviceTypeNo());

        while (!cursor.isAfterLast()) {
            String nameEn = cursor.getString(1);
            String nameCh = cursor.getString(2);
            String nameFr = cursor.getString(3);
            String nameDe = cursor.getString(4);
            String nameJp = cursor.getString(5);
            String nameRu = cursor.getString(6);
            String nameKo = cursor.getString(7);
            String nameEs = cursor.getString(8);
            int valType = cursor.getInt(9);

            int valModbusModulus = 1;
            int register = 0;
            int addrLength = 1;

            if ("v2".equals(version)) {
                valModbusModulus = cursor.getInt(10);
                register = cursor.getInt(12);
                addrLength = cursor.getInt(14);
            }
            else if ("v3".equals(version)) {
                valModbusModulus = cursor.getInt(18);
                register = cursor.getInt(19);
                addrLength = cursor.getInt(20);
            } else {
                valModbusModulus = cursor.getInt(11);
                register = cursor.getInt(13);
                addrLength = cursor.getInt(14);
            }

            int alluser = cursor.getInt(15);
            String valUnitCh = cursor.getString(16);
            String valUnitEn = cursor.getString(17);

            attrDefine = new AttrDefine(attrNo, nameEn, nameCh, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valType, valModbusModulus, register, addrLength,
                    alluser, valUnitCh, valUnitEn);
            // Only the first matching row is used.
            break;
        }

        // The cursor is local, but the database closed here is the shared field.
        cursor.close();
        database.close();
        return attrDefine;

    }

    /**
     * Builds the setting parameter query for the logged-in user.
     *
     * @param language text appended after "order by"
     * @return the query
     */
    private String buildSettingQuery(String language) {
        String sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite from (tbl_ConfingPara join tbl_AttrDefine on "
                + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType ";

        // The base text has no placeholders. Only the role branches add "deviceType = ? and
        // tbl_ConfingPara.groupid = ?", which querySettingParams binds in that order.
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and (tbl_AttrDefine.commonuser = 1 or tbl_AttrDefine.alluser = 1) and deviceType = ? and tbl_ConfingPara.groupid = ?) order by ";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and (tbl_AttrDefine.adminUser = 1 or tbl_AttrDefine.alluser = 1) and deviceType = ? and tbl_ConfingPara.groupid = ?) order by ";
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and (tbl_AttrDefine.specialuser = 1 or tbl_AttrDefine.alluser = 1) and deviceType = ? and tbl_ConfingPara.groupid = ?) order by ";
        }

        // The caller's text follows "order by" directly, so it must be a column list such as
        // "mySortId".
        sqlStr = sqlStr + language;
        return sqlStr;
    }

    /**
     * Runs the role query for one group and converts the rows with readParamList, passing the
     * group id as the page position. It closes the cursor but leaves the database open, and
     * getGridCodeParams relies on that for its grid code reads.
     */
    public ArrayList<AttrDefine> querySettingParams(int groupId, String language) {
        ArrayList<AttrDefine> gourpList = new ArrayList<>();
        if (null == dbHelper) {
            LogUtils.logInfo("getSettingParamList helper is null");
            return gourpList;
        }
        database = dbHelper.getReadableDatabase();
        ArrayList<AttrDefine> rstGetGourpList = gourpList;
        String sqlStr = buildSettingQuery(language);
        cursor = database.rawQuery(sqlStr, new String[] {deviceType, groupId + ""});
        if (null != cursor) {
            rstGetGourpList = readParamList(cursor, groupId);
        }

        closeGroupCursor();

        return rstGetGourpList;

    }

    /**
     * Loads the group's attributes, then fills value ranges from the grid code row. On v3
     * equipment every attribute is kept and ranged by buildRange. Otherwise ranges come from
     * buildRangeWithVersion, and attributes whose limit columns are switched off are removed. One
     * specific deviceType value selects the second grid code table.
     */
    public ArrayList<AttrDefine> getGridCodeParams(int groupId, String language, String gridCode,
                                                   int queryFlag) {

        ArrayList<AttrDefine> attrDefines = querySettingParams(groupId, language);

        String gridCodeSql;
        if ("Sun8000Setting".equals(deviceType)) {
            gridCodeSql = "select * from tbl_GridCodePara_sun8000 where GridCodeNo = ?";
        } else {
            gridCodeSql = "select * from tbl_GridCodePara where GridCodeNo = ?";
        }
        String equipmentVersion = MyApplication.getEquipVersion();
        ArrayList<AttrDefine> rangedAttrs;
        if ("v3".equals(equipmentVersion)) {
            rangedAttrs = applyRanges(attrDefines, gridCodeSql, gridCode);
        } else {
            rangedAttrs = filterAndApplyRanges(attrDefines, gridCodeSql, gridCode, queryFlag);
        }
        closeGroupCursor();
        closeDatabase();
        return rangedAttrs;
    }

    /**
     * Reads the attributes of a fixed set of groups in one query, without a role filter, then
     * ranges them as getGridCodeParams does, always against tbl_GridCodePara. When
     * RegisterRuleChecker.isRestricted(60194) is true, group 133 is left out of the set.
     */
    public ArrayList<AttrDefine> queryDeviceParams(String language, String gridCode, int queryFlag) {
        ArrayList<AttrDefine> rstGroupList = new ArrayList<>();
        if (null == dbHelper) {
            LogUtils.logInfo("getSettingParamList helper is null");
            return rstGroupList;
        }
        database = dbHelper.getReadableDatabase();
        String sqlStr = "";

        if (RegisterRuleChecker.isRestricted(60194)) {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite  from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and deviceType = ? and (tbl_ConfingPara.groupid = 57 or tbl_ConfingPara.groupid = 4 or tbl_ConfingPara.groupid = 1 "
                    + "or tbl_ConfingPara.groupid = 3 or tbl_ConfingPara.groupid = 111 or tbl_ConfingPara.groupid = 107 or tbl_ConfingPara.groupid = 23"
                    + " or tbl_ConfingPara.groupid = 74 or tbl_ConfingPara.groupid = 53 or tbl_ConfingPara.groupid = 54 or tbl_ConfingPara.groupid = 58 or tbl_ConfingPara.groupid = 106)) order by ";
        } else {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite  from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and deviceType = ? and (tbl_ConfingPara.groupid = 57 or tbl_ConfingPara.groupid = 4 or tbl_ConfingPara.groupid = 1 or tbl_ConfingPara.groupid = 3"
                    + " or tbl_ConfingPara.groupid = 111 or tbl_ConfingPara.groupid = 107 or tbl_ConfingPara.groupid = 23 or tbl_ConfingPara.groupid = 74 or tbl_ConfingPara.groupid = 53 or tbl_ConfingPara.groupid = 54 or tbl_ConfingPara.groupid = 58 or tbl_ConfingPara.groupid = 133 or tbl_ConfingPara.groupid = 106)) order by ";
        }

        sqlStr = sqlStr + language;
        cursor = database.rawQuery(sqlStr, new String[] {deviceType});
        if (null != cursor) {
            LogUtils.logInfo("cursorLength:" + cursor.getCount());
            // readParamList with page position 0, so the 7012 skip rule never applies here.
            rstGroupList = readParamList(cursor);
            closeGroupCursor();
        }

        ArrayList<AttrDefine> attrDefines = rstGroupList;
        String equipmentVersion = MyApplication.getEquipVersion();

        String gridCodeSql = "select * from tbl_GridCodePara where GridCodeNo = ?";
        if ("v3".equals(equipmentVersion)) {
            attrDefines = applyRanges(attrDefines, gridCodeSql, gridCode);
        } else {
            attrDefines = filterAndApplyRanges(attrDefines, gridCodeSql, gridCode, queryFlag);
        }

        closeGroupCursor();
        closeDatabase();

        return attrDefines;
    }

    /**
     * 设置属性的范围，并按远控表过滤属性
     * 
     * @param attrList 属性列表
     * @param sql sql语句
     * @param equipModel 设备型号
     * @param val 类型值
     * @return 返回属性列表
     */
    private ArrayList<AttrDefine> filterAndApplyRanges(List<AttrDefine> attrList, String sql, String equipModel,
        int val) {
        // Reads Vn and Fn once for the grid code. Then, for each attribute, it applies the
        // capability fallback, sets a range when buildRangeWithVersion has one, and keeps the
        // attribute only when isEnabled allows it. The input list is cleared and a new list is
        // returned, so callers must use the return value.
        int vnVale = queryVnValue(sql, equipModel);
        int fnValue = queryFnValue(sql, equipModel);
        Map<String, Map<Integer, Integer>> limitMap = loadLimitMap(equipModel, sql);
        ArrayList<AttrDefine> filterAttrList = new ArrayList<AttrDefine>();
        for (int i = 0; i < attrList.size(); i++) {
            AttrDefine ad = attrList.get(i);
            ad = applyErrorFallback(ad);
            String resultRange =
                buildRangeWithVersion(ad.getAttrId(), vnVale, fnValue, ad.getModLength(), val, equipModel);
            if (resultRange != null) {
                ad.setValRange(resultRange);
            }
            if (isEnabled(ad.getAttrId(), limitMap)) {
                filterAttrList.add(ad);
            }
        }
        attrList.clear();
        return filterAttrList;
    }

    /**
     * 获取远控表的规范值
     *
     * @param equipModel 设备型号
     * @param sql sql语句
     * @return Map<String, Map<Integer, Integer>> 返回远控表的所有属性的规范值
     */
    public Map<String, Map<Integer, Integer>> loadLimitMap(String equipModel, String sql) {
        // This relies on database already holding an open handle, and this method does not open
        // one. It closes and replaces whatever the cursor field held before.
        closeGroupCursor();
        // The returned maps are filled while the cursor is on the first row, because the anonymous
        // initialisers read the cursor field as soon as they are constructed.
        cursor = database.rawQuery(sql, new String[]{equipModel});
        if (cursor != null && cursor.moveToNext()) {
            return new HashMap<String, Map<Integer, Integer>>() {
                {
                    // The "v1" map only holds 12071 and 12061; on v1 equipment isEnabled falls
                    // back to the "v2" map for every other attribute.
                    put("v1", new HashMap<Integer, Integer>() {
                        {
                            put(12071, cursor.getInt(cursor.getColumnIndex("V1_TenMinOvProc")));
                            put(12061, cursor.getInt(cursor.getColumnIndex("V1_TenMinOvProc")));

                        }
                    });
                    put("v2", new HashMap<Integer, Integer>() {
                        {
                            put(12071, cursor.getInt(cursor.getColumnIndex("TenMinOvProc")));
                            put(12061, cursor.getInt(cursor.getColumnIndex("TenMinOvProc")));

                            // Each limit column controls a pair of attribute numbers; for example,
                            // Level1OvVn controls both 12063 and 12045.
                            put(12063, cursor.getInt(cursor.getColumnIndex("Level1OvVn")));
                            put(12045, cursor.getInt(cursor.getColumnIndex("Level1OvVn")));

                            put(12064, cursor.getInt(cursor.getColumnIndex("Level2OvVn")));
                            put(12047, cursor.getInt(cursor.getColumnIndex("Level2OvVn")));

                            put(14016, cursor.getInt(cursor.getColumnIndex("Level3OvVn")));
                            put(14017, cursor.getInt(cursor.getColumnIndex("Level3OvVn")));

                            put(14018, cursor.getInt(cursor.getColumnIndex("Level4OvVn")));
                            put(14019, cursor.getInt(cursor.getColumnIndex("Level4OvVn")));

                            put(12065, cursor.getInt(cursor.getColumnIndex("Level1UnVn")));
                            put(12049, cursor.getInt(cursor.getColumnIndex("Level1UnVn")));

                            put(12066, cursor.getInt(cursor.getColumnIndex("Level2UnVn")));
                            put(12051, cursor.getInt(cursor.getColumnIndex("Level2UnVn")));

                            put(14020, cursor.getInt(cursor.getColumnIndex("Level3UnVn")));
                            put(14021, cursor.getInt(cursor.getColumnIndex("Level3UnVn")));

                            put(14022, cursor.getInt(cursor.getColumnIndex("Level4UnVn")));
                            put(14023, cursor.getInt(cursor.getColumnIndex("Level4UnVn")));

                            put(12067, cursor.getInt(cursor.getColumnIndex("Level1OvFn")));
                            put(12053, cursor.getInt(cursor.getColumnIndex("Level1OvFn")));

                            put(12068, cursor.getInt(cursor.getColumnIndex("Level2OvFn")));
                            put(12055, cursor.getInt(cursor.getColumnIndex("Level2OvFn")));

                            put(12069, cursor.getInt(cursor.getColumnIndex("Level1UnFn")));
                            put(12057, cursor.getInt(cursor.getColumnIndex("Level1UnFn")));

                            put(12070, cursor.getInt(cursor.getColumnIndex("Level2UnFn")));
                            put(12059, cursor.getInt(cursor.getColumnIndex("Level2UnFn")));

                            put(40113, cursor.getInt(cursor.getColumnIndex("Level3UnFn")));
                            put(40121, cursor.getInt(cursor.getColumnIndex("Level3UnFn")));

                            put(40115, cursor.getInt(cursor.getColumnIndex("Level4UnFn")));
                            put(40123, cursor.getInt(cursor.getColumnIndex("Level4UnFn")));
                        }
                    });
                }
            };
        }
        // No matching grid code row returns null, which isEnabled treats as everything enabled.
        return null;
    }

    /**
     * 是否开启
     *
     * @param addr 属性编号
     * @param limitMap 远控表的规范值
     * @return boolean 远控表是否开启读写
     */
    private boolean isEnabled(int addr, Map<String, Map<Integer, Integer>> limitMap) {
        if (limitMap == null) {
            return true;
        }

        // A null map, or an attribute with no entry, counts as enabled; otherwise only the stored
        // value 1 enables it, so 0 or 2 hide it. On v1 equipment the v1 entry wins over the v2
        // one.
        Integer enable = null;

        if ("v1".equals(MyApplication.getEquipVersion())) {
            enable = limitMap.get("v1").get(addr);
            if (enable == null) {
                enable = limitMap.get("v2").get(addr);
            }
        } else {
            enable = limitMap.get("v2").get(addr);
        }
        if (enable == null) {
            return true;
        }
        return 1 == enable;

    }

    /**
     * 执行
     * @param attrList 属性列表
     * @param sql sql语句
     * @param equipModel 设备model
     * @return ArrayList<AttrDefine>返回所有属性
     */
    private ArrayList<AttrDefine> applyRanges(List<AttrDefine> attrList, String sql, String equipModel) {
        // Variant for v3 equipment: every attribute is kept, ranges come from buildRange, and
        // there is no capability fallback and no limit filtering. The input list is cleared, as in
        // filterAndApplyRanges.
        int vnVale = queryVnValue(sql, equipModel);
        int fnValue = queryFnValue(sql, equipModel);
        ArrayList<AttrDefine> filterAttrList = new ArrayList<AttrDefine>();
        for (int i = 0; i < attrList.size(); i++) {
            AttrDefine ad = attrList.get(i);
            String resultRange = buildRange(ad.getAttrId(), vnVale, fnValue, ad.getModLength());
            if (resultRange != null) {
                ad.setValRange(resultRange);
            }
            filterAttrList.add(ad);
        }
        attrList.clear();
        return filterAttrList;
    }

    /**
     * 根据vn值和fn值设置属性的范围
     *
     * @param attrId 属性addr
     * @param vn vn值
     * @param fn fn值
     * @param modbusModulus 属性的倍率
     * @return 返回属性的填充范围
     */
    private String buildRange(int attrId, int vn, int fn, int modbusModulus) {
        // Returns a range string for the attribute ids it knows and null otherwise, so the
        // database range is kept. Most cases scale a factor by vn or fn. For example, with vn 230
        // case 12063 passes 1 * 230 = 230 and 1.5 * 230 = 345 to
        // NumberFormatUtil.formatWithPrecision with the attribute's modulus.
        switch (attrId) {
            
            case 12063:
            case 12064:
            case 12071:
                return formatRange(1, vn, 1.5, vn, modbusModulus);
            case 12065:
            case 12066:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 14020:
            case 14022:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 12067: // 12067 是 OvFn
            case 12068:
            case 40087:
            case 40089:
            case 40091:
            case 40093:
                String fnRange = formatRange(1.0, fn, 1.2, fn, modbusModulus);
                LogUtils.logInfo("attrId == " + attrId + "fn == " + fn + "modbus == " + modbusModulus);
                return fnRange;
            case 12069:
            case 12070:
                return formatRange(0.8, fn, 1, fn, modbusModulus);
            case 14098:
                return formatRange(1, vn, 1.36, vn, modbusModulus);
            case 14099:
                return formatRange(0.45, vn, 1, vn, modbusModulus);
            case 14100:
                return formatRange(1, fn, 1.2, fn, modbusModulus);
            case 14101:
                return formatRange(0.8, fn, 1, fn, modbusModulus);
            case 12508:
            case 10034:
            case 10035:
                String fnFmat;
                // Fn 60 gives the right-open range from 48 to 72; any other Fn gives the range
                // from 40 to 60.
                if (60 == fn) {
                    fnFmat = formatRightOpenRange(48, 1, 72, 1, modbusModulus);
                } else {
                    fnFmat = formatRightOpenRange(40, 1, 60, 1, modbusModulus);
                }
                return fnFmat;
            case 14016:
            case 14018:
                return formatRange(1, vn, 1.5, vn, modbusModulus);
            case 14017:
            case 14019:
            case 14021:
            case 14023:
                String resultRange;
                // resultRange is declared here only for the 14082 case below, which shares the
                // scope of the switch.
                return formatRange(50, 1, 7200000, 1, modbusModulus);
            case 7005:
            case 12074:
                return formatRange(0.033, 1, 1.5, 1, modbusModulus);
            case 7027:
            case 14001:
                return formatRange(0.1, 1, 5.0, 1, modbusModulus);
            case 14082:
                 // 14082 takes its bounds from the connected device through getRangeFromDevice
                 // instead of from vn or fn.
                 resultRange = getRangeFromDevice(modbusModulus);
                return resultRange;
            case 12076:
            case 14086:
                return formatRange(0.5, vn, 1, vn, modbusModulus);
            case 40075:
            case 40077:
            case 40095:
            case 40097:
            case 40111:
            case 40121:
            case 40123:
            case 40099:
            case 40083:
            case 40085:
            case 40125:
            case 40127:
            case 12045:
            case 12047:
            case 12049:
            case 12051:
            case 12053:
            case 12055:
            case 12057:
            case 12059:
            case 12061:
                return formatRange(50, 1, 7200000, 1, modbusModulus);
            case 40113:
            case 40115:
            case 40117:
            case 40119:
                return formatRange(0.8, fn, 1.0, fn, modbusModulus);
            case 40071:
            case 40073:
                return formatRange(1, vn, 1.5, vn, modbusModulus);
            case 40189:
                return formatRange(0.02, vn, 0.1, vn, modbusModulus);
            case 40079:
            case 40081:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 15013:
                return formatRange(1, vn, 1.36, vn, modbusModulus);
            case 12320:
                // Cases whose factors are 1 give fixed ranges that do not depend on the grid code,
                // such as 0 to 100 for 12320.
                return formatRange(0, 1, 100, 1, modbusModulus);
            case 12278:
            case 12279:
            case 12230:
            case 12231:
                return formatRange(0.1, 1, 1000, 1, modbusModulus);
            default:
                return null;
        }
    }

    

    /**
     * 根据版本和类型值设置属性的范围
     *
     * @param attrId 属性编号
     * @param vn vn值
     * @param fn fn值
     * @param modbusModulus 属性的倍率
     * @param val 类型值
     * @param equipModel 设备型号
     * @return 属性的范围值
     */
    private String buildRangeWithVersion(int attrId, int vn, int fn, int modbusModulus, int val, String equipModel) {
        // Used for equipment other than v3. It follows buildRange with different factors and extra
        // cases that depend on val, which is the caller's queryFlag, or on MyApplication flags.
        // For example, with fn 50, case 12067 passes 50 and 50 * 1.15 = 57.5 as bounds.
        switch (attrId) {
            case 12063:
            case 12064:
            case 12071:
            case 12601:
            case 12602:
            case 14098:
                return formatRange(1, vn, 1.36, vn, modbusModulus);
            case 14016:
            case 14018:
                return formatRange(1, vn, 1.36, vn, modbusModulus);
            case 12065:
            case 12066:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 14020:
            case 14022:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 12069:
            case 12070:
                return formatRange(0.85, fn, 1, fn, modbusModulus);
            case 12067: // 12067 是 OvFn
            case 12068:
                String resultFmat = formatRange(1.0, fn, 1.15, fn, modbusModulus);
                LogUtils.logInfo("attrId == " + attrId + "fn ==" + fn + "modbus ==" + modbusModulus);
                return resultFmat;
            case 14017:
            case 14019:
            case 14021:
            case 14023:
                // MyApplication.isNotLegacyType(val) selects the upper bound 7200000; otherwise it
                // is 600000.
                return MyApplication.isNotLegacyType(val) ?
                    formatRange(50, 1, 7200000, 1, modbusModulus) :
                    formatRange(50, 1, 600000, 1, modbusModulus);
            case 12508:
                // 12508 gives the left-open (55, 65] for fn 60 and (45, 55] otherwise, while 10034
                // and 10035 give the right-open [55, 65) or [45, 55).
                if (60 == fn) {
                    return formatLeftOpenRange(55, 1, 65, 1, modbusModulus);
                } else {
                    return formatLeftOpenRange(45, 1, 55, 1, modbusModulus);
                }
            case 10034:
            case 10035:
                return 60 == fn ?
                    formatRightOpenRange(55, 1, 65, 1, modbusModulus) :
                    formatRightOpenRange(45, 1, 55, 1, modbusModulus);
            case 14099:
                return formatRange(0.45, vn, 0.95, vn, modbusModulus);
            case 14100:
                return formatRange(1, fn, 1.12, fn, modbusModulus);
            case 14101:
                return formatRange(0.85, fn, 1, fn, modbusModulus);
            case 10033:
                return formatRange(90, 1, 100, 1, modbusModulus);
            case 10032:
                return formatRange(100, 1, 110, 1, modbusModulus);
            case 12736:
            case 12087:
            case 12737:
            case 12088:
                return formatRange(100, 1, 115, 1, modbusModulus);
            case 12075:
                return formatRange(0, 1, 50, 1, modbusModulus);
            case 12730:
                return formatRange(3, 1, 15, 1, modbusModulus);
            case 12076:
            case 14086:
                return formatRange(0.5, vn, 0.92, vn, modbusModulus);
            case 7005:
            case 12074:
                if (MyApplication.isType8Or1Or5()) {
                    return formatRange(0.033, 1, 1.5, 1, modbusModulus);
                } else {
                    return formatRange(0.033, 1, 1.0, 1, modbusModulus);
                }
            case 12045:
            case 12047:
            case 12049:
            case 12059:
            case 12051:
            case 12053:
            case 12055:
            case 12061:
                return MyApplication.isNotLegacyType(val) ?
                    formatRange(50, 1, 7200000, 1, modbusModulus) :
                    formatRange(50, 1, 600000, 1, modbusModulus);

            case 12057:
                return formatRange(50, 1, 7200000, 1, modbusModulus);
            case 7020:
            case 12080:
               // On v1 equipment the bounds are 0.05 to 1.0, and otherwise 5 to 100.
               return "v1".equals(MyApplication.getEquipVersion()) ?
                    formatRange(0.05, 1, 1.0, 1, modbusModulus) :
                    formatRange(5, 1, 100.0, 1, modbusModulus);
            case 14001:
            case 7027:
                // val 1, 5, 8, 11 or 12 allows up to 5.0, and any other val stops at 2.5.
                return 1 == val || 5 == val || 8 == val || 11 == val || 12 == val ?
                    formatRange(0.1, 1, 5.0, 1, modbusModulus) :
                    formatRange(0.1, 1, 2.5, 1, modbusModulus);
            case 14002:
            case 7028:
                return formatRange(0.2, 1, 20.0, 1, modbusModulus);
            case 15013:
                return formatRange(1.05, vn, 1.3, vn, modbusModulus);
            case 15014:
                return formatRange(0, 1, 6, 1, modbusModulus);
            case 12278:
            case 12279:
                // val 4 allows up to 100, val 2 or 3 up to 50, and anything else up to 1000; the
                // lower bound is 0.1 in every case.
                return val == 4 ?
                    formatRange(0.1, 1, 100.0, 1, modbusModulus) :
                    val == 2 || val == 3 ?
                        formatRange(0.1, 1, 50.0, 1, modbusModulus) :
                        formatRange(0.1, 1, 1000.0, 1, modbusModulus);
            case 12083:
            case 7007:
            case 8009:
                return formatRange(20, 1, 800, 1, modbusModulus);
            case 7009:
            case 12089:
                return formatRange(0, 1, 10, 1, modbusModulus);
            case 12086:
            case 7003:
                // 仅日本电网且版本为v2时设置范围
                if (DeviceCapabilityService.isJapanGridCode(equipModel)
                    && MyApplication.getEquipVersion().equals("v2")) {
                    return formatRange(150, 1, 900.0, 1, modbusModulus);
                }
                // Returning null keeps the range stored in the database.
                return null;
            default:
                return null;
        }
    }

    /**
     * Reads two registers each at the Pmax and Smax limit addresses that DeviceUtil gives, and
     * uses them as minimum and maximum. A failed read or an unparsable reply leaves that bound at
     * 0, so two failures format both bounds from 0.
     */
    private String getRangeFromDevice(int modbusModulus) {
        RegisterData data = null;
        double min = 0;
        double max = 0;
        data = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(
                activity, DeviceUtil.getPmaxLimitAddr(null), 2, 2, 1000);
        if (data != null && data.isSuccess()) {
            try {
                min = Double.parseDouble(data.getData());
            } catch (Exception e) {
                LogUtils.logInfo("dealAttrRange is Exception:" + e.toString());
            }
        }
        data = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(activity,
                DeviceUtil.getSmaxLimitAddr(null), 2, 2, 1000);
        if (data != null && data.isSuccess()) {
            try {
                max = Double.parseDouble(data.getData());
            } catch (Exception e) {
                LogUtils.logInfo("dealAttrRange is Exception:" + e.toString());
            }

        }
        return "[" + NumberFormatUtil.formatWithPrecision(min, modbusModulus) + ","
            + NumberFormatUtil.formatWithPrecision(max, modbusModulus) + "]";
    }

    /**
     * 设置属性的范围
     *
     * @param minRange 属性的最小值
     * @param minRangefactor 最小值的系数
     * @param maxRange 属性的最大值
     * @param maxRangefactor 最大值的系数
     * @param modulus 属性的倍率
     * @return 返回属性的范围
     */
    public String formatRange(double minRange, int minRangefactor, double maxRange, int maxRangefactor, int modulus) {
        // Each bound is multiplied by its factor before formatting; formatRange(0.15, 230, 1, 230,
        // m) formats 34.5 and 230.
        return "[" + NumberFormatUtil.formatWithPrecision(minRange * minRangefactor, modulus) + ","
            + NumberFormatUtil.formatWithPrecision(maxRange * maxRangefactor, modulus) + "]";
    }

    /**
     * 设置属性的范围（左开右闭）
     *
     * @param minRange 属性的最小值
     * @param minRangefactor 最小值的系数
     * @param maxRange 属性的最大值
     * @param maxRangefactor 最大值的系数
     * @param modulus 属性的倍率
     * @return 返回属性的范围
     */
    private String formatLeftOpenRange(double minRange, int minRangefactor, double maxRange, int maxRangefactor,
        int modulus) {
        return "(" + NumberFormatUtil.formatWithPrecision(minRange * minRangefactor, modulus) + ","
            + NumberFormatUtil.formatWithPrecision(maxRange * maxRangefactor, modulus) + "]";
    }

    /**
     * 设置属性的范围（左闭右开）
     *
     * @param minRange 属性的最小值
     * @param minRangefactor 最小值的系数
     * @param maxRange 属性的最大值
     * @param maxRangefactor 最大值的系数
     * @param modulus 属性的倍率
     * @return 返回属性的范围
     */
    private String formatRightOpenRange(double minRange, int minRangefactor, double maxRange, int maxRangefactor,
        int modulus) {
        return "[" + NumberFormatUtil.formatWithPrecision(minRange * minRangefactor, modulus) + ","
            + NumberFormatUtil.formatWithPrecision(maxRange * maxRangefactor, modulus) + ")";
    }

    /**
     * 根据属性名称和寄存器获取属性的信息
     * 需传入属性的名称attrName(用哪国语言传取决于用哪个控件存入获取到的属性名，如英文存入就必须用英文查找)
     * 返回属性的信息：寄存器长度，对应版本的倍率，值类型，属性编号
     *
     * @param attrDefine 需传入对应语言的属性
     * @return  返回信息属性
     */
    public String getAttrInfo(AttrDefine attrDefine) {
        if (dbHelper == null) {
            LogUtils.logInfo("getSigleByRegister helper is null");
            return null;
        }
        database = dbHelper.getReadableDatabase();
        String attrName = attrDefine.getAttrName();
        if (null == attrName) {
            attrName = "";
        }
        // Matches any of the three register columns and any language's name, within one fixed
        // deviceType value; the first matching row wins.
        String sql = "select addrLength as myAddrLength,"
            + "valModbusModulus as myModLength,valType as myValType,attrNo as myAttrNo,"
            + "v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength"
            + " from tbl_AttrDefine where deviceType = 'Sun2000' "
            + "and (register = ? OR registerV1 = ? OR registerV3 = ?) "
            + "and (nameEn = ? OR nameCh = ? OR nameFr = ? OR "
            + "nameDe = ? OR nameJp = ? OR "
            + "nameRu = ? OR nameKo = ? OR nameEs = ?)";
        cursor = database.rawQuery(sql,
            new String[]{"" + attrDefine.getRegisterAddress(), "" + attrDefine.getRegisterAddress(), "" + attrDefine.getRegisterAddress()
                , attrName, attrName, attrName
                , attrName, attrName, attrName
                , attrName, attrName});
        try {
            if (cursor.moveToNext()) {
                // The reply is "length,modulus,valType,attrNo", with the modulus column chosen by
                // equipment version. On v1 equipment it takes the v1 modulus column.
                if ("v2".equals(MyApplication.getEquipVersion())) {
                    return cursor.getString(cursor.getColumnIndex("myAddrLength"))
                        + "," + cursor.getString(cursor.getColumnIndex("myModLength"))
                        + "," + cursor.getInt(cursor.getColumnIndex("myValType"))
                        + "," + cursor.getInt(cursor.getColumnIndex("myAttrNo"));
                } else if ("v3".equals(MyApplication.getEquipVersion())) {
                    return cursor.getString(cursor.getColumnIndex("myAddrLength"))
                        + "," + cursor.getString(cursor.getColumnIndex("v3_myModLength"))
                        + "," + cursor.getInt(cursor.getColumnIndex("myValType"))
                        + "," + cursor.getInt(cursor.getColumnIndex("myAttrNo"));
                } else {
                    return cursor.getString(cursor.getColumnIndex("myAddrLength"))
                        + "," + cursor.getString(cursor.getColumnIndex("v1_myModLength"))
                        + "," + cursor.getInt(cursor.getColumnIndex("myValType"))
                        + "," + cursor.getInt(cursor.getColumnIndex("myAttrNo"));
                }
            }
            return null;
        } finally {
            // finally closes the cursor and database on every path, including the return of null
            // when no row matches.
            closeGroupCursor();
            closeDatabase();
        }
    }

    /**
     * Needs database already open from the caller. Returns the Fn column of the first row for the
     * grid code, or -1 when there is none.
     */
    private int queryFnValue(String sqlStr, String gridCode) {
        int fn = -1;
        closeGroupCursor();
        cursor = database.rawQuery(sqlStr, new String[]{gridCode});
        LogUtils.logInfo("sqlStr ===" + sqlStr);
        LogUtils.logInfo("gridCode===" + gridCode);
        if (cursor != null && cursor.moveToNext()) {
            // 获取其中的值
            fn = cursor.getInt(cursor.getColumnIndex("Fn"));
            LogUtils.logInfo("fn ====" + fn);
        } else {
            LogUtils.logInfo("cursor  == null");
        }
        return fn;
    }

    /**
     * Returns 0 unless DeviceCapabilityService.isCachedDeviceSpecial() is true; in that case a new
     * ProtectionParamConfig supplies getDeviceTypeCode(), which queryVnValue then uses in place of
     * Vn.
     */
    private int readFnFromUi() {
        if (!DeviceCapabilityService.isCachedDeviceSpecial()) {
            return 0;
        }
        ProtectionParamConfig protectionParamConfig = new ProtectionParamConfig();
        return protectionParamConfig.getDeviceTypeCode();
    }

    /**
     * Chooses Vn in three steps. A non-zero value from readFnFromUi is returned directly.
     * Otherwise the voltage level register is read from the device. If that read fails, does not
     * parse, or gives 0, the Vn column of the grid code row is used, and -1 remains when there is
     * no row.
     */
    private int queryVnValue(String sqlStr, String gridCode) {
        int vn = -1;
        int readFn = readFnFromUi();
        if (readFn != 0) {
            return readFn;
        }
        RegisterData queryResult = MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress(activity, DeviceUtil.getVoltageLevelAddr((DeviceInfo) null), 1, 1, 1);
        if (queryResult != null && queryResult.isSuccess()) {
            try {
                vn = Integer.parseInt(queryResult.getData());
            } catch (Exception e) {
                LogUtils.logInfo("dealAttrRange is Exception:" + e.toString());
                vn = -1;
            }

        }

        // Fall back to the database when the device did not report a usable value
        if (vn == -1 || vn == 0) {
            closeGroupCursor();
            cursor = database.rawQuery(sqlStr, new String[]{gridCode});
            if (cursor != null && cursor.moveToNext()) {
                // 获取其中的值
                vn = cursor.getInt(cursor.getColumnIndex("Vn"));
            }
        }

        return vn;
    }

    public RegisterData fetchInverterValue(int type, int addr, int dataInstance, String addrValueNum,
                                             int saveChargeFlag) {

        // Type 0 with address 44002 sends one writeValue with 1 as the last argument; every other
        // call goes through fetchRegisterValue, where 44002 belongs to the group that passes 5.
        if (type == 0 && 44002 == addr) {
            return new RegisterWriter().writeValue(activity, addr, dataInstance, addrValueNum,
                    saveChargeFlag, false, 1);
        }
        return fetchRegisterValue(addr, dataInstance, addrValueNum, saveChargeFlag);
    }

    /**
     * 查询寄存器的值
     */
    public RegisterData fetchRegisterValue(int addr, int dataInstance, String addrValueNum,
                                             int saveChargeFlag) {

        // Sends a write for every address, and the address decides which RegisterWriter call and
        // which last argument are used. The first set splits the value on ".", so "1.2.3" goes out
        // as three strings with 4. The second set writes the value as one element with 5. Single
        // addresses use writeValue with 5, 9, 10 or 15, and any other address uses writeValue with
        // 1.
        RegisterData responseResult;
        RegisterWriter registerWriter = new RegisterWriter();
        if ((addr == 41161)
                || (addr == 41163)
                || (addr == 41165)
                || (addr == 41167)
                || (addr == 41169)
                || (addr == 41219)
                || (addr == 41221)
                || (addr == 41191)
                || (addr == 41223)
                || (addr == 41225)
                || (addr == 41227)
                || (addr == 42008)
                || (addr == 42009)
                || (addr == 42011)
                || (addr == 42013)
                || (addr == 42004)
                || (addr == 41821)
                || (addr == 41830)
                || (addr == 41832)
                || (addr == 41834)
                || (addr == 45000)
                || (addr == 41836)
                || (addr == 41838)
                || (addr == 42889)
                || (addr == 42891)
                || (addr == 43204)
                || (addr == 43206)
                || (addr == 43198)) {
            responseResult =
                    registerWriter.writeValues(activity, addr, dataInstance,
                            addrValueNum.split("\\."), saveChargeFlag, 0, 4);
        } else if ((addr == 41000 && dataInstance != 1)
                || (addr == 41030)
                || (addr == 41090)
                || (addr == 41729)
                || (addr == 41333)
                || (addr == 41363)
                || (addr == 41393)
                || (addr == 41403)
                || (addr == 41461)
                || (addr == 41491)
                || (addr == 41521)
                || (addr == 41532)
                || (addr == 41562)
                || (addr == 41592)
                || (addr == 41622)
                || (addr == 41652)
                || (addr == 41682)
                || (addr == 41789)
                || (addr == 42747)
                || (addr == 41158)
                || (addr == 41178)
                || (addr == 41118)
                || (addr == 41138)
                || (addr == 41198)
                || (addr == 41218)
                || (addr == 41108)
                || (addr == 44002)
                || (addr == 44018)
                || (addr == 44034)
                || (addr == 44130)
                || (addr == 44146)
                || (addr == 41113)
                || (addr == 41855)
                || (addr == 20192)
                || (addr == 41891)
                || (addr == 41904)
                || (addr == 65524)
                || (addr == 40725)
                || (addr == 42857)
                || (addr == 43067)
                || (addr == 42825)
                || (addr == 43386)
                || (addr == 37400)
                || (addr == 43500)
                || (addr == 43516)
                || (addr == 47451)
                || (addr == 47438)
                || (addr == 43532)
                || (addr == 43548)
                || (addr == 43568)
                || (addr == 43312)
                || (addr == 43165)
                || (addr == 43148)
                || (addr == 44124)) {
            // 43067 and 42857 have surrounding spaces trimmed before sending.
            String value = (addr == 43067 || addr == 42857) ? addrValueNum.trim() : addrValueNum;
            responseResult =
                    registerWriter.writeValues(activity, addr, dataInstance,
                            new String[]{value}, saveChargeFlag, 0, 5);
        } else if (addr == 44050) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 5);
        } else if ((addr == 40000)
                || (addr == 42728)) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 9);
        } else if (42813 == addr
                || 42818 == addr
                || 42815 == addr
                || 42820 == addr
                || 42902 == addr
                || 42907 == addr
                || addr == 42904
                || 42909 == addr) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 10);
        } else if (43000 == addr
                || 43002 == addr) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 15);
        } else if (33002 == addr
                || 33004 == addr) {
            // 33002 and 33004 send 1 in place of the caller's saveChargeFlag.
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            1, false, 15);
        } else {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 1);
        }
        return responseResult;
    }

    public RegisterData queryRegisterOrNull(int addr, int dataInstance, String addrValueNum,
                                              int saveChargeFlag) {

        // Writes only for the listed addresses, using the same single-value write with 5 as
        // fetchRegisterValue. The list also contains 64000, 42795 and 45027. Any other address
        // returns null without writing. setErrorTableMode(true) is set on every call, whether or
        // not a write follows, and is not reset here.
        RegisterWriter registerWriter = new RegisterWriter();
        RegisterWriter.setErrorTableMode(true);
        RegisterData responseResult = null;
        if ((addr == 41000 && dataInstance != 1)
                || (addr == 41030)
                || (addr == 41090)
                || (addr == 41729)
                || (addr == 41333)
                || (addr == 41363)
                || (addr == 41393)
                || (addr == 41403)
                || (addr == 41461)
                || (addr == 41491)
                || (addr == 41521)
                || (addr == 41532)
                || (addr == 41562)
                || (addr == 41592)
                || (addr == 41622)
                || (addr == 41652)
                || (addr == 41682)
                || (addr == 64000)
                || (addr == 41789)
                || (addr == 42795)
                || (addr == 42747)
                || (addr == 41158)
                || (addr == 41178)
                || (addr == 41118)
                || (addr == 41138)
                || (addr == 41198)
                || (addr == 41218)
                || (addr == 41108)
                || (addr == 41113)
                || (addr == 45027)
                || (addr == 65524)
                || (addr == 40725)) {
            responseResult =
                    registerWriter.writeValues(activity, addr, dataInstance,
                            new String[]{addrValueNum}, saveChargeFlag, 0, 5);
        }
        return responseResult;
    }

    /**
     * 从数据库当中获取告警列表的值
     *
     */
    public List<SettingBean> getAlarmList(int alarmId, int reasonId, long time,
                                          long endTime) {
        // Looks up one alarm cause in tbl_AlarmExpInfo for this instance's deviceType and returns
        // a one-element list, or an empty list when no row matches. time and endTime are epoch
        // seconds, formatted in GMT into the min and max values. The bean fields are reused:
        // address holds reasonId, type alarmId, length the alarm level and unit the clearing
        // category.
        List<SettingBean> alarmList = new ArrayList<>();
        if (null == dbHelper) {
            LogUtils.logInfo("getAlarmList helper is null");
            return alarmList;
        }

        database = dbHelper.getReadableDatabase();
        String alarmIdStr = "" + alarmId;
        String reasonIdStr = "" + reasonId;
        String deviceTypeID = this.deviceType;

        if (database != null && database.isOpen()) {
            cursor = database.rawQuery("select * from "
                    + TALB_ALARMEXPINFO + " where AlarmID = ? and ReasonID = ?  and deviceType =?", new String[] {
                    alarmIdStr, reasonIdStr, deviceTypeID });
        }

        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToNext();
            SettingBean alarm = new SettingBean();
            alarm.setAddress(reasonId);
            alarm.setType(alarmId);
            alarm.setLength(cursor.getInt(cursor.getColumnIndex("AlarmLevel")));
            alarm.setUnit(cursor.getString(cursor
                    .getColumnIndex("RemoveCategories")));
            alarm.setMinValue(formatDateTime(time));
            alarm.setMaxValue(formatDateTime(endTime));
            LogUtils.logInfo("setAlarmID == " + alarmId + "setReasonID == " + reasonId);
            try {
                // Same name-column rule as elsewhere, with "AlarmName" as the Chinese column. An
                // exception while reading leaves the name unset but still adds the bean.
                if (language
                        .equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    alarm.setName(cursor.getString(cursor
                            .getColumnIndex("AlarmName")));
                } else if (language.equals("JA")) {
                    alarm.setName(cursor.getString(cursor
                            .getColumnIndex("alarmNameJp")));
                } else if (language.equals("DE")) {
                    alarm.setName(cursor.getString(cursor
                            .getColumnIndex("alarmNameDe")));
                } else if (language.equals("FR")) {
                    alarm.setName(cursor.getString(cursor
                            .getColumnIndex("alarmNameFr")));
                } else if (language.equals("RU")) {
                    alarm.setName(cursor.getString(cursor
                            .getColumnIndex("alarmNameRu")));
                } else if (language.equals("KO")) {
                    alarm.setName(cursor.getString(cursor
                            .getColumnIndex("alarmNameKo")));
                } else if (language.equals("ES")) {
                    alarm.setName(cursor.getString(cursor
                            .getColumnIndex("alarmNameEs")));
                } else {
                    alarm.setName(cursor.getString(cursor
                            .getColumnIndex("AlarmNameEn")));
                }
            } catch (Exception e) {
                LogUtils.logInfo("Exception ==" + e.toString());
            }
            alarmList.add(alarm);
        }
        closeGroupCursor();
        closeDatabase();
        return alarmList;
    }

    /**
     * Same as getAlarmList for an explicit deviceType, which is also stored as the bean's
     * description. The name read is not wrapped in a try here.
     */
    public List<SettingBean> getAlarmListForDevice(int alarmId, int reasonId, long time, long endTime,
                                                   String deviceTypeID) {
        List<SettingBean> alarmList = new ArrayList<>();
        if (null == dbHelper) {
            LogUtils.logInfo("getAlarmList helper is null");
            return alarmList;
        }

        database = dbHelper.getReadableDatabase();
        cursor = database.rawQuery("select * from "
                + TALB_ALARMEXPINFO
                + " where AlarmID = ? and ReasonID = ? and deviceType =?", new String[] {"" + alarmId,
                "" + reasonId, deviceTypeID });

        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToNext();
            SettingBean alarm = new SettingBean();
            alarm.setAddress(reasonId);
            alarm.setType(alarmId);
            alarm.setDescription(deviceTypeID);
            alarm.setLength(cursor.getInt(cursor.getColumnIndex("AlarmLevel")));
            alarm.setUnit(cursor.getString(cursor
                    .getColumnIndex("RemoveCategories")));
            alarm.setMinValue(formatDateTime(time));
            alarm.setMaxValue(formatDateTime(endTime));
            if (language
                    .equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                alarm.setName(cursor.getString(cursor
                        .getColumnIndex("AlarmName")));
            } else if (language.equals("JA")) {
                alarm.setName(cursor.getString(cursor
                        .getColumnIndex("alarmNameJp")));
            } else if (language.equals("DE")) {
                alarm.setName(cursor.getString(cursor
                        .getColumnIndex("alarmNameDe")));
            } else if (language.equals("FR")) {
                alarm.setName(cursor.getString(cursor
                        .getColumnIndex("alarmNameFr")));
            } else if (language.equals("RU")) {
                alarm.setName(cursor.getString(cursor
                        .getColumnIndex("alarmNameRu")));
            } else if (language.equals("KO")) {
                alarm.setName(cursor.getString(cursor
                        .getColumnIndex("alarmNameKo")));
            } else if (language.equals("ES")) {
                alarm.setName(cursor.getString(cursor
                        .getColumnIndex("alarmNameEs")));
            } else {
                alarm.setName(cursor.getString(cursor
                        .getColumnIndex("AlarmNameEn")));
            }
            alarmList.add(alarm);
        }
        closeGroupCursor();
        closeDatabase();
        return alarmList;
    }

    /**
     * Sizes the file with FileInputStream.available(), which for a local file reports the bytes
     * left to read. A missing file is logged and counts as size 0, so it is not too large.
     */
    public boolean isFileTooLarge(String path, int deviceSerial) {
        File file = new File(path);
        FileInputStream in = null;
        long size = 0;
        try {
            in = new FileInputStream(file);
            size = in.available();
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("1 Import file fail!");
        } catch (IOException e) {
            LogUtils.logInfo("2 Import file fail:" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                LogUtils.logInfo("3 Import file fail!");
            } catch (IOException e) {
                LogUtils.logInfo("4 Import file fail:" + e.getMessage());
            }
        }
        LogUtils.logInfo("######### isFileTooLarge= " + size);

        // Type 2 allows up to 16 MB, every other type up to 1 MB
        if (deviceSerial == 2) {
            // 16777216 is 16 * 1024 * 1024 and 1048576 is 1024 * 1024; a file of exactly the limit
            // is allowed.
            if (size > 16777216L) {
                return true;
            }

        } else {
            if (size > 1048576L) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从数据库当中获取当前的型号信息
     *
     */
    public ModelInfo getModel(String no) {
        // Returns a ModelInfo filled from the first tbl_ModelInfo row with the given number, or an
        // empty ModelInfo when none matches or the helper is gone. The Strings column is parsed
        // with Integer.parseInt, so it must hold an integer.
        ModelInfo modelInfo = new ModelInfo();

        if (null == dbHelper) {
            LogUtils.logInfo("getModel helper is null");
            return modelInfo;
        }

        database = dbHelper.getReadableDatabase();
        cursor = database.rawQuery("select * from "
                + TABLE_MODEL + " where No = ? ", new String[] {no });

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            String model = cursor.getString(cursor.getColumnIndex("Model"));
            String ratePower =
                    cursor.getString(cursor.getColumnIndex("RatedPower"));
            String pmax = cursor.getString(cursor.getColumnIndex("Pmax"));
            String qmax = cursor.getString(cursor.getColumnIndex("Qmax"));
            String maxPower = cursor.getString(cursor.getColumnIndex("MaxPower"));
            String strings = cursor.getString(cursor.getColumnIndex("Strings"));
            int mppt = cursor.getInt(cursor.getColumnIndex("MPPTNmbers"));
            modelInfo.setId(no);
            modelInfo.setModel(model);
            modelInfo.setPmax(pmax);
            modelInfo.setQmax(qmax);
            modelInfo.setMaxPower(maxPower);
            modelInfo.setRatedPower(ratePower);
            modelInfo.setMpptNumber(mppt);
            modelInfo.setStringNumber(Integer.parseInt(strings));
        }
        closeGroupCursor();
        closeDatabase();
        return modelInfo;
    }

    /**
     * 获取告警的详情
     *
     */
    public SettingBean getAlarmDetail(int alarmId, int reasonId) {
        // Uses a local cursor and database rather than the shared fields. Returns null when
        // dbHelper is gone or the query gives no cursor, and a bean with default values when no
        // row matches. Otherwise it sets the level, explanation, isDynamicAdaptation as order, and
        // the name and clearing advice for the language. Only the English branch replaces the
        // explanation with AlarmExplainEn.
        Cursor cursor = null;
        SettingBean alarm = new SettingBean();
        if (null == dbHelper) {
            LogUtils.logInfo("getAlarmDetailInfo helper is null");
            return null;
        }

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        cursor = database.rawQuery("select * from "
                        + TALB_ALARMEXPINFO
                        + " where AlarmID = ? and ReasonID = ? and deviceType = ?",
                new String[] {"" + alarmId, "" + reasonId, deviceType });

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    alarm.setType(alarmId);
                    alarm.setAddress(reasonId);
                    alarm.setLength(cursor.getInt(cursor
                            .getColumnIndex("AlarmLevel")));
                    alarm.setDefaultValue(cursor
                            .getString(cursor.getColumnIndex("AlarmExplain")));
                    alarm.setOrder(cursor
                            .getInt(cursor.getColumnIndex("isDynamicAdaptation")));
                    if (language
                            .equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                        alarm.setName(cursor.getString(cursor.getColumnIndex("AlarmName")));
                        alarm.setStep(cursor.getString(cursor
                                .getColumnIndex("ClearAdvice")));
                    } else if (language.equals("JA")) {
                        alarm.setName(cursor.getString(cursor
                                .getColumnIndex("alarmNameJp")));
                        alarm.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Jp")));
                    } else if (language.equals("DE")) {
                        alarm.setName(cursor.getString(cursor
                                .getColumnIndex("alarmNameDe")));
                        alarm.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "De")));
                    } else if (language.equals("FR")) {
                        alarm.setName(cursor.getString(cursor
                                .getColumnIndex("alarmNameFr")));
                        alarm.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Fr")));
                    } else if (language.equals("RU")) {
                        alarm.setName(cursor.getString(cursor
                                .getColumnIndex("alarmNameRu")));
                        alarm.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Ru")));
                    } else if (language.equals("KO")) {
                        alarm.setName(cursor.getString(cursor
                                .getColumnIndex("alarmNameKo")));
                        alarm.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Ko")));
                    } else if (language.equals("ES")) {
                        alarm.setName(cursor.getString(cursor
                                .getColumnIndex("alarmNameEs")));
                        alarm.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Es")));
                    } else {
                        alarm.setName(cursor.getString(cursor
                                .getColumnIndex("AlarmNameEn")));
                        alarm.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "En")));
                        alarm.setDefaultValue(cursor.getString(cursor
                                .getColumnIndex("AlarmExplainEn")));
                    }
                } catch (SQLiteException ee) {
                    LogUtils.logNotice("getAlarmDetailInfo has Exception for alarmId : " + alarmId
                            + " resonId : "
                            + reasonId);
                    ExceptionLogger.logStackTrace(ee);
                }
            }
            closeCursor(cursor);
            closeDatabaseIfOpen(database);
            return alarm;
        }
        closeDatabaseIfOpen(database);
        return null;
    }

    /**
     * Closes the shared handle if it is open but keeps the reference; the next query reopens it
     * through dbHelper.
     */
    private void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Same as closeDatabase, for a handle held in a local variable.
     */
    private void closeDatabaseIfOpen(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Reads the localized detail information of one alarm cause.
     */
    public SettingBean getAlarmDetailInfo(int alarmid, int clearType, String lang) {
        // Fills the same fields as getAlarmDetail, but the deviceType comes from the lang
        // argument, the shared cursor and database are used, and a bean is always returned, empty
        // when no row matches.
        SettingBean bean = new SettingBean();
        if (dbHelper == null) {
            LogUtils.logInfo("getAlarmDetailInfo helper is null");
            return bean;
        }
        database = dbHelper.getReadableDatabase();

        cursor = database.rawQuery(
                "select * from tbl_AlarmExpInfo where AlarmID = ? and ReasonID = ? and deviceType =?", new String[]{
                        "" + alarmid, "" + clearType, lang});
        try {
            if (cursor != null && cursor.moveToNext()) {
                bean.setAddress(clearType);
                bean.setType(alarmid);
                bean.setLength(cursor.getInt(cursor.getColumnIndex("AlarmLevel")));
                bean.setDefaultValue(cursor.getString(cursor.getColumnIndex("AlarmExplain")));
                bean.setOrder(cursor.getInt(cursor.getColumnIndex("isDynamicAdaptation")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("AlarmName")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice")));
                } else if (language.equals("JA")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameJp")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Jp")));
                } else if (language.equals("DE")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameDe")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "De")));
                } else if (language.equals("FR")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameFr")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Fr")));
                } else if (language.equals("RU")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameRu")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Ru")));
                } else if (language.equals("KO")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameKo")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Ko")));
                } else if (language.equals("ES")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameEs")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Es")));
                } else {
                    bean.setName(cursor.getString(cursor.getColumnIndex("AlarmNameEn")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "En")));
                    bean.setDefaultValue(cursor.getString(cursor.getColumnIndex("AlarmExplainEn")));
                }
            }
        } catch (SQLiteException e) {
            LogUtils.logInfo("Read Database error : " + e.getMessage());
        }
        closeGroupCursor();
        closeDatabase();
        return bean;
    }

    /**
     * Reads the active alarms from the device and turns them into display rows.
     */
    public ArrayList<HashMap<String, String>> getAlarmList(Activity activity) {
        // Downloads the active alarm file "0xA1" for device "0" and turns each warning into a map
        // of display strings. A single entry whose register data carries an error message yields
        // only an "error_msg" row. Otherwise every warning that has both ids becomes a row, named
        // from the database when exactly one row matches.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.clear();
        com.huawei.pv.inverterapp.update.DeviceInfo inputDeviceInfo =
                new com.huawei.pv.inverterapp.update.DeviceInfo("0");
        List<WarnInfo> activeWarnsList = ResponseParser.getActiveWarns(
                FileTransfer.downloadFile(activity, "0xA1", inputDeviceInfo), true);

        int length = activeWarnsList.size();
        boolean supportAlarmCode = true;
        if (1 == length) {
            WarnInfo warnInfo = activeWarnsList.get(0);
            if (null != warnInfo) {
                RegisterData data = warnInfo.getRegisterData();
                if (null != data) {
                    String errMsg = data.getErrMsg();
                    if (null != errMsg) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("error_msg", errMsg);
                        list.add(map);
                        supportAlarmCode = false;
                    }
                }
            }
        }
        if (supportAlarmCode) {
            for (int i = 0; i < length; i++) {
                // Warnings without an alarm id or a reason id are skipped, because both are parsed
                // as ints below.
                if (TextUtils.isEmpty(activeWarnsList.get(i).getWarnId())) {
                    continue;
                }
                if (TextUtils.isEmpty(activeWarnsList.get(i).getReasonId())) {
                    continue;
                }
                int alarmid = Integer.parseInt(activeWarnsList.get(i).getWarnId());
                int clearType = Integer.parseInt(activeWarnsList.get(i).getReasonId());
                long startTime = Long.parseLong(activeWarnsList.get(i).getStartTime());
                String level = activeWarnsList.get(i).getWarnName();
                String warnNumber = activeWarnsList.get(i).getExtraArg();
                // An extra argument of "" or "0" is shown as no fault id.
                if (TextUtils.isEmpty(warnNumber) || "0".equals(warnNumber)) {
                    warnNumber = "";
                }
                String mWarnNo = activeWarnsList.get(i).getWarnNo();
                // An end time of 0 makes the clear time the epoch start, formatted in GMT as its
                // own text rather than "0".
                List<SettingBean> warList = getAlarmList(alarmid, clearType, startTime, 0L);
                if (1 == warList.size()) {
                    HashMap<String, String> warn = new HashMap<String, String>();
                    warn.put("alarm_id", "" + warList.get(0).getType());
                    warn.put("reason_id", "" + warList.get(0).getAddress());
                    warn.put("alarm_name", warList.get(0).getName());
                    warn.put("occured_time", warList.get(0).getMinValue());
                    warn.put("alarm_level", "" + warList.get(0).getLength());
                    warn.put("clear_time", "" + warList.get(0).getMaxValue());
                    // A clearing category of "ADMC" marks the alarm as manually cleared.
                    if (!TextUtils.isEmpty(warList.get(0).getUnit())
                            && warList.get(0).getUnit().equals("ADMC")) {
                        warn.put("manual_clear", "true");
                    } else {
                        warn.put("manual_clear", "false");
                    }
                    warn.put("warn_no", mWarnNo);
                    warn.put("clear_flg", "false");
                    warn.put("fault_id", warnNumber);
                    list.add(warn);
                } else {
                    // Without a single database match, the row uses the warning's own name as its
                    // level and is kept only for levels "1", "2" or "3".
                    HashMap<String, String> warn = new HashMap<String, String>();
                    warn.put("alarm_id", "" + alarmid);
                    warn.put("reason_id", "" + clearType);
                    warn.put("alarm_name", "NULL");
                    warn.put("occured_time", formatDateTime(startTime));
                    warn.put("alarm_level", level);
                    warn.put("clear_time", "0");
                    warn.put("manual_clear", "false");
                    warn.put("warn_no", mWarnNo);
                    warn.put("clear_flg", "false");
                    warn.put("fault_id", warnNumber);
                    if ("1".equalsIgnoreCase(level) || "2".equalsIgnoreCase(level)
                            || "3".equalsIgnoreCase(level)) {
                        list.add(warn);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the first error message found, otherwise the most severe level code
     * and the number of alarms as "level|count".
     */
    public String getAlarmStatus(List<HashMap<String, String>> alarmList) {
        String alarmstatus = "";
        String temp;
        if (alarmList != null) {
            for (int i = 0; i < alarmList.size(); i++) {
                temp = alarmList.get(i).get("error_msg");
                LogUtils.logInfo("#############temp:" + temp);
                if (!TextUtils.isEmpty(temp)) {
                    return temp;
                }
            }
        }
        // Counts levels 1, 2 and 3 and maps the most severe one present to a code: any level 1
        // gives "2", else level 2 gives "1", else level 3 gives "0", else "-1". The count appended
        // is the list size, including rows with other or unparsable levels. For example, levels 3,
        // 2, 3 give "1|3".
        int criticalnum = 0;
        int minornum = 0;
        int warningnum = 0;
        int alarmlevel;
        HashMap<String, String> alarm;
        if (alarmList != null) {
            for (int i = 0; i < alarmList.size(); i++) {
                try {
                    alarm = alarmList.get(i);
                    alarmlevel = Integer.parseInt(alarm.get("alarm_level"));
                    if (0x3 == alarmlevel) {
                        warningnum++;
                    } else if (0x2 == alarmlevel) {
                        minornum++;
                    } else if (0x1 == alarmlevel) {
                        criticalnum++;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("" + e.toString());
                }
            }
        }
        temp = "-1";
        if (criticalnum > 0) {
            temp = "2";
        } else {
            if (minornum > 0) {
                temp = "1";
            } else {
                if (warningnum > 0) {
                    temp = "0";
                }
            }
        }
        // A null list gives "", and an empty list gives "-1|0".
        if (alarmList != null) {
            temp += "|" + alarmList.size();
            alarmstatus = temp;
        }

        return alarmstatus;
    }

    /**
     * Reads five fixed attributes, 2001, 2003, 2004, 2028 and 2423, visible to the current role,
     * as text items whose value is the database default.
     */
    public List<AttrDefine> getProductInfoList() {
        List<AttrDefine> list = new ArrayList<AttrDefine>();
        if (dbHelper == null) {
            LogUtils.logInfo("getProductInfoList helper is null");
            return list;
        }
        database = dbHelper.getReadableDatabase();
        String sql = "select attrNo  as myAttrNo,nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,"
                + "nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs,valEnumEn as valEnumEn,"
                + "valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,"
                + "valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs,valType as myValType,"
                + "valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,"
                + "addrLength as myAddrLength,valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,"
                + "v3_valModbusModulus as v3_myModLength,register as myRegister, registerV1 as myRegisterV1, registerV3 as myRegisterV3 "
                + " from tbl_AttrDefine where (attrNo = 2001 or attrNo = 2003 or attrNo = 2004 or attrNo = 2028 or attrNo = 2423) and ";
        // appendUserFilter supplies the role filter, the deviceType placeholder bound below, and
        // the ordering by attrNo.
        sql = appendUserFilter(sql);
        String groupIdString = deviceType;
        cursor = database.rawQuery(sql, new String[]{groupIdString});
        while (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
            AttrDefine pts = new AttrDefine();
            pts.setAttrId(cursor.getInt(cursor.getColumnIndex("myAttrNo")));
            pts.setDataType(ItemTypes.ItemType.textType);
            String mAttrName = getLocalizedName(cursor);
            String mAttrEnumValue = getLocalizedEnumValue(cursor);
            pts.setAttrName(mAttrName); // 名称
            pts.setEnumName(mAttrEnumValue);
            pts.setAttrUnit("");
            pts.setAttrValue(cursor.getString(cursor.getColumnIndex("myDefaultVal")));
            // The register column is v3 or plain, while the modulus comes from v2, v3 or v1, so v1
            // equipment gets the plain register with the v1 modulus.
            if ("v3".equals(MyApplication.getEquipVersion())) {
                pts.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("myRegisterV3")));
            } else {
                pts.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("myRegister")));
            }
            pts.setAddressLength(cursor.getInt(cursor.getColumnIndex("myAddrLength")));
            if ("v2".equals(MyApplication.getEquipVersion())) {
                pts.setModLength(cursor.getInt(cursor.getColumnIndex("myModLength")));
            } else if ("v3".equals(MyApplication.getEquipVersion())) {
                pts.setModLength(cursor.getInt(cursor.getColumnIndex("v3_myModLength")));
            } else {
                pts.setModLength(cursor.getInt(cursor.getColumnIndex("v1_myModLength")));
            }
            pts.setValType(cursor.getInt(cursor.getColumnIndex("myValType")));
            list.add(pts);
        }
        closeGroupCursor();
        closeDatabase();
        return list;
    }

    /**
     * Appends the role filter, the deviceType placeholder and " order by attrNo". For any other
     * role name the text is returned unchanged.
     */
    private String appendUserFilter(String sql) {
        String s = sql,
                sOrderID = " order by attrNo";
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            s += "(tbl_AttrDefine.commonuser = 1 or tbl_AttrDefine.alluser = 1)" + " and deviceType = ?"
                    + sOrderID;
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            s += "(tbl_AttrDefine.adminUser = 1 or tbl_AttrDefine.alluser = 1)" + " and deviceType = ?"
                    + sOrderID;
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            s += "(tbl_AttrDefine.specialuser = 1 or tbl_AttrDefine.alluser = 1)" + " and deviceType = ?"
                    + sOrderID;
        }
        return s;
    }

    /**
     * Returns the localized name of a group, or "" when no row matches or the helper is gone.
     */
    public String getGroupNameFromId(int groupid) {
        String gruopName = "";
        if (dbHelper == null) {
            LogUtils.logInfo("getGroupNameFromId helper is null");
            return "";
        }
        database = dbHelper.getReadableDatabase();
        cursor = database.rawQuery("select * from tbl_GroupInfo where groupid = ?", new String[]{"" + groupid});

        if (cursor.moveToNext()) {
            if (language.equals("ZH") && "CN".equals(MyApplication.getCountryCode())) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupCh"));
            } else if (language.equals("JA")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupJp"));
            } else if (language.equals("DE")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupDe"));
            } else if (language.equals("FR")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupFr"));
            } else if (language.equals("RU")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupRu"));
            } else if (language.equals("KO")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupKo"));
            } else if (language.equals("ES")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupEs"));
            } else {
                gruopName = cursor.getString(cursor.getColumnIndex("groupEn"));
            }
        }
        closeGroupCursor();
        closeDatabase();
        return gruopName;
    }

    /**
     * Formats seconds since the epoch as HH:mm:ss in GMT.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatTime(long currtime) {
        // Multiplies by 1000 because Date takes milliseconds; for example, 3661 seconds gives
        // "01:01:01".
        Date date = new Date(currtime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return formatter.format(date);
    }

    /**
     * Formats seconds since the epoch as yyyy-MM-dd in GMT.
     */
    public static String formatDate(long currtime) {
        // Same seconds-to-milliseconds step and GMT zone as formatTime, with only the date part.
        Date date = new Date(currtime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return formatter.format(date);
    }

    /**
     * Formats seconds since the epoch as yyyy in GMT.
     */
    public static String formatYear(long currtime) {
        // Year only, with the same seconds input and GMT zone.
        Date date = new Date(currtime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return formatter.format(date);
    }

    /**
     * Formats seconds since the epoch as yyyy-MM-dd HH:mm:ss in GMT.
     */
    public static String formatDateTime(long currtime) {
        // Used for alarm times; input seconds are multiplied by 1000 before formatting in GMT.
        Date date = new Date(currtime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return formatter.format(date);
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string to milliseconds, or 0 if it cannot be parsed.
     */
    public static long parseDateTime(String dateStr) {
        // Parses in the default time zone, while the formatters above use GMT, so formatting and
        // then parsing differs by the zone offset. The result is in milliseconds, not seconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date data = null;
        try {
            data = formatter.parse(dateStr);
        } catch (ParseException e) {
            LogUtils.logInfo(" MiddleService formatDataToLong" + e.getMessage());
        }
        if (data != null) {
            return data.getTime();
        }
        return 0;
    }

    /**
     * Parses a yyyy-MM-dd string to milliseconds, or 0 if it cannot be parsed.
     */
    public static long parseDate(String dateStr) {
        // Same default-zone parsing for a date without a time, giving midnight in local time in
        // milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date data = null;
        try {
            data = formatter.parse(dateStr);
        } catch (ParseException e) {
            LogUtils.logInfo(" MiddleService formatDataToLong" + e.getMessage());
        }
        if (data != null) {
            return data.getTime();
        }
        return 0;
    }

    /**
     * For group 79, attributes in isXOfFour go to the key 300 list, those in isQOfFour to key 400,
     * and the rest to key 79 unless they are in isQ or isX, which are dropped. When 2279 appears
     * and deviceType equals its initial value, the four headers from buildPerformanceList are
     * added to key 79 at that point. Other group ids give an empty key 79 list.
     */
    public Map<Integer, ArrayList<AttrDefine>> getProductAttrsByGroup(int groupId) {
        Map<Integer, ArrayList<AttrDefine>> resultMap = new HashMap<Integer, ArrayList<AttrDefine>>();
        AttrDefine attr;
        ArrayList<AttrDefine> groupListAddress = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> groupListQ = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> groupListX = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> groupListGroup3 = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> deviceListX = new ArrayList<AttrDefine>();

        if (dbHelper == null) {
            LogUtils.logInfo("getGroupNameFromId helper is null");
            return resultMap;
        }
        database = dbHelper.getReadableDatabase();
        String sql = "select * from (select * from tbl_AttrDefine JOIN " + "tbl_ConfingPara ON "
                + "tbl_AttrDefine.attrNo=tbl_ConfingPara.attrNo) B WHERE B.groupid=" + groupId;
        sql += " and deviceType = ? order by sortId";
        cursor = database.rawQuery(sql, new String[]{deviceType});
        if (cursor != null) {

            cursor.getCount();
            while (cursor.moveToNext()) {
                attr = new AttrDefine();
                attr.setAttrId(cursor.getInt(cursor.getColumnIndex("attrNo")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attr.setAttrName(cursor.getString(cursor.getColumnIndex("nameCh")));
                } else if (language.equals("JA")) {
                    attr.setAttrName(cursor.getString(cursor.getColumnIndex("nameJp")));
                } else if (language.equals("DE")) {
                    attr.setAttrName(cursor.getString(cursor.getColumnIndex("nameDe")));
                } else if (language.equals("FR")) {
                    attr.setAttrName(cursor.getString(cursor.getColumnIndex("nameFr")));
                } else if (language.equals("RU")) {
                    attr.setAttrName(cursor.getString(cursor.getColumnIndex("nameRu")));
                } else if (language.equals("KO")) {
                    attr.setAttrName(cursor.getString(cursor.getColumnIndex("nameKo")));
                } else if (language.equals("ES")) {
                    attr.setAttrName(cursor.getString(cursor.getColumnIndex("nameEs")));
                } else {
                    attr.setAttrName(cursor.getString(cursor.getColumnIndex("nameEn")));
                }
                int valType = cursor.getInt(cursor.getColumnIndex("valType"));
                attr.setDataType(getParamType(valType));
                attr.setAddressLength(cursor.getInt(cursor.getColumnIndex("addrLength")));
                String name = getLocalizedUnit(cursor);
                // A unit of "N/A" is shown as no unit.
                if (name.equals("N/A")) {
                    attr.setAttrUnit("");
                } else {
                    attr.setAttrUnit(name);
                }
                if ("v2".equals(MyApplication.getEquipVersion())) {
                    attr.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("register")));
                    attr.setModLength(cursor.getInt(cursor.getColumnIndex("valModbusModulus")));
                } else if ("v3".equals(MyApplication.getEquipVersion())) {
                    attr.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("registerV3")));
                    attr.setModLength(cursor.getInt(cursor.getColumnIndex("v3_valModbusModulus")));
                } else {
                    attr.setRegisterAddress(cursor.getInt(cursor.getColumnIndex("registerV1")));
                    attr.setModLength(cursor.getInt(cursor.getColumnIndex("v1_valModbusModulus")));
                }
                attr.setGroupId(groupId);
                boolean isQ = attr.getAttrId() == 2265 || attr.getAttrId() == 2267 || attr.getAttrId() == 2269
                        || attr.getAttrId() == 2271 || attr.getAttrId() == 2273 || attr.getAttrId() == 2275
                        || attr.getAttrId() == 14007 || attr.getAttrId() == 14009 || attr.getAttrId() == 14202
                        || attr.getAttrId() == 14204 || attr.getAttrId() == 14206 || attr.getAttrId() == 14208;
                boolean isX = attr.getAttrId() == 2266 || attr.getAttrId() == 2268 || attr.getAttrId() == 2270
                        || attr.getAttrId() == 2272 || attr.getAttrId() == 2274 || attr.getAttrId() == 2276
                        || attr.getAttrId() == 14008 || attr.getAttrId() == 14010 || attr.getAttrId() == 14203
                        || attr.getAttrId() == 14205 || attr.getAttrId() == 14207 || attr.getAttrId() == 14209;
                boolean isXOfFour = attr.getAttrId() == 40040 || attr.getAttrId() == 40041
                        || attr.getAttrId() == 40042 || attr.getAttrId() == 40101 || attr.getAttrId() == 40102
                        || attr.getAttrId() == 40103;
                boolean isQOfFour = attr.getAttrId() == 40043 || attr.getAttrId() == 40044
                        || attr.getAttrId() == 40045;
                if (groupId == 79) {
                    if (attr.getAttrId() == 2279) {
                        boolean deviceIf = deviceType.equals("Sun2000");
                        if (deviceIf) {
                            groupListAddress.addAll(buildPerformanceList());
                        }
                    }
                    if (isXOfFour) {
                        groupListGroup3.add(attr);
                    } else if (isQOfFour) {
                        deviceListX.add(attr);
                    } else if (!isQ && !isX) {
                        groupListAddress.add(attr);
                    }

                }
            }
            cursor.close();
        }
        closeDatabase();
        // 将需要展示的数据放进map 返回
        resultMap.put(79, groupListAddress);
        // Keys 100 to 400 are only present when deviceType equals its initial value.
        if (deviceType.equals("Sun2000")) {
            resultMap.put(100, groupListQ);
            resultMap.put(200, groupListX);
            resultMap.put(300, groupListGroup3);
            resultMap.put(400, deviceListX);
        }

        return resultMap;
    }

    /**
     * Builds four header items with attribute id 0 and group ids 100, 200, 300 and 400, matching
     * the keys of getProductAttrsByGroup, named from string resources.
     */
    private ArrayList<AttrDefine> buildPerformanceList() {
        ArrayList<AttrDefine> items = new ArrayList<>();

        AttrDefine itemPvVoltage = new AttrDefine();
        itemPvVoltage.setGroupId(100);
        itemPvVoltage.setAttrId(0);
        itemPvVoltage.setAttrName(this.context.getString(R.string.performance_pv_voltage));
        items.add(itemPvVoltage);

        AttrDefine itemPvCurrent = new AttrDefine();
        itemPvCurrent.setGroupId(200);
        itemPvCurrent.setAttrId(0);
        itemPvCurrent.setAttrName(this.context.getString(R.string.performance_pv_electricity));
        items.add(itemPvCurrent);

        AttrDefine itemGridVoltage = new AttrDefine();
        itemGridVoltage.setGroupId(300);
        itemGridVoltage.setAttrId(0);
        itemGridVoltage.setAttrName(this.context.getString(R.string.performance_grid_voltage));
        items.add(itemGridVoltage);

        AttrDefine itemGridCurrent = new AttrDefine();
        itemGridCurrent.setGroupId(400);
        itemGridCurrent.setAttrId(0);
        itemGridCurrent.setAttrName(this.context.getString(R.string.performance_grid_current));
        items.add(itemGridCurrent);

        return items;
    }

    /**
     * Drops the digits beyond scale by casting to int: 2.678 at scale 2 becomes 267.8, then 267,
     * then 2.67. Negative values move toward zero.
     */
    public static double truncateTo(double value, int scale) {
        double scaledValue = value * Math.pow(10.0, scale);
        return ((int) scaledValue) / Math.pow(10.0, scale);
    }

    /**
     * Rounds half away from zero: 0.25 at scale 1 becomes 2.5 plus 0.5, cast to 3, then 0.3, and
     * -2.5 at scale 0 becomes -3.0.
     */
    public static double roundTo(double value, int scale) {
        double scaledValue = value * Math.pow(10.0, scale);
        return ((long) (scaledValue + (scaledValue > 0.0 ? 0.5 : -0.5))) / Math.pow(10.0, scale);
    }

    /**
     * Compiles the pattern on every call, and matches() requires the whole value to match, not
     * just a part of it.
     */
    public static boolean matchesPattern(String value, String pattern) {
        return Pattern.compile(pattern).matcher(value).matches();
    }

    public static boolean isValidName(String text) {
        // matches() tests the full text, and the trailing "+" requires at least one character, so
        // "" fails.
        Pattern pattern = Pattern.compile("[0-9a-zA-Z`!@*()-_=\\{\\}\\[\\]\\.\\<\\>\\/]+$");
        return pattern.matcher(text).matches();
    }

    /**
     * Absolute tolerance of 1e-6: 1.0000001 and 1.0 count as equal, while 1.00001 and 1.0 do not.
     */
    public static boolean approxEquals(double left, double right) {
        return Math.abs(left - right) < 1.0E-6d;
    }

    /**
     * Tests one character at a time, so the pattern only ever sees a one-character string, and any
     * character in the class, such as '#' or '%', returns true.
     */
    public static boolean hasIllegalChars(String value) {
        String regEx = "[\\\\`\\<\\>:\\,\"\\?()#&\\$|%+\\;~^]+$";
        for (int i = 0; i < value.length(); i++) {
            String character = value.substring(i, i + 1);
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(character);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check with the single quote added to the class.
     */
    public static boolean hasIllegalCharsQuoted(String value) {
        String regEx = "[\\\\`\\<\\>:\\,'\"\\?()#&\\$|%+\\;~^]+$";
        for (int i = 0; i < value.length(); i++) {
            String character = value.substring(i, i + 1);
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(character);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires "@" and "." first, then a whole-string match: 6 to 60 characters from word
     * characters, '.' and '@', made of a word part, '@', a word part and one or two dot suffixes
     * of 2 or 3 characters. A four-letter final suffix therefore fails.
     */
    public static boolean isValidEmail(String email) {
        if (!email.contains("@") || !email.contains(".")) {
            return false;
        }
        String regEx = "(?=^[\\w.@]{6,60}$)\\w+@\\w+(?:\\.[\\w]{2,3}){1,2}";
        Pattern pattern = Pattern.compile(regEx);
        return pattern.matcher(email).matches();
    }

    /**
     * Cuts at the last '(' found, so "12.5(kWh)" gives "12.5", and text without '(' is returned
     * whole.
     */
    public static String stripUnit(String unitText) {
        if (unitText == null || unitText.length() == 0) {
            return "";
        }
        int end = unitText.length();
        for (int i = 0; i < unitText.length(); i++) {
            if (unitText.charAt(i) == '(') {
                end = i;
            }
        }
        return unitText.substring(0, end);
    }

    /**
     * Scales a numeric string into a larger unit: above 1000000 it divides by 1000000, above 1000
     * by 1000, and the unit text follows unitType 1, 2 or 3. The result is the value rounded to
     * two places, "#", then the unit, so "2500" with type 1 gives "2.5#(MWh)" and exactly "1000"
     * gives "1000.0#(kWh)". Non-numeric input gives getEmptyUnit's text.
     */
    public static String formatWithUnit(String rawValue, int unitType) {
        if (!DeviceCapabilityService.isNumeric(rawValue)) {
            return getEmptyUnit(unitType);
        }
        Double value = 0.0d;
        String unit = "";
        try {
            value = DeviceCapabilityService.toDouble(rawValue, -1.0d);
            if (value > 1000000.0d) {
                value = value / 1000000.0d;
                if (unitType == 1) {
                    unit = "(GWh)";
                } else if (unitType == 2) {
                    unit = "(kt)";
                } else if (unitType == 3) {
                    unit = "(GW)";
                }
            } else if (value > 1000.0d) {
                value = value / 1000.0d;
                if (unitType == 1) {
                    unit = "(MWh)";
                } else if (unitType == 2) {
                    unit = "(t)";
                } else if (unitType == 3) {
                    unit = "(MW)";
                }
            } else if (unitType == 1) {
                unit = "(kWh)";
            } else if (unitType == 2) {
                unit = "(kg)";
            } else if (unitType == 3) {
                unit = "(kW)";
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo(" unit getFormatData NumberFormatException:" + e.getMessage());
        }
        return roundTo(value.doubleValue(), 2) + "#" + unit;
    }

    /**
     * Zero-value strings in the format of formatWithUnit for unit types 1 to 3, and "" for any
     * other type.
     */
    public static String getEmptyUnit(int unitType) {
        if (unitType == 1) {
            return "0#(kWh)";
        }
        if (unitType == 2) {
            return "0#(kg)";
        }
        if (unitType == 3) {
            return "0#(kW)";
        }
        return "";
    }

    /**
     * Removes all brackets and splits on ",": "(45,55]" gives 45.0. Anything that does not split
     * into exactly two parts gives 0.0.
     */
    public static double getRangeMin(String rangeEle) {
        double min = 0.0d;
        if (rangeEle == null) {
            return min;
        }
        String[] rangeArray = rangeEle.replace("[", "").replace("(", "").replace("]", "").replace(")", "").split(",");
        if (2 != rangeArray.length) {
            return min;
        }
        return Double.parseDouble(rangeArray[0]);
    }

    /**
     * Same parsing as getRangeMin, taking the second part: "(45,55]" gives 55.0.
     */
    public static double getRangeMax(String rangeEle) {
        double max = 0.0d;
        if (rangeEle == null) {
            return max;
        }
        String[] rangeArray = rangeEle.replace("[", "").replace("(", "").replace("]", "").replace(")", "").split(",");
        if (2 != rangeArray.length) {
            return max;
        }
        return Double.parseDouble(rangeArray[1]);
    }

    /**
     * An empty range accepts any value, and a value that is not a number is rejected. The first
     * and last characters choose open or closed ends, so with "(45,55]" 45 is rejected and 55
     * accepted. A range with other end characters accepts any number.
     */
    public static boolean isValueInRange(String range, String value) {
        double dFShortData;
        if (TextUtils.isEmpty(range)) {
            return true;
        }
        String trimmedRange = range.trim();
        try {
            dFShortData = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("input data error NumberFormatException:" + e.getMessage());
            return false;
        }
        String downText = trimmedRange.substring(0, 1);
        String topText = trimmedRange.substring(trimmedRange.length() - 1, trimmedRange.length());
        if ("[".equals(downText) && "]".equals(topText)
                && (dFShortData < getRangeMin(trimmedRange) || dFShortData > getRangeMax(trimmedRange))) {
            return false;
        }
        if ("(".equals(downText) && "]".equals(topText)
                && (dFShortData <= getRangeMin(trimmedRange) || dFShortData > getRangeMax(trimmedRange))) {
            return false;
        }
        if ("(".equals(downText) && ")".equals(topText)
                && (dFShortData <= getRangeMin(trimmedRange) || dFShortData >= getRangeMax(trimmedRange))) {
            return false;
        }
        if ("[".equals(downText) && ")".equals(topText)
                && (dFShortData < getRangeMin(trimmedRange) || dFShortData >= getRangeMax(trimmedRange))) {
            return false;
        }
        return true;
    }

    public static long ipToLong(String ipAddress) {
        if (TextUtils.isEmpty(ipAddress)) {
            return 0;
        }
        long[] ip = new long[4];
        int position1 = ipAddress.indexOf(".");
        int position2 = ipAddress.indexOf(".", position1 + 1);
        int position3 = ipAddress.indexOf(".", position2 + 1);
        ip[0] = Long.parseLong(ipAddress.substring(0, position1));
        ip[1] = Long.parseLong(ipAddress.substring(position1 + 1, position2));
        ip[2] = Long.parseLong(ipAddress.substring(position2 + 1, position3));
        ip[3] = Long.parseLong(ipAddress.substring(position3 + 1));
        return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
    }

    /**
     * Works on the 32-bit int form of each address, where a first octet above 127 makes the value
     * negative; the bit tests still work on the bit patterns. Checks in order: zero mask, mask
     * with gaps, address equal to gateway, address and gateway in different subnets, subnet or
     * broadcast address, and a first octet of 0 or above 223. Each rejection shows a toast.
     */
    public static boolean validateIpSettings(Context context, String ip, String subMask, String gateWay) {
        int ipAddress = (int) ipToLong(ip);
        int subMashMask = (int) ipToLong(subMask);
        int gateWayAddress = (int) ipToLong(gateWay);
        int subNetIp = ipAddress & subMashMask;
        int subNetGate = gateWayAddress & subMashMask;
        if (subMashMask == 0) {
            ToastUtil.showToast(context.getString(R.string.set_invalid_submask));
            return false;
        }
        int hostMask = ~subMashMask;
        // a valid mask has contiguous leading ones, so its host part plus one is a power of two
        int checkMask = hostMask + 1;
        if ((checkMask & (checkMask - 1)) != 0) {
            ToastUtil.showToast(context.getString(R.string.set_invalid_submask));
            return false;
        }
        if (ipAddress == gateWayAddress) {
            ToastUtil.showToast(context.getString(R.string.set_ip_error));
            return false;
        }
        if (subNetIp != subNetGate) {
            ToastUtil.showToast(context.getString(R.string.set_ip_error));
            return false;
        }
        if (subNetIp == ipAddress) {
            ToastUtil.showToast(context.getString(R.string.set_ip_error));
            return false;
        }
        // hostMask | subNetIp is the subnet's broadcast address, with all host bits set, and it is
        // rejected like the subnet address.
        if ((hostMask | subNetIp) == ipAddress) {
            ToastUtil.showToast(context.getString(R.string.set_ip_error));
            return false;
        }
        // Only first octets from 1 to 223 pass; 0 and 224 to 255 fall through to the error toast.
        int ipPos = (ipAddress >> 24) & 255;
        if (ipPos != 0 && (ipPos <= 223 || ipPos >= 255) && 255 != ipPos) {
            return true;
        }
        ToastUtil.showToast(context.getString(R.string.set_ip_error));
        return false;
    }

    /**
     * Appends to the caller's list the real-time attributes whose English name matches 'PV%cur%'
     * or 'PV%vol%', ordered by attrNo. MyApplication.isDeviceType7 chooses between two fixed
     * deviceType values. SQLite LIKE ignores ASCII case by default, so 'pv1 current' also matches.
     */
    public void loadPvList(List<AttrDefine> pvList) {
        if (this.dbHelper == null) {
            LogUtils.logInfo("getGroupNameFromId helper is null");
            return;
        }
        this.database = this.dbHelper.getReadableDatabase();
        if (MyApplication.isDeviceType7(MyApplication.getDeviceType())) {
            this.cursor = this.database.rawQuery("select * from tbl_AttrDefine where deviceType='Sun8000' and (nameEn like 'PV%cur%' or nameEn like 'PV%vol%') and attrNo in(select attrNo from tbl_RealTimePara) order by attrNo asc;", null);
        } else {
            this.cursor = this.database.rawQuery("select * from tbl_AttrDefine where deviceType='Sun2000' and (nameEn like 'PV%cur%' or nameEn like 'PV%vol%') and attrNo in(select attrNo from tbl_RealTimePara) order by attrNo asc;", null);
        }
        if (this.cursor != null) {
            while (this.cursor.moveToNext()) {
                AttrDefine pv = new AttrDefine();
                pv.setAttrId(this.cursor.getInt(this.cursor.getColumnIndex("attrNo")));
                if (this.language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    pv.setAttrName(this.cursor.getString(this.cursor.getColumnIndex("nameCh")));
                } else if (this.language.equals("JA")) {
                    pv.setAttrName(this.cursor.getString(this.cursor.getColumnIndex("nameJp")));
                } else if (this.language.equals("DE")) {
                    pv.setAttrName(this.cursor.getString(this.cursor.getColumnIndex("nameDe")));
                } else if (this.language.equals("FR")) {
                    pv.setAttrName(this.cursor.getString(this.cursor.getColumnIndex("nameFr")));
                } else if (this.language.equals("RU")) {
                    pv.setAttrName(this.cursor.getString(this.cursor.getColumnIndex("nameRu")));
                } else if (this.language.equals("KO")) {
                    pv.setAttrName(this.cursor.getString(this.cursor.getColumnIndex("nameKo")));
                } else if (this.language.equals("ES")) {
                    pv.setAttrName(this.cursor.getString(this.cursor.getColumnIndex("nameEs")));
                } else {
                    pv.setAttrName(this.cursor.getString(this.cursor.getColumnIndex("nameEn")));
                }
                pv.setDataType(getParamType(this.cursor.getInt(this.cursor.getColumnIndex("valType"))));
                pv.setAddressLength(this.cursor.getInt(this.cursor.getColumnIndex("addrLength")));
                String unit = getLocalizedUnit(this.cursor);
                if (unit.equals("N/A")) {
                    pv.setAttrUnit("");
                } else {
                    pv.setAttrUnit(unit);
                }
                if ("v2".equals(MyApplication.getEquipVersion())) {
                    pv.setRegisterAddress(this.cursor.getInt(this.cursor.getColumnIndex("register")));
                    pv.setModLength(this.cursor.getInt(this.cursor.getColumnIndex("valModbusModulus")));
                } else if ("v3".equals(MyApplication.getEquipVersion())) {
                    pv.setRegisterAddress(this.cursor.getInt(this.cursor.getColumnIndex("registerV3")));
                    pv.setModLength(this.cursor.getInt(this.cursor.getColumnIndex("v3_valModbusModulus")));
                } else {
                    pv.setRegisterAddress(this.cursor.getInt(this.cursor.getColumnIndex("registerV1")));
                    pv.setModLength(this.cursor.getInt(this.cursor.getColumnIndex("v1_valModbusModulus")));
                }
                pvList.add(pv);
            }
            this.cursor.close();
        }
        closeDatabase();
    }

    /**
     * Returns the Fn column of the grid code row as text, or "" when there is no row or no helper.
     */
    public String getGridCodeName(String code) {
        String result = "";
        DatabaseHelper databaseHelper = this.dbHelper;
        if (databaseHelper == null) {
            LogUtils.logInfo("getGroupNameFromId helper is null");
            return result;
        }
        this.database = databaseHelper.getReadableDatabase();
        this.cursor = this.database.rawQuery("select Fn from tbl_GridCodePara where GridCodeNo = ?", new String[]{"" + code});
        if (this.cursor != null && this.cursor.moveToNext()) {
            result = this.cursor.getString(this.cursor.getColumnIndex("Fn"));
        }
        closeGroupCursor();
        closeDatabase();
        return result;
    }

    /**
     * Returns the Vn column as an int, or 0 when there is no row or no helper.
     */
    public int getGridCodeVn(String code) {
        int result = 0;
        if (this.dbHelper == null) {
            LogUtils.logInfo("getGroupNameFromId helper is null");
            return result;
        }
        this.database = this.dbHelper.getReadableDatabase();
        this.cursor = this.database.rawQuery("select Vn from tbl_GridCodePara where GridCodeNo = ?", new String[]{"" + code});
        if (this.cursor != null && this.cursor.moveToNext()) {
            result = this.cursor.getInt(this.cursor.getColumnIndex("Vn"));
        }
        closeGroupCursor();
        closeDatabase();
        return result;
    }

    /**
     * Reads two two-register values whose addresses depend on equipment version: v3 uses 30079 and
     * 30081, v1 uses 40593 and 40595, and others use 32255 and 32257. The result is the second
     * value, "#", then the first; a failed read contributes "0", so two failures give "0#0".
     */
    public static String readRegisterPair(Activity activity) {
        String minuteOn = "0";
        int icKWhReg = 32255;
        if ("v3".equals(MyApplication.getEquipVersion())) {
            icKWhReg = 30079;
        } else if ("v1".equals(MyApplication.getEquipVersion())) {
            icKWhReg = 40593;
        }
        RegisterData icKWhRegData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(activity, icKWhReg, 2, 4, 1000);
        if (icKWhRegData != null && icKWhRegData.isSuccess()) {
            minuteOn = icKWhRegData.getData();
        }
        String ICMinOn = "0";
        int icKWhReg2 = 32257;
        if ("v3".equals(MyApplication.getEquipVersion())) {
            icKWhReg2 = 30081;
        } else if ("v1".equals(MyApplication.getEquipVersion())) {
            icKWhReg2 = 40595;
        }
        RegisterData regMinData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(activity, icKWhReg2, 2, 4, 1000);
        if (regMinData != null && regMinData.isSuccess()) {
            ICMinOn = regMinData.getData();
        }
        return ICMinOn + "#" + minuteOn;
    }

    // Attributes 12278 and 12279 fall back to register 40121 when capability bit 18 is not supported.
    private AttrDefine applyErrorFallback(AttrDefine energyAttr) {
        // The capability check uses the live connection when MyApplication.isConnectFlag() is set,
        // and otherwise currentDevice from getSettingParamsWithParam. With neither, support is
        // taken as absent and the fallback applies.
        int attrNo = energyAttr.getAttrId();
        boolean isSupprt = false;
        if (12279 != attrNo && 12278 != energyAttr.getAttrId()) {
            return energyAttr;
        }
        if (MyApplication.isConnectFlag()) {
            isSupprt = DeviceCapabilityService.isBitOn(activity, 18);
        } else if (currentDevice != null) {
            isSupprt = DeviceCapabilityService.isBitOnForDevice(activity, 18, currentDevice);
        }
        if (!isSupprt) {
            // The fallback rewrites the attribute in place: valType 1, one register at 40121,
            // modulus 10.
            energyAttr.setValType(1);
            energyAttr.setAddressLength(1);
            energyAttr.setRegisterAddress(40121);
            energyAttr.setModLength(10);
        }
        return energyAttr;
    }

    /**
     * Returns an AttrDefine that carries only the name, read from the column that
     * DeviceCapabilityService.getLanguageValue gives for the current language. An unknown id gives
     * an empty AttrDefine.
     */
    public AttrDefine getAttrById(String selectedId) {
        AttrDefine energyAttr = new AttrDefine();
        DatabaseHelper databaseHelper = this.dbHelper;
        if (databaseHelper == null) {
            LogUtils.logInfo("getGridCodeList helper is null");
            return energyAttr;
        }
        this.database = databaseHelper.getReadableDatabase();
        this.cursor = this.database.rawQuery("select * from tbl_AttrDefine where attrNo = ?", new String[]{selectedId});
        if (this.cursor != null && this.cursor.moveToNext()) {
            String columlanguage = DeviceCapabilityService.getLanguageValue(this.language);
            int gridCodeNameIndex = this.cursor.getColumnIndex(columlanguage);
            energyAttr.setAttrName(this.cursor.getString(gridCodeNameIndex));
            closeGroupCursor();
        }
        closeDatabase();
        return energyAttr;
    }

    /**
     * Maps the language code to a group name column, with "EN" as the fallback. Here "ZH" gives
     * the Chinese column without checking the country code, and "CH" is accepted as well.
     */
    String getGroupColumn() {
        String columnName;
        Map<String, String> map = new HashMap<String, String>() {
            {
                put("ZH", "groupCh");
                put("CH", "groupCh");
                put("JA", "groupJp");
                put("DE", "groupDe");
                put("FR", "groupFr");
                put("RU", "groupRu");
                put("KO", "groupKo");
                put("ES", "groupEs");
                put("EN", "groupEn");
            }
        };
        Object mappedColumn = map.get(this.language);
        // instanceof also covers the null that map.get returns for an unlisted language.
        if (mappedColumn instanceof String) {
            columnName = (String) mappedColumn;
        } else {
            columnName = map.get("EN");
        }
        return columnName;
    }

    /**
     * Reads one localized group name, using the column from getGroupColumn. It closes the cursor
     * but leaves the database open.
     */
    public String getGroupName(int groupID) {
        if (this.dbHelper == null) {
            LogUtils.logInfo("getSettingParamList helper is null");
            return "";
        }
        String result = "";
        this.database = this.dbHelper.getReadableDatabase();
        String columnName = getGroupColumn();
        String sql = "select " + columnName + " from tbl_GroupInfo where groupid=" + groupID;
        this.cursor = this.database.rawQuery(sql, null);
        if (this.cursor != null && this.cursor.moveToNext()) {
            result = this.cursor.getString(this.cursor.getColumnIndex(columnName));
        }
        closeGroupCursor();
        return result;
    }
}
