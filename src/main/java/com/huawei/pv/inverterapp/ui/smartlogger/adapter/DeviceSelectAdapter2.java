/*
 * Fills an ExpandableListView of device groups for selection. Groups are maps read by the keys
 * name, isSelect and image, and the DeviceInfo list at the same index holds each group's children.
 * Each child row shows a derived name, a status or type image, a version (NA when empty) and a
 * check icon. The style of that icon depends on MyApplication.isInverterUpgrade,
 * isMultiSelectGroup and selectMode. In upgrade mode, getGroupView also writes each multi-select
 * group's isSelect entry from its children. Tapping a group check box passes the group index to
 * the hosting Activity through OnCheckClickListener.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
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

public class DeviceSelectAdapter2 extends BaseExpandableListAdapter {
    private Context context = null;
    private List<Map<String, Object>> groups = null;
    private List<List<DeviceInfo>> children = null;
    /**
     * The constructor maps status codes 0 to 4 to drawables; codes 2 and 3 share the standby
     * image.
     */
    private Map<Integer, Integer> statusImageMap = new HashMap<Integer, Integer>();
    /**
     * Wi-Fi state is read once at construction, so the local logger icon does not follow later
     * connection changes.
     */
    private boolean isWifi;

    // Selection style: 0 and 1 use different check icons
    private int selectMode = -1;

    /**
     * A null children list becomes an empty one, so every group then counts zero children; groups
     * is used as given and must not be null.
     */
    public DeviceSelectAdapter2(final Activity context, List<Map<String, Object>> groups,
    List<List<DeviceInfo>> children, int selectMode) {
        super();
        this.context = context;
        this.groups = groups;
        this.selectMode = selectMode;
        if (children != null) {
            this.children = children;
        } else {
            this.children = new ArrayList<List<DeviceInfo>>();
        }
        statusImageMap.put(0, R.drawable.inverter_running);
        statusImageMap.put(1, R.drawable.inverter_offline);
        statusImageMap.put(2, R.drawable.inverter_standby);
        statusImageMap.put(3, R.drawable.inverter_standby);
        statusImageMap.put(4, R.drawable.inverter_loading);
        isWifi = MyApplication.isWifiConnect();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Has no bounds guard, unlike getChildrenCount.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions within the group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertview,
        ViewGroup parent) {
        ChildViewHolder childViewHolder;
        // Child rows are inflated once and then reused through the holder kept in the tag.
        if (convertview == null) {
            childViewHolder = new ChildViewHolder();
            convertview = LayoutInflater.from(context).inflate(R.layout.device_select_item, null);
            childViewHolder.statusView = (ImageView) convertview.findViewById(R.id.device_img);
            childViewHolder.nameView = (TextView) convertview.findViewById(R.id.device_name);
            childViewHolder.versionView = (TextView) convertview.findViewById(R.id.device_version);
            childViewHolder.checkView = (ImageView) convertview.findViewById(R.id.device_select_checkBox);
            convertview.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertview.getTag();
        }

        // A position past the end of the group's list returns the row unbound, so it may still
        // show a recycled device.
        if (children.get(groupPosition).size() <= childPosition) {
            return convertview;
        }

        DeviceInfo device = children.get(groupPosition).get(childPosition);

        String esn = device.getDeviceEsn();
        String searchDeviceMode = device.getDeviceNum();
        String devNameDT = device.getDeviceNickName();
        String fusionPortModel = device.getPort();
        String hostPortCode = device.getIpAddress();
        String topLoggerPortCode = device.getPhysicalAddress();
        String deviceTypeId = device.getDeviceTypeNo();
        String version = device.getDeviceVersion();

        boolean isNameNull = false;
        // A device without a port falls back to its bare ESN as its name.
        isNameNull = TextUtils.isEmpty(fusionPortModel) ? true : false;

        // Names are chosen in this order: device number 0 gives Logger(Local), type 33280 a logger
        // name, then the nickname, then the ESN-based name. getDeviceNum must not be null here.
        if (searchDeviceMode.equals("0")) {
            childViewHolder.nameView.setText("Logger(Local)");
        } else if (!TextUtils.isEmpty(deviceTypeId) && deviceTypeId.equalsIgnoreCase("33280")) { // networked logger, named by its IP
            StringBuffer name = buildLoggerName(hostPortCode);
            childViewHolder.nameView.setText(name);
        } else {
            if (!TextUtils.isEmpty(devNameDT)) {
                childViewHolder.nameView.setText(devNameDT);
            } else {
                setChildName(childViewHolder, isNameNull, esn, fusionPortModel, topLoggerPortCode);
            }
        }

        // According to the device operating status and device type id, obtain the corresponding pictures
        setStatusImage(device, childViewHolder);
        if (!TextUtils.isEmpty(version)) {
            childViewHolder.versionView.setText(version);
        } else {
            childViewHolder.versionView.setText("NA");
        }
        // In upgrade mode, groups accepted by isMultiSelectGroup use the icon_select and
        // icon_unselected pair, and other groups use the single-choice pair. Outside upgrade mode,
        // updateCheckBox picks the icon by selectMode.
        if (MyApplication.isInverterUpgrade()) {
            if (isMultiSelectGroup(groupPosition)) {
                if (children.get(groupPosition).get(childPosition).isSelect()) {
                    childViewHolder.checkView
                    .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_select));
                } else {
                    childViewHolder.checkView
                    .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_unselected));
                }
            } else {
                if (children.get(groupPosition).get(childPosition).isSelect()) {
                    childViewHolder.checkView
                    .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_box_select_single));
                } else {
                    childViewHolder.checkView
                    .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_box_normal_single));
                }
            }
        } else {
            updateCheckBox(device, childViewHolder);
        }
        return convertview;
    }

    /**
     * Clears the image first, so a recycled row keeps no old icon when no branch applies.
     * Inverters, as judged by DeviceCapabilityService, take a status-based image, and other typed
     * devices take a type-based one. An untyped device with number 0 gets a logger icon chosen by
     * isWifi, and any other device is left without an image.
     */
    private void setStatusImage(DeviceInfo device, ChildViewHolder childViewHolder) {
        String deviceTypeId = device.getDeviceTypeNo();
        String searchDeviceMode = device.getDeviceNum();
        String deviceStatus = device.getStatusCode();
        childViewHolder.statusView.setImageDrawable(null);
        if (DeviceCapabilityService.isInverter(device.getDeviceTypeNo())) {
            LogUtils.logInfo(childViewHolder.nameView.getText() + "-->inverterStatic--->deviceStatus:" + deviceStatus);
            setDeviceImage(childViewHolder, deviceStatus, deviceTypeId, device);
        } else if (!TextUtils.isEmpty(deviceTypeId)) {
            setDeviceImageByType(childViewHolder, device);
        } else if (TextUtils.isEmpty(deviceTypeId) && searchDeviceMode.equals("0")) {
            if (isWifi) {
                childViewHolder.statusView.setImageResource(R.drawable.smart_logger_wifi_online);
            } else {
                childViewHolder.statusView.setImageResource(R.drawable.smart_logger_online);
            }
        }
    }


    /**
     * Unselected devices always get icon_unselected. Selected ones get the white icon in mode 0
     * and icon_select in mode 1; any other mode leaves the recycled background as it was.
     */
    private void updateCheckBox(DeviceInfo device, ChildViewHolder childViewHolder) {
        if (device.isSelect()) {
            if (selectMode == 0) {
                childViewHolder.checkView
                .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_select_white));
            } else if (1 == selectMode) {
                childViewHolder.checkView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_select));
            }
        } else {
            childViewHolder.checkView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_unselected));
        }
    }

    /**
    * Set device image by status and type
    */
    private void setDeviceImage(ChildViewHolder childViewHolder, String deviceStatus, String deviceTypeId, DeviceInfo device) {
        // Without a status or type, the image stays cleared.
        if (TextUtils.isEmpty(deviceStatus) || TextUtils.isEmpty(deviceTypeId)) {
            return;
        }
        // The drawable comes from MyApplication and is chosen from the type, the status and the
        // device itself.
        int drawableResource = MyApplication.getInverterStatusImage(deviceTypeId, deviceStatus, device);
        childViewHolder.statusView.setImageResource(drawableResource);
    }

    /**
     * Set device image by type
     */
    private void setDeviceImageByType(ChildViewHolder childViewHolder, DeviceInfo device) {
        int drawableResource = MyApplication.getDeviceIconImage(device);
        childViewHolder.statusView.setImageResource(drawableResource);
    }

    private void setChildName(ChildViewHolder childViewHolder, boolean isNameNull, String esn,
                              String fusionPortModel, String topLoggerPortCode) {
        String name = buildDeviceName(isNameNull, esn, fusionPortModel, topLoggerPortCode);
        childViewHolder.nameView.setText(name);
    }

    /**
     * Joins ESN, port and physical address; for example, ESN ABC with port 2 and address 5 gives
     * ABC(COM2-5). With an empty port, the ESN alone is returned.
     */
    private String buildDeviceName(boolean isNameNull, String esn, String fusionPortModel, String topLoggerPortCode) {
        if (!isNameNull) {
            return new StringBuffer().append(esn).append("(COM").append(fusionPortModel).append("-")
                .append(topLoggerPortCode).append(")").toString();

        } else {
            return esn;
        }
    }

    /**
     * Uses the last two dot-separated parts of the trimmed value, so w.x.y.z gives
     * Logger(Net.y.z); an empty value, or one without exactly four parts, gives Logger alone.
     */
    private StringBuffer buildLoggerName(String hostPortCodeIp) {
        StringBuffer name = new StringBuffer();
        name.append("Logger");
        if (!TextUtils.isEmpty(hostPortCodeIp)) {
            String[] ipStge = hostPortCodeIp.trim().split("\\.");
            if (ipStge.length == 4) {
                name.append("(Net.").append(ipStge[2]).append(".").append(ipStge[3]).append(")");
            }
        }
        return name;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups past the end of children count as empty, which covers a null children list or one
        // shorter than groups.
        if (groupPosition >= children.size()) {
            return 0;
        }
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is only logged, so group rows are
        // never reused.
        GroupViewHolder groupViewHolder = new GroupViewHolder();
        LogUtils.logInfo("" + convertView);
        convertView = LayoutInflater.from(context).inflate(R.layout.device_select_name_item, null);
        groupViewHolder.nameView = (TextView) convertView.findViewById(R.id.device_name);
        groupViewHolder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_img);
        groupViewHolder.checkView = (ImageView) convertView.findViewById(R.id.radioButton);
        groupViewHolder.iconView = (ImageView) convertView.findViewById(R.id.device_img);
        convertView.setTag(groupViewHolder);
        // In upgrade mode, multi-select groups show the box and store in isSelect whether every
        // child is selected, so rendering updates the group map. Other groups make the box
        // invisible, though it keeps its space in the layout.
        if (MyApplication.isInverterUpgrade()) {
            groupViewHolder.checkView.setVisibility(View.VISIBLE);
            if (isMultiSelectGroup(groupPosition)) {
                // All selected
                if (isGroupAllSelected(groupPosition)) {
                    groups.get(groupPosition).put("isSelect", true);
                    groupViewHolder.checkView.setBackgroundResource(R.drawable.icon_select);
                } else {
                    groups.get(groupPosition).put("isSelect", false);
                    groupViewHolder.checkView.setBackgroundResource(R.drawable.icon_unselected);
                }
            } else {
                groupViewHolder.checkView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Outside upgrade mode, the box appears only for selectMode 0 and mirrors isSelect,
            // which must then be present as a Boolean in the map.
            if (selectMode == 0) {
                groupViewHolder.checkView.setVisibility(View.VISIBLE);
                // All selected
                if ((Boolean) groups.get(groupPosition).get("isSelect")) {
                    groupViewHolder.checkView.setBackgroundResource(R.drawable.check_box_select_single);
                } else {
                    groupViewHolder.checkView.setBackgroundResource(R.drawable.check_box_normal_single);
                }
            } else {
                groupViewHolder.checkView.setVisibility(View.GONE);
            }
        }
        // The name key must be present. The listed SUN2000 variants share the label SUN2000 plus
        // the child count, so SUN2000V3R1 with 6 children shows SUN2000(6); SmartPID2000 shows as
        // PID.
        String deviceName = groups.get(groupPosition).get("name").toString();
        LogUtils.logInfo("deviceName:::" + deviceName);
        if (deviceName.equals("SUN2000V1") || deviceName.equals("SUN2000V2R2US")
        || deviceName.equals("SUN2000HA")
             || deviceName
             .equals("SUN2000V2") || deviceName.equals("SUN2000V2R2")
        || deviceName.equals("SUN2000V3R1") || deviceName.equals("SUN2000V2R1C02")
        || deviceName.equals("SUN2000HAV2R1")
        || deviceName.equals("SUN2000V2R2C01")
        || deviceName.equals("SUN2000FUSIONHOMEJP")) {
            groupViewHolder.nameView.setText("SUN2000" + "(" + getChildrenCount(groupPosition) + ")");
        } else if (deviceName.equals("SmartPID2000") || deviceName.equals("PID")) {
            groupViewHolder.nameView.setText("PID");
        } else {
            groupViewHolder.nameView.setText(deviceName);
        }
        // When present, image must be an Integer drawable id; otherwise the inverter icon is used.
        if (groups.get(groupPosition).get("image") != null) {
            groupViewHolder.iconView.setBackgroundResource((Integer) groups.get(groupPosition).get(
            "image"));
        } else {
            groupViewHolder.iconView.setBackgroundResource(R.drawable.inverter);
        }
        if (isExpanded) {
            groupViewHolder.arrowView.setBackgroundResource(R.drawable.unexpanded2);
        } else {
            groupViewHolder.arrowView.setBackgroundResource(R.drawable.expand_open2);
        }
        // The listener is rebound on every call so that it carries this group's position.
        bindCheckListener(groupPosition, groupViewHolder);
        return convertView;
    }

    /**
     * Stops at the first unselected child. An empty group would count as all selected, but
     * isMultiSelectGroup rejects empty groups before this is reached.
     */
    private boolean isGroupAllSelected(int groupPosition) {
        boolean result = true;
        for (int i = 0; i < children.get(groupPosition).size(); i++) {
            if (!children.get(groupPosition).get(i).isSelect()) {
                result = false;
                break;
            }
        }
        return result;
    }

    private void bindCheckListener(final int groupPosition, final GroupViewHolder groupViewHolder) {
        groupViewHolder.checkView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The context is cast on each tap, so the Activity given to the constructor must
                // implement OnCheckClickListener; the cast result also replaces the public
                // callback field.
                callback = (OnCheckClickListener) context;
                callback.onCheckClick(groupPosition);
            }
        });
    }

    /**
    * Update select status, callback event
    */
    public interface OnCheckClickListener {
        /**
         * Receives the index of the group whose check box was tapped.
         */
        public void onCheckClick(int parentPosition);
    }

    /**
     * Assigned from the context on every tap; nothing else in this adapter sets it.
     */
    public OnCheckClickListener callback;

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, even when there are no groups.
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    }

    /**
     * Decides from the first child's type only, treating a null type as empty text. A missing,
     * null or empty group is never multi-select. Both getChildView and getGroupView use this to
     * choose icons.
     */
    public boolean isMultiSelectGroup(int groupPosition) {
        if (children != null && children.size() > groupPosition
            && children.get(groupPosition) != null && children.get(groupPosition).size() > 0) {
            DeviceInfo device = children.get(groupPosition).get(0);
            String deviceType = device.getDeviceTypeNo() == null ? "" : device.getDeviceTypeNo();
            return deviceType.equalsIgnoreCase("32771")
                || deviceType.equalsIgnoreCase("32772")
                || deviceType.equalsIgnoreCase("32774") || deviceType.equalsIgnoreCase("32776")
            || deviceType.equalsIgnoreCase("33856") || deviceType.equalsIgnoreCase("32778")
            || deviceType.equalsIgnoreCase("32779") || deviceType.equalsIgnoreCase("4")
            || deviceType.equalsIgnoreCase("32788") || deviceType.equalsIgnoreCase("32781")
            || deviceType.equalsIgnoreCase("34816");
        }
        return false;
    }

    /**
     * Holds the views of one group row; getGroupView creates a new one on every call.
     */
    public static class GroupViewHolder {
        // Device name
        public TextView nameView = null;
        // Group icon
        public ImageView iconView = null;
        // Up and down arrows
        public ImageView arrowView = null;
        // Group select the check box
        public ImageView checkView = null;
    }

    /**
     * Holds the views of one child row, kept in the row tag for reuse.
     */
    public static class ChildViewHolder {
        // Device running status
        public ImageView statusView = null;
        // Device name or ESN
        public TextView nameView = null;
        // Version number
        public TextView versionView = null;
        // Select check box
        public ImageView checkView = null;
    }

}
