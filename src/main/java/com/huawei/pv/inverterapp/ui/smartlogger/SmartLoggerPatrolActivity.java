/*
 * Runs an on-site patrol over a list of devices: it writes "0" to a patrol command address, polls
 * each device's running status register until it no longer reads "1536", downloads each device's
 * log file, saves it raw and as a CSV in a temp folder, and zips that folder. Devices come from a
 * chooser activity, one at a time or many at once, or in inverter mode from a single device built
 * from register reads. uiHandler runs on the main thread, owns the views and on-screen counters
 * and reacts to the MSG_* codes, while workHandler runs the long steps in order on one
 * HandlerThread and plain threads drive the progress bars and stop writes. The flags
 * patrolRunning, stopped and deviceDone, the index currentPatrolPosition and the counters
 * handledCount and failedCount are shared by all these threads, and MSG_CHECK_ZIP zips only once
 * handledCount equals failedCount. The second half turns the downloaded tag blocks into CSV rows
 * through readDataValue.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.ModelInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.MultiDeviceRegister;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.csv.CsvWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.ResultDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.FileWriteUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ZipUtil;

import java.io.File;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * on-site patrol activity.<br>
 */
public class SmartLoggerPatrolActivity extends BaseActivity {
    /**
     * Rows of the current run, in patrol order. Each item's status is one of the codes
     * updateDeviceStatusView draws, and its progress is the percent its bar shows. Worker threads
     * change items in place, so a change appears on screen only after a MSG_REFRESH_LIST pass
     * through the adapter.
     */
    private List<DeviceItem> deviceList;

    private ListView deviceListView;

    private DeviceAdapter deviceAdapter;

    /**
     * Ends the batch status phase: both status checkers set it, and the overall progress thread
     * returns on seeing it after setting allStatusDone. A press of the add button clears it before
     * the next run.
     */
    private volatile boolean finishFlag = false;

    /**
     * Per-block summary values that addSummaryRows collects and then turns into CSV rows.
     * writeCsvFile replaces all four lists on each call, so they hold values of the log being
     * written only.
     */
    private List<String> valueList;

    private List<String> totalOutputList;

    private List<String> statusMarkList;

    private List<String> curveMarkList;

    /**
     * Set by packAndSaveZip to the folder that holds the zips; the share dialog in
     * compressAndNotify is given this folder.
     */
    private String siteDirPath;

    /**
     * Full path of the last zip: folder, "inspect_", an optional device name, a timestamp and
     * ".zip", with all whitespace removed.
     */
    private String zipPath;

    // Worker thread
    private Handler uiHandler = null;

    /**
     * Runs posted tasks on workThread's single looper, so loadDataTask, statusPollTask,
     * singlePatrolTask, downloadTask and startPatrolTask never overlap: a task posted while
     * another runs waits until that one returns.
     */
    private Handler workHandler = null;

    private HandlerThread workThread = null;

    /**
     * Index of the device now being worked on. Worker threads move it forward while the UI thread
     * reads it, and the stop, fail and progress paths touch only items from this index on.
     */
    private int currentPatrolPosition = 0;

    /**
     * On-screen count of failed devices. markDeviceFailed changes it on the UI thread; the batch
     * round limit in checkStatusInBatches also raises it, together with remainingCount, from the
     * worker without updating the views.
     */
    private int failCount = 0;

    private int successCount = 0;

    /**
     * Devices still without a result; the total view shows this number, not the size of the list.
     */
    private int remainingCount = 0;

    /**
     * Shared percent of the batch progress bar, raised by startAllProgressPolling and copied into
     * each item still below 90.
     */
    private int allProgress = 0;

    /**
     * Raised by startProgressPolling in single mode; SinglePatrolTask waits for it to reach 60
     * before it reports a device finished.
     */
    private volatile int progress = 0;// Progress of the current inspection.

    /**
     * These have the same what values as MSG_START_DEVICE and MSG_START_BATCH, so messages sent
     * with them are handled by those cases.
     */
    private final int MSG_NEXT_DEVICE = 0;

    private final int MSG_BATCH_STATUS = 1;

    /**
     * ProgressFinishTask acts only when this is at least 60 and then waits for the transfer
     * progress to reach it. Example: with 62 here, a transfer at 50 changes nothing and one at 62
     * shows the log download step at 62%.
     */
    private int finalProgress = 0;// Progress when the patrol finished.

    /**
     * MSG_START_DEVICE starts the current device. MSG_START_BATCH starts the batch run.
     * MSG_SHOW_CANCEL_DIALOG shows the cancel dialog for the index in obj. MSG_PATROL_STOPPED ends
     * the run, with the stop result in obj. MSG_SHOW_CANCEL_ICON shows the cancel icon.
     * MSG_CHECK_ZIP checks whether to zip. MSG_REFRESH_LIST refreshes the list.
     * MSG_LOAD_DEVICE_DATA reloads inverter data. MSG_FAIL_ALL fails all remaining devices.
     */
    private final int MSG_START_DEVICE = 0;

    private final int MSG_START_BATCH = 1;

    private final int MSG_SHOW_CANCEL_DIALOG = 2;

    private final int MSG_PATROL_STOPPED = 5;

    private final int MSG_SHOW_CANCEL_ICON = 6;

    private final int MSG_CHECK_ZIP = 7;

    private final int MSG_REFRESH_LIST = 8;

    private final int MSG_LOAD_DEVICE_DATA = 9;

    private final int MSG_FAIL_ALL = 10;

    private final int MSG_FINISH = 200;

    private final int MSG_SUCCESS = 202;

    private final int MSG_DOWNLOAD_FAIL = 203;

    /**
     * Devices per multi-device status query. Example: 85 devices give three queries, covering
     * items 0 to 39, 40 to 79 and 80 to 84.
     */
    private final int BATCH_SIZE = 40;

    /**
     * Cap in milliseconds on the waits before the first status read; those loops step by 1000, so
     * they sleep at most 20 times.
     */
    private final int WAIT_TIMEOUT = 20 * 1000;

    /**
     * Once true, markDeviceFailed and markDeviceSucceeded change nothing and most result paths
     * skip their updates. Stop, fail-all, zip and reset paths set it; a new start clears it.
     */
    private boolean stopped = false;

    /**
     * Devices given a final result in this run, success or failure. finishZipIfComplete compares
     * it with failedCount, and packAndSaveZip sets it back to 0 after zipping.
     */
    private int handledCount = 0;

    /**
     * Logs written to the temp folder in this run; finishZipIfComplete zips only when it is above
     * 0.
     */
    private int savedCount = 0;

    /**
     * Set once the current device's status phase is over, by a result, a failed read or the first
     * press of the cancel dialog. The polling loops end on it, and a second press of the dialog
     * then only closes it.
     */
    private volatile boolean deviceDone = false;

    /**
     * Last transfer percent read from FileTransfer by the scheduled progress tasks.
     */
    private int progressValue = 0;

    /**
     * Scheduled every 300 ms by MSG_FINISH in single mode; a new MSG_FINISH cancels the previous
     * one first, and onDestroy cancels it.
     */
    private ProgressFinishTask progressFinishTask = null;

    /**
     * True when one device at a time is chosen. It decides between MSG_START_DEVICE and
     * MSG_START_BATCH on return from the chooser, and which stop path the cancel dialog takes.
     */
    boolean isSingle = true;

    /**
     * True from the start of a run until a stop, cancel, fail-all or zip check ends it. Loops on
     * several threads poll it to quit, so it is volatile.
     */
    private volatile boolean patrolRunning = false;

    /**
     * Set by back. It suppresses MSG_PATROL_STOPPED from the stop threads and makes the cancel
     * dialog finish the activity.
     */
    private boolean stopRequested = false;

    /**
     * Set when the batch run stops devices after its round limit, so the next stop thread to
     * finish posts no MSG_PATROL_STOPPED. That thread clears it again.
     */
    private boolean cancelFlag = false;

    // Dialog
    private TipDialog progressDialog;

    private ResultDialog resultDialog;

    /**
     * Shown in inverter mode when the status read does not allow a patrol; a new one replaces any
     * that is showing.
     */
    TipDialog failReasonDialog = null;

    // variable of UI
    private int failedCount = 0;

    /**
     * Set by the overall progress thread. startStatusTask2 waits for it before downloading, in a
     * loop that only reads it, so it is volatile: otherwise that loop need never see the change.
     */
    private volatile boolean allStatusDone = false;

    /**
     * One per batch log download; startStatusTask2 cancels the previous one before scheduling the
     * next.
     */
    private ProgressUpdateTask progressUpdater = null;

    /**
     * Built on the first press of the add button outside inverter mode and then kept; it holds the
     * one-device and many-devices choices.
     */
    private PopupWindow filterPopup;

    private LinearLayout chooseOneLayout;

    private LinearLayout chooseMoreLayout;

    private ImageView addButton;

    private TextView totalDeviceView;

    private TextView failDeviceView;

    private TextView successDeviceView;

    private TextView skipLayoutText;

    private ImageView backButton;

    private LinearLayout deviceNumRecordLayout = null;

    private TextView emptyView = null;

    private AttrRangeService inverterService = null;

    /**
     * The single device that loadDataTask builds in inverter mode.
     */
    private DeviceInfo currentDevice = null;

    private View headerView;

    /**
     * Read once from the "isInverter" extra. It picks frame head 1 in setRegisterMode and
     * resetRegisterMode, hides the row status image until a run starts, and makes the stop paths
     * call resetPatrolState instead of restoring the add icon.
     */
    private boolean isInverterMode = false;

    private Runnable pendingTask = null;
    
    /**
     * Runs on the worker in inverter mode. It builds one DeviceInfo from register reads: the model
     * from the range of attribute 2001, the ESN through attribute 2003, the running status, the
     * type number from the device type and, for "v3" equipment, a soft type id. The result becomes
     * the only row the patrol works on.
     */
    Runnable loadDataTask = new Runnable() {
        @Override
        public void run() {
            ProgressUtil.showProgress(getString(R.string.loading_data), false);
            currentDevice = new DeviceInfo();
            // This preset model stays when applyInverterModel finds no matching range entry or its
            // read fails.
            currentDevice.setDeviceModel("Sun2000");
            List<AttrDefine> inverterDataList = inverterService.getProductInfoList();
            AttrDefine attrDefine = findDeviceByType(inverterDataList, 2001);
            applyInverterModel(attrDefine);
            AttrDefine serialDefine = findDeviceByType(inverterDataList, 2003);
            applyInverterSerial(serialDefine);
            readDeviceAddress();
            currentDevice.setDeviceTypeNo(getInverterTypeAddr());
            // Only for "v3" equipment is register 30110 read. Integer.parseInt throws on data that
            // is not a decimal integer, and nothing in this runnable catches it.
            if (MyApplication.getEquipVersion().equalsIgnoreCase("v3")) {
                RegisterData registerData = new RegisterReader2().readRegisterByAddress(
                        SmartLoggerPatrolActivity.this, 30110, 1, 1, 1);
                if (registerData != null && registerData.isSuccess()) {
                    currentDevice.setSoftTypeId(Integer.parseInt(registerData.getData()));
                    LogUtils.logInfo("SmartLoggerPatrolActivity getSoftOnlyId type:"
                            + Integer.parseInt(registerData.getData()));
                }
            }
            // Status 512 shows the row as waiting. Each run of this task appends another item; the
            // list is not cleared here.
            deviceList.add(new DeviceItem(currentDevice, 0, false, 512));
            // The list was changed on the worker, so the adapter is told through the UI handler.
            uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            ProgressUtil.hideProgress();
        }
    };
    
    /**
     * Creates the attribute service on first use, then queues loadDataTask on the worker. Removing
     * it first keeps at most one load pending when this is called again through
     * MSG_LOAD_DEVICE_DATA.
     */
    private void loadDeviceData() {
        
        if (inverterService == null) {
            inverterService = new AttrRangeService(this, this);
        }
        if (workHandler != null) {
            workHandler.removeCallbacks(loadDataTask);
            workHandler.post(loadDataTask);
        }
    }
    
    /**
     * Maps MyApplication.getDeviceType() to the string stored as the device's type number. Types 2
     * and 3 give "32772", 4 gives "32771", 10 gives "33856", and every other value, listed or not,
     * gives "32774". Parsing depends on it only in addTag2Rows, where "32771" adds six rows.
     */
    private String getInverterTypeAddr() {
        String deviceTypeAddr;
        switch (MyApplication.getDeviceType()) {
            case 1:
            case 5:
                deviceTypeAddr = "32774";
                break;
            case 2:
                deviceTypeAddr = "32772";
                break;
            case 3:
                deviceTypeAddr = "32772";
                break;
            case 4:
                deviceTypeAddr = "32771";
                break;
            case 6:
                deviceTypeAddr = "32774";
                break;
            case 8:
                deviceTypeAddr = "32774";
                break;
            case 10:
                deviceTypeAddr = "33856";
                break;
            default:
                deviceTypeAddr = "32774";
                break;
        }
        return deviceTypeAddr;
        
    }
    
    /**
     * Linear search for the first attribute with the given id; null when none matches, which the
     * apply methods then skip.
     */
    private AttrDefine findDeviceByType(List<AttrDefine> inverterDataList, int type) {
        for (int i = 0; i < inverterDataList.size(); i++) {
            AttrDefine attrDefine = inverterDataList.get(i);
            if (attrDefine.getAttrId() == type) {
                return attrDefine;
            }
        }
        return null;
    }
    
    /**
     * Reads the running status register of currentDevice and stores the returned string. A null or
     * failed reply leaves the status unset, which setDeviceIcon draws with the "45058" image.
     */
    private void readDeviceAddress() {
        RegisterReader2 reader2 = new RegisterReader2();
        int address = DeviceUtil.getRunningStatusAddr(currentDevice);
        RegisterData registerData = reader2.readRegisterByAddress(
                InverterConfig.getCurrentActivity(), address, 1, 1, 1);
        if (registerData != null && registerData.isSuccess()) {
            currentDevice.setRunningStatus(registerData.getData());
        }
    }
    
    /**
     * Reads the model register through the connection manager and matches the result against the
     * attribute's range, value:label pairs joined by "|". Example: range "1:A|2:B" and data "2"
     * set the model to "B". Entries without a colon are skipped, and the first match wins.
     */
    private void applyInverterModel(AttrDefine inverterDefine) {
        
        if (inverterDefine != null) {
            int paramType = inverterDefine.getAddressLength();
            int dataType = inverterDefine.getValType();
            int dataLen = inverterDefine.getModLength();
            int addr = DeviceUtil.getSun2000CaptionAddr(null);
            RegisterData inverterData = MyApplication.getInstance().getConnectionManager()
                    .readRegisterByAddress(this, addr, paramType, dataType, dataLen);
            if (inverterData.isSuccess()) {
                String interRange = inverterDefine.getValRange();
                String[] ranges = interRange.split("\\|");
                for (int i = 0; i < ranges.length; i++) {
                    String[] datas = ranges[i].split(":");
                    if (datas.length >= 2 && datas[0].equals(inverterData.getData())) {
                        LogUtils.logInfo("InverterateInfoActivity KTL:" + datas[1]);
                        currentDevice.setDeviceModel(datas[1]);
                        return;
                    }
                }
            }
        }
        
    }
    
