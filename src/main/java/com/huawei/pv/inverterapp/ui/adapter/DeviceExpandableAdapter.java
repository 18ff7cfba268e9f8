/*
 * Backs an expandable list of device groups, where group n takes its name from groupNames, its
 * icon from groupIcons and its children from childDevices at the same index. Group headers show a
 * shortened model family name, with a child count for the SUN2000 families. Child rows show the
 * alias or name, the software version, an activation status for special models, and a status icon
 * chosen in bindIcon. Row views are recycled through view holders, so each complete child bind
 * sets every holder view rather than relying on what an earlier device left behind.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * device expandable adapter
 */
public class DeviceExpandableAdapter extends BaseExpandableListAdapter {
    private Context context = null;

    private List<String> groupNames = null;

    /**
     * getGroupView indexes this by group position, so it needs at least as many entries as
     * groupNames.
     */
    private List<Integer> groupIcons = null;

    /**
     * Never null after construction, because a null argument becomes an empty list.
     * getChildrenCount returns 0 for any group without an entry here.
     */
    private List<List<DeviceInfo>> childDevices = null;

    // device status to inverter icon
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> groupIconMap = new HashMap<Integer, Integer>();

    /**
     * Read once in the constructor, so a later change of connection mode shows only in a new
     * adapter. It picks between the Wi-Fi and the plain smart logger online icon.
     */
    private boolean wifiMode;

    public DeviceExpandableAdapter(Activity activity, List<String> devGroupNames,
            List<Integer> devGroupIcons, List<List<DeviceInfo>> childDevs) {
        this.context = activity;
        this.groupNames = devGroupNames;
        this.groupIcons = devGroupIcons;
        if (childDevs != null) {
            this.childDevices = childDevs;
        } else {
            this.childDevices = new ArrayList<List<DeviceInfo>>();
        }

        groupIconMap.put(0, R.drawable.inverter_running);
        groupIconMap.put(1, R.drawable.inverter_offline);

        groupIconMap.put(2, R.drawable.inverter_standby);
        groupIconMap.put(3, R.drawable.inverter_standby);

        groupIconMap.put(4, R.drawable.inverter_loading);

        wifiMode = MyApplication.isWifiConnect();
    }

