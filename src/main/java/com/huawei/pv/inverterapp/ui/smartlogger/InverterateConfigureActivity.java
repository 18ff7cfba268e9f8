/*
 * Lists the settings of an inverter behind the SmartLogger and fills in their current values.
 * onCreate reads the extras, builds the views and calls loadRows, which shows a loading dialog and
 * schedules a LoadTask. The task builds group rows when no group id was given, or parameter rows
 * read one by one from the device by register, and returns them as handler message 1, where
 * showRows swaps them into attrList and closes the dialog. The static syncing flag and activeTask
 * are shared by every instance, so opening a group, which starts another instance, stops the
 * reading of the screen beneath it. Later writes, reads and enum picks change single rows in
 * place.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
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
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.EnumActivity;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.SettingAdapter;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Settings of one inverter attached to the SmartLogger. The caller addresses the frames to the
 * inverter and passes "deviceInfo", "group_id" (26 for SUN2000, 27 for SUN8000; none lists the
 * settings groups), "function" and "deviceStatus". While the values are being read from the
 * inverter the screen is syncing; Back on the loading dialog then asks before cancelling.
 */
public class InverterateConfigureActivity extends BaseActivity implements MyListView.OnRefreshListener {
    /**
     * Request code of the enum picker.
     */
    private static final int REQUEST_ENUM = 300;

    /**
     * True while LoadTask reads the values. Clearing it stops the reading after the current row.
     */
    private static volatile boolean syncing = false;

    /**
     * The LoadTask that owns the syncing state; a task that is no longer this one stops reading.
     */
    private static volatile LoadTask activeTask = null;

    /**
     * Backing list of SettingAdapter, which gets this same object in onCreate; it is only cleared
     * and refilled in place, never replaced, so the adapter always sees the current rows. Each row
     * maps keys such as attr_name, attr_datatype, register and attr_value to strings.
     */
    private final ArrayList<HashMap<String, String>> attrList = new ArrayList<HashMap<String, String>>();

    /**
     * Message codes of SettingAdapter: 3 and 5 carry the RegisterData of the row at arg1 after a
     * write or a read; 6, 9 and 11 follow a command and read the rows again; 7 redraws.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception while handling a message, such as an obj of the wrong type, is only
            // logged, so one bad message does not break the handler.
            try {
                switch (msg.what) {
                    case 1:
                        // Rows of a LoadTask, sent at the end of its run even when building failed
                        // or the read was cancelled, so the loading dialog is closed here.
                        showRows((ArrayList<HashMap<String, String>>) msg.obj);
                        break;
                    case 3:
                        applyResult(msg.arg1, (RegisterData) msg.obj, R.string.set_success);
                        break;
                    case 5:
                        applyResult(msg.arg1, (RegisterData) msg.obj, R.string.get_success);
                        break;
                    case 7:
                        adapter.notifyDataSetChanged();
                        break;
                    case 6:
                    case 9:
                    case 11:
                        // A command may have changed other values, so the whole screen is read
                        // again; loadRows ignores the call while this screen's own read is still
                        // running.
                        loadRows();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception InverterateConfigure:" + e.getMessage());
            }
        }
    };

    private MyListView listView;

    private TextView noneText;

    private SettingAdapter adapter;

    private AttrRangeService attrService;

    private DeviceInfo deviceInfo;

    /**
     * -1 means no group was passed, and the screen lists the settings groups instead of
     * parameters.
     */
    private int groupId = -1;

    /**
     * Not used by this screen itself; it is only forwarded to the group screens it opens.
     */
    private int deviceStatus = 0;

    /**
     * Row of attrList last clicked; onActivityResult writes the enum picker's answer into it.
     */
    private int selectedIndex = 0;

    private LoadingDialog loadingDialog;

    /**
     * Task started by this instance's latest loadRows; compared with the static activeTask to tell
     * whether this screen still owns the syncing state.
     */
    private LoadTask loadTask;

