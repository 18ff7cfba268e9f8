/*
 * Fills a list with one row per ParamItem, each showing the item's name beside a check-box image
 * whose drawable follows the item's type. Rows are reused by the list. Each time a row is bound it
 * also passes through a ScreenAdapter chosen from the current activity's requested orientation, so
 * sizes follow a landscape or portrait layout.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ParamItem;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.util.List;

public class CheckBoxAdapter extends BaseAdapter {
    private ScreenAdapter orientationHelper = null;
    private List<ParamItem> items = null;
    private Context context;
    private LayoutInflater inflater;

    public CheckBoxAdapter(List<ParamItem> items, Context context) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ParamItem paramItem = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_text_checkbox, null);
        }

        TextView nameView = convertView.findViewById(R.id.select_name);
        ImageView checkBox = convertView.findViewById(R.id.checkbox);
        nameView.setText(paramItem.getName());
        // Type 1 draws the selected box; any other type value draws the unselected one.
        if (paramItem.getType() == 1) {
            checkBox.setBackgroundResource(R.drawable.check_box_select);
        } else {
            checkBox.setBackgroundResource(R.drawable.check_box_normal);
        }

        applyOrientationHelper(convertView);
        return convertView;
    }

    private void applyOrientationHelper(View view) {
        // The helper is picked when the first row is bound and kept for the adapter's lifetime, so
        // later orientation requests on the activity are not read again.
        if(orientationHelper == null) {
            if (InverterConfig.getCurrentActivity().getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE) {
                orientationHelper = ScreenAdapter.getLandscape();
            } else {
                orientationHelper = ScreenAdapter.getPortrait();
            }
        }
        orientationHelper.adjustView(view);
    }
}
