/*
 * Shows a pull-to-refresh list of settable parameters for one group, loaded in the background and
 * filtered by device type. onCreate reads the group id, function, device type and DeviceInfo from
 * the intent extras, binds the adapter to displayedList and schedules LoadDataTask. That task
 * waits for other screens' busy flags to clear, queries the parameters, builds one string map per
 * parameter into attrList, drops rows hidden for this device type and posts message 1. The handler
 * then copies attrList into displayedList and refreshes the adapter; it also applies read and
 * write results that arrive as messages 5 and 3. The loading flag keeps pull-to-refresh and
 * message 6 from starting a second load while one runs, and onDestroy nulls the handler so a late
 * task posts nothing.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.ui.EnumActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.SettingAdapter2;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 参数设置界面，显示参数设置界面
 *
 */
public class StsSettingActivity extends BaseAutoRefreshenActivity implements MyListView.OnRefreshListener {
    /**
     * 显示属性模式
     *
     */
    enum DisplayMode {
        /**
         * Ordinals of these constants are what displayModes stores, so DISPLAY must stay 0 and
         * NO_DISPLAY 1; reordering them would flip which registers are hidden.
         */
        DISPLAY, NO_DISPLAY
    }

    /**
     * 设备类型
     *
     */
    enum DeviceType {
        /**
         * The "devicetype" extra is parsed as an integer and used as an index into these
         * constants, so "0" gives STS_6000K and "3" gives STS_3000K; STS_MAX only counts the real
         * types and sets how many maps displayModes gets.
         */
        STS_6000K, STS_2500K, STS_6000K_H1, STS_3000K,

        STS_MAX
    }

    private MyListView settingList = null;
    private Bundle extras = null;
    private ImageView backButton = null;
    private TextView titleView = null;
    private DeviceInfo deviceInfo;

    private AttrRangeService service = null;
    private Context context = null;
    private TextView noneText = null;
    private TextView skipText = null;
    /**
     * Filled by LoadDataTask and edited by results; the adapter never reads it directly, only
     * through displayedList.
     */
    private List<HashMap<String, String>> attrList = new ArrayList<>();

    /**
     * The list the adapter is bound to; after each syncDisplayList it holds the same map objects
     * as attrList, in the same order.
     */
    private List<HashMap<String, String>> displayedList = new ArrayList<>();
    private SettingAdapter2 adapter = null;
    /**
     * Passed to adapter.setEnabled whenever the adapter is created or refreshed.
     */
    private boolean refreshFlag = true;
    /**
     * Index into displayedList of the last tapped row; onActivityResult uses it to index attrList,
     * which matches because both lists hold the same maps in the same order after a sync.
     */
    private int selectedPosition = 0;
    /**
     * Stays -1 when there are no extras; otherwise taken from the "group_id" extra and used for
     * the query, the adapter and the EnumActivity intent.
     */
    private int groupId = -1;
    private String function;
    private LoadDataTask loadTask = null;
    /**
     * True from startLoadTask until LoadDataTask finishes; onRefresh and clearAndReload return
     * early while it is set.
     */
    private boolean loading = false;
    /**
     * Built with one group of six register numbers; LoadDataTask only logs its size.
     */
    private List<int[]> registerGroups = null;
    private String deviceType = null;
    /**
     * One map per DeviceType ordinal, from register address to DisplayMode ordinal, filled by
     * initDisplayModes.
     */
    private List<HashMap<Integer, Integer>> displayModes = new ArrayList<>();

    /**
     * onCreate
     *
     * @param savedInstanceState 参数
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        // Order matters. initDisplayModes fills displayModes, and initViews sets context and settingList.
        // loadArguments then uses both, through AttrRangeService and createAdapter.
        this.initDisplayModes();
        initViews();
        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
        }
        loadArguments(extras);
    }

    /**
     * Does nothing without extras, so no adapter is created and no load is started. Otherwise it
     * stores the arguments, creates the service and adapter, puts the adapter in mode 1 and
     * schedules the first load.
     */
    private void loadArguments(Bundle extras) {
        if (extras != null) {
            this.groupId = extras.getInt("group_id");
            this.function = extras.getString("function");
            this.deviceType = extras.getString("devicetype");
            this.deviceInfo = (DeviceInfo) extras.getSerializable("DeviceInfo");
            service = new AttrRangeService(this, context);
            createAdapter();
            adapter.setMode(1);
            initRegisterGroups();
            startLoadTask();
        }
    }

