package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.common.base.util.power.KeepAliveManager;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.DeviceInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.PropertyData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.csv.CsvWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.dialog.TwoButtonDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;
import com.huawei.pv.inverterapp.ui.smartlogger.InverterateMainActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.PIDMainActivity;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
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
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * 日志下载页面
 */
public class LogManagementActivity extends BaseActivity {
    /**
     * 日志通信标志
     */
    private static boolean logflag;
    
    /**
     * Raised by LogLoadTask for device types 1 and 3 when FrameHead.getHead() returns 0; read from
     * outside through isLogLoadActive().
     */
    private static boolean isLoad;
    
    /**
     * 下载进度
     */
    private int progress;
    
    /**
     * Dismissed, if showing, after zipping and in onDestroy; both places check it for null first.
     */
    private LoadingDialog4 pdialog;
    
    /**
     * Confirm-cancel dialog built by showCancelDownLogDialog; a showing instance is dismissed
     * before a new one replaces it, and zipLogFiles and onDestroy dismiss it as well.
     */
    private TipDialog cancelDialog;
    
    /**
     * 按寄存器地址读取数据
     */
    private RegisterReader2 registerReader;
    
    /**
     * 下载前检查设备状态的任务
     */
    private Runnable postRunnable;
    
    /**
     * Background handler created lazily by postUpdateCheck on handlerThread's looper, so the
     * blocking device busy check runs off the UI thread.
     */
    private Handler postHandler;
    
    /**
     * Started together with postHandler on the first postUpdateCheck and quit in onDestroy; it
     * stays null if no busy check ran, which onDestroy allows for.
     */
    private HandlerThread handlerThread;
    
    private int refreshTime = 2000;
    
    private int logIndex = 1;
    
    private int retryCount = 1;
    
    /**
     * Set, together with monLimit, dayLimit and the device date fields, from the device date
     * parsed in LogListLoadTask; the value 2000 remains when that parsing fails.
     */
    private int yearLimit = 2000;
    
    private int monLimit = 1;
    
    private int dayLimit = 1;
    
    private int defaultYear = 2000;
    
    private int defaultMon = 1;
    
    private int defaultDay = 1;
    
    /**
     * 设备时间的年份
     */
    private int deviceYear = 2000;
    
    /**
     * 设备时间的月份
     */
    private int deviceMon = 1;
    
    /**
     * 设备时间的天数
     */
    private int deviceDay = 1;
    
    /**
     * 设备当前时间（秒）
     */
    private long currentTime = 0L;
    
    /**
     * canStartDownload refuses to start when startTimeSec is later than endTimeSec or startDateSec
     * is later than endDateSec.
     */
    private long startTimeSec = 0L;
    
    /**
     * Set to the device's current time in seconds by LogListLoadTask, in the same assignment as
     * endDateSec.
     */
    private long endTimeSec = 0L;
    
    private long startDateSec = 0L;
    
    /**
     * Device time in seconds; logLoadRun passes it to getStartTimeFormat, which steps back by the
     * chosen range to get the start of the performance data window.
     */
    private long endDateSec = 0L;
    
    private String dateTime = "";
    
    /**
     * 设备时间
     */
    private String deviceTime = "";
    
    private String logDescribe = "";
    
    /**
     * 设备时间 格式化版本
     */
    private String deviceTimeFormat = "";
    
    /**
     * 是否存在需要汇总写入的性能管理数据
     */
    private boolean hidePower = false;
    
    /**
     * ZIP文件路径
     */
    private String zipPath = "";
    
    /**
     * 文件保存路径
     */
    private String savePath = "";
    
    /**
     * Obtained from StoragePathManager in onCreate and told to scan before getSavePath is first
     * called.
     */
    private StoragePathManager mPathUtil = null;
    
    /**
     * 主界面的ListView
     */
    private ListView listView = null;
    
    /**
     * 全选按钮的容器
     */
    private LinearLayout selectAllLyaout = null;
    
    /**
     * 全选按钮实际按钮
     */
    private ImageView imageBtn = null;
    
    /**
     * 全选按钮是否是全选状态的标记位
     */
    private boolean isAllSelect = false;
    
    /**
     * 下载按钮的容器
     */
    private LinearLayout upLayout = null;
    
    /**
     * 返回按钮
     */
    private ImageView backBtn = null;
    
    /**
     * 页面标题
     */
    private TextView headTitle = null;
    
    /**
     * 刷新进度的任务
     */
    private RefreshTask refreshTask = null;
    
    /**
     * 为 true 时刷新任务不再刷新界面
     */
    private boolean con = false;
    
    /**
     * listview的adapter
     */
    private LogAdapter logAdapter = null;
    
    /**
     * 日志列表数据
     */
    private List<LogManageType> logItems = new ArrayList<>();
    
    /**
     * 读取到的日志列表数据
     */
    byte[] errorCode = null;
    
    /**
     * 是否有日志参与了下载
     */
    private boolean downLogOne = false;
    
    /**
     * 下载的文件个数
     */
    private int loadCount = 0;
    
    /**
     * 界面消息处理
     */
    private Handler handler = null;
    
    /**
     * 日志列表中每条记录的字节长度
     */
    private int logLineLen = 23;
    
    /**
     * 设备总发电量
     */
    private String totalPower = "0";
    
    /**
     * 用于压缩包名称的设备描述
     */
    private String describe = "";
    
    /**
     * 读取日志列表的任务
     */
    private LogListLoadTask loadListTask = null;
    
    /**
     * 下载日志的任务
     */
    private LogLoadTask loadLogTask = null;
    
    /**
     * 读取列表的重试次数
     */
    private int listReadCount = 0;
    
    /**
     * 统计变量，统计所选的项目
     */
    private int selectCount = 0;
    
    /**
     * 用户是否已退出或取消下载
     */
    private boolean userPress = false;
    
    /**
     * Device-busy dialog; showDeviceBusyDialog dismisses a showing one before building the next,
     * so only one is on screen at a time.
     */
    private LoadingDialog2 showDialog = null;
    
    /**
     * 选择时间的容器
     */
    private RelativeLayout timeSelectRel = null;
    
    /**
     * 已选时间范围
     */
    private TextView timeTV = null;
    
    /**
     * Time-range index returned by LogManagementSelectActivity: 0 one week, 1 two weeks, 2 three
     * weeks, 3 one month; showSelectedTime picks the label from it and getStartTimeFormat the
     * offset.
     */
    private int selectedNum = 0;
    
    /**
     * Carries the current selectedNum as an extra when the range chooser is started with request
     * code 100.
     */
    private Intent selectTimeIntent = null;
    
    /**
     * 性能管理数据容器
     */
    private List<PropertyData> energyLogs = new ArrayList<>();
    
    /**
     * Returns isLoad, which in this class only LogLoadTask sets.
     */
    public static boolean isLogLoadActive() {
        return isLoad;
    }
    
