/*
 * Feeds an ExpandableListView of upgrade packages: each group is an UpdateInfoBean, and children
 * at the same index lists the devices under it. getGroupView builds a package row showing version,
 * a file icon and a readable size. getChildView fills a cached device row with a name, a status
 * icon and the device version. Device naming uses the same priority as the device list adapter,
 * and the checkbox and radio views in the layouts are hidden on every bind.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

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
import com.huawei.pv.inverterapp.bean.UpdateInfoBean;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DeviceSelectAdapter extends BaseExpandableListAdapter {
    private Context context = null;
    private List<UpdateInfoBean> groups = null;
    /**
     * Null from the caller becomes an empty list, so getChildrenCount returns 0 for every group.
     */
    private List<List<DeviceInfo>> children = null;

    public DeviceSelectAdapter(Activity context, List<UpdateInfoBean> groups, List<List<DeviceInfo>> children) {
        this.context = context;
        this.groups = groups;
        if (children != null) {
            this.children = children;
        } else {
            this.children = new ArrayList<List<DeviceInfo>>();
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent) {
        ChildViewHolder holder;
        // A new row is inflated with its views cached in a ChildViewHolder tag; a recycled row
        // reuses that tag, so each view set below is set again on every call.
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.device_select_item, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.device_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.versionView = (TextView) convertView.findViewById(R.id.device_version);
            holder.checkBoxView = (ImageView) convertView.findViewById(R.id.device_select_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // Hidden before the bounds check, so even an out-of-range row that returns unfilled shows
        // no checkbox.
        holder.checkBoxView.setVisibility(View.GONE);
        if (children.get(groupPosition).size() <= childPosition) {
            return convertView;
        }
        DeviceInfo updateDevice = children.get(groupPosition).get(childPosition);
        String softwareVersion = updateDevice.getDeviceSoftVersion();
        String deviceAddress = updateDevice.getPhysicalAddress();
        String nanme = updateDevice.getDeviceNickName();
        String comPort = updateDevice.getPort();
        String ipAddress = updateDevice.getIpAddress();
        String comId = updateDevice.getPhysicalAddress();
        String modelId = updateDevice.getDeviceTypeNo();
        String bootloader = updateDevice.getDeviceVersion();
        boolean portIsNull = TextUtils.isEmpty(comPort);
        // Name priority: address "0" gives "Logger(Local)", model "33280" gives a Logger name from
        // the IP, then a non-empty nickname, else version plus port and address.
        if (deviceAddress.equals("0")) {
            holder.nameView.setText("Logger(Local)");
        } else if (!TextUtils.isEmpty(modelId) && modelId.equalsIgnoreCase("33280")) {
            StringBuffer bufferName = buildLoggerName(ipAddress);
            holder.nameView.setText(bufferName);
        } else if (!TextUtils.isEmpty(nanme)) {
            holder.nameView.setText(nanme);
        } else {
            setDeviceName(holder, portIsNull, softwareVersion, comPort, comId);
        }
        updateStatusIcon(updateDevice, holder);
        // The version column shows getDeviceVersion, or "NA" when it is empty.
        if (!TextUtils.isEmpty(bootloader)) {
            holder.versionView.setText(bootloader);
        } else {
            holder.versionView.setText("NA");
        }
        return convertView;
    }

    /**
     * Special models get a status-driven icon and other models a model-driven one. With no model
     * id, only address "0" gets an icon; otherwise the image is cleared.
     */
    private void updateStatusIcon(DeviceInfo updateDevice, ChildViewHolder holder) {
        String modelId = updateDevice.getDeviceTypeNo();
        String deivceAddress = updateDevice.getPhysicalAddress();
        String deviceStatus = updateDevice.getStatusCode();
        // Cleared so a recycled row never keeps another device's icon when none of the branches
        // below sets one.
        holder.iconView.setImageDrawable(null);
        if (DeviceCapabilityService.isSpecialModel(updateDevice.getDeviceTypeNo())) {
            LogUtils.logInfo(holder.nameView.getText() + "-->inverterStatic--->deviceStatus:" + deviceStatus);
            setIconByStatus(holder, deviceStatus, modelId,updateDevice);
        } else if (!TextUtils.isEmpty(modelId)) {
            setIconByModel(holder, updateDevice);
        } else if (TextUtils.isEmpty(modelId) && deivceAddress.equals("0")) {
            holder.iconView.setImageResource(R.drawable.smart_logger_online);
        }
    }
    private void setIconByStatus(ChildViewHolder holder, String deviceStatus, String model,DeviceInfo info) {
        // Both status and model must be present; otherwise the icon stays cleared.
        if (!TextUtils.isEmpty(deviceStatus) && !TextUtils.isEmpty(model)) {
            int imageResource = MyApplication.getInverterStatusImage(model, deviceStatus,info);
            holder.iconView.setImageResource(imageResource);
        }
    }

    private void setIconByModel(ChildViewHolder holder, DeviceInfo deviceInfo) {
        int imageResource = MyApplication.getDeviceStatusImage(deviceInfo);
        holder.iconView.setImageResource(imageResource);
    }

    private void setDeviceName(ChildViewHolder holder, boolean portIsNull, String softwareVersion, String comPort,
        String comId) {
        String str = buildDeviceName(portIsNull, softwareVersion, comPort, comId);
        holder.nameView.setText(str);
    }

    /**
     * With a port, version "V1", port "3" and address "7" give "V1(COM3-7)"; without a port the
     * version is returned alone.
     */
    private String buildDeviceName(boolean portIsNull, String softwareVersion, String comPort, String comId) {
        String str = "";
        if (!portIsNull) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(softwareVersion).append("(COM").append(comPort).append("-").append(comId).append(")");
            str = buffer.toString();
        } else {
            str = softwareVersion;
        }
        return str;
    }

    /**
     * Appends "(Net.c.d)" only when the trimmed IP "a.b.c.d" splits into exactly four parts; any
     * other shape leaves just "Logger".
     */
    private StringBuffer buildLoggerName(String ipAddress) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Logger");
        if (!TextUtils.isEmpty(ipAddress)) {
            String[] strs = ipAddress.trim().split("\\.");
            if (strs.length == 4) {
                buffer.append("(");
                buffer.append("Net." + strs[2]);
                buffer.append(".");
                buffer.append(strs[3]);
                buffer.append(")");
            }
        }
        return buffer;
    }

    /**
     * Groups beyond the end of children report no children instead of throwing.
     */
    public int getChildrenCount(int groupPosition) {
        if (groupPosition >= children.size()) {
            return 0;
        }
        return children.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Ids are positions, consistent with hasStableIds returning false.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * A fresh row and holder are built on every call; the passed convertView is only logged, so
     * each bind starts from the layout's defaults.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = new GroupViewHolder();
        LogUtils.logInfo(convertView + "");
        convertView = LayoutInflater.from(context).inflate(R.layout.device_select_name_item2, null);
        holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
        holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_img);
        holder.radioView = (ImageView) convertView.findViewById(R.id.radioButton);
        holder.iconView = (ImageView) convertView.findViewById(R.id.device_img);
        holder.packageView = (TextView) convertView.findViewById(R.id.device_select_name_pakage);
        holder.packageSizeView = (TextView) convertView.findViewById(R.id.device_select_name_pakage2);
        holder.packageContainer = (LinearLayout) convertView.findViewById(R.id.device_select_name_pakage_ll);
        convertView.setTag(holder);
        // Shows the size container while hiding the separate package label and the radio button.
        holder.packageContainer.setVisibility(View.VISIBLE);
        holder.packageView.setVisibility(View.GONE);
        holder.radioView.setVisibility(View.GONE);
        // The package version serves as the group title.
        String groupName = groups.get(groupPosition).getPackageVersion();
        holder.nameView.setText(groupName);
        holder.iconView.setBackgroundResource(R.drawable.file);
        String mPackageSize = formatPackageSize(groups.get(groupPosition));
        holder.packageSizeView.setText(mPackageSize);
        return convertView;
    }

    /**
     * Sizes use steps of 1024 with one decimal: 512 gives "512.0 b", 1536 gives "1.5 kb", 3145728
     * gives "3.0 MB".
     */
    private String formatPackageSize(UpdateInfoBean updateDevice) {
        LogUtils.logInfo("updateDevice.getPackageSize():" + updateDevice.getPackageSize());
        // Long.parseLong throws NumberFormatException for a null or non-numeric size, which would
        // abort the group bind.
        float sizeBytes = Long.parseLong(updateDevice.getPackageSize());
        float mKB = sizeBytes / 1024;
        float mMB = sizeBytes / 1024 / 1024;
        String mPackageSize;
        if (mKB < 1) {
            mPackageSize = new DecimalFormat("#0.0").format(sizeBytes) + " b";
        } else if (mMB < 1) {
            mPackageSize = new DecimalFormat("#0.0").format(mKB) + " kb";
        } else if (mMB >= 1) {
            mPackageSize = new DecimalFormat("#0.0").format(mMB) + " MB";
        } else {
            mPackageSize = new DecimalFormat("#0.0").format(sizeBytes) + " b";
        }
        return mPackageSize;
    }

    /**
     * Every device row is selectable, so child clicks reach the list's listener.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Reports non-empty whatever the group count.
     */
    public boolean isEmpty() {
        return false;
    }

    public void onGroupCollapsed(int groupPosition) {
    }

    public void onGroupExpanded(int groupPosition) {
    }

    /**
     * Holds a child row's views, stored as the row's tag so recycled rows skip the lookups.
     */
    public static class ChildViewHolder {
        public ImageView iconView = null;
        public TextView nameView = null;
        public TextView versionView = null;
        public ImageView checkBoxView = null;
    }

    /**
     * Holds every view of a package row; getGroupView builds a new one per call and sets it as the
     * row's tag.
     */
    public static class GroupViewHolder {
        public TextView nameView = null;
        public ImageView iconView = null;
        public ImageView arrowView = null;
        public ImageView radioView = null;
        public TextView packageView = null;
        public TextView packageSizeView = null;
        public LinearLayout packageContainer = null;
    }
}