    private void initRegisterGroups() {
        registerGroups = new ArrayList<>();
        registerGroups.add(new int[] {
                60126, 60127, 60128,
                60129, 60130, 60131
        });
    }

    /**
     * Creates one empty map for each type before STS_MAX (four maps), so displayModes.get(ordinal)
     * works for each real type. Registers 20002 and 20003 are then shown for STS_6000K and
     * STS_6000K_H1 and hidden for STS_2500K and STS_3000K; any other register falls back to
     * DISPLAY in getDisplayMode.
     */
    private void initDisplayModes() {
        for (int i = 0; i < DeviceType.STS_MAX.ordinal(); i++) {
            HashMap<Integer, Integer> hashMap = new HashMap<>();
            displayModes.add(hashMap);
        }

        setDisplayMode(DeviceType.STS_6000K, 20002,
                DisplayMode.DISPLAY);
        setDisplayMode(DeviceType.STS_6000K, 20003,
                DisplayMode.DISPLAY);

        setDisplayMode(DeviceType.STS_2500K, 20002,
                DisplayMode.NO_DISPLAY);
        setDisplayMode(DeviceType.STS_2500K, 20003,
                DisplayMode.NO_DISPLAY);

        setDisplayMode(DeviceType.STS_6000K_H1, 20002,
                DisplayMode.DISPLAY);
        setDisplayMode(DeviceType.STS_6000K_H1, 20003,
                DisplayMode.DISPLAY);

        setDisplayMode(DeviceType.STS_3000K, 20002,
                DisplayMode.NO_DISPLAY);
        setDisplayMode(DeviceType.STS_3000K, 20003,
                DisplayMode.NO_DISPLAY);
    }

    /**
     * Stores the mode's ordinal, which getDisplayMode turns back into the enum with
     * DisplayMode.values().
     */
    private void setDisplayMode(DeviceType type, int real, DisplayMode mode) {
        displayModes.get(type.ordinal()).put(real, mode.ordinal());
    }

    private DisplayMode getDisplayMode(DeviceType type, int real) {
        // 设备类型未知时默认显示
        if (type == null) {
            return DisplayMode.DISPLAY;
        }
        // Example: STS_2500K with register 20002 finds ordinal 1 and returns NO_DISPLAY; the same
        // type with a register absent from its map returns DISPLAY.
        Integer value = displayModes.get(type.ordinal()).get(new Integer(real));
        if (value == null) {
            return DisplayMode.DISPLAY;
        } else {
            return DisplayMode.values()[value.intValue()];
        }
    }

    @Override
    protected void fetchData() {
        super.fetchData();
    }

    /**
     * Pull-to-refresh is enabled and load-more disabled, with this activity as the listener, so a
     * pull calls onRefresh. Both header views get a BackClickListener.
     */
    private void initViews() {
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);

        settingList = findViewById(R.id.setting_list);
        settingList.setPullRefreshEnable(true);
        settingList.setPullLoadEnable(false);
        settingList.setXListViewListener(this);
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        noneText = findViewById(R.id.none_text);
        skipText = findViewById(R.id.head_layout_id).findViewById(R.id.txt_skip_layout);
        settingList.setDivider(null);

        // context is read by loadArguments and by the item click intent, so it must be set before
        // loadArguments runs.
        context = this;

        titleView.setText(getResources().getString(R.string.setting));

