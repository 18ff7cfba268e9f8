/*
 * Shows one row per file map, displaying its "file_name" entry, and rescales the parent list for
 * the current activity's orientation each time a row is bound.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 文件列表适配器
 */
public class FileListAdapter extends BaseAdapter {
    private Context context;

    /**
     * Each map should hold a "file_name" key; a missing key passes null to setText.
     */
    private List<HashMap<String, String>> files;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param files   文件信息
     */
    public FileListAdapter(Context context, List<HashMap<String, String>> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;

        // The row stores itself as its tag, so a recycled row is returned by getTag unchanged.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_esn_file, null);
            view.setTag(view);
        } else {
            view = (View) convertView.getTag();
        }

        if (files == null || files.isEmpty()) {
            return view;
        }

        TextView fileItemTxt = (TextView) view.findViewById(R.id.file_item_tx);

        fileItemTxt.setText(files.get(position).get("file_name"));

        // Orientation comes from InverterConfig's current activity, not from the adapter context,
        // and the scaling is applied to the parent list rather than to the row.
        if (InverterConfig.getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            ScreenAdapter.getLandscape().adjustView(parent);
        } else {
            ScreenAdapter.getPortrait().adjustView(parent);
        }

        return view;
    }
}
