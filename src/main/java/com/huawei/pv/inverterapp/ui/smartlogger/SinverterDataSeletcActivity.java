/*
 * Lets the user pick which of four protection data rows (over voltage, under voltage, over
 * frequency, under frequency) to use, and remembers the choice in the private "config" preferences
 * under keys isSend0 to isSend3. onCreate must run initViews before initData, because initData
 * attaches listeners to the buttons that initViews looks up, and it must create the adapter only
 * after dataList is filled. Tapping a row's icon calls toggleItem, which flips that row's
 * isSelected flag but never lets the last selected row be cleared. Save writes every flag back to
 * the preferences and returns the selected rows to the caller as result code 100 before finishing.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getView inflates item layouts with a null parent, which is the lint warning suppressed here.
 */
@SuppressLint("InflateParams")
public class SinverterDataSeletcActivity extends BaseActivity implements OnClickListener {

    private GridView gridView;

    private SharedPreferences preferences;

    private SelectDataAdapter adapter;

    /**
     * 返回按钮
     */
    private ImageView backButton = null;

    /**
     * Holds one map per row in display order. Each map has a "name", empty "str1" to "str4" and a
     * Boolean "isSelected", and the row at index i is stored under preference key "isSend" + i.
     */
    private List<Map<String, Object>> dataList = null;

    /**
     * 标题布局
     */
    private TextView titleView = null;

    /**
     * 保存按钮
     */
    private TextView saveView = null;

    /**
     * 主layout
     */
    private LinearLayout mainLayout = null;

    private LinearLayout headerLayout = null;