    /**
     * rewrite getChild
     *
     * @param groupPosition groupPosition
     * @param childPosition childPosition
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.childDevices.get(groupPosition).get(childPosition);
    }

    /**
     * rewrite getChildView
     *
     * @param groupPosition groupPosition
     * @param childPosition childPosition
     * @param isLastChild   isLastChild
     * @param convertView   convertView
     * @param parent        ViewGroup
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            childViewHolder = new ChildViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.smart_logger_update_free_item, null);
            bindChildViews(view, childViewHolder);
            view.setTag(childViewHolder);
        } else {
            view = convertView;
            childViewHolder = (ChildViewHolder) view.getTag();
        }
        // A child position past the end of the group's list returns the view unchanged, possibly
        // still showing a recycled device.
        if (childDevices.get(groupPosition).size() <= childPosition) {
            return view;
        }

        DeviceInfo mDeviceInfo = childDevices.get(groupPosition).get(childPosition);
        LogUtils.logInfo("xxxxdeviceUpdate mDeviceInfo = " + mDeviceInfo);
        String deviceName = mDeviceInfo.getDeviceName();
        String deviceAlias = mDeviceInfo.getDeviceNickName();
        String currentVersion = mDeviceInfo.getDeviceSoftVersion();

        // The alias wins when it is non-empty; otherwise the device name is shown.
        if (!TextUtils.isEmpty(deviceAlias)) {
            childViewHolder.deviceName.setText(deviceAlias);
        } else {
            childViewHolder.deviceName.setText(deviceName);
        }

        // An empty or null version shows "NA".
        if (TextUtils.isEmpty(currentVersion)) {
            childViewHolder.currentVersion.setText("NA");
        } else {
            childViewHolder.currentVersion.setText(currentVersion);
        }

        // Defaults applied before bindStatus: the free state text, target version "NA" and a
        // hidden target row, so recycled rows don't keep earlier values.
        childViewHolder.activateStatus.setText(context.getResources().getString(R.string.free_state));
        childViewHolder.targetVersion.setText("NA");
        childViewHolder.targetLayout.setVisibility(View.GONE);

        bindStatus(mDeviceInfo, childViewHolder);

        bindIcon(childViewHolder, mDeviceInfo);
        return view;
    }

    private void bindStatus(DeviceInfo mDeviceInfo, ChildViewHolder childViewHolder) {
        String activateStatus = mDeviceInfo.getActivateStatus();
        // Only special models show the activation row. Status "" or "0" means free, "1" waiting
        // for activation and "2" activating. Any other value leaves the free text that
        // getChildView set earlier.
        if (DeviceCapabilityService.isSpecialModel(mDeviceInfo.getDeviceModel())) {
            if (TextUtils.isEmpty(activateStatus)) {
                childViewHolder.activateStatus
                        .setText(context.getResources().getString(R.string.free_state));
            } else if (activateStatus.equals("0")) {
                childViewHolder.activateStatus
                        .setText(context.getResources().getString(R.string.free_state));
            } else if (activateStatus.equals("1")) {
                childViewHolder.activateStatus
                        .setText(context.getResources().getString(R.string.Waiting_activation_state));
            } else if (activateStatus.equals("2")) {
                childViewHolder.activateStatus
                        .setText(context.getResources().getString(R.string.activating_state));
            }
            childViewHolder.activateLayout.setVisibility(View.VISIBLE);
        } else {
            childViewHolder.activateLayout.setVisibility(View.GONE);
        }
    }

    private void bindChildViews(View convertView, ChildViewHolder childViewHolder) {
        childViewHolder.deviceImg = (ImageView) convertView.findViewById(R.id.device_img);
        childViewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
        childViewHolder.currentVersion = (TextView) convertView.findViewById(R.id.current_version);
        childViewHolder.targetVersion = (TextView) convertView.findViewById(R.id.target_version);
        childViewHolder.activateStatus = (TextView) convertView.findViewById(R.id.activate_status);
        childViewHolder.activateLayout = (LinearLayout) convertView.findViewById(R.id.activate_status_layout);
        childViewHolder.targetLayout = (LinearLayout) convertView.findViewById(R.id.target_version_layout);
    }

    /**
     * rewrite getChildId
     *
     * @param groupPosition groupPosition
     * @param childPosition childPosition
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * rewrite getChildrenCount
     *
     * @param groupPosition groupPosition
     *
     * @return the number of child view count.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // The group count comes from groupNames, which can be longer than childDevices; such extra
        // groups report no children.
        if (groupPosition >= childDevices.size()) {
            return 0;
        }
        return this.childDevices.get(groupPosition).size();
    }

    /**
     * rewrite getGroup
     *
     * @param groupPosition groupPosition
     */
    @Override
    public Object getGroup(int groupPosition) {
        return this.groupNames.get(groupPosition);
    }

    /**
     * rewrite getGroupCount
     */
    @Override
    public int getGroupCount() {
        return this.groupNames.size();
    }

    /**
     * rewrite getGroupView
     *
     * @param groupPosition groupPosition
     * @param isExpanded    isExpanded
     * @param convertView   View
     * @param parent        ViewGroup
     *
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.device_select_name_item, null);
            groupViewHolder.name = (TextView) convertView.findViewById(R.id.device_name);
            groupViewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow_img);
            groupViewHolder.icon = (ImageView) convertView.findViewById(R.id.device_img);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        groupViewHolder.icon.setBackgroundResource(groupIcons.get(groupPosition));
        String groupName = groupNames.get(groupPosition);
        // These SUN2000 family names collapse to one label with the child count; for example,
        // "SUN2000V3R1" with 3 devices shows "SUN2000(3)". Both PID names show "PID" with no
        // count, and any other name is shown as is.
        if (groupName.equals("SUN2000V1") ||
                groupName.equals("SUN2000V2R2US") ||
                groupName.equals("SUN2000HA") ||
                groupName.equals("SUN2000V2")||
                groupName.equals("SUN2000V3R1")||
                groupName.equals("SUN2000V2R2")||
                groupName.equals("SUN2000V2R1C02")||
                groupName.equals("SUN2000HAV2R1")||
                groupName.equals("SUN2000V2R2C01")||
                groupName.equals("SUN2000FUSIONHOMEJP")) {

            groupViewHolder.name.setText("SUN2000(" + childDevices.get(groupPosition).size() + ")");
        } else if (groupName.equals("SmartPID2000") || groupName.equals("PID")) {
            groupViewHolder.name.setText("PID");
        } else {
            groupViewHolder.name.setText(groupName);
        }
        // The arrow drawable flips with the expanded state.
        if (isExpanded) {
            groupViewHolder.arrow.setBackgroundResource(R.drawable.unexpanded2);
        } else {
            groupViewHolder.arrow.setBackgroundResource(R.drawable.expand_open2);
        }
        return convertView;
    }

    /**
     * rewrite getGroupId
     *
     * @param groupPosition groupPosition
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * rewrite isEmpty
     */
    @Override
    public boolean isEmpty() {
        // Always false, so the list is never treated as empty, even when there are no groups.
        return false;
    }