    /**
     * 初始化界面消息处理
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Created on the UI thread in onCreate, so the no-argument constructor binds it to the
        // main looper; background tasks post integer codes here instead of touching views
        // themselves.
        handler = new Handler() {
            /**
             * 处理消息
             * 
             * @param msg 消息
             */
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes: 0 redraw rows, 1 attach the list, 2 list format error, 3 scroll to row
                // arg1, 4 device status in obj, 5 device busy, 6 start download, 12 clear
                // selection after a run, 13 recount selection, 14 close after cancel.
                switch (msg.what) {
                    // 显示列表
                    case 1:
                        showLogList();
                        break;
                    //刷新下载界面
                    case 0:
                        refreshListView();
                        break;
                    // 取文件列表失败
                    case 2:
                        ToastUtil.showToast(getString(R.string.get_log_list_fail));
                        break;
                    //列表移动到正在下载的日志
                    case 3:
                        scrollToLog(msg);
                        break;
                    //设备状态结果
                    case 4:
                        finishIfDisconnected(msg);
                        break;
                    //设备忙
                    case 5:
                        showDeviceBusyDialog();
                        break;
                    // Sent by postUpdateCheck when updateStatus is 0 or the status read fails, so
                    // a failed check still lets the download go ahead.
                    case 6:
                        downLogTask();
                        break;
                    // Sent after zipping or when no attempted item succeeded; it unchecks every
                    // row and clears the global downloading mark.
                    case 12:
                        resetSelection();
                        MyApplication.setLogDownloading(false);
                        break;
                    // Sent by LogLoadTask right after it sets logflag, so checkSelect gives the
                    // download button its inactive look for the rest of the run.
                    case 13:
                        checkSelect();
                        break;
                    // Sent by the stop thread in showCancelDownLogDialog once the download task
                    // has ended or its wait ran out.
                    case 14:
                        ProgressUtil.hideProgress();
                        MyApplication.setLogDownloading(false);
                        finish();
                        break;
                    //未知情况，打印日志
                    default:
                        LogUtils.logInfo("default case.");
                        break;
                }
            }
        };
    }
    
    /**
     * 显示列表框
     */
    private void showLogList() {
        // Builds a fresh adapter each time; the adapter reads logItems directly, so the list must
        // be filled before message 1 is sent.
        showTimeSelectIfNeeded();
        logAdapter = new LogAdapter(this);
        listView.setAdapter(logAdapter);
        
        // Clears the global loading state raised in readData, so row taps, select-all and the time
        // selector accept input again.
        InverterConfig.setLoading(false, 134);
    }
    
    /**
     * 刷新列表
     */
    private void refreshListView() {
        showTimeSelectIfNeeded();
        if (logAdapter != null) {
            logAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 判断选择时间可用性
     */
    private void showTimeSelectIfNeeded() {
        // Shows the time-range row when any item has type 0xA3 and the device type name test
        // holds; this method only makes the row visible and does not hide it again.
        for (int i = 0; i < logItems.size(); i++) {
            if (!"".equals(MyApplication.getDeviceTypeName())
                    && "0xA3".equals(logItems.get(i).getLogType())) {
                timeSelectRel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 复原列表上的选择状态
     */
    private void resetSelection() {
        // Unchecks every item, then redraws and recounts so the select-all box and download button
        // match, and re-enables select-all, which ViewClickListener disables when tapped during
        // loading.
        if (logItems != null && logItems.size() > 0) {
            for (int i = 0; i < logItems.size(); i++) {
                logItems.get(i).setChecked(false);
            }
        }
        
        refreshListView();
        checkSelect();
        selectAllLyaout.setEnabled(true);
    }
    
    /**
     * 列表移动到对应的位置
     * 
     * @param msg 消息
     */
    private void scrollToLog(Message msg) {
        // arg1 is the list index LogLoadTask is downloading; selecting index minus 2 keeps two
        // earlier rows above it in view, e.g. index 5 selects row 3; index 0 jumps to the top and
        // index 1 leaves the list where it is.
        int offset = msg.arg1;
        if (offset == 0 && offset < logItems.size()) {
            listView.setSelection(0);
        }
        offset = offset - 2;
        if (offset >= 0 && offset < logItems.size()) {
            listView.setSelection(offset);
        }
    }

    /**
     * 设备断开连接时结束下载
     * 
     * @param msg 消息
     */
    private void finishIfDisconnected(Message msg) {
        // msg.obj is the deviceStatus string from readDeviceStatus; only when it equals 45056 does
        // this method toast the disconnect message, cancel both tasks and close the screen, and
        // any other status leaves work running.
        if ("45056".equals(msg.obj.toString())) {
                //提示已断开连接
                ToastUtil.showToast(getString(R.string.disconnect_load_log_fail));
                LogUtils.logInfo("get device status disconnect!" + msg.obj.toString());
                if (loadLogTask != null) {
                    loadLogTask.cancelFuture(true);
                    loadLogTask = null;
                }
                if (loadListTask != null) {
                    loadListTask.cancelFuture(true);
                    loadListTask = null;
                }
                //结束下载界面
                finish();
        }
    }

    /**
     * 提示设备忙
     */
    private void showDeviceBusyDialog() {
        // Replaces any showing busy dialog; the new one cannot be cancelled, so the user has to
        // confirm it.
        if (showDialog != null && showDialog.isShowing()) {
            showDialog.dismiss();
        }
        
        showDialog = new LoadingDialog2(this, getString(R.string.device_is_busy),
                false) {
            @Override
            public void onConfirm() {
                dismiss();
                // 没有选择日志，返回
                if (selectCount <= 0) {
                    // Busy reported by LogListLoadTask arrives before any list exists, so
                    // selectCount is 0 and the screen closes; busy reported by postUpdateCheck
                    // comes after a selection, so only the dialog closes.
                    finish();
                }
            }
        };
        showDialog.setCancelable(false);
        
        showDialog.show();
    }
    
    /**
     * 统计选中项目，更新全选框和下载按钮的状态
     */
    private void checkSelect() {
        // Recounts checked items into selectCount, which canStartDownload and startDownload rely
        // on; e.g. 3 items with 3 checked sets the select-all box and isAllSelect, 3 with 2
        // checked clears them, and an empty list always clears them.
        if (logItems != null) {
            int len = logItems.size();
            selectCount = 0;
            for (int i = 0; i < len; i++) {
                if (logItems.get(i).isChecked()) {
                    selectCount++;
                }
            }
            LogUtils.logInfo("checkSelect() selectCount= " + selectCount);
            boolean isT = selectCount > 0;
            if (len > 0 && selectCount == len) {
                // 全选
                imageBtn.setBackgroundResource(R.drawable.check_box_select);
                isAllSelect = true;
            } else {
                isAllSelect = false;
                imageBtn.setBackgroundResource(R.drawable.check_box_normal);
            }
            // The download button looks active only when something is selected and neither the
            // list task nor the download task holds logflag.
            if (isT && !isLogTaskRunning()) {
                // 按钮可操作
                upLayout.setBackgroundResource(R.drawable.layout_bt);
            } else {
                upLayout.setBackgroundResource(R.color.color_dark_gray);
            }
        }
    }
    
    /**
     * 显示界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the handler must exist before readData starts a task that posts to it,
        // and widgets must be bound before checkSelect touches imageBtn and upLayout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_management);
        userPress = false;
        
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        registerReader = new RegisterReader2();
        
        initHandler();
        initWidget();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The extra read here seeds describe, which goes into the zip file name;
                // LogListLoadTask may overwrite it with a value read from the device for device
                // types 0 and 2.
                describe = bundle.getString("", "");
                describe = describe.trim();
                LogUtils.logInfo("" + describe);
            }
        }
        // 扫描存储路径
        mPathUtil = StoragePathManager.getInstance();
        mPathUtil.startScan(this.getApplicationContext());
        // Read after the scan has started so the store path reflects the scanned storage.
        savePath = getSavePath();
        // 读取日志列表
        readData();
        // With the list still empty this gives the download button its inactive look.
        checkSelect();
    }
    
    /**
     * 
     * 初始化UI上的一些基本的控件
     * 
     */
    private void initWidget() {
        listView = (ListView) findViewById(R.id.log_management_listview);
        selectAllLyaout = (LinearLayout) findViewById(R.id.select_layout);
        imageBtn = (ImageView) findViewById(R.id.sel_all_image);
        backBtn = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        upLayout = (LinearLayout) findViewById(R.id.update_version);
        headTitle = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        
        headTitle.setText(getResources().getString(R.string.log_download));
        
        timeSelectRel = (RelativeLayout) findViewById(R.id.linear_layout_select_time);
        timeTV = (TextView) findViewById(R.id.time_fw_select);
        // Matches the default selectedNum of 0.
        timeTV.setText(getResources().getString(R.string.near_oneweek));
        
        //全选按钮、下载按钮、返回按钮、选时间添加监听。
        selectAllLyaout.setOnClickListener(new ViewClickListener());
        
        upLayout.setOnClickListener(new ViewClickListener());
        
        backBtn.setOnClickListener(new ViewClickListener());
        
        timeSelectRel.setOnClickListener(new ViewClickListener());

    }
    
    /**
     * 开始读取日志列表
     */
    private void readData() {
        // Allows sending before the list request; the list task's retry loop only calls
        // FileTransfer while MyApplication.canSend() is true.
        MyApplication.setCanSend(true);
        // 进入下载界面，置下载标志为true
        InverterConfig.setLoading(true, 135);
        ProgressUtil.showProgress(getString(R.string.loading_data), true);
        // Stops any progress polling or download left from earlier so only the list task talks to
        // the device.
        if (refreshTask != null) {
            refreshTask.cancelFuture(true);
            refreshTask = null;
        }
        if (loadLogTask != null) {
            loadLogTask.cancelFuture(true);
            loadLogTask = null;
        }
        // 读取日志列表，开始线程
        loadListTask = new LogListLoadTask();
        // Runs after 10 ms on the TaskScheduler; the progress dialog shown above is hidden by the
        // task on its exit paths.
        TaskScheduler.scheduleOnce(loadListTask, 10L);
    }
    
    /**
     * 日志通信是否进行中
     * 
     * @return boolean
     */
    public static boolean isLogTaskRunning() {
        // Static so the cancel wait loop and other classes can poll it; LogListLoadTask and
        // LogLoadTask set it for their run and clear it when they finish.
        return logflag;
    }
    
    /**
     * 设置日志通信标志
     * 
     * @param flag flag
     */
    public static void setLoadingFlag(boolean flag) {
        logflag = flag;
    }
    
    /**
     * 读取设备状态
     */
    private void readDeviceStatus() {
        // 寄存器列表
        List<RegisterReadData> readPropertyList = new ArrayList<>();
        // Four fields are requested in one read; only deviceStatus is passed on, as message 4.
        readPropertyList.add(
                new RegisterReadData("portNum", 1, 1, 1, ""));
        readPropertyList.add(
                new RegisterReadData("physicalAddress", 1, 1, 1, ""));
        readPropertyList.add(
                new RegisterReadData("deviceNickName", 10, 12, 1, ""));
        readPropertyList.add(
                new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        RegisterReader posReader = new RegisterReader();
        boolean suc = false;
        int reCount = 0;
        // Up to two attempts 200 ms apart; after two failures the result is only logged and no
        // message is sent, so the caller carries on.
        while (reCount < 2 && !suc) {
            // Blocking read; both callers are background tasks, so the UI thread is not held up.
            RegisterData deviceDate = posReader.readRegisters(this, 65522, 13, readPropertyList);
            if (deviceDate.isSuccess()) {
                suc = true;
                //返回设备状态
                String statusInfo = deviceDate.getCompoundReadsData().get("deviceStatus");
                Message msg = null;
                if (handler != null) {
                    msg = handler.obtainMessage();
                    msg.obj = statusInfo;
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            } else {
                reCount++;
                if (reCount < 2) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e1) {
                        LogUtils.logInfo("get public address sleep InterruptedException:" + e1.getMessage());
                    }
                    LogUtils.logInfo("get public address reCount:" + reCount);
                }
            }
        }
        if (!suc) {
            LogUtils.logInfo("get device status fail!");
        }
        
    }
    
    /**
     * 判断是否为当前显示的界面
     * 
     * @return boolean
     */
    private boolean isCurrentActivity() {
        // Background loops use this to stop once InverterConfig.getCurrentActivity() reports a
        // different screen.
        return (InverterConfig.getCurrentActivity() != null
                && InverterConfig.getCurrentActivity() instanceof LogManagementActivity);
    }
    
    /**
     * 在后台线程中检查设备升级状态，再决定是否下载
     */
    private void postUpdateCheck() {
        // Created once and reused for later checks; onDestroy quits the thread.
        if (postHandler == null) {
            handlerThread = new HandlerThread("post");
            handlerThread.start();
            postHandler = new Handler(handlerThread.getLooper());
        }
        // Removing a still-queued check keeps repeated starts from queuing several status reads.
        if (postRunnable != null) {
            postHandler.removeCallbacks(postRunnable);
            postRunnable = null;
        }
        postRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressUtil.showProgress(getString(R.string.loading_data), false);
                // Blocking read on the post thread while the progress dialog is up.
                RegisterData regData = DeviceCapabilityService.getSlStatusResult(LogManagementActivity.this);
                ProgressUtil.hideProgress();
                // onDestroy 会把 handler 置空，可能正在读状态时发生：此时结果不再处理
                Handler uiHandler = handler;
                if (uiHandler == null) {
                    return;
                }
                // An updateStatus other than 0 counts as busy and sends message 5; 0, or a failed
                // read, both send message 6 and start the download.
                if (regData.isSuccess()) {
                    String statesInfo = regData.getCompoundReadsData().get("updateStatus");
                    if (!"0".equals(statesInfo)) {
                        //提示设备忙
                        uiHandler.sendEmptyMessage(5);
                    } else {
                        //下载日志
                        uiHandler.sendEmptyMessage(6);
                    }
                } else {
                    //下载日志
                    uiHandler.sendEmptyMessage(6);
                    LogUtils.logInfo("update read device info fail");
                }
            }
        };
        
        postHandler.post(postRunnable);
    }
    
    /**
     * 回调函数
     * 
     * @param requestCode 指令码
     * @param resultCode 结果码
     * @param data 返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the save-path picker and the time chooser return through request code 100; the path
        // result is told apart by result code 200 and the time result by result code 100.
        if (requestCode == 100 && resultCode == 200) {
            // 接收返回的路径，赋值给要下载文件的路径。
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // A trailing slash is appended because the zip path is built by appending the
                    // file name straight onto savePath.
                    savePath = extras.getString("filePath") + "/";
                    downLogTask();
                }
            }
        } else if (100 == resultCode) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // Expected as 0 to 3; showSelectedTime ignores other values and keeps the
                    // previous label.
                    selectedNum = extras.getInt("result");
                    showSelectedTime(selectedNum);
                }
            }
            
        }
    }
    
    /**
     * 显示已选的时间范围
     * 
     * @param selectedNum selectedNum
     */
    private void showSelectedTime(int selectedNum) {
        switch (selectedNum) {
            case 0:
                timeTV.setText(getResources().getString(R.string.near_oneweek));
                break;
            case 1:
                timeTV.setText(getResources().getString(R.string.near_twoweek));
                break;
            case 2:
                timeTV.setText(getResources().getString(R.string.near_threeweek));
                break;
            case 3:
                timeTV.setText(getResources().getString(R.string.near_onemouth));
                break;
            default:
                break;
        }
    }
    
    /**
     * 获取日志文件的存储路径
     * 
     * @return String savePath
     */
    private String getSavePath() {
        // Both flags are passed as false; getLogDirectory appends logs/ to this same value, so the
        // two paths move together.
        return MyApplication.getFileStorePath(this, false, false);
    }
    
    /**
     * downLogTask 启动下载
     */
    private void downLogTask() {
        // 先清空一次
        if (logItems != null && !logItems.isEmpty()) {
            for (int i = 0; i < logItems.size(); i++) {
                logItems.get(i).setFailed(0);
            }
        }
        
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
        con = false;
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        KeepAliveManager.getInstance().acquire();
        // 标记正在下载。
        MyApplication.setLogDownloading(true);
        refreshTask = new RefreshTask();
        // Polls every 300 ms until LogLoadTask cancels it after the last item.
        TaskScheduler.scheduleRepeating(refreshTask, 300L);
        // An older download task is cancelled so only one runs against the transfer at a time.
        if (loadLogTask != null) {
            loadLogTask.cancelFuture(true);
            loadLogTask = null;
        }
        // 开启一个下载线程。
        loadLogTask = new LogLoadTask();
        TaskScheduler.scheduleOnce(loadLogTask, 10L);
    }
    
    /**
     * 刷新进度用的任务
     */
    class RefreshTask extends ScheduledTask {
        /**
         * While con is true, set around an item's end state and after the last item, it neither
         * reads progress nor posts a redraw.
         */
        @Override
        public void run() {
            if (!con) {
                refreshProgress();
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }
    
    /**
     * 下载
     * 
     * @param logm 日志项
     */
    private void logLoadRun(LogManageType logm) {
        // Picks transfer parameters from the log type, blocks in FileTransfer.downloadFile until
        // the file arrives or fails, then hands the bytes to logData or marks the item failed; an
        // item with an empty logType is skipped with no state change.
        String fileType = logm.getFileType();
        String logType = logm.getLogType();
        String logName = InverterConfig.trimToEmpty(logm.getLogName());
        if (!TextUtils.isEmpty(logType)) {
            DeviceInfo deviceInfo;
            // Types 0xA1 and 0xA2 are requested with code 0; logData checks getCode() is 0 again
            // before parsing 0xA1 as current alarms.
            if (logType.equals("0xA1")) {
                deviceInfo = new DeviceInfo("0");
            }
            else if (logType.equals("0xA2")) {
                deviceInfo = new DeviceInfo("0");
            }
            else if (logType.equals("0xA3")
                    && !"".equals(MyApplication.getDeviceTypeName())) {
                // The window runs from endDateSec minus the chosen range to the device time; e.g.
                // with selectedNum 0 and endDateSec 604800 the start is 0, exactly one week
                // earlier.
                String logByteTime = HexConvertUtil.timeRangeToEpochSeconds(
                        AttrRangeService.formatDate(getStartTimeFormat(endDateSec)), 30, 0);
                String logByteTime2 = HexConvertUtil.timeRangeToEpochSeconds(deviceTimeFormat, 30, 1);
                deviceInfo = new DeviceInfo("", "255", logByteTime, logByteTime2, "");
            } else {
                // Every other type is requested with code -1.
                deviceInfo = new DeviceInfo("-1");
            }
            // Marks the row as downloading so the adapter shows its progress bar.
            logm.setDowning(true);
            MyApplication.setLogDownloading(true);
            byte[] fileBytes = FileTransfer.downloadFile(this, logType, deviceInfo);
            
            MyApplication.setLogDownloading(false);
            con = true;
            // Fixed at 98 so the bar stops short of full until logData reports the item done.
            progress = 98;
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            LogUtils.logInfo("Finish to get log data ,data is:" + fileBytes);
            LogUtils.reportSuccess("Finish to get log data ,data is:" + fileBytes);
            LogUtils.logInfo("FileUpdownService.isFinshUploadData() = " + FileTransfer.getCancelled());
            LogUtils.reportSuccess("FileUpdownService.isFinshUploadData() = " + FileTransfer.getCancelled());
            // Success needs both non-null bytes and a true result from
            // FileTransfer.getCancelled(); either one missing sends the item down the failure
            // path.
            if (fileBytes != null && FileTransfer.getCancelled()) {
                // 日志生成
                logData(fileBytes, logm, deviceInfo);
            } else {
                LogUtils.reportSuccess("Inverter log " + fileType + " Download Failed.");
                LogUtils.logInfo("Inverter log " + fileType + " Download Failed.");
                // LogLoadTask counted this item before calling here; taking it back means a run
                // where every item fails ends with loadCount at 0 and skips zipping.
                loadCount = loadCount - 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String failMsg = getResources().getString(R.string.exp_msg);
                        ToastUtil.showToast(fileType + "\n" + logName + failMsg);
                    }
                });
                con = true;
                logm.setFailed(-1);
                logm.setDowning(false);
                logm.setStoring(false);
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                con = false;
                // Reopens sending so the next item's transfer can start.
                MyApplication.setCanSend(true);
            }
        }
    }
    
    /**
     * 解压gzip
     * 
     * @param srcData 压缩后的数据
     * @return 解压后二进制数组
     */
    private byte[] unzipGzip(byte[] srcData) {
        // Decompresses in 1024-byte chunks into memory; input that is not valid gzip, or any read
        // error, gives null, which logData treats as nothing to convert.
        ByteArrayInputStream gzipInput = new ByteArrayInputStream(srcData);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        // 弄一个缓冲区用来装载解压的数据
        byte[] buffer = new byte[1024];
        int size;
        try {
            GZIPInputStream gzip = new GZIPInputStream(gzipInput);
            while ((size = gzip.read(buffer)) != -1) {
                outputStream.write(buffer, 0, size);
            }
        } catch (Exception e1) {
            return null;
        }
        return outputStream.toByteArray();
    }
    
    /**
     * 日志写入
     * @param errorByteChar 下载到的数据
     * @param logm 日志类型
     * @param deviceInfo 设备信息
     */
    private void logData(final byte[] errorByteChar, LogManageType logm, DeviceInfo deviceInfo) {
        final String fileType = logm.getFileType();
        final String logName = InverterConfig.trimToEmpty(logm.getLogName());
        // A 5-byte payload whose second byte is -63 is handled as a device error reply: its third
        // byte goes to ErrorCodeMessages for the toast, the item is marked failed and nothing is
        // written; once userPress is set the same second-byte test applies at any length.
        if ((errorByteChar.length == 5) || (this.userPress)) {
            if (errorByteChar[1] == -63) {
                loadCount = loadCount - 1;
                LogUtils.logInfo("Inverter Log Dowload Failed 2.");
                LogUtils.reportSuccess("Inverter Log Dowload Failed 2.");

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String errMsg = getResources().getString(R.string.exp_msg);
                        errMsg = errMsg + "(" + ErrorCodeMessages.getErrorMessage(errorByteChar[2]) + ")";
                        ToastUtil.showToast(fileType + "\n" + logName + errMsg);
                    }
                });
                con = true;
                logm.setFailed(-1);
                logm.setDowning(false);
                logm.setStoring(false);
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                con = false;
                return;
            }
        }
        int logTypeCode = logm.getLogTypeCode();
        byte[] deviceFile = errorByteChar;
        // The raw bytes are saved under the log name first, so the zip holds the device file next
        // to any CSV made from it.
        writeContentToFile(deviceFile, logm.getLogName());
        LogUtils.logInfo("Inverter Log - " + fileType + " Download Success.,type= " + logm.getLogType());
        LogUtils.reportSuccess("Inverter Log - " + fileType + " Download Success.");
        // Current alarms are parsed only when getCode() is 0, sorted newest start first, and
        // written to a CSV whose name swaps .emap for .csv.
        if (logm.getLogType().equals("0xA1")
                && deviceInfo.getCode().equals("0")) {
            // 解析告警文件
            List<WarnInfo> warns = ResponseParser.getActiveWarns(deviceFile, true);
            // 按开始时间降序排列
            Collections.sort(warns, new AlarmStartTimeComparator());
            
            alarmDataToCSV(warns, 0, logm.getLogName().replace(".emap", ".csv"));
        }
        else if (logm.getLogType().equals("0xA2")) {
            // History alarms are sorted by end time, newest first, and written with the extra
            // end-time column.
            List<WarnInfo> warns = ResponseParser.getActiveWarns(deviceFile, false);
            // 按结束时间降序排列
            Collections.sort(warns, new AlarmOverTimeComparator());

            alarmDataToCSV(warns, 1, logm.getLogName().replace(".emap", ".csv"));
        }
        else if (logTypeCode == 129) {
            // Items with logTypeCode 129 are gunzipped first; when that fails no CSV is written,
            // but the raw file saved above stays.
            byte[] unzippedFile = unzipGzip(deviceFile);
            if (unzippedFile != null) {
                List<WarnInfo> warns = ResponseParser.getActiveWarns(unzippedFile, false);
                alarmDataToCSV(warns, 1, logm.getLogName().replace("", ".csv"));
            }
        }
        else if (logm.getLogType().equals("0xA3")) {
            // Performance records get their own CSV with the total energy row; a null parse result
            // writes nothing.
            List<PropertyData> powerLogs = ResponseParser.parsePropertyData(5, deviceFile);
            if (powerLogs != null) {
                powerToCSV(powerLogs, logm.getLogName().replace(".emap", ".csv"));
            }
        }
        else if (logm.getLogType().equals("")
                || logm.getLogType().equals("")
                || logm.getLogType().equals("")
                || logm.getLogType().equals("")) {
            // These types are not written one by one: their records collect in energyLogs, and
            // LogLoadTask writes them once after the loop to perfmg_data.csv because hidePower is
            // now set.
            hidePower = true;
            List<PropertyData> powerLogs = ResponseParser.parseEnergyData(5, deviceFile);
            if (energyLogs != null && powerLogs != null && powerLogs.size() > 0) {
                energyLogs.addAll(powerLogs);
            }
        }

        LogUtils.logInfo("Inverter Log deal complete :" + fileType);
        try {
            // The item is marked done with result 1 and progress 100 and redrawn; its progress is
            // then set back to -1.
            logm.setDowning(false);
            con = true;
            logm.setProgress(100);
            logm.setStoring(false);
            logm.setFailed(1);
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            
            logm.setProgress(-1);
            con = false;
        } catch (Exception e) {
            LogUtils.logInfo("analysis end " + e.getMessage());
        }
    }

    /**
     * 更新下载进度
     */
    public void refreshProgress() {
        // Caps the transfer percentage at 98, e.g. 99 or 100 become 98, so only logData's success
        // state ends a row's downloading look.
        progress = FileTransfer.getProgress();
        if (progress > 97) {
            progress = 98;
        }
    }
    
    /**
     * 根据文件类型字节码，获取文件类型名和日志类型。
     * 
     * @param context context
     * @param fileTypeByte fileTypeByte
     * @return logT
     */
    public static LogManageType getLogTypeItem(Context context, byte fileTypeByte) {
        // Switch cases are the signed values of the type byte, e.g. -95 is 0xA1; several bytes
        // share a label, and any unlisted byte gets other_logs.
        LogManageType logT = new LogManageType();
        String fileType;
        switch (fileTypeByte) {
            case -124:
                fileType = context.getResources().getString(R.string.run_log);
                break;
            case -123:
                fileType = context.getResources().getString(R.string.handlelog);
                break;
            case -122:
                fileType = context.getResources().getString(R.string.dsp_log_a);
                break;
            case -121:
                fileType = context.getResources().getString(R.string.dsp_log_b);
                break;
            case -95:
                fileType = context.getResources().getString(R.string.move_alarm);
                break;
            case -94:
                fileType = context.getResources().getString(R.string.history_alarm);
                break;
            case -93:
                fileType = context.getResources().getString(R.string.performance_data);
                break;
            case -92:
                fileType = context.getResources().getString(R.string.config_file);
                break;
            case -91:
                fileType = context.getResources().getString(R.string.config_data);
                break;
            case -89:
                fileType = context.getResources().getString(R.string.oslog);
                break;
            case -88:
                fileType = context.getResources().getString(R.string.run_log);
                break;
            case -87:
                fileType = context.getResources().getString(R.string.handlelog);
                break;
            case -86:
                fileType = context.getResources().getString(R.string.e2log);
                break;
            case -85:
                fileType = context.getResources().getString(R.string.electronlable);
                break;
            case -84:
                fileType = context.getResources().getString(R.string.wholelogfile);
                break;
            case -83:
                fileType = context.getResources().getString(R.string.logfilelist);
                break;
            case 17:
                fileType = context.getResources().getString(R.string.five_inv_data);
                break;
            case 18:
                fileType = context.getResources().getString(R.string.blower_data);
                break;
            case 19:
                fileType = context.getResources().getString(R.string.performance_data);
                break;
            case 21:
                fileType = context.getResources().getString(R.string.dsp_log_a);
                break;
            case 22:
                fileType = context.getResources().getString(R.string.dsp_log_b);
                break;
            case 23:
                fileType = context.getResources().getString(R.string.inverter_config_file);
                break;
            case 81:
                fileType = context.getResources().getString(R.string.major_alarm);
                break;
            case 82:
                fileType = context.getResources().getString(R.string.normal_alarm);
                break;
            case 83:
                fileType = context.getResources().getString(R.string.tip_alarm);
                break;
            case 84:
                fileType = context.getResources().getString(R.string.move_alarm);
                break;
            case 85:
                fileType = context.getResources().getString(R.string.hour_power);
                break;
            case 86:
                fileType = context.getResources().getString(R.string.sl_day_power_consumption);
                break;
            case 87:
                fileType = context.getResources().getString(R.string.mouth_power);
                break;
            case 88:
                fileType = context.getResources().getString(R.string.year_power);
                break;
            case -127:
                fileType = context.getResources().getString(R.string.history_alarm);
                break;
            case -111:
                fileType = context.getResources().getString(R.string.os_exception_log);
                break;
            case 26:
                fileType = context.getResources().getString(R.string.power_log);
                break;
            case 32:
                fileType = context.getResources().getString(R.string.electronic_tag);
                break;
            case 57:
                fileType = context.getResources().getString(R.string.mbus_run_log);
                break;
            case 64:
                fileType = context.getResources().getString(R.string.plc_white_log);
                break;
            default:
                fileType = context.getResources().getString(R.string.other_logs);
                break;
        }
        
        
        // The type string is the byte in hex, upper-cased with a 0x prefix, e.g. byte -95 gives
        // 0xA1, the form that logLoadRun and logData compare against.
        String logType1 = DataCodec.bytesToHex(new byte[] {
                fileTypeByte
        });
        LogUtils.logInfo("logType1:" + logType1);
        LogUtils.reportSuccess("logType1:" + logType1);
        // 转成大写 便于统一
        logType1 = "0x" + logType1.toUpperCase(Locale.US);
        LogUtils.logInfo("logType2:" + logType1);
        LogUtils.reportSuccess("logType2:" + logType1);
        LogUtils.logInfo("fileType:" + fileType);
        LogUtils.reportSuccess("fileType:" + fileType);
        // 保存参数
        logT.setFileType(fileType);
        logT.setLogType(logType1);
        return logT;
    }
    
    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        // Stops the three tasks, quits the busy-check thread and nulls handler so background code,
        // which checks handler for null, stops posting to this screen.
        super.onDestroy();
        KeepAliveManager.getInstance().release();
        // 中断日志下载
        if (loadLogTask != null) {
            loadLogTask.cancelFuture(true);
            loadLogTask = null;
        }
        if (loadListTask != null) {
            // cancel() clears the task's running flag so its retry loop and restart step stop at
            // their next check.
            loadListTask.cancel();
            loadListTask.cancelFuture(true);
            loadListTask = null;
        }
        if (refreshTask != null) {
            refreshTask.cancelFuture(true);
            refreshTask = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (handler != null) {
            // Pending redraw, list, error, status and scroll messages are dropped before the
            // handler is released.
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(4);
            handler.removeMessages(3);
            handler = null;
        }
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
        pdialog = null;
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        cancelDialog = null;
        // 清除缓存的文件
        FileUtils.clearDirectory(getLogDirectory());
        listView = null;
        selectAllLyaout = null;
        upLayout = null;
        backBtn = null;
        logAdapter = null;
        logItems = null;
        MyApplication.setLogDownloading(false);
        LogUtils.logMessage("destroy the logdownload!");
        LogUtils.reportSuccess("destroy the logdownload!");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        KeepAliveManager.getInstance().release();
    }
    
    /**
     * 内容写入文件
     * 
     * @param contentToWrite 写入文件的内容
     * @param fileName 文件名
     */
    public void writeContentToFile(byte[] contentToWrite, String fileName) {
        // Writes the whole array in one buffered write; a name whose canonical path leaves the log
        // folder is refused and logged, and open or write failures are only logged, so logData
        // still goes on to parse and mark the item done.
        String savePath = getLogDirectory();
        String filePath = savePath + InverterConfig.trimToEmpty(fileName);
        FileOutputStream out = null;
        BufferedOutputStream bos = null;
        try {
            File file = new File(filePath);
            File fileDirectory = new File(savePath);
            if (!isInsideDirectory(fileDirectory, file)) {
                LogUtils.logInfo("LogManagementActivity file name out of log directory!");
                return;
            }
            // 目录层级比较多，需要用mkdirs
            if (!fileDirectory.exists()) {
                // mkdirs creates every missing parent; a failure is only logged, and opening the
                // file below then lands in the FileNotFoundException branch.
                if (!fileDirectory.mkdirs()) {
                    LogUtils.logInfo("LogManagementActivity mkdir fail!");
                }
            }
            out = new FileOutputStream(file);
            // Buffer of 1 MiB (1048576 bytes).
            bos = new BufferedOutputStream(out, 1048576);
            // 写数据
            bos.write(contentToWrite, 0, contentToWrite.length);
            bos.flush();
        }
        catch (FileNotFoundException e) {
            LogUtils.logInfo("1 method name --> contentToFile fail!");
        }
        catch (IOException e) {
            LogUtils.logInfo("2 method name --> contentToFile :" + e.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (FileNotFoundException e) {
                    LogUtils.logInfo("3 method name --> contentToFile fail!");
                }
                catch (IOException e) {
                    LogUtils.logInfo("4 method name --> contentToFile :" + e.getMessage());
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                }
                catch (FileNotFoundException e) {
                    LogUtils.logInfo("5 method name --> contentToFile fail!");
                }
                catch (IOException e) {
                    LogUtils.logInfo("6 method name --> contentToFile :" + e.getMessage());
                }
            }
            
        }
    }
    
    /**
     * 告警数据转化为csv文件
     * 
     * @param alarms alarm 数据
     * @param e 当前告警还是历史告警
     * @param fileName csv文件名称
     */
    public void alarmDataToCSV(List<WarnInfo> alarms, int e, String fileName) {
        // e selects the layout: 0 writes seven columns for current alarms, 1 adds an end-time
        // column for history alarms, and any other value writes an empty CSV.
        String path = getLogDirectory();
        path = path + fileName;
        if (!isInsideDirectory(new File(getLogDirectory()), new File(path))) {
            LogUtils.logInfo("alarmDataToCSV file name out of log directory!");
            return;
        }
        List<String[]> data = new ArrayList<>();
        if (e == 0) {// 当前告警
            String[] head = new String[] {
                    getString(R.string.log_number),
                    getString(R.string.alarm_serialnumber),
                    getString(R.string.alarm_level_title),
                    getString(R.string.subdevice_id),
                    getString(R.string.alarm_id),
                    getString(R.string.alarmstart_time),
                    getString(R.string.reason_id_title)
            };
            
            data.add(head); // 首先添加第一行
            
            // Entries with a blank alarm number are skipped, but the first column still uses the
            // list position, so keeping entries 1 and 3 numbers them 1 and 3.
            for (int i = 0; i < alarms.size(); i++) {
                WarnInfo alarm = alarms.get(i);
                if (!InverterConfig.isBlank(alarm.getWarnNo())) {
                    // 根据索引添加
                    String[] det = new String[] {
                            "" + (i + 1),
                            alarm.getWarnNo(),
                            getAlarmLevel(alarm.getWarnName()),
                            alarm.getDeviceId(),
                            alarm.getWarnId(),
                            formatTimeByAlarmId(alarm.getStartTime()),
                            alarm.getReasonId()
                    };
                    data.add(det);
                }
            }
        }
        else if (e == 1) { // 历史告警
            String[] head = new String[] {
                    getString(R.string.log_number),
                    getString(R.string.alarm_serialnumber),
                    getString(R.string.alarm_level_title),
                    getString(R.string.subdevice_id),
                    getString(R.string.alarm_id),
                    getString(R.string.alarmstart_time),
                    getString(R.string.alarmover_time),
                    getString(R.string.reason_id_title)
            };
            
            data.add(head); // 首先添加第一行
            for (int i = 0; i < alarms.size(); i++) {
                WarnInfo alarm = alarms.get(i);
                if (!InverterConfig.isBlank(alarm.getWarnNo())) {
                    // 根据索引添加
                    String[] det = new String[] {
                            "" + (i + 1),
                            alarm.getWarnNo(),
                            getAlarmLevel(alarm.getWarnName()),
                            alarm.getDeviceId(),
                            alarm.getWarnId(),
                            formatTimeByAlarmId(alarm.getStartTime()),
                            formatTimeByAlarmId(alarm.getEndTime()),
                            alarm.getReasonId()
                    };
                    data.add(det);
                }
            }
        }
        // 文件写入
        StringWriter stringWriter = new StringWriter();
        stringWriter.append(new String(new byte[] {}, Charset
                .defaultCharset()));
        CsvWriter csvWriter = new CsvWriter(stringWriter);
        csvWriter.writeAll(data);
        // CsvWriter fills the StringWriter in memory, and the text is written to the path in one
        // call.
        FileWriteUtil.writeString(path, stringWriter.toString());
    }
    
    /**
     * Orders by start time as integers, later first, e.g. 200 before 100; equal times fall back to
     * warnName ascending, and a missing or non-numeric value compares as equal.
     */
    private class AlarmStartTimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByStartTime((WarnInfo) o1, (WarnInfo) o2);
        }
        
        public int compareByStartTime(WarnInfo wi1, WarnInfo wi2) {
            if (wi1 != null && wi2 != null) {
                
                try {
                    
                    if (wi1.getStartTime() != null
                            && wi2.getStartTime() != null
                            && Integer.parseInt(wi1.getStartTime()) < Integer
                                    .parseInt(wi2.getStartTime())) {
                        return 1;
                    }
                    
                    else if (wi1.getStartTime() != null
                            && wi2.getStartTime() != null
                            && Integer.parseInt(wi1.getStartTime()) > Integer
                                    .parseInt(wi2.getStartTime())) {
                        return -1;
                        
                    }
                    else if (wi1.getWarnName() != null
                            && wi2.getWarnName() != null
                            && Integer.parseInt(wi1.getWarnName()) < Integer
                                    .parseInt(wi2.getWarnName())) {
                        return -1;
                        
                    }
                    else if (wi1.getWarnName() != null
                            && wi2.getWarnName() != null
                            && Integer.parseInt(wi1.getWarnName()) > Integer
                                    .parseInt(wi2.getWarnName())) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
                catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }
    }
    
    /**
     * Same ordering as AlarmStartTimeComparator but on end time: later end first, then warnName
     * ascending, and missing or non-numeric values compare as equal.
     */
    private class AlarmOverTimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByEndTime((WarnInfo) o1, (WarnInfo) o2);
        }
        
        public int compareByEndTime(WarnInfo wi1, WarnInfo wi2) {
            if (wi1 != null && wi2 != null) {
                
                try {
                    
                    if (wi1.getEndTime() != null && wi2.getEndTime() != null
                            && Integer.parseInt(wi1.getEndTime()) < Integer
                                    .parseInt(wi2.getEndTime())) {
                        return 1;
                    }
                    
                    else if (wi1.getEndTime() != null
                            && wi2.getEndTime() != null
                            && Integer.parseInt(wi1.getEndTime()) > Integer
                                    .parseInt(wi2.getEndTime())) {
                        return -1;
                        
                    }
                    else if (wi1.getWarnName() != null
                            && wi2.getWarnName() != null
                            && Integer.parseInt(wi1.getWarnName()) < Integer
                                    .parseInt(wi2.getWarnName())) {
                        return -1;
                        
                    }
                    else if (wi1.getWarnName() != null
                            && wi2.getWarnName() != null
                            && Integer.parseInt(wi1.getWarnName()) > Integer
                                    .parseInt(wi2.getWarnName())) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
                catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }
    }
    
    /**
     * 根据告警级别数字获得告警级别名称
     * 
     * @param alarmLevelS 告警级别数字
     * @return alarmLevel 告警级别字符串
     */
    private String getAlarmLevel(String alarmLevelS) {
        // Non-numeric or unknown values fall back to major, e.g. "2" gives minor, "3" normal,
        // while "x" or "9" give major.
        String alarmLevel = getString(R.string.major);
        int alarmLevelID = 1;
        try {
            alarmLevelID = Integer.parseInt(alarmLevelS);
        }
        catch (NumberFormatException e) {
            LogUtils.logInfo("get alarm level NumberFormatException" + e.getMessage());
        }
        switch (alarmLevelID) {
            case 1:
                alarmLevel = getString(R.string.major);
                break;
            case 2:
                alarmLevel = getString(R.string.minor);
                break;
            case 3:
                alarmLevel = getString(R.string.normal);
                break;
            default:
                break;
        }
        return alarmLevel;
    }

    /**
     * 将秒数时间格式化为日期字符串
     * 
     * @param alarmTime 告警时间
     * @return alarmTime 告警时间
     */
    private String formatTimeByAlarmId(String alarmTime) {
        // Treats the value as seconds since 1970 and prints it in GMT, e.g. "0" becomes 1970-01-01
        // 00:00:00; blank input and non-numeric input are both returned unchanged.
        if (!InverterConfig.isBlank(alarmTime)) {
            long l_alarmTime = 0L;
            try {
                l_alarmTime = Long.parseLong(InverterConfig.trimToEmpty(alarmTime));
            }
            catch (NumberFormatException e) {
                LogUtils.logInfo("LogManagementActivity parseLong error!" + e.getMessage());
                return alarmTime;
            }
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date(l_alarmTime * 1000L);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
            alarmTime = formatter.format(date);
        }
        return alarmTime;
    }

    
    /**
     * 性能管理数据转CSV
     * 
     * @param data 数据
     * @param fileName 文件名
     */
    public void powerToCSV(List<PropertyData> data, String fileName) {
        // Row layout: header, a fixed row 1 with totalPower read by LogLoadTask, then one row per
        // record whose cycle type is known; the first column is rows.size(), so the first record
        // is numbered 2.
        String path = getLogDirectory();
        path = path + fileName;
        if (!isInsideDirectory(new File(getLogDirectory()), new File(path))) {
            LogUtils.logInfo("powerToCSV file name out of log directory!");
            return;
        }
        List<String[]> rows = new ArrayList<>();
        // 添加头部信息行
        String[] head = new String[] {
                getString(R.string.log_number),
                getString(R.string.log_period),
                getString(R.string.log_starttime),
                getString(R.string.log_value),
                getString(R.string.log_unit)
        };
        rows.add(head);
        // 添加总发电量
        String[] det = new String[] {
                "1",
                getString(R.string.total_power),
                "",
                totalPower,
                ""
        };
        rows.add(det);
        LogUtils.logInfo("powerToCSV2 size:" + data.size());
        // 添加数据
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                // Records whose cycle type is not 6, 7, 15 or 30 are left out, and because
                // numbering uses rows.size() no gap appears.
                String cycleType = getStatisTimeUnit(data.get(i).getCycleType());
                if (!"-1".equals(cycleType)) {
                    String[] det2 = new String[] {
                            rows.size() + "",
                            cycleType,
                            formatTimeByAlarmId(data.get(i).getStatisticTime()),
                            
                            NumberFormatUtil.formatIfNumeric(data.get(i).getProperValue(), 100),
                            ""
                    };
                    rows.add(det2);
                }
            }
        }
        // 文件写入
        StringWriter stringWriter = new StringWriter();
        stringWriter.append(new String(new byte[] {}, Charset
                .defaultCharset()));
        CsvWriter csvWriter = new CsvWriter(stringWriter);
        csvWriter.writeAll(rows);
        FileWriteUtil.writeString(path, stringWriter.toString());
    }

    /**
     * 性能管理数据转CSV转化辅助函数
     * 
     * @param statisTimeUnit 时间单位字符串
     * @return String 时间单位名称，无法识别时为 "-1"
     */
    private String getStatisTimeUnit(String statisTimeUnit) {
        // Maps the cycle code to a unit label: 6 hour, 7 day, 15 month, 30 year; the "-1" result
        // tells callers to skip the record.
        if ("6".equals(statisTimeUnit)) {
            return getString(R.string.log_hour);
        }
        else if ("7".equals(statisTimeUnit)) {
            return getString(R.string.log_day);
        }
        else if ("15".equals(statisTimeUnit)) {
            return getString(R.string.log_month);
        }
        else if ("30".equals(statisTimeUnit)) {
            return getString(R.string.log_year);
        }
        else {
            return "-1";
        }
    }
    
    /**
     * 性能管理数据转CSV
     * 
     * @param data 数据
     * @param fileName 文件名
     */
    public void powerToCSV2(List<PropertyData> data, String fileName) {
        // Same layout as powerToCSV; LogLoadTask uses it for the energy records collected across
        // the whole run.
        String path = getLogDirectory();
        path = path + fileName;
        if (!isInsideDirectory(new File(getLogDirectory()), new File(path))) {
            LogUtils.logInfo("powerToCSV2 file name out of log directory!");
            return;
        }
        List<String[]> rows = new ArrayList<>();
        // 添加头部信息行
        String[] head = new String[] {
                getString(R.string.log_number),
                getString(R.string.log_period),
                getString(R.string.log_starttime),
                getString(R.string.log_value),
                getString(R.string.log_unit)
        };
        rows.add(head);
        // 添加总发电量
        String[] det = new String[] {
                "1", getString(R.string.total_power), "", totalPower, ""
        };
        rows.add(det);
        LogUtils.logInfo("powerToCSV size:" + data.size());
        // 添加数据
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                String cycleType = getStatisTimeUnit(data.get(i).getCycleType());
                if (!"-1".equals(cycleType)) {
                    String[] det2 = new String[] {
                            rows.size() + "",
                            cycleType,
                            formatTimeByAlarmId(data.get(i).getStatisticTime()),
                            
                            NumberFormatUtil.formatIfNumeric(data.get(i).getProperValue(), 100), ""
                    };
                    rows.add(det2);
                }
            }
        }
        // 文件写入
        StringWriter stringWriter = new StringWriter();
        stringWriter.append(new String(new byte[] {}, Charset
                .defaultCharset()));
        CsvWriter csvWriter = new CsvWriter(stringWriter);
        csvWriter.writeAll(rows);
        FileWriteUtil.writeString(path, stringWriter.toString());
    }
    
    /**
     * 下载中按返回键时提示是否取消下载
     * 
     * @param keyCode keyCode
     * @param event event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK; only the first press is caught, and while loading it opens
        // the cancel dialog instead of closing, otherwise the default handling closes the screen.
        if (4 == keyCode && event.getRepeatCount() == 0) {
            if (InverterConfig.isLoading()) {
                
                showCancelDownLogDialog();
                return true;
            } 
        }
        
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 日志打包
     *
     * @param logZipPath  日志文件路径
     * @param outFilePath 压缩包文件名+路径
     * @return 是否打包成功
     */
    private boolean zipLogFiles(String logZipPath, String outFilePath) {
        // Compresses the whole logs folder into outFilePath; the finally block runs on success and
        // failure, but the dialogs and share step happen only while this screen is current, and
        // the zip result is returned either way.
        boolean zipped = false;
        try {
            ZipUtil zip = new ZipUtil(outFilePath);
            zip.compressPath(logZipPath);
            zipped = true;
        } catch (Exception e) {
            LogUtils.logInfo("method name --> zipFile :" + e.getMessage());
        } finally {
            if (isCurrentActivity()) {
                if (cancelDialog != null && cancelDialog.isShowing()) {
                    cancelDialog.dismiss();
                }
                if (pdialog != null && pdialog.isShowing()) {
                    pdialog.dismiss();
                }
                final boolean shareZip = zipped;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LogUtils.logInfo("Inverter Log Download Success ,Save Path:" + zipPath);
                        LogUtils.reportSuccess("Inverter Log Download Success ,Save Path:" + zipPath);
                        if (handler != null) {
                            handler.sendEmptyMessage(12);
                        }
                        // Shows the path from the inverterapp segment onward after the savepath
                        // label, e.g. .../x/inverterapp/a.zip displays as the label plus
                        // inverterapp/a.zip; a path without that segment is shown whole.
                        String logPath = LogManagementActivity.this.zipPath.contains("inverterapp") ?
                                (getString(R.string.savepath) + "inverterapp" + LogManagementActivity.this.zipPath.split("inverterapp")[1]) :
                                (getString(R.string.savepath) + LogManagementActivity.this.zipPath);
                        //显示分享对话框。
                        if (shareZip) {
                            // A successful zip opens the share dialog with the display path, the
                            // save folder and the zip path.
                            FileShareHelper.create(LogManagementActivity.this,
                                    logPath, LogManagementActivity.this.savePath, LogManagementActivity.this.zipPath, true)
                                    .showDialog();
                        } else {
                            ToastUtil.showToast(getString(R.string.exp_msg));
                        }
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        KeepAliveManager.getInstance().release();
                        LogUtils.logInfo("dialog showing:" + new SimpleDateFormat("").format(new Date()));
                    }
                });
            }
        }
        return zipped;
    }
    
    /**
     * 点击返回键，提示结束下载
     */
    private void showCancelDownLogDialog() {
        // Confirm sets userPress, which LogLoadTask checks before each item, cancels both tasks
        // and clears the loading state, then a separate thread waits for logflag to drop before
        // closing the screen through message 14.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        cancelDialog = new TipDialog(this, getResources().getString(R.string.cancle_download_msg),
                true,
                true) {
            @Override
            public void onPositiveClick() {
                //结束下载标记
                userPress = true;
                //提示结束下载
                ProgressUtil.showProgress(getResources().getString(R.string.canceling), false);
                if (loadLogTask != null) {
                    loadLogTask.cancelFuture(true);
                    loadLogTask = null;
                }
                if (loadListTask != null) {
                    loadListTask.cancelFuture(true);
                    loadListTask = null;
                }
                InverterConfig.setLoading(false, 144);
                Thread stopThread = new Thread() {
                  @Override
                  public void run() {
                      // 等待下载任务结束，最多约10秒
                      int k = 0;
                      // Runs at least twice (k 0 and 1) and at most 20 times at 500 ms, so it
                      // waits between 1 and 10 seconds.
                      while (isLogTaskRunning() || k <= 1) {
                          if (k >= 20) {
                              break;
                          }
                          LogUtils.logInfo("wait end loading log" + k);
                          try {
                              sleep(500L);
                          } catch (InterruptedException e) {
                              LogUtils.logInfo("wait end loading log InterruptedException");
                          }
                          k++;
                      }
                      InverterConfig.setLoading(true, 1441);
                      MyApplication.setCanSend(true);
                      FileTransfer.cancelFinishFrame();
                      LogUtils.logInfo("to finish logManagementActivity");
                      if (handler != null) {
                          handler.sendEmptyMessage(14);
                      }
                  }
                };
                stopThread.start();
                dismiss();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                KeepAliveManager.getInstance().release();
            }
        };
        cancelDialog.setCanceledOnTouchOutside(false);
        cancelDialog.setCancelable(false);
        cancelDialog.show();
    }
    
    /**
     * 日志文件路径
     * 
     * @return savePath
     */
    private String getLogDirectory() {
        // Raw files and CSVs are written here; zipLogFiles packs this folder, and it is cleared
        // after zipping and in onDestroy.
        return getSavePath() + "logs/";
    }
    
    /**
     * 判断文件是否位于指定目录之内
     * 
     * @param dir 目录
     * @param file 文件
     * @return boolean
     */
    private static boolean isInsideDirectory(File dir, File file) {
        // Adding the separator to the base stops a sibling such as logs2/ matching logs; canonical
        // paths resolve .., so a name like ../x.csv is refused, and an IOException refuses as
        // well.
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * 按所选时间范围返回起始时间
     * 
     * @param oldTime 当前时间（秒）
     * @return long
     */
    private long getStartTimeFormat(long oldTime) {
        // Steps back from oldTime by selectedNum: 0 one week, 1 two, 2 three, 3 one calendar
        // month, other values one week; e.g. selectedNum 1 with 1209600 seconds (two weeks)
        // returns 0.
        Calendar calendar = Calendar.getInstance();
        // 设置时间
        Date date = new Date(oldTime * 1000L);
        calendar.setTime(date);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        switch (selectedNum) {
            case 0:
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                break;
            case 1:
                calendar.add(Calendar.WEEK_OF_MONTH, -2);
                break;
            case 2:
                calendar.add(Calendar.WEEK_OF_MONTH, -3);
                break;
            case 3:
                calendar.add(Calendar.MONTH, -1);
                break;
            default:
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                break;
        }
        
        return calendar.getTimeInMillis() / 1000L;
    }
    
    /**
     * listview的adapter
     */
    class LogAdapter extends BaseAdapter {
        /**
         * Reads logItems live and inflates a new row view on every call, so notifyDataSetChanged
         * redraws each row from the current item state.
         */
        private LayoutInflater mInflater;
        
        private Context mContext;
        
        public LogAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mContext = context;
        }
        
        @Override
        public int getCount() {
            return logItems.size();
        }
        
        @Override
        public Object getItem(int position) {
            return logItems.get(position);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LogManageType logT = logItems.get(position);
            convertView = mInflater.inflate(
                    R.layout.log_management_item, null);
            
            RelativeLayout reLayout = (RelativeLayout) convertView
                    .findViewById(R.id.log_management_item);
            // 多选按钮
            final ImageView bt = (ImageView) convertView.findViewById(R.id.log_management_button);
            final TextView fileName = (TextView) convertView.findViewById(R.id.log_management_text);
            final TextView fileType = (TextView) convertView.findViewById(R.id.log_management_type);
            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.log_management_progress);
            // 下载结果-指示按钮
            final ImageView downBt = (ImageView) convertView.findViewById(R.id.log_down_btn);
            final TextView logDes = (TextView) convertView.findViewById(R.id.log_text_describe);
            
            fileType.setText(logT.getFileType());
            fileName.setText(logT.getLogName());
            if (logT.isChecked()) {
                bt.setBackgroundResource(R.drawable.check_box_select);
            }
            else {
                bt.setBackgroundResource(R.drawable.check_box_normal);
            }
            
            // Taps are refused while loading; each toggle clears every row's result mark, redraws
            // and recounts so the select-all box and download button follow.
            reLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InverterConfig.isLoading()) {
                        ToastUtil.showToast(getString(R.string.downloading_msg));
                        return;
                    }

                    if (logItems.get(position).isChecked()) {
                        bt.setBackgroundResource(R.drawable.check_box_normal);
                        logItems.get(position).setChecked(false);
                        for (int i = 0; i < logItems.size(); i++) {
                            logItems.get(i).setFailed(0);
                        }
                    }
                    else {
                        bt.setBackgroundResource(R.drawable.check_box_select);
                        logItems.get(position).setChecked(true);
                        for (int i = 0; i < logItems.size(); i++) {
                            logItems.get(i).setFailed(0);
                        }
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                    // 每次点选后统计一次
                    checkSelect();
                }
            });
            // Row status: downloading and not storing shows the bar with the shared progress
            // value, storing shows the description, result -1 or 1 then shows the fail or pass
            // icon, and an idle row with result 0 hides all three.
            if (logT.isDowning() && !logT.isStoring()) {
                // 正在下载
                progressBar.setVisibility(View.VISIBLE);
                // 刷新进度
                if (progress >= 0) {
                    progressBar.setProgress(progress);
                }
                downBt.setVisibility(View.GONE);
                logDes.setVisibility(View.GONE);
            }
            if (logT.isStoring()) {
                downBt.setVisibility(View.GONE);
                logDes.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
            if (-1 == logT.getFailed()) {
                // 失败
                downBt.setVisibility(View.VISIBLE);
                logDes.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                downBt.setBackgroundResource(R.drawable.check_fail);
            }
            else if (1 == logT.getFailed()) {
                // 成功
                downBt.setVisibility(View.VISIBLE);
                logDes.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                downBt.setBackgroundResource(R.drawable.check_pass);
            }
            // 隐藏一下
            if (logT.getFailed() == 0 && !logT.isStoring()
                    && !logT.isDowning()) {
                downBt.setVisibility(View.GONE);
                logDes.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
            themeHelper.adjustView(parent);
            return convertView;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
    
    /**
     * 点击监听事件
     */
    class ViewClickListener implements View.OnClickListener {
        /**
         * Each of the four registered views gets its own instance; the handling is chosen by the
         * view id.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // 点击全选事件
            if (id == R.id.select_layout) {
                // While loading, select-all is disabled until resetSelection re-enables it after
                // the run.
                if (InverterConfig.isLoading()) {
                    selectAllLyaout.setEnabled(false);
                    ToastUtil.showToast(getString(R.string.downloading_msg));
                    return;
                }
                // 可进行点击
                selectAllLyaout.setEnabled(true);
                if (logItems == null || logItems.isEmpty()) {
                    return;
                }

                // Toggles every row and clears result marks, based on isAllSelect, which
                // checkSelect keeps in step with the rows.
                if (!isAllSelect) {
                    imageBtn.setBackgroundResource(R.drawable.check_box_select);
                    isAllSelect = true;
                    for (int i = 0; i < logItems.size(); i++) {
                        logItems.get(i).setFailed(0);
                        logItems.get(i).setChecked(true);
                    }
                } else {
                    imageBtn.setBackgroundResource(R.drawable.check_box_normal);
                    isAllSelect = false;
                    for (int i = 0; i < logItems.size(); i++) {
                        logItems.get(i).setChecked(false);
                        logItems.get(i).setFailed(0);
                    }
                }
                checkSelect();
                logAdapter.notifyDataSetChanged();
            } else if (id == R.id.cancel_sel_layout) {
                if (InverterConfig.isLoading()) {
                    ToastUtil.showToast(getString(R.string.downloading_msg));
                    return;
                }
                if (logItems == null || logItems.isEmpty()) {
                    return;
                }
                for (int j = 0; j < logItems.size(); j++) {
                    logItems.get(j).setChecked(false);
                    logItems.get(j).setFailed(0);
                }
                checkSelect();
                logAdapter.notifyDataSetChanged();
            } else if (id == R.id.back_bt) {
                // Rapid repeat taps are ignored; when not loading, userPress is set so LogLoadTask
                // stops at its next item check before the screen closes.
                if (ClickDebouncer.isRapidClick()) {
                    return;
                }
                // 判断是否处于下载状态。
                if (InverterConfig.isLoading()) {
                    // 显示结束下载对话框。
                    showCancelDownLogDialog();
                } else {
                    userPress = true;

                    finish();
                }
            } else if (id == R.id.update_version) {
                showDownloadWarning();
            } else if (id == R.id.linear_layout_select_time) {
                if (InverterConfig.isLoading()) {
                    ToastUtil.showToast(getString(R.string.downloading_msg));
                } else {
                    // The chooser gets the current index and returns its pick through
                    // onActivityResult with result code 100.
                    selectTimeIntent = new Intent(LogManagementActivity.this,
                            LogManagementSelectActivity.class);
                    selectTimeIntent.putExtra("selectedNum", selectedNum);
                    startActivityForResult(selectTimeIntent, 100);
                }
            }
        }
        
        /**
         * 下载前弹出提示框
         */
        private void showDownloadWarning() {
            // 屏蔽多次点击
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            // canStartDownload shows its own toast for each refusal.
            if (!canStartDownload()) {
                return;
            }
            String btnCancel = LogManagementActivity.this.getString(R.string.set_str);
            // Neither back nor an outside tap closes the dialog; only the right button starts the
            // download.
            TwoButtonDialog downTB = new TwoButtonDialog(LogManagementActivity.this,
                    LogManagementActivity.this.getString(R.string.dialog_title),
                    LogManagementActivity.this.getString(R.string.downLogAttention),
                    null,
                    btnCancel,
                    false,
                    true) {
                @Override
                public void onRightClick() {
                    super.onRightClick();
                    this.dismiss();
                    startDownload();
                    LogUtils.reportSuccess("start to donwnload log.");
                }
            };
            // 禁止点返回键
            downTB.setCancelable(false);
            // 禁止点背景
            downTB.setCanceledOnTouchOutside(false);
            downTB.show();
        }
        
        /**
         * 可以开始下载
         * 
         * @return boolean
         */
        private boolean canStartDownload() {
            String time = new SimpleDateFormat("").format(new Date());
            LogUtils.logInfo("" + time);
            String showStr;
            // Checks in order: a run already loading, a start time after the end, then no item
            // checked; the first that fails shows its toast.
            if (InverterConfig.isLoading()) {
                showStr = getString(R.string.downloading_msg);
                ToastUtil.showToast(showStr);
                return false;
            }

            if (startTimeSec > endTimeSec || startDateSec > endDateSec) {
                showStr = getString(R.string.start_over_end);
                ToastUtil.showToast(showStr);
                return false;
            }

            // Recounts first so selectCount reflects the rows at this moment.
            checkSelect();
            if (selectCount <= 0) {
                showStr = getString(R.string.log_tips_select);
                ToastUtil.showToast(showStr);
                return false;
            }
            return true;
        }
        
        /**
         * 开始日志下载
         */
        private void startDownload() {
            // 再获取一次
            savePath = getSavePath();
            if (selectCount > 0) {
                // 启动前判断一下设备状态。
                if (MyApplication.getDeviceType() == 1
                        || MyApplication.getDeviceType() == 3) {
                    postUpdateCheck();
                } else {
                    downLogTask();
                }
            }
        }
    }
    
    /**
     * Runs one download pass: read total energy, set logflag, check status for types 1 and 3,
     * download each checked item in list order, write collected energy data, then zip the logs
     * folder and clear it.
     */
    class LogLoadTask extends ScheduledTask {
        private static final int LOG_FLAG = 141;
        
        @Override
        public void run() {
            InverterConfig.setLoading(true, LOG_FLAG);
            
            int totalPowerAddr;
            // The register address depends on the device type name; a successful read becomes the
            // total energy row of the performance CSVs, and on failure the previous totalPower,
            // initially "0", stays.
            if ("".equals(MyApplication.getDeviceTypeName())) {
                totalPowerAddr = 40560;
            }
            else if ("".equals(MyApplication.getDeviceTypeName())) {
                totalPowerAddr = 32106;
            }
            else {
                totalPowerAddr = 32306;
            }
            RegisterData totalPower1 = registerReader.readRegisterByAddress(LogManagementActivity.this, totalPowerAddr, 2, 2, 100);
            String time = new SimpleDateFormat("").format(new Date());
            LogUtils.logInfo("receive data complete:" + time);
            if (totalPower1.isSuccess()) {
                // 设备总发电量
                totalPower = totalPower1.getData();
            }

            // Set before the status read so the recount from message 13 shows the download button
            // as inactive.
            setLoadingFlag(true);
            if (MyApplication.getDeviceType() == 1
                    || MyApplication.getDeviceType() == 3) {
                if (FrameHead.getHead() == 0) {
                    isLoad = true;
                }
                readDeviceStatus();
            }

            if (handler != null) {
                handler.sendEmptyMessage(13);
            }
            hidePower = false;
            LogUtils.logInfo("----------------load log------------------");
            LogUtils.reportSuccess("----------------load log------------------");
            try {
                if (logItems != null) {
                    boolean keepLoading = false;
                    int len = logItems.size();
                    for (int i = 0; i < len; i++) {
                        // Checked before every item, so leaving the screen or confirming cancel
                        // stops the loop before the next download starts.
                        keepLoading = isCurrentActivity() && !userPress;
                        if (!keepLoading) {
                            break;
                        }
                        // 需要下载才下载
                        if (logItems.get(i).isChecked()) {
                            // 列表移动到正在下载的位置
                            if (handler != null) {
                                Message message = handler.obtainMessage();
                                message.arg1 = i;
                                message.what = 3;
                                handler.sendMessage(message);
                            }

                            // A one-second pause precedes every checked item except the one at
                            // list index 0.
                            if (i != 0) {
                                Thread.sleep(1000L);
                            }
                            LogManageType logT = logItems.get(i);
                            LogUtils.logInfo("----------------load log----" + i + "---" + logT.getLogName());
                            LogUtils.reportSuccess("----------------load log----" + i + "---" + logT.getLogName());
                            if (logT.isChecked()) {
                                downLogOne = true;
                                // Counted before the attempt; logLoadRun and logData subtract it
                                // again on failure.
                                loadCount++;
                                try {
                                    logLoadRun(logT);
                                } catch (Exception e2) {
                                    logT.setFailed(-1);
                                    logT.setDowning(false);
                                    logT.setStoring(false);
                                    LogUtils.logInfo("method name --> getRecordDataRun :" + e2.getMessage());
                                }
                            }
                        }
                    }
                    // 将性能管理数据写入CSV文件中
                    if (energyLogs != null) {
                        // hidePower is set by logData only for the aggregated energy types, so the
                        // combined CSV is written once per run when one of them was downloaded;
                        // energyLogs is then replaced with a fresh list.
                        if (hidePower) {
                            powerToCSV2(energyLogs, "perfmg_data.csv");
                            energyLogs = new ArrayList<>();
                        }
                    }

                    keepLoading = isCurrentActivity() && !userPress;
                    if (!keepLoading) {
                        LogUtils.logInfo("has exit load!");
                        setLoadingFlag(false);
                        MyApplication.setLogDownloading(false);
                        return;
                    }

                    LogUtils.logInfo("loading logs finish. selectCount= " + selectCount + ",loadCount = " + loadCount);
                    // downLogOne is set only when a checked item was attempted; without one the
                    // user is told to select logs.
                    if (!downLogOne) {
                        InverterConfig.setLoading(false, 143);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(getString(R.string.log_tips_select));
                            }
                        });

                        setLoadingFlag(false);
                        return;
                    }

                    // 标记，置否
                    downLogOne = false;
                    // 停下界面刷新
                    if (refreshTask != null) {
                        // Polling stops here, and con true makes any poll already in flight skip
                        // its update.
                        refreshTask.cancelFuture(true);
                        refreshTask = null;
                    }
                    con = true;
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                    progress = -1;
                    InverterConfig.setLoading(false, 142);
                    // 压缩日志文件
                    String logSaveDir = getLogDirectory();
                    String time2 = new SimpleDateFormat("", Locale.getDefault())
                            .format(new Date(System.currentTimeMillis()));

                    String invName = MyApplication.getDeviceTypeName().toLowerCase(Locale.US);
                    if (invName.contains("")) {
                        invName = "inverter";
                    } else if (invName.contains("smartlogger")) {
                        invName = "smartlogger";
                    }
                    StringBuffer sb1 = new StringBuffer();
                    // 不同设备对应不同的压缩包名称
                    sb1.append(savePath).append(invName).append("_logs_");
                    if (!InverterConfig
                            .isBlank(LogManagementActivity.this.describe)) {
                        sb1.append(LogManagementActivity.this.describe.trim()).append("_");
                    }
                    StringBuffer sb = sb1.append(time2).append(".zip");
                    zipPath = sb.toString();

                    zipPath = zipPath.replaceAll("", "");
                    LogUtils.logInfo("save zipPath:" + zipPath);
                    LogUtils.reportSuccess("save zipPath:" + zipPath);
                    // If every attempted item failed, no zip is made; message 12 clears the
                    // selection instead.
                    if (loadCount <= 0) {
                        loadCount = 0;
                        setLoadingFlag(false);
                        if (handler != null) {
                            handler.sendEmptyMessage(12);
                        }
                        return;
                    }
                    loadCount = 0;
                    // 文件打包
                    if (!zipLogFiles(logSaveDir, zipPath)) {
                        setLoadingFlag(false);
                        return;
                    }
                    // The new zip is handed to the media scanner so it shows up to other apps
                    // browsing storage.
                    LogUtils.scanMediaFile(savePath);
                    // 媒体扫描
                    MediaScannerConnection
                            .scanFile(MyApplication.getInstance().getApplicationContext(), new String[] {
                                    zipPath
                            }, null, null);
                    LogUtils.reportSuccess("save log success!");
                    // 移走日志文件
                    FileUtils.clearDirectory(logSaveDir);
                }
            } catch (Exception e) {
                // Any other failure clears logflag and reopens sending so the screen is not left
                // blocked.
                LogUtils.logInfo("method name --> getRecordDataRun 2 :" + e.getMessage());
                MyApplication.setCanSend(true);
                setLoadingFlag(false);
                return;
            }
            setLoadingFlag(false);
        }
    }
    
    /**
     * Reads the log list; each instance has its own running flag, and on a failed read it
     * schedules a fresh instance in loadListTask up to three times, counted in the activity's
     * listReadCount.
     */
    class LogListLoadTask extends ScheduledTask {
        /**
         * 解析出的日志文件名称
         */
        String[] logNames;
        
        /**
         * 任务未被取消
         */
        boolean running = true;
        
        /**
         * Clears running, which the retry loop and the restart step test; onDestroy calls it.
         */
        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            setLoadingFlag(true);
            waitForReadEnd();
            // 等待其它界面的读取结束，每个最长约10秒
            int k = 0;
            // Each of the three waits polls every 50 ms up to 200 times, about 10 s, then forces
            // the other screen's flag off so the list read can go ahead.
            while (InverterateMainActivity.onShow2() && k < 200) {
                InverterConfig.setLoading(false, 137);
                k++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait InverterateMainActivity run end" + e.getMessage());
                }
                if (k >= 200) {
                    LogUtils.logInfo("wait InverterateMainActivity run end over 10s");
                    InverterateMainActivity.setRefreshing(false);
                }
            }
            k = 0;
            while (EnergyChartActivity.isLoadingData() && k < 200) {
                InverterConfig.setLoading(false, 138);
                k++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait EnergyChartActivity run end" + e.getMessage());
                }
                if (k >= 200) {
                    LogUtils.logInfo("wait EnergyChartActivity run end over 10s");
                    EnergyChartActivity.setLoadingData(false);
                }
            }
            k = 0;
            while (PIDMainActivity.onShow2() && k < 200) {
                InverterConfig.setLoading(false, 139);

                k++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait PIDMainActivity run end" + e.getMessage());
                }
                if (k >= 200) {
                    LogUtils.logInfo("wait PIDMainActivity run end over 10s");
                    PIDMainActivity.setActive(false);
                }
            }

            // Raises the loading state again once the other screens' reads are done.
            InverterConfig.setLoading(true, 140);
            MyApplication.setCanSend(true);
            // Device types 0 and 2 read a value from the device into describe for the zip name; a
            // failed read keeps the value from the intent.
            if (MyApplication.getDeviceType() == 0) {
                RegisterData regData = registerReader.readRegisterByAddress(LogManagementActivity.this,
                        DeviceUtil.getSun2000EsnAddr(null), 10, 7, 1);
                if (regData.isSuccess()) {
                    describe = regData.getData();
                    LogUtils.logInfo("" + describe);
                }
                
            } else if (MyApplication.getDeviceType() == 2) {
                RegisterData regData = registerReader.readRegisterByAddress(LogManagementActivity.this,
                        34011, 10, 7, 1);
                if (regData.isSuccess()) {
                    describe = regData.getData();
                    LogUtils.logInfo("" + describe);
                }
            }
            
            // Types 1 and 3 first read device status, which may close the screen through message
            // 4, then the busy state; a busy device ends the task with message 5 and no list.
            if (MyApplication.getDeviceType() == 1
                    || MyApplication.getDeviceType() == 3) {
                readDeviceStatus();

                RegisterData regData = DeviceCapabilityService.getSlStatusResult(LogManagementActivity.this);
                if (regData.isSuccess()) {
                    String updateStatus = regData
                            .getCompoundReadsData().get("updateStatus");
                    
                    if (!"0".equals(updateStatus)) {
                        // 设备忙
                        LogUtils.logInfo("sl updateStatus is busy :" + updateStatus);
                        setLoadingFlag(false);
                        ProgressUtil.hideProgress();
                        if (handler != null) {
                            handler.sendEmptyMessage(5);
                        }
                        return;
                    }
                }
            }
            
            // 读取设备时间
            currentTime = NumberFormatUtil.getDeviceTime(LogManagementActivity.this);
            endTimeSec = endDateSec = currentTime;
            String time = AttrRangeService.formatDate(currentTime);
            deviceTime = time;
            deviceTimeFormat = time;
            
            try {
                String[] timeInfo = time.split("-");
                deviceYear = yearLimit = Integer.parseInt(timeInfo[0]);
                deviceMon = monLimit = Integer.parseInt(timeInfo[1]);
                deviceDay = dayLimit = Integer.parseInt(timeInfo[2]);
            }
            catch (NumberFormatException e) {
                LogUtils.logInfo("get device time NumberFormatException" + e.getMessage());
            }
            catch (IndexOutOfBoundsException e) {
                LogUtils.logInfo("get device time IndexOutOfBoundsException" + e.getMessage());
            }
            LogUtils.logInfo("----------------get log list------------------");
            LogUtils.reportSuccess("----------------get log list------------------");
            int reCount = 0;
            // 尝试次数
            while (reCount < 3 && running) {
                reCount++;

                if (MyApplication.canSend()) {
                    errorCode = FileTransfer.downloadFile(LogManagementActivity.this,
                            "0xAD", null);
                    if (errorCode != null) {
                        reCount = 6;
                        continue;
                    }

                    MyApplication.setCanSend(true);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e2) {
                        LogUtils.logInfo("write to can send data InterruptedException" + e2.getMessage());
                    }
                } else {
                    // 延时
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e2) {
                        LogUtils.logInfo("write to can send data InterruptedException" + e2.getMessage());
                    }
                }
            }
            
            // After three restarts a failed read shows the failure toast, but only if the task was
            // not cancelled.
            if (errorCode == null) {
                LogUtils.logMessage("get the log content fail,logArr is null");
                // 重试次数。
                if (listReadCount < 3) {
                    listReadCount++;
                    // 延时
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e1) {
                        LogUtils.logInfo("sleep reGet list :" + listReadCount);
                    }
                    // The current task cancels its own future, then a new instance takes its place
                    // in loadListTask; returning here leaves logflag and the progress dialog to
                    // the new task.
                    if (loadListTask != null) {
                        loadListTask.cancelFuture(true);
                    }
                    // 再一次读取。
                    if (running) {
                        errorCode = null;
                        loadListTask = new LogListLoadTask();
                        TaskScheduler.scheduleOnce(loadListTask, 10L);
                        return;
                    }
                } else if (running) {
                    // 提示请求失败
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(getString(R.string.get_log_list_fail));
                }
                setLoadingFlag(false);
                return;
            }
            
            // The list is a run of 23-byte records; e.g. 69 bytes give 3 records, while 70 bytes
            // are rejected with message 2 and no list.
            int strLen = errorCode.length;
            LogUtils.logMessage("get the log content logArr:" + HexConvertUtil.bytesToSpacedHexUpper(errorCode));
            // 每条记录定长，总长度必须整除
            if (strLen % logLineLen != 0) {
                LogUtils.logMessage("get the log content fail,strLen" + strLen);
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
            } else {
                int size = (strLen / logLineLen);
                LogUtils.logMessage("get the log content");
                logNames = new String[size];
                // 暂存数据
                byte[] logLine = new byte[logLineLen];
                for (int i = 0; i < size; i++) {
                    System.arraycopy(errorCode, i * logLineLen, logLine, 0, logLineLen);
                    // 第一个字节为类型
                    LogManageType logT = getLogTypeItem(LogManagementActivity.this, logLine[0]);
                    // 之后为文件名称
                    ByteStream bs = new ByteStream();
                    // Bytes 1 to 20 of the record (logLineLen - 3 = 20) form the file name; the
                    // last two bytes of each record are not read.
                    byte[] deviceFile = new byte[20];
                    System.arraycopy(logLine, 1, deviceFile, 0, logLineLen - 3);
                    bs.appendArray(deviceFile);
                    String logName2 = ByteStream.bytesToString(bs.copyData());
                    LogUtils.logMessage("get the log filename:" + logName2);
                    // 记录日志的名称
                    logNames[i] = logName2;
                    logT.setLogName(logName2);
                    // Two particular type values are moved to the head of the list, the second
                    // placed after the first when that one is already in front; all other items
                    // keep the device's order.
                    if ("".equals(logT.getLogType())) {
                        logItems.add(0, logT);
                    }
                    else if ("".equals(logT.getLogType())) {
                        if (logItems.size() > 0
                                && "".equals(logItems.get(0).getLogType())) {
                            logItems.add(1, logT);
                        }
                        else {
                            logItems.add(0, logT);
                        }
                    }
                    else {
                        logItems.add(logT);
                    }
                }
                
                // Message 1 builds the adapter over the filled logItems.
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
            setLoadingFlag(false);
            ProgressUtil.hideProgress();
        }
    }
}
