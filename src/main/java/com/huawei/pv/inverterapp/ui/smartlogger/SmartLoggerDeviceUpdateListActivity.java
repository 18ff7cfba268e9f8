/*
 * Shows the update state of every device reachable through the connected logger: a grouped list by
 * device type when no update is running, or a per-device progress list when one is. On start, a
 * worker thread reads the update-status registers. An idle or resumable result posts message 8,
 * which runs updateRunnable on the HandlerThread to load, filter, name and group the devices and
 * to read their status and versions in batches. uiHandler turns each result code into a UI step
 * and starts the next one-shot task: UpdateProgressTask parses progress records,
 * ActivateStatusTask reads activation state, and SmartLoggerStatusTask rereads the status
 * registers. The tasks and the UI share updateStatus, action, usbDriver, progressMap and
 * updateProgressMap, and the chain ends through the three stop flags and a null uiHandler.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpdateProgressBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiDeviceRegister;
import com.huawei.pv.inverterapp.update.PackageVersionQuery;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.UpdateProgressFetcher;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.DeviceExpandableAdapter;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.ExitConfirmUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SmartLogger device update list
 */

public class SmartLoggerDeviceUpdateListActivity extends BaseActivity {
    /**
     * Shows updateProgressMap through DeviceAdapter while an update is running; initViews turns
     * off its pull gestures and divider.
     */
    private MyListView deviceListView = null; // 设备版本信息
    /**
     * Built only by showUpdateModePopup, so it is null until the skip button has opened the popup
     * once.
     */
    private DelayedDismissPopupWindow menuPopup = null; // 弹窗
    /**
     * Cleared in initData, before each status read and on the resume path, and set to null in
     * onDestroy.
     */
    private Map<String, String> paramMap = new HashMap<String, String>(); // 参数
    private DeviceAdapter deviceAdapter = null; // 设备链表适配器
    /**
     * Loads the device map when the cache cannot be reused; each new DeviceAdapter releases and
     * replaces it, and onDestroy releases the last one.
     */
    private AttrRangeService deviceInfoLoader;

    /**
     * Single-address register reader used for the serial number read and for every per-device
     * version read.
     */
    private RegisterReader2 deviceReader;

    // 获取设备列表
    private HandlerThread handlerThread;

    /**
     * Bound to handlerThread's looper, so updateRunnable and its blocking register reads run off
     * the UI thread.
     */
    private Handler handler;

    /**
     * Same object as this; kept so the anonymous classes and tasks can pass a Context and Activity
     * without qualifying the outer class.
     */
    private Activity activity;

    private ExpandableListView expandListView; // 有分组多层链表
    private DeviceExpandableAdapter expandAdapter; // 自定义多层链表版本信息适配器
    /**
     * showDeviceListPanel shows expandListLayout and hides this layout, updateStatusLayout and
     * moreLine; showUpdatingPanel does the reverse.
     */
    private LinearLayout myListLayout; // 设备链表布局
    private LinearLayout expandListLayout; // 设备分组布局
    private LinearLayout updateStatusLayout; // 设备升级状态布局

    /**
     * Stays -1 until one of the popup items is clicked, and is sent as the string extra "type";
     * the direct path in onClick therefore sends "-1".
     */
    private int updateMode = -1; // 升级方式：0-广播升级；1-单独升级

    /**
     * groupNames, groupIcons and groupItems are parallel lists: index i of each describes one
     * group. buildGroups and buildMoreGroups add to all three together, so their indices stay
     * aligned for DeviceExpandableAdapter.
     */
    private List<String> groupNames = null; // 设备名
    private List<Integer> groupIcons = null; // 图标名
    private List<List<DeviceInfo>> groupItems = null; // 设备最终结果
    /**
     * Holds the main device (device number "0", added at most once) and any device of type 33280.
     */
    private List<DeviceInfo> smartLoggerList = null; // 专用于存储smartlogger信息
    /**
     * This list and the ones below are created by initGroupLists only when checkDeviceInfo saw
     * status "0". Otherwise they stay null, which is why addToGroups and buildGroups check for
     * null.
     */
    private List<DeviceInfo> sun2000V1List = null;
    private List<DeviceInfo> sun2000HaList = null;
    private List<DeviceInfo> pid2000List = null;
    private List<DeviceInfo> sun2000V2R2List = null;
    private List<DeviceInfo> sun2000V2List = null;
    private List<DeviceInfo> sun2000V2R2UsList = null;
    private List<DeviceInfo> sun2000V2R2LowList = null;
    private List<DeviceInfo> fusionHomeJpList = null;
    private List<DeviceInfo> pidList = null;
    private List<DeviceInfo> plcList = null;
    private List<DeviceInfo> sun2000V2R1C02List = null;
    private List<DeviceInfo> sun2000V3List = null;

    private TextView titleView; // 标题
    private ImageView backButton; // 返回
    /**
     * Anchor view that the update-mode popup drops down from.
     */
    private ImageView updateSkipView;
    private ImageView updatedDeviceIcon; // 已升级
    private ImageView updatingDeviceIcon; // 升级中
    private ImageView updateFailedIcon; // 升级失败
    private RelativeLayout skipLayout; // 切换升级方式
    private TextView updatedNumView; // 升级完成
    private TextView updatingNumView; // 升级中
    private TextView updateFailedNumView; // 升级失败
    private LinearLayout broadcastUpdateLayout; // 广播升级
    private LinearLayout unicastUpdateLayout; // 单独升级
    private View moreLine;

    /**
     * Set from MyApplication.getInverterModel() on each scan and compared with the serial read
     * from register 65521 to decide whether the cached device map can be reused.
     */
    private String serialNumber = ""; // 缓存的设备序列号
    /**
     * Device map taken from MyApplication; reused instead of a fresh load when the serials match
     * and it is non-empty.
     */
    private Map<Integer, DeviceInfo> storeMap = null; // 缓存的设备列表
    /**
     * Stored on every device whose progress handleProgressUpdated refreshes, through
     * setDefaultStatus.
     */
    private String defaultValue = "NA";

    /**
     * Built by readDeviceInfoMap from deviceInfoMapTmp, with null entries dropped and keys
     * renumbered from 0; handleProgressContinue walks it by those keys.
     */
    private Map<Integer, DeviceInfo> deviceInfoMap = new HashMap<Integer, DeviceInfo>();
    /**
     * Keys run 0..n-1 as handleProgressContinue builds them. refreshUpdateCounts,
     * handleProgressUpdated and readSoftwareVersions index it by those keys, and DeviceAdapter
     * shows it by position.
     */
    private Map<Integer, DeviceInfo> updateProgressMap = new HashMap<Integer, DeviceInfo>(); // 升级进度中的设备
    /**
     * During a scan it holds every loaded device. After the scan it is refilled with only the
     * updatable ones from updateDeviceMap and published with setDeviceByIdMap.
     */
    private Map<Integer, DeviceInfo> deviceInfoMapTmp = new HashMap<Integer, DeviceInfo>(); // 获取的设备（包括可升级和不可升级）
    /**
     * Devices that pass isCanUpdate, keyed 0..n-1 in scan order; readMultiStatus and
     * readMultiVersion read from it.
     */
    private Map<Integer, DeviceInfo> updateDeviceMap = new HashMap<Integer, DeviceInfo>(); // 可升级设备
    /**
     * Devices for which DeviceCapabilityService.isSpecialModel is true. ActivateStatusTask reads
     * activation registers only for these, and does nothing when the list is empty.
     */
    private List<DeviceInfo> updateDeviceList = new ArrayList<DeviceInfo>();

    /**
     * At most one pending status task: startSmartLoggerStatusTask cancels the previous one before
     * scheduling a new one.
     */
    private SmartLoggerStatusTask smartLoggerStatusTask = null;

    /**
     * At most one pending progress task; startProgressTask cancels any earlier one and resets
     * retryCount.
     */
    private UpdateProgressTask updateProgressTask = null; // 获取设备升级进度任务
    private UpdateProgressFetcher progressReader; // 获取升级信息

    /**
     * At most one pending activation task; startInverterStatusTask cancels the earlier one first.
     */
    private ActivateStatusTask activateStatusTask = null;

    // 是否为继续升级
    private boolean isContinue = false;

    /**
     * Keyed by the decimal logic-address string of each progress record after the first;
     * parseProgress clears and refills it on every valid read.
     */
    private Map<String, UpdateProgressBean> progressMap = new HashMap<String, UpdateProgressBean>(); // 设备升级进度
    /**
     * Counts consecutive failed progress reads. It resets to 0 on a valid read and in
     * startProgressTask; a fourth failure posts message 13, which leaves for the login screen.
     */
    private int retryCount = 0; // 失败重试次数
    /**
     * Each task's run returns at once when its flag is set. The flags are set by onDestroy, by
     * message 16, and by handleStatusChecked or handleProgressUpdated, and nothing in this class
     * sets them back to false, so a stopped task kind stays stopped for this activity instance.
     */
    private boolean isProgressStopped = false; // 升级任务是不是停止
    private boolean isActivateStopped = false; // 激活任务是不是停止
    private boolean isStatusStopped = false; // 状态任务是不是停止
    /**
     * True only on the resume path in handleUpdateStart. While true, ActivateStatusTask and
     * SmartLoggerStatusTask also reread software versions, and ActivateStatusTask reports with
     * message 14 instead of 18.
     */
    private boolean isUpdateRunning = false; // 是否正在升级
    /**
     * Read once in initData; picks the name and icon of the logger group and the icon of the main
     * device row.
     */
    private boolean isWifiMode;
    /**
     * One animation shared by every row in status "1"; created the first time such a row is drawn.
     */
    private RotateAnimation rotateAnimation = null; // 旋转进度条
    /**
     * Taken from the "tag" extra with default 0; only the value 100 changes behaviour, in
     * handleUpdateStart.
     */
    private int pageTag = 0;

