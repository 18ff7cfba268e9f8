/*
 * Shows the two curves of one day as a table. onCreate puts the date in the title and builds each
 * column header from an attribute, then binds the list to ValueAdapter. ValueAdapter reads the
 * shared values field on every call, so rows reflect whatever list setSelectedValues last stored.
 * The close button dismisses the dialog.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.IdLabel;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Table view of the two curves of one day: one row per sample time, with the value of the first
 * series as the label and the value of the second as the description of each IdLabel.
 */
public class ChartMenuDialog extends BaseDialog implements View.OnClickListener {
    private Context context;

    private String date;

    private AttrDefine firstItem;

    private AttrDefine secondItem;

    private ScreenAdapter themeHelper;

    /**
     * Starts empty so the adapter reports zero rows when no data was ever set.
     */
    private List<IdLabel> values = new ArrayList<IdLabel>();

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param date 曲线日期
     * @param firstItem 第一条曲线的属性
     * @param secondItem 第二条曲线的属性
     * @param themeHelper 屏幕适配
     */
    public ChartMenuDialog(Context context, String date, AttrDefine firstItem, AttrDefine secondItem,
            ScreenAdapter themeHelper) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.date = date;
        this.firstItem = firstItem;
        this.secondItem = secondItem;
        this.themeHelper = themeHelper;
    }

    /**
     * 设置表格数据, 需在 show 之前调用
     *
     * @param values 合并后的两条曲线数据
     */
    public void setSelectedValues(List<IdLabel> values) {
        // A null argument keeps the previous list, so getCount and getView never see a null list.
        if (values != null) {
            this.values = values;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_menu_dialog);
        ((TextView) findViewById(R.id.chart_menu_title)).setText(date);
        ((TextView) findViewById(R.id.chart_menu_first)).setText(columnTitle(firstItem));
        ((TextView) findViewById(R.id.chart_menu_second)).setText(columnTitle(secondItem));
        ListView listView = (ListView) findViewById(R.id.chart_menu_list);
        listView.setAdapter(new ValueAdapter());
        findViewById(R.id.chart_menu_close).setOnClickListener(this);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.mm_layout);
        // Without a ScreenAdapter the layout keeps its default sizes.
        if (themeHelper != null) {
            themeHelper.adjustView(rootLayout);
        }
    }

    /**
     * Builds the header as name followed by unit in parentheses, e.g. name Power and unit kW give
     * "Power(kW)". A missing attribute gives an empty header instead of failing.
     */
    private String columnTitle(AttrDefine attr) {
        if (attr == null) {
            return "";
        }
        return attr.getAttrName() + "(" + attr.getAttrUnit() + ")";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chart_menu_close) {
            dismiss();
        }
    }

    /**
     * 表格行适配器
     */
    private class ValueAdapter extends BaseAdapter {
        /**
         * The sample times are slot times of the device day, kept as GMT like DataSeriesUtil
         * builds them.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        ValueAdapter() {
            // Formats in GMT so the time of day does not shift with the phone's time zone. For
            // example, an id of 45000000 ms shows as "12:30" everywhere.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no id of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a row only when there is no recycled view. Passing false lets the
                // ListView attach the row itself while the parent's layout params still apply.
                convertView = LayoutInflater.from(context).inflate(R.layout.chart_menu_item, parent, false);
            }
            IdLabel value = values.get(position);
            // A sample without a time gets a blank time cell, and its two values are still shown.
            String time = value.getId() == null ? "" : timeFormat.format(new Date(value.getId()));
            ((TextView) convertView.findViewById(R.id.chart_menu_time)).setText(time);
            ((TextView) convertView.findViewById(R.id.chart_menu_first)).setText(value.getLabel());
            ((TextView) convertView.findViewById(R.id.chart_menu_second)).setText(value.getDescription());
            return convertView;
        }
    }
}
