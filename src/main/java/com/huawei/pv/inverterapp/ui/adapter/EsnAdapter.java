/*
 * Lists EsnInfo records one row each, showing the ESN version in the number cell, then the ESN
 * number and the device name.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EsnInfo;

import java.util.List;

/**
 * ESN适配器。用于展示逆变器的ESN信息
 */
public class EsnAdapter extends BaseAdapter {
    private Context context;

    private List<EsnInfo> devices = null;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param devices 设备
     */
    public EsnAdapter(Context context, List<EsnInfo> devices) {
        // The list is kept as given; getCount reads it directly, so it must not be null.
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;

        // The row stores itself as its tag, so a recycled row comes back from getTag unchanged,
        // and its text views are looked up again on every call.
        if (convertView == null) {
            view = inflater.inflate(R.layout.esn_item, null);
            view.setTag(view);
        } else {
            view = (View) convertView.getTag();
        }

        // An empty list returns the row without filling its text.
        if (devices == null || devices.isEmpty()) {
            return view;
        }

        TextView devTxt = (TextView) view.findViewById(R.id.device_no_tv);
        TextView esnTxt = (TextView) view.findViewById(R.id.esn_tv);
        TextView deviceNameTxt = (TextView) view.findViewById(R.id.device_name);

        // 设置序号，ESN的内容
        devTxt.setText(devices.get(position).getEsnVersion());
        esnTxt.setText(devices.get(position).getEsnNo());
        deviceNameTxt.setText(devices.get(position).getDeviceName());

        return view;
    }

}