    /**
     * rewrite hasStableIds
     */
    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when the lists change, so they are reported as
        // unstable.
        return false;
    }

    /**
     * rewrite areAllItemsEnabled
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * rewrite onGroupCollapsed
     *
     * @param groupPosition groupPosition
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    /**
     * rewrite onGroupExpanded
     *
     * @param groupPosition groupPosition
     */
    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    /**
     * rewrite isChildSelectable
     *
     * @param groupPosition groupPosition
     * @param childPosition childPosition
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * add device holder
     */
    public static class GroupViewHolder {
        /**
         * Views found once per inflated header and stored as its tag.
         */
        public ImageView icon = null;

        public TextView name = null;

        public ImageView arrow = null;
    }


    /**
     * add device item holder
     */
    private static final class ChildViewHolder {
        /**
         * Filled once per inflated child row by bindChildViews, so reusing the row needs no
         * further findViewById calls.
         */
        private ImageView deviceImg = null;

        private TextView deviceName = null;

        private TextView currentVersion = null;

        private TextView targetVersion = null;

        private TextView activateStatus = null;

        private LinearLayout activateLayout = null;

        private LinearLayout targetLayout = null;
    }


    // update device icon
    private void bindIcon(ChildViewHolder childViewHolder, DeviceInfo mDeviceInfo) {
        // The image is cleared before branching because a recycled view may still hold the
        // previous device's icon.
        String deviceTypeName = mDeviceInfo.getDeviceType();
        String onlineStatus = mDeviceInfo.getRunningStatus();
        String model = mDeviceInfo.getDeviceModel();

        // Precedence: special models use a type-based icon, other models with a non-empty model
        // use the status image, and a device with no model uses the smart logger icon only when
        // its status is "0". Status must be non-null when model is empty. In all other cases, no
        // icon is shown.
        childViewHolder.deviceImg.setImageDrawable(null);
        if (DeviceCapabilityService.isSpecialModel(model)) {
            bindIconByType(childViewHolder, deviceTypeName, model, mDeviceInfo);
        } else if (!TextUtils.isEmpty(model)) {
            bindOnlineIcon(childViewHolder, mDeviceInfo);
        } else if (TextUtils.isEmpty(model) && onlineStatus.equals("0")) {
            // wifiMode, fixed at construction, chooses the Wi-Fi variant of the online smart
            // logger icon.
            if (wifiMode) {
                childViewHolder.deviceImg.setImageResource(R.drawable.smart_logger_wifi_online);
            } else {
                childViewHolder.deviceImg.setImageResource(R.drawable.smart_logger_online);
            }
        }
    }

    /**
     * The image resource comes from MyApplication, based on the whole DeviceInfo.
     */
    private void bindOnlineIcon(ChildViewHolder childViewHolder, DeviceInfo mDeviceInfo) {
        int resId = MyApplication.getDeviceStatusImage(mDeviceInfo);
        childViewHolder.deviceImg.setImageResource(resId);
    }

    /**
     * Needs both a type name and a model; if either is empty, the icon stays cleared.
     */
    private void bindIconByType(ChildViewHolder childViewHolder, String deviceTypeName, String model, DeviceInfo mDeviceInfo) {
        if (!TextUtils.isEmpty(deviceTypeName) && !TextUtils.isEmpty(model)) {
            int resId = MyApplication.getInverterStatusImage(model, deviceTypeName, mDeviceInfo);
            childViewHolder.deviceImg.setImageResource(resId);
        }
    }
}
