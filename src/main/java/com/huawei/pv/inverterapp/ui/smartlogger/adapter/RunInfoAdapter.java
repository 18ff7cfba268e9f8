/*
 * Shows a ListView of DataItem rows as name, value and unit. The constructor picks a ScreenAdapter
 * preset from the current activity's requested orientation. getView binds each row with
 * alternating background colours, hides the unit when it is empty, and then has that preset adjust
 * the parent.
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
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.List;

public class RunInfoAdapter extends BaseAdapter {
    private List<DataItem> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Set only in the constructor, so a later rotation does not change the preset for this
     * adapter.
     */
    protected ScreenAdapter screenConfig = null;

    public RunInfoAdapter(Context context, List<DataItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        // The screen configuration depends on the current activity's orientation
        if (InverterConfig.getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenConfig = ScreenAdapter.getLandscape();
        } else {
            // Every requested orientation other than landscape, including unspecified, uses the
            // portrait preset.
            screenConfig = ScreenAdapter.getPortrait();
        }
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
        if (convertView == null) {
            LogUtils.logInfo("contentView is null");
        }
        DataItem runInfo = items.get(position);
        // A null or empty value is shown as "", and any other value is trimmed first.
        String runValueStr = runInfo.getValue();
        if (!TextUtils.isEmpty(runValueStr)) {
            runValueStr = runValueStr.trim();
        } else {
            runValueStr = "";
        }
        if (convertView == null) {
            // No holder is kept, so the four views are looked up again on every call.
            convertView = inflater.inflate(R.layout.item_run_info_old, null);
        }
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.name_tv);
        TextView unitTextView = (TextView) convertView.findViewById(R.id.unit_tv);
        TextView valueTextView = (TextView) convertView.findViewById(R.id.value_tv);
        // Even positions get white and odd ones the alternate colour; both are set so a recycled
        // row never keeps the wrong stripe.
        if(position % 2 == 0){
            linearLayout.setBackgroundColor(context.getResources().getColor(R.color.color_white));
        }else{
            linearLayout.setBackgroundColor(context.getResources().getColor(R.color.sl_bg_color));
        }
        nameTextView.setText(runInfo.getName());
        valueTextView.setText(runValueStr);
        String unitStr = runInfo.getUnit();
        // Visibility is set in both branches because a recycled row may have had the other state.
        if (TextUtils.isEmpty(unitStr)) {
            unitTextView.setVisibility(View.GONE);
        } else {
            unitTextView.setVisibility(View.VISIBLE);
            unitTextView.setText(unitStr);
        }
        // Runs on every bind and applies the preset to the whole parent, not only this row.
        screenConfig.adjustView(parent);
        return convertView;
    }
}
