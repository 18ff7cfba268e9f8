/*
 * Shows the devices behind a data logger as an expandable list of groups, with background jobs on
 * a HandlerThread keeping it current. loadDataTask and updateTask read the grouped device map from
 * AttrRangeService, sort devices into per-type lists, and build parallel lists of group labels and
 * device lists. mainHandler then copies these into groupList and itemListsStatic, the objects the
 * adapter reads. The refresh cycle runs autoRefreshHandler, GetDataTask, message 3, initData,
 * loadDataTask, message 1, updateTask, message 2 and back to the timer. Most steps act only while
 * isDeviceFragmentVisible holds, and tapping a device opens a screen chosen by its type code.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.FrequencyParamConfig;
import com.huawei.pv.inverterapp.ui.ProtectionParamConfig;
import com.huawei.pv.inverterapp.ui.RegisterItem;
import com.huawei.pv.inverterapp.ui.V3ModelFilter;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.DeviceListAdapter;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumericItemComparator;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * device manage fragment, control the background update device.
 *
 */
public class SmartLoggerFragmentDeviceManage extends BaseFragment {
    /**
     * background task handler
     */
    private Handler workHandler;

    /**
     * context
     */
    private Activity activity;

    /**
     * get data task
     */
    private GetDataTask dataTask;

    /**
     * whether initialize
     */
    private boolean initialized = false;

    /**
     * UI visible flag
     */
    private boolean visibleHint = false;

    /**
     * update thread
     */
    private HandlerThread handlerThread;

    /**
     * data adapter
     */
    private DeviceListAdapter adapter;

    /**
     * data param reader
     */
    private RegisterReader2 paramReader;

    /**
     * layout
     */
    private View layoutView;

    /**
     * value map
     */
    private Map<String, String> valueMap;

    /**
     * group list
     */
    private List<String> groupList;

    /**
     * device info map
     */
    private Map<Integer, DeviceInfo> deviceInfoMap;

    /**
     * IEC103_1 list
     */
    private List<DeviceInfo> iec103_1List = null;

    /**
     * IEC103_2 list
     */
    private List<DeviceInfo> iec103_2List;

    /**
     * IEC103_3 list
     */
    private List<DeviceInfo> iec103_3List;

    /**
     * IEC103_4 list
     */
    private List<DeviceInfo> iec103_4List;

    /**
     * IEC103_5 list
     */
    private List<DeviceInfo> iec103_5List = null;

    /**
     * modbus ammeter list // modbus电表设备链表
     */
    private List<DeviceInfo> modbusAmmeterList;

    /**
     * dlt645 ammeterList
     */
    private List<DeviceInfo> dltEquipList;

    /**
     * 其他(未知)设备
     */
    private List<DeviceInfo> otherDeviceList;

    /**
     * sun2000 V2R2 list
     */
    private static List<DeviceInfo> sun2000V2R2List;

    /**
     * sun2000 V2R2FE list
     */
    private static List<DeviceInfo> sun2000V2R2FEList;

    /**
     * sun2000 V2R2US list
     */
    private static List<DeviceInfo> sun2000V2R2USList;

    /**
     * sun2000 V2R2C01 list
     */
    private static List<DeviceInfo> sun2000V2R2C01List;

    /**
     * sunspec list
     */
    private static List<DeviceInfo> sunSpecList = new ArrayList<>();

    /**
     * devices of the "SUN8000" group key
     */
    private static List<DeviceInfo> sun8000GroupList = new ArrayList<>();

    /**
     * sun2000 fusion home jp list
     */
    private static List<DeviceInfo> sun2000FusionHomeJpList;

    /**
     * sun8000List
     */
    private static List<DeviceInfo> sun8000List;

    /**
     * device list number
     */
    private String deviceListNum = "";

    /**
     * 临时deviceListNum
     */
    private String listNumTemp = "-1";

    /**
     * number of retries
     */
    private int retryCount = 0;

    /**
     * total device count
     */
    private int totalDeviceCount = 0;

    /**
     * whether the logger is SmartLogger1000A
     */
    private boolean isOneThousandA = false;

    /**
     * search dialog
     */
    private LoadingDialog4 loadingDialog;

    /**
     * group name
     */
    private List<String> groupNames;

    /**
     * send instruction
     */
    private RegisterWriter cmdSender;

    /**
     * confirm dialog
     */
    private TipDialog confirmDialog;

    /**
     * auto refresh allowed
     */
    private static boolean firstLoad = true;

    /**
     * whether load
     */
    private static boolean loadingFlag = false;

    /**
     * text view
     */
    private TextView noDeviceView;

    /**
     * device Monitor PID2000 list
     */
    private List<DeviceInfo> pid2000List = null;

    /**
     * IEC101 list
     */
    private List<DeviceInfo> iec101List = null;

    /**
     * list view
     */
    private ExpandableListView expandListView;

    /**
     * custom列表
     */
    private List<DeviceInfo> custom1List = null;

    /**
     * Filled from map key 33537 by fillGroupLists and shown by buildGroups under the Custom2 label
     * when non-empty; clearDatas2 empties it in place.
     */
    private List<DeviceInfo> custom2List = null;

    /**
     * Filled from map key 33538 by fillGroupLists and shown by buildGroups under the Custom3 label
     * when non-empty.
     */
    private List<DeviceInfo> custom3List = null;

    /**
     * Filled from map key 33539 by fillGroupLists and shown by buildGroups under the Custom4 label
     * when non-empty.
     */
    private List<DeviceInfo> custom4List = null;

    /**
     * Filled from map key 33540 by fillGroupLists and shown by buildGroups under the Custom5 label
     * when non-empty.
     */
    private List<DeviceInfo> custom5List = null;

    /**
     * device Monitor sts list
     */
    private List<DeviceInfo> stsList = null;

    /**
     * device Monitor sun2000_v2r1 list
     */
    private static List<DeviceInfo> sun2000V2List;

    /**
     * device Monitor sun2000_v1 list
     */
    private static List<DeviceInfo> sun2000V1List;

    /**
     * device Monitor sun2000_ha list
     */
    private static List<DeviceInfo> sun2000HAList;

    /**
     * device Monitor sun2000_ha_v2 list
     */
    private static List<DeviceInfo> sun2000HAV2List;

    /**
     * 获取设备更新信息,之后刷新设备列表
     */
    Runnable updateTask = new Runnable() {
        // Runs on the worker thread once refreshDeviceData posts it. It rebuilds groupNames and
        // itemLists from a fresh read and sorts each group. While the page is shown it hands off
        // to message 2; otherwise it only rearms the auto-refresh timer. loadingFlag and the
        // InverterConfig loading flag are held true for the whole run and cleared at the end, and
        // updateIdle is set again so the next refresh can be posted.
        @Override
        public void run() {
            setLoading(true);
            if (isDeviceFragmentVisible()) {
                // Head 0 is the device number the click handler treats as the logger itself, so
                // the group read that follows goes to it; the head is changed only while the page
                // is shown.
                FrameHead.setHead((byte) 0);
                LogUtils.logInfo("####5555 DeviceManage setHead = 0");
            }
            InverterConfig.setLoading(true, 89);
            // updateDeviceInfo replaces groupNames and itemLists only when the map it reads is
            // non-empty, so a null or empty read leaves the previous groups in place for message 2
            // to publish.
            updateDeviceInfo(true);
            // Each group's devices end up ordered by NumericItemComparator; the order of the
            // groups themselves stays as updateDeviceInfo built it.
            if (itemLists != null && !itemLists.isEmpty()) {
                for (int i = 0; i < itemLists.size(); i++) {
                    for (int j = 0; j < itemLists.get(i).size(); j++) {
                        for (int k = 0; k < itemLists.get(i).size(); k++) {
                            Collections.sort(itemLists.get(i), new NumericItemComparator());
                        }
                    }
                }
            }
            // mainHandler runs on the main thread, so message 2 is how the rebuilt lists reach the
            // adapter. When the page is hidden nothing is published, and the timer is rearmed for
            // refreshDelay (10000 ms) so polling continues in the background.
            if (mainHandler != null && isDeviceFragmentVisible()) {
                mainHandler.sendEmptyMessage(2);
            } else {
                if (autoRefreshHandler != null) {
                    autoRefreshHandler.removeMessages(autoRefreshWhat);
                    autoRefreshHandler.sendEmptyMessageDelayed(autoRefreshWhat, refreshDelay);
                }
            }
            // Reopens refreshDeviceData for the next run; refreshDeviceData cleared this flag
            // before posting the task.
            updateIdle = true;
            InverterConfig.setLoading(false, 94);
            setLoading(false);
            if (isDeviceFragmentVisible()) {
                FrameHead.setHead((byte) 0);
                LogUtils.logInfo("####6666 DeviceManage setHead = 0");
            }
        }
    };

    /**
     * 是否在更新数据
     */
    private boolean loadIdle = true;

    /**
     * 是否在搜索
     */
    private boolean searchIdle = true;

    /**
     * get smart logger list
     */
    private List<DeviceInfo> smartLoggerList;

    /**
     * smart logger list
     */
    private List<DeviceInfo> slaveLoggerList;

    /**
     * device Monitor pid list
     */
    private List<DeviceInfo> pidList;

    /**
     * device Monitor plc list
     */
    private List<DeviceInfo> plcList;

    /**
     * device Monitor sun2000 V3R1 list
     */
    private static List<DeviceInfo> sun2000V3R1List;

    /**
     * unusedList 不明设备
     */
    private List<DeviceInfo> unusedList;

    /**
     * environmentMonitorList 智能辅助设备
     */
    private List<DeviceInfo> environmentMonitorList;

    /**
     * group List
     */
    private List<List<DeviceInfo>> itemLists;

    /**
     * static group list
     */
    private static List<List<DeviceInfo>> itemListsStatic;

    /**
     * search poll count
     */
    private int searchTimeout = 30;

    /**
     * 自动刷新设备列表间隔 in ms
     */
    private int refreshDelay = 10000;

    /**
     * 自动刷新消息
     */
    private int autoRefreshWhat = 1;

    /**
     * 是否在更新数据
     */
    private boolean updateIdle = true;

    /**
     * 回退
     */
    private boolean clickBackKey = false;

    /**
     * 自动刷新
     */
    private Handler autoRefreshHandler = new Handler() {
        // Timer callback for the auto-refresh cycle; the Handler is bound to the looper of the
        // thread that constructs the fragment. On message autoRefreshWhat it starts a new
        // GetDataTask only when the page is shown, sending is allowed, no full load is running and
        // firstLoad is set. If any of these fails, it checks again after 5000 ms. Exceptions are
        // logged instead of propagating out of the handler.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == autoRefreshWhat) {
                    // A search dialog still open on the shown page is closed whenever the timer
                    // fires, even when no new task is started below.
                    if (isDeviceFragmentVisible()) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    if (isDeviceFragmentVisible() && MyApplication.canSend() && loadIdle
                            && firstLoad) {
                        // The previous GetDataTask is cancelled before the field is replaced, and
                        // the new one is scheduled with zero delay.
                        if (dataTask != null) {
                            dataTask.cancelFuture(true);
                        }
                        dataTask = new GetDataTask();
                        TaskScheduler.scheduleOnce(dataTask, 0);
                    } else {
                        if (autoRefreshHandler != null) {
                            autoRefreshHandler.removeMessages(autoRefreshWhat);
                            // Retries sooner than refreshDelay: the conditions are rechecked every
                            // 5000 ms until the page is shown, sending is allowed and loadIdle is
                            // true.
                            autoRefreshHandler.sendEmptyMessageDelayed(autoRefreshWhat, 5000);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception slDevice auto run:" + e.getMessage());
            }
        }
    };

