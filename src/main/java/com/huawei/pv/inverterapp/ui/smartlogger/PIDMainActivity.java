/*
 * Drives the function menu screen for a PID device: it reads the device's port, logic address,
 * status, ESN, software version and alarm serial numbers over register reads in fetchData, then
 * hands the alarm result to the handler, which paints the alarm count and level colours. Alarm
 * lists are rebuilt only when either alarm serial register changes, so alarmNo and historyAlarmNo
 * act as a shared cache key that onResume and the refresh actions clear to force a rebuild.
 * fetchData fills alarmDataList and the handler copies it into alarmList, which the fault screen
 * receives. deviceStatus and the login mode decide which menu entries open which screens.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.common.base.core.cache.CacheManager;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.AdviceToSubmitActivity;
import com.huawei.pv.inverterapp.ui.FaultActivity;
import com.huawei.pv.inverterapp.ui.InverterUpdateActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.OperationToolsPIDActivity;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceNames;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * PID功能界面
 *
 */
public class PIDMainActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance; it changes only through setActive and is read
     * only through onShow2.
     */
    private static boolean active = false;

    private ImageView backButton;

    private TextView titleView;

    private DelayedDismissPopupWindow popupMenu = null;

    private ImageView menuButton;

    /**
     * Status string from the compound register read; "45057" makes the menu pass deviceStatus 1 to
     * child screens and allows log management, and any other value passes 0.
     */
    private String deviceStatus = "";

    /**
     * Texts last shown for the ESN and the software version after a failed read.
     */
    private String esnErrText = null;

    /**
     * Kept so readDeviceIdentity can tell a stored error text from a real version and read the
     * version again on the next cycle.
     */
    private String versionErrText = null;

    private ImageView alarmLevelImage = null;

    private TextView alarmNumText = null;

    private RelativeLayout headLayoutBg = null;

    /**
     * 告警级别
     */
    private String alarmLevel = "normal|0";

    /**
     * 告警流水号
     */
    private String alarmNo = "";

    /**
     * 告警流水号寄存器地址
     */
    private int alarmNoRegAddress = 35076;

    /**
     * Last history alarm serial read from historyAlarmRegAddress; fetchData rebuilds the alarm
     * list only when this or alarmNo differs from the fresh read.
     */
    private String historyAlarmNo = "";

    /**
     * Read as two registers, the same as the current alarm serial.
     */
    private int historyAlarmRegAddress = 35078;

    /**
     * Set once message 1001 paints a level; message 1002 then keeps that display and returns early
     * instead of resetting it to green.
     */
    private boolean alarmShown = false;

    /**
     * Taken from the intent's "deviceInfo" extra; fetchData creates a default when it is null and
     * then fills in port, logic address, ESN and version.
     */
    private DeviceInfo deviceInfo;

    /**
     * Created lazily in fetchData and kept for later cycles; loadAlarmsFromDevice also uses it for
     * getAlarmStatus, so it must exist before that call.
     */
    private AttrRangeService alarmService = null;

    /**
     * Created in onFilter, and created again in fetchData if it is still null.
     */
    private RegisterReader2 registerReader = null;

    private RelativeLayout faultLayout;

    private RelativeLayout logManageLayout;

    private RelativeLayout configureLayout;

    private RelativeLayout realTimeDataLayout;

    private RelativeLayout fixLayout;

    private RelativeLayout inverterInfoLayout = null;

    /**
     * The handler ignores alarm messages 1001 and 1002 while this is false, so views are not
     * updated between onPause and onResume.
     */
    private boolean resumed = true;

    /**
     * Snapshot handed to FaultActivity; it is refilled only by copyAlarmList inside the handler.
     */
    private ArrayList<HashMap<String, String>> alarmList = new ArrayList<>();

    /**
     * Working list that fetchData clears and rebuilds; each map holds one alarm's id, reason,
     * name, times, level, flags and fault id.
     */
    ArrayList<HashMap<String, String>> alarmDataList = new ArrayList<>();

    private RelativeLayout inverterUpdateLayout = null;

    private RelativeLayout invisibleLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before onFilter, because onFilter writes titleView and changes the
        // visibility of the update layouts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pid_main);
        alarmShown = false;

        CacheManager.getInstance().init();
        initViews();
        onFilter();
    }

    /**
     * Reads the device from the intent, sets the title and the PID version, and then starts the
     * first load.
     */
    private void onFilter() {
        registerReader = new RegisterReader2();
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        } else {
            LogUtils.logInfo("PID intent is null");
        }
        if ((null != deviceInfo) && !(TextUtils.isEmpty(deviceInfo.getDeviceName()))) {
            titleView.setText(deviceInfo.getDeviceName());
        }
        // Device type "33037" selects "PID" and any other type selects "PIDV2"; with no type it
        // also selects "PIDV2", shows the update entry and removes the spacer layout.
        if (null != deviceInfo && !TextUtils.isEmpty(deviceInfo.getDeviceTypeNo())) {
            if ("33037".equals(deviceInfo.getDeviceTypeNo())) {
                MyApplication.setPidVersion("PID");
            } else {
                MyApplication.setPidVersion("PIDV2");
            }
            invisibleLayout.setVisibility(View.INVISIBLE);
        } else {
            MyApplication.setPidVersion("PIDV2");
            inverterUpdateLayout.setVisibility(View.VISIBLE);
            invisibleLayout.setVisibility(View.GONE);
        }
        MyApplication.setDeviceTypeName("PID");

        // Runs after deviceInfo is taken from the intent, so the first fetch already targets the
        // selected device.
        loadDataWithDialog(false);

    }

    /**
     * Finds the header views inside head_layout, sets the back and menu buttons by login mode, and
     * routes every entry's click to onClick.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        // Login mode 2 hides the back button; onClick and onKeyDown show a relogin dialog for that
        // mode instead of finishing.
        if (2 == MyApplication.getLoginMode()) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        titleView = (TextView) findViewById(R.id.head_layout).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.fun_list));

        headLayoutBg = (RelativeLayout) findViewById(R.id.head_layout).findViewById(R.id.head_layout_bg);
        headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_dark_green));

        menuButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.skip_layout);
        // In modes 1 and 3 the menu button shows a refresh icon, and onClick then reloads directly
        // instead of opening the popup.
        if (1 == MyApplication.getLoginMode()
                || 3 == MyApplication.getLoginMode()) {
            menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        } else {
            menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu));
        }

        faultLayout = (RelativeLayout) findViewById(R.id.fault_layout);
        alarmLevelImage = (ImageView) findViewById(R.id.alarm_level_img);
        alarmNumText = (TextView) findViewById(R.id.alarm_num);

        logManageLayout = (RelativeLayout) findViewById(R.id.log_manage_ment_layout);
        realTimeDataLayout = (RelativeLayout) findViewById(R.id.real_time_data);
        inverterInfoLayout = (RelativeLayout) findViewById(R.id.inverter_info_layout);
        inverterUpdateLayout = (RelativeLayout) findViewById(R.id.inverter_update_layout);
        invisibleLayout = (RelativeLayout) findViewById(R.id.invisible_layout);
        configureLayout = (RelativeLayout) findViewById(R.id.configure);
        fixLayout = (RelativeLayout) findViewById(R.id.fix_layout);
        LinearLayout pidMainLayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(pidMainLayout);
        menuButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        faultLayout.setOnClickListener(this);
        logManageLayout.setOnClickListener(this);
        realTimeDataLayout.setOnClickListener(this);
        inverterInfoLayout.setOnClickListener(this);
        inverterUpdateLayout.setOnClickListener(this);
        configureLayout.setOnClickListener(this);
        fixLayout.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the pending alarm messages and nulling the handler makes fetchData's null
        // checks skip posting results to a destroyed screen.
        if (null != handler) {
            handler.removeMessages(1001);
            handler.removeMessages(1002);
            handler = null;
        }

        backButton = null;
        titleView = null;
        realTimeDataLayout = null;
        configureLayout = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Clearing both serials makes the next fetchData see a change even if the registers are
        // unchanged, so the alarm list is always rebuilt after returning here.
        alarmNo = "";
        historyAlarmNo = "";
        loadDataOptional(false, false);
        MyApplication.setRefreshFlag(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the handler from touching alarm views while the screen is paused.
        resumed = false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Rapid repeated taps are dropped before any branch runs.
        if (ClickDebouncer.isRapidClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.back_bt:
                if (2 == MyApplication.getLoginMode()) {
                    MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
                } else {
                    finish();
                }
                break;
            case R.id.fault_layout:
                // For most entries, a tap while the popup is open only closes the popup and is
                // consumed.
                if (dismissPopupIfShowing()) {
                    return;
                }
                Intent faultIntent = new Intent(this, FaultActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("currAlarmList", alarmList);
                // For example, deviceStatus "45057" sends extra 1, and "45056" or an empty string
                // sends 0.
                if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                    faultIntent.putExtra("deviceStatus", 1);
                } else {
                    faultIntent.putExtra("deviceStatus", 0);
                }
                LogUtils.logInfo("PIDMainActivity####alarmNo : " + alarmNo);
                bundle.putSerializable("deviceInfo", deviceInfo);
                faultIntent.putExtra("currAlarmSerialNO", alarmNo);
                faultIntent.putExtras(bundle);
                startActivityForResult(faultIntent, 1);
                break;
            case R.id.real_time_data:
                if (dismissPopupIfShowing()) {
                    return;
                }
                Intent realTimeDataIntent = new Intent(this, PIDRealTimeDataActivity.class);
                realTimeDataIntent.putExtra("deviceInfo", deviceInfo);
                startActivity(realTimeDataIntent);
                break;
            case R.id.configure:
                if (dismissPopupIfShowing()) {
                    return;
                }
                // Login mode 2 opens the plain settings screen; otherwise only user names
                // containing "Engineer" may open setting group 48, and others get a permission
                // toast.
                if (MyApplication.getLoginMode() == 2) {
                    startActivity(new Intent(this, SettingActivity.class));
                } else {
                    if (MyApplication.getOrLoadUserName().contains("Engineer")) {
                        Intent configureIntent = new Intent(this, SLConfigureSettingActivity.class);
                        configureIntent.putExtra("group_id", 48);
                        configureIntent.putExtra("function", "setting");
                        if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                            configureIntent.putExtra("deviceStatus", 1);
                        } else {
                            configureIntent.putExtra("deviceStatus", 0);
                        }
                        startActivity(configureIntent);
                    } else {
                        ToastUtil.showToast(getString(R.string.power_msg));
                    }
                }
                break;
            case R.id.fix_layout:
                if (dismissPopupIfShowing()) {
                    return;
                }
                // This check is an exact match on "Operator", while the log management entry uses
                // contains.
                if (MyApplication.getOrLoadUserName().equals("Operator")) {
                    ToastUtil.showToast(getString(R.string.power_msg));
                } else {
                    // Modes 1 and 3 open setting group 49 with the status flag and deviceInfo;
                    // other modes open SettingActivity with the group but no status.
                    if (1 == MyApplication.getLoginMode()
                            || 3 == MyApplication.getLoginMode()) {
                        Intent intent = new Intent(this, SLConfigureSettingActivity.class);
                        intent.putExtra("group_id", 49);
                        intent.putExtra("function", "setting");
                        if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                            intent.putExtra("deviceStatus", 1);
                        } else {
                            intent.putExtra("deviceStatus", 0);
                        }
                        intent.putExtra("deviceInfo", deviceInfo);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, SettingActivity.class);
                        intent.putExtra("group_id", 49);
                        intent.putExtra("function", "setting");
                        startActivity(intent);
                    }
                }
                break;
            case R.id.log_manage_ment_layout:
                if (dismissPopupIfShowing()) {
                    return;
                }
                if (MyApplication.getOrLoadUserName().contains("Operator")) {
                    ToastUtil.showToast(getString(R.string.power_msg));
                } else {
                    LogUtils.logInfo("PID deviceStatus:" + deviceStatus);
                    // Mode 2 passes the raw status string to the operation tools screen; other
                    // modes open log management only when the status is "45057", and otherwise
                    // show a toast.
                    if (MyApplication.getLoginMode() == 2) {
                        Intent intent = new Intent(this, OperationToolsPIDActivity.class);
                        intent.putExtra("deviceStatus", deviceStatus);
                        intent.putExtra("esn", deviceInfo.getDeviceEsn());
                        startActivity(intent);
                    } else {
                        if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                            Intent intent = new Intent(this, LogManagementActivity.class);
                            intent.putExtra("esn", deviceInfo.getDeviceEsn());
                            startActivity(intent);
                        } else {
                            ToastUtil.showToast(getString(R.string.disconnect_load_log_fail));
                        }
                    }
                }
                break;
            case R.id.inverter_info_layout:
                if (dismissPopupIfShowing()) {
                    return;
                }
                Intent slInverteratInfoIntent = new Intent(this, SLInverterateInfoActivity.class);
                slInverteratInfoIntent.putExtra("DeviceInfo", deviceInfo);
                startActivity(slInverteratInfoIntent);
                break;
            case R.id.skip_layout:
                if (dismissPopupIfShowing()) {
                    return;
                }
                // Clearing both serials before loadData forces fetchData to rebuild the alarm list
                // instead of skipping it as unchanged.
                if (1 == MyApplication.getLoginMode()
                        || 3 == MyApplication.getLoginMode()) {
                    alarmNo = "";
                    historyAlarmNo = "";
                    loadData();
                } else {
                    showPopupMenu();
                }
                break;
            case R.id.inverter_update_layout:
                // Unlike the other entries, closing the popup here does not consume the click, so
                // the update screen can open in the same tap.
                dismissPopupIfShowing();
                if (MyApplication.getOrLoadUserName().equals("Operator")) {
                    ToastUtil.showToast(getString(R.string.power_msg));
                } else {
                    Intent inverterIntent = new Intent(this, InverterUpdateActivity.class);
                    startActivity(inverterIntent);
                }
                break;
            case R.id.ll_refresh:
                // The popup's refresh item does the same forced reload as the refresh button in
                // modes 1 and 3.
                popupMenu.dismiss();
                alarmNo = "";
                historyAlarmNo = "";
                loadData();
                break;
            case R.id.advice_submit:
                popupMenu.dismiss();
                Intent adviceIntent = new Intent(this, AdviceToSubmitActivity.class);
                startActivity(adviceIntent);
                popupMenu.dismiss();
                break;
            case R.id.exit_app:
                popupMenu.dismiss();
                MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
                break;
            default:
                break;
        }
    }

    private void showPopupMenu() {

        // Builds a new popup each time it is called; its three items send their clicks back to
        // onClick under the ids ll_refresh, advice_submit and exit_app.
        View contentView = LayoutInflater.from(this).inflate(R.layout.sl_show_menu, null);

        LinearLayout menuLayout = (LinearLayout) contentView.findViewById(R.id.sl_main_layout);
        LayoutUtil.adaptLayout(menuLayout);

        LinearLayout refresh = (LinearLayout) contentView.findViewById(R.id.ll_refresh);
        LinearLayout adviceSubmit = (LinearLayout) contentView.findViewById(R.id.advice_submit);
        LinearLayout exitApp = (LinearLayout) contentView.findViewById(R.id.exit_app);
        // 界面布局资源文件中的下划线
        LinearLayout lline_refresh = (LinearLayout) contentView.findViewById(R.id.line_refresh);

        LayoutUtil.adaptLayout(refresh);
        LayoutUtil.adaptLayout(adviceSubmit);
        LayoutUtil.adaptLayout(exitApp);

        // 设置popWindow的宽高
        popupMenu = new DelayedDismissPopupWindow(this);
        popupMenu = new DelayedDismissPopupWindow(this);

        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setTouchable(true);
        // With outside touches off, the popup is closed by its own items or by
        // dismissPopupIfShowing on the next tap of a menu entry.
        popupMenu.setOutsideTouchable(false);
        popupMenu.setContentView(contentView);

        popupMenu.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupMenu.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupMenu.setBackgroundDrawable(new BitmapDrawable());

        // Anchors the popup just below the menu button, offset by a scaled one unit.
        popupMenu.showAsDropDown(menuButton, 0, LayoutUtil.scaleSize(1));
        refresh.setOnClickListener(this);
        adviceSubmit.setOnClickListener(this);
        exitApp.setOnClickListener(this);
    }

    /**
     * 暴露PidMainActivity显示状态
     */
    public static boolean onShow2() {
        // Returns the shared static flag set by setActive.
        return active;
    }

    /**
     * 控制PidMainActivity显示状态
     */
    public static void setActive(boolean show) {
        active = show;
    }

    /**
     * 判断PidMainActivity界面是否是在前台
     */
    private boolean isPidActivityTop() {
        // fetchData uses this to skip alarm rebuilding and the progress dialog when another screen
        // is in front.
        if (InverterConfig.getCurrentActivity() instanceof PIDMainActivity) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void fetchData() {
        // Runs the whole refresh: wait for other loaders, set the frame head, read status and
        // identity, compare the alarm serials, rebuild alarms if needed, and post message 1001 or
        // 1002.
        super.fetchData();
        int len = 0;
        int i = 0;
        int logLen = 0;
        // Waits for the device manage loader in 500 ms steps; after 20 steps (10 s) it clears that
        // loader's flag and allows sending, so a stuck loader cannot block this refresh.
        while (SmartLoggerFragmentDeviceManage.isLoading() && i < 20) {
            InverterConfig.setLoading(false, 51);
            i++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait FragmentDeviceManage run end" + e.getMessage());
            }
            if (i >= 20) {
                LogUtils.logInfo("wait FragmentDeviceManage run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }

        // Same 20 × 500 ms wait for a running log task; on timeout the log loading flag is
        // cleared.
        while (LogManagementActivity.isLogTaskRunning() && logLen < 20) {
            InverterConfig.setLoading(false, 52);
            logLen++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait LogManagementActivity run end" + e.getMessage());
            }
            if (logLen >= 20) {
                LogUtils.logInfo("wait LogManagementActivity run end over 10s");
                LogManagementActivity.setLoadingFlag(false);
            }
        }
        InverterConfig.setLoading(true, 53);
        MyApplication.setCanSend(true);
        // Points the frame head at this device when its number differs; for example deviceNum "5"
        // with head 3 sets the head to 5, while a non-numeric number is logged and the head is
        // left as it was.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())
                && !(("" + (int) FrameHead.getHead()).equals(deviceInfo.getDeviceNum()))) {
            try {
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("set head fail:" + e.getMessage() + ",DeviceNum:" + deviceInfo.getDeviceNum());
            }
        }
        // Without a device, a default is built from the current frame head and type "33037", so
        // the reads below still have a target.
        if (deviceInfo == null) {
            LogUtils.logInfo("PID mDevInfo is null");
            deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceNum("" + (int) FrameHead.getHead());
            deviceInfo.setDeviceTypeNo("33037");
        }

        // Outside mode 2, the method reads 13 registers from 65522 as port, logic address,
        // nickname and status; on failure a status that is already known is kept, and only when
        // none is known are the port set to "?", the logic address set to the error text and the
        // status set to "45056".
        if (MyApplication.getLoginMode() != 2) {
            List<RegisterReadData> list = new ArrayList<>();
            list.add(new RegisterReadData("portNum", 1, 1, 1, ""));// 端口号
            list.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));// 逻辑地址
            list.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
            list.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
            RegisterData mRegisterData = new RegisterReader().readRegisters(this, 65522, 13, list);
            LogUtils.logInfo("PID mRegisterData:" + mRegisterData);
            if (mRegisterData.isSuccess()) {
                deviceInfo.setPort(mRegisterData.getCompoundReadsData().get("portNum"));
                deviceInfo.setLogicAddress(mRegisterData.getCompoundReadsData().get("logicAddress"));
                deviceStatus = mRegisterData.getCompoundReadsData().get("deviceStatus");
            } else {
                if (TextUtils.isEmpty(deviceStatus)) {
                    deviceInfo.setPort("?");
                    deviceInfo.setLogicAddress(mRegisterData.getErrMsg());
                    deviceStatus = "45056";
                }
            }
        } else {
            // Mode 2 skips the read and always uses status "45057".
            deviceStatus = "45057";
        }
        if (registerReader == null) {
            registerReader = new RegisterReader2();
        }
        // Reads the ESN and version only when they are missing or hold a previous error text.
        readDeviceIdentity(deviceInfo);

        RegisterData mRegisterDataAlarmNo = registerReader.readRegisterByAddress(this, alarmNoRegAddress, 2, 2, 1);
        // A failed read leaves "-1", which still goes through the change test below like any other
        // value.
        String alarmNoTmp = "-1";
        if (mRegisterDataAlarmNo.isSuccess()) {
            alarmNoTmp = mRegisterDataAlarmNo.getData();
        } else {
            LogUtils.logInfo("###mDeviceInfo.getDeviceNum():" + deviceInfo.getDeviceNum()
                    + "get alarm refreshen alarmNo error:" + mRegisterDataAlarmNo.getErrMsg());
        }
        RegisterData mRegisterDataHistoryAlarmNo = registerReader.readRegisterByAddress(this, historyAlarmRegAddress, 2,
                2, 1);
        String historyAlarmNoTmp = "-1";
        if (mRegisterDataHistoryAlarmNo.isSuccess()) {
            historyAlarmNoTmp = mRegisterDataHistoryAlarmNo.getData();
        } else {
            LogUtils.logInfo("###mDeviceInfo.getDeviceNum():" + deviceInfo.getDeviceNum()
                    + "get alarm refreshen historyAlarmNo error:" + mRegisterDataHistoryAlarmNo.getErrMsg());
        }
        // Rebuilds only when this screen is on top and at least one serial changed; for example
        // stored "12"/"7" and read "13"/"7" triggers a rebuild, while "12"/"7" again skips it.
        if (isPidActivityTop() && !(alarmNoTmp.equals(alarmNo) && historyAlarmNoTmp.equals(historyAlarmNo))) {
            // The progress dialog is shown only when both serial reads succeeded.
            if (isPidActivityTop() && mRegisterDataAlarmNo.isSuccess() && mRegisterDataHistoryAlarmNo.isSuccess()) {
                if (!ProgressUtil.isShowing()) {
                    ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
                }
            }
            alarmShown = false;
            // After these two steps alarmNo and historyAlarmNo always equal the fresh reads.
            if (TextUtils.isEmpty(alarmNo) || !alarmNoTmp.equals(alarmNo)) {
                alarmNo = alarmNoTmp;
            }
            if (TextUtils.isEmpty(historyAlarmNo) || !historyAlarmNoTmp.equals(historyAlarmNo)) {
                historyAlarmNo = historyAlarmNoTmp;
            }
            if (null == alarmService) {
                alarmService = new AttrRangeService(this, this);
            }
            // While updating, alarms come through loadAlarmsFromDevice with a temporary frame
            // head; otherwise the alarm file is downloaded directly for device "0".
            if (MyApplication.isUpdating()) {
                alarmLevel = loadAlarmsFromDevice();
            } else {
                alarmDataList.clear();
                List<WarnInfo> listVarn = ResponseParser.getActiveWarns(FileTransfer.downloadFile(this, "0xA1",
                        new com.huawei.pv.inverterapp.update.DeviceInfo("0")), true);
                int listVarnSize = listVarn.size();

                // len ends at 0 only when the single entry carries register data with an error
                // message; that message becomes alarmLevel and is reported through message 1002
                // unless it contains "|". Every other result sets len to 1 and parses the entries.
                if (1 == listVarnSize) {
                    WarnInfo warnInfo = listVarn.get(0);
                    if (null != warnInfo) {
                        RegisterData warnData = warnInfo.getRegisterData();
                        if (warnData != null) {
                            String errMsg = warnData.getErrMsg();
                            if (errMsg != null) {
                                alarmLevel = errMsg;
                                len = 0;
                            } else {
                                len = 1;
                            }
                        } else {
                            len = 1;
                        }
                    } else {
                        len = 1;
                    }
                } else {
                    len = 1;
                }
                if (len != 0) {
                    LogUtils.logInfo("PIDMainActivity#############ListVarn:" + listVarn.size());
                    // Entries without a warn or reason id are skipped; a non-numeric id or start
                    // time makes parseInt or parseLong throw, and this method does not catch it.
                    for (int i1 = 0; i1 < listVarnSize; i1++) {
                        if (TextUtils.isEmpty(listVarn.get(i1).getWarnId()) || TextUtils.isEmpty(listVarn.get(i1)
                                .getReasonId())) {
                            continue;
                        }
                        int wid = Integer.parseInt(listVarn.get(i1).getWarnId());
                        int rid = Integer.parseInt(listVarn.get(i1).getReasonId());
                        long tm = Long.parseLong(listVarn.get(i1).getStartTime());
                        LogUtils.logInfo("PIDMainActivity###############occurTime:" + tm);
                        String level = listVarn.get(i1).getWarnName();
                        String faultId = listVarn.get(i1).getExtraArg();
                        // A fault id of "0" is stored as empty, the same as a missing one.
                        if (TextUtils.isEmpty(faultId) || "0".equals(faultId)) {
                            faultId = "";
                        }
                        String warnNo = listVarn.get(i1).getWarnNo();
                        // Exactly one match is mapped from the setting bean's fields: type to
                        // alarm id, address to reason, min value to occurred time, length to level
                        // and max value to clear time; a unit of "ADMC" marks the alarm as
                        // manually cleared.
                        List<SettingBean> warnList = alarmService.getAlarmList(wid, rid, tm, 0L);
                        if (1 == warnList.size()) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("alarm_id", "" + warnList.get(0).getType());
                            map.put("reason_id", "" + warnList.get(0).getAddress());
                            map.put("alarm_name", warnList.get(0).getName());
                            map.put("occured_time", warnList.get(0).getMinValue());
                            map.put("alarm_level", "" + warnList.get(0).getLength());
                            map.put("clear_time", "" + warnList.get(0).getMaxValue());
                            if (!TextUtils.isEmpty(warnList.get(0).getUnit()) && warnList.get(0).getUnit().equals(
                                    "ADMC")) {
                                map.put("manual_clear", "true");
                            } else {
                                map.put("manual_clear", "false");
                            }
                            map.put("warn_no", warnNo);
                            map.put("clear_flg", "false");
                            map.put("fault_id", faultId);

                            alarmDataList.add(map);
                        } else {
                            // With no single match the alarm is kept under the name "NULL" with a
                            // formatted start time, but only if its level is "1", "2" or "3".
                            HashMap<String, String> errorMap = new HashMap<String, String>();
                            errorMap.put("alarm_id", "" + wid);
                            errorMap.put("reason_id", "" + rid);
                            errorMap.put("alarm_name", "NULL");
                            errorMap.put("occured_time", AttrRangeService.formatDateTime(tm));
                            errorMap.put("alarm_level", level);
                            errorMap.put("clear_time", "0");
                            errorMap.put("manual_clear", "false");
                            errorMap.put("warn_no", warnNo);
                            errorMap.put("clear_flg", "false");
                            errorMap.put("fault_id", faultId);
                            if ("1".equalsIgnoreCase(level) || "2".equalsIgnoreCase(level) || "3".equalsIgnoreCase
                                    (level)) {
                                alarmDataList.add(errorMap);
                            }
                        }
                    }

                    // Turns the rebuilt list into a "level|count" string in alarmLevel.
                    computeAlarmSummary();
                }
            }
        }

        LogUtils.logInfo("alarmLevel = " + alarmLevel);

        // For example "2|5" posts message 1001 with count 5 and level 2; "normal|0" parses the
        // count 0, then fails on "normal", so the level stays -1 and the handler uses its default
        // green display.
        if (alarmLevel.contains("|")) {
            // 正常时为"normal|0"
            String[] tmp = alarmLevel.trim().split("\\|");
            int lenTmp = tmp.length;
            int warnNum = 0;
            int level = -1;
            if (2 == lenTmp) {
                try {
                    warnNum = Integer.parseInt(tmp[1]);
                    level = Integer.parseInt(tmp[0]);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("get alarm count and level NumberFormatException :" + e.getMessage());
                }
            }

            // Storing the serials again makes the next cycle skip the rebuild unless a register
            // changes.
            alarmNo = alarmNoTmp;
            historyAlarmNo = historyAlarmNoTmp;
            // 发送消息到UI线程显示告警数据
            if (null != handler) {
                Message msg = handler.obtainMessage();
                msg.what = 1001;
                msg.arg1 = warnNum;
                msg.arg2 = level;
                msg.sendToTarget();
            }
        } else {
            // Text without "|" is treated as an error and posted as 1002 with an empty list;
            // serials are stored only for the get_error_msg text, and for other texts the handler
            // clears them so the next fetch retries.
            if (null != handler) {
                Message msg = handler.obtainMessage();
                msg.what = 1002;
                msg.obj = alarmLevel;
                alarmDataList.clear();
                if (getResources().getString(R.string.get_error_msg).equals(alarmLevel)) {
                    alarmNo = alarmNoTmp;
                    historyAlarmNo = historyAlarmNoTmp;
                }
                msg.sendToTarget();
            }
        }
    }

    /**
     * 读设备固定信息，如：ESN SoftwareVersion
     */
    private void readDeviceIdentity(DeviceInfo deviceInfo) {
        // ESN and software version are read only while the stored value is empty or the error text
        // of a failed read, so after the first good read they cost no register traffic.
        if (InverterConfig.isBlank(deviceInfo.getDeviceEsn()) || deviceInfo.getDeviceEsn().equals(esnErrText)) {
            // Done before the alarm reads, so deviceInfo has its ESN when a screen opened from the
            // menu asks for it.
            readEsn(deviceInfo);
        }
        if (InverterConfig.isBlank(deviceInfo.getDeviceSoftVersion())
                || deviceInfo.getDeviceSoftVersion().equals(versionErrText)) {
            readSoftwareVersion(deviceInfo);
        }
    }

    /**
     * 读设备软件版本
     */
    private void readSoftwareVersion(DeviceInfo devInfo) {
        // Reads 15 registers at 34036; on failure the error text goes into both versionErrText and
        // the device, so readDeviceIdentity matches it and reads again next cycle, while a null
        // result leaves the value unchanged.
        RegisterData softWareVersionResult = registerReader.readRegisterByAddress(this, 34036, 15, 7, 1);
        if (softWareVersionResult != null && softWareVersionResult.isSuccess()) {
            devInfo.setDeviceSoftVersion(softWareVersionResult.getData());
        } else {
            LogUtils.logInfo("read pid SoftwareVersion fail!");
            if (null != softWareVersionResult) {
                versionErrText = softWareVersionResult.getErrMsg();
                devInfo.setDeviceSoftVersion(versionErrText);
            }
        }
    }

    /**
     * 读设备ESN
     */
    private void readEsn(DeviceInfo deviceInfo) {
        // Reads 10 registers at 34011 and handles failure the same way as the version read, using
        // esnErrText.
        RegisterData mRegisterData = registerReader.readRegisterByAddress(this, 34011, 10, 7, 1);
        if (mRegisterData != null && mRegisterData.isSuccess()) {
            deviceInfo.setDeviceEsn(mRegisterData.getData());
        } else {
            if (null != mRegisterData) {
                LogUtils.logInfo("read esn fail!");
                esnErrText = mRegisterData.getErrMsg();
                deviceInfo.setDeviceEsn(esnErrText);
            }
        }
    }

    /**
     * 根据告警信息重新计算当前最高级别告警和告警总级数
     */
    private void computeAlarmSummary() {
        // Counts alarm_level values 3, 2 and 1 and builds "x|n": x is "2" if any level is 1,
        // otherwise "1" if any is 2, otherwise "0" if any is 3, otherwise "-1". For example levels
        // 1, 3, 3 give "2|3".
        if (null != alarmDataList) {
            int minorAlarmCount = 0;
            int majorAlarmCount = 0;
            int criticalCount = 0;
            for (int i = 0; i < alarmDataList.size(); i++) {
                HashMap<String, String> map = alarmDataList.get(i);
                try {
                    int level = Integer.parseInt(map.get("alarm_level"));
                    if (3 == level) {
                        criticalCount++;
                    } else if (2 == level) {
                        majorAlarmCount++;
                    } else if (1 == level) {
                        minorAlarmCount++;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric level is logged and left out of the counts, but the alarm is
                    // still included in the list size n.
                    LogUtils.logInfo("" + e.toString());
                }
            }

            String alarmLevelTmp = "-1";
            if (minorAlarmCount > 0) {
                alarmLevelTmp = "2";
            } else if (majorAlarmCount > 0) {
                alarmLevelTmp = "1";
            } else if (criticalCount > 0) {
                alarmLevelTmp = "0";
            }
            StringBuffer alarmLevelStr = new StringBuffer();
            alarmLevel = alarmLevelStr.append(alarmLevelTmp).append("|").append(alarmDataList.size()).toString();
        }
    }

    private void copyAlarmList() {
        // Copies references rather than the maps themselves, so alarmList and alarmDataList share
        // the same map objects until fetchData clears and rebuilds its own list.
        if (null != alarmList) {
            alarmList.clear();
        } else {
            alarmList = new ArrayList<HashMap<String, String>>();
        }
        if (null != alarmDataList) {
            for (int i = 0; i < alarmDataList.size(); i++) {
                alarmList.add(alarmDataList.get(i));
            }
        }
    }

    /**
     * 设置并获取当前最高告警级别与告警数量
     */
    private String loadAlarmsFromDevice() {
        // Saves the frame head, sends with head 0 during the download, and restores the saved head
        // afterwards.
        byte tmpHead = FrameHead.getHead();
        FrameHead.setHead((byte) 0);
        alarmDataList.clear();
        String logicTmp = deviceInfo.getLogicAddress();
        int deviceLogicAddress = 0;
        try {
            // An unparsable logic address, such as "?" or error text left by a failed status read,
            // falls back to 0.
            deviceLogicAddress = Integer.parseInt(logicTmp);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("logicTmp#######" + e.toString());
        }
        List<WarnInfo> warnDataGroup = ResponseParser.getActiveWarns(FileTransfer.downloadFile(this, "0xA1",
                new com.huawei.pv.inverterapp.update.DeviceInfo("0", 0xE0, deviceLogicAddress)), true);
        int warnGroupSize = warnDataGroup.size();

        // 解析各告警信息
        if (hasNoAlarmInfo(true, warnDataGroup, warnGroupSize)) {
            buildAlarmList(warnDataGroup, warnGroupSize);
        }
        // 将帧头恢复为上次的帧头
        FrameHead.setHead(tmpHead);

        // An empty status from the service keeps the previous alarmLevel, and the method returns
        // whichever value is current.
        String retLevel = alarmService.getAlarmStatus(alarmDataList);
        if (!TextUtils.isEmpty(retLevel)) {
            alarmLevel = retLevel;
        }
        return alarmLevel;
    }

    private boolean isIncompleteAlarm(WarnInfo warnData) {
        // True when either id is empty; such entries are skipped before any parseInt runs.
        return TextUtils.isEmpty(warnData.getWarnId()) || TextUtils.isEmpty(warnData.getReasonId());
    }

    // 序列化告警数据
    private void buildAlarmList(List<WarnInfo> warnDataGroup, int warnGroupSize) {
        // 解析各告警信息
        for (int i = 0; i < warnGroupSize; i++) {
            // Each entry is turned into one alarm map in alarmDataList, tagged with device fields
            // only when its device id matches this device's number.
            WarnInfo currWarnData = warnDataGroup.get(i);
            int wid, rid;
            long tm;
            if (isIncompleteAlarm(currWarnData)) {
                continue;
            }
            wid = Integer.parseInt(warnDataGroup.get(i).getWarnId());
            rid = Integer.parseInt(warnDataGroup.get(i).getReasonId());
            tm = Long.parseLong(warnDataGroup.get(i).getStartTime());
            // On a match the resolved name and type are filled in; otherwise the device number,
            // name and type are all blank, and the blank type is passed to the lookup service.
            String deviceIdTmp = warnDataGroup.get(i).getDeviceId();
            String deviceNumTmp = deviceInfo.getDeviceNum();
            String deviceNameTmp = "";
            String deviceTypeIdTmp = "";
            DeviceInfo deviceInfo = this.deviceInfo;
            if (deviceIdTmp.equals(deviceNumTmp)) {

                deviceNameTmp = DeviceNames.resolveName(deviceInfo.getDeviceNickName(), deviceInfo.getDeviceName(),
                        deviceInfo.getPort(), deviceInfo.getPhysicalAddress());
                deviceTypeIdTmp = deviceInfo.getDeviceTypeNo();
                deviceTypeIdTmp = DeviceNames.getDeviceTypeName(deviceNumTmp, deviceTypeIdTmp);
            } else {
                deviceTypeIdTmp = "";
                deviceNumTmp = "";
                deviceNameTmp = "";
            }
            String level = warnDataGroup.get(i).getWarnName();
            String faultId = warnDataGroup.get(i).getExtraArg();
            if (TextUtils.isEmpty(faultId) || "0".equals(faultId)) {
                faultId = "";
            }
            String warnNo = warnDataGroup.get(i).getWarnNo();

            // A separate service is built per alarm for its device type and released right after
            // the lookup.
            AttrRangeService alarmService2 = new AttrRangeService(this, this, deviceTypeIdTmp);
            List<SettingBean> warnList = alarmService2.getAlarmList(wid, rid, tm, 0L);
            alarmService2.release();
            if (1 == warnList.size()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("device_num", deviceNumTmp);
                map.put("alarm_id", "" + warnList.get(0).getType());
                map.put("reason_id", "" + warnList.get(0).getAddress());
                map.put("alarm_name", warnList.get(0).getName());
                map.put("occured_time", warnList.get(0).getMinValue());
                map.put("alarm_level", "" + warnList.get(0).getLength());
                map.put("clear_time", "" + warnList.get(0).getMaxValue());
                if (!TextUtils.isEmpty(warnList.get(0).getUnit()) && warnList.get(0).getUnit().equals("ADMC")) {
                    map.put("manual_clear", "true");
                } else {
                    map.put("manual_clear", "false");
                }
                map.put("warn_no", warnNo);
                map.put("clear_flg", "false");
                // 故障代码
                map.put("fault_id", faultId);
                map.put("device_type", deviceTypeIdTmp);
                map.put("device_name", deviceNameTmp);
                alarmDataList.add(map);
            } else {
                HashMap<String, String> errorMap = new HashMap<String, String>();
                errorMap.put("device_num", deviceNumTmp);
                errorMap.put("alarm_id", "" + wid);
                errorMap.put("reason_id", "" + rid);
                errorMap.put("alarm_name", "NULL");
                errorMap.put("occured_time", AttrRangeService.formatDateTime(tm));
                errorMap.put("alarm_level", level);
                errorMap.put("clear_time", "0");
                errorMap.put("device_type", deviceTypeIdTmp);
                errorMap.put("device_name", deviceNameTmp);
                errorMap.put("manual_clear", "false");
                errorMap.put("warn_no", warnNo);
                errorMap.put("clear_flg", "false");
                // 故障代码
                errorMap.put("fault_id", faultId);

                // Unmatched alarms are kept only at levels "1", "2" or "3", the same filter used
                // in fetchData.
                if (reportMessage(level)) {
                    alarmDataList.add(errorMap);
                }
            }
        }
    }

    private boolean reportMessage(String level) {
        // Only the strings "1", "2" and "3" pass, compared without regard to case.
        return "1".equalsIgnoreCase(level) || "2".equalsIgnoreCase(level) || "3".equalsIgnoreCase(level);
    }

    private boolean hasNoAlarmInfo(boolean noAlarmInfo, List<WarnInfo> warnDataGroup, int warnGroupSize) {
        // Returns the passed flag unless there is exactly one entry with register data; then it
        // returns false when that data has an error message and true when it has none.
        if (1 == warnGroupSize) {
            WarnInfo warnInfo = warnDataGroup.get(0);
            if (null != warnInfo) {
                RegisterData warnData = warnInfo.getRegisterData();
                if (warnData != null) {
                    String errMsg = warnData.getErrMsg();
                    if (errMsg != null) {
                        noAlarmInfo = false;
                    } else {
                        noAlarmInfo = true;
                    }
                }
            }
        }
        return noAlarmInfo;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In login mode 2 the first press of back opens the relogin dialog and is not passed on;
        // other modes and repeated presses use the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            if (2 == MyApplication.getLoginMode()) {
                MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭弹出的窗口
     *
     */
    private boolean dismissPopupIfShowing() {
        // Returns true only when it actually closed the popup, so callers can treat the tap as
        // used.
        if (null != popupMenu && popupMenu.isShowing()) {
            popupMenu.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Created with the activity, so its messages run on that thread; fetchData posts 1001 for a
     * parsed "level|count" and 1002 for error text, and 200 only schedules the next refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                if (msg.what == 200) {
                    scheduleRefresh();
                } else if (msg.what == 1001) {
                    // Paints level 0 blue, 1 yellow, 2 orange and 3 red; any other value, such as
                    // -1, paints green. The displayed count is arg1.
                    if (resumed) {
                        copyAlarmList();
                        int alarmNum = msg.arg1;
                        int level = msg.arg2;
                        alarmNumText.setText(alarmNum + "");
                        switch (level) {
                            case 0:
                                // 故障显示
                                alarmShown = true;
                                alarmLevelImage.setBackgroundDrawable(null);
                                // 对某个View设置背景图片
                                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                                faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_blue));
                                headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_blue));
                                break;
                            case 1:
                                // 故障显示
                                alarmShown = true;
                                alarmLevelImage.setBackgroundDrawable(null);
                                // 对某个View设置背景图片
                                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_minor));
                                faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_yellow));
                                headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_yellow));
                                break;
                            case 2:
                                // 故障显示
                                alarmShown = true;
                                alarmLevelImage.setBackgroundDrawable(null);
                                // 对某个View设置背景图片
                                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_major));
                                faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_orange));
                                headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_orange));
                                break;
                            case 3:
                                // 故障显示
                                alarmShown = true;
                                alarmLevelImage.setBackgroundDrawable(null);
                                // 对某个View设置背景图片
                                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_critical));
                                faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_red));
                                headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_red));
                                break;
                            default:
                                alarmShown = true;
                                alarmLevelImage.setBackgroundDrawable(null);
                                alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                                faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_green));
                                headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_green));
                                LogUtils.logInfo("###default");
                                break;
                        }
                    }
                } else if (msg.what == 1002) {
                    // If an alarm level was already painted, this keeps it and returns, so the
                    // refresh at the end of the method is skipped; otherwise it resets to green
                    // with a count of 0.
                    if (resumed) {
                        copyAlarmList();
                        scheduleRefresh();
                        if (alarmShown) {
                            LogUtils.logInfo("has show alarm and auto get data time out");
                            return;
                        } else {
                            alarmLevelImage.setBackgroundDrawable(null);
                            alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_green));
                            headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_green));
                        }

                        String errorMsg = (String) msg.obj;
                        alarmNumText.setText("0");
                        if (getResources().getString(R.string.get_error_msg).equals(errorMsg)) {
                            copyAlarmList();
                        } else {
                            // Clearing the serials makes the next fetch rebuild the list; the
                            // error text is shown as a toast only when it is non-empty and has no
                            // "|".
                            alarmNo = "";
                            historyAlarmNo = "";
                            if (!"".equals(errorMsg) && resumed) {
                                if (TextUtils.isEmpty(errorMsg) || !(errorMsg.contains("|"))) {
                                    ToastUtil.showToast(errorMsg);
                                }
                            }
                        }
                    }
                }
                scheduleRefresh();
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception PIDMainActivity:" + e.getMessage());
            }
        }
    };
}
