/*
 * Feeds an ExpandableListView of devices. Each group is a label from groupNames, and its children
 * are the DeviceInfo list at the same index in children. getGroupView inflates or reuses a group
 * row, rewrites some labels and picks the arrow from the expansion state. getChildView fills a
 * cached ChildHolder: fillDeviceName sets the name, then setIconAndStatus (special models) or
 * updateStatus (other models) sets icon and status, and setStatusText may finally replace the
 * status with an IP line for loggers. The IP label and the Wi-Fi mode are read once in the
 * constructor.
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

public class DeviceListAdapter extends BaseExpandableListAdapter {
    /**
     * Child lists indexed like groupNames. The constructor substitutes an empty list for null, so
     * getChildrenCount then reports 0 for every group instead of failing.
     */
    private List<List<DeviceInfo>> children = null;
    private Context context = null;
    /**
     * Group labels; their count alone sets getGroupCount, so children may be shorter and the extra
     * groups simply have no children.
     */
    private List<String> groupNames = null;
    private Map<Integer, Integer> iconByStatus = new HashMap();
    /**
     * Resource prefix read once; setStatusText appends the logger IP, or "NA", to it.
     */
    private String ipAddressLabel;
    /**
     * Captured once at construction, so a later Wi-Fi change does not switch the local logger icon
     * until a new adapter is built.
     */
    private boolean wifiMode;

    /**
     * Views found on the first inflation of a child row, stored as the row's tag so that recycled
     * rows skip findViewById.
     */
    private static class ChildHolder {
        private ImageView iconView = null;
        private TextView nameView = null;
        private TextView powerView = null;
        private TextView statusView = null;
    }

    /**
     * Cached name and arrow views of a group row, kept as the row's tag.
     */
    private static class GroupHolder {
        private ImageView arrowView = null;
        private TextView nameView = null;
    }

    /**
     * Keeps the caller's lists themselves, so later edits to them show up only after the adapter
     * is notified of a data change.
     */
    public DeviceListAdapter(Activity activity, List<String> groupNames, List<List<DeviceInfo>> children) {
        this.context = activity;
        this.groupNames = groupNames;
        if (children != null) {
            this.children = children;
        } else {
            this.children = new ArrayList();
        }
        this.iconByStatus.put(Integer.valueOf(0), Integer.valueOf(R.drawable.inverter_running));
        this.iconByStatus.put(Integer.valueOf(1), Integer.valueOf(R.drawable.inverter_offline));
        this.iconByStatus.put(Integer.valueOf(2), Integer.valueOf(R.drawable.inverter_standby));
        this.iconByStatus.put(Integer.valueOf(3), Integer.valueOf(R.drawable.inverter_standby));
        this.iconByStatus.put(Integer.valueOf(4), Integer.valueOf(R.drawable.inverter_loading));
        this.ipAddressLabel = this.context.getResources().getString(R.string.ip_address);
        this.wifiMode = MyApplication.isWifiConnect();
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return this.children.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are child positions, unique only within one group, which matches hasStableIds returning
     * false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildHolder childHolder;
        View itemView;
        // A recycled row keeps its previous text, icon and visibility, so every view the branches
        // below touch must be set again on each call.
        if (view == null) {
            ChildHolder newHolder = new ChildHolder();
            itemView = LayoutInflater.from(this.context).inflate(R.layout.smart_logger_device_details_item, null);
            newHolder.iconView = (ImageView) itemView.findViewById(R.id.device_img);
            newHolder.nameView = (TextView) itemView.findViewById(R.id.device_name);
            newHolder.statusView = (TextView) itemView.findViewById(R.id.device_status);
            newHolder.powerView = (TextView) itemView.findViewById(R.id.today_power);
            itemView.setTag(newHolder);
            childHolder = newHolder;
        } else {
            childHolder = (ChildHolder) view.getTag();
            itemView = view;
        }
        // A child position past the group's list returns the row unfilled instead of throwing.
        if (this.children.get(groupPosition).size() <= childPosition) {
            return itemView;
        }
        DeviceInfo deviceInfo = this.children.get(groupPosition).get(childPosition);
        LogUtils.logInfo("mDeviceInfo:" + deviceInfo.toString() + "/n");
        String deviceAddress = deviceInfo.getPhysicalAddress();
        String deviceStatus = deviceInfo.getStatusCode();
        String deviceName = deviceInfo.getDeviceName();
        String comPort = deviceInfo.getPort();
        String ipAddress = deviceInfo.getIpAddress();
        String modelId = deviceInfo.getDeviceTypeNo();
        // A blank port decides whether the fallback name gets a (COM…) suffix.
        fillDeviceName(childHolder, deviceInfo, isBlank(comPort));
        // Special models show the device name in the status field and make the power view visible;
        // all others hide the power view and show a status text.
        if (DeviceCapabilityService.isSpecialModel(modelId)) {
            LogUtils.logInfo(childHolder.nameView.getText() + "-->inverterStatic--->deviceStatus:" + deviceStatus);
            setIconAndStatus(childHolder, deviceStatus, deviceName, modelId, deviceInfo);
        } else {
            updateStatus(childHolder, deviceInfo);
        }
        // Runs last so that, for model id "33280" or address "0", the IP line overwrites the
        // status text set above.
        setStatusText(childHolder, deviceAddress, ipAddress, modelId);
        return itemView;
    }

    /**
     * Chooses the name by priority: address "0" gives "Logger(Local)", model id "33280" gives a
     * Logger name built from the IP, a non-empty nickname is used as is, and otherwise the name
     * comes from software version, port and address.
     */
    private void fillDeviceName(ChildHolder holder, DeviceInfo mDeviceInfo, boolean comPortIsNull) {
        String softWareVersion = mDeviceInfo.getDeviceSoftVersion();
        String mDeviceAddress = mDeviceInfo.getPhysicalAddress();
        String mName = mDeviceInfo.getDeviceNickName();
        String comPort = mDeviceInfo.getPort();
        String mLoggerIp = mDeviceInfo.getIpAddress();
        String comId = mDeviceInfo.getPhysicalAddress();
        String mDeviceModelId = mDeviceInfo.getDeviceTypeNo();
        if (mDeviceAddress.equals("0")) {
            holder.nameView.setText("Logger(Local)");
        } else if (!TextUtils.isEmpty(mDeviceModelId) && mDeviceModelId.equalsIgnoreCase("33280")) {
            StringBuffer bufferName = buildLoggerName(mLoggerIp);
            holder.nameView.setText(bufferName);
        } else if (!TextUtils.isEmpty(mName)) {
            holder.nameView.setText(mName);
        } else {
            setDeviceName(holder, comPortIsNull, softWareVersion, comPort, comId);
        }
    }

    /**
     * True for null or empty text.
     */
    private boolean isBlank(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        return false;
    }

    /**
     * Leaves the status untouched for every device that is neither model "33280" nor at address
     * "0"; for those two, an empty IP shows the label followed by "NA".
     */
    private void setStatusText(ChildHolder holder, String deviceAddress, String loggerIp, String deviceModelId) {
        if ((!TextUtils.isEmpty(deviceModelId) && deviceModelId.equalsIgnoreCase("33280")) || deviceAddress.equals("0")) {
            if (TextUtils.isEmpty(loggerIp)) {
                holder.statusView.setText(this.ipAddressLabel + "NA");
            } else {
                holder.statusView.setText(this.ipAddressLabel + loggerIp);
            }
        }
    }

    private void setDeviceName(ChildHolder holder, boolean comPortIsNull, String softWareVersion, String comPort, String comId) {
        String str = buildDeviceName(comPortIsNull, softWareVersion, comPort, comId);
        holder.nameView.setText(str);
    }

    /**
     * With a port, version "V1", port "2" and address "5" give "V1(COM2-5)"; without a port the
     * version alone is the name.
     */
    private String buildDeviceName(boolean comPortIsNull, String softWareVersion, String comPort, String comId) {
        StringBuffer buffer;
        String name = softWareVersion;
        if (!comPortIsNull) {
            buffer = new StringBuffer();
            buffer.append(softWareVersion).append("(COM").append(comPort).append('-').append(comId).append(')');
            name = buffer.toString();
        }
        return name;
    }

    /**
     * Adds the last two octets only when the trimmed IP splits into exactly four dot-separated
     * parts, so "a.b.c.d" yields "Logger(Net.c.d)" and any other shape leaves just "Logger".
     */
    private StringBuffer buildLoggerName(String loggerIp) {
        StringBuffer bufferName = new StringBuffer();
        bufferName.append("Logger");
        if (!TextUtils.isEmpty(loggerIp)) {
            String[] netSegmentIp = loggerIp.trim().split("\\.");
            if (netSegmentIp.length == 4) {
                bufferName.append("(");
                bufferName.append("Net." + netSegmentIp[2]);
                bufferName.append('.');
                bufferName.append(netSegmentIp[3]);
                bufferName.append(')');
            }
        }
        return bufferName;
    }

    /**
     * Clears the icon first so a recycled row shows none when no branch below sets one, for
     * example no model id and an address other than "0".
     */
    private void updateStatus(ChildHolder holder, DeviceInfo mDeviceInfo) {
        holder.powerView.setVisibility(View.GONE);
        String mDeviceAddress = mDeviceInfo.getPhysicalAddress();
        String mStatus = mDeviceInfo.getStatusCode();
        holder.iconView.setImageDrawable(null);
        if (!TextUtils.isEmpty(mDeviceInfo.getDeviceTypeNo())) {
            setIconByModel(holder, mDeviceInfo);
        } else if (mDeviceAddress.equals("0")) {
            if (this.wifiMode) {
                holder.iconView.setImageResource(R.drawable.smart_logger_wifi_online);
            } else {
                holder.iconView.setImageResource(R.drawable.smart_logger_online);
            }
        }
        int isAlarm = 0;
        // Status "45056" is checked before "45057"; any other status, null included, is turned
        // into text by MyApplication.getPidStatusText.
        boolean isOffline = !TextUtils.isEmpty(mStatus) && mStatus.equals("45056");
        if (!TextUtils.isEmpty(mStatus) && mStatus.equals("45057")) {
            isAlarm = 1;
        }
        if (isOffline) {
            holder.statusView.setText(this.context.getString(R.string.inverter_offline));
        } else if (isAlarm != 0) {
            holder.statusView.setText(this.context.getString(R.string.plc_onLine));
        } else {
            String pidStatus = MyApplication.getPidStatusText(mStatus, this.context);
            holder.statusView.setText(pidStatus);
        }
    }

    /**
     * Static and uses only the holder and the device, so it reads no adapter state.
     */
    public static void setIconByModel(ChildHolder holder, DeviceInfo deviceInfo) {
        int imageResource = MyApplication.getDeviceStatusImage(deviceInfo);
        holder.iconView.setImageResource(imageResource);
    }

    /**
     * The icon comes from getInverterStatusImage using model, status and device; the status field
     * carries the device name, or "NA" when it is empty.
     */
    private void setIconAndStatus(ChildHolder holder, String deviceStatus, String deviceName, String modelId, DeviceInfo mDeviceInfo) {
        int imageResource = MyApplication.getInverterStatusImage(modelId, deviceStatus, mDeviceInfo);
        holder.iconView.setImageResource(imageResource);
        holder.powerView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(deviceName)) {
            holder.statusView.setText(deviceName);
        } else {
            holder.statusView.setText("NA");
        }
    }

    /**
     * Groups beyond the end of children report 0, which lets groupNames be longer than children.
     */
    public int getChildrenCount(int groupPosition) {
        if (groupPosition >= this.children.size()) {
            return 0;
        }
        return this.children.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return this.groupNames.get(groupPosition);
    }

    public int getGroupCount() {
        return this.groupNames.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupHolder groupHolder;
        View itemView;
        // Same inflate-or-reuse pattern as child rows, with a GroupHolder as the tag.
        if (view == null) {
            GroupHolder newHolder = new GroupHolder();
            itemView = LayoutInflater.from(this.context).inflate(R.layout.smart_logger_device_name_item, null);
            newHolder.nameView = (TextView) itemView.findViewById(R.id.device_name);
            newHolder.arrowView = (ImageView) itemView.findViewById(R.id.arrow_img);
            itemView.setTag(newHolder);
            groupHolder = newHolder;
        } else {
            groupHolder = (GroupHolder) view.getTag();
            itemView = view;
        }
        String groupName = this.groupNames.get(groupPosition);
        // A SUN2000 group shows its child count, for example "SUN2000(3)", or 0 when children has
        // no entry for this group. The renamed text no longer contains "PID", so the PID rename
        // below applies only to other names.
        if (isSun2000Group(groupName)) {
            groupName = "SUN2000(" + getChildrenCount(groupPosition) + ")";
        }
        // Any remaining label containing "PID", such as "PID-2", is shown as just "PID".
        if (isPidGroup(groupName)) {
            groupName = "PID";
        }
        groupHolder.nameView.setText(groupName);
        // Both states are set because a recycled row may come from a group in the other state.
        if (isExpanded) {
            groupHolder.arrowView.setBackgroundResource(R.drawable.expanded);
        } else {
            groupHolder.arrowView.setBackgroundResource(R.drawable.unexpanded);
        }
        return itemView;
    }

    private boolean isSun2000Group(String groupName) {
        return !TextUtils.isEmpty(groupName) && groupName.contains("SUN2000");
    }

    private boolean isPidGroup(String groupName) {
        return !TextUtils.isEmpty(groupName) && groupName.contains("PID");
    }

    /**
     * Ids are positions and shift when the lists change.
     */
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child row is selectable, so child clicks reach the list's listener.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reports non-empty whatever the group count.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * No extra work on collapse or expand; the arrow is updated when getGroupView runs with the
     * new isExpanded.
     */
    public void onGroupCollapsed(int groupPosition) {
    }

    public void onGroupExpanded(int groupPosition) {
    }
}
