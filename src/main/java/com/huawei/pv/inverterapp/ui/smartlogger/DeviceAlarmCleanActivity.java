/*
 * Lists the devices returned by a device query as an expandable list of checkable rows, grouped by
 * type code, and sends the serial number of each checked device through RegisterWriter when the
 * user confirms. Loading runs on a worker HandlerThread: loadDevices sorts devices into per-type
 * lists and pending group lists, then posts a message code to uiHandler. On the main thread,
 * uiHandler copies the pending groups into the shown ones and builds a DeviceListAdapter. Each
 * adapter constructor rebuilds selectionMap, keyed by device number, which the click handlers and
 * the confirm thread then read and change. The confirm action runs on its own thread, and it
 * finishes the activity only when at least one device was checked.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the back button, the confirm text and the select-all image,
 * and routes all three through onClick.
 */
public class DeviceAlarmCleanActivity extends BaseActivity
{
    /**
     * The per-type lists are static, so every instance of this activity shares them, and the
     * public setters can replace them. onStart swaps in fresh lists and onDestroy sets them to
     * null, so each load fills whichever list is current.
     */
    private static List<DeviceInfo> sun2000Devices;

    private static List<DeviceInfo> sun8000V1Devices;

    private static List<DeviceInfo> sun2000V1Devices;

    private static List<DeviceInfo> sun2000V2Devices;

    private static List<DeviceInfo> sun2000HaDevices;

    private static List<DeviceInfo> sun2000HaAltDevices;

    private static List<DeviceInfo> sun2000V2R2UsDevices;

    /**
     * Unlike the other per-type lists, this one has no setter, so onStart and onDestroy leave it
     * alone. Only clearLists creates or empties it.
     */
    private static List<DeviceInfo> sun2000V2R2C01Devices;

    private static List<DeviceInfo> sun2000V2R2Devices;

    private static List<DeviceInfo> sun2000V2R2FeDevices;

    private AttrRangeService attrRangeService;

    /**
     * loadDevices fills these two lists on the worker thread. copyGroups copies their entries into
     * groupNames and childLists when the list is shown. Index i of the names list labels the
     * device list at index i of the child lists.
     */
    private List<String> pendingGroupNames = new ArrayList<>();

    private List<List<DeviceInfo>> pendingChildLists = new ArrayList<>();

    /**
     * Groups handed to the adapter, where groupNames.get(i) labels childLists.get(i). onDestroy
     * sets both to null, and the display and confirm paths test for that.
     */
    private List<String> groupNames = new ArrayList<>();

    private List<List<DeviceInfo>> childLists = new ArrayList<>();

    private TextView titleView = null;

    private ImageView backButton = null;

    private LinearLayout filterLayout = null;

    private TextView emptyView = null;

    private ImageView selectAllImage = null;

    /**
     * Select-all state. It flips on each tap of the select-all image and becomes true in
     * onChildClick once every entry in selectionMap is true. refreshDeviceList passes it to the
     * adapter so that every checkbox takes this one value.
     */
    private boolean allSelected = false;

    private TextView confirmView = null;

    private List<DeviceInfo> loggerDevices = null;

    private List<DeviceInfo> pidDevices = null;

    private List<DeviceInfo> smartPidDevices = null;

    /**
     * Checked state per device number. Each adapter constructor rebuilds it from scratch, so a new
     * adapter discards earlier picks. Devices that share a number share one entry and one checked
     * state.
     */
    private Map<String, Boolean> selectionMap = null;

    /**
     * Counts loads that ended with loggerDevices empty. Once the count passes 3, loadDevices sends
     * the failure code instead of another retry.
     */
    private int retryCount = 0;

    /**
     * Message codes for uiHandler. They must stay distinct, because dispatchMessage compares
     * message.what against each one in turn and acts on the first match.
     */
    private int msgShowList = 4;

    private int msgRefreshList = 6;

    private int msgUnselectAll = 7;

    private int msgRetry = 0;

    private int msgLoadFailed = 5;

    private DeviceListAdapter adapter = null;

    private ExpandableListView deviceListView = null;

    private RegisterWriter registerWriter = null;

    /**
     * Device number that the confirm thread is handling. It is set for each checked entry before
     * deviceMap is scanned for matching devices.
     */
    private String currentKey = null;

    /**
     * Result of the last load, keyed by an integer chosen by AttrRangeService. The confirm thread
     * searches its values by device number to find the DeviceInfo it writes to.
     */
    private Map<Integer, DeviceInfo> deviceMap = null;

