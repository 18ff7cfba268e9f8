/*
 * Backs a two-level device picker in which groups are DeviceGroup entries and children[i] holds
 * the devices of group i. selectedGroup locks selection to one group; while it is not -1, every
 * other group and its devices show the can't-select image. Tapping a group checkbox sends the
 * handler a message with what 2 and arg1 set to the group position. The adapter itself never
 * changes selectedGroup or the selection flags. Child rows show a name, ESN, selection image and
 * status icon, and group rows show a name, an expand arrow and an icon taken from their first
 * device.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceGroup;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceExpandableAdapter extends BaseExpandableListAdapter {
    private Context context = null;

    private List<DeviceGroup> groups = null;

    private List<List<DeviceInfo>> children = null;

    /**
     * -1 means no group is locked; any other value is the only group whose checkboxes stay usable.
     */
    private int selectedGroup = -1;

    private Handler handler = null;

    private LayoutInflater inflater = null;

    /**
     * Read once at construction, so logger icons do not follow Wi-Fi changes afterwards.
     */
    private boolean wifiConnected = false;

    public SelectDeviceExpandableAdapter(Activity context, List<DeviceGroup> groups,
            List<List<DeviceInfo>> children, Handler handler) {
        this.context = context;
        this.groups = groups;
        this.handler = handler;
        // A null children list becomes an empty one, so getChildrenCount returns 0 and
        // getGroupView skips the group icon. groups has no such fallback.
        if(children!=null)
            this.children = children;
        else
            this.children = new ArrayList<>();

        inflater = LayoutInflater.from(this.context);
        wifiConnected = MyApplication.isWifiConnect();
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    /**
     * Only stores the value; rows show the new lock when they are next drawn.
     */
    public void setSelectedGroup(int selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            final boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.smart_logger_select_device_item, null);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
            holder.icon = (ImageView) convertView.findViewById(R.id.device_img);
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.esn = (TextView) convertView.findViewById(R.id.device_esn);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // When the group's list is not longer than childPosition, the row is returned without
        // binding. It keeps whatever a recycled view showed, or the blank inflated layout.
        if(children.get(groupPosition).size()<=childPosition)
            return convertView;
        final DeviceInfo device = children.get(groupPosition).get(childPosition);
        final String connectType = device.getDeviceNum();
        final String deviceStatus = device.getStatusCode();
        final String deviceName = device.getDeviceName();
        String deviceType = device.getDeviceType();
        holder.esn.setText(device.getDeviceEsn());
        
        // Priority: offline status "45056" or a lock on another group shows the can't-select
        // image. Otherwise the device's checked flag decides between selected and unselected.
        if("45056".equals(deviceStatus)||(selectedGroup!=-1&&groupPosition!=selectedGroup)){
            holder.checkBox.setBackgroundResource(R.drawable.icon_cant_selected);
        }else if (device.isChecked()) {
            holder.checkBox.setBackgroundResource(R.drawable.icon_select);
        } else {
            holder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
        }
        // connectType must not be null; connect number "0" marks the local logger.
        if (connectType.equals("0")) {
            holder.name.setText("Logger(Local)");
        } else if (!TextUtils.isEmpty(deviceName)) {
            holder.name.setText(deviceName);
        } else {
            holder.name.setText("");
        }
        
        // Same icon rules as the device log list, except that an empty type is never tested as an
        // inverter here.
        if (!TextUtils.isEmpty(deviceType) && DeviceCapabilityService
                .isInverter(deviceType)) {
            LogUtils.logInfo(holder.name.getText() + "-->inverterStatic--->deviceStatus:"
                    + deviceStatus);
            int deviceImageStatusIcon =
                    MyApplication.getInverterStatusImage(deviceType, deviceStatus, device);
            holder.icon.setBackgroundResource(deviceImageStatusIcon);
        } else if (connectType.equals("0") && "SmartLogger2000".equals(device.getDeviceModel())) {
            if(wifiConnected){
                holder.icon.setBackgroundResource(R.drawable.smart_logger_wifi_online);
            } else {
                holder.icon.setBackgroundResource(R.drawable.smart_logger_online);
            }
        } else {
            int imageId = MyApplication.getDeviceStatusImage(device);
            holder.icon.setBackgroundResource(imageId);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Guards against children holding fewer lists than there are groups.
        if(groupPosition>=children.size())
            return 0;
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
    public View getGroupView(final int groupPosition, final boolean isExpanded,
            View convertView, ViewGroup parent) {
        final GroupViewHolder holder;
        final DeviceGroup deviceGroup = groups.get(groupPosition);
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.sl_select_device_name_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow_img);
            holder.icon = (ImageView) convertView.findViewById(R.id.device_img);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // SUN2000 groups show their child count, e.g. "SUN2000 A(3)", or 0 when children has no
        // entry for this position.
        if(deviceGroup.getGroupName().contains("SUN2000")){
            holder.name.setText(deviceGroup.getGroupName()+"("+getChildrenCount(groupPosition)+")");
        }else{
            holder.name.setText(deviceGroup.getGroupName());
        }
        
        if (isExpanded) {
            holder.arrow.setBackgroundResource(R.drawable.arrow_up);
        } else {
            holder.arrow.setBackgroundResource(R.drawable.arrow_down);
        }
        // The group checkbox uses the same lock rule as its children, plus the group's own
        // isCantSelect flag.
        if((selectedGroup!=-1&&groupPosition!=selectedGroup)||deviceGroup.isCantSelect()){
            holder.checkBox.setBackgroundResource(R.drawable.icon_cant_selected);
        }else if (deviceGroup.isSelectAll()) {
            holder.checkBox.setBackgroundResource(R.drawable.icon_select);
        } else {
            holder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
        }
        // A new listener is set on each bind. It checks the lock again at click time, so a group
        // locked out after it was drawn still ignores the tap.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if((selectedGroup!=-1&&groupPosition!=selectedGroup)||deviceGroup.isCantSelect())
                    return;
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = groupPosition;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        });
        // The icon comes from the group's first device. A group without devices leaves the icon
        // view's background unchanged, which for a recycled view is the previous group's icon.
        if(children.size()>groupPosition && children.get(groupPosition).size()>0)
        setGroupIcon(holder, children.get(groupPosition).get(0));
        return convertView;
    }

    /**
     * Unlike child rows, groups use type icons from getDeviceIconImage rather than status images.
     * A local logger of the tested model picks the Wi-Fi or plain logger image, and type 33036
     * picks the plc_inner image.
     */
    private void setGroupIcon(GroupViewHolder holder, DeviceInfo device) {
        String deviceType = device.getDeviceType();
        String connectType = device.getDeviceNum();

        if (connectType.equals("0") && "SmartLogger2000".equals(device.getDeviceModel())) {
            if(wifiConnected){
                holder.icon.setBackgroundResource(R.drawable.smart_logger_wifi_img);
            } else {
                holder.icon.setBackgroundResource(R.drawable.smart_logger);
            }
        } else if (!TextUtils.isEmpty(deviceType) && deviceType
            .equalsIgnoreCase("33036")) {
            holder.icon.setBackgroundResource(R.drawable.plc_inner);
        } else {
            int imageId = MyApplication.getDeviceIconImage(device);
            holder.icon.setBackgroundResource(imageId);
        }
    }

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
        // Always false, even when there are no groups.
        return false;
    }

    /**
     * Expanding and collapsing keep no state here; getGroupView learns the state from isExpanded.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    /**
     * View references of a group row, kept as the row's tag.
     */
    private static class GroupViewHolder {

        private TextView name = null;

        private ImageView arrow = null;

        private ImageView icon = null;

        private ImageView checkBox = null;

    }

    /**
     * View references of a device row, kept as the row's tag.
     */
    private static class ChildViewHolder {
        private ImageView checkBox = null;

        private ImageView icon = null;

        private TextView name = null;

        private TextView esn = null;

    }

}
