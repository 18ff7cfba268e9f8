/*
 * Shows five labelled check values, one row per list index, with fixed labels chosen by position
 * and values taken as text from the list. The labels at indices 0 and 2 carry a unit: Hz when the
 * frequency mode is 3 or more, V otherwise. Index 4 turns the codes "0" and "1" into failure or
 * success text. Row 2 is made taller according to display density, so rows record and restore a
 * default height as views are reused.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;

import java.util.ArrayList;
import java.util.List;

public class IpsCheckAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater inflater;

    private WindowManager windowManager;

    private List<String> items = new ArrayList<>();

    private int frequencyMode = 0;

    /**
     * Height taken from the row layout of the most recently inflated item. It is used to undo the
     * taller row 2 when a view is reused at another position.
     */
    private int defaultRowHeight;

    @Override
    public Object getItem(int position) {
        return getValue(position);
    }

    /**
     * 构造器，用于初始化对象，传入数据，便于数据维护
     *
     * @param context，上下文环境
     * @param items，要展示的参数
     * @param windowManager，窗口管理器
     */
    public IpsCheckAdapter(Context context, List<String> items, WindowManager windowManager) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.windowManager = windowManager;
    }

    /**
     * 更新适配器数据
     *
     * @param items，要更新的数据
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    /**
     * 设置适配器当前显示模式
     *
     * @param frequencyMode，大于等于3时单位为Hz，否则为V
     */
    public void setFrequencyMode(int frequencyMode) {
        this.frequencyMode = frequencyMode;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Also backs getItem; like List.get, it throws for an index outside the list.
     */
    public String getValue(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (null == convertView) {
            view = this.inflater.inflate(R.layout.ips_check_item, null);
            // The row view is its own tag, so a recycled view resolves to itself, and its children
            // are looked up again on each bind.
            view.setTag(view);
        } else {
            view = (View) convertView.getTag();
        }
        TextView sigelName = (TextView) view.findViewById(R.id.sigel_name);
        TextView sigelValue = (TextView) view.findViewById(R.id.sigel_value);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.ips_check_item_rl);
        ViewGroup.LayoutParams rowLp = relativeLayout.getLayoutParams();
        if (null == convertView) {
            this.defaultRowHeight = rowLp.height;
        }
        // Only a height that differs from the default is reset, so a view that showed row 2
        // shrinks back when shown at another index.
        if (2 != position && rowLp.height != this.defaultRowHeight) {
            rowLp.height = this.defaultRowHeight;
            relativeLayout.setLayoutParams(rowLp);
        }

        // Labels exist for indices 0 to 4 only.
        switch (position) {
            case 0:
                sigelName.setText(formatWithUnit(R.string.trip_value_set, this.frequencyMode));
                break;
            case 1:
                sigelName.setText(this.context.getResources().getString(R.string.trip_time_set));
                break;
            case 2:
                DisplayMetrics dm = new DisplayMetrics();
                this.windowManager.getDefaultDisplay().getMetrics(dm);
                ViewGroup.LayoutParams lp = relativeLayout.getLayoutParams();
                // The height is 180 pixels at xxhdpi, scaled to the display density, for position 2 only.
                lp.height = 180 * dm.densityDpi / DisplayMetrics.DENSITY_XXHIGH;
                // For example, a 320 dpi screen gives 180 * 320 / 480 = 120 pixels. Multiplying
                // before dividing keeps the integer result from losing precision.
                relativeLayout.setLayoutParams(lp);
                sigelName.setText(formatWithUnit(R.string.measurement_value, this.frequencyMode));
                break;
            case 3:
                sigelName.setText(this.context.getResources().getString(R.string.measurement_trip_time));
                break;
            case 4:
                sigelName.setText(this.context.getResources().getString(R.string.ips_status));
                break;
        }

        // 根据数据信息判断数据显示
        if (this.items.get(position) != null) {
            if (4 == position) {
                if ("0".equals(this.items.get(position))) {
                    sigelValue.setText(this.context.getResources().getString(R.string.ips_self_check_fail));
                } else if ("1".equals(this.items.get(position))) {
                    sigelValue.setText(this.context.getResources().getString(R.string.ips_self_check_success));
                } else {
                    sigelValue.setText("NA");
                }
            } else {
                sigelValue.setText(this.items.get(position));
            }
        } else {
            sigelValue.setText("NA");
        }
        return view;
    }

    /**
     * The unit replaces the placeholder in the string resource: mode 3 yields "Hz" and mode 2
     * yields "V".
     */
    private String formatWithUnit(int resId, int frequencyMode) {
        String unitStr = (3 <= frequencyMode) ? "Hz" : "V";
        String itemStr = this.context.getResources().getString(resId);
        return String.format(itemStr, unitStr);
    }
}