    /**
     * 消息分发
     */
    private Handler mainHandler = new Handler() {
        // Main-thread side of the background jobs, where each message number is one stage. Message
        // 1 follows loadDataTask and starts updateTask, and message 2 follows updateTask and
        // rearms the timer. Message 3 follows a search or GetDataTask and starts a full reload,
        // message 4 rebuilds on this thread, and message 0 shows the empty view. Any exception is
        // logged and the message is dropped.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 1:
                        LogUtils.logInfo(
                                "##### Handl msg isDeviceFragmentVisiable= " + isDeviceFragmentVisible());
                        if (isDeviceFragmentVisible()) {
                            // Publishes the groups loadDataTask built before the list is made
                            // visible and the adapter redrawn.
                            assignValues();
                            expandListView.setVisibility(View.VISIBLE);
                            noDeviceView.setVisibility(View.GONE);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // The register text GetDataTask stored in listNumTemp becomes the
                            // current list number, and listNumTemp is emptied for the next read.
                            deviceListNum = listNumTemp;
                            listNumTemp = "";
                            LogUtils.logInfo("####### deviceInfoMap.size = " + deviceInfoMap
                                    + " ,deviceListNum= " + deviceListNum);
                            // Chains straight into updateTask, which rereads the device map and
                            // ends with message 2.
                            refreshDeviceData();
                        }
                        break;
                    case 2:
                        LogUtils.logInfo("##### mHandler msg 2 isClickBackKey= " + clickBackKey
                                + ",isDeviceFragmentVisiable= " + isDeviceFragmentVisible());
                        // Hides the progress that initData or startLoading showed, whether or not
                        // the page is still shown.
                        ProgressUtil.hideProgress();
                        if (isDeviceFragmentVisible()) {
                            // When clickBackKey is false, this publishes the lists updateTask
                            // built. Otherwise the lists are cleared and updateDeviceInfo runs
                            // here on the main thread, and the adapter is redrawn without
                            // assignValues.
                            if (!clickBackKey) {
                                assignValues();
                            } else {
                                clearDatas2();
                                LogUtils.logInfo("updateDeviceInfoNew(true) 1111111");
                                updateDeviceInfo(true);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // Rearms the timer, so the next GetDataTask starts refreshDelay (10000
                            // ms) after this refresh completes on the shown page.
                            if (autoRefreshHandler != null) {
                                autoRefreshHandler.removeMessages(autoRefreshWhat);
                                autoRefreshHandler.sendEmptyMessageDelayed(autoRefreshWhat, refreshDelay);
                            }
                            // Retries the full load when a refresh left no shown groups.
                            // retryCount is only ever incremented, so at most three retries happen
                            // over the fragment's life. After the third, further empty results
                            // simply wait for the timer.
                            if (retryCount < 3) {
                                if ((groupList != null && groupList.isEmpty()) || (itemListsStatic != null
                                        && itemListsStatic.isEmpty())) {
                                    retryCount++;
                                    LogUtils.logInfo("######## initData 1111111111");
                                    initData();
                                }
                            }
                        }
                        break;
                    case 3:
                        // Message 3 comes from searchTask and from GetDataTask. It closes the
                        // search dialog and starts a full reload through initData when the page is
                        // shown.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        LogUtils.logInfo("######## initData 222222222");
                        if (isDeviceFragmentVisible()) {
                            initData();
                        }
                        break;
                    case 4:
                        if (isDeviceFragmentVisible()) {
                            // Message 4 does the whole rebuild on the main thread: it clears the
                            // lists, reads the device map, publishes the result and redraws.
                            clearDatas2();
                            LogUtils.logInfo("updateDeviceInfoNew(true) 222222");
                            updateDeviceInfo(true);
                            assignValues();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 0:
                        // Message 0 swaps the list for the no-device text and hides any progress.
                        // Unlike the other cases, it acts even when the page is hidden.
                        expandListView.setVisibility(View.GONE);
                        noDeviceView.setVisibility(View.VISIBLE);
                        ProgressUtil.hideProgress();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception slDevice :" + e.getMessage());
            }
        }
    };

    /**
     * get static group list
     */
    public static List<List<DeviceInfo>> getItemListsStatic() {
        // Returns the shared list object itself, not a copy. It is null after onDestroy until
        // initLists runs in the next onCreate, or until assignValues recreates it.
        return itemListsStatic;
    }

    /**
     * set sunspec list
     */
    public static void setSunSpecList(List<DeviceInfo> sunSpecList) {
        // initLists and clearStaticLists use these static setters to allocate or drop the static
        // lists; the reference is replaced, not copied.
        SmartLoggerFragmentDeviceManage.sunSpecList = sunSpecList;
    }

    /**
     * set static group list
     */
    public static void setItemListsStatic(List<List<DeviceInfo>> itemListsStatic) {
        // Replacing this reference does not update the adapter built in onCreate, which keeps the
        // object it was given; assignValues therefore refills the current object in place.
        SmartLoggerFragmentDeviceManage.itemListsStatic = itemListsStatic;
    }

    /**
     * set sun2000_ha list
     */
    public static void setSun2000HAList(List<DeviceInfo> sun2000HaList) {
        sun2000HAList = sun2000HaList;
    }

    /**
     * set sun2000_ha_v2 list
     */
    public static void setSun2000HAV2List(List<DeviceInfo> sun2000HaV2List) {
        sun2000HAV2List = sun2000HaV2List;
    }

    /**
     * set sun2000_v1 list
     */
    public static void setSun2000V1List(List<DeviceInfo> sun2000v1List) {
        sun2000V1List = sun2000v1List;
    }

    /**
     * fillGroupLists appends map key 32772 into the list set here, so the list must be non-null by
     * then; initLists and clearDatas2 allocate it.
     */
    public static void setSun2000V2List(List<DeviceInfo> sun2000V2List) {
        SmartLoggerFragmentDeviceManage.sun2000V2List = sun2000V2List;
    }

    /**
     * Target of map key 32774 in fillGroupLists.
     */
    public static void setSun2000V2R2List(List<DeviceInfo> sun2000V2R2List) {
        SmartLoggerFragmentDeviceManage.sun2000V2R2List = sun2000V2R2List;
    }

    /**
     * Target of map key 32778 in fillGroupLists.
     */
    public static void setSun2000V2R2FEList(List<DeviceInfo> sun2000V2R2FEList) {
        SmartLoggerFragmentDeviceManage.sun2000V2R2FEList = sun2000V2R2FEList;
    }

    /**
     * Target of map key 32781 in fillGroupLists.
     */
    public static void setSun2000V2R2USList(List<DeviceInfo> sun2000V2R2USList) {
        SmartLoggerFragmentDeviceManage.sun2000V2R2USList = sun2000V2R2USList;
    }

    /**
     * Target of map key 32788 in fillGroupLists.
     */
    public static void setSun2000V2R2C01List(List<DeviceInfo> sun2000V2R2C01List) {
        SmartLoggerFragmentDeviceManage.sun2000V2R2C01List = sun2000V2R2C01List;
    }

    /**
     * Target of map key 33856 in fillGroupLists.
     */
    public static void setSun2000V3R1List(List<DeviceInfo> sun2000V3R1List) {
        SmartLoggerFragmentDeviceManage.sun2000V3R1List = sun2000V3R1List;
    }

    /**
     * Target of map key 34816 in fillGroupLists.
     */
    public static void setSun2000FusionHomeJpList(List<DeviceInfo> sun2000FusionHomeJpList) {
        SmartLoggerFragmentDeviceManage.sun2000FusionHomeJpList = sun2000FusionHomeJpList;
    }

    /**
     * Target of map key 32773 in fillGroupLists; updateDeviceInfo sends the same key to its own
     * local sun8000GroupListNew instead.
     */
    public static void setSun8000List(List<DeviceInfo> sun8000List) {
        SmartLoggerFragmentDeviceManage.sun8000List = sun8000List;
    }

    /**
     * firstLoad gates every GetDataTask start in autoRefreshHandler. onCreate sets it true and
     * onDestroy sets it false, and because it is static the value is shared by all instances.
     */
    public static void setFirstLoad(boolean flag) {
        firstLoad = flag;
    }

    /**
     * start to load
     */
    public void startLoading() {
        // Shows the load progress and fires the auto-refresh message at once rather than after a
        // delay, so a GetDataTask starts as soon as its conditions hold. The progress is hidden
        // later by message 2, or by refreshDeviceData when it cannot run.
        ProgressUtil.hideProgress();
        ProgressUtil.showProgress(activity.getResources().getString(R.string.load_device_param), false);
        LogUtils.logInfo("ProgressUtil.show##########7777777");
        if (autoRefreshHandler != null) {
            autoRefreshHandler.removeMessages(autoRefreshWhat);
            autoRefreshHandler.sendEmptyMessage(autoRefreshWhat);
        }
    }

    /**
     * stop load
     */
    public void stopLoading() {
        // Clears the shared loading flag and cancels pending timer messages; a job already running
        // on the worker thread keeps going.
        InverterConfig.setLoading(false, 75);
        if (autoRefreshHandler != null) {
            autoRefreshHandler.removeMessages(autoRefreshWhat);
        }
    }

    /**
     * get whether load
     *
     * @return boolean true loading
     */
    public static boolean isLoading() {
        // Static so it can be read without an instance. waitForBackgroundTasks and updateTask set
        // it true when a job starts, and loadDataTask, updateTask and GetDataTask clear it when
        // they end.
        return loadingFlag;
    }

    /**
     * set loading flag
     *
     * @param flag load flag
     */
    public static void setLoading(boolean flag) {
        SmartLoggerFragmentDeviceManage.loadingFlag = flag;
    }

