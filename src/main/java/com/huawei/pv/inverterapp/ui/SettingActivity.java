package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.IdNameBean;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.adapter.SettingAdapter;
import com.huawei.pv.inverterapp.ui.smartlogger.PIDMainActivity;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Parameter settings of the inverter. The extra "group_id" picks the group whose parameters are
 * listed, "function" is "setting" or "quick_setting" (the first-login settings) and
 * "group_title" may replace the title. Without a group the settings groups are listed, and a
 * group row opens this screen again for that group. The rows come from the attribute database;
 * LoadTask reads their values from the device, and SettingAdapter writes what the user sets and
 * reports back through the handler.
 */
public class SettingActivity extends BaseActivity implements MyListView.OnRefreshListener {
    /**
     * Request code of the enum picker.
     */
    private static final int REQUEST_ENUM = 300;

    /**
     * Group of the power control parameters, which the settings list shows one by one.
     */
    private static final int POWER_CONTROL_GROUP = 5;

    /**
     * The rows the adapter shows. Only the UI thread changes it.
     */
    ArrayList<HashMap<String, String>> attrList = new ArrayList<HashMap<String, String>>();

    /**
     * Device type code of the inverter, as PvChartLayoutHelper takes it.
     */
    int modelName;

    /**
     * Message codes: 1 rows loaded; 2, 6, 10, 100 and 103 reload the rows; 3 and 5 carry the
     * RegisterData of the row at arg1 after a write or a read; 101 a failed write; 102 the
     * PagedResult of the WLAN row.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An exception in one message is only logged, so later messages still run.
            try {
                switch (msg.what) {
                    case 1:
                        showRows((ArrayList<HashMap<String, String>>) msg.obj);
                        break;
                    case 3:
                        applyResult(msg.arg1, (RegisterData) msg.obj, R.string.set_success);
                        break;
                    case 5:
                        applyResult(msg.arg1, (RegisterData) msg.obj, R.string.get_success);
                        break;
                    case 100:
                        // A special parameter changes which rows apply, so every row is read
                        // again after its own value is shown.
                        applyResult(msg.arg1, (RegisterData) msg.obj, 0);
                        loadRows(false);
                        break;
                    case 101:
                        showError((RegisterData) msg.obj);
                        break;
                    case 102:
                        wifiListController =
                            new WifiListController(SettingActivity.this, SettingActivity.this, handler, attrService);
                        wifiListController.loadConfig((PagedResult) msg.obj);
                        break;
                    case 103:
                        loadRows(true);
                        break;
                    case 2:
                    case 6:
                    case 10:
                        loadRows(false);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception SettingActivity:" + e.getMessage());
            }
        }
    };

    private MyListView listView;

    private TextView titleView;

    private TextView noneText;

    private SettingAdapter adapter;

    private AttrRangeService attrService;

    private WifiListController wifiListController;

    private int groupId = -1;

    private String function;

    private int runStatus = 0;

    private int selectedIndex = 0;

    private boolean loading = false;

    private LoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        modelName = MyApplication.getDeviceType();
        attrService = new AttrRangeService(this, this);
        initViews();
        readExtras();
        adapter = createAdapter();
        listView.setAdapter(adapter);
        loadRows(false);
    }

    private void initViews() {
        View head = findViewById(R.id.head_layout_id);
        titleView = (TextView) head.findViewById(R.id.title_view);
        ImageView backButton = (ImageView) head.findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);
        noneText = (TextView) findViewById(R.id.none_text);
        noneText.setVisibility(View.GONE);
        listView = (MyListView) findViewById(R.id.setting_list);
        listView.setDivider(null);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new ItemClickListener());
        findViewById(R.id.bottom_btn_layout).setVisibility(View.GONE);
        themeHelper.adjustView(findViewById(R.id.main_layout));
    }

    private void readExtras() {
        String title = getString(R.string.setting);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getInt("group_id", -1);
            function = extras.getString("function");
            if (groupId != -1) {
                title = attrService.getGroupName(groupId);
            }
            if (extras.getString("group_title") != null) {
                title = extras.getString("group_title");
            }
        }
        if (isQuickSetting()) {
            title = getString(R.string.quick_setting_title);
            // The first-login settings lead on to the device's main screen.
            TextView doneText = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.txt_skip_layout);
            doneText.setVisibility(View.VISIBLE);
            doneText.setText(getString(R.string.upgrade_yes));
            doneText.setOnClickListener(this);
        }
        titleView.setText(title);
    }

    /**
     * Builds the adapter of the rows. Subclasses return an adapter that draws some rows their
     * own way.
     */
    SettingAdapter createAdapter() {
        return new SettingAdapter(this, this, attrList, handler);
    }

    /**
     * Adds rows derived from the values just read, on the loading thread. The base screen adds
     * none.
     *
     * @param result rows with their values
     * @return the rows to show
     */
    protected ArrayList<HashMap<String, String>> addPvInfoEntries(ArrayList<HashMap<String, String>> result) {
        return result;
    }

