/*
 * Shows a list of log entries, one row per LogManageType, with its file type, log name and a
 * selected or unselected icon taken from its checked flag. Rows are inflated once and then reused
 * through a holder kept in the view tag. Each row is scaled by a ScreenAdapter that is chosen once
 * from the activity's requested orientation.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.List;

/**
 * <日志标签项>
 * 
 */
public class LogTagAdapter extends BaseAdapter {
    
    /**
     * holder
     * 
     * 
     */
    private static class LogTagHolder {
        
        /**
         * 类型
         */
        private TextView typeView = null;
        
        /**
         * 文本
         */
        private TextView textView = null;
        
        /**
         * 按钮
         */
        private ImageView buttonView = null;
    }
    
    /**
     * 数据项
     */
    private List<LogManageType> items;
    
    /**
     * 上下文
     */
    private Activity activity;
    
    /**
     * 界面加载器
     */
    private LayoutInflater inflater;
    
    /**
     * 屏幕适配器
     */
    private ScreenAdapter screenAdapter;
    
    /**
     * 构造函数
     * 
     * @param activity 上下文
     * @param items 数据项
     */
    public LogTagAdapter(Activity activity, List<LogManageType> items) {
        super();
        this.activity = activity;
        this.items = items;
        // The inflater is built once from the activity and reused for every new row in getView.
        this.inflater = LayoutInflater.from(activity);
    }
    
    @Override
    public int getCount() {
        // The list is kept by reference, so entries the caller adds are counted once the list view
        // is told the data changed.
        return items.size();
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the position index itself, boxed as an Integer, not the LogManageType at that
        // position.
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogManageType logManageType = items.get(position);
        LogTagHolder holder = null;
        // A row is inflated only when no recycled view is offered; its three child views are
        // looked up once and cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.log_tag_item, null);
            holder = new LogTagHolder();
            holder.typeView = convertView.findViewById(R.id.log_tag_type);
            holder.textView = convertView.findViewById(R.id.log_tag_text);
            holder.buttonView = convertView.findViewById(R.id.log_tag_button);
            convertView.setTag(holder);
        }
        else {
            holder = (LogTagHolder) convertView.getTag();
        }
        holder.typeView.setText(logManageType.getFileType());
        holder.textView.setText(logManageType.getLogName());
        // Both branches set the icon because a recycled row may still show the previous entry's
        // state.
        if (logManageType.isChecked()) {
            holder.buttonView.setBackgroundResource(R.drawable.icon_select);
        }
        else {
            holder.buttonView.setBackgroundResource(R.drawable.icon_unselected);
        }
        adjustView(convertView);
        return convertView;
    }
    
    /**
     * 重新调整界面
     * 
     * @param view 需要重新调整的界面
     */
    private void adjustView(View view) {
        // Chosen lazily on the first row and then kept. Only the exact
        // SCREEN_ORIENTATION_LANDSCAPE value selects landscape, and any other requested value,
        // such as unspecified, selects portrait.
        if (screenAdapter == null) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                screenAdapter = ScreenAdapter.getLandscape();
            }
            else {
                screenAdapter = ScreenAdapter.getPortrait();
            }
        }
        screenAdapter.adjustView(view);
    }
    
}