        skipText.setOnClickListener(new BackClickListener());
        backButton.setOnClickListener(new BackClickListener());
        settingList.setOnItemClickListener(new ItemClickListener());

    }

    /**
     * Called from LoadDataTask, so the view work is posted to the UI thread of the activity
     * InverterConfig reports as current. With isFinish true it hides the progress, opens
     * SmartLoggerMainActivity and finishes this screen; otherwise it shows the list and hides the
     * empty text.
     */
    private void finishOrShowList(boolean isFinish) {
        InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinish) {
                    ProgressUtil.hideProgress();
                    Intent intent = new Intent(StsSettingActivity.this, SmartLoggerMainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    settingList.setVisibility(View.VISIBLE);
                    noneText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Finishes the screen only when the clicked view's id is the back button's.
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.back_bt) {
                finish();
            }
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 快速点击
            if (ClickDebouncer.isRapidClick()) {
                return;
            }

            // The row's index in displayedList is found by comparing map references rather than
            // trusting position; if no map matches, selectedPosition keeps its previous value.
            HashMap<String, String> hashMap = (HashMap<String, String>) settingList.getItemAtPosition(position);

            // 点击定位选择项
            for (int i = 0; i < displayedList.size(); i++) {
                if (displayedList.get(i) == hashMap) {
                    selectedPosition = i;
                }
            }

            if (hashMap == null || hashMap.isEmpty()) {
                return;
            }

            // Rows whose value was never read carry "false" and can't be edited; rows without the
            // flag can.
            String getValueFlag = hashMap.get("get_value_flag");
            if (getValueFlag != null && getValueFlag.equals("false")) {
                // 没有获取到属性值的属性框不允许弹出修改框
                return;
            }

            String dataType = hashMap.get("attr_datatype");
            // Only spinner rows open an editor; other data types do nothing on tap. Register,
            // address length and modification length are parsed back from the strings LoadDataTask
            // stored, and the result returns to onActivityResult with request code 300.
            if (dataType != null && dataType.equals(ItemTypes.ItemType.spinnerType.toString())) {
                int real = Integer.parseInt(hashMap.get("register"));
                int maddr = Integer.parseInt(hashMap.get("addr_length"));
                int addLength = Integer.parseInt(hashMap.get("mod_length"));
                String enumItems = hashMap.get("attr_enum_name");
                Intent intent = new Intent(context, EnumActivity.class);
                intent.putExtra("enum_val", enumItems);
                intent.putExtra("registerAddress", real);
                intent.putExtra("addrLength", maddr);
                intent.putExtra("modLength", addLength);
                intent.putExtra("position", position);
                intent.putExtra("group_id", groupId);
                intent.putExtra("attr_name", hashMap.get("attr_name"));
                intent.putExtra("attrNo", hashMap.get("attr_id"));
                intent.putExtra("from", "EMISetting");
                startActivityForResult(intent, 300);
            }
        }
    }

    /**
     * 弹出加载动画，并后台启动LoadTask
     */
    private void startLoadTask() {
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        // 禁止自动刷新
        loading = true;

        // The task starts after a 10 ms delay and then sleeps another 500 ms before doing any
        // work.
        loadTask = new LoadDataTask();
        TaskScheduler.scheduleOnce(loadTask, 10L);
    }

    /**
     * 处理属性修改界面返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An error message takes priority over a value: it shows a toast and posts message 2,
        // which re-syncs displayedList from attrList. A value is written into the map at
        // selectedPosition and marks it read; because that map is also in displayedList, the row
        // shows the new value at the next adapter refresh. Data with neither extra, or a position
        // past the end of attrList, goes to the superclass.
        if (data != null) {
            String errorMsg = data.getStringExtra("error_msg");
            String attValue = data.getStringExtra("attr_value");
            if (errorMsg != null) {
                ToastUtil.showToast(errorMsg);
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            } else if (attValue != null && attrList != null && attrList.size() > selectedPosition) {
                HashMap<String, String> hashMap = attrList.get(selectedPosition);
                hashMap.put("attr_value", attValue);
                hashMap.put("get_value_flag", "true");
                // For attributes InverterConfig.isValidErrorCode accepts, the whole list is
                // reloaded through message 6; removing any pending 6 first means several quick
                // results cause one reload.
                if (InverterConfig.isValidErrorCode(hashMap.get("attr_id"))) {
                    if (handler != null) {
                        handler.removeMessages(6);
                        handler.sendEmptyMessage(6);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back finishes the screen; every key, back included, returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes pending messages 6, 1, 2, 7, 3 and 5 and then nulls the handler. LoadDataTask
        // and onActivityResult check for null, so a load that finishes after this only hides the
        // progress instead of posting message 1.
        if (handler != null) {
            handler.removeMessages(6);
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(7);
            handler.removeMessages(3);
            handler.removeMessages(5);
            handler = null;
        }
        backButton = null;
        titleView = null;
        if (loadTask != null) {
            loadTask.cancelFuture(true);
            loadTask = null;
        }
        if (service != null) {
            service.release();
        }
        service = null;
        if (registerGroups != null) {
            registerGroups.clear();
        }
    }

    /**
     * Ignored while a load runs. Clearing attrList does not empty displayedList, so the old rows
     * stay visible until the new load's message 1 syncs them; the pull indicator is stopped right
     * away by refreshList.
     */
    @Override
    public void onRefresh() {

        if (loading) {
            return;
        }

        if (attrList != null && !attrList.isEmpty()) {
            attrList.clear();
            adapter.notifyDataSetChanged();
        }

        if (extras != null) {
            startLoadTask();
        }
        refreshList();
    }

    @SuppressLint("SimpleDateFormat")
    private void refreshList() {
        if (settingList != null) {
            settingList.stopRefresh();
            settingList.stopLoadMore();
            // Each call saves the current time under "reftime" in this activity's private
            // preferences and shows the time saved by the previous call, so only the very first
            // call shows the current time. commit writes synchronously on the calling thread.
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor edit = p.edit();
            String reftimestr = p.getString("reftime", null);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date curDate = new Date(System.currentTimeMillis());
            String str = format.format(curDate);
            edit.putString("reftime", str);
            edit.commit();
            if (reftimestr != null) {
                settingList.setRefreshTime(reftimestr);
            } else {
                settingList.setRefreshTime(str);
            }

        }
        // With no adapter yet, createAdapter builds one and sets it enabled.
        if (adapter != null) {
            adapter.setEnabled(refreshFlag);
            adapter.notifyDataSetChanged();
        } else {
            createAdapter();
        }
    }

    /**
     * Binds the adapter to displayedList, not attrList, so loaded rows appear only after
     * syncDisplayList. Needs settingList from initViews; the adapter also receives the handler and
     * groupId.
     */
    private void createAdapter() {

        adapter = new SettingAdapter2(this, this, displayedList, handler, groupId);
        adapter.setEnabled(refreshFlag);
        settingList.setAdapter(adapter);
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Copies references, not maps: a value edited through attrList shows in displayedList at once,
     * while rows added to or removed from attrList show only after the next call. It is only
     * called from the handler.
     */
    private void syncDisplayList() {
        displayedList.clear();
        for (int i = 0; i < attrList.size(); i++) {
            displayedList.add(attrList.get(i));
        }
    }

    /**
     * Checks only the class of the current activity, so any instance of this class passes.
     */
    private boolean isCurrentActivity() {
        return InverterConfig.getCurrentActivity() != null && InverterConfig.getCurrentActivity() instanceof StsSettingActivity;
    }

    /**
     * Builds attrList off the UI thread and touches views only through finishOrShowList and the
     * handler.
     */
    class LoadDataTask extends ScheduledTask {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("settingAcitivity sleep InterruptedException");
                Thread.currentThread().interrupt();
                ProgressUtil.hideProgress();
                return;
            }
            // Other screens' work is waited out before the query; any function other than
            // "setting" leaves attrList as it is and still posts message 1.
            waitForBackgroundTasks();
            LogUtils.logInfo("CurrentDeviceType :" + MyApplication.getDeviceTypeName());
            // 加载参数设置列表
            if (function != null && function.equals("setting")) {
                // A new AttrRangeService tagged "StsSetting" is used here rather than the service
                // field; rows are queried for groupId and ordered by "mySortId".
                AttrRangeService att = new AttrRangeService(StsSettingActivity.this, StsSettingActivity.this, "StsSetting");
                List<AttrDefine> paramList = att.querySettingParams(groupId, "mySortId");

                // An empty result leaves the screen by way of finishOrShowList(true); the code
                // below still runs and posts message 1 if this class is still the current
                // activity.
                if (paramList.isEmpty()) {
                    LogUtils.logInfo("main param list is null :" + groupId);
                    finishOrShowList(true);
                } else {
                    finishOrShowList(false);
                    // 组装属性列表
                    for (int i = 0; i < paramList.size(); i++) {
                        HashMap<String, String> item = new HashMap<>();
                        AttrDefine attrDefine = paramList.get(i);
                        int attrId = attrDefine.getAttrId();

                        item.put("attr_name", attrDefine.getAttrName());
                        item.put("attr_value", attrDefine.getAttrValue());
                        item.put("attr_datatype", attrDefine.getDataType().toString());
                        item.put("attr_enum_name", attrDefine.getEnumName());
                        item.put("attr_unit", attrDefine.getAttrUnit());
                        // Numbers are stored as strings because each row is a string map;
                        // ItemClickListener and the handler parse them back with Integer.parseInt.
                        item.put("register", "" + attrDefine.getRegisterAddress());
                        item.put("addr_length", "" + attrDefine.getAddressLength());
                        item.put("mod_length", "" + attrDefine.getModLength());
                        item.put("attr_val_type", "" + attrDefine.getValType());
                        item.put("attr_id", "" + attrId);
                        item.put("val_range", attrDefine.getValRange());
                        item.put("group_id", "" + attrDefine.getGroupId());

                        attrList.add(item);
                    }
                    // 屏蔽
                    List<HashMap<String, String>> _list = new ArrayList<>();
                    // Each row is kept unless its register is hidden for this device type. A
                    // missing or non-numeric deviceType or register leaves type null, and the row
                    // is kept. Example: deviceType "1" gives STS_2500K, so a row with register
                    // 20003 is dropped and one with 20010 is kept.
                    for (int i = 0; i < attrList.size(); i++) {
                        HashMap<String, String> item = attrList.get(i);
                        DeviceType type = null;
                        int regAddress = 0;

                        try {
                            regAddress = Integer.parseInt(item.get("register"));

                            type = DeviceType.values()[Integer.parseInt(deviceType)];
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("NumberFormatException == " + e.getMessage());
                        }

                        if (DisplayMode.NO_DISPLAY == getDisplayMode(type, regAddress)) {
                        } else {
                            _list.add(item);
                        }
                    }

                    // Replaces attrList's contents in place, so the list object other code holds
                    // stays the same.
                    attrList.clear();
                    attrList.addAll(_list);
                }

            }

            LogUtils.logInfo("sts signum:" + registerGroups.size());

            // Posts message 1 only while this class is the current activity; otherwise just hides
            // the progress. loading is cleared in both cases, after the message is posted.
            if (handler != null && isCurrentActivity()) {
                Message message = handler.obtainMessage();
                message.what = 1;
                handler.sendMessage(message);
            } else {
                ProgressUtil.hideProgress();
            }
            // 允许自动刷新
            loading = false;
        }

        /**
         * Checks six other screens' busy flags one after another, 50 ms per try; after 200 tries,
         * about 10 seconds, it forces that flag false and moves on, so the whole wait can take
         * about a minute. Each try also calls InverterConfig.setLoading(false, n), with a
         * different n per screen.
         */
        private void waitForBackgroundTasks() {
            // This activity's own read is waited out first, through the superclass.
            StsSettingActivity.this.waitForReadEnd();
            int tryTime = 0;
            // 等待 PIDMainActivity 运行结束
            while (PIDMainActivity.onShow2()) {
                // Example: a flag that stays true runs tries 1 to 200, is set false on try 200 and
                // the loop ends when it next reads false; if it still reads true, the else branch
                // breaks out on the 201st check.
                if (tryTime < 200) {
                    InverterConfig.setLoading(false, 58);
                    tryTime++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        LogUtils.logInfo("sleep wait PIDMainActivity run end" + ex.getMessage());
                    }
                    if (tryTime >= 200) {
                        LogUtils.logInfo("wait PIDMainActivity run end over 10s");
                        PIDMainActivity.setActive(false);
                    }
                } else {
                    break;
                }
            }

            // 等待 SmartLoggerFragmentMain 运行结束
            tryTime = 0;
            while (SmartLoggerFragmentMain.getRefreshing()) {
                if (tryTime < 200) {
                    InverterConfig.setLoading(false, 59);
                    tryTime++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end" + ex.getMessage());
                    }
                    if (tryTime >= 200) {
                        LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                        SmartLoggerFragmentMain.setRefreshing(false);
                    }
                } else {
                    break;
                }
            }

            // 等待 SmartLoggerFragmentAlarm 运行结束
            tryTime = 0;
            while (SmartLoggerFragmentAlarm.isAlarmRunning()) {
                if (tryTime < 200) {
                    InverterConfig.setLoading(false, 61);
                    tryTime++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end" + ex.getMessage());
                    }
                    if (tryTime >= 200) {
                        LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s");
                        SmartLoggerFragmentAlarm.setAlarmRunning(false);
                    }
                } else {
                    break;
                }
            }

            // 等待 SmartLoggerFragmentDeviceManage 运行结束
            tryTime = 0;
            while (SmartLoggerFragmentDeviceManage.isLoading()) {
                if (tryTime < 200) {
                    InverterConfig.setLoading(false, 60);
                    tryTime++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        LogUtils.logInfo("sleep wait SmartLoggerFragmentDeviceManage run end" + ex.getMessage());
                    }
                    if (tryTime >= 200) {
                        LogUtils.logInfo("wait SmartLoggerFragmentDeviceManage run end over 10s");
                        SmartLoggerFragmentDeviceManage.setLoading(false);
                    }
                } else {
                    break;
                }
            }

            // 等待 EnergyChartActivity 运行结束
            tryTime = 0;
            while (EnergyChartActivity.isLoadingData()) {
                if (tryTime < 200) {
                    InverterConfig.setLoading(false, 62);
                    tryTime++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        LogUtils.logInfo("sleep wait EnergyChartActivity run end :" + ex.getMessage());
                    }
                    if (tryTime >= 200) {
                        LogUtils.logInfo("wait EnergyChartActivity run end over 10s .");
                        EnergyChartActivity.setLoadingData(false);
                    }
                } else {
                    break;
                }
            }

            // 等待 LogManagementActivity 运行结束
            tryTime = 0;
            while (LogManagementActivity.isLogTaskRunning()) {
                if (tryTime < 200) {
                    InverterConfig.setLoading(false, 63);
                    tryTime++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        LogUtils.logInfo("sleep wait LogManagementActivity run end :" + ex.getMessage());
                    }
                    if (tryTime >= 200) {
                        LogUtils.logInfo("wait LogManagementActivity run end over 10s .");
                        LogManagementActivity.setLoadingFlag(false);
                    }
                } else {
                    break;
                }
            }

            // 其它Activity运行结束
            if (!ProgressUtil.isShowing() || !InverterConfig.isLoadingFlag()) {
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            }
            MyApplication.setCanSend(true);
        }
    }

    /**
     * Created during field initialization, so it exists before onCreate passes it to the adapter.
     * Every case is wrapped in a catch that only logs, so a bad position or number does not end
     * the activity. Message 7 refreshes the adapter, 1 ends a load, 2 re-syncs, 3 and 5 carry
     * write and read results, 6 reloads and 8 sets the adapter mode from arg1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 7:
                        refreshAdapter();
                        break;
                    case 1:
                        initAndRefresh();
                        break;
                    case 2:
                        reloadAndRefresh();
                        break;
                    case 3:
                        handleSetResult(msg);
                        break;
                    case 6:
                        clearAndReload();
                        break;
                    case 5:
                        handleLoadResult(msg);
                        break;
                    case 8:
                        if (adapter != null) {
                            adapter.setMode(msg.arg1);
                        }
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception slConfig:" + e.getMessage());
            }
        }

        // arg1 is an index into attrList. For attribute id 6087 the value is parsed as a long and
        // shown through AttrRangeService.formatDate or formatTime, chosen by the row name matching
        // the date or time setting string; a parse failure keeps the raw value. A failed result
        // shows its message unless it is "NA". The progress is hidden only when a result object is
        // present.
        private void handleLoadResult(Message msg) {
            RegisterData loadResult = (RegisterData) msg.obj;
            if (loadResult != null) {
                if (loadResult.isSuccess()) {
                    int position = msg.arg1;
                    HashMap<String, String> paramInfo = attrList.get(position);
                    paramInfo.put("attr_value", loadResult.getData());
                    paramInfo.put("get_value_flag", "true");

                    String str_id = paramInfo.get("attr_id");
                    int attrId = Integer.parseInt(str_id);
                    if (6087 == attrId) {
                        try {
                            String name = paramInfo.get("attr_name");
                            if (name.equals(getResources().getString(R.string.date_setting))) {
                                paramInfo.put("attr_value", AttrRangeService.formatDate(Long.parseLong(loadResult.getData())));
                            } else if (name.equals(getResources().getString(R.string.time_setting))) {
                                paramInfo.put("attr_value", AttrRangeService.formatTime(Long.parseLong(loadResult.getData())));
                            }
                        } catch (Exception e) {
                            LogUtils.logNotice("show time(String to Long):" + e.getMessage());
                            paramInfo.put("attr_value", loadResult.getData());
                        }
                    } else {
                        paramInfo.put("attr_value", loadResult.getData());
                    }
                    syncDisplayList();

                    adapter.notifyDataSetChanged();
                    ToastUtil.showToast(getString(R.string.get_success));
                } else {
                    String Err = loadResult.getErrMsg();
                    if (!Err.equals("NA")) {
                        ToastUtil.showToast(Err);
                    }
                }
                ProgressUtil.hideProgress();
            }
        }

        // Like handleLoadResult but without date or time formatting: the value from the result is
        // stored as it comes, and a failure toast is skipped for "NA", including when the message
        // is null.
        private void handleSetResult(Message msg) {
            RegisterData setResult = (RegisterData) msg.obj;
            if (setResult != null) {
                if (setResult.isSuccess()) {
                    int position = msg.arg1;
                    HashMap<String, String> paramInfo = attrList.get(position);
                    paramInfo.put("attr_value", setResult.getData());
                    paramInfo.put("get_value_flag", "true");
                    syncDisplayList();

                    adapter.notifyDataSetChanged();
                    ToastUtil.showToast(getString(R.string.set_success));
                } else {
                    String Err = setResult.getErrMsg();
                    if (!"NA".equals(Err)) {
                        ToastUtil.showToast(Err);
                    }
                }
                ProgressUtil.hideProgress();
            }
        }

        private void refreshAdapter() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                createAdapter();
            }
        }

        // Makes displayedList match attrList and redraws, creating the adapter if none exists yet.
        private void reloadAndRefresh() {
            syncDisplayList();
            if (adapter != null) {
                adapter.setEnabled(refreshFlag);
                adapter.notifyDataSetChanged();
            } else {
                createAdapter();
            }
        }

        // End of a load: shows the rows, stops the pull indicator, updates the saved refresh time
        // and hides the progress.
        private void initAndRefresh() {
            reloadAndRefresh();
            refreshList();
            ProgressUtil.hideProgress();
        }

        // Same reload as onRefresh without touching the adapter or the pull indicator; ignored
        // while a load is running.
        private void clearAndReload() {
            // 清除attrList属性
            if (loading) {
                return;
            }

            if (attrList != null && !attrList.isEmpty()) {
                attrList.clear();
            }
            if (extras != null) {
                startLoadTask();
            }
        }
    };
}