    /**
     * The "function" extra: "setting", "quick_setting" or null.
     *
     * @return function
     */
    public String getFrom() {
        return function;
    }

    /**
     * Last status read from the command rows: 0 or 2 idle, 1 or 3 running.
     *
     * @return status
     */
    public int isFirstSetting() {
        return runStatus;
    }

    private boolean isQuickSetting() {
        return "quick_setting".equals(function);
    }

    /**
     * Reads the rows again unless a read is running.
     *
     * @param quiet true reads without the progress dialog
     */
    private void loadRows(boolean quiet) {
        if (loading) {
            return;
        }
        loading = true;
        if (!quiet) {
            ProgressUtil.showProgress(getString(R.string.loading_data), false);
        }
        loadTask = new LoadTask();
        TaskScheduler.scheduleOnce(loadTask, 10L);
    }

    private void showRows(ArrayList<HashMap<String, String>> rows) {
        loading = false;
        attrList.clear();
        if (rows != null) {
            attrList.addAll(rows);
        }
        adapter.notifyDataSetChanged();
        noneText.setVisibility(attrList.isEmpty() ? View.VISIBLE : View.GONE);
        refreshListTime();
        ProgressUtil.hideProgress();
    }

    private void refreshListTime() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String lastTime = preferences.getString("reftime", null);
        String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        preferences.edit().putString("reftime", nowTime).apply();
        listView.setRefreshTime(lastTime != null ? lastTime : nowTime);
    }

    /**
     * Shows the result of one row. A success stores the data as the row's value; a failure shows
     * the error unless it is "NA".
     */
    private void applyResult(int position, RegisterData data, int successTextId) {
        if (data == null) {
            return;
        }
        if (!data.isSuccess()) {
            showError(data);
            return;
        }
        if (position >= 0 && position < attrList.size()) {
            HashMap<String, String> item = attrList.get(position);
            item.put("attr_value", clockText(item, data.getData()));
            item.put("get_value_flag", "true");
            adapter.notifyDataSetChanged();
        }
        if (successTextId != 0) {
            ToastUtil.showToast(getString(successTextId));
        }
    }

    /**
     * The device clock (attribute 10000) is listed as a date row and a time row, which
     * SettingAdapter edits as "yyyy-MM-dd" and "HH:mm:ss": seconds read from the device are shown
     * that way; other values, and the text a write reports, stay as they are.
     */
    private String clockText(HashMap<String, String> row, String value) {
        if (!"10000".equals(row.get("attr_id"))) {
            return value;
        }
        try {
            long seconds = Long.parseLong(value);
            return getString(R.string.time_setting).equals(row.get("attr_name"))
                    ? AttrRangeService.formatTime(seconds) : AttrRangeService.formatDate(seconds);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private void showError(RegisterData data) {
        if (data != null && data.getErrMsg() != null && !"NA".equals(data.getErrMsg())) {
            ToastUtil.showToast(data.getErrMsg());
        }
    }

    @Override
    public void onRefresh() {
        if (loading) {
            listView.stopRefresh();
            return;
        }
        loadRows(false);
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            goBack();
        } else if (v.getId() == R.id.txt_skip_layout) {
            // PID sessions have their own main screen; every other device opens the function list.
            Class<?> target = "PID".equals(MyApplication.getDeviceTypeName()) ? PIDMainActivity.class
                : FunctionListActivity.class;
            startActivity(new Intent(this, target));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        // The first-login settings are the session's first screen, so leaving them ends the session.
        if (isQuickSetting()) {
            MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
        } else {
            finish();
        }
    }

    /**
     * The enum picker answers with the new "attr_value" of the row it was opened for, or with an
     * "error_msg".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ENUM || data == null) {
            return;
        }
        String errorMsg = data.getStringExtra("error_msg");
        String value = data.getStringExtra("attr_value");
        if (errorMsg != null) {
            ToastUtil.showToast(errorMsg);
            loadRows(false);
        } else if (value != null && selectedIndex < attrList.size()) {
            HashMap<String, String> item = attrList.get(selectedIndex);
            item.put("attr_value", value);
            item.put("get_value_flag", "true");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancelFuture(true);
            loadTask = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (attrService != null) {
            attrService.release();
        }
        if (wifiListController != null) {
            wifiListController.release();
        }
    }

    /**
     * Group and page rows open their group on this screen, and enum rows open the enum picker.
     * The other rows handle their own clicks in SettingAdapter.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            selectedIndex = attrList.indexOf(item);
            String dataType = item.get("attr_datatype");
            if ((ItemTypes.ItemType.settingType.toString().equals(dataType)
                    || ItemTypes.ItemType.nextPage.toString().equals(dataType)) && item.get("group_id") != null) {
                Intent intent = new Intent(SettingActivity.this, SettingActivity.class);
                intent.putExtra("group_id", Integer.parseInt(item.get("group_id")));
                intent.putExtra("function", "setting");
                startActivity(intent);
            } else if (ItemTypes.ItemType.spinnerType.toString().equals(dataType)) {
                Intent intent = new Intent(SettingActivity.this, EnumActivity.class);
                intent.putExtra("enum_val", item.get("attr_enum_name"));
                intent.putExtra("registerAddress", Integer.parseInt(item.get("register")));
                intent.putExtra("addrLength", Integer.parseInt(item.get("addr_length")));
                intent.putExtra("modLength", Integer.parseInt(item.get("mod_length")));
                intent.putExtra("position", position);
                intent.putExtra("attr_name", item.get("attr_name"));
                intent.putExtra("attrNo", item.get("attr_id"));
                intent.putExtra("from", "SettingActivity");
                intent.putExtra("quick_setting", isQuickSetting());
                startActivityForResult(intent, REQUEST_ENUM);
            }
        }
    }

    /**
     * Builds the rows on a worker thread, reads the value of every parameter row and posts the
     * rows to the handler as message 1.
     */
    private class LoadTask extends ScheduledTask {
        @Override
        public void run() {
            ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
            try {
                if (isQuickSetting()) {
                    addQuickRows(rows);
                } else if (groupId == -1) {
                    addGroupRows(rows);
                } else {
                    for (AttrDefine attr : attrService.getGridCodeParams(groupId, "mySortId", "-1", -1)) {
                        rows.add(AttrDefine.toMap(attr));
                    }
                }
                readValues(rows);
                rows = addPvInfoEntries(rows);
            } catch (Exception e) {
                LogUtils.logInfo("SettingActivity load error:" + e.getMessage());
            }
            handler.sendMessage(handler.obtainMessage(1, rows));
        }

        /**
         * One header row per quick group, followed by that group's parameters.
         */
        private void addQuickRows(List<HashMap<String, String>> rows) {
            List<AttrDefine> params = attrService.getFastParamList();
            for (IdNameBean group : attrService.getFastParamGroupList()) {
                HashMap<String, String> header = new HashMap<String, String>();
                header.put("attr_name", group.getName());
                header.put("attr_datatype", ItemTypes.ItemType.group.toString());
                rows.add(header);
                for (AttrDefine attr : params) {
                    if (attr.getGroupId() == group.getId()) {
                        rows.add(AttrDefine.toMap(attr));
                    }
                }
            }
        }

        /**
         * The settings groups, then the power control parameters when the list carries them with
         * an attribute number. Those come from their own group's query, as on their own page: the
         * group list leaves out their value types and reads only the v1 or v2 registers.
         */
        private void addGroupRows(List<HashMap<String, String>> rows) {
            boolean hasParams = false;
            for (AttrDefine attr : attrService.getGroupParamList()) {
                if (attr.getAttrId() != 0) {
                    hasParams = true;
                } else {
                    HashMap<String, String> groupRow = new HashMap<String, String>();
                    groupRow.put("attr_name", attr.getAttrName());
                    groupRow.put("attr_datatype", ItemTypes.ItemType.settingType.toString());
                    groupRow.put("group_id", "" + attr.getGroupId());
                    rows.add(groupRow);
                }
            }
            if (hasParams) {
                for (AttrDefine attr : attrService.getGridCodeParams(POWER_CONTROL_GROUP, "mySortId", "-1", -1)) {
                    rows.add(AttrDefine.toMap(attr));
                }
            }
        }

        /**
         * Rows with a register get the value read from the device, or the error text with
         * get_value_flag "false".
         */
        private void readValues(List<HashMap<String, String>> rows) {
            RegisterReader2 reader = new RegisterReader2();
            for (HashMap<String, String> row : rows) {
                String dataType = row.get("attr_datatype");
                // The adapter takes the grid code's names on v3 from this key.
                row.put("attr_enum_name_temp", row.get("attr_enum_name"));
                if (row.get("register") == null || ItemTypes.ItemType.group.toString().equals(dataType)
                        || ItemTypes.ItemType.settingType.toString().equals(dataType)
                        || ItemTypes.ItemType.nextPage.toString().equals(dataType)) {
                    continue;
                }
                RegisterData data = reader.readRegisterByAddress(SettingActivity.this,
                        Integer.parseInt(row.get("register")), Integer.parseInt(row.get("addr_length")),
                        Integer.parseInt(row.get("attr_val_type")), Integer.parseInt(row.get("mod_length")));
                if (data != null && data.isSuccess()) {
                    row.put("attr_value", clockText(row, data.getData()));
                    row.put("get_value_flag", "true");
                    String attrId = row.get("attr_id");
                    if (attrId != null && RegisterIdMap.registerGroups.get("attr_id").contains(Integer.parseInt(attrId))) {
                        runStatus = parseStatus(data.getData());
                    }
                } else {
                    row.put("attr_value", data == null ? "" : data.getErrMsg());
                    row.put("get_value_flag", "false");
                }
            }
        }

        private int parseStatus(String value) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LogUtils.logInfo("SettingActivity status error:" + value);
                return 0;
            }
        }
    }
}