    /**
     * Whether the values are being read from the inverter.
     *
     * @return syncing
     */
    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * Sets the syncing state; false cancels a running read.
     *
     * @param isSyncing syncing
     */
    public static void setSyncing(boolean isSyncing) {
        // Clearing it stops a LoadTask only between two register reads, since readValues checks it
        // before each row.
        syncing = isSyncing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Must run before initViews, which asks attrService, created here, for the group title.
        readExtras();
        initViews();
        adapter = new SettingAdapter(this, this, attrList, handler);
        listView.setAdapter(adapter);
        loadRows();
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getInt("group_id", -1);
            deviceStatus = extras.getInt("deviceStatus", 0);
            deviceInfo = (DeviceInfo) extras.getSerializable("deviceInfo");
        }
        // The SmartLogger keeps the inverter settings of SUN8000 apart from those of SUN2000.
        String deviceType = deviceInfo != null && deviceInfo.getDeviceType() != null
                && deviceInfo.getDeviceType().contains("SUN8000") ? "Sun8000Setting" : "Sun2000Setting";
        // Example: a device type containing SUN8000 selects Sun8000Setting; a null device or a
        // null type falls back to Sun2000Setting.
        attrService = new AttrRangeService(this, this, deviceType);
    }

    private void initViews() {
        View head = findViewById(R.id.head_layout_id);
        TextView titleView = (TextView) head.findViewById(R.id.title_view);
        // With no group the title is the generic settings text; otherwise it is the group's name
        // from the attribute service.
        String title = groupId == -1 ? getString(R.string.setting) : attrService.getGroupName(groupId);
        titleView.setText(title);
        ((ImageView) head.findViewById(R.id.back_bt)).setOnClickListener(this);
        noneText = (TextView) findViewById(R.id.none_text);
        noneText.setVisibility(View.GONE);
        findViewById(R.id.bottom_btn_layout).setVisibility(View.GONE);
        listView = (MyListView) findViewById(R.id.setting_list);
        listView.setDivider(null);
        // Pull-down refresh calls onRefresh; loading more at the bottom is off, so onLoadMore does
        // nothing.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    private void loadRows() {
        // A second call while this screen's own task is still reading is ignored. A task of
        // another instance does not block: this screen takes over and that task stops at its next
        // row.
        if (syncing && loadTask != null && activeTask == loadTask) {
            return;
        }
        // Set before the task is scheduled so the first check in readValues passes.
        syncing = true;
        loadingDialog = new LoadingDialog(this, true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        loadingDialog.setMessage(getString(R.string.loading_data));
        loadTask = new LoadTask();
        // Replacing activeTask is what cancels an older task: readValues stops as soon as
        // activeTask is no longer that task.
        activeTask = loadTask;
        // Runs once after 10 ms; the task hands its rows back through handler message 1.
        TaskScheduler.scheduleOnce(loadTask, 10L);
    }

    private void showRows(ArrayList<HashMap<String, String>> rows) {
        // Only the owner of the syncing state clears it; when a newer screen took it over, that
        // screen's read must keep running.
        if (activeTask == loadTask) {
            syncing = false;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Rows of a cancelled read replace the list too, without attr_value on the rows it did not
        // reach.
        attrList.clear();
        attrList.addAll(rows);
        adapter.notifyDataSetChanged();
        // The empty text shows only when no row came back, including after an error while building
        // the rows.
        noneText.setVisibility(attrList.isEmpty() ? View.VISIBLE : View.GONE);
        // Ends a pull-down refresh if one started this load.
        listView.stopRefresh();
    }

    private void applyResult(int position, RegisterData data, int successTextId) {
        // Result from SettingAdapter for the row at position: a write for message 3, a read for
        // message 5.
        if (data == null) {
            return;
        }
        if (!data.isSuccess()) {
            // A failure toasts its error text, except when there is none or the text is NA.
            if (data.getErrMsg() != null && !"NA".equals(data.getErrMsg())) {
                ToastUtil.showToast(data.getErrMsg());
            }
            return;
        }
        // A position outside the list, such as after a reload shrank it, changes no row but still
        // toasts success.
        if (position >= 0 && position < attrList.size()) {
            attrList.get(position).put("attr_value", data.getData());
            attrList.get(position).put("get_value_flag", "true");
            adapter.notifyDataSetChanged();
        }
        ToastUtil.showToast(getString(successTextId));
    }

    @Override
    public void onRefresh() {
        // syncing is static, so a read on any screen blocks the pull-down refresh; the spinner is
        // stopped at once.
        if (syncing) {
            listView.stopRefresh();
            return;
        }
        loadRows();
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the screen without asking; stopping the read is left to onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The enum picker answers with the new "attr_value" of the row, or with an "error_msg".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ENUM || data == null) {
            return;
        }
        // An error text wins over a value when both are present.
        String errorMsg = data.getStringExtra("error_msg");
        String value = data.getStringExtra("attr_value");
        if (errorMsg != null) {
            ToastUtil.showToast(errorMsg);
        } else if (value != null && selectedIndex < attrList.size()) {
            attrList.get(selectedIndex).put("attr_value", value);
            attrList.get(selectedIndex).put("get_value_flag", "true");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared state only if this screen still owns it, so closing a screen does not
        // stop a newer screen's read.
        if (activeTask == loadTask) {
            syncing = false;
            activeTask = null;
        }
        if (loadTask != null) {
            // Cancels the scheduled task; if this screen owned activeTask, readValues also stops
            // at its next row because activeTask was cleared.
            loadTask.cancelFuture(true);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Drops queued messages so no late result touches the destroyed views.
        handler.removeCallbacksAndMessages(null);
        attrService.release();
    }

    /**
     * Group rows open their group, enum rows the enum picker; the other rows handle their own
     * clicks in SettingAdapter.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks too close together are ignored, so one tap can't open two screens.
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            // Looked up in attrList by map equality rather than taken from position; the first row
            // with equal content wins.
            selectedIndex = attrList.indexOf(item);
            String dataType = item.get("attr_datatype");
            // A group row opens another instance of this screen for that group, whose loadRows
            // takes over the shared syncing state.
            if (ItemTypes.ItemType.settingType.toString().equals(dataType) && item.get("group_id") != null) {
                Intent intent = new Intent(InverterateConfigureActivity.this, InverterateConfigureActivity.class);
                intent.putExtra("group_id", Integer.parseInt(item.get("group_id")));
                intent.putExtra("function", "setting");
                intent.putExtra("deviceInfo", deviceInfo);
                intent.putExtra("deviceStatus", deviceStatus);
                startActivity(intent);
            } else if (ItemTypes.ItemType.spinnerType.toString().equals(dataType)) {
                Intent intent = new Intent(InverterateConfigureActivity.this, EnumActivity.class);
                intent.putExtra("enum_val", item.get("attr_enum_name"));
                // Enum rows must carry numeric register, addr_length and mod_length, or parseInt
                // throws.
                intent.putExtra("registerAddress", Integer.parseInt(item.get("register")));
                intent.putExtra("addrLength", Integer.parseInt(item.get("addr_length")));
                intent.putExtra("modLength", Integer.parseInt(item.get("mod_length")));
                intent.putExtra("position", position);
                intent.putExtra("groupId", item.get("group_id"));
                intent.putExtra("attr_name", item.get("attr_name"));
                intent.putExtra("attrNo", item.get("attr_id"));
                intent.putExtra("from", "InverterateConfigureActivity");
                // The picker's answer comes back to onActivityResult under REQUEST_ENUM.
                startActivityForResult(intent, REQUEST_ENUM);
            }
        }
    }

    /**
     * Builds the rows and reads each parameter's value from the inverter, then posts the rows as
     * message 1. A cancelled sync posts the rows read so far.
     */
    private class LoadTask extends ScheduledTask {
        @Override
        public void run() {
            ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
            try {
                // Group list: one row per settings group, with its id stored as text, and no
                // device reads.
                if (groupId == -1) {
                    for (AttrDefine attr : attrService.getGroupParamList()) {
                        HashMap<String, String> groupRow = new HashMap<String, String>();
                        groupRow.put("attr_name", attr.getAttrName());
                        groupRow.put("attr_datatype", ItemTypes.ItemType.settingType.toString());
                        groupRow.put("group_id", "" + attr.getGroupId());
                        rows.add(groupRow);
                    }
                } else {
                    // Parameters of the group for this device; each becomes a row map, and then
                    // the values are read.
                    List<AttrDefine> params = attrService.getSettingParamsWithParam(groupId, "mySortId", "-1", -1,
                            deviceInfo);
                    for (AttrDefine attr : params) {
                        rows.add(AttrDefine.toMap(attr));
                    }
                    readValues(rows);
                }
            } catch (Exception e) {
                // An error keeps the rows built so far; they are still posted below.
                LogUtils.logInfo("InverterateConfigure load error:" + e.getMessage());
            }
            // Reached after every build, failed or not, so showRows runs and closes the loading
            // dialog.
            handler.sendMessage(handler.obtainMessage(1, rows));
        }

        private void readValues(List<HashMap<String, String>> rows) {
            // One reader serves all rows of this run.
            RegisterReader2 reader = new RegisterReader2();
            for (HashMap<String, String> row : rows) {
                // Checked before each read: clearing syncing or starting a newer task stops
                // reading here, and the rows not reached keep no value.
                if (!syncing || activeTask != LoadTask.this) {
                    LogUtils.logInfo("InverterateConfigure sync cancelled");
                    return;
                }
                if (row.get("register") == null) {
                    continue;
                }
                // Register address, addr_length, attr_val_type and mod_length are parsed from the
                // row's text and passed to the reader in that order.
                RegisterData data = reader.readRegisterByAddress(InverterateConfigureActivity.this,
                        Integer.parseInt(row.get("register")), Integer.parseInt(row.get("addr_length")),
                        Integer.parseInt(row.get("attr_val_type")), Integer.parseInt(row.get("mod_length")));
                if (data != null && data.isSuccess()) {
                    row.put("attr_value", data.getData());
                    row.put("get_value_flag", "true");
                } else {
                    // A failed read stores its error text, or empty text when no result came back,
                    // with flag false instead of a value.
                    row.put("attr_value", data == null ? "" : data.getErrMsg());
                    row.put("get_value_flag", "false");
                }
            }
        }
    }
}
