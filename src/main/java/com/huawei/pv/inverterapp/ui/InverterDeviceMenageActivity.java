/*
 * Shows a list of meters and keeps it current by polling meter data on a background thread. A
 * HandlerThread runs refreshRunnable 500 ms after each load request and then every 5 s. Each run
 * fetches a map of meters keyed by row, swaps it into the adapter on the UI thread, and posts
 * message 1 so UiHandler redraws the list and shows any pending result tip. UiHandler is passed to
 * the loader, the adapter and the dialogs, and reacts to the message codes 1, 2, 3, 5 and 25.
 * Polling is stopped while an add or replace dialog or batch selection is in use, and onDestroy
 * clears it and ends the thread.
 */
package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.ui.data.MeterManager;
import com.huawei.pv.inverterapp.ui.dialog.MaterEditDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.MoreDeviceManageAdapter;
import com.huawei.pv.inverterapp.ui.widget.BatchSelectController;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 电表管理list界面
 */
public class InverterDeviceMenageActivity extends BaseAutoRefreshenActivity implements View.OnClickListener,
        MyListView.OnRefreshListener, BatchSelectController.BatchSelectCallback {
    /**
     * Receives every status message for this screen. It stays null if initViews returns early, and
     * every sender checks for that.
     */
    private UiHandler uiHandler = null; //UI线程Handler

    private BatchSelectController titleBar = null;

    private MeterManager dataLoader = null;

    private ImageView menuButton = null;

    private MyListView deviceListView = null;

    private MoreDeviceManageAdapter deviceAdapter = null;

    /**
     * Keyed by list row from 0 up; every loop below reads keys 0..size-1 with get(i). The whole
     * map is replaced on each poll instead of being edited in place.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, DeviceInfo> deviceMap = new HashMap<Integer, DeviceInfo>();

    /**
     * Runs on the "dataInitRunnable" looper, so refreshRunnable's data fetch stays off the UI
     * thread.
     */
    private Handler threadHandler = null;

    /**
     * One poll: it fetches the data, publishes it, asks for a redraw, then schedules the next
     * poll. Because it reschedules itself, polling only stops when stopRefresh removes the pending
     * run.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (dataLoader == null) {
                dataLoader = new MeterManager(InverterDeviceMenageActivity.this, uiHandler);
            }
            // Runs on the background thread, so a slow fetch does not block the UI.
            final Map<Integer, DeviceInfo> meterInfos = dataLoader.getMeterInfos();
            // The list reads the map on the UI thread, so the swap and its notification happen
            // there too.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceMap = meterInfos;
                    deviceAdapter.setDeviceMap(deviceMap);
                    deviceAdapter.notifyDataSetChanged();
                }
            });
            // Message 1 redraws the list, which also hides the loading progress through
            // refreshListView. It is removed before it is sent so that back-to-back polls cause
            // only one queued redraw.
            if (uiHandler != null) {
                //刷新界面
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessage(1);
            } else {
                LogUtils.logInfo("mHandler is null.");
                ProgressUtil.hideProgress();
            }
            // Keeps the loop going: the next poll runs 5000 ms after this one ends.
            scheduleRefresh2();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_device_menage);
        initViews();
        startLoading();
    }

    /**
     * Builds the title bar, the list and both handlers. If the intent or layout is missing it
     * returns early, so threadHandler and uiHandler stay null and startLoading only hides its
     * progress.
     */
    private void initViews() {
        Intent intent = getIntent();
        if (null == intent) {
            LogUtils.logInfo("intent is null");
            return;
        }
        LinearLayout mainLayout = findViewById(R.id.layout_inverter_device_menage);
        LayoutUtil.adaptLayout(mainLayout);
        if (mainLayout == null) {
            LogUtils.logInfo("mainLayout is null.");
            return;
        }

        mainLayout.setMotionEventSplittingEnabled(false);
        //初始化标题
        titleBar = new BatchSelectController(this, mainLayout);
        TextView titleName = titleBar.getRootView().findViewById(R.id.title_view);
        // The screen title comes from the "titleName" extra set by the caller.
        String string = intent.getStringExtra("titleName");
        titleName.setText(string);

        //获取界面控件
        menuButton = titleBar.getBackButton();
        menuButton.setBackgroundResource(R.drawable.menu);
        menuButton.setOnClickListener(this);
        //list
        View layout = mainLayout.findViewById(R.id.layout_devices_list);
        deviceListView = layout.findViewById(R.id.device_list);
        deviceListView.setPullRefreshEnable(true);
        deviceListView.setPullLoadEnable(false);
        deviceListView.setXListViewListener(this);
        deviceListView.setDivider(null);
        deviceListView.setOnItemLongClickListener(new ItemLongClickListener());
        deviceListView.setOnItemClickListener(new ItemClickListener());

        HandlerThread handlerThread = new HandlerThread("dataInitRunnable");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
        uiHandler = new UiHandler(this);
        dataLoader = new MeterManager(this, uiHandler);
        // The adapter starts with the empty initial map, and each poll replaces it through
        // setDeviceMap.
        deviceAdapter = new MoreDeviceManageAdapter(this, deviceMap, uiHandler);
        deviceListView.setAdapter(deviceAdapter);
    }


    /**
     * Shows a non-cancelable progress and restarts polling with a 500 ms first delay. Removing the
     * pending run first means repeated calls never queue two polls.
     */
    private void startLoading() {
        ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
        if (threadHandler != null) {
            threadHandler.removeCallbacks(refreshRunnable);
            threadHandler.postDelayed(refreshRunnable, 500L);
        } else {
            LogUtils.logInfo("mThreadHandler is null.");
            ProgressUtil.hideProgress();
        }
    }


    /**
     * 刷新界面
     */
    @Override
    public <T extends MyListView> void refreshListView(T refreshListView, BaseAdapter baseAdapter,
                                                       String updateTimeKey) {
        super.refreshListView(refreshListView, baseAdapter, updateTimeKey);
        // Closes the progress opened by startLoading once the list has been redrawn.
        ProgressUtil.hideProgress();
    }

    @Override
    protected void onDestroy() {
        // Pending polls and redraws are cleared so no reload or redraw runs after the activity is
        // destroyed. The polling thread ends too: a poll running now would post the next one.
        stopRefresh();
        if (threadHandler != null) {
            threadHandler.getLooper().quit();
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(1);
        }
        super.onDestroy();
    }

    /**
     * 点击
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // The menu button opens the dropdown, and the add entry there is wired back to this same
        // onClick.
        if (id == R.id.skip_layout) {
            View dropdownView = showPopupMenu(this, menuButton);
            bindAddDeviceClick(dropdownView);
        } else if (id == R.id.add_device) {
            dismissPopupMenu();
            //添加电表
            showDeviceDialog("addMater", new DeviceInfo());
        } else {
            // Any other click only closes an open dropdown.
            dismissPopupMenu();
        }
    }

    /**
     * 点击下拉菜单添加设备
     */
    private void bindAddDeviceClick(View dropdownView) {
        LinearLayout addDevice = dropdownView.findViewById(R.id.add_device);
        addDevice.setOnClickListener(this);
    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh leaves batch-select mode before it reloads.
        titleBar.hideBottomBar();
        startLoading();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 显示下拉菜单
     */
    @Override
    public View showPopupMenu(Context myContext, ImageView anchor) {
        // The shared dropdown hides the add entry by default, so here it is shown and relabelled
        // for adding a meter.
        View dropdownView = super.showPopupMenu(myContext, anchor);
        LinearLayout addLayout = dropdownView.findViewById(R.id.add_device);
        TextView addTextView = addLayout.findViewById(R.id.inverter_add_device);
        addTextView.setText(R.string.inverter_add_mater);
        addLayout.setVisibility(View.VISIBLE);
        return dropdownView;
    }

    /**
     * 批量删除设备
     */
    @Override
    public void onBottomBarShown() {
        deviceAdapter.setCheckBoxVisible(true);
    }

    @Override
    public void onBottomBarHidden() {
        deviceAdapter.setCheckBoxVisible(false);
        // Clears every row's check mark when batch mode ends, so the next selection starts empty.
        int deviceCount = deviceMap.size();
        for (int i = 0; i < deviceCount; i++) {
            deviceMap.get(i).setChecked(false);
        }
    }

    @Override
    public void onSelectionChanged() {
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        // Toggles all rows. If the bar says all are selected, every row is cleared and 0 is
        // returned. Otherwise every row is checked and the count is returned, for example 3 rows
        // give 3.
        int count = deviceMap.size();
        boolean checked = !titleBar.isAllSelected();
        for (int i = 0; i < count; i++) {
            deviceMap.get(i).setChecked(checked);
        }
        return checked ? count : 0;
    }

    @Override
    public void onBatchClear() {
        // Leaves batch mode and asks the loader to reload meter data.
        titleBar.hideBottomBar();
        dataLoader.loadMeterData();
    }


    /**
     * 显示对话框
     */
    private void showDeviceDialog(String isDevice, DeviceInfo deviceInfo) {
        MaterEditDialog editDialog;
        // The operation string picks the dialog title and is passed on to the dialog. Any value
        // other than "addMater" or "replaceMater" opens nothing.
        if ("addMater".equals(isDevice)) {
            // Only one meter may be added. A row with type code "33033" blocks the add.
            if (hasAddedMater()) {
                ToastUtil.showToast(getResources().getString(R.string.mater_exist));
                return;
            }
            // Polling is paused before the dialog opens. For a replace, the item click has already
            // paused it.
            stopRefresh();
            editDialog = new MaterEditDialog(this, false, R.string.add_device_title, R.layout
                    .layout_inverter_add_device, deviceInfo, uiHandler);
        } else if ("replaceMater".equals(isDevice)) {
            editDialog = new MaterEditDialog(this, false, R.string.replace_device_title, R.layout
                    .layout_inverter_add_device, deviceInfo, uiHandler);
        } else {
            return;
        }

        //添加电表
        editDialog.setOperation(isDevice);
        editDialog.setCanceledOnTouchOutside(false);
        editDialog.show();
    }

    /**
     * Cancels only a pending poll. A poll already running still schedules the next one.
     */
    private void stopRefresh() {
        if (threadHandler != null) {
            threadHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Schedules the next poll in 5 s, replacing any poll already pending.
     */
    private void scheduleRefresh2() {
        if (threadHandler != null) {
            threadHandler.removeCallbacks(refreshRunnable);
            threadHandler.postDelayed(refreshRunnable, 5000L);
        }
    }


    /**
     * Item Click Listener
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Debounced and ignored while check boxes are shown, so a tap in batch mode never
            // opens the replace dialog.
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (deviceAdapter.getCheckBoxVisible()) {
                //列表选择模式不执行点击事件
                return;
            }
            stopRefresh();
            // The list position is one ahead of the map key, so position 1 opens the meter at key
            // 0.
            DeviceInfo deviceInfo = deviceMap.get(position - 1);
            //更换电表
            showDeviceDialog("replaceMater", deviceInfo);
        }
    }

    /**
     * Item LongClick Listener
     */
    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        /**
         * A long press pauses polling and enters batch-select mode; returning true consumes the
         * press so no click follows it.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            //停止刷新
            stopRefresh();
            //显示底部菜单
            titleBar.showBottomBar();
            return true;
        }
    }

    /**
     * 是否添加了电表
     * @return 是否添加了电表
     */
    private boolean hasAddedMater() {
        // Returns true when any row has type code "33033", and false for an empty map.
        int size = deviceMap.size();
        for (int i = 0; i < size; i++) {
            if ("33033".equals(deviceMap.get(i).getDeviceTypeNo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, with a weak reference to the activity, so queued messages do not keep a destroyed
     * activity alive. operation and strTips carry a pending result from message 3 until the next
     * message 1 shows it.
     */
    private static class UiHandler extends Handler {
        private String operation = null;
        private String strTips = null;
        private WeakReference<InverterDeviceMenageActivity> reference;

        UiHandler(InverterDeviceMenageActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            InverterDeviceMenageActivity activity = reference.get();
            // Messages that arrive after the activity is gone are dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    activity.refreshListView(activity.deviceListView, activity.deviceAdapter, "InverterDeviceMenageUpdateTime");
                    // A tip is shown only when both fields are set: add, replace and no-type
                    // results open a dialog, and delete results show a toast.
                    if (!TextUtils.isEmpty(strTips) && !TextUtils.isEmpty(operation)) {
                        if ("addMater".equals(operation)
                                || "replaceMater".equals(operation)
                                || "noDeviceType".equals(operation)) {
                            // 显示添加或更换设备的结果信息
                            TipDialog tipDialog = new TipDialog(activity, strTips, false, false);
                            tipDialog.show();
                        } else if ("deleteMater".equals(operation)) {
                            // 显示删除设备提示信息
                            ToastUtil.showToast(strTips);
                        }
                        // Clearing both fields makes each result show exactly once, however many
                        // redraws follow.
                        strTips = null;
                        operation = null;
                    }
                }
                    break;
                // An operation finished: handleTips stores its text and triggers a reload.
                case 3: {
                    handleTips(msg, activity);
                }
                    break;
                // Selection changed: the bar's count and its all-selected state are updated.
                case 25: {
                    activity.titleBar.setAllSelected(countSelected(activity));
                }
                    break;
                // Resumes polling after a 5 s delay.
                case 5: {
                    activity.scheduleRefresh2();
                }
                    break;
                // Reload with progress, 500 ms from now.
                case 2: {
                    activity.startLoading();
                }
                    break;
                default:
                    break;
            }
        }

        private void handleTips(Message msg, InverterDeviceMenageActivity activity) {
            // arg1 is the result (0 for failure, 1 for success) and obj is the operation name. For
            // example, arg1 = 1 with "replaceMater" selects R.string.change_succed.
            int result = msg.arg1;
            operation = (String) msg.obj;
            // Any result code other than 0 or 1 has no table, so no tip is stored.
            HashMap<String, Integer> tipsHashMap = TipsMaps.tipsByResult.get(result);
            if (tipsHashMap == null) {
                LogUtils.logInfo("tipsHashMap is null.");
                return;
            }
            strTips = activity.getResources().getString(tipsHashMap.get(operation));
            // 刷新数据
            if (activity.uiHandler != null) {
                // The reload's message 1 shows the stored tip after the list is refreshed, so the
                // tip appears together with the new data.
                activity.uiHandler.removeMessages(2);
                activity.uiHandler.sendEmptyMessage(2);
            }
        }

        /**
         * Reports the number of checked rows to the title bar and returns whether all are checked.
         * For example, 2 of 3 checked gives a count of 2 and false; an empty map gives true.
         */
        private boolean countSelected(InverterDeviceMenageActivity activity) {
            int size = activity.deviceMap.size();
            int checked = 0;
            // 选中数目
            for (int i = 0; i < size; i++) {
                if (activity.deviceMap.get(i).isChecked()) {
                    checked++;
                }
            }
            activity.titleBar.updateSelectedCount(checked);
            return size == checked;
        }
    }

    /**
     * 添加更新设备提示
     */
    private static class TipsMaps {
        /**
         * Success texts by operation name; the fail table also has "noDeviceType".
         */
        private static HashMap<String, Integer> addTips = new HashMap<>();
        private static HashMap<String, Integer> failTips;
        private static SparseArray<HashMap<String, Integer>> tipsByResult;

        static {
            addTips.put("addMater", R.string.device_add_success);
            addTips.put("replaceMater", R.string.change_succed);
            addTips.put("deleteMater", R.string.device_delete_success);
            failTips = new HashMap<>();
            failTips.put("addMater", R.string.add_device_fail);
            failTips.put("replaceMater", R.string.change_failed);
            failTips.put("deleteMater", R.string.device_delete_fail_tip);
            failTips.put("noDeviceType", R.string.choice_one_device_type);
            // Indexed by the result code in arg1: 0 gives the fail texts and 1 gives the success
            // texts.
            tipsByResult = new SparseArray<>();
            tipsByResult.put(0, failTips);
            tipsByResult.put(1, addTips);
        }
    }
}
