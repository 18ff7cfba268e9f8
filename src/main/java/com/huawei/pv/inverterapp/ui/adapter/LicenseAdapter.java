/*
 * Lists name and path pairs from maps keyed "name" and "path", one row each. Both text views are
 * sized through the supplied ScreenAdapter on every bind.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.List;
import java.util.Map;

public class LicenseAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private Activity activity;

    private List<Map<String, String>> data = null;

    private ScreenAdapter textHelper;

    /**
     * Stores the caller's list itself rather than a copy, so getCount and getView read it live.
     */
    public LicenseAdapter(Activity activity, List<Map<String, String>> data, ScreenAdapter textHelper) {
        this.data = data;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.textHelper = textHelper;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> appInfo = this.data.get(position);
        View view = null;
        if (null == convertView) {
            view = this.inflater.inflate(R.layout.license_show_item, null);
            // The row view is its own tag, so a recycled view simply resolves to itself.
            view.setTag(view);
        } else {
            view = (View) convertView.getTag();
        }
        TextView textViewName = (TextView) view.findViewById(R.id.package_name);
        TextView textViewPath = (TextView) view.findViewById(R.id.package_path);
        // Sizing runs on each bind, recycled views included, before the text is set.
        this.textHelper.adjustView(textViewName);
        this.textHelper.adjustView(textViewPath);
        textViewName.setText(appInfo.get("name"));
        textViewPath.setText(appInfo.get("path"));
        return view;
    }
}