    /**
     * Posts loadRunnable to the HandlerThread started in onCreate. It is null if that thread
     * returned no looper, and it becomes null again in onDestroy.
     */
    private Handler workHandler = null;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the activity, which is the main thread. Every view change that the worker triggers
     * goes through this handler.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void dispatchMessage(Message message) {
            super.handleMessage(message);
            // Any exception thrown in the branches below is logged and dropped, so a single bad
            // message does not take down the main thread.
            try {
                int what = message.what;
                // Retry code: pending loads are removed before one is posted, so repeated retries
                // do not pile up in the worker queue.
                if (what == DeviceAlarmCleanActivity.this.msgRetry) {
                    LogUtils.logInfo("null == getDeviceMount-->lost data ,try again ");
                    if (DeviceAlarmCleanActivity.this.workHandler != null) {
                        DeviceAlarmCleanActivity.this.workHandler.removeCallbacks(DeviceAlarmCleanActivity.this.loadRunnable);
                        DeviceAlarmCleanActivity.this.workHandler.post(DeviceAlarmCleanActivity.this.loadRunnable);
                    }
                } else if (what == DeviceAlarmCleanActivity.this.msgShowList) {
                    showDeviceList();
                } else if (what == DeviceAlarmCleanActivity.this.msgLoadFailed) {
                    // Sent after the retry limit is passed. It shows the try-again text and closes
                    // the loading dialog that loadDevices opened.
                    ToastUtil.showToastIfCurrent(DeviceAlarmCleanActivity.this, DeviceAlarmCleanActivity.this.getResources().getString(R.string.try_again_device));
                    ProgressUtil.hideProgress();
                } else if (what == DeviceAlarmCleanActivity.this.msgRefreshList) {
                    refreshDeviceList();
                } else if (what == DeviceAlarmCleanActivity.this.msgUnselectAll) {
                    DeviceAlarmCleanActivity.this.selectAllImage.setBackgroundResource(R.drawable.check_box_normal);
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception devicealarm:" + e.getMessage());
            }
        }

        // Handles the show-list code. It copies the pending groups first, then picks one of three
        // displays: if the lists are null it shows the empty text and an import-failed toast; if
        // they are empty it shows the empty text only; otherwise it builds a new adapter with
        // every device unchecked.
        private void showDeviceList() {
            DeviceAlarmCleanActivity.this.copyGroups();
            if (DeviceAlarmCleanActivity.this.groupNames == null || DeviceAlarmCleanActivity.this.childLists == null) {
                DeviceAlarmCleanActivity.this.emptyView.setVisibility(View.VISIBLE);
                DeviceAlarmCleanActivity.this.filterLayout.setVisibility(View.GONE);
                DeviceAlarmCleanActivity.this.confirmView.setVisibility(View.GONE);
                ToastUtil.showToastOnMainThread(DeviceAlarmCleanActivity.this, DeviceAlarmCleanActivity.this.getResources().getString(R.string.device_list_import_failed));
            } else if (DeviceAlarmCleanActivity.this.groupNames.isEmpty() || DeviceAlarmCleanActivity.this.childLists.isEmpty()) {
                DeviceAlarmCleanActivity.this.emptyView.setVisibility(View.VISIBLE);
                DeviceAlarmCleanActivity.this.filterLayout.setVisibility(View.GONE);
                DeviceAlarmCleanActivity.this.confirmView.setVisibility(View.GONE);
            } else {
                DeviceAlarmCleanActivity.this.filterLayout.setVisibility(View.VISIBLE);
                DeviceAlarmCleanActivity.this.confirmView.setVisibility(View.VISIBLE);
                DeviceAlarmCleanActivity.this.adapter = new DeviceListAdapter(DeviceAlarmCleanActivity.this, DeviceAlarmCleanActivity.this.groupNames, DeviceAlarmCleanActivity.this.childLists);
                DeviceAlarmCleanActivity.this.deviceListView.setAdapter(DeviceAlarmCleanActivity.this.adapter);
            }
            // A new adapter starts with every group collapsed, so getCount equals the group count
            // and each group gets expanded. For example, 3 groups give a count of 3, and groups 0
            // to 2 are opened.
            if (DeviceAlarmCleanActivity.this.adapter != null) {
                int count = DeviceAlarmCleanActivity.this.deviceListView.getCount();
                for (int i = 0; i < count; i++) {
                    DeviceAlarmCleanActivity.this.deviceListView.expandGroup(i);
                }
            }
            // Closes the loading dialog that loadDevices opened on the worker thread.
            ProgressUtil.hideProgress();
        }

        // Handles the refresh code. It uses the same three-way display choice as showDeviceList,
        // but it neither re-copies the pending groups nor closes a progress dialog.
        private void refreshDeviceList() {
            if (DeviceAlarmCleanActivity.this.groupNames == null || DeviceAlarmCleanActivity.this.childLists == null) {
                DeviceAlarmCleanActivity.this.emptyView.setVisibility(View.VISIBLE);
                DeviceAlarmCleanActivity.this.filterLayout.setVisibility(View.GONE);
                DeviceAlarmCleanActivity.this.confirmView.setVisibility(View.GONE);
                ToastUtil.showToastOnMainThread(DeviceAlarmCleanActivity.this, DeviceAlarmCleanActivity.this.getResources().getString(R.string.device_list_import_failed));
            } else if (DeviceAlarmCleanActivity.this.groupNames.isEmpty() || DeviceAlarmCleanActivity.this.childLists.isEmpty()) {
                DeviceAlarmCleanActivity.this.emptyView.setVisibility(View.VISIBLE);
                DeviceAlarmCleanActivity.this.filterLayout.setVisibility(View.GONE);
                DeviceAlarmCleanActivity.this.confirmView.setVisibility(View.GONE);
            } else {
                DeviceAlarmCleanActivity.this.filterLayout.setVisibility(View.VISIBLE);
                DeviceAlarmCleanActivity.this.confirmView.setVisibility(View.VISIBLE);
                // Passes allSelected to the adapter, so every device number maps to that value.
                // For example, after select-all is turned on, every checkbox is drawn checked and
                // any earlier individual picks are lost.
                DeviceAlarmCleanActivity.this.adapter = new DeviceListAdapter(DeviceAlarmCleanActivity.this, DeviceAlarmCleanActivity.this.groupNames, DeviceAlarmCleanActivity.this.childLists, Boolean.valueOf(DeviceAlarmCleanActivity.this.allSelected));
                DeviceAlarmCleanActivity.this.deviceListView.setAdapter(DeviceAlarmCleanActivity.this.adapter);
            }
            if (DeviceAlarmCleanActivity.this.adapter != null) {
                int count = DeviceAlarmCleanActivity.this.deviceListView.getCount();
                for (int i = 0; i < count; i++) {
                    DeviceAlarmCleanActivity.this.deviceListView.expandGroup(i);
                }
            }
        }
    };