    /**
     * Rebuilt on each save from the rows whose flag is true. It holds the same map objects as
     * dataList and is sent back in the result bundle.
     */
    private List<Map<String, Object>> selectedData = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sinverter_dataselect_activity);
        // Holds the per-row flags that initData reads and the save branch of onClick writes.
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        initViews();
        initData();
        // The adapter reads dataList directly, so it is created only after initData has filled the
        // list.
        adapter = new SelectDataAdapter();
        gridView.setAdapter(adapter);
    }

    /**
     * 初始化View
     */
    private void initViews() {

        gridView = (GridView) findViewById(R.id.sinerter_dataselect_gv);
        // No item click listener is set on the grid; rows toggle only through the icon listener
        // attached in getView.
        gridView.setEnabled(false);
        backButton = (ImageView) findViewById(R.id.back_bt);

        titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(getString(R.string.data_select));

        saveView = (TextView) findViewById(R.id.txt_skip_layout);
        saveView.setText(getString(R.string.esn_save_bt));
        saveView.setVisibility(View.VISIBLE);

        // 外层LinearLayout
        mainLayout = (LinearLayout) findViewById(R.id.main_layout_data);
        // 标题
        headerLayout = (LinearLayout) findViewById(R.id.header_data);

        themeHelper.adjustView(headerLayout);
        themeHelper.adjustView(mainLayout);
    }

    /**
     * 初始化
     */
    private void initData() {
        saveView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Reuses the existing list if there is one, so running initData again rebuilds the four
        // rows instead of appending four more.
        if (dataList == null) {
            dataList = new ArrayList<Map<String, Object>>();
        } else {
            dataList.clear();
        }
        Map<String, Object> overVoltageRow = new HashMap<String, Object>();
        overVoltageRow.put("name", getString(R.string.protect_over_v));
        overVoltageRow.put("str1", "");
        overVoltageRow.put("str2", "");
        overVoltageRow.put("str3", "");
        overVoltageRow.put("str4", "");
        // A missing key defaults to true, so on first use all four rows start selected.
        if (preferences.getBoolean("isSend0", true)) {
            overVoltageRow.put("isSelected", true);
        } else {
            overVoltageRow.put("isSelected", false);
        }
        dataList.add(overVoltageRow);
        Map<String, Object> underVoltageRow = new HashMap<String, Object>();
        underVoltageRow.put("name", getString(R.string.protect_under_v));
        underVoltageRow.put("str1", "");
        underVoltageRow.put("str2", "");
        underVoltageRow.put("str3", "");
        underVoltageRow.put("str4", "");
        if (preferences.getBoolean("isSend1", true)) {
            underVoltageRow.put("isSelected", true);
        } else {
            underVoltageRow.put("isSelected", false);
        }
        dataList.add(underVoltageRow);
        Map<String, Object> overFrequencyRow = new HashMap<String, Object>();
        overFrequencyRow.put("name", getString(R.string.protect_over_fn));
        if (preferences.getBoolean("isSend2", true)) {
            overFrequencyRow.put("isSelected", true);
        } else {
            overFrequencyRow.put("isSelected", false);
        }
        overFrequencyRow.put("str1", "");
        overFrequencyRow.put("str2", "");
        overFrequencyRow.put("str3", "");
        overFrequencyRow.put("str4", "");
        dataList.add(overFrequencyRow);
        Map<String, Object> underFrequencyRow = new HashMap<String, Object>();
        underFrequencyRow.put("name", getString(R.string.protect_under_fn));
        if (preferences.getBoolean("isSend3", true)) {
            underFrequencyRow.put("isSelected", true);
        } else {
            underFrequencyRow.put("isSelected", false);
        }
        underFrequencyRow.put("str1", "");
        underFrequencyRow.put("str2", "");
        underFrequencyRow.put("str3", "");
        underFrequencyRow.put("str4", "");
        dataList.add(underFrequencyRow);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // 保存
            case R.id.txt_skip_layout:
                // If the list is empty, no preferences are written and the result carries an empty
                // list.
                if (dataList != null && !dataList.isEmpty()) {
                    selectedData.clear();
                    // The loop index is also the key suffix, so row order must stay in step with
                    // the isSend0 to isSend3 keys that initData reads.
                    for (int i = 0; i < dataList.size(); i++) {
                        Boolean isSelect = (Boolean) dataList.get(i).get("isSelected");
                        Editor editor = preferences.edit();
                        editor.putBoolean("isSend" + i, isSelect);
                        // Each row is committed with its own synchronous commit, so a save
                        // performs four separate writes.
                        editor.commit();
                        if (isSelect) {
                            selectedData.add(dataList.get(i));
                        }
                    }
                }
                Intent intent = new Intent(this, SmartLoggerInverterSpotCheckActivity.class);
                Bundle bundle = new Bundle();
                // The ArrayList of HashMaps holding only Strings and Booleans can be serialized as
                // a whole into the bundle.
                bundle.putSerializable("selectData", (Serializable) selectedData);
                intent.putExtra("data", bundle);
                // The caller receives result code 100 with the rows inside the "data" bundle under
                // "selectData". The activity finishes right after.
                setResult(100, intent);
                finish();
                LogUtils.reportSuccess("come into SmartLoggerInverterSpotCheckActivity");
                break;
            // 返回
            case R.id.back_bt:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 选中或取消选中gridview item ui变化
     */
    public void toggleItem(int position) {
        // Rows are toggled by list index, and an empty or missing list leaves nothing to change.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        Boolean wasSelected = (Boolean) dataList.get(position).get("isSelected");
        if (wasSelected) {
            dataList.get(position).put("isSelected", false);
            // Counts the rows still selected after this one was cleared. Zero means the user tried
            // to clear the last one.
            int count = 0;
            for (int i = 0; i < dataList.size(); i++) {
                Boolean isSelect = (Boolean) dataList.get(i).get("isSelected");
                if (isSelect) {
                    count++;
                }
            }
            // Example: if only row 2 is selected and its icon is tapped, the count drops to 0, so
            // row 2 is set back to true and a tip dialog asks for at least one item.
            if (count == 0) {
                dataList.get(position).put("isSelected", true);
                TipDialog dialog = new TipDialog(this, this.getString(R.string.atleat_onedata), true, false);
                dialog.show();
            }
        } else {
            dataList.get(position).put("isSelected", true);
        }
        // Redraws every visible row so each icon matches its new flag.
        adapter.notifyDataSetChanged();
    }

    /**
     * 适配
     * 
     * @see android.widget.BaseAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    class SelectDataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Map<String, Object> map = dataList.get(position);

            ItemViewHolder itemViewHolder = null;

            // A recycled view already has its holder in its tag, so the layout is inflated and
            // themed only the first time.
            if (convertView == null) {
                convertView = LayoutInflater.from(SinverterDataSeletcActivity.this).inflate(
                        R.layout.activity_check_data, null);

                // 定义viewHoder，优化listView加载
                itemViewHolder = new ItemViewHolder();
                // 数据
                itemViewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_send_data_open);
                itemViewHolder.nameView = (TextView) convertView.findViewById(R.id.check_data_name);
                themeHelper.adjustView(itemViewHolder.nameView);
                themeHelper.adjustView(itemViewHolder.iconView);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            // The icon's tag is set to the row position on every bind, because recycled views move
            // between rows.
            itemViewHolder.iconView.setTag(position);
            itemViewHolder.nameView.setText(map.get("name").toString());

            if ((Boolean) (dataList.get(position).get("isSelected"))) {
                itemViewHolder.iconView.setImageResource(R.drawable.bt_open_send_data);
            } else {
                itemViewHolder.iconView.setImageResource(R.drawable.bt_close_send_data);
            }

            // A new listener is attached on each bind so that it captures the row currently shown,
            // not the row the view was first created for.
            itemViewHolder.iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleItem(position);
                }
            });
            return convertView;
        }

    }

    /**
     * 临时存放控件
     */
    private static class ItemViewHolder {

        private TextView nameView = null;

        private ImageView iconView = null;
    }
}