    /**
     * Reads the ESN register sized by the attribute and stores the reply as the device ESN; a null
     * attribute or a failed read leaves the ESN unset.
     */
    private void applyInverterSerial(AttrDefine inverterDefine) {
        if (inverterDefine != null) {
            int paramType = inverterDefine.getAddressLength();
            int dataType = inverterDefine.getValType();
            int dataLen = inverterDefine.getModLength();
            int addr = DeviceUtil.getSun2000EsnAddr(null);
            RegisterData inverterData = MyApplication.getInstance().getConnectionManager()
                    .readRegisterByAddress(this, addr, paramType, dataType, dataLen);
            if (inverterData.isSuccess()) {
                currentDevice.setDeviceEsn(inverterData.getData());
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slxunjian);
        LinearLayout layout = (LinearLayout) findViewById(R.id.main);
        themeHelper.adjustView(layout);
        initViews();
    }
    
    /**
     * initHandlers runs first because it creates deviceList, deviceAdapter and uiHandler, which
     * the lines below use.
     */
    private void initViews() {
        initHandlers();
        headerView = findViewById(R.id.header);
        TextView titleView = (TextView) headerView.findViewById(R.id.title_view);
        titleView.setText(getString(R.string.inverterate_patrol));
        addButton = (ImageView) headerView.findViewById(R.id.skip_layout);
        addButton.setVisibility(View.VISIBLE);
        addButton.setBackgroundResource(R.drawable.icon_add);
        addButton.setOnClickListener(this);
        skipLayoutText = (TextView) headerView.findViewById(R.id.txt_skip_layout);
        skipLayoutText.setVisibility(View.GONE);
        skipLayoutText.setOnClickListener(this);
        backButton = (ImageView) headerView.findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);
        
        deviceListView = (ListView) findViewById(R.id.device_list);
        deviceListView.setAdapter(deviceAdapter);
        totalDeviceView = (TextView) findViewById(R.id.total_device);
        totalDeviceView.setText("0");
        successDeviceView = (TextView) findViewById(R.id.success_device);
        successDeviceView.setText(String.valueOf(successCount));
        failDeviceView = (TextView) findViewById(R.id.fail_device);
        failDeviceView.setText(String.valueOf(failCount));
        deviceNumRecordLayout = (LinearLayout) findViewById(R.id.device_num_record);
        emptyView = (TextView) findViewById(R.id.empty_view);
        // The list is empty at this point, so this shows the empty view.
        uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        
        Intent intent = getIntent();
        if (intent != null) {
            // In inverter mode the counters are reset for the one inverter. resetPatrolState
            // leaves stopped true, so it is cleared again before the data load is queued.
            isInverterMode = intent.getBooleanExtra("isInverter", false);
            if (isInverterMode) {
                resetPatrolState();
                stopped = false;
                loadDeviceData();
            }
        }
    }
    
    /**
     * Resets the counters for a one-device run, so remainingCount starts at 1, and sets stopped so
     * results arriving later change no count until the next start clears it. The add button gets a
     * plain background and the count record row is hidden.
     */
    private void resetPatrolState() {
        currentPatrolPosition = 0;
        failCount = 0;
        successCount = 0;
        remainingCount = 1;
        handledCount = 0;
        savedCount = 0;
        stopped = true;
        totalDeviceView.setText(String.valueOf(remainingCount));
        failDeviceView.setText(String.valueOf(failCount));
        successDeviceView.setText(String.valueOf(successCount));
        addButton.setVisibility(View.VISIBLE);
        addButton.setBackgroundResource(R.drawable.button_bg_white);
        skipLayoutText.setVisibility(View.GONE);
        deviceNumRecordLayout.setVisibility(View.GONE);
    }
    
    /**
     * Runs on the UI thread because it sets views. Once stopped is true it does nothing, so
     * results that reach the handler after a stop leave the counts alone.
     */
    private void markDeviceFailed() {
        if (!stopped) {
            failCount++;
            remainingCount--;
            totalDeviceView.setText(String.valueOf(remainingCount));
            failDeviceView.setText(String.valueOf(failCount));
        }
    }
    
    /**
     * Same guard as markDeviceFailed; reached through MSG_SUCCESS after a log is saved.
     */
    private void markDeviceSucceeded() {
        if (!stopped) {
            successCount++;
            remainingCount--;
            totalDeviceView.setText(String.valueOf(remainingCount));
            successDeviceView.setText(String.valueOf(successCount));
        }
    }
    
    /**
     * Creates the list, its adapter, the worker thread with its handler, and uiHandler. new
     * Handler() binds to the calling thread's looper, the main thread when onCreate calls this, so
     * every MSG_* case runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private void initHandlers() {
        deviceList = new ArrayList<DeviceItem>();
        deviceAdapter = new DeviceAdapter(this);
        workThread = new HandlerThread("postHandler");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PATROL_STOPPED: {
                        // obj carries the Boolean result of the stop write sent by the stop
                        // threads.
                        boolean stopSucceeded = (Boolean) msg.obj;
                        finishPatrolUi(stopSucceeded);
                        break;
                    }
                    case MSG_SHOW_CANCEL_ICON: {
                        addButton.setBackgroundResource(R.drawable.icon_cancel_white);
                        break;
                    }
                    case MSG_START_DEVICE: {
                        LogUtils.logInfo("currentPatrolPosition = " + currentPatrolPosition
                                + "\n" + "deviceList.size() = " + deviceList.size() + "\n"
                                + "patrolWorkIsWorking = " + patrolRunning);
                        // A start needs a valid index and a running patrol; after a cancel
                        // patrolRunning is false, so a queued MSG_START_DEVICE starts nothing.
                        // Status 1 shows the row as inspecting.
                        if (currentPatrolPosition < deviceList.size()) {
                            if (patrolRunning) {
                                deviceList.get(currentPatrolPosition).status = 1;
                                startPatrol(deviceList.get(currentPatrolPosition).device);
                            }
                        }
                        uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                        break;
                    }
                    case MSG_START_BATCH: {
                        // Batch start queues startPatrolTask on the worker.
                        startStatusTask();
                        uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                        break;
                    }
                    case MSG_LOAD_DEVICE_DATA:
                        loadDeviceData();
                        break;
                    case MSG_CHECK_ZIP: {
                        finishZipIfComplete();
                        break;
                    }
                    case MSG_SHOW_CANCEL_DIALOG:
                        // obj holds the index at the time the message was sent, not the index at
                        // handling time.
                        int position = (Integer) msg.obj;
                        DeviceItem deviceItem = deviceList.get(position);
                        if (deviceItem != null && deviceItem.device != null) {
                            showCancelDialog(deviceItem.device);
                        }
                        break;
                    case MSG_FINISH: {
                        // Only one finish task may poll the transfer, so any earlier one is
                        // cancelled before a new one is scheduled.
                        if (progressFinishTask != null) {
                            progressFinishTask.cancelFuture(true);
                            progressFinishTask = null;
                        }
                        progressFinishTask = new ProgressFinishTask();
                        TaskScheduler.scheduleRepeating(progressFinishTask, 300L);
                        // The log download is queued on the worker; it runs after
                        // singlePatrolTask, which sent this message and then leaves its loop, has
                        // returned.
                        postDownloadTask();
                        break;
                    }
                    case MSG_SUCCESS:
                        markDeviceSucceeded();
                        break;
                    case MSG_DOWNLOAD_FAIL:
                        markDeviceFailed();
                        break;
                    case MSG_FAIL_ALL:
                        markAllFailed();
                        break;
                    case MSG_REFRESH_LIST: {
                        refreshDeviceList();
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }
    
    /**
     * stopSucceeded is the result of the stop command. Remaining devices become 5 (cancelled) when
     * it succeeded and 6 (stop failed) when it did not. In inverter mode resetPatrolState sets
     * stopped first, so the markDeviceFailed calls in the loop change no counter.
     */
    private void finishPatrolUi(boolean stopSucceeded) {
        if (!isInverterMode) {
            addButton.setBackgroundResource(R.drawable.icon_add);
        } else {
            resetPatrolState();
        }
        patrolRunning = false;
        // Example: 5 devices with the index at 2 and a successful stop turn items 2, 3 and 4 into
        // status 5 and raise handledCount by 3; items before the index keep their results.
        if (currentPatrolPosition < deviceList.size()) {
            for (int i = currentPatrolPosition; i < deviceList.size(); i++) {
                if (stopSucceeded) {
                    deviceList.get(i).status = 5;
                } else {
                    deviceList.get(i).status = 6;
                }
                handledCount++;
                markDeviceFailed();
            }
            // The zip check decides whether logs saved before the stop get packed.
            uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
            deviceAdapter.notifyDataSetChanged();
        }
        stopped = true;
    }
    
    /**
     * Handles MSG_CHECK_ZIP, which many paths send. It acts only when handledCount is nonzero and
     * equals failedCount, and zips only if a log was saved.
     */
    private void finishZipIfComplete() {
        LogUtils.logInfo("zip patrolCount = " + failedCount + " hasResultDeviceNum = "
                + handledCount);
        // Example: three devices whose status phases all ended give failedCount 3; after two saved
        // logs and one failed download handledCount is 3 too, so the run ends and the two logs are
        // zipped.
        if (handledCount != 0 && handledCount == failedCount) {
            patrolRunning = false;
            stopped = true;
            if (savedCount > 0) {
                packAndSaveZip();
            }
            if (!isInverterMode) {
                addButton.setBackgroundResource(R.drawable.icon_add);
            } else {
                resetPatrolState();
            }
        }
    }
    
    /**
     * Swaps between the list and the empty view; the adapter is notified only when there are
     * items.
     */
    private void refreshDeviceList() {
        if (deviceList != null && deviceList.size() > 0) {
            emptyView.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
            deviceAdapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            deviceListView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Handles MSG_FAIL_ALL after a failed batch status read. Every device from the current index on
     * becomes -4 and counts as failed.
     */
    private void markAllFailed() {
        addButton.setBackgroundResource(R.drawable.icon_add);
        patrolRunning = false;
        if (currentPatrolPosition < deviceList.size()) {
            // Example: 4 devices with the index at 1 turn items 1 to 3 into -4 and raise
            // handledCount by 3; item 0 keeps its result.
            for (int i = currentPatrolPosition; i < deviceList.size(); i++) {
                deviceList.get(i).status = -4;
                handledCount++;
                markDeviceFailed();
            }
            uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
            deviceAdapter.notifyDataSetChanged();
        }
        stopped = true;
    }
    
    /**
     * Zips the temp folder of per-device logs into the site folder, asks the media scanner to
     * index the zip and the folder, then deletes the temp folder. It runs on the UI thread through
     * MSG_CHECK_ZIP.
     */
    protected void packAndSaveZip() {
        String site = getSiteTempDirPath(); // temporary on-site directory.
        File file = new File(getSiteDirPath());
        // A plain file with the folder's name is deleted so mkdirs can create the folder in its
        // place.
        if (file.exists() && !file.isDirectory()) {
            boolean deletefile = file.delete();
            LogUtils.logInfo("delete same name file is " + deletefile);
        }
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtils.logInfo("on-site mkdir fail!");
            }
        }
        // use current time as file name.
        String time = getTimestamp();
        StringBuffer sb = new StringBuffer();
        siteDirPath = getSiteDirPath();
        sb.append(siteDirPath).append("inspect_");
        // The selected device name, when set, goes between "inspect_" and the timestamp.
        if (!TextUtils.isEmpty(DeviceUtil.getSelectedDeviceName())) {
            sb.append(DeviceUtil.getSelectedDeviceName()).append("_");
        }
        zipPath = sb.append(time).append(".zip").toString();
        // Removes every whitespace character from the whole path, including any inside the device
        // name or storage path. Example: a name "Site A" gives "inspect_SiteA_" followed by the
        // timestamp.
        zipPath = zipPath.replaceAll("\\s*", "");
        LogUtils.logInfo(" foldPath == " + site);
        LogUtils.logInfo("save zipPath:" + zipPath);
        LogUtils.reportSuccess("save zipPath:" + zipPath);
        // compress and notify.
        compressAndNotify(site, zipPath);
        LogUtils.scanMediaFile(siteDirPath);
        MediaScannerConnection.scanFile(MyApplication.getInstance().getApplicationContext(),
                new String[] {zipPath}, null, null);
        LogUtils.logInfo("save site success!");
        LogUtils.reportSuccess("save site success!");
        // delete original files.
        boolean deleted = deleteRecursively(new File(site));
        if (!deleted) {
            LogUtils.logInfo("SmartLoggerPatrolActivity:delete file is faile");
        }
        // Reset so further MSG_CHECK_ZIP messages cannot zip the same run again.
        handledCount = 0;
    }
    