    // Loads the device list on the worker thread
    Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the worker thread because loadDevices makes blocking device queries. The
            // retry path and loadDevices itself re-post this same object.
            DeviceAlarmCleanActivity.this.loadDevices();
        }
    };

    /**
     * Replaces the shared list. onStart passes fresh lists and onDestroy passes null, and
     * loadDevices adds to whatever list is current.
     */
    public static void setSun2000V1Devices(List<DeviceInfo> list) {
        sun2000V1Devices = list;
    }

    public static void setSun2000V2Devices(List<DeviceInfo> list) {
        sun2000V2Devices = list;
    }

    public static void setSun2000HaDevices(List<DeviceInfo> list) {
        sun2000HaDevices = list;
    }

    public static void setSun2000HaAltDevices(List<DeviceInfo> list) {
        sun2000HaAltDevices = list;
    }

    public static void setSun2000V2R2UsDevices(List<DeviceInfo> list) {
        sun2000V2R2UsDevices = list;
    }

    public static void setSun2000V2R2Devices(List<DeviceInfo> list) {
        sun2000V2R2Devices = list;
    }

    public static void setSun2000V2R2FeDevices(List<DeviceInfo> list) {
        sun2000V2R2FeDevices = list;
    }

    public static void setSun2000Devices(List<DeviceInfo> list) {
        sun2000Devices = list;
    }

    public static void setSun8000V1Devices(List<DeviceInfo> list) {
        sun8000V1Devices = list;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The worker thread must exist before startLoading runs, because startLoading posts to
        // workHandler. initViews must also run before any uiHandler message arrives, because those
        // messages touch the views it finds.
        super.onCreate(bundle);
        setContentView(R.layout.device_alarm_clean);
        LayoutUtil.adaptLayout((LinearLayout) findViewById(R.id.main_layout));
        this.registerWriter = new RegisterWriter();
        // HandlerThread.getLooper waits until the thread has prepared its looper and returns null
        // only if the thread is not alive. That case leaves workHandler null.
        HandlerThread handlerThread = new HandlerThread("more");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        if (looper != null) {
            this.workHandler = new Handler(looper);
        }
        initViews();
        startLoading();
    }

    /**
     * The title bar's skip text serves as the confirm button. It stays hidden until a non-empty
     * list is shown.
     */
    private void initViews() {
        this.titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        this.titleView.setText(getResources().getString(R.string.smartlogger_clear_alarm));
        this.backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        this.backButton.setOnClickListener(this);
        this.confirmView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.txt_skip_layout);
        this.confirmView.setVisibility(View.GONE);
        this.confirmView.setOnClickListener(this);
        this.emptyView = (TextView) findViewById(R.id.empty_view);
        this.filterLayout = (LinearLayout) findViewById(R.id.alarm_filter_device);
        this.selectAllImage = (ImageView) findViewById(R.id.alarm_sel_all_img);
        this.selectAllImage.setOnClickListener(this);
        this.deviceListView = (ExpandableListView) findViewById(R.id.device_list);
        this.deviceListView.setGroupIndicator(null);
        // GroupClickListener returns false, so a tap on a group header keeps the list's default
        // expand and collapse behaviour.
        this.deviceListView.setOnGroupClickListener(new GroupClickListener());
        this.deviceListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                int groupCount = DeviceAlarmCleanActivity.this.adapter.getGroupCount();
                for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                    int childrenCount = DeviceAlarmCleanActivity.this.adapter.getChildrenCount(groupIndex);
                    for (int childIndex = 0; childIndex < childrenCount; childIndex++) {
                        if (childIndex == childrenCount - 1) {
                            LogUtils.logInfo("" + true);
                            markLastChild(true);
                        }
                        // Reads the tapped device's state on every pass, but only the pass whose
                        // indexes match the tapped position flips it. For example, tapping group
                        // 1, child 0 toggles only the entry for childLists.get(1).get(0).
                        Boolean selected = DeviceAlarmCleanActivity.this.selectionMap.get(DeviceAlarmCleanActivity.this.childLists.get(groupPosition).get(childPosition).getDeviceNum());
                        if (groupIndex == groupPosition && childIndex == childPosition) {
                            if (selected) {
                                DeviceAlarmCleanActivity.this.selectionMap.put(DeviceAlarmCleanActivity.this.childLists.get(groupIndex).get(childIndex).getDeviceNum(), false);
                            } else {
                                DeviceAlarmCleanActivity.this.selectionMap.put(DeviceAlarmCleanActivity.this.childLists.get(groupIndex).get(childIndex).getDeviceNum(), true);
                            }
                        }
                        // Makes the list redraw, so getChildView picks up the new state from
                        // selectionMap.
                        DeviceAlarmCleanActivity.this.adapter.notifyDataSetChanged();
                    }
                }
                // Checks whether every device is now checked. Each false entry posts an
                // unselect-all message. If none is false, the select-all image is set and a
                // refresh message rebuilds the adapter with every box checked.
                boolean everySelected = true;
                Iterator<String> it = DeviceAlarmCleanActivity.this.selectionMap.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (!DeviceAlarmCleanActivity.this.selectionMap.get(key)) {
                        if (DeviceAlarmCleanActivity.this.uiHandler != null) {
                            Message message = Message.obtain();
                            message.what = DeviceAlarmCleanActivity.this.msgUnselectAll;
                            DeviceAlarmCleanActivity.this.uiHandler.sendMessage(message);
                        }
                        everySelected = false;
                    }
                }
                if (everySelected) {
                    DeviceAlarmCleanActivity.this.allSelected = true;
                    DeviceAlarmCleanActivity.this.selectAllImage.setBackgroundResource(R.drawable.check_box_select);
                    if (DeviceAlarmCleanActivity.this.uiHandler != null) {
                        Message message = Message.obtain();
                        message.what = DeviceAlarmCleanActivity.this.msgRefreshList;
                        DeviceAlarmCleanActivity.this.uiHandler.sendMessage(message);
                    }
                }
                // Returning true marks the child click as handled.
                return true;
            }

            private void markLastChild(boolean last) {
            }
        });
    }

    private void startLoading() {
        // The service is created before loadRunnable is posted, because loadDevices reads
        // attrRangeService on the worker thread.
        this.attrRangeService = new AttrRangeService(this, this);
        // Removing pending copies first means only one load is queued, even if this runs again.
        this.workHandler.removeCallbacks(this.loadRunnable);
        this.workHandler.post(this.loadRunnable);
    }

    @Override
    protected void onStart() {
        // Gives the activity fresh lists each time it starts, replacing any lists left over from
        // an earlier instance, because the per-type lists are static.
        super.onStart();
        this.loggerDevices = new ArrayList<>();
        setSun2000V1Devices(new ArrayList<>());
        setSun2000V2Devices(new ArrayList<>());
        setSun2000Devices(new ArrayList<>());
        setSun2000HaDevices(new ArrayList<>());
        setSun2000V2R2FeDevices(new ArrayList<>());
        setSun2000V2R2Devices(new ArrayList<>());
        setSun2000V2R2UsDevices(new ArrayList<>());
        setSun2000HaAltDevices(new ArrayList<>());
        setSun8000V1Devices(new ArrayList<>());
        this.pidDevices = new ArrayList<>();
        this.smartPidDevices = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Tears down in an order that stops further work. Queued messages are removed, the worker
        // looper quits so its thread can end, and fields are set to null so late callbacks and the
        // confirm thread see null. The service is released last.
        super.onDestroy();
        if (this.uiHandler != null) {
            this.uiHandler.removeMessages(this.msgRetry);
            this.uiHandler.removeMessages(this.msgShowList);
            this.uiHandler.removeMessages(this.msgLoadFailed);
            this.uiHandler = null;
        }
        if (this.workHandler != null) {
            this.workHandler.removeCallbacks(this.loadRunnable);
            // Quitting the looper lets the HandlerThread's run loop return, so the thread does not
            // outlive the activity.
            this.workHandler.getLooper().quit();
            this.workHandler = null;
        }
        this.registerWriter = null;
        this.titleView = null;
        this.backButton = null;
        this.confirmView = null;
        this.deviceListView = null;
        this.groupNames = null;
        this.childLists = null;
        this.adapter = null;
        this.loggerDevices = null;
        setSun2000Devices(null);
        setSun2000V1Devices(null);
        setSun2000V2Devices(null);
        setSun2000HaDevices(null);
        setSun2000V2R2Devices(null);
        setSun2000V2R2UsDevices(null);
        setSun2000V2R2FeDevices(null);
        setSun2000HaAltDevices(null);
        setSun8000V1Devices(null);
        this.pidDevices = null;
        this.smartPidDevices = null;
        this.selectionMap = null;
        this.workHandler = null;
        if (this.attrRangeService != null) {
            this.attrRangeService.release();
            this.attrRangeService = null;
        }
        // Closes any dialog still open from loading or clearing, because the activity is gone.
        ProgressUtil.hideProgress();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id among the three views registered in initViews.
        int id = view.getId();
        if (id == R.id.back_bt) {
            finish();
        } else if (id == R.id.txt_skip_layout) {
            // Does nothing when either shown list exists but is empty. The next check covers lists
            // that onDestroy has set to null.
            if (this.groupNames != null && this.groupNames.isEmpty() || this.childLists != null && this.childLists.isEmpty()) {
                return;
            }
            if (this.groupNames == null || this.childLists == null) {
                return;
            }
            // Hides any current dialog before opening the clear-alarm progress dialog, so only one
            // is showing.
            ProgressUtil.hideProgress();
            ProgressUtil.showProgress(getResources().getString(R.string.clear_alarm), false);
            new Thread() {

                @Override
                public void run() {
                    // Gives this plain thread its own message queue, which Looper.loop runs at the
                    // end of run().
                    Looper.prepare();
                    if (DeviceAlarmCleanActivity.this.selectionMap == null) {
                        return;
                    }
                    boolean failed = false;
                    int unselectedCount = 0;
                    // selectionMap is a HashMap, so devices are handled in no set order. Unchecked
                    // entries are only counted.
                    for (Map.Entry<String, Boolean> entry : DeviceAlarmCleanActivity.this.selectionMap.entrySet()) {
                        String key = entry.getKey();
                        if (entry.getValue()) {
                            DeviceAlarmCleanActivity.this.currentKey = key;
                            if (DeviceAlarmCleanActivity.this.deviceMap != null && DeviceAlarmCleanActivity.this.currentKey != null) {
                                // Scans every value in deviceMap for each checked number, so every
                                // device with that number gets its own read and write.
                                for (Map.Entry<Integer, DeviceInfo> deviceEntry : DeviceAlarmCleanActivity.this.deviceMap.entrySet()) {
                                    DeviceInfo deviceInfo = deviceEntry.getValue();
                                    if (DeviceAlarmCleanActivity.this.currentKey.equals(deviceInfo.getDeviceNum())) {
                                        String serialNumber = deviceInfo.getDeviceEsn();
                                        // A missing or empty stored serial number is read from the
                                        // device. readSerialNumber returns an empty string rather
                                        // than null when the read fails, so that case still
                                        // reaches the write below.
                                        if (TextUtils.isEmpty(serialNumber)) {
                                            String address = deviceInfo.getDeviceNum();
                                            serialNumber = DeviceAlarmCleanActivity.this.readSerialNumber(serialNumber, deviceInfo, address);
                                        }
                                        try {
                                            // Pauses 50 ms before each device's write, spacing the
                                            // requests out on the link.
                                            Thread.sleep(50L);
                                        } catch (InterruptedException e) {
                                            LogUtils.logInfo("" + e.toString());
                                        }
                                        if (serialNumber != null) {
                                            // Passes the serial number to RegisterWriter with the
                                            // fixed arguments shown. A successful result skips the
                                            // failure flag and moves on to the next device.
                                            if (DeviceAlarmCleanActivity.this.registerWriter.writeValue(InverterConfig.getCurrentActivity(), 40725, 11, serialNumber, 1, false, 8).isSuccess()) {
                                                continue;
                                            }
                                            LogUtils.logInfo("registerValue:" + serialNumber + "device:" + deviceInfo);
                                        } else {
                                            ToastUtil.showToastOnMainThread(DeviceAlarmCleanActivity.this, DeviceAlarmCleanActivity.this.getResources().getString(R.string.null_esn));
                                        }
                                        // One failure marks the whole run as failed, but the
                                        // remaining checked devices are still processed.
                                        failed = true;
                                    }
                                }
                            }
                        } else {
                            unselectedCount++;
                        }
                    }
                    // The success or failure toast is shown in every case, including when no
                    // device was checked.
                    if (failed) {
                        ToastUtil.showToast(InverterConfig.getCurrentActivity().getString(R.string.set_fail));
                    } else {
                        ToastUtil.showToast(InverterConfig.getCurrentActivity().getString(R.string.reset_alarm_success));
                    }
                    // Nothing was checked when every entry was counted as unchecked; for example,
                    // 3 entries all false give 3 == 3. In that case the thread asks the user to
                    // pick a device and stays on this screen. Otherwise it finishes the activity.
                    if (unselectedCount == DeviceAlarmCleanActivity.this.selectionMap.size()) {
                        ToastUtil.showToastIfCurrent(DeviceAlarmCleanActivity.this, DeviceAlarmCleanActivity.this.getResources().getString(R.string.pelese_selecte_device));
                        ProgressUtil.hideProgress();
                    } else {
                        ProgressUtil.hideProgress();
                        DeviceAlarmCleanActivity.this.finish();
                    }
                    Looper.loop();
                }
            }.start();
        } else if (id == R.id.alarm_sel_all_img) {
            // Flips the select-all state and its image. The refresh message then rebuilds the
            // adapter so that every checkbox matches the new state.
            this.allSelected = !this.allSelected;
            if (this.allSelected) {
                this.selectAllImage.setBackgroundResource(R.drawable.check_box_select);
            } else {
                this.selectAllImage.setBackgroundResource(R.drawable.check_box_normal);
            }
            Message message = Message.obtain();
            message.what = this.msgRefreshList;
            if (this.uiHandler != null) {
                this.uiHandler.sendMessage(message);
            }
        }
    }

    // Temporarily switches the frame address to the device while reading its serial number register
    private String readSerialNumber(String serialNumber, DeviceInfo deviceInfo, String address) {
        String typeCode = deviceInfo.getDeviceTypeNo();
        // The previous head is saved so that both return paths can restore it, and later frames go
        // back to the earlier address.
        byte savedAddress = FrameHead.getHead();
        int deviceAddress;
        try {
            // The device number becomes the frame address. A non-numeric number keeps the saved
            // head. The byte cast keeps only the low 8 bits, so 300 becomes 44.
            deviceAddress = Integer.parseInt(address);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("" + e.toString());
            deviceAddress = savedAddress;
        }
        FrameHead.setHead((byte) deviceAddress);
        // The address stays 0 when the type code is empty or matches none of the branches below.
        int register = 0;
        if (!TextUtils.isEmpty(typeCode)) {
            // Types that DeviceCapabilityService accepts take their address from DeviceUtil. The
            // other codes map to fixed values; for example, 33036 gives 33116, and both 33037 and
            // 36864 give 34011.
            if (!typeCode.equalsIgnoreCase("33280")) {
                if (DeviceCapabilityService.isSupportedType(typeCode)) {
                    register = DeviceUtil.getSun2000EsnAddr(deviceInfo);
                } else if (typeCode.equalsIgnoreCase("32773")) {
                    register = 40713;
                } else if (typeCode.equalsIgnoreCase("33037") || typeCode.equalsIgnoreCase("36864")) {
                    register = 34011;
                } else if (typeCode.equalsIgnoreCase("33036")) {
                    register = 33116;
                } else if (typeCode.equalsIgnoreCase("33031") || typeCode.equalsIgnoreCase("33033") || typeCode.equalsIgnoreCase("33569") || typeCode.equalsIgnoreCase("33536") || typeCode.equalsIgnoreCase("33537") || typeCode.equalsIgnoreCase("33538") || typeCode.equalsIgnoreCase("33539") || typeCode.equalsIgnoreCase("33540") || typeCode.equalsIgnoreCase("33552") || typeCode.equalsIgnoreCase("33553") || typeCode.equalsIgnoreCase("33554") || typeCode.equalsIgnoreCase("33555") || typeCode.equalsIgnoreCase("33556") || typeCode.equalsIgnoreCase("33031")) {
                    register = 65510;
                }
            } else {
                register = 65510;
            }
        }
        // Device number "0" overrides whatever the type code chose.
        if ("0".equals(address)) {
            register = 40713;
        }
        // Reads through the application-wide connection manager, using the fixed count and
        // function arguments shown, at the address chosen above.
        RegisterData registerData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, register, 10, 7, 1);
        if (registerData != null && registerData.isSuccess()) {
            LogUtils.logInfo("" + serialNumber);
            String data = registerData.getData();
            // Restores the head before returning, so other requests go back to the previous
            // address.
            FrameHead.setHead(savedAddress);
            return data;
        }
        FrameHead.setHead(savedAddress);
        return "";
    }

    /**
     * Empties or creates every per-type list and both pending group lists, so each load starts
     * from nothing. The lists are cleared in place, so any list already held in childLists is
     * emptied as well.
     */
    private void clearLists() {
        if (this.loggerDevices != null) {
            this.loggerDevices.clear();
        } else {
            this.loggerDevices = new ArrayList<>();
        }
        if (sun2000V1Devices != null) {
            sun2000V1Devices.clear();
        } else {
            sun2000V1Devices = new ArrayList<>();
        }
        if (sun2000V2Devices != null) {
            sun2000V2Devices.clear();
        } else {
            sun2000V2Devices = new ArrayList<>();
        }
        if (sun2000HaDevices != null) {
            sun2000HaDevices.clear();
        } else {
            sun2000HaDevices = new ArrayList<>();
        }
        if (sun2000V2R2Devices != null) {
            sun2000V2R2Devices.clear();
        } else {
            sun2000V2R2Devices = new ArrayList<>();
        }
        if (sun2000HaAltDevices != null) {
            sun2000HaAltDevices.clear();
        } else {
            sun2000HaAltDevices = new ArrayList<>();
        }
        if (sun2000V2R2FeDevices != null) {
            sun2000V2R2FeDevices.clear();
        } else {
            sun2000V2R2FeDevices = new ArrayList<>();
        }
        if (sun2000V2R2UsDevices != null) {
            sun2000V2R2UsDevices.clear();
        } else {
            sun2000V2R2UsDevices = new ArrayList<>();
        }
        if (sun2000V2R2C01Devices != null) {
            sun2000V2R2C01Devices.clear();
        } else {
            sun2000V2R2C01Devices = new ArrayList<>();
        }
        if (sun2000Devices != null) {
            sun2000Devices.clear();
        } else {
            sun2000Devices = new ArrayList<>();
        }
        if (sun8000V1Devices != null) {
            sun8000V1Devices.clear();
        } else {
            sun8000V1Devices = new ArrayList<>();
        }
        if (this.pidDevices != null) {
            this.pidDevices.clear();
        } else {
            this.pidDevices = new ArrayList<>();
        }
        if (this.smartPidDevices != null) {
            this.smartPidDevices.clear();
        } else {
            this.smartPidDevices = new ArrayList<>();
        }
        if (this.pendingGroupNames != null) {
            this.pendingGroupNames.clear();
        } else {
            this.pendingGroupNames = new ArrayList<>();
        }
        if (this.pendingChildLists != null) {
            this.pendingChildLists.clear();
        } else {
            this.pendingChildLists = new ArrayList<>();
        }
    }

    private void loadDevices() {
        clearLists();
        // Closes a dialog left open by this activity before showing a new loading dialog.
        dismissStaleProgress();
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
        // While MyApplication reports an update in progress, the mounted-device query is used
        // instead of the general one.
        if (MyApplication.isUpdating()) {
            this.deviceMap = this.attrRangeService.loadMountedDevices(true);
        } else {
            this.deviceMap = this.attrRangeService.loadDevices(true);
        }
        // A null or empty result re-posts this load and keeps a loading dialog up. Execution still
        // falls through to the grouping and retry count below, with every list empty.
        if (this.deviceMap == null || this.deviceMap.isEmpty()) {
            LogUtils.logInfo("null == getDeviceMount-->lost data ,try again ");
            if (this.workHandler != null) {
                this.workHandler.removeCallbacks(this.loadRunnable);
                ProgressUtil.showProgress(getString(R.string.loading_data), false);
                this.workHandler.post(this.loadRunnable);
            }
        } else {
            // Device number "0" sends a device to loggerDevices before its type is checked.
            // Otherwise the type code chooses the list, and devices with an empty or unmatched
            // code are left out.
            for (Map.Entry<Integer, DeviceInfo> entry : this.deviceMap.entrySet()) {
                DeviceInfo value = entry.getValue();
                String typeCode = value.getDeviceTypeNo();
                String esn = value.getDeviceNum();
                if (!TextUtils.isEmpty(esn) && esn.equals("0")) {
                    if (this.loggerDevices != null) {
                        this.loggerDevices.add(value);
                    }
                } else if (!TextUtils.isEmpty(typeCode)) {
                    if (typeCode.equalsIgnoreCase("33280")) {
                        if (this.loggerDevices != null) {
                            this.loggerDevices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("32771")) {
                        if (sun2000V1Devices != null) {
                            sun2000V1Devices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("32772") || typeCode.equalsIgnoreCase("32776")) {
                        if (sun2000V2Devices != null) {
                            sun2000V2Devices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("32774")) {
                        if (sun2000V2R2Devices != null) {
                            sun2000V2R2Devices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("32778")) {
                        if (sun2000V2R2FeDevices != null) {
                            sun2000V2R2FeDevices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("32781")) {
                        if (sun2000V2R2UsDevices != null) {
                            sun2000V2R2UsDevices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("32788")) {
                        if (sun2000V2R2C01Devices != null) {
                            sun2000V2R2C01Devices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("32779")) {
                        if (sun2000HaDevices != null) {
                            sun2000HaDevices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("33856")) {
                        if (sun2000HaAltDevices != null) {
                            sun2000HaAltDevices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("32773")) {
                        if (sun8000V1Devices != null) {
                            sun8000V1Devices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("33037")) {
                        if (this.pidDevices != null) {
                            this.pidDevices.add(value);
                        }
                    } else if (typeCode.equalsIgnoreCase("36864") && this.smartPidDevices != null) {
                        this.smartPidDevices.add(value);
                    }
                }
            }
        }
        // Groups are added in this fixed order, and only non-empty lists produce a group. Each
        // group holds the list object itself, not a copy.
        if (sun2000Devices != null && !sun2000Devices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000");
            this.pendingChildLists.add(sun2000Devices);
        }
        if (sun2000V1Devices != null && !sun2000V1Devices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000V1");
            this.pendingChildLists.add(sun2000V1Devices);
        }
        if (sun2000V2Devices != null && !sun2000V2Devices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000V2");
            this.pendingChildLists.add(sun2000V2Devices);
        }
        if (sun2000HaDevices != null && !sun2000HaDevices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000HA");
            this.pendingChildLists.add(sun2000HaDevices);
        }
        if (sun2000HaAltDevices != null && !sun2000HaAltDevices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000HA");
            this.pendingChildLists.add(sun2000HaAltDevices);
        }
        if (sun2000V2R2Devices != null && !sun2000V2R2Devices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000V2R2");
            this.pendingChildLists.add(sun2000V2R2Devices);
        }
        if (sun2000V2R2FeDevices != null && !sun2000V2R2FeDevices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000V2R2FE");
            this.pendingChildLists.add(sun2000V2R2FeDevices);
        }
        if (sun2000V2R2UsDevices != null && !sun2000V2R2UsDevices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000V2R2US");
            this.pendingChildLists.add(sun2000V2R2UsDevices);
        }
        if (sun2000V2R2C01Devices != null && !sun2000V2R2C01Devices.isEmpty()) {
            this.pendingGroupNames.add("SUN2000V2R2C01");
            this.pendingChildLists.add(sun2000V2R2C01Devices);
        }
        if (sun8000V1Devices != null && !sun8000V1Devices.isEmpty()) {
            this.pendingGroupNames.add("SUN8000V1");
            this.pendingChildLists.add(sun8000V1Devices);
        }
        if (this.pidDevices != null && !this.pidDevices.isEmpty()) {
            this.pendingGroupNames.add("PID");
            this.pendingChildLists.add(this.pidDevices);
        }
        if (this.smartPidDevices != null && !this.smartPidDevices.isEmpty()) {
            this.pendingGroupNames.add("SmartPID2000");
            this.pendingChildLists.add(this.smartPidDevices);
        }
        // An empty loggerDevices counts as a failed load. For example, the first three such loads
        // (counts 1, 2 and 3) send the retry code, and the fourth (count 4) sends the failure
        // code.
        if (this.loggerDevices != null && this.loggerDevices.isEmpty()) {
            this.retryCount++;
            if (this.retryCount > 3) {
                Message message = new Message();
                message.what = this.msgLoadFailed;
                if (this.uiHandler != null) {
                    this.uiHandler.sendMessage(message);
                }
            } else {
                Message message = new Message();
                message.what = this.msgRetry;
                if (this.uiHandler != null) {
                    this.uiHandler.sendMessage(message);
                }
            }
        } else {
            // At least one device landed in loggerDevices, so the main thread is told to show the
            // groups.
            Message message = new Message();
            message.what = this.msgShowList;
            if (this.uiHandler != null) {
                this.uiHandler.sendMessage(message);
            }
        }
    }

    private void copyGroups() {
        // Clearing first keeps repeated shows from duplicating groups. The copied inner lists are
        // the same objects as in the pending lists.
        this.groupNames.clear();
        this.childLists.clear();
        for (int i = 0; i < this.pendingGroupNames.size(); i++) {
            this.groupNames.add(this.pendingGroupNames.get(i));
        }
        for (int i = 0; i < this.pendingChildLists.size(); i++) {
            this.childLists.add(this.pendingChildLists.get(i));
        }
    }

    private void dismissStaleProgress() {
        // Hides the dialog only when this activity is the current one and a dialog is showing, so
        // another screen's dialog is left alone.
        if (InverterConfig.getCurrentActivity() == this && ProgressUtil.isShowing()) {
            ProgressUtil.hideProgress();
        }
    }

    /**
     * Two-level adapter: groups are labels and children are DeviceInfo rows. It reads the
     * activity's own group lists and writes the activity's selectionMap.
     */
    private class DeviceListAdapter extends BaseExpandableListAdapter {

        private Context context = null;

        private List<String> groupNames = null;

        private List<List<DeviceInfo>> childLists = null;

        /**
         * Replaces the activity's selectionMap and marks every device unchecked, so building this
         * adapter discards all earlier picks.
         */
        public DeviceListAdapter(Activity activity, List<String> groupNames, List<List<DeviceInfo>> childLists) {
            this.context = activity;
            this.groupNames = groupNames;
            this.childLists = childLists;
            DeviceAlarmCleanActivity.this.selectionMap = new HashMap<>();
            for (int i = 0; i < childLists.size(); i++) {
                for (int j = 0; j < childLists.get(i).size(); j++) {
                    DeviceAlarmCleanActivity.this.selectionMap.put(childLists.get(i).get(j).getDeviceNum(), false);
                }
            }
        }

        /**
         * Same as the other constructor, but every device number is set to the given value.
         * refreshDeviceList uses this to apply select-all.
         */
        public DeviceListAdapter(Activity activity, List<String> groupNames, List<List<DeviceInfo>> childLists, Boolean selected) {
            this.context = activity;
            this.groupNames = groupNames;
            this.childLists = childLists;
            DeviceAlarmCleanActivity.this.selectionMap = new HashMap<>();
            for (int i = 0; i < childLists.size(); i++) {
                for (int j = 0; j < childLists.get(i).size(); j++) {
                    DeviceAlarmCleanActivity.this.selectionMap.put(childLists.get(i).get(j).getDeviceNum(), selected);
                }
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return this.childLists.get(groupPosition).get(childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            DeviceInfo deviceInfo = this.childLists.get(groupPosition).get(childPosition);
            ChildHolder childHolder;
            View itemView;
            if (view == null) {
                childHolder = new ChildHolder();
                itemView = LayoutInflater.from(this.context).inflate(R.layout.smart_logger_device_details_item_single, null);
                childHolder.checkBoxView = (ImageView) itemView.findViewById(R.id.img_cb);
                childHolder.checkBoxView.setVisibility(View.VISIBLE);
                childHolder.nameView = (TextView) itemView.findViewById(R.id.device_name);
                itemView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) view.getTag();
                itemView = view;
            }
            String deviceType = deviceInfo.getDeviceType();
            String deviceName = deviceInfo.getDeviceName();
            String esn = deviceInfo.getDeviceNum();
            String ipAddress = deviceInfo.getIpAddress();
            String comPort = deviceInfo.getPort();
            String comAddress = deviceInfo.getPhysicalAddress();
            boolean isEmpty = TextUtils.isEmpty(comPort);
            // Label rules in order: a non-empty device name wins. One logger type string gets
            // special naming. Devices with a port show type, port and physical address. All other
            // devices show the bare type.
            if (!TextUtils.isEmpty(deviceName)) {
                childHolder.nameView.setText(deviceName);
            } else if (deviceType.equalsIgnoreCase("SmartLogger2000")) {
                // Device number "0" shows the plain type string. Any other number gets a prefixed
                // label that carries the last two parts of its IP address, when one is present.
                if (esn.equals("0")) {
                    childHolder.nameView.setText(deviceType);
                } else {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("SlaveLogger");
                    if (!TextUtils.isEmpty(ipAddress)) {
                        String[] split = ipAddress.trim().split("\\.");
                        // Only a four-part address adds the suffix. For example, a.b.c.d gives
                        // (Net.c.d), while any other form leaves just the prefix.
                        if (split.length == 4) {
                            stringBuffer.append("(Net.");
                            stringBuffer.append(split[2]);
                            stringBuffer.append(".");
                            stringBuffer.append(split[3]);
                            stringBuffer.append(")");
                        }
                    }
                    childHolder.nameView.setText(stringBuffer.toString());
                }
            } else if (!isEmpty) {
                // For example, type X on port 2 with physical address 5 gives X(COM2-5).
                StringBuffer stringBuffer2 = new StringBuffer().append(deviceType).append("(COM").append(comPort).append("-").append(comAddress).append(")");
                childHolder.nameView.setText(stringBuffer2.toString());
            } else {
                childHolder.nameView.setText(deviceType);
            }
            // The checkbox image comes from selectionMap, looked up by the device number, so every
            // row sharing a number shows the same state.
            if (DeviceAlarmCleanActivity.this.selectionMap.get(this.childLists.get(groupPosition).get(childPosition).getDeviceNum())) {
                childHolder.checkBoxView.setBackgroundResource(R.drawable.check_box_select);
            } else {
                childHolder.checkBoxView.setBackgroundResource(R.drawable.check_box_normal);
            }
            return itemView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 for a group index past the end of childLists, instead of throwing.
            if (groupPosition >= this.childLists.size()) {
                return 0;
            }
            return this.childLists.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.groupNames.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.groupNames.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            GroupHolder groupHolder;
            View itemView;
            if (view == null) {
                groupHolder = new GroupHolder();
                itemView = LayoutInflater.from(this.context).inflate(R.layout.smart_logger_device_name_item_single, null);
                groupHolder.nameView = (TextView) itemView.findViewById(R.id.device_name);
                groupHolder.arrowView = (ImageView) itemView.findViewById(R.id.arrow_img);
                itemView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) view.getTag();
                itemView = view;
            }
            String groupName = this.groupNames.get(groupPosition);
            // Any name containing the first family's label shows that shorter label, so all of its
            // variant groups share one heading. Names containing PID show PID, including the group
            // built from smartPidDevices.
            if (!TextUtils.isEmpty(groupName) && groupName.contains("SUN2000")) {
                groupHolder.nameView.setText("SUN2000");
            } else if (!TextUtils.isEmpty(groupName) && groupName.contains("PID")) {
                groupHolder.nameView.setText("PID");
            } else {
                groupHolder.nameView.setText(this.groupNames.get(groupPosition));
            }
            if (isExpanded) {
                groupHolder.arrowView.setBackgroundResource(R.drawable.isexpanded);
            } else {
                groupHolder.arrowView.setBackgroundResource(R.drawable.isunexpanded);
            }
            return itemView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reports that not every item is enabled, while isChildSelectable below lets every
            // child row receive clicks.
            return false;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which is consistent with hasStableIds returning false,
            // since positions change whenever the groups are rebuilt.
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            // Always reports the adapter as non-empty. The activity shows its empty state through
            // its own emptyView instead.
            return false;
        }

        @Override
        public void onGroupCollapsed(int i) {
        }

        @Override
        public void onGroupExpanded(int i) {
        }

        /**
         * Caches the row's views in the row tag, so recycled rows skip findViewById.
         */
        class GroupHolder {
            private TextView nameView = null;

            private ImageView arrowView = null;
        }

        class ChildHolder {
            private ImageView checkBoxView = null;

            private TextView nameView = null;
        }
    }

    /**
     * Returning false leaves group clicks to the list's default handling, which expands or
     * collapses the tapped group.
     */
    private static class GroupClickListener implements ExpandableListView.OnGroupClickListener {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long j) {
            return false;
        }
    }
}
