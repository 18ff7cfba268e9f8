/*
 * Lists upgrade packages, one row per map whose "name" and "path" entries fill the two texts of an
 * update_package_item row. Rows are inflated only when the list supplies no recycled view, and are
 * sized once for the activity's orientation at that point.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.List;
import java.util.Map;

/**
 * 升级包列表adapter
 */
public class UpdatePackageAdapter extends BaseAdapter {
    private Activity activity = null;

    private LayoutInflater inflater = null;

    private List<Map<String, String>> items = null;

    private ScreenAdapter orientationHelper = null;

    /**
     * 构造方法
     * 
     * @param activity 所在页面
     * @param items 升级包列表
     */
    public UpdatePackageAdapter(Activity activity, List<Map<String, String>> items) {
        this.items = items;
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
    }

    @Override
    public int getCount() {
        // Assumes items is non-null; a null list throws here.
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        Map<String, String> item = items.get(index);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.update_package_item, null);
            // The row is its own tag, so the recycled branch gets the same view back, and
            // orientation sizing runs only on fresh inflation, once per row view.
            convertView.setTag(convertView);
            adjustForOrientation(convertView);
        } else {
            convertView = (View) convertView.getTag();
        }

        TextView name = (TextView) convertView.findViewById(R.id.package_name);
        TextView path = (TextView) convertView.findViewById(R.id.package_path);

        name.setText(item.get("name"));
        path.setText(item.get("path"));
        return convertView;
    }

    /**
     * The helper is chosen from this activity's requested orientation on first use and cached for
     * all later rows.
     */
    private void adjustForOrientation(View view) {
        if (orientationHelper == null) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                orientationHelper = ScreenAdapter.getLandscape();
            } else {
                orientationHelper = ScreenAdapter.getPortrait();
            }
        }
        orientationHelper.adjustView(view);
    }
}
