/*
 * Shows a grid of tool entries (ESN, maintenance script, file management, an optional WLAN
 * password change, and about) and opens the matching screen when one is tapped. onCreate runs
 * initViews, initData and initListeners in that order, because the data step fills views found in
 * the first step and the click handler reads the list the data step builds. Each entry is a map
 * holding an icon, a name and an integer key, and clicks switch on that key rather than on the
 * position. The script entry opens a ConnectionDialog whose three choices start
 * InverterateCommandActivity with different buildScriptType values.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.dialog.ConnectionDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerChangePwd;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolSetActivity extends BaseActivity implements View.OnClickListener {
    private GridView gridView;
    private TextView titleView;
    private ImageView backButton;
    /**
     * Shared by the file manager and WLAN password cases in the click listener, each of which
     * overwrites it before starting its activity.
     */
    private Intent intent = null;
    private List<Map<String, Object>> itemList = new ArrayList<>();
    private ToolSetAdapter adapter = null;

    /**
     * Map key under which each grid entry stores its integer identifier; the click listener
     * switches on that value.
     */
    private final String keyName = "key"; // 条目标识key
    private final int keyEsn = 0; // ESN key
    private final int keyScript = 1; // 维护脚本key
    private final int keyFileManager = 2; // 文件管理key
    private final int keyAbout = 3; // 关于key
    /**
     * These values identify entries, not grid positions: the password entry has key 4 but, when
     * present, sits fourth, before the about entry with key 3.
     */
    private final int keyChangePwd = 4; // 修改WLAN密码key
    /**
     * 构建脚本对话框
     */
    private ConnectionDialog scriptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolset_layout);
        LinearLayout parent = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(parent);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tool_head_layout).findViewById(R.id.title_view);
        gridView = (GridView) findViewById(R.id.toolset_layout_gridview);
        backButton = (ImageView) findViewById(R.id.tool_head_layout).findViewById(R.id.back_bt);
        if (MyApplication.isGsmPhone()) {
            gridView.setNumColumns(4);
        } else {
            gridView.setNumColumns(3);
        }
    }

    private void initData() {
        titleView.setText(getResources().getString(R.string.tool_set));
        // 添加esn
        Map<String, Object> item = new HashMap<>();
        item.put("icon", R.drawable.icon_saosao);
        item.put("name", getResources().getString(R.string.esn_ent));
        item.put(keyName, keyEsn);
        itemList.add(item);

        // 添加维护脚本
        item = new HashMap<>();
        item.put("icon", R.drawable.icon_script);
        item.put("name", getResources().getString(R.string.maintenance_script));
        item.put(keyName, keyScript);
        itemList.add(item);
        //添加文件管理
        item = new HashMap<>();
        item.put("icon", R.drawable.icon_file_manger);
        item.put("name", getResources().getString(R.string.title_activity_file_manager));
        item.put(keyName, keyFileManager);
        itemList.add(item);

        // 支持时添加修改WLAN密码
        if (DeviceUtil.isDebugEnabled()) {
            item = new HashMap<>();
            item.put("icon", R.drawable.icon_change_wifi_passwork);
            item.put("name", getResources().getString(R.string.change_wlan_passwork));
            item.put(keyName, keyChangePwd);
            itemList.add(item);
        }

        // 添加关于
        item = new HashMap<>();
        item.put("icon", R.drawable.icon_info);
        item.put("name", getResources().getString(R.string.about_device));
        item.put(keyName, keyAbout);
        itemList.add(item);

        // The adapter reads itemList on every call, so it is attached after the list is complete;
        // adding entries later would also need notifyDataSetChanged.
        adapter = new ToolSetAdapter();
        gridView.setAdapter(adapter); // grid view 设置适配器
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ToolSetActivity.this.finish();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions match itemList indexes because the adapter serves that same list,
                // so the tapped map is found by position.
                Map mapItem = itemList.get(position);
                if (null != mapItem) {
                    // The stored Integer is unboxed and matched against the key fields, which are
                    // final and set from constants, so they can serve as case labels.
                    int key = (int) mapItem.get(keyName);
                    switch (key) {
                        case keyEsn:
                            Intent intentESN = new Intent(ToolSetActivity.this, ESNActivity.class);
                            startActivity(intentESN);
                            break;

                        case keyScript:
                            showScriptDialog();
                            break;

                        case keyFileManager:
                            intent = new Intent(ToolSetActivity.this, ShowLogActivity.class);
                            intent.putExtra("isFileManger", true);
                            startActivity(intent);
                            break;

                        case keyChangePwd:
                            intent = new Intent(ToolSetActivity.this, SmartLoggerChangePwd.class);
                            intent.putExtra("WLAN_Change_Password", 1);
                            startActivity(intent);
                            break;

                        case keyAbout:
                            Intent intentAbout = new Intent(ToolSetActivity.this, AboutActivity.class);
                            startActivity(intentAbout);
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }

    private void showScriptDialog() {
        // Declared final so the anonymous dialog subclass can capture it; each of the three
        // choices sets buildScriptType on this one intent before starting the script screen.
        final Intent scriptIntent = new Intent();
        scriptIntent.putExtra("isFromToolSet", true);
        // A dialog still showing from an earlier tap is dismissed before the field is replaced, so
        // only one script dialog is open at a time.
        if (scriptDialog != null && scriptDialog.isShowing()) {
            scriptDialog.dismiss();
            scriptDialog = null;
        }

        scriptDialog = new ConnectionDialog(ToolSetActivity.this, 1) {
            @Override
            public void selectBluetooth() {
                // Each override calls the base method first, then starts the script screen with
                // buildScriptType 0 for Bluetooth, 1 for USB or 2 for the PID script.
                super.selectBluetooth();
                scriptIntent.putExtra("buildScriptType", 0);
                scriptIntent.setClass(ToolSetActivity.this, InverterateCommandActivity.class);
                startActivity(scriptIntent);
            }

            @Override
            public void selectUsb() {
                super.selectUsb();
                scriptIntent.putExtra("buildScriptType", 1);
                scriptIntent.setClass(ToolSetActivity.this, InverterateCommandActivity.class);
                startActivity(scriptIntent);
            }

            @Override
            public void selectPidScript() {
                super.selectPidScript();
                scriptIntent.putExtra("buildScriptType", 2); // 2表示选择了"PID脚本"
                scriptIntent.setClass(ToolSetActivity.this, InverterateCommandActivity.class);
                startActivity(scriptIntent);
            }

        };
        scriptDialog.show();
    }

    /**
     * 重写返回键响应
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event finishes the activity; auto-repeated events with a repeat
        // count above 0 do not, and every key is still passed to the base class.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (event.getRepeatCount() == 0) {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves itemList directly to the grid, using the position as both the list index and the item
     * id.
     */
    class ToolSetAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getMapItem(position);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        public Map<String, Object> getMapItem(int position) {
            return itemList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Map mapItem = itemList.get(position);
            // A row view is inflated and themed only when no recycled view is offered. Recycled
            // rows reuse the ViewHolder stored in their tag, so findViewById runs once per row
            // view.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ToolSetActivity.this).inflate(R.layout.toolset_item_layout, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imageview_name);
                holder.nameView = (TextView) convertView.findViewById(R.id.textview_name);
                themeHelper.adjustView(holder.iconView);
                themeHelper.adjustView(holder.nameView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (null != mapItem) {
                holder.iconView.setBackgroundResource((int) mapItem.get("icon"));
                // Concatenating with an empty string turns the stored name object into text for
                // setText.
                holder.nameView.setText("" + mapItem.get("name"));
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    class ViewHolder {
        private ImageView iconView = null;
        private TextView nameView = null;
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity is destroyed keeps its
        // window from outliving the activity.
        if (scriptDialog != null && scriptDialog.isShowing()) {
            scriptDialog.dismiss();
        }
        scriptDialog = null;
        super.onDestroy();
        backButton = null;
    }
}
