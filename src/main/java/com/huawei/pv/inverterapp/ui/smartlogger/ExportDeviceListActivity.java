/*
 * Lets the user pick devices of one type for export from a list grouped by device type code. A
 * background thread reads a device-count register and compares it with the value cached in
 * MyApplication. If they match and a cached device map exists, that map is reused; otherwise
 * AttrRangeService scans the devices again. The thread then reads each device's ESN, name and
 * version registers, and posts message 1 so the handler builds the groups on the UI thread. Only
 * one group can hold checked devices at a time, tracked by the adapter's selected group and
 * selectedCount. "Next" stores the chosen devices in InverterConfig and then either asks to
 * confirm the export or opens the label screen, passing result 200 back when the export goes
 * ahead.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.bean.DeviceGroup;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.SelectDeviceExpandableAdapter;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportDeviceListActivity extends BaseActivity {
    private ImageView backButton = null;

    private TextView titleView = null;

    /**
     * Gets its adapter in buildGroups, which runs only after the background read, so the list
     * stays empty until message 1 arrives.
     */
    private ExpandableListView deviceListView = null;

    /**
     * Shows the select_device_count text followed by selectedCount; initData and refreshView
     * rewrite it.
     */
    private TextView selectCountView = null;

    // 下一步按钮
    private TextView confirmView = null;

    /**
     * Built in buildGroups, or lazily in refreshView; its selected group is -1 when no group holds
     * a checked device, otherwise the only group whose devices may be toggled.
     */
    private SelectDeviceExpandableAdapter adapter = null;

    /**
     * Keyed by position 0..size()-1, because the loops here fetch entries with get(i) up to
     * size(); a key outside that range is never visited and a missing key is skipped as null.
     */
    private Map<Integer, DeviceInfo> deviceMap = null;

    /**
     * Created on first use by any of the read helpers and then shared by all later register reads
     * on the background thread.
     */
    private RegisterReader2 protocolReader = null;

    /**
     * Kept so showExportDialog can dismiss a dialog that is still showing before opening a new
     * one.
     */
    private TipDialog exportDialog = null;

    /**
     * 分组列表
     */
    private List<DeviceGroup> deviceGroups = null;

    // 分组的设备列表
    private static List<List<DeviceInfo>> groupedDevices = null;

    // 设备数量 从寄存器里面读取的
    private String deviceCountValue = "";

    // 比较内存中保持的设备数量
    private String storedSerial = "";

    /**
     * Device map cached in MyApplication by an earlier scan; reused instead of rescanning when the
     * count register still reads the same value.
     */
    private Map<Integer, DeviceInfo> storedMap = null;

    // 选中的设备数量
    private int selectedCount = 0;

    // smart logger 设备列表
    private List<DeviceInfo> smartLoggerList;

    /**
     * Each listNNNNN field collects devices whose type number equals its digits; buildGroups
     * assigns fresh lists on every build.
     */
    private List<DeviceInfo> list32771;

    /**
     * Also holds devices of type number 32776, so both codes end up in one SUN2000 group.
     */
    private List<DeviceInfo> list32772;

    private List<DeviceInfo> list32774;

    private List<DeviceInfo> list32778;

    private List<DeviceInfo> list32781;

    private List<DeviceInfo> list32788;

    private List<DeviceInfo> list32779;

    private List<DeviceInfo> list33856;

    private List<DeviceInfo> list34816;

    /**
     * The only list shown under the SUN8000 group title; readDeviceList reads its names through
     * the SUN8000 capacity table.
     */
    private List<DeviceInfo> list32773;

    private List<DeviceInfo> list33037;

    private List<DeviceInfo> list36864;

    private List<DeviceInfo> list33036;

    /**
     * Read once in initData; addGroups uses it to choose the title of the logger group.
     */
    private boolean wifiConnected = false;

    /**
     * Empties the per-type lists so the device objects they hold are not kept by references that
     * outlive the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smartLoggerList != null) {
            smartLoggerList.clear();
        }
        if (list32771 != null) {
            list32771.clear();
        }
        if (list32772 != null) {
            list32772.clear();
        }
        if (list32774 != null) {
            list32774.clear();
        }
        if (list32778 != null) {
            list32778.clear();
        }
        if (list32781 != null) {
            list32781.clear();
        }
        if (list32788 != null) {
            list32788.clear();
        }
        if (list32779 != null) {
            list32779.clear();
        }
        if (list34816 != null) {
            list34816.clear();
        }
        if (list32773 != null) {
            list32773.clear();
        }
        if (list33037 != null) {
            list33037.clear();
        }
        if (list36864 != null) {
            list36864.clear();
        }
        if (list33036 != null) {
            list33036.clear();
        }
    }

    /**
     * @Description: 取消全选
     * @see:
     */
    private void deselectAll() {
        // Clears every group, which calls setGroupSelected(false) and so decrements selectedCount
        // even for groups that were never selected.
        for (int i = 0; i < deviceGroups.size(); i++) {
            setGroupSelected(i, false);
        }
        // The reset is needed because of those extra decrements: with two groups of three usable
        // devices and group 0 fully checked, the count goes from 3 to -3 before this line sets it
        // to 0.
        selectedCount = 0;
    }

    /**
     * @Description: 某一组是否被选中
     * @param groupPosition
     * @param isSelected
     * @see:
     */
    private void setGroupSelected(int groupPosition, boolean isSelected) {
        // Sets the group's select-all flag, then checks or unchecks each device in the matching
        // groupedDevices list, which sits at the same index as deviceGroups.
        deviceGroups.get(groupPosition).setSelectAll(isSelected);
        List<DeviceInfo> list = groupedDevices.get(groupPosition);
        for (int i = 0; i < list.size(); i++) {
            // Devices with version "45056" are treated as unavailable: they are never checked and
            // never counted, so selectedCount counts only usable devices.
            if (!"45056".equals(list.get(i).getDeviceVersion())) {
                list.get(i).setChecked(isSelected);
                if (isSelected) {
                    ++selectedCount;
                } else {
                    --selectedCount;
                }
            }
        }
    }

    /**
     * handler
     */
    private Handler handler = new Handler() {
        // Message 1 comes from the loading thread once all register reads have finished. Message 2
        // carries a group position in arg1 and toggles that whole group; this handler is also
        // passed to the adapter.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 构建group集合
            if (msg.what == 1) {
                buildGroups();
            } else if (msg.what == 2) {
                int groupPosition = msg.arg1;
                // Deselects everything else before selecting a new group, so checked devices never
                // span two groups. Tapping a group that is already fully selected clears it and
                // resets the adapter's selected group to -1.
                if (deviceGroups != null) {
                    // 如果选中的组已经被选过
                    if (deviceGroups.get(groupPosition).isSelectAll()) {
                        setGroupSelected(groupPosition, false);
                        adapter.setSelectedGroup(-1);
                    } else {
                        deselectAll();
                        setGroupSelected(groupPosition, true);
                        adapter.setSelectedGroup(groupPosition);
                    }
                }
                refreshView();
            }
        }
    };

    /**
     * Runs on the UI thread after loading. It sorts deviceMap into the per-type lists, turns them
     * into parallel group and child lists, installs a new adapter and hides the progress shown by
     * readDeviceList.
     */
    private void buildGroups() {
        // 先清理一下各类设备集合，防止数据源多次添加设备
        if (groupedDevices != null) {
            // groupedDevices is static and so shared by every instance of this screen; clearing it
            // first stops a second build from appending the same lists again.
            groupedDevices.clear();
        } else {
            groupedDevices = new ArrayList<List<DeviceInfo>>();
        }

        if (smartLoggerList == null) {
            smartLoggerList = new ArrayList<DeviceInfo>();
        } else {
            smartLoggerList = new ArrayList<DeviceInfo>();
        }
        if (list32771 == null) {
            list32771 = new ArrayList<DeviceInfo>();
        } else {
            list32771 = new ArrayList<DeviceInfo>();
        }
        if (list32772 == null) {
            list32772 = new ArrayList<DeviceInfo>();
        } else {
            list32772 = new ArrayList<DeviceInfo>();
        }
        if (list32774 == null) {
            list32774 = new ArrayList<DeviceInfo>();
        } else {
            list32774 = new ArrayList<DeviceInfo>();
        }
        if (list32778 == null) {
            list32778 = new ArrayList<DeviceInfo>();
        } else {
            list32778 = new ArrayList<DeviceInfo>();
        }
        if (list32781 == null) {
            list32781 = new ArrayList<DeviceInfo>();
        } else {
            list32781 = new ArrayList<DeviceInfo>();
        }
        if (list32788 == null) {
            list32788 = new ArrayList<DeviceInfo>();
        } else {
            list32788 = new ArrayList<DeviceInfo>();
        }
        if (list32779 == null) {
            list32779 = new ArrayList<DeviceInfo>();
        } else {
            list32779 = new ArrayList<DeviceInfo>();
        }
        if (list33856 == null) {
            list33856 = new ArrayList<DeviceInfo>();
        } else {
            list33856 = new ArrayList<DeviceInfo>();
        }
        if (list34816 == null) {
            list34816 = new ArrayList<DeviceInfo>();
        } else {
            list34816 = new ArrayList<DeviceInfo>();
        }
        if (list32773 == null) {
            list32773 = new ArrayList<DeviceInfo>();
        } else {
            list32773 = new ArrayList<DeviceInfo>();
        }
        if (list33037 == null) {
            list33037 = new ArrayList<DeviceInfo>();
        } else {
            list33037 = new ArrayList<DeviceInfo>();
        }
        if (list36864 == null) {
            list36864 = new ArrayList<DeviceInfo>();
        } else {
            list36864 = new ArrayList<DeviceInfo>();
        }
        if (list33036 == null) {
            list33036 = new ArrayList<DeviceInfo>();
        } else {
            list33036 = new ArrayList<DeviceInfo>();
        }

        // Every device starts unchecked with category -1, so a rebuild never carries over an
        // earlier selection.
        for (int i = 0; i < deviceMap.size(); i++) {
            DeviceInfo deviceInfo = deviceMap.get(i);
            if (deviceInfo == null) {
                continue;
            }
            // 初始化选择状态都为未选中
            deviceInfo.setChecked(false);
            deviceInfo.setDeviceCategory(-1);
            String dn = deviceInfo.getDeviceTypeNo();
            // A device with no type number counts as the local logger only when its model is
            // "SmartLogger2000". Type numbers that match no branch are dropped and are never
            // shown.
            if (TextUtils.isEmpty(dn)
                    && "SmartLogger2000".equals(deviceInfo.getDeviceModel())) {
                smartLoggerList.add(deviceInfo);
            } else if ("32771".equalsIgnoreCase(dn)) {
                list32771.add(deviceInfo);
            } else if ("32772".equalsIgnoreCase(dn) || "32776".equalsIgnoreCase(dn)) {
                list32772.add(deviceInfo);
            } else if ("32774".equalsIgnoreCase(dn)) {
                list32774.add(deviceInfo);
            } else if ("32778".equalsIgnoreCase(dn)) {
                list32778.add(deviceInfo);
            } else if ("32781".equalsIgnoreCase(dn)) {
                list32781.add(deviceInfo);
            } else if ("32788".equalsIgnoreCase(dn)) {
                list32788.add(deviceInfo);
            } else if ("32779".equalsIgnoreCase(dn)) {
                list32779.add(deviceInfo);
            } else if ("33856".equalsIgnoreCase(dn)) {
                list33856.add(deviceInfo);
            } else if ("34816".equalsIgnoreCase(dn)) {
                list34816.add(deviceInfo);
            } else if ("32773".equalsIgnoreCase(dn)) {
                list32773.add(deviceInfo);
            } else if ("33037".equalsIgnoreCase(dn)) {
                list33037.add(deviceInfo);
            } else if ("36864".equalsIgnoreCase(dn)) {
                list36864.add(deviceInfo);
            } else if ("33036".equalsIgnoreCase(dn)) {
                list33036.add(deviceInfo);
            }
        }

        // 放入viewGroup
        addGroups();
        // A new adapter is created on each build, which also resets its selected group;
        // refreshView only notifies it afterwards.
        adapter = new SelectDeviceExpandableAdapter(this, deviceGroups, groupedDevices, handler);
        deviceListView.setAdapter(adapter);
        deviceListView.setGroupIndicator(null);
        ProgressUtil.hideProgress();
    }

    /**
     * 分组
     */
    private void addGroups() {
        // Keeps deviceGroups and groupedDevices in step: each group header is added at the same
        // index as its device list. The logger group is inserted at index 0 so it stays first; the
        // rest are appended in a fixed order, and empty lists add no group.
        if (smartLoggerList != null && smartLoggerList.size() > 0) {
            if (wifiConnected) {
                deviceGroups.add(0, new DeviceGroup("SmartLogger1000A", false, false));
            } else {
                deviceGroups.add(0, new DeviceGroup("SmartLogger2000", false, false));
            }
            groupedDevices.add(0, smartLoggerList);
        }
        if (list36864 != null && list36864.size() > 0) {
            // The third DeviceGroup argument is true only when every device in the list has
            // version "45056".
            boolean allConnected = allUnavailable(list36864);
            String group = "PID";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list36864);
        }
        if (list33037 != null && list33037.size() > 0) {
            boolean allConnected = allUnavailable(list33037);
            String group = "PID";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list33037);
        }
        if (list33036 != null && list33036.size() > 0) {
            boolean allConnected = allUnavailable(list33036);
            String group = "MBUS";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list33036);
        }
        if (list32771 != null && list32771.size() > 0) {
            boolean allConnected = allUnavailable(list32771);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list32771);
        }
        if (list32772 != null && list32772.size() > 0) {
            boolean allConnected = allUnavailable(list32772);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list32772);
        }
        if (list32774 != null && list32774.size() > 0) {
            boolean allConnected = allUnavailable(list32774);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list32774);
        }
        if (list32778 != null && list32778.size() > 0) {
            boolean allConnected = allUnavailable(list32778);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list32778);
        }
        if (list32781 != null && list32781.size() > 0) {
            boolean allConnected = allUnavailable(list32781);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list32781);
        }
        if (list32788 != null && list32788.size() > 0) {
            boolean allConnected = allUnavailable(list32788);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list32788);
        }
        addSun8000Groups();
    }

    /**
     * @Description: 判断该集合中的设备是否都不可用
     * @param list
     * @return
     * @see:
     */
    private boolean allUnavailable(List<DeviceInfo> list) {
        // Returns false at the first device whose version is not "45056"; an empty list returns
        // true, but callers only pass non-empty lists.
        for (int i = 0; i < list.size(); i++) {
            if (!"45056".equals(list.get(i).getDeviceVersion())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @Description: 将其余设备（含sun8000）添加到分组中
     * @see:
     */
    private void addSun8000Groups() {
        // Appends the remaining types after the groups added in addGroups: three more SUN2000
        // lists and then the SUN8000 list, so SUN8000 is always the last group.
        if (list32779 != null && list32779.size() > 0) {
            boolean allConnected = allUnavailable(list32779);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list32779);
        }
        if (list33856 != null && list33856.size() > 0) {
            boolean allConnected = allUnavailable(list33856);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list33856);
        }
        if (list34816 != null && list34816.size() > 0) {
            boolean allConnected = allUnavailable(list34816);
            String group = "SUN2000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list34816);
        }
        if (list32773 != null && list32773.size() > 0) {
            boolean allConnected = allUnavailable(list32773);
            String group = "SUN8000";
            deviceGroups.add(new DeviceGroup(group, false, allConnected));
            groupedDevices.add(list32773);
        }
    }

    /**
     * initViews must run before initData, since initData writes to selectCountView and the later
     * build sets the adapter on deviceListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_device_list);
        initViews();
        initData();
    }

    /**
     * @Description: 初始化
     * @see:
     */
    private void initData() {
        // deviceGroups is created once here, before loading starts, and the Wi-Fi flag is read
        // before addGroups needs it.
        deviceGroups = new ArrayList<DeviceGroup>();
        wifiConnected = MyApplication.isWifiConnect();
        loadData();
        selectCountView.setText(getString(R.string.select_device_count) + selectedCount);
    }

    /**
     * Loading always goes through readDeviceList, which does the register reads on a separate
     * thread.
     */
    private void loadData() {
        readDeviceList();
    }

    /**
     * The progress shown here stays up until buildGroups hides it on the UI thread.
     */
    private void readDeviceList() {
        ProgressUtil.showProgress(getString(R.string.get_device_list), false);
        new Thread() {
            @Override
            public void run() {
                // The map is reused when it already exists, and created on the first load.
                if (deviceMap != null) {
                    deviceMap.clear();
                } else {
                    deviceMap = new HashMap<Integer, DeviceInfo>();
                }
                AttrRangeService service = new AttrRangeService(ExportDeviceListActivity.this,
                        ExportDeviceListActivity.this);

                // A failed read leaves deviceCountValue empty, which forces a full scan below.
                RegisterData rDataDeviceListNum = new RegisterReader2().readRegisterByAddress(ExportDeviceListActivity.this,
                        65521, 1, 1, 1);
                if (rDataDeviceListNum.isSuccess()) {
                    deviceCountValue = rDataDeviceListNum.getData();
                } else {
                    deviceCountValue = "";
                    LogUtils.logInfo("2 get deviceListNum error:" + rDataDeviceListNum.getErrMsg());
                }

                storedSerial = MyApplication.getInverterModel();
                storedMap = MyApplication.getDeviceMap();

                // CHECKSTYLE:OFF
                LogUtils.logInfo("1111 storeMap = " + storedMap);
                if (storedMap != null) {
                    LogUtils.logInfo("1111 storeMap.size = " + storedMap.size());
                }
                // CHECKSTYLE:ON
                boolean isOldDevice = TextUtils.isEmpty(deviceCountValue) || !deviceCountValue.equals(storedSerial)
                        || storedMap == null || storedMap.isEmpty();
                if (isOldDevice) {
                    loadDevices(service);
                } else {
                    LogUtils.logInfo("2 The same equipment serial number");
                    deviceMap.putAll(storedMap);
                }
                for (int i = 0; i < deviceMap.size(); i++) {
                    DeviceInfo deviceInfo = deviceMap.get(i);
                    if (deviceInfo == null) {
                        continue;
                    }
                    // The local logger is found by logic address "0", or by a missing type
                    // together with the "SmartLogger2000" model. It gets fixed values and no
                    // register reads, and its version "45057" keeps it selectable.
                    boolean isLocal = "0".equals(deviceInfo.getLogicAddress())
                            || (deviceInfo.getDeviceType() == null
                                    && "SmartLogger2000".equals(deviceInfo.getDeviceModel()));
                    if (isLocal) {
                        deviceInfo.setDeviceVersion("45057");
                        deviceInfo.setDeviceType("SmartLogger2000");
                        deviceInfo.setDeviceName("Logger(Local)");
                        deviceInfo.setDeviceEsn(DeviceUtil.getSelectedDeviceName());
                    } else {
                        String typeCode = deviceInfo.getDeviceTypeNo();
                        try {
                            // Sets the frame head to the device's logic address so the following
                            // reads go to that device; if the address does not parse, the error is
                            // logged and the head keeps its previous value.
                            FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getLogicAddress()));
                        } catch (NumberFormatException err) {
                            // CHECKSTYLE:OFF
                            LogUtils.logInfo("sl log set head error!" + deviceInfo.getLogicAddress());
                            // CHECKSTYLE:ON
                        }
                        // Inverter types read their status first, then ESN and name; PID and PLC
                        // devices read ESN and version and get a default name. Any other type
                        // keeps only what the scan gave it.
                        if (DeviceCapabilityService.isSun2000Type(typeCode)) {
                            deviceInfo.setDeviceType("SUN2000");
                            readSoftwareVersion(deviceInfo);
                            readEsn(deviceInfo, DeviceUtil.getSun2000EsnAddr(deviceInfo));
                            readRegisterName(deviceInfo, DeviceUtil.getSun2000CaptionAddr(deviceInfo), 0);
                        } else if ("32773".equalsIgnoreCase(typeCode)) {
                            deviceInfo.setDeviceType("SUN8000");
                            readSoftwareVersion(deviceInfo);
                            readEsn(deviceInfo, 40713);
                            readRegisterName(deviceInfo, 40710, 1);
                        } else if ("33037".equalsIgnoreCase(typeCode) || "36864".equalsIgnoreCase(typeCode)) {
                            deviceInfo.setDeviceType("PID");
                            readEsn(deviceInfo, 34011);
                            fillDefaultName(deviceInfo);
                            readPidVersion(deviceInfo);
                        } else if ("33036".equalsIgnoreCase(typeCode)) {
                            deviceInfo.setDeviceType("PLC");
                            readEsn(deviceInfo, 33116);
                            fillDefaultName(deviceInfo);
                            readPlcVersion(deviceInfo);
                        }
                    }
                }
                // Sets the head back to 0 once every device is read, then posts message 1 so the
                // groups are built on the UI thread.
                FrameHead.setHead((byte) 0);
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * 读esn
     *
     * @param deviceInfo 设备信息
     * @param addr 地址
     */
    private void readEsn(DeviceInfo deviceInfo, int addr) {
        // Reads only when the type number is numeric. On a failed result the error message is
        // stored as the ESN, and a null result leaves the ESN unchanged.
        if (protocolReader == null) {
            protocolReader = new RegisterReader2();
        }
        if (InverterConfig.isNumeric(deviceInfo.getDeviceTypeNo())) {
            RegisterData registerData = protocolReader.readRegisterByAddress(ExportDeviceListActivity.this, addr,
                    10, 7, 1);
            if (registerData == null || (!registerData.isSuccess())) {
                LogUtils.logInfo("read esn fail!");
                if (registerData != null) {
                    deviceInfo.setDeviceEsn(registerData.getErrMsg());
                }
            } else {
                deviceInfo.setDeviceEsn(registerData.getData());
            }
        }
    }

    /**
     * 读设备名
     *
     * @param deviceInfo 当前的设备信息
     * @param addr 地址
     */
    private DeviceInfo readRegisterName(DeviceInfo deviceInfo, int addr, int size) {
        // Reads only when the device has no name yet. A failed read leaves the name empty, and in
        // that case no default name is filled in here.
        if (TextUtils.isEmpty(deviceInfo.getDeviceName())) { // 设备名称为空时才去读
            if (protocolReader == null) {
                protocolReader = new RegisterReader2();
            }
            RegisterData registerData = protocolReader.readRegisterWithMode(ExportDeviceListActivity.this, addr,
                    1, 1, 1, 0);
            if (registerData != null && (registerData.isSuccess())) {
                // 获取额定容量；
                // 设置默认设备名称
                String name = "";
                // The size argument only chooses the table: 0 uses the SUN2000 capacity table, any
                // other value uses the SUN8000 one.
                if (size == 0) {
                    name = getRatedCapacity(registerData.getData());
                } else {
                    name = getSun8000RatedCapacity(registerData.getData());
                }
                // An unknown code returns null from the lookup, so the device gets the model-based
                // default name. A known one gives, for example, code "2" on port 1, address 3, the
                // name "15KTL(COM1-3)".
                if (TextUtils.isEmpty(name)) {
                    fillDefaultName(deviceInfo);
                } else {
                    deviceInfo.setDeviceName(new StringBuffer().append(name).append("(COM")
                            .append(deviceInfo.getPort()).append("-")
                            .append(deviceInfo.getPhysicalAddress()).append(")").toString());
                }
            }
        }
        return deviceInfo;
    }

    /**
     * @Description: 构建默认名称
     * @param deviceInfo
     * @see:
     */
    private void fillDefaultName(DeviceInfo deviceInfo) {
        // Keeps an existing name; otherwise builds "model(COMport-address)", for example
        // "model(COM2-5)" for port 2, physical address 5.
        String tmp = deviceInfo.getDeviceName();
        deviceInfo.setDeviceName(TextUtils.isEmpty(tmp)
                ? new StringBuffer().append(deviceInfo.getDeviceModel()).append("(COM")
                        .append(deviceInfo.getPort()).append("-")
                        .append(deviceInfo.getPhysicalAddress()).append(")").toString()
                : tmp);
    }

    /**
     * 获取额定容量
     */
    public String getRatedCapacity(String ratedValue) {
        // CHECKSTYLE:OFF
        String[] ratedValueData = new String[] {"0", "1", "2", "3", "4", "5", "16", "17", "18", "19", "20", "21", "22",
            "23", "24", "25", "26", "27", "28", "29", "30", "31", "32"};
        // CHECKSTYLE:ON
        String[] ratedValueTable = new String[] {"20KTL", "17KTL", "15KTL", "12KTL", "10KTL", "8KTL", "245KTL",
            "23KTL", "28KTL", "33KTL", "40KTL", "25KTL", "30KTL", "30KTLA", "50KTLC1", "22KTLUS", "42KTL", "36KTL",
            "33KTLJP", "40KTLJP", "50KTL", "43KTLINC1", "247KTLJP"};

        // Pairs the two arrays by index each call. Both hold 23 entries, so "0" through "5" map to
        // the first six names and "16" through "32" to the rest, for example "4" to "10KTL". Any
        // other value returns null.
        Map<String, String> ratedType = new HashMap<String, String>();
        for (int i = 0; i < ratedValueData.length; i++) {
            ratedType.put(ratedValueData[i], ratedValueTable[i]);
        }
        String ratedCapacity = ratedType.get(ratedValue);
        // CHECKSTYLE:OFF
        LogUtils.logInfo("device log rated capacity = " + ratedCapacity);
        return ratedCapacity;
    }

    /**
     * 获取8000型号
     */
    public String getSun8000RatedCapacity(String ratedValue) {
        // CHECKSTYLE:OFF
        String[] ratedValueData = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
            "13", "14", "15"};
        // Same index pairing with 16 entries for "0" through "15", for example "9" to "500KTL";
        // any other value returns null.
        String[] ratedValueTable = new String[] {"20KTL", "17KTL", "15KTL", "12KTL", "10KTL", "8KTL", "125KTL",
            "250KTL", "375KTL", "500KTL", "630KTL", "750KTL", "875KTL", "1000KTL", "1125KTL", "1250KTL"};
        // CHECKSTYLE:ON
        Map<String, String> ratedType = new HashMap<String, String>();
        for (int i = 0; i < ratedValueData.length; i++) {
            ratedType.put(ratedValueData[i], ratedValueTable[i]);
        }
        String ratedCapacity = ratedType.get(ratedValue);
        LogUtils.logInfo("device log sun8000 rated capacity = " + ratedCapacity);
        return ratedCapacity;
    }

    /**
     * PID设备读版本号
     *
     * @param deviceInfo 当前的设备信息
     */
    private DeviceInfo readPidVersion(DeviceInfo deviceInfo) {
        // A device already marked "45056" is left as it is; otherwise the version is read, and a
        // failed read keeps the existing version.
        if (!TextUtils.isEmpty(deviceInfo.getDeviceVersion())) {
            if ("45056".equals(deviceInfo.getDeviceVersion())) {
                return deviceInfo;
            }
        }
        if (protocolReader == null) {
            protocolReader = new RegisterReader2();
        }
        RegisterData registerData = protocolReader.readRegisterByAddress(this, 35066, 1, 1, 1);
        if (registerData != null && (registerData.isSuccess())) {
            deviceInfo.setDeviceVersion(registerData.getData());
        }
        return deviceInfo;
    }

    /**
     * 获取软件版本号
     *
     * @param deviceInfo 当前的设备信息
     * @return DeviceInfo 设备信息
     */
    private DeviceInfo readSoftwareVersion(DeviceInfo deviceInfo) {
        // The register address comes from DeviceUtil for this device. A successful read is handed
        // to MyApplication.setInverterStatus, whose returned object is what gets returned here.
        if (protocolReader == null) {
            protocolReader = new RegisterReader2();
        }
        RegisterData registerData = protocolReader.readRegisterByAddress(ExportDeviceListActivity.this,
                DeviceUtil.getRunningStatusAddr(deviceInfo), 1, 1, 1);
        if (registerData != null && (registerData.isSuccess())) {
            deviceInfo = MyApplication.setInverterStatus(deviceInfo, registerData.getData());
        } else {
            // Marks the device unavailable, which greys it out of selection in setGroupSelected
            // and the child click handler.
            deviceInfo.setDeviceVersion("45056");
        }
        return deviceInfo;
    }

    /**
     * 获取mbus设备的版本号
     *
     * @param deviceInfo 当前的设备信息
     * @return DeviceInfo 设备信息
     */
    private DeviceInfo readPlcVersion(DeviceInfo deviceInfo) {
        // Unlike readPidVersion, a failed read here always marks the device unavailable, even if
        // it already had a version.
        if (protocolReader == null) {
            protocolReader = new RegisterReader2();
        }
        RegisterData registerData = protocolReader.readRegisterByAddress(ExportDeviceListActivity.this,
                65534, 1, 1, 1);
        if (registerData != null && (registerData.isSuccess())) {
            deviceInfo.setDeviceVersion(registerData.getData());
        } else {
            deviceInfo.setDeviceVersion("45056");
        }
        return deviceInfo;
    }

    /**
     * Runs on the loading thread when the cache can't be used. It replaces deviceMap with the
     * service result and caches both the map and the count value, so the next visit with an
     * unchanged count skips the scan.
     */
    private void loadDevices(AttrRangeService service) {
        LogUtils.logInfo("2 The serial number of different equipment");
        if (deviceMap != null && !deviceMap.isEmpty()) {
            deviceMap.clear();
        }
        // While an update is in progress only the mounted devices are loaded; otherwise the full
        // device list is loaded.
        if (MyApplication.isUpdating()) {
            // 读取local设备
            deviceMap = service.loadMountedDevices(true);
        } else {
            deviceMap = service.loadDevices(true);
        }
        // 存入内存
        MyApplication.setDeviceMap(deviceMap);
        MyApplication.setInverterModel(deviceCountValue);
    }

    /**
     * Looks up the views and wires the back and next buttons to onClick; the child click listener
     * enforces the single-group selection.
     */
    private void initViews() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(layout);
        backButton = (ImageView) findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.title_view);
        deviceListView = (ExpandableListView) findViewById(R.id.device_list);
        selectCountView = (TextView) findViewById(R.id.select_device_tv);
        confirmView = (TextView) findViewById(R.id.txt_skip_layout);
        backButton.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        confirmView.setText(getString(R.string.esn_next_str));
        confirmView.setVisibility(View.VISIBLE);

        titleView.setText(getString(R.string.select_device));
        deviceListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                // The first tap on a child claims its group. Taps in any other group are ignored
                // until selectedCount drops to zero and the group is released.
                if (adapter.getSelectedGroup() == -1) { // 当前没有已选择组
                    adapter.setSelectedGroup(groupPosition);
                } else {
                    if (adapter.getSelectedGroup() != groupPosition) { // 选择了其他组
                        return false;
                    }
                }
                DeviceInfo deviceInfo = groupedDevices.get(groupPosition).get(childPosition);

                // 不可用设备点击时不触发点击事件
                if ("45056".equals(deviceInfo.getDeviceVersion())) {
                    if (selectedCount <= 0) {
                        adapter.setSelectedGroup(-1);
                    }
                    return false;
                }
                if (deviceInfo.isChecked()) {
                    groupedDevices.get(groupPosition).get(childPosition).setChecked(false);
                    --selectedCount;
                } else {
                    groupedDevices.get(groupPosition).get(childPosition).setChecked(true);
                    ++selectedCount;
                }
                refreshGroupState(groupPosition);
                if (selectedCount <= 0) {
                    adapter.setSelectedGroup(-1);
                }
                refreshView();
                return false;
            }

            // Counts the usable devices in the group and sets select-all when selectedCount equals
            // that number. For example, five devices with one marked "45056" need four checks.
            // This works because checked devices only ever sit in this one group.
            private void refreshGroupState(int groupPosition) {
                // 刷新所在组
                List<DeviceInfo> tmp = groupedDevices.get(groupPosition);
                int sameCount = tmp.size();
                for (int i = 0; i < tmp.size(); i++) {
                    if ("45056".equals(tmp.get(i).getDeviceVersion())) {
                        --sameCount;
                    }
                }
                if (sameCount == selectedCount) {
                    deviceGroups.get(groupPosition).setSelectAll(true);
                } else {
                    deviceGroups.get(groupPosition).setSelectAll(false);
                }
            }
        });
    }

    /**
     * Reuses the adapter when it exists; it is created here only if a selection change arrives
     * before buildGroups has run.
     */
    private void refreshView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new SelectDeviceExpandableAdapter(this, deviceGroups, groupedDevices, handler);
            deviceListView.setAdapter(adapter);
        }
        selectCountView.setText(getString(R.string.select_device_count) + selectedCount);
    }

    /**
     * The next button checks, in order: debounce, at least one device and a selected group, then a
     * limit of 80 devices.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.back_bt:
                finish();
                break;
            case R.id.txt_skip_layout:
                if (ClickDebouncer.isRapidClick()) {
                    return;
                }
                if (selectedCount <= 0 || adapter.getSelectedGroup() == -1) {
                    ToastUtil.showToast(getString(R.string.please_select));
                    return;
                }
                if (selectedCount > 80) {
                    ToastUtil.showToast(getString(R.string.over_export_hint));
                    return;
                }
                // Collects the checked devices of the selected group in list order; this list is
                // what the later steps read from InverterConfig.
                List<DeviceInfo> devList = groupedDevices.get(adapter.getSelectedGroup());
                List<DeviceInfo> choseDev = new ArrayList<DeviceInfo>();
                for (int i = 0; i < devList.size(); i++) {
                    DeviceInfo dev = devList.get(i);
                    if (dev.isChecked()) {
                        choseDev.add(dev);
                    }
                }
                InverterConfig.setDeviceList(choseDev);
                // The type tested is the first chosen device's type, such as SUN2000 or PID as set
                // during loading. A numeric type, or one without label support, goes straight to
                // the export confirmation; other types open the label screen with request code
                // 100.
                String dn = InverterConfig.getDeviceList().get(0).getDeviceType();
                if (InverterConfig.isNumeric(dn) || !DeviceCapabilityService.supportsLabel(dn)) {
                    showExportDialog();
                } else {
                    Intent intent = new Intent(this, InverterLableActivity.class);
                    startActivityForResult(intent, 100);
                }
                break;
        }
    }

    /**
     * @Description: 显示导出提示框
     * @see:
     */
    private void showExportDialog() {
        // Only one export dialog is open at a time: a dialog that is still showing is dismissed
        // before a new one is made.
        if (exportDialog != null && exportDialog.isShowing()) {
            exportDialog.dismiss();
        }
        // Confirming returns result 200 to the caller and closes this screen; cancel only
        // dismisses the dialog. Back presses and outside taps are disabled, so only the two
        // buttons close it.
        exportDialog = new TipDialog(this, getResources().getString(R.string.export_usb_drive_hint), true, true,
                getString(R.string.cancel), getString(R.string.upgrade_yes)) {
            @Override
            public void onPositiveClick() {
                ExportDeviceListActivity.this.setResult(200);
                ExportDeviceListActivity.this.finish();
            }

            @Override
            public void onNegativeClick() {
                this.dismiss();
            }
        };
        exportDialog.setCanceledOnTouchOutside(false);
        exportDialog.setCancelable(false);
        exportDialog.show();
    }

    /**
     * Result 200 from the label screen is passed on as this screen's own result 200 to start the
     * export; result 201 closes this screen without setting a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logInfo("export device list ac resultCode" + resultCode);
        if (requestCode == 100 && resultCode == 200) { // 导出
            this.setResult(200);
            this.finish();
        } else if (requestCode == 100 && resultCode == 201) {
            this.finish();
        }
    }
}
