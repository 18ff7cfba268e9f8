/*
 * Polls the connected devices for active alarms, counts them by level and shows the counts. A
 * handler tick every 5 s schedules an AlarmRefreshTask while the main activity is in the
 * foreground on page 2 and currentPage is 0. The task waits for other screens' busy flags and
 * claims the bus through the static alarmRunning flag. It then compares alarm serial numbers per
 * device and downloads active warnings, for all devices or only the changed ones, into
 * deviceAlarmMap. Finally it posts message 0, and dataHandler flattens the rows into
 * alarmListItems, redraws the counts and queues the next tick. When MyApplication.isUpdating() is
 * true, the counts come from three registers instead, and opening a level list first re-reads
 * alarms on a worker HandlerThread.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.smartlogger.input.AlarmFilterPopup.FilterCallback;
import com.huawei.pv.inverterapp.ui.widget.NoScrollViewPager;
import com.huawei.pv.inverterapp.util.AlarmNavigator;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.TaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SmartLoggerFragmentAlarm extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, FilterCallback {
    /**
     * Level indexes sent as the "level" extra to AlarmLevelListInfoActivity. They match the slot
     * order of the counts array in updateAlarmCounts: 0 critical, 1 major, 2 minor, 3 normal.
     */
    public final int criticalLevel = 0;
    public final int majorLevel = 1;
    public final int minorLevel = 2;
    public final int normalLevel = 3;
    private View rootView = null;
    private ScreenAdapter layoutAdapter = null;// 屏幕适配
    private List<View> viewList = new ArrayList();
    private RelativeLayout currentLayout = null;
    private RelativeLayout historyLayout = null;
    private TextView currentTitleTv = null;
    private TextView historyTitleTv = null;
    private ImageView currentImg = null;
    private ImageView historyImg = null;
    private TextView clickCircleTv;
    private LinearLayout criticalLayout;
    private LinearLayout majorLayout;
    private LinearLayout minorLayout;
    private LinearLayout normalLayout;
    private TextView criticalTv;
    private TextView majorTv;
    private TextView minorTv;
    private TextView normalTv;
    private Context appContext;
    /**
     * Rows shown on this page and handed to the level list. Each row is a map with keys such as
     * device_num, alarm_id, alarm_level and device_name, filled by addAlarmEntry,
     * addDefaultAlarmEntry or buildAlarmRecords. buildAlarmList refills it in place on every UI
     * refresh.
     */
    private ArrayList<HashMap<String, String>> alarmListItems = new ArrayList<>();

    /**
     * 缓存界面告警数据
     */
    private List<HashMap<String, String>> tempAlarmItems = new ArrayList<>();
    private NoScrollViewPager viewPager;
    /**
     * The task now in charge of polling. Cancelling it and setting this to null, or replacing it,
     * makes an older task that is still in waitAlarmIdle return early, because run() checks that
     * this field still points to itself.
     */
    private AlarmRefreshTask alarmDataTask;
    /**
     * Per-device rows collected by queryDeviceAlarms in normal mode, and buildAlarmList joins all
     * its values. Keys are DeviceInfo objects, so refreshDeviceAlarms matches entries by device
     * number rather than by key identity before re-querying a device.
     */
    private Map<DeviceInfo, ArrayList<HashMap<String, String>>> deviceAlarmMap = new HashMap<>();

    private ImageView alarmLevelImg = null;

    /**
     * Handler on the "fault" HandlerThread started in onCreate. It runs alarmRefreshRunnable off
     * the main thread, and onDestroy quits its looper.
     */
    private Handler workHandler = null;

    private List<DeviceInfo> smartLogger2000List = null;

    /**
     * Per-model device groups that classifyDevice fills from deviceMap, and some can also be
     * assigned through the public static setters. initDeviceData empties them, or recreates them
     * if null, before each rebuild, and addAllDeviceLists turns the non-empty ones into named
     * groups.
     */
    private static List<DeviceInfo> deviceListV1 = new ArrayList<>();
    private static List<DeviceInfo> deviceListV2 = new ArrayList<>();
    private static List<DeviceInfo> deviceListHA = new ArrayList<>();
    private static List<DeviceInfo> deviceListV2R2US = new ArrayList<>();
    private static List<DeviceInfo> deviceListV2R2C01 = new ArrayList<>();
    private static List<DeviceInfo> deviceListV2R2 = new ArrayList<>();
    private static List<DeviceInfo> deviceListV2R2FE = new ArrayList<>();
    private static List<DeviceInfo> sun2000List = new ArrayList<>();
    private static List<DeviceInfo> deviceListV3R1 = new ArrayList<>();
    private static List<DeviceInfo> fusionHomeJpList = new ArrayList<>();
    private static List<DeviceInfo> sun8000V1List = new ArrayList<>();

    /**
     * Per-instance groups for PID-type devices and other devices. onStart recreates them, and
     * initDeviceData empties them before each rebuild.
     */
    private List<DeviceInfo> pidList = null;
    private List<DeviceInfo> smartPid2000List = null;
    private List<DeviceInfo> otherDeviceList = null;

    /**
     * Parallel lists: groupNames.get(i) labels the device list itemLists.get(i). Only
     * addGroupIfNotEmpty appends to them, so the indexes stay aligned.
     */
    private List<String> groupNames = new ArrayList<>();
    private List<List<DeviceInfo>> itemLists = new ArrayList<>();

    /**
     * Copies of the group names and lists in ArrayList form, so they can be put into bundles with
     * putSerializable. buildGroupLists rebuilds them before each launch.
     */
    private ArrayList<String> groupList = new ArrayList<>();
    private ArrayList<List<DeviceInfo>> itemList = new ArrayList<>();

    /**
     * Counts device-map rebuilds that found no device with number "0". The first three such
     * rebuilds post what=8 for an immediate retry, and later ones post what=3.
     */
    private int emptyRefreshCount = 0;

    /**
     * Devices to poll, keyed by integer. It is null until initDeviceData assigns it. When it is
     * null, queryDeviceSerialNo sets keyDownFlag so that the next pass does a full rebuild.
     */
    private Map<Integer, DeviceInfo> deviceMap;

    /**
     * At construction the fragment is not attached yet, so getActivity() yields null here.
     * onCreate assigns the real activity before initViews and any register read use it.
     */
    private Activity activity = getActivity();

    /**
     * Last known alarm serial numbers, stored under the device number for active alarms and under
     * the device number + "His" for history. Both entries hold the same DeviceInfo. A
     * communication error in queryDeviceAlarms stores "-1", so the next successful read counts as
     * a change unless it is also "-1".
     */
    private Map<String, DeviceInfo> alarmDeviceMap = new HashMap<>();

    /**
     * Message code for the periodic tick. Every sender removes pending messages with this code
     * first, so at most one tick waits in the queue.
     */
    private int refreshWhat = 111;
    /**
     * True when the device-list serial (register 65521) was read with a new value, and true at
     * start. Either way the next pass re-queries every device. run() clears it at the end of each
     * pass.
     */
    private boolean serialNoQueried = true;
    /**
     * Last value read from register 65521, used to notice a changed device list. "-2" is what a
     * failed read produces, and updating mode resets the field to it so that the next normal-mode
     * read counts as a change.
     */
    private String deviceListNum = "-2";
    /**
     * 0 means current alarms and 1 means history. Ticks start a task only while it is 0, and
     * alarmRefreshRunnable sets it to 1 for its run to hold them off.
     */
    private static int currentPage;// 当前Fragment

    /**
     * Static busy flag shared with other screens. waitForFragments sets it once all waits are
     * over, and a task or the updating-mode runnable clears it when finished or when it bails out
     * because the page is hidden. waitAlarmIdle forces it off after 10 s.
     */
    private static boolean alarmRunning;

    /**
     * Number of completed serial sweeps. While it is 0, refreshDeviceAlarmNo only records baseline
     * serials and never adds to changedDevices.
     */
    private int refreshCount = 0;
    /**
     * Devices whose active or history alarm serial moved in the last sweep. refreshDeviceAlarms
     * re-reads alarms only for these.
     */
    private ArrayList<DeviceInfo> changedDevices = new ArrayList<>();
    /**
     * Level counts read from registers in updating mode, kept as strings for updateAlarmCounts to
     * parse. A failed read keeps the old values and only turns still-empty ones into "0".
     */
    private String majorAlarmNum = "";
    private String minorAlarmNum = "";
    private String normalAlarmNum = "";
    private int alarmLevel = 0;// 跳转到AlarmLevelList页面的告警级别

    /**
     * Set when any register count differs from the stored one. alarmRefreshRunnable re-reads all
     * alarms only when this or keyDownFlag is set, and buildAlarmRecords clears it after a read.
     */
    private boolean alarmNumChanged = false;

    /**
     * 设置当前Page
     *
     * @param currentPageInput 当前Page
     */
    public static void setCurrentPage(int currentPageInput) {
        currentPage = currentPageInput;
    }

    /***
     * 设备管理页面获取已连接的设备V1设备
     *
     * @param devList 设备信息集合
     */
    public static void setDeviceListV1(List<DeviceInfo> devList) {
        deviceListV1 = devList;
    }

    /***
     * 设备管理页面获取已连接的设备V2设备
     *
     * @param devList 设备信息集合
     */
    public static void setDeviceListV2(List<DeviceInfo> devList) {
        deviceListV2 = devList;
    }

    /***
     * 设备管理页面获取已连接的设备V2R2US设备
     *
     * @param devList 设备信息集合
     */
    public static void setDeviceListV2R2US(List<DeviceInfo> devList) {
        deviceListV2R2US = devList;
    }

    /***
     * 设备管理页面获取已连接的设备V2R2FE设备
     *
     * @param devList 设备信息集合
     */
    public static void setDeviceListV2R2FE(List<DeviceInfo> devList) {
        deviceListV2R2FE = devList;
    }

    /***
     * 设备管理页面获取已连接的设备V2R2设备
     *
     * @param devList 设备信息集合
     */
    public static void setDeviceListV2R2(List<DeviceInfo> devList) {
        deviceListV2R2 = devList;
    }

    /***
     * 设备管理页面获取已连接的设备HA设备
     *
     * @param devList 设备信息集合
     */
    public static void setDeviceListHA(List<DeviceInfo> devList) {
        deviceListHA = devList;
    }

    /***
     * 设备管理页面获取已连接的设备SUN2000设备
     *
     * @param devList 设备信息集合
     */
    public static void setSun2000List(List<DeviceInfo> devList) {
        sun2000List = devList;
    }

    public static void setSun8000V1List(List<DeviceInfo> sun8000V1List) {
        SmartLoggerFragmentAlarm.sun8000V1List = sun8000V1List;
    }

    /**
     * 定时刷新
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // A tick starts a task only when the alarm page is in front and current alarms are
                // selected. Otherwise, while the page is still visible (for example on the history
                // tab), the tick re-arms itself for 5 s. Once the page is hidden the chain stops
                // until onResume, loadData or a click fires a new tick.
                if (msg.what == refreshWhat) {
                    boolean isRefresh = isAlarmVisible() && currentPage == 0;
                    if (isRefresh) {
                        LogUtils.logInfo(
                                "####isAlarmVisiable()" + isAlarmVisible()
                                        + "currentPage" + currentPage
                                        + "MyApplication.isCanSendFlag()"
                                        + MyApplication.canSend());
                        // No tick is queued here; the task ends with sendRefreshMessage, and
                        // dataHandler queues the next tick 5 s after updating the UI. So in steady
                        // state the period is the task time plus 5 s.
                        startAlarmTask();
                    } else {
                        if (refreshHandler != null && isAlarmVisible()) {
                            refreshHandler.removeMessages(refreshWhat);
                            refreshHandler.sendEmptyMessageDelayed(refreshWhat, 5000L);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception sl fragment2:" + e.getMessage());
            }
        }
    };

    /**
     * Shared retry counter for the waitFor* loops. Each loop resets it to 0 before it starts, so
     * every wait gets its own budget of 200 tries.
     */
    int waitCount = 0;

    private void startAlarmTask() {
        // The new task waits on its own thread until alarmRunning has dropped or been forced
        // false by the 10 s limit.
        alarmDataTask = new AlarmRefreshTask();
        TaskScheduler.scheduleOnce(alarmDataTask, 10L);
    }

    /**
     * Blocks the refresh task's thread for up to 200 × 50 ms = 10 s while an
     * earlier task still holds alarmRunning. After the last try the flag is cleared and sending is
     * re-enabled, so the new task can start.
     */
    private void waitAlarmIdle() {
        waitForReadEnd();
        int count = 0;
        while (SmartLoggerFragmentAlarm.isAlarmRunning() && count < 200) {
            InverterConfig.setLoading(false, 67);
            count++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end:" + e.getMessage());
            }
            if (count >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s.");
                SmartLoggerFragmentAlarm.setAlarmRunning(false);
                MyApplication.setCanSend(true);
            }
        }
    }

    /***
     * 告警列表设置线程锁
     *
     * @return true线程锁打开
     */
    public static boolean isAlarmRunning() {
        return alarmRunning;
    }

    /***
     * 告警列表设置线程锁
     *
     * @param flag true打开锁False 关闭锁
     */
    public static void setAlarmRunning(boolean flag) {
        alarmRunning = flag;
    }

    /**
     * Chooses the label for a device. The nickname wins if set. Otherwise the model gets
     * "(COM<port>-<addr>)" appended, unless the model is "SmartLogger2000" or the port is empty.
     * Example: model "SUN2000", port "1", addr "3" gives "SUN2000(COM1-3)". A null model with no
     * nickname stays null.
     */
    private String resolveDeviceName(String modelIn, String customName,
                                     String comPort, String addr) {
        String model = modelIn;
        boolean isBlank = TextUtils.isEmpty(comPort);
        if (!TextUtils.isEmpty(customName)) {
            model = customName;
        } else if (model != null && !model.equals("SmartLogger2000")
                && !isBlank) {
            model = new StringBuffer().append(model).append("(")
                    .append("COM").append(comPort).append("-").append(addr)
                    .append(")").toString();
        }
        return model;
    }

    /**
     * Waits in turn for the device-manage, main and forms screens and for the level-list
     * activity's three flags. Each wait takes up to 200 × 50 ms and forces its flag off on
     * timeout. Then it claims the bus: loading on, sending allowed, alarmRunning true. Callers
     * must clear alarmRunning when done. In the worst case this blocks for about a minute.
     */
    private void waitForFragments() {
        waitForReadEnd();
        while (SmartLoggerFragmentDeviceManage.isLoading() && waitCount < 200) {
            InverterConfig.setLoading(false, 70);
            waitCount++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait FragmentDeviceManage run end" + e.getMessage());
            }
            if (waitCount >= 200) {
                LogUtils.logInfo("wait FragmentDeviceManage run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
            }
        }
        // Reset so that the main screen's wait does not inherit the tries used on the
        // device-manage screen.
        waitCount = 0;
        while (SmartLoggerFragmentMain.getRefreshing() && waitCount < 200) {
            InverterConfig.setLoading(false, 71);
            waitCount++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end" + e.getMessage());
            }
            if (waitCount >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                SmartLoggerFragmentMain.setRefreshing(false);
            }
        }
        waitCount = 0;
        while (SmartLoggerFragmentForms.isLoading() && waitCount < 200) {
            InverterConfig.setLoading(false, 731);
            waitCount++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentForms run end" + e.getMessage());
            }
            if (waitCount >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentForms run end over 10s");
                SmartLoggerFragmentForms.setLoading(false);
            }
        }
        waitForAlarmLevelList();
        waitForHistoryAlarm();
        waitForHistoryMoreAlarm();
        // These are set only after every other screen has released, so a screen that checks
        // alarmRunning sees this fragment as busy from here until the caller clears it.
        InverterConfig.setLoading(true, 74);
        MyApplication.setCanSend(true);
        setAlarmRunning(true);
    }

    /**
     * While the level-list activity reports that it is showing, this claims the bus at once if the
     * alarm page itself is visible. Otherwise it waits up to 10 s and then forces the activity's
     * alarm-busy flag off. The history waits that follow still run after an early claim.
     */
    private void waitForAlarmLevelList() {
        waitCount = 0;
        while (AlarmLevelListInfoActivity.onShow2() && waitCount < 200) {
            if (isAlarmVisible()) {
                InverterConfig.setLoading(true, 736);
                MyApplication.setCanSend(true);
                setAlarmRunning(true);
                return;
            }
            InverterConfig.setLoading(false, 733);
            waitCount++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity run end" + e.getMessage());
            }
            if (waitCount >= 200) {
                LogUtils.logInfo("wait AlarmLevelListInfoActivity run end over 10s");
                AlarmLevelListInfoActivity.setAlarmBusy(false);
            }
        }
    }

    /**
     * Same 200 × 50 ms wait for the level list's history read, forcing setHistoryRunning(false) on
     * timeout.
     */
    private void waitForHistoryAlarm() {
        waitCount = 0;
        while (AlarmLevelListInfoActivity.isHistoryRunning() && waitCount < 200) {
            InverterConfig.setLoading(false, 301);
            waitCount++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity His run end" + e.getMessage());
            }
            if (waitCount >= 200) {
                LogUtils.logInfo("wait AlarmLevelListInfoActivity His run end over 10s");
                AlarmLevelListInfoActivity.setHistoryRunning(false);
            }
        }
    }

    /**
     * Same wait for the level list's paged history read, forcing setHistoryMoreRunning(false) on
     * timeout.
     */
    private void waitForHistoryMoreAlarm() {
        waitCount = 0;
        while (AlarmLevelListInfoActivity.isHistoryMoreRunning() && waitCount < 200) {
            InverterConfig.setLoading(false, 301);
            waitCount++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity HisMore run end" + e.getMessage());
            }
            if (waitCount >= 200) {
                LogUtils.logInfo("wait AlarmLevelListInfoActivity HisMore run end over 10s");
                AlarmLevelListInfoActivity.setHistoryMoreRunning(false);
            }
        }
    }

    /**
     * One polling pass, scheduled through TaskScheduler. In order it waits for the previous task,
     * claims the bus, reads the device-list serial and each device's alarm serials, re-queries
     * alarms for all devices or only the changed ones, and fills names for the special alarm ids.
     * Then it posts the UI update and releases alarmRunning. Leaving the alarm page mid-pass
     * returns early without posting the UI update.
     */
    class AlarmRefreshTask extends ScheduledTask {

        @Override
        public void run() {
            waitAlarmIdle();
            // A task cancelled or replaced while it waited leaves the refresh to the current one.
            if (alarmDataTask != this) {
                return;
            }
            waitForFragments();
            // Head 0 addresses device number 0, which the type checks treat as the SmartLogger.
            // Per-device reads switch the head to the device number, and the end of the pass sets
            // it back to 0.
            FrameHead.setHead((byte) 0);
            if (ProgressUtil.isShowing()) {
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
                LogUtils.logInfo("FragmentAlarm ProgressUtil.show#############5555555");
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("FragmentAlarm " + e.toString());
            }
            InverterConfig.setLoading(true, 68);
            // Updating mode reads only the three level counts and resets deviceListNum to "-2". A
            // later normal-mode read of register 65521 then differs, unless it returns "-2", and
            // triggers a full re-query.
            if (MyApplication.isUpdating()) {
                LogUtils.logInfo("3#######alarmNumChange" + alarmNumChanged + "deviceListNum:" + deviceListNum);
                queryAlarmLevelSettings();
                deviceListNum = "-2";
                LogUtils.logInfo("4#######alarmNumChange" + alarmNumChanged + "deviceListNum:" + deviceListNum);
            } else {
                queryDeviceSerialNo();
            }
            // A full re-query runs when the device-list serial changed (including the first pass,
            // since serialNoQueried starts true) and the page is still eligible. It also runs
            // whenever keyDownFlag asks for a rebuild, whatever the page state.
            boolean queryDevSerialNOFlag = serialNoQueried && isAlarmVisible()
                    && currentPage == 0 && MyApplication.canSend();
            LogUtils.logInfo("##############if device serial NO is change:"
                    + queryDevSerialNOFlag);
            if (queryDevSerialNOFlag || keyDownFlag) {
                if (MyApplication.isUpdating()) {
                    queryAlarmLevelSettings();
                } else {
                    // Everything is rebuilt from scratch: shown rows and per-device rows are
                    // emptied, deviceMap is reloaded and every device is queried. Devices that
                    // left the map therefore lose their rows.
                    clearAlarmCaches();
                    LogUtils.logInfo("queryDevSerialNOFlag:"
                            + queryDevSerialNOFlag + "onKeyDown:" + keyDownFlag
                            + "showFlag:" + showFlag + "ProgressUtil.isShowing()"
                            + ProgressUtil.isShowing());
                    // Progress is shown only for a refresh the user did not start by pressing
                    // back, and only if it is not already on screen.
                    if (!showFlag && !ProgressUtil.isShowing() && !keyDownFlag) {
                        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
                        LogUtils.logInfo("FragmentAlarm  ProgressUtil.show###########22222222");
                    }
                    initDeviceData();
                    LogUtils.logInfo("#####################device serial NO is change , to get device map");
                    // Each device's alarms replace its entry in deviceAlarmMap. If the user leaves
                    // the alarm page mid-loop, the pass releases alarmRunning and exits without
                    // posting a UI update.
                    if (null != deviceMap && !deviceMap.isEmpty()) {
                        Set<Entry<Integer, DeviceInfo>> deviceEntry = deviceMap
                                .entrySet();
                        for (Map.Entry<Integer, DeviceInfo> value : deviceEntry) {
                            ArrayList<HashMap<String, String>> alarmList = new ArrayList<>();
                            if (!isAlarmVisible()) {
                                FrameHead.setHead((byte) 0);
                                setAlarmRunning(false);
                                return;
                            }
                            queryDeviceAlarms(value.getValue(), alarmList, deviceAlarmMap);
                        }
                    }
                }
            }
            // Cleared so that later passes only re-read devices whose alarm serials moved, until
            // register 65521 changes again.
            serialNoQueried = false;
            // Incremental path for the devices flagged by queryDeviceSerialNo. It also runs after
            // a full re-query, so those devices are read a second time in the same pass.
            boolean alarmNumChange = changedDevices != null && !changedDevices.isEmpty()
                    && isAlarmVisible() && currentPage == 0 && MyApplication.canSend();
            if (alarmNumChange) {
                refreshDeviceAlarms(queryDevSerialNOFlag);
            }
            // Rows whose alarm ids have register-stored text get their name and level from the
            // device. This is done for every device's rows on each normal-mode pass, not only for
            // new rows.
            if (!MyApplication.isUpdating()) {
                Set<Map.Entry<DeviceInfo, ArrayList<HashMap<String, String>>>> deviceAlarmEntry
                        = deviceAlarmMap.entrySet();
                Iterator<Map.Entry<DeviceInfo, ArrayList<HashMap<String, String>>>> iter
                        = deviceAlarmEntry.iterator();
                while (iter.hasNext()) {
                    Map.Entry<DeviceInfo, ArrayList<HashMap<String, String>>> deviceEntry = iter.next();
                    ArrayList<HashMap<String, String>> entryVale = deviceEntry.getValue();
                    fillAlarmNames(entryVale);
                }
            }
            // The UI update is posted before alarmRunning drops. dataHandler runs it on the
            // handler's thread and queues the next tick.
            sendRefreshMessage();
            setAlarmRunning(false);
            FrameHead.setHead((byte) 0);
        }

        /**
         * Re-reads alarms only for changedDevices. In updating mode it reads the level counts
         * instead. A progress dialog appears unless back was pressed, a full query already ran in
         * this pass, or one is showing.
         */
        private void refreshDeviceAlarms(boolean queryDevSerialNOFlag) {
            if (MyApplication.isUpdating()) {
                queryAlarmLevelSettings();
            } else {
                if (!showFlag && !queryDevSerialNOFlag && !ProgressUtil.isShowing()) {
                    ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
                    LogUtils.logInfo("FragmentAlarm ProgressUtil.show#############33333333333");
                }
                LogUtils.logInfo("#######################alarm serial NO is change");
                for (int i = 0; i < changedDevices.size(); i++) {
                    ArrayList<HashMap<String, String>> alarmList = new ArrayList<>();
                    if (!isAlarmVisible()) {
                        FrameHead.setHead((byte) 0);
                        setAlarmRunning(false);
                        return;
                    }
                    DeviceInfo value = changedDevices.get(i);
                    Set<Entry<DeviceInfo, ArrayList<HashMap<String, String>>>> deviceAlarmEntry = deviceAlarmMap
                            .entrySet();
                    Iterator<Map.Entry<DeviceInfo, ArrayList<HashMap<String, String>>>> iter = deviceAlarmEntry
                            .iterator();
                    // Entries are matched by device number, not key identity, because deviceMap
                    // may have been reloaded with new DeviceInfo objects. Removing through the
                    // iterator avoids a ConcurrentModificationException.
                    while (iter.hasNext()) {
                        Map.Entry<DeviceInfo, ArrayList<HashMap<String, String>>> deviceEntry = iter.next();
                        if (value.getDeviceNum().equals(deviceEntry.getKey().getDeviceNum())) {
                            iter.remove();
                        }
                    }
                    queryDeviceAlarms(value, alarmList, deviceAlarmMap);
                }
            }
        }

        /**
         * Reads the three values starting at 0x9F6F into majorAlarmNum, minorAlarmNum and
         * normalAlarmNum, and sets alarmNumChanged when any differs. The frame head is saved, set
         * to 0 and restored, so a caller's per-device head survives. Example: stored "2" and read
         * "3" sets majorAlarmNum to "3" and alarmNumChanged to true; an empty read value leaves
         * the stored one.
         */
        private void queryAlarmLevelSettings() {
            byte frameHead = FrameHead.getHead();
            FrameHead.setHead((byte) 0);
            List<RegisterReadData> aList = new ArrayList<>();
            aList.add(new RegisterReadData("major_alarm", 1, 1, 1, ""));
            aList.add(new RegisterReadData("minor_alarm", 1, 1, 1, ""));
            aList.add(new RegisterReadData("normal_alarm", 1, 1, 1, ""));
            RegisterData registerData = new RegisterReader().readRegisters(
                    getActivity(), 0x9F6F, 3, aList);
            // On failure the old counts stay. Only counts still empty become "0", so that
            // Integer.parseInt in updateAlarmCounts has a number to read.
            if (registerData == null || !registerData.isSuccess()) {
                if (TextUtils.isEmpty(majorAlarmNum)) {
                    majorAlarmNum = "0";
                }
                if (TextUtils.isEmpty(minorAlarmNum)) {
                    minorAlarmNum = "0";
                }
                if (TextUtils.isEmpty(normalAlarmNum)) {
                    normalAlarmNum = "0";
                }
            } else {
                String majorAlarmNumTmp = registerData.getCompoundReadsData().get("major_alarm");
                String minorAlarmNumTmp = registerData.getCompoundReadsData().get("minor_alarm");
                String normalAlarmNumTmp = registerData.getCompoundReadsData().get("normal_alarm");
                if (!TextUtils.isEmpty(majorAlarmNumTmp)) {
                    if (!majorAlarmNumTmp.equals(majorAlarmNum)) {
                        majorAlarmNum = majorAlarmNumTmp;
                        alarmNumChanged = true;
                    }
                }
                if (!TextUtils.isEmpty(minorAlarmNumTmp)) {
                    if (!minorAlarmNumTmp.equals(minorAlarmNum)) {
                        minorAlarmNum = minorAlarmNumTmp;
                        alarmNumChanged = true;
                    }
                }
                if (!TextUtils.isEmpty(normalAlarmNumTmp)) {
                    if (!normalAlarmNumTmp.equals(normalAlarmNum)) {
                        normalAlarmNum = normalAlarmNumTmp;
                        alarmNumChanged = true;
                    }
                }
            }
            FrameHead.setHead(frameHead);
        }

        /**
         * Downloads the active-warning file for one device and turns each warning into a row in
         * alarmList. It then stores alarmList under deviceInfo in resultMap, even when the list is
         * empty. The download target is always "0"; the device is chosen only through the frame
         * head set below from the device number.
         */
        private void queryDeviceAlarms(DeviceInfo deviceInfo,
                                       ArrayList<HashMap<String, String>> alarmList,
                                       Map<DeviceInfo, ArrayList<HashMap<String, String>>> resultMap) {
            String model = deviceInfo.getDeviceName();
            String customName = deviceInfo.getDeviceNickName();
            String comPort = deviceInfo.getPort();
            String portNum = deviceInfo.getPhysicalAddress();
            String deviceNum = deviceInfo.getDeviceNum();
            String deviceName = resolveDeviceName(model, customName, comPort,
                    portNum);
            String deviceTypeID = deviceInfo.getDeviceTypeNo();
            String deviceType = getDeviceTypeByCode(deviceNum, deviceTypeID);
            // A device number that is not an integer throws NumberFormatException here. Nothing in
            // run() catches it.
            FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
            com.huawei.pv.inverterapp.update.DeviceInfo target = new com.huawei.pv.inverterapp.update.DeviceInfo("0");
            ArrayList<WarnInfo> warnList = (ArrayList<WarnInfo>) ResponseParser
                    .getActiveWarns(FileTransfer.downloadFile(getActivity(), "0xA1", target), true);
            int warnSize = warnList.size();
            WarnInfo info;
            RegisterData registerData;
            String errMsg;
            boolean isReadFailure;
            // A response made of one entry whose RegisterData has an error message is an error
            // report, not an alarm, and no rows are built from it. In every other case, including
            // one real warning, isReadFailure ends true and the rows are built.
            if (1 == warnSize && (info = warnList.get(0)) != null
                    && (registerData = info.getRegisterData()) != null
                    && (errMsg = registerData.getErrMsg()) != null) {
                // 通信出错时，清除该设备的告警流水号
                if (isValidResult(errMsg)) {
                    // Both the active and "His" entries are replaced with serial "-1" on the same
                    // DeviceInfo. The next sweep in refreshDeviceAlarmNo then sees a difference on
                    // a successful read and re-queries this device.
                    Iterator<Entry<String, DeviceInfo>> iterator = alarmDeviceMap
                            .entrySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next().getKey();
                        if (key.equals(deviceInfo.getDeviceNum())) {
                            iterator.remove();
                        }
                        if (key.equals(deviceInfo.getDeviceNum() + "His")) {
                            iterator.remove();
                        }
                    }
                    deviceInfo.setAlarmNo("-1");
                    alarmDeviceMap.put(deviceInfo.getDeviceNum(),
                            deviceInfo);
                    // 历史故障逻辑
                    deviceInfo.setHistoryAlarmNo("-1");
                    alarmDeviceMap.put(
                            (deviceInfo.getDeviceNum() + "His"),
                            deviceInfo);
                }
                isReadFailure = false;
            } else {
                isReadFailure = true;
            }
            // The loop also stops as soon as the main activity leaves page 2. Rows built until
            // then are kept.
            if (1 != warnSize || isReadFailure) {
                for (int i = 0; i < warnSize && SmartLoggerMainActivity.getCurrentPage() == 2; i++) {
                    if (!TextUtils.isEmpty(warnList.get(i).getWarnId())
                            && !TextUtils
                            .isEmpty(warnList.get(i).getReasonId())) {
                        int alarmId = Integer.parseInt(warnList.get(i)
                                .getWarnId());
                        int reasonId = Integer.parseInt(warnList.get(i)
                                .getReasonId());
                        long occuredTime = Long.parseLong(warnList.get(i)
                                .getStartTime());
                        String faultID = warnList.get(i).getExtraArg();
                        if (TextUtils.isEmpty(faultID) || "0".equals(faultID)) {// 故障码为空或0 转化为空
                            faultID = "";
                        }
                        // 原始告警级别
                        String warnLvl = warnList.get(i).getWarnName();
                        String warnNo = warnList.get(i).getWarnNo();
                        // Looks the alarm up in the local table for this device type. Exactly one
                        // match gives a full row through addAlarmEntry. Zero or several matches
                        // give a placeholder row named "NULL", kept only for levels "1" to "3".
                        List<SettingBean> alarmListLocal = new AttrRangeService(
                                getActivity(), appContext).getAlarmListForDevice(
                                alarmId, reasonId, occuredTime, 0L, deviceType);
                        if (1 == alarmListLocal.size()) {
                            addAlarmEntry(deviceInfo, deviceName, deviceType, warnNo,
                                    alarmListLocal, faultID, alarmList);
                        } else {
                            addDefaultAlarmEntry(deviceInfo, deviceName, deviceType, alarmId,
                                    reasonId, occuredTime, warnLvl, warnNo, faultID, alarmList);
                        }
                    }
                }
            }
            // An empty list is stored too, so a device whose alarms have cleared has its old rows
            // replaced rather than kept.
            resultMap.put(deviceInfo, alarmList);
        }

        /**
         * True when errMsg is non-empty and differs from the get_error_msg resource text. Only
         * then are the device's stored alarm serials reset to "-1".
         */
        private boolean isValidResult(String errMsg) {
            return !"".equals(errMsg) && !getResources().getString(R.string.get_error_msg).equals(errMsg);
        }

        /**
         * Reads register 65521 to detect a changed device list. Then, for each device in
         * deviceMap, it reads the active and history alarm serials from a register pair chosen by
         * type, and collects devices whose serials moved in changedDevices. Types other than
         * SmartLogger (device 0), Sun2000, Sun8000 and PID are not checked. refreshCount rises
         * after each full sweep.
         */
        private void queryDeviceSerialNo() {
            InverterConfig.setLoading(true, 69);
            RegisterReader2 readRegister = new RegisterReader2();
            FrameHead.setHead((byte) 0);
            RegisterData serialNoData = readRegister.readRegisterByAddress(
                    activity, 65521, 1, 1, 1);
            // 查询是否是同一块设备
            String deviceListNumTmp = "-2";
            // A failed read leaves "-2", and shouldUpdateDeviceNum rejects failed reads. So only a
            // successful value that differs from deviceListNum is taken in and requests a full
            // re-query.
            if (isResultOk(serialNoData)) {
                deviceListNumTmp = serialNoData.getData();
            }
            LogUtils.logInfo("2####deviceListNum" + deviceListNum + "queryDevSerialNO"
                    + serialNoQueried);
            if (shouldUpdateDeviceNum(serialNoData, deviceListNumTmp)) {
                deviceListNum = deviceListNumTmp;
                if (MyApplication.isUpdating()) {
                    MyApplication.setInverterModel(deviceListNum);
                }
                serialNoQueried = true;
                LogUtils.logInfo("1####deviceListNum" + deviceListNum + "queryDevSerialNO"
                        + serialNoQueried);
            }
            // 读取各设备的告警流水号，判断告警是否变化
            try {
                if (hasDeviceMap()) {
                    // changedDevices is cleared only when a device map exists. Without a map, the
                    // previous list stays and can still drive refreshDeviceAlarms.
                    if (changedDevices != null) {
                        changedDevices.clear();
                    }
                    Set<Entry<Integer, DeviceInfo>> deviceEntry = deviceMap.entrySet();
                    for (Map.Entry<Integer, DeviceInfo> vale : deviceEntry) {
                        if (!isAlarmVisible()) {
                            FrameHead.setHead((byte) 0);
                            setAlarmRunning(false);
                            return;
                        }
                        DeviceInfo deviceInfo = vale.getValue();
                        DeviceInfo deviceInfoTmp = new DeviceInfo();
                        String typeCode = deviceInfo.getDeviceTypeNo();
                        String deviceNum = deviceInfo.getDeviceNum();
                        // Passing "" as the default leaves unknown codes unmatched.
                        // isSmartLoggerType also requires device number "0", so a device with code
                        // 33280 under another number, or of type PIDV2, falls through every branch
                        // and gets no serial check.
                        String deviceType = getDeviceTypeByModel(typeCode, "", deviceNum);
                        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
                        if (isSmartLoggerType(deviceType, deviceNum)) {
                            refreshDeviceAlarmNo(readRegister, deviceInfo, deviceInfoTmp, deviceType, 40568, 40570);
                        } else if (isSun2000Type(deviceType)) {
                            refreshDeviceAlarmNo(readRegister, deviceInfo, deviceInfoTmp, deviceType, 32339, 32341);
                        } else if (isSun8000Type(deviceType)) {
                            refreshDeviceAlarmNo(readRegister, deviceInfo, deviceInfoTmp, deviceType, 40568, 40570);
                        } else if (isPidType(deviceType)) {
                            refreshDeviceAlarmNo(readRegister, deviceInfo, deviceInfoTmp, deviceType, 35076, 35078);
                        }
                    }
                    refreshCount++;
                } else {
                    // Without a device map, the next pass is forced through the full-rebuild
                    // branch, which loads the map in initDeviceData.
                    keyDownFlag = true;
                    LogUtils.logInfo("#########device Map is null onKeyDown = true");
                }
            } catch (NumberFormatException e1) {
                LogUtils.logInfo("#######" + e1.toString());
            }
        }

        /**
         * Builds a placeholder row when the local table has no single match: name "NULL", the raw
         * start time formatted, clear_time "0", and the warning's own level. Rows with a level
         * other than "1", "2" or "3" are dropped, so such warnings never appear through this path.
         */
        private void addDefaultAlarmEntry(DeviceInfo deviceInfo,
                                          String deviceName, String deviceType, int alarm_id,
                                          int reason_id, long occuredTime, String warnLvl, String warnNo, String faultID,
                                          ArrayList<HashMap<String, String>> alarmList) {
            HashMap<String, String> item = new HashMap<>();
            item.put("device_num", deviceInfo.getDeviceNum());
            item.put("alarm_id", "" + alarm_id);
            item.put("reason_id", "" + reason_id);
            item.put("alarm_name", "NULL");
            item.put("occured_time",
                    AttrRangeService.formatDateTime(occuredTime));
            item.put("alarm_level", warnLvl);
            item.put("clear_time", "0");
            item.put("device_type", deviceType);
            item.put("device_name", deviceName);
            item.put("manual_clear", "false");
            item.put("warn_no", warnNo);
            item.put("clear_flg", "false");
            item.put("fault_id", faultID);
            if ("1".equalsIgnoreCase(warnLvl) || "2".equalsIgnoreCase(warnLvl)
                    || "3".equalsIgnoreCase(warnLvl)) {
                alarmList.add(item);
            }
        }

        /**
         * Builds a row from the single matching SettingBean, mapping its generic fields: type to
         * alarm_id, address to reason_id, minValue to occurrence time, length to level and
         * maxValue to clear time. Unit "ADMC" sets manual_clear to "true". Unlike the placeholder
         * row, this row is kept at any level, and updateAlarmCounts counts levels outside 1–3 as
         * critical.
         */
        private void addAlarmEntry(DeviceInfo deviceInfo, String deviceName,
                                   String deviceType, String warnNo, List<SettingBean> alarmListLocal,
                                   String faultID, ArrayList<HashMap<String, String>> alarmList) {
            HashMap<String, String> item = new HashMap<>();
            item.put("device_num", deviceInfo.getDeviceNum());
            item.put("alarm_id", "" + alarmListLocal.get(0).getType());
            item.put("reason_id", "" + alarmListLocal.get(0).getAddress());
            item.put("alarm_name", alarmListLocal.get(0).getName());
            item.put("occured_time", alarmListLocal.get(0).getMinValue());
            item.put("alarm_level", "" + alarmListLocal.get(0).getLength());
            item.put("clear_time", "" + alarmListLocal.get(0).getMaxValue());
            item.put("device_type", deviceType);
            item.put("device_name", deviceName);
            if (!TextUtils.isEmpty(alarmListLocal.get(0).getUnit())
                    && alarmListLocal.get(0).getUnit().equals("ADMC")) {
                item.put("manual_clear", "true");
            } else {
                item.put("manual_clear", "false");
            }
            item.put("warn_no", warnNo);
            item.put("clear_flg", "false");
            item.put("fault_id", faultID);
            alarmList.add(item);
        }

        /**
         * Drops both the shown rows and the per-device rows before a full re-query, so devices no
         * longer in the map disappear from the counts.
         */
        private void clearAlarmCaches() {
            if (alarmListItems != null) {
                alarmListItems.clear();
            }
            if (deviceAlarmMap != null) {
                deviceAlarmMap.clear();
            }
        }

        /**
         * Posts what=0. dataHandler then rebuilds the rows and counts and re-arms the 5 s tick.
         * Nothing is posted once onDestroy has run if dataHandler is null; this fragment itself
         * never sets it to null.
         */
        private void sendRefreshMessage() {
            if (dataHandler != null) {
                Message msgAlarm = dataHandler.obtainMessage();
                msgAlarm.what = 0;
                dataHandler.sendMessage(msgAlarm);
            }
        }

    }

    /**
     * UI刷新
     */
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Runs on the handler's thread. what=0 closes a refresh pass, 1 only hides the
                // progress, and 8 fires an immediate tick. Any other code, including 3, reaches
                // the default branch and does nothing.
                switch (msg.what) {
                    // 界面刷新
                    case 0:
                        buildAlarmList();
                        if (MyApplication.isUpdating()) {
                            // In updating mode after the back key, the rows are dropped and the
                            // progress is left up. The counts still come from the registers
                            // through updateAlarmCounts.
                            if (keyDownFlag) {
                                if (alarmListItems != null) {
                                    alarmListItems.clear();
                                } else {
                                    alarmListItems = new ArrayList<>();
                                }
                                LogUtils.logInfo("REFUSH_CURRENT_ALARM_LIST_MSG##listItem.size():"
                                        + alarmListItems.size());
                            } else {
                                dismissProgress();
                            }
                        } else {
                            dismissProgress();
                        }
                        updateAlarmCounts();
                        FrameHead.setHead((byte) 0);
                        if (null != refreshHandler) {
                            // In normal mode, an empty row list sets keyDownFlag so the next pass
                            // does a full rebuild. Any rows, or updating mode, clear it. Either
                            // way the next tick is queued 5 s out.
                            if (!MyApplication.isUpdating() && alarmListItems != null
                                    && alarmListItems.size() == 0) {
                                LogUtils.logInfo("MyApplication.isSupport() is false#################onKeyDown = true");
                                keyDownFlag = true;
                            } else {
                                LogUtils.logInfo("MyApplication.isSupport() is true#################onKeyDown = false");
                                keyDownFlag = false;
                            }
                            refreshHandler.removeMessages(refreshWhat);
                            refreshHandler.sendEmptyMessageDelayed(refreshWhat, 5000L);
                        }
                        break;
                    case 1:
                        dismissProgress();
                        break;
                    case 8:
                        scheduleRefresh();
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                LogUtils.logInfo("handler Exception sl fragment2 2:" + e.getMessage());
            }
        }
    };

    /**
     * Fills the four level counters and the total, and picks the level image from the most severe
     * non-zero level. counts has five slots and slot 4 is always 0, so all-zero counts leave the
     * index at 4 and show normal_level. Example: counts {0,2,1,0,0} gives index 1, the major_level
     * image, and a total of 3.
     */
    private void updateAlarmCounts() {
        int[] counts = new int[]{0, 0, 0, 0, 0};
        // Updating mode shows the register counts, and critical stays 0. Parsing stops at the
        // first bad string, so for example a bad minorAlarmNum leaves both minor and normal at 0.
        if (MyApplication.isUpdating()) {
            try {
                counts[1] = Integer.parseInt(majorAlarmNum);
                counts[2] = Integer.parseInt(minorAlarmNum);
                counts[3] = Integer.parseInt(normalAlarmNum);
            } catch (NumberFormatException e) {
                LogUtils.logInfo("" + e.toString());
            }
        } else {
            int criticalAlarmCount = 0;
            int majorAlarmCount = 0;
            int minorAlarmCount = 0;
            int normalAlarmCount = 0;
            if (alarmListItems != null) {
                LogUtils.logInfo("#################listItem.size():"
                        + alarmListItems.size());
                LogUtils.logInfo("initData#################listItem:"
                        + alarmListItems);
                for (int i = 0; i < alarmListItems.size(); i++) {
                    HashMap<String, String> itemTmp = null;
                    itemTmp = alarmListItems.get(i);
                    String alarm_level = itemTmp.get("alarm_level");
                    // Level "1" is counted as major, "2" as minor and "3" as normal. Any other
                    // value, including a missing alarm_level, is counted as critical.
                    if ("1".equals(alarm_level)) {
                        majorAlarmCount = majorAlarmCount + 1;
                    } else if ("2".equals(alarm_level)) {
                        minorAlarmCount = minorAlarmCount + 1;
                    } else if ("3".equals(alarm_level)) {
                        normalAlarmCount = normalAlarmCount + 1;
                    } else {
                        criticalAlarmCount = criticalAlarmCount + 1;
                    }
                }
            }
            counts[1] = majorAlarmCount;
            counts[2] = minorAlarmCount;
            counts[3] = normalAlarmCount;
            counts[0] = criticalAlarmCount;
        }
        majorTv.setText("" + counts[1]);
        minorTv.setText("" + counts[2]);
        normalTv.setText("" + counts[3]);
        criticalTv.setText("" + counts[0]);
        int alarmTotal = counts[0] + counts[1] + counts[2] + counts[3];
        // Default index 4 selects the last image when no level has alarms.
        int alarmLevelCount = counts.length - 1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] != 0) {
                alarmLevelCount = i;
                break;
            }
        }
        // The image index follows the counts index: 0 critical, 1 major, 2 minor, 3 warning_level
        // for the normal count, and 4 normal_level for no alarms.
        int[] levelImages = new int[]{R.drawable.critical_level,
                R.drawable.major_level, R.drawable.minor_level,
                R.drawable.warning_level, R.drawable.normal_level};
        alarmLevelImg.setBackgroundDrawable(getResources().getDrawable(
                levelImages[alarmLevelCount]));
        clickCircleTv.setText("" + alarmTotal);
    }

    /**
     * The current tab switches to page 0 and fires a tick at once, if the worker exists. The
     * history tab cancels the running task, switches to page 1 and opens the filter screen with
     * device groups. skip_layout opens the filter without changing the page. Any other view id
     * goes to handleLevelClick.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.current_layout) {// 点击当前告警
            LogUtils.logInfo("#######Constants.CURRENT_FLAG       mHandler.send(autoRefreshen, 0);");
            currentPage = 0;
            if (workHandler != null && refreshHandler != null) {
                dismissProgress();
                refreshHandler.removeMessages(refreshWhat);
                refreshHandler.sendEmptyMessageDelayed(refreshWhat, 0L);
            }
        } else if (v.getId() == R.id.history_layout) {// 点击历史告警
            if (alarmDataTask != null) {
                // Cancelling and nulling the task makes one that is still in waitAlarmIdle return
                // without reading. Setting page 1 stops later ticks from starting new tasks.
                alarmDataTask.cancelFuture(true);
                alarmDataTask = null;
            }
            currentPage = 1;
            LogUtils.logInfo("##########Constants.HISTORY_FLAG currentPage = Constants.HISTORY_FLAG");
            openHistory();
            LogUtils.logInfo("##########Constants.HISTORY_FLAG   mDataTask.stop(true);");
        } else if (v.getId() == R.id.skip_layout) {
            openHistory();
        } else {// 点击告警等级
            handleLevelClick(v.getId());
        }
    }

    /**
     * Maps a view id to a list type and level: type 0 is current alarms and type 1 is history. The
     * level image and the history circle open with level 0, the same value as critical. Ids not
     * listed do nothing.
     */
    private void handleLevelClick(int id) {
        if (id == R.id.normal_layout) {
            openAlarmLevelList(0, normalLevel);
        } else if (id == R.id.alarm_level_img) {// 告警等级
            openAlarmLevelList(0, 0);
        } else if (id == R.id.critical_layout) {// 严重告警次数
            openAlarmLevelList(0, criticalLevel);
        } else if (id == R.id.major_layout) {// 重大告警次数
            openAlarmLevelList(0, majorLevel);
        } else if (id == R.id.minor_layout) {// 次要告警次数
            openAlarmLevelList(0, minorLevel);
        } else if (id == R.id.text_click_circle_history) {// 历史告警圆形按钮
            openAlarmLevelList(1, 0);
        } else if (id == R.id.critical_layout_his) {// 历史告警严重告警次数
            openAlarmLevelList(1, criticalLevel);
        } else if (id == R.id.major_layout_his) {// 历史告警重大告警次数
            openAlarmLevelList(1, majorLevel);
        } else if (id == R.id.minor_layout_his) {// 历史告警次要告警次数
            openAlarmLevelList(1, minorLevel);
        } else if (id == R.id.normal_layout_his) {
            openAlarmLevelList(1, normalLevel);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * activity and appContext must be set before initViews, which inflates through activity. The
     * layout is built once here, not in onCreateView, so the same rootView is reused whenever the
     * view is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity();
        activity = getActivity();
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            layoutAdapter = ScreenAdapter.getLandscape();
        } else {
            layoutAdapter = ScreenAdapter.getPortrait();
        }
        initViews();
        // Background thread for alarmRefreshRunnable. onDestroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("fault");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        LogUtils.logInfo("SmartLoggerFragmentAlarm onCreate");
    }

    /**
     * In updating mode the alarms are re-read on workHandler before the launch, with the chosen
     * level kept in alarmLevel and a progress dialog shown. Otherwise it launches at once: type 0
     * passes the current rows and the device groups, and type 1 passes the same rows under the
     * history key. selectDeviceNum "-1" is passed in both cases.
     */
    private void openAlarmLevelList(int type, int level) {
        if (MyApplication.isUpdating()) {
            // 在后台线程中按需重新获取告警后跳转
            LogUtils.logInfo("0#######alarmNumChange" + alarmNumChanged + "deviceListNum:" + deviceListNum);
            alarmLevel = level;
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            LogUtils.logInfo("FragmentAlarm ProgressUtil.show#######44444444startAlarmLevelList");
            // Removing the pending runnable first keeps repeated taps from queueing several
            // re-reads.
            workHandler.removeCallbacks(alarmRefreshRunnable);
            workHandler.post(alarmRefreshRunnable);
        } else {
            Intent intent = new Intent(getActivity(), AlarmLevelListInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            bundle.putInt("level", level);
            bundle.putString("selectDeviceNum", "-1");
            if (type == 0) {
                buildGroupLists();
                LogUtils.logInfo("startAlarmLevelList#################listItem:" + alarmListItems);
                // Type 0 passes the rows both in the bundle and through
                // MyApplication.setParamList.
                bundle.putSerializable("currAlarmList", alarmListItems);
                MyApplication.setParamList(alarmListItems);
                bundle.putSerializable("currGroupList", groupList);
                bundle.putSerializable("currItemList", itemList);
            } else if (type == 1) {
                bundle.putSerializable("alarmInfoHistoryList", alarmListItems);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * From page 0 (reached through skip_layout) it opens the simple filter. From page 1 it
     * rebuilds and passes the device groups as well. appContext must be an Activity; onCreate sets
     * it from getActivity().
     */
    private void openHistory() {
        if (currentPage == 0) {
            AlarmNavigator.goToAlarmFilterSimple((Activity) appContext, currentPage, 0, false);
        } else {
            buildGroupLists();
            AlarmNavigator.goToAlarmFilterWithGroups((Activity) appContext, currentPage, 0, false, groupList, itemList);
        }
    }

    /**
     * Updating-mode path for opening the level list. It sets page 1 so ticks start no task,
     * cancels any task and claims the bus. When counts changed or a rebuild is pending, it reloads
     * the device map and all active warnings into tempAlarmItems. Then it sets page 0, fills
     * names, builds groups and rows, and starts the activity unless keyDownFlag is set.
     */
    Runnable alarmRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAlarmVisible()) {
                FrameHead.setHead((byte) 0);
                return;
            }
            // Page 1 makes refreshHandler skip starting tasks while this runnable reads from the
            // devices.
            setCurrentPage(1);
            LogUtils.logInfo("################fullActiveAlarmRun start currentPage = 1 ");
            if (null != alarmDataTask) {
                alarmDataTask.cancelFuture(true);
                alarmDataTask = null;
            }
            waitForFragments();
            LogUtils.logInfo("1#######alarmNumChange" + alarmNumChanged + "deviceListNum:" + deviceListNum);
            if (alarmNumChanged || keyDownFlag) {
                // Unless a rebuild was requested, the device-list serial is read again, so
                // initDeviceData can tell whether the app-wide device map is still current.
                if (!keyDownFlag) {
                    RegisterReader2 readRegister = new RegisterReader2();
                    RegisterData registerDataTmp = readRegister.readRegisterByAddress(activity, 65521, 1, 1, 1);
                    String deviceListNumTmp = "-2";
                    if (isResultOk(registerDataTmp)) {
                        deviceListNumTmp = registerDataTmp.getData();
                    }
                    if (shouldUpdateDeviceNum(registerDataTmp, deviceListNumTmp)) {
                        deviceListNum = deviceListNumTmp;
                    }
                }
                initDeviceData();
                tempAlarmItems.clear();
                // Warnings from this single download each carry a device id, which
                // buildAlarmRecords matches against deviceMap to fill device name and type.
                com.huawei.pv.inverterapp.update.DeviceInfo deviceTarget =
                    new com.huawei.pv.inverterapp.update.DeviceInfo("0", 224);
                List<WarnInfo> warnList = ResponseParser.getActiveWarns(
                        FileTransfer.downloadFile(getActivity(), "0xA1", deviceTarget), true);
                int size = warnList.size();
                checkFirstResponse(size, true, warnList);
                buildAlarmRecords(true, size, warnList);
            }
            // Back to page 0 so that ticks resume starting tasks once this runnable ends.
            setCurrentPage(0);
            Intent intent = new Intent(getActivity(), AlarmLevelListInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 0);
            bundle.putInt("level", alarmLevel);
            bundle.putString("selectDeviceNum", "-1");
            if (MyApplication.isUpdating()) {
                FrameHead.setHead((byte) 0);
                fillAlarmNames(tempAlarmItems);
            }
            buildGroupLists();
            buildAlarmList();
            LogUtils.logInfo("#listItemTmp.size:" + tempAlarmItems.size() + "###groupList:" + groupList + "##itemList.size:" + itemList.size() + "#listItem.size():" + alarmListItems.size());
            MyApplication.setParamList(alarmListItems);
            bundle.putSerializable("currGroupList", groupList);
            bundle.putSerializable("currItemList", itemList);
            intent.putExtras(bundle);
            LogUtils.logInfo("################deviceListNum " + deviceListNum);
            LogUtils.logInfo("fullActiveAlarmRun################onKeyDown " + keyDownFlag);
            // With keyDownFlag set, because back was pressed or a rebuild is pending, the activity
            // is not started and the progress is not dismissed here.
            if (!keyDownFlag) {
                LogUtils.logInfo("################startActivity");
                startActivity(intent);
                dismissProgress();
            }
            LogUtils.logInfo("################fullActiveAlarmRun end ");
            // alarmRunning was set in waitForFragments. It is released here only when updating
            // mode is still on.
            if (MyApplication.isUpdating()) {
                setAlarmRunning(false);
            }
        }
    };

    private boolean hasDeviceMap() {
        return deviceMap != null;
    }

    private boolean isDifferent(String newVal, String oldVal) {
        return !newVal.equals(oldVal);
    }

    private void dismissProgress() {
        if (isAlarmVisible() && ProgressUtil.isShowing()) {
            ProgressUtil.hideProgress();
        }
    }

    private boolean isResultOk(RegisterData data) {
        return data != null && data.isSuccess();
    }

    /**
     * An empty number counts as changed. A null or failed read never counts as a change.
     */
    private boolean shouldUpdateDeviceNum(RegisterData data, String deviceNum) {
        return (TextUtils.isEmpty(deviceNum) || !deviceNum.equals(this.deviceListNum)) && isResultOk(data);
    }

    /**
     * Requires device number "0" as well as the type, so only the device at number 0 is read
     * through the SmartLogger serial registers.
     */
    private boolean isSmartLoggerType(String deviceType, String deviceNum) {
        return "SmartLogger".equals(deviceType) && "0".equals(deviceNum);
    }

    /***
     * @param deviceType 设备类型
     * @return true SUN2000
     */
    private boolean isSun2000Type(String deviceType) {
        return "Sun2000".equals(deviceType);
    }

    private boolean isSun8000Type(String deviceType) {
        return "Sun8000".equals(deviceType);
    }

    private boolean isPidType(String deviceType) {
        return "PID".equals(deviceType);
    }

    /**
     * Reads the active and history alarm serials, two registers each, at the given addresses and
     * compares them with the values in alarmDeviceMap. On the first sweep (refreshCount 0) it only
     * stores both as a baseline. Later, a successful read that differs from the stored value adds
     * the device to changedDevices and stores both new values. Example: stored "15" and read "16"
     * flag the device; a failed read becomes "-1" but cannot flag it on its own.
     */
    private void refreshDeviceAlarmNo(RegisterReader2 rr, DeviceInfo deviceInfo, DeviceInfo deviceInfoTmp, String deviceType, int warnAddress, int historyWarnAddress) {
        String devAlarmNO = "-1";
        String oldDevAlarmNO = "-1";
        String historyDevAlarmNO = "-1";
        String oldHistoryDevAlarmNO = "-1";
        // Old values come from the entries under the device number and the number + "His". Missing
        // entries leave "-1".
        Set<Entry<String, DeviceInfo>> deviceEntry = alarmDeviceMap.entrySet();
        for (Map.Entry<String, DeviceInfo> vale : deviceEntry) {
            String value = vale.getKey();
            if (value.equals(deviceInfo.getDeviceNum())) {
                oldDevAlarmNO = vale.getValue().getAlarmNo();
            }
            if (value.equals(deviceInfo.getDeviceNum() + "His")) {
                oldHistoryDevAlarmNO = vale.getValue().getHistoryAlarmNo();
            }
        }
        RegisterData data = rr.readRegisterByAddress(
                getActivity(), warnAddress, 2, 2, 1);
        if (isResultOk(data)) {
            devAlarmNO = data.getData();
        } else {
            logAlarmError(deviceInfo, deviceType, data, "alarmNo");
        }
        RegisterData dataTmp = rr.readRegisterByAddress(
                getActivity(), historyWarnAddress, 2, 2, 1);
        if (isResultOk(dataTmp)) {
            historyDevAlarmNO = dataTmp.getData();
        } else {
            logAlarmError(deviceInfo, deviceType, dataTmp, "His");
        }
        // The baseline is stored even when a read failed, in which case "-1" is recorded. A later
        // successful read then differs and flags the device.
        if (refreshCount == 0) {
            deviceInfoTmp.setAlarmNo(devAlarmNO);
            alarmDeviceMap.put(deviceInfo.getDeviceNum(), deviceInfoTmp);
            deviceInfoTmp.setHistoryAlarmNo(historyDevAlarmNO);
            alarmDeviceMap.put(deviceInfo.getDeviceNum() + "His", deviceInfoTmp);
        } else {
            // When either half flags the device, both values are stored. A half whose read failed
            // is then recorded as "-1".
            if ((isDifferent(devAlarmNO, oldDevAlarmNO) && isResultOk(data))
                    || (isDifferent(historyDevAlarmNO, oldHistoryDevAlarmNO) && isResultOk(dataTmp))) {
                LogUtils.logInfo("2#######serail NO change####");
                deviceInfoTmp.setAlarmNo(devAlarmNO);
                alarmDeviceMap.put(deviceInfo.getDeviceNum(), deviceInfoTmp);
                deviceInfoTmp.setHistoryAlarmNo(historyDevAlarmNO);
                alarmDeviceMap.put(deviceInfo.getDeviceNum() + "His", deviceInfoTmp);
                changedDevices.add(deviceInfo);
            }
        }
    }

    private void logAlarmError(DeviceInfo deviceInfo, String deviceType,
                               RegisterData data, String flag) {
        if (null != data) {
            LogUtils.logInfo(flag + "###value.getDeviceNum()"
                    + deviceInfo.getDeviceNum() + "deviceType:"
                    + deviceType + ":get alarm refreshen AlarmNo error:"
                    + data.getErrMsg());
        }
    }

    /**
     * Hides the progress and fires a tick at once; the tick decides whether to start a task. Used
     * by onResume, loadData, message 8 and initDeviceData when the device map is empty.
     */
    private void scheduleRefresh() {
        if (null != refreshHandler) {
            dismissProgress();
            refreshHandler.removeMessages(refreshWhat);
            refreshHandler.sendEmptyMessageDelayed(refreshWhat, 0L);
        }
    }

    /**
     * Maps a device number and type code to a type name, checked in order. Device "0" or code
     * 33280 gives SmartLogger. Codes accepted by DeviceCapabilityService.isVersionSupported give
     * Sun2000. 32773 gives Sun8000, 33037 gives PID, 36864 gives PIDV2, and anything else gives
     * defaultType. A code accepted by isVersionSupported never reaches the later checks.
     */
    private String getDeviceTypeByModel(String typeCode, String defaultType, String deviceNum) {
        String deviceType = defaultType;
        if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) {
            deviceType = "SmartLogger";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("33280")) {
            deviceType = "SmartLogger";
        } else if (DeviceCapabilityService.isVersionSupported(typeCode)) {
            deviceType = "Sun2000";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("32773")) {
            deviceType = "Sun8000";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("33037")) {
            deviceType = "PID";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("36864")) {
            deviceType = "PIDV2";
        }
        return deviceType;
    }

    /**
     * Same mapping as getDeviceTypeByModel, with the arguments in the other order and "" as the
     * fallback type.
     */
    private String getDeviceTypeByCode(String deviceNum, String typeCode) {
        String deviceType = "";
        if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) {
            deviceType = "SmartLogger";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("33280")) {
            deviceType = "SmartLogger";
        } else if (DeviceCapabilityService.isVersionSupported(typeCode)) {
            deviceType = "Sun2000";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("32773")) {
            deviceType = "Sun8000";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("33037")) {
            deviceType = "PID";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("36864")) {
            deviceType = "PIDV2";
        }
        return deviceType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //首次刷新无延迟
        if (null != refreshHandler) {
            refreshHandler.removeMessages(refreshWhat);
            refreshHandler.sendEmptyMessage(refreshWhat);
            LogUtils.logInfo("onActivityCreated:   autoRefreshen");
        }
        super.onActivityCreated(savedInstanceState);
        LogUtils.logInfo("SmartLoggerFragmentAlarm onActivityCreated");
    }

    /**
     * Inflates the layout without a parent; onCreateView later detaches it from any old parent. It
     * sets page 0 and paints the current tab as selected. Only the current-alarm level views and
     * the level image get click listeners here; the history ids handled in handleLevelClick get
     * none in this method.
     */
    private void initViews() {
        rootView = activity.getLayoutInflater().inflate(R.layout.smart_logger_fragment_alarm, null);
        layoutAdapter.adjustView(rootView);
        currentImg = (ImageView) rootView
                .findViewById(R.id.current_img);
        historyImg = (ImageView) rootView
                .findViewById(R.id.history_img);
        currentTitleTv = (TextView) rootView
                .findViewById(R.id.current_title_tv);
        historyTitleTv = (TextView) rootView
                .findViewById(R.id.history_title_tv);
        currentLayout = (RelativeLayout) rootView
                .findViewById(R.id.current_layout);
        historyLayout = (RelativeLayout) rootView
                .findViewById(R.id.history_layout);
        currentLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        setCurrentPage(0);
        currentImg.setBackgroundColor(getResources().getColor(R.color.color_head_common_new));
        historyImg.setBackgroundColor(getResources().getColor(R.color.color_white));
        currentTitleTv.setTextColor(getResources().getColor(R.color.color_head_common_new));
        historyTitleTv.setTextColor(getResources().getColor(R.color.color_common_off));
        alarmLevelImg = (ImageView) rootView.findViewById(R.id.alarm_level_img);
        clickCircleTv = (TextView) rootView.findViewById(R.id.text_click_circle);
        alarmLevelImg.setOnClickListener(this);
        criticalTv = (TextView) rootView.findViewById(R.id.tv_critical);
        majorTv = (TextView) rootView.findViewById(R.id.tv_major);
        minorTv = (TextView) rootView.findViewById(R.id.tv_minor);
        normalTv = (TextView) rootView.findViewById(R.id.tv_normal);
        criticalLayout = (LinearLayout) rootView
                .findViewById(R.id.critical_layout);
        majorLayout = (LinearLayout) rootView
                .findViewById(R.id.major_layout);
        minorLayout = (LinearLayout) rootView
                .findViewById(R.id.minor_layout);
        normalLayout = (LinearLayout) rootView
                .findViewById(R.id.normal_layout);
        criticalLayout.setOnClickListener(this);
        majorLayout.setOnClickListener(this);
        minorLayout.setOnClickListener(this);
        normalLayout.setOnClickListener(this);
    }

    /**
     * The per-instance device lists are recreated on each start. initDeviceData also recreates
     * them if they are null.
     */
    @Override
    public void onStart() {
        super.onStart();
        smartLogger2000List = new ArrayList<>();
        pidList = new ArrayList<>();
        smartPid2000List = new ArrayList<>();
        otherDeviceList = new ArrayList<>();
        LogUtils.logInfo("SmartLoggerFragmentAlarm onStart");
    }

    /**
     * Sets the app-wide device type and current activity. It then fires a tick only when no alarm
     * work holds alarmRunning and the main activity is on page 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication.setDeviceTypeName("SmartLogger2000");
        MyApplication.setEquipVersion(MyApplication.getCurrentDeviceName());
        InverterConfig.setCurrentActivity(getActivity());
        boolean flag = !isAlarmRunning()
                && SmartLoggerMainActivity.getCurrentPage() == 2;
        if (flag) {
            scheduleRefresh();
            LogUtils.logInfo("#####################onResume   sendtoAutoRun()");
        }
        LogUtils.logInfo("SmartLoggerFragmentAlarm onResume " + "flag:" + flag);
    }

    /**
     * True when the app-wide serial differs from this fragment's deviceListNum, or the stored map
     * is null or empty. initDeviceData then loads devices itself instead of reusing the stored
     * map.
     */
    private boolean isDeviceListChanged(String deviceListNumFromMain, Map<Integer, DeviceInfo> storeMap) {
        return !deviceListNumFromMain.equals(deviceListNum) || storeMap == null || storeMap.isEmpty();
    }

    /**
     * Rebuilds deviceMap and the per-model groups. All group lists are emptied and deviceMap is
     * set to null. Then either the app-wide map is reused or devices are loaded through
     * AttrRangeService, using the mounted devices in updating mode. A device numbered "0" goes to
     * smartLogger2000List, others are sorted by type code, and non-empty lists become named
     * groups.
     */
    private void initDeviceData() {
        if (smartLogger2000List != null) {
            smartLogger2000List.clear();
        } else {
            smartLogger2000List = new ArrayList<>();
        }

        if (deviceListV1 != null) {
            deviceListV1.clear();
        } else {
            deviceListV1 = new ArrayList<>();
        }
        if (deviceListV2 != null) {
            deviceListV2.clear();
        } else {
            deviceListV2 = new ArrayList<>();
        }
        if (deviceListHA != null) {
            deviceListHA.clear();
        } else {
            deviceListHA = new ArrayList<>();
        }
        if (deviceListV2R2 != null) {
            deviceListV2R2.clear();
        } else {
            deviceListV2R2 = new ArrayList<>();
        }
        if (deviceListV2R2FE != null) {
            deviceListV2R2FE.clear();
        } else {
            deviceListV2R2FE = new ArrayList<>();
        }
        if (deviceListV2R2US != null) {
            deviceListV2R2US.clear();
        } else {
            deviceListV2R2US = new ArrayList<>();
        }
        if (deviceListV2R2C01 != null) {
            deviceListV2R2C01.clear();
        } else {
            deviceListV2R2C01 = new ArrayList<>();
        }
        if (sun2000List != null) {
            sun2000List.clear();
        } else {
            sun2000List = new ArrayList<>();
        }
        if (deviceListV3R1 != null) {
            deviceListV3R1.clear();
        } else {
            deviceListV3R1 = new ArrayList<>();
        }
        if (fusionHomeJpList != null) {
            fusionHomeJpList.clear();
        } else {
            fusionHomeJpList = new ArrayList<>();
        }
        if (sun8000V1List != null) {
            sun8000V1List.clear();
        } else {
            sun8000V1List = new ArrayList<>();
        }
        if (null != pidList) {
            pidList.clear();
        } else {
            pidList = new ArrayList<>();
        }
        if (null != smartPid2000List) {
            smartPid2000List.clear();
        } else {
            smartPid2000List = new ArrayList<>();
        }
        if (otherDeviceList != null) {
            otherDeviceList.clear();
        } else {
            otherDeviceList = new ArrayList<>();
        }
        if (groupNames != null) {
            groupNames.clear();
        } else {
            groupNames = new ArrayList<>();
        }
        if (itemLists != null) {
            itemLists.clear();
        } else {
            itemLists = new ArrayList<>();
        }
        deviceMap = null;
        //其他设备信息获取
        String deviceListNumFromMainTmp = MyApplication.getInverterModel();
        Map<Integer, DeviceInfo> storeMap = MyApplication.getDeviceMap();
        LogUtils.logInfo("1111 initDeviceData storeMap = " + storeMap);
        if (storeMap != null) {
            LogUtils.logInfo("1111 initDeviceData storeMap.size = "
                    + storeMap.size());
        }
        LogUtils.logInfo("initDeviceData deviceListNumFromMain:" + deviceListNumFromMainTmp + "deviceListNum:" + deviceListNum);
        // Reloading also reconciles the two serials below, so the fragment and the app agree on
        // which device list is current.
        if (isDeviceListChanged(deviceListNumFromMainTmp, storeMap)) {
            LogUtils.logInfo("2 initDeviceData The serial number of different equipment");
            if (MyApplication.isUpdating()) {
                AttrRangeService attrRangeService = new AttrRangeService(
                        getActivity(), appContext);
                deviceMap = attrRangeService.loadMountedDevices(true);
            } else {
                AttrRangeService attrRangeService = new AttrRangeService(
                        getActivity(), appContext);
                deviceMap = attrRangeService.loadDevices(true);
            }
            LogUtils.logInfo("initDeviceData#########deviceMap:" + deviceMap);
            // The numerically larger serial wins: the app-wide value is adopted if it is larger,
            // otherwise this fragment's value is written back to the app. Example: app "5" and
            // local "3" set deviceListNum to "5". A value that fails to parse counts as 0.
            int deviceListNumFromMainInt = 0;
            int deviceListNumInt = 0;
            try {
                deviceListNumFromMainInt
                        = Integer.parseInt(deviceListNumFromMainTmp);
                deviceListNumInt = Integer.parseInt(deviceListNum);
            } catch (NumberFormatException ex) {
                LogUtils.logInfo("deviceListNumFromMainTmp" + ex.toString());
                LogUtils.logInfo("deviceListNumFromMainTmp" + ex.toString());
            }
            if (deviceListNumFromMainInt > deviceListNumInt) {
                deviceListNum = deviceListNumFromMainTmp;
            } else {
                MyApplication.setInverterModel(deviceListNum);
            }
            LogUtils.logInfo("initDeviceData#########deviceListNum:"
                    + deviceListNum);
        } else {
            deviceMap = storeMap;
        }

        // An empty map skips grouping and fires an immediate tick to retry.
        if (!deviceMap.isEmpty()) {
            Set<Entry<Integer, DeviceInfo>> deviceEntry = deviceMap.entrySet();
            for (Map.Entry<Integer, DeviceInfo> vale : deviceEntry) {
                if (!isAlarmVisible()) {
                    FrameHead.setHead((byte) 0);
                    setAlarmRunning(false);
                    return;
                }
                DeviceInfo deviceInfo = vale.getValue();
                String deviceTypeID = deviceInfo.getDeviceTypeNo();
                String deviceNum = deviceInfo.getDeviceNum();
                if (!TextUtils.isEmpty(deviceNum)
                        && deviceNum.equals("0")) {
                    smartLogger2000List.add(deviceInfo);
                } else if (!TextUtils.isEmpty(deviceTypeID)) {
                    classifyDevice(deviceTypeID, deviceInfo);
                }
            }
            addAllDeviceLists();
            // A map without device 0 is counted. The first three such rebuilds post what=8 for an
            // immediate tick, and later ones post what=3.
            if (null != smartLogger2000List && smartLogger2000List.isEmpty()) {
                emptyRefreshCount = emptyRefreshCount + 1;
                if (emptyRefreshCount > 3) {
                    Message msgLoadData = new Message();
                    msgLoadData.what = 3;
                    dataHandler.sendMessage(msgLoadData);
                } else {
                    Message msgLoadData = new Message();
                    msgLoadData.what = 8;
                    dataHandler.sendMessage(msgLoadData);
                }
            }
        } else {
            scheduleRefresh();
        }
    }

    /**
     * Sorts one device into a model list by type code: 32771 into V1, 32772 or 32776 into V2,
     * 32774 into V2R2, 32778 into V2R2FE, 32781 into V2R2US, 32788 into V2R2C01, 32779 into HA,
     * 33856 into V3R1 and 34816 into the FusionHome JP list. Codes that match no branch leave the
     * device in no group.
     */
    private void classifyDevice(String deviceTypeID, DeviceInfo deviceInfo) {
        if (deviceTypeID.equalsIgnoreCase("32771")) {
            if (null != deviceListV1) {
                deviceListV1.add(deviceInfo);
            }
        } else if (deviceTypeID.equalsIgnoreCase("32772") || deviceTypeID.equalsIgnoreCase("32776")) {
            if (null != deviceListV2) {
                deviceListV2.add(deviceInfo);
            }
        } else if (deviceTypeID.equalsIgnoreCase("32774")) {
            if (null != deviceListV2R2) {
                deviceListV2R2.add(deviceInfo);
            }
        } else if (deviceTypeID.equalsIgnoreCase("32778")) {
            if (null != deviceListV2R2FE) {
                deviceListV2R2FE.add(deviceInfo);
            }
        } else if (deviceTypeID.equalsIgnoreCase("32781")) {
            if (null != deviceListV2R2US) {
                deviceListV2R2US.add(deviceInfo);
            }
        } else if (deviceTypeID.equalsIgnoreCase("32788")) {
            if (null != deviceListV2R2C01) {
                deviceListV2R2C01.add(deviceInfo);
            }
        } else if (deviceTypeID.equalsIgnoreCase("32779")) {
            if (null != deviceListHA) {
                deviceListHA.add(deviceInfo);
            }
        } else if (deviceTypeID.equalsIgnoreCase("33856")) {
            if (null != deviceListV3R1) {
                deviceListV3R1.add(deviceInfo);
            }
        } else if (deviceTypeID.equalsIgnoreCase("34816")) {
            if (null != fusionHomeJpList) {
                fusionHomeJpList.add(deviceInfo);
            }
        } else {
            // Unlike the branches above, these lists are used without a null check; initDeviceData
            // has just created or emptied them.
            if (deviceTypeID.equalsIgnoreCase("32773")) {
                sun8000V1List.add(deviceInfo);
            } else if (deviceTypeID.equalsIgnoreCase("33037")) {
                pidList.add(deviceInfo);
            } else if (deviceTypeID.equalsIgnoreCase("36864")) {
                smartPid2000List.add(deviceInfo);
            }
        }
    }

    /**
     * The order of these calls is the group order that the level list and filter screens receive.
     */
    private void addAllDeviceLists() {
        addGroupIfNotEmpty(smartLogger2000List, "SmartLogger2000");
        addGroupIfNotEmpty(sun2000List, "SUN2000");
        addGroupIfNotEmpty(deviceListV1, "SUN2000V1");
        addGroupIfNotEmpty(deviceListV2, "SUN2000V2");
        addGroupIfNotEmpty(deviceListHA, "SUN2000HA");
        addGroupIfNotEmpty(deviceListV2R2, "SUN2000V2R2");
        addGroupIfNotEmpty(deviceListV2R2FE, "SUN2000V2R2FE");
        addGroupIfNotEmpty(deviceListV2R2US, "SUN2000V2R2US");
        addGroupIfNotEmpty(deviceListV2R2C01, "SUN2000V2R2C01");
        addGroupIfNotEmpty(deviceListV3R1, "SUN2000V3R1");
        addGroupIfNotEmpty(fusionHomeJpList, "SUN2000FUSIONHOMEJP");
        addGroupIfNotEmpty(sun8000V1List, "SUN8000V1");
        addGroupIfNotEmpty(pidList, "PID");
        addGroupIfNotEmpty(smartPid2000List, "SmartPID2000");
    }

    private void addGroupIfNotEmpty(List<DeviceInfo> deviceList, String groupName) {
        if (deviceList != null && !deviceList.isEmpty()) {
            groupNames.add(groupName);
            itemLists.add(deviceList);
        }
    }

    /**
     * Copies the names and device lists into the ArrayLists that go into bundles. The inner device
     * lists are added as the same objects, so a later initDeviceData clear also empties them.
     */
    private void buildGroupLists() {
        groupList.clear();
        itemList.clear();
        for (int i = 0; i < groupNames.size(); i++) {
            groupList.add(groupNames.get(i));
        }
        for (int i = 0; i < itemLists.size(); i++) {
            itemList.add(itemLists.get(i));
        }
    }

    /**
     * 按告警ID从寄存器读取告警级别和名称
     *
     * @param items 告警列表
     */
    protected void fillAlarmNames(List<HashMap<String, String>> items) {
        // Alarm ids 1107 to 1114 each map to a register address starting at 20000 and 24 apart;
        // for example 1107 reads 20000 and 1110 reads 20072. The text read there is split on "|"
        // and handed to fillAlarmInfo, and rows with other ids are left untouched. Each matching
        // row costs one read, even when several rows share an id.
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, String> hashMap = items.get(i);
            if ("1107".equals(hashMap.get("alarm_id"))) {
                String alarmInfo1107 = queryRegisterData(20000);
                alarmInfo1107 = InverterConfig.trimToEmpty(alarmInfo1107);
                fillAlarmInfo(alarmInfo1107.split("\\|"),
                        hashMap);
            } else if ("1108".equals(hashMap.get("alarm_id"))) {
                String alarmInfo1108 = queryRegisterData(20024);
                alarmInfo1108 = InverterConfig.trimToEmpty(alarmInfo1108);
                fillAlarmInfo(alarmInfo1108.split("\\|"),
                        hashMap);
            } else if ("1109".equals(hashMap.get("alarm_id"))) {
                String alarmInfo1109 = queryRegisterData(20048);
                alarmInfo1109 = InverterConfig.trimToEmpty(alarmInfo1109);
                fillAlarmInfo(alarmInfo1109.split("\\|"),
                        hashMap);
            } else if ("1110".equals(hashMap.get("alarm_id"))) {
                String alarmInfo1110 = queryRegisterData(20072);
                alarmInfo1110 = InverterConfig.trimToEmpty(alarmInfo1110);
                fillAlarmInfo(alarmInfo1110.split("\\|"),
                        hashMap);
            } else if ("1111".equals(hashMap.get("alarm_id"))) {
                String alarmInfo1111 = queryRegisterData(20096);
                alarmInfo1111 = InverterConfig.trimToEmpty(alarmInfo1111);
                fillAlarmInfo(alarmInfo1111.split("\\|"),
                        hashMap);
            } else if ("1112".equals(hashMap.get("alarm_id"))) {
                String alarmInfo1112 = queryRegisterData(20120);
                alarmInfo1112 = InverterConfig.trimToEmpty(alarmInfo1112);
                fillAlarmInfo(alarmInfo1112.split("\\|"),
                        hashMap);
            } else if ("1113".equals(hashMap.get("alarm_id"))) {
                String alarmInfo1113 = queryRegisterData(20144);
                alarmInfo1113 = InverterConfig.trimToEmpty(alarmInfo1113);
                fillAlarmInfo(alarmInfo1113.split("\\|"),
                        hashMap);
            } else if ("1114".equals(hashMap.get("alarm_id"))) {
                String alarmInfo1114 = queryRegisterData(20168);
                alarmInfo1114 = InverterConfig.trimToEmpty(alarmInfo1114);
                fillAlarmInfo(alarmInfo1114.split("\\|"),
                        hashMap);
            }
        }
    }

    /**
     * Returns the register text on success. Otherwise it returns "1|NULL", which makes
     * fillAlarmInfo set level "1" and keep the current name.
     */
    private String queryRegisterData(int address) {
        final RegisterData data = MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress(activity, address, 24, 14, 1);
        if (data != null && data.isSuccess()) {
            LogUtils.logInfo("registerData2.getData():" + data.getData());
            return data.getData();
        } else {
            return "1|" + "NULL";
        }
    }

    /**
     * Expects "level|name". With exactly two parts, a non-empty name other than "NULL" replaces
     * alarm_name, and a non-empty level replaces alarm_level. With any other number of parts, only
     * the first is used as the level. Example: "2|Name" sets level "2" and the name; "3" sets
     * level "3"; "" splits to one empty part and changes nothing.
     */
    private void fillAlarmInfo(String[] nameAndLevel,
                               HashMap<String, String> hashMap) {
        if (2 == nameAndLevel.length) {
            if (!TextUtils.isEmpty(nameAndLevel[1]) && !"NULL".equals(nameAndLevel[1])) {
                hashMap.put("alarm_name", nameAndLevel[1]);
            }
            if (!TextUtils.isEmpty(nameAndLevel[0])) {
                hashMap.put("alarm_level", nameAndLevel[0]);
            }
        } else {
            if (!TextUtils.isEmpty(nameAndLevel[0])) {
                hashMap.put("alarm_level", nameAndLevel[0]);
            }
        }
    }

    /**
     * Turns the downloaded warnings into rows in tempAlarmItems. It finds each warning's device in
     * deviceMap by device id to fill its number, name, type and type id; with no match those stay
     * "". A table match gives a full row carrying the warning's own level, and otherwise a "NULL"
     * row is kept only for levels 1 to 3. A completed pass clears alarmNumChanged.
     */
    private void buildAlarmRecords(boolean isReadSuccess, int size,
                                   List<WarnInfo> warnList) {
        if (isReadSuccess) {
            // 下面代码是对告警信息进行加工，给告警界面用
            for (int i = 0; i < size; i++) {
                if (!TextUtils
                        .isEmpty(warnList.get(i).getWarnId())
                        && !TextUtils.isEmpty(warnList.get(i)
                        .getReasonId())) {
                    int alarmId = Integer.parseInt(warnList.get(i)
                            .getWarnId());
                    int reasonId = Integer.parseInt(warnList.get(i)
                            .getReasonId());
                    long occuredTime = Long.parseLong(warnList.get(i)
                            .getStartTime());
                    String warnDevID = warnList.get(i).getDeviceId();// 告警的设备ID 用来定位设备
                    String deviceType = "";
                    String deviceName = "";
                    String deviceNum = "";
                    String deviceTypeID = "";
                    // 根据设备编号查询设备
                    if (null != deviceMap && !deviceMap.isEmpty()) {
                        Set<Entry<Integer, DeviceInfo>> deviceEntry = deviceMap
                                .entrySet();
                        // The loop goes through every device rather than stopping at the first
                        // match. It also aborts the whole build, releasing alarmRunning, once the
                        // alarm page is no longer visible.
                        for (Map.Entry<Integer, DeviceInfo> vale : deviceEntry) {
                            // 离开告警界面就退出
                            if (!isAlarmVisible()) {
                                FrameHead.setHead((byte) 0);
                                setAlarmRunning(false);
                                return;
                            }
                            DeviceInfo deviceInfo = vale.getValue();
                            String infoDeviceNum = deviceInfo.getDeviceNum();
                            if (warnDevID.equals(infoDeviceNum)) {
                                deviceName = resolveDeviceName(deviceInfo.getDeviceName(),
                                        deviceInfo.getDeviceNickName(), deviceInfo.getPort(),
                                        deviceInfo.getPhysicalAddress());
                                // 设备类型ID保存
                                deviceTypeID = deviceInfo.getDeviceTypeNo();
                                // 解析出设备类别
                                deviceType = getDeviceTypeByCode(infoDeviceNum, deviceTypeID);
                                deviceNum = infoDeviceNum;
                            }
                        }
                    }
                    String warnLvl = warnList.get(i).getWarnName();
                    String extraArg = warnList.get(i).getExtraArg();
                    // 故障码为空或0 转化为空
                    String faultID = !TextUtils.isEmpty(extraArg) && !"0".equals(extraArg) ? extraArg : "";
                    String warnNo = warnList.get(i).getWarnNo();
                    AttrRangeService alarmServiceLocal = new AttrRangeService(
                            getActivity(), appContext, deviceType);
                    List<SettingBean> alarmListLocal = alarmServiceLocal
                            .getAlarmList(alarmId, reasonId,
                                    occuredTime, 0L);
                    // Each warning opens its own AttrRangeService for the device type and releases
                    // it right after the lookup.
                    alarmServiceLocal.release();

                    if (1 == alarmListLocal.size()) {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("device_num", deviceNum);
                        item.put("alarm_id", ""
                                + alarmListLocal.get(0).getType());
                        item.put("reason_id", ""
                                + alarmListLocal.get(0).getAddress());
                        item.put("alarm_name", alarmListLocal.get(0)
                                .getName());
                        item.put("occured_time", alarmListLocal.get(0)
                                .getMinValue());
                        // Unlike addAlarmEntry, the level here comes from the warning itself, not
                        // from the table's length field.
                        item.put("alarm_level", "" + warnLvl);
                        item.put("clear_time", ""
                                + alarmListLocal.get(0).getMaxValue());
                        if (!TextUtils.isEmpty(alarmListLocal.get(0).getUnit())
                                && alarmListLocal.get(0).getUnit().equals("ADMC")) {
                            item.put("manual_clear", "true");
                        } else {
                            item.put("manual_clear", "false");
                        }
                        item.put("warn_no", warnNo);
                        item.put("clear_flg", "false");
                        item.put("fault_id", faultID);
                        item.put("device_type", deviceType);
                        item.put("device_type_id", deviceTypeID);
                        item.put("device_name", deviceName);
                        tempAlarmItems.add(item);
                    } else {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("device_num", deviceNum);
                        item.put("alarm_id", "" + alarmId);
                        item.put("reason_id", "" + reasonId);
                        item.put("alarm_name", "NULL");
                        item.put("occured_time", AttrRangeService.formatDateTime(occuredTime));
                        item.put("alarm_level", warnLvl);
                        item.put("clear_time", "0");
                        item.put("device_type", deviceType);
                        item.put("device_type_id", deviceTypeID);
                        item.put("device_name", deviceName);
                        item.put("manual_clear", "false");
                        item.put("warn_no", warnNo);
                        item.put("clear_flg", "false");
                        item.put("fault_id", faultID);
                        // Placeholder rows with a level outside 1 to 3 are dropped, matching
                        // addDefaultAlarmEntry.
                        if (isAlarmLevel(warnLvl)) {
                            tempAlarmItems.add(item);
                        }
                    }
                }
            }
            alarmNumChanged = false;
        } else {
            FrameHead.setHead((byte) 0);
        }
    }

    private boolean isAlarmLevel(String warnLvl) {
        return "1".equalsIgnoreCase(warnLvl) || "2".equalsIgnoreCase(warnLvl)
                || "3".equalsIgnoreCase(warnLvl);
    }

    private void checkFirstResponse(int size, boolean isReadSuccess,
                                    List<WarnInfo> warnList) {
        if (1 == size) {
            WarnInfo info = warnList.get(0);
            if (info != null) {
                RegisterData registerData = info.getRegisterData();
                if (registerData != null) {
                    registerData.getErrMsg();
                }
            }
        }
    }

    /**
     * Refills alarmListItems in place. Updating mode copies tempAlarmItems, and normal mode
     * concatenates every device's rows from deviceAlarmMap in the map's iteration order.
     */
    private void buildAlarmList() {
        if (alarmListItems != null) {
            alarmListItems.clear();
        } else {
            alarmListItems = new ArrayList<>();
        }
        if (MyApplication.isUpdating()) {
            for (int m3 = 0; m3 < tempAlarmItems.size(); m3++) {
                alarmListItems.add(tempAlarmItems.get(m3));
            }
        } else {
            for (Map.Entry<DeviceInfo, ArrayList<HashMap<String, String>>> value : deviceAlarmMap.entrySet()) {
                alarmListItems.addAll(value.getValue());
            }
        }
    }

    /**
     * rootView is created once in onCreate. When the fragment's view is recreated, the old
     * parent's children are removed first, because an Android view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup vg = (ViewGroup) rootView.getParent();
        if (vg != null) {
            vg.removeAllViewsInLayout();
        }
        return rootView;
    }

    @Override
    public void onExport() {
    }

    @Override
    public void onFilter() {
    }

    /**
     * Stops the worker looper and the refresh timer, drops view and list references, sets the
     * shared static device lists to null and cancels any task. initDeviceData recreates lists that
     * are null, so a later instance can still fill them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workHandler != null) {
            workHandler.removeCallbacks(alarmRefreshRunnable);
            workHandler.getLooper().quit();
        }
        if (null != refreshHandler) {
            refreshHandler.removeMessages(refreshWhat);
            refreshHandler = null;
        }
        viewPager = null;
        viewList = null;
        currentLayout = null;
        historyLayout = null;
        currentTitleTv = null;
        historyTitleTv = null;
        currentImg = null;
        historyImg = null;
        alarmLevelImg = null;
        clickCircleTv = null;
        criticalLayout = null;
        majorLayout = null;
        minorLayout = null;
        normalLayout = null;
        criticalTv = null;
        majorTv = null;
        minorTv = null;
        normalTv = null;
        appContext = null;
        alarmListItems = null;
        deviceMap = null;
        workHandler = null;
        smartLogger2000List = null;
        // Only the lists that have public setters are reset here.
        clearStaticLists();
        otherDeviceList = null;
        smartPid2000List = null;
        pidList = null;
        groupList = null;
        itemList = null;
        groupNames = null;
        itemLists = null;
        if (alarmDataTask != null) {
            alarmDataTask.cancelFuture(true);
            alarmDataTask = null;
        }
    }

    private void clearStaticLists() {
        setSun2000List(null);
        setDeviceListV1(null);
        setDeviceListV2(null);
        setSun8000V1List(null);
        setDeviceListHA(null);
        setDeviceListV2R2US(null);
        setDeviceListV2R2FE(null);
        setDeviceListV2R2(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    /**
     * Cancelling on pause stops polling reads while the fragment is paused. onResume fires a new
     * tick.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (alarmDataTask != null) {
            alarmDataTask.cancelFuture(true);
            alarmDataTask = null;
        }
        LogUtils.logInfo("###########################onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Acts only on current alarms: it clears showFlag so the next refresh may show progress, then
     * fires a tick if the worker thread exists.
     */
    @Override
    protected void loadData() {
        if (currentPage == 0) {
            showFlag = false;
            if (workHandler != null) {
                scheduleRefresh();
            }
            LogUtils.logInfo("lazyLoad##########isAlarmVisiable()" + isAlarmVisible() + "currentPage" + currentPage + "MyApplication.canSend()" + MyApplication.canSend());
        }
    }

    /**
     * Cancelling on hide keeps a waiting task from starting reads after the fragment is hidden.
     */
    @Override
    protected void onHide() {
        super.onHide();
        if (alarmDataTask != null) {
            alarmDataTask.cancelFuture(true);
            alarmDataTask = null;
        }
        LogUtils.logInfo("onInvisible##########isAlarmVisiable()" + isAlarmVisible() + "currentPage" + currentPage + "MyApplication.canSend()" + MyApplication.canSend());
    }

    /**
     * The alarm page counts as visible only when the main activity is on page 2 and in the
     * foreground. The device loops check this to abort when the user leaves.
     */
    private boolean isAlarmVisible() {
        return SmartLoggerMainActivity.getCurrentPage() == 2
                && SmartLoggerMainActivity.isForeground();
    }

    private boolean pendingFlag = false;
    /**
     * Set by the back key so that refreshes do not pop up the progress dialog; loadData clears it.
     */
    private boolean showFlag = false;
    /**
     * Requests a full rebuild on the next pass and stops alarmRefreshRunnable from starting the
     * level list. It is set by the back key, by a missing device map and by an empty normal-mode
     * result, and dataHandler clears it when rows exist or updating mode is on.
     */
    private boolean keyDownFlag = false;

    /**
     * 当前Fragment在展示的时候按下返回键
     *
     * @param keyCode 功能编码
     * @param event   按键事件
     * @return 始终返回false
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.logInfo("smart logger fragment alarm##############onKeyDown");
        // Back cancels the running task and marks the next pass as a full rebuild without
        // progress. Returning false leaves the key to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showFlag = true;
            keyDownFlag = true;
            if (null != alarmDataTask) {
                alarmDataTask.cancelFuture(true);
                alarmDataTask = null;
            }
            LogUtils.logInfo("onKeyDown###########deviceListNum" + deviceListNum);
            LogUtils.logInfo("onKeyDown###########onKeyDown" + keyDownFlag);
        }
        return false;
    }
}