    /**
     * The worker thread and its handler must exist before initData, because initData starts the
     * status check whose message 8 posts updateRunnable to that handler. initViews must run first
     * too, since the handlers touch the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_logger_update_activity_device);
        if (handlerThread == null) {
            handlerThread = new HandlerThread("getDeviceList");
        }
        // start() must come before getLooper(), which returns null for a thread that is not alive.
        handlerThread.start();
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper());
        }
        activity = this;
        pageTag = getIntent().getIntExtra("tag", 0);
        // Views are bound before initData starts any background work that may post messages
        // touching them.
        initViews();
        initData();
    }

    /**
     * Binds the header, counters, both list panels and the device list. The back and skip buttons
     * route to onClick through the activity as listener.
     */
    private void initViews() {
        // 指定View容器（LinearLayout）
        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // 调整页面的大小、位置
        themeHelper.adjustView(mainLayout);

        // 初始化标题栏按钮
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.device_update));
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        skipLayout = (RelativeLayout) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        updateSkipView = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.update_skip);

        updateStatusLayout = (LinearLayout) findViewById(R.id.update_statue_layout); // 升级界面
        updatedDeviceIcon = (ImageView) findViewById(R.id.updated_device_id); // 升级完成图标
        updatedNumView = (TextView) findViewById(R.id.updated_num); // 升级完成个数
        updatingDeviceIcon = (ImageView) findViewById(R.id.updating_device_id); // 升级中图标
        updatingNumView = (TextView) findViewById(R.id.updating_num); // 升级中个数
        updateFailedIcon = (ImageView) findViewById(R.id.update_failed_device_id); // 升级失败图标
        updateFailedNumView = (TextView) findViewById(R.id.update_failed_num); // 升级失败个数

        moreLine = findViewById(R.id.more_line);
        // 可升级设备
        expandListView = (ExpandableListView) findViewById(R.id.expand_listview);
        expandListLayout = (LinearLayout) findViewById(R.id.expandListView_id);
        // 单独升级布局文件夹
        myListLayout = (LinearLayout) findViewById(R.id.MyListView_id);
        // 设备列表
        deviceListView = (MyListView) findViewById(R.id.device_list);
        deviceListView.setPullRefreshEnable(false); // 屏蔽下拉刷新
        deviceListView.setPullLoadEnable(false); // 屏蔽上拉加载
        deviceListView.setDivider(null); // 屏蔽Item间的分割线

        // Clicks go to this class's onClick, which calls the BaseActivity version first.
        backButton.setOnClickListener(this);
        skipLayout.setOnClickListener(this);
    }

    /**
     * Creates each reader only if it is missing, then captures the Wi-Fi mode and starts
     * checkDeviceInfo. The readers must exist before that call because its thread and the tasks it
     * leads to use them.
     */
    private void initData() {
        // 初始化读取数据
        if (deviceReader == null) {
            deviceReader = new RegisterReader2();
        }

        // 加载设备列表
        if (deviceInfoLoader == null) {
            deviceInfoLoader = new AttrRangeService(activity, activity);
        }

        if (progressReader == null) {
            progressReader = new UpdateProgressFetcher();
        }

        paramMap.clear();

        // Captured once here; buildMoreGroups and DeviceAdapter read this value rather than asking
        // again.
        isWifiMode = MyApplication.isWifiConnect();
        // 检查设备升级状态
        checkDeviceInfo();
    }

    /**
     * The stop flags are set first so that tasks already running return at their next check.
     * Pending messages are then dropped and uiHandler is set to null, so background code that
     * checks it for null posts nothing more.
     */
    @Override
    protected void onDestroy() {
        isProgressStopped = true;
        isActivateStopped = true;
        isStatusStopped = true;
        // Clears the flag that handleUpdateStart sets on the resume path and that parseProgress
        // clears when the overall status is not "1".
        MyApplication.setFlagE(false);
        com.huawei.pv.inverterapp.wifi.protocol.InverterConfig.setDebugMode(false);
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(5);
            uiHandler.removeMessages(14);
            uiHandler.removeMessages(18);
            uiHandler.removeMessages(9);
            uiHandler.removeMessages(16);
            uiHandler.removeMessages(8);
            uiHandler.removeMessages(13);
            uiHandler.removeMessages(15);
        }
        uiHandler = null;
        // Removes a scan that is queued but not started; a scan already running finishes, and its
        // final post sees the null uiHandler.
        handler.removeCallbacks(updateRunnable);
        stopProgressTask();
        stopActivateTask();
        stopSmartLoggerStatusTask();
        backButton = null;
        titleView = null;
        deviceListView = null;
        handler = null;
        // Ends the worker looper; handler was already set to null above, so nothing can post to it
        // afterwards.
        handlerThread.quit();
        handlerThread = null;
        paramMap = null;
        ExitConfirmUtil.dismissConfirm();
        // Releases whichever loader is current, which may be the one created by the last
        // DeviceAdapter.
        if (deviceInfoLoader != null) {
            deviceInfoLoader.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) finishes the screen; held-key repeats and
        // other keys go to the superclass.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 刷新设备升级数量
    private void refreshUpdateCounts() {
        // Tallies updateState over the progress list: 0 counts as updating, 1 as done, -1 as
        // failed, and any other value is not counted. For example, states {0, 1, 1, -1} show 2
        // done, 1 updating and 1 failed.
        int updatedCount = 0;
        int updatingCount = 0;
        int failedCount = 0;
        // Walks keys 0..size-1, so updateProgressMap must keep contiguous keys starting at 0, as
        // handleProgressContinue builds it.
        for (int t = 0; t < updateProgressMap.size(); t++) {
            if (updateProgressMap.get(t).getUpdateState() == 0) {
                updatingCount++;
            } else if (1 == updateProgressMap.get(t).getUpdateState()) {
                updatedCount++;
            } else if (-1 == updateProgressMap.get(t).getUpdateState()) {
                failedCount++;
            }
        }
        LogUtils.logInfo("##### updata device num updating = " + updatingCount + "  finished =" + updatedCount
                + "  failed =" + failedCount);
        updatedNumView.setText("" + updatedCount);
        updatingNumView.setText("" + updatingCount);
        updateFailedNumView.setText("" + failedCount);
    }

    /**
     * Switches to the progress layout. The icon set comes from deviceUpdateMode as read by
     * loadTargetInfo: "0" picks the "_one" drawables and "1" the plain ones, while any other
     * value, including the initial "", leaves the layout's own icons.
     */
    private void showUpdatingPanel() {
        expandListLayout.setVisibility(View.GONE); // 设备列表不可见
        moreLine.setVisibility(View.VISIBLE);
        myListLayout.setVisibility(View.VISIBLE); // 加载设备链表

        // 设置参数图标
        if ("0".equals(deviceUpdateMode)) {
            updatedDeviceIcon.setImageResource(R.drawable.device_update_end_one); // 设备分组图标
            updatingDeviceIcon.setImageResource(R.drawable.device_update_ing_one); // 设备分组图标
            updateFailedIcon.setImageResource(R.drawable.device_update_fail_one); // 设备分组图标
        } else if ("1".equals(deviceUpdateMode)) {
            updatedDeviceIcon.setImageResource(R.drawable.device_update_end); // 设备分组图标
            updatingDeviceIcon.setImageResource(R.drawable.device_update_ing); // 设备分组图标
            updateFailedIcon.setImageResource(R.drawable.device_update_fail); // 设备分组图标
        }
        updateStatusLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new expandable adapter over the group lists each time. addToGroups must already
     * have filled them, which updateRunnable does on the idle path before posting message 1.
     */
    private void showDeviceListPanel() {
        // 加载有分组链表
        expandListLayout.setVisibility(View.VISIBLE); // 设备列表可见
        myListLayout.setVisibility(View.GONE); // 加载设备链表
        updateStatusLayout.setVisibility(View.GONE);
        moreLine.setVisibility(View.GONE);

        expandAdapter = new DeviceExpandableAdapter(activity, groupNames, groupIcons, groupItems);

        expandListView.setAdapter(expandAdapter);
        // Passing null removes the list's default expand indicator.
        expandListView.setGroupIndicator(null);
    }

    /**
     * True for type codes 33037 and 36864, ignoring case, and false for a null type; it uses the
     * same codes as isPidType, which also rejects an empty string.
     */
    private boolean isPidDevice(DeviceInfo device) {
        String deviceType = device.getDeviceTypeNo();
        return deviceType != null && (deviceType.equalsIgnoreCase("33037") || deviceType.equalsIgnoreCase("36864"));
    }

    /**
     * True only for type code 33036, ignoring case; a null type gives false.
     */
    private boolean isPlcDevice(DeviceInfo device) {
        String deviceType = device.getDeviceTypeNo();
        return deviceType != null && deviceType.equalsIgnoreCase("33036");
    }

    /**
     * 读取设备激活状态，并刷新升级状态
     */
    class ActivateStatusTask extends ScheduledTask {
        /**
         * Runs only while not stopped and while InverterConfig reports this activity as current.
         * It reads activation state, rereads the status registers, and rereads versions while an
         * update runs, then posts 18 or 14. Both handlers schedule this task again 5000 later
         * while updateStatus is "0", so it keeps polling by rescheduling itself through the UI.
         */
        @Override
        public void run() {
            if (isActivateStopped) {
                return;
            }
            if (!(InverterConfig.getCurrentActivity() instanceof SmartLoggerDeviceUpdateListActivity)) {
                return;
            }
            if (updateDeviceList != null && !updateDeviceList.isEmpty()) {
                LogUtils.logInfo("##### start InverterActivateStatus()");
                // Each read step is bracketed by setLoading(true, n) and setLoading(false, n) with
                // its own code, 212 to 214.
                InverterConfig.setLoading(true, 212);
                activateDevices();
                InverterConfig.setLoading(false, 212);
                InverterConfig.setLoading(true, 213);
                // 加载升级状态
                readUpdateInfo();
                InverterConfig.setLoading(false, 213);
                if (isUpdateRunning) {
                    InverterConfig.setLoading(true, 214);
                    // 判断设备是否升级成功
                    readSoftwareVersions();
                    InverterConfig.setLoading(false, 214);
                }

                // uiHandler is null after onDestroy, so a run that finishes after the screen
                // closed posts nothing.
                if (uiHandler != null) {
                    if (!isUpdateRunning) {
                        uiHandler.sendEmptyMessage(18);
                    } else {
                        uiHandler.sendEmptyMessage(14);
                    }
                }
            }
        }

        // 读取设备激活状态
        private void activateDevices() {
            // Builds one request for register 32377 per device, keyed "ActivateStatus" plus the
            // device number. It reads them in batches of up to 30 through MultiDeviceRegister and
            // writes the values back only when every batch succeeded. A device number that is not
            // an integer throws NumberFormatException, which the outer catch logs.
            List<DeviceInfo> deviceList = updateDeviceList;
            if (deviceList == null || deviceList.isEmpty()) {
                return;
            }
            int deviceListNum = deviceList.size();
            List<RegisterReadData> registerList = new ArrayList<>();
            try {
                for (int logicAddr = 0; logicAddr < deviceList.size(); logicAddr++) {
                    int publicAddr = Integer.parseInt(deviceList.get(logicAddr).getDeviceNum());
                    LogUtils.logInfo("##########getMultiActivate logicAddr[" + logicAddr + "]= " + publicAddr);
                    registerList.add(new RegisterReadData(32377, "ActivateStatus" + publicAddr, 1, 1, 1, "", publicAddr));
                }
                // Batch sizing: fewer than 30 devices means one batch of all of them, for example
                // 12 gives one batch of 12. Thirty or more gives batches of 30 with a smaller last
                // one, for example 45 gives 30 then 15.
                int loopSize = 30;
                int stride;
                int setLoop;
                if (deviceListNum < 30) {
                    setLoop = 1 * deviceListNum; // 有多少个设备就重复几次
                    stride = 30 * deviceListNum;
                    loopSize = deviceListNum;
                } else {
                    setLoop = 30;
                    stride = 30;
                }
                LogUtils.logInfo("####### getSun2000MultiActivate loopSize = " + loopSize);
                int loopNum = 0;
                // Ceiling division, for example 45 / 30 gives 1 with remainder 15, so loopNum is
                // 2.
                if (deviceListNum % loopSize == 0) {
                    loopNum = deviceListNum / loopSize;
                } else {
                    loopNum = deviceListNum / loopSize + 1; // 多余一组的情况
                }
                LogUtils.logInfo("####### getSun2000MultiActivate loopNum = " + loopNum);
                Map<String, String> dataResult = new HashMap<String, String>();
                RegisterData registerData; // 返回读取数据
                boolean isSuccess = true;

                // 查询数据
                try {
                    FrameHead.setHead((byte) 0);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getMultiActivate get deviceNum NumberFormatException");
                }
                for (int t = 0; t < loopNum; t++) {
                    List<RegisterReadData> deviceRegisterList = new ArrayList<>();
                    if (t == loopNum - 1) { // 最后一次查询,分组查询
                        // The last batch takes what is left after the full ones. For 45 devices
                        // that is 45 - 1 * 30 = 15 entries, registerList[30..44].
                        setLoop = deviceListNum * 1 - (loopNum - 1) * setLoop;
                    }
                    for (int index = 0; index < setLoop; index++) {
                        deviceRegisterList.add(registerList.get(t * stride + index));
                    }
                    MultiDeviceRegister subInfoReader = new MultiDeviceRegister();
                    // The batch index t is passed along with each batch request.
                    registerData = subInfoReader.getService(activity, deviceRegisterList, t, false);
                    if (registerData.isSuccess()) {
                        dataResult.putAll(registerData.getCompoundReadsData());
                    } else {
                        isSuccess = false;
                    }
                }

                // All-or-nothing: an empty result or any failed batch leaves every device's
                // activation status unchanged.
                if (dataResult.isEmpty() || !isSuccess) { // 数据为空或者有一个没读到
                    return;
                }
                for (int t = 0; t < deviceList.size(); t++) {
                    int logicAddr = Integer.parseInt(deviceList.get(t).getDeviceNum());
                    // The value is looked up under the same key the request used; a key missing
                    // from the result stores null.
                    deviceList.get(t).setActivateStatus(dataResult.get("ActivateStatus" + logicAddr));
                    LogUtils.logInfo(
                            "######## DeviceActivateStatus_" + logicAddr + ":" + deviceList.get(t).getActivateStatus());
                }
            } catch (Exception e) {
                LogUtils.logInfo("getMultiStatusAndDayElectric fail: " + e.getMessage());
            }
        }
    }

    /**
     * 获取设备升级进度：0成功 1升级中 2失败 5延时激活
     */
    class UpdateProgressTask extends ScheduledTask {
        /**
         * A single run retries immediately while reads fail. A valid read fills progressMap and
         * posts 11 right after a resume, or 5 otherwise; a fourth consecutive failure stops the
         * task and posts 13.
         */
        @Override
        public void run() {
            if (isProgressStopped) {
                return;
            }
            do {
                LogUtils.logInfo("GetDeviceUpdateProgressTask ");

                byte[] logArr;
                // In logger mode all pages are fetched, otherwise a single progress read is made;
                // either way the result is a byte array or null.
                if (MyApplication.isSmartLogger()) {
                    logArr = progressReader.fetchAllPages(SmartLoggerDeviceUpdateListActivity.this);
                } else {
                    logArr = progressReader.fetchUpdateProgress(SmartLoggerDeviceUpdateListActivity.this);
                }

                if (logArr != null) {
                    LogUtils.logInfo("get the update progress logArr:" + HexConvertUtil.bytesToSpacedHexUpper(logArr));
                    LogUtils.logInfo("get the update progress data size:" + (logArr.length / 3));
                } else {
                    LogUtils.logInfo("####### update progress is null");
                }
                // A reply counts as valid only when it is non-null and its length is a multiple of
                // 3. An empty array counts as valid with no records and leaves updateStatus
                // unchanged.
                if (logArr != null && (logArr.length % 3 == 0)) {
                    retryCount = 0;
                    progressMap.clear();
                    parseProgress(logArr);
                    LogUtils.logInfo("######## isContinue = " + isContinue);
                    if (uiHandler != null) {
                        // isContinue is true only for the first read after a resume, whose message
                        // 11 builds the progress list; later reads post 5 to refresh it.
                        if (isContinue) {
                            LogUtils.logInfo("##### send UPDATE_PROGRESS_INFO_CONTINUE");
                            uiHandler.sendEmptyMessage(11);
                        } else {
                            LogUtils.logInfo("##### send UPDATE_PROGRESS_INFO");
                            uiHandler.sendEmptyMessage(5);
                        }
                    }
                } else {
                    LogUtils.logInfo("GetUpdateProgressTask get the log content fail,strLen");
                    retryCount++;
                    // Trace: the first failure sets retryCount to 1 and the loop repeats; the
                    // fourth consecutive failure makes it 4, which stops the task and posts 13.
                    if (retryCount > 3) { // 失败三次不再执行升级进度查询
                        stopProgressTask();
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(13);
                        }
                    }
                }
            } while (retryCount > 0 && retryCount < 4);

        }

        /**
         * Splits the reply into 3-byte records of logic address, status and progress, each
         * converted to a decimal string by HexConvertUtil. A 9-byte reply gives three records: the
         * first sets the overall flag and the other two go into progressMap.
         */
        private void parseProgress(byte[] logArr) {
            progressMap.clear();
            int deviceNum = logArr.length / 3;
            for (int i = 0; i < deviceNum; i++) {
                UpdateProgressBean bean = new UpdateProgressBean();
                // One single-byte array is reused for the three fields of each record; each value
                // is converted before the next byte overwrites it.
                byte[] b = {logArr[0 + 3 * i]}; // 从第0个数组元素开始
                // 设置设备地址
                bean.setDeviceLogicAddr(HexConvertUtil.bytesToDecimalString(b));
                // 设置设备升级状态
                b[0] = logArr[1 + 3 * i];
                bean.setUpdateStatus(HexConvertUtil.bytesToDecimalString(b));
                // 设置设备升级进度
                b[0] = logArr[2 + 3 * i];
                bean.setUpdateProgress(HexConvertUtil.bytesToDecimalString(b));
                // The first record carries the overall state: status "1" sets the shared
                // updateStatus to "1", and anything else sets it to "0" and clears the flag that
                // the resume path set.
                if (i == 0) { // 第一组数据表示整体是否处于升级中
                    // 设置设备是否在升级
                    if ("1".equals(bean.getUpdateStatus())) {
                        updateStatus = "1";
                    } else {
                        updateStatus = "0";
                        MyApplication.setFlagE(false);
                    }
                } else {
                    // Records after the first are keyed by address, so a repeated address keeps
                    // the last record.
                    progressMap.put(bean.getDeviceLogicAddr(), bean);
                }
            }
            LogUtils.logInfo("##### devicenum in progress map = " + progressMap.size());
        }
    }

    /**
     * 查询SmartLogger升级状态
     */
    class SmartLoggerStatusTask extends ScheduledTask {

        /**
         * Rereads the three status registers starting at 40811 and posts 17, whose handler
         * schedules this task again 6000 later while updateStatus stays "0" and stops all polling
         * otherwise. A failed read posts nothing, so the chain stops until another path restarts
         * it.
         */
        @Override
        public void run() {
            if (isStatusStopped) {
                return;
            }
            SmartLoggerDeviceUpdateListActivity.this.paramMap.clear();
            InverterConfig.setLoading(true, 213);
            // 加载升级状态信息
            List<RegisterReadData> deviceList = new ArrayList<RegisterReadData>();
            deviceList.add(new RegisterReadData("USBDriver", 1, 1, 1, ""));
            deviceList.add(new RegisterReadData("updateStatus", 1, 1, 1, ""));
            deviceList.add(new RegisterReadData("action", 1, 1, 1, ""));

            RegisterReader reader = new RegisterReader();
            RegisterData data = reader.readRegisters(SmartLoggerDeviceUpdateListActivity.this,
                    40811, 3, deviceList);

            InverterConfig.setLoading(false, 213);
            if (data.isSuccess()) {
                Map<String, String> packageInfo = data.getCompoundReadsData();
                // Results are read back under the same key names used in the request list above.
                usbDriver = packageInfo.get("USBDriver");
                updateStatus = packageInfo.get("updateStatus");
                action = packageInfo.get("action");
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(17);
                }
            } else {
                LogUtils.logInfo("update read device info fail");
            }
            // While an update is running, versions are refreshed on every status poll as well.
            if (isUpdateRunning) {
                InverterConfig.setLoading(true, 232);
                // 判断设备是否升级成功
                readSoftwareVersions();
                InverterConfig.setLoading(false, 232);
            }

        }
    }

    // 启动设备激活状态查询
    private void startInverterStatusTask(int isReflash) {
        // The argument is the delay handed to TaskScheduler.scheduleOnce; any pending activation
        // task is cancelled first so that only one is outstanding.
        LogUtils.logInfo("##### startGetInverterStatus period= " + isReflash + " ,isContinue = " + isContinue);
        stopActivateTask();
        activateStatusTask = new ActivateStatusTask();
        TaskScheduler.scheduleOnce((ScheduledTask) activateStatusTask, isReflash);
    }

    private void stopActivateTask() {
        if (activateStatusTask != null) {
            // Cancels through cancelFuture(true) and drops the reference, so a later start always
            // creates a fresh task.
            activateStatusTask.cancelFuture(true);
            activateStatusTask = null;
        }
    }

    // 启动设备升级进度查询
    private void startProgressTask(int isReflash) {
        // Resets retryCount so that each new progress chain gets its own four attempts.
        LogUtils.logInfo("##### startGetUpdateProgress period= " + isReflash + " ,isContinue = " + isContinue);
        stopProgressTask();
        retryCount = 0;
        updateProgressTask = new UpdateProgressTask();
        TaskScheduler.scheduleOnce((ScheduledTask) updateProgressTask, isReflash);
    }

    /**
     * Also called from inside UpdateProgressTask.run after too many failures, which cancels the
     * task's own handle.
     */
    private void stopProgressTask() {
        if (updateProgressTask != null) {
            updateProgressTask.cancelFuture(true);
            updateProgressTask = null;
        }
    }

    private void startSmartLoggerStatusTask(int period) {
        // Cancels any pending status task before scheduling a new one once after the given delay.
        LogUtils.logInfo("##### startGetSmartLoggerStatue period= " + period + " ,isContinue = " + isContinue);
        stopSmartLoggerStatusTask();
        smartLoggerStatusTask = new SmartLoggerStatusTask();
        TaskScheduler.scheduleOnce(smartLoggerStatusTask, period);
    }

    private void stopSmartLoggerStatusTask() {
        if (smartLoggerStatusTask != null) {
            smartLoggerStatusTask.cancelFuture(true);
            smartLoggerStatusTask = null;
        }
    }

    /**
     * Created during field initialisation on the thread that builds the activity, so handleMessage
     * runs on the UI thread. Background code posts codes: 0 no device, 1 scan done, 5 progress
     * refresh, 8 start scan, 9 busy, 11 first progress after resume, 13 progress failed, 14 and 18
     * activation read done, 16 mode chosen, 17 status rechecked. An exception in any step is
     * caught and logged.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0: // 无可升级设备，隐藏弹框
                        ProgressUtil.hideProgress();
                        break;
                    case 1: // 设备列表加载完成
                        handleUpdateStart();
                        break;
                    // Progress reads that arrive after the first one.
                    case 5:
                        handleProgressUpdated();
                        break;
                    // Posted by checkDeviceInfo when the status allows a scan; it queues
                    // updateRunnable on the worker thread.
                    case 8:
                        ProgressUtil.hideProgress();
                        LogUtils.logInfo("devcie aviliable to getDeviceList");
                        startGetDeviceList();
                        break;
                    // Posted when the status is neither idle nor resumable, including when it was
                    // never read.
                    case 9:
                        showBusyDialog();
                        break;
                    case 11:
                        handleProgressContinue();
                        break;
                    // Reached after four failed progress reads; it shows a toast and calls
                    // MyApplication.exitToLogin(2).
                    case 13:
                        ToastUtil.showToast(getString(R.string.get_progress_fail));
                        MyApplication.exitToLogin(2);
                        break;
                    // Activation read finished while an update is running.
                    case 14:
                        refreshDeviceAdapter();
                        break;
                    // Accepted and ignored.
                    case 15:
                        break;
                    case 16: { // 选择升级方式后跳转
                        // Everything is stopped and flagged before the select screen opens, so no
                        // queued task posts into this screen afterwards.
                        handler.removeCallbacks(updateRunnable);
                        stopSmartLoggerStatusTask();
                        stopProgressTask();
                        stopActivateTask();
                        isProgressStopped = true;
                        isActivateStopped = true;
                        isStatusStopped = true;
                        // menuPopup exists here because 16 is only posted by the broadcast and
                        // unicast items inside that popup.
                        menuPopup.dismiss();
                        Intent intent = new Intent(SmartLoggerDeviceUpdateListActivity.this,
                                SmartLoggerDeviceSelectActivity.class);
                        intent.putExtra("type", "" + updateMode);
                        startActivity(intent);
                        break;
                    }
                    // Status registers were reread by SmartLoggerStatusTask.
                    case 17:
                        handleStatusChecked();
                        break;
                    // Activation read finished while no update is running.
                    case 18:
                        showOtherOperatingDialog();
                        break;
                    default:
                        LogUtils.logInfo("enter switch case default branch!");
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception moreDevice:" + e.getMessage());
            }
        }

        // Hides the loading progress and replaces any dialog still showing with a non-cancelable
        // one whose confirm button closes this screen.
        private void showBusyDialog() {
            ProgressUtil.hideProgress();
            if (busyDialog != null && busyDialog.isShowing()) {
                busyDialog.dismiss();
            }
            LogUtils.logInfo("update device busy!");
            busyDialog = new LoadingDialog2(SmartLoggerDeviceUpdateListActivity.this,
                    getString(R.string.get_form_error_hint), false) {
                @Override
                public void onConfirm() {
                    dismiss();
                    SmartLoggerDeviceUpdateListActivity.this.finish();
                }
            };
            busyDialog.setCancelable(false);
            busyDialog.show();
        }

        // After an activation read on the idle path: while updateStatus is "0" activation polling
        // continues 5000 later, otherwise a non-cancelable dialog reports another operation and
        // closes the screen on confirm.
        private void showOtherOperatingDialog() {
            expandAdapter.notifyDataSetChanged();
            if ("0".equals(updateStatus)) { // 其它设备操作完后判断,是否需要重新激活
                // 启动激活监听
                startInverterStatusTask(5000);
            } else {
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                LogUtils.logInfo("another device operating smartlogger!");
                busyDialog = new LoadingDialog2(SmartLoggerDeviceUpdateListActivity.this,
                        activity.getResources().getString(R.string.other_device_operation), false) {
                    @Override
                    public void onConfirm() {
                        dismiss();
                        SmartLoggerDeviceUpdateListActivity.this.finish();
                    }
                };
                busyDialog.setCancelable(false);
                busyDialog.show();
            }
        }

        // Same decision as showOtherOperatingDialog but for the progress list; deviceAdapter must
        // already exist, since handleProgressContinue creates it before any 14 can arrive.
        private void refreshDeviceAdapter() {
            deviceAdapter.notifyDataSetChanged();
            // 判断状态是否可激活
            if ("0".equals(updateStatus)) { // 其它设备操作完后判断,是否需要重新激活
                // 启动激活监听
                startInverterStatusTask(5000);
            } else {
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                LogUtils.logInfo("another device operating smartlogger!");
                busyDialog = new LoadingDialog2(SmartLoggerDeviceUpdateListActivity.this,
                        activity.getResources().getString(R.string.other_device_operation), false) {
                    @Override
                    public void onConfirm() {
                        dismiss();
                        SmartLoggerDeviceUpdateListActivity.this.finish();
                    }
                };
                busyDialog.setCancelable(false);
                busyDialog.show();
            }
        }

        // deviceAdapter is null on the idle path, hence the check before refreshing it.
        private void handleStatusChecked() {
            // 加载升级界面
            if (deviceAdapter != null) {
                deviceAdapter.notifyDataSetChanged();
            }
            // 判断状态是否可激活
            if (!"0".equals(updateStatus)) {
                // 关闭其它监听
                isProgressStopped = true;
                isActivateStopped = true;
                isStatusStopped = true;
                stopSmartLoggerStatusTask();
                stopProgressTask();
                stopActivateTask();

                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                LogUtils.logInfo("another device operating smartlogger!");
                busyDialog = new LoadingDialog2(SmartLoggerDeviceUpdateListActivity.this,
                        SmartLoggerDeviceUpdateListActivity.this.getResources()
                                .getString(R.string.other_device_operation),
                        false) {
                    @Override
                    public void onConfirm() {
                        dismiss();
                        SmartLoggerDeviceUpdateListActivity.this.finish();
                    }
                };
                busyDialog.setCancelable(false);
                busyDialog.show();
            } else { // 打开升级状态查询
                // 启动smartLogger监听
                startSmartLoggerStatusTask(6000);
            }
        }

        // Applies the latest progressMap to each row of updateProgressMap, refreshes the counters
        // and list, then picks the next step from the overall status.
        private void handleProgressUpdated() {
            // 更新设备类型的状态图标和进度
            LogUtils.logInfo("******** update device num start " + updateProgressMap.size());
            for (int t = 0; t < updateProgressMap.size(); t++) {
                DeviceInfo deviceInfo = updateProgressMap.get(t);
                String deviceAddr = deviceInfo.getLogicAddress();
                LogUtils.logInfo("####UPDATE_PROGRESS_INFO logicAddr[ " + t + "] = " + deviceAddr);
                UpdateProgressBean bean = null;
                if (progressMap != null) {
                    bean = progressMap.get(deviceAddr);
                }
                if (bean != null) {
                    LogUtils.logInfo("#### UPDATE_PROGRESS_INFO bean3 = " + bean);
                    // This local shadows the field of the same name; the outer status is read
                    // below through the qualified field.
                    String updateStatus = bean.getUpdateStatus();
                    LogUtils.logInfo("###### bean3.getUpdateStatus()= " + updateStatus);
                    if (updateStatus.equals("0")) { // success
                        deviceInfo.setUpdateProgress(100);
                        deviceInfo.setUpdateState(1);
                        LogUtils.logInfo("get continue update progress: load success!");
                    } else if (updateStatus.equals("1")) { // updating
                        // When the overall status is already "0", a device still reporting "1" is
                        // shown as done at 100%.
                        if ("0".equals(SmartLoggerDeviceUpdateListActivity.this.updateStatus)) {
                            deviceInfo.setUpdateProgress(100);
                            deviceInfo.setUpdateState(1); // success
                        } else {
                            // The progress string comes from one converted byte; a non-numeric
                            // value throws and is caught in handleMessage.
                            deviceInfo.setUpdateProgress(Integer.parseInt(bean.getUpdateProgress()));
                            deviceInfo.setUpdateState(0);
                        }
                        LogUtils.logInfo("get continue update progress: loading");
                    } else if (updateStatus.equals("2")) { // Failed
                        deviceInfo.setUpdateProgress(Integer.parseInt(bean.getUpdateProgress()));
                        deviceInfo.setUpdateState(-1);
                        LogUtils.logInfo("get continue update progress: load fail!logicAddr3= " + deviceAddr);
                    } else if (updateStatus.equals("5")) { // 延时激活
                        deviceInfo.setUpdateProgress(100);
                        deviceInfo.setUpdateState(1); // success
                        LogUtils.logInfo("get continue update progress: Active delay!");
                    }
                    // Marks each refreshed device and copies the raw status string that
                    // DeviceAdapter maps to text and icons.
                    deviceInfo.setContinueUpdate(true);
                    deviceInfo.setUpdateStatus(bean.getUpdateStatus());
                    deviceInfo.setDefaultStatus(defaultValue);
                    LogUtils.logInfo("##### get continue progerss device = " + deviceInfo);
                    updateProgressMap.put(t, deviceInfo);
                }
            }
            // 刷新升级数量
            refreshUpdateCounts();
            deviceAdapter.notifyDataSetChanged();
            // 更新结束
            LogUtils.logInfo("******** update device num end" + updateProgressMap.size());
            // get(0) needs a non-empty list. If the first row is the main device at address "0"
            // and the overall status is "0", the app asks the user to log in again instead of
            // polling.
            if ("0".equals(updateProgressMap.get(0).getLogicAddress()) && "0".equals(updateStatus)) {
                ExitConfirmUtil.showExitConfirm(activity, getString(R.string.update_relogin), false);
            } else if ("1".equals(updateStatus)) { // 升级中，继续查询升级进度
                // Still updating: read progress again after 10000.
                startProgressTask(10000);
            } else if ("0".equals(updateStatus)) {
                // Finished: progress polling is stopped for good. Activation polling starts if any
                // device needs it, otherwise status polling.
                if (updateDeviceList != null && !updateDeviceList.isEmpty()) {
                    stopProgressTask();
                    isProgressStopped = true; // 关闭加载升级状态
                    // 进行设备激活信息读取
                    startInverterStatusTask(300);
                } else {
                    stopProgressTask();
                    isProgressStopped = true;
                    // 启动smartLogger监听
                    startSmartLoggerStatusTask(300);
                }
            }
        }

        // Runs once, for the first progress read after a resume. It rebuilds updateDeviceList and
        // updateProgressMap from deviceInfoMap, keeping only devices that have a progress record,
        // then creates the list adapter and starts normal progress polling.
        private void handleProgressContinue() {
            isContinue = false;
            updateDeviceList.clear();
            updateProgressMap.clear();
            LogUtils.logInfo("#### CHECOUT_UPDATE_DEVICE device num = " + deviceInfoMap.size());
            int index = 0;
            // Keys 0..size-1 are valid because readDeviceInfoMap renumbered deviceInfoMap.
            for (int i = 0; i < deviceInfoMap.size(); i++) {
                // 遍历所有设备
                DeviceInfo deviceInfo = deviceInfoMap.get(i);
                String deviceAddr = deviceInfo.getLogicAddress();
                LogUtils.logInfo("####CHECOUT_UPDATE_DEVICE logicAddr[ " + i + "] = " + deviceAddr);
                UpdateProgressBean bean = null;
                if (progressMap != null) {
                    bean = progressMap.get(deviceAddr);
                }
                if (bean != null) {
                    LogUtils.logInfo("#### CHECOUT_UPDATE_DEVICE bean = " + bean);
                    // Devices for which isSpecialModel is true are listed again for the activation
                    // reads.
                    if (DeviceCapabilityService.isSpecialModel(deviceInfo.getDeviceTypeNo())) {
                        updateDeviceList.add(deviceInfo);
                    }

                    String updateStatus = bean.getUpdateStatus();
                    LogUtils.logInfo("###### UpdateStatus= " + updateStatus);
                    if (updateStatus.equals("0")) { // 00:加载升级包成功
                        deviceInfo.setUpdateProgress(100);
                        deviceInfo.setUpdateState(1); // 升级成功
                        LogUtils.logInfo("get continue update progress: load success!");
                    } else if (updateStatus.equals("1")) { // 1:load update packet
                        // 升级进度
                        int progress = Integer.parseInt(bean.getUpdateProgress());
                        deviceInfo.setUpdateProgress(progress);
                        deviceInfo.setUpdateState(0); // updating
                        LogUtils.logInfo("update progress: updating " + progress);
                    } else if (updateStatus.equals("2")) { // 2:load update packet failed
                        int progress = Integer.parseInt(bean.getUpdateProgress());
                        deviceInfo.setUpdateProgress(progress);
                        deviceInfo.setUpdateState(-1); // Failed
                        LogUtils.logNotice("update progress: load fail " + progress);
                    } else if (updateStatus.equals("5")) { // 延时激活
                        deviceInfo.setUpdateProgress(100);
                        deviceInfo.setUpdateState(1); // success
                        // A status other than 0, 1, 2 or 5 leaves the earlier state, which
                        // updateRunnable set to -1 and which is therefore counted as failed.
                        LogUtils.logInfo("update progress: Active delay!");
                    }
                    // index counts only devices with a record, so the map keeps contiguous keys
                    // from 0; for example, records for scan positions 0, 2 and 5 land at keys 0, 1
                    // and 2.
                    updateProgressMap.put(index, deviceInfo);
                    index = index + 1;
                }
            }
            LogUtils.logInfo("#### updateDevice num :" + updateProgressMap.size());
            // The adapter keeps a reference to updateProgressMap, so later changes show after
            // notifyDataSetChanged; its constructor also replaces deviceInfoLoader.
            deviceAdapter = new DeviceAdapter(activity, activity, updateProgressMap);
            deviceListView.setAdapter(deviceAdapter);
            // 刷新升级数量
            refreshUpdateCounts();
            // 加载升级界面
            ProgressUtil.hideProgress();
            // 启动设备升级状态
            startProgressTask(300);
        }

        // Runs once the scan has posted 1. It compacts the device map, then either resumes an
        // interrupted update, shows the grouped list for an idle logger, or posts 9 when the
        // status is anything else.
        private void handleUpdateStart() {
            readDeviceInfoMap();
            LogUtils.logInfo("#### deviceInfoMap.size = " + deviceInfoMap.size());
            // Resume requires both action and updateStatus to be "1", the same test
            // checkDeviceInfo used before loading the target info.
            boolean needContinue = "1".equals(action) && "1".equals(updateStatus);
            if (needContinue) { // 断点续传
                showUpdatingPanel();
                MyApplication.setFlagE(true);
                isContinue = true;
                isUpdateRunning = true;
                // The first progress read after a resume posts 11, which builds the progress list.
                startProgressTask(300);
            } else if ("0".equals(updateStatus)) { // 未在升级
                isUpdateRunning = false;
                showDeviceListPanel();
                ProgressUtil.hideProgress(); // 隐藏进度条
                LogUtils.logInfo("tag=" + pageTag);
                // pageTag 100 comes from the "tag" extra. Only then, with debug mode set, is
                // request_update_fail shown, and debug mode is cleared.
                if (com.huawei.pv.inverterapp.wifi.protocol.InverterConfig.debugMode && pageTag == 100) {
                    ToastUtil.showDialog(getString(R.string.request_update_fail));
                    com.huawei.pv.inverterapp.wifi.protocol.InverterConfig.setDebugMode(false);
                }

                // The idle screen still polls: activation when some device needs it, otherwise the
                // status registers, both after 300.
                if (updateDeviceList != null && !updateDeviceList.isEmpty()) {
                    stopProgressTask();
                    startInverterStatusTask(300);
                } else {
                    stopProgressTask();
                    // 启动smartLogger监听
                    startSmartLoggerStatusTask(300);
                }

            } else {
                // Neither idle nor resumable: show the busy dialog.
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(9);
                }
            }
        }
    };

    // 读取设备列表、状态和版本信息
    Runnable updateRunnable = new Runnable() {
        // Runs on the worker thread. It reads the serial at register 65521, reuses or reloads the
        // device map, keeps only updatable devices, reads their status and versions in batches,
        // names them, groups them when idle, then posts 1, or 0 when no device was found.
        @Override
        public void run() {
            FrameHead.setHead((byte) 0);
            ProgressUtil.showProgress(activity.getResources().getString(R.string.loading_msg), false);
            // A failed read leaves the serial empty, which forces a fresh device load below.
            RegisterData data = deviceReader.readRegisterByAddress(activity, 65521, 1, 1, 1);
            String deviceSerial;
            if (data.isSuccess()) {
                deviceSerial = data.getData();
            } else {
                LogUtils.logInfo("2 update get deviceListNum error:" + data.getErrMsg());
                deviceSerial = "";
            }
            serialNumber = MyApplication.getInverterModel();
            if (storeMap != null) {
                storeMap.clear();
            }
            storeMap = MyApplication.getDeviceMap();
            LogUtils.logInfo("1111 update storeMap = " + String.valueOf(storeMap));
            if (storeMap != null) {
                LogUtils.logInfo("1111 update storeMap.size = " + storeMap.size());
            }
            // The cache is reused only for a non-empty serial equal to the cached one with a
            // non-empty cached map; every other case reloads.
            if (!TextUtils.isEmpty(deviceSerial) && deviceSerial.equals(serialNumber) && storeMap != null
                    && !storeMap.isEmpty()) {
                LogUtils.logInfo("2 The same equipment serial number");
                deviceInfoMapTmp.putAll(storeMap);
            } else {
                LogUtils.logInfo("2 The serial number of different equipment");
                if (deviceInfoMapTmp != null && !deviceInfoMapTmp.isEmpty()) {
                    deviceInfoMapTmp.clear();
                }
                // loadMountedDevices is used while the application reports an update in progress,
                // loadDevices otherwise; both are called with true.
                if (MyApplication.isUpdating()) {
                    deviceInfoMapTmp = deviceInfoLoader.loadMountedDevices(true);
                } else {
                    deviceInfoMapTmp = deviceInfoLoader.loadDevices(true);
                }
                // The new serial and map become the cache even when the serial read failed, in
                // which case the serial stored is "".
                MyApplication.setInverterModel(deviceSerial);
                MyApplication.setDeviceMap(deviceInfoMapTmp);
            }
            if (deviceInfoMapTmp != null) {
                LogUtils.logInfo("##### deviceInfoMapTmp.size() = " + deviceInfoMapTmp.size());
            }
            if (deviceInfoMapTmp != null && !deviceInfoMapTmp.isEmpty()) {
                updateDeviceMap.clear();
                int index = 0;
                // Walks keys 0..size-1 of the loaded map in order; each updatable device is
                // renumbered into updateDeviceMap.
                for (int t = 0; t < deviceInfoMapTmp.size(); t++) {
                    DeviceInfo deviceInfo = deviceInfoMapTmp.get(t);
                    boolean canUpdate = isCanUpdate(deviceInfo);
                    LogUtils.logInfo("##### t = " + t + " ] isCanUpdate= " + canUpdate);
                    String deviceType = deviceInfo.getDeviceTypeNo();
                    // Only devices with a type that isSpecialModel accepts go into the activation
                    // list; the main device with an empty type is left out.
                    if (canUpdate && !TextUtils.isEmpty(deviceType)
                            && DeviceCapabilityService.isSpecialModel(deviceInfo.getDeviceTypeNo())) {
                        updateDeviceList.add(deviceInfo);
                    }
                    if (canUpdate) {
                        // Resets each updatable device to state -1 and progress -1, which
                        // DeviceAdapter clamps to 0%.
                        deviceInfo.setUpdateState(-1);
                        deviceInfo.setUpdateProgress(-1);
                        updateDeviceMap.put(index, deviceInfo);
                        index++;
                    }
                }
                // Both batch readers work on updateDeviceMap, so they must run after the filter
                // loop.
                readMultiStatus();
                readMultiVersion();
                deviceInfoMapTmp.clear();
                // From here on deviceInfoMapTmp holds only updatable devices with keys 0..n-1,
                // which buildDeviceNames and addToGroups rely on.
                deviceInfoMapTmp.putAll(updateDeviceMap);
                FrameHead.setHead((byte) 0);
                buildDeviceNames();
                // Grouping happens only when idle, matching initGroupLists, which creates the
                // group lists only on that path.
                if ("0".equals(updateStatus)) {
                    addToGroups();
                }
                MyApplication.setDeviceByIdMap(deviceInfoMapTmp);
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(1);
                }
            } else if (uiHandler != null) {
                uiHandler.sendEmptyMessage(0);
            }
        }
    };

    private void startGetDeviceList() {
        // Removing first keeps at most one scan queued on the worker thread.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }

    // 生成设备显示名称
    private void buildDeviceNames() {
        // Fills an empty nickname. The main device (number "0") uses its model. Type 33280 is
        // named "SlaveLogger", with "(Net.c.d)" added for an IP of the form a.b.c.d. A device with
        // a port becomes model(COMport-address), for example "M(COM2-5)". Any other device uses
        // its model.
        for (int t = 0; t < deviceInfoMapTmp.size(); t++) {
            DeviceInfo deviceInfo = deviceInfoMapTmp.get(t);
            String portNumber = deviceInfo.getPort();
            String customName = deviceInfo.getDeviceNickName();
            String deviceNo = deviceInfo.getDeviceNum();
            String modelName = deviceInfo.getDeviceModel();
            String deviceType = deviceInfo.getDeviceTypeNo();
            String ipAddress = deviceInfo.getIpAddress();
            String commAddress = deviceInfo.getPhysicalAddress();
            if (TextUtils.isEmpty(customName)) {
                // getDeviceNum() must be non-null here, since equals is called on it.
                if (deviceNo.equals("0")) {
                    deviceInfo.setDeviceNickName(modelName);
                } else if (!TextUtils.isEmpty(deviceType) && deviceType.equalsIgnoreCase("33280")) {
                    // 从属SmartLogger使用IP地址后两段命名
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("SlaveLogger");
                    if (!TextUtils.isEmpty(ipAddress)) {
                        // The dot is escaped because split takes a regular expression; an address
                        // without exactly four parts adds no suffix.
                        String[] ipParts = ipAddress.trim().split("\\.");
                        if (ipParts.length == 4) {
                            buffer.append("(Net.");
                            buffer.append(ipParts[2]);
                            buffer.append(".");
                            buffer.append(ipParts[3]);
                            buffer.append(")");
                        }
                    }
                    deviceInfo.setDeviceNickName(buffer.toString());
                } else if (!TextUtils.isEmpty(deviceInfo.getPort())) {
                    deviceInfo.setDeviceNickName(new StringBuffer().append(modelName).append("(COM").append(portNumber)
                            .append("-").append(commAddress).append(")").toString());
                } else {
                    deviceInfo.setDeviceNickName(modelName);
                }
            }
            // Puts the same object back under its key, leaving the map's keys unchanged.
            deviceInfoMapTmp.put(t, deviceInfo);
        }
    }

    // 按设备类型分组
    private void addToGroups() {
        // Sorts each updatable device into one type list. The main device goes into the logger
        // list at most once; other devices are matched by type code here or in addToOtherGroup.
        // buildGroups then turns the non-empty lists into groups.
        for (int t = 0; t < deviceInfoMapTmp.size(); t++) {
            DeviceInfo deviceInfo = deviceInfoMapTmp.get(t);
            String deviceType = deviceInfo.getDeviceTypeNo();
            String deviceNo = deviceInfo.getDeviceNum();
            if (!TextUtils.isEmpty(deviceNo) && deviceNo.equals("0")) {
                LogUtils.logInfo("add smartLogger main item" + deviceInfo.toString());
                if (smartLoggerList != null) {
                    // 主SmartLogger只添加一次
                    boolean hasMainLogger = false;
                    // Scans the list for an entry with device number "0", so repeated calls cannot
                    // add the main device twice.
                    for (int index = 0; index < smartLoggerList.size(); index++) {
                        if (smartLoggerList.get(index).getDeviceNum().equalsIgnoreCase("0")) {
                            hasMainLogger = true;
                            break;
                        }
                    }
                    if (!hasMainLogger) {
                        smartLoggerList.add(deviceInfo);
                    }
                }
            } else if (!TextUtils.isEmpty(deviceType)) {
                // Devices of type 33280 share the logger group with the main device.
                if (deviceType.equalsIgnoreCase("33280")) {
                    if (smartLoggerList != null) {
                        smartLoggerList.add(deviceInfo);
                    }
                } else if (deviceType.equalsIgnoreCase("32771") && sun2000V1List != null) {
                    LogUtils.logInfo("add sun2000V1 item");
                    sun2000V1List.add(deviceInfo);
                } else if (deviceType.equalsIgnoreCase("32779") && sun2000HaList != null) {
                    LogUtils.logInfo("add Sun2000HA item");
                    sun2000HaList.add(deviceInfo);
                } else if (deviceType.equalsIgnoreCase("32772") && sun2000V2List != null) {
                    LogUtils.logInfo("add sun2000V2R1 item");
                    sun2000V2List.add(deviceInfo);
                } else if (deviceType.equalsIgnoreCase("32781") && sun2000V2R2UsList != null) {
                    LogUtils.logInfo("add sun2000V2R2US item");
                    sun2000V2R2UsList.add(deviceInfo);
                } else if (deviceType.equalsIgnoreCase("32788") && sun2000V2R2LowList != null) {
                    LogUtils.logInfo("add sun2000V2R2LOW item");
                    sun2000V2R2LowList.add(deviceInfo);
                } else if (deviceType.equalsIgnoreCase("34816") && fusionHomeJpList != null) {
                    LogUtils.logInfo("add sun2000 Home JP verion item");
                    fusionHomeJpList.add(deviceInfo);
                } else {
                    // Remaining type codes go to addToOtherGroup.
                    addToOtherGroup(deviceType, deviceInfo);
                }
            }
        }
        // Groups are built only after every device has been placed.
        buildGroups();
    }

    /**
     * Handles type codes 32774 and 32778, 36864, 33037, 33036, 32776, 33856 and 34816; a device
     * with any other code is left out of every group.
     */
    private void addToOtherGroup(String deviceType, DeviceInfo deviceInfo) {
        if ((deviceType.equalsIgnoreCase("32774") || deviceType.equalsIgnoreCase("32778"))
                && sun2000V2R2List != null) {
            LogUtils.logInfo("add sun2000V2R2 item");
            sun2000V2R2List.add(deviceInfo);
        } else if (deviceType.equalsIgnoreCase("36864")) {
            LogUtils.logInfo("add pid2000 item");
            pid2000List.add(deviceInfo);
        } else if (deviceType.equalsIgnoreCase("33037")) {
            LogUtils.logInfo("add pid item");
            pidList.add(deviceInfo);
        } else if (deviceType.equalsIgnoreCase("33036")) {
            LogUtils.logInfo("add plc item");
            plcList.add(deviceInfo);
        } else if (deviceType.equalsIgnoreCase("32776")) {
            LogUtils.logInfo("add sun2000V2R1C02 item");
            sun2000V2R1C02List.add(deviceInfo);
        } else if (deviceType.equalsIgnoreCase("33856")) {
            LogUtils.logInfo("add SUN2000V3R1 item");
            sun2000V3List.add(deviceInfo);
        } else if (deviceType.equalsIgnoreCase("34816")) {
            LogUtils.logInfo("add SUN2000 fusion home item");
            fusionHomeJpList.add(deviceInfo);
        }
    }

    // 生成分组名称、图标和设备
    private void buildGroups() {
        // Appends one group per non-empty list in a fixed order, adding the icon, name and list
        // together so all three lists stay aligned; buildMoreGroups continues the order.
        if (pid2000List != null && !pid2000List.isEmpty()) {
            LogUtils.logInfo("add PID2000 group" + pid2000List.size());
            groupIcons.add(R.drawable.pid_v2);
            groupNames.add("SmartPID2000");
            groupItems.add(pid2000List);
        }
        if (pidList != null && !pidList.isEmpty()) {
            LogUtils.logInfo("add PID group" + pidList.size());
            groupIcons.add(R.drawable.pid);
            groupNames.add("PID");
            groupItems.add(pidList);
        }
        if (plcList != null && !plcList.isEmpty()) {
            LogUtils.logInfo("add PLC group" + plcList.size());
            groupIcons.add(R.drawable.plc_inner);
            groupNames.add("MBUS");
            groupItems.add(plcList);
        }
        if (sun2000V1List != null && !sun2000V1List.isEmpty()) {
            LogUtils.logInfo("add SUN2000V1 group" + sun2000V1List.size());
            groupNames.add("SUN2000V1");
            groupIcons.add(R.drawable.sun2000_v1r1);
            groupItems.add(sun2000V1List);
        }
        if (sun2000V2R2UsList != null && !sun2000V2R2UsList.isEmpty()) {
            LogUtils.logInfo("add sun2000V2R2US group" + sun2000V2R2UsList.size());
            groupNames.add("SUN2000V2R2US");
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupItems.add(sun2000V2R2UsList);
        }
        if (sun2000V2R2LowList != null && !sun2000V2R2LowList.isEmpty()) {
            LogUtils.logInfo("add sun2000V2R2LOW group" + sun2000V2R2LowList.size());
            groupNames.add("SUN2000V2R2C01");
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupItems.add(sun2000V2R2LowList);
        }
        if (sun2000HaList != null && !sun2000HaList.isEmpty()) {
            LogUtils.logInfo("add sun2000HA group" + sun2000HaList.size());
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupNames.add("SUN2000HA");
            groupItems.add(sun2000HaList);
        }
        // Continues with the remaining groups, ending with the logger group.
        buildMoreGroups();
    }

    private void buildMoreGroups() {
        // Appended after the groups added by buildGroups, in the order written here.
        if (sun2000V2List != null && !sun2000V2List.isEmpty()) {
            LogUtils.logInfo("add sun2000HA group" + sun2000V2List.size());
            groupIcons.add(R.drawable.sun2000_v2r1);
            groupNames.add("SUN2000V2");
            groupItems.add(sun2000V2List);
        }
        if (sun2000V2R2List != null && !sun2000V2R2List.isEmpty()) {
            LogUtils.logInfo("add SUN2000V2R2 group" + sun2000V2R2List.size());
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupNames.add("SUN2000V2R2");
            groupItems.add(sun2000V2R2List);
        }
        if (sun2000V2R1C02List != null && !sun2000V2R1C02List.isEmpty()) {
            LogUtils.logInfo("add SUN2000V2R1C02 group" + sun2000V2R1C02List.size());
            groupIcons.add(R.drawable.sun2000_v2r1);
            groupNames.add("SUN2000V2R1C02");
            groupItems.add(sun2000V2R1C02List);
        }
        if (sun2000V3List != null && !sun2000V3List.isEmpty()) {
            LogUtils.logInfo("add sun2000V3R1 group" + sun2000V3List.size());
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupNames.add("SUN2000V3R1");
            groupItems.add(sun2000V3List);
        }
        if (fusionHomeJpList != null && !fusionHomeJpList.isEmpty()) {
            LogUtils.logInfo("add sun2000FusionHomeJP group" + fusionHomeJpList.size());
            groupIcons.add(R.drawable.fusionhome);
            groupNames.add("SUN2000FUSIONHOMEJP");
            groupItems.add(fusionHomeJpList);
        }
        // The logger group is added last but inserted at index 0 of all three lists. For example,
        // groups [A, B] become [logger, A, B].
        if (smartLoggerList != null && !smartLoggerList.isEmpty()) {
            LogUtils.logInfo("add smartLogger group" + smartLoggerList.size());
            // SmartLogger分组放在最前面
            if (isWifiMode) {
                groupNames.add(0, "SmartLogger1000A");
                groupIcons.add(0, R.drawable.smart_logger_wifi_img);
            } else {
                groupNames.add(0, "SmartLogger2000");
                groupIcons.add(0, R.drawable.smart_logger_img);
            }
            groupItems.add(0, smartLoggerList);
        }
    }

    /**
     * The main device (number "0") can always update. Any other device can update only if its type
     * code is one of the 13 listed, ignoring case, so its type must be non-null.
     */
    private boolean isCanUpdate(DeviceInfo device) {
        if (device.getDeviceNum().equals("0")) {
            return true;
        }
        String deviceType = device.getDeviceTypeNo();
        return deviceType.equalsIgnoreCase("32771") || deviceType.equalsIgnoreCase("32772")
                || deviceType.equalsIgnoreCase("32774") || deviceType.equalsIgnoreCase("32776")
                || deviceType.equalsIgnoreCase("32778") || deviceType.equalsIgnoreCase("32779")
                || deviceType.equalsIgnoreCase("32781") || deviceType.equalsIgnoreCase("32788")
                || deviceType.equalsIgnoreCase("33856") || deviceType.equalsIgnoreCase("33037")
                || deviceType.equalsIgnoreCase("36864") || deviceType.equalsIgnoreCase("33036")
                || deviceType.equalsIgnoreCase("34816");
    }

    // 读取SmartLogger版本信息
    private DeviceInfo readLoggerVersion(DeviceInfo device) {
        // Reads the main device's version from register 40819 and its hardware version from
        // register 40930, with head 0; a failed read leaves that field as it was. It returns the
        // same object it was given.
        FrameHead.setHead((byte) 0);
        RegisterData versionData = deviceReader.readRegisterByAddress(activity, 40819, 15, 7, 1);
        if (versionData != null && versionData.isSuccess()) {
            device.setDeviceVersion(versionData.getData());
        }
        RegisterData altVersionData = deviceReader.readRegisterByAddress(activity, 40930, 10, 7, 1);
        if (altVersionData != null && altVersionData.isSuccess()) {
            device.setHardwareVersion(altVersionData.getData());
        }
        return device;
    }

    // 批量读取设备运行状态
    private void readMultiStatus() {
        // Requests a running status for each updatable device, at the address DeviceUtil gives for
        // isSpecialModel types or at register 35066 for PID types, in batches of up to 18. Results
        // are written back only when every batch succeeded.
        Map<Integer, DeviceInfo> devices = this.updateDeviceMap;
        if (devices != null && !devices.isEmpty()) {
            List<RegisterReadData> registerList = new ArrayList<>();
            int t = 0;
            try {
                int deviceCount = 0;
                for (int index = 0; index < devices.size(); index++) {
                    DeviceInfo deviceInfo = devices.get(index);
                    int deviceNo = Integer.parseInt(deviceInfo.getDeviceNum());
                    if (DeviceCapabilityService.isSpecialModel(deviceInfo.getDeviceTypeNo())) {
                        registerList.add(new RegisterReadData(DeviceUtil.getRunningStatusAddr(deviceInfo),
                                "InverterStatus" + deviceNo, 1, 1, 1, "", deviceNo));
                        // deviceCount counts only requests actually added, so it can be smaller
                        // than the map's size.
                        deviceCount++;
                    } else if (isPidDevice(deviceInfo)) {
                        registerList.add(new RegisterReadData(35066, "PIDStatus" + deviceNo, 1, 1, 1, "",
                                deviceNo));
                        deviceCount++;
                    }
                }
                int loopSize = 18;
                int stride;
                int setLoop;
                // Same batching as activateDevices with 18 per batch: 40 requests give batches of
                // 18, 18 and 40 - 2 * 18 = 4.
                if (deviceCount < 18) {
                    setLoop = 1 * deviceCount;
                    stride = 18 * deviceCount;
                    loopSize = deviceCount;
                } else {
                    setLoop = 18;
                    stride = 18;
                }
                int loopNum;
                if (deviceCount % loopSize == 0) {
                    loopNum = deviceCount / loopSize;
                } else {
                    loopNum = deviceCount / loopSize + 1;
                }
                Map<String, String> dataResult = new HashMap<String, String>();
                try {
                    FrameHead.setHead((byte) 0);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getMultiStatus get deviceNum NumberFormatException");
                }
                boolean isSuccess = true;
                for (int loop = 0; loop < loopNum; loop++) {
                    List<RegisterReadData> subList = new ArrayList<>();
                    int lastLoop = loopNum - 1;
                    if (loop == lastLoop) {
                        // The last batch takes what is left after the full ones.
                        setLoop = deviceCount * 1 - lastLoop * setLoop;
                    }
                    for (int index = 0; index < setLoop; index++) {
                        subList.add(registerList.get(loop * stride + index));
                    }
                    RegisterData data = new MultiDeviceRegister().getService(activity, subList, loop, false);
                    if (data.isSuccess()) {
                        dataResult.putAll(data.getCompoundReadsData());
                    } else {
                        isSuccess = false;
                    }
                }
                // All-or-nothing: any failed batch leaves every device's status unchanged.
                if (!dataResult.isEmpty() && isSuccess) {
                    for (; t < devices.size(); t++) {
                        DeviceInfo deviceInfo = devices.get(t);
                        int deviceNo = Integer.parseInt(deviceInfo.getDeviceNum());
                        if (DeviceCapabilityService.isSpecialModel(deviceInfo.getDeviceTypeNo())) {
                            // setInverterStatus returns the device object that is then used for
                            // the log line.
                            deviceInfo = MyApplication.setInverterStatus(deviceInfo,
                                    dataResult.get("InverterStatus" + deviceNo));
                        } else if (isPidDevice(deviceInfo)) {
                            deviceInfo.setRunningStatus(dataResult.get("PIDStatus" + deviceNo));
                        }
                        LogUtils.logInfo("######## DeviceStatus_  " + deviceNo + ":" + deviceInfo.getRunningStatus());
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("getMultiStatusAndDayElectric fail: " + e.getMessage());
            }
        }
    }

    // 批量读取设备版本信息
    private void readMultiVersion() {
        // Reads versions of the updatable devices. The main device is read directly by
        // readLoggerVersion; PID, PLC and isSpecialModel types are queued and read in batches of
        // up to 6.
        Map<Integer, DeviceInfo> devices = this.updateDeviceMap;
        if (devices != null && !devices.isEmpty()) {
            // The batch total is one less than the map's size. For example, a size of 14 gives 13,
            // read as 6, 6 and 13 - 2 * 6 = 1.
            int deviceCount = devices.size() - 1;
            List<RegisterReadData> registerList = new ArrayList<>();
            try {
                for (int index = 0; index < devices.size(); index++) {
                    DeviceInfo deviceInfo = devices.get(index);
                    int deviceNo = Integer.parseInt(deviceInfo.getDeviceNum());
                    LogUtils.logInfo("##########getMultiVersion logicAddr[" + index + "]= " + deviceNo);
                    // The main device is read directly and never joins a batch.
                    if (deviceNo == 0) {
                        readLoggerVersion(deviceInfo);
                    } else if (DeviceCapabilityService.isSpecialModel(deviceInfo.getDeviceTypeNo())) {
                        registerList.add(new RegisterReadData(DeviceUtil.getVersionAddrD(deviceInfo),
                                "InverterVersion" + deviceNo, 15, 7, 1, "", deviceNo));
                    } else if (isPidDevice(deviceInfo)) {
                        registerList.add(new RegisterReadData(34036, "PIDVersion" + deviceNo, 15, 7, 1, "",
                                deviceNo));
                    } else if (isPlcDevice(deviceInfo)) {
                        registerList.add(new RegisterReadData(33126, "PLCVersion" + deviceNo, 15, 7, 1, "",
                                deviceNo));
                    }
                }
                int loopSize = 6;
                int stride;
                int setLoop;
                if (deviceCount < 6) {
                    setLoop = 1 * deviceCount;
                    stride = 6 * deviceCount;
                    loopSize = deviceCount;
                } else {
                    setLoop = 6;
                    stride = 6;
                }
                int loopNum;
                if (deviceCount % loopSize == 0) {
                    loopNum = deviceCount / loopSize;
                } else {
                    loopNum = deviceCount / loopSize + 1;
                }
                Map<String, String> dataResult = new HashMap<String, String>();
                try {
                    FrameHead.setHead((byte) 0);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getMultiVersion get deviceNum NumberFormatException");
                }
                boolean isSuccess = true;
                for (int loop = 0; loop < loopNum; loop++) {
                    List<RegisterReadData> subList = new ArrayList<>();
                    int lastLoop = loopNum - 1;
                    if (loop == lastLoop) {
                        setLoop = deviceCount * 1 - lastLoop * setLoop;
                    }
                    for (int index = 0; index < setLoop; index++) {
                        subList.add(registerList.get(loop * stride + index));
                    }
                    MultiDeviceRegister subInfoReader = new MultiDeviceRegister();
                    LogUtils.logInfo("###### middle Service");
                    RegisterData data = subInfoReader.getService(activity, subList, loop, false);
                    if (data.isSuccess()) {
                        dataResult.putAll(data.getCompoundReadsData());
                    } else {
                        isSuccess = false;
                    }
                }
                int t = 0;
                // Versions are written back only when every batch succeeded; keys missing from the
                // result store null.
                if (!dataResult.isEmpty() && isSuccess) {
                    for (; t < devices.size(); t++) {
                        DeviceInfo deviceInfo = devices.get(t);
                        int deviceNo = Integer.parseInt(deviceInfo.getDeviceNum());
                        if (DeviceCapabilityService.isSpecialModel(deviceInfo.getDeviceTypeNo())) {
                            deviceInfo.setDeviceVersion(dataResult.get("InverterVersion" + deviceNo));
                        } else if (isPidDevice(deviceInfo)) {
                            deviceInfo.setDeviceVersion(dataResult.get("PIDVersion" + deviceNo));
                        } else if (isPlcDevice(deviceInfo)) {
                            deviceInfo.setDeviceVersion(dataResult.get("PLCVersion" + deviceNo));
                        }
                        LogUtils.logInfo("######## DeviceVerion_  " + deviceNo + ":" + deviceInfo.getDeviceVersion());
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("getMultiVersionAndDayElectric fail: " + e.getMessage());
            }
        }
    }

    // 逐个读取升级中设备的软件版本
    private void readSoftwareVersions() {
        // Rereads each device in the progress list one at a time. The head is set to the device
        // number before each read, and the register depends on the type: 40819 for the main device
        // with an empty type, 32028 for version-supported types other than 33856, 30050 for 33856,
        // 34036 for PID and 33126 for PLC.
        if (updateProgressMap != null && !updateProgressMap.isEmpty()) {
            for (int t = 0; t < updateProgressMap.size(); t++) {
                DeviceInfo deviceInfo = updateProgressMap.get(t);
                String deviceType = deviceInfo.getDeviceTypeNo();
                String deviceNo = deviceInfo.getDeviceNum();
                // Only the main device with an empty type takes this branch, with head 0.
                if ("0".equals(deviceNo) && TextUtils.isEmpty(deviceType)) {
                    FrameHead.setHead((byte) 0);
                    RegisterData data = deviceReader.readRegisterByAddress(activity, 40819, 15, 7, 1);
                    if (data != null && data.isSuccess()) {
                        deviceInfo.setDeviceVersion(data.getData());
                    } else {
                        LogUtils.logInfo("get devicenum" + deviceNo + "\u3000:softversion fail");
                    }
                } else if (DeviceCapabilityService.isVersionSupported(deviceType)
                        && !deviceType.equalsIgnoreCase("33856")) {
                    // The device number must parse as an integer and is narrowed to a byte for the
                    // head.
                    FrameHead.setHead((byte) Integer.parseInt(deviceNo));
                    RegisterData data = deviceReader.readRegisterByAddress(activity, 32028, 15, 7, 1);
                    if (data != null && data.isSuccess()) {
                        deviceInfo.setDeviceVersion(data.getData());
                    } else {
                        LogUtils.logInfo("get devicenum" + deviceNo + "\u3000:softversion fail");
                    }
                } else if (DeviceCapabilityService.isVersionSupported(deviceType)
                        && deviceType.equalsIgnoreCase("33856")) {
                    FrameHead.setHead((byte) Integer.parseInt(deviceNo));
                    RegisterData data = deviceReader.readRegisterByAddress(activity, 30050, 15, 7, 1);
                    if (data != null && data.isSuccess()) {
                        String version = data.getData();
                        deviceInfo.setDeviceVersion(version);
                        LogUtils.logInfo("==v3 version" + version);
                    } else {
                        LogUtils.logInfo("get devicenum" + deviceNo + "\u3000:softversion fail");
                    }
                } else if (isPidType(deviceType)) {
                    FrameHead.setHead((byte) Integer.parseInt(deviceNo));
                    RegisterData data = deviceReader.readRegisterByAddress(activity, 34036, 15, 7, 1);
                    if (data != null && data.isSuccess()) {
                        deviceInfo.setDeviceVersion(data.getData());
                    } else {
                        LogUtils.logInfo("get devicenum" + deviceNo + "\u3000:softversion fail");
                    }
                } else if (isPlcType(deviceType)) {
                    FrameHead.setHead((byte) Integer.parseInt(deviceNo));
                    RegisterData data = deviceReader.readRegisterByAddress(activity, 33126, 15, 7, 1);
                    if (data != null && data.isSuccess()) {
                        deviceInfo.setDeviceVersion(data.getData());
                    } else {
                        LogUtils.logInfo("get devicenum" + deviceNo + "\u3000:softversion fail");
                    }
                }
                LogUtils.logInfo("devcienum " + deviceNo + ":softwareversion" + deviceInfo.getDeviceVersion());
            }
        }
        // Sets the head back to 0 so that later reads start from head 0, as the other readers here
        // do.
        FrameHead.setHead((byte) 0);
    }

    private boolean isPlcType(String deviceType) {
        // Null- and empty-safe check for type 33036.
        return !TextUtils.isEmpty(deviceType) && deviceType.equalsIgnoreCase("33036");
    }

    private boolean isPidType(String deviceType) {
        // Null- and empty-safe check for types 33037 and 36864.
        return !TextUtils.isEmpty(deviceType)
                && (deviceType.equalsIgnoreCase("33037") || deviceType.equalsIgnoreCase("36864"));
    }

    /**
     * 检查设备升级状态
     */
    private void checkDeviceInfo() {
        // Shows the checking progress, then on a new thread waits for the other screens to finish
        // loading, reads the status registers, and posts 8 when the status allows a scan or 9
        // otherwise.
        LogUtils.logInfo("update checkDeviceInfo..");
        ProgressUtil.showProgress(getResources().getString(R.string.smartlog_statue_checking), false);
        new Thread() {
            @Override
            public void run() {
                // 等待设备管理界面结束加载
                int timeout = 0;
                // Waits at most 20 times 500 ms, about 10 s, for the device-management loading
                // flag, then clears it itself so this screen can go ahead.
                while (SmartLoggerFragmentDeviceManage.isLoading() && timeout < 20) {
                    InverterConfig.setLoading(false, 109);
                    timeout++;
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("sleep wait SmartLoggerFragmentDeviceManage run end" + e.getMessage());
                    }
                    if (timeout >= 20) {
                        LogUtils.logInfo("wait SmartLoggerFragmentDeviceManage run end over 10s");
                        SmartLoggerFragmentDeviceManage.setLoading(false);
                    }
                }
                timeout = 0;
                // Same bounded 10 s wait for the main screen's refreshing flag.
                while (SmartLoggerFragmentMain.getRefreshing() && timeout < 20) {
                    InverterConfig.setLoading(false, 107);
                    timeout++;
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end" + e.getMessage());
                    }
                    if (timeout >= 20) {
                        LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                        SmartLoggerFragmentMain.setRefreshing(false);
                    }
                }
                InverterConfig.setLoading(true, 111);
                // 加载升级状态信息
                readUpdateInfo();
                LogUtils.logInfo("##### updateStatus " + updateStatus + " ,action = " + action);
                // Idle ("0") or resumable ("1" with action "1") goes on to a scan; anything else,
                // including an unread "", posts 9.
                if ("0".equals(updateStatus) || ("1".equals(updateStatus) && "1".equals(action))) {
                    if ("0".equals(updateStatus)) {
                        // The group lists are created only on the idle path, which is what later
                        // null checks and addToGroups rely on.
                        initGroupLists();
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(8);
                        }
                    } else if ("1".equals(updateStatus) && "1".equals(action)) {
                        paramMap.clear();
                        LogUtils.logInfo("featureCode " + MyApplication.publicValue);
                        // On the resume path the target version info and the update-mode flag are
                        // loaded before the scan, for the progress rows and the panel icons.
                        loadTargetInfo(MyApplication.publicValue); // 读取目标版本信息
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(8);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(9);
                    }
                }
            }
        }.start();
    }

    private void initGroupLists() {
        // 初始化各个列表
        smartLoggerList = new ArrayList<>();
        sun2000V1List = new ArrayList<>();
        sun2000HaList = new ArrayList<>();
        pid2000List = new ArrayList<>();
        sun2000V2R2List = new ArrayList<>();
        sun2000V2List = new ArrayList<>();
        sun2000V2R2UsList = new ArrayList<>();
        sun2000V2R2LowList = new ArrayList<>();
        pidList = new ArrayList<>();
        plcList = new ArrayList<>();
        sun2000V2R1C02List = new ArrayList<>();
        sun2000V3List = new ArrayList<>();
        fusionHomeJpList = new ArrayList<>();

        groupNames = new ArrayList<String>();
        groupIcons = new ArrayList<Integer>();
        groupItems = new ArrayList<>();
    }

    /**
     * 加载升级包目标版本信息和单双内核标示
     */
    private void loadTargetInfo(String code) {
        // Queries the target package info for the given feature code, then reads register 40844
        // into deviceUpdateMode. A failed register read keeps the earlier value.
        List<String> chrtCode = new ArrayList<>();
        chrtCode.add(code);
        // May replace the map with null; DeviceAdapter checks targetInfo for null before using it.
        targetInfo = queryTargetInfo(chrtCode);
        if (targetInfo != null) {
            LogUtils.logInfo("target ChrtCode:" + targetInfo.get("ChrtCode"));
            LogUtils.logInfo("target version:" + targetInfo.get("packageVersion"));
            LogUtils.logInfo("target packageType:" + targetInfo.get("packageType"));
        } else {
            LogUtils.logInfo("targetInfo is null");
        }
        // 添加查询单双内核标示
        List<RegisterReadData> deviceList = new ArrayList<>();
        deviceList.add(new RegisterReadData("updateMode", 1, 1, 1, ""));
        RegisterReader reader = new RegisterReader();
        RegisterData data = reader.readRegisters(SmartLoggerDeviceUpdateListActivity.this, 40844, 1, deviceList);
        if (data.isSuccess()) {
            Map<String, String> packageInfo = data.getCompoundReadsData();
            deviceUpdateMode = packageInfo.get("updateMode");
        } else {
            LogUtils.logInfo("read updateMode fail");
        }
    }

    private Map<String, String> queryTargetInfo(List<String> chrtCode) {
        // Returns whatever PackageVersionQuery.queryTargetVersion gives for the codes, which may
        // be null.
        PackageVersionQuery packageVersionQuery = new PackageVersionQuery();
        return packageVersionQuery.queryTargetVersion(activity, chrtCode);
    }

    // 设备升级状态、单双内核标示
    private String updateStatus = "";
    /**
     * updateStatus, action and usbDriver start as "" and are set by readUpdateInfo and
     * SmartLoggerStatusTask, and updateStatus also by parseProgress. "0" is treated as idle, and
     * "1" with action "1" as resumable.
     */
    private String action = "";
    private String usbDriver = "";
    /**
     * At most one dialog is kept: each new one dismisses the one still showing first.
     */
    private LoadingDialog2 busyDialog = null;
    /**
     * Supplies the target version shown on every row, and the ChrtCode and packageType fields that
     * getDisplayVersion checks.
     */
    private Map<String, String> targetInfo = new HashMap<String, String>(); // 目标版本信息
    /**
     * "0" or "1" select the counter icon set in showUpdatingPanel; it is set only by
     * loadTargetInfo.
     */
    private String deviceUpdateMode = ""; // 单双内核标示

    // 加载设备升级状态
    private void readUpdateInfo() {
        // Reads three registers starting at 40811 into usbDriver, updateStatus and action. A
        // failed read keeps the earlier values, which are "" at first and then match neither "0"
        // nor "1".
        List<RegisterReadData> deviceList = new ArrayList<RegisterReadData>();
        deviceList.add(new RegisterReadData("usbDriver", 1, 1, 1, ""));
        deviceList.add(new RegisterReadData("updateStatus", 1, 1, 1, ""));
        deviceList.add(new RegisterReadData("action", 1, 1, 1, ""));
        RegisterReader reader = new RegisterReader();
        RegisterData data = reader.readRegisters(SmartLoggerDeviceUpdateListActivity.this,
                40811, 3, deviceList);
        if (data.isSuccess()) {
            Map<String, String> packageInfo = data.getCompoundReadsData();
            usbDriver = packageInfo.get("usbDriver");
            updateStatus = packageInfo.get("updateStatus");
            action = packageInfo.get("action");
        } else {
            LogUtils.logInfo("update read device info fail");
        }
    }

    /**
     * Copies deviceInfoMapTmp while skipping null entries and renumbering from 0; for example {0:
     * A, 1: null, 2: B} becomes {0: A, 1: B}.
     */
    private void readDeviceInfoMap() {
        // 去掉空项后重新编号
        deviceInfoMap.clear();
        int t = 0;
        int size = deviceInfoMapTmp.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo info = deviceInfoMapTmp.get(i);
            if (info != null) {
                deviceInfoMap.put(t, info);
                t++;
                LogUtils.logInfo("#### logger update info = " + info);
            }
        }
    }

    // 显示弹窗
    private void showUpdateModePopup() {
        // 一个自定义的布局，作为显示的内容
        LinearLayout loginMenuLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.smart_logger_update_mode_select, null);
        // Builds the two-item mode popup; each item click sets updateMode and posts message 16.
        LinearLayout mainLayout = (LinearLayout) loginMenuLayout.findViewById(R.id.main);
        // 弹出框控件
        broadcastUpdateLayout = (LinearLayout) loginMenuLayout.findViewById(R.id.broadcast_update);
        unicastUpdateLayout = (LinearLayout) loginMenuLayout.findViewById(R.id.unicast_update);

        broadcastUpdateLayout.setOnClickListener(this);
        unicastUpdateLayout.setOnClickListener(this);

        // 声明一个弹出框
        menuPopup = new DelayedDismissPopupWindow(this);
        // 为弹出框设定自定义的布局
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuPopup.setTouchable(true);
        menuPopup.setOutsideTouchable(true);
        menuPopup.setContentView(loginMenuLayout);
        menuPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        menuPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Dropped below the skip button, offset vertically by themeHelper's scaled unit of 1.
        menuPopup.showAsDropDown(updateSkipView, 0, themeHelper.scaleHeightDiagonal(1));
        themeHelper.adjustView(mainLayout);
        menuPopup.update();

        InverterConfig.setLoadingFlag(true); // 弹框显示时不能刷新
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.skip_layout) { // 切换升级方式
            if (!"0".equals(updateStatus)) {
                ToastUtil.showToast(getResources().getString(R.string.device_busy));
            } else if ("0".equals(usbDriver)) {
                ToastUtil.showToast(getResources().getString(R.string.no_udisk));
            } else {
                // This direct path sends updateMode as it stands, which is -1 if the popup was
                // never used.
                if (MyApplication.isInverterUpgrade()) {
                    Intent selectIntent = new Intent(this, SmartLoggerDeviceSelectActivity.class);
                    selectIntent.putExtra("type", "" + updateMode);
                    startActivity(selectIntent);
                } else {
                    showUpdateModePopup();
                }
            }
        } else if (id == R.id.broadcast_update) {
            updateMode = 0;
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(16);
            }
        } else if (id == R.id.unicast_update) {
            updateMode = 1;
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(16);
            }
        } else if (id == R.id.back_bt) {
            finish();
        }
    }

    /**
     * 设备列表
     */
    class DeviceAdapter extends BaseAdapter {
        private Map<Integer, Integer> iconMap = new HashMap<Integer, Integer>();
        private Context context;
        /**
         * The same map object the caller passes, updateProgressMap in handleProgressContinue, so
         * its positions are the map's keys.
         */
        private Map<Integer, DeviceInfo> items;

        /**
         * Also fills iconMap with five drawables keyed 0 to 4.
         */
        public DeviceAdapter(Context context, Activity activity, Map<Integer, DeviceInfo> items) {
            this.context = context;
            this.items = items;
            // This reassigns the outer activity's deviceInfoLoader after releasing the previous
            // one. onDestroy releases the last one assigned.
            if (deviceInfoLoader != null) {
                deviceInfoLoader.release();
            }
            deviceInfoLoader = new AttrRangeService(activity, this.context);
            iconMap.put(0, R.drawable.inverter_running);
            iconMap.put(1, R.drawable.inverter_offline);
            iconMap.put(2, R.drawable.inverter_standby);
            iconMap.put(3, R.drawable.inverter_standby);
            iconMap.put(4, R.drawable.inverter_loading);
        }

        /**
         * 获取对应设备的版本
         *
         * @param deviceInfo - 设备信息
         * @return 显示的当前版本
         */
        public String getDisplayVersion(DeviceInfo deviceInfo) {
            // Returns "NA" when both versions are empty. When targetInfo has ChrtCode "-32508"
            // with packageType "-96" or "-127" it returns the hardware version; otherwise the
            // software version.
            String altVersion = deviceInfo.getHardwareVersion();
            if (TextUtils.isEmpty(deviceInfo.getDeviceVersion()) && TextUtils.isEmpty(altVersion)) {
                return "NA";
            } else if (targetInfo != null && "-32508".equals(targetInfo.get("ChrtCode"))
                    && ("-96".equals(targetInfo.get("packageType")) || "-127".equals(targetInfo.get("packageType")))) {
                return deviceInfo.getHardwareVersion();
            } else {
                return deviceInfo.getDeviceVersion();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;

            LayoutInflater inflater = LayoutInflater.from(context);

            final DeviceInfo deviceInfo = items.get(position);
            if (deviceInfo != null) {
                // A new row is inflated only when there is no recycled view; the holder travels
                // with the view as its tag.
                if (convertView == null) {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.smart_logger_update_item, null);
                    bindViews(view, holder);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    view = convertView;
                }
                LogUtils.logInfo("xxxx deviceInfo = " + deviceInfo);

                String modeName = deviceInfo.getDeviceModel();
                String deviceNo = deviceInfo.getDeviceNum();
                String deviceName = deviceInfo.getDeviceNickName();
                String deviceTypeCode = deviceInfo.getDeviceTypeNo();
                String activateStatus = deviceInfo.getActivateStatus();

                // The nickname is shown when present, the model otherwise.
                if (!TextUtils.isEmpty(deviceName)) {
                    holder.nameView.setText(deviceName);
                } else {
                    holder.nameView.setText(modeName);
                }

                // The target version is the same for every row, because it comes from the single
                // targetInfo map.
                if (targetInfo != null && !TextUtils.isEmpty(targetInfo.get("packageVersion"))) {
                    LogUtils.logInfo("######## target Addr: " + deviceNo + "version:" + targetInfo.get("packageVersion"));
                    holder.targetVersionView.setText(targetInfo.get("packageVersion"));
                } else {
                    holder.targetVersionView.setText("NA");
                }

                holder.currentVersionView.setText(getDisplayVersion(deviceInfo));

                String updateStatus = deviceInfo.getUpdateStatus();
                int progress = deviceInfo.getUpdateProgress();
                // 激活状态
                if (DeviceCapabilityService.isVersionSupported(deviceTypeCode)) {
                    if (TextUtils.isEmpty(activateStatus)) {
                        holder.activateStatusView.setText(getResources().getString(R.string.active_status) + " "
                                + getResources().getString(R.string.free_state));
                        LogUtils.logInfo("*******activateStatus is: default free");
                    } else {
                        if (activateStatus.equals("0")) { // 空闲状态
                            holder.activateStatusView.setText(getResources().getString(R.string.active_status) + " "
                                    + getResources().getString(R.string.free_state));
                            LogUtils.logInfo("*******activateStatus is: free");
                        } else if (activateStatus.equals("1")) { // 等待激活状态
                            holder.activateStatusView
                                    .setText(getResources().getString(R.string.active_status) + " " + getResources()
                                            .getString(R.string.Waiting_activation_state));
                            LogUtils.logInfo("*******activateStatus is: waiting activate");
                        } else if (activateStatus.equals("2")) { // 激活中状态
                            holder.activateStatusView
                                    .setText(getResources().getString(R.string.active_status) + " " + getResources()
                                            .getString(R.string.activating_state));
                            LogUtils.logInfo("*******activateStatus is: activating");
                        }
                    }

                    holder.activateLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.activateLayout.setVisibility(View.GONE);
                }

                // 清除动画
                holder.updateIconView.clearAnimation();

                // The animation was cleared above, so a recycled row stops spinning unless it is
                // in status "1". An empty status reads as idle; "0" and "5" use the finished icon,
                // "1" the spinning icon and "2" the failed style.
                if (TextUtils.isEmpty(updateStatus)) { // 未升级
                    holder.updateStatusView.setText(getResources().getString(R.string.free_state));
                } else if (updateStatus.equals("0")) { // 00:加载升级包成功
                    holder.updateStatusView.setText(getResources().getString(R.string.upgrade_finish));
                    holder.updateIconView.setImageResource(R.drawable.icon_finished);
                    holder.updateStatusView.setTextColor(getResources().getColor(R.color.up_green));
                    holder.progressBar.setProgressDrawable(
                            getResources().getDrawable(R.drawable.upbar_define_style));
                } else if (updateStatus.equals("1")) { // 1:load update packet
                    holder.updateStatusView.setText(getResources().getString(R.string.upgradeing));
                    // 图标
                    holder.updateIconView.setImageResource(R.drawable.icon_updating2);
                    // 动画
                    if (rotateAnimation == null) {
                        // 动画
                        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        // 设置动画持续周期
                        rotateAnimation.setDuration(500);
                        rotateAnimation.setInterpolator(new LinearInterpolator()); // 旋转动画公式
                        // 设置重复次数
                        rotateAnimation.setRepeatCount(Animation.INFINITE); // 动画重复的次数
                    }
                    // Every updating row runs the same shared rotation instance.
                    holder.updateIconView.startAnimation(rotateAnimation);
                    holder.updateStatusView.setTextColor(getResources().getColor(R.color.up_green));
                    holder.progressBar.setProgressDrawable(
                            getResources().getDrawable(R.drawable.upbar_define_style));
                } else if (updateStatus.equals("2")) { // 2:load update packet failed
                    holder.updateStatusView.setText(getResources().getString(R.string.upgrade_failed));
                    // 图标
                    holder.updateIconView.setImageResource(R.drawable.icon_failed);
                    holder.updateStatusView.setTextColor(getResources().getColor(R.color.up_fail));
                    holder.progressBar.setProgressDrawable(
                            getResources().getDrawable(R.drawable.upbar_fail_style));
                } else if (updateStatus.equals("5")) { // 延时激活
                    holder.updateStatusView.setText(getResources().getString(R.string.delay_active));
                    holder.updateIconView.setImageResource(R.drawable.icon_finished);
                    holder.updateStatusView.setTextColor(getResources().getColor(R.color.up_green));
                    holder.progressBar.setProgressDrawable(
                            getResources().getDrawable(R.drawable.upbar_define_style));
                }
                // 进度
                if (progress < 0) {
                    // Progress is clamped to 0..100: -1, set by updateRunnable, shows 0%, and 130
                    // would show 100%.
                    holder.progressBar.setProgress(0);
                    holder.progressNumView.setText("0%");
                } else if (progress > 100) {
                    holder.progressBar.setProgress(100);
                    holder.progressNumView.setText("100%");
                } else {
                    holder.progressBar.setProgress(progress);
                    holder.progressNumView.setText(progress + "%");
                }

                // 目标版本和进度条
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.targetVersionLayout.setVisibility(View.VISIBLE);

                // The device icon is set last, from type and running status.
                updateStatusIcon(holder, deviceTypeCode, deviceInfo);
            }
            return view;
        }

        /**
         * isSpecialModel types get a status icon from their running status. Other typed devices
         * get MyApplication's default status image, and an untyped main device gets the online
         * logger icon, in its Wi-Fi variant when isWifiMode is set.
         */
        private void updateStatusIcon(ViewHolder holder, String deviceTypeCode, DeviceInfo deviceInfo) {
            String deviceNo = deviceInfo.getDeviceNum();
            if (DeviceCapabilityService.isSpecialModel(deviceTypeCode)) {
                setProductIcon(holder, deviceInfo.getRunningStatus(), deviceTypeCode, deviceInfo);
            } else if (!TextUtils.isEmpty(deviceTypeCode)) {
                setDefaultIcon(holder, deviceInfo);
            } else {
                if (deviceNo.equals("0")) {
                    if (isWifiMode) {
                        holder.iconView.setImageResource(R.drawable.smart_logger_wifi_online);
                    } else {
                        holder.iconView.setImageResource(R.drawable.smart_logger_online);
                    }
                }
            }
        }

        private void setDefaultIcon(ViewHolder holder, DeviceInfo deviceInfo) {
            int image = MyApplication.getDeviceStatusImage(deviceInfo);
            holder.iconView.setImageResource(image);
        }

        private void setProductIcon(ViewHolder holder, String status, String deviceTypeCode, DeviceInfo deviceInfo) {
            // The image is looked up only when both status and type are non-empty.
            if (!TextUtils.isEmpty(status) && !TextUtils.isEmpty(deviceTypeCode)) {
                int image = MyApplication.getInverterStatusImage(deviceTypeCode, status, deviceInfo);
                holder.iconView.setImageResource(image);
            }
        }

        /**
         * Looks up each row view once, when the row is inflated, and stores it in the holder.
         */
        private void bindViews(View convertView, ViewHolder holder) {
            holder.iconView = (ImageView) convertView.findViewById(R.id.device_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.currentVersionView = (TextView) convertView.findViewById(R.id.current_version);
            holder.targetVersionView = (TextView) convertView.findViewById(R.id.target_version);
            holder.activateStatusView = (TextView) convertView.findViewById(R.id.activate_status);
            holder.progressNumView = (TextView) convertView.findViewById(R.id.progress_num);
            holder.updateStatusView = (TextView) convertView.findViewById(R.id.update_status);

            holder.activateLayout = (LinearLayout) convertView.findViewById(R.id.activate_status_layout);
            holder.updateIconView = (ImageView) convertView.findViewById(R.id.update_icon);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.update_progress);
            holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.progress_layout);
            holder.targetVersionLayout = (LinearLayout) convertView.findViewById(R.id.target_version_layout);
        }

        /**
         * Keeps one row's views so recycled rows skip findViewById.
         */
        private final class ViewHolder {
            private ImageView iconView = null;
            private TextView nameView = null;
            private TextView currentVersionView = null;
            private TextView targetVersionView = null;
            private TextView activateStatusView = null;
            private TextView progressNumView = null;
            private TextView updateStatusView = null;
            private ImageView updateIconView = null;
            private LinearLayout activateLayout = null;
            private LinearLayout progressLayout = null;
            private LinearLayout targetVersionLayout = null;
            private ProgressBar progressBar = null;
        }

        @Override
        public int getCount() {
            // The adapter treats positions as map keys, so the map must hold keys 0..size-1.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the stable id, which matches the key used by getItem.
            return position;
        }
    }
}
