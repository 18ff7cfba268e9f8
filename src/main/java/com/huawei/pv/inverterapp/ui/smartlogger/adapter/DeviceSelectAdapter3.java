/*
 * Adapts two parallel lists into an expandable list of device groups and their devices. Each group
 * is a map that supplies "name", "isSelect", "image" and "releaseVersion" entries, and the child
 * list at the same index holds that group's DeviceInfo rows. Child rows get a display name, a
 * status icon, a version (or "NA") and a selection mark. Group rows get a label, icon, expand
 * arrow, package version and a checkbox. Which marks appear depends on
 * MyApplication.isInverterUpgrade() and the selectMode given at construction. Clicks on a group's
 * checkbox or package area are passed to the hosting Activity, which is cast to the listener
 * interfaces at click time.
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
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceSelectAdapter3 extends BaseExpandableListAdapter
{
    /**
     * Used to inflate rows and read resources. getGroupView's click handlers also cast it to
     * CheckClickListener and PackageClickListener.
     */
    private Context context = null;

    /**
     * Holds the caller's own list reference. getGroupView writes "isSelect" back into these maps
     * in upgrade mode, so the caller sees those updates.
     */
    private List<Map<String, Object>> groupList = null;

    /**
     * The outer index matches the group position, and each inner list holds that group's devices
     * in display order.
     */
    private List<List<DeviceInfo>> childList = null;

    /**
     * Filled in the constructor with status codes 0 to 4. Codes 2 and 3 map to the same standby
     * drawable.
     */
    private Map<Integer, Integer> stateImageMap = new HashMap<Integer, Integer>();

    /**
     * Read once in the constructor. A later change in connection state does not change the logger
     * icon until a new adapter is built.
     */
    private boolean isWifi;

    /**
     * 0 shows the group checkbox from the stored "isSelect" value and a white tick on selected
     * children. 1 hides the group checkbox and uses the plain tick. Any other value, including the
     * default -1, sets no tick for selected children outside upgrade mode.
     */
    private int selectMode = -1;

    /**
     * 构造方法
     * @param context 上下文对象
     * @param groupList 分组列表
     * @param childList 子列表
     * @param selectMode 选择模式
     */
    public DeviceSelectAdapter3(Activity context, List<Map<String, Object>> groupList,
        List<List<DeviceInfo>> childList, int selectMode)
    {
        this.context = context;
        this.groupList = groupList;
        this.selectMode = selectMode;
        // A null child list becomes an empty list. getChildrenCount then returns 0 for every group
        // instead of throwing.
        if (null != childList)
        {
            this.childList = childList;
        }
        else
        {
            this.childList = new ArrayList<List<DeviceInfo>>();
        }

        stateImageMap.put(0, R.drawable.inverter_running);
        stateImageMap.put(1, R.drawable.inverter_offline);
        stateImageMap.put(2, R.drawable.inverter_standby);
        stateImageMap.put(3, R.drawable.inverter_standby);
        stateImageMap.put(4, R.drawable.inverter_loading);
        isWifi = MyApplication.isWifiConnect();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // There is no bounds check here, so both positions must exist in childList.
        return childList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // The id is only the index within the group, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent)
    {

        ChildViewHolder childHolder = null;

        DeviceInfo deviceInfo = null;
        // A new row is inflated once and its sub-views are cached in the tag. A recycled row
        // reuses the holder, so every field is set again below.
        if (null == convertView)
        {
            childHolder = new ChildViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.device_select_item, null);

            childHolder.deviceImage = (ImageView)convertView.findViewById(R.id.device_img);
            childHolder.deviceName = (TextView)convertView.findViewById(R.id.device_name);
            childHolder.deviceVersion = (TextView)convertView.findViewById(R.id.device_version);
            childHolder.checkBox = (ImageView)convertView.findViewById(R.id.device_select_checkBox);

            convertView.setTag(childHolder);
        }
        else
        {
            childHolder = (ChildViewHolder)convertView.getTag();
        }

        // If the child list shrank before the list redrew, the recycled view is returned without
        // new data instead of indexing past the end.
        if (childList.get(groupPosition).size() <= childPosition)
        {
            return convertView;
        }

        deviceInfo = childList.get(groupPosition).get(childPosition);

        // These locals take values from getters with different names. getPort supplies the COM
        // part of the label, getIpAddress supplies the address split by buildLoggerLabel, and
        // getPhysicalAddress supplies the suffix after the dash.
        String comId = deviceInfo.getDeviceName();
        String deviceTypeId = deviceInfo.getDeviceNum();
        String integratedName = deviceInfo.getDeviceNickName();
        String deviceName = deviceInfo.getPort();
        String inverterStatus = deviceInfo.getIpAddress();
        String config_id = deviceInfo.getPhysicalAddress();
        String deviceTypeCode = deviceInfo.getDeviceTypeNo();
        String version = deviceInfo.getDeviceVersion();
        boolean isDeviceNameEmpty = TextUtils.isEmpty(deviceName);

        // Labels are chosen in this order: a device number of "0" gives a fixed local label, then
        // type code "33280" (case-insensitive) gives a label built from the address, then a
        // non-empty nickname, and finally a label built from name, port and physical address.
        // getDeviceNum must not return null.
        if (deviceTypeId.equals("0"))
        {
            String serverAddress = "Logger(Local)";
            childHolder.deviceName.setText(serverAddress);
        }
        else
        {
            if (!TextUtils.isEmpty(deviceTypeCode) && deviceTypeCode.equalsIgnoreCase("33280"))
            {
                StringBuffer loggerNameSb = buildLoggerLabel(inverterStatus);
                childHolder.deviceName.setText(loggerNameSb);
            }
            else
            {
                if (!TextUtils.isEmpty(integratedName))
                {
                    childHolder.deviceName.setText(integratedName);
                }
                else
                {
                    setDeviceName(childHolder, isDeviceNameEmpty, comId, deviceName, config_id);
                }
            }
        }

        // updateStatusIcon clears the old image first, so a recycled row never keeps the previous
        // device's icon.
        updateStatusIcon(deviceInfo, childHolder);
        if (!TextUtils.isEmpty(version))
        {
            childHolder.deviceVersion.setText(version);
        }
        else
        {
            childHolder.deviceVersion.setText("NA");
        }

        // In upgrade mode the plain select icon is used whatever selectMode is. updateCheckIcon
        // applies only outside upgrade mode.
        if (MyApplication.isInverterUpgrade())
        {
            if (childList.get(groupPosition).get(childPosition).isSelect())
            {
                childHolder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_select));
            }
            else
            {
                childHolder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_unselected));
            }
        }
        else
        {
            updateCheckIcon(deviceInfo, childHolder);
        }

        return convertView;
    }

    /**
     * Special models get their icon from the status code and type code. Other devices with a
     * non-empty type code use the device status image. An empty type code with device number "0"
     * shows the wifi or plain logger icon, chosen by the isWifi value captured at construction.
     * Any other case leaves the image cleared. When the type code is empty, getDeviceNum must not
     * be null.
     */
    private void updateStatusIcon(DeviceInfo deviceInfo, ChildViewHolder childHolder)
    {
        String sn = deviceInfo.getDeviceTypeNo();
        String productLine = deviceInfo.getDeviceNum();
        String deviceStatus = deviceInfo.getStatusCode();
        childHolder.deviceImage.setImageDrawable(null);
        if (DeviceCapabilityService.isSpecialModel(deviceInfo.getDeviceTypeNo()))
        {
            LogUtils.logInfo(childHolder.deviceName.getText() + "-->inverterStatic--->deviceStatus:" + deviceStatus);
            setStatusIconByCode(childHolder, deviceStatus, sn, deviceInfo);
        }
        else
        {
            if (!TextUtils.isEmpty(sn))
            {
                setDeviceIcon(childHolder, deviceInfo);
            }
            else if (TextUtils.isEmpty(sn) && productLine.equals("0"))
            {
                if (isWifi)
                {
                    childHolder.deviceImage.setImageResource(R.drawable.smart_logger_wifi_online);
                }
                else
                {
                    childHolder.deviceImage.setImageResource(R.drawable.smart_logger_online);
                }
            }
        }
    }

    /**
     * An unselected device always shows the unselected icon. For a selected device the tick
     * depends on selectMode: 0 gives white, 1 gives plain, and other values leave the background
     * from an earlier binding.
     */
    private void updateCheckIcon(DeviceInfo deviceInfo, ChildViewHolder childHolder)
    {
        if (deviceInfo.isSelect())
        {
            if (selectMode == 0)
            {
                childHolder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_select_white));
            }
            else if (1 == selectMode)
            {
                childHolder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_select));
            }
        }
        else
        {
            childHolder.checkBox.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon_unselected));
        }
    }

    /**
     * The icon is set only when both status and type code are non-empty; otherwise the image
     * stays cleared.
     */
    private void setStatusIconByCode(ChildViewHolder childHolder, String deviceStatus, String sn, DeviceInfo deviceInfo)
    {
        if (!TextUtils.isEmpty(deviceStatus))
        {
            if (!TextUtils.isEmpty(sn))
            {
                int imageId = MyApplication.getInverterStatusImage(sn, deviceStatus, deviceInfo);
                childHolder.deviceImage.setImageResource(imageId);
            }
        }
    }

    private void setDeviceIcon(ChildViewHolder childHolder, DeviceInfo deviceInfo)
    {
        int imageId = MyApplication.getDeviceStatusImage(deviceInfo);
        childHolder.deviceImage.setImageResource(imageId);
    }

    private void setDeviceName(ChildViewHolder childHolder, boolean isDeviceNameEmpty, String comId, String deviceName,
        String config_id)
    {
        String serverAddress = buildDeviceName(isDeviceNameEmpty, comId, deviceName, config_id);
        childHolder.deviceName.setText(serverAddress);
    }

    /**
     * Example: comId "Inv-1", port "1" and physical address "3" give "Inv-1(COM1-3)". An empty
     * port gives only comId. A null physical address is appended by StringBuffer as the text
     * "null".
     */
    private String buildDeviceName(boolean isDeviceNameEmpty, String comId, String deviceName, String config_id)
    {
        String serverAddress;
        if (!isDeviceNameEmpty)
        {
            serverAddress = new StringBuffer().append(comId).append("(COM").append(deviceName).append("-").append(
                config_id).append(")").toString();
        }
        else
        {
            serverAddress = comId;
        }
        return serverAddress;
    }

    private StringBuffer buildLoggerLabel(String inverterStatus)
    {
        StringBuffer loggerNameSb = new StringBuffer();
        loggerNameSb.append("Logger");

        if (!TextUtils.isEmpty(inverterStatus))
        {
            String[] ipSplits = inverterStatus.trim().split("\\.");
            if (ipSplits.length == 4)
            {
                loggerNameSb.append("(Net.");
                loggerNameSb.append(ipSplits[2]);
                loggerNameSb.append(".");
                loggerNameSb.append(ipSplits[3]);
                loggerNameSb.append(")");
            }
        }
        return loggerNameSb;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Groups past the end of childList, such as every group when a null child list was passed
        // in, report 0 children instead of throwing.
        if (groupPosition >= childList.size())
        {
            return 0;
        }
        return childList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        // The group count comes only from groupList. Groups without a matching child list are
        // handled by the check in getChildrenCount.
        return groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and the incoming convertView is only logged, so the
        // holder is always fresh.
        GroupViewHolder groupHolder = new GroupViewHolder();
        LogUtils.logInfo(convertView + "");
        convertView = LayoutInflater.from(context).inflate(R.layout.device_select_name_item2, null);

        groupHolder.groupName = (TextView)convertView.findViewById(R.id.device_name);
        groupHolder.arrowImage = (ImageView)convertView.findViewById(R.id.arrow_img);
        groupHolder.checkBox = (ImageView)convertView.findViewById(R.id.radioButton);
        groupHolder.groupImage = (ImageView)convertView.findViewById(R.id.device_img);
        groupHolder.packageVersion = (TextView)convertView.findViewById(R.id.device_select_name_pakage);
        groupHolder.packageLayout = (LinearLayout)convertView.findViewById(R.id.device_select_name_pakage_ll);
        convertView.setTag(groupHolder);

        groupHolder.packageLayout.setVisibility(View.VISIBLE);

        // In upgrade mode the group tick reflects whether every child is selected, and the result
        // is stored as "isSelect" in the group map. A group with no children counts as all
        // selected.
        if (MyApplication.isInverterUpgrade())
        {
            groupHolder.checkBox.setVisibility(View.VISIBLE);
            if (isAllSelected(groupPosition))
            {
                groupList.get(groupPosition).put("isSelect", true);
                groupHolder.checkBox.setBackgroundResource(R.drawable.icon_select);
            }
            else
            {
                groupList.get(groupPosition).put("isSelect", false);
                groupHolder.checkBox.setBackgroundResource(R.drawable.icon_unselected);
            }
        }
        else
        {
            if (selectMode == 0)
            {
                groupHolder.checkBox.setVisibility(View.VISIBLE);

                // The stored value is unboxed directly, so "isSelect" must be present as a Boolean
                // whenever selectMode is 0 outside upgrade mode.
                boolean groupIsSelect = (Boolean)groupList.get(groupPosition).get("isSelect");

                if (groupIsSelect)
                {
                    groupHolder.checkBox.setBackgroundResource(R.drawable.check_box_select_single);
                }
                else
                {
                    groupHolder.checkBox.setBackgroundResource(R.drawable.check_box_normal_single);
                }
            }
            else
            {
                groupHolder.checkBox.setVisibility(View.GONE);
            }
        }

        // "name" must be present because toString is called on it. A fixed set of model names
        // shares one label followed by the child count, so a group with 5 children shows that
        // label plus "(5)". Two other names share a shorter label, and any other name is shown as
        // it is.
        String nameId = groupList.get(groupPosition).get("name").toString();

        if (nameId.equals("SUN2000V1") || nameId.equals("SUN2000V2R2US")
            || nameId.equals("SUN2000HA") || nameId.equals("SUN2000V2")
            || nameId.equals("SUN2000V2R2") || nameId.equals("SUN2000V3R1")
            || nameId.equals("SUN2000V2R1C02") || nameId.equals("SUN2000HAV2R1")
            || nameId.equals("SUN2000V2R2C01") || nameId.equals("SUN2000FUSIONHOMEJP"))
        {
            groupHolder.groupName.setText("SUN2000(" + getChildrenCount(groupPosition) + ")");
        }
        else if (nameId.equals("SmartPID2000") || nameId.equals("PID"))
        {
            groupHolder.groupName.setText("PID");
        }
        else
        {
            groupHolder.groupName.setText(nameId);
        }

        // When present, "image" must be an Integer drawable id. Otherwise the default inverter
        // icon is used.
        if (groupList.get(groupPosition).get("image") != null)
        {
            groupHolder.groupImage.setBackgroundResource((Integer)groupList.get(groupPosition).get("image"));
        }
        else
        {
            groupHolder.groupImage.setBackgroundResource(R.drawable.inverter);
        }

        if (isExpanded)
        {
            groupHolder.arrowImage.setBackgroundResource(R.drawable.unexpanded2);
        }
        else
        {
            groupHolder.arrowImage.setBackgroundResource(R.drawable.expand_open2);
        }

        // "releaseVersion" must be present because toString is called on it. An empty string shows
        // the version prompt instead.
        Object versionObject = groupList.get(groupPosition).get("releaseVersion");
        String releaseVersion = versionObject.toString();
        LogUtils.logInfo("releaseVersion:--->" + releaseVersion);
        if (null != releaseVersion && !"".equals(releaseVersion))
        {
            groupHolder.packageVersion.setText(releaseVersion);
        }
        else
        {
            groupHolder.packageVersion.setText(context.getResources().getText(R.string.please_seleact_version));
        }

        // Listeners are bound on each draw, so each click reports the group's current position.
        bindGroupListeners(groupPosition, groupHolder); // 绑定事件

        return convertView;
    }

    /**
     * Stops at the first unselected child. With zero children the loop never runs and the method
     * returns true.
     */
    private boolean isAllSelected(int groupPosition)
    {
        for (int i = 0; i < getChildrenCount(groupPosition); i++)
        {
            if (!childList.get(groupPosition).get(i).isSelect())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The context is cast when a click happens, not when the row is bound. A host that lacks an
     * interface therefore fails only on click, with a ClassCastException. Each click also
     * overwrites the public listener fields.
     */
    private void bindGroupListeners(final int groupPosition, GroupViewHolder groupHolder)
    {
        groupHolder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkListener = (CheckClickListener)context;
                checkListener.onCheckClick(groupPosition);
            }
        });

        groupHolder.packageLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                packageListener = (PackageClickListener)context;
                packageListener.onPackageClick(groupPosition);
            }
        });
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Always reports non-empty, even when groupList has no entries, so an empty-view placeholder
     * attached to the list will not appear.
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * 子项holder
     */
    public static class ChildViewHolder
    {
        /** pic */
        public ImageView deviceImage = null;

        /** name */
        public TextView deviceName = null;

        /** version */
        public TextView deviceVersion = null;

        /** 单选框 */
        public ImageView checkBox = null;
    }

    /**
     * group holder
     */
    public static class GroupViewHolder
    {
        /** name */
        public TextView groupName = null;

        /** group pic */
        public ImageView groupImage = null;

        /** 箭头 */
        public ImageView arrowImage = null;

        /** check box */
        public ImageView checkBox = null;

        /** 包版本 */
        public TextView packageVersion = null;

        /** 包layout */
        public LinearLayout packageLayout = null;

    }

    /**
     * 点击事件回调
     */
    public interface CheckClickListener
    {
        /**
         * 点击事件
         * @param position position
         */
        public void onCheckClick(int position);
    }

    /**
     * Remains null until the first group checkbox click assigns it from the context.
     */
    public CheckClickListener checkListener;

    /**
     * 点击事件回调
     */
    public interface PackageClickListener
    {

        /**
         * 包的点击事件
         * @param position position
         */
        public void onPackageClick(int position);
    }

    /**
     * Remains null until the first package-area click assigns it from the context.
     */
    public PackageClickListener packageListener;

    /**
     * Expand and collapse need no bookkeeping. The arrow image follows isExpanded when the group
     * view is redrawn.
     */
    @Override
    public void onGroupCollapsed(int groupPosition)
    {

    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {

    }

}
