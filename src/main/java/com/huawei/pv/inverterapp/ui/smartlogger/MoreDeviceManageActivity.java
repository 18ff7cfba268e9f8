/*
 * Lists connected devices read over a register protocol and drives device management from one
 * screen: search, address allocation, add, configuration import and export, rename and batch
 * delete. Register jobs run as Runnables on one background HandlerThread (refreshRunnable,
 * autoSearchRunnable, addressRunnable, cancelRunnable), and before each read or write the code
 * sets FrameHead to a device's logical number or to 0. Results come back as numbered messages to
 * mainHandler, which rebuilds the displayed deviceMap from the working deviceInfoMap and rebinds
 * the adapter. Search and allocation progress flows through statusCallback into the shared
 * MyApplication flag and uiHandler's status bar. clickStatus, searchInProgress and
 * addressInProgress let mainHandler decide whether a result dialog is due, and the inherited
 * fetchData poll reads the busy registers so that an operation found running is shown as well.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiDeviceRegister;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.ui.dialog.AddDeviceDialog;
import com.huawei.pv.inverterapp.ui.dialog.ExportFileDialog;
import com.huawei.pv.inverterapp.ui.dialog.ImportFileDialog;
import com.huawei.pv.inverterapp.ui.dialog.InputDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.MoreDeviceManageAdapter;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoreDeviceManageActivity extends BaseAutoRefreshenActivity
    implements View.OnClickListener, MyListView.OnRefreshListener {
    /**
     * Pull-to-refresh list; pulling calls onRefresh, which reloads through resetState. Row
     * positions reported by its item listeners are one ahead of deviceMap keys.
     */
    private MyListView deviceListView = null;

    private ImageView autoConnSwitch;

    private ImageView innerPlcSwitch;

    private EditText deviceNameEdit;

    private MoreDeviceManageAdapter deviceAdapter;

    private AttrRangeService deviceService;

    /**
     * Last auto-connect state confirmed by a register reply. The toggle thread writes the opposite
     * value and then takes the state from the reply, so a failed write leaves this unchanged.
     */
    private boolean autoConnEnabled = false;

    /**
     * Same scheme as autoConnEnabled, for the switch written at register 41149; mainHandler
     * message 7 redraws it.
     */
    private boolean innerPlcEnabled = false;

    /**
     * Single background thread whose looper runs the register Runnables one at a time, so a newly
     * posted job waits until a running one has finished.
     */
    private HandlerThread workThread;

    /**
     * Posts to workThread. Every place that posts first removes all four Runnables, so at most one
     * job is waiting; removeCallbacks does not stop a job that is already running.
     */
    private Handler workHandler;

    private LoadingDialog4 loadingDialog;

    private ImageView menuButton;

    private ImageView backButton;

    private TextView titleText;

    private String deviceNameText;

    /**
     * Created anew by showPopupMenu each time the menu button is pressed; the menu-item branches
     * of onClick dismiss it, so they rely on the menu having been shown first.
     */
    private DelayedDismissPopupWindow popupMenu;

    /**
     * Latest compound read of the search registers, keyed searchStatus and seearchNum as the
     * request list in autoSearchRunnable names them; refilled on every successful poll.
     */
    private Map<String, String> queryResults = new HashMap<String, String>();

    /**
     * Rows the adapter displays, keyed 0..n-1 with no gaps. Only updateDeviceList fills it, from
     * deviceInfoMap, so both maps hold the same DeviceInfo objects and a check mark set on a row
     * is visible through either map.
     */
    private Map<Integer, DeviceInfo> deviceMap = new HashMap<Integer, DeviceInfo>();

    /**
     * Working list built by refreshRunnable. Keys run from 0, but a value may be null, which marks
     * a device to drop; removeSelectedDevices and mainHandler case 3 refill it from deviceMap
     * after a delete.
     */
    private Map<Integer, DeviceInfo> deviceInfoMap = new HashMap<Integer, DeviceInfo>();

    /**
     * Scratch map that refreshRunnable fills with the non-null devices under consecutive keys
     * before copying it back into deviceInfoMap. resetState empties it first, so entries from a
     * longer earlier list do not survive a reload.
     */
    private Map<Integer, DeviceInfo> sortedDeviceMap = new HashMap<Integer, DeviceInfo>();

    private Activity hostActivity;

    /**
     * Reader used by refreshRunnable for register 65521 and by readLoggerInfo outside update mode;
     * resetState creates it once.
     */
    private RegisterReader2 dataRequester;

    /**
     * Set when the user confirms cancelling a search. While it is set, mainHandler case 12 ignores
     * the end of the search and case 5 will not report a search result; resetState clears it.
     */
    private boolean cancelRequested = false;

    /**
     * True between a device add (mainHandler case 4) and the end of the reload that follows.
     * During that reload refreshRunnable skips its loading progress, and showAddSuccess shows its
     * toast once and clears the flag; case 5 and onRefresh also clear it.
     */
    private boolean addingDevice = false;

    /**
     * Gates the status poll in fetchData. resetState and the add-device menu item turn it off. It
     * comes back when a reload finishes (mainHandler 0 or 1), on message 14, or when the import
     * dialog closes.
     */
    private boolean refreshEnabled = true;

    /**
     * Text read from register 65521 at each reload. When it equals
     * MyApplication.getInverterModel() and a cached map exists, the cache is used instead of a
     * reload from deviceService; a failed read leaves it empty, which forces the full load.
     */
    private String deviceListNum = "";

    /**
     * When false, uiHandler's search-in-progress message no longer shows the status bar.
     * cancelRunnable clears it after a successful cancel; resetState and the search menu item set
     * it again.
     */
    private boolean showStatusLayout = true;

    /**
     * Static, so isBatchDeleteMode can be read without an instance; onDestroy resets it so the
     * next screen starts outside batch mode.
     */
    private static boolean batchDeleteMode;

    /**
     * Static flag held for the whole of refreshRunnable. waitForTask in fetchData waits on it, so
     * the status poll does not read registers while a reload runs.
     */
    private static boolean taskRunning;

    /**
     * The rename field's key listener consumes a delete key press only when this is false.
     */
    private boolean deleteKeyBlocked = true;

    /**
     * Whether every selectable row is checked. toggleSelectAll flips on it, and
     * updateSelectAllState recomputes it from the check marks.
     */
    private boolean allSelected = false;

    /**
     * Field inside the interrupt-time dialog, checked by AddressScaleWatcher; a new one is
     * inflated each time the dialog opens.
     */
    private EditText interruptTimeInput;

    /**
     * On-screen field showing interruptTime; clicking it opens the edit dialog preset with its
     * text.
     */
    private EditText interruptTimeEdit;

    /**
     * Last interrupt time the register write accepted, copied into interruptTimeEdit by
     * mainHandler messages 8 and 9; resetState clears it.
     */
    private String interruptTime;

    /**
     * Path returned by the file picker for request codes 18 and 19; only request 19 goes on to
     * import it.
     */
    private String importFilePath;

    /**
     * Whether the row being renamed has a code that DeviceCapabilityService.isCode198 accepts. It
     * is passed to the rename dialog and decides whether the fixed name prefix is written back on
     * confirm.
     */
    private boolean svgDevice = false;

    private ImageView selectAllIcon;

    private TextView svgTypeText = null;

    /**
     * Upper bound on poll attempts in autoSearchRunnable. It is read on every pass, so changing it
     * stops a running search: cancel sets 0, onDestroy sets -1. addressRunnable compares it with
     * maxRepeatCount only to choose its toast texts.
     */
    private int repeatCount = 5000000;

    /**
     * Attempt limit of the allocation poll in addressRunnable, at 2 s per attempt.
     * startAddressDistribution copies it into repeatCount, and that equality tells addressRunnable
     * to use the allocation wording.
     */
    private int maxRepeatCount = 5000000;

    /**
     * Device count shown in result messages, updated from register 41147 by readSearchDeviceNum
     * and from each search poll. It starts as "0" and keeps its old value when a read fails.
     */
    private String searchDeviceNum = "0";

    /**
     * Cached model string from MyApplication, taken at each reload and compared with
     * deviceListNum.
     */
    private String storedEsn = "";

    /**
     * Cached device map from MyApplication; it is reused only when non-empty and the model string
     * matches.
     */
    private Map<Integer, DeviceInfo> storedDeviceMap = null;

    private LinearLayout selectAllLayout;

    /**
     * Delete button whose label carries the selected count, such as the batch_delete text followed
     * by "(3)".
     */
    private TextView batchClearText;

    private TextView cancelText;

    private LinearLayout clearBottomLayout;

    private TextView txtSkipText;

    private LinearLayout parametersLayout;

    private LinearLayout devStatusLayout;

    private TextView statusText;

    /**
     * Per device number, the code read at register 40002 or 42072 during a reload, stored as the
     * decimal text of the parsed value. The rename dialog looks it up to choose the prefixed name
     * mode; entries are never removed, so a device number keeps its last code.
     */
    private Map<String, String> deviceCodeMap = new HashMap<String, String>();

    /**
     * Set whenever a search or allocation is reported running (status 11 or 12). When uiHandler
     * later handles status 0 it posts mainHandler message 5 once and clears this, so the result
     * check runs once per busy period.
     */
    private boolean refreshPending = false;

    /**
     * 0 after reset, 1 search started here, 2 allocation started here, 3 result shown or failure
     * reported, 4 completion seen by status polling.
     */
    private int clickStatus = 0;

    /**
     * Row the rename dialog is editing; its device number keys the deviceCodeMap lookups inside
     * the dialog and its write thread.
     */
    private DeviceInfo selectedDeviceInfo = null;

    /**
     * Set by getDeviceStatus when the poll finds a search running. mainHandler case 5 needs it,
     * together with clickStatus 4, to report the search result, and clears it after reporting.
     */
    private boolean searchInProgress;

    /**
     * Set by getDeviceStatus when the poll finds allocation running. It lets case 5 report an
     * allocation result once completion is seen, and is cleared on allocation failure (22) or
     * after reporting.
     */
    private boolean addressInProgress;

    /**
     * Set when allocation is started from the menu. While it is set, uiHandler's search message
     * leaves the allocation text and the hidden cancel button alone; it is cleared on allocation
     * failure or after the result dialog.
     */
    private boolean addressStarted = false;

    /**
     * True while the batchDeleteDevices thread runs, so fetchData skips the status poll meanwhile.
     */
    private boolean batchClearing = false;

    public interface StatusCallback {
        /**
         * Receives progress codes from worker threads and from the main thread; statusCallback
         * below is the implementation used here.
         */
        void onStatusChanged(int status);
    }

    // 0: 完成，11/12: 搜索/地址分配进行中，21/22: 搜索/地址分配失败
    private StatusCallback statusCallback = new StatusCallback() {
        // Runs on whichever thread reports. Codes 0, 21 and 22 are stored in the MyApplication
        // flag and posted to uiHandler. Codes 11 and 12 are posted only when the flag already
        // equals the code, so callers set the flag first, and a report that arrives after the flag
        // has changed is dropped. It also updates clickStatus and the allocation and refresh flags
        // that mainHandler reads.
        @Override
        public void onStatusChanged(int status) {
            switch (status) {
                case 0:
                    MyApplication.setFlagInt(0);
                    if (uiHandler != null) {
                        Message message = Message.obtain();
                        message.what = 0;
                        uiHandler.sendMessage(message);
                    }
                    // Marks completion as seen, so mainHandler case 5 can report it and use the
                    // in-progress flags to tell a search from an allocation.
                    setClickStatus(4);
                    LogUtils.logInfo("parmEnable########################setClickThread(4)");
                    LogUtils.logInfo("parmEnable########################0");
                    break;
                case 21:
                    MyApplication.setFlagInt(21);
                    // A failed search shows no success dialog.
                    setClickStatus(3);
                    if (uiHandler != null) {
                        Message message = Message.obtain();
                        message.what = 21;
                        uiHandler.sendMessage(message);
                    }
                    break;
                case 22:
                    MyApplication.setFlagInt(22);
                    // A failed allocation shows no success dialog.
                    setClickStatus(3);
                    // Clearing both allocation flags keeps a later status 0 from being reported as
                    // an allocation success.
                    addressStarted = false;
                    addressInProgress = false;
                    if (uiHandler != null) {
                        Message message = Message.obtain();
                        message.what = 22;
                        uiHandler.sendMessage(message);
                    }
                    break;
                case 11:
                    // Records that a busy period began, so the status-0 branch of uiHandler later
                    // posts the result check.
                    setRefreshPending(true);
                    if (uiHandler != null && 11 == MyApplication
                        .getFlagInt()) {
                        Message message = Message.obtain();
                        message.what = 11;
                        uiHandler.sendMessage(message);
                    }
                    break;

                case 12:
                    setRefreshPending(true);
                    if (uiHandler != null && 12 == MyApplication
                        .getFlagInt()) {
                        Message message = Message.obtain();
                        message.what = 12;
                        uiHandler.sendMessage(message);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Created in a field initializer on the main thread, so its messages run on the main looper.
     * It drives only the status bar (dev_status) from the codes statusCallback sends, plus message
     * 33, which follows every poll.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 11:
                        LogUtils.logInfo(
                            "myHandler########################HINT_SEARCH_DOING isShowStatusLayout = "
                                + showStatusLayout);
                        // After a successful cancel, polls that still see the search running do
                        // not bring the bar back.
                        if (showStatusLayout) {
                            devStatusLayout.setVisibility(View.VISIBLE);
                            // An allocation started from this screen keeps its own text; only a
                            // search shows the cancel button.
                            if (!addressStarted) {
                                statusText.setText(getString(R.string.search_device));
                                cancelText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case 12:
                        LogUtils.logInfo("myHandler########################HINT_ADDR_DOING");
                        devStatusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.address_distributioning));
                        // Allocation cannot be cancelled from this screen, so the cancel button is
                        // hidden.
                        cancelText.setVisibility(View.GONE);
                        break;
                    case 21:
                        LogUtils.logInfo("myHandler########################HINT_SEARCH_FAIL");
                        devStatusLayout.setVisibility(View.GONE);
                        break;

                    case 22:
                        LogUtils.logInfo("myHandler########################HINT_ADDR_FAIL");
                        devStatusLayout.setVisibility(View.GONE);
                        break;
                    case 0:
                        LogUtils.logInfo("myHandler########################HINT_GONE");
                        devStatusLayout.setVisibility(View.GONE);
                        // Status 0 arrives on every idle poll, so the result check in mainHandler
                        // runs only after a recorded busy period, and refreshPending is cleared so
                        // that it runs once.
                        if (null != mainHandler && isRefreshPending()) {
                            mainHandler.sendEmptyMessage(5);
                            setRefreshPending(false);
                        }
                        break;
                    case 33:
                        LogUtils.logInfo("myHandler########################refreshenComplete");
                        // getDeviceStatus posts this after every poll, so scheduleRefresh is
                        // called from the main thread.
                        scheduleRefresh();
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e) {
                LogUtils.logInfo("handler Exception MoreDeviceManageActivity:" + e.getMessage());
            }
        }
    };

    public static boolean isBatchDeleteMode() {
        return MoreDeviceManageActivity.batchDeleteMode;
    }

    public static void setBatchDeleteMode(boolean mode) {
        MoreDeviceManageActivity.batchDeleteMode = mode;
    }

    public int getClickStatus() {
        return clickStatus;
    }

    public void setClickStatus(int status) {
        clickStatus = status;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    public static boolean isTaskRunning() {
        return taskRunning;
    }

    public static void setTaskRunning(boolean running) {
        MoreDeviceManageActivity.taskRunning = running;
    }

    /**
     * The thread is started before getLooper, which returns null for a thread that has not
     * started. initViews runs before resetState because the reload that resetState posts ends in
     * mainHandler case 1, which binds the adapter to deviceListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        if (workThread == null) {
            workThread = new HandlerThread("getMoreDeviceList");
        }
        hostActivity = this;
        workThread.start();
        if (workHandler == null) {
            workHandler = new Handler(workThread.getLooper());
        }
        initViews();
        resetState();
    }

    /**
     * Inherited refresh hook. It first waits for a running reload to finish. It then polls the
     * busy registers only while polling is enabled, no batch delete is running and this screen is
     * the current activity.
     */
    @Override
    protected void fetchData() {
        super.fetchData();
        // 等待数据初始化完成后从新进行界面显示的刷新
        waitForTask();
        if (refreshEnabled && !batchClearing) {
            if (isInForeground()) {
                getDeviceStatus();
            }
        }
    }

    // 判断自己的activity是否处于前台
    private boolean isInForeground() {
        // Any instance of this class recorded as current counts, not only this one.
        return null != InverterConfig.getCurrentActivity() && InverterConfig.getCurrentActivity() instanceof
            MoreDeviceManageActivity;
    }

    /**
     * Reads register 40736 and then 41146 with head 0 and reports the result through
     * statusCallback. If 41146 reads "1" or "01", a search is running (code 11). Otherwise, if
     * 40736 reads "1", allocation is running (code 12). Anything else counts as idle: the device
     * count is re-read and code 0 reported. A failed read counts as "0". Example: 40736 "1" and
     * 41146 "0" give code 12 and set addressInProgress.
     */
    private void getDeviceStatus() {
        LogUtils.logInfo("start###################getDeviceStatus");
        // The previous head is saved and put back after the two reads, so this poll does not
        // change the address that other code has selected.
        int previousHead = FrameHead.getHead();
        byte previousHeadByte = (byte) previousHead;
        String parmDevAddrBussy = "0";

        FrameHead.setHead((byte) 0);
        RegisterData parmDevAddrBussyData = MyApplication.getInstance().getConnectionManager()
            .readRegisterByAddress(hostActivity, 40736, 1, 1, 1);
        if (parmDevAddrBussyData.isSuccess()) {
            parmDevAddrBussy = parmDevAddrBussyData.getData().trim();
        }

        RegisterData parmDevStstusData = MyApplication.getInstance().getConnectionManager()
            .readRegisterByAddress(hostActivity, 41146, 1, 1, 1);
        // Restored before readSearchDeviceNum, which saves and restores the head by itself.
        FrameHead.setHead(previousHeadByte);
        String parmDevStstus = "0";
        if (null != parmDevStstusData && parmDevStstusData.isSuccess()) {
            parmDevStstus = parmDevStstusData.getData();
        }
        // Both the one- and two-digit text forms count. When both registers report busy, the
        // search check wins.
        Boolean rule1Tmp = ("1".equals(parmDevStstus) || "01".equals(parmDevStstus));
        Boolean rule2Tmp = ("1".equals(parmDevAddrBussy) && !"1".equals(parmDevStstus) && !"01".equals(parmDevStstus));
        LogUtils.logInfo("########rule1Tmp:" + rule1Tmp + "rule2Tmp:" + rule2Tmp);
        if (rule1Tmp) {
            searchInProgress = true;
            // The flag is set before the callback because code 11 reaches uiHandler only when the
            // flag already equals 11.
            MyApplication.setFlagInt(11);
            statusCallback.onStatusChanged(11);
        }
        else if (rule2Tmp) {
            addressInProgress = true;
            MyApplication.setFlagInt(12);
            statusCallback.onStatusChanged(12);
        }
        else {
            // The count is refreshed before code 0 is reported, so a result message built from
            // searchDeviceNum is current.
            readSearchDeviceNum();
            statusCallback.onStatusChanged(0);
        }
        // Sent after every poll whatever the outcome; uiHandler answers with scheduleRefresh.
        Message message = Message.obtain();
        message.what = 33;
        if (null != uiHandler) {
            uiHandler.sendMessage(message);
        }
        LogUtils.logInfo("end###################getDeviceStatus");
    }

    /**
     * Blocks the calling thread in 500 ms steps while a reload is flagged as running, for at most
     * 200 steps (100 s). At the limit it clears the flag itself, so later calls do not wait again;
     * an interrupt is logged and the wait goes on.
     */
    private void waitForTask() {
        int i = 0;
        while ((isTaskRunning()) && (i < 200)) {
            i++;
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait MoreDeviceManageActivity run end" + e.getMessage());
            }
            if (i >= 200) {
                LogUtils.logInfo("wait MoreDeviceManageActivity run end over 100s");
                setTaskRunning(false);
            }
        }
    }

    /**
     * Reads the device count from register 41147 with head 0 and restores the previous head
     * afterwards; after a failed read searchDeviceNum keeps its last value.
     */
    private void readSearchDeviceNum() {
        int previousHead = FrameHead.getHead();
        byte previousHeadByte = (byte) previousHead;
        FrameHead.setHead((byte) 0);
        RegisterData parmSearchDevNumData = MyApplication.getInstance()
            .getConnectionManager().readRegisterByAddress(hostActivity, 41147, 1, 1, 1);
        FrameHead.setHead(previousHeadByte);
        if (parmSearchDevNumData.isSuccess()) {
            searchDeviceNum = parmSearchDevNumData.getData().trim();
        }
    }

    /**
     * Looks up the views, scales the main layout and sets up the header: a menu button plus a
     * hidden text that serves as the cancel action of batch mode. Every clickable view routes to
     * onClick, and the list has pull-to-refresh on and load-more off.
     */
    private void initViews() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        titleText = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleText.setText(getString(R.string.more_device_manage));
        menuButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        menuButton.setBackgroundResource(R.drawable.menu);
        // Header text that cancels batch delete mode; onClick handles it under txt_skip_layout.
        txtSkipText = (TextView) findViewById(R.id.txt_skip_layout);
        txtSkipText.setText(getResources().getString(R.string.cancle));
        txtSkipText.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        autoConnSwitch = (ImageView) findViewById(R.id.device_auto_conn);
        innerPlcSwitch = (ImageView) findViewById(R.id.inner_plc_switch);
        selectAllLayout = (LinearLayout) findViewById(R.id.sync_select_all);
        selectAllIcon = (ImageView) findViewById(R.id.sync_select_all_iv);
        batchClearText = (TextView) findViewById(R.id.batch_clear);
        clearBottomLayout = (LinearLayout) findViewById(R.id.clear_bottom_layout);
        parametersLayout = (LinearLayout) findViewById(R.id.parameters);
        interruptTimeEdit = (EditText) findViewById(R.id.interrupt_time_txt);
        devStatusLayout = (LinearLayout) findViewById(R.id.dev_status);
        statusText = (TextView) findViewById(R.id.status_tv);
        cancelText = (TextView) findViewById(R.id.cancel_tv);
        deviceListView = (MyListView) findViewById(R.id.device_list);
        deviceListView.setPullRefreshEnable(true);
        deviceListView.setPullLoadEnable(false);
        deviceListView.setXListViewListener(this);
        deviceListView.setDivider(null);
        menuButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        selectAllLayout.setOnClickListener(this);
        batchClearText.setOnClickListener(this);
        autoConnSwitch.setOnClickListener(this);
        innerPlcSwitch.setOnClickListener(this);
        deviceListView.setOnItemLongClickListener(new MoreDeviceManageActivity.DeviceItemLongClickListener());
        deviceListView.setOnItemClickListener(new MoreDeviceManageActivity.DeviceItemClickListener());
        interruptTimeEdit.setOnClickListener(this);
        parametersLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    /**
     * Returns the screen to normal mode and starts a full reload. Polling goes off, batch mode
     * goes off, cancel and interrupt time are cleared and the header menu is shown; then
     * refreshRunnable is queued as the only pending job. Called from onCreate, pull-to-refresh,
     * mainHandler after an add and after a cancel, and the result dialog's button.
     */
    private void resetState() {
        // Polling stays off until the reload ends in mainHandler case 0 or 1.
        refreshEnabled = false;
        interruptTime = "";
        cancelRequested = false;
        showStatusLayout = true;
        MoreDeviceManageActivity.setBatchDeleteMode(false);
        if (null != clearBottomLayout) {
            clearBottomLayout.setVisibility(View.GONE);
        }
        if (null != menuButton) {
            menuButton.setVisibility(View.VISIBLE);
        }
        if (null != txtSkipText) {
            txtSkipText.setVisibility(View.GONE);
        }
        // Reader and service are created once and kept across resets; onDestroy releases the
        // service.
        if (null == dataRequester) {
            dataRequester = new RegisterReader2();
        }
        if (null == deviceService) {
            deviceService = new AttrRangeService(hostActivity, hostActivity);
        }
        // refreshRunnable writes sortedDeviceMap by index and copies all of it back, so leftovers
        // from a longer earlier list must be removed first.
        if (sortedDeviceMap != null && !sortedDeviceMap.isEmpty()) {
            sortedDeviceMap.clear();
        }
        queryResults.clear();
        if (workHandler != null) {
            // As startSearch does: the load's reads wait for replies only while loading is set, and
            // the first load runs before onResume sets it.
            InverterConfig.setLoading(true, 44);
            // Queued jobs are dropped so that the reload is the only waiting job; a job already
            // running on the worker still finishes before it.
            workHandler.removeCallbacks(addressRunnable);
            workHandler.removeCallbacks(autoSearchRunnable);
            workHandler.removeCallbacks(refreshRunnable);
            workHandler.removeCallbacks(cancelRunnable);
            workHandler.post(refreshRunnable);
        }
        setClickStatus(0);
    }

    /**
     * Stops queued work and drops references. Runnables still running on the worker check
     * mainHandler and uiHandler for null before posting, so nulling them keeps late results off
     * this screen. Setting repeatCount to -1 ends a running search poll at its next check. The
     * shared flag and the static batch mode are reset for the next screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (workHandler != null) {
            workHandler.removeCallbacks(addressRunnable);
            workHandler.removeCallbacks(refreshRunnable);
            workHandler.removeCallbacks(autoSearchRunnable);
            workHandler.removeCallbacks(cancelRunnable);
            workHandler = null;
        }
        uiHandler = null;
        mainHandler = null;
        closeDatabase();
        backButton = null;
        menuButton = null;
        titleText = null;
        autoConnSwitch = null;
        innerPlcSwitch = null;
        deviceListView = null;
        popupMenu = null;
        // quit discards the messages still queued; a Runnable in progress runs to its end.
        if (workThread != null) {
            workThread.quit();
        }
        workThread = null;
        if (queryResults != null) {
            queryResults.clear();
        }
        deviceNameEdit = null;
        deviceNameText = null;
        if (deviceService != null) {
            deviceService.release();
            deviceService = null;
        }
        deviceAdapter = null;
        dataRequester = null;
        clearBottomLayout = null;
        importFilePath = null;
        loadingDialog = null;
        repeatCount = -1;
        maxRepeatCount = -2;
        MyApplication.setFlagInt(0);
        MoreDeviceManageActivity.batchDeleteMode = false;
        LogUtils.logInfo("MoreDeviceManageActivity onDestory.");
    }

    /**
     * Closes the attribute database that deviceService holds open.
     */
    private void closeDatabase() {
        if (deviceService != null) {
            deviceService.release();
        }
    }

    /**
     * Switches the list into multi-select deletion. While counting selectable rows it clears every
     * row's check mark; a selectable row has a device number other than "0" and is not type 33036
     * on port 0 at address 249. With no selectable row it shows a tip dialog and stays in normal
     * mode. Otherwise the header menu gives way to the cancel text, and the delete bar appears
     * with a count of 0.
     */
    private void enterBatchDeleteMode() {
        int validCount = 0;
        for (int i = 0; i < deviceMap.size(); i++) {
            DeviceInfo deviceInfo = deviceMap.get(i);
            String deviceName = deviceInfo.getDeviceNum();
            String type = deviceInfo.getDeviceTypeNo();
            String portNumber = deviceInfo.getPort();
            String address = deviceInfo.getPhysicalAddress();
            deviceInfo.setChecked(false);
            // The same exclusion test appears in updateSelectAllState, removeSelectedDevices,
            // toggleSelectAll and batchDeleteDevices; a change here must be made in all five
            // places.
            if ((!deviceName.equals("0"))
                && (!((type.equalsIgnoreCase("33036"))
                && (portNumber.equals("0"))
                && (address.equals("249"))))) {
                validCount++;
            }
        }
        if (validCount == 0) {
            // resultDialog holds one dialog at a time, so any shown one is closed before the tip
            // replaces it.
            if (null != resultDialog && resultDialog.isShowing()) {
                resultDialog.dismiss();
            }
            resultDialog = new NoDeviceTipDialog(this, getResources()
                .getString(R.string.no_device_tip), false);
            resultDialog.setCancelable(false);
            resultDialog.show();
            return;
        }
        MoreDeviceManageActivity.batchDeleteMode = true;
        allSelected = false;
        menuButton.setVisibility(View.GONE);
        txtSkipText.setVisibility(View.VISIBLE);
        selectAllIcon.setImageResource(R.drawable.check_box_normal);
        batchClearText.setText(getString(R.string.batch_delete) + "(0)");
        clearBottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws both switches from the last confirmed states.
     */
    private void updateSwitches() {
        if (this.autoConnEnabled) {
            autoConnSwitch.setBackgroundResource(R.drawable.button_on);
        }
        else {
            autoConnSwitch.setBackgroundResource(R.drawable.button_off);
        }

        if (this.innerPlcEnabled) {
            innerPlcSwitch.setBackgroundResource(R.drawable.button_on);
        }
        else {
            innerPlcSwitch.setBackgroundResource(R.drawable.button_off);
        }
    }

    /**
     * Recomputes the select-all box and the delete count after row check marks change (mainHandler
     * message 25). Excluded rows count as selected for the all-check. Example: 5 rows, 1 excluded
     * and 4 checked give 1 + 4 = 5, so the box is checked and the label ends in "(4)"; with 3
     * checked it stays unchecked and ends in "(3)".
     */
    private void updateSelectAllState() {
        if (deviceMap != null && deviceMap.size() > 0) {
            int validCount = 0;
            int skipCount = 0;
            for (int i = 0; i < deviceMap.size(); i++) {
                DeviceInfo deviceInfo = deviceMap.get(i);
                String deviceName = deviceInfo.getDeviceNum();
                String type = deviceInfo.getDeviceTypeNo();
                String portNumber = deviceInfo.getPort();
                String address = deviceInfo.getPhysicalAddress();
                if ((deviceName.equals("0"))
                    || ((type.equalsIgnoreCase("33036"))
                    && (portNumber.equals("0"))
                    && (address.equals("249")))) {
                    skipCount++;
                }
                else {
                    if (!deviceMap.get(i).isChecked()) {
                        allSelected = false;
                    }
                    else {
                        validCount++;
                    }
                }
            }
            if (skipCount + validCount == deviceMap.size()) {
                allSelected = true;
            }

            if (allSelected) {
                selectAllIcon.setImageResource(R.drawable.check_box_select);
            }
            else {
                selectAllIcon.setImageResource(R.drawable.check_box_normal);
            }
            batchClearText.setText(getString(R.string.batch_delete) + "(" + validCount + ")");
        }
    }

    /**
     * Drops the rows whose deletion succeeded. Each still-checked selectable row has its working
     * entry nulled, updateDeviceList rebuilds deviceMap without the nulls, and deviceInfoMap is
     * refilled from deviceMap so its keys are consecutive again. batchDeleteDevices unchecks the
     * rows that failed, so those stay. The delete bar is hidden whatever happens.
     */
    private void removeSelectedDevices() {
        if (deviceMap != null && deviceMap.size() > 0) {
            for (int i = 0; i < deviceMap.size(); i++) {
                DeviceInfo deviceInfo = deviceMap.get(i);
                String deviceName = deviceInfo.getDeviceNum();
                String type = deviceInfo.getDeviceTypeNo();
                String portNumber = deviceInfo.getPort();
                String address = deviceInfo.getPhysicalAddress();
                if (deviceName.equals("0")
                    || ((type.equalsIgnoreCase("33036"))
                    && (portNumber.equals("0"))
                    && (address.equals("249")))) {
                    continue;
                }
                if (deviceMap.get(i).isChecked()) {
                    // 将删除后的数组重新记录
                    clearWorkingEntry(deviceMap.get(i));
                }
            }
            updateDeviceList();
            deviceAdapter.notifyDataSetChanged();

            if (deviceInfoMap.size() > 0) {
                deviceInfoMap.clear();
            }
            // Because it is rebuilt from deviceMap, entries that isValidDevice filters out also
            // leave the working list here.
            deviceInfoMap.putAll(deviceMap);
        }
        clearBottomLayout.setVisibility(View.GONE);
    }

    /**
     * Finds the entry by reference, which works because deviceMap and deviceInfoMap hold the same
     * objects. Map.Entry.setValue may be used while iterating, unlike remove.
     */
    private void clearWorkingEntry(DeviceInfo deviceInfo) {
        for (Map.Entry<Integer, DeviceInfo> entry : deviceInfoMap.entrySet()) {
            if (entry.getValue() == deviceInfo) {
                entry.setValue(null);
            }
        }
    }

    /**
     * Shows the add-success toast once after an add-triggered reload and clears the flag, so later
     * reloads stay silent.
     */
    private void showAddSuccess() {
        if (addingDevice) {
            ToastUtil.showToast(getResources().getString(R.string.device_add_success));
            addingDevice = false;
        }
    }

    /**
     * Used by refreshRunnable in update mode. Devices go into six buckets in a fixed order: type
     * 33280, types accepted by isVersionSupported, 32773, 33037 or 36864, 33036, then the listed
     * other types; device number "0" and unlisted types are dropped. The first bucket is read one
     * device at a time through readLoggerInfo, and the others in batches through readMultiStatus
     * with group codes 1 to 5. Output keys run 0..n-1 in bucket order. Example, if
     * isVersionSupported accepts none of these: types 33037, 33280, 33036 come out as 33280,
     * 33037, 33036.
     */
    private HashMap<Integer, DeviceInfo> groupDevicesByType(Map<Integer, DeviceInfo> srcDeviceList) {
        DeviceInfo deviceInfo;
        ArrayList<DeviceInfo> smartLoggerList = new ArrayList<DeviceInfo>();
        ArrayList<DeviceInfo> inverterList = new ArrayList<DeviceInfo>();
        ArrayList<DeviceInfo> sun8000List = new ArrayList<DeviceInfo>();
        ArrayList<DeviceInfo> pidList = new ArrayList<DeviceInfo>();
        ArrayList<DeviceInfo> plcList = new ArrayList<DeviceInfo>();
        ArrayList<DeviceInfo> otherList = new ArrayList<DeviceInfo>();

        HashMap<Integer, DeviceInfo> deviceGroupList = new HashMap<Integer, DeviceInfo>();

        String type = null;

        // Iterates keys 0..size-1, so the source map must use consecutive integer keys.
        for (int i = 0; i < srcDeviceList.size(); i++) {
            deviceInfo = srcDeviceList.get(i);
            LogUtils.logInfo("###device.getDeviceNum().equals(0) = " + deviceInfo.getDeviceNum()
                + " deviceType= " + deviceInfo.getDeviceTypeNo());
            if (deviceInfo.getDeviceNum().equals("0")) {
                LogUtils.logInfo("###device.getDeviceNum().equals(0)");
                continue;
            }
            else {
                type = deviceInfo.getDeviceTypeNo();
            }
            if (!TextUtils.isEmpty(type)) {
                // The order of the tests matters: a type accepted by isVersionSupported goes to
                // the second bucket even if a later test would also match it.
                if (type.equalsIgnoreCase("33280")) {
                    smartLoggerList.add(deviceInfo);
                }
                else if (DeviceCapabilityService.isVersionSupported(type)) {
                    inverterList.add(deviceInfo);
                }
                else if (type.equalsIgnoreCase("32773")) {
                    sun8000List.add(deviceInfo);
                }
                else if (type.equalsIgnoreCase("33037")
                    || type.equalsIgnoreCase("36864")) {
                    pidList.add(deviceInfo);
                }
                else if (type.equalsIgnoreCase("33036")) {
                    plcList.add(deviceInfo);
                }
                else if (type.equalsIgnoreCase("33031")
                    || type.equalsIgnoreCase("33033")
                    || type.equalsIgnoreCase("33569")
                    || type.equalsIgnoreCase("33536")
                    || type.equalsIgnoreCase("33537")
                    || type.equalsIgnoreCase("33538")
                    || type.equalsIgnoreCase("33539")
                    || type.equalsIgnoreCase("33540")
                    || type.equalsIgnoreCase("33552")
                    || type.equalsIgnoreCase("33553")
                    || type.equalsIgnoreCase("33554")
                    || type.equalsIgnoreCase("33555")
                    || type.equalsIgnoreCase("33556")
                    || type.equalsIgnoreCase("33571")) {
                    otherList.add(deviceInfo);
                }
            }
        }
        // j keeps the output keys consecutive across buckets.
        int j = 0;
        if (smartLoggerList.size() > 0) {
            for (int k = 0; k < smartLoggerList.size(); k++) {
                DeviceInfo smartLoggerInfo = readLoggerInfo(smartLoggerList.get(k));
                deviceGroupList.put(j, smartLoggerInfo);
                j++;
            }
        }
        if (inverterList.size() > 0) {
            List<DeviceInfo> inverterListTmp = readMultiStatus(inverterList, 1);
            for (int k = 0; k < inverterListTmp.size(); k++) {
                deviceGroupList.put(j, inverterListTmp.get(k));
                j++;
            }
        }
        if (sun8000List.size() > 0) {
            List<DeviceInfo> sun8000ListTmp = readMultiStatus(sun8000List, 2);
            for (int k = 0; k < sun8000ListTmp.size(); k++) {
                deviceGroupList.put(j, sun8000ListTmp.get(k));
                j++;
            }
        }
        if (pidList.size() > 0) {
            List<DeviceInfo> pidDeviceListTmp = readMultiStatus(pidList, 3);
            for (int k = 0; k < pidDeviceListTmp.size(); k++) {
                deviceGroupList.put(j, pidDeviceListTmp.get(k));
                j++;
            }
        }

        if (plcList.size() > 0) {
            List<DeviceInfo> plcDeviceListTmp = readMultiStatus(plcList, 4);
            for (int k = 0; k < plcDeviceListTmp.size(); k++) {
                deviceGroupList.put(j, plcDeviceListTmp.get(k));
                j++;
            }
        }
        if (otherList.size() > 0) {
            List<DeviceInfo> otherDeviceListTmp = readMultiStatus(otherList, 5);
            for (int k = 0; k < otherDeviceListTmp.size(); k++) {
                deviceGroupList.put(j, otherDeviceListTmp.get(k));
                j++;
            }
        }

        return deviceGroupList;
    }

    /**
     * Reads running status and ESN for one bucket of devices in batches. Each device adds two
     * requests, a one-register status read and a ten-register ESN read, at addresses chosen by the
     * group code, with result keys ending in the device's logical address. Values are applied only
     * if every batch succeeded and something came back. Otherwise, or on any exception such as a
     * non-numeric device number, the input list is returned unchanged.
     */
    private List<DeviceInfo> readMultiStatus(List<DeviceInfo> inverterList, int type) {
        if (inverterList != null && inverterList.size() > 0) {
            int originalSize = inverterList.size();
            List<RegisterReadData> readDataList = new ArrayList<RegisterReadData>();
            try {
                for (int i = 0; i < inverterList.size(); i++) {
                    DeviceInfo deviceInfo = inverterList.get(i);
                    int logicAddr = Integer.parseInt(deviceInfo.getDeviceNum());
                    LogUtils.logInfo(
                        "##########getMultiStatusEsn logicAddr[" + i + "]= " + logicAddr + "caseNum:" + type);
                    /**
                     * 逆变器 type=1, SUN8000 type=2, PID type=3, PLC type=4 其它 type=5
                     */
                    if (type == 1) {
                        // inverter
                        RegisterReadData statusAddrpara = new RegisterReadData(
                            DeviceUtil.getRunningStatusAddr(deviceInfo), "inverterStatus" + logicAddr, 1, 1, 1, "",
                            logicAddr);
                        readDataList.add(statusAddrpara);
                        RegisterReadData esnAddred = new RegisterReadData(DeviceUtil.getSun2000EsnAddr(deviceInfo),
                            "inver_esn" + logicAddr, 10, 7, 1, "", logicAddr);
                        readDataList.add(esnAddred);
                    }
                    else if (type == 2) {
                        // SUN8000
                        RegisterReadData sun8000Status = new RegisterReadData(40939, "sun8000Status" + logicAddr, 1, 1,
                            1, "", logicAddr);
                        readDataList.add(sun8000Status);
                        RegisterReadData sun8000esn = new RegisterReadData(40713, "sun8000_esn" + logicAddr, 10, 7, 1,
                            "", logicAddr);
                        readDataList.add(sun8000esn);
                    }
                    else if (type == 3) {
                        // pid
                        RegisterReadData pidStatusRpara = new RegisterReadData(35066, "pid_status" + logicAddr, 1, 1, 1,
                            "", logicAddr);
                        readDataList.add(pidStatusRpara);
                        RegisterReadData pidEsnRpara = new RegisterReadData(34011, "pid_esn" + logicAddr, 10, 7, 1
                            , "", logicAddr);
                        readDataList.add(pidEsnRpara);
                    }
                    else if (type == 4) {
                        // plc
                        RegisterReadData plcStatusRpara = new RegisterReadData(65534, "plcStatus" + logicAddr, 1, 1, 1,
                            "", logicAddr);
                        readDataList.add(plcStatusRpara);
                        RegisterReadData plcEsnRpara = new RegisterReadData(33116, "plc_esn" + logicAddr, 10, 7, 1, "",
                            logicAddr);
                        readDataList.add(plcEsnRpara);
                    }
                    else if (type == 5) {
                        // other
                        RegisterReadData otherStatusRpara = new RegisterReadData(65534, "otherStatus" + logicAddr, 1,
                            1, 1, "", logicAddr);
                        readDataList.add(otherStatusRpara);
                        RegisterReadData otherEsnRpara = new RegisterReadData(65510, "other_esn" + logicAddr, 10, 7, 1,
                            "", logicAddr);
                        readDataList.add(otherEsnRpara);
                    }
                }

                // 每次读取8个设备，每个设备2个数据
                int readCount = 16;
                int loopSize = 8;
                if (originalSize < 8) {
                    readCount = originalSize * 2;
                    // 设备数小于loopSize时，loopSize为实际设备数
                    loopSize = originalSize;
                }
                LogUtils.logInfo("####### getMultiStatusEsn loopSize = " + loopSize);
                // Example: 19 devices give loopSize 8, readCount 16 and loopNum 19 / 8 + 1 = 3.
                // The batches take requests 0-15 and 16-31, and on the last pass 38 - 2 * 16 = 6
                // requests, 32-37. With 5 devices readCount is 10 and a single pass takes all 10.
                int loopNum = originalSize % loopSize == 0 ? originalSize / loopSize : originalSize / loopSize + 1;
                LogUtils.logInfo("####### getMultiStatusEsn loopNum = " + loopNum);
                Map<String, String> datasMap = new HashMap<String, String>();
                try {
                    FrameHead.setHead((byte) 0);
                }
                catch (NumberFormatException e1) {
                    LogUtils.logInfo("getMultiStatusEsn get deviceNum NumberFormatException");
                }
                int readTimes = readCount;
                boolean isAllSuccess = true;
                for (int i = 0; i < loopNum; i++) {
                    List<RegisterReadData> readDataListTmp = new ArrayList<RegisterReadData>();
                    if (i == (loopNum - 1)) {
                        // readTimes still equals readCount when this runs, so the last batch takes
                        // whatever remains after the full batches.
                        readTimes = (originalSize * 2) - ((loopNum - 1) * readTimes);
                    }
                    for (int k = 0; k < readTimes; k++) {
                        // Batch i starts at request i * readCount, because every batch before the
                        // last holds exactly readCount requests.
                        int readIndex = i * readCount + k;
                        LogUtils.logInfo("###### middle Service 2233 k= " + k + " ,get= " + readIndex);
                        RegisterReadData statusAddrpara = readDataList.get(readIndex);
                        readDataListTmp.add(statusAddrpara);
                    }
                    MultiDeviceRegister multi = new MultiDeviceRegister();
                    // The batch index is passed along with the batch's requests.
                    RegisterData registerData = multi.getService(hostActivity, readDataListTmp, i, false);
                    if (registerData.isSuccess()) {
                        Map<String, String> splitData = registerData.getCompoundReadsData();
                        datasMap.putAll(splitData);
                    } else {
                        isAllSuccess = false;
                    }
                }
                LogUtils.logInfo("##### getMultiStatusEsn isAllSuccess = " + isAllSuccess + " ,datas.size()= "
                    + datasMap.size() + ",caseNum= " + type + " ,deviceList.size()= " + inverterList.size());
                // One failed batch discards the whole group's results, including those of batches
                // that succeeded.
                if (datasMap.size() > 0 && isAllSuccess) {
                    List<DeviceInfo> deviceListTmp = new ArrayList<DeviceInfo>();
                    for (int i = 0; i < inverterList.size(); i++) {
                        DeviceInfo deviceInfo = inverterList.get(i);
                        int logicAddress = Integer.parseInt(deviceInfo.getDeviceNum());
                        if (type == 1) {
                            // The converter returns the device to store, so its result replaces
                            // the local reference.
                            deviceInfo = MyApplication
                                .setInverterStatus(deviceInfo, datasMap.get("inverterStatus" + logicAddress));
                            deviceInfo.setDeviceEsn(datasMap.get("inver_esn" + logicAddress));
                        }
                        else if (type == 2) {
                            deviceInfo = MyApplication
                                .setSun8000Status(deviceInfo, datasMap.get("sun8000Status" + logicAddress));
                            deviceInfo.setDeviceEsn(datasMap.get("sun8000_esn" + logicAddress));
                        }
                        else if (type == 3) {
                            deviceInfo.setRunningStatus(datasMap.get("pid_status" + logicAddress));
                            deviceInfo.setDeviceEsn(datasMap.get("pid_esn" + logicAddress));
                        }
                        else if (type == 4) {
                            LogUtils.logInfo("caseNum == 4 ,i= " + i + " = "
                                + deviceInfo);
                            deviceInfo.setRunningStatus(datasMap.get("plcStatus" + logicAddress));
                            deviceInfo.setDeviceEsn(datasMap.get("plc_esn" + logicAddress));
                        }
                        else if (type == 5) {
                            deviceInfo.setRunningStatus(datasMap.get("otherStatus" + logicAddress));
                            deviceInfo.setDeviceEsn(datasMap.get("other_esn" + logicAddress));
                        }
                        deviceListTmp.add(deviceInfo);
                    }
                    return deviceListTmp;
                }
            }
            catch (Exception e1) {
                LogUtils.logInfo("getMultiStatusEsn fail: " + e1.getMessage());
            }
        }
        return inverterList;
    }

    // 读取指定寄存器中的ESN
    private DeviceInfo readEsnByAddress(DeviceInfo deviceInfo, int port) {
        // Addresses the device by its logical number and reads ten registers at the given address
        // into its ESN. A failed read leaves the old ESN, and a non-numeric device number throws
        // NumberFormatException to the caller.
        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        RegisterData esnRegisterData = MyApplication.getInstance().getConnectionManager()
            .readRegisterByAddress(hostActivity, port, 10, 7, 1);
        if (null != esnRegisterData && esnRegisterData.isSuccess()) {
            deviceInfo.setDeviceEsn(esnRegisterData.getData());
        }
        return deviceInfo;
    }

    /**
     * Fills a logger entry's IP address and, in update mode, its ESN. In update mode one retrying
     * multi-read fetches 41161 (two registers) and the ESN, taken from 40713 when the type is
     * empty and from 65510 otherwise; outside update mode only the IP is read. refreshRunnable
     * later builds the SlaveLogger nickname from this IP.
     */
    private DeviceInfo readLoggerInfo(DeviceInfo deviceInfo) {
        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        if (MyApplication.isUpdating()) {
            List<RegisterReadData> readDataList = new ArrayList<RegisterReadData>();
            // The request keyed logger_ip supplies the IP; the one added next, keyed logger_esn,
            // supplies the ESN.
            RegisterReadData esnReadData = new RegisterReadData(41161, "logger_ip", 2, 11, 1, "");
            readDataList.add(esnReadData);
            if (TextUtils.isEmpty(deviceInfo.getDeviceTypeNo())) {
                RegisterReadData ipReadData = new RegisterReadData(40713, "logger_esn", 10, 7, 1, "");
                readDataList.add(ipReadData);
            }
            else {
                RegisterReadData ipReadData = new RegisterReadData(65510, "logger_esn", 10, 7, 1, "");
                readDataList.add(ipReadData);
            }
            MultiRegisterReader registerReader = new MultiRegisterReader();
            RegisterData frameworkData = registerReader.readWithRetry(hostActivity, readDataList);
            if (frameworkData.isSuccess()) {
                Map<String, String> datas = frameworkData.getCompoundReadsData();
                deviceInfo.setIpAddress(datas.get("logger_ip"));
                deviceInfo.setDeviceEsn(datas.get("logger_esn"));
            }
        }
        else {
            RegisterData esnRegisterData = dataRequester.readRegisterWithMode(hostActivity, 41161, 2, 11, 1,
                0);
            if (null != esnRegisterData && esnRegisterData.isSuccess()) {
                deviceInfo.setIpAddress(esnRegisterData.getData());
            }
        }
        return deviceInfo;
    }

    // 判断设备码是否是特定值
    private boolean hasSpecialModel(DeviceInfo deviceInfo) {
        // True only for status code "45057"; the status readers below read live status only for
        // such devices. An empty or null code gives false.
        String deviceCode = deviceInfo.getStatusCode();
        if (!TextUtils.isEmpty(deviceCode)) {
            if (deviceCode.equals("45057")) {
                return true;
            }
        }
        return false;
    }

    // 读取逆变器设备的状态和序列号
    private DeviceInfo readInverterStatus(DeviceInfo deviceInfo) {
        // For a device with status code 45057, reads its running status (and in update mode its
        // ESN) in one retrying multi-read and converts the status through
        // MyApplication.setInverterStatus. Any other device gets no status read: its running
        // status is set to "45056", and only its ESN is read, in update mode. A failed read leaves
        // the fields as they were.
        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        List<RegisterReadData> readDataList;
        RegisterData frameworkData;
        if (hasSpecialModel(deviceInfo)) {
            readDataList = new ArrayList<RegisterReadData>();
            RegisterReadData statusAddrpara = new RegisterReadData(DeviceUtil.getRunningStatusAddr(deviceInfo),
                "inver_status", 1, 1, 1, "");

            readDataList.add(statusAddrpara);
            if (MyApplication.isUpdating()) {
                RegisterReadData esnAddress = new RegisterReadData(DeviceUtil.getSun2000EsnAddr(deviceInfo),
                    "inver_esn", 10, 7, 1, "");
                readDataList.add(esnAddress);
            }
            MultiRegisterReader inverterDeviceRegister = new MultiRegisterReader();
            frameworkData = inverterDeviceRegister.readWithRetry(hostActivity, readDataList);
            if (null != frameworkData && frameworkData.isSuccess()) {
                Map<String, String> datas = frameworkData.getCompoundReadsData();
                deviceInfo = MyApplication.setInverterStatus(deviceInfo, datas.get("inver_status"));
                if (MyApplication.isUpdating()) {
                    deviceInfo.setDeviceEsn(datas.get("inver_esn"));
                }
            }
        }
        else {
            if (MyApplication.isUpdating()) {
                RegisterData registerData = MyApplication.getInstance()
                    .getConnectionManager().readRegisterByAddress(hostActivity, DeviceUtil.getSun2000EsnAddr(deviceInfo), 10, 7, 1);
                if (null != registerData && registerData.isSuccess()) {
                    deviceInfo.setDeviceEsn(registerData.getData());
                }
            }
            deviceInfo.setRunningStatus("45056");
            LogUtils.logInfo("MoreDeviceMange device is not online.");
        }
        return deviceInfo;
    }

    private DeviceInfo readOtherStatus(DeviceInfo deviceInfo) {
        // Reads one register at 65534 into the running status with a single retrying multi-read;
        // no ESN is read here.
        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        List<RegisterReadData> readDataList = new ArrayList<RegisterReadData>();
        int logicAddr = Integer.parseInt(deviceInfo.getDeviceNum());
        RegisterReadData otherStatusRpara = new RegisterReadData(65534, "otherStatus", 1, 1, 1, "", logicAddr);
        readDataList.add(otherStatusRpara);

        MultiRegisterReader registerReader = new MultiRegisterReader();
        RegisterData frameworkData = registerReader.readWithRetry(hostActivity, readDataList);
        if (null != frameworkData && frameworkData.isSuccess()) {
            Map<String, String> datas = frameworkData.getCompoundReadsData();
            deviceInfo.setRunningStatus(datas.get("otherStatus"));
        }

        return deviceInfo;
    }

    // 获取PID设备信息
    private DeviceInfo readPidStatus(DeviceInfo entity) {
        // Same scheme as readInverterStatus, with the status at 35066 and the ESN at 34011. The
        // raw status is stored unconverted, and a device without status code 45057 keeps its
        // previous running status.
        FrameHead.setHead((byte) Integer.parseInt(entity.getDeviceNum()));
        List<RegisterReadData> readDataList;
        RegisterData frameworkData;
        if (hasSpecialModel(entity)) {
            readDataList = new ArrayList<RegisterReadData>();
            RegisterReadData statusAddrpara = new RegisterReadData(35066, "pid_status", 1, 1, 1, "");//PID的状态地址
            readDataList.add(statusAddrpara);
            if (MyApplication.isUpdating()) {
                RegisterReadData esnAddress = new RegisterReadData(34011, "pid_esn", 10, 7, 1, "");
                readDataList.add(esnAddress);
            }
            MultiRegisterReader inverterDeviceRegister = new MultiRegisterReader();
            frameworkData = inverterDeviceRegister.readWithRetry(hostActivity, readDataList);
            if (null != frameworkData && frameworkData.isSuccess()) {
                Map<String, String> datas = frameworkData.getCompoundReadsData();
                entity.setRunningStatus(datas.get("pid_status"));
                if (MyApplication.isUpdating()) {
                    entity.setDeviceEsn(datas.get("pid_esn"));
                }
            }
        }
        else {
            if (MyApplication.isUpdating()) {
                RegisterData registerData = MyApplication.getInstance()
                    .getConnectionManager().readRegisterByAddress(hostActivity, 34011, 10, 7, 1);
                if (null != registerData && registerData.isSuccess()) {
                    entity.setDeviceEsn(registerData.getData());
                }
            }
            LogUtils.logInfo("MoreDeviceManage get PID status fail.");
        }
        return entity;
    }

    // sun8000设备信息
    private DeviceInfo readSun8000Status(DeviceInfo deviceInfo) {
        // Maps the raw value at 40939 to one of two stored states: 0 becomes "0" and the listed
        // values become "3"; any other value leaves the status unchanged. A failed read, or a
        // device without status code 45057, also gets "3". Example: raw 769 gives "3", raw 5
        // changes nothing.
        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        List<RegisterReadData> readDataList;
        RegisterData frameworkData;
        if (hasSpecialModel(deviceInfo)) {
            readDataList = new ArrayList<RegisterReadData>();
            RegisterReadData statusAddrpara = new RegisterReadData(40939, "sun8000_status", 1, 1, 1, "");
            readDataList.add(statusAddrpara);
            if (MyApplication.isUpdating()) {
                RegisterReadData esnAddress = new RegisterReadData(40713, "sun8000_esn", 10, 7, 1, "");
                readDataList.add(esnAddress);
            }
            MultiRegisterReader sun8000DeviceRegister = new MultiRegisterReader();

            frameworkData = sun8000DeviceRegister.readWithRetry(hostActivity, readDataList);
            if (null != frameworkData && frameworkData.isSuccess()) {
                Map<String, String> datas = frameworkData.getCompoundReadsData();

                switch (Integer.parseInt(datas.get("sun8000_status"))) {
                    case 0:
                        deviceInfo.setRunningStatus("0");
                        break;
                    case 1:
                    case 2:
                    case 256:
                    case 512:
                    case 768:
                    case 769:
                    case 1024:
                    case 1280:
                    case 1281:
                        deviceInfo.setRunningStatus("3");
                        break;
                    default:
                        LogUtils.logInfo("default case.");
                        break;
                }
                if (MyApplication.isUpdating()) {
                    deviceInfo.setDeviceEsn(datas.get("sun8000_esn"));
                }
            }
            else {
                deviceInfo.setRunningStatus("3");
            }
        }
        else {
            if (MyApplication.isUpdating()) {
                RegisterData registerData = MyApplication.getInstance()
                    .getConnectionManager().readRegisterByAddress(hostActivity, 40713, 10, 7, 1);
                if (null != registerData && registerData.isSuccess()) {
                    deviceInfo.setDeviceEsn(registerData.getData());
                }
            }
            deviceInfo.setRunningStatus("3");
        }
        return deviceInfo;
    }

    /**
     * Dispatches every click by view id. The menu items exist only in the popup, so their branches
     * dismiss popupMenu, which showPopupMenu has created by then. Register writes run on new
     * threads that report back through mainHandler messages.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.back_bt) {
            if (deviceMap != null && deviceMap.size() > 0) {
                for (int i = 0; i < deviceMap.size(); i++) {
                    DeviceInfo deviceInfo = deviceMap.get(i);
                    deviceInfo.setChecked(false);
                }
            }
            finish();
        }
        else if (viewId == R.id.skip_layout) {
            // While a search or allocation is flagged as running, or batch mode is on, the menu is
            // withheld and a toast explains why.
            if (MyApplication.getFlagInt() == 11) {
                ToastUtil.showToast(getResources().getString(R.string.search_device));
            }
            else if (MyApplication.getFlagInt() == 12) {
                ToastUtil.showToast(getResources().getString(R.string.address_distributioning));
            }
            else if (isBatchDeleteMode()) {
                ToastUtil.showToast(getResources().getString(R.string.device_delete));
            }
            else {
                showPopupMenu();
            }
        }
        else if (viewId == R.id.device_manage_search) {
            LogUtils.logInfo("start###################device_manage_search");
            // The bar is re-enabled even after an earlier cancel. The flag is set before the
            // callback because code 11 reaches uiHandler only when the flag already equals 11.
            showStatusLayout = true;
            MyApplication.setFlagInt(11);
            statusCallback.onStatusChanged(11);
            startSearch();
            popupMenu.dismiss();
        }
        else if (viewId == R.id.add_device) {
            // Polling is paused while the add dialog is open.
            refreshEnabled = false;
            showAddDeviceDialog();
            popupMenu.dismiss();
        }
        else if (viewId == R.id.address_distribution) {
            LogUtils.logInfo("start###################address_distribution");
            MyApplication.setFlagInt(12);
            statusCallback.onStatusChanged(12);
            // Set so that uiHandler keeps the allocation text if a poll reports a search
            // meanwhile.
            addressStarted = true;
            popupMenu.dismiss();
            startAddressDistribution();
        }
        else if (viewId == R.id.configure_import) {
            startImportFile();
            popupMenu.dismiss();
        }
        else if (viewId == R.id.device_name_change) {
            // This item only closes the menu; renaming starts from a row tap.
            popupMenu.dismiss();
        }
        else if (viewId == R.id.parameters_export) {
            exportParameters();
            popupMenu.dismiss();
        }
        else if (viewId == R.id.alarm_clean) {
            startActivity(new Intent(this, DeviceAlarmCleanActivity.class));
            popupMenu.dismiss();
        }
        else if (viewId == R.id.batch_control) {
            startActivity(new Intent(this, SLBatchControlActivity.class));
            popupMenu.dismiss();
        }
        else if (viewId == R.id.device_auto_conn) {
            // Toggles auto-connect on a new thread. It writes "00" to turn it off or "01" to turn
            // it on at register 41148 with head 0, then takes the new state from the returned
            // data, where "1" or "01" means on. Example: off, writes "01", reply "01", now on. A
            // failed write keeps the state and shows an error toast; message 6 redraws the switch
            // either way.
            new Thread() {
                @Override
                public void run() {
                    ProgressUtil
                        .showProgress(getResources().getString(R.string.set_config_msg), false);
                    RegisterData parmAutoConData;
                    String paramValue;
                    if (autoConnEnabled) {
                        paramValue = "00";
                    }
                    else {
                        paramValue = "01";
                    }

                    FrameHead.setHead((byte) 0);
                    parmAutoConData = deviceService
                        .fetchRegisterValue(41148, 1, paramValue, 1);
                    if (parmAutoConData != null && parmAutoConData.isSuccess()) {
                        if (parmAutoConData.getData().equals("1")
                            || parmAutoConData.getData().equals("01")) {
                            autoConnEnabled = true;
                        }
                        else {
                            autoConnEnabled = false;
                        }
                    }
                    else {
                        ToastUtil.showToast(getResources().getString(
                            R.string.set_auto_conn_error));
                    }
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(6);
                    }
                    ProgressUtil.hideProgress();
                }
            }.start();
        }
        else if (viewId == R.id.sync_select_all) {
            toggleSelectAll();
        }
        else if (viewId == R.id.batch_clear) {
            LogUtils.logInfo("onClick batch_clear");
            // Set before the thread starts, so fetchData stops polling at once.
            batchClearing = true;
            ProgressUtil.showProgress(getString(R.string.set_config_msg), false);
            batchDeleteDevices();
        }
        else if (viewId == R.id.txt_skip_layout) {
            // 取消选择
            if (deviceMap != null && deviceMap.size() > 0) {
                for (int i = 0; i < deviceMap.size(); i++) {
                    DeviceInfo deviceInfo = deviceMap.get(i);
                    deviceInfo.setChecked(false);
                }
            }
            MoreDeviceManageActivity.setBatchDeleteMode(false);
            menuButton.setVisibility(View.VISIBLE);
            txtSkipText.setVisibility(View.GONE);
            clearBottomLayout.setVisibility(View.GONE);
            deviceAdapter.notifyDataSetChanged();
        }
        else if (viewId == R.id.inner_plc_switch) {
            // Same scheme as auto-connect, at register 41149, redrawn by message 7.
            new Thread() {
                @Override
                public void run() {
                    ProgressUtil
                        .showProgress(getResources().getString(R.string.set_config_msg), false);
                    RegisterData parmInnerPlcData;
                    String paramValue;
                    if (innerPlcEnabled) {
                        paramValue = "00";
                    }
                    else {
                        paramValue = "01";
                    }

                    FrameHead.setHead((byte) 0);
                    parmInnerPlcData = deviceService
                        .fetchRegisterValue(41149, 1, paramValue, 1);

                    if (parmInnerPlcData != null && parmInnerPlcData.isSuccess()) {
                        if (parmInnerPlcData.getData().equals("1")
                            || parmInnerPlcData.getData().equals("01")) {
                            innerPlcEnabled = true;
                        }
                        else {
                            innerPlcEnabled = false;
                        }
                    }
                    else {
                        ToastUtil.showToast(getResources().getString(
                            R.string.set_inner_plc_error));
                    }
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(7);
                    }
                    ProgressUtil.hideProgress();
                }
            }.start();
        }
        else if (viewId == R.id.interrupt_time_txt) {
            // Opens an input dialog preset with the current value; AddressScaleWatcher keeps the
            // text to a number from 1 to 30. On confirm the value is written to register 41150 on
            // a new thread; on success interruptTime takes it and message 9 shows it, and on
            // failure the field keeps its old text.
            View interruptView = LayoutInflater.from(this).inflate(R.layout.edittext_dialog, null);
            interruptTimeInput =
                (EditText) interruptView.findViewById(R.id.content_txt);
            interruptTimeInput.addTextChangedListener(new AddressScaleWatcher());
            LogUtils.logInfo("onclick interrupt time = " + interruptTimeEdit.getText().toString());
            InputDialog interruptDialog = new InputDialog(this, getResources()
                .getString(R.string.modify_interrupt_time), interruptTimeEdit.getText().toString(),
                getResources().getString(R.string.interrupt_time_hint2), getResources()
                .getString(R.string.upgrade_yes), getResources()
                .getString(R.string.cancel), true, false) {
                @Override
                public void confirm() {
                    super.confirm();
                    // Read on the dialog callback and captured as final, so the thread works on a
                    // fixed copy of the text.
                    final String strInterrupt = interruptTimeInput.getText().toString().trim();
                    new Thread() {
                        @Override
                        public void run() {
                            ProgressUtil.showProgress(
                                MoreDeviceManageActivity.this.getResources().getString(R.string.set_config_msg), false);
                            RegisterData parmInterruptTimeData;
                            FrameHead.setHead((byte) 0);
                            parmInterruptTimeData = deviceService
                                .fetchRegisterValue(41150, 1, strInterrupt, 1);
                            if (parmInterruptTimeData != null
                                && parmInterruptTimeData.isSuccess()) {
                                interruptTime = strInterrupt;
                            }
                            else {
                                ToastUtil.showToast(MoreDeviceManageActivity.this.getResources().getString(
                                    R.string.set_interrupt_time_error));
                            }
                            if (mainHandler != null) {
                                mainHandler.sendEmptyMessage(9);
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                }
            };
            interruptDialog.setContentView(interruptView);
            interruptDialog.show();
        }
        else if (viewId == R.id.parameters) {
            Intent intent = new Intent(this, SLDeviceManageParmActivity.class);
            startActivity(intent);
        }
        else if (viewId == R.id.access_parameters) {
            Intent pIntent = new Intent(this, SLDeviceManageParmActivity.class);
            startActivity(pIntent);
            popupMenu.dismiss();
        }
        else if (viewId == R.id.cancel_tv) {
            // After confirmation, repeatCount 0 stops a running search poll at its next check,
            // cancelRequested suppresses the search result, queued jobs are dropped and
            // cancelRunnable is queued. The worker runs one job at a time, so the cancel write
            // happens after the running search ends.
            TipDialog dialog = new TipDialog(this, getResources().getString(
                R.string.cancle_searching_devices), true, true) {
                @Override
                public void onPositiveClick() {
                    repeatCount = 0;
                    cancelRequested = true;
                    workHandler.removeCallbacks(addressRunnable);
                    workHandler.removeCallbacks(refreshRunnable);
                    workHandler.removeCallbacks(autoSearchRunnable);
                    workHandler.removeCallbacks(cancelRunnable);
                    ProgressUtil.showProgress(MoreDeviceManageActivity.this.getResources().getString(
                        R.string.canceling), false);
                    workHandler.post(cancelRunnable);
                    dismiss();
                }
            };
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Deletes the checked selectable devices on a new thread, one write per device: its ESN,
     * eleven registers, to register 40725 with head 0. A device without an ESN, or whose write
     * fails, counts as failed and is unchecked, so removeSelectedDevices keeps it. The loop ends
     * early if deviceService is gone or BlutoothService.isExiting() holds. Results: 26 when all
     * selected succeeded, 28 when none was selected, 27 otherwise; 3 selected with 1 failure gives
     * 27.
     */
    private void batchDeleteDevices() {
        new Thread() {
            @Override
            public void run() {
                if (deviceMap == null || deviceMap.size() <= 0) {
                    batchClearing = false;
                    return;
                }
                int failedDevNum = 0;
                int selectedDevNum = 0;
                for (int i = 0; i < deviceMap.size(); i++) {
                    DeviceInfo deviceInfo = deviceMap.get(i);
                    // Null entries are skipped, as the maps use null for removed devices.
                    if (deviceInfo == null) {
                        continue;
                    }
                    String deviceName = deviceInfo.getDeviceNum();
                    String type = deviceInfo.getDeviceTypeNo();
                    String portNumber = deviceInfo.getPort();
                    String address = deviceInfo.getPhysicalAddress();
                    String esn = deviceInfo.getDeviceEsn();
                    boolean deletable = !deviceName.equals("0")
                        && !((type.equalsIgnoreCase("33036"))
                        && (portNumber.equals("0"))
                        && (address.equals("249")));
                    if (deletable && deviceInfo.isChecked()) {
                        selectedDevNum++;
                        if (!TextUtils.isEmpty(esn)) {
                            RegisterData registerData;
                            FrameHead.setHead((byte) 0);
                            if (null == deviceService) {
                                // onDestroy nulls the service, so a closing screen ends the loop
                                // here.
                                break;
                            }
                            registerData = deviceService.fetchRegisterValue(
                                40725, 11, esn, 1);
                            if (registerData != null && registerData.isSuccess()) {
                                LogUtils.logInfo("######## remove " + deviceInfo + " success");
                            }
                            else {
                                failedDevNum++;
                                deviceInfo.setChecked(false);
                            }
                        }
                        else {
                            failedDevNum++;
                            deviceInfo.setChecked(false);
                            ToastUtil.showAlert(MoreDeviceManageActivity.this.getString(
                                R.string.device_esn_error));
                        }
                    }
                    if (BlutoothService.isExiting()) {
                        LogUtils.logInfo("BlutoothService.isExit()");
                        break;
                    }
                }
                LogUtils.logInfo("failedDevNum :" + failedDevNum + ",selectedDevNum:" +
                    selectedDevNum);
                // Cleared before the result is posted, so polling resumes whatever the outcome.
                batchClearing = false;
                if (failedDevNum == 0 && selectedDevNum != 0) {
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(26);
                    }
                }
                else if (selectedDevNum == 0) {
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(28);
                    }
                }
                else if (failedDevNum != 0) {
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(27);
                    }
                }
            }
        }.start();
    }

    /**
     * Flips between checking and unchecking every selectable row, based on allSelected, and
     * updates the box and the count; excluded rows are never touched. Example: 4 selectable rows
     * unchecked become all checked, and the label ends in "(4)".
     */
    private void toggleSelectAll() {
        int validCount = 0;
        if (deviceMap != null && deviceMap.size() > 0) {
            if (allSelected) {
                for (int i = 0; i < deviceMap.size(); i++) {
                    DeviceInfo deviceInfo = deviceMap.get(i);
                    String deviceName = deviceInfo.getDeviceNum();
                    String type = deviceInfo.getDeviceTypeNo();
                    String portNumber = deviceInfo.getPort();
                    String address = deviceInfo.getPhysicalAddress();
                    if (deviceName.equals("0")
                        || ((type.equalsIgnoreCase("33036"))
                        && (portNumber.equals("0"))
                        && (address.equals("249")))) {
                        continue;
                    }
                    deviceMap.get(i).setChecked(false);
                }
                allSelected = false;
                selectAllIcon.setImageResource(R.drawable.check_box_normal);
                batchClearText.setText(getString(R.string.batch_delete) + "(0)");
                deviceAdapter.notifyDataSetChanged();
            }
            else {
                for (int i = 0; i < deviceMap.size(); i++) {
                    DeviceInfo deviceInfo = deviceMap.get(i);
                    String deviceName = deviceInfo.getDeviceNum();
                    String type = deviceInfo.getDeviceTypeNo();
                    String portNumber = deviceInfo.getPort();
                    String address = deviceInfo.getPhysicalAddress();
                    if (deviceName.equals("0")
                        || ((type.equalsIgnoreCase("33036"))
                        && (portNumber.equals("0"))
                        && (address.equals("249")))) {
                        continue;
                    }
                    deviceMap.get(i).setChecked(true);
                    validCount++;
                }
                allSelected = true;
                selectAllIcon.setImageResource(R.drawable.check_box_select);
                batchClearText.setText(getString(R.string.batch_delete) + "(" + validCount + ")");
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the loading flag, lets the search poll run up to 30000000 attempts and makes
     * autoSearchRunnable the only queued job.
     */
    private void startSearch() {
        InverterConfig.setLoading(true, 40);
        repeatCount = 30000000;
        workHandler.removeCallbacks(addressRunnable);
        workHandler.removeCallbacks(refreshRunnable);
        workHandler.removeCallbacks(autoSearchRunnable);
        workHandler.removeCallbacks(cancelRunnable);
        workHandler.post(autoSearchRunnable);
    }

    /**
     * Copies maxRepeatCount into repeatCount; addressRunnable reads that equality to choose the
     * allocation toasts over the search ones.
     */
    private void startAddressDistribution() {
        InverterConfig.setLoading(true, 42);
        repeatCount = maxRepeatCount;
        workHandler.removeCallbacks(addressRunnable);
        workHandler.removeCallbacks(autoSearchRunnable);
        workHandler.removeCallbacks(refreshRunnable);
        workHandler.removeCallbacks(cancelRunnable);
        workHandler.post(addressRunnable);
    }

    /**
     * Opens the file picker at the import folder; the answer comes back to onActivityResult under
     * request code 19.
     */
    private void startImportFile() {
        Intent intent = FileManagerActivity.createIntent(hostActivity,
            getImportPath(true), true, true, 1);

        startActivityForResult(intent, 19);
    }

    /**
     * Uses head 0 and hands the export to ExportFileDialog, which is set not to close on an
     * outside touch.
     */
    private void exportParameters() {
        FrameHead.setHead((byte) 0);
        ExportFileDialog exportFileDialog = new ExportFileDialog(hostActivity, hostActivity,
            40713, "0x90", "_", ".zip", false);
        exportFileDialog.show();
        exportFileDialog.setCanceledOnTouchOutside(false);
    }

    private String getImportPath(boolean isImportFile) {
        String path = MyApplication.getFileStorePath(this, true, isImportFile);
        LogUtils.logInfo("MoreDeviceManageActivity path = " + path + " ,isImportFile= " + isImportFile);
        return path;
    }

    /**
     * Request 18 only records the chosen path. Request 19 records it, maps the file name to a type
     * with getFileDeviceType and rejects unknown names and files that deviceService reports too
     * large. It then opens ImportFileDialog with polling paused until the dialog is dismissed.
     * Example: a path ending in iec103_equip_custom_2.cfg gives type "0x96" and opens the dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 18 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                importFilePath = extras.getString("filePath");
            }
        }
        if (requestCode == 19) {
            if (data == null) {
                return;
            }
            Bundle extras = data.getExtras();
            if (extras != null) {
                importFilePath = extras.getString("filePath");
            }
            String fileType = getFileDeviceType(importFilePath);
            if (fileType == null) {
                ToastUtil.showToast(getResources().getString(R.string.file_name_error));
            }
            else if (deviceService.isFileTooLarge(importFilePath, 1)) {
                ToastUtil.showToast(getResources().getString(R.string.import_file_large));
            }
            else {
                refreshEnabled = false;
                String title = getResources().getString(R.string.file_import_title);
                ImportFileDialog dialog = new ImportFileDialog(hostActivity, hostActivity, title, fileType,
                    importFilePath, false, false, true);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        refreshEnabled = true;
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 根据配置文件名得到设备类型
    private String getFileDeviceType(String filePath) {
        // Takes the last "/" segment, trimmed, and accepts only ten exact names, compared
        // case-sensitively; any other name, or an empty path, gives null. Example:
        // "a/b/modbus_equip_custom_3.cfg" gives "0x92".
        boolean empty = TextUtils.isEmpty(filePath);
        String fileType = null;
        if (!empty) {
            String[] parts = filePath.split("/");
            String fileName = parts[parts.length > 0 ? parts.length - 1 : 0].trim();
            if (fileName.equals("modbus_equip_custom_1.cfg")) {
                fileType = "0x90";
            }
            else if (fileName.equals("modbus_equip_custom_2.cfg")) {
                fileType = "0x91";
            }
            else if (fileName.equals("modbus_equip_custom_3.cfg")) {
                fileType = "0x92";
            }
            else if (fileName.equals("modbus_equip_custom_4.cfg")) {
                fileType = "0x93";
            }
            else if (fileName.equals("modbus_equip_custom_5.cfg")) {
                fileType = "0x94";
            }
            else if (fileName.equals("iec103_equip_custom_1.cfg")) {
                fileType = "0x95";
            }
            else if (fileName.equals("iec103_equip_custom_2.cfg")) {
                fileType = "0x96";
            }
            else if (fileName.equals("iec103_equip_custom_3.cfg")) {
                fileType = "0x97";
            }
            else if (fileName.equals("iec103_equip_custom_4.cfg")) {
                fileType = "0x98";
            }
            else if (fileName.equals("iec103_equip_custom_5.cfg")) {
                fileType = "0x99";
            }
            return fileType;
        }
        return null;
    }

    /**
     * The dialog receives mainHandler, so it can post back to this screen; mainHandler case 4
     * reloads the list and leads to the add-success toast.
     */
    private void showAddDeviceDialog() {
        new AddDeviceDialog(this, this, mainHandler, true).show();
    }

    // 地址再分配线程
    Runnable addressRunnable = new Runnable() {
        // Runs address allocation on the worker. It writes "0" to register 40724 with head 0; if
        // the write is accepted, it reads register 40736 every 2 s until a read succeeds with a
        // value other than "1" or maxRepeatCount attempts have passed. The last value decides: 0
        // re-reads the count and reports done, 1 reports running (12), 2 or a failed read reports
        // failure (22). A rejected write also reports 22. Every run ends with mainHandler message
        // 5 and the loading flag cleared.
        @Override
        public void run() {
            // clickStatus 2 tells mainHandler case 5 that allocation was started from this screen.
            setClickStatus(2);
            RegisterWriter writer = new RegisterWriter();
            FrameHead.setHead((byte) 0);
            RegisterData parmDevAddrData = writer.writeValue(hostActivity, 40724, 1, "0", 1, false, 1);
            boolean addrResult = parmDevAddrData.isSuccess();

            RegisterData devAddrBussyData;
            if (addrResult) {
                devAddrBussyData = null;
                for (int i = 0; i < maxRepeatCount; i++) {
                    try {
                        Thread.sleep(2000L);
                    }
                    catch (InterruptedException e) {
                        LogUtils.logInfo("method name --> addressDistribution :" + e.getMessage());
                    }
                    devAddrBussyData = MyApplication.getInstance().getConnectionManager()
                        .readRegisterByAddress(hostActivity, 40736, 1, 1, 1);
                    // A failed read does not end the wait; only a successful read with a value
                    // other than "1" does.
                    if ((devAddrBussyData.isSuccess() && !devAddrBussyData.getData().trim().equals("1"))) {
                        break;
                    }
                }
                LogUtils.logInfo("xxxxxxx repeatCount = " + repeatCount);
                if (devAddrBussyData == null || !devAddrBussyData.isSuccess()) {
                    statusCallback.onStatusChanged(22);
                    LogUtils.logInfo("parmEnable.result(22);//DEV_ADDR_FAIL--FAIL2");
                }
                else {
                    switch (Integer.parseInt(devAddrBussyData.getData().trim())) {
                        case 0:// 空闲
                            // Equality holds when startAddressDistribution set repeatCount;
                            // otherwise the search wording is used.
                            if (repeatCount == maxRepeatCount) {
                                ToastUtil.showToast(getResources()
                                    .getString(R.string.address_distribution_success));
                            }
                            else {
                                ToastUtil.showToast(getResources().getString(R.string.search_success));
                            }
                            readSearchDeviceNum();
                            statusCallback.onStatusChanged(0);
                            LogUtils
                                .logInfo("parmEnable.result(0);//DEV_DONE搜索完成，将tv设置为gone");
                            break;
                        case 1:// 运行中
                            if (repeatCount == maxRepeatCount) {
                                ToastUtil.showToast(getResources().getString(
                                    R.string.address_distribution_going));
                            }
                            else {
                                ToastUtil.showToast(getResources().getString(
                                    R.string.device_searching));
                            }
                            statusCallback.onStatusChanged(12);
                            LogUtils.logInfo("parmEnable.result(12);//DEV_ADDR_DOING中");
                            break;
                        case 2:// 失败
                            statusCallback.onStatusChanged(22);
                            LogUtils.logInfo("parmEnable.result(22);//DEV_ADDR_FAIL失败1");
                            break;
                        default:
                            LogUtils.logInfo("default case.");
                            break;
                    }
                }
            }
            else {
                statusCallback.onStatusChanged(22);
                LogUtils.logInfo("parmEnable.result(22);//DEV_ADDR_FAIL失败3");
            }
            // Message 5 decides, from clickStatus and the in-progress flags, whether a result
            // dialog appears.
            if (null != mainHandler) {
                mainHandler.sendEmptyMessage(5);
            }
            InverterConfig.setLoading(false, 39);
        }
    };

    /**
     * Writes "0" to register 41146 to stop a search. On success the status bar is kept hidden for
     * later polls. Either way status 21 is reported, which hides the bar now, and message 11 makes
     * mainHandler reset and reload the screen; the loading flag is cleared last.
     */
    Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            RegisterWriter writer = new RegisterWriter();
            FrameHead.setHead((byte) 0);
            RegisterData parmAutoSearchData = writer.writeValue(hostActivity, 41146, 1, "0", 1,
                false, 1);
            if ((parmAutoSearchData != null) && parmAutoSearchData.isSuccess()) {
                ToastUtil.showToast(getResources().getString(
                    R.string.cancel_auto_search_success));
                LogUtils.logInfo("cancelSearch isShowStatusLayout = " + showStatusLayout);
                showStatusLayout = false;
            }
            else {
                ToastUtil.showToast(getResources().getString(
                    R.string.cancel_auto_search_fail));
            }
            statusCallback.onStatusChanged(21);
            LogUtils.logInfo("parmEnable.result(22);//DEV_SEARCH_FAIL失败");

            if (null != mainHandler) {
                mainHandler.sendEmptyMessage(11);
            }
            InverterConfig.setLoading(false, 41);
        }
    };

    private int searchStep = 0;

    private int addressStep = 0;

    /**
     * One result or tip dialog at a time; code that shows a new one first dismisses the shown one.
     */
    private LoadingDialog2 resultDialog = null;

    /**
     * Created on the main thread like uiHandler, so every UI update requested by the worker, the
     * write threads and the dialogs happens here. Codes: 0 and 1 end a reload, 5 and 12 end an
     * operation, 2 and 3 carry rename and delete results, 26 to 28 end a batch delete, and 6 to 9
     * redraw settings.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 6:
                        if (autoConnEnabled) {
                            autoConnSwitch.setBackgroundResource(R.drawable.button_on);
                            break;
                        }
                        autoConnSwitch.setBackgroundResource(R.drawable.button_off);
                        break;
                    case 7:
                        if (innerPlcEnabled) {
                            innerPlcSwitch.setBackgroundResource(R.drawable.button_on);
                            break;
                        }
                        innerPlcSwitch.setBackgroundResource(R.drawable.button_off);
                        break;

                    case 14:
                        refreshEnabled = true;
                        break;
                    // Runs when allocation ends or after a busy period ends. rule2 reports an
                    // allocation started here (clickStatus 2), or one whose completion the poll
                    // saw after seeing it running. rule1 reports a search whose completion the
                    // poll saw after seeing it running, unless it was cancelled. Example: a poll
                    // sets addressInProgress, a later idle poll sets clickStatus 4 and, through
                    // uiHandler, posts 5; rule2 holds and the dialog shows the count. clickStatus
                    // 3 afterwards keeps it from repeating.
                    case 5:
                        addingDevice = false;
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        LogUtils.logInfo("ACTION_FINISH##########################");
                        LogUtils.logInfo("status 1:" + MyApplication.getFlagInt());
                        LogUtils.logInfo("getClickThread():" + getClickStatus());
                        LogUtils.logInfo("rule2():" + addressInProgress + "----" + "rule1:"
                            + searchInProgress);
                        boolean rule2 = (2 == getClickStatus())
                            || (4 == getClickStatus() && addressInProgress);
                        boolean rule1 = 4 == getClickStatus() && searchInProgress && !cancelRequested;
                        if (rule2) {
                            String alertMsg = getResources().getString(
                                R.string.address_distribution_success)
                                + getResources().getString(R.string.search_success) + getResources()
                                .getString(R.string.search_device_num)
                                + searchDeviceNum;
                            // The dialog is shown only while this screen is the current activity.
                            if (null != InverterConfig.getCurrentActivity()
                                && InverterConfig.getCurrentActivity() instanceof MoreDeviceManageActivity) {
                                reportMessage(alertMsg);
                            }
                            addressStarted = false;
                            addressInProgress = false;
                            setClickStatus(3);
                        }
                        else if (rule1) {
                            String alertMsg = getResources().getString(
                                R.string.search_success)
                                + getResources().getString(R.string.search_device_num)
                                + searchDeviceNum;
                            if (null != InverterConfig.getCurrentActivity()
                                && InverterConfig.getCurrentActivity() instanceof MoreDeviceManageActivity) {
                                reportMessage(alertMsg);
                            }
                            searchInProgress = false;
                            setClickStatus(3);
                        }
                        break;
                    case 8:
                        updateSwitches();
                        interruptTimeEdit.setText(interruptTime);
                        break;
                    case 9:
                        interruptTimeEdit.setText(interruptTime);
                        break;
                    // Posted on each poll that finds the search still running; nothing is done
                    // here.
                    case 10:
                        break;
                    // The reload found no devices: the switches are redrawn, polling comes back on
                    // and the progress is hidden.
                    case 0:
                        updateSwitches();
                        updateRefreshTime();
                        refreshEnabled = true;
                        ProgressUtil.hideProgress();
                        showAddSuccess();
                        break;

                    // Cancel finished: after a 1.2 s pause on the main thread, the dialogs close
                    // and the screen resets and reloads.
                    case 11:
                        try {
                            Thread.sleep(1200L);
                        }
                        catch (InterruptedException e) {
                            LogUtils.logInfo("CANCEL_SEARCH_DEVICE fail :" + e.getMessage());
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ProgressUtil.hideProgress();
                        resetState();
                        break;

                    // Sent when autoSearchRunnable ends. On its usual paths statusCallback has
                    // already moved clickStatus to 4 (done) or 3 (failed) before this message, so
                    // the count appears here only while clickStatus is still 1, or when no
                    // operation is attributed and the flag is 0.
                    case 12:
                        if (cancelRequested) {
                            break;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        LogUtils.logInfo("SEARCH_ACTION_FINISH##########################");
                        LogUtils.logInfo("status2:" + MyApplication.getFlagInt());
                        LogUtils.logInfo("getClickThread():" + getClickStatus());
                        boolean showSearchMsg = ((1 == getClickStatus())
                            || (getClickStatus() == 0 && (MyApplication.getFlagInt() == 0)));
                        LogUtils.logInfo("showSearchMsg:" + showSearchMsg);
                        if (showSearchMsg) {
                            String alertMsg = getResources().getString(
                                R.string.search_success)
                                + getResources().getString(R.string.search_device_num)
                                + searchDeviceNum;
                            if (null != InverterConfig.getCurrentActivity()
                                && InverterConfig.getCurrentActivity() instanceof MoreDeviceManageActivity) {
                                reportMessage(alertMsg);
                            }
                            setClickStatus(3);
                        }
                        break;
                    // Reload after an add: addingDevice suppresses the loading progress and brings
                    // the success toast when the reload ends.
                    case 4:
                        addingDevice = true;
                        refreshEnabled = true;
                        resetState();
                        break;
                    // Rename result from the rename thread: arg1 is the deviceMap key and the data
                    // is the name that was written. An error message of "NA" is not shown.
                    case 2:
                        RegisterData renameData = (RegisterData) msg.obj;
                        if (renameData.isSuccess()) {
                            int index = msg.arg1;
                            deviceMap.get(index).setDeviceNickName(renameData.getData());
                            updateDeviceList();
                            deviceAdapter.notifyDataSetChanged();
                            ToastUtil.showToast(getResources().getString(R.string.set_success));
                        }
                        else {
                            String errMsg = renameData.getErrMsg();
                            if (!errMsg.equals("NA")) {
                                ToastUtil.showToast(errMsg);
                            }
                        }

                        ProgressUtil.hideProgress();

                        break;
                    // Single-device delete result: arg1 keys the working entry to null out; then
                    // the lists are rebuilt and deviceInfoMap is refilled from deviceMap, as in
                    // removeSelectedDevices.
                    case 3:
                        RegisterData modDeviceData = (RegisterData) msg.obj;
                        if (modDeviceData != null && modDeviceData.isSuccess()) {
                            // 将删除后的数组重新记录
                            int index = msg.arg1;
                            deviceInfoMap.put(index, null);
                            updateDeviceList();
                            deviceAdapter.notifyDataSetChanged();
                            if (deviceInfoMap.size() > 0) {
                                deviceInfoMap.clear();
                            }
                            deviceInfoMap.putAll(deviceMap);
                            ToastUtil.showToast(getResources().getString(R.string.set_success));
                        }
                        else if (modDeviceData != null) {
                            String errMsg = modDeviceData.getErrMsg();
                            if (!errMsg.equals("NA")) {
                                ToastUtil.showToast(errMsg);
                            }
                        }
                        break;
                    // The reload finished with devices: a new adapter is bound to the rebuilt
                    // deviceMap, clickStatus returns to 0 and polling resumes.
                    case 1:
                        updateDeviceList();
                        deviceAdapter = new MoreDeviceManageAdapter(hostActivity, deviceMap, mainHandler);
                        deviceListView.setAdapter(deviceAdapter);
                        updateRefreshTime();
                        setClickStatus(0);
                        refreshEnabled = true;
                        loadDataOptional(false, false);
                        ProgressUtil.hideProgress();
                        showAddSuccess();
                        break;
                    // Row check marks changed, so the select-all box and the count are recomputed.
                    case 25:
                        updateSelectAllState();
                        break;
                    // All selected deletions succeeded: rows are removed, the normal header
                    // returns, and a confirmation dialog replaces any shown one.
                    case 26:
                        MoreDeviceManageActivity.setBatchDeleteMode(false);
                        removeSelectedDevices();
                        menuButton.setVisibility(View.VISIBLE);
                        txtSkipText.setVisibility(View.GONE);
                        ProgressUtil.hideProgress();
                        if (resultDialog != null && resultDialog.isShowing()) {
                            resultDialog.dismiss();
                        }
                        resultDialog = new LoadingDialog2(MoreDeviceManageActivity.this,
                            getResources().getString(R.string.device_delete_success), false) {
                            @Override
                            public void onConfirm() {
                                dismiss();
                            }
                        };
                        resultDialog.setCancelable(false);
                        resultDialog.show();
                        break;
                    // Some deletions failed. The delete thread unchecked the failed rows, so only
                    // the successful ones are removed here.
                    case 27:
                        MoreDeviceManageActivity.setBatchDeleteMode(false);
                        removeSelectedDevices();
                        menuButton.setVisibility(View.VISIBLE);
                        txtSkipText.setVisibility(View.GONE);
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(getResources().getString(
                            R.string.device_delete_fail_tip));
                        break;
                    // Nothing was selected: only a hint appears, and batch mode stays on.
                    case 28:
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(getResources().getString(
                            R.string.device_select_tip));
                        break;

                    default:
                        break;
                }
            }
            catch (Exception e) {
                LogUtils.logInfo("handler Exception moreDevice:" + e.getMessage());
            }
        }
    };

    // 搜索设备的线程
    Runnable autoSearchRunnable = new Runnable() {
        // Runs a device search on the worker. It reads register 41146: if it already shows "1" or
        // "01" the running search is joined, otherwise "1" is written to start one. Then, while
        // attempts remain and this screen is current, it reads the search state and the count from
        // 41146 every 2 s; a failed read or state "1" uses up an attempt. State 0 re-reads the
        // count and reports done, 1 reports nothing, and any other value or a failed last read
        // reports 21.
        @Override
        public void run() {
            // clickStatus 1 marks the search as started here, for mainHandler case 12.
            setClickStatus(1);
            RegisterWriter sunTypeWriter = new RegisterWriter();
            FrameHead.setHead((byte) 0);
            RegisterReader2 sunTypeReader = new RegisterReader2();
            RegisterData sunTypeData = sunTypeReader.readRegisterByAddress(hostActivity,
                41146, 1, 1, 1);
            boolean rule1 = false;
            boolean rule2 = false;
            if (sunTypeData != null && sunTypeData.isSuccess()) {
                String data = sunTypeData.getData();
                if (data.equals("1") || data.equals("01")) {
                    rule1 = true;
                    statusCallback.onStatusChanged(11);
                }
            }
            if (rule1) {
                // Joining a running search skips the write; rule1 alone lets the poll start.
                sunTypeData = null;
            }
            else {
                sunTypeData = sunTypeWriter.writeValue(hostActivity, 41146, 1, "1", 1, false,
                    1);
            }
            if (sunTypeData != null && sunTypeData.isSuccess()) {
                rule2 = true;
            }
            if (rule1 || rule2) {
                RegisterData searchData = null;
                int i = 0;
                // repeatCount is re-read on every pass, so cancel's 0 or onDestroy's -1 ends the
                // loop, and so does leaving the screen.
                while ((i < repeatCount) && isInForeground()) {
                    try {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        LogUtils.logInfo("method name --> autoSearchDeviceRun :" + e.getMessage());
                    }
                    List<RegisterReadData> regList = new ArrayList<RegisterReadData>();
                    RegisterReadData readData = new RegisterReadData("searchStatus", 1, 1, 1,
                        "");
                    regList.add(readData);
                    readData = new RegisterReadData("seearchNum", 1, 1, 1, "");
                    regList.add(readData);
                    RegisterReader readerData = new RegisterReader();
                    // Two consecutive registers from 41146 fill regList in order, giving the keys
                    // searchStatus and seearchNum.
                    searchData = readerData.readRegisters(hostActivity, 41146, 2, regList);
                    if (!searchData.isSuccess()) {
                        i = i + 1;
                        continue;
                    }
                    queryResults.clear();
                    queryResults.putAll(searchData.getCompoundReadsData());
                    String searchStatus = queryResults.get("searchStatus");
                    searchDeviceNum = queryResults.get("seearchNum");
                    // A missing state counts as still searching.
                    if (searchStatus == null || searchStatus.equals("1")) {
                        if (mainHandler != null && isInForeground()) {
                            mainHandler.sendEmptyMessage(10);
                        }
                        i = i + 1;
                        continue;
                    }
                    break;
                }
                // searchData is the last poll's reply, so a failed final read reports failure even
                // if earlier reads succeeded.
                if (searchData != null && searchData.isSuccess()) {
                    queryResults.clear();
                    queryResults.putAll(searchData.getCompoundReadsData());
                    String searchStatus = queryResults.get("searchStatus");
                    int result = Integer.parseInt(searchStatus);
                    switch (result) {
                        case 0:
                            ToastUtil.showToast(getResources().getString(
                                R.string.search_success));
                            readSearchDeviceNum();
                            statusCallback.onStatusChanged(0);
                            break;
                        case 1:
                            // The loop ended with the search still running (attempts used up,
                            // cancelled or screen left); no status is reported, so the flag keeps
                            // its value.
                            break;
                        default:
                            ToastUtil.showToast(getResources().getString(
                                R.string.search_fail));
                            statusCallback.onStatusChanged(21);
                            break;
                    }
                }
                else {
                    statusCallback.onStatusChanged(21);
                }
            }
            else {
                statusCallback.onStatusChanged(21);
            }
            if (mainHandler != null && isInForeground()) {
                mainHandler.sendEmptyMessage(12);
            }
            InverterConfig.setLoading(false, 43);
        }
    };

    // 刷新设备列表
    Runnable refreshRunnable = new Runnable() {
        // Reloads the device list on the worker while taskRunning is set. If register 65521
        // matches the cached model string and a cached map exists, the cached map is used;
        // otherwise the devices come from deviceService. Each device's status and ESN are then
        // read, nicknames filled in, null entries squeezed out and one code register read per
        // device. Message 1 follows when devices were found, 0 when there were none.
        @Override
        public void run() {
            LogUtils.logInfo(
                "############################getMoreDeviceList");
            setTaskRunning(true);
            FrameHead.setHead((byte) 0);
            // After an add the spinner is skipped; the add-success toast follows instead.
            if (!addingDevice) {
                ProgressUtil.showProgress(getResources().getString(
                    R.string.loading_msg), false);
            }

            RegisterData deviceListNumTmp = dataRequester.readRegisterByAddress(hostActivity,
                65521, 1, 1, 1);
            if (deviceListNumTmp.isSuccess()) {
                deviceListNum = deviceListNumTmp.getData();
            }
            else {
                deviceListNum = "";
                LogUtils.logInfo("2 get deviceListNum error:" + deviceListNumTmp.getErrMsg());
            }
            storedEsn = MyApplication.getInverterModel();
            storedDeviceMap = MyApplication.getDeviceMap();

            LogUtils.logInfo("1111 storeMap = " + storedDeviceMap);
            if (storedDeviceMap != null) {
                LogUtils.logInfo("1111 storeMap.size = " + storedDeviceMap.size());
            }
            // A failed read, a changed value or an empty cache forces a full load from
            // deviceService.
            if (TextUtils.isEmpty(deviceListNum) || !deviceListNum.equals(storedEsn) ||
                storedDeviceMap == null || storedDeviceMap.isEmpty()) {
                LogUtils.logInfo("2 The serial number of different equipment");
                if (deviceInfoMap != null && !deviceInfoMap.isEmpty()) {
                    deviceInfoMap.clear();
                }
                if (MyApplication.isUpdating()) {
                    // The service's map replaces deviceInfoMap instead of filling it.
                    deviceInfoMap = deviceService.loadMountedDevices(true);
                }
                else {
                    deviceInfoMap = deviceService.loadDevices(true);
                }
            }
            else {
                LogUtils.logInfo("2 The same equipment serial number");
                if (deviceInfoMap != null && !deviceInfoMap.isEmpty()) {
                    deviceInfoMap.clear();
                }
                if (deviceInfoMap != null) {
                    deviceInfoMap.putAll(storedDeviceMap);
                }
            }

            if (deviceInfoMap != null) {
                LogUtils.logInfo("##### deviceInfoMapTmp.size() = " + deviceInfoMap.size());
            }
            if (deviceInfoMap != null && deviceInfoMap.size() > 0) {
                if (!MyApplication.isUpdating()) {
                    // Outside update mode, devices are read one at a time by type. Device number
                    // "0" is stored as null and dropped below, and unlisted types keep their
                    // fields without a read.
                    for (int i = 0; i < deviceInfoMap.size(); i++) {
                        DeviceInfo entity = deviceInfoMap.get(i);
                        if (entity.getDeviceNum().equals("0")) {
                            entity = null;
                        }
                        else {
                            String type = entity.getDeviceTypeNo();
                            if (!TextUtils.isEmpty(type)) {
                                if (type.equalsIgnoreCase("33280")) {
                                    entity = readLoggerInfo(entity);
                                }
                                else if (DeviceCapabilityService.isVersionSupported(type)) {
                                    entity = readInverterStatus(entity);
                                }
                                else if (type.equalsIgnoreCase("32773")) {
                                    entity = readSun8000Status(entity);
                                }
                                else if (type.equalsIgnoreCase("33037")) {
                                    entity = readPidStatus(entity);
                                }
                                else if (type.equalsIgnoreCase("33036")
                                    || type.equalsIgnoreCase("33031")
                                    || type.equalsIgnoreCase("33033")
                                    || type.equalsIgnoreCase("33571")) {
                                    entity = readOtherStatus(entity);
                                }

                                if (MyApplication.isUpdating()) {
                                    if (type.equalsIgnoreCase("33036")) {
                                        entity = readEsnByAddress(entity, 33116);
                                    }
                                    else if (type.equalsIgnoreCase("33031")
                                        || type.equalsIgnoreCase("33033")
                                        || type.equalsIgnoreCase("33569")
                                        || type.equalsIgnoreCase("33536")
                                        || type.equalsIgnoreCase("33537")
                                        || type.equalsIgnoreCase("33538")
                                        || type.equalsIgnoreCase("33539")
                                        || type.equalsIgnoreCase("33540")
                                        || type.equalsIgnoreCase("33552")
                                        || type.equalsIgnoreCase("33553")
                                        || type.equalsIgnoreCase("33554")
                                        || type.equalsIgnoreCase("33555")
                                        || type.equalsIgnoreCase("33556")
                                        || type.equalsIgnoreCase("33571")
                                        || type.equalsIgnoreCase("33031")) {
                                        entity = readEsnByAddress(entity, 65510);
                                    }
                                }
                            }
                        }
                        // Written back under the same key, null included, so keys stay 0..size-1
                        // for the naming pass.
                        deviceInfoMap.put(i, entity);
                    }
                }
                else {
                    // In update mode the batched reads of groupDevicesByType replace the map,
                    // which also reorders devices by bucket; if grouping returns nothing, the map
                    // is kept.
                    Map<Integer, DeviceInfo> deviceGroupList = groupDevicesByType(deviceInfoMap);
                    if (deviceGroupList != null && deviceGroupList.size() > 0 && deviceInfoMap != null
                        && !deviceInfoMap.isEmpty()) {
                        deviceInfoMap.clear();
                        deviceInfoMap.putAll(deviceGroupList);
                    }
                }

                // The per-device reads moved the head, so it is set back to 0 before naming.
                FrameHead.setHead((byte) 0);
                int items = 0;
                for (int logIndex = 0; deviceInfoMap != null && logIndex < deviceInfoMap.size(); logIndex++) {
                    DeviceInfo deviceInfo = deviceInfoMap.get(logIndex);
                    if (deviceInfo != null) {
                        String phyAddr = deviceInfo.getPort();
                        String deviceDisplayName = deviceInfo.getDeviceNickName();
                        String num = deviceInfo.getDeviceNum();
                        String deviceModelName = deviceInfo.getDeviceModel();
                        String type = deviceInfo.getDeviceTypeNo();
                        String ipAddress = deviceInfo.getIpAddress();
                        String deviceAddress = deviceInfo.getPhysicalAddress();
                        // Only devices without a nickname get one. Device "0" takes its model.
                        // Type 33280 takes "SlaveLogger" plus "(Net.c.d)" from the last two parts
                        // of a four-part address a.b.c.d. Other devices take
                        // model(COMport-address) when a port is known, else the model. Example:
                        // model "M", port "2", address "5" give "M(COM2-5)".
                        if (TextUtils.isEmpty(deviceDisplayName)) {
                            if (num.equals("0")) {
                                deviceInfo.setDeviceNickName(deviceModelName);
                            }
                            else {
                                if (!TextUtils.isEmpty(type) &&
                                    type.equalsIgnoreCase("33280")) {
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append("SlaveLogger");
                                    if (!TextUtils.isEmpty(ipAddress)) {
                                        String[] temps = ipAddress.trim().split("\\.");
                                        if (temps.length == 4) {
                                            buffer.append("(Net.");
                                            buffer.append(temps[2]);
                                            buffer.append(".");
                                            buffer.append(temps[3]);
                                            buffer.append(")");
                                        }
                                    }
                                    deviceInfo.setDeviceNickName(buffer.toString());
                                }
                                else {
                                    if (!TextUtils.isEmpty(deviceInfo.getPort()))
                                    {
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append(deviceModelName)
                                            .append("(")
                                            .append("COM")
                                            .append(phyAddr)
                                            .append("-")
                                            .append(deviceAddress)
                                            .append(")");
                                        deviceInfo.setDeviceNickName(buffer.toString());
                                    }
                                    else {
                                        deviceInfo.setDeviceNickName(deviceModelName);
                                    }
                                }
                            }
                        }
                        // Non-null devices go to consecutive keys in sortedDeviceMap.
                        if (sortedDeviceMap != null) {
                            sortedDeviceMap.put(items, deviceInfo);
                        }
                        items++;
                    }
                }
                // deviceInfoMap becomes the compacted list before the code reads.
                if (deviceInfoMap != null) {
                    deviceInfoMap.clear();
                    deviceInfoMap.putAll(sortedDeviceMap);
                    for (int k = 0; k < sortedDeviceMap.size(); k++) {
                        FrameHead.setHead((byte) Integer.parseInt(sortedDeviceMap
                            .get(k).getDeviceNum()));
                        RegisterReader2 sunTypeReader = new RegisterReader2();
                        RegisterData registerData;
                        int addr;
                        // Type 32771 reads its code at 40002 and every other type at 42072. The
                        // value is stored as the text of the parsed integer, so "007" is stored as
                        // "7"; a non-numeric value leaves that device's entry untouched.
                        if ("32771"
                            .equals(sortedDeviceMap.get(k).getDeviceTypeNo())) {
                            addr = 40002;
                        }
                        else {
                            addr = 42072;
                        }
                        registerData = sunTypeReader.readRegisterByAddress(hostActivity, addr,
                            1, 1, 1);
                        if (registerData != null && registerData.isSuccess()) {
                            String code = registerData.getData();
                            try {
                                int codeNum = Integer.parseInt(code);
                                deviceCodeMap.put(sortedDeviceMap
                                    .get(k).getDeviceNum(), "" + codeNum);
                            }
                            catch (NumberFormatException e) {
                                LogUtils.logInfo("get code NumberFormatException;");
                            }
                        }
                    }
                }
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(1);
                }
            }
            else {
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(0);
                }
            }
            // Cleared at the end, so the wait in fetchData ends.
            setTaskRunning(false);
            LogUtils.logInfo(
                    "###################getMoreDeviceList finish , do read status");
        }
    };

    /**
     * Builds a new popup menu under the menu button each time and routes its items to onClick. The
     * background drawable is set so that touches outside the popup dismiss it.
     */
    private void showPopupMenu() {
        LinearLayout lineLayout = (LinearLayout) LayoutInflater.from(this)
            .inflate(R.layout.more_device_manage_menu, null);
        LinearLayout layout = (LinearLayout) lineLayout
            .findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(layout);
        LinearLayout deviceManageSearch = (LinearLayout) lineLayout
            .findViewById(R.id.device_manage_search);

        LinearLayout addDevice = (LinearLayout) lineLayout.findViewById(R.id.add_device);
        LinearLayout addressDistribution = (LinearLayout) lineLayout
            .findViewById(R.id.address_distribution);
        LinearLayout configureImport = (LinearLayout) lineLayout
            .findViewById(R.id.configure_import);
        LinearLayout deviceNameChange = (LinearLayout) lineLayout
            .findViewById(R.id.device_name_change);
        LinearLayout parametersExport = (LinearLayout) lineLayout
            .findViewById(R.id.parameters_export);
        LinearLayout alarmClean = (LinearLayout) lineLayout
            .findViewById(R.id.alarm_clean);
        LinearLayout batchControl = (LinearLayout) lineLayout
            .findViewById(R.id.batch_control);
        LinearLayout parameters = (LinearLayout) lineLayout
            .findViewById(R.id.access_parameters);
        popupMenu = new DelayedDismissPopupWindow(this);
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setTouchable(true);
        popupMenu.setOutsideTouchable(true);
        popupMenu.setContentView(lineLayout);
        popupMenu.setWidth(LayoutParams.WRAP_CONTENT);
        popupMenu.setHeight(LayoutParams.WRAP_CONTENT);
        popupMenu.showAsDropDown(menuButton, 0, LayoutUtil.scaleSize(1));
        LayoutUtil.adaptLayout(layout);
        popupMenu.update();
        deviceManageSearch.setOnClickListener(this);
        addDevice.setOnClickListener(this);
        addressDistribution.setOnClickListener(this);
        configureImport.setOnClickListener(this);
        deviceNameChange.setOnClickListener(this);
        parametersExport.setOnClickListener(this);
        alarmClean.setOnClickListener(this);
        batchControl.setOnClickListener(this);
        parameters.setOnClickListener(this);
    }

    // 更新设备列表
    private void updateDeviceList() {
        // sortDeviceList orders deviceInfoMap in place and drops nulls; the valid devices are then
        // copied into deviceMap under keys 0..n-1, so adapter rows and deviceInfoMap entries share
        // objects.
        deviceMap.clear();
        sortDeviceList();
        int p = 0;
        for (int j = 0; j < deviceInfoMap.size(); j++) {
            DeviceInfo deviceInfo = deviceInfoMap.get(j);
            if (isValidDevice(deviceInfo)) {
                deviceMap.put(p, deviceInfo);
                p++;
            }
        }
    }

    /**
     * 按照端口号和地址进行排序
     */
    private void sortDeviceList() {
        // Non-null values are collected first, so the map can be cleared and refilled under keys
        // 0..n-1.
        DeviceInfo[] devInfos = new DeviceInfo[0];
        for (Map.Entry<Integer, DeviceInfo> entry : deviceInfoMap.entrySet()) {
            DeviceInfo devInfo = entry.getValue();
            if (devInfo != null) {
                int length = devInfos.length;
                DeviceInfo[] temp = new DeviceInfo[length + 1];
                System.arraycopy(devInfos, 0, temp, 0, devInfos.length);
                temp[length] = devInfo;
                devInfos = temp;
            }
        }
        deviceInfoMap.clear();
        int len = devInfos.length;
        // Pairwise exchange sort: whenever the earlier slot is not strictly earlier, the two swap.
        // Equal keys swap as well, so ties may end in either order. Example: ports 2 and 1 swap;
        // ports 1 and 1 go on to compare addresses.
        for (int i = 0; i < len - 1; i++) {
            for (int j = i + 1; j < len; j++) {
                if (!isEarlierDevice(devInfos[i], devInfos[j])) {
                    DeviceInfo tmpDevInfo = devInfos[j];
                    devInfos[j] = devInfos[i];
                    devInfos[i] = tmpDevInfo;
                }
            }
        }
        for (int i = 0; i < len; i++) {
            deviceInfoMap.put(i, devInfos[i]);
        }
    }

    /**
     * 比较两个设备的先后顺序，先比较端口号
     */
    private boolean isEarlierDevice(DeviceInfo device1, DeviceInfo device2) {
        boolean isFront = false;
        // A missing device or port gives false, which makes the sort swap the pair.
        if (device1 == null || device2 == null) {
            return false;
        }
        if (device1.getPort() == null || device2.getPort() == null) {
            return false;
        }
        try {
            int portNumber1 = Integer.parseInt(device1.getPort());
            int portNumber2 = Integer.parseInt(device2.getPort());
            if (portNumber1 < portNumber2) {
                return true;
            }
            else if (portNumber1 > portNumber2) {
                return false;
            }
            else {
                // 相同的端口比较通信地址
                isFront = this.isEarlierByAddress(device1, device2);
            }
        }
        catch (Exception e) {
            LogUtils.logInfo("compare is wrong:" + e.toString());
            // A non-numeric port falls back to comparing addresses.
            isFront = this.isEarlierByAddress(device1, device2);
        }
        return isFront;
    }

    /**
     * 比较两个设备同一端口下地址大小
     */
    private boolean isEarlierByAddress(DeviceInfo device1, DeviceInfo device2) {
        boolean isFront = false;
        // Only the device numbers are checked for null; a missing or non-numeric address is caught
        // below and gives false.
        if (device1.getDeviceNum() == null || device2.getDeviceNum() == null) {
            return false;
        }
        int address1;
        int address2;
        try {
            address1 = Integer.parseInt(device1.getPhysicalAddress());
            address2 = Integer.parseInt(device2.getPhysicalAddress());
            if (address1 < address2) {
                // device1 address小于device2为设备device1在前
                isFront = true;
            }
            else if (address1 > address2) {
                isFront = false;
            }
        }
        catch (Exception e) {
            LogUtils.logInfo("compareByAddress is wrong:" + e.toString());
        }
        return isFront;
    }

    // 判断设备是否有效
    private boolean isValidDevice(DeviceInfo info) {
        if (info == null) {
            return false;
        }
        if ("0".equals(info.getDeviceNum())) {
            return false;
        }
        // 设备类型过滤
        if ("33035".equals(info.getDeviceTypeNo())) {
            return false;
        }
        return true;
    }

    /**
     * Stops the list's refresh animation and shows the time of the previous refresh. The current
     * time, formatted yyyy-MM-dd HH:mm, is stored in this activity's preferences; on the first run
     * the current time is shown. Nothing happens before the adapter exists.
     */
    @SuppressLint("SimpleDateFormat")
    private void updateRefreshTime() {
        if (null == deviceListView || null == deviceAdapter) {
            return;
        }
        deviceListView.stopRefresh();
        deviceListView.stopLoadMore();
        String strRefreshTime = null;
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        strRefreshTime = preferences.getString("reftime", null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currTime = format.format(new Date());
        editor.putString("reftime", currTime);
        editor.commit();
        if (strRefreshTime != null) {
            deviceListView.setRefreshTime(strRefreshTime);
        }
        else {
            deviceListView.setRefreshTime(currTime);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Pull-to-refresh clears the add state and reloads through resetState.
     */
    @Override
    public void onRefresh() {
        addingDevice = false;
        resetState();
    }

    /**
     * Load-more is disabled in initViews, so there is nothing to load.
     */
    @Override
    public void onLoadMore() {
    }

    /**
     * Keeps the interrupt-time input to a whole number from 1 to 30. Newly typed non-digits are
     * cut out again, and a number out of range loses its last character. Setting the text
     * re-enters onTextChanged, which then sees the corrected text. Example: typing "5" after "3"
     * gives 35 > 30, so the text goes back to "3"; "0" alone becomes empty.
     */
    private class AddressScaleWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputText = interruptTimeInput.getText().toString().trim();
            if (inputText.length() > 0) {
                if (!TextUtils.isDigitsOnly(inputText)) {
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.address_scale));
                    // The inserted characters occupy positions start to start + count of the new
                    // text.
                    int selectStart = start;
                    int selectEnd = start + count;
                    String rawText = s.toString();
                    if (selectEnd < rawText.length()) {
                        String correctedText = rawText.substring(0, selectStart)
                            + rawText.substring(selectEnd, rawText.length());
                        interruptTimeInput.setText(correctedText);
                    }
                    else {
                        interruptTimeInput.setText(rawText.substring(0, selectStart));
                    }
                    String shownText = interruptTimeInput.getText().toString();
                    interruptTimeInput.setSelection(shownText.length());
                }
                else {
                    // toInt runs only after isDigitsOnly has passed, so the text is all digits
                    // here.
                    int inputValue = DeviceCapabilityService.toInt(inputText);
                    if (inputValue < 1 || inputValue > 30) {
                        ToastUtil.showLongToast(getResources().getString(
                            R.string.address_scale));
                        String correctedText = inputText.substring(0, inputText.length() - 1);
                        interruptTimeInput.setText(correctedText);
                        interruptTimeInput.setSelection(interruptTimeInput.getText().length());
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * A long press enters batch delete mode unless a search or allocation is flagged. It always
     * returns true, so no item click follows.
     */
    private class DeviceItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
            if (MyApplication.getFlagInt() == 11) {
                ToastUtil.showToast(getResources().getString(R.string.search_device));
                return true;
            }
            else if (MyApplication.getFlagInt() == 12) {
                ToastUtil.showToast(getResources()
                    .getString(R.string.address_distributioning));
                return true;
            }
            else {
                if (deviceMap != null && deviceMap.size() > 0) {
                    enterBatchDeleteMode();
                    deviceAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    }

    /**
     * Tip shown when no row can be deleted; its button just closes it.
     */
    private static class NoDeviceTipDialog extends LoadingDialog2 {
        private NoDeviceTipDialog(Context context, String tip, boolean light) {
            super(context, tip, light);
        }

        @Override
        public void onConfirm() {
            dismiss();
        }
    }

    /**
     * A tap opens the rename dialog for that row unless it is a rapid repeat, an operation is
     * flagged, batch mode is on, or the row is device "0" or type 33280.
     */
    private class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View v, final int position,
            long id) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (MyApplication.getFlagInt() == 11) {
                ToastUtil.showToast(getResources().getString(R.string.search_device));
                return;
            }
            else if (MyApplication.getFlagInt() == 12) {
                ToastUtil.showToast(getResources()
                    .getString(R.string.address_distributioning));
                return;
            }
            else {
                if (!batchDeleteMode) {
                    MoreDeviceManageActivity.batchDeleteMode = false;
                    clearBottomLayout.setVisibility(View.GONE);
                    // position minus one is the deviceMap key, since the list has one row before
                    // the first device.
                    final DeviceInfo deviceInfo = deviceMap.get(position - 1);
                    selectedDeviceInfo = deviceMap.get(position - 1);

                    if (deviceInfo.getDeviceNum().equals("0")
                        || deviceInfo.getDeviceTypeNo().equalsIgnoreCase("33280")) {
                        ToastUtil.showToast(hostActivity.getResources().getString(
                            R.string.smartlogger_no_need));
                        return;
                    }
                    View con = LayoutInflater.from(hostActivity).inflate(R.layout.edittext_dialog, null);
                    deviceNameEdit = (EditText) con.findViewById(R.id.content_txt);
                    svgTypeText = (TextView) con.findViewById(R.id.tv_device_svg);
                    deviceNameEdit.addTextChangedListener(new DeviceNameWatcher());
                    // When isCode198 accepts the row's stored code, the fixed prefix is shown in a
                    // separate label and left out of the editable name, and on confirm it is
                    // written in front of the text again. Example: a nickname made of the prefix
                    // followed by "East" shows "East" to edit; a nickname without the prefix shows
                    // an empty field.
                    if (DeviceCapabilityService
                        .isCode198(deviceCodeMap.get(selectedDeviceInfo.getDeviceNum()))) {
                        svgTypeText.setVisibility(View.VISIBLE);
                        svgTypeText.setText("17KTL-SVG");
                        svgDevice = true;
                    }
                    else {
                        svgTypeText.setVisibility(View.GONE);
                        svgDevice = false;
                    }
                    deviceNameEdit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            return (keyCode == KeyEvent.KEYCODE_DEL)
                                && (event.getAction() == KeyEvent.ACTION_DOWN)
                                && (!deleteKeyBlocked);
                        }
                    });
                    String deviceDisplayName = deviceInfo.getDeviceNickName();
                    String[] devNameTemp = deviceDisplayName.split("17KTL-SVG");
                    if (DeviceCapabilityService
                        .isCode198(deviceCodeMap.get(selectedDeviceInfo.getDeviceNum()))) {
                        if (devNameTemp.length < 2) {
                            deviceDisplayName = "";
                        } else {
                            deviceDisplayName = devNameTemp[1];
                        }
                    }

                    final InputDialog dialog = new InputDialog(hostActivity, getString(
                        R.string.device_name_change), deviceDisplayName,
                        getString(R.string.device_name_rule),
                        getResources().getString(R.string.upgrade_yes),
                        getResources().getString(R.string.cancel), true,
                        true, svgDevice) {
                        @Override
                        public void confirm() {
                            super.confirm();
                            // The write runs on a new thread: the head is set to the row's logical
                            // number and the name goes to register 65524 as ten registers. The
                            // reply, carrying the sent name and the row key, goes to message 2,
                            // which stores the name on success.
                            new Thread() {
                                @Override
                                public void run() {
                                    ProgressUtil.showProgress(
                                        MoreDeviceManageActivity.this.getResources()
                                            .getString(R.string.set_config_msg), false);
                                    String value;
                                    if (DeviceCapabilityService
                                        .isCode198(deviceCodeMap.get(selectedDeviceInfo.getDeviceNum()))) {
                                        if (TextUtils.isEmpty(deviceNameEdit.getText())) {
                                            value = "17KTL-SVG";
                                        }
                                        else {
                                            value = "17KTL-SVG" + deviceNameEdit.getText().toString();
                                        }
                                    }
                                    else {
                                        value = deviceNameEdit.getText().toString();
                                    }
                                    RegisterData setDeviceNameData;
                                    FrameHead.setHead((byte) Integer.parseInt(deviceInfo
                                        .getDeviceNum()));

                                    setDeviceNameData = deviceService
                                        .fetchRegisterValue(65524, 10, value, 1);
                                    if (setDeviceNameData != null) {
                                        Message message = new Message();
                                        message.what = 2;
                                        // 将改变的设备坐标记录
                                        message.arg1 = position - 1;
                                        // 将设备名称记录
                                        setDeviceNameData.setData(value.trim());
                                        // 传递设备更名返回结果
                                        message.obj = setDeviceNameData;
                                        if (null != mainHandler) {
                                            mainHandler.sendMessage(message);
                                        }
                                    }
                                }
                            }.start();
                            super.confirm();
                        }
                    };
                    dialog.setContentView(con);
                    dialog.show();

                }
            }
        }
    }

    /**
     * Checks the rename text on each change. A change rejected by isValidDeviceName has its
     * just-inserted span cut out again, and text longer than 20 characters is cut to 20. Example:
     * pasting 25 allowed characters leaves the first 20, and a space typed between letters is
     * removed.
     */
    private class DeviceNameWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            deviceNameText = deviceNameEdit.getText().toString().trim();
            if (deviceNameText != null && deviceNameText.length() > 0) {
                boolean deviceNameFlag = isValidDeviceName(deviceNameText);
                if (!deviceNameFlag) {
                    ToastUtil.showLongToast(deviceNameEdit.getResources().getString(
                        R.string.esn_device_name_msg));
                    int selectStart = start;
                    int selectEnd = start + count;
                    String rawText = s.toString();
                    if (selectEnd < rawText.length()) {
                        String correctedText = rawText.substring(0, selectStart)
                            + rawText.substring(selectEnd, rawText.length());
                        deviceNameEdit.setText(correctedText);
                    }
                    else {
                        deviceNameEdit.setText(rawText.substring(0, selectStart));
                    }
                    deviceNameText = deviceNameEdit.getText().toString();
                    deviceNameEdit.setSelection(deviceNameText.length());
                }
                // 设备名称长度不能大于20
                if (deviceNameText.length() > 20) {
                    ToastUtil.showLongToast(getResources().getString(
                        R.string.esn_device_name_max_length_msg));
                    deviceNameText = deviceNameText.substring(0, 20);
                    deviceNameEdit.setText(deviceNameText);
                    deviceNameEdit.setSelection(deviceNameText.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * The anchors make this a whole-string match: 1 to 30 characters from ASCII letters, digits
     * and the listed punctuation, so spaces and any other character fail. Example: "Inv-01"
     * passes, "Inv 01" fails.
     */
    private boolean isValidDeviceName(String name) {
        String sessionPattern = "^[0-9a-zA-Z`~!@#$%"
            + "^&\\*()\\-_=+\\{\\}\\[\\]\\;\\,\\.\\<\\>\\?" + "\\/]{1,30}+$";
        Pattern pattern = Pattern.compile(sessionPattern);
        Matcher matcher = pattern.matcher(name);
        return matcher.find();

    }

    /**
     * 公共提示框
     * 
     * @param msg
     *            带显示信息
     */
    public void reportMessage(final String msg) {
        if (InverterConfig.getCurrentActivity() != null) { // 只有在我们的程序到顶部时才能显示
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is built on whichever activity is current and shown on its UI
                    // thread; its button runs resetState, which reloads the list.
                    new AlertDialog.Builder(InverterConfig.getCurrentActivity())
                        .setTitle(
                            InverterConfig.getCurrentActivity().getResources()
                                .getString(R.string.dialog_title))
                        .setMessage(msg)
                        .setPositiveButton(
                            InverterConfig.getCurrentActivity().getResources().getString(
                                R.string.set_str),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetState();
                                    dialog.dismiss();
                                }
                            })
                        .show();
                }
            });
        }
    }
}
