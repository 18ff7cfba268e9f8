/*
 * Lists protection settings, one row per map. Each row shows a title and a time label built from
 * the map's "name", plus set and measured values read from keys "str1" to "str4". buildTitle
 * writes both labels into the shared fields titleText and timeText, and getView reads them
 * straight after, so the fields hold only the labels of the row bound last. Rows are inflated once
 * and reused through a holder in the view tag. The point and time sections are scaled by the
 * supplied ScreenAdapter only when a row is first inflated.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <保护项适配器>
 * 
 */
public class ProtectDataAdapter extends BaseAdapter {
    
    /**
     * Caches the row's child views so a recycled row is bound without searching its hierarchy
     * again.
     */
    private static class DataHolder {
        
        private TextView titleView = null;
        
        private TextView timeView = null;
        
        private TextView valueSetView = null;
        
        private TextView valueMeasureView = null;
        
        private TextView timeKeyView = null;
        
        private TextView timeValueView = null;
        
        private LinearLayout pointLayout = null;
        
        private LinearLayout timeLayout = null;
    }
    
    /**
     * Activity
     */
    private Activity activity;
    
    /**
     * 列表项
     */
    private List<Map<String, Object>> items;
    
    /**
     * 标题
     */
    private String titleText = null;
    
    /**
     * 时间
     */
    private String timeText = null;
    
    /**
     * 界面适配器
     */
    private ScreenAdapter screenAdapter;
    
    /**
     * 构造函数
     * 
     * @param activity Activity
     * @param items 列表项
     * @param screenAdapter 界面适配器
     */
    public ProtectDataAdapter(Activity activity, List<Map<String, Object>> items, ScreenAdapter screenAdapter) {
        // A null list is replaced by an empty one, so getCount returns zero instead of failing.
        this.items = items == null ? new ArrayList<Map<String, Object>>() : items;
        this.activity = activity;
        this.screenAdapter = screenAdapter;
    }
    
    /**
     * 设置列表项内容
     * 
     * @param itemInfos 列表项信息
     */
    public void setItems(List<Map<String, Object>> itemInfos) {
        // The new list is stored as given, without the constructor's null-to-empty step; rows
        // change only once the list view is told the data changed.
        this.items = itemInfos;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are bound only when a list is present; otherwise the incoming view is returned
        // unchanged, and it may be null.
        if (items != null) {
            Map<String, Object> protectData = items.get(position);
            DataHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.sinverter_list_data, null);
                holder = new DataHolder();
                holder.titleView = convertView.findViewById(R.id.sinverter_list_data);
                holder.timeView = convertView.findViewById(R.id.sinverter_list_data_time);
                holder.valueSetView = convertView.findViewById(R.id.key_setting_messure);
                holder.valueMeasureView = convertView.findViewById(R.id.value_setting_messure);
                holder.timeKeyView = convertView.findViewById(R.id.key_setting_messure_time);
                holder.timeValueView = convertView.findViewById(R.id.value_setting_messure_time);
                holder.pointLayout = convertView.findViewById(R.id.linear_point);
                holder.timeLayout = convertView.findViewById(R.id.linear_time);
                // Scaling sits inside the inflate branch, so each view is adjusted once and
                // recycled rows keep that adjustment.
                screenAdapter.adjustView(holder.pointLayout);
                screenAdapter.adjustView(holder.timeLayout);
                convertView.setTag(holder);
            }
            else {
                holder = (DataHolder) convertView.getTag();
            }
            // The return value is ignored. The call matters because it sets titleText and
            // timeText, which the next two lines read, so this order must stay.
            buildTitle((protectData.get("name").toString()));
            holder.titleView.setText(titleText);
            holder.timeView.setText(timeText);
            // Set and measured values are split across two views: for example, str1 of 250 and
            // str2 of 253 show as "250/" and "253".
            holder.valueSetView.setText(protectData.get("str1") + "/");
            holder.valueMeasureView.setText(String.valueOf(protectData.get("str2")));
            holder.timeKeyView.setText(protectData.get("str3") + "/");
            holder.timeValueView.setText(String.valueOf(protectData.get("str4")));
        }
        return convertView;
    }
    
    /**
     * 构造标题
     * 
     * @param name 标题名称
     * @return String 返回标题
     */
    private String buildTitle(String name) {
        // Labels are built only for the four protection names loaded from string resources,
        // matched by exact equality with the localized text. Voltage names get the measured-value
        // suffix in the title and frequency names get the hz suffix, while all four use the same
        // time label. For any other name the fields are left untouched, so that row shows the
        // labels of the previous matching row, or null before any match.
        if (name != null) {
            if (activity.getString(R.string.protect_over_v).equals(name)) { 
                titleText = name + activity.getResources().getString(R.string.value_set)
                    + activity.getString(R.string.value_messure);
                timeText =
                    name + activity.getString(R.string.time_set) + activity.getString(R.string.value_messure_time);
            }
            else if (activity.getString(R.string.protect_under_v).equals(name)) { 
                titleText = name + activity.getResources().getString(R.string.value_set)
                    + activity.getString(R.string.value_messure);
                timeText =
                    name + activity.getString(R.string.time_set) + activity.getString(R.string.value_messure_time);
            }
            else if (activity.getString(R.string.protect_over_fn).equals(name)) { 
                titleText = name + activity.getResources().getString(R.string.value_set)
                    + activity.getString(R.string.value_messure_time_hz);
                timeText =
                    name + activity.getString(R.string.time_set) + activity.getString(R.string.value_messure_time);
            }
            else if (activity.getString(R.string.protect_under_fn).equals(name)) { 
                titleText = name + activity.getResources().getString(R.string.value_set)
                    + activity.getString(R.string.value_messure_time_hz);
                timeText =
                    name + activity.getString(R.string.time_set) + activity.getString(R.string.value_messure_time);
            }
        }
        else {
            // A null name returns an empty string and leaves both label fields as they were.
            return "";
        }
        return titleText;
    }
    
}
