/*
 * Lets the user pick connected devices, grouped by device type, and a firmware package per group,
 * then hands both to an update confirmation screen. onCreate reads the "type" extra, builds the
 * views, and fills two parallel lists: groupData holds one header map per group and childData
 * holds that group's devices at the same index. The adapter's callbacks, onCheckClick and
 * onPackageClick, and child clicks change the selection flags. Each change rebuilds
 * selectedDeviceMap, keyed by group index. Package results land in updatePackageMap under the same
 * index, and the Next button joins the two maps.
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
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpdateInfoBean;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.DeviceSelectAdapter3;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter calls back into this activity for group check boxes and package buttons. The group
 * position it passes is the index shared by groupData, childData and both selection maps.
 */
public class SmartLoggerDeviceSelectActivity2 extends BaseActivity implements OnClickListener,
        DeviceSelectAdapter3.CheckClickListener, DeviceSelectAdapter3.PackageClickListener {
    private Intent intent;

    private Context context = this;

    private ImageView backButton;

    private RelativeLayout nextSkipLayout;

    private TextView titleView;

    private TextView nextTextView;

    private LinearLayout deviceLinearLayout;

    private TextView selectCountView;

    private View bgView;

    private ExpandableListView listView;

    /**
     * One header map per group, with keys "name", "isSelect", "releaseVersion" and, for recognised
     * names, "image". The adapter reads these keys.
     */
    private List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();

    /**
     * Entry i holds the same list object as one of the per-type fields below, so selection flags
     * set here are the flags on the shared DeviceInfo objects.
     */
    private List<List<DeviceInfo>> childData = new ArrayList<List<DeviceInfo>>();

    private DeviceSelectAdapter3 adapter;

    /**
     * Parsed from the "type" extra. 0 shows the selection bar; 1 turns on the gateway-type
     * branches in classifyDevices and exclusive child clicks.
     */
    private int deviceType = -1;

    private int selectedGroup = -1;

    /**
     * Taken from MyApplication.getDeviceMap() and read by index 0 to size-1, so its keys are
     * expected to run from 0 without gaps.
     */
    private Map<Integer, DeviceInfo> deviceMap = null;

    private List<DeviceInfo> loggerDevices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000V1Devices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000V2Devices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000HADevices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000V2R2Devices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000V2R2FEDevices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000V2R1C02Devices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000V2R2USDevices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000V2R2C01Devices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000V3R1Devices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> sun2000HAV2R1Devices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> fusionHomeJpDevices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> smartPid2000Devices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> pidDevices = new ArrayList<DeviceInfo>();

    private List<DeviceInfo> mbusDevices = new ArrayList<DeviceInfo>();

    /**
     * Rebuilt from scratch by updateSelectedMap after every selection change. Only groups with at
     * least one selected device get a key.
     */
    private Map<Integer, List<DeviceInfo>> selectedDeviceMap = new HashMap<Integer, List<DeviceInfo>>();

    private UpdateInfoBean selectedPackage = null;

    /**
     * Remembers which group opened the package picker, so that onActivityResult knows where to
     * store the package.
     */
    private int clickedGroup = 0;

    /**
     * Kept in step with the flags by refreshSelectedCount. The Next button refuses to continue
     * while this is 0.
     */
    private int selectedCount = 0;

    /**
     * Group index to chosen package. Entries stay even after their group is deselected; Next skips
     * groups with no selected devices.
     */
    private Map<Integer, UpdateInfoBean> updatePackageMap = new HashMap<Integer, UpdateInfoBean>();

    /**
     * Picks which label the gateway group gets in buildDeviceGroups.
     */
    private boolean useSmartLogger1000A;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_device_select);
        this.intent = this.getIntent();
        // A missing or non-numeric "type" extra makes parseInt throw NumberFormatException, so the
        // caller must always supply it.
        this.deviceType = Integer.parseInt(this.intent.getStringExtra("type"));
        // Order matters: loadDevices needs listView from initViews, and setListeners needs the
        // listView and adapter in place.
        initViews();
        loadDevices();
        setListeners();
    }

    private void initViews() {
        this.backButton = (ImageView) this.findViewById(R.id.device_select_head_layout_id).findViewById(R.id.back_bt);
        this.titleView = (TextView) this.findViewById(R.id.device_select_head_layout_id).findViewById(R.id.title_view);
        this.titleView.setText(this.getResources().getString(R.string.select_device));
        this.findViewById(R.id.device_select_head_layout_id).findViewById(R.id.skip_layout).setVisibility(View.GONE);
        this.nextSkipLayout = (RelativeLayout) this.findViewById(R.id.device_select_head_layout_id).findViewById(R.id.next_skip_layout);
        this.nextTextView = (TextView) this.findViewById(R.id.device_select_head_layout_id).findViewById(R.id.next_skip_textview);
        this.nextTextView.setText(this.getResources().getString(R.string.esn_next_str));
        this.deviceLinearLayout = (LinearLayout) this.findViewById(R.id.device_select_linearlayout);
        this.bgView = this.findViewById(R.id.device_select_bg);
        this.selectCountView = (TextView) this.findViewById(R.id.device_select_all_num);
        // The label is followed directly by the count. refreshSelectedCount rewrites it the same
        // way.
        this.selectCountView.setText(this.getResources().getString(R.string.select_device_count) + "0");
        // Only type 0 shows the count bar and background. Other types keep whatever visibility the
        // layout gives them.
        if (0 == this.deviceType) {
            this.deviceLinearLayout.setVisibility(View.VISIBLE);
            this.bgView.setVisibility(View.VISIBLE);
        }
        this.listView = (ExpandableListView) findViewById(R.id.device_select_listview);
        RelativeLayout deviceSelect = (RelativeLayout) findViewById(R.id.device_select);
        LayoutUtil.adaptLayout(deviceSelect);
        this.backButton.setOnClickListener(this);
        this.nextSkipLayout.setOnClickListener(this);
    }

    /**
     * Called only from onCreate, so the per-type lists start empty. On an empty or null device map
     * it shows a toast and still sets an adapter over the empty group lists, giving an empty
     * screen.
     */
    private void loadDevices() {
        this.childData.clear();
        this.groupData.clear();
        this.deviceMap = MyApplication.getDeviceMap();
        this.useSmartLogger1000A = MyApplication.isSmartLogger1000A();
        if (null == this.deviceMap || this.deviceMap.isEmpty()) {
            ToastUtil.showToast(this.getResources().getString(R.string.device_null));
        } else {
            // Clears flags left on the shared DeviceInfo objects by an earlier screen, because
            // they are global objects from MyApplication.
            clearDeviceSelection();
            // Inverter-upgrade mode classifies as if the type were 1, so gateway-type devices are
            // listed whatever type was passed in.
            if (MyApplication.isInverterUpgrade()) {
                classifyDevices(1);
            }else{
                classifyDevices(this.deviceType);
            }
            buildDeviceGroups();
        }

        // The adapter receives the same list objects, so it sees later flag changes after
        // notifyDataSetChanged.
        this.adapter = new DeviceSelectAdapter3(this, this.groupData, this.childData, this.deviceType);
        this.listView.setAdapter(this.adapter);
        this.listView.setGroupIndicator(null);
    }

    /**
     * Builds a header map that starts unselected with an empty release version. The image is
     * chosen by exact name, and a name with no branch gets no "image" key.
     */
    private Map<String, Object> createGroupItem(final String name) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("name", name);
        item.put("isSelect", false);
        item.put("releaseVersion", "");

        if ("SmartLogger2000".equals(name)
                || "SmartLogger1000A".equals(name)) {
            // Login mode 3 switches the gateway image to its Wi-Fi variant.
            if (MyApplication.getLoginMode() == 3) {
                item.put("image", R.drawable.smart_logger_wifi_img);
            } else {
                item.put("image", R.drawable.smart_logger_img);
            }
        } else if ("PID".equals(name)) {
            item.put("image", R.drawable.pid);
        } else if ("SmartPID2000".equals(name)) {
            item.put("image", R.drawable.pid_v2);
        } else if ("PLC".equals(name)) {
            item.put("image", R.drawable.plc_inner);
        } else if ("SUN2000V1".equals(name)) {
            item.put("image", R.drawable.sun2000_v1r1);
        } else if ("SUN2000V2R2US".equals(name)) { //SUN2000_V2R2US
            item.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000HA".equals(name)) {
            item.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000V2".equals(name)) { //SUN2000V2
            item.put("image", R.drawable.sun2000_v2r1);
        } else if ("SUN2000V2R2".equals(name)) { //SUN2000V2R2
            item.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000V2R1C02".equals(name)) { //SUN2000V2R1C02
            item.put("image", R.drawable.sun2000_v2r1);
        } else if ("SUN2000V3R1".equals(name)) {
            item.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000HAV2R1".equals(name)) {
            item.put("image", R.drawable.sun2000_v2r2);
        } else if ("SUN2000FUSIONHOMEJP".equals(name)) {
            item.put("image", R.drawable.fusionhome);
        }
        return item;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.back_bt) {
            this.finish();
        } else if (viewId == R.id.next_skip_layout) {
            // Rejects Next when no device is flagged, before any package check.
            if (0 == selectedCount) {
                LogUtils.logInfo("selectedDevice is 0!");
                ToastUtil.showToast(getResources().getString(R.string.pelese_selecte_device));
                return;
            }
            LogUtils.logInfo("updateInfoBeanMap :" + this.updatePackageMap);
            LogUtils.logInfo("selectListNeedUpdate :" + this.selectedDeviceMap);

            // At least one package must have been picked in some group.
            if (null == updatePackageMap || updatePackageMap.size() <= 0) {
                LogUtils.logInfo("select updateInfoBeanMap is null!");
                ToastUtil.showToast(getResources().getString(R.string.unselected_upgrade_bag));
                return;
            }

            // Counts groups that have both a package and selected devices. The package goes only
            // on the first selected device of each such group. Example: packages {1: p}, selection
            // {0: [a], 1: [b, c]} gives b the package, count 1, and both groups are still passed
            // on.
            int count = 0;
            for (int groupIndex : updatePackageMap.keySet()) {
                List<DeviceInfo> deviceList = selectedDeviceMap.get(groupIndex);
                if (null != deviceList && deviceList.size() > 0) {
                    count++;
                    // This must run here, after the last updateSelectedMap, because that method
                    // clears update info on every selected device.
                    deviceList.get(0).setUpdateInfo(updatePackageMap.get(groupIndex));
                }
            }

            // Continues only if some group joined a package to a selection; otherwise it shows the
            // same "no package" toast.
            if (null != selectedDeviceMap && selectedDeviceMap.size() > 0 && count > 0) {
                intent = new Intent(SmartLoggerDeviceSelectActivity2.this, SmartLoggerDeviceUpdateConfirmActivity2.class);
                // The type goes back out as a string, matching how onCreate reads it.
                intent.putExtra("type", "" + this.deviceType);
                Bundle bundle = new Bundle();
                bundle.putSerializable("packageVersion", "my");
                intent.putExtras(bundle);
                // The selection travels through the static MyApplication.getDeviceGroups() map, not the
                // intent. It is cleared first so groups from an earlier run do not remain. The
                // extras carry only the type and a "packageVersion" marker string.
                MyApplication.getDeviceGroups().clear();
                MyApplication.getDeviceGroups().putAll(selectedDeviceMap);
                startActivity(intent);
            } else {
                LogUtils.logInfo("select Package is null!");
                ToastUtil.showToast(getResources().getString(R.string.unselected_upgrade_bag));
            }
        }
    }

    /**
     * Child clicks toggle flags directly and then resync the map, the adapter and the count.
     */
    private void setListeners() {
        this.listView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // In inverter-upgrade mode any number of devices across groups can be toggled.
                if (MyApplication.isInverterUpgrade()) {
                    setChildSelected(groupPosition, childPosition);
                } else {
                    // For type 1 outside upgrade mode, a click toggles the clicked device and
                    // clears every device in all other groups, so selections stay within one
                    // group. For other types, a child click changes no flags.
                    if(deviceType==1) {
                        for (int i = 0; i < groupData.size(); i++) {
                            if (i == groupPosition) {
                                toggleDeviceInGroup(i, childPosition);
                            } else {
                                for (int j = 0; j < childData.get(i).size(); j++) {
                                    DeviceInfo device = childData.get(i).get(j);
                                    device.setSelect(false);
                                }
                            }
                        }
                    }
                }
                // Rebuild the map before notifying the adapter, so that the map and the displayed
                // flags agree.
                updateSelectedMap();
                adapter.notifyDataSetChanged();
                refreshSelectedCount();
                // Returning false leaves the click unconsumed, so the list still handles it
                // itself.
                return false;
            }
        });
    }

    /**
     * Scans every group for flagged devices and stores each non-empty list under its group index.
     * Example: flags on devices 0 and 2 of group 1 give {1: [d0, d2]}.
     */
    private void updateSelectedMap() {
        selectedDeviceMap.clear();
        for (int i = 0; i < childData.size(); i++) {
            List<DeviceInfo> items = new ArrayList<DeviceInfo>();
            for (int j = 0; j < childData.get(i).size(); j++) {
                if (childData.get(i).get(j).isSelect()) {
                    // Clears any package attached by an earlier Next press, so only the current
                    // choice in updatePackageMap applies.
                    childData.get(i).get(j).setUpdateInfo(null);
                    items.add(childData.get(i).get(j));
                }
            }
            if (items.size() > 0) {
                selectedDeviceMap.put(i, items);
            }
        }
    }

    /**
     * Flips one device's flag and records the group. Other groups are untouched.
     */
    private void setChildSelected(int groupPosition, int childPosition) {
        final boolean isSelect = childData.get(groupPosition).get(childPosition).isSelect();
        selectedGroup = groupPosition;
        if (!isSelect) {
            childData.get(groupPosition).get(childPosition).setSelect(true);
        } else {
            childData.get(groupPosition).get(childPosition).setSelect(false);
        }
    }

    /**
     * Walks the group but changes only the device at childPosition. An index outside the group
     * matches nothing and changes nothing.
     */
    private void toggleDeviceInGroup(int groupPosition, int childPosition) {
        for (int j = 0; j < childData.get(groupPosition).size(); j++) {
            DeviceInfo device = childData.get(groupPosition).get(j);
            if (j == childPosition) {
                if (!device.isSelect()) {
                    device.setSelect(true);
                } else {
                    device.setSelect(false);
                }
            }
        }
    }

    /**
     * Counts flagged devices across all groups and rewrites the label. Example: two in group 0 and
     * one in group 2 show the label followed by 3.
     */
    private void refreshSelectedCount() {
        selectedCount = 0;
        for (int i = 0; i < childData.size(); i++) {
            List<DeviceInfo> children = childData.get(i);
            for (int j = 0; j < children.size(); j++) {
                if (children.get(j).isSelect()) {
                    selectedCount = selectedCount + 1;
                }
            }
        }
        this.selectCountView.setText(getResources().getString(R.string.select_device_count) + String.valueOf(selectedCount));
    }

    /**
     * Toggles the header's "isSelect" flag and sets every child to the new state. Example: header
     * false, so all children become selected.
     */
    @Override
    public void onCheckClick(int groupPosition) {
        final boolean isSelect = (boolean) this.groupData.get(groupPosition).get("isSelect");
        if (!isSelect) {
            this.groupData.get(groupPosition).put("isSelect", true);
            selectedGroup = groupPosition;
        } else {
            this.groupData.get(groupPosition).put("isSelect", false);
            selectedGroup = -1;
        }
        for (int i = 0; i < this.childData.get(groupPosition).size(); i++) {
            DeviceInfo device = this.childData.get(groupPosition).get(i);
            // Children take the opposite of the old header state, which overrides any mixed
            // individual choices in the group.
            device.setSelect(!isSelect);
        }
        refreshSelectedCount();
        updateSelectedMap();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Resets the flag on every device in the global map, reading keys 0 to size-1.
     */
    private void clearDeviceSelection() {
        for (int i = 0; i < deviceMap.size(); i++) {
            deviceMap.get(i).setSelect(false);
        }
    }

    /**
     * Sorts each device into one per-type list by its type number string. The first four checks
     * apply only when type is 1; the later ones apply for any type. A device that matches no
     * branch is left out of every group. The first matching branch wins.
     */
    private void classifyDevices(final int type) {
        for (int i = 0; i < deviceMap.size(); i++) {
            //SmartLogger设备  网关
            if (deviceMap.get(i).getPhysicalAddress().equals("0") && type == 1) {
                // Physical address "0" marks the gateway entry. Its type number is overwritten on
                // the shared object before it is listed.
                deviceMap.get(i).setDeviceTypeNo("45057");
                this.loggerDevices.add(deviceMap.get(i));
            }
            else if ("36864".equals(deviceMap.get(i).getDeviceTypeNo()) && type == 1) {
                //smartpid2000
                this.smartPid2000Devices.add(deviceMap.get(i));
            }
            //PID
            else if ("33037".equals(deviceMap.get(i).getDeviceTypeNo()) && type == 1) {
                this.pidDevices.add(deviceMap.get(i));
            }
            //MBUS
            else if ("33036".equals(deviceMap.get(i).getDeviceTypeNo()) && type == 1) {
                this.mbusDevices.add(deviceMap.get(i));
            }
            //Sun2000V1
            else if ("32771".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.sun2000V1Devices.add(deviceMap.get(i));
            }
            //Sun2000HA
            else if ("32779".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.sun2000HADevices.add(deviceMap.get(i));
            }
            //Sun2000V2
            else if ("32772".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.sun2000V2Devices.add(deviceMap.get(i));
            }
            //Sun2000V2R2
            else if ("32774".equals(deviceMap.get(i).getDeviceTypeNo())
                    || "32778".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.sun2000V2R2Devices.add(deviceMap.get(i));
            }
            //Sun2000V2R1C02
            else if ("32776".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.sun2000V2R1C02Devices.add(deviceMap.get(i));
            }
            //Sun2000V2R2US
            else if ("32781".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.sun2000V2R2USDevices.add(deviceMap.get(i));
            }
            //Sun2000V2R2C01
            else if ("SUN2000V2R2C01".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.sun2000V2R2C01Devices.add(deviceMap.get(i));
            }
            //Sun2000V3R1
            else if ("33856".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.sun2000V3R1Devices.add(deviceMap.get(i));
            }
            else if ("34816".equals(deviceMap.get(i).getDeviceTypeNo())) {
                this.fusionHomeJpDevices.add(deviceMap.get(i));
            }
        }
    }

    /**
     * Adds a group for each non-empty per-type list in a fixed order, appending the header and the
     * device list at the same position. Example: a non-empty gateway list and a non-empty PID list
     * give group 0 for the gateway and group 1 for the PID devices, with count ending at 2.
     */
    private void buildDeviceGroups() {
        // Next free group position, which keeps groupData and childData indices paired.
        int count = 0;
        if (!this.loggerDevices.isEmpty()) {
            if (this.useSmartLogger1000A) {//SmartLogger1000A
                this.groupData.add(count, createGroupItem("SmartLogger1000A"));
            } else {//SmartLogger2000
                this.groupData.add(count, createGroupItem("SmartLogger2000"));
            }
            // The list object itself is stored, not a copy, so flag changes made through childData
            // show up in loggerDevices.
            this.childData.add(count, this.loggerDevices);
            count++;
        }
        if (!this.smartPid2000Devices.isEmpty()) {
            //SmartPID2000
            groupData.add(count, createGroupItem("SmartPID2000"));
            childData.add(count, smartPid2000Devices);
            count++;
        }

        if (!this.pidDevices.isEmpty()) {
            //PID
            groupData.add(count, createGroupItem("PID"));
            childData.add(count, pidDevices);
            count++;
        }

        if (!this.mbusDevices.isEmpty()) {
            //MBUS
            groupData.add(count, createGroupItem("MBUS"));
            childData.add(count, mbusDevices);
            count++;
        }

        if (!this.sun2000V1Devices.isEmpty()) {
            //SUN2000V1
            groupData.add(count, createGroupItem("SUN2000V1"));
            childData.add(count, sun2000V1Devices);
            count++;
        }
        if (!this.sun2000HADevices.isEmpty()) {
            // SUN2000_HA
            groupData.add(createGroupItem("SUN2000HA"));
            childData.add(count, sun2000HADevices);
            count++;
        }
        if (!this.sun2000V2Devices.isEmpty()) {
            //SUN2000V2
            groupData.add(count, createGroupItem("SUN2000V2"));
            childData.add(count, sun2000V2Devices);
            count++;
        }
        if (!this.sun2000V2R2Devices.isEmpty()) {
            //SUN2000V2R2
            groupData.add(count, createGroupItem("SUN2000V2R2"));
            childData.add(count, sun2000V2R2Devices);
            count++;
        }
        if (!this.sun2000V2R2FEDevices.isEmpty()) {
            //SUN2000_V2R2_FE
            groupData.add(count, createGroupItem("SUN2000V2R2FE"));
            childData.add(count, sun2000V2R2FEDevices);
            count++;
        }
        if (!this.sun2000V2R1C02Devices.isEmpty()) {
            //SUN2000V2R1C02
            groupData.add(count, createGroupItem("SUN2000V2R1C02"));
            childData.add(count, sun2000V2R1C02Devices);
            count++;
        }
        if (!this.sun2000V2R2USDevices.isEmpty()) {
            //SUN2000V2R2US
            groupData.add(count, createGroupItem("SUN2000V2R2US"));
            childData.add(count, sun2000V2R2USDevices);
            count++;
        }
        if (!this.sun2000V2R2C01Devices.isEmpty()) {
            //SUN2000V2R2C01
            groupData.add(count, createGroupItem("SUN2000V2R2C01"));
            childData.add(count, sun2000V2R2C01Devices);
            count++;
        }
        if (!this.sun2000V3R1Devices.isEmpty()) {
            //SUN2000V3R1
            groupData.add(count, createGroupItem("SUN2000V3R1"));
            childData.add(count, sun2000V3R1Devices);
            count++;
        }

        if (!this.sun2000HAV2R1Devices.isEmpty()) {
            //SUN2000_HA_V2R1
            groupData.add(count, createGroupItem("SUN2000HAV2R1"));
            childData.add(count, sun2000HAV2R1Devices);
            count++;
        }

        if (!this.fusionHomeJpDevices.isEmpty()) {
            //SUN2000FUSIONHOMEJP
            groupData.add(count, createGroupItem("SUN2000FUSIONHOMEJP"));
            childData.add(count, fusionHomeJpDevices);
            count++;
        }

        // Logs how many groups were built.
        LogUtils.logInfo("setDeviceListDate:" + count);
    }

    /**
     * Opens the package picker for one group, passing that group's first device as the
     * "packageVersion" extra. This relies on every built group being non-empty.
     */
    @Override
    public void onPackageClick(int groupPosition) {
        LogUtils.logInfo("getpakageselect itemList:" + this.childData);
        // Set before the picker opens, because the result comes back asynchronously and carries no
        // group index.
        clickedGroup = groupPosition;
        Intent packageIntent = new Intent(context, SmartLoggerDeviceUpdatePackage2.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("packageVersion", this.childData.get(groupPosition).get(0));
        packageIntent.putExtras(bundle);
        // Request code 200, but onActivityResult does not look at the code.
        startActivityForResult(packageIntent, 200);
    }

    /**
     * Receives the package chosen for the clicked group.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned intent with extras is treated as a package choice, whatever the result
        // code.
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                selectedPackage = (UpdateInfoBean) extras.getSerializable("packageVersion");
                // A new pick for the same group replaces the earlier one, because the map is keyed
                // by group index.
                this.updatePackageMap.put(clickedGroup, selectedPackage);
                LogUtils.logInfo("updateDevice.getPackageVersion:" + selectedPackage.getPackageVersion());
                // The header's "releaseVersion" is what the adapter shows for the chosen package.
                // notifyDataSetChanged then redraws it.
                this.groupData.get(clickedGroup).put("releaseVersion", selectedPackage.getPackageVersion());
                adapter.notifyDataSetChanged();
            }
        }
    }

}