    /**
     * 更新设备(如果增加了设备，减少了设备，重新整合设备列表)
     */
    private void updateDeviceInfo(boolean isRefresh) {
        // Rebuilds group labels and device lists into fresh local lists rather than the fields,
        // then swaps them into groupNames and itemLists. Map keys use the same codes the click
        // handler matches against deviceTypeNo; each known key appends to its local list, and
        // unknown keys are dropped. Nothing changes when the map is null or empty. The isRefresh
        // flag is passed straight to getDeviceMountByGroup.
        Map<String, ArrayList<DeviceInfo>> deviceNumMapNew = null;
        deviceNumMapNew = new AttrRangeService(activity, activity).getDeviceMountByGroup(isRefresh, true);
        if (deviceNumMapNew == null || deviceNumMapNew.isEmpty()) {
            return;
        }
        List<DeviceInfo> smartLoggerListNew = new ArrayList<>();
        List<DeviceInfo> slaveLoggerListNew = new ArrayList<>();
        List<DeviceInfo> pidListNew = new ArrayList<>();
        List<DeviceInfo> plcListNew = new ArrayList<>();
        List<DeviceInfo> environmentMonitorListNew = new ArrayList<>();
        List<DeviceInfo> modbusAmmeterListNew = new ArrayList<>();
        List<DeviceInfo> dltEquipListNew = new ArrayList<>();
        List<DeviceInfo> acBoxListNew = new ArrayList<>();
        List<DeviceInfo> iec103_1ListNew = new ArrayList<>();
        List<DeviceInfo> iec103_2ListNew = new ArrayList<>();
        List<DeviceInfo> iec103_3ListNew = new ArrayList<>();
        List<DeviceInfo> iec103_4ListNew = new ArrayList<>();
        List<DeviceInfo> iec103_5ListNew = new ArrayList<>();
        List<DeviceInfo> custom1ListNew = new ArrayList<>();
        List<DeviceInfo> custom2ListNew = new ArrayList<>();
        List<DeviceInfo> custom3ListNew = new ArrayList<>();
        List<DeviceInfo> custom4ListNew = new ArrayList<>();
        List<DeviceInfo> custom5ListNew = new ArrayList<>();
        List<DeviceInfo> stsListNew = new ArrayList<>();

        List<DeviceInfo> sun2000FusionHomeJpListNew = new ArrayList<>();

        List<DeviceInfo> sun2000V2r3ListNew = new ArrayList<>();
        List<DeviceInfo> sun2000V2r2ListNew = new ArrayList<>();
        List<DeviceInfo> sun2000V2r2FeListNew = new ArrayList<>();
        List<DeviceInfo> sun2000V2r2UsListNew = new ArrayList<>();
        List<DeviceInfo> sun2000V2r2C01ListNew = new ArrayList<>();
        List<DeviceInfo> sun2000V1ListNew = new ArrayList<>();
        List<DeviceInfo> sun2000HaListNew = new ArrayList<>();
        List<DeviceInfo> sun2000HaV2ListNew = new ArrayList<>();
        List<DeviceInfo> sun2000V3R1ListNew = new ArrayList<>();
        List<DeviceInfo> sun8000GroupListNew = new ArrayList<>();
        List<DeviceInfo> pid2000ListNew = new ArrayList<>();
        String deviceNumNew = "0";
        Iterator<Map.Entry<String, ArrayList<DeviceInfo>>> it = deviceNumMapNew.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, ArrayList<DeviceInfo>> entry = it.next();
            deviceNumNew = entry.getKey();
            ArrayList<DeviceInfo> groupValue = entry.getValue();
            if (groupValue != null && !groupValue.isEmpty()) {
                // Keys are tested in order and the first match wins; key 0 goes to the logger
                // list. equalsIgnoreCase on digit-only keys behaves like plain equality.
                if (deviceNumNew.equalsIgnoreCase("0")) {
                    smartLoggerListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33280")) {
                    slaveLoggerListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32771")) {
                    sun2000V1ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32772")) {
                    sun2000V2r3ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32774")) {
                    sun2000V2r2ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32778")) {
                    sun2000V2r2FeListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32781")) {
                    sun2000V2r2UsListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32788")) {
                    sun2000V2r2C01ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32779")) {
                    sun2000HaListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32786")) {
                    sun2000HaV2ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33856")) {
                    sun2000V3R1ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("32773")) {
                    sun8000GroupListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33037")) {
                    pidListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("36864")) {
                    pid2000ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33036")) {
                    plcListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33031")) {
                    environmentMonitorListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33033")) {
                    modbusAmmeterListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33569")) {
                    dltEquipListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33552")) {
                    iec103_1ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33553")) {
                    iec103_2ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33554")) {
                    iec103_3ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33555")) {
                    iec103_4ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33556")) {
                    iec103_5ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33536")) {
                    custom1ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33537")) {
                    custom2ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33538")) {
                    custom3ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33539")) {
                    custom4ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33540")) {
                    custom5ListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("34816")) {
                    sun2000FusionHomeJpListNew.addAll(groupValue);
                } else if (deviceNumNew.equalsIgnoreCase("33571")) {
                    stsListNew.addAll(groupValue);
                }
            } else {
                // Null or empty groups are only logged. Unlike fillGroupLists, keys matching no
                // branch above are dropped rather than collected as other devices.
                LogUtils.logInfo("updateDeviceInfoNew entry.getValue() is null!");
            }
        }

        if (isDeviceFragmentVisible()) {
            FrameHead.setHead((byte) 0);
        }

        // groupNames and itemLists are replaced only after all groups are added. Each add below also
        // needs the tab visible, so leaving the tab mid-update leaves them partly or fully empty.
        List<String> groupListTmp = new ArrayList<>();
        List<List<DeviceInfo>> itemListTmp = new ArrayList<>();
        // The logger group is inserted at index 0 and the secondary logger group at index 1, so
        // they lead the list. Every later group is appended in this fixed order, not in map order.
        if (!smartLoggerListNew.isEmpty() && isDeviceFragmentVisible()) {
            // isOneThousandA is read from MyApplication in initData and picks which of the two
            // logger labels heads the list.
            if (this.isOneThousandA) {
                groupListTmp.add(0, "SmartLogger1000A");
            } else {
                groupListTmp.add(0, "SmartLogger2000");
            }
            itemListTmp.add(0, smartLoggerListNew);
        }
        if (!slaveLoggerListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add(1, "SmartLogger");
            itemListTmp.add(1, slaveLoggerListNew);
        }
        if (!pid2000ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SmartPID2000");
            itemListTmp.add(pid2000ListNew);
        }
        if (!pidListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("PID");
            itemListTmp.add(pidListNew);
        }
        if (!plcListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("MBUS");
            itemListTmp.add(plcListNew);
        }
        if (!environmentMonitorListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add(getString(R.string.environment_monitor));
            itemListTmp.add(environmentMonitorListNew);
        }
        if (!modbusAmmeterListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add(getString(R.string.modbus_ammeter));
            itemListTmp.add(modbusAmmeterListNew);
        }
        if (!dltEquipListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add(getString(R.string.t645_ammeter));
            itemListTmp.add(dltEquipListNew);
        }
        if (!acBoxListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("ACBox");
            itemListTmp.add(acBoxListNew);
        }
        if (!iec103_1ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("IEC103_1");
            itemListTmp.add(iec103_1ListNew);
        }
        if (!iec103_2ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("IEC103_2");
            itemListTmp.add(iec103_2ListNew);
        }
        if (!iec103_3ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("IEC103_3");
            itemListTmp.add(iec103_3ListNew);
        }
        if (!iec103_4ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("IEC103_4");
            itemListTmp.add(iec103_4ListNew);
        }
        if (!iec103_5ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("IEC103_5");
            itemListTmp.add(iec103_5ListNew);
        }
        if (!custom1ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("Custom1");
            itemListTmp.add(custom1ListNew);
        }
        if (!custom2ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("Custom2");
            itemListTmp.add(custom2ListNew);
        }
        if (!custom3ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("Custom3");
            itemListTmp.add(custom3ListNew);
        }
        if (!custom4ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("Custom4");
            itemListTmp.add(custom4ListNew);
        }
        if (!custom5ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("Custom5");
            itemListTmp.add(custom5ListNew);
        }

