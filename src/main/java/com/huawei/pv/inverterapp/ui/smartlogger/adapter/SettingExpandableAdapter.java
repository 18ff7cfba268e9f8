/*
 * Backs an expandable settings list whose groups come from a list of names and whose children come
 * from a parallel list of row maps, both indexed by group position. Each group row shows its name
 * and an expanded or collapsed indicator, and each child row shows its map's "attr_name" value.
 * Both kinds of row reuse views through a holder in the view tag and hide their divider. On every
 * bind a ScreenAdapter is picked again from the activity's requested orientation and applied to
 * the whole row.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * groupViews元素数据适配器
 * 
 * 
 */
public class SettingExpandableAdapter extends BaseExpandableListAdapter {
    
    /**
     * Caches the child row's divider and name views so reuse skips findViewById.
     */
    private static class ChildHolder {
        
        private LinearLayout dividerLayout = null;
        
        private TextView nameView = null;
    }
    
    /**
     * 分组名称
     * 
     * 
     */
    private static class GroupHolder {
        
        private TextView groupName = null;
        
        private ImageView indicatorView = null;
        
        private LinearLayout dividerLayout = null;
    }
    
    /**
     * GroupViews元素 & ChildViews元素
     */
    private List<ArrayList<HashMap<String, String>>> childData;
    
    /**
     * GroupViews元素
     */
    private List<String> groupNames;
    
    /**
     * Activity
     */
    private Activity activity;
    
    /**
     * 界面加载器
     */
    private LayoutInflater inflater;
    
    /**
     * 屏幕适配器
     */
    private ScreenAdapter screenAdapter = null;
    
    /**
     * 构造函数
     * 
     * @param activity Activity
     * @param groupNames 组名
     * @param childData 子项
     */
    public SettingExpandableAdapter(Activity activity, List<String> groupNames,
        List<ArrayList<HashMap<String, String>>> childData) {
        // Both lists are kept by reference. childData needs an entry for every group, because
        // group i's children are read from childData at index i.
        this.activity = activity;
        this.groupNames = groupNames;
        this.childData = childData;
        this.inflater = LayoutInflater.from(activity);
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child's whole map, not only its display name.
        return childData.get(groupPosition).get(childPosition);
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent) {
        HashMap<String, String> hashMap = childData.get(groupPosition).get(childPosition);
        View view = convertView;
        ChildHolder childHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_setting_child, null);
            childHolder = new ChildHolder();
            childHolder.dividerLayout = view.findViewById(R.id.divider_layout);
            childHolder.nameView = view.findViewById(R.id.setting_name);
            view.setTag(childHolder);
        }
        else {
            childHolder = (ChildHolder) view.getTag();
        }
        // 更新分割线UI
        childHolder.dividerLayout.setVisibility(View.GONE);
        childHolder.nameView.setText(hashMap.get("attr_name"));
        // The ScreenAdapter is chosen on each call rather than cached, so a changed orientation
        // request applies from the next bind. Only the exact landscape constant selects landscape;
        // every other value selects portrait.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenAdapter = ScreenAdapter.getLandscape();
        }
        else {
            screenAdapter = ScreenAdapter.getPortrait();
        }
        screenAdapter.adjustView(view);
        return view;
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        return childData.get(groupPosition).size();
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }
    
    @Override
    public int getGroupCount() {
        return groupNames.size();
    }
    
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        
        GroupHolder groupHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_setting_main, null);
            groupHolder = new GroupHolder();
            groupHolder.indicatorView = view.findViewById(R.id.setting_img);
            groupHolder.dividerLayout = view.findViewById(R.id.divider_layout);
            groupHolder.groupName = view.findViewById(R.id.setting_name);
            view.setTag(groupHolder);
        }
        else {
            groupHolder = (GroupHolder) view.getTag();
        }
        // Both branches set the indicator because a recycled group view may still show the other
        // state.
        if (isExpanded) {
            groupHolder.indicatorView.setBackgroundResource(R.drawable.expanded);
        }
        else {
            groupHolder.indicatorView.setBackgroundResource(R.drawable.unexpanded);
        }
        // Group rows hide their divider just as child rows do.
        groupHolder.dividerLayout.setVisibility(View.GONE);
        groupHolder.groupName.setText(groupNames.get(groupPosition));
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenAdapter = ScreenAdapter.getLandscape();
        }
        else {
            screenAdapter = ScreenAdapter.getPortrait();
        }
        screenAdapter.adjustView(view);
        return view;
    }
    
    @Override
    public boolean hasStableIds() {
        // Ids are plain positions that shift when groups or children change, so they are reported
        // as unstable.
        return false;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected, so child clicks reach the list's child click listener.
        return true;
    }
    
}
