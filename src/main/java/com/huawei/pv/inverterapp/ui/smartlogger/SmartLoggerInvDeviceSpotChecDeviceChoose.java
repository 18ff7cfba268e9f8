/*
 * Lets the user pick devices from a loaded device list, writes a value to each picked device, and
 * returns the devices whose write succeeded. onCreate builds the views and state, then posts a
 * load onto a background HandlerThread. The load reads registers for each device, filters and
 * groups the devices, and signals the main-thread uiHandler to fill an expandable list. Selection
 * lives in checkedMap, keyed by device number and shared by the adapter, the group and child
 * toggles and the save button. Saving collects the checked devices, writes register 0x27d7 on a
 * plain thread, and finishes with result code 200.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * 设备选择界面
 * 
 */

public class SmartLoggerInvDeviceSpotChecDeviceChoose extends BaseActivity
        implements OnChildClickListener {
    /**
     * Same object as this; set in onCreate and passed twice to the AttrRangeService constructor.
     */
    private Activity activity;

    /**
     * Created lazily in startLoading; supplies attribute definitions for register reads and
     * writes, and loads the device maps.
     */
    private AttrRangeService attrRangeService;

    /**
     * emptyView, sliderLine, footer and listView are shown or hidden together by message 0.
     */
    private LinearLayout footer;

    private View sliderLine;

    private ExpandableListView listView;

    private TextView emptyView;

    private View header;

    // 标题栏
    private TextView titleView;

    /**
     * Grey until message 1 counts at least one checked device; its taps go to this activity's
     * onClick.
     */
    private TextView saveButton;

    // 已选个数
    private TextView chooseNumView;

    private ImageView backButton;

    /**
     * Built in initViews after initState; holds references to the activity's group lists until
     * message 0 replaces them.
     */
    private DeviceListAdapter adapter;

    /**
     * One list per name group, appended by buildDeviceGroups on the load thread and handed to the
     * adapter in message 0.
     */
    private List<List<DeviceInfo>> deviceGroups;

    /**
     * Parallel to deviceGroups: entry i labels group i.
     */
    private List<String> groupNames;

    /**
     * Devices that passed filtering and had their name and status read; the source for grouping.
     */
    private List<DeviceInfo> deviceList;

    private RegisterReader2 registerReader;

    /**
     * Records the expanded state of each group position as getGroupView last drew it.
     */
    private Map<Integer, Boolean> groupExpanded = new HashMap<Integer, Boolean>();

    private String storedSerial = null;

    /**
     * Runs loadRunnable on handlerThread so that the register reads stay off the main thread.
     */
    private Handler postHandler = null;

    private HandlerThread handlerThread = null;

    private Handler uiHandler = null;

    /**
     * Device map cached in MyApplication; reused only when the read code matches the stored model
     * string.
     */
    private Map<Integer, DeviceInfo> storeMap = null;

    /**
     * Devices loaded or copied from the cache; after filtering it holds only qualifying devices,
     * renumbered from 0.
     */
    private Map<Integer, DeviceInfo> deviceInfoMap = null;

    /**
     * Built by confirmSelection; returned to the caller by message 100, or refilled with the
     * successful writes by message 300.
     */
    private List<DeviceInfo> chosenDevices;

    /**
     * Maps device number to its checked flag. The adapter constructor replaces the map made in
     * initState, and getCheckedMap returns this same field, so one map backs every check read and
     * write.
     */
    private Map<String, Boolean> checkedMap = null;

    /**
     * Passed to the adapter; when true, check boxes get click listeners and every check starts
     * cleared.
     */
    private boolean checkable = true;

    /**
     * Qualifying devices keyed 0, 1, 2 and so on in ascending key order; copied back into
     * deviceInfoMap after the loop.
     */
    private Map<Integer, DeviceInfo> filteredMap = new HashMap<Integer, DeviceInfo>();

    /**
     * 选择的设备列表临时拷贝
     */
    private List<DeviceInfo> chooseDeviceListTemp = new ArrayList<>();

    /**
     * Order matters: initViews must create the handlers and the adapter before startLoading posts
     * work to postHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_single_invdevice_spot_check);
        activity = this;

        LinearLayout main = (LinearLayout) this.findViewById(R.id.main);
        LayoutUtil.adaptLayout(main);
        initViews();
        startLoading();
    }

    @Override
    protected void onDestroy() {
        // quit stops the background looper and drops any load still waiting in its queue.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Returns true only when InverterConfig's current activity is an instance of this class; the
     * argument is only written to the log on the false path.
     */
    private boolean isCurrentActivity(String lines) {
        if (InverterConfig.getCurrentActivity() == null
                || !(InverterConfig.getCurrentActivity() instanceof SmartLoggerInvDeviceSpotChecDeviceChoose)) {
            LogUtils.logInfo ("isInSmartLoggerInDeviceSpotChecDeviceChoose = false>>>>>lines" + lines);
            return false;
        }
        return true;
    }

    /**
     * Lazily builds the reader and the service, shows the loading progress, and posts the load
     * only when this activity is current; otherwise the progress stays shown and nothing is
     * loaded.
     */
    private void startLoading() {
        if (registerReader == null) {
            registerReader = new RegisterReader2();
        }
        if (attrRangeService == null) {
            attrRangeService = new AttrRangeService(activity, activity);
        }
        ProgressUtil.hideProgress();
        ProgressUtil.showProgress(SmartLoggerInvDeviceSpotChecDeviceChoose.this.getString(R.string.loading_data), false);

        if (isCurrentActivity("145")) {
            // The load's reads wait for replies only while loading is set, and it runs before
            // onResume sets it.
            InverterConfig.setLoading(true, 164);
            // Removing before posting keeps at most one pending load in the queue.
            postHandler.removeCallbacks(loadRunnable);
            postHandler.post(loadRunnable);
        }
    }

    /**
     * Background load. It decides between the cached device map and a fresh load, keeps the
     * devices that pass the register checks, reads their name and status, and then groups them.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The head is reset to 0 before the 0xFFF1 read; the per-device reads below set it to
            // a device number and put it back to 0.
            FrameHead.setHead((byte) 0);
            ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
            String code = "";
            // If the read fails, code stays empty, which forces the fresh device load below.
            RegisterData regData = registerReader.readRegisterByAddress(
                    SmartLoggerInvDeviceSpotChecDeviceChoose.this, 0xFFF1, 1, 1, 1);
            if (regData.isSuccess()) {
                code = regData.getData();
            }
            else {
                LogUtils.logInfo("2 update get deviceListNum error:" + regData.getErrMsg());
            }
            storedSerial = MyApplication.getInverterModel();
            if (storeMap != null) {
                storeMap.clear();
            }
            storeMap = MyApplication.getDeviceMap();
            LogUtils.logInfo ("1111 update storeMap = " + storeMap);
            if (storeMap != null) {
                LogUtils.logInfo ("##### update storeMap.size = " + storeMap.size());
            }
            // The cache is reused only when the read code is non-empty, equals the stored model
            // string, and the cache has entries; every other case reloads.
            if (!TextUtils.isEmpty(code) && code.equals(storedSerial)
                    && storeMap != null && !storeMap.isEmpty()) { // 序列号一致
                LogUtils.logInfo("2 The same equipment serial number");
                // Copies the cache into deviceInfoMap, which is the empty map from initState on
                // the first load.
                deviceInfoMap.putAll(storeMap);
            }
            else {
                LogUtils.logInfo("2 The serial number of different equipment");
                if (deviceInfoMap != null && !deviceInfoMap.isEmpty()) {
                    deviceInfoMap.clear();
                }
                // While updating, only mounted devices are loaded; both calls replace
                // deviceInfoMap with the returned map.
                boolean updating = MyApplication.isUpdating();
                if (updating) {
                    deviceInfoMap = attrRangeService.loadMountedDevices(true);
                }
                else {
                    deviceInfoMap = attrRangeService.loadDevices(true);
                }
            }
            LogUtils.logInfo("##### deviceInfoMapTmp.size() = " + deviceInfoMap.size());
            // An empty result sends message 0, which shows the empty view, and the runnable stops
            // before filtering.
            if (deviceInfoMap.isEmpty()) {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(0);
                }
                return;
            }

            // Cleared so that a second load does not keep keys from the first.
            filteredMap.clear();

            // Next key for filteredMap, counting only qualifying devices.
            int size = 0;
            // 设置过滤
            for (DeviceInfo deviceInfo : new TreeMap<>(deviceInfoMap).values()) {
                String deviceCode = deviceInfo.getDeviceTypeNo();
                // The register check runs first; only devices that fail it get the mask-bit check
                // below.
                boolean isJapanGridDevice = isJapanGridDevice(deviceInfo);
                if (!isJapanGridDevice) {
                    // The branch runs only when getProtocolVersion returns the same "v3" string
                    // object, since == compares references.
                    if ("v3" == InverterConfig
                            .getProtocolVersion(deviceInfo.getDeviceTypeNo())) {
                        // The mask-bit read goes to this device's number; the head goes back to 0
                        // right after.
                        FrameHead.setHead(
                                (byte) Integer.parseInt(deviceInfo.getDeviceNum()));
                        String isSupportPowSpot = DeviceCapabilityService
                                .getParameterMaskBit(SmartLoggerInvDeviceSpotChecDeviceChoose.this, 
                                        30318, 1);
                        // A mask bit of "1" from register 30318 also makes the device qualify.
                        if ("1".equals(isSupportPowSpot)) {
                            isJapanGridDevice = true;
                        }
                        FrameHead.setHead((byte)0);
                    }
                }
                // Only qualifying devices with a non-empty type code and a supported version are
                // listed, after their name and status are read.
                if (isJapanGridDevice &&
                        !TextUtils.isEmpty(deviceCode) &&
                        DeviceCapabilityService.isVersionSupported(deviceCode)) {
                    deviceInfo = readDeviceName(deviceInfo);
                    deviceInfo = readDeviceStatus(deviceInfo);
                    deviceList.add(deviceInfo);
                }
                // filteredMap also keeps qualifying devices that lack a type code or a supported
                // version, so it can hold more entries than deviceList.
                if (isJapanGridDevice) {
                    filteredMap.put(size, deviceInfo);
                    size++;
                }
            }

            FrameHead.setHead((byte)0);
            deviceInfoMap.clear();
            deviceInfoMap.putAll(filteredMap);
            // Runs on this background thread and ends by sending message 0 to the main thread.
            buildDeviceGroups();
        }
    };

    /**
     * Reads register 12537 with the head set to the device number and stores the text with
     * setDeviceSoftVersion. A null or failed read leaves the device unchanged. The head stays at
     * the device number; readDeviceStatus and the end of the load reset it.
     */
    private DeviceInfo readDeviceName(DeviceInfo deviceInfo) {
        // read device name
        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        AttrDefine attr = attrRangeService.queryAttrDefine(deviceInfo, 12537);
        RegisterData regData = registerReader.readRegister(this, attr);
        if (regData != null && regData.isSuccess()) {
            deviceInfo.setDeviceSoftVersion(regData.getData());
        }
        return deviceInfo;
    }

    /**
     * Reads register 14014 with the head set to the device number, then restores the previous
     * head. It maps the numeric status to the running-status text that isSelectableDevice and
     * updateDeviceLogo check. A null or failed read sets nothing.
     */
    private DeviceInfo readDeviceStatus(DeviceInfo deviceInfo) {
        String version = deviceInfo.getDeviceNum();
        // read device status
        byte preHead = FrameHead.getHead();
        FrameHead.setHead((byte) Integer.parseInt(version));
        AttrDefine attr = attrRangeService.queryAttrDefine(deviceInfo, 14014);
        RegisterData regData = registerReader.readRegister(this, attr);
        FrameHead.setHead(preHead);
        if (regData != null && regData.isSuccess()) {
            String status = regData.getData();
            // The status text must be decimal; Integer.parseInt throws on anything else.
            int statusValue = Integer.parseInt(status);
            // Most codes keep their own decimal text. 513 becomes "45057", and 772, 773, 774, 2048
            // and any unlisted code become "3". Example: raw 512 stays "512" and raw 513 becomes
            // "45057"; updateDeviceLogo draws both with the "45057" image.
            switch (statusValue) {
                case 256: {
                    deviceInfo.setRunningStatus("256");
                    break;
                }
                case 512: {
                    deviceInfo.setRunningStatus("512");
                    break;
                }
                case 513: {
                    deviceInfo.setRunningStatus("45057");
                    break;
                }
                case 514: {
                    deviceInfo.setRunningStatus("514");
                    break;
                }
                case 772:
                case 773:
                case 774:
                case 2048: {
                    deviceInfo.setRunningStatus("3");
                    LogUtils.logInfo ("log device status 774 case." + statusValue);
                    break;
                }
                // 1280 and 1281 are kept as they are so that isSelectableDevice can reject them.
                case 1280: {
                    deviceInfo.setRunningStatus("1280");
                    break;
                }
                case 1281: {
                    deviceInfo.setRunningStatus("1281");
                    break;
                }
                // 45056 is kept as is; isSelectableDevice rejects it, and updateDeviceLogo gives
                // it the "45056" image.
                case 45056: {
                    deviceInfo.setRunningStatus("45056");
                    break;
                }
                // 49152 equals 0xC000, which makes updateDeviceLogo pick a loading drawable by
                // device type.
                case 49152: {
                    deviceInfo.setRunningStatus("49152");
                    break;
                }
                default: {
                    deviceInfo.setRunningStatus("3");
                    LogUtils.logInfo ("log device status default case." + statusValue);
                    break;
                }
            }
        }
        return deviceInfo;
    }

    /**
     * Seeds checkedMap with one entry per listed device, then groups deviceList with
     * DeviceCapabilityService and appends each group. groupNames is a fresh list on each run, so
     * message 0 must pass it to the adapter again.
     */
    private void buildDeviceGroups() {
        groupNames = new ArrayList<String>();
        for (DeviceInfo deviceInfo : deviceList) {
            // With checkable true, every entry starts false; only a non-checkable screen
            // pre-checks selectable devices. Seeding here gives the later checkedMap lookups an
            // entry for every listed device.
            if (!checkable && isSelectableDevice(deviceInfo)) {
                checkedMap.put(deviceInfo.getDeviceNum(), true);
            }
            else {
                checkedMap.put(deviceInfo.getDeviceNum(), false);
            }

        }
        Map<String, List<DeviceInfo>> map = DeviceCapabilityService.groupByName(deviceList);
        for (String key : map.keySet()) {
            // Every group gets the same fixed label, whatever its key.
            groupNames.add("SUN2000");
            deviceGroups.add(map.get(key));
        }
        LogUtils.logInfo("#####deviceList" + deviceList.size());
        LogUtils.logInfo("#######deviceAllList" + deviceGroups.size());
        // Sent from the load thread; uiHandler runs the refresh on the main thread.
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * A device is selectable when its running status is non-empty and is none of "45056", "1280"
     * or "1281". Example: "3" or "45057" is selectable; a device whose status was never set is
     * not.
     */
    private boolean isSelectableDevice(DeviceInfo deviceInfo) {
        return (!TextUtils.isEmpty(deviceInfo.getRunningStatus())
                && !deviceInfo.getRunningStatus().equals("45056")
                && !deviceInfo.getRunningStatus().equals("1280")
                && !deviceInfo.getRunningStatus().equals("1281"));
    }

    /**
     * Reads register 0x2f28 for the device and returns isJapanGridCode applied to the text. A null
     * or failed read, a false check or a NumberFormatException all give false, and both exits
     * reset the head to 0.
     */
    private boolean isJapanGridDevice(DeviceInfo deviceInfo) {
        FrameHead.setHead((byte)Integer.parseInt(deviceInfo.getDeviceNum()));
        AttrDefine attr =
                attrRangeService.queryAttrDefine(deviceInfo, 0x2f28);
        RegisterData chknum = registerReader.readRegister(this, attr);
        if (chknum != null && chknum.isSuccess()) {
            String code = chknum.getData();
            try {
                if (DeviceCapabilityService.isJapanGridCode(code)) {
                    FrameHead.setHead((byte)0);
                    return true;
                }
            }

            catch (NumberFormatException e) {
                LogUtils.logInfo ("get code NumberFormatException;");
            }
        }
        FrameHead.setHead((byte)0);
        return false;
    }

    /**
     * initState must run first: the adapter is built from deviceGroups and groupNames, and its
     * constructor replaces checkedMap.
     */
    private void initViews() {
        initState();
        sliderLine = findViewById(R.id.slider_line);
        footer = (LinearLayout) findViewById(R.id.footer);
        listView = (ExpandableListView) findViewById(R.id.device_list);
        // The built-in indicator is removed; pullButton in each group row shows the expanded state
        // instead.
        listView.setGroupIndicator(null);
        listView.setOnChildClickListener(this);

        adapter = new DeviceListAdapter(deviceGroups, groupNames, this, checkable);
        listView.setAdapter(adapter);

        emptyView = (TextView) findViewById(R.id.empty_view);

        header = this.findViewById(R.id.header);
        backButton = (ImageView) header.findViewById(R.id.back_bt);
        // Back and save both use this activity as their listener, so taps on either reach onClick.
        backButton.setOnClickListener(this);
        titleView = (TextView) header.findViewById(R.id.title_view);
        titleView.setText(this.getString(R.string.device_select));
        saveButton = (TextView) header.findViewById(R.id.txt_skip_layout);
        saveButton.setText(this.getString(R.string.esn_save_bt));
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        saveButton.setClickable(true);
        // Starts grey; message 1 turns it white once a device is checked.
        saveButton.setTextColor(Color.parseColor("#c1c1c1"));
        chooseNumView = (TextView) findViewById(R.id.choose_device_num);
        chooseNumView.setText("0");
    }

    /**
     * Save goes ahead only if some checkedMap entry is true; with nothing checked, the tap does
     * nothing here. super.onClick runs after either button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_bt:
                this.finish();
                break;
            case R.id.txt_skip_layout:
                boolean anyChecked = false;
                Set<Entry<String, Boolean>> entries = checkedMap.entrySet();
                Iterator<Entry<String, Boolean>> it = entries.iterator();
                while (it.hasNext()) {
                    Entry<String, Boolean> entry = it.next();
                    if (entry.getValue().booleanValue()) {
                        anyChecked = true;
                        break;
                    }
                }
                if (anyChecked) {
                    confirmSelection();
                }
                break;
        }
        super.onClick(v);
    }

    /**
     * Linear search over all groups for the first device whose trimmed number equals id. The id
     * itself is not trimmed, so it must already match exactly. Returns null when nothing matches.
     */
    private DeviceInfo findDeviceById(String id) {
        DeviceInfo deviceInfo = null;
        for (int i = 0; i < deviceGroups.size(); i++) {
            List<DeviceInfo> group = deviceGroups.get(i);
            for (int j = 0; j < group.size(); j++) {
                deviceInfo = group.get(j);
                String deviceId = deviceInfo.getDeviceNum();
                deviceId = deviceId.trim();
                if (id.equals(deviceId)) {
                    return deviceInfo;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds chosenDevices from the true entries of the adapter's checked map and skips numbers
     * with no listed device. The order follows the HashMap's iteration, not the list order. Then
     * it starts the write.
     */
    public void confirmSelection() {
        Map<String, Boolean> checked = adapter.getCheckedMap();
        chosenDevices = new ArrayList<DeviceInfo>();
        if (checked != null && !checked.isEmpty()) {
            Set<Entry<String, Boolean>> checkedEntry = checked.entrySet();
            for (Entry<String, Boolean> entry : checkedEntry) {
                String deviceId = entry.getKey();
                if (entry.getValue()) {
                    DeviceInfo deviceInfo = findDeviceById(deviceId);
                    if (deviceInfo != null) {
                        chosenDevices.add(deviceInfo);
                    }
                }
            }
        }
        showSetConfigProgress();
    }

    /**
     * The progress shown here is hidden again only by message 100 or 300 from the write thread.
     */
    private void showSetConfigProgress() {
        ProgressUtil.showProgress(getResources().getString(R.string.set_config_msg),
                false);
        applyDeviceChoices();
    }

    /**
     * Writes "1" to register 0x27d7 of each chosen device on a new thread. Devices whose write
     * fails are removed from chooseDeviceListTemp. One or more failures send message 300;
     * otherwise message 100 is sent.
     */
    private void applyDeviceChoices() {
        new Thread() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = null;
                RegisterWriter writer = new RegisterWriter();
                if (chosenDevices != null && !chosenDevices.isEmpty()) {
                    for (DeviceInfo device : chosenDevices) {
                        // Appends to the field list, so entries from an earlier save in this
                        // activity stay in it.
                        chooseDeviceListTemp.add(device);
                    }
                    LogUtils.logInfo("####chooseDeviceListTemp" + chooseDeviceListTemp.size());
                }
                // If chooseDeviceListTemp is empty, no message is sent and the progress stays on
                // screen.
                if (chooseDeviceListTemp != null && !chooseDeviceListTemp.isEmpty()) {
                    int errorType = 0;
                    for (int i = 0; i < chooseDeviceListTemp.size(); i++) {
                        deviceInfo = chooseDeviceListTemp.get(i);
                        // Each write goes to that device's number; the head returns to 0 after the
                        // loop.
                        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
                        AttrDefine attr = attrRangeService.queryAttrDefine(deviceInfo, 0x27d7);
                        if (!writer.writeBeanValue(SmartLoggerInvDeviceSpotChecDeviceChoose.this, attr, "1").isSuccess()) {
                            errorType++;
                            LogUtils.logInfo ("#############Device: " + i + " start failed!");
                            // Example: with [A, B, C] and B failing, i=1 removes B, i-- makes 0,
                            // and the loop's i++ returns to 1, which is now C. The list ends as
                            // [A, C] and errorType is 1.
                            chooseDeviceListTemp.remove(i);
                            // 删除后下一个设备移到当前位置
                            i--;
                        }
                    }
                    LogUtils.logInfo ("#############Device:" + chooseDeviceListTemp.size());
                    // A single failure is enough to choose message 300 over 100; both paths finish
                    // the activity.
                    if (errorType == 0) {
                        if (uiHandler != null) {
                            Message msg = uiHandler.obtainMessage();
                            msg.what = 100;
                            uiHandler.sendMessage(msg);
                        }
                    }
                    else {
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(300);
                        }
                    }
                    FrameHead.setHead((byte) 0);
                }
            }
        }.start();
    }

    /**
     * Creates the collections and both handlers. postHandler uses handlerThread's looper.
     * uiHandler uses the no-argument constructor, so it binds to the looper of the thread running
     * initState, which is the main thread via onCreate.
     */
    private void initState() {
        checkedMap = new HashMap<String, Boolean>();
        deviceGroups = new ArrayList<List<DeviceInfo>>();
        groupNames = new ArrayList<String>();
        deviceInfoMap = new HashMap<Integer, DeviceInfo>();

        deviceList = new ArrayList<DeviceInfo>();

        handlerThread = new HandlerThread("post_handler");
        handlerThread.start();
        postHandler = new Handler(handlerThread.getLooper());

        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: // 扫描结束
                        ProgressUtil.hideProgress();
                        // The load thread replaced groupNames, so both lists are pushed to the
                        // adapter before it is notified.
                        adapter.setGroups(deviceGroups);
                        adapter.setGroupNames(groupNames);
                        adapter.notifyDataSetChanged();

                        // 如果设备列表为空，提示：未发现设备
                        if (deviceGroups != null && deviceGroups.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            sliderLine.setVisibility(View.GONE);
                            footer.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                        }
                        else {
                            emptyView.setVisibility(View.GONE);
                            sliderLine.setVisibility(View.VISIBLE);
                            footer.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.VISIBLE);
                            // groupexpand
                            for (int i = 0; i < adapter.getGroupCount(); i++) {
                                listView.expandGroup(i);
                            }
                        }
                        break;
                    case 1: // 更新已选个数和保存按钮颜色
                        // Counts the true entries in checkedMap. Example: three devices with two
                        // checked shows "2" and turns save white.
                        int chosenNum = 0;
                        Set<Entry<String, Boolean>> boolSet = checkedMap.entrySet();
                        Iterator<Entry<String, Boolean>> boolIt = boolSet.iterator();
                        while (boolIt.hasNext()) {
                            Entry<String, Boolean> boolEntry = boolIt.next();
                            if (boolEntry.getValue()) {
                                chosenNum++;
                            }
                        }
                        chooseNumView.setText(String.valueOf(chosenNum));
                        if (chosenNum > 0) {
                            saveButton.setTextColor(getResources().getColor(R.color.color_white));
                        }
                        else {
                            saveButton.setTextColor(Color.parseColor("#c1c1c1"));
                        }
                        break;
                    // Hides the progress and shows a tip dialog with the no-device text.
                    case 3:
                        ProgressUtil.hideProgress();
                        TipDialog dialog = new TipDialog(SmartLoggerInvDeviceSpotChecDeviceChoose.this,
                                SmartLoggerInvDeviceSpotChecDeviceChoose.this.getString(R.string.no_device), true,
                                false);
                        dialog.show();
                        break;
                    /**
                     * 设置成功
                     */
                    case 100:
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(SmartLoggerInvDeviceSpotChecDeviceChoose.this
                                .getString(R.string.set_success));
                        Intent intent = new Intent();
                        // 把返回数据存入Intent
                        Bundle bundle = new Bundle();
                        // chosenDevices is cast to Serializable and stored under "deviceList" in
                        // the bundle placed as extra "data"; the result code is 200, the same as
                        // on failure.
                        bundle.putSerializable("deviceList", (Serializable) chosenDevices);
                        intent.putExtra("data", bundle);

                        // 设置返回数据
                        setResult(200, intent);
                        // 关闭Activity
                        finish();
                        break;
                    case 300:
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(SmartLoggerInvDeviceSpotChecDeviceChoose.this
                                .getString(R.string.set_fail));
                        // Clears chosenDevices and refills it from chooseDeviceListTemp, which
                        // holds only the devices whose write succeeded. It then returns them under
                        // the same keys and code as success.
                        chosenDevices.clear();

                        Intent failintent = new Intent();
                        // 把返回数据存入Intent
                        Bundle failbundle = new Bundle();
                        if (chooseDeviceListTemp != null && !chooseDeviceListTemp.isEmpty()) {
                            for (int i = 0; i < chooseDeviceListTemp.size(); i++) {
                                chosenDevices.add(chooseDeviceListTemp.get(i));
                            }
                        }
                        LogUtils.logInfo ("######chooseDeviceList" + chosenDevices.size());
                        failbundle.putSerializable("deviceList", (Serializable) chosenDevices);
                        failintent.putExtra("data", failbundle);

                        // 设置返回数据
                        setResult(200, failintent);
                        // 关闭Activity
                        finish();
                        break;
                    default:
                        LogUtils.logInfo ("Enter switch case default branch");
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Climbs three parents from the clicked check-all button to the group row whose tag is its
     * GroupViewHolder, so the row layout must keep that nesting depth. Flips the holder's flag,
     * writes it to each selectable child, and forces unselectable children to false.
     */
    private void toggleGroupCheck(View v, List<List<DeviceInfo>> deviceGroups) {
        View view = (View) v.getParent().getParent().getParent();
        DeviceListAdapter.GroupViewHolder holder = (DeviceListAdapter.GroupViewHolder) view.getTag();
        if (holder.isAllChecked) {
            holder.isAllChecked = false;
        }
        else {
            holder.isAllChecked = true;
        }
        boolean on = holder.isAllChecked;
        List<DeviceInfo> group = deviceGroups.get(holder.groupPosition);
        if (group != null && !group.isEmpty()) {
            for (int i = 0; i < group.size(); i++) {
                DeviceInfo deviceInfo = group.get(i);
                if (isSelectableDevice(deviceInfo)) {
                    if (on) {
                        checkedMap.put(deviceInfo.getDeviceNum(), true);
                    }
                    else {
                        checkedMap.put(deviceInfo.getDeviceNum(), false);
                    }
                }
                else {
                    checkedMap.put(deviceInfo.getDeviceNum(), false);
                }
            }
            // Message 1 updates the count and the save color; message 0 redraws, and getGroupView
            // then recomputes isAllChecked from checkedMap.
            uiHandler.sendEmptyMessage(1);
            uiHandler.sendEmptyMessage(0);
        }

    }

    /**
     * Shows the check-all button and marks it selected only when every selectable child is checked
     * and at least one child is selectable. When checkable is false, the button is hidden.
     */
    private void updateGroupCheck(List<List<DeviceInfo>> groups, DeviceListAdapter.GroupViewHolder holder, Context ctx) {
        if (checkable) {
            holder.checkAllButton.setVisibility(View.VISIBLE);
            holder.isAllChecked = false;
            List<DeviceInfo> group = groups.get(holder.groupPosition);
            if (group != null && !group.isEmpty()) {
                int allChecked = 0;
                int checked = 0;
                for (int i = 0; i < group.size(); i++) {
                    DeviceInfo deviceInfo = group.get(i);
                    if (isSelectableDevice(deviceInfo)) {
                        allChecked++;
                        // Needs an entry for each selectable device; booleanValue on a missing
                        // entry would throw.
                        if (checkedMap.get(deviceInfo.getDeviceNum()).booleanValue()) {
                            checked++;
                        }
                    }
                }
                // Example: a group of three with one device at "1280" has two selectable; both
                // checked gives all checked. A group with no selectable device stays unchecked,
                // because checked is 0.
                if (checked == allChecked && checked > 0) {
                    holder.isAllChecked = true;
                }
            }
            if (holder.isAllChecked) {
                holder.checkAllButton.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.icon_select));
            }
            else {
                holder.checkAllButton.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.icon_unselected));
            }
        }
        else {
            holder.checkAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Climbs three parents to the child row's ChildViewHolder; its positions are refreshed by
     * getChildView on each bind. Missing or unselectable devices are ignored. The icon flips at
     * once, then messages 1 and 0 update the count and redraw.
     */
    private void toggleChildCheck(View v) {
        View view = (View) v.getParent().getParent().getParent();
        DeviceListAdapter.ChildViewHolder holder = (DeviceListAdapter.ChildViewHolder) view.getTag();
        int childPosition = holder.childPosition;
        int groupPosition = holder.groupPosition;
        DeviceInfo deviceInfo = (DeviceInfo) adapter.getChild(groupPosition, childPosition);
        if (deviceInfo == null || !isSelectableDevice(deviceInfo)) {
            return;
        }
        if (checkable) {
            if (checkedMap.get(deviceInfo.getDeviceNum()).booleanValue()) { // 已选
                holder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
                checkedMap.put(deviceInfo.getDeviceNum(), false);
            }
            else { // 未选
                holder.checkBox.setBackgroundResource(R.drawable.icon_select);
                checkedMap.put(deviceInfo.getDeviceNum(), true);
            }
            uiHandler.sendEmptyMessage(1);
            uiHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Leaves true entries alone. A missing or false entry becomes false when checkable; on a
     * non-checkable screen it becomes true for selectable devices. Either way bindChild then finds
     * an entry.
     */
    private void ensureCheckedState(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        if (checkedMap.get(deviceInfo.getDeviceNum()) == null
                || !checkedMap.get(deviceInfo.getDeviceNum()).booleanValue()) {
            if (checkable) {
                checkedMap.put(deviceInfo.getDeviceNum(), false);
            }
            else {
                if (isSelectableDevice(deviceInfo)) {
                    checkedMap.put(deviceInfo.getDeviceNum(), true);
                }
                else {
                    checkedMap.put(deviceInfo.getDeviceNum(), false);
                }
            }
        }
    }

    /**
     * Picks the child's status image. A missing status uses key "45058"; 0x200 (512) and 0xB001
     * (45057) share "45057"; 0xB000 (45056) uses "45056"; 0xC000 (49152) picks a loading drawable
     * by type "32771", "32772" or other. Any other code passes its own text.
     */
    private void updateDeviceLogo(DeviceInfo deviceInfo, DeviceListAdapter.ChildViewHolder holder) {
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getRunningStatus()) || holder == null) {
            if ((holder != null) && (deviceInfo != null)) {
                holder.deviceLogo.setImageResource(MyApplication
                        .getInverterStatusImage(deviceInfo.getDeviceTypeNo(), "45058", deviceInfo));
            }
            return;
        }
        // Running status is decimal text here, as readDeviceStatus stores it.
        int statusId = Integer.parseInt(deviceInfo.getRunningStatus());
        LogUtils.logInfo("#############Devicestatus: " + statusId);
        switch (statusId) {
            case 0x200:
            case 0xB001:
                holder.deviceLogo.setImageResource(MyApplication
                        .getInverterStatusImage(deviceInfo.getDeviceTypeNo(), "45057", deviceInfo));
                break;
            case 0xB000:
                holder.deviceLogo.setImageResource(MyApplication
                        .getInverterStatusImage(deviceInfo.getDeviceTypeNo(), "45056", deviceInfo));
                break;
            case 0xC000:
                if ("32771".equals(deviceInfo.getDeviceTypeNo())) {
                    holder.deviceLogo.setImageResource(R.drawable.sun2000_v1r1_loading);
                }
                else if ("32772".equals(deviceInfo.getDeviceTypeNo())) {
                    holder.deviceLogo.setImageResource(R.drawable.sun2000_v2r1_loading);
                }
                else {
                    holder.deviceLogo.setImageResource(R.drawable.sun2000_v2r2_loading);
                }
                break;
            default:
                holder.deviceLogo.setImageResource(MyApplication
                        .getInverterStatusImage(deviceInfo.getDeviceTypeNo(), deviceInfo.getRunningStatus(), deviceInfo));
        }
    }

    /**
     * Sets the check icon from checkedMap, the name only when present, and the software-version
     * text filled in by readDeviceName.
     */
    private void bindChild(DeviceInfo deviceInfo, DeviceListAdapter.ChildViewHolder holder) {
        if (checkedMap != null) {
            if (checkedMap.get(deviceInfo.getDeviceNum()).booleanValue()) {
                holder.checkBox.setBackgroundResource(R.drawable.icon_select);
            }
            else {
                holder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
            }
        }
        if (deviceInfo.getDeviceName() != null) {
            holder.deviceName.setText(deviceInfo.getDeviceName());
        }
        holder.deviceSoftware.setText(deviceInfo.getDeviceSoftVersion());
    }

    /**
     * Returns false and does nothing; isChildSelectable is also false, so checks change only
     * through the check-box listeners.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPositon, long id) {
        return false;
    }

    /**
     * Expandable adapter over the activity's groups and labels. It shares the activity's
     * checkedMap and calls activity methods to toggle checks and paint rows, so it depends on
     * being an inner class of this activity.
     */
    private class DeviceListAdapter extends BaseExpandableListAdapter {
        private List<List<DeviceInfo>> groups;

        private List<String> groupNames;

        private Context context;

        /**
         * Copy of the activity's flag, taken at construction.
         */
        private boolean checkable = true;

        private Map<Integer, Integer> statusImages = new HashMap<>();

        public DeviceListAdapter(List<List<DeviceInfo>> groups,
                List<String> groupNames, Context ctx, boolean checkable) {
            this.groups = groups;
            this.groupNames = groupNames;
            this.context = ctx;
            // Replaces the map built in initState; from here on this is the only selection map,
            // and getCheckedMap returns it.
            checkedMap = new HashMap<>();
            this.checkable = checkable;
            statusImages.put(0, R.drawable.inverter_running);
            statusImages.put(1, R.drawable.inverter_offline);
            statusImages.put(2, R.drawable.inverter_standby);
            statusImages.put(3, R.drawable.inverter_normal);
            statusImages.put(4, R.drawable.inverter_loading);
            statusImages.put(5, R.drawable.inverter_stop);
        }

        /**
         * Keeps the passed reference, so later appends to that list appear after
         * notifyDataSetChanged.
         */
        public void setGroups(List<List<DeviceInfo>> groups) {
            this.groups = groups;
        }

        public void setGroupNames(List<String> groupNames) {
            this.groupNames = groupNames;
        }

        public Map<String, Boolean> getCheckedMap() {
            return checkedMap;
        }

        /**
         * No bounds check; positions come from the list view or from the row holders.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are plain positions, consistent with hasStableIds returning false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * A position greater than the group count gives 0; any other position reads that group's
         * size.
         */
        public int getChildrenCount(int groupPosition) {
            if (groupPosition > groups.size()) {
                return 0;
            }
            return groups.get(groupPosition).size();
        }

        /**
         * Inflates and wires a row only when none is recycled. A reused row keeps its listener and
         * gets fresh positions in its holder, which toggleChildCheck reads. Each bind runs
         * ensureCheckedState before bindChild so that the lookup finds an entry.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ChildViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(
                                R.layout.activity_invdevice_spot_check_adapt_child,
                                null);
                viewHolder = new ChildViewHolder();
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_box);
                viewHolder.deviceLogo = (ImageView) convertView.findViewById(R.id.device_logo);
                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
                viewHolder.deviceSoftware = (TextView) convertView.findViewById(R.id.device_software);
                viewHolder.groupPosition = groupPosition;
                viewHolder.childPosition = childPosition;
                convertView.setTag(viewHolder);
                // The listener is attached only when checkable; otherwise the box is shown as
                // selected and made unclickable.
                if (checkable) {
                    viewHolder.checkBox.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleChildCheck(v);
                        }
                    });
                }
                else {
                    viewHolder.checkBox.setBackgroundResource(R.drawable.icon_select);
                    viewHolder.checkBox.setClickable(false);
                }
            }
            else {
                viewHolder = (ChildViewHolder) convertView.getTag();
                viewHolder.groupPosition = groupPosition;
                viewHolder.childPosition = childPosition;
            }
            final DeviceInfo deviceInfo = groups.get(groupPosition).get(childPosition);
            ensureCheckedState(deviceInfo);
            updateDeviceLogo(deviceInfo, viewHolder);
            bindChild(deviceInfo, viewHolder);
            return convertView;
        }

        public Object getGroup(int groupPosition) {
            return groupNames.get(groupPosition);
        }

        public int getGroupCount() {
            return groupNames.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Uses the same recycle pattern; the check-all listener passes the adapter's current
         * groups to toggleGroupCheck. Each bind sets the icon from the group's first device, then
         * the check-all state, the pull icon, the label and the child count.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            GroupViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.activity_invdevice_spot_check_adapt_parent_, null);
                viewHolder = new GroupViewHolder();
                viewHolder.checkAllButton = (ImageView) convertView.findViewById(R.id.check_all_btn);
                viewHolder.groupPosition = groupPosition;
                viewHolder.isAllChecked = false;
                viewHolder.checkAllButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleGroupCheck(v, groups);
                    }
                });
                viewHolder.deviceLogo = (ImageView) convertView.findViewById(R.id.device_logo);
                viewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                viewHolder.childCount = (TextView) convertView.findViewById(R.id.child_count);
                viewHolder.pullButton = (ImageView) convertView.findViewById(R.id.pull_btn);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (GroupViewHolder) convertView.getTag();
                viewHolder.groupPosition = groupPosition;
            }
            // Uses the holder's position, which was just updated for a recycled row.
            int childCount = getChildrenCount(viewHolder.groupPosition);
            if (childCount > 0) {
                DeviceInfo deviceInfo = (DeviceInfo) getChild(groupPosition, 0);
                viewHolder.deviceLogo.setBackgroundResource(MyApplication.getDeviceIconImage(deviceInfo));
            }
            updateGroupCheck(groups, viewHolder, this.context);
            if (isExpanded) {
                viewHolder.pullButton.setBackgroundResource(R.drawable.expand_open2);
            }
            else {
                viewHolder.pullButton.setBackgroundResource(R.drawable.unexpanded2);
            }
            // Stores the state the list view reports for this position on every draw.
            groupExpanded.put(groupPosition, isExpanded);
            viewHolder.groupName.setText(groupNames.get(groupPosition));
            // Example: a group of three devices shows "(3)".
            viewHolder.childCount.setText("(" + groups.get(groupPosition).size() + ")");
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Child rows are not selectable, so tapping one does not change its check.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Tag of each group row; isAllChecked is recomputed on every bind by updateGroupCheck and
         * flipped by toggleGroupCheck.
         */
        private class GroupViewHolder {
            ImageView pullButton;
            ImageView checkAllButton;
            ImageView deviceLogo;
            TextView groupName;
            TextView childCount;
            int groupPosition;
            boolean isAllChecked;
        }

        /**
         * Tag of each child row; positions are rewritten on every bind so that a recycled row
         * points at its current device.
         */
        private class ChildViewHolder {
            ImageView checkBox;
            ImageView deviceLogo;
            TextView deviceName;
            TextView deviceSoftware;
            int groupPosition;
            int childPosition;
        }
    }

}
