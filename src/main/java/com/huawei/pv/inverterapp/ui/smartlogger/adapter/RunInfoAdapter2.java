/*
 * Lists run information items as name, value and unit rows with two alternating background
 * colours. When a device was given and its status code is "45056", the online and running state
 * rows show an offline text, and every other row except the ammeter number shows "NA". The
 * ScreenAdapter is chosen from the current activity's orientation in the constructor and applied
 * to the parent on each getView call.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.List;

/**
 * RunInfoAdapter
 * 
 */
public class RunInfoAdapter2 extends BaseAdapter {
    // 程序左右长度自适应
    protected ScreenAdapter screenAdapter = null;

    private Context ctx = null;

    private LayoutInflater mInflater = null;

    private List<DataItem> runInfos = null;
    
    /**
     * Set only by the three-argument constructor; null turns off the offline substitution in
     * getView.
     */
    private DeviceInfo device = null;

    /**
     * RunInfoAdapter的构造函数
     * 
     * @param context 上下文
     * @param runInfos runInfos
     */
    public RunInfoAdapter2(Context context, List<DataItem> runInfos) {
        this.ctx = context;
        this.runInfos = runInfos;
        mInflater = LayoutInflater.from(ctx);
        // The orientation is read once here, so later rotations do not change which adapter is
        // used.
        if (InverterConfig.getCurrentActivity().getRequestedOrientation()
            == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenAdapter = ScreenAdapter.getLandscape();
        } else {
            screenAdapter = ScreenAdapter.getPortrait();
        }
    }
    
    
    /**
     * RunInfoAdapter的构造函数
     * 
     * @param context 上下文
     * @param runInfos runInfos
     * @param device device
     */
    public RunInfoAdapter2(Context context, List<DataItem> runInfos, DeviceInfo device) {
        this.ctx = context;
        this.runInfos = runInfos;
        this.device = device;
        mInflater = LayoutInflater.from(ctx);
        if (InverterConfig.getCurrentActivity().getRequestedOrientation()
            == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenAdapter = ScreenAdapter.getLandscape();
        } else {
            screenAdapter = ScreenAdapter.getPortrait();
        }
    }

    @Override
    public int getCount() {
        return runInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return runInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // Only logs; inflation happens further down.
        if (contentView == null) {
            LogUtils.logInfo("contentView is null");
        }
        DataItem item = runInfos.get(position);

        // 当返回值为null时, 显示空
        String val = item.getValue();
        // A null or empty value is shown as an empty string. Other values are trimmed, so " 12.5 "
        // becomes "12.5".
        if (!TextUtils.isEmpty(val)) {
            val = val.trim();
        } else {
            val = "";
        }

        if (contentView == null) {
            contentView = mInflater.inflate(R.layout.item_run_info, null);
        }

        LinearLayout lout = (LinearLayout) contentView.findViewById(R.id.item_layout);
        TextView nameTV = (TextView) contentView.findViewById(R.id.name_tv);
        TextView unitTV = (TextView) contentView.findViewById(R.id.unit_tv);
        TextView valueTV = (TextView) contentView.findViewById(R.id.value_tv);

        // 奇偶数字设置不同背景色
        if (position % 2 == 0) {
            lout.setBackgroundColor(ctx.getResources().getColor(R.color.color_white));
        } else {
            lout.setBackgroundColor(ctx.getResources().getColor(R.color.sl_bg_color));
        }
        // 设备状态为45056时，在线/运行状态项显示“设备已下线”，除电表编号外的其他项显示NA
        if(device != null){
            // Item names are compared with localized string resources, so a match needs names in
            // the same language as the resources. A running state row is relabelled as online
            // state.
            if("45056".equals(device.getStatusCode())&&(ctx.getString(R.string.online_state).equals(item.getName())||ctx.getString(R.string.running_state).equals(item.getName()))){
                nameTV.setText(ctx.getString(R.string.online_state));
                valueTV.setText(ctx.getString(R.string.device_off_status));
            }else if("45056".equals(device.getStatusCode())&&!ctx.getString(R.string.online_state).equals(item.getName())&&!ctx.getString(R.string.running_state).equals(item.getName())&&!ctx.getString(R.string.ammeter_no).equals(item.getName())){
                nameTV.setText(item.getName());
                valueTV.setText("NA");
            }else{
                nameTV.setText(item.getName());
                valueTV.setText(val);
            }
        }else{
            nameTV.setText(item.getName());
            valueTV.setText(val);
        }

        // The unit view is hidden, not just emptied, when there is no unit.
        if (TextUtils.isEmpty(item.getUnit())) {
            unitTV.setVisibility(View.GONE);
        } else {
            unitTV.setVisibility(View.VISIBLE);
            unitTV.setText(item.getUnit());
        }
        // The adjustment is applied to the parent view, not to the row, and is repeated for every
        // row.
        screenAdapter.adjustView(parent);
        return contentView;
    }
}
