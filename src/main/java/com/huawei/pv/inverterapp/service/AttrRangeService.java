package com.huawei.pv.inverterapp.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.EquipChecker;
import com.huawei.pv.inverterapp.update.EquipListChecker;
import com.huawei.pv.inverterapp.update.LogicAddressReader;
import com.huawei.pv.inverterapp.update.LoginQuery;
import com.huawei.pv.inverterapp.update.MultiDeviceRegister;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AttrRangeService {
    // 设备分组列表，按 initLists 中的创建顺序命名
    private ArrayList<DeviceInfo> eighteenthDeviceGroup;
    private ArrayList<DeviceInfo> nineteenthDeviceGroup;
    private ArrayList<DeviceInfo> twentiethDeviceGroup;
    private ArrayList<DeviceInfo> twentyFirstDeviceGroup;
    private ArrayList<DeviceInfo> twentySecondDeviceGroup;
    private ArrayList<DeviceInfo> twentyThirdDeviceGroup;
    private ArrayList<DeviceInfo> twentyFourthDeviceGroup;
    private ArrayList<DeviceInfo> twentyFifthDeviceGroup;
    private ArrayList<DeviceInfo> twentySixthDeviceGroup;
    private ArrayList<DeviceInfo> twentySeventhDeviceGroup;
    private ArrayList<DeviceInfo> twentyEighthDeviceGroup;
    private ArrayList<DeviceInfo> twentyNinthDeviceGroup;
    private ArrayList<DeviceInfo> thirtiethDeviceGroup;
    private ArrayList<DeviceInfo> thirtyFirstDeviceGroup;
    private ArrayList<DeviceInfo> thirtySecondDeviceGroup;
    private ArrayList<DeviceInfo> thirtyThirdDeviceGroup;
    private ArrayList<DeviceInfo> eleventhDeviceGroup;
    private ArrayList<DeviceInfo> firstDeviceGroup;
    private ArrayList<DeviceInfo> secondDeviceGroup;
    private ArrayList<DeviceInfo> thirdDeviceGroup;
    private ArrayList<DeviceInfo> fourthDeviceGroup;
    private ArrayList<DeviceInfo> fifthDeviceGroup;
    private ArrayList<DeviceInfo> sixthDeviceGroup;
    private ArrayList<DeviceInfo> seventhDeviceGroup;
    private ArrayList<DeviceInfo> eighthDeviceGroup;
    private ArrayList<DeviceInfo> ninthDeviceGroup;
    private ArrayList<DeviceInfo> tenthDeviceGroup;
    private ArrayList<DeviceInfo> twelfthDeviceGroup;
    private ArrayList<DeviceInfo> thirteenthDeviceGroup;
    private ArrayList<DeviceInfo> fourteenthDeviceGroup;
    private ArrayList<DeviceInfo> fifteenthDeviceGroup;
    private ArrayList<DeviceInfo> sixteenthDeviceGroup;
    private ArrayList<DeviceInfo> seventeenthDeviceGroup;

    private String language;
    private boolean loadDetails = false;
    private String deviceType = "Sun2000";

    private DeviceInfo currDevice = null;

    /**
     * Keyed by 0-based position in the loaded list, not by logic address.
     */
    private Map<Integer, DeviceInfo> deviceMap = new HashMap<Integer, DeviceInfo>(); // 设备信息Map

    /**
     * Same keys as deviceMap. A value is either the raw 6 or 7 fields of a record, or null when
     * the record was malformed.
     */
    private Map<Integer, String[]> deviceInfoMap = new HashMap<Integer, String[]>(); // 设备详细信息Map

    private DatabaseHelper dbHelper;

    private SQLiteDatabase database;

    private String defaultDeviceId = "-1";

    private Cursor cursor = null;

    private Activity activity;

    private Context context;

    public AttrRangeService(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        dbHelper = new DatabaseHelper(context);
        String languageStr = activity.getResources().getConfiguration().locale.getLanguage();
        language = languageStr.toUpperCase(Locale.US);
        initDeviceType();
    }

    /**
     * initDeviceType is not called here, so the deviceType passed in is kept as given.
     */
    public AttrRangeService(Activity activity, Context context, String deviceType) {
        this.activity = activity;
        this.context = context;
        dbHelper = new DatabaseHelper(context);
        String languageStr = activity.getResources().getConfiguration().locale.getLanguage();
        language = languageStr.toUpperCase(Locale.US);
        this.deviceType = deviceType;
    }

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
     * SUN2000 and SUN8000 names are matched ignoring case, the others exactly. If no name matches,
     * deviceType keeps its current value, "Sun2000" unless set by a constructor.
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
            // PID maps to "PIDV2" only when the PID version is exactly "PIDV2". Any other version,
            // including null, maps to "PID".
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
        // Login modes 0 and 2 lowercase the user name, using Locale.US so the result does not
        // depend on the device locale. Other modes send it as typed.
        String loginName = loginMode == 0 || loginMode == 2 ? username.toLowerCase(Locale.US) : username;
        RegisterData resultObj = loginQuery.login(activity, loginName, password);
        // Only a successful reply carrying exactly two ints counts. Every other case returns an
        // empty array, never null.
        if (resultObj != null && resultObj.isSuccess() && 2 == resultObj.getResult().length) {
            handleResult(resultObj.getResult());
            return resultObj.getResult();
        }
        return new int[0];
    }

    private void handleResult(int[] result) {
        if (MyApplication.isLoggedIn()) {
            // This applies only while logged in. A first result of 1 or 2 adds one to the login
            // counter, and any other value resets it to 0.
            if (result[0] != 1 && result[0] != 2) {
                MyApplication.setLoginType(0);
            } else {
                MyApplication.setLoginType(MyApplication.getLoginType() + 1);
                // On the fifth such result in a row the counter is reset and the app exits with
                // code 100.
                if (MyApplication.getLoginType() >= 5) {
                    MyApplication.setLoginType(0);
                    MyApplication.exitAppWithoutDialog(100);
                }
            }
        }
    }

    /**
     * Reads one register at the given address.
     */
    public RegisterData readRegister(int address) {
        RegisterReader2 registerService = new RegisterReader2();
        // 读寄存器
        return registerService.readRegisterByAddress(activity, address, 1, 1, 1);
    }

    /**
     * 查询设备列表
     *
     * @return 设备列表
     */
    public synchronized RegisterData getEquipment() {
        int count = 0;
        EquipChecker checker = new EquipChecker();
        RegisterData resultObj = null;
        // Up to 3 attempts. Setting count to 3 on success ends the loop without logging a resend.
        while (count < 3) {
            resultObj = checker.checkEquip2(activity);
            // 如果方法调用失败,则重头再做;
            if (resultObj != null && resultObj.isSuccess()) {
                count = 3;
                continue;
            }
            count++;
            LogUtils.logInfo("resend getEquip " + count);
        }
        // After three failures this is the last attempt's result, which may be null or
        // unsuccessful, so callers must check it.
        return resultObj;
    }

    public synchronized RegisterData getEquipmentList() {
        int count = 0;
        EquipListChecker checker = new EquipListChecker();
        RegisterData resultObj = null;
        // Same three-attempt retry as getEquipment. The result may be null or unsuccessful after
        // three failures.
        while (count < 3) {
            resultObj = checker.checkEquipList2(activity);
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
            // The response must split on '|' into exactly 4 fields, with field 2 as the device
            // count. An unparsable count stays 0, so no reads follow.
            if (4 == deviceInfoNo.length) {
                int deviceNum = 0;
                try {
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
            // The head is reset to 0 after fillCommonInfo has pointed it at each device.
            FrameHead.setHead((byte) 0);
        }
        // Callers never get null, even when release() ran during loading.
        if (deviceMap == null) {
            deviceMap = new HashMap<Integer, DeviceInfo>();
        }
        return deviceMap;
    }

    private void fillDeviceInfo(Map<Integer, String> deviceInfoMapTmp, String[] deviceInfoNo, int deviceNum) {
        // Reads continue only while field 0 of the current record is "-1". Each response replaces
        // deviceInfoNo, so the next read uses its field 1, and a record without "-1" ends the
        // chain early.
        for (int i = 0; i < deviceNum && deviceInfoNo[0].equals("-1") && InverterConfig.isRunning(); i++) {
            RegisterData deviceInfo1 = readSingleParam(deviceInfoNo[1]);
            // An empty response stops the chain. Records already gathered stay in
            // deviceInfoMapTmp.
            if (TextUtils.isEmpty(deviceInfo1.getData())) {
                LogUtils.logInfo("deviceInfo.getData() is empty!");
                break;
            }
            deviceInfoNo = deviceInfo1.getData().trim().split("\\|");
            LogUtils.logInfo("deviceInfo= " + deviceInfo1);
            if (4 == deviceInfoNo.length) {
                // The key is the iteration index. A response that does not split into 4 fields
                // leaves that index without an entry.
                deviceInfoMapTmp.put(i, deviceInfoNo[3]);
            }
        }
    }

    private void parseDeviceData(boolean loadCommonInfo, Map<Integer, String> deviceInfoMapTmp) {
        if (deviceInfoMapTmp.size() > 0) {
            String[] parsedData = new String[7];
            String[] deviceData = new String[7];
            // Stops early once InverterConfig.isRunning() turns false. deviceMap then holds only
            // the devices parsed so far.
            for (int i = 0; i < deviceInfoMapTmp.size() && InverterConfig.isRunning(); i++) {
                String deviceStr = deviceInfoMapTmp.get(i);
                if (deviceStr != null) {
                    parsedData = deviceStr.split(";");
                }
                boolean isValid = false;
                // Only records with 6 or 7 ';'-separated fields are kept. Any other record is
                // stored as null and skipped at 314.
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
            for (int i = 0; deviceInfoMap != null && i < deviceInfoMap.size() && InverterConfig.isRunning(); i++) {
                String[] deviceInfo = deviceInfoMap.get(i);
                if (deviceInfo == null) {
                    continue;
                }
                for (int j = 0; j < deviceInfo.length && InverterConfig.isRunning(); j++) {
                    String data = deviceInfo[j];
                    if (TextUtils.isEmpty(data)) {
                        continue;
                    }
                    // Each field is "key=value" and only the value is kept. Its position j gives
                    // its meaning: 0 model, 1 device number, 2 node id, 3 name, 4 logic address, 5
                    // version.
                    String[] splitValue = data.split("=");
                    if (splitValue.length == 2) {
                        deviceData[j] = splitValue[1];
                    }
                }
                DeviceInfo info = new DeviceInfo();
                // All spaces are removed from the model, so "SUN 2000" becomes "SUN2000".
                info.setModel(deviceData[0].trim().replace(" ", ""));
                info.setDeviceNo(deviceData[1]);
                info.setNodeId(deviceData[2]);
                info.setDeviceName(deviceData[3]);
                info.setLogicAddress(deviceData[4]);
                // The identifier is the logic address, the same value stored at 332.
                info.setIdentifier(deviceData[4]);
                info.setVersion(deviceData[5]);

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

    private void fillCommonInfo(String logicAddr, DeviceInfo info) {
        InverterConfig.setLoadingWithDelay(true, 3);
        Map<String, String> commonInfoMap = new HashMap<String, String>();
        // logicAddr must be a decimal string. This parse sits outside any try, so a non-numeric
        // value propagates to the caller.
        FrameHead.setHead((byte) Integer.parseInt(logicAddr));
        if (logicAddr.equals("0")) {
            info.setPhysicalAddress("0");
        } else {
            // 查询公共信息
            List<RegisterReadData> paramList = new ArrayList<RegisterReadData>();
            // The second arguments add up to 1+1+1+1+10+1 = 15, the register count requested from
            // 65520 at 366. Change them together.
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
                info.setPortNum(commonInfoMap.get("portNum"));
                info.setPhysicalAddress(commonInfoMap.get("physicalAddress"));
                String nickName = "";
                if (commonInfoMap.get("deviceNickName") != null) {
                    nickName = commonInfoMap.get("deviceNickName").trim();
                }
                // When the device reports no nickname, one is built from the type name, port and
                // node id. For example, port 2 and node 5 give "<type>(COM2-5)".
                nickName = TextUtils.isEmpty(nickName) ? new StringBuffer().append(info.getTypeName())
                        .append("(COM").append(info.getPortNum()).append("-").append(info.getNodeId())
                        .append(")").toString() : nickName;
                info.setNickName(nickName);
                info.setDeviceStatus(commonInfoMap.get("deviceStatus"));
                info.setStatusCode(commonInfoMap.get("deviceStatus"));
                info.setDeviceTypeNo(commonInfoMap.get("deviceTypeNo"));
            } else {
                info.setDeviceStatus("45056");
                LogUtils.logInfo("getCommonInfo fail!");// 查询设备公共信息失败
            }
            // The current frame head is saved and restored at 395. The per-device register 30110
            // read is then addressed to this logic address, and later frames go to the previous
            // one.
            byte temp = FrameHead.getHead();
            try {
                FrameHead.setHead((byte) Integer.parseInt(logicAddr));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("" + e.toString());
            }
            RegisterReader2 registerService2 = new RegisterReader2();
            RegisterData softOnlyResult = registerService2
                    .readRegisterByAddress(activity, 30110, 1, 1, 1);
            FrameHead.setHead(temp);
            if (softOnlyResult != null && softOnlyResult.isSuccess()) {
                info.setSoftOnlyId(Integer.parseInt(softOnlyResult.getData()));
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
        boolean isSuccess = true;
        // 查询ID列表，并保存为Map
        LogicAddressReader service = new LogicAddressReader();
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
            // Stops early once InverterConfig.isRunning() turns false. Only the addresses handled
            // so far get entries.
            for (int i = 0; logicAddrList != null && i < logicAddrList.length
                    && InverterConfig.isRunning(); i++) {
                // The byte is masked to read it as unsigned 0..255. Without the mask, a byte of
                // -56 would become address -56 instead of 200.
                int logicAddr = logicAddrList[i] & 0xFF;
                DeviceInfo info = new DeviceInfo();
                info.setLogicAddress(logicAddr + "");
                info.setIdentifier(logicAddr + "");
                // Address 0 is never queued for the batched common info read. It gets a fixed
                // nickname and physical address "0" instead.
                if (loadCommonInfo && logicAddr != 0) {
                    // 读寄存器地址
                    RegisterReadData regData = new RegisterReadData(65520, "deviceResult"
                            + logicAddr, 15, 1, 1, "", logicAddr);
                    list.add(regData);
                }
                if (logicAddr == 0) {
                    info.setNickName("Logger(Local)");
                    info.setPhysicalAddress("0");
                }
                // Keys are 0-based positions in the address list, not logic addresses. The loop at
                // 479 relies on keys running from 0 to size - 1 without gaps.
                deviceMap.put(index, info);
                index++;
            }

            int deviceNum = list.size();
            LogUtils.logInfo("####### deviceNum = " + deviceNum);
            if (deviceNum > 0) {
                int maxSize = 5;
                int addSize = deviceNum > maxSize ? maxSize : deviceNum;
                // Ceiling division into batches of at most 5. For example, 12 queued devices give
                // addSize 5 and loopNum 3 (5, 5, 2). With 3 devices, addSize is 3 and loopNum is
                // 1.
                int loopNum = (deviceNum % addSize) == 0 ? (deviceNum / addSize)
                        : (deviceNum / addSize + 1);
                LogUtils.logInfo("####### loopNum:" + loopNum);
                int currLoopSize = addSize;

                InverterConfig.setLoadingWithDelay(true, maxSize);
                Map<String, String> deviceInfoMapTmp = new HashMap<String, String>();
                // The batched reads are sent with head 0. Each RegisterReadData carries its own
                // logic address.
                FrameHead.setHead((byte) 0);
                for (int j = 0; j < loopNum; j++) {
                    List<RegisterReadData> addList = new ArrayList<RegisterReadData>();
                    if (j == loopNum - 1) {
                        // The last batch takes whatever is left. With 12 devices it is 12 - (3 -
                        // 1) * 5 = 2, so list.get(k + j * addSize) never goes past the end.
                        currLoopSize = deviceNum - (loopNum - 1) * addSize;
                    }
                    LogUtils.logInfo("currLoopSize:" + currLoopSize);
                    for (int k = 0; k < currLoopSize; k++) {
                        addList.add(list.get(k + j * addSize));
                    }
                    MultiDeviceRegister mdrService = new MultiDeviceRegister();
                    RegisterData currResultObj = mdrService.getService(activity, addList, j, true);
                    if (currResultObj.isSuccess()) {
                        deviceInfoMapTmp.putAll(currResultObj.getCompoundReadsData());
                    } else {
                        isSuccess = false;
                    }
                }
                // Per-device fields are filled only when every batch succeeded. Otherwise the
                // entries keep just their logic address and are cleared at 548.
                if (isSuccess && deviceMap.size() > 0) {
                    LogUtils.logInfo("##### deviceInfoMapTmp.size= " + deviceMap.size());
                    ArrayList<DeviceInfo> refreshList = new ArrayList<DeviceInfo>();
                    for (int i = 0; i < deviceMap.size(); i++) {
                        DeviceInfo info = deviceMap.get(i);
                        String logicAddr = info.getLogicAddress();
                        // Logic address 0 gets no register reads. It is given status 45056, the
                        // same value used when the common info read fails at 383.
                        if (!logicAddr.equals("0")) {
                            // The head is saved and restored around each device's 30110 read, so
                            // the next device's read starts from the same head.
                            byte temp = FrameHead.getHead();
                            try {
                                FrameHead.setHead((byte) Integer.parseInt(logicAddr));
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("" + e.toString());
                            }
                            RegisterReader2 registerService = new RegisterReader2();
                            RegisterData softOnlyResult = registerService
                                    .readRegisterByAddress(activity, 30110, 1, 1, 1);
                            FrameHead.setHead(temp);
                            if (softOnlyResult != null && softOnlyResult.isSuccess()) {
                                info.setSoftOnlyId(Integer.parseInt(softOnlyResult.getData()));
                                LogUtils.logInfo("getDeviceMountNew getSoftOnlyId type:" + Integer
                                        .parseInt(softOnlyResult.getData()));
                            }
                            info.setPortNum(deviceInfoMapTmp.get("portNum" + logicAddr));
                            info.setPhysicalAddress(deviceInfoMapTmp.get("physicalAddress"
                                    + logicAddr));
                            String nickName = deviceInfoMapTmp.get("deviceNickName" + logicAddr);
                            String deviceNickName = InverterConfig.trimOrEmpty(nickName);
                            info.setNickName(deviceNickName);
                            info.setDeviceStatus(deviceInfoMapTmp.get("deviceStatus" + logicAddr));
                            info.setStatusCode(deviceInfoMapTmp.get("deviceStatus" + logicAddr));
                            info.setDeviceTypeNo(deviceInfoMapTmp.get("deviceTypeNo" + logicAddr));

                            // 填充设备的默认名称
                            if (TextUtils.isEmpty(deviceNickName)) {
                                String deviceName = getDeviceTypeName(deviceInfoMapTmp.get("deviceTypeNo"
                                        + logicAddr));
                                if (!TextUtils.isEmpty(deviceName)) {
                                    info.setModel(deviceName);
                                }
                                // Only special models get a caption read at 32001 through
                                // fillDeviceCaptions. Other models keep the empty nickname set
                                // above.
                                if (DeviceCapabilityService.isSpecialModel(info.getModel())) {
                                    refreshList.add(info);
                                } else {
                                    String nickName1 = new StringBuffer().append("(COM").append(info.getPortNum())
                                            .append('-').append(info.getNodeId()).append(')').toString();
                                }
                            }
                        } else {
                            info.setDeviceStatus("45056");
                            LogUtils.logInfo("getCommonInfo fail! logicAddr = " + logicAddr);
                        }
                        deviceMap.put(i, info);
                    }
                    if (refreshList.size() > 0) {
                        ArrayList<DeviceInfo> handledList = fillDeviceCaptions(refreshList);
                        // Values are replaced only under keys that already exist. A HashMap put on
                        // an existing key is not a structural change, so iterating entrySet here
                        // does not throw ConcurrentModificationException.
                        for (Map.Entry<Integer, DeviceInfo> entry : deviceMap.entrySet()) {
                            DeviceInfo model = entry.getValue();
                            for (int n = 0; n < handledList.size(); n++) {
                                DeviceInfo model1 = handledList.get(n);
                                if (model.getLogicAddress().equals(model1.getLogicAddress())) {
                                    deviceMap.put(entry.getKey(), model1);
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

        // The frame head is left at 0, the address this class treats as the local logger,
        // whichever path was taken.
        FrameHead.setHead((byte) 0);
        // If any batch failed, every device collected so far is dropped and the caller gets an
        // empty map.
        if (!isSuccess) {
            deviceMap.clear();
        }
        return deviceMap;
    }

    private ArrayList<DeviceInfo> fillDeviceCaptions(ArrayList<DeviceInfo> deviceList) {
        if ((deviceList != null) && (deviceList.size() > 0)) {
            List<RegisterReadData> addList = new ArrayList<RegisterReadData>();
            for (int i = 0; i < deviceList.size(); i++) {
                int logicAddr = Integer.parseInt(deviceList.get(i).getLogicAddress());
                LogUtils.logInfo("logicAddr:" + logicAddr);
                addList.add(new RegisterReadData(32001, "device_caption" + logicAddr, 1, 1, 1, "",
                        logicAddr));
            }
            // Ceiling division into batches of 20. For example, 45 devices give 3 batches, and the
            // last batch's subSize at 573 is 45 - 2 * 20 = 5.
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
                // Runs after every batch against the accumulated resultMap. A device whose caption
                // is not in the results so far keeps its current nickname.
                for (int m = 0; m < deviceList.size(); m++) {
                    DeviceInfo model = deviceList.get(m);
                    if (!resultMap.containsKey("device_caption" + model.getLogicAddress())) {
                        continue;
                    }
                    String caption = resultMap.get("device_caption" + model.getLogicAddress());
                    // 不同设备显示对应设备名称
                    caption = MyApplication.getDeviceModelName(caption, model);
                    // When the model name comes back empty, the nickname falls back to the device
                    // info suffix.
                    if ("".equals(caption)) {
                        caption = MyApplication.getDeviceInfoSuffix(model);
                    }
                    deviceList.get(m).setNickName(caption);
                }
            }
        }
        return deviceList;
    }

    private void initLists() {
        firstDeviceGroup = new ArrayList<DeviceInfo>();
        secondDeviceGroup = new ArrayList<DeviceInfo>();
        thirdDeviceGroup = new ArrayList<DeviceInfo>();
        fourthDeviceGroup = new ArrayList<DeviceInfo>();
        fifthDeviceGroup = new ArrayList<DeviceInfo>();
        sixthDeviceGroup = new ArrayList<DeviceInfo>();
        seventhDeviceGroup = new ArrayList<DeviceInfo>();
        eighthDeviceGroup = new ArrayList<DeviceInfo>();
        ninthDeviceGroup = new ArrayList<DeviceInfo>();
        tenthDeviceGroup = new ArrayList<DeviceInfo>();
        eleventhDeviceGroup = new ArrayList<DeviceInfo>();
        twelfthDeviceGroup = new ArrayList<DeviceInfo>();
        thirteenthDeviceGroup = new ArrayList<DeviceInfo>();
        fourteenthDeviceGroup = new ArrayList<DeviceInfo>();
        fifteenthDeviceGroup = new ArrayList<DeviceInfo>();
        sixteenthDeviceGroup = new ArrayList<DeviceInfo>();
        seventeenthDeviceGroup = new ArrayList<DeviceInfo>();
        eighteenthDeviceGroup = new ArrayList<DeviceInfo>();
        nineteenthDeviceGroup = new ArrayList<DeviceInfo>();
        twentiethDeviceGroup = new ArrayList<DeviceInfo>();
        twentyFirstDeviceGroup = new ArrayList<DeviceInfo>();
        twentySecondDeviceGroup = new ArrayList<DeviceInfo>();
        twentyThirdDeviceGroup = new ArrayList<DeviceInfo>();
        twentyFourthDeviceGroup = new ArrayList<DeviceInfo>();
        twentyFifthDeviceGroup = new ArrayList<DeviceInfo>();
        twentySixthDeviceGroup = new ArrayList<DeviceInfo>();
        twentySeventhDeviceGroup = new ArrayList<DeviceInfo>();
        twentyEighthDeviceGroup = new ArrayList<DeviceInfo>();
        twentyNinthDeviceGroup = new ArrayList<DeviceInfo>();
        thirtiethDeviceGroup = new ArrayList<DeviceInfo>();
        thirtyFirstDeviceGroup = new ArrayList<DeviceInfo>();
        thirtySecondDeviceGroup = new ArrayList<DeviceInfo>();
        thirtyThirdDeviceGroup = new ArrayList<DeviceInfo>();
    }
}
