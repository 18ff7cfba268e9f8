/*
 * Displays an inverter's running status and sixteen protection values, a set value and a test
 * value for each of eight voltage and frequency parameters, and lets the user start or stop a
 * check on the device. fetchData reads the status register, two scaling registers on v3 devices
 * and one block of threshold registers into loadedItems. It then posts message 200, and uiHandler
 * copies those rows into displayItems, the list the adapter was built on, and sets the buttons
 * from the status. Start and stop each write 1 or 0 to the check register on a new thread and post
 * message 100 with the result. The checking and exiting flags carry state between the click
 * handlers, the confirmation dialog and uiHandler.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EnergyBean;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.EnergyChartAdapter;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inverter check page
 *
 */
public class InverterCheckActivity extends BaseAutoRefreshenActivity implements View.OnClickListener, MyListView.OnRefreshListener {
    /**
     * True while the device is known to be checking: set from status 1280 or 1281 in message 200
     * or by a successful start, and cleared by a successful stop. exitCheck uses it to choose
     * between asking for confirmation and closing at once.
     */
    private boolean checking = false;
    private Button startButton;
    private Button stopButton;
    private MyListView listView;
    private EnergyChartAdapter adapter;
    /**
     * The list handed to the adapter; message 200 only replaces its contents, so the adapter keeps
     * working on the same object.
     */
    private List<EnergyBean> displayItems;
    /**
     * Rows built by fetchData: a header, the status row, then three rows per protection parameter.
     * They reach the screen only when message 200 copies them into displayItems.
     */
    private List<EnergyBean> loadedItems;
    /**
     * Last running-status value parsed by readRunningStatus; uiHandler compares it with 1280 and
     * 1281 to choose the button state.
     */
    private int deviceValue = 0;
    /**
     * Set when the user confirms leaving, or when the status shows a check running. After a
     * successful stop write it makes handleSendResult post message 0, which finishes the activity.
     */
    private boolean exiting = false;
    private TextView titleView;
    private ImageView backButton; // Back
    /**
     * Created in initTitleAndList, and again in readRunningStatus if it is still null there.
     */
    private RegisterReader2 reader; // Inverter current status

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_check);
        // initViews must run before initTitleAndList, which uses titleView and listView.
        initViews();
        initTitleAndList();
        // Both flags start false, so until message 200 or a successful start says otherwise,
        // leaving the page closes it without a dialog.
        exiting = false;
        checking = false;
        loadDataWithDialog(false);
    }

    /**
     * Set the title and the list adapter
     */
    private void initTitleAndList() {
        String titleName = getResources().getString(R.string.setting_fun);
        Intent intent = getIntent();
        // A bundle without a "title" extra keeps the default title.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                titleName = bundle.getString("title", titleName);
            }
        }
        titleView.setText(titleName);
        // displayItems is the same list given to the adapter below, so later refreshes only need
        // to change its contents and notify.
        reader = new RegisterReader2();
        displayItems = new ArrayList<>();
        loadedItems = new ArrayList<>();
        adapter = new EnergyChartAdapter(this, this, displayItems);
        listView.setAdapter(adapter);
    }

    /**
     * Query data in the base class
     */
    @Override
    protected void fetchData() {
        super.fetchData();
        // The list is cleared, not appended to, so each refresh replaces the previous rows.
        if (loadedItems != null) {
            loadedItems.clear();
        } else {
            loadedItems = new ArrayList<>();
        }
        // The first row is a header with group id 100 carrying the status label. The group-300
        // status row from readRunningStatus follows it.
        EnergyBean energy = new EnergyBean();
        energy.setGroupId(100);
        energy.setGroupChEn(getString(R.string.inverter_status));
        loadedItems.add(energy);
        energy = readRunningStatus(getString(R.string.inverter_status));
        loadedItems.add(energy);
        // Both factors stay 100 on devices other than v3. readIntRegister also falls back to 100,
        // or to 10 for 51134, when a register reads as zero or less.
        int overVCon = 100;
        int underVCon = 100;
        // Only v3 devices supply their own scaling factors
        if ("v3".equals(MyApplication.getEquipVersion())) {
            overVCon = readIntRegister(51134);
            underVCon = readIntRegister(51135);
        }
        RegisterReader registerReader = new RegisterReader();
        // Each entry names a key in the result map. The over_v and under_v entries get the first
        // factor as their fourth argument, the over_fn and under_fn entries get the second, and
        // the timing entries use 1.
        List<RegisterReadData> threshodDatas = new ArrayList<>();
        threshodDatas.add(new RegisterReadData("over_v1", 1, 1, overVCon, ""));
        threshodDatas.add(new RegisterReadData("over_v2", 1, 1, overVCon, ""));
        threshodDatas.add(new RegisterReadData("over_v_t1", 2, 2, 1, ""));
        threshodDatas.add(new RegisterReadData("over_v_t2", 2, 2, 1, ""));
        threshodDatas.add(new RegisterReadData("under_v1", 1, 1, overVCon, ""));
        threshodDatas.add(new RegisterReadData("under_v2", 1, 1, overVCon, ""));
        threshodDatas.add(new RegisterReadData("under_v_t1", 2, 2, 1, ""));
        threshodDatas.add(new RegisterReadData("under_v_t2", 2, 2, 1, ""));
        threshodDatas.add(new RegisterReadData("over_fn1", 1, 1, underVCon, ""));
        threshodDatas.add(new RegisterReadData("over_fn2", 1, 1, underVCon, ""));
        threshodDatas.add(new RegisterReadData("over_fn_t1", 2, 2, 1, ""));
        threshodDatas.add(new RegisterReadData("over_fn_t2", 2, 2, 1, ""));
        threshodDatas.add(new RegisterReadData("under_fn1", 1, 1, underVCon, ""));
        threshodDatas.add(new RegisterReadData("under_fn2", 1, 1, underVCon, ""));
        threshodDatas.add(new RegisterReadData("under_fn_t1", 2, 2, 1, ""));
        threshodDatas.add(new RegisterReadData("under_fn_t2", 2, 2, 1, ""));
        // The count 24 equals the sum of the entries' second arguments: eight entries of 1 plus
        // eight of 2.
        RegisterData data = registerReader.readRegisters(InverterCheckActivity.this,
                DeviceUtil.getSpotCheckDataAddr(null),
                24, threshodDatas);
        // On success the map holds whatever keys the compound read returned; any key missing from
        // it reaches fillRows as a null value.
        Map<String, String> msg = new HashMap<>();
        // If reading data fails, fill all fields with the error message
        if (data.isSuccess()) {
            msg.putAll(data.getCompoundReadsData());
        } else {
            msg.put("over_v1", data.getErrMsg());
            msg.put("over_v2", data.getErrMsg());
            msg.put("over_v_t1", data.getErrMsg());
            msg.put("over_v_t2", data.getErrMsg());
            msg.put("under_v1", data.getErrMsg());
            msg.put("under_v2", data.getErrMsg());
            msg.put("under_v_t1", data.getErrMsg());
            msg.put("under_v_t2", data.getErrMsg());
            msg.put("over_fn1", data.getErrMsg());
            msg.put("over_fn2", data.getErrMsg());
            msg.put("over_fn_t1", data.getErrMsg());
            msg.put("over_fn_t2", data.getErrMsg());
            msg.put("under_fn1", data.getErrMsg());
            msg.put("under_fn2", data.getErrMsg());
            msg.put("under_fn_t1", data.getErrMsg());
            msg.put("under_fn_t2", data.getErrMsg());
            LogUtils.logInfo("get check data error:" + data.getErrMsg());
        }
        // The eight parameter blocks are appended after the header and status rows added above.
        fillRows(msg, loadedItems);
        String pWord = "1";
        int pWordLength = 1;
        boolean isEncrypted = true;
        // After the rows are built, a fixed value is written to register 49999 with the encrypted
        // flag set. Only a non-null, successful result sets the login state to 0.
        RegisterWriter writer = new RegisterWriter();
        RegisterData rd = writer.writeValue(InverterConfig.getCurrentActivity(), 49999, 1, pWord,
                pWordLength, isEncrypted, 1);
        if (rd != null && rd.isSuccess()) {
            MyApplication.setLoginState(0);
        }
        // Message 200 hands the finished rows to uiHandler, which updates the list and the buttons
        // and schedules the next automatic refresh.
        if (this.uiHandler != null) {
            uiHandler.sendEmptyMessage(200);
        }
    }

    /**
     * Read regster values at @param registerAddress
     */
    private String readRegister(int registerAddress) {
        RegisterData data;
        // Reads one register through the application's connection manager and returns the result's
        // getData() as it is; readIntRegister turns that text into a number.
        data = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(
                InverterCheckActivity.this, registerAddress, 1, 1, 1);
        return data.getData();
    }

    /**
     * Read register values at @param addr
     */
    private int readIntRegister(int addr) {
        // Example: a reading of 0 at 51134 gives 10, 0 at 51135 gives 100, a negative reading
        // gives 100, and 25 gives 25.
        int num = DeviceCapabilityService.parseIntOrDefault(this.readRegister(addr));
        if (num == 0 && 51134 == addr) {
            num = 10;
        }
        if (num > 0) {
            return num;
        } else {
            return 100;
        }
    }

    /**
     * Fill the protection parameters into the contents of the rows to be displayed
     */

    private void fillRows(Map<String, String> msg, List<EnergyBean> loaded) {
        // Appends eight blocks of three rows to loadedItems, 24 rows in all. Each block is a
        // group-100 header with the parameter label, then two group-200 rows taking the map values
        // for the key ending in 1 (set value) and the key ending in 2 (test value).
        loadedItems.add(new EnergyBean(100,
                this.getString(R.string.over_v), "", "", false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.set_value), msg.get("over_v1"), false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.test_value), msg.get("over_v2"), false));

        loadedItems.add(new EnergyBean(100,
                this.getString(R.string.over_v_t), "", "", false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.set_value), msg.get("over_v_t1"), false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.test_value), msg.get("over_v_t2"), false));

        loadedItems.add(new EnergyBean(100,
                this.getString(R.string.under_v), "", "", false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.set_value), msg.get("under_v1"), false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.test_value), msg.get("under_v2"), false));

        loadedItems.add(new EnergyBean(100,
                this.getString(R.string.under_v_t), "", "", false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.set_value), msg.get("under_v_t1"), false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.test_value), msg.get("under_v_t2"), false));

        loadedItems.add(new EnergyBean(100,
                this.getString(R.string.over_fn), "", "", false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.set_value), msg.get("over_fn1"), false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.test_value), msg.get("over_fn2"), false));

        loadedItems.add(new EnergyBean(100,
                this.getString(R.string.over_fn_t), "", "", false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.set_value), msg.get("over_fn_t1"), false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.test_value), msg.get("over_fn_t2"), false));

        loadedItems.add(new EnergyBean(100,
                this.getString(R.string.under_fn), "", "", false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.set_value), msg.get("under_fn1"), false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.test_value), msg.get("under_fn2"), false));

        loadedItems.add(new EnergyBean(100,
                this.getString(R.string.under_fn_t), "", "", false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.set_value), msg.get("under_fn_t1"), false));
        loadedItems.add(new EnergyBean(200, "",
                this.getString(R.string.test_value), msg.get("under_fn_t2"), false));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Start writes 1 through startCheck. Stop goes through exitCheck, which asks for
        // confirmation while a check runs. The title-bar back button finishes directly, without
        // that confirmation.
        switch (view.getId()) {
            case R.id.start_check:
                startCheck(1);
                break;
            case R.id.stop_check:
                exitCheck();
                break;
            case R.id.back_bt:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same confirmation path as the stop button;
        // returning false reports the event as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitCheck();
        }
        return false;
    }

    private void exitCheck() {
        // While checking, confirming the dialog sets exiting and writes 0. The page then closes
        // only after that write succeeds, through message 0 posted by handleSendResult. When not
        // checking, the page finishes at once.
        if (checking) {
            TipDialog dialog = new TipDialog(InverterCheckActivity.this, this
                    .getString(R.string.exti_check_hint), true, true) {

                @Override
                public void onPositiveClick() {
                    exiting = true;
                    LogUtils.logInfo("exit inverter check");
                    LogUtils.reportSuccess("exit inverter check");
                    dismiss();
                    startCheck(0);
                }
            };
            // Neither touching outside nor pressing back closes the dialog, so only its buttons
            // dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * Set inverter check
     *
     * @param val 1 to start the check, 0 to stop it
     */
    private void startCheck(final int val) {
        // The write runs on a new thread. Its result, with arg1 holding the written value, goes
        // back to uiHandler as message 100, so handleSendResult updates the views on the handler's
        // thread.
        new Thread() {
            @Override
            public void run() {
                RegisterWriter writer = new RegisterWriter();
                int checkAddress = DeviceUtil.getSpotCheckSendAddr(null);
                // The value is sent as text; for example, val 1 becomes "1".
                RegisterData data = writer.writeValue(InverterCheckActivity.this,
                        checkAddress, 1, val + "", 1, false, 1);
                if (InverterCheckActivity.this.uiHandler != null) {
                    Message msg = InverterCheckActivity.this.uiHandler.obtainMessage();
                    msg.arg1 = val;
                    msg.obj = data;
                    msg.what = 100;
                    InverterCheckActivity.this.uiHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Initialize UI control
     */
    private void initViews() {
        startButton = (Button) findViewById(R.id.start_check);
        stopButton = (Button) findViewById(R.id.stop_check);
        RelativeLayout layout = findViewById(R.id.main_layout);
        themeHelper.adjustView(layout);
        listView = (MyListView) findViewById(R.id.data_list);
        // Stop starts grey, matching the not-checking state until message 200 sets the real state.
        stopButton.setTextColor(getResources().getColor(R.color.color_dark_gray));
        // Only pull-down refresh is enabled: onRefresh reloads data, and onLoadMore does nothing.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        // The back button and the title are looked up inside the header layout, not the whole view
        // tree.
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        bindListeners();
    }

    /**
     * Bind controller listener methods
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    @Override
    public void onLoadMore() {
        // Do nothing
    }

    /**
     * Pull-down refresh
     */
    @Override
    public void onRefresh() {
        // Starts a reload and then immediately ends the pull-to-refresh animation and updates its
        // time label.
        loadDataWithDialog(false);
        this.refreshTime();
    }

    private void refreshTime() {
        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
            // The label shows the time stored by the previous refresh, and the current time is
            // stored for the next one. For example, refreshing at 10:05 after one at 09:50 shows
            // 09:50 and stores 10:05. On the first refresh nothing is stored yet, so the current
            // time is shown.
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            String reftimeStr = sp.getString("reftime", null);
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm", Locale.getDefault());
            Date curDate = new Date(System.currentTimeMillis());
            String reftime = formatter.format(curDate);
            edit.putString("reftime", reftime);
            // commit writes synchronously, so the new time is saved before the label is set.
            edit.commit();
            if (reftimeStr != null) {
                listView.setRefreshTime(reftimeStr);
            } else {
                listView.setRefreshTime(reftime);
            }
        }
    }
    /**
     * Read the inverter running status
     *
     * @param msg Name of the row
     */

    private EnergyBean readRunningStatus(String msg) {
        EnergyBean bean = new EnergyBean();

        // Re-creating the reader when it is null keeps this method usable even if initTitleAndList
        // has not run.
        if (reader == null) {
            reader = new RegisterReader2();
        }
        int id = DeviceUtil.getRunningStatusAddr(null);
        RegisterData data = reader.readRegisterWithMode(this, id, 1, 1, 1, -1);
        // On success the raw value is parsed into deviceValue and stored in the application. The
        // row then shows the status text for that value, replacing the raw number set just before.
        // On failure the row shows the error message and is marked enabled. A null result leaves
        // the value unset.
        if ((data != null) && data.isSuccess()) {
            bean.setGroupValue(data.getData());
            deviceValue = Integer.parseInt(data.getData());
            MyApplication.setRunningStatus(deviceValue);
            bean.setGroupValue(MyApplication.getStatusText(deviceValue, this));
            bean.setGroupEnabled(false);
        } else if (data != null) {
            bean.setGroupValue(data.getErrMsg());
            bean.setGroupEnabled(true);
        }
        // Group id 300 distinguishes this status row from the group-100 headers and the group-200
        // value rows built in this class.
        bean.setGroupId(300);
        bean.setGroupName(msg);
        return bean;
    }

    /**
     * Created during activity construction, so it handles messages on that thread's looper. what
     * 200 means rows are ready, 100 carries a start or stop write result, and 0 closes the page.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 200) {
                // Status 1280 or 1281 is treated as a check already running. Start is greyed and
                // disabled, stop is enabled, and both flags are set, so leaving asks for
                // confirmation and closes after the stop succeeds.
                if (deviceValue == 1281 || deviceValue == 1280) {
                    startButton.setTextColor(getResources().getColor(R.color.color_dark_gray));
                    stopButton.setTextColor(getResources().getColor(R.color.color_black));
                    startButton.setClickable(false);
                    stopButton.setClickable(true);
                    exiting = true;
                    checking = true;
                } else {
                    startButton.setTextColor(getResources().getColor(R.color.color_black));
                    stopButton.setTextColor(getResources().getColor(R.color.color_dark_gray));
                    stopButton.setClickable(false);
                    startButton.setClickable(true);
                }
                // Rows are copied into the adapter's existing list rather than swapping lists. The
                // else branches rebuild the list or adapter only if earlier setup left them null.
                if (displayItems != null) {
                    displayItems.clear();
                } else {
                    displayItems = new ArrayList<>();
                }
                if (loadedItems != null) {
                    displayItems.addAll(loadedItems);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new EnergyChartAdapter(
                            InverterCheckActivity.this,
                            InverterCheckActivity.this, displayItems);
                    listView.setAdapter(adapter);
                }
                // scheduleRefresh comes from the base class; a successful stop later calls
                // setAutoRunning(false) and stopAutoRefresh.
                InverterCheckActivity.this.scheduleRefresh();
            } else if (100 == what) {
                handleSendResult(msg); // Result of starting or stopping the check
            } else if (what == 0) {
                InverterCheckActivity.this.finish();
            }
        }

        private void handleSendResult(Message msg) {
            int sendVal = msg.arg1;
            RegisterData data = (RegisterData) msg.obj;
            if (data != null) {
                LogUtils.logInfo("inverter check,sendVal" + sendVal + " " + data.isSuccess());
                LogUtils.reportSuccess("inverter check,sendVal" + sendVal + " "
                        + data.isSuccess());
            }
            if (data != null) {
                if (data.isSuccess()) {
                    // A successful start reloads data, so the status row and values show the state
                    // after the check has begun.
                    if (sendVal == 1) {
                        startButton.setTextColor(getResources().getColor(R.color.color_dark_gray));
                        stopButton.setTextColor(getResources().getColor(R.color.color_black));
                        checking = true;
                        loadDataWithDialog(false);
                    } else {
                        startButton.setTextColor(getResources().getColor(R.color.color_black));
                        stopButton.setTextColor(getResources().getColor(R.color.color_dark_gray));
                        checking = false;
                        InverterCheckActivity.this.setAutoRunning(false);
                        InverterCheckActivity.this.stopAutoRefresh();
                        if (exiting && uiHandler != null) {
                            uiHandler.sendEmptyMessageDelayed(0, 200);
                        }
                    }
                    // A toast confirms success for either value. A failed write shows its error
                    // message and leaves the flags and buttons unchanged, and a null result does
                    // nothing.
                    ToastUtil.showToast(getString(R.string.set_success));
                } else {
                    ToastUtil.showToast(data.getErrMsg());
                }
            }
        }
    };
}