    /**
     * Local time to the second as 14 digits, year first, so names made on one day sort by time.
     */
    private String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }
    
    /**
     * Deletes files and folders depth first. The result is that of deleting the top path only;
     * results for children are ignored. It returns false when the path is missing or its listing
     * is null.
     */
    private boolean deleteRecursively(File path) {
        if (!path.exists()) {
            LogUtils.logInfo("file is not exists");
            return false;
        }
        if (path.isDirectory()) {
            String[] children = path.list();
            if (children != null) {
                if (children.length == 0) {
                    return path.delete();
                }
                for (int i = 0; i < children.length; i++) {
                    deleteRecursively(new File(path, children[i]));
                }
                return FileUtils.deleteFile(path);
            }
        } else if (path.isFile()) {
            return path.delete();
        }
        return false;
    }
    
    /**
     * Runs on its own thread. It writes "1" to the patrol command address (starting writes "0"),
     * with the device selected and the operating flag held for the write. MSG_PATROL_STOPPED is
     * posted only when neither back nor the batch round limit caused the stop.
     */
    private void sendStopCommand(final DeviceInfo device) {
        new Thread() {
            @Override
            public void run() {
                // The frame head selects this device for the write and is set back before the
                // loading flag is cleared.
                setRegisterMode(device);
                RegisterWriter writer = new RegisterWriter();
                boolean result = true;
                InverterConfig.setLoading(true, 998);
                RegisterData registerData = writer.writeValue(InverterConfig.getCurrentActivity(),
                        DeviceUtil.getTimeAddrD(), 1, "1", 1, false, 0);
                resetRegisterMode();
                InverterConfig.setLoading(false, 998);
                // A null reply counts as a failed stop, which finishPatrolUi shows as status 6.
                if (registerData == null || !registerData.isSuccess()) {
                    result = false;
                }
                if (!stopRequested && !cancelFlag) {
                    
                    Message msg = uiHandler.obtainMessage();
                    msg.what = MSG_PATROL_STOPPED;
                    patrolRunning = false;
                    deviceDone = false;
                    msg.obj = result;
                    uiHandler.sendMessage(msg);
                }
                // Cleared by every stop thread, so one cancelFlag suppresses a single
                // MSG_PATROL_STOPPED.
                cancelFlag = false;
                LogUtils.logInfo("on-site sendStopCmd" + registerData);
                LogUtils.reportSuccess("on-site sendStopCmd" + registerData);
                dismissProgressDialog();
            }
        }.start();
    }
    
    /**
     * Batch cancel path. It writes "1" to the patrol command address through the attribute service
     * with frame head 0, so no single device is selected, and posts MSG_PATROL_STOPPED unless back
     * was pressed. Unlike sendStopCommand it does not check cancelFlag.
     */
    private void startSingleRegister() {
        new Thread() {
            @Override
            public void run() {
                FrameHead.setHead((byte) 0);
                if (inverterService == null) {
                    inverterService = new AttrRangeService(SmartLoggerPatrolActivity.this,
                            SmartLoggerPatrolActivity.this);
                }
                LogUtils.logInfo("--->3");
                RegisterData registerData = inverterService.fetchRegisterValue(
                        DeviceUtil.getTimeAddrD(), 1, "1", 1);
                boolean isSuccess = registerData != null && registerData.isSuccess();
                if (!stopRequested) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = MSG_PATROL_STOPPED;
                    patrolRunning = false;
                    msg.obj = isSuccess;
                    uiHandler.sendMessage(msg);
                }
                super.run();
            }
        }.start();
        
    }
    
    /**
     * Cancel confirmation. A first press while the device is still in its status phase sets
     * deviceDone and sends the stop: sendStopCommand for single runs, startSingleRegister for
     * batch runs. Later presses only close the dialog. Any open dialog of either kind is closed
     * before this one shows.
     */
    private void showProgressDialog(String msg, final DeviceInfo device) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (failReasonDialog != null && failReasonDialog.isShowing()) {
            failReasonDialog.dismiss();
        }
        progressDialog = new TipDialog(this, msg, true, true) {
            
            @Override
            public void onPositiveClick() {
                if (deviceDone) {
                    progressDialog.dismiss();
                    dismissProgressDialog();
                    
                } else {
                    deviceDone = true;
                    LogUtils.logInfo("---isSingle>2" + isSingle);
                    if (isSingle) {
                        sendStopCommand(device);
                    } else {
                        startSingleRegister();
                    }
                    progressDialog.dismiss();
                }
                // After back, the activity finishes at once, without waiting for the stop result.
                if (stopRequested) {
                    finish();
                }
            }
        };
        // With both switches off, only the dialog's button closes it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    protected void showCancelDialog(final DeviceInfo device) {
        // Dialogue loading : cancellation of the inspection plan, please
        // wait.
        showProgressDialog(getString(R.string.cancle_on_site_loading), device);
    }
    
    /**
     * Consumes every key: it returns true in all cases, so no key reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            // While patrolling, ask for a cancellation instead of leaving.
            stopRequested = true;
            if (patrolRunning) {
                Message msg = uiHandler.obtainMessage();
                msg.obj = currentPatrolPosition;
                msg.what = MSG_SHOW_CANCEL_DIALOG;
                uiHandler.sendMessage(msg);
            } else {
                finish();
            }
        }
        
        return true;
    }
    
    /**
     * True only for the eight listed status codes; StatusPollTask starts a patrol only when the
     * device reports one of them. Empty or null input gives false.
     */
    private boolean reportMessage(String deviceStatus) {
        String[] inspectionState = { "512", "513", "514", "1025", "1026", "1027", "1028", "1029" };
        if (TextUtils.isEmpty(deviceStatus)) {
            return false;
        }
        for (String state : inspectionState) {
            if (state.equals(deviceStatus)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Queues the status poll for the device on the worker. The running flag on the last single
     * task is cleared so its wait and finish steps give up when they next check it.
     */
    protected void startPatrol(DeviceInfo device) {
        if (workHandler != null) {
            workHandler.removeCallbacks(statusPollTask);
            statusPollTask.setDevice(device);
            LogUtils.logInfo("zxp--->3");
            // Stop a still running single patrol task before posting.
            if (singlePatrolTask != null && singlePatrolTask.isRunning()) {
                LogUtils.logInfo("The original runnable is still running , stop it");
                singlePatrolTask.setRunning(false);
            }
            workHandler.post(statusPollTask);
        }
    }
    
    /**
     * Update the progress bar.
     */
    private void startProgressPolling() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Steps the single-mode bar by 1 per tick and copies it to all items from the
                    // current index. It takes about 20 s at 333 ms per step to reach 60, then 3 s
                    // per step up to 90, about 90 s more.
                    while (progress < 90 && !stopped) {
                        if (patrolRunning) {
                            progress = progress + 1;
                            if (currentPatrolPosition < deviceList.size()) {
                                for (int i = currentPatrolPosition; i < deviceList.size(); i++) {
                                    deviceList.get(i).progress = progress;
                                }
                            }
                            int topDelayTime = 333;
                            if (progress >= 60) {
                                topDelayTime = 3000;
                            } else if (progress > 80) {
                                topDelayTime = 5000;
                            }
                            // A finished device ends this thread without setting finalProgress;
                            // SinglePatrolTask has set it.
                            if (deviceDone) {
                                return;
                            }
                            LogUtils.logInfo("Current patrol progress = " + progress);
                            uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                            Thread.sleep(topDelayTime);
                        }
                        if (progress < 90 && currentPatrolPosition < deviceList.size()) {
                            continue;
                        }
                        // Reaching 90 with the device still in its status phase pins finalProgress
                        // at 90.
                        if (!(deviceDone)) {
                            finalProgress = 90;
                        }
                        return;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("getProgress2 has exception");
                }
            }
        }.start();
    }
    
    /**
     * Runs on the worker from statusPollTask. It writes "0" to the patrol command address with the
     * device selected; on success the device shows status 2 and singlePatrolTask is queued to
     * follow it. A null reply leaves the device without a result and starts no next device.
     */
    private void startPatrolForDevice(DeviceInfo deviceInfo) {
        MyApplication.setInPatrol(true);
        if (inverterService == null) {
            inverterService = new AttrRangeService(SmartLoggerPatrolActivity.this,
                    SmartLoggerPatrolActivity.this);
        }
        deviceDone = false;
        setRegisterMode(deviceInfo);
        RegisterData registerData = inverterService.fetchRegisterValue(
                DeviceUtil.getTimeAddrD(), 1, "0", 1);
        resetRegisterMode();
        if (null != registerData) {
            // A failed write, or a stop that came first, ends the device; without a stop it
            // becomes -1 and setDeviceResult moves on to the next device.
            if (!registerData.isSuccess() || stopped) {
                LogUtils.logInfo("start patrol is fail,registerData.isSuccess():["
                        + registerData.isSuccess() + "];registerData.getData():"
                        + registerData.getData());
                deviceDone = true;
                if (!stopped) {
                    setDeviceResult(-1, deviceList.get(currentPatrolPosition).progress, true, true);
                    handledCount++;
                    failedCount++;
                    uiHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                    uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
                }
            } else {
                setDeviceResult(2, deviceList.get(currentPatrolPosition).progress, false, false);
                startSinglePatrolTask(deviceInfo);
            }
        }
    }
    
    /**
     * Sets status and progress of the item at currentPatrolPosition, leaving the list unchanged
     * when the index is out of range, and asks for a refresh. With nextDevice it moves on through
     * advanceToNextDevice.
     */
    protected void setDeviceResult(int result, int percent, boolean bool, boolean nextDevice) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (i == currentPatrolPosition) {
                deviceList.get(i).status = result;
                deviceList.get(i).progress = percent;
                break;
            }
        }
        LogUtils.logInfo("Result progress = " + percent);
        uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        if (!nextDevice) {
            return;
        }
        advanceToNextDevice();
    }
    
    /**
     * Locks on the class object so two threads cannot both advance the index. At the last index
     * nothing happens: example, with 3 devices at index 2 the index stays 2, and the run ends
     * through the zip check instead.
     */
    private void advanceToNextDevice() {
        synchronized (SmartLoggerPatrolActivity.class) {
            if (currentPatrolPosition < deviceList.size() - 1) {
                currentPatrolPosition++;
                uiHandler.sendEmptyMessage(MSG_START_DEVICE);
            } else {
                LogUtils.logInfo("patrol is complete>>>>>>" + currentPatrolPosition);
            }
        }
    }
    
    /**
     * True while the current device's status phase is open and the run is not cancelled.
     */
    private boolean isPatrolActive() {
        return !deviceDone && patrolRunning;
    }
    
    private boolean isRunningNotStopped() {
        return !stopped && patrolRunning;
    }
    
    /**
     * Results are sent to the UI only while the handler exists and the run is not stopped.
     */
    private boolean canNotifyHandler() {
        return uiHandler != null && !stopped;
    }
    
    /**
     * Sleeps up to 20 s in 1 s steps and returns early once patrolRunning is false, so a run that
     * goes on always waits the full 20 s before the first status read. An interrupt is logged and
     * the wait continues.
     */
    private void waitWhileRunning() {
        for (int i = 0; i < WAIT_TIMEOUT; i += 1000) {
            if (!patrolRunning) {
                LogUtils.logInfo("STOP WAITTING_TIME 2");
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtils.logInfo("runStatusIsNotNull InterruptedException e:" + e.getMessage());
            }
        }
    }
    
    /**
     * Replaced by startSinglePatrolTask for each device, so startPatrol's running check acts on
     * the task queued last.
     */
    private SinglePatrolTask singlePatrolTask = new SinglePatrolTask();
    
    /**
     * Queues a fresh task for the device; with one object per device, the running flag startPatrol
     * clears belongs only to the task queued last.
     */
    private void startSinglePatrolTask(DeviceInfo device) {
        if (workHandler != null) {
            workHandler.removeCallbacks(singlePatrolTask);
            singlePatrolTask = new SinglePatrolTask();
            singlePatrolTask.setDevice(device);
            singlePatrolTask.setRunning(true);
            workHandler.post(singlePatrolTask);
        }
    }
    
    /**
     * Clicks are ignored while the progress or result dialog is showing.
     */
    @Override
    public void onClick(View view) {
        if (!canHandleClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.back_bt) {
            stopRequested = true;
            if (patrolRunning) {
                Message msg = uiHandler.obtainMessage();
                msg.obj = currentPatrolPosition;
                msg.what = MSG_SHOW_CANCEL_DIALOG;
                uiHandler.sendMessage(msg);
            } else {
                finish();
            }
        } else if (id == R.id.skip_layout) {
            // These are cleared on every press of the add button, even when the press only cancels
            // or opens the popup.
            finishFlag = false;
            finalProgress = 0;
            failedCount = 0;
            handledCount = 0;
            //Press the button to start the inspection tour. 
            if (isInverterMode) {
                // Inverter mode starts only when idle with items and the index at 0, which
                // resetPatrolState restores after each run. Otherwise the press asks to cancel,
                // and stopRequested is cleared so the cancel dialog keeps the activity open.
                if (!patrolRunning && deviceList != null && deviceList.size() > 0
                        && currentPatrolPosition == 0) { // start
                    stopped = false;
                    patrolRunning = true;
                    progress = 0;
                    LogUtils.logInfo("启动巡检");
                    for (int i = 0; i < deviceList.size(); i++) {
                        LogUtils.logInfo("DeviceName[" + i + "]:["
                                + deviceList.get(i).device.getDeviceName() + "]");
                        deviceList.get(i).progress = 0;
                    }
                    uiHandler.sendEmptyMessage(MSG_START_DEVICE);
                    uiHandler.sendEmptyMessage(MSG_SHOW_CANCEL_ICON);
                } else if (deviceList != null
                        && currentPatrolPosition < deviceList.size()) {
                    stopRequested = false;
                    LogUtils.logInfo("巡检停止1");
                    Message msg = uiHandler.obtainMessage();
                    msg.obj = currentPatrolPosition;
                    msg.what = MSG_SHOW_CANCEL_DIALOG;
                    uiHandler.sendMessage(msg);
                }
            } else {
                // Outside inverter mode an idle press toggles the choice popup and a press during
                // a run asks to cancel.
                if (!patrolRunning) {
                    if (filterPopup == null) {
                        initFilterPopup();
                    }
                    if (filterPopup.isShowing()) {
                        filterPopup.dismiss();
                    } else {
                        filterPopup.showAsDropDown(addButton, 0, themeHelper.scaleHeightDiagonal(1));
                    }
                } else {
                    if (currentPatrolPosition < deviceList.size()) {
                        Message msg = uiHandler.obtainMessage();
                        msg.obj = currentPatrolPosition;
                        msg.what = MSG_SHOW_CANCEL_DIALOG;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        } else if (id == R.id.choose_one_device) {
            // These views live in filterPopup, so it exists when they are clicked.
            openDeviceChooser(0);
            filterPopup.dismiss();
        } else if (id == R.id.choose_more_device) {
            openDeviceChooser(1);
            filterPopup.dismiss();
        }
    }
    
    /**
     * Restores the frame head, removes pending worker tasks, cancels the finish timer and quits
     * the worker looper. Threads started with new Thread are not stopped here; they end when their
     * loops see patrolRunning or stopped.
     */
    @Override
    protected void onDestroy() {
        resetRegisterMode();
        if (workHandler != null && statusPollTask != null) {
            workHandler.removeCallbacks(statusPollTask);
            statusPollTask = null;
        }
        if (pendingTask != null && workHandler != null) {
            workHandler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        if (downloadTask != null && workHandler != null) {
            workHandler.removeCallbacks(downloadTask);
            downloadTask = null;
        }
        if (progressFinishTask != null) {
            progressFinishTask.cancelFuture(true);
            progressFinishTask = null;
        }
        if (workThread != null) {
            workThread.quit();
        }
        super.onDestroy();
    }
    
    /**
     * Value 0 asks the chooser for one device and any other value for several; request code 0 is
     * the one onActivityResult handles.
     */
    private void openDeviceChooser(int value) {
        isSingle = value == 0;
        Intent intent = new Intent(this, SmartLoggerSourthDeviceChooseActivity.class);
        intent.putExtra("isSingle", isSingle);
        startActivityForResult(intent, 0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that carries data restarts the run, whatever resultCode is. Queued messages
        // from the previous run are dropped so they cannot act on the new list. MSG_CHECK_ZIP,
        // MSG_REFRESH_LIST, MSG_LOAD_DEVICE_DATA and MSG_FAIL_ALL are not removed.
        if (requestCode == 0 && data != null) {
            uiHandler.removeMessages(MSG_START_DEVICE);
            uiHandler.removeMessages(MSG_START_BATCH);
            uiHandler.removeMessages(MSG_SHOW_CANCEL_DIALOG);
            uiHandler.removeMessages(MSG_FINISH);
            uiHandler.removeMessages(MSG_SUCCESS);
            uiHandler.removeMessages(MSG_DOWNLOAD_FAIL);
            uiHandler.removeMessages(MSG_PATROL_STOPPED);
            uiHandler.removeMessages(MSG_SHOW_CANCEL_ICON);
            currentPatrolPosition = 0;
            failCount = 0;
            successCount = 0;
            // Set before the list is known so the start message queued below can begin the first
            // device.
            patrolRunning = true;
            handledCount = 0;
            savedCount = 0;
            stopped = false;
            allProgress = 0;
            progress = 0;
            failedCount = 0;
            failDeviceView.setText(String.valueOf(failCount));
            successDeviceView.setText(String.valueOf(successCount));
            uiHandler.sendEmptyMessage(MSG_SHOW_CANCEL_ICON);
            deviceList.clear();
            Bundle bundle = data.getBundleExtra("data");
            List<DeviceInfo> devices = null;
            if (bundle != null) {
                // Unchecked cast of the list stored under "deviceList" in the "data" bundle.
                devices = (List<DeviceInfo>) bundle.get("deviceList");
            }
            // With no devices the list stays empty. patrolRunning is cleared, and MSG_START_DEVICE
            // finds nothing to start.
            if (devices != null && devices.size() > 0) {
                for (DeviceInfo device : devices) {
                    // Status 0 shows each row as inspecting, with the spinner.
                    deviceList.add(new DeviceItem(device, 0, false, 0));
                }
                
            }
            if (deviceList.isEmpty()) {
                patrolRunning = false;
            }
            remainingCount = deviceList.size();
            totalDeviceView.setText(String.valueOf(remainingCount));
            // Devices run one at a time through MSG_START_DEVICE, or all together through
            // MSG_START_BATCH and startPatrolTask.
            if (isSingle) {
                uiHandler.sendEmptyMessage(MSG_START_DEVICE);
            } else {
                uiHandler.sendEmptyMessage(MSG_START_BATCH);
            }
        }
        // The list is refreshed after any result, also a cancelled chooser with no data.
        uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * -2 is the wrap-content size for both dimensions. The popup closes on outside touches; the
     * background drawable is set because PopupWindow needs one for outside touches to dismiss it
     * on older platform versions.
     */
    private void initFilterPopup() {
        filterPopup = new PopupWindow(-2, -2);
        LayoutInflater songLayoutInflater = LayoutInflater.from(this);
        View ddetailsView = songLayoutInflater.inflate(R.layout.xj_filter_item, null);
        LinearLayout layout = (LinearLayout) ddetailsView.findViewById(R.id.main);
        themeHelper.adjustView(layout);
        chooseOneLayout = (LinearLayout) ddetailsView.findViewById(R.id.choose_one_device);
        chooseOneLayout.setOnClickListener(this);
        chooseMoreLayout = (LinearLayout) ddetailsView.findViewById(R.id.choose_more_device);
        chooseMoreLayout.setOnClickListener(this);
        filterPopup.setContentView(ddetailsView);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setBackgroundDrawable(new BitmapDrawable());
    }
    
    /**
     * Choose whether to display the name of the device or device type.<br>
     */
    private String formatDeviceName(boolean isName, String deviceTypeName, String com,
            String address) {
        StringBuffer devName = new StringBuffer();
        // Example: name "Meter", port "2" and address "5" give "Meter(COM2-5)"; with isName true
        // the name is returned unchanged.
        if (!isName) {
            devName.append(deviceTypeName).append("(COM").append(com).append("-").append(address)
                    .append(")");
            return devName.toString();
        } else {
            return deviceTypeName;
        }
    }
    
    /**
     * called in ListView to display device icons.<br>
     */
    private void setDeviceIcon(int position, ImageView view) {
        if (!TextUtils.isEmpty(deviceList.get(position).device.getRunningStatus())) {
            // A status that is not a decimal integer throws NumberFormatException here. Codes 512
            // to 514 pick the "45057" image, 45056 picks "45056", and every other code picks
            // "45058".
            int status = Integer.parseInt(deviceList.get(position).device.getRunningStatus());
            switch (status) {
                case 512:
                case 513:
                case 514:
                    view.setImageResource(MyApplication.getInverterStatusImage(
                            deviceList.get(position).device.getDeviceTypeNo(), "45057",
                            deviceList.get(position).device));
                    break;
                case 45056:
                    view.setImageResource(MyApplication.getInverterStatusImage(
                            deviceList.get(position).device.getDeviceTypeNo(), "45056",
                            deviceList.get(position).device));
                    break;
                default:
                    view.setImageResource(MyApplication.getInverterStatusImage(
                            deviceList.get(position).device.getDeviceTypeNo(), "45058",
                            deviceList.get(position).device));
                    break;
            }
        } else {
            view.setImageResource(MyApplication.getInverterStatusImage(
                    deviceList.get(position).device.getDeviceTypeNo(), "45058",
                    deviceList.get(position).device));
        }
    }
    
    /**
     * Draws the status text, icon and colour for the item's code: 4 success, 6 stop failed, -4 and
     * -1 patrol failed, 0, 1 and 2 inspecting, 3 log download, -3 download failed, 5 cancelled,
     * 512 waiting. Failure codes also switch the bar to the fail style. Any other code leaves the
     * recycled text and icon as they were.
     */
    private void updateDeviceStatusView(Context context, int position, TextView txt,
            ImageView img, ProgressBar progressBar) {
        if (deviceList.get(position).status == 4) {
            txt.setText(getString(R.string.patrol_success));
            img.setBackgroundResource(R.drawable.icon_success);
            txt.setTextColor(Color.GREEN);
        } else if (deviceList.get(position).status == 6) {
            progressBar.setProgressDrawable(context.getResources().getDrawable(
                    R.drawable.progress_bar_fail_style));
            txt.setText(getString(R.string.site_hint_stop_fail));
            img.setBackgroundResource(R.drawable.icon_fail);
            txt.setTextColor(Color.RED);
        } else if (deviceList.get(position).status == -4) {
            progressBar.setProgressDrawable(context.getResources().getDrawable(
                    R.drawable.progress_bar_fail_style));
            txt.setText(getString(R.string.patrol_fail));
            img.setBackgroundResource(R.drawable.icon_fail);
            txt.setTextColor(Color.RED);
        } else if (deviceList.get(position).status == 1) {
            txt.setText(getString(R.string.inspecting));
            img.setBackgroundResource(R.drawable.icon_doing);
            txt.setTextColor(Color.GREEN);
        } else if (deviceList.get(position).status == -1) {
            progressBar.setProgressDrawable(context.getResources().getDrawable(
                    R.drawable.progress_bar_fail_style));
            txt.setText(getString(R.string.patrol_fail));
            img.setBackgroundResource(R.drawable.icon_fail);
            txt.setTextColor(Color.RED);
        } else if (deviceList.get(position).status == 2) {
            txt.setText(getString(R.string.inspecting));
            img.setBackgroundResource(R.drawable.icon_doing);
            txt.setTextColor(Color.GREEN);
        } else if (deviceList.get(position).status == 3) {
            txt.setText(getString(R.string.log_download));
            img.setBackgroundResource(R.drawable.icon_doing);
            txt.setTextColor(Color.GREEN);
        } else if (deviceList.get(position).status == -3) {
            txt.setText(getString(R.string.file_download_fail));
            img.setBackgroundResource(R.drawable.icon_fail);
            progressBar.setProgressDrawable(context.getResources().getDrawable(
                    R.drawable.progress_bar_fail_style));
            txt.setTextColor(Color.RED);
        } else if (deviceList.get(position).status == 0) {
            txt.setText(getString(R.string.inspecting));
            img.setBackgroundResource(R.drawable.icon_doing);
            txt.setTextColor(Color.GREEN);
        } else if (deviceList.get(position).status == 5) {
            txt.setText(getString(R.string.has_cancel));
            progressBar.setProgressDrawable(context.getResources().getDrawable(
                    R.drawable.progress_bar_fail_style));
            img.setBackgroundResource(R.drawable.icon_fail);
            txt.setTextColor(Color.RED);
        } else if (deviceList.get(position).status == 512) {
            txt.setText(getString(R.string.device_waitting));
            img.setBackgroundResource(R.drawable.icon_doing);
            txt.setTextColor(Color.GREEN);
        }
    }
    
    /**
     * Queues downloadTask on the worker; removing it first keeps a single pending download.
     */
    private void postDownloadTask() {
        if (workHandler != null) {
            workHandler.removeCallbacks(downloadTask);
            workHandler.post(downloadTask);
        }
    }
    
    /**
     * Folder that keeps the finished zips.
     */
    private String getSiteDirPath() {
        return StoragePathManager.getInstance().getPath2() + "/inverterapp/SiteTest/";
    }
    
    /**
     * Folder of per-device log folders; packAndSaveZip zips and then deletes it.
     */
    private String getSiteTempDirPath() {
        return StoragePathManager.getInstance().getPath2() + "/inverterapp/SiteTestTemp/";
    }
    
    /**
     * Compression errors are only logged. In finally, if the current activity is still of this
     * class, the result is shown on the UI thread: the dialog is closed, then a share dialog gives
     * the counts and the path.
     */
    private void compressAndNotify(String folderPath, String zipFilePath) {
        try {
            new ZipUtil(zipFilePath).compressDirectory(folderPath);
        } catch (Exception e) {
            LogUtils.logInfo("method name --> zipFile :" + e.getMessage());
        } finally {
            if (isInPatrolActivity("1627")) {
                InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logInfo("Inverter site Download Success ,Save Path:" + zipPath);
                        LogUtils.reportSuccess("Inverter site Download Success ,Save Path:" + zipPath);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // This pause runs on the UI thread and blocks it for 200 ms.
                        SystemClock.sleep(200L);
                        String result = getString(R.string.sl_configure_report_status0)
                                + successCount + "," + getString(R.string.fail) + failCount;
                        // The shown path starts at "inverterapp". Example:
                        // "X/inverterapp/SiteTest/a.zip" shows as "inverterapp/SiteTest/a.zip"; a
                        // path without it is shown whole.
                        String message = zipPath.contains("inverterapp")
                                ? result + "\n" + getString(R.string.file_save_path)
                                        + "inverterapp" + zipPath.split("inverterapp")[1]
                                : result + "\n" + getString(R.string.file_save_path) + zipPath;
                        if (isInPatrolActivity("1669")) {
                            FileShareHelper.create(SmartLoggerPatrolActivity.this, message,
                                    siteDirPath, zipPath, false).showDialog();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Checks only the type of the activity InverterConfig holds, not that it is this instance. The
     * string goes to the log only.
     */
    private boolean isInPatrolActivity(String line) {
        if (InverterConfig.getCurrentActivity() != null
                && InverterConfig.getCurrentActivity() instanceof SmartLoggerPatrolActivity) {
            LogUtils.logInfo("isInSmartLoggerPatrolActivity = true>>>>>lines" + line);
            return true;
        }
        LogUtils.logInfo("isInSmartLoggerPatrolActivity = false>>>>>lines" + line);
        return false;
    }
    
    /**
     * One list row: the device with its bar percent and status code.
     */
    static class DeviceItem {
        
        DeviceInfo device;
        
        /**
         * Bar percent, 0 to 100 in normal use; getView clamps larger values to 100 after drawing
         * the bar.
         */
        int progress;
        
        /**
         * Status code as drawn by updateDeviceStatusView; isValidLevel decides whether the row
         * spins.
         */
        int status;
        
        public DeviceItem(DeviceInfo deviceInfo, int progressInt, boolean isFail, int statusInt) {
            device = deviceInfo;
            progress = progressInt;
            status = statusInt;
        }
        
        @Override
        public String toString() {
            if (device != null)
                return device.toString();
            else
                return super.toString();
        }
    }
    
    /**
     * Adapter over deviceList of the outer activity; it reads the list directly, so it must be
     * notified after each change.
     */
    class DeviceAdapter extends BaseAdapter {
        
        private Context context;
        
        private Animation rotateAnimation = null;
        
        private HashMap<Integer, Integer> statusMap = new HashMap<Integer, Integer>();
        
        public DeviceAdapter(Context context) {
            
            this.context = context;
            statusMap.put(Integer.valueOf(0), R.drawable.inverter_running);
            statusMap.put(Integer.valueOf(1), R.drawable.inverter_offline);
            statusMap.put(Integer.valueOf(2), R.drawable.inverter_standby);
            statusMap.put(Integer.valueOf(3), R.drawable.inverter_normal);
            statusMap.put(Integer.valueOf(4), R.drawable.inverter_loading);
            statusMap.put(Integer.valueOf(5), R.drawable.inverter_stop);
        }
        
        @Override
        public int getCount() {
            return deviceList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return deviceList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Rows are recycled through ViewHolder, so every field is set again on each call: bar
         * reset, icon, name, progress, status views and spinner.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(context);
            
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.xj_item_layout, null);
                holder.logoView = (ImageView) convertView.findViewById(R.id.device_logo);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                holder.stateView = (TextView) convertView.findViewById(R.id.patrol_state);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.device_progress);
                holder.progressTextView = (TextView) convertView.findViewById(R.id.progress_text);
                holder.progressTextView.setText("0%");
                holder.statusImageView = (ImageView) convertView.findViewById(R.id.status_img);
                // In inverter mode the status image stays hidden until a run starts.
                if (isInverterMode) {
                    holder.statusImageView.setVisibility(View.GONE);
                    holder.progressTextView.setText("");
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            setDeviceIcon(position, holder.logoView);
            
            // Reset because a recycled row may still show the previous item's progress.
            holder.progressBar.setProgress(0);
            holder.progressTextView.setText("0%");
            if (isInverterMode) {
                if (patrolRunning) {
                    holder.statusImageView.setVisibility(View.VISIBLE);
                }
            }
            String devName = deviceList.get(position).device.getDeviceName();
            boolean isNullName = false;
            // With an empty name and an empty port the empty name is kept; with a port the row
            // shows name(COMport-address).
            if (devName == null || devName.equals("")) {
                isNullName = TextUtils.isEmpty(deviceList.get(position).device.getPort());
                devName = formatDeviceName(isNullName,
                        deviceList.get(position).device.getDeviceName(),
                        deviceList.get(position).device.getPort(),
                        deviceList.get(position).device.getPhysicalAddress());
            }
            holder.nameView.setText(devName);
            
            holder.progressBar.setProgressDrawable(context.getResources().getDrawable(
                    R.drawable.seekbar_define_style));
            if (deviceList.get(position) != null && deviceList.get(position).progress > 0) {
                // The bar is set before the clamp; ProgressBar caps values at its maximum.
                // Example: 120 shows a full bar and the text "100%", and the stored value becomes
                // 100.
                holder.progressBar.setProgress(deviceList.get(position).progress);
                if (deviceList.get(position).progress > 100) {
                    deviceList.get(position).progress = 100;
                }
                holder.progressTextView.setText(String.valueOf(deviceList.get(position).progress)
                        + "%");
            } else if (deviceList.get(position) == null) {
                holder.progressBar.setProgress(0);
                holder.progressTextView.setText("0%");
            }
            
            updateDeviceStatusView(context, position, holder.stateView, holder.statusImageView,
                    holder.progressBar);
            // Statuses 0 to 3 spin; the shared animation object is created once per adapter.
            if (isValidLevel(deviceList.get(position).status)) {
                if (rotateAnimation == null) {
                    rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(800);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                }
                // Starting only when not already running keeps the spin smooth across the frequent
                // MSG_REFRESH_LIST refreshes.
                if (holder.statusImageView.getAnimation() == null
                        || !holder.statusImageView.getAnimation().hasStarted()) {
                    holder.statusImageView.startAnimation(rotateAnimation);
                }
            } else {
                holder.statusImageView.clearAnimation();
            }
            return convertView;
        }
        
        public class ViewHolder {
            
            TextView stateView;
            
            ImageView logoView;
            
            TextView nameView;
            
            ProgressBar progressBar;
            
            TextView progressTextView;
            
            ImageView statusImageView;
        }
    }
    
    /**
     * Follows one device on the worker after a successful start. It starts the bar, waits up to 20
     * s, then reads the running status: while it reads "1536" it rereads every 5 s; any other
     * value means the device is done, so after the bar reaches 60 it sends MSG_FINISH, which
     * starts the log download.
     */
    class SinglePatrolTask implements Runnable {
        private DeviceInfo device = null;
        
        /**
         * Cleared from startPatrol when a newer device starts; volatile so the wait loop sees the
         * change.
         */
        private volatile boolean running = true;
        
        /**
         * Sets the device to patrol.
         */
        public void setDevice(DeviceInfo device) {
            this.device = device;
        }
        
        /**
         * Sets whether the task keeps running.
         */
        public void setRunning(boolean runningStatus) {
            this.running = runningStatus;
        }
        
        /**
         * Returns whether the task keeps running.
         */
        public boolean isRunning() {
            return running;
        }
        
        @Override
        public void run() {
            LogUtils.logInfo("[isSingle = true] start patrol ok>>>>>" + device.getDeviceName());
            startProgressPolling();
            try {
                // The 20 s wait roughly matches the 20 s the bar needs to reach 60.
                waitWhileRunning();
                LogUtils.logInfo("[isSingle = true] waitting 16 sec >>>>>" + device.getDeviceName());
                while (isPatrolActive()) {
                    RegisterReader2 reader2 = new RegisterReader2();
                    // With no current activity the device is ended without a result.
                    if (InverterConfig.getCurrentActivity() != null && !deviceDone) {
                        InverterConfig.setLoading(true, 998);
                        setRegisterMode(device);
                        int address = DeviceUtil.getRunningStatusAddr(device);
                        RegisterData registerData = reader2.readRegisterByAddress(
                                InverterConfig.getCurrentActivity(), address, 1, 1, 1);
                        resetRegisterMode();
                        InverterConfig.setLoading(false, 998);
                        if (registerData != null) {
                            if (registerData.isSuccess()) {
                                LogUtils.logInfo("[isSingle = true] getRunningStatus >>>>>"
                                        + device.getDeviceName() + ":" + registerData.getData());
                                String deviceStatus = registerData.getData();
                                if (!"1536".equals(deviceStatus)) {
                                    LogUtils.logInfo("Patrol executing status = " + running);
                                    if (isRunningNotStopped()) {
                                        // progress is raised by the thread started above; the
                                        // running and patrolRunning checks let a cancel or a newer
                                        // device end the wait.
                                        while (progress < 60 && running && patrolRunning) {
                                            // wait until the progress reaches 60
                                            Thread.sleep(333);
                                        }
                                        if (patrolRunning && running) {
                                            LogUtils.logInfo("patrol finish"
                                                    + registerData.getData());
                                            LogUtils.reportSuccess("patrol finish"
                                                    + registerData.getData());
                                            deviceDone = true;
                                            // Since the wait above held until 60, this value
                                            // passes ProgressFinishTask's check of at least 60.
                                            finalProgress = progress;
                                            // The device's status phase is over, so it counts
                                            // toward the zip check.
                                            failedCount++;
                                            if (canNotifyHandler()) {
                                                uiHandler.sendEmptyMessage(MSG_FINISH);
                                            }
                                        } else {
                                            LogUtils.logInfo("Patrol has been stopped : execute status = "
                                                    + running);
                                            return;
                                        }
                                    }
                                } else {
                                    // Still at "1536": wait 5 s, then the outer loop reads again.
                                    Thread.sleep(5000);
                                    LogUtils.logInfo("[isSingle = true]status is not !1536 and waitting 5 sec send again>>>>>"
                                            + device.getDeviceName());
                                }
                            } else {
                                // A failed read ends the device as -1 and moves on to the next
                                // one.
                                deviceDone = true;
                                if (!stopped) {
                                    setDeviceResult(-1,
                                            deviceList.get(currentPatrolPosition).progress, true,
                                            true);
                                    handledCount++;
                                    failedCount++;
                                    uiHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                                    uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
                                }
                            }
                        } else {
                            // A null reply leads to a write of "1" to register 49999; on success
                            // the login state is set to 0. The outer loop then reads again.
                            RegisterWriter writer = new RegisterWriter();
                            RegisterData rd = writer.writeValue(InverterConfig.getCurrentActivity(),
                                    49999, 1, "1", 1, true, 1);
                            if (rd != null && rd.isSuccess()) {
                                MyApplication.setLoginState(0);
                            }
                        }
                    } else {
                        deviceDone = true;
                    }
                }
            } catch (InterruptedException e) {
                LogUtils.logInfo("on-site read inverter state InterruptedException:"
                        + e.getMessage());
            }
        }
    }
    
    /**
     * Runs on the worker for each single-mode device. It reads the running status, at most twice,
     * updates the row icon if the status changed, then starts the patrol when reportMessage
     * accepts the status, or fails the device and moves on.
     */
    class StatusPollTask implements Runnable {
        private DeviceInfo device = null;
        
        public void setDevice(DeviceInfo device) {
            this.device = device;
        }
        
        @Override
        public void run() {
            LogUtils.reportSuccess("----------------inverter patrol------------------");
            LogUtils.logInfo("zxp--->4");
            int count = 0;
            boolean flag;
            RegisterData registerData;
            // A read of "1536" shows a notice for 4 s and reads again; example: "1536" twice ends
            // the loop after two reads, and since reportMessage rejects "1536" the device fails.
            do {
                InverterConfig.setLoading(true, 998);
                MyApplication.setInPatrol(true);
                RegisterReader2 reader2 = new RegisterReader2();
                int address = DeviceUtil.getRunningStatusAddr(device);
                setRegisterMode(device);
                registerData = reader2.readRegisterByAddress(InverterConfig.getCurrentActivity(),
                        address, 1, 1, 1);
                resetRegisterMode();
                InverterConfig.setLoading(false, 998);
                String data;
                flag = registerData == null
                        || !registerData.isSuccess()
                        || TextUtils.isEmpty((data = registerData.getData()))
                        || !"1536".equals(data);
                if (!flag) {
                    ProgressUtil.showProgress(getString(R.string.ips_loading_msg), false);
                    DeviceCapabilityService.sleepMillis(4000);
                    ProgressUtil.hideProgress();
                }
            } while (++count < 2 && !flag);
            // The icon follows the newly read status.
            if (isChanged(registerData, deviceList, currentPatrolPosition)) {
                deviceList.get(currentPatrolPosition).device.setRunningStatus(registerData.getData());
                uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            }
            if (registerData != null && registerData.isSuccess()
                    && reportMessage(registerData.getData())) {
                // A cancel during the reads leaves the device without a start or a result.
                if (!patrolRunning) {
                    return;
                }
                startPatrolForDevice(device);
            } else {
                LogUtils.logInfo("patrol >>>> Running Status is not 512 or 513 !!");
                // setDeviceResult with nextDevice set starts the next device after the counts and
                // the zip check are queued.
                uiHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                handledCount++;
                failedCount++;
                uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
                setDeviceResult(-1, deviceList.get(currentPatrolPosition).progress, true, true);
                // In inverter mode the fail reason is shown on the UI thread, closing the progress
                // dialog and any earlier reason dialog.
                if (isInverterMode) {
                    InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isInPatrolActivity("1020")) {
                                if (failReasonDialog != null && failReasonDialog.isShowing()) {
                                    failReasonDialog.dismiss();
                                    failReasonDialog = null;
                                }
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                failReasonDialog = new TipDialog(SmartLoggerPatrolActivity.this,
                                        getString(R.string.fail_reason), true, false);
                                failReasonDialog.show();
                            }
                        }
                    });
                }
            }
        }
        
        /**
         * True when a reply with data differs from the item's stored status; false for a null
         * reply, null data or an index outside the list.
         */
        private boolean isChanged(RegisterData rd, List<DeviceItem> devs, int i) {
            return rd != null && rd.getData() != null && devs != null
                    && i < devs.size()
                    && !rd.getData().equals(devs.get(i).device.getRunningStatus());
        }
    }
    
    private StatusPollTask statusPollTask = new StatusPollTask();
    
    /**
     * True when neither the progress dialog nor the result dialog is showing.
     */
    private boolean canHandleClick() {
        return (progressDialog == null || !progressDialog.isShowing())
                && (resultDialog == null || !resultDialog.isShowing());
    }
    
    /**
     * Batch start failed: every item becomes -4 with progress 0. Both counters rise by one per
     * item, so the zip check finds them equal; with savedCount at 0 it ends the run without a zip.
     * Example: 4 items raise both by 4.
     */
    private void failAllRemaining() {
        for (int i = 0; i < deviceList.size(); i++) {
            deviceList.get(i).status = -4;
            deviceList.get(i).progress = 0;
            handledCount++;
            failedCount++;
        }
        uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
    }
    
    /**
     * Batch status phase for one device at a time. After the 20 s wait it reads each device until
     * it leaves "1536", counting it in failedCount; a failed read ends that device as -1. Then
     * startStatusTask2 downloads the logs.
     */
    private void checkStatusSequentially() {
        LogUtils.logInfo("Check inverter status one by one");
        // Counted afresh so it covers this run's status phase only.
        failedCount = 0;
        int waitTime = 0;
        while (waitTime < WAIT_TIMEOUT) {
            try {
                if (patrolRunning) {
                    Thread.sleep(1000);
                    waitTime += 1000;
                    continue;
                }
                LogUtils.logInfo("STOP WAITTING_TIME 3");
            } catch (InterruptedException e) {
                LogUtils.logInfo("on-site read inverter state InterruptedException:" + e.getMessage());
            }
            break;
        }
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceInfo device = deviceList.get(i).device;
            // Moving the index with the loop makes setDeviceResult and the progress tasks act on
            // this device.
            currentPatrolPosition = i;
            deviceDone = false;
            if (!patrolRunning) {
                break;
            }
            // At "1536" the device is read again after three 1 s sleeps, cut short by a cancel.
            while (!deviceDone && patrolRunning) {
                RegisterReader2 reader2 = new RegisterReader2();
                if (InverterConfig.getCurrentActivity() == null || deviceDone) {
                    deviceDone = true;
                    break;
                }
                InverterConfig.setLoading(true, 998);
                setRegisterMode(device);
                int address = DeviceUtil.getRunningStatusAddr(device);
                RegisterData registerData = reader2.readRegisterByAddress(
                        InverterConfig.getCurrentActivity(), address, 1, 1, 1);
                resetRegisterMode();
                InverterConfig.setLoading(false, 998);
                if (registerData != null) {
                    if (registerData.isSuccess()) {
                        String status = registerData.getData();
                        // Any value other than "1536" ends the device's status phase.
                        if (!"1536".equals(status)) {
                            failedCount++;
                            deviceDone = true;
                        } else {
                            int retryWait = 0;
                            while (retryWait < 3) {
                                try {
                                    if (patrolRunning) {
                                        Thread.sleep(1000);
                                        retryWait++;
                                        continue;
                                    }
                                    LogUtils.logInfo("STOP WAITTING_TIME");
                                } catch (InterruptedException e) {
                                    LogUtils.logInfo("on-site read inverter state InterruptedException:"
                                            + e.getMessage());
                                }
                                break;
                            }
                            LogUtils.logInfo("[isSingle = false] watiing 16sec and send try agin");
                        }
                    } else {
                        // A failed read ends this device as -1. The for loop moves on to the
                        // next device in the next round.
                        deviceDone = true;
                        failedCount++;
                        finishFlag = true;
                        if (!stopped) {
                            setDeviceResult(-1,
                                    deviceList.get(currentPatrolPosition).progress, true, false);
                            handledCount++;
                            uiHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                            uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
                        }
                    }
                } else {
                    RegisterWriter writer = new RegisterWriter();
                    RegisterData rd = writer.writeValue(InverterConfig.getCurrentActivity(),
                            49999, 1, "1", 1, true, 1);
                    if (rd != null && rd.isSuccess()) {
                        MyApplication.setLoginState(0);
                    }
                }
            }
        }
        // finishFlag makes the overall progress thread set allStatusDone and quit, which
        // startStatusTask2 waits for.
        finalProgress = allProgress;
        finishFlag = true;
        startStatusTask2(failedCount);
    }
    
    /**
     * Does nothing once stopped. Otherwise it waits for the overall bar thread to finish, then
     * downloads logs on the calling thread, one device after another, skipping devices marked -1
     * or -4. A cancel ends the loop at the next device.
     */
    private void startStatusTask2(int arg) {
        if (!stopped) {
            // Polls every 333 ms; a cancel ends the wait as well.
            while (!allStatusDone && patrolRunning) {
                DeviceCapabilityService.sleepMillis(333);
            }
            for (int i = 0; i < deviceList.size(); i++) {
                if (!patrolRunning) {
                    break;
                }
                LogUtils.logInfo("Current patrol device status = " + deviceList.get(i).status);
                if (!stopped && deviceList.get(i).status != -1
                        && deviceList.get(i).status != -4) {
                    // Track the download progress while fetching the log.
                    if (progressUpdater != null) {
                        progressUpdater.cancelFuture(true);
                        progressUpdater = null;
                    }
                    // The index and the new progress task both point at the device being
                    // downloaded.
                    currentPatrolPosition = i;
                    progressUpdater = new ProgressUpdateTask();
                    TaskScheduler.scheduleRepeating(progressUpdater, 300L);
                    downloadDeviceLog(deviceList.get(i).device);
                }
            }
        }
    }
    
    /**
     * Single-mode log download for the current device, queued by MSG_FINISH. It downloads file
     * "0x18" with the device selected, then either marks the device -3 or saves the raw bytes and
     * a CSV and marks it 4; both results start the next device.
     */
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            InverterConfig.setLoading(true, 998);
            DeviceInfo device = deviceList.get(currentPatrolPosition).device;
            setRegisterMode(device);
            byte[] contentArr = FileTransfer.downloadFile(InverterConfig.getCurrentActivity(), "0x18", null);
            resetRegisterMode();
            InverterConfig.setLoading(false, 998);
            if (contentArr != null) {
                LogUtils.logInfo("0x18 contentArr ->" + HexConvertUtil.bytesToSpacedHexUpper(contentArr));
            }
            // A null or empty reply, or the five-byte reply whose second byte is -63, counts as a
            // failed download.
            if (contentArr == null || contentArr.length == 0 || (contentArr.length == 5 && contentArr[1] == -63)) {
                if (!stopped) {
                    // Log file failed to download or invalid.
                    setDeviceResult(-3,
                            deviceList.get(currentPatrolPosition).progress, true, true);
                    handledCount++;
                    uiHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                    uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
                    FileTransfer.setCancelled(true);
                }
                return;
            }
            String contentString = ByteStream.bytesToString(contentArr);
            LogUtils.logInfo(contentArr.length + " -- " + contentString);
            
            // The log is saved only when FileTransfer.getCancelled() returns true and the run is
            // not stopped; otherwise the device gets no result here.
            if (contentArr != null && FileTransfer.getCancelled() && !stopped) {
                String foldPath = getSiteTempDirPath()
                        + deviceList.get(currentPatrolPosition).device.getDeviceEsn() + "_"
                        + getTimestamp() + "/";
                FileWriteUtil.writeBytes(contentArr, foldPath, "sun_inspect_rec.emap");
                writeCsvFile(contentArr, foldPath, "sun_inspect_rec.csv", device);
                if (currentPatrolPosition < deviceList.size() && !stopped) {
                    handledCount++;
                    savedCount++;
                    LogUtils.logInfo("Download file currentPatrolPosition "
                            + currentPatrolPosition);
                    uiHandler.sendEmptyMessage(MSG_SUCCESS);
                    // The zip check follows the last device only; the failure paths send it for
                    // every device.
                    if (currentPatrolPosition == deviceList.size() - 1) {
                        uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
                    }
                    // Status 4 with 100%, and the next device starts.
                    setDeviceResult(4, 100, true, true);
                }
            }
        }
    };
    
    /**
     * Queues the batch start on the worker, replacing any pending one.
     */
    private void startStatusTask() {
        // Query the inverter status and download the log files.
        if (workHandler != null) {
            workHandler.removeCallbacks(startPatrolTask);
            workHandler.post(startPatrolTask);
        }
    }
    
    /**
     * Batch status phase with multi-device queries. After the 20 s wait it reads all devices'
     * statuses each round in groups of BATCH_SIZE, counts those no longer at "1536", and ends when
     * all are counted; otherwise it sleeps 3 s and repeats. A finished phase sets the flags and
     * starts the log downloads.
     */
    private void checkStatusInBatches() {
        int waitTime = 0;
        try {
            for (; waitTime < WAIT_TIMEOUT; waitTime += 1000) {
                if (!patrolRunning) {
                    LogUtils.logInfo("STOP WAITTING_TIME 跨设备查询逆变器状态");
                    break;
                }
                Thread.sleep(1000);
            }
            if (null != deviceList && deviceList.size() > 0) {
                boolean isFinished = false;
                int searchTimes = 0;
                boolean isQuerySuccess = true;
                while (!isFinished && patrolRunning) {
                    failedCount = 0;
                    List<RegisterReadData> deviceRegisterList = new ArrayList<>();
                    for (int i = 0; i < deviceList.size(); i++) {
                        DeviceInfo device = deviceList.get(i).device;
                        // Logic addresses must parse as integers; a NumberFormatException is not
                        // caught by this method.
                        int logicAddr = Integer.parseInt(device.getLogicAddress());
                        LogUtils.logInfo("logicAddr:" + logicAddr);
                        deviceRegisterList.add(new RegisterReadData(
                                DeviceUtil.getRunningStatusAddr(device),
                                "InverterStatus" + logicAddr, 1, 1, 1, "", logicAddr));
                    }
                    
                    // Number of groups, rounded up: 85 devices give 85 / 40 = 2 plus 1 for the
                    // remainder, so 3.
                    int addSize = (deviceList.size() % BATCH_SIZE == 0) ? (deviceList.size() / BATCH_SIZE)
                            : (deviceList.size() / BATCH_SIZE + 1);
                    Map<String, String> dataMap = new HashMap<>();
                    try {
                        FrameHead.setHead((byte) 0);
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("getMultiStatus get deviceNum NumberFormatException");
                    }
                    for (int j = 0; j < addSize; j++) {
                        if (!isQuerySuccess) {
                            break;
                        }
                        List<RegisterReadData> list = new ArrayList<RegisterReadData>();
                        int len = deviceList.size();
                        int start = j * BATCH_SIZE;
                        // The last group takes what is left: with 85 devices and j = 2, start is
                        // 80 and the size is 5.
                        int dataSize = BATCH_SIZE <= len - start ? BATCH_SIZE
                                : (deviceList.size() - start);
                        for (int k = 0; k < dataSize; k++) {
                            int index = k + start;
                            LogUtils.logInfo("k + j * addSize:" + index);
                            list.add(deviceRegisterList.get(index));
                        }
                        MultiDeviceRegister multiDeviceRegister = new MultiDeviceRegister();
                        InverterConfig.setLoading(true, 998);
                        RegisterData registerData = multiDeviceRegister.getService(this, list, j,
                                false);
                        InverterConfig.setLoading(false, 998);
                        if (registerData.isSuccess()) {
                            dataMap.putAll(registerData.getCompoundReadsData());
                        } else {
                            LogUtils.logInfo("search running status is false");
                            // A failed batch marks every device failed through MSG_FAIL_ALL.
                            // isQuerySuccess stays false, so later rounds send no queries, and the
                            // loop runs until markAllFailed clears patrolRunning.
                            uiHandler.sendEmptyMessage(MSG_FAIL_ALL);
                            isFinished = false;
                            isQuerySuccess = false;
                            break;
                        }
                    }
                    searchTimes++;
                    for (int i = 0; i < deviceList.size(); i++) {
                        DeviceInfo device = deviceList.get(i).device;
                        int logicAddr = Integer.parseInt(device.getLogicAddress());
                        String hashKey = "InverterStatus" + logicAddr;
                        LogUtils.logInfo("[MulitInverterReadStatus]>>>>>>" + device.getDeviceName() + ":"
                                + dataMap.get(hashKey));
                        // Devices missing from the reply are neither counted nor stopped, so the
                        // round repeats for them.
                        if (dataMap.containsKey(hashKey)) {
                            if (!"1536".equals(dataMap.get(hashKey))) {
                                failedCount++;
                            } else {
                                // After 120 rounds, about 6 minutes of 3 s sleeps plus query time,
                                // devices still at "1536" are marked -4 and stopped. cancelFlag
                                // keeps the stop threads from posting MSG_PATROL_STOPPED.
                                if (searchTimes > 120) {
                                    deviceList.get(i).status = -4;
                                    cancelFlag = true;
                                    // failCount stops growing past the list size, and
                                    // remainingCount does not drop below 0.
                                    if (failCount <= deviceList.size()) {
                                        failCount = failCount + 1;
                                    }
                                    if (remainingCount > 0) {
                                        remainingCount = remainingCount - 1;
                                    }
                                    sendStopCommand(deviceList.get(i).device);
                                }
                            }
                        }
                    }
                    if (searchTimes > 120) {
                        LogUtils.logInfo("Patrol costs too many time,over 5 min. so break it ");
                        isFinished = true;
                        break;
                    }
                    // All devices counted means the status phase is over; the downloads start
                    // below.
                    if (failedCount == deviceList.size()) {
                        isFinished = true;
                    } else {
                        Thread.sleep(3000);
                    }
                }
                // Download the log files once all statuses are known.
                if (isFinished) {
                    finalProgress = allProgress;
                    finishFlag = true;
                    allStatusDone = true;
                    startStatusTask2(failedCount);
                }
            }
        } catch (InterruptedException e) {
            LogUtils.logInfo("on-site read inverter state InterruptedException:" + e.getMessage());
        }
        
    }
    
    /**
     * Batch start, posted by MSG_START_BATCH. It writes "0" to the patrol command address with frame head
     * 0. On success it starts the overall progress and the status phase, multi-device or
     * sequential depending on MyApplication.isSupport(). A failed or null reply fails every
     * device.
     */
    private Runnable startPatrolTask = new Runnable() {
        @Override
        public void run() {
            if (inverterService == null) {
                inverterService = new AttrRangeService(SmartLoggerPatrolActivity.this,
                        SmartLoggerPatrolActivity.this);
            }
            deviceDone = false;
            FrameHead.setHead((byte) 0);
            RegisterData rd = inverterService.fetchRegisterValue(
                    DeviceUtil.getTimeAddrD(), 1, "0", 1);
            if (rd != null && rd.isSuccess()) {
                // The bar thread must start before the status phase: it resets allStatusDone to
                // false, which would undo a true set by a phase that had already ended.
                startAllProgressPolling();// Start the overall progress bar.
                LogUtils.logInfo("patrol >>>>>> MyApplication.isSupport():"
                        + String.valueOf(MyApplication.isUpdating()));
                // The multi-device path runs when MyApplication.isUpdating() returns true, the
                // sequential path otherwise.
                if (MyApplication.isUpdating()) {
                    checkStatusInBatches();
                } else {
                    checkStatusSequentially();
                }
                return;
            }
            failAllRemaining();
        }
    };
    
    /**
     * Batch log download, run on the thread of startStatusTask2. It sets status directly instead
     * of through setDeviceResult, so the index does not move; the caller's loop moves it. It sends
     * the zip check after each device, success or failure.
     */
    private void downloadDeviceLog(DeviceInfo device) {
        LogUtils.logInfo("start download patrol file : " + device);
        InverterConfig.setLoading(true, 998);
        setRegisterMode(device);
        byte[] contentArr = FileTransfer.downloadFile(InverterConfig.getCurrentActivity(), "0x18", null);
        resetRegisterMode();
        InverterConfig.setLoading(false, 998);
        if (contentArr != null) {
            LogUtils.logInfo("0x18 contentArr ->" + HexConvertUtil.bytesToSpacedHexUpper(contentArr));
        }
        if (contentArr == null || contentArr.length == 0
                || (contentArr.length == 5 && contentArr[1] == -63)) {
            LogUtils.logInfo("The device log is invalid");
            // A failed download becomes -3 and counts as handled.
            if (!stopped) {
                // Log file failed to download or invalid.
                deviceList.get(currentPatrolPosition).status = -3;
                handledCount++;
                uiHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
                FileTransfer.setCancelled(true);
            }
            return;
        }
        //parsing
        String contentString = ByteStream.bytesToString(contentArr);
        LogUtils.logInfo(contentArr.length + " -- " + contentString);
        if (contentArr != null && FileTransfer.getCancelled() && !stopped) {
            String foldPath = getSiteTempDirPath() + device.getDeviceEsn() + "_" + getTimestamp() + "/";
            FileWriteUtil.writeBytes(contentArr, foldPath, "sun_inspect_rec.emap");
            writeCsvFile(contentArr, foldPath, "sun_inspect_rec.csv", device);
            // A saved log becomes 4 with 100% and counts as both handled and saved.
            if (!stopped) {
                deviceList.get(currentPatrolPosition).status = 4;
                deviceList.get(currentPatrolPosition).progress = 100;
                handledCount++;
                savedCount++;
                uiHandler.sendEmptyMessage(MSG_SUCCESS);
                uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                uiHandler.sendEmptyMessage(MSG_CHECK_ZIP);
            }
        }
    }
    
    /**
     * Batch progress bar. It raises allProgress by 1 per tick while the first item is below 90 and
     * copies it, capped at 90, into each item below 90. Ticks take 333 ms below 60, 3 s from 60 to
     * 80 and 5 s above 80. With an empty list get(0) throws and the catch ends the thread.
     */
    private void startAllProgressPolling() {
        allProgress = 0;
        allStatusDone = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    while (allProgress < 90 && !stopped) {
                        int i = 0;
                        if (deviceList.get(0).progress < 90) {
                            allProgress = allProgress + 1;
                        }
                        for (; i < deviceList.size(); i++) {
                            if (deviceList.get(i).progress < 90) {
                                deviceList.get(i).progress = allProgress;
                                if (deviceList.get(i).progress > 90) {
                                    deviceList.get(i).progress = 90;
                                }
                            }
                        }
                        int topDelayTime = 333;
                        if (allProgress >= 60) {
                            topDelayTime = 3000;
                        }
                        if (allProgress > 80) {
                            topDelayTime = 5000;
                        }
                        // finishFlag ends the bar with finalProgress one step back and lets
                        // startStatusTask2 go on.
                        if (finishFlag) {
                            finalProgress = allProgress - 1;
                            allStatusDone = true;
                            return;
                        }
                        uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                        Thread.sleep(topDelayTime);
                        // Reaching 90 also releases startStatusTask2, so it never waits longer
                        // than the bar's run.
                        if (allProgress >= 90) {
                            allStatusDone = true;
                            if (!deviceDone) {
                                finalProgress = 90;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("getProgressAll() has exception");
                }
            }
        }.start();
    }
    
    /**
     * Formats with 1 to 3 fixed decimals, then parses the text back into a Double, which drops
     * trailing zeros. Example: 500 × 1.1 is 550.0000000000001, formatted with 2 digits to
     * "550.00", returned as "550.0". DecimalFormat uses the default locale, so a comma separator
     * makes Double.valueOf throw; callers catch that and use a preset value.
     */
    private String formatDouble(double value, int digits) {
        String pattern = "";
        switch (digits) {
            case 1:
                pattern = "#.0";
                break;
            case 2:
                pattern = "#.00";
                break;
            case 3:
                pattern = "#.000";
                break;
            default:
                break;
        }
        return "" + Double.valueOf(new DecimalFormat(pattern).format(value));
    }
    
    /**
     * Single-mode timer after the status phase. Every 300 ms it reads the transfer progress; once
     * it reaches finalProgress, which must be at least 60, the item shows status 3 with that
     * percent. Example: finalProgress 60 and a transfer at 45 change nothing; at 70 the row shows
     * 70%.
     */
    class ProgressFinishTask extends ScheduledTask {
        @Override
        public void run() {
            if (!FileTransfer.getCancelled()) {
                progressValue = FileTransfer.getProgress();
                LogUtils.logInfo("Patrol finished progress : " + finalProgress);
                if (finalProgress >= 60) {
                    if (uiHandler != null && progressValue >= finalProgress && !stopped) {
                        // The item ends at status 3 in both branches; the status 1 set first is
                        // overwritten by setDeviceResult.
                        if (deviceList.get(currentPatrolPosition).progress >= 100) {
                            deviceList.get(currentPatrolPosition).progress = 100;
                            deviceList.get(currentPatrolPosition).status = 1;
                            setDeviceResult(3, progressValue, true, false);
                        } else {
                            setDeviceResult(3, progressValue, false, false);
                        }
                    }
                } else {
                    LogUtils.logInfo("Error timmer schedule , progress should at least be 60 when patrol was finished");
                }
            }
        }
    }
    
    // Progress bar update and file download progress information.
    class ProgressUpdateTask extends ScheduledTask {
        @Override
        public void run() {
            // Batch download bar: the transfer percent is copied only from 90 on, so the bar held
            // near 90 never moves back. Example: 40 is ignored and 95 is shown.
            if (!FileTransfer.getCancelled()) {
                progressValue = FileTransfer.getProgress();//File download progress.
                if (uiHandler != null && progressValue >= 90 && !stopped) {
                    deviceList.get(currentPatrolPosition).progress = progressValue;
                    uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                }
            }
        }
    }
    
    /**
     * Parses the log into rows, then writes them as CSV text to filepath plus fileName. The four
     * summary lists are recreated first so this log's values are collected alone.
     */
    public void writeCsvFile(byte[] contenArr, String filepath, String fileName, DeviceInfo device1) {
        String realPath = filepath + fileName;
        List<String[]> list = new ArrayList<String[]>();
        valueList = new ArrayList<String>();
        totalOutputList = new ArrayList<String>();
        statusMarkList = new ArrayList<String>();
        curveMarkList = new ArrayList<String>();
        ByteStream bt = new ByteStream();
        bt.appendArray(contenArr);
        // Parse file.
        parsePatrolRecord(bt, list, device1);
        StringWriter contenWriter = new StringWriter();
        // The three bytes EF BB BF are the UTF-8 byte order mark; decoded with the platform
        // default charset, UTF-8 on Android, they become one mark character at the start of the
        // text.
        contenWriter.append(new String(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF },
                Charset.defaultCharset()));
        CsvWriter cw = new CsvWriter(contenWriter);
        cw.writeAll(list);
        FileWriteUtil.writeString(realPath, contenWriter.toString());
    }
    
    /**
     * Reads up to 40 string blocks, each with 64 voltages and 64 currents, into rows, collects
     * each block's summary values, and after the loop adds a summary table. A header row of 64
     * numbered columns comes first if any bytes remain.
     */
    private void addSummaryRows(List<String[]> list, ByteStream bt) {
        if (bt.size() > 0) {
            String[] index = new String[65];
            index[0] = " ";
            String strNum = getString(R.string.csv_no);
            String strNum1 = getString(R.string.csv_number);
            for (int i = 1; i < 65; i++) {
                index[i] = strNum + i + strNum1;
            }
            list.add(index);
        }
        // Up to 40 string blocks.
        for (int i = 0; i < 40; i++) {
            // Each block begins with a 2-byte tag and a 2-byte size; they are read before the
            // check, so a block that fails the check has had these four bytes consumed.
            String tag = readDataValue(bt, 2, 1, 1);
            String tagSize = readDataValue(bt, 2, 1, 1);
            LogUtils.logInfo("tag" + tag + ":" + tag + ",Size:" + tagSize);
            // Example: tag "5" with size "130" passes; tag "2" or size "64" ends the loop.
            if (hasNextTag(tag, tagSize)) {
                String[] volatage = new String[65];
                volatage[0] = getCsvColumnName(i, 0);
                for (int j = 1; j < 65; j++) {
                    volatage[j] = readDataValue(bt, 2, 10, 3);
                }
                list.add(volatage);
                String tag0 = readDataValue(bt, 2, 1, 1);
                String tag0Size = readDataValue(bt, 2, 1, 1);
                LogUtils.logInfo("tag" + tag0 + ":" + tag0 + ",Size:" + tag0Size);
                int tag0Value = 10;
                int tag0SizeValue;
                try {
                    // The tag of the current block is parsed here, not its size. From 16 on,
                    // currents are divided by 1000 instead of 10 and three extra values follow the
                    // fill factor.
                    tag0SizeValue = Integer.parseInt(tag0);
                    if (tag0SizeValue >= 16) {
                        tag0Value = 1000; // 0.001
                    }
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("get tag I" + " NumberFormatException:" + e.getMessage());
                    tag0SizeValue = 0;
                }
                String[] electricCurrent = new String[65];
                electricCurrent[0] = getCsvColumnName(i, 1);
                for (int j = 1; j < 65; j++) {
                    electricCurrent[j] = readDataValue(bt, 2, tag0Value, 3);
                }
                list.add(electricCurrent);
                String tag0_1 = readDataValue(bt, 2, 100, 1);
                // A fill factor that could not be read is shown as "--".
                if ("NA".equals(tag0_1)) {
                    tag0_1 = "--";
                }
                valueList.add(tag0_1);
                // Extras: total output as 4 bytes divided by 100, then a status mark and a curve
                // mark, each mapped to text.
                if (tag0SizeValue >= 16) {
                    totalOutputList.add(readDataValue(bt, 4, 100, 2));// The total power generation.
                    LogUtils.logInfo("statusMark:[" + HexConvertUtil.bytesToSpacedHexUpper(bt.copyData())
                            + "]");
                    statusMarkList.add(getStatusMarkText(readDataValue(bt, 2, 1, 1)));
                    LogUtils.logInfo("curveMark:[" + HexConvertUtil.bytesToSpacedHexUpper(bt.copyData())
                            + "]");
                    curveMarkList.add(getCurveMarkText(readDataValue(bt, 2, 1, 1)));
                }
                
            } else {
                break;
            }
            
        }
        // Five columns when any block had extras, two otherwise.
        if (valueList.size() > 0) {
            if (totalOutputList.size() > 0 && statusMarkList.size() > 0
                    && curveMarkList.size() > 0) {
                list.add(
                        new String[] {" ", getString(R.string.csv_filling_factor), getString(R.string.csv_all_kwh), getString(R.string.csv_status_mark), getString(R.string.csv_mark_of_curve)});
            } else {
                list.add(new String[] {" ", getString(R.string.csv_filling_factor)});
            }
        }
        
        for (int i = 0; i < valueList.size(); i++) {
            if (totalOutputList.size() > 0 && statusMarkList.size() > 0
                    && curveMarkList.size() > 0) {
                String name = getString(R.string.csv_string) + (i + 1);
                // A block without extras makes its row's lookup fail; the exception skips that row
                // only.
                try {
                    list.add(new String[] {name,
                            valueList.get(i), totalOutputList.get(i), statusMarkList.get(i),
                            curveMarkList.get(i)});
                    
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.logInfo("get v2 info IndexOutOfBoundsException");
                }
            } else {
                list.add(new String[] {getString(R.string.csv_string) + (i + 1), valueList.get(i)});
            }
        }
    }
    
    /**
     * Parses the patrol record and fills the CSV rows.
     */
    private void parsePatrolRecord(ByteStream bt, List<String[]> list, DeviceInfo device1) {
        try {
            // Select the device, then read its voltage level.
            setRegisterMode(deviceList.get(currentPatrolPosition).device);
            RegisterReader2 reader2 = new RegisterReader2();
            if (!InverterConfig.isLoading()) {
                InverterConfig.setLoading(true, 0);
            }
            // The voltage level is read with the device selected; a failed read leaves vlevel
            // null, and the tag 1 parsers then use the level from the grid code.
            RegisterData registerData = reader2.readRegisterByAddress(this,
                    DeviceUtil.getVoltageLevelAddr(device1), 1, 1, 1);
            InverterConfig.setLoading(false, 0);
            String vlevel = null;
            if (registerData.isSuccess()) {
                vlevel = registerData.getData();
                LogUtils.logInfo("read v_level is  = " + vlevel);
            } else {
                LogUtils.logInfo("read v_level is fail");
            }
            
            resetRegisterMode();
            // File header part parsing version, time, ESN inverter model.
            addVersionRows(list, bt);
            boolean knownTag = true;
            // After the 56-byte header, blocks are read until the bytes run out or a tag is not
            // known.
            while (bt.copyData().length > 0 && knownTag) {
                // Peek at the two-byte tag of the next block.
                byte[] headerBuf = Arrays.copyOf(bt.copyData(), 2);
                ByteStream headerbs = new ByteStream();
                headerbs.appendArray(headerBuf);
                // The peek copies two bytes, so the tag is read without consuming them; the block
                // parser reads it again.
                int tagName = Integer.parseInt(readDataValue(headerbs, 2, 1, 1));
                LogUtils.logInfo("tagName :" + tagName);
                switch (tagName) {
                    case 1:
                        addTag1Rows(list, bt, vlevel);
                        break;
                    case 200:
                        addTag1AltRows(list, bt, vlevel);
                        break;
                    case 2:
                        addTag2Rows(list, bt, device1);
                        break;
                    default:
                        // Tags 1, 2 and 200 have their own parsers, 3 and above go to the string
                        // blocks, and 0 or below ends parsing.
                        if (tagName >= 3) {
                            addSummaryRows(list, bt);
                        } else {
                            LogUtils.logInfo("wrong data-->UNKNOW DATA:{"
                                    + HexConvertUtil.bytesToSpacedHexUpper(bt.copyData()) + "}");
                            knownTag = false;
                        }
                        break;
                        
                }
            }
        } catch (Exception e) {
            // An exception ends parsing; rows built so far stay in the list and are still written.
            LogUtils.logInfo("patrol createPatrolFile is Exception.");
            LogUtils.logInfo("tagName is wrong number-->:{" + HexConvertUtil.bytesToSpacedHexUpper(bt.copyData()) + "}");
        }
    }
    
    /**
     * Fixed header of 56 bytes: version as 4 bytes of text, two 4-byte timestamps, 20-byte ESN
     * text, 20-byte name text, then type and capacity of 2 bytes each. The type becomes a device
     * type name and the capacity is looked up as a model for its rated power.
     */
    private void addVersionRows(List<String[]> list, ByteStream bt) {
        String version = readDataValue(bt, 4, 1, 11);
        list.add(new String[] {getString(R.string.csv_version), version});
        String time = readDataValue(bt, 4, 1, 5);
        list.add(new String[] {getString(R.string.csv_time1), formatTimestamp(time)});
        String time2 = readDataValue(bt, 4, 1, 5);
        list.add(new String[] {getString(R.string.csv_time2), formatTimestamp(time2)});
        String esn = readDataValue(bt, 20, 1, 11);
        list.add(new String[] {getString(R.string.csv_esn), esn});
        String deviceName = readDataValue(bt, 20, 1, 11);
        list.add(new String[] {getString(R.string.device_name), deviceName});
        String type = readDataValue(bt, 2, 1, 1);
        String darawCap = readDataValue(bt, 2, 1, 1);
        LogUtils.logInfo("type == " + type);
        LogUtils.logInfo("cap == " + darawCap);
        list.add(new String[] {getString(R.string.csv_ktl), getDeviceModelName(type, darawCap)});
        list.add(new String[] {getString(R.string.csv_cap), getPowerRating(darawCap)});
    }
    
    /**
     * True for a tag of 3 or more whose size is 128, 130 or 138; text that is not an integer gives
     * false.
     */
    private boolean hasNextTag(String tag, String tagSize) {
        int nextType;
        int size;
        try {
            nextType = Integer.parseInt(tag);
            size = Integer.parseInt(tagSize);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("get hasNextTag NumberFormatException");
            return false;
        }
        return nextType >= 3 && (size == 128 || size == 130 || size == 138);
    }
    
    /**
     * Looks up the model with a new attribute service and returns its rated power with "kW"
     * appended.
     */
    private String getPowerRating(String model) {
        ModelInfo rating = new AttrRangeService(InverterConfig.getCurrentActivity(), this)
                .getModel(model);
        return rating.getRatedPower() + "kW";
    }
    
    /**
     * Returns the name mapped from deviceType alone; the second argument does not change the
     * result.
     */
    private String getDeviceModelName(String deviceType, String modelName) {
        return getDeviceTypeName(deviceType);
    }
    
    /**
     * Row label for string block localNum, counted from 1: v of 0 adds the voltage suffix, any
     * other v the current suffix. Example: (0, 1) gives the first string's current label.
     */
    private String getCsvColumnName(int localNum, int v) {
        String name = getString(R.string.csv_string) + (localNum + 1);
        if (v == 0) {
            return name + getString(R.string.csv_v); // V
            
        } else {
            return name + getString(R.string.csv_i);// I
            
        }
        
    }
    
    /**
     * "0" and "1" map to the two curve texts; anything else gives "NA".
     */
    private String getCurveMarkText(String curveState) {
        
        if ("0".equals(curveState)) {
            return getString(R.string.csv_mark_curve1);
        } else if ("1".equals(curveState)) {
            return getString(R.string.csv_mark_curve2);
        }
        return "NA";
    }
    
    /**
     * Type codes "2" to "9" map to fixed names; anything else gives "NA".
     */
    private String getDeviceTypeName(String type) {
        if ("2".equals(type)) {
            return "SUN2000";
        }
        if ("3".equals(type)) {
            return "SUN8000";
        }
        if ("4".equals(type)) {
            return "EMI";
        }
        if ("5".equals(type)) {
            return "DCPDC";
        }
        if ("6".equals(type)) {
            return "ACBusBox";
        }
        if ("7".equals(type)) {
            return "RoomMonitor";
        }
        if ("8".equals(type)) {
            return "PowerMeter";
        }
        if ("9".equals(type)) {
            return "PLC";
        }
        if ("9".equals(type)) {
            return "PID";
        }
        return "NA";
    }
    
    /**
     * "0" to "2" map to the three status texts; anything else gives "NA".
     */
    private String getStatusMarkText(String statusMark) {
        
        if ("0".equals(statusMark)) {
            return getString(R.string.csv_status_mark1);
        } else if ("1".equals(statusMark)) {
            return getString(R.string.csv_status_mark2);
        } else if ("2".equals(statusMark)) {
            return getString(R.string.csv_status_mark3);
        }
        return "NA";
    }
    
    // Analyze event information, item.
    private void addTag1Rows(List<String[]> list, ByteStream bt, String vlevel) {
        // Parses a tag 1 block. Its base fields take 48 bytes; a size above 48 adds 16 bytes of
        // extra voltages, output mode and grid code, 64 in all, and a size of 66 adds a 2-byte
        // group number. Fewer than 4 bytes leave the block unread.
        if (bt.size() < 4) {
            LogUtils.logInfo("data is not enough tag1:{"
                    + HexConvertUtil.bytesToSpacedHexUpper(bt.copyData()) + "}");
            return;
        }
        String tag1 = readDataValue(bt, 2, 1, 1);
        String tag1Size = readDataValue(bt, 2, 1, 1);
        LogUtils.logInfo("tag1:" + tag1 + ",tag1Size:" + tag1Size);
        int tag1SizeValue;
        try {
            tag1SizeValue = Integer.parseInt(tag1Size);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("addTag1 get tag1Size NumberFormatException");
            tag1SizeValue = 0;
        }
        // The body is read only when at least the stated size remains; otherwise no rows are
        // added.
        if (bt.size() >= tag1SizeValue) {
            String insulationFlowRate = readDataValue(bt, 2, 1000, 1);
            list.add(new String[] { getString(R.string.csv_insulation_min),
                    insulationFlowRate, "[0.100,20.000]",
                    checkRange(insulationFlowRate, 0.1, 20.0, true) });
            
            String minStart = readDataValue(bt, 4, 1, 5);
            list.add(new String[] {getString(R.string.csv_min_start), formatTimestamp(minStart)});
            
            String dcSub = readDataValue(bt, 2, 100, 1);
            list.add(new String[] { getString(R.string.csv_cap_max), dcSub,
                    "[0.00,10.00]", checkRange(dcSub, 0.0, 10.0, true) });
            
            String dcSubStart = readDataValue(bt, 4, 1, 5);
            list.add(new String[] {getString(R.string.csv_max_start), formatTimestamp(dcSubStart)});
            
            String maxDcSub = readDataValue(bt, 2, 100, 1);
            list.add(new String[] { getString(R.string.csv_cap_min), maxDcSub,
                    ">0.00", checkRange(maxDcSub, 0.0, Double.MAX_VALUE, false) });
            
            String maxDcSubStart = readDataValue(bt, 4, 1, 5);
            list.add(new String[] {getString(R.string.csv_min_start2), formatTimestamp(maxDcSubStart)});
            
            // Both voltages and their times are read here but their rows are built later, since
            // their limits depend on the output mode and grid level read further on.
            String vMax = readDataValue(bt, 2, 100, 1);
            String[] maxTimeRow = { getString(R.string.csv_v_max_time),
                    formatTimestamp(readDataValue(bt, 4, 1, 5)) };
            String vMin = readDataValue(bt, 2, 100, 1);
            String[] minTimeRow = { getString(R.string.csv_v_min_time),
                    formatTimestamp(readDataValue(bt, 4, 1, 5)) };
            
            String fMax = readDataValue(bt, 2, 100, 1);
            // Double.MIN_VALUE is the smallest positive double, so an exclusive check from it
            // rejects 0: a frequency of "0" reads as abnormal.
            String[] fMaxRow = { getString(R.string.csv_fn_max), fMax, "<50.50",
                    checkRange(fMax, Double.MIN_VALUE, 50.5, false) };
            String[] fMaxTimeRow = { getString(R.string.csv_fn_max_time),
                    formatTimestamp(readDataValue(bt, 4, 1, 5)) };
            
            String fMin = readDataValue(bt, 2, 100, 1);
            String[] fMinRow = { getString(R.string.csv_fn_min), fMin, ">49.50",
                    checkRange(fMin, 49.5, Double.MAX_VALUE, false) };
            String[] fMinTimeRow = { getString(R.string.csv_fn_min_time),
                    formatTimestamp(readDataValue(bt, 4, 1, 5)) };
            
            String vxMax = readDataValue(bt, 2, 10, 1);// Vxrms Max
            String[] vxMaxRow = { getString(R.string.csv_vx_max), vxMax, "≤10%",
                    checkRange(vxMax, Double.MIN_VALUE, 10.0, true) };
            String[] vxMaxTimeRow = { getString(R.string.csv_vx_max_time),
                    formatTimestamp(readDataValue(bt, 4, 1, 5)) };// Vxrms MAX Time
            
            // Example: insulation raw 150 divided by 1000 gives "0.15", inside [0.100, 20.000], so
            // the row reads normal.
            if (tag1SizeValue > 48) {
                String vxMax1 = readDataValue(bt, 2, 100, 1); // Vx
                String vxMax1Text;
                try {
                    vxMax1Text = formatDouble(Double.parseDouble(vxMax1), 2);
                } catch (Exception e) {
                    LogUtils.logInfo("Dou-Exception:" + e.getMessage());
                    vxMax1Text = vxMax1;
                }
                String vxMaxTime1 = formatTimestamp(readDataValue(bt, 4, 1, 5));
                
                String vxMin1 = readDataValue(bt, 2, 100, 1);// Vx
                String vxMin1Text;
                try {
                    vxMin1Text = formatDouble(Double.parseDouble(vxMin1), 2);
                } catch (Exception e) {
                    LogUtils.logInfo("Dou-Exception:" + e.getMessage());
                    vxMin1Text = vxMin1;
                }
                String vxMinTime1 = formatTimestamp(readDataValue(bt, 4, 1, 5));
                
                // output Mode
                String outputMode = readDataValue(bt, 2, 1, 1);
                String outputValue = getOutputModeText(outputMode);
                // public grid voltage level
                String publicGridVoltageLevel = readDataValue(bt, 2, 1, 1);
                // The register level wins over the grid code level when it was read.
                int vn = inverterService.getGridCodeVn(publicGridVoltageLevel);
                if (vlevel != null && !vlevel.equals("")) {
                    vn = Integer.parseInt(vlevel);
                }
                LogUtils.logInfo("vn ------> " + vn);
                double vnValue = vn;
                String minVxMaxRange;
                try {
                    // Limits are 110% and 90% of the level. Example: 500 gives "≤550.0" and
                    // "≥450.0" after formatDouble drops the trailing zero.
                    minVxMaxRange = formatDouble(vnValue * 1.1, 2);
                } catch (Exception e) {
                    LogUtils.logInfo("Dou-Exception:" + e.getMessage());
                    minVxMaxRange = "552.00";
                }
                String maxVxMinRange;
                try {
                    maxVxMinRange = formatDouble(vnValue * 0.9, 2);
                } catch (Exception e) {
                    LogUtils.logInfo("Dou-Exception:" + e.getMessage());
                    maxVxMinRange = "384.00";
                }
                String[] vMaxRow = null;
                String[] vMinRow = null;
                String[] xvMaxRow = null;
                String[] xvMinRow = null;
                // Output mode 0 puts the limits on the voltage rows; any other mode puts them on
                // the extra voltage rows. A mode of "NA" throws here, and parsePatrolRecord's
                // catch ends parsing.
                if (Integer.parseInt(outputMode) == 0) {
                    vMaxRow = new String[] {getString(R.string.csv_v_max), vMax,
                            "≤" + minVxMaxRange,
                            checkRange(vMax, Double.MIN_VALUE, Double.parseDouble(minVxMaxRange), true)};
                    vMinRow = new String[] {getString(R.string.csv_v_min), vMin,
                            "≥" + maxVxMinRange, checkRange(vMin, Double.parseDouble(maxVxMinRange), Double.MAX_VALUE, true)};
                    xvMaxRow = new String[] {getString(R.string.csv_xv_max), vxMax1Text};
                    xvMinRow = new String[] {getString(R.string.csv_xv_min), vxMin1Text};
                } else {
                    vMaxRow = new String[] {getString(R.string.csv_v_max), vMax};
                    vMinRow = new String[] {getString(R.string.csv_v_min), vMin};
                    xvMaxRow = new String[] {getString(R.string.csv_xv_max), vxMax1Text,
                            "≤" + minVxMaxRange,
                            checkRange(vxMax1, Double.MIN_VALUE, Double.parseDouble(minVxMaxRange), true)};
                    xvMinRow = new String[] {getString(R.string.csv_xv_min), vxMin1Text,
                            "≥" + maxVxMinRange,
                            checkRange(vxMin1, Double.parseDouble(maxVxMinRange), Double.MAX_VALUE, true)};
                }
                
                list.add(vMaxRow);
                list.add(maxTimeRow);
                list.add(vMinRow);
                list.add(minTimeRow);
                list.add(fMaxRow);
                list.add(fMaxTimeRow);
                list.add(fMinRow);
                list.add(fMinTimeRow);
                list.add(vxMaxRow);
                list.add(vxMaxTimeRow);
                list.add(xvMaxRow);
                list.add(new String[] {getString(R.string.csv_xv_max_time), vxMaxTime1});
                list.add(xvMinRow);
                list.add(new String[] {getString(R.string.csv_xv_min_time), vxMinTime1});
                list.add(new String[] {getString(R.string.csv_output), outputValue});
                list.add(new String[] {getString(R.string.csv_c_grid_code),
                        getGridCodeName(publicGridVoltageLevel)});
            } else {
                list.add(new String[] {getString(R.string.csv_v_max), vMax});
                list.add(maxTimeRow);
                list.add(new String[] {getString(R.string.csv_v_min), vMin});
                list.add(minTimeRow);
                list.add(fMaxRow);
                list.add(fMaxTimeRow);
                list.add(fMinRow);
                list.add(fMinTimeRow);
                list.add(vxMaxRow);
                list.add(vxMaxTimeRow);
            }
            // A size of 66 means two more bytes after the 64 of the extended block.
            if (tag1SizeValue == 66) {
                String debugData = readDataValue(bt, 2, 1, 1);
                list.add(new String[] {getString(R.string.csv_group_number), debugData});
            }
        }
    }
    
    /**
     * Returns the normal or abnormal text for a numeric value: inclusive bounds when mark is true,
     * exclusive when false. Example: "0.1" in [0.1, 20] is normal, while "0.00" above an exclusive
     * 0 is abnormal. Text that is not a number, such as "NA", gives an empty verdict.
     */
    private String checkRange(String paramString, double left, double right, boolean mark) {
        try {
            double result = Double.parseDouble(paramString);
            if (mark) {
                if (result >= left && result <= right) {
                    return getString(R.string.nomal_status);
                }
                return getString(R.string.abnormal_status);
            }
            if (result > left && result < right) {
                return getString(R.string.nomal_status);
            }
            return getString(R.string.abnormal_status);
        } catch (Exception e) {
            LogUtils.logInfo(e.toString());
            return "";
        }
    }
    
    /**
     * "0" and "1" map to the two mode texts; other values are returned as they are.
     */
    private String getOutputModeText(String outputMode) {
        if ("0".equals(outputMode)) {
            return getString(R.string.csv_output1);
        } else if ("1".equals(outputMode)) {
            return getString(R.string.csv_output2);
        }
        return outputMode;
    }
    
    /**
     * Looks up the label for the index in attribute 12072's range of value:label pairs joined by
     * "|"; an empty range or no match returns the index itself.
     */
    private String getGridCodeName(String index) {
        LogUtils.logInfo("getGridCode index :" + index);
        AttrDefine attrDefine = inverterService.getAttrById(String.valueOf(12072));
        String gridCode = attrDefine.getValRange();
        if (!TextUtils.isEmpty(gridCode)) {
            String[] datas = gridCode.split("\\|");
            for (int i = 0; i < datas.length; i++) {
                String[] str = datas[i].split(":");
                if (str[0].equals(index)) {
                    LogUtils.logInfo("getGridCode datas[1]:" + str[1]);
                    return str[1];
                }
            }
        }
        return index;
    }
    
    // read the file information.
    private void addTag2Rows(List<String[]> list, ByteStream bt, DeviceInfo device1) {
        // Parses a tag 2 block of 70 bytes after its header: impedances, capacitor status, output,
        // seven run times, six generation values, limited run time and two impedances. A size of
        // 72 adds a 2-byte current error.
        if (bt.size() < 4) {
            LogUtils.logInfo("tag2:{"
                    + HexConvertUtil.bytesToSpacedHexUpper(bt.copyData()) + "}");
            return;
        }
        String tag2 = readDataValue(bt, 2, 1, 1);
        String tag2Size = readDataValue(bt, 2, 1, 1);
        LogUtils.logInfo("tag2:" + tag2 + ",tag2Size:" + tag2Size);
        int tag2SizeValue;
        try {
            tag2SizeValue = Integer.parseInt(tag2Size);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("addTag1 get tag1Size NumberFormatException:" + tag2Size);
            tag2SizeValue = 0;
        }
        // The body is read only when at least the stated size remains.
        if (bt.size() >= tag2SizeValue) {
            String positiveImpedance = readDataValue(bt, 2, 1, 1);
            list.add(new String[] {getString(R.string.csv_positive_cap), positiveImpedance});
            String oppisiteImpedance = readDataValue(bt, 2, 1, 1);
            list.add(new String[] {getString(R.string.csv_negative_cap), oppisiteImpedance});
            String capStatus = readDataValue(bt, 2, 1, 1);
            list.add(new String[] {getString(R.string.csv_cap_status), getCapStatusText(capStatus)});
            String output = readDataValue(bt, 4, 100, 2);
            list.add(new String[] {getString(R.string.csv_total_output), output});
            String fanRunTime = readDataValue(bt, 4, 10, 2);
            list.add(new String[] {getString(R.string.csv_fan_run_time), fanRunTime});
            String iTime = readDataValue(bt, 4, 10, 2);
            list.add(new String[] {getString(R.string.csv_inverter_run_time), iTime});
            String sTime = readDataValue(bt, 4, 10, 2);
            list.add(new String[] {getString(R.string.csv_inverter_fault_time), sTime});
            String fTime = readDataValue(bt, 4, 10, 2);
            list.add(new String[] {getString(R.string.csv_inverter_standby_time), fTime});
            String pTime = readDataValue(bt, 4, 10, 2);
            list.add(new String[] {getString(R.string.csv_power_fault_time), pTime});
            String dTime = readDataValue(bt, 4, 10, 2);
            list.add(new String[] {getString(R.string.csv_shutdown_time), dTime});
            String pupTime = readDataValue(bt, 4, 10, 2);
            list.add(new String[] {getString(R.string.csv_power_up_time), pupTime});
            if (device1.getDeviceTypeNo().equals("32771")) { // 32771 devices list six more values
                String bit = readDataValue(bt, 4, 100, 2);
                list.add(new String[] {getString(R.string.csv_power_generation1), bit});
                String pon1 = readDataValue(bt, 4, 100, 2);
                list.add(new String[] {getString(R.string.csv_power_generation2), pon1});
                String pon2 = readDataValue(bt, 4, 100, 2);
                list.add(new String[] {getString(R.string.csv_power_generation3), pon2});
                String pon3 = readDataValue(bt, 4, 100, 2);
                list.add(new String[] {getString(R.string.csv_power_generation4), pon3});
                String pon5 = readDataValue(bt, 4, 100, 2);
                list.add(new String[] {getString(R.string.csv_power_generation5), pon5});
                String pon6 = readDataValue(bt, 4, 100, 2);
                list.add(new String[] {getString(R.string.csv_power_generation6), pon6});
            } else { 
                // Other device types skip the same 24 bytes so the fields after them stay aligned.
                readDataValue(bt, 4, 100, 2);
                readDataValue(bt, 4, 100, 2);
                readDataValue(bt, 4, 100, 2);
                readDataValue(bt, 4, 100, 2);
                readDataValue(bt, 4, 100, 2);
                readDataValue(bt, 4, 100, 2);
            }
            String timeValue = readDataValue(bt, 4, 10, 2);
            list.add(new String[] {getString(R.string.csv_limited_run_time), timeValue});
            String dcImpedance = readDataValue(bt, 2, 100, 1);
            list.add(new String[] {getString(R.string.csv_dc_impedance), dcImpedance});
            String acImpedance = readDataValue(bt, 2, 100, 1);
            list.add(new String[] {getString(R.string.csv_ac_impedance), acImpedance});
            if (tag2SizeValue == 72) {
                String outputError = readDataValue(bt, 2, 100, 1);
                list.add(new String[] {getString(R.string.csv_current_error), outputError});
            }
        }
    }
    
    /**
     * "0" to "2" map to healthy, unhealthy and abnormal; other values are returned as they are.
     */
    private String getCapStatusText(String capStatus) {
        if ("0".equals(capStatus)) {
            return getString(R.string.health);
        } else if ("1".equals(capStatus)) {
            return getString(R.string.unhealth);
        } else if ("2".equals(capStatus)) {
            return getString(R.string.abnormal_status);
        }
        return capStatus;
    }
    
    /**
     * Empty text, "0", "NA" or text with "-", which covers negative numbers, gives "NA". Example:
     * "-5" gives "NA". Other text that is not a number is formatted as 0.
     */
    private String formatTimestamp(String inputTime) {
        long timeLongValue;
        if (TextUtils.isEmpty(inputTime) || "0".equals(inputTime) || "NA".equals(inputTime)
                || inputTime.contains("-")) {
            return "NA";
        }
        timeLongValue = 0L;
        try {
            timeLongValue = Long.parseLong(inputTime);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("String to long NumberFormatException:" + e.getMessage());
        }
        return AttrRangeService.formatDateTime(timeLongValue);
    }
    
    /**
     * Parses a tag 200 block with the same byte sizes as tag 1. It differs in dividing voltages by
     * 10, adding rows in read order, formatting limits with one decimal, parsing vlevel through
     * parseIntOrDefault, and always putting the limits on the extra voltage rows.
     */
    private void addTag1AltRows(List<String[]> list, ByteStream bt, String vlevel) {
        if (bt.size() < 4) {
            LogUtils.logInfo("data is not enough tag1:{"
                    + HexConvertUtil.bytesToSpacedHexUpper(bt.copyData()) + "}");
            return;
        }
        String tag1 = readDataValue(bt, 2, 1, 1);
        String tag1Size = readDataValue(bt, 2, 1, 1);
        LogUtils.logInfo("tag1:" + tag1 + ",tag1Size:" + tag1Size);
        int tag1SizeValue;
        try {
            tag1SizeValue = Integer.parseInt(tag1Size);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("addTag1 get tag1Size NumberFormatException");
            tag1SizeValue = 0;
        }
        if (bt.size() >= tag1SizeValue) {
            String insulationFlowRate = readDataValue(bt, 2, 1000, 1);
            list.add(new String[] { getString(R.string.csv_insulation_min),
                    insulationFlowRate, "[0.100,20.000]",
                    checkRange(insulationFlowRate, 0.1, 20.0, true) });
            
            String minStart = readDataValue(bt, 4, 1, 5);
            list.add(new String[] {getString(R.string.csv_min_start), formatTimestamp(minStart)});
            
            String dcSub = readDataValue(bt, 2, 100, 1);
            list.add(new String[] { getString(R.string.csv_cap_max), dcSub,
                    "[0.00,10.00]", checkRange(dcSub, 0.0, 10.0, true) });
            
            String dcSubStart = readDataValue(bt, 4, 1, 5);
            list.add(new String[] {getString(R.string.csv_max_start), formatTimestamp(dcSubStart)});
            
            String maxDcSub = readDataValue(bt, 2, 100, 1);
            list.add(new String[] { getString(R.string.csv_cap_min), maxDcSub,
                    ">0.00", checkRange(maxDcSub, 0.0, Double.MAX_VALUE, false) });
            
            String maxDcSubStart = readDataValue(bt, 4, 1, 5);
            list.add(new String[] {getString(R.string.csv_min_start2), formatTimestamp(maxDcSubStart)});
            
            String vMax = readDataValue(bt, 2, 10, 1);
            list.add(new String[] {getString(R.string.csv_v_max), vMax});
            String maxTime = readDataValue(bt, 4, 1, 5);
            list.add(new String[] {getString(R.string.csv_v_max_time), formatTimestamp(maxTime)});
            
            String vMin = readDataValue(bt, 2, 10, 1);
            list.add(new String[] {getString(R.string.csv_v_min), vMin});
            String minTime = readDataValue(bt, 4, 1, 5);
            list.add(new String[] {getString(R.string.csv_v_min_time), formatTimestamp(minTime)});
            
            String fMax = readDataValue(bt, 2, 100, 1);
            list.add(new String[] { getString(R.string.csv_fn_max), fMax, "<50.50",
                    checkRange(fMax, Double.MIN_VALUE, 50.5, false) });
            
            String fMaxTime = readDataValue(bt, 4, 1, 5);
            list.add(new String[] { getString(R.string.csv_fn_max_time),
                    formatTimestamp(fMaxTime) });
            
            String fMin = readDataValue(bt, 2, 100, 1);
            list.add(new String[] { getString(R.string.csv_fn_min), fMin, ">49.50",
                    checkRange(fMin, 49.5, Double.MAX_VALUE, false) });
            
            String fminTime = readDataValue(bt, 4, 1, 5);
            list.add(new String[] { getString(R.string.csv_fn_min_time),
                    formatTimestamp(fminTime) });
            
            String vxMax = readDataValue(bt, 2, 10, 1);// Vxrms Max
            list.add(new String[] { getString(R.string.csv_vx_max), vxMax, "≤10%",
                    checkRange(vxMax, Double.MIN_VALUE, 10.0, true) });
            
            String vxMaxTime = readDataValue(bt, 4, 1, 5);// Vxrms MAX时间
            list.add(new String[] { getString(R.string.csv_vx_max_time),
                    formatTimestamp(vxMaxTime) });
            
            // Example: level 500 gives limits "550.0" and "450.0".
            if (tag1SizeValue > 48) {
                String vxMax1 = readDataValue(bt, 2, 10, 1); // Vx
                String vxMax1Text;
                try {
                    vxMax1Text = formatDouble(Double.parseDouble(vxMax1), 2);
                } catch (Exception e) {
                    LogUtils.logInfo("Dou-Exception:" + e.getMessage());
                    vxMax1Text = vxMax1;
                }
                String vxMaxTime1 = formatTimestamp(readDataValue(bt, 4, 1, 5));
                
                String vxMin1 = readDataValue(bt, 2, 10, 1);// Vx
                String vxMin1Text;
                try {
                    vxMin1Text = formatDouble(Double.parseDouble(vxMin1), 2);
                } catch (Exception e) {
                    LogUtils.logInfo("Dou-Exception:" + e.getMessage());
                    vxMin1Text = vxMin1;
                }
                String vxMinTime1 = formatTimestamp(readDataValue(bt, 4, 1, 5));
                
                // output Mode
                String outputValue = getOutputModeText(readDataValue(bt, 2, 1, 1));
                // public grid voltage level
                String publicGridVoltageLevel = readDataValue(bt, 2, 1, 1);
                int vn = inverterService.getGridCodeVn(publicGridVoltageLevel);
                // An empty level leaves the grid code level in place.
                if (!TextUtils.isEmpty(vlevel)) {
                    vn = DeviceCapabilityService.parseIntOrDefault(vlevel);
                    LogUtils.logInfo("Voltage level is " + vn);
                }
                double vnValue = vn;
                String minVxMaxRange;
                try {
                    minVxMaxRange = formatDouble(vnValue * 1.1, 1);
                } catch (Exception e) {
                    LogUtils.logInfo("Dou-Exception:" + e.getMessage());
                    minVxMaxRange = "552.00";
                }
                String maxVxMinRange;
                try {
                    maxVxMinRange = formatDouble(vnValue * 0.9, 1);
                } catch (Exception e) {
                    LogUtils.logInfo("Dou-Exception:" + e.getMessage());
                    maxVxMinRange = "384.00";
                }
                String[] xvMaxRow = new String[] {getString(R.string.csv_xv_max), vxMax1Text,
                        "≤" + minVxMaxRange,
                        checkRange(vxMax1, Double.MIN_VALUE, Double.parseDouble(minVxMaxRange), true)};
                list.add(xvMaxRow);
                list.add(new String[] {getString(R.string.csv_xv_max_time), vxMaxTime1});
                String[] xvMinRow = new String[] {getString(R.string.csv_xv_min), vxMin1Text,
                        "≥" + maxVxMinRange,
                        checkRange(vxMin1, Double.parseDouble(maxVxMinRange), Double.MAX_VALUE, true)};
                list.add(xvMinRow);
                list.add(new String[] {getString(R.string.csv_xv_min_time), vxMinTime1});
                list.add(new String[] {getString(R.string.csv_output), outputValue});
                list.add(new String[] {getString(R.string.csv_c_grid_code),
                        getGridCodeName(publicGridVoltageLevel)});
            }
            if (tag1SizeValue == 66) {
                String debugData = readDataValue(bt, 2, 1, 1);
                list.add(new String[] {getString(R.string.csv_group_number), debugData});
            }
        }
    }
    
    /**
     * Statuses 0 to 3 are the in-progress codes that get the spinner.
     */
    private boolean isValidLevel(int vlevel) {
        return (vlevel == 1 || vlevel == 2 || vlevel == 3 || vlevel == 0);
    }

    /**
     * Reads a value of the given data type from the byte stream.
     */
    private String readDataValue(ByteStream bt, int count, int rate, int dataType) {
        // Example: type 1 with rate 100 turns raw "5012" into "50.12"; type 3 with rate 10 turns
        // "2305" into "230.5".
        String tempStr = "NA";
        if (bt.size() >= count) {
            // Types 1 to 4 read through DataCodec.formatValue with the argument pairs shown and
            // divide by rate when rate is above 1; rate 1 keeps an integer. Type 5 reads without
            // scaling and type 11 reads count bytes as text up to the first zero byte.
            switch (dataType) {
                case 1:
                    try {
                        tempStr = DataCodec.formatValue(bt, 0, 2);
                        // A parse failure is only logged, so the method returns whatever tempStr
                        // holds at that point.
                        if (rate > 1) {
                            double temp = Double.parseDouble(tempStr) / rate;
                            tempStr = "" + temp;
                        } else {
                            tempStr = "" + Long.parseLong(tempStr);
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("getByteBufToData NumberFormatException:"
                                + e.getMessage());
                    }
                    break;
                case 2:
                    try {
                        tempStr = DataCodec.formatValue(bt, 0, 4);
                        if (rate > 1) {
                            tempStr = NumberFormatUtil.formatScaled(
                                    Double.parseDouble(tempStr), rate);
                        } else {
                            tempStr = "" + Long.parseLong(tempStr);
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("getByteBufToData NumberFormatException:"
                                + e.getMessage());
                    }
                    break;
                case 3:
                    try {
                        tempStr = DataCodec.formatValue(bt, 1, 2);
                        if (rate > 1) {
                            float temp = Float.parseFloat(tempStr) / rate;
                            tempStr = "" + temp;
                        } else {
                            tempStr = "" + Long.parseLong(tempStr);
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("getByteBufToData NumberFormatException:"
                                + e.getMessage());
                    }
                    break;
                case 4:
                    try {
                        tempStr = DataCodec.formatValue(bt, 1, 4);
                        if (rate > 1) {
                            float temp = Float.parseFloat(tempStr) / rate;
                            tempStr = "" + temp;
                        } else {
                            tempStr = "" + Long.parseLong(tempStr);
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("getByteBufToData NumberFormatException:"
                                + e.getMessage());
                    }
                    break;
                case 5:
                    try {
                        // Type 5 needs at least 4 bytes whatever count says; with fewer it returns
                        // "NA".
                        if (bt.size() >= 4) {
                            tempStr = DataCodec.formatValue(bt, 1, 4);
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("getByteBufToData NumberFormatException:"
                                + e.getMessage());
                    }
                    break;
                case 11:
                    try {
                        byte[] bytes = bt.readBytes(count);
                        tempStr = HexConvertUtil.bytesToUtf8UntilNull(bytes).trim();
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.logInfo("get version UnsupportedEncodingException:"
                                + e.getMessage());
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("getByteBufToData NumberFormatException:"
                                + e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Too few bytes give "0" for types below 5 and "NA" for the rest, without reading.
            if (dataType < 5)
                return "0";
            else
                return "NA";
            
        }
        return tempStr;
    }
    
    /**
     * Selects the device for the next read or write: frame head 1 in inverter mode, otherwise the
     * device's logic address. Callers pair it with resetRegisterMode around each access.
     */
    private void setRegisterMode(DeviceInfo device) {
        if (isInverterMode) {
            FrameHead.setHead((byte) 1);
        } else {
            // The cast keeps the low 8 bits: example, logic address 200 becomes -56.
            FrameHead.setHead((byte) Integer.parseInt(device.getLogicAddress()));
        }
    }
    
    /**
     * Restores frame head 1 in inverter mode and 0 otherwise.
     */
    private void resetRegisterMode() {
        if (isInverterMode) {
            FrameHead.setHead((byte) 1);
        } else {
            FrameHead.setHead((byte) 0);
        }
    }
    
}
