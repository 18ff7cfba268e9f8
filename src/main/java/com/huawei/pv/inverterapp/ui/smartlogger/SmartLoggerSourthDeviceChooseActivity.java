/*
 * Lets the user pick devices connected behind a logger and returns the picked ones to the caller
 * as a serialized list in the activity result. onCreate builds the views and handlers, then posts
 * loadDevicesTask to a HandlerThread. That task waits for other screens' reads to finish, reads
 * register 65521, and then either reuses the app-wide device map or re-reads the devices over the
 * register protocol. It finishes through refreshDeviceList and groupDevices, which build one list
 * per device type code. The list views are updated through uiHandler messages: 0 rebinds and
 * expands the groups, 1 recounts ticked devices, and 2 shows the no-device dialog. Selection lives
 * in the checkedStates map, keyed by device number and shared by the activity and the inner
 * adapter, while reads are addressed through the global FrameHead value.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * 对接设备选择
 *
 */
public class SmartLoggerSourthDeviceChooseActivity extends BaseActivity
    implements ExpandableListView.OnChildClickListener {
    private ExpandableListView deviceListView; // 分组设备列表

    private DeviceListAdapter deviceAdapter; // 分组设备列表适配器

    /**
     * Holds only the non-empty per-type lists, in the order addNonEmptyGroups adds them. The
     * adapter holds this same list object, and entry i is drawn under groupNames entry i.
     */
    private List<List<DeviceInfo>> deviceGroups; // 分组设备列表数据

    private List<String> groupNames; // 分组名

    /**
     * Keyed by group position. getGroupView writes the current expanded flag each time it draws a
     * group row, and uiHandler message 0 reads it back to expand or collapse each group after a
     * rebind.
     */
    private Map<Integer, Boolean> groupExpandedStates = new HashMap<>(); // 分组展开状态

    private ImageView backButton; // 返回按钮

    private TextView skipButton; // 获取已选中跳转

    private View headerView; // 标题

    private TextView chooseNumView; // 选中的设备数量

    /**
     * Value read from register 65521 with the head set to 0. When the read fails it is set to ""
     * rather than left null, so the equals comparison in loadDevicesTask can run on it.
     */
    private String deviceListNum = null; // 设备列表号

    /**
     * Taken from MyApplication.getInverterModel(). When it is non-empty and equal to
     * deviceListNum, the cached device map may be reused instead of reading every device again.
     */
    private String savedDeviceListNum = null; // 当前设备列表号

    private TextView titleView; // 标题

    /**
     * Posts loadDevicesTask onto handlerThread's looper, so the blocking sleeps and register reads
     * stay off the main thread.
     */
    private Handler backgroundHandler = null; // 工作线程Handler

    /**
     * Started in initFieldsAndHandlers and quit in onDestroy.
     */
    private HandlerThread handlerThread = null; // 子线程运行

    /**
     * Created with the no-argument Handler constructor inside initFieldsAndHandlers, which runs
     * from onCreate, so it is bound to the main looper and may update views.
     */
    private Handler uiHandler = null; // 主线程Handler

    /**
     * Created lazily and reused for the register 65521 reads in loadDevicesTask and
     * queryDeviceListFromInverter.
     */
    private RegisterReader2 queryCommand; // 查询指令

    private TextView emptyView; // 显示空列表信息

    /**
     * Filled by parseDeviceLines, keyed by the loop index, with the fourth '|' field of each reply
     * as the value. loadDevicesFromLines then splits each value into ';'-separated key=value
     * fields.
     */
    private Map<Integer, String> rawDeviceLines = null;

    /**
     * Snapshot from MyApplication.getDeviceMap(). It is copied into deviceMap only when
     * loadDevicesTask takes the cache path.
     */
    private Map<Integer, DeviceInfo> cachedDeviceMap = null; // 暂存设备信息

    /**
     * Integer-keyed map of candidate devices. It is filled by exactly one of three paths: the
     * cache copy, loadDevicesFromLines or loadDevicesFromService. refreshDeviceList then reads it
     * in ascending key order.
     */
    private Map<Integer, DeviceInfo> deviceMap = null; // 设备信息

    /**
     * Devices from deviceMap whose type passes DeviceCapabilityService.isVersionSupported, with
     * their status and ESN read again. groupDevices sorts this list into the per-type groups.
     */
    private List<DeviceInfo> deviceList; // 设备列表

    /**
     * Tick state per device number string. The adapter constructor replaces this field with a
     * fresh map, and that constructor runs in initViews after initFieldsAndHandlers, so the
     * adapter's map is the one in use from then on.
     */
    private Map<String, Boolean> checkedStates = null; // 选择框是否选中

    /**
     * One list per device type code, all recreated on every groupDevices call. devicesTypeOther
     * gathers both 32772 and 32776.
     */
    private List<DeviceInfo> devicesType2000 = null; // 2000

    private List<DeviceInfo> devicesType32771 = null; // 32771

    private List<DeviceInfo> devicesTypeOther = null; // 其他

    private List<DeviceInfo> devicesType32774 = null; // 32774

    private List<DeviceInfo> devicesType32778 = null; // 32778

    private List<DeviceInfo> devicesType32781 = null; // 32781

    private List<DeviceInfo> devicesType32788 = null; // 32788

    private List<DeviceInfo> devicesType32779 = null; // 32779

    private List<DeviceInfo> devicesType33856 = null; // 33856

    // 是否是单选标识
    private boolean singleSelectMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up every view by id in
        // it.
        setContentView(R.layout.activity_single_invdevice_xj);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main);
        themeHelper.adjustView(mainLayout);

        // Must run before startLoadingDevices, because initViews creates backgroundHandler and
        // uiHandler, which the load task needs.
        initViews();

        startLoadingDevices();
    }

    @Override
    protected void onDestroy() {
        // quit() stops the looper so the thread can end and drops any messages still queued. A
        // loadDevicesTask already running keeps going until it returns.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Checks the app-wide current activity rather than this instance, so any instance of this
     * class counts as active. The result gates posting the load task, hiding the progress dialog
     * and showing the no-device dialog.
     */
    private boolean isActivityActive() {
        if (InverterConfig.getCurrentActivity() != null
            && InverterConfig.getCurrentActivity() instanceof SmartLoggerSourthDeviceChooseActivity) {
            return true;
        }
        LogUtils.logInfo("isInSmartLoggerSourthDeviceChooseActivity = false");
        return false;
    }

    private void startLoadingDevices() {
        // Hiding first leaves a single progress dialog on screen when this is called while one is
        // already showing.
        ProgressUtil.hideProgress();
        ProgressUtil.showProgress(getString(R.string.loading_data), false);
        if (isActivityActive()) {
            // Removing before posting keeps at most one queued copy of the load task.
            backgroundHandler.removeCallbacks(loadDevicesTask);
            backgroundHandler.post(loadDevicesTask);
        }
    }

    /**
     * 刷新列表
     */
    protected void refreshDeviceList() {
        // Runs on the background thread because it makes blocking register reads. Every key is
        // visited, in ascending order.
        deviceList.clear();
        for (DeviceInfo deviceInfo : new TreeMap<>(deviceMap).values()) {
            if (deviceInfo != null) {
                // 判断设备类型是否支持巡检
                if (DeviceCapabilityService.isVersionSupported(deviceInfo.getDeviceTypeNo())) {
                    // The loading flag with tag 998 brackets each device's two reads. It is
                    // cleared on the normal path and also before the continue taken when the
                    // device number does not parse.
                    InverterConfig.setLoading(true, 998);
                    // 此条指令须发给Inverter，所以帧头需要为设备下发帧头
                    byte head;
                    try {
                        // The decimal device number is cast to a byte, so values above 127 wrap;
                        // for example "200" becomes -56. A number that does not parse skips the
                        // device, and it is not added to deviceList.
                        head = (byte) Integer.parseInt(deviceInfo.getDeviceNum());
                    } catch (NumberFormatException exp) {
                        LogUtils.logInfo("get deviceNum NumberFormatException");
                        InverterConfig.setLoading(false, 998);
                        continue;
                    }
                    // FrameHead is global state, so every read below goes to the head set here. It
                    // is reset to 0 only after the loop.
                    FrameHead.setHead(head);
                    RegisterReader2 queryCommand = new RegisterReader2();
                    // Status is read from the address DeviceUtil.getRunningStatusAddr gives for
                    // this device. It is stored only on success, so a failed read keeps the status
                    // the device already had.
                    int typeRegAddr = DeviceUtil.getRunningStatusAddr(deviceInfo);
                    RegisterData deviceTypeNoData = queryCommand.readRegisterByAddress(
                        InverterConfig.getCurrentActivity(),
                        typeRegAddr,
                        1,
                        1,
                        1);
                    if (deviceTypeNoData != null && deviceTypeNoData.isSuccess()) {
                        deviceInfo.setStatusCode(deviceTypeNoData.getData());
                    }
                    // ESN is read through the application's shared connection manager rather than
                    // a RegisterReader2 instance. On failure the earlier ESN value stays.
                    int iStatusRegAddr = DeviceUtil.getSun2000EsnAddr(deviceInfo);
                    RegisterData registerData = MyApplication.getInstance()
                        .getConnectionManager()
                        .readRegisterByAddress(this, iStatusRegAddr, 10, 7, 1);
                    if (registerData.isSuccess()) {
                        deviceInfo.setDeviceEsn(registerData.getData());
                    }
                    InverterConfig.setLoading(false, 998);
                    // The device is added even if both reads failed, carrying whatever status and
                    // ESN it had before.
                    deviceList.add(deviceInfo);
                }
            }
        }
        // 将head值置为0
        FrameHead.setHead((byte) 0);
        // Still on the background thread. groupDevices reaches the views only through uiHandler
        // messages.
        groupDevices();
    }

    /**
     * 根据设备类型，对设备数据重新排列
     */
    private void groupDevices() {
        // 根据设备类型创建一个新的数据列表
        devicesType2000 = new ArrayList<DeviceInfo>(); // 2000
        // New lists on each call, so devices from an earlier grouping do not remain in them.
        devicesType32771 = new ArrayList<DeviceInfo>(); // 32771
        devicesTypeOther = new ArrayList<DeviceInfo>(); // Other
        devicesType32774 = new ArrayList<DeviceInfo>(); // 32774
        devicesType32778 = new ArrayList<DeviceInfo>(); // 32778
        devicesType32781 = new ArrayList<DeviceInfo>(); // 32781
        devicesType32788 = new ArrayList<DeviceInfo>(); // 32788
        devicesType32779 = new ArrayList<DeviceInfo>(); // 32779
        devicesType33856 = new ArrayList<DeviceInfo>(); // 33856

        // The adapter pairs groupNames[i] with deviceGroups[i]. Here the SmartLogger2000 name is
        // kept first, as addNonEmptyGroups adds its list first; the other names are all "SUN2000".
        groupNames = new ArrayList<String>();
        // The type code is trimmed and compared case-insensitively. Codes matching none of the
        // branches are dropped from the groups entirely.
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceInfo device = deviceList.get(i);
            // 标识设备id名称
            String typeCode = device.getDeviceTypeNo().trim();
            // This branch writes no checkedStates entry. getChildView adds one, false or on-grid,
            // when the row is first drawn.
            if (typeCode.equalsIgnoreCase("33280")) {
                devicesType2000.add(device);
                if (!groupNames.contains("SmartLogger2000")) {
                    groupNames.add(0, "SmartLogger2000");
                }
                continue;
            } else if (typeCode.equalsIgnoreCase("32771")) {
                // Initial tick comes from isCheckable. addDefaultGroupName receives the list size
                // before the add, so a name is added only for the first device of this type. For
                // example, two 32771 devices and one 32774 device give the names "SUN2000" and
                // "SUN2000" for two groups.
                checkedStates.put(device.getDeviceNum(), isCheckable(device));
                addDefaultGroupName(devicesType32771.size());
                devicesType32771.add(device);
            } else if (typeCode.equalsIgnoreCase("32772") || typeCode.equalsIgnoreCase("32776")) {
                checkedStates.put(device.getDeviceNum(), isCheckable(device));
                addDefaultGroupName(devicesTypeOther.size());
                devicesTypeOther.add(device);
            } else if (typeCode.equalsIgnoreCase("32774")) {
                checkedStates.put(device.getDeviceNum(), isCheckable(device));
                addDefaultGroupName(devicesType32774.size());
                devicesType32774.add(device);
            } else if (typeCode.equalsIgnoreCase("32778")) {
                checkedStates.put(device.getDeviceNum(), isCheckable(device));
                addDefaultGroupName(devicesType32778.size());
                devicesType32778.add(device);
            } else if (typeCode.equalsIgnoreCase("32781")) {
                checkedStates.put(device.getDeviceNum(), isCheckable(device));
                addDefaultGroupName(devicesType32781.size());
                devicesType32781.add(device);
            } else if (typeCode.equalsIgnoreCase("32788")) {
                checkedStates.put(device.getDeviceNum(), isCheckable(device));
                addDefaultGroupName(devicesType32788.size());
                devicesType32788.add(device);
            } else if (typeCode.equalsIgnoreCase("32779")) {
                checkedStates.put(device.getDeviceNum(), isCheckable(device));
                addDefaultGroupName(devicesType32779.size());
                devicesType32779.add(device);
            } else if (typeCode.equalsIgnoreCase("33856")) {
                checkedStates.put(device.getDeviceNum(), isCheckable(device));
                addDefaultGroupName(devicesType33856.size());
                devicesType33856.add(device);
            }
        }
        // The list additions and name additions both happen once per non-empty type, so groupNames
        // and deviceGroups end up the same length, which getGroupCount and getGroupView rely on.
        addNonEmptyGroups();
        // Message 1 only recounts the ticks. The list is rebound by the message 0 that
        // loadDevicesTask sends after this returns.
        uiHandler.sendEmptyMessage(1);
    }

    /**
     * deviceSize is the type list's size before the current device is added, so 0 marks the first
     * device of that type.
     */
    private void addDefaultGroupName(int deviceSize) {
        if (deviceSize <= 0) {
            groupNames.add("SUN2000");
        }
    }

    /**
     * Gives the starting tick. In single-select mode nothing starts ticked; otherwise devices in
     * status 512, 513 or 514 start ticked.
     */
    private boolean isCheckable(DeviceInfo device) {
        return !singleSelectMode && isOnGridStatus(device);
    }

    /**
     * The order of these checks fixes the order of the groups on screen.
     */
    private void addNonEmptyGroups() {
        // 添加非空组到deviceGroups
        if (!devicesType2000.isEmpty()) {
            deviceGroups.add(devicesType2000);
        }
        if (!devicesType32771.isEmpty()) {
            deviceGroups.add(devicesType32771);
        }
        if (!devicesTypeOther.isEmpty()) {
            deviceGroups.add(devicesTypeOther);
        }
        if (!devicesType32774.isEmpty()) {
            deviceGroups.add(devicesType32774);
        }
        if (!devicesType32778.isEmpty()) {
            deviceGroups.add(devicesType32778);
        }
        if (!devicesType32781.isEmpty()) {
            deviceGroups.add(devicesType32781);
        }
        if (!devicesType32788.isEmpty()) {
            deviceGroups.add(devicesType32788);
        }
        if (!devicesType32779.isEmpty()) {
            deviceGroups.add(devicesType32779);
        }
        if (!devicesType33856.isEmpty()) {
            deviceGroups.add(devicesType33856);
        }
    }

    /**
     * Compares strings, so a status such as "0512" or one with spaces does not count. Null or
     * empty status gives false.
     */
    private boolean isOnGridStatus(DeviceInfo deviceInfo) {
        return !TextUtils.isEmpty(deviceInfo.getStatusCode())
            && (deviceInfo.getStatusCode().equals("512") || deviceInfo.getStatusCode().equals("513")
                || deviceInfo.getStatusCode().equals("514"));
    }

    /**
     * Used while MyApplication.isUpdating() is true. A null result from loadMountedDevices leaves
     * deviceMap as it was.
     */
    private void loadDevicesFromService(AttrRangeService attrRangeService) {
        Map<Integer, DeviceInfo> newDeviceMap = attrRangeService.loadMountedDevices(true);
        if (newDeviceMap != null) {
            LogUtils.logInfo("different deiveListNo new smartlogger Version. newDeviceMap= " + newDeviceMap.size());
            if (deviceMap != null) {
                deviceMap.clear();
            } else {
                deviceMap = new HashMap<>();
            }
            deviceMap.putAll(newDeviceMap);
        }
    }

    /**
     * Walks the raw lines in ascending key order. A line needs at least six ';'-separated fields
     * or it is skipped, which can leave gaps in deviceMap's keys.
     */
    private void loadDevicesFromLines() {
        deviceMap.clear();
        for (Entry<Integer, String> rawLine : new TreeMap<>(rawDeviceLines).entrySet()) {
            DeviceInfo deviceInfo;
            int i = rawLine.getKey();
            String line = rawLine.getValue();
            // Fields are taken by position, and the text before each '=' is ignored. Each value is
            // trimmed and all spaces are removed, so " Inv 1 " becomes "Inv1".
            String[] lineArr = line.split(";");
            if (lineArr.length > 5) {
                deviceInfo = new DeviceInfo();
                // deviceTypeNo字段,
                String[] temp = lineArr[0].split("=");
                if (temp.length >= 2) {
                    deviceInfo.setDeviceTypeNo(temp[1].trim().replace(" ", ""));
                }
                // deviceListNo字段
                temp = lineArr[1].split("=");
                if (temp.length >= 2) {
                    deviceInfo.setDeviceNum(temp[1].trim().replace(" ", ""));
                }
                // portNum字段
                temp = lineArr[2].split("=");
                if (temp.length >= 2) {
                    deviceInfo.setPort(temp[1].trim().replace(" ", ""));
                }
                // physicalAddress字段
                temp = lineArr[3].split("=");
                if (temp.length >= 2) {
                    deviceInfo.setPhysicalAddress(temp[1].trim().replace(" ", ""));
                }
                // deviceNickName字段
                temp = lineArr[4].split("=");
                if (temp.length >= 2) {
                    // 设置设备NickName
                    deviceInfo.setDeviceNickName(temp[1].trim().replace(" ", ""));
                    // Both the nickname and the display name get the line value.
                    // queryDeviceDetails may replace the nickname later but does not touch the
                    // name shown in the row.
                    deviceInfo.setDeviceName(temp[1].trim().replace(" ", ""));
                }
                // deviceConnectStatus字段
                temp = lineArr[5].split("=");
                if (temp.length >= 2) {
                    deviceInfo.setStatusCode(temp[1].trim().replace(" ", ""));
                }
                // Values read from the registers overwrite the line-parsed ones when the read
                // succeeds. If it fails, the line values stay.
                deviceInfo = queryDeviceDetails(deviceInfo);
                deviceMap.put(i, deviceInfo);
            }
        }
    }

    /**
     * Reads six named fields from a 15-register block at 65520 with the head set to this device's
     * number. On success they overwrite port, address, nickname, status and type code. It then
     * reads the soft type id from 30110. A device number of null or "0" skips all reads and
     * returns the object unchanged.
     */
    private DeviceInfo queryDeviceDetails(DeviceInfo deviceInfo) {
        Map<String, String> registerDatas = new HashMap<>();
        String deviceListNo = deviceInfo.getDeviceNum();
        try {
            // On a parse failure the head keeps whatever value it had before; the failure is only
            // logged.
            FrameHead.setHead((byte) Integer.parseInt(deviceListNo));
        } catch (NumberFormatException exp) {
            LogUtils.logInfo("get deviceNum NumberFormatException");
        }
        if (deviceListNo != null && !deviceListNo.equals("0")) {
            List<RegisterReadData> registers = new ArrayList<>();
            registers.add(new RegisterReadData("deviceTypeNo", 1, 1, 1, ""));
            registers.add(new RegisterReadData("deviceListNo", 1, 1, 1, ""));
            registers.add(new RegisterReadData("portNum", 1, 1, 1, ""));
            registers.add(new RegisterReadData("physicalAddress", 1, 1, 1, ""));
            registers.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
            registers.add(new RegisterReadData("deviceConnectStatus", 1, 1, 1, ""));
            RegisterReader registerReader = new RegisterReader();
            RegisterData registerData = registerReader.readRegisters(this, 65520, 15, registers);
            if (registerData.isSuccess()) {
                registerDatas.putAll(registerData.getCompoundReadsData());
                // 端口名
                deviceInfo.setPort(registerDatas.get("portNum"));
                deviceInfo.setPhysicalAddress(registerDatas.get("physicalAddress"));
                // Only the nickname is trimmed. An empty nickname is replaced by the model plus
                // port and address built below.
                String nickName = (registerDatas.get("deviceNickName")).trim();
                if (TextUtils.isEmpty(nickName)) {
                    StringBuffer sb = new StringBuffer();
                    // The fallback name uses the port name and the physical address. Model "M",
                    // port "1" and address "3" give "M(COM1-3)".
                    sb.append(deviceInfo.getDeviceModel()).append("(COM").append(deviceInfo.getPort()).append('-')
                        .append(deviceInfo.getPhysicalAddress()).append(')');
                    nickName = sb.toString();
                }
                deviceInfo.setDeviceNickName(nickName);
                deviceInfo.setStatusCode(registerDatas.get("deviceConnectStatus"));
                // 设置设备连接状态
                deviceInfo.setStatusCode(registerDatas.get("deviceConnectStatus"));
                deviceInfo.setDeviceTypeNo(registerDatas.get("deviceTypeNo"));
            } else {
                // On a failed read the head is set again to the device number and logged, so the
                // soft type id read below still goes to this device.
                try {
                    FrameHead.setHead((byte) Integer.parseInt(deviceListNo));
                } catch (NumberFormatException exp) {
                    LogUtils.logInfo("get deviceNum NumberFormatException");
                }
                LogUtils.logInfo(
                    "SLDeviceManage###deviceNum:" + deviceListNo + ",head" + (int) FrameHead.getHead());
            }
            RegisterReader2 queryCommand = new RegisterReader2();
            // 查询SoftOnlyId
            RegisterData registData = queryCommand.readRegisterByAddress(this, 30110, 1, 1, 1);
            if (registData != null && registData.isSuccess()) {
                // The soft type id is parsed as a decimal integer from the reply data.
                deviceInfo.setSoftTypeId(Integer.parseInt(registData.getData()));
                LogUtils.logInfo("getSoftOnlyId type:" + Integer.parseInt(registData.getData()));
            }
        }
        return deviceInfo;
    }

    /**
     * The first reply must have four '|' fields. The third field gives how many follow-up reads to
     * try. A first field of -1 means one more read is needed, using the second field as the
     * parameter. Each reply replaces templist, so its own first and second fields drive the next
     * pass. For example, "-1|p|3|x" allows up to three reads.
     */
    private void parseDeviceLines(AttrRangeService attrRangeService) {
        RegisterData registerData = attrRangeService.readDeviceInfo();
        if (registerData != null && registerData.isSuccess()) {
            String[] templist = registerData.getData().split("\\|");
            if (templist.length == 4) {
                // The count is read once from the first reply and is not updated by later replies.
                int deviceNum = Integer.parseInt(templist[2]);
                for (int i = 0; i < deviceNum; i++) {
                    if (Integer.parseInt(templist[0]) == -1) {
                        RegisterData replyData = attrRangeService.readSingleParam(templist[1]);
                        // 回包数据为空，未取到在线设备信息
                        String replyText = replyData.getData();
                        // An empty reply ends the loop, and entries already stored stay in
                        // rawDeviceLines.
                        if (TextUtils.isEmpty(replyText)) {
                            break;
                        }
                        templist = replyText.split("\\|");
                        if (templist.length == 4) {
                            // Replies without four fields still replace templist but add no entry,
                            // so indices in rawDeviceLines can have gaps.
                            rawDeviceLines.put(i, templist[3]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-reads the device list from the hardware. It waits for other screens again, sets the head
     * to 0, reads register 65521, fills deviceMap by one of two paths depending on
     * MyApplication.isUpdating(), and finishes through refreshDeviceList.
     */
    private void queryDeviceListFromInverter() {
        // 在发送命令前,先判断InverteateMainActivity,SmartLoggeFragmentAlarm,SmartLoggerFragmentForms是否在执行操作
        waitForBackgroundTasks();

        // 将head值置为0
        FrameHead.setHead((byte) 0);
        LogUtils.logInfo("####1111 DeviceManage setHead = 0");
        InverterConfig.setLoading(true, 87);
        AttrRangeService attrRangeService = new AttrRangeService(this, this);
        if (queryCommand == null) {
            queryCommand = new RegisterReader2();
        }
        savedDeviceListNum = MyApplication.getInverterModel();
        // Reads with the head set to 0 just above, so this read is not sent to a single device.
        RegisterData deviceListNumData = queryCommand.readRegisterByAddress(this, 65521, 1, 1, 1);
        if (deviceListNumData.isSuccess()) {
            deviceListNum = deviceListNumData.getData();
        } else {
            deviceListNum = "";
            LogUtils.logInfo("1 get deviceListNum error:" + deviceListNumData.getErrMsg());
        }
        // 如果不在更新
        if (!MyApplication.isUpdating()) {
            // parseDeviceLines must run first, because loadDevicesFromLines only reads what it put
            // in rawDeviceLines.
            parseDeviceLines(attrRangeService);
            loadDevicesFromLines();
        } else {
            loadDevicesFromService(attrRangeService);
        }

        // 刷新列表
        refreshDeviceList();

        if (isActivityActive()) {
            ProgressUtil.hideProgress();
        }
    }

    /**
     * 在发送命令前,先判断InverteateMainActivity,SmartLoggeFragmentAlarm,SmartLoggerFragmentForms等是否在执行操作，最多等待10s
     */
    private void waitForBackgroundTasks() {
        LogUtils.logInfo("start to GetDataTask auto run");
        waitForReadEnd();
        int waitCount = 0;
        // An interrupted sleep is only logged, and the loop keeps polling until the flag clears or
        // the count reaches 200.
        while (InverterateMainActivity.onShow2() && waitCount < 200) {
            InverterConfig.setLoading(false, 78);
            waitCount++;
            try {
                Thread.sleep(50L); // 延时50ms
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait InverterateMainActivity run end" + e.getMessage());
            }
            // 超时，认为已经结束
            if (waitCount >= 200) {
                LogUtils.logInfo("wait InverterateMainActivity run end over 10s");
                InverterateMainActivity.setRefreshing(false);
                MyApplication.setCanSend(true);
            }
        }
        waitCount = 0;
        while (SmartLoggerFragmentAlarm.isAlarmRunning() && waitCount < 200) {
            InverterConfig.setLoading(false, 79);
            waitCount++;
            try {
                Thread.sleep(50L); // 延时50ms
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end" + e.getMessage());
            }
            // 超时，认为已经结束
            if (waitCount >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s");
                SmartLoggerFragmentAlarm.setAlarmRunning(false);
                MyApplication.setCanSend(true);
            }
        }
        waitCount = 0;
        while (SmartLoggerFragmentForms.isLoading() && waitCount < 200) {
            InverterConfig.setLoading(false, 80);
            waitCount++;
            try {
                Thread.sleep(50L); // 延时50ms
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentForms run end" + e.getMessage());
            }
            // 超时，认为已经结束
            if (waitCount >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentForms run end over 10s");
                SmartLoggerFragmentForms.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }
        waitCount = 0;
        while (SmartLoggerFragmentMain.getRefreshing() && waitCount < 200) {
            InverterConfig.setLoading(false, 81);
            waitCount++;
            try {
                Thread.sleep(50L); // 延时50ms
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end" + e.getMessage());
            }
            // 超时，认为已经结束
            if (waitCount >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                SmartLoggerFragmentMain.setRefreshing(false);
                MyApplication.setCanSend(true);
            }
        }

        waitCount = 0;
        while (MountSmartLoggerMainActivity.getShowFlag() && waitCount < 200) {
            InverterConfig.setLoading(false, 82);
            waitCount++;
            try {
                Thread.sleep(50L); // 延时50ms
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait MountSmartLoggerMainActivity run end" + e.getMessage());
            }
            // 超时，认为已经结束
            if (waitCount >= 200) {
                LogUtils.logInfo("wait MountSmartLoggerMainActivity run end over 10s");
                MountSmartLoggerMainActivity.setShowFlag(false);
                MyApplication.setCanSend(true);
            }
        }

        waitCount = 0;
        // On timeout these last two waits clear only their own flag. canSend is still set to true
        // at the end of the method.
        while (EnergyChartActivity.isLoadingData() && waitCount < 200) {
            InverterConfig.setLoading(false, 83);
            waitCount++;
            try {
                Thread.sleep(50L); // 延时50ms
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait EnergyChartActivity run end" + e.getMessage());
            }
            // 超时，认为已经结束
            if (waitCount >= 200) {
                LogUtils.logInfo("wait EnergyChartActivity run end over 10s");
                EnergyChartActivity.setLoadingData(false);
            }
        }
        waitCount = 0;
        while (LogManagementActivity.isLogTaskRunning() && waitCount < 200) {
            InverterConfig.setLoading(false, 84);
            waitCount++;
            try {
                Thread.sleep(50L); // 延时50ms
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait LogManagementActivity run end" + e.getMessage());
            }
            // 超时，认为已经结束
            if (waitCount >= 200) {
                LogUtils.logInfo("wait LogManagementActivity run end over 10s");
                LogManagementActivity.setLoadingFlag(false);
            }
        }
        // After all waits the loading flag is set with tag 85, and canSend is set to true whatever
        // the waits found.
        InverterConfig.setLoading(true, 85);
        MyApplication.setCanSend(true);// 运行结束时把canSend置为true
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        // Must come first, because the adapter built below takes deviceGroups and groupNames,
        // which this creates.
        initFieldsAndHandlers();
        // Missing extra means single-select mode. The same flag becomes the adapter's selectable
        // value.
        singleSelectMode = this.getIntent().getBooleanExtra("isSingle", true);
        // 设备列表
        deviceListView = (ExpandableListView) findViewById(R.id.device_list);
        deviceListView.setGroupIndicator(null);
        // 添加子项点击监听器
        deviceListView.setOnChildClickListener(this);
        // The adapter receives the same list objects, so message 0 can rebind after groupDevices
        // fills them.
        deviceAdapter = new DeviceListAdapter(deviceGroups, groupNames, this, singleSelectMode);
        deviceListView.setAdapter(deviceAdapter);
        emptyView = (TextView) findViewById(R.id.empty_view);
        headerView = findViewById(R.id.header);
        backButton = (ImageView) headerView.findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);
        titleView = (TextView) headerView.findViewById(R.id.title_view);
        titleView.setText(getString(R.string.device_select));
        // 跳过处理显示
        skipButton = (TextView) headerView.findViewById(R.id.txt_skip_layout);
        skipButton.setText(getString(R.string.esn_save_bt));
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(this);
        skipButton.setClickable(true);
        // Grey until something is ticked; uiHandler message 1 switches the color to white when at
        // least one device is ticked.
        skipButton.setTextColor(Color.parseColor("#c1c1c1"));
        // 设备选择个数
        chooseNumView = (TextView) findViewById(R.id.choose_device_num);
        chooseNumView.setText("0");
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        // The skip button returns the result only when checkedStates has at least one true entry;
        // otherwise a click does nothing here. Every click is also passed on to the base class.
        switch (v.getId()) {
            case R.id.back_bt:
                // 回退键
                finish();
                break;
            case R.id.txt_skip_layout:
                boolean hasNewDevice = false;

                Iterator<Entry<String, Boolean>> iter = checkedStates.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Boolean> entry = iter.next();
                    boolean val = entry.getValue();
                    // 有选中的设备
                    if (val) {
                        hasNewDevice = true;
                        break;
                    }
                }
                if (hasNewDevice) {
                    returnSelectedDevices();
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * Collects every ticked number that findDeviceBySerial can match in the current groups and
     * drops numbers it cannot match. Order follows the HashMap's iteration, not the order on
     * screen. The list goes into a Bundle under "deviceList", the Bundle into the intent under
     * "data", with result code 0.
     */
    public void returnSelectedDevices() {
        Map<String, Boolean> selectedDeviceIds = deviceAdapter.getCheckedStates();
        ArrayList<DeviceInfo> checkedDevices = new ArrayList<>();
        if (selectedDeviceIds != null && !selectedDeviceIds.isEmpty()) {
            for (Entry<String, Boolean> entry : selectedDeviceIds.entrySet()) {
                String serial = entry.getKey();
                boolean isChecked = entry.getValue();
                if (isChecked) {
                    DeviceInfo deviceInfo = findDeviceBySerial(serial);
                    if (deviceInfo != null) {
                        checkedDevices.add(deviceInfo);
                    }
                }
            }
        }
        Intent intent = new Intent(this, SmartLoggerPatrolActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceList", checkedDevices);
        intent.putExtra("data", bundle);
        setResult(0, intent);
        // super.finish() bypasses any finish() override in this class hierarchy below
        // BaseActivity's.
        super.finish();
    }

    /**
     * 查找设备
     */
    private DeviceInfo findDeviceBySerial(String serial) {
        // 遍历分组设备数据列表
        for (int groupIndex = 0; groupIndex < deviceGroups.size(); groupIndex++) {
            List<DeviceInfo> group = deviceGroups.get(groupIndex);
            // 遍历组内设备数据列表
            for (int childIndex = 0; childIndex < group.size(); childIndex++) {
                // 获取DeviceInfo对象
                DeviceInfo deviceInfo = group.get(childIndex);
                // 根据编号判断是否为需要查找的设备
                String serialNo = deviceInfo.getDeviceNum().trim();
                if (serial.equals(serialNo)) {
                    return deviceInfo;
                }
            }
        }
        return null;
    }

    /**
     * 初始化字段和handle
     */
    private void initFieldsAndHandlers() {
        checkedStates = new HashMap<>();
        deviceGroups = new ArrayList<>(); // 分组设备列表
        groupNames = new ArrayList<>(); // 分组名称
        deviceMap = new HashMap<>(); // 设备列表Map
        deviceList = new ArrayList<>(); // 设备列表
        rawDeviceLines = new HashMap<>();
        // 创建一个关联子线程的Handler，用于执行加载任务
        handlerThread = new HandlerThread("post_handler");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());

        // Message 0 rebinds and restores expansion, 1 recounts ticks and recolors the save button,
        // and 2 shows the no-device dialog.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int selectNum = 0;
                switch (msg.what) {
                    case 0:
                        // Passes the same list objects the adapter already holds, then redraws
                        // every row.
                        deviceAdapter.setGroups(deviceGroups);
                        deviceAdapter.setGroupNames(groupNames);
                        deviceAdapter.notifyDataSetChanged();
                        if (deviceGroups.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            deviceListView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            deviceListView.setVisibility(View.VISIBLE);
                            // 展开组
                            for (int i = 0; i < deviceAdapter.getGroupCount(); i++) {
                                // 判断是否存在列表展开状态
                                if (groupExpandedStates != null) {
                                    // 不存在展开成功的记录
                                    if (groupExpandedStates.size() <= i) {
                                        // 设置标签为true,在点击展开组时,子项保持打开状态
                                        groupExpandedStates.put(i, true);
                                        deviceListView.expandGroup(i);
                                    } else {
                                        // 获取缓存的状态
                                        boolean isExpand = groupExpandedStates.get(i);
                                        if (isExpand) {
                                            deviceListView.expandGroup(i);
                                        } else {
                                            deviceListView.collapseGroup(i);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        // 状态更新
                        Iterator<Entry<String, Boolean>> iter = checkedStates.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, Boolean> entry = iter.next();
                            boolean val = entry.getValue();
                            // 有选中的设备
                            if (val) {
                                selectNum++;
                            }
                        }
                        chooseNumView.setText(String.valueOf(selectNum));
                        if (selectNum > 0) {
                            skipButton.setTextColor(getResources().getColor(R.color.color_white));
                        } else {
                            skipButton.setTextColor(Color.parseColor("#c1c1c1"));
                        }
                        break;
                    case 2:
                        // 列表无内容
                        if (isActivityActive()) {
                            new TipDialog(SmartLoggerSourthDeviceChooseActivity.this,
                                getString(R.string.no_device),
                                true,
                                false).show();
                        }
                        break;
                    default:
                        LogUtils.logInfo("Enter switch case default branch");
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Reads and writes the outer checkedStates field directly, so ticks set here and ticks set by
     * the activity live in one map.
     */
    private class DeviceListAdapter extends BaseExpandableListAdapter {
        private List<List<DeviceInfo>> groups;

        private List<String> groupNames;

        private boolean selectable = true;

        private Context context;

        public DeviceListAdapter(List<List<DeviceInfo>> groups, List<String> groupNames, Context context,
            boolean canSelect) {
            this.groups = groups;
            this.groupNames = groupNames;
            this.context = context;
            // Replaces the activity's map with a fresh one at construction time.
            checkedStates = new HashMap<>();
            this.selectable = canSelect;
        }

        public void setGroups(List<List<DeviceInfo>> groups) {
            this.groups = groups;
        }

        public void setGroupNames(List<String> groupNames) {
            this.groupNames = groupNames;
        }

        /**
         * Returns the shared map itself rather than a copy.
         */
        public Map<String, Boolean> getCheckedStates() {
            return checkedStates;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses a ChildViewHolder stored as the view's tag. The tick shown comes from
         * checkedStates and is written back into it, so every drawn row gains an entry. The icon
         * follows the status code.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
            View listItemView = null;
            // 获取当前position对应的数据项
            DeviceInfo deviceInfo = groups.get(groupPosition).get(childPosition);
            ChildViewHolder holder = null;
            if (convertView == null) {
                // 加载布局文件
                listItemView = LayoutInflater.from(context)
                    .inflate(R.layout.activity_single_invdevice_xj_adapt_child_item, null);
                holder = new ChildViewHolder();
                holder.checkBox = (ImageView) listItemView.findViewById(R.id.check_box);
                holder.deviceLogo = (ImageView) listItemView.findViewById(R.id.device_logo);
                holder.deviceName = (TextView) listItemView.findViewById(R.id.device_name);
                holder.deviceStatus = (TextView) listItemView.findViewById(R.id.device_status);
                // onDeviceItemClick reads these indices from the clicked view's tag, so they must
                // describe the row currently shown.
                holder.groupIndex = groupPosition;
                holder.childIndex = childPosition;
                listItemView.setTag(holder); // 将自定义的holder设置为listItemView的tag数据
                // Runs only when a new row is inflated; it makes the icon look ticked and turns
                // off its clicks in non-selectable mode.
                if (!selectable) {
                    holder.checkBox.setBackgroundResource(R.drawable.icon_select);
                    holder.checkBox.setClickable(false);
                }
            } else {
                listItemView = convertView;
                holder = (ChildViewHolder) listItemView.getTag(); // 从view中取保存的holder
            }
            if (holder == null || deviceInfo == null) {
                return listItemView;
            }
            // Reused views may have shown another device, so the indices are set again on every
            // call.
            holder.groupIndex = groupPosition;
            holder.childIndex = childPosition;
            // 选择框是否选中判断
            if (checkedStates.get(deviceInfo.getDeviceNum()) != null
                && checkedStates.get(deviceInfo.getDeviceNum())) {
                if (checkedStates.get(deviceInfo.getDeviceNum()) != null
                    && checkedStates.get(deviceInfo.getDeviceNum())) {
                    checkedStates.put(deviceInfo.getDeviceNum(), true);
                    holder.checkBox.setBackgroundResource(R.drawable.icon_select);
                }
            } else {
                // 如果是单选状态
                if (selectable) {
                    checkedStates.put(deviceInfo.getDeviceNum(), false);
                    holder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
                } else {
                    // 巡检状态
                    if (isOnGridStatus(deviceInfo)) {
                        checkedStates.put(deviceInfo.getDeviceNum(), true);
                        holder.checkBox.setBackgroundResource(R.drawable.icon_select);
                    } else {
                        checkedStates.put(deviceInfo.getDeviceNum(), false);
                        holder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
                    }
                }
            }
            // 根据设备状态显示对应的设备简图
            if (!TextUtils.isEmpty(deviceInfo.getStatusCode())) {
                int deviceStatus = Integer.parseInt(deviceInfo.getStatusCode());
                if (deviceStatus == 512
                    || deviceStatus == 513
                    || deviceStatus == 514) {
                    holder.deviceLogo.setImageResource(MyApplication.getInverterStatusImage(deviceInfo.getDeviceTypeNo(),
                        "45057",
                        deviceInfo));
                } else if (deviceStatus == 45056) {
                    holder.deviceLogo.setImageResource(MyApplication.getInverterStatusImage(deviceInfo.getDeviceTypeNo(),
                        "45056",
                        deviceInfo));
                } else {
                    holder.deviceLogo.setImageResource(
                        MyApplication.getInverterStatusImage(deviceInfo.getDeviceTypeNo(),
                            "45058",
                            deviceInfo));
                }
            } else {
                holder.deviceLogo.setImageResource(MyApplication.getInverterStatusImage(deviceInfo.getDeviceTypeNo(),
                    "45058",
                    deviceInfo));
            }
            // Shows the display name, not the nickname, so a nickname built in queryDeviceDetails
            // is not shown here.
            if (deviceInfo.getDeviceName() != null) {
                holder.deviceName.setText(deviceInfo.getDeviceName());
            }
            if (deviceInfo.getStatusCode() != null) {
                holder.deviceStatus.setText(getStatusText(deviceInfo.getStatusCode()));
            }
            return listItemView;
        }

        /**
         * Maps a decimal status code to a display string. Null and codes not listed give "".
         */
        private String getStatusText(String deviceStatus) {
            if (deviceStatus == null) {
                return "";
            }
            switch (Integer.parseInt(deviceStatus)) {
                case 0:
                    return context.getString(R.string.idle_initializing); // 初始化中
                case 1:
                    return context.getString(R.string.idle_iso_detecting); // 绝缘阻抗检测中
                case 2:
                    return context.getString(R.string.idle_irradiation_detecting); // 辐照检测中
                case 3:
                    return context.getString(R.string.idle_grid_detecting); // 电网检测中
                case 256:
                    return context.getString(R.string.starting); // 开机中
                case 512:
                    return context.getString(R.string.nn_grid); // 并网运行
                case 513:
                    return context.getString(R.string.on_grid_limited); // 限功率并网运行
                case 514:
                    return context.getString(R.string.on_grid_self_reduction); // 并网自降额运行
                case 768:
                    return context.getString(R.string.shutdown_abnormal); // 关机异常
                case 769:
                    return context.getString(R.string.shutdown_forced); // 强制关机
                case 770:
                    return context.getString(R.string.off_over);
                case 771:
                    return context.getString(R.string.inverter_shutdown_comm_disconnected);
                case 772:
                    return context.getString(R.string.shutdown_limit);
                case 773:
                    return context.getString(R.string.off_need_to_on);
                case 1025:
                    return context.getString(R.string.grid_dispatch); // 调度运行
                case 1026:
                    return context.getString(R.string.grid_dispatch_cureve);
                case 1027:
                    return context.getString(R.string.dev_status_pfu_adjust);
                case 1029:
                    return context.getString(R.string.dev_status_qp_adjust); // Q(P)调节中
                case 1280:
                    return context.getString(R.string.spot_check);
                case 1281:
                    return context.getString(R.string.spot_checking); // 点检中
                case 1536:
                    return context.getString(R.string.inspecting); // 巡检中
                case 1792:
                    return context.getString(R.string.afci_check); // AFCI自检
                case 2048:
                    return context.getString(R.string.iv_scaning); // IV扫描中
                case 2304:
                    return context.getString(R.string.output_check); // 输出检测中
                case 40960:
                    return context.getString(R.string.idle_no_irradiation); // 无辐照
                case 45056:
                    return context.getString(R.string.communication_off); // 通信中断
                case 45057:
                    return context.getString(R.string.unknow_status); // 未知状态
                case 49152:
                    return context.getString(R.string.inverter_adding);
                default:
                    break;
            }

            return "";
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupPosition > groups.size() ? 0 : groups.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupNames.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return groupNames.size();
        }

        /**
         * Draws a group header. The check-all listener is attached only when the row is inflated
         * and finds its holder through the row's tag. The button's tick is recomputed from
         * checkedStates on every draw.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ParentViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                    .inflate(R.layout.activity_single_invdevice_xj_adapt_parent_item,
                        null);
                holder = new ParentViewHolder();
                holder.checkAllButton = (ImageView) convertView.findViewById(R.id.check_all_btn);
                holder.deviceLogo = (ImageView) convertView.findViewById(R.id.device_logo);
                holder.groupIndex = groupPosition;
                holder.allChecked = false;
                holder.checkAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Climbs three parents from the button to reach the row root that carries
                        // the holder tag. This depends on how deeply check_all_btn is nested in
                        // the parent item layout.
                        View contentView = (View) v.getParent().getParent().getParent();
                        ParentViewHolder itemHolder = (ParentViewHolder) contentView.getTag();
                        // Flips the flag that getGroupView last computed for this row.
                        if (itemHolder.allChecked) {
                            itemHolder.allChecked = false;
                        } else {
                            itemHolder.allChecked = true;
                        }

                        int groupIndex = itemHolder.groupIndex;
                        // 组内设备数据列表
                        List<DeviceInfo> deviceItemList = groups.get(groupIndex);
                        // 配置组内所有设备的选中状态
                        if (null != deviceItemList && !deviceItemList.isEmpty()) {
                            int allCheckedNum = 0;
                            for (int i = 0; i < deviceItemList.size(); i++) {
                                DeviceInfo deviceInfo = deviceItemList.get(i);
                                // When checking all, only devices with status 512, 513 or 514 are
                                // ticked and the rest are set false; when unchecking, all are set
                                // false. For example, a group of three with two such devices gets
                                // two ticks and the toast below.
                                if (isOnGridStatus(deviceInfo) && itemHolder.allChecked) {
                                    allCheckedNum++;
                                    checkedStates.put(deviceInfo.getDeviceNum(), true);
                                } else {
                                    checkedStates.put(deviceInfo.getDeviceNum(), false);
                                }
                            }
                            if (allCheckedNum < deviceItemList.size() && itemHolder.allChecked) {
                                ToastUtil.showToastOnMainThread(SmartLoggerSourthDeviceChooseActivity.this,
                                    SmartLoggerSourthDeviceChooseActivity.this.getString(
                                        R.string.inspect_choose_can_not_select_all_in_group));
                            }
                            // 通知UI刷新
                            uiHandler.sendEmptyMessage(1);
                            uiHandler.sendEmptyMessage(0);
                        }
                    }
                });
                holder.groupNameView = (TextView) convertView.findViewById(R.id.group_name);
                holder.childCountView = (TextView) convertView.findViewById(R.id.child_count);
                holder.pullButton = (ImageView) convertView.findViewById(R.id.pull_btn);
                convertView.setTag(holder);
            } else {
                holder = (ParentViewHolder) convertView.getTag();
                holder.groupIndex = groupPosition;
            }
            // holder.groupIndex was just set to groupPosition in both branches, so this is the
            // current group's size.
            int childCount = getChildrenCount(holder.groupIndex);
            if (0 < childCount) {
                DeviceInfo deviceInfo = (DeviceInfo) getChild(groupPosition, 0);
                int imageId = MyApplication.getDeviceIconImage(deviceInfo);
                holder.deviceLogo.setBackgroundResource(imageId);
            }
            // allChecked becomes true when every device in status 512 to 514 is ticked and there
            // is at least one. The icon instead compares the tick count with the whole group size.
            // With three devices, two of them ticked and in those statuses, allChecked is true
            // while the icon shows unselected.
            if (selectable) {
                holder.checkAllButton.setVisibility(View.VISIBLE);
                int selectedSize = 0;
                int displaySize = 0;
                holder.allChecked = false;
                List<DeviceInfo> deviceItemList = groups.get(holder.groupIndex);
                if (deviceItemList != null && !deviceItemList.isEmpty()) {
                    // 获取到各组全选按钮的总个数
                    for (int i = 0; i < deviceItemList.size(); i++) {
                        DeviceInfo deviceInfo = deviceItemList.get(i);
                        // 如果在线
                        if (isOnGridStatus(deviceInfo)) {
                            // 全选按钮
                            displaySize++;
                            boolean val = Boolean.TRUE.equals(checkedStates.get(deviceInfo.getDeviceNum()));
                            if (val) {
                                selectedSize++;
                            }
                        }
                    }
                    // 全选按钮个数等于选中个数时，显示全选状态
                    if (selectedSize == displaySize && selectedSize > 0) {
                        holder.allChecked = true;
                    }
                }
                if (deviceItemList != null) {
                    if (selectedSize == deviceItemList.size() && selectedSize > 0) {
                        holder.checkAllButton.setBackgroundDrawable(
                            context.getResources().getDrawable(R.drawable.icon_select));
                    } else {
                        holder.checkAllButton.setBackgroundDrawable(
                            context.getResources().getDrawable(R.drawable.icon_unselected));
                    }
                }
            } else {
                holder.checkAllButton.setVisibility(View.GONE);
            }

            // 判断是否展开标志
            if (isExpanded) {
                holder.pullButton.setBackgroundResource(R.drawable.unexpanded2);
            } else {
                holder.pullButton.setBackgroundResource(R.drawable.expand_open2);
            }
            // Records the state for message 0, which uses it to restore expansion after each
            // rebind.
            groupExpandedStates.put(groupPosition, isExpanded); // 修改展开记录
            holder.groupNameView.setText(groupNames.get(groupPosition));
            holder.childCountView.setText("(" + groups.get(groupPosition).size() + ")");
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which shift when groups change, so they are reported as not
            // stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * 父节点列表项ViewHolder
         *
         */
        private class ParentViewHolder {
            ImageView pullButton; // 展开标志

            ImageView checkAllButton;

            ImageView deviceLogo;

            TextView groupNameView; // 组名显示

            TextView childCountView; // 组内子项计数显示

            /**
             * Group position this header shows; the check-all listener uses it to pick the list to
             * tick.
             */
            int groupIndex; // 组节点索引

            /**
             * Toggled by the check-all click and recomputed on every draw when the list is
             * selectable.
             */
            boolean allChecked;
        }

        /**
         * 子节点列表项ViewHolder
         *
         */
        public class ChildViewHolder {
            int groupIndex;

            int childIndex;

            ImageView deviceLogo; // 设备图标

            TextView deviceStatus; // 设备状态

            ImageView checkBox; // 选中状态

            TextView deviceName; // 设备名字
        }
    }

    /**
     * Clicks change ticks only in single-select mode. In the other mode the click is ignored, and
     * devices outside status 512 to 514 are silently skipped. In single-select mode those devices
     * get a toast instead of a toggle.
     */
    private void onDeviceItemClick(View clickView) {
        // 点击的item为当前item的holder
        Object tag = clickView.getTag();
        DeviceListAdapter.ChildViewHolder holder = null;
        // Only rows carrying a ChildViewHolder tag are handled, and other views return without any
        // change.
        if (tag == null || !(tag instanceof DeviceListAdapter.ChildViewHolder)) {
            return;
        }
        holder = (DeviceListAdapter.ChildViewHolder) tag;
        if (holder == null) {
            return;
        }
        // 获取当前点击的条目
        int childIndex = holder.childIndex;
        // 获取组号
        int groupIndex = holder.groupIndex;
        DeviceInfo deviceInfo = (DeviceInfo) deviceAdapter.getChild(groupIndex, childIndex);
        // 判断是否可操作
        if (deviceInfo == null || !isOnGridStatus(deviceInfo)) {
            if (singleSelectMode) {
                // 提示数据不可用
                ToastUtil.showToastOnMainThread(this, getString(R.string.inspect_choose_can_not_select));
            }
            return;
        }
        // 是单选状态
        if (singleSelectMode) {
            // Unboxes the stored tick, relying on getChildView having written an entry for every
            // drawn row.
            if (checkedStates.get(deviceInfo.getDeviceNum())) {
                // 只改变当前设备关联的数据
                holder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
                // 取消选中
                checkedStates.put(deviceInfo.getDeviceNum(), false);
            } else {
                // 只改变当前设备关联的数据
                holder.checkBox.setBackgroundResource(R.drawable.icon_select);
                checkedStates.put(deviceInfo.getDeviceNum(), true);
            }
            // 通知UI刷新
            uiHandler.sendEmptyMessage(1);
            // Message 1 updates the count and button color; message 0 redraws the rows and group
            // headers.
            uiHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View cView, int groupPosition, int childPosition,
        long id) {
        // Rapid repeat clicks are ignored. Returning false lets ExpandableListView run its default
        // child-click handling.
        if (ClickDebouncer.isRapidClick()) {
            return false;
        }
        onDeviceItemClick(cView);
        return false;
    }

    /**
     * Runs on handlerThread. It waits for other screens, reads register 65521 with the head set to
     * 0, and compares the result with the saved model value. The cached device map is reused only
     * when the saved value is non-empty, equal to the read and the cache is non-empty; otherwise
     * everything is read again.
     */
    Runnable loadDevicesTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.reportSuccess("----------------get device list before inverter patrol------------------");
            InverterConfig.setLoading(true, 998);
            waitForBackgroundTasks();
            // 将head值置为0
            FrameHead.setHead((byte) 0);
            if (queryCommand == null) {
                queryCommand = new RegisterReader2();
            }
            RegisterData deviceListData = queryCommand.readRegisterByAddress(SmartLoggerSourthDeviceChooseActivity.this,
                65521,
                1,
                1,
                1);
            // The loading flag is cleared straight after this one read. A failed read leaves an
            // empty value that cannot match a non-empty saved value, so a failure leads to a full
            // re-read.
            InverterConfig.setLoading(false, 998);
            if (deviceListData.isSuccess()) {
                deviceListNum = deviceListData.getData();
            } else {
                deviceListNum = "";
            }
            savedDeviceListNum = MyApplication.getInverterModel();
            cachedDeviceMap = MyApplication.getDeviceMap();
            boolean needRemount = true;
            // For example, saved "A", read "A" and a cache of five devices reuse the cache, while
            // a failed read giving "" with saved "A" forces a re-read.
            if (!TextUtils.isEmpty(savedDeviceListNum) && deviceListNum.equals(savedDeviceListNum)) {
                if (cachedDeviceMap != null && !cachedDeviceMap.isEmpty()) {
                    needRemount = false;
                }
            }
            if (needRemount) {
                // 重新读
                queryDeviceListFromInverter();
            } else {
                // 直接用缓存数据
                deviceMap.clear();
                // deviceMap gets a shallow copy of the cached entries, so refreshDeviceList
                // updates the same DeviceInfo objects the cache holds.
                deviceMap.putAll(cachedDeviceMap);
                // 刷新列表
                refreshDeviceList();
                if (isActivityActive()) {
                    ProgressUtil.hideProgress();
                }
            }
            // An empty result queues the no-device dialog before message 0. uiHandler handles
            // messages in order, so the dialog request comes before the empty list is shown.
            if (deviceList != null && deviceList.size() <= 0) {
                uiHandler.sendEmptyMessage(2);
            }
            // Message 0 is sent on every run, full re-read or cached, so the list and empty view
            // always reflect the latest grouping.
            uiHandler.sendEmptyMessage(0);
        }
    };
}