        // Inverter-family labels carry the group size, so a group of 3 devices gets a label ending
        // in (3). The count is fixed when the label is built and does not follow later changes to
        // the list.
        if (!sun2000V1ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000V1(" + sun2000V1ListNew.size() + ")");
            itemListTmp.add(sun2000V1ListNew);
        }
        if (!sun2000V2r3ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000V2(" + sun2000V2r3ListNew.size() + ")");
            itemListTmp.add(sun2000V2r3ListNew);
        }
        if (!sun2000V2r2ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000V2R2(" + sun2000V2r2ListNew.size() + ")");
            itemListTmp.add(sun2000V2r2ListNew);
        }
        if (!sun2000V2r2FeListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000V2R2FE(" + sun2000V2r2FeListNew.size() + ")");
            itemListTmp.add(sun2000V2r2FeListNew);
        }
        if (!sun2000V2r2UsListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000V2R2US(" + sun2000V2r2UsListNew.size() + ")");
            itemListTmp.add(sun2000V2r2UsListNew);
        }
        if (!sun2000V2r2C01ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000V2R2C01(" + sun2000V2r2C01ListNew.size() + ")");
            itemListTmp.add(sun2000V2r2C01ListNew);
        }
        if (!sun2000HaListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000HA(" + sun2000HaListNew.size() + ")");
            itemListTmp.add(sun2000HaListNew);
        }
        if (!sun2000HaV2ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000HAV2R1(" + sun2000HaV2ListNew.size() + ")");
            itemListTmp.add(sun2000HaV2ListNew);
        }
        if (!sun2000V3R1ListNew.isEmpty() && isDeviceFragmentVisible()) {
            groupListTmp.add("SUN2000V3R1(" + sun2000V3R1ListNew.size() + ")");
            itemListTmp.add(sun2000V3R1ListNew);
        }
        if (!sun8000GroupListNew.isEmpty() && isDeviceFragmentVisible()) {
            LogUtils.logInfo("add Sun8000 group");
            groupListTmp.add("SUN8000(" + sun8000GroupListNew.size() + ")");
            itemListTmp.add(sun8000GroupListNew);
        }
        if (!sun2000FusionHomeJpListNew.isEmpty() && isDeviceFragmentVisible()) {
            LogUtils.logInfo("add Sun2000 fusion home jp");
            groupListTmp.add("SUN2000FUSIONHOMEJP(" + sun2000FusionHomeJpListNew.size() + ")");
            itemListTmp.add(sun2000FusionHomeJpListNew);
        }
        if (!stsListNew.isEmpty() && isDeviceFragmentVisible()) {
            LogUtils.logInfo("add Sts");
            groupListTmp.add("STS(" + stsListNew.size() + ")");
            itemListTmp.add(stsListNew);
        }
        // Both references are swapped inside the same monitor that assignValues holds, so the main
        // thread copies either the old pair or the new pair, never one of each.
        synchronized (this) {
            groupNames = groupListTmp;
            itemLists = itemListTmp;
        }
        LogUtils.logInfo("updateDeviceInfoNew groupListTmp.size= " + groupListTmp.size());
        LogUtils.logInfo("updateDeviceInfoNew itemListTmp.size= " + itemListTmp.size());
    }

    /**
     * isDeviceFragmentVisiable
     */
    private boolean isDeviceFragmentVisible() {
        // Requires SmartLoggerMainActivity to report page index 3 and to be in the foreground; the
        // fragment's own visible hint is not consulted. setUserVisibleHint sets the page to 3
        // before calling initData so that this check can pass.
        return SmartLoggerMainActivity.getCurrentPage()
                == 3 && SmartLoggerMainActivity.isForeground();
    }

    /**
     * Covers the case where the tab was marked visible before onCreate made the adapter. In that
     * case setUserVisibleHint could not load and left initialized false, so the first load starts
     * here once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (!initialized && visibleHint) {
            LogUtils.logInfo("######## initData 444444444");
            initData();
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds what the jobs need once per instance: the layout, inflated here so onCreateView can
     * reuse it, plus the lists, the register reader, the worker HandlerThread and its Handler, and
     * the adapter bound to groupList and itemListsStatic. initLists must run before the adapter is
     * created so the adapter receives the freshly allocated lists. The child click handler routes
     * each device to its screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // firstLoad is static, so this reopens the auto-refresh gate that an earlier instance's
        // onDestroy closed.
        SmartLoggerFragmentDeviceManage.setFirstLoad(true);
        activity = getActivity();
        dataTask = new GetDataTask();
        cmdSender = new RegisterWriter();
        // Inflated against the activity's viewPager without being attached; onCreateView later
        // returns this same view.
        layoutView = activity.getLayoutInflater().inflate(R.layout.smart_logger_fragment_devicemanage,
                (ViewGroup) activity.findViewById(R.id.viewPager), false);
        expandListView = (ExpandableListView) layoutView.findViewById(R.id.expand_listview);
        initLists();
        paramReader = new RegisterReader2();
        // The worker thread runs loadDataTask, updateTask and searchTask one at a time;
        // setUserVisibleHint replaces it each time the tab becomes visible.
        handlerThread = new HandlerThread("getDeviceList");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        // The adapter keeps these two list objects. assignValues refills them in place, which is
        // how new data appears after notifyDataSetChanged.
        adapter = new DeviceListAdapter(activity, groupList, itemListsStatic);
        expandListView.setAdapter(adapter);
        expandListView.setGroupIndicator(null);
        expandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Opens the screen for the tapped device. Type codes are checked in a fixed order, and
            // codes accepted by DeviceCapabilityService.isVersionSupported never reach the
            // branches after it. The type name, and for inverters the equipment version, are
            // stored in MyApplication before the screen starts. With an empty type code, only
            // device number 0 opens anything. The method returns false in every case, so the tap
            // is not reported as consumed.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Rapid repeated taps are ignored so the same screen is not started twice.
                if (ClickDebouncer.isRapidClick()) {
                    return false;
                }
                InverterConfig.setLoading(false, 86);
                DeviceInfo deviceInfo = null;
                try {
                    // Reads from itemListsStatic, the list the adapter shows, not from itemLists.
                    // An out-of-range index or a null list is caught, logged and treated as no
                    // device.
                    deviceInfo = itemListsStatic.get(groupPosition).get(childPosition);
                } catch (Exception e) {
                    LogUtils.logInfo("OnChildClickListener fail: " + e.getMessage());
                }
                if (deviceInfo == null) {
                    return false;
                }
                String deviceNumber = deviceInfo.getDeviceNum();
                String deviceTypeNo = deviceInfo.getDeviceTypeNo();
                LogUtils.logInfo("deviceTypeNo===" + deviceTypeNo);
                try {
                    // The frame head becomes the device number truncated to one byte, so "5" gives
                    // 5 and "300" gives 44. A non-numeric number is logged, and the head keeps its
                    // previous value.
                    FrameHead.setHead((byte) Integer.parseInt(deviceNumber));
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("set change device and set head NumberFormatException:" + e.getMessage());
                }
                if (!TextUtils.isEmpty(deviceTypeNo)) {
                    // Checked before the inverter branch, so these two codes open their own
                    // screens even if isVersionSupported would accept them.
                    if (deviceTypeNo.equalsIgnoreCase("33031")) {
                        MyApplication.setDeviceTypeName("EMI");
                        Intent intent = new Intent(getActivity(), EniEntranceActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        // sts
                    } else if (deviceTypeNo.equalsIgnoreCase("33571")) {
                        MyApplication.setDeviceTypeName("STS");
                        Intent intent = new Intent(getActivity(), StsMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                    } else if (DeviceCapabilityService.isVersionSupported(deviceTypeNo)) {
                        MyApplication.setDeviceTypeName("SUN2000");
                        if (deviceTypeNo.equalsIgnoreCase("32771")) {
                            MyApplication.setEquipVersion("v1");
                            MyApplication.setDeviceTypeName("SUN2000V1");
                        } else if (deviceTypeNo.equalsIgnoreCase("33856")) {
                            MyApplication.setEquipVersion("v3");
                            MyApplication.setDeviceTypeName("SUN2000V3R1");
                        } else if (deviceTypeNo.equalsIgnoreCase("32786")) {
                            MyApplication.setEquipVersion("v3");
                            MyApplication.setDeviceTypeName("SUN2000HAV2R1");
                        } else if (deviceTypeNo.equalsIgnoreCase("34816")) {
                            MyApplication.setEquipVersion("v3");
                            MyApplication.setDeviceTypeName("SUN2000FUSIONHOMEJP");
                        } else {
                            MyApplication.setEquipVersion("v2");
                            MyApplication.setDeviceTypeName("SUN2000V2");
                        }
                        // Loads register tables for the chosen device before the inverter screen
                        // opens, using the type name just stored.
                        prepareDeviceFeatures(SmartLoggerFragmentDeviceManage.this.getContext(), deviceInfo);
                        Intent intent = new Intent(getActivity(), InverterateMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo("SUN2000 DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion()
                                + deviceInfo.getHardwareVersion());
                    } else if (deviceTypeNo.equalsIgnoreCase("32773")) {
                        // Reached only when isVersionSupported rejects 32773.
                        MyApplication.setDeviceTypeName("SUN8000V1");
                        MyApplication.setEquipVersion("v1");
                        Intent intent = new Intent(getActivity(), InverterateMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo("SUN8000 DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                    } else if (deviceTypeNo.equalsIgnoreCase("32779")) {
                        MyApplication.setDeviceTypeName("SUN2000HA");
                        MyApplication.setEquipVersion("v2");
                        Intent intent = new Intent(getActivity(), InverterateMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo("SUN2000HA DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                    } else if (deviceNumber != null
                            && Integer.parseInt(deviceNumber) == 0) {
                        MyApplication.setDeviceTypeName("SmartLogger2000");
                        Intent intent = new Intent(getActivity(), MountSmartLoggerMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo(
                                "SMART_LOGGER DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                    } else if (deviceTypeNo.equalsIgnoreCase("33033")) {
                        MyApplication.setDeviceTypeName("PowerMeter");
                        Intent intent = new Intent(getActivity(), AmmeterMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo("POWER_METER DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                    } else if (deviceTypeNo.equalsIgnoreCase("33569")) {
                        MyApplication.setDeviceTypeName("DLTEQUIP");
                        Intent intent = new Intent(getActivity(), AmmeterMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo("DLT645_TYPE DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                    } else if (deviceTypeNo.equalsIgnoreCase("33037")
                            || deviceTypeNo.equalsIgnoreCase("36864")) {
                        MyApplication.setDeviceTypeName("PID");
                        Intent intent = new Intent(getActivity(), PIDMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo("PID DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                    } else if (deviceTypeNo.equalsIgnoreCase("33036")) {
                        MyApplication.setDeviceTypeName("PLC");
                        Intent intent = new Intent(getActivity(), PLCMainActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo("PLC DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                    } else if (deviceTypeNo.equalsIgnoreCase("33536")
                            || deviceTypeNo.equalsIgnoreCase("33537")
                            || deviceTypeNo.equalsIgnoreCase("33538")
                            || deviceTypeNo.equalsIgnoreCase("33539")
                            || deviceTypeNo.equalsIgnoreCase("33540")) {
                        // The five custom codes share one screen; the IEC103 codes below open the
                        // same screen under a different type name.
                        MyApplication.setDeviceTypeName("CustomDefind");
                        Intent intent = new Intent(getActivity(), CustomDefineActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        getActivity().startActivity(intent);
                        LogUtils.logInfo(
                                "CUSTOM_DEFIND DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                        // IEC103
                    } else
                    // 第一路IEC103
                    {
                        // A type code matching none of these tests falls through and opens
                        // nothing.
                        if (deviceTypeNo.equalsIgnoreCase("33552")
                                // 第二路IEC103
                                || deviceTypeNo.equalsIgnoreCase("33553")
                                // 第三路IEC103
                                || deviceTypeNo.equalsIgnoreCase("33554")
                                // 第四路IEC103
                                || deviceTypeNo.equalsIgnoreCase("33555")
                                // 第五路IEC103
                                || deviceTypeNo.equalsIgnoreCase("33556")) {
                            MyApplication.setDeviceTypeName("IECDefind");
                            Intent intent = new Intent(getActivity(), CustomDefineActivity.class);
                            intent.putExtra("deviceInfo", deviceInfo);
                            getActivity().startActivity(intent);
                            LogUtils.logInfo(
                                    "IEC_DEFIND DeviceSoftwareVersion:" + deviceInfo.getDeviceSoftVersion());
                        }
                    }
                } else if (deviceNumber != null
                        && Integer.parseInt(deviceNumber) == 0) {
                    // smart logger设备类型为空，设备编号为0
                    LogUtils.logInfo("enter device monitor->smartlogger page");
                    MyApplication.setDeviceTypeName("SmartLogger2000");
                    Intent intent = new Intent(getActivity(), MountSmartLoggerMainActivity.class);
                    intent.putExtra("deviceInfo", deviceInfo);
                    getActivity().startActivity(intent);
                }
                return false;
            }
        });
        noDeviceView = (TextView) layoutView.findViewById(R.id.no_device_handle);
    }

    /**
     * 进入逆变器页面前准备设备配置
     */
    public void prepareDeviceFeatures(Context c, DeviceInfo deviceInfo) {
        // Resets RegisterItem's items and reloads them for the device about to open. It depends on
        // MyApplication's device type name being set first. The protection register config loads
        // only for the fusion type name, the frequency config only when the soft type id is 8448,
        // and the V3 model items load in every case.
        RegisterItem.clearItems();
        if (MyApplication.getDeviceTypeName().equals("SUN2000FUSIONHOMEJP")) {
            new ProtectionParamConfig().loadRegisterConfig(c);
        }
        if (deviceInfo.getSoftTypeId() == 8448) {
            new FrequencyParamConfig().loadFrequencyConfig(c);
        }
        new V3ModelFilter().loadV3ModelItems(c);
    }

    /**
     * Records the hint. Each time the tab becomes visible after onCreate, it restarts the worker
     * thread and starts a load. quitSafely lets the old thread finish messages already due before
     * it stops, and later posts go to the new Handler. Before onCreate the adapter is null, so
     * initialized stays false and onActivityCreated does the load instead. Becoming hidden changes
     * only visibleHint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visibleHint = isVisibleToUser;
        if (isVisibleToUser) {
            if (adapter != null) {
                LogUtils.logInfo("setUserVisibleHint");
                // 重新初始化线程
                if (handlerThread != null) {
                    handlerThread.quitSafely();
                }
                handlerThread = new HandlerThread("getDeviceList");
                handlerThread.start();
                workHandler = new Handler(handlerThread.getLooper());
                // Sets page 3 before initData so isDeviceFragmentVisible can pass while the
                // activity is in the foreground.
                SmartLoggerMainActivity.setCurrentPage(3);
                LogUtils.logInfo("######## initData 555555555555");
                initData();
                initialized = true;
            } else {
                initialized = false;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Returns the view inflated in onCreate instead of inflating again. A View can have only one
     * parent, so if it is still attached from an earlier onCreateView, its old parent's children
     * are removed first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup viewGroup = (ViewGroup) layoutView.getParent();
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
        }
        return layoutView;
    }

    /**
     * fill group list
     */
    private void fillGroupLists(Iterator<Map.Entry<String, ArrayList<DeviceInfo>>> it) {
        // Appends each group from the map into the field list for its key, without clearing first;
        // loadDataTask therefore runs clearDatas2 right before calling it. Keys match ignoring
        // case, and the single non-numeric key fills sun8000GroupList. Keys matching no branch go
        // to otherDeviceList, which buildGroups counts but never displays. Null or empty groups
        // are only logged.
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<DeviceInfo>> entry = it.next();
            String deviceNum = entry.getKey();
            ArrayList<DeviceInfo> groupValue = entry.getValue();
            if (groupValue != null && !groupValue.isEmpty()) {
                if (deviceNum.equalsIgnoreCase("0")) {
                    smartLoggerList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33280")) {
                    slaveLoggerList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32771")) {
                    sun2000V1List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32772")) {
                    sun2000V2List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32774")) {
                    sun2000V2R2List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32778")) {
                    sun2000V2R2FEList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32781")) {
                    sun2000V2R2USList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32788")) {
                    sun2000V2R2C01List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32779")) {
                    sun2000HAList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32786")) {
                    sun2000HAV2List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33856")) {
                    sun2000V3R1List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("34816")) {
                    sun2000FusionHomeJpList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33037")) {
                    LogUtils.logInfo("PID_TYPE groupValue.size = " + groupValue.size());
                    pidList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("36864")) {
                    LogUtils.logInfo("PID2000_TYPE groupValue.size = " + groupValue.size());
                    pid2000List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33036")) {
                    plcList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33031")) {
                    environmentMonitorList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33033")) {
                    modbusAmmeterList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33569")) {
                    dltEquipList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33552")) {
                    iec103_1List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33553")) {
                    iec103_2List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33554")) {
                    iec103_3List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33555")) {
                    iec103_4List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33556")) {
                    iec103_5List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33536")) {
                    custom1List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33537")) {
                    custom2List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33538")) {
                    custom3List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33539")) {
                    custom4List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33540")) {
                    custom5List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("SUN8000")) {
                    sun8000GroupList.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("32773")) {
                    sun8000List.addAll(groupValue);
                } else if (deviceNum.equalsIgnoreCase("33571")) {
                    stsList.addAll(groupValue);
                } else {
                    otherDeviceList.addAll(groupValue);
                }
            } else {
                LogUtils.logInfo("SmartLoggerFragmentDeviceManage entry.getValue() is null!");
            }
        }
    }

    /**
     * build group
     */
    private void buildGroups() {
        // Turns the filled field lists into groupNames and itemLists, skipping empty ones, and
        // adds each shown group's size, plus unusedList and otherDeviceList, to totalDeviceCount.
        // The lists added are the field lists themselves, so a later clearDatas2 empties them
        // wherever they are referenced. It expects groupNames and itemLists to start empty, as
        // clearDatas2 leaves them.
        if (smartLoggerList != null && !(smartLoggerList.isEmpty())) {
            LogUtils.logInfo("add smartLogger group" + smartLoggerList.size());
            if (isOneThousandA) {
                groupNames.add(0, "SmartLogger1000A");
            } else {
                groupNames.add(0, "SmartLogger2000");
            }
            itemLists.add(0, smartLoggerList);
            totalDeviceCount += smartLoggerList.size();
        }
        if (slaveLoggerList != null && !(slaveLoggerList.isEmpty())) {
            LogUtils.logInfo("add slaveLogger group" + slaveLoggerList.size());
            // Index 1 places the secondary logger group right after the main logger group.
            groupNames.add(1, "SmartLogger");
            itemLists.add(1, slaveLoggerList);
            totalDeviceCount += slaveLoggerList.size();
        }
        if (pid2000List != null && !(pid2000List.isEmpty())) {
            LogUtils.logInfo("add pid2000 group" + pid2000List.size());
            groupNames.add("SmartPID2000");
            itemLists.add(pid2000List);
            totalDeviceCount += pid2000List.size();
        }
        if (pidList != null && !(pidList.isEmpty())) {
            LogUtils.logInfo("add pids group" + pidList.size());
            groupNames.add("PID");
            itemLists.add(pidList);
            totalDeviceCount += pidList.size();
        }
        if (plcList != null && !(plcList.isEmpty())) {
            LogUtils.logInfo("add plcs group" + plcList.size());
            groupNames.add("MBUS");
            itemLists.add(plcList);
            totalDeviceCount += plcList.size();
        }
        // add 环境监视仪
        if (environmentMonitorList != null && !(environmentMonitorList.isEmpty())) {
            // Besides adding the group, this branch picks which monitor's ID InverterConfig
            // stores. That lookup reads registers, and it runs on the worker thread because
            // buildGroups is called from loadDataTask.
            LogUtils.logInfo("add environmentMonitor group" + environmentMonitorList.size());
            groupNames.add(getString(R.string.environment_monitor));
            itemLists.add(environmentMonitorList);
            totalDeviceCount += environmentMonitorList.size();
            // 查找环境监视仪的设备ID
            InverterConfig.setEnvironmentMonitorId(findEnvironmentMonitorId());
        }

        // add modbus电表设备
        if (modbusAmmeterList != null && !(modbusAmmeterList.isEmpty())) {
            LogUtils.logInfo("add powerMeters group" + modbusAmmeterList.size());
            groupNames.add(getString(R.string.modbus_ammeter));
            itemLists.add(modbusAmmeterList);
            totalDeviceCount += modbusAmmeterList.size();
        }

        // add dlt645电表设备
        if (dltEquipList != null && !(dltEquipList.isEmpty())) {
            LogUtils.logInfo("add dltEquip group" + dltEquipList.size());
            groupNames.add(getString(R.string.t645_ammeter));
            itemLists.add(dltEquipList);
            totalDeviceCount += dltEquipList.size();
        }

        // add 不明设备
        if (unusedList != null && !(unusedList.isEmpty())) {
            // Unknown devices are counted in the total but never shown, and the list is emptied
            // right after counting.
            totalDeviceCount += unusedList.size();
            unusedList.clear();
        }

        if (iec101List != null && !(iec101List.isEmpty())) {
            LogUtils.logInfo("add iec101 group" + iec101List.size());
            groupNames.add("IEC101");
            itemLists.add(iec101List);
            totalDeviceCount += iec101List.size();
        }

        if (iec103_1List != null && !(iec103_1List.isEmpty())) {
            LogUtils.logInfo("add iec103_1 group" + iec103_1List.size());
            groupNames.add("IEC103_1");
            itemLists.add(iec103_1List);
            totalDeviceCount += iec103_1List.size();
        }

        if (iec103_2List != null && !(iec103_2List.isEmpty())) {
            LogUtils.logInfo("add iec103_2 group" + iec103_2List.size());
            groupNames.add("IEC103_2");
            itemLists.add(iec103_2List);
            totalDeviceCount += iec103_2List.size();
        }

        if (iec103_3List != null && !(iec103_3List.isEmpty())) {
            LogUtils.logInfo("add iec103_3 group" + iec103_3List.size());
            groupNames.add("IEC103_3");
            itemLists.add(iec103_3List);
            totalDeviceCount += iec103_3List.size();
        }

        if (iec103_4List != null && !(iec103_4List.isEmpty())) {
            LogUtils.logInfo("add iec103_4 group" + iec103_4List.size());
            groupNames.add("IEC103_4");
            itemLists.add(iec103_4List);
            totalDeviceCount += iec103_4List.size();
        }

        if (iec103_5List != null && !(iec103_5List.isEmpty())) {
            LogUtils.logInfo("add iec103_5 group" + iec103_5List.size());
            groupNames.add("IEC103_5");
            itemLists.add(iec103_5List);
            totalDeviceCount += iec103_5List.size();
        }

        if (custom1List != null && !(custom1List.isEmpty())) {
            LogUtils.logInfo("add customDefind1 group" + custom1List.size());
            groupNames.add("Custom1");
            itemLists.add(custom1List);
            totalDeviceCount += custom1List.size();
        }

        if (custom2List != null && !(custom2List.isEmpty())) {
            LogUtils.logInfo("add customDefind2 group" + custom2List.size());
            groupNames.add("Custom2");
            itemLists.add(custom2List);
            totalDeviceCount += custom2List.size();
        }

        if (custom3List != null && !(custom3List.isEmpty())) {
            LogUtils.logInfo("add customDefind3 group" + custom3List.size());
            groupNames.add("Custom3");
            itemLists.add(custom3List);
            totalDeviceCount += custom3List.size();
        }
        if (custom4List != null && !(custom4List.isEmpty())) {
            LogUtils.logInfo("add customDefind4 group" + custom4List.size());
            groupNames.add("Custom4");
            itemLists.add(custom4List);
            totalDeviceCount += custom4List.size();
        }

        if (custom5List != null && !(custom5List.isEmpty())) {
            LogUtils.logInfo("add customDefind5 group" + custom5List.size());
            groupNames.add("Custom5");
            itemLists.add(custom5List);
            totalDeviceCount += custom5List.size();
        }

        if (otherDeviceList != null && !(otherDeviceList.isEmpty())) {
            // Other devices add to the total only; no group is created for them.
            LogUtils.logInfo("otherDevice" + otherDeviceList.size());
            totalDeviceCount += otherDeviceList.size();
        }

        if (sun2000V1List != null && !(sun2000V1List.isEmpty())) {
            LogUtils.logInfo("add SUN2000V1 group" + sun2000V1List.size());
            // Like the refresh path, labels from here on include the group size in parentheses, so
            // four devices give a label ending in (4).
            groupNames.add("SUN2000V1(" + sun2000V1List.size() + ")");
            itemLists.add(sun2000V1List);
            totalDeviceCount += sun2000V1List.size();
        }

        if (sun2000V2List != null && !(sun2000V2List.isEmpty())) {
            LogUtils.logInfo("add sun2000V2R1 group" + sun2000V2List.size());
            groupNames.add("SUN2000V2(" + sun2000V2List.size() + ")");
            itemLists.add(sun2000V2List);
            totalDeviceCount += sun2000V2List.size();
        }

        if (sun2000V2R2List != null && !(sun2000V2R2List.isEmpty())) {
            LogUtils.logInfo("add sun2000V2R2 group" + sun2000V2R2List.size());
            groupNames.add("SUN2000V2R2(" + sun2000V2R2List.size() + ")");
            itemLists.add(sun2000V2R2List);
            totalDeviceCount += sun2000V2R2List.size();
        }

        if (sun2000V2R2FEList != null && !(sun2000V2R2FEList.isEmpty())) {
            LogUtils.logInfo("add sun2000V2R2FE group" + sun2000V2R2FEList.size());
            groupNames.add("SUN2000V2R2FE(" + sun2000V2R2FEList.size() + ")");
            itemLists.add(sun2000V2R2FEList);
            totalDeviceCount += sun2000V2R2FEList.size();
        }

        if (sun2000V2R2USList != null && !(sun2000V2R2USList.isEmpty())) {
            LogUtils.logInfo("add sun2000V2R2US group" + sun2000V2R2USList.size());
            groupNames.add("SUN2000V2R2US(" + sun2000V2R2USList.size() + ")");
            itemLists.add(sun2000V2R2USList);
            totalDeviceCount += sun2000V2R2USList.size();
        }

        if (sun2000V2R2C01List != null && !(sun2000V2R2C01List.isEmpty())) {
            LogUtils.logInfo("add sun2000V2R2LOW group" + sun2000V2R2C01List.size());
            groupNames.add("SUN2000V2R2C01(" + sun2000V2R2C01List.size() + ")");
            itemLists.add(sun2000V2R2C01List);
            totalDeviceCount += sun2000V2R2C01List.size();
        }

        if (sun2000HAList != null && !(sun2000HAList.isEmpty())) {
            LogUtils.logInfo("add sun2000HA group" + sun2000HAList.size());
            groupNames.add("SUN2000HA(" + sun2000HAList.size() + ")");
            itemLists.add(sun2000HAList);
            totalDeviceCount += sun2000HAList.size();
        }

        if (sun2000HAV2List != null && !(sun2000HAV2List.isEmpty())) {
            LogUtils.logInfo("add sun2000HAV2 group" + sun2000HAV2List.size());
            groupNames.add("SUN2000HAV2R1(" + sun2000HAV2List.size() + ")");
            itemLists.add(sun2000HAV2List);
            totalDeviceCount += sun2000HAV2List.size();
        }

        if (sun2000V3R1List != null && !(sun2000V3R1List.isEmpty())) {
            LogUtils.logInfo("add sun2000V3R1 group" + sun2000V3R1List.size());
            groupNames.add("SUN2000V3R1(" + sun2000V3R1List.size() + ")");
            itemLists.add(sun2000V3R1List);
            totalDeviceCount += sun2000V3R1List.size();
        }

        if (sun8000List != null && !(sun8000List.isEmpty())) {
            // Only sun8000List, filled from key 32773, is shown here.
            LogUtils.logInfo("add Sun8000 group" + sun8000List.size());
            groupNames.add("SUN8000(" + sun8000List.size() + ")");
            itemLists.add(sun8000List);
            totalDeviceCount += sun8000List.size();
        }

        if (sun2000FusionHomeJpList != null && !(sun2000FusionHomeJpList.isEmpty())) {
            LogUtils.logInfo("add Sun2000 fusionhome JP group" + sun2000FusionHomeJpList.size());
            groupNames.add("SUN2000FUSIONHOMEJP(" + sun2000FusionHomeJpList.size() + ")");
            itemLists.add(sun2000FusionHomeJpList);
            totalDeviceCount += sun2000FusionHomeJpList.size();
        }

        if (stsList != null && !(stsList.isEmpty())) {
            LogUtils.logInfo("add stsDevice group" + stsList.size());
            groupNames.add("STS(" + stsList.size() + ")");
            itemLists.add(stsList);
            totalDeviceCount += stsList.size();
        }
    }

    // 查找环境监视仪的设备ID (有多台时返回寄存器41001读数为"0"的第一台，否则返回第一台)
    private String findEnvironmentMonitorId() {
        // With a single monitor, no register is read. With several, each candidate's device number
        // (non-numeric values parse as 0) becomes the one-byte frame head, so number 260 gives
        // head 4, and one register is read from that device. The saved head is restored after a
        // loop that finds no match. Returns "" when the list is null or empty.
        if (null == environmentMonitorList || environmentMonitorList.size() <= 0) {
            return "";
        }

        if (environmentMonitorList.size() > 1) {
            RegisterData result;
            final int imbAddress = 41001;
            int headTemp = 0;
            byte headBak = FrameHead.getHead();

            for (int i = 0; i < environmentMonitorList.size(); i++) {
                DeviceInfo device = environmentMonitorList.get(i);
                headTemp = DeviceCapabilityService.safeParseInt(device.getDeviceNum(), 0);
                FrameHead.setHead((byte) (headTemp & 0xFF));

                // Reads one register at 41001 from the device the head now selects; a null or
                // failed result moves on to the next candidate.
                result = paramReader.readRegisterByAddress(activity, imbAddress, 1, 1, 1);
                boolean resultTmp = result != null && result.isSuccess() && "0".equals(result.getData());
                if (resultTmp) {
                    return device.getDeviceNum();
                }
            }

            FrameHead.setHead(headBak);
        }

        return environmentMonitorList.get(0).getDeviceNum();
    }

    /**
     * refresh device list
     */
    public void refreshDeviceData() {
        // Posts updateTask when the worker exists, no update is running and the page is shown,
        // after dropping any queued load, search or update so that only this task is pending.
        // updateIdle is cleared here and set again at the end of updateTask. If the task cannot be
        // posted, the progress is hidden so the spinner from initData does not stay up.
        if (workHandler != null && updateIdle && isDeviceFragmentVisible()) {
            updateIdle = false;
            workHandler.removeCallbacks(updateTask);
            workHandler.removeCallbacks(searchTask);
            workHandler.removeCallbacks(loadDataTask);
            workHandler.post(updateTask);
        } else {
            ProgressUtil.hideProgress();
        }
    }

    /**
     * init data
     */
    public void initData() {
        // Starts a full reload. It shows progress, clears every list, stops the timer and posts
        // loadDataTask as the only pending job. loadIdle blocks a second load until loadDataTask
        // ends, and nothing happens while the page is hidden or the worker is gone. isOneThousandA
        // is refreshed first so the logger label matches the connected logger.
        clickBackKey = false;
        this.isOneThousandA = MyApplication.isSmartLogger1000A();
        if (workHandler != null && loadIdle && isDeviceFragmentVisible()) {
            ProgressUtil.showProgress(activity.getResources().getString(R.string.load_device_param), false);
            loadIdle = false;
            LogUtils.logInfo("#### initData");
            // Also empties groupNames and itemLists, so buildGroups appends into empty lists.
            clearDatas2();
            if (autoRefreshHandler != null) {
                autoRefreshHandler.removeMessages(autoRefreshWhat);
            }

            workHandler.removeCallbacks(updateTask);
            workHandler.removeCallbacks(searchTask);
            workHandler.removeCallbacks(loadDataTask);
            workHandler.post(loadDataTask);
        }
    }

    /**
     * Full-load job for the worker thread; initData is the only code here that posts it.
     */
    Runnable loadDataTask = new Runnable() {
        // Waits for other screens' jobs, then reads the grouped device map, passing false as the
        // second argument where updateTask passes true. It refills the field lists, builds and
        // sorts the groups, and sends message 1 when the page is shown, or rearms the timer
        // otherwise. loadIdle is set again so initData can start the next load. If the map is null
        // or empty, the lists are not refilled, but buildGroups still runs over whatever they
        // hold.
        @Override
        public void run() {
            waitForBackgroundTasks();
            LogUtils.logInfo("########## 11 database.isloading = " + InverterConfig.isLoading());
            if (isDeviceFragmentVisible()) {
                FrameHead.setHead((byte) 0);
                LogUtils.logInfo("####1111 DeviceManage setHead = 0");
                InverterConfig.setLoading(true, 87);
            }

            AttrRangeService attrRangeService = new AttrRangeService(activity, activity);
            Map<String, ArrayList<DeviceInfo>> deviceNumMapNew
                    = attrRangeService.getDeviceMountByGroup(true, false);
            if (deviceNumMapNew != null && !deviceNumMapNew.isEmpty()) {
                Iterator<Map.Entry<String, ArrayList<DeviceInfo>>> it = deviceNumMapNew.entrySet()
                        .iterator();
                // fillGroupLists only appends, so the lists are emptied right before it on this
                // thread.
                if (isDeviceFragmentVisible()) {
                    LogUtils.logInfo(" 111 getDeviceParam clearDatas()...");
                    clearDatas2();
                }
                fillGroupLists(it);
            }
            buildGroups();
            loadIdle = true;
            SmartLoggerFragmentDeviceManage.setLoading(false);
            if (isDeviceFragmentVisible()) {
                FrameHead.setHead((byte) 0);
                LogUtils.logInfo("####3333 DeviceManage setHead = 0");
            }

            if (itemLists != null && !itemLists.isEmpty()) {
                for (int i = 0; i < itemLists.size(); i++) {
                    for (int j = 0; j < itemLists.get(i).size(); j++) {
                        for (int k = 0; k < itemLists.get(i).size(); k++) {
                            Collections.sort(itemLists.get(i), new NumericItemComparator());
                        }
                    }
                }
            }
            // Message 1 publishes these groups and chains into updateTask; when the page is
            // hidden, the timer retries after refreshDelay.
            if (mainHandler != null && isDeviceFragmentVisible()) {
                LogUtils.logInfo("######## sendMsg DeviceFragmentVisiable");
                mainHandler.sendEmptyMessage(1);
            } else {
                if (autoRefreshHandler != null) {
                    autoRefreshHandler.removeMessages(autoRefreshWhat);
                    autoRefreshHandler.sendEmptyMessageDelayed(autoRefreshWhat, refreshDelay);
                }
            }
        }
    };

    /**
     * show device search dialog
     */
    public void showSearchDialog() {
        // Opens a search dialog. Its show() starts searchTask on the worker thread, and its back
        // key stops the search and reloads. searchIdle keeps a second search from being queued
        // while one runs; it is set true again by searchTask's end or by the back key.
        final String dialogMsg = getResources().getString(R.string.search_device);
        loadingDialog = new LoadingDialog4(activity, true, dialogMsg) {
            @Override
            public void show() {
                super.show();
                // searchTimeout counts polls, not milliseconds. Each poll sleeps 2000 ms, so
                // 300000 polls allow up to 600000 s; the search ends earlier once the status
                // register stops reading 1.
                SmartLoggerFragmentDeviceManage.this.searchTimeout = 300000;
                if (workHandler != null && searchIdle) {
                    searchIdle = false;
                    workHandler.removeCallbacks(updateTask);
                    workHandler.removeCallbacks(searchTask);
                    workHandler.removeCallbacks(loadDataTask);
                    workHandler.post(searchTask);
                }
            }

            // Back sets searchTimeout to 0, which ends searchTask's loop at its next check. It
            // then drops queued jobs and starts a full reload. The running searchTask still
            // finishes its current poll and sends message 3 afterwards. Other keys go to the
            // dialog's own handling.
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // 设置停止请求
                    SmartLoggerFragmentDeviceManage.this.searchTimeout = 0;
                    InverterConfig.setLoading(false, 91);
                    this.dismiss();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("method name --> onKeyDown :" + e.getMessage());
                    }
                    searchIdle = true;
                    if (workHandler != null) {
                        workHandler.removeCallbacks(updateTask);
                        workHandler.removeCallbacks(searchTask);
                        workHandler.removeCallbacks(loadDataTask);
                    }
                    LogUtils.logInfo("######## initData 333333333");
                    initData();
                    return false;
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        loadingDialog.show();
    }

    /**
     * 发送命令 40200
     **/
    public void sendCmd40200() {
        // Both command methods go through showSendCmdDialog; only the register address differs,
        // 40200 here and 40201 below.
        showSendCmdDialog(getString(R.string.send_this_cmd), 40200);
    }

    /**
     * 发送命令 40201
     **/
    public void sendCmd40201() {
        showSendCmdDialog(getString(R.string.send_this_cmd), 40201);
    }

    /**
     * 发送generic控制命令
     */
    private void showSendCmdDialog(String dialogMsg, final int cmd) {
        // Shows a confirmation dialog for writing to register cmd. A dialog from an earlier call
        // that is still showing is dismissed and replaced. The new dialog cannot be closed by
        // touching outside it or by back, only through its buttons.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = new TipDialog(activity, activity.getResources().getString(R.string.upgrade_hint),
                dialogMsg, true, true) {
            @Override
            public void onPositiveClick() {
                this.dismiss();
                // Head 0 sends the write to device number 0, the number the click handler treats
                // as the logger.
                FrameHead.setHead((byte) 0);
                LogUtils.logInfo("####101010 DeviceManage setHead = 0");
                ProgressUtil.showProgress(SmartLoggerFragmentDeviceManage.this.getString(R.string.set_config_msg),
                        false);
                LogUtils.logInfo("ProgressUtil.show##########6666666");
                // Writes "0" to register address cmd on a separate thread, between showing
                // and hiding the progress.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final RegisterData result = cmdSender.writeValue(activity, cmd, 1, "0", 1, false, 1);
                        // The result is posted to mainHandler so the toast and the hiding of the
                        // progress run on the main thread; on failure, the reader's error text is
                        // appended to the message.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.isSuccess()) {
                                    ToastUtil.showCenteredToast(activity.getString(R.string.set_success));
                                } else {
                                    ToastUtil.showCenteredToast(
                                            activity.getString(R.string.set_fail) + result.getErrMsg());
                                }
                                ProgressUtil.hideProgress();
                            }
                        });
                    }
                }).start();
            }
        };
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * 刷新/搜索task
     */
    Runnable searchTask = new Runnable() {
        // Starts a device search by writing 0 to register 40724, then polls register 40736 every
        // 2000 ms, up to searchTimeout times, until a read succeeds with a value other than 1. The
        // last value picks the toast: 0 means success, 1 still searching and 2 failed, while other
        // numbers are only logged. A failed start or a final failed read shows the failure toast.
        // It ends with message 3 to reload and searchIdle set true.
        @Override
        public void run() {
            InverterConfig.setLoading(true, 92);
            RegisterWriter registerWriter = new RegisterWriter();
            RegisterData result = null;
            if (isDeviceFragmentVisible()) {
                FrameHead.setHead((byte) 0);
                LogUtils.logInfo("####7777 DeviceManage setHead = 0");
            }

            result = registerWriter.writeValue(activity, 40724, 1, "0",
                    1, false, 1);

            if (result.isSuccess()) {
                // 只判断轮询到的搜索状态
                result = null;
                // searchTimeout is read on every pass, so the back key setting it to 0 stops the
                // loop. If it is 0 from the start, no poll runs, result stays null and the failure
                // toast is shown.
                for (int i = 0; i < searchTimeout; i++) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("method name --> searchDeviceRun :" + e.getMessage());
                    }
                    result = MyApplication.getInstance().getConnectionManager()
                            .readRegisterByAddress(activity, 40736, 1, 1, 1);
                    // Reads repeat while they fail or still return 1; for example, reads of 1, 1,
                    // then 0 stop after the third poll.
                    if (result.isSuccess() && !result.getData().trim().equals("1")) {
                        break;
                    }
                }
                int responseNum = 0;
                if (result != null && result.isSuccess()) {
                    String value = result.getData().trim();
                    // A value that fails to parse leaves responseNum at 0, which selects the
                    // success toast.
                    try {
                        responseNum = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("get responseNum NumberFormatException");
                    }
                    switch (responseNum) {
                        case 0:
                            ToastUtil.showToast(getResources().getString(R.string.search_success));
                            break;
                        case 1:
                            ToastUtil.showToast(getResources().getString(R.string.device_searching));
                            break;
                        case 2:
                            ToastUtil.showToast(getResources().getString(R.string.search_fail));
                            break;
                        default:
                            LogUtils.logInfo("default case.");
                            break;
                    }
                } else {
                    ToastUtil.showToast(getResources().getString(R.string.search_fail));
                }

            } else {
                ToastUtil.showToast(getResources().getString(R.string.search_fail));
            }
            InverterConfig.setLoading(false, 93);
            if (mainHandler != null) {
                mainHandler.sendEmptyMessage(3);
            }
            searchIdle = true;
        }
    };

    /**
     * 自动刷新时读取设备列表编号
     */
    class GetDataTask extends ScheduledTask {
        /**
         * Timer job that autoRefreshHandler schedules through TaskScheduler. After waiting for
         * other screens, it reads register 65521 into listNumTemp, storing "" when the read fails.
         * It then replaces deviceListNum with the inverter model from MyApplication and sends
         * message 3 so the main thread runs initData. loadingFlag is cleared at the end either
         * way.
         */
        @Override
        public void run() {
            LogUtils.logInfo("deviceFragment GetDataTask..");
            waitForBackgroundTasks();
            InverterConfig.setLoading(true, 76);
            if (isDeviceFragmentVisible()) {
                FrameHead.setHead((byte) 0);
                LogUtils.logInfo("####9999 DeviceManage setHead = 0");
            }

            // 读取设备列表寄存器
            if (paramReader == null) {
                paramReader = new RegisterReader2();
            }

            RegisterData result = paramReader.readRegisterByAddress(activity, 65521,
                    1, 1, 1);
            if (result.isSuccess()) {
                // The raw register text is kept as a string, and message 1 later copies it into
                // deviceListNum.
                listNumTemp = result.getData();
            } else {
                listNumTemp = "";
                LogUtils.logInfo("auto get deviceListNum error:" + result.getErrMsg());
            }
            // deviceListNum holds the inverter model only until message 1, which overwrites it
            // with listNumTemp after the reload.
            deviceListNum = MyApplication.getInverterModel();
            if (!TextUtils.isEmpty(deviceListNum)) {
                listNumTemp.equals(deviceListNum);
            }

            LogUtils.logInfo("listNumTemp = " + listNumTemp + ",deviceListNum = "
                    + deviceListNum);
            // Message 3 makes the main thread run initData, so each timer tick on the shown page
            // ends in a full reload.
            if (mainHandler != null && isDeviceFragmentVisible()) {
                mainHandler.sendEmptyMessage(3);
            }
            SmartLoggerFragmentDeviceManage.setLoading(false);
        }
    }

    /**
     * assign values group list and item list
     */
    private synchronized void assignValues() {
        // Copies groupNames into groupList and itemLists into itemListsStatic in place, so the
        // adapter, which holds those two objects, sees the result after notifyDataSetChanged. It
        // holds the same monitor as updateDeviceInfo's swap. Only the outer lists are copied, so
        // each group's device list is shared with itemLists. A null itemLists or groupNames leaves
        // the matching shown list unchanged.
        if (groupList != null && groupNames != null) {
            groupList.clear();
            for (int i = 0; i < groupNames.size(); i++) {
                LogUtils.logInfo("assValueFun() groupListTmp.get(i) = " + groupNames.get(i));
                groupList.add(groupNames.get(i));
            }
        }
        // 将获取到的数据填入同一列表中
        if (SmartLoggerFragmentDeviceManage.itemListsStatic == null) {
            // Recreated when onDestroy left it null; the new object is not the one the adapter was
            // given in onCreate.
            SmartLoggerFragmentDeviceManage.itemListsStatic = new ArrayList<>();
        }
        if (itemLists != null) {
            SmartLoggerFragmentDeviceManage.itemListsStatic.clear();
            for (int i = 0; i < itemLists.size(); i++) {
                SmartLoggerFragmentDeviceManage.itemListsStatic.add(itemLists.get(i));
            }

        }
        if (groupList != null) {
            LogUtils.logInfo("assValueFun groupList.size= " + groupList.size());
        }
        if (SmartLoggerFragmentDeviceManage.itemListsStatic != null) {
            LogUtils.logInfo("assValueFun itemList.size= "
                    + SmartLoggerFragmentDeviceManage.itemListsStatic.size());
        }
    }

    /**
     * Stops background work and releases shared state. It drops queued jobs, quits the worker
     * thread and closes the confirmation dialog. It also stops the timer and nulls its handler so
     * later null checks skip it, closes firstLoad for every instance, and nulls the static lists.
     * A job already running on the worker thread is not interrupted by quit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workHandler != null) {
            workHandler.removeCallbacks(updateTask);
            workHandler.removeCallbacks(searchTask);
            workHandler.removeCallbacks(loadDataTask);
            // Once workHandler is null, refreshDeviceData, initData and the search dialog all skip
            // posting.
            workHandler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (autoRefreshHandler != null) {
            autoRefreshHandler.removeMessages(autoRefreshWhat);
            autoRefreshHandler = null;
        }
        setFirstLoad(false);
        confirmDialog = null;
        clearStaticLists();
    }

    /**
     * Nulls every static list set through the setters. clearDatas2 later reallocates the per-type
     * ones it covers, and assignValues recreates itemListsStatic; otherwise the next onCreate
     * restores them through initLists.
     */
    private void clearStaticLists() {
        setSunSpecList(null);
        setSun2000V1List(null);
        setSun2000V2List(null);
        setSun2000V2R2List(null);
        setSun2000V2R2FEList(null);
        setSun2000V2R2USList(null);
        setSun2000V2R2C01List(null);
        setSun2000HAList(null);
        setSun2000HAV2List(null);
        setSun2000V3R1List(null);
        setSun2000FusionHomeJpList(null);
        setSun8000List(null);
        setItemListsStatic(null);
    }

    /**
     * Allocates fresh static lists through the setters and fresh instance lists, leaving each
     * listed field non-null and empty. It runs in onCreate before the adapter is built, so the
     * adapter gets these groupList and itemListsStatic objects. stsList is not allocated here; the
     * first clearDatas2 creates it.
     */
    private void initLists() {
        setSunSpecList(new ArrayList<DeviceInfo>());
        setSun2000V1List(new ArrayList<DeviceInfo>());
        setSun2000V2List(new ArrayList<DeviceInfo>());
        setSun2000V2R2List(new ArrayList<DeviceInfo>());
        setSun2000V2R2FEList(new ArrayList<DeviceInfo>());
        setSun2000V2R2USList(new ArrayList<DeviceInfo>());
        setSun2000V2R2C01List(new ArrayList<DeviceInfo>());
        setSun2000HAList(new ArrayList<DeviceInfo>());
        setSun2000HAV2List(new ArrayList<DeviceInfo>());
        setSun2000V3R1List(new ArrayList<DeviceInfo>());
        setSun2000FusionHomeJpList(new ArrayList<DeviceInfo>());
        setSun8000List(new ArrayList<DeviceInfo>());
        setItemListsStatic(new ArrayList<List<DeviceInfo>>());

        valueMap = new HashMap<>();
        groupNames = new ArrayList<>();
        itemLists = new ArrayList<>();
        groupList = new ArrayList<>();
        deviceInfoMap = new HashMap<>();
        // 初始化列表
        smartLoggerList = new ArrayList<>();
        slaveLoggerList = new ArrayList<>();
        pidList = new ArrayList<>();
        pid2000List = new ArrayList<>();
        plcList = new ArrayList<>();
        unusedList = new ArrayList<>();
        environmentMonitorList = new ArrayList<>();
        iec101List = new ArrayList<>();
        iec103_1List = new ArrayList<>();
        iec103_2List = new ArrayList<>();
        iec103_3List = new ArrayList<>();
        iec103_4List = new ArrayList<>();
        iec103_5List = new ArrayList<>();
        modbusAmmeterList = new ArrayList<>();
        dltEquipList = new ArrayList<>();
        custom1List = new ArrayList<>();
        custom2List = new ArrayList<>();
        custom3List = new ArrayList<>();
        custom4List = new ArrayList<>();
        custom5List = new ArrayList<>();
        // 初始化otherDevice
        otherDeviceList = new ArrayList<>();
    }

    /**
     * While the page is shown, it resets the stored device type name to the logger's, replacing
     * the name a device tap stored. It also registers this activity with InverterConfig and clears
     * clickBackKey.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isDeviceFragmentVisible()) {
            MyApplication.setDeviceTypeName("SmartLogger2000");
            InverterConfig.setCurrentActivity(getActivity());
            clickBackKey = false;
        }
        LogUtils.logInfo("########### device manage....onResume");
    }

    /**
     * Does nothing; loading here is driven by initData and the auto-refresh timer.
     */
    @Override
    protected void loadData() {
    }

    /**
     * 后台更新时等待其他任务的完成
     */
    private void waitForBackgroundTasks() {
        // Blocks the calling thread until other screens' background jobs are idle, one flag at a
        // time, then marks this fragment as loading. After waitForReadEnd, each of the ten loops
        // polls a static busy flag every 50 ms for at most 200 passes. On the 200th pass it forces
        // that flag false, so each wait is capped near 10 s and all ten near 100 s.
        int timeLoopCount;
        LogUtils.logInfo("start to GetDataTask auto run");

        waitForReadEnd();

        timeLoopCount = 0;
        while (InverterateMainActivity.onShow2() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 78);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait InverterateMainActivity run end" + e.getMessage());
            }
            // Timeout example: 200 passes of 50 ms is 10 s. The flag is then forced false and
            // sending is re-enabled, and the loop ends because the count is no longer below 200.
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait InverterateMainActivity run end over 10s");
                InverterateMainActivity.setRefreshing(false);
                MyApplication.setCanSend(true);
            }
        }
        timeLoopCount = 0;
        while (SmartLoggerFragmentAlarm.isAlarmRunning() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 79);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end" + e.getMessage());
            }
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s");
                SmartLoggerFragmentAlarm.setAlarmRunning(false);
                MyApplication.setCanSend(true);
            }
        }

        timeLoopCount = 0;
        while (SmartLoggerFragmentForms.isLoading() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 80);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentForms run end" + e.getMessage());
            }
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentForms run end over 10s");
                SmartLoggerFragmentForms.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }

        timeLoopCount = 0;
        while (SmartLoggerFragmentMain.getRefreshing() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 81);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end" + e.getMessage());
            }
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                SmartLoggerFragmentMain.setRefreshing(false);
                MyApplication.setCanSend(true);
            }
        }

        timeLoopCount = 0;
        while (MountSmartLoggerMainActivity.getShowFlag() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 82);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait MountSmartLoggerMainActivity run end" + e.getMessage());
            }
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait MountSmartLoggerMainActivity run end over 10s");
                MountSmartLoggerMainActivity.setShowFlag(false);
                MyApplication.setCanSend(true);
            }
        }

        timeLoopCount = 0;
        while (EnergyChartActivity.isLoadingData() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 83);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait EnergyChartActivity run end" + e.getMessage());
            }
            // From here on, a timeout only resets the flag and does not re-enable sending; the
            // setCanSend call after the last loop re-enables it in every case.
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait EnergyChartActivity run end over 10s");
                EnergyChartActivity.setLoadingData(false);
            }
        }

        timeLoopCount = 0;
        while (LogManagementActivity.isLogTaskRunning() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 84);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait LogManagementActivity run end" + e.getMessage());
            }
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait LogManagementActivity run end over 10s");
                LogManagementActivity.setLoadingFlag(false);
            }
        }

        timeLoopCount = 0;
        while (AlarmLevelListInfoActivity.onShow2() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 732);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity run end" + e.getMessage());
            }
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait AlarmLevelListInfoActivity run end over 10s");
                AlarmLevelListInfoActivity.setAlarmBusy(false);
            }
        }

        timeLoopCount = 0;
        while (AlarmLevelListInfoActivity.isHistoryRunning() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 301);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity His run end" + e.getMessage());
            }
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait AlarmLevelListInfoActivity His run end over 10s");
                AlarmLevelListInfoActivity.setHistoryRunning(false);
            }
        }

        timeLoopCount = 0;
        while (AlarmLevelListInfoActivity.isHistoryMoreRunning() && timeLoopCount < 200) {
            InverterConfig.setLoading(false, 301);
            timeLoopCount++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity HisMore run end" + e.getMessage());
            }
            if (timeLoopCount >= 200) {
                LogUtils.logInfo("wait AlarmLevelListInfoActivity HisMore run end over 10s");
                AlarmLevelListInfoActivity.setHistoryMoreRunning(false);
            }
        }

        // Runs whether or not any wait timed out. The loadingFlag set here is cleared by the job
        // that called this method when that job ends.
        InverterConfig.setLoading(true, 85);
        MyApplication.setCanSend(true);
        SmartLoggerFragmentDeviceManage.setLoading(true);
    }

    /**
     * clear all device lists and group data
     */
    private void clearDatas2() {
        // Empties every per-type list, the group lists, valueMap and otherDeviceList, allocating
        // any that are null, so each field it touches is non-null and empty afterwards. Static
        // lists are cleared in place, which empties them for anything else holding those objects.
        // sunSpecList and sun8000GroupList are not touched.
        LogUtils.logInfo("DeviceManage start clearDatas...");
        clearSmartLoggerList();
        clearSlaveLoggerList();
        clearSun2000V1List();
        clearSun2000V2List();
        clearSun2000V2R2List();
        clearSun2000V2R2FEList();
        clearSun2000V2R2USList();
        clearSun2000V2R2C01List();
        clearSun2000HAList();
        clearSun2000HAV2List();
        clearSun2000V3R1List();
        clearSun2000FusionList();
        clearPid2000List();
        clearSun8000List();
        clearPidList();
        clearPlcList();
        clearUnusedList();
        clearStsList();
        clearEnvironmentMonitorList();
        clearIec101List();
        clearIec103_1List();
        clearIec103_2List();
        clearIec103_3List();
        clearIec103_4List();
        clearIec103_5List();
        clearModbusAmmeterList();
        clearDltEquipList();
        clearCustom1List();
        clearCustom2List();
        clearCustom3List();
        clearCustom4List();
        clearCustom5List();
        clearGroupNames();
        clearItemLists();
        clearValueMap();
        clearOtherDeviceList();
    }

    /**
     * clear value map
     */
    private void clearValueMap() {
        // Same clear-or-allocate rule as every helper below: the map is cleared in place when
        // present, otherwise allocated, so callers get a non-null, empty value.
        if (valueMap != null) {
            valueMap.clear();
        } else {
            valueMap = new HashMap<>();
        }
    }

    /**
     * clear group item list
     */
    private void clearItemLists() {
        // Clears only the outer list; the device lists it held are emptied by their own helpers.
        if (itemLists != null) {
            itemLists.clear();
        } else {
            itemLists = new ArrayList<>();
        }
    }

    /**
     * 清空groupName
     */
    private void clearGroupNames() {
        if (groupNames != null) {
            groupNames.clear();
        } else {
            groupNames = new ArrayList<>();
        }
    }

    /**
     * clear custom5 list
     */
    private void clearCustom5List() {
        if (custom5List != null) {
            custom5List.clear();
        } else {
            custom5List = new ArrayList<>();
        }
    }

    /**
     * clear custom 4 list
     */
    private void clearCustom4List() {
        if (custom4List != null) {
            custom4List.clear();
        } else {
            custom4List = new ArrayList<>();
        }
    }

    /**
     * clear custom 3 list
     */
    private void clearCustom3List() {
        if (custom3List != null) {
            custom3List.clear();
        } else {
            custom3List = new ArrayList<>();
        }
    }

    /**
     * clear custom 2 list
     */
    private void clearCustom2List() {
        if (custom2List != null) {
            custom2List.clear();
        } else {
            custom2List = new ArrayList<>();
        }
    }

    /**
     * clear custom 1 list
     */
    private void clearCustom1List() {
        if (custom1List != null) {
            custom1List.clear();
        } else {
            custom1List = new ArrayList<>();
        }
    }

    /**
     * clear dlt645 equip list
     */
    private void clearDltEquipList() {
        if (dltEquipList != null) {
            dltEquipList.clear();
        } else {
            dltEquipList = new ArrayList<>();
        }
    }

    /**
     * 清除otherDeviceList
     */
    private void clearOtherDeviceList() {
        // Cleared last in clearDatas2; fillGroupLists adds every unmatched key here.
        if (otherDeviceList != null) {
            otherDeviceList.clear();
        } else {
            otherDeviceList = new ArrayList<>();
        }
    }

    /**
     * clear modbus meter list
     */
    private void clearModbusAmmeterList() {
        if (modbusAmmeterList != null) {
            modbusAmmeterList.clear();
        } else {
            modbusAmmeterList = new ArrayList<>();
        }
    }

    /**
     * IEC103_5 list
     */
    private void clearIec103_5List() {
        if (iec103_5List != null) {
            iec103_5List.clear();
        } else {
            iec103_5List = new ArrayList<>();
        }
    }

    /**
     * iec 103_4 list
     */
    private void clearIec103_4List() {
        if (iec103_4List != null) {
            iec103_4List.clear();
        } else {
            iec103_4List = new ArrayList<>();
        }
    }

    /**
     * clear iec103_3 list
     */
    private void clearIec103_3List() {
        if (iec103_3List != null) {
            iec103_3List.clear();
        } else {
            iec103_3List = new ArrayList<>();
        }
    }

    /**
     * clear iec 103_2
     */
    private void clearIec103_2List() {
        if (iec103_2List != null) {
            iec103_2List.clear();
        } else {
            iec103_2List = new ArrayList<>();
        }
    }

    /**
     * clear iec 103_1
     */
    private void clearIec103_1List() {
        if (iec103_1List != null) {
            iec103_1List.clear();
        } else {
            iec103_1List = new ArrayList<>();
        }
    }

    /**
     * clear pid
     */
    private void clearPidList() {
        if (pidList != null) {
            pidList.clear();
        } else {
            pidList = new ArrayList<>();
        }
    }

    /**
     * clear mbus
     */
    private void clearPlcList() {
        if (plcList != null) {
            plcList.clear();
        } else {
            plcList = new ArrayList<>();
        }
    }

    /**
     * clear environment monitor list
     */
    private void clearEnvironmentMonitorList() {
        if (environmentMonitorList != null) {
            environmentMonitorList.clear();
        } else {
            environmentMonitorList = new ArrayList<>();
        }
    }

    /**
     * clear unknown device list
     */
    private void clearUnusedList() {
        if (unusedList != null) {
            unusedList.clear();
        } else {
            unusedList = new ArrayList<>();
        }
    }

    /**
     * clear sts
     */
    private void clearStsList() {
        // stsList starts null because initLists skips it, so the first clearDatas2 allocates it
        // here before fillGroupLists needs it.
        if (stsList != null) {
            stsList.clear();
        } else {
            stsList = new ArrayList<>();
        }
    }

    /**
     * clear iec101 list
     */
    private void clearIec101List() {
        if (iec101List != null) {
            iec101List.clear();
        } else {
            iec101List = new ArrayList<>();
        }
    }

    /**
     * clear sun8000 list
     */
    private void clearSun8000List() {
        // Empties the static list of key 32773 devices in place, so any other holder of that list
        // sees it empty too.
        if (sun8000List != null) {
            sun8000List.clear();
        } else {
            sun8000List = new ArrayList<>();
        }
    }

    /**
     * clear Sun2000Fusionlist
     */
    private void clearSun2000FusionList() {
        if (sun2000FusionHomeJpList != null) {
            sun2000FusionHomeJpList.clear();
        } else {
            sun2000FusionHomeJpList = new ArrayList<>();
        }
    }

    /**
     * clear PID2000 list
     */
    private void clearPid2000List() {
        if (pid2000List != null) {
            pid2000List.clear();
        } else {
            pid2000List = new ArrayList<>();
        }
    }

    /**
     * clear sun2000 V1 list
     */
    private void clearSun2000V1List() {
        // These static lists are shared by all instances, so clearing one here empties it for
        // every holder.
        if (sun2000V1List != null) {
            sun2000V1List.clear();
        } else {
            sun2000V1List = new ArrayList<>();
        }
    }

    /**
     * clear sun2000 V2 list
     */
    private void clearSun2000V2List() {
        if (sun2000V2List != null) {
            sun2000V2List.clear();
        } else {
            sun2000V2List = new ArrayList<>();
        }
    }

    /**
     * clear smart Logger List
     */
    private void clearSmartLoggerList() {
        if (smartLoggerList != null) {
            smartLoggerList.clear();
        } else {
            smartLoggerList = new ArrayList<>();
        }
    }

    /**
     * clear slave Logger List
     */
    private void clearSlaveLoggerList() {
        if (slaveLoggerList != null) {
            slaveLoggerList.clear();
        } else {
            slaveLoggerList = new ArrayList<>();
        }
    }

    /**
     * 清除sun2000 V2R2 list
     */
    private void clearSun2000V2R2List() {
        if (sun2000V2R2List != null) {
            sun2000V2R2List.clear();
        } else {
            sun2000V2R2List = new ArrayList<>();
        }
    }

    /**
     * Same clear-or-allocate rule for the static list of key 32778 devices.
     */
    private void clearSun2000V2R2FEList() {
        if (sun2000V2R2FEList != null) {
            sun2000V2R2FEList.clear();
        } else {
            sun2000V2R2FEList = new ArrayList<>();
        }
    }

    /**
     * Same rule for the static list of key 32781 devices.
     */
    private void clearSun2000V2R2USList() {
        if (sun2000V2R2USList != null) {
            sun2000V2R2USList.clear();
        } else {
            sun2000V2R2USList = new ArrayList<>();
        }
    }

    /**
     * Same rule for the static list of key 32788 devices.
     */
    private void clearSun2000V2R2C01List() {
        if (sun2000V2R2C01List != null) {
            sun2000V2R2C01List.clear();
        } else {
            sun2000V2R2C01List = new ArrayList<>();
        }
    }

    /**
     * 清除sunHAList
     */
    private void clearSun2000HAList() {
        if (sun2000HAList != null) {
            sun2000HAList.clear();
        } else {
            sun2000HAList = new ArrayList<>();
        }
    }

    /**
     * 清除sunHAV2List
     */
    private void clearSun2000HAV2List() {
        if (sun2000HAV2List != null) {
            sun2000HAV2List.clear();
        } else {
            sun2000HAV2List = new ArrayList<>();
        }
    }

    /**
     * 清除sun2000V3R1List
     */
    private void clearSun2000V3R1List() {
        if (sun2000V3R1List != null) {
            sun2000V3R1List.clear();
        } else {
            sun2000V3R1List = new ArrayList<>();
        }
    }

}
