/*
 * Builds a grouped, expandable list of devices for selection from the device map in MyApplication,
 * then passes the chosen devices to the next screen. initData sorts each device into a per-kind
 * list by its type number, and buildGroups turns the non-empty lists into two parallel lists:
 * deviceGroups holds the header maps and deviceLists the children, and the same index in both
 * describes the same group. Child clicks and group check clicks only change the isSelect flags on
 * DeviceInfo objects and the group maps, then refresh the adapter and the count label. The next
 * button gathers the flagged devices, stores them in MyApplication and starts the package activity
 * with a type value, which in upgrade mode is recomputed as 1 or 100.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.DeviceSelectAdapter2;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartLoggerDeviceSelectActivity extends BaseActivity implements OnClickListener,
        DeviceSelectAdapter2.OnCheckClickListener {
    private ImageView backButton;

    private TextView titleView;

    private RelativeLayout nextLayout;

    private TextView nextTextView;

    private View bgView;
    
    /**
     * 选中设备个数
     */
    private TextView countView;

    /**
     * "选中所有设备"布局
     */
    private LinearLayout deviceLinearLayout;

    /**
     * 设备列表控件
     */
    private ExpandableListView listView;

    private DeviceSelectAdapter2 adapter;

    /**
     * 可扩容控件组内容
     */
    private List<Map<String, Object>> deviceGroups = new ArrayList<Map<String, Object>>();

    /**
     * 可扩容控件子列容
     */
    private List<List<DeviceInfo>> deviceLists = new ArrayList<List<DeviceInfo>>();

    /**
     * Parsed from the "type" string extra. Value 0 shows the select-all bar, and value 1 limits
     * child clicks to one device. In upgrade mode it is replaced by 1 or 100 before it is
     * forwarded.
     */
    private int type = -1;

    /**
     * Index of the group the current selection belongs to, or -1 for none. selectChild and
     * onCheckClick set it, and the next button reads it.
     */
    private int selectedGroup = -1;

    private Intent intent;

    private Context context = SmartLoggerDeviceSelectActivity.this;

    /**
     * 1000A判断因子
     */
    private boolean is1000A;

    /**
     * 所有设备
     */
    private Map<Integer, DeviceInfo> devices = null;

    /**
     * smartLogger
     */
    private List<DeviceInfo> smartLoggerList = new ArrayList<DeviceInfo>();

    /**
     * SUN2000V1
     */
    private List<DeviceInfo> sun2000V1List = new ArrayList<DeviceInfo>();

    /**
     * SUN 2000 V2
     */
    private List<DeviceInfo> sun2000V2List = new ArrayList<DeviceInfo>();

    /**
     * SUN2000HA
     */
    private List<DeviceInfo> sun2000HAList = new ArrayList<DeviceInfo>();


    /**
     * SUN2000V2R2
     */
    private List<DeviceInfo> sun2000V2R2List = new ArrayList<DeviceInfo>();

    /**
     * SUN2000V2R2FE
     */
    private List<DeviceInfo> sun2000V2R2FEList = new ArrayList<DeviceInfo>();


    /**
     *  SUN2000 V2R1C02
     */
    private List<DeviceInfo> sun2000V2R1C02List = new ArrayList<DeviceInfo>();

    /**
     * SUN2000V2R2US
     */
    private List<DeviceInfo> sun2000V2R2USList = new ArrayList<DeviceInfo>();

    /**
     *  SUN2000 V2R2 LOW
     */
    private List<DeviceInfo> sun2000V2R2C01List = new ArrayList<DeviceInfo>();

    /**
     *  Sun2000 V3R1
     */
    private List<DeviceInfo> sun2000V3R1List = new ArrayList<DeviceInfo>();


    /**
     *  FusionHome JP
     */
    private List<DeviceInfo> fusionHomeJpList = new ArrayList<DeviceInfo>();

    /**
     * SmartPID2000
     */
    private List<DeviceInfo> smartPid2000List = new ArrayList<DeviceInfo>();

    /**
     * pid
     */
    private List<DeviceInfo> pidList = new ArrayList<DeviceInfo>();

    /**
     * mbus
     */
    private List<DeviceInfo> mbusList = new ArrayList<DeviceInfo>();

    /**
     * Refilled on each next click from every child whose isSelect flag is true, across all groups.
     */
    private List<DeviceInfo> selectedDevices = new ArrayList<DeviceInfo>();

    /**
     * 选中设备数量
     */
    private int selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);
        intent = getIntent();
        // Integer.parseInt throws NumberFormatException if the extra is missing or not a number,
        // so callers must always pass "type" as a numeric string.
        type = Integer.parseInt(intent.getStringExtra("type"));
        LogUtils.logInfo("type == " + type);

        initViews();

        initData();

        setListeners();

    }

    /**
     * 初始化NavigationBar及布局右侧
     */
    private void initViews() {

        backButton = (ImageView) findViewById(R.id.device_select_head_layout_id).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.device_select_head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.select_device));
        RelativeLayout skipLayout = (RelativeLayout) findViewById(R.id.device_select_head_layout_id).findViewById(R.id.skip_layout);
        skipLayout.setVisibility(View.GONE);
        nextLayout = (RelativeLayout) findViewById(R.id.device_select_head_layout_id).findViewById(R.id.next_skip_layout);
        nextTextView = (TextView) findViewById(R.id.device_select_head_layout_id).findViewById(R.id.next_skip_textview);
        nextTextView.setText(getResources().getString(R.string.esn_next_str));

        deviceLinearLayout = (LinearLayout) findViewById(R.id.device_select_linearlayout);
        bgView = findViewById(R.id.device_select_bg);
        countView = (TextView) findViewById(R.id.device_select_all_num);
        // Shows 0 until the first click, when updateSelectedCount rewrites it with the real total.
        countView.setText(getResources().getString(R.string.select_device_count) + "0");
        // Only type 0 shows the select-all layout and its background; other types keep them as
        // laid out.
        if (type == 0) {
            deviceLinearLayout.setVisibility(View.VISIBLE);
            bgView.setVisibility(View.VISIBLE);
        }

        listView = (ExpandableListView) findViewById(R.id.device_select_listview);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.device_select);
        themeHelper.adjustView(layout);
        backButton.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
    }

    /**
     * 分组、初始化Adapter
     */
    private void initData() {
        // Empties the group headers and child lists before they are rebuilt from the device map.
        deviceLists.clear();
        deviceGroups.clear();
        devices = MyApplication.getDeviceByIdMap();
        is1000A = MyApplication.isWifiConnect();
        // With no devices a toast is shown, but the adapter is still created over the empty
        // groups, so the list appears empty.
        if (devices == null || devices.isEmpty()) {
            ToastUtil.showToast(getResources().getString(R.string.device_null));
        } else {
            clearSelection();
            // Upgrade mode always classifies in mode 1, which also collects the address-0 device
            // and the three kinds that only mode 1 accepts.
            if (MyApplication.isInverterUpgrade()) {
                classifyDevices(1);
            } else {
                classifyDevices(type);
            }
            buildGroups();
        }
        adapter = new DeviceSelectAdapter2(this, deviceGroups, deviceLists, type);
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
    }

    /**
     * 初始化Adapter数据
     *
     * @param attributeName 设备名称
     * @return map Adapter 使用的map
     */
    private Map<String, Object> createGroupMap(String attributeName) {
        // Every header starts unselected. "image" is set only for labels in the chain below, so
        // any other label yields a map without an "image" key.
        Map<String, Object> map = new HashMap<String, Object>();
        LogUtils.logInfo("name:::" + attributeName);
        map.put("name", attributeName);
        map.put("isSelect", false);
        if ("SmartLogger2000".equals(attributeName) || "SmartLogger1000A".equals(attributeName)) {
            // Login mode 3 picks the alternative logger image; every other mode uses the default
            // one.
            if (MyApplication.getLoginMode() == 3) {
                map.put("image", R.drawable.smart_logger_wifi_img);
            } else {
                map.put("image", R.drawable.smart_logger_img);
            }
        } else if ("PID".equals(attributeName)) {
            map.put("image", R.drawable.pid);
        } else if ("SmartPID2000".equals(attributeName)) {
            map.put("image", R.drawable.pid_v2);
        } else if ("MBUS".equals(attributeName)) {
            map.put("image", R.drawable.plc_inner);
        } else if ("SUN2000V1".equals(attributeName)) {
            map.put("image", R.drawable.sun2000_v1r1);
        } else if ("SUN2000V2R2US".equals(attributeName) || "SUN2000V2R2C01".equals(attributeName)) {
            map.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000HA".equals(attributeName)) {
            map.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000V2".equals(attributeName)) {
            map.put("image", R.drawable.sun2000_v2r1);
        } else if ("SUN2000V2R2".equals(attributeName)) {
            map.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000V2R1C02".equals(attributeName)) {
            map.put("image", R.drawable.sun2000_v2r1);
        } else if ("SUN2000V3R1".equals(attributeName)) {
            map.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000HAV2R1".equals(attributeName)) {
            map.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000FUSIONHOMEJP".equals(attributeName)) {
            map.put("image", R.drawable.fusionhome);
        }
        return map;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_bt:
                finish();
                break;
            // 下一步
            case R.id.next_skip_layout:
                // Walks every child of every group, so the result keeps group order and then child
                // order.
                selectedDevices.clear();
                /**
                 * 记录选中的物理设备，子列表
                 */
                for (int i = 0; i < deviceLists.size(); i++) {
                    for (int k = 0; k < deviceLists.get(i).size(); k++) {
                        if (deviceLists.get(i).get(k).isSelect()) {
                            selectedDevices.add(deviceLists.get(i).get(k));
                        }
                    }
                }

                // Nothing selected: a toast is shown and the screen stays open without changing
                // the shared state.
                if (selectedDevices.isEmpty()) {
                    ToastUtil.showToast(getResources().getString(R.string.pelese_selecte_device));
                } else {
                    // Replaces the shared selection: key 0 of MyApplication.getDeviceGroups() and the
                    // device info list both receive the new list.
                    MyApplication.getDeviceGroups().clear();
                    MyApplication.getDeviceGroups().put(0, selectedDevices);
                    MyApplication.setDeviceInfoList(selectedDevices);
                    // Example: if selectedGroup is 2, all three devices in group 2 are selected,
                    // and its first device's type number is in the updatable set, then type
                    // becomes 100. A partial selection gives 1.
                    if (MyApplication.isInverterUpgrade()) {
                        // isGroupAllSelected returns false for -1, and the && stops evaluation
                        // there, so isUpdatableGroup is never called with -1.
                        if (isGroupAllSelected(selectedGroup) && isUpdatableGroup(selectedGroup)) {
                            type = 100;
                        } else {
                            type = 1;
                        }
                    }
                    Intent intent = new Intent(context, SmartLoggerDeviceUpdatePackage.class);
                    // Forwards type as a string, the same form this screen parses from its own
                    // intent.
                    intent.putExtra("type", "" + type);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Judges the whole group by its first device's type number only. It returns false when
     * deviceLists is null, the index is past its end, or the group is null or empty.
     */
    public boolean isUpdatableGroup(int groupId) {
        if (deviceLists == null || deviceLists.size() <= groupId || deviceLists.get(groupId) == null
            || deviceLists.get(groupId).size() <= 0) {
            return false;
        }
        DeviceInfo deviceInfo = deviceLists.get(groupId).get(0);
        String kindId = deviceInfo.getDeviceTypeNo();
        // A null type number becomes an empty string, which matches none of the values below, so
        // the method returns false.
        if (kindId == null) {
            kindId = "";
        }
        if (kindId.equalsIgnoreCase("32771") || kindId.equalsIgnoreCase("32772")
                || kindId.equalsIgnoreCase("32774") || kindId.equalsIgnoreCase("32776")
                || kindId.equalsIgnoreCase("33856") || kindId.equalsIgnoreCase("32778")
                || kindId.equalsIgnoreCase("32779") || kindId.equalsIgnoreCase("4")
                || kindId.equalsIgnoreCase("32788") || kindId.equalsIgnoreCase("32781")) {
            return true;
        }
        return false;
    }

    /**
     * -1 means no group is chosen. An empty group passes the loop and counts as fully selected.
     */
    private boolean isGroupAllSelected(int groupPosition) {
        if (groupPosition == -1) {
            return false;
        }
        for (int i = 0; i < deviceLists.get(groupPosition).size(); i++) {
            if (!deviceLists.get(groupPosition).get(i).isSelect()) {
                return false;
            }
        }
        return true;
    }

    private void setListeners() {
        listView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {
                handleChildClick(groupPosition, childPosition);
                // Returning false marks the click as not consumed, leaving the list's default
                // child click handling in place.
                return false;
            }

            private void handleChildClick(int groupPosition, int childPosition) {
                // Upgrade mode allows one device in one group: the tapped group goes through
                // selectChild and every other group is cleared.
                if (MyApplication.isInverterUpgrade()) {
                    for (int i = 0; i < deviceGroups.size(); i++) {
                        if (i == groupPosition) {
                            selectChild(i, groupPosition, childPosition);
                        } else {
                            deselectGroup(i);
                        }
                    }
                } else if (type == 1) {
                    for (int i = 0; i < deviceGroups.size(); i++) {
                        if (i == groupPosition) {
                            toggleChild(i, childPosition);
                        } else {
                            for (int m = 0; m < deviceLists.get(i).size(); m++) {
                                deviceLists.get(i).get(m).setSelect(false);
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                updateSelectedCount();
            }
        });
    }

    private void deselectGroup(int i) {
        for (int k = 0; k < deviceLists.get(i).size(); k++) {
            deviceLists.get(i).get(k).setSelect(false);
        }
    }

    /**
     * Reads the child's state before clearing its group, so a tap on a selected child leaves the
     * whole group empty. Example: tapping the selected child 1 of group 0 clears group 0 and sets
     * selectedGroup to 0.
     */
    private void selectChild(int i, int groupPosition, int childPosition) {
        boolean isSelect = deviceLists.get(i).get(childPosition).isSelect();
        selectedGroup = groupPosition;
        /**
         * 反选
         */
        deselectAll(deviceLists.get(i));
        if (!isSelect) {
            deviceLists.get(i).get(childPosition).setSelect(true);
        }
    }

    /**
     * Leaves at most one selected child in the group: the tapped child flips and every other child
     * is cleared. Unlike selectChild, it does not update selectedGroup.
     */
    private void toggleChild(int i, int childPosition) {
        for (int m = 0; m < deviceLists.get(i).size(); m++) {
            if (m == childPosition) {
                if (!deviceLists.get(i).get(m).isSelect()) {
                    deviceLists.get(i).get(m).setSelect(true);
                } else {
                    deviceLists.get(i).get(m).setSelect(false);
                }
            } else {
                deviceLists.get(i).get(m).setSelect(false);
            }
        }
    }

    /**
     * 反选功能
     *
     * @param deviceList 设备列表
     */
    protected void deselectAll(List<DeviceInfo> deviceList) {
        for (int i = 0; i < deviceList.size(); i++) {
            deviceList.get(i).setSelect(false);
        }
    }

    /**
     * Recounts from the DeviceInfo flags each time instead of tracking changes, so the label
     * cannot drift from the real selection.
     */
    private void updateSelectedCount() {
        selectedCount = 0;
        for (int i = 0; i < deviceLists.size(); i++) {
            List<DeviceInfo> child = deviceLists.get(i);
            for (int j = 0; j < child.size(); j++) {
                if (child.get(j).isSelect()) {
                    selectedCount++;
                }
            }
        }
        countView.setText(getResources().getString(R.string.select_device_count) + String.valueOf(selectedCount));
    }

    @Override
    public void onCheckClick(int groupPosition) {
        for (int i = 0; i < deviceGroups.size(); i++) {
            if (i == groupPosition) {
                // "isSelect" is always set by createGroupMap, so unboxing never sees null.
                boolean wasSelected = (Boolean) deviceGroups.get(i).get("isSelect");
                if (!wasSelected) {
                    deviceGroups.get(i).put("isSelect", true);
                    selectedGroup = groupPosition;
                } else {
                    deviceGroups.get(i).put("isSelect", false);
                    selectedGroup = -1;
                }
                for (int k = 0; k < deviceLists.get(i).size(); k++) {
                    deviceLists.get(i).get(k).setSelect(!wasSelected);
                }
            } else {
                deviceGroups.get(i).put("isSelect", false);
                for (int k = 0; k < deviceLists.get(i).size(); k++) {
                    deviceLists.get(i).get(k).setSelect(false);
                }
            }
        }
        updateSelectedCount();
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks devices up by keys 0 to size-1, so the device map is expected to use contiguous
     * integer keys starting at 0.
     */
    private void clearSelection() {
        for (int i = 0; i < devices.size(); i++) {
            devices.get(i).setSelect(false);
        }
    }

    /**
     * The first matching branch wins, and devices that match no branch are left out of every
     * group. The mode check gates only the first four branches, so the remaining type numbers are
     * grouped in every mode.
     */
    private void classifyDevices(int mode) {
        for (int i = 0; i < devices.size(); i++) {
            // The physical address is read with equals, so each device needs a non-null address.
            // In mode 1 a device at address 0 gets its type number overwritten before it is added.
            if (devices.get(i).getPhysicalAddress().equals("0") && mode == 1) {
                devices.get(i).setDeviceTypeNo("45057");
                smartLoggerList.add(devices.get(Integer.valueOf(i)));
            } else if ("36864".equals(devices.get(i).getDeviceTypeNo()) && mode == 1) {
                smartPid2000List.add(devices.get(Integer.valueOf(i)));
            } else if ("33037".equals(devices.get(i).getDeviceTypeNo()) && mode == 1) {
                pidList.add(devices.get(Integer.valueOf(i)));
            } else if ("33036".equals(devices.get(i).getDeviceTypeNo()) && mode == 1) {
                mbusList.add(devices.get(Integer.valueOf(i)));
            } else if ("32771".equals(devices.get(i).getDeviceTypeNo())) {
                sun2000V1List.add(devices.get(Integer.valueOf(i)));
            } else if ("32779".equals(devices.get(i).getDeviceTypeNo())) {
                sun2000HAList.add(devices.get(Integer.valueOf(i)));
            } else if ("32772".equals(devices.get(i).getDeviceTypeNo())) {
                sun2000V2List.add(devices.get(Integer.valueOf(i)));
            } else if ("32774".equals(devices.get(i).getDeviceTypeNo())) {
                sun2000V2R2List.add(devices.get(Integer.valueOf(i)));
            } else if ("32778".equals(devices.get(i).getDeviceTypeNo())) {
                sun2000V2R2List.add(devices.get(Integer.valueOf(i)));
            } else if ("32776".equals(devices.get(i).getDeviceTypeNo())) {
                sun2000V2R1C02List.add(devices.get(Integer.valueOf(i)));
            } else if ("32781".equals(devices.get(i).getDeviceTypeNo())) {
                sun2000V2R2USList.add(devices.get(Integer.valueOf(i)));
            } else if ("32788".equals(devices.get(i).getDeviceTypeNo())) {
                sun2000V2R2C01List.add(devices.get(Integer.valueOf(i)));
            } else if ("33856".equals(devices.get(i).getDeviceTypeNo())) {
                LogUtils.logInfo("DeviceSoftwareVersion:" + devices.get(i).getDeviceSoftVersion());
                sun2000V3R1List.add(devices.get(Integer.valueOf(i)));
            } else if ("34816".equals(devices.get(i).getDeviceTypeNo())) {
                fusionHomeJpList.add(devices.get(Integer.valueOf(i)));
            }
        }
    }

    /**
     * Adds the non-empty lists in a fixed order. groupNum is used as the insertion index for both
     * lists, which keeps the same index in deviceGroups and deviceLists describing the same group.
     */
    private void buildGroups() {
        int groupNum = 0;

        // The address-0 group, when present, always comes first at index 0.
        if (!smartLoggerList.isEmpty()) {
            if (is1000A) {
                deviceGroups.add(0, createGroupMap("SmartLogger1000A"));
            } else {
                deviceGroups.add(0, createGroupMap("SmartLogger2000"));
            }
            deviceLists.add(0, smartLoggerList);
            groupNum++;
        }

        if (!smartPid2000List.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SmartPID2000"));
            deviceLists.add(groupNum, smartPid2000List);
            groupNum++;
        }
        if (!pidList.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("PID"));
            deviceLists.add(groupNum, pidList);
            groupNum++;
        }
        if (!mbusList.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("MBUS"));
            deviceLists.add(groupNum, mbusList);
            groupNum++;
        }
        if (!sun2000V1List.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000V1"));
            deviceLists.add(groupNum, sun2000V1List);
            groupNum++;
        }
        if (!sun2000HAList.isEmpty()) {
            // Both lists hold groupNum entries at this point, so appending here lands at index
            // groupNum just as the indexed adds do.
            deviceGroups.add(createGroupMap("SUN2000HA"));
            deviceLists.add(groupNum, sun2000HAList);
            groupNum++;
        }
        if (!sun2000V2List.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000V2"));
            deviceLists.add(groupNum, sun2000V2List);
            groupNum++;
        }
        if (!sun2000V2R2List.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000V2R2"));
            deviceLists.add(groupNum, sun2000V2R2List);
            groupNum++;
        }
        if (!sun2000V2R2FEList.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000V2R2FE"));
            deviceLists.add(groupNum, sun2000V2R2FEList);
            groupNum++;
        }

        if (!sun2000V2R1C02List.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000V2R1C02"));
            deviceLists.add(groupNum, sun2000V2R1C02List);
            groupNum++;
        }

        if (!sun2000V2R2USList.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000V2R2US"));
            deviceLists.add(groupNum, sun2000V2R2USList);
            groupNum++;
        }

        LogUtils.logInfo("sun2000V2R2LOWList.isEmpty():::" + sun2000V2R2C01List.isEmpty());
        if (!sun2000V2R2C01List.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000V2R2C01"));
            deviceLists.add(groupNum, sun2000V2R2C01List);
            groupNum++;
        }

        if (!sun2000V3R1List.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000V3R1"));
            deviceLists.add(groupNum, sun2000V3R1List);
            groupNum++;
        }

        if (!fusionHomeJpList.isEmpty()) {
            deviceGroups.add(groupNum, createGroupMap("SUN2000FUSIONHOMEJP"));
            deviceLists.add(groupNum, fusionHomeJpList);
            groupNum++;
        }

        // Logs how many groups were built, which is also the size of both deviceGroups and
        // deviceLists.
        LogUtils.logInfo("setDeviceListDate:" + groupNum);
    }
}
