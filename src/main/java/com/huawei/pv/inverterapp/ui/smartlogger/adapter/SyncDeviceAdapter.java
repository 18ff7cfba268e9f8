/*
 * Feeds an expandable list where each group row is a device and each child row shows the
 * "attr_name" entry of a string map. The groups and children lists are parallel and indexed by
 * group position, so children.get(g) must exist for every group g. Rows are inflated once and then
 * reused through view holders stored as view tags. Each newly inflated row is scaled by a
 * ScreenAdapter that is chosen from the activity's requested orientation.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 同步失败设备列表适配器
 *
 */
public class SyncDeviceAdapter extends BaseExpandableListAdapter {
    /**
     * The caller's list itself is kept, not a copy; index g here pairs with children.get(g).
     */
    private List<DeviceInfo> groups = null;

    /**
     * The outer index is the group position and the inner index is the child position;
     * getChildrenCount returns the inner list's size.
     */
    private List<ArrayList<HashMap<String, String>>> children = null;

    private LayoutInflater inflater = null;

    /**
     * Set in the constructor; applyTheme derives it again the same way if it is ever null.
     */
    private ScreenAdapter helper = null;

    private Activity activity;

    /**
     * <p>
     * 构造函数
     * </p>
     *
     * @param activity
     * @param devices
     * @param faultItemss
     */
    public SyncDeviceAdapter(Activity activity, List<DeviceInfo> devices,
            List<ArrayList<HashMap<String, String>>> faultItemss) {
        this.groups = devices;
        this.children = faultItemss;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);

        // 适配
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            helper = ScreenAdapter.getLandscape();
        } else {
            helper = ScreenAdapter.getPortrait();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View v = null;
        ChildViewHolder childViewHolder = null;
        // The map is looked up before the reuse branch, so a bad position fails even when a
        // recycled view is passed in.
        HashMap<String, String> signal = children.get(groupPosition).get(childPosition);
        // 是否第一次加载
        if (convertView == null) {
            // Inflated with no parent, so the layout root's own layout_* attributes are not
            // applied here.
            v = inflater.inflate(R.layout.item_sync_device_data_fail, null);

            childViewHolder = new ChildViewHolder();

            childViewHolder.nameText = (TextView) v.findViewById(R.id.sync_data_name);

            // Scaling runs only on fresh inflation; a recycled view already carries its adjusted
            // sizes.
            applyTheme(v);

            v.setTag(childViewHolder);
        } else {
            v = convertView;
            childViewHolder = (ChildViewHolder) v.getTag();
        }

        // If the map has no "attr_name" key, get returns null and the row shows empty text.
        childViewHolder.nameText.setText(signal.get("attr_name"));

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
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
        View v = null;
        GroupViewHolder groupViewHolder = null;
        DeviceInfo deviceInfo = groups.get(groupPosition);

        // 是否第一次加载
        if (convertView == null) {
            v = inflater.inflate(R.layout.item_sync_device_fail, null);

            groupViewHolder = new GroupViewHolder();

            groupViewHolder.arrowImage = (ImageView) v.findViewById(R.id.arrow_img);
            groupViewHolder.nameText = (TextView) v.findViewById(R.id.sync_device_name);

            applyTheme(v);

            v.setTag(groupViewHolder);
        } else {
            v = convertView;
            groupViewHolder = (GroupViewHolder) v.getTag();
        }

        // 设置箭头
        if (isExpanded) {
            groupViewHolder.arrowImage.setBackgroundResource(R.drawable.expanded);
        } else {
            groupViewHolder.arrowImage.setBackgroundResource(R.drawable.unexpanded);
        }

        String deviceName = deviceInfo.getDeviceName();
        // TextUtils.isEmpty treats null and "" alike. For model "X", port 2 and address 5, the
        // fallback label is "X(COM2-5)"; a null model is appended as the text "null".
        if (TextUtils.isEmpty(deviceName)) {
            String productName = deviceInfo.getDeviceModel();
            StringBuffer buffer = new StringBuffer();
            deviceName = buffer.append(productName).append("(COM").append(deviceInfo.getPort())
                    .append('-').append(deviceInfo.getPhysicalAddress()).append(')').toString();
        }
        groupViewHolder.nameText.setText(deviceName);

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * <p>
     * 一级列表
     * </p>
     *
     */
    private static class GroupViewHolder {
        // 名称
        private TextView nameText = null;

        // 箭头
        private ImageView arrowImage = null;
    }

    /**
     * <p>
     * 二级列表
     * </p>
     *
     */
    private static class ChildViewHolder {
        // 名称
        private TextView nameText = null;
    }

    /**
     * <p>
     * 屏幕适配
     * </p>
     *
     * @param v view
     */
    private void applyTheme(View v) {
        // Picks the scaler with the same orientation rule as the constructor, so adjustView always
        // has a helper to call.
        if (helper == null) {
            // 适配
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                helper = ScreenAdapter.getLandscape();
            } else {
                helper = ScreenAdapter.getPortrait();
            }
        }

        helper.adjustView(v);
    }

}
