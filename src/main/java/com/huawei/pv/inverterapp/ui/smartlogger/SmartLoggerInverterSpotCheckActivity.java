/*
 * Lists the inverters that can be spot checked and reads each one's protection thresholds over the
 * device link. It also lets the user write the value 0 to a spot-check address on the devices they
 * select. Work runs off the UI thread: loadRunnable on a HandlerThread loads and filters the
 * devices, fetchData (overridden from the base class) reads status and protection data, and
 * runSpotCheck's own thread does the writes. Each reports back to uiHandler with a message code.
 * spotDevices, checkGroups and dataSelection are shared by these paths and by DeviceAdapter, which
 * draws one row per spotDevices entry and takes that row's data group by the same position.
 * Requests set the static FrameHead to the target device number first and reset it afterwards, so
 * they depend on that order.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.ProtectDataAdapter;
import com.huawei.pv.inverterapp.ui.widget.NestedListView;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * smartlogger inverter device spot check activity
 *
 */
public class SmartLoggerInverterSpotCheckActivity extends BaseAutoRefreshenActivity
    implements OnClickListener, OnScrollListener {
    /**
     * The left button leaves selection mode and the right button starts the spot-check writes on
     * the checked devices. Both sit in confirmLayout, which is visible only while selection mode
     * is on.
     */
    private Button leftButton;
    private Button rightButton;
    private LinearLayout confirmLayout;

    private PopupWindow menuPopup;
    private LinearLayout selectDeviceLayout;
    private LinearLayout selectDataLayout;
    /**
     * The msgStopped branch sets this entry's visibility without a null check, so a refresh must
     * have built the popup menu before a spot check finishes.
     */
    private LinearLayout deleteDeviceLayout;
    private LinearLayout popupLayout;
    private AttrRangeService deviceService;
    /**
     * Created on demand by loadDevices or readStatus. It serves the startup read in loadRunnable
     * and each status read.
     */
    private RegisterReader2 deviceCommander;
    private ListView deviceListView;

    private int lastCheckedPosition = -1;
    private Handler uiHandler = null;

    private List<DeviceInfo> supportedDevices = new ArrayList<DeviceInfo>();
    /**
     * Rows shown in the list, one per entry. The adapter count, checkbox positions and checkGroups
     * positions all index into it. loadDeviceList and the device picker result fill it;
     * refreshList's de-duplication and successful spot-check writes shrink it.
     */
    private List<DeviceEntry> spotDevices = null;

    // device list
    private List<DeviceInfo> pendingDevices = new ArrayList<DeviceInfo>();

    // data set list
    private List<Map<String, Object>> dataSelection = new ArrayList<Map<String, Object>>();

    // data list
    private List<List<Map<String, Object>>> checkGroups = new ArrayList<List<Map<String, Object>>>();

    // check data
    private RegisterData checkResult = null;

    /**
     * True while fetchData is reading. runSpotCheck polls it before writing. Both result branches
     * set it true again, so the next spot check waits until a later fetchData pass clears it or
     * the 10 s wait runs out.
     */
    private boolean sendingFlag = false;
    private DeviceAdapter adapter;

    private DeviceEntry currentItem = null;

    /**
     * Message codes for uiHandler: msgLoadDone after a fetchData pass, msgRefresh after the device
     * list changes, msgEmpty when loading found no devices, and msgStopped or msgStopAlert after a
     * spot-check pass with no failures or with some.
     */
    private final int msgLoadDone = 200;
    private final int msgRefresh = 500;
    private final int msgEmpty = 600;
    private final int msgStopped = 100;
    private final int msgUnused = 400;
    private final int msgStopAlert = 300;
    private Button toTopButton = null;
    /**
     * Runs loadRunnable on workerThread, so the device load and its register reads stay off the UI
     * thread.
     */
    private Handler workHandler = null;

    /**
     * Value kept by the application, compared with the value read at startup to decide whether the
     * application's cached device map can be reused.
     */
    private String serialNumber = null;
    private TextView emptyView;
    private TextView titleView;
    /**
     * Set by any scroll state change. Until then, onScroll moves the to-top button only when the
     * list is taller than the screen.
     */
    private boolean userScrolled = false;
    private int pendingCount = 0;
    private Activity activity;

    /**
     * cachedDevices is the map held by MyApplication. deviceInfoMap is this screen's working map,
     * filled either from that cache or from a fresh load, and it is what loadDeviceList filters.
     */
    private Map<Integer, DeviceInfo> cachedDevices = null;
    private Map<Integer, DeviceInfo> deviceInfoMap = null;
    private HandlerThread workerThread = null;

    /**
     * Trimmed model of the device most recently read or written. It is left unchanged when a
     * device's model is null.
     */
    String currentDeviceKey = "";
    /**
     * Row position to expanded flag. getView consults it once expandFirst is false. It is keyed by
     * position, so entries describe rows, not devices.
     */
    private Map<Integer, Boolean> expandedStates = new HashMap<Integer, Boolean>();
    /**
     * Row position to checked flag. Only true values are ever stored; unticking removes the key,
     * so the map size equals the number of ticked rows.
     */
    private Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    /**
     * Entries picked for the spot check, in the order they were ticked or in list order after
     * select-all. runSpotCheck writes to them in this order.
     */
    private List<DeviceEntry> checkedDevices = new ArrayList<DeviceEntry>();
    /**
     * Built in loadDevices and shown when the user confirms. Both spot-check result branches
     * dismiss it.
     */
    private LoadingDialog4 loadingDialog = null;
    /**
     * Set on refresh and on return from either picker, and cleared when selection mode starts.
     * While expandFirst holds, row 0 opens only if this is true.
     */
    private boolean refreshNeeded = false;
    private ImageView skipImage;
    private ImageView backImage;

    private LinearLayout selectAllLayout;
    private CheckBox selectAllBox;

    private boolean allChecked = false;
    /**
     * Decides whether getView shows each row's checkbox. The delete menu entry and a row long
     * press turn it on; the left button and both result branches turn it off.
     */
    private boolean selectMode = false;

    /**
     * Private "config" preferences. The keys isSend0 to isSend3, each defaulting to true, choose
     * which of the four protection rows fillDefaultRows builds.
     */
    private SharedPreferences preferences;
    /**
     * Number of failed writes in the current spot-check pass. It is reset on confirm, at the start
     * of the pass, on a row long press and after the failure alert.
     */
    int failCount = 0;
    DeviceInfo currentDevice = null;
    private boolean lastItemReached = false;
    private LinearLayout headLayout;
    /**
     * While true, every bind collapses all rows except possibly row 0. A row tap turns it off so
     * expandedStates takes over; a device-picker result and the adapter constructor turn it back
     * on.
     */
    private boolean expandFirst = true;

    /**
     * Runs on workerThread. It reads address 65521 with frame head 0, then either reuses the
     * application's device map or reloads devices through deviceService, and hands the result to
     * loadDeviceList. A failed read leaves serial empty, which always takes the reload path.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any device number left in the shared frame head by another request, so this
            // read is not sent to that device.
            FrameHead.setHead((byte)0);
            ProgressUtil.showProgress(
                    getResources().getString(R.string.loading_msg), false);
            RegisterData result = deviceCommander.readRegisterByAddress(SmartLoggerInverterSpotCheckActivity.this, 65521, 1, 1, 1);
            String serial = "";
            if (result.isSuccess()) {
                serial = result.getData();
            } else {
                LogUtils.logInfo("2 update get deviceListNum error:" + result.getErrMsg());
            }

            serialNumber = MyApplication.getInverterModel();
            if (null != cachedDevices) {
                cachedDevices.clear();
            }
            cachedDevices = MyApplication.getDeviceMap();
            LogUtils.logInfo("1111 update storeMap = " + cachedDevices);
            if (null != cachedDevices) {
                LogUtils.logInfo("1111 update storeMap.size = " + cachedDevices.size());
            }
            // Cache reuse needs a non-empty read that matches the stored value and a non-empty
            // application map. Otherwise deviceInfoMap is cleared and replaced, using
            // loadMountedDevices while MyApplication.isUpdating() is true and loadDevices
            // otherwise.
            if (!TextUtils.isEmpty(serial) && serial.equals(serialNumber)) {
                    if ((cachedDevices != null) && !cachedDevices.isEmpty()) {
                    LogUtils.logInfo("2 The same equipment serial number");
                    // putAll merges into the existing map without clearing it, so keys from an
                    // earlier load that are missing from the cache stay in deviceInfoMap.
                    deviceInfoMap.putAll(cachedDevices);
                } else {
                    LogUtils.logInfo("2 The serial number of different equipment");
                    if ((null != deviceInfoMap) && (!deviceInfoMap.isEmpty())) {
                        deviceInfoMap.clear();
                    }
                    if (MyApplication.isUpdating()) {
                        deviceInfoMap = deviceService.loadMountedDevices(true);
                    } else {
                        deviceInfoMap = deviceService.loadDevices(true);
                    }
                }
            } else {
                LogUtils.logInfo("2 The serial number of different equipment");

                if ((null != deviceInfoMap) && (!deviceInfoMap.isEmpty())) {
                    deviceInfoMap.clear();
                }
                if (MyApplication.isUpdating()) {
                    deviceInfoMap = deviceService.loadMountedDevices(true);
                } else {
                    deviceInfoMap = deviceService.loadDevices(true);
                }
            }

            if (null != deviceInfoMap) {
                LogUtils.logInfo("##### deviceInfoMapTmp.size() = " + deviceInfoMap.size());
            }
            // Still on the worker thread; loadDeviceList reports to the UI only through uiHandler
            // messages.
            loadDeviceList();
        }
    };

    /**
     * Order matters: initFields creates the adapter, worker thread and handlers that initViews
     * attaches to the list and that loadDevices posts to.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartlogger_inverter_sopt_check);
        preferences = getSharedPreferences("config", Activity.MODE_PRIVATE);
        activity = this;
        initFields();
        initViews();
        loadDevices();
    }

    /**
     * Quitting the looper drops loads still queued on workHandler. A loadRunnable already running
     * is not interrupted and may still message uiHandler.
     */
    @Override
    protected void onDestroy() {
        if (workerThread != null) {
            workerThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Finds the views, applies the theme and wires the click listeners. The popup menu is not
     * built here. It is created on each msgRefresh by showPopupMenu(), so menuPopup and
     * deleteDeviceLayout stay null until the first refresh.
     */
    private void initViews() {
        headLayout = findViewById(R.id.head_layout_id);
        confirmLayout = findViewById(R.id.ll_confirm);
        leftButton = findViewById(R.id.spot_left_btn);
        rightButton = findViewById(R.id.spot_right_btn);

        themeHelper.adjustView(leftButton);
        themeHelper.adjustView(rightButton);
        themeHelper.adjustView(headLayout);
        deviceListView = (ListView)findViewById(R.id.device_list);
        // The adapter already exists from initFields. With spotDevices still empty its count is 0,
        // so no rows appear until a refresh.
        deviceListView.setAdapter(adapter);
        deviceListView.setOnScrollListener(this);
        skipImage = (ImageView)findViewById(R.id.skip_layout);
        backImage = (ImageView)findViewById(R.id.back_bt);
        emptyView = (TextView)findViewById(R.id.empty_view);
        titleView = (TextView)findViewById(R.id.title_view);
        toTopButton = findViewById(R.id.bt_to_top);
        selectAllBox = (CheckBox)findViewById(R.id.select_all);
        selectAllLayout = findViewById(R.id.select_all_lay);
        skipImage.setImageResource(R.drawable.icon_add);
        skipImage.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.sinverter_spot_check));
        titleView.setVisibility(View.VISIBLE);
        themeHelper.adjustView(emptyView);
        leftButton.setOnClickListener(this);
        skipImage.setOnClickListener(this);
        backImage.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        themeHelper.adjustView(backImage);
        // Jumps to the first row and hides the button. The scroll callbacks below show it again
        // once the list moves off the top.
        toTopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceListView.setSelection(0);
                toTopButton.setVisibility(View.GONE);
            }
        });

        // The box's new state is applied to every row at once; syncSelectAllBox keeps it in step
        // with single ticks afterwards.
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllChecked(selectAllBox.isChecked());
            }
        });
    }

    /**
     * Because checkedStates holds only true entries, comparing sizes tells whether all rows are
     * ticked. With 3 rows the box turns on when the third is ticked and off as soon as any one is
     * cleared.
     */
    private void syncSelectAllBox() {
        if (spotDevices.size() == checkedStates.size()) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }
    }

    /**
     * Null or empty device lists are ignored, so toggling select-all with no rows does nothing.
     * Checking empties both collections, then marks every position 0..size-1 and adds each entry
     * to checkedDevices, so a row ticked before is not added twice. Unchecking empties both.
     */
    private void setAllChecked(boolean checked) {
        if (null == spotDevices) {
            return;
        }
        if (0 >= spotDevices.size()) {
            return;
        }
        if (checked) {
            checkedStates.clear();
            checkedDevices.clear();
            for (int i = 0; i < spotDevices.size(); i++) {
                checkedStates.put(i, true);
                checkedDevices.add(spotDevices.get(i));
            }
        } else {
            checkedStates.clear();
            checkedDevices.clear();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread from onCreate; the actual device load is handed to workHandler.
     */
    private void loadDevices() {
        if (null == deviceCommander) {
            deviceCommander = new RegisterReader2();
        }
        if (null == deviceService) {
            deviceService = new AttrRangeService(activity, activity);
        }

        // The load's reads wait for replies only while loading is set, and it runs before
        // onResume sets it.
        InverterConfig.setLoading(true, 163);
        // Removing a pending run first keeps at most one load queued.
        workHandler.removeCallbacks(loadRunnable);
        workHandler.post(loadRunnable);
        // The dialog is built here but shown only when the user confirms a spot check. Neither
        // touch nor back can dismiss it.
        loadingDialog = new LoadingDialog4(activity, false,
            getResources().getString(R.string.loading_data));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
    }

    /**
     * Compares against the literals, so a null or empty status, which readStatus returns on
     * failure, is never checkable. getView labels these two values spot_check and spot_checking.
     */
    private boolean isSpotCheckable(DeviceInfo device) {
        return "1281".equals(device.getRunningStatus())
            || "1280".equals(device.getRunningStatus());
    }

    /**
     * Called once from onCreate, before initViews, which needs the adapter made here.
     */
    @SuppressLint("HandlerLeak")
    private void initFields() {
        // Starts empty rather than null, so the putAll in loadRunnable has a map to merge into.
        deviceInfoMap = new HashMap<Integer, DeviceInfo>();
        spotDevices = new ArrayList<DeviceEntry>();
        adapter = new DeviceAdapter(this);

        // The thread is started before getLooper() is called, since a HandlerThread has no looper
        // until it runs; getLooper waits for it.
        if (null == workerThread) {
            workerThread = new HandlerThread("post_handler");
        }
        workerThread.start();

        if (null == workHandler) {
            workHandler = new Handler(workerThread.getLooper());
        }
        // No looper is passed, so this handler binds to the calling thread's looper, which is the
        // main thread in onCreate. All list and view changes from the worker threads go through
        // it.
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Rebinds the adapter to the groups fetchData just rebuilt, then calls
                    // scheduleRefresh for the next pass.
                    case msgLoadDone:
                        if ((null != adapter)) {
                            adapter.setDataGroups(checkGroups);
                            adapter.notifyDataSetChanged();
                        }

                        scheduleRefresh();
                        break;
                    case msgStopped: // stop机成功画面刷新
                        // Leaves selection mode and clears the ticks in checkedStates.
                        // checkedDevices is not cleared on this path, and the toast below uses its
                        // size as the success count.
                        skipImage.setVisibility(View.VISIBLE);
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                        selectMode = false;
                        selectAllLayout.setVisibility(View.GONE);
                        confirmLayout.setVisibility(View.GONE);
                        sendingFlag = true;
                        checkedStates.clear();
                        selectAllBox.setChecked(false);
                        if (null != spotDevices && spotDevices.size() > 0) {
                            deleteDeviceLayout.setVisibility(View.VISIBLE);
                        } else {
                            deleteDeviceLayout.setVisibility(View.GONE);
                        }
                        // Successful devices were removed from spotDevices just before this
                        // message, by the removals that the worker thread posted ahead of it.
                        // Rows are rebuilt as NA placeholders when the count no longer matches.
                        if (checkGroups.size() != spotDevices.size()) {
                            fillDefaultRows();
                        }

                        // With no groups left, the list is hidden, the empty text is shown and no
                        // further refresh is scheduled.
                        if (0 == checkGroups.size()) {
                            deviceListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            toTopButton.setVisibility(View.GONE);
                        } else {
                            if (null != adapter) {
                                adapter.setDataGroups(checkGroups);
                                adapter.notifyDataSetChanged();
                            }

                            scheduleRefresh();
                        }
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }
                        ProgressUtil.hideProgress();
                        // failCount is 0 here, because any failure sends msgStopAlert instead.
                        // With 3 checked devices the toast therefore puts 3 in place of %% and 0
                        // in place of ##.
                        int successCount = checkedDevices.size() - failCount;
                        ToastUtil.showToast(getString(R.string.all_stop_spot_show).replaceAll("%%", "" + successCount)
                                .replaceAll("##", ("" + (failCount))));
                        LogUtils.logInfo("_____________" + checkedDevices.size() + failCount);
                        break;
                    // The toast text is built before checkedDevices and failCount are cleared.
                    // With 3 checked and 1 failed, %% becomes 2 and ## becomes 1.
                    case msgStopAlert:
                        skipImage.setVisibility(View.VISIBLE);
                        int successNum = checkedDevices.size() - failCount;
                        String failText = getString(R.string.all_stop_spot_show).replaceAll("%%", "" + successNum)
                                .replaceAll("##", ("" + (failCount)));
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(failText);
                        selectMode = false;
                        selectAllLayout.setVisibility(View.GONE);
                        confirmLayout.setVisibility(View.GONE);
                        checkedStates.clear();
                        checkedDevices.clear();
                        selectAllBox.setChecked(false);
                        allChecked = false;
                        sendingFlag = true;
                        failCount = 0;

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                        scheduleRefresh();
                        LogUtils.logInfo("***************" + checkedDevices.size() + failCount);
                        break;
                    // showPopupMenu runs first, so the new menu's delete entry exists when
                    // refreshList sets its visibility from the device count.
                    case msgRefresh:
                        ProgressUtil.hideProgress();
                        showPopupMenu();
                        refreshNeeded = true;
                        refreshList();
                        break;
                    // Acts only while no devices are listed, so the list is left alone if devices
                    // were added meanwhile, for example from the device picker.
                    case msgEmpty:
                        if (0 == spotDevices.size()) {
                            ProgressUtil.hideProgress();
                            deviceListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        LogUtils.logInfo("Enter switch case default branch");
                        break;
                }
                super.handleMessage(message);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // menuPopup is null until the first msgRefresh, so the add icon does nothing before the
        // list has loaded once.
        if (id == R.id.skip_layout) {
            if (menuPopup != null) {
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                } else {
                    menuPopup.showAsDropDown(view, 0,
                        themeHelper.scaleHeightDiagonal(1));
                }
            }
        } else if (id == R.id.back_bt) {
            finish();
            return;
        } else if (id == R.id.spot_right_btn) {
            // An empty selection only shows a toast. Otherwise the dialog from loadDevices is
            // shown and the write thread starts.
            if (null != checkedDevices && 0 == checkedDevices.size()) {
                ToastUtil.showToast(
                    getResources().getString(R.string.pelese_selecte_device));
                return;
            } else {
                failCount = 0;
                loadingDialog.show();
                runSpotCheck();
                return;
            }
        } else if (id == R.id.spot_left_btn) {
            skipImage.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
            selectMode = false;
            confirmLayout.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
    }


    /**
     * The wait loop polls sendingFlag every 500 ms and forces it false after the 20th poll. A pass
     * therefore starts at most about 10 s after confirm, even if a fetchData pass is still
     * reading.
     */
    private void runSpotCheck() {
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        new Thread() {
            @Override
            public void run() {
                failCount = 0;
                LogUtils.logInfo("stop-------------------------------->" + sendingFlag);
                int i = 0;
                while (sendingFlag) {
                    i++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        LogUtils.logInfo("sleep wait senddata run end" + e1.getMessage());
                    }
                    if (i >= 20) {
                        LogUtils.logInfo("wait senddata run end over 10s");
                        LogUtils.logInfo("setsenflag=false-------------------------------->" + sendingFlag);
                        sendingFlag = false;
                    }
                }
                if ((null != checkedDevices) && (checkedDevices.size() > 0)) {
                    // Devices are written one at a time on this thread. lastItemReached is set
                    // when the loop reaches the final entry.
                    for (int deviceIndex = 0; deviceIndex < checkedDevices.size(); deviceIndex++) {
                        if (deviceIndex == checkedDevices.size() - 1) {
                            lastItemReached = true;
                        }
                        currentItem = checkedDevices.get(deviceIndex);
                        currentDevice = currentItem.device;
                        LogUtils.logInfo("-------------------------------->" + sendingFlag);
                        MyApplication.setCanSend(true);
                        RegisterWriter registerWriter = new RegisterWriter();
                        // The device number string becomes the frame head byte: "12" gives 12, and
                        // a number above 127 wraps, so "200" gives -56. A non-numeric device
                        // number throws NumberFormatException here.
                        byte deviceHead = (byte)Integer.parseInt(currentDevice.getDeviceNum());
                        FrameHead.setHead(deviceHead);

                        String deviceKey = currentDevice.getDeviceModel();
                        if (deviceKey != null) {
                            currentDeviceKey = deviceKey.trim();
                        }
                        int onOffRegister = DeviceUtil.getSpotCheckSendAddr(currentDevice);
                        RegisterData result;
                        result = registerWriter
                                .writeValue(SmartLoggerInverterSpotCheckActivity.this, onOffRegister, 1, "0", 1,
                                        false, 1);
                        // Reset right after the write, so the next request from this or another
                        // thread is not sent to this device.
                        FrameHead.setHead((byte)0);
                        // 判断是否成功
                        if (!result.isSuccess()) {
                            failCount++;
                            LogUtils.logInfo("#############Device: " + currentDevice + " send failed!");
                        } else {
                            // A device that accepted the write is dropped from the displayed list
                            // by matching on the device id string. The list is the adapter's, so
                            // the removal runs on the UI thread, ahead of the result message
                            // below, and the list view is told of it there.
                            final String sentDeviceId = currentDevice.getDeviceNum();
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (spotDevices != null && spotDevices.size() > 0) {
                                        for (int spotIndex = 0; spotIndex < spotDevices.size(); spotIndex++) {
                                            DeviceInfo currDevice = spotDevices.get(spotIndex).device;
                                            String spotDeviceId = currDevice.getDeviceNum();
                                            if (spotDeviceId.equals(sentDeviceId)) {
                                                spotDevices.remove(spotIndex);
                                            }
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    // Any single failure routes to msgStopAlert, which clears the whole selection.
                    // msgStopped is sent only when every write succeeded.
                    if (failCount != 0) {
                        uiHandler.sendEmptyMessage(msgStopAlert);
                    } else {
                        Message msg = uiHandler.obtainMessage();
                        msg.what = msgStopped;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Rebuilds checkGroups from scratch: it is cleared first, and checkProtectionData appends one
     * group per device in spotDevices order, the same position order DeviceAdapter uses.
     */
    @Override
    protected void fetchData() {
        super.fetchData();
        checkGroups.clear();
        InverterConfig.setLoading(true, 323);
        // The flag stays true for the whole read loop, so runSpotCheck holds its writes until the
        // reads finish or its 10 s wait expires.
        sendingFlag = true;
        if (null != spotDevices && spotDevices.size() > 0) {
            DeviceInfo device;
            for (int index = 0; index < spotDevices.size(); index++) {
                device = spotDevices.get(index).device;
                // Status is read again on each pass, so row icons and texts follow the device's
                // current value.
                device.setRunningStatus(readStatus(device));
                checkProtectionData(device);
            }
        }
        sendingFlag = false;
        InverterConfig.setLoading(false, 323);
        FrameHead.setHead((byte)0);
        // Only now does the UI rebind to the rebuilt groups. Until then DeviceAdapter falls back
        // to its cached copy when checkGroups is shorter than the list.
        uiHandler.sendEmptyMessage(msgLoadDone);
    }

    /**
     * Looks up the definition for attribute 14014 through deviceService and reads it with the
     * frame head set to the device, then resets the head to 0. It returns an empty string on a
     * null or failed result. deviceService is not created here; loadDevices creates it before any
     * caller runs.
     */
    private String readStatus(DeviceInfo currDevice) {
        String status = "";
        if (null == deviceCommander) {
            deviceCommander = new RegisterReader2();
        }

        FrameHead.setHead((byte)Integer.parseInt(currDevice.getDeviceNum()));

        RegisterData result;
        AttrDefine attrDevice = deviceService.queryAttrDefine(currDevice, 14014);
        result = deviceCommander.readRegister(this, attrDevice);
        FrameHead.setHead((byte)0);
        if ((null != result) && (result.isSuccess())) {
            status = result.getData();
        }
        return status;
    }

    /**
     * Reads one address through the application's connection manager, not deviceCommander. It
     * restores whatever head was set before rather than 0.
     */
    private String readRegister(int id, String deviceID) {
        byte originalHead = FrameHead.getHead();
        FrameHead.setHead((byte)Integer.parseInt(deviceID));
        RegisterData result;
        result =
                MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, id, 1, 1, 1);
        FrameHead.setHead(originalHead);
        return result.getData();
    }

    /**
     * Example: a parse result of 0 for 51134 gives 10, while 0 for 51135 gives 100; 1000 is
     * returned as is; a negative result gives 100.
     */
    private int readIntValue(int register, String deviceId) {
        int value = DeviceCapabilityService
                .parseIntOrDefault(readRegister(register, deviceId));
        if ((value == 0) && (51134 == register)) {
            return 10;
        }
        if (value > 0) {
            return value;
        } else {
            return 100;
        }
    }

    /**
     * 读设备数据
     *
     * @param device device
     */
    private void checkProtectionData(DeviceInfo device) {
        // One group per device, holding up to four rows in dataSelection's order.
        List<Map<String, Object>> group = new ArrayList<Map<String, Object>>();
        Map<String, Object> overVoltageRow = null;
        Map<String, Object> underVoltageRow = null;
        Map<String, Object> overFrequencyRow = null;
        Map<String, Object> underFrequencyRow = null;
        // Both divisors stay at 100 unless the device type is v3. For v3, 51134 supplies the
        // voltage divisor and 51135 the frequency divisor, through readIntValue's fallbacks.
        int voltageDivisor = 100;
        int frequencyDivisor = 100;
        if (DeviceUtil.getDeviceTypeNo(device,
            "sendSpotCheck").equals("v3")) {
            voltageDivisor = readIntValue(51134, device.getDeviceNum());
            frequencyDivisor = readIntValue(51135, device.getDeviceNum());
        }
        byte currentheadid = (byte)Integer.parseInt(device.getDeviceNum());
        FrameHead.setHead(currentheadid);
        LogUtils.logInfo("receive data:" + device.getDeviceNum());
        RegisterReader registerReader = new RegisterReader();
        List<RegisterReadData> itemList = new ArrayList<RegisterReadData>();
        int readMode = 1;
        int readCount = 1;

        // Sixteen items in four blocks of four: two thresholds read with mode 1, count 1 and the
        // divisor from above, then two times read with mode 2, count 2 and divisor 1. The names
        // are the keys of the result map used below.
        itemList.add(new RegisterReadData("over_v1", readMode, readCount, voltageDivisor, ""));
        itemList.add(new RegisterReadData("over_v2", readMode, readCount, voltageDivisor, ""));
        itemList.add(new RegisterReadData("over_v_t1", 2, 2, 1, ""));
        itemList.add(new RegisterReadData("over_v_t2", 2, 2, 1, ""));
        itemList.add(new RegisterReadData("under_v1", readMode, readCount, voltageDivisor, ""));
        itemList.add(new RegisterReadData("under_v2", readMode, readCount, voltageDivisor, ""));
        itemList.add(new RegisterReadData("under_v_t1", 2, 2, 1, ""));
        itemList.add(new RegisterReadData("under_v_t2", 2, 2, 1, ""));
        itemList.add(new RegisterReadData("over_fn1", readMode, readCount, frequencyDivisor, ""));
        itemList.add(new RegisterReadData("over_fn2", readMode, readCount, frequencyDivisor, ""));
        itemList.add(new RegisterReadData("over_fn_t1", 2, 2, 1, ""));
        itemList.add(new RegisterReadData("over_fn_t2", 2, 2, 1, ""));
        itemList.add(new RegisterReadData("under_fn1", readMode, readCount, frequencyDivisor, ""));
        itemList.add(new RegisterReadData("under_fn2", readMode, readCount, frequencyDivisor, ""));
        itemList.add(new RegisterReadData("under_fn_t1", 2, 2, 1, ""));
        itemList.add(new RegisterReadData("under_fn_t2", 2, 2, 1, ""));

        // The start address is chosen by device type: 51136, 40944 or 33043. A null model skips
        // the choice and leaves 0.
        int deviceVersionAddr = 0;
        String deviceKey = device.getDeviceModel();
        if (deviceKey != null) {
            int deviceType = MyApplication.mapDeviceCodeToType(
                    device.getDeviceModel(), device.getDeviceTypeNo());

            if (MyApplication.isSpecialType2(deviceType)) {
                deviceVersionAddr = 51136;
            } else {
                if (MyApplication.isSpecialType3(deviceType)) {
                    deviceVersionAddr = 40944;
                } else {
                    deviceVersionAddr = 33043;
                }
            }
            currentDeviceKey = deviceKey.trim();
        }
        checkResult = registerReader
            .readRegisters(this, deviceVersionAddr, 24,
                itemList);
        Map<String, String> map;
        map = new HashMap<String, String>();
        // On failure each of the 16 keys gets the error message, so every row shows that text
        // instead of values.
        if (checkResult.isSuccess()) {
            map.putAll(checkResult.getCompoundReadsData());
            LogUtils.logInfo("correct give:" + checkResult.getCompoundReadsData());
        } else {
            map.put("over_v1", checkResult.getErrMsg());
            map.put("over_v2", checkResult.getErrMsg());
            map.put("over_v_t1", checkResult.getErrMsg());
            map.put("over_v_t2", checkResult.getErrMsg());
            map.put("under_v1", checkResult.getErrMsg());
            map.put("under_v2", checkResult.getErrMsg());
            map.put("under_v_t1", checkResult.getErrMsg());
            map.put("under_v_t2", checkResult.getErrMsg());
            map.put("over_fn1", checkResult.getErrMsg());
            map.put("over_fn2", checkResult.getErrMsg());
            map.put("over_fn_t1", checkResult.getErrMsg());
            map.put("over_fn_t2", checkResult.getErrMsg());
            map.put("under_fn1", checkResult.getErrMsg());
            map.put("under_fn2", checkResult.getErrMsg());
            map.put("under_fn_t1", checkResult.getErrMsg());
            map.put("under_fn_t2", checkResult.getErrMsg());
            LogUtils.logInfo("get check data error:" + checkResult.getErrMsg());
        }

        // A row is added only for a selected name matching one of the four protection strings;
        // other names are skipped. With an empty selection no group is added, so checkGroups ends
        // up shorter than spotDevices.
        if (null != dataSelection && dataSelection.size() > 0) {
            for (int dataIndex = 0; dataIndex < dataSelection.size(); dataIndex++) {
                String string = (String)dataSelection.get(dataIndex).get("name");
                if (getString(R.string.protect_over_v).equals(string)) {
                    overVoltageRow = new HashMap<String, Object>();
                    overVoltageRow.put("name", string);
                    overVoltageRow.put("str1", map.get("over_v1"));
                    overVoltageRow.put("str2", map.get("over_v2"));
                    overVoltageRow.put("str3", map.get("over_v_t1"));
                    overVoltageRow.put("str4", map.get("over_v_t2"));
                    group.add(overVoltageRow);
                } else if (getString(R.string.protect_under_v).equals(string)) {
                    underVoltageRow = new HashMap<String, Object>();
                    underVoltageRow.put("name", string);
                    underVoltageRow.put("str1", map.get("under_v1"));
                    underVoltageRow.put("str2", map.get("under_v2"));
                    underVoltageRow.put("str3", map.get("under_v_t1"));
                    underVoltageRow.put("str4", map.get("under_v_t2"));
                    group.add(underVoltageRow);
                } else if (getString(R.string.protect_over_fn).equals(string)) {
                    overFrequencyRow = new HashMap<String, Object>();
                    overFrequencyRow.put("name", string);
                    overFrequencyRow.put("str1", map.get("over_fn1"));
                    overFrequencyRow.put("str2", map.get("over_fn2"));
                    overFrequencyRow.put("str3", map.get("over_fn_t1"));
                    overFrequencyRow.put("str4", map.get("over_fn_t2"));
                    group.add(overFrequencyRow);
                } else if (getString(R.string.protect_under_fn).equals(string)) {
                    underFrequencyRow = new HashMap<String, Object>();
                    underFrequencyRow.put("name", string);
                    underFrequencyRow.put("str1", map.get("under_fn1"));
                    underFrequencyRow.put("str2", map.get("under_fn2"));
                    underFrequencyRow.put("str3", map.get("under_fn_t1"));
                    underFrequencyRow.put("str4", map.get("under_fn_t2"));
                    group.add(underFrequencyRow);
                }
            }
            checkGroups.add(group);
        }
        // After the reads, writes "1" to register 49999 through the current activity. If that
        // succeeds, the application's login state is set to 0.
        RegisterWriter regiterEm = new RegisterWriter();
        RegisterData resultEm = regiterEm.writeValue(
                InverterConfig.getCurrentActivity(), 49999, 1, "1", 1, true, 1);
        if (resultEm != null) {
            if (resultEm.isSuccess()) {
                MyApplication.setLoginState(0x0);
            }
        }
    }

    /**
     * Inflates a new view and replaces menuPopup on every call. The empty BitmapDrawable
     * background together with setOutsideTouchable lets a tap outside close the popup.
     */
    private void showPopupMenu() {
        View view = LayoutInflater.from(this)
            .inflate(R.layout.spot_check_popuwindow, null);
        selectDeviceLayout = (LinearLayout)view
            .findViewById(R.id.select_device);
        selectDataLayout = (LinearLayout)view.findViewById(R.id.select_data);
        deleteDeviceLayout = (LinearLayout)view
            .findViewById(R.id.delete_device);
        popupLayout = (LinearLayout)view.findViewById(R.id.spot_popuwindow);
        themeHelper.adjustView(selectDeviceLayout);
        themeHelper.adjustView(selectDataLayout);
        themeHelper.adjustView(deleteDeviceLayout);
        menuPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuPopup.setOutsideTouchable(true);
        // Request code 1: the device picker. Its result is appended to the list in
        // onActivityResult.
        selectDeviceLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(
                    SmartLoggerInverterSpotCheckActivity.this,
                    SmartLoggerInvDeviceSpotChecDeviceChoose.class);
                LogUtils.reportSuccess("come into SmartLoggerInvDeviceSpotChecDeviceChoose");
                startActivityForResult(intent, 1);
                menuPopup.dismiss();
            }
        });
        // Request code 2: the protection data picker. Its result replaces dataSelection in
        // onActivityResult.
        selectDataLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(
                    SmartLoggerInverterSpotCheckActivity.this,
                    SinverterDataSeletcActivity.class);
                LogUtils.reportSuccess("come into SinverterDataSeletcActivity");
                startActivityForResult(intent, 2);
                menuPopup.dismiss();
            }
        });
        // Enters selection mode with nothing ticked. The long-press handler in DeviceAdapter does
        // the same and also resets failCount.
        deleteDeviceLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectAllBox.setChecked(false);
                skipImage.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.VISIBLE);
                selectMode = true;
                refreshNeeded = false;
                selectAllLayout.setVisibility(View.VISIBLE);

                if (checkedDevices != null && checkedDevices.size() > 0) {
                    checkedDevices.clear();
                }
                if (null != checkedStates) {
                    checkedStates.clear();
                }

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                    if ((null != menuPopup) && menuPopup.isShowing()) {
                        menuPopup.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Replaces checkGroups with one placeholder group per device, and seeds dataSelection when it
     * is empty.
     */
    private void fillDefaultRows() {
        checkGroups.clear();
        // Seeding uses the same preference filter as the placeholders below, so the selection and
        // the placeholder rows list the same names. A null dataSelection is never seeded.
        if (null != dataSelection && 0 == dataSelection.size()) {
            Map<String, Object> overVoltageRow = new HashMap<String, Object>();
            overVoltageRow.put("name", getString(R.string.protect_over_v));
            overVoltageRow.put("str1", "");
            overVoltageRow.put("str2", "");
            overVoltageRow.put("str3", "");
            overVoltageRow.put("str4", "");
            if (preferences.getBoolean("isSend0", true)) {
                dataSelection.add(overVoltageRow);
            }
            Map<String, Object> underVoltageRow = new HashMap<String, Object>();
            underVoltageRow.put("name", getString(R.string.protect_under_v));
            underVoltageRow.put("str1", "");
            underVoltageRow.put("str2", "");
            underVoltageRow.put("str3", "");
            underVoltageRow.put("str4", "");
            if (preferences.getBoolean("isSend1", true)) {
                dataSelection.add(underVoltageRow);
            }
            Map<String, Object> overFrequencyRow = new HashMap<String, Object>();
            overFrequencyRow.put("name", getString(R.string.protect_over_fn));
            overFrequencyRow.put("str1", "");
            overFrequencyRow.put("str2", "");
            overFrequencyRow.put("str3", "");
            overFrequencyRow.put("str4", "");
            if (preferences.getBoolean("isSend2", true)) {
                dataSelection.add(overFrequencyRow);
            }
            Map<String, Object> underFrequencyRow = new HashMap<String, Object>();
            underFrequencyRow.put("name", getString(R.string.protect_under_fn));
            underFrequencyRow.put("str1", "");
            underFrequencyRow.put("str2", "");
            underFrequencyRow.put("str3", "");
            underFrequencyRow.put("str4", "");
            if (preferences.getBoolean("isSend3", true)) {
                dataSelection.add(underFrequencyRow);
            }
        }

        // Placeholder values are "NA" until a fetchData pass replaces checkGroups with read data.
        // Example: with isSend1 false and 2 devices, checkGroups gets 2 groups of 3 rows each
        // (over-voltage, over-frequency, under-frequency).
        if ((null != spotDevices) && (spotDevices.size() > 0)) {
            for (int j = 0; j < spotDevices.size(); j++) {
                Map<String, Object> overVoltageRow = new HashMap<String, Object>();
                List<Map<String, Object>> group = new ArrayList<Map<String, Object>>();
                overVoltageRow.put("name", getString(R.string.protect_over_v));
                overVoltageRow.put("str1", "NA");
                overVoltageRow.put("str2", "NA");
                overVoltageRow.put("str3", "NA");
                overVoltageRow.put("str4", "NA");
                if (preferences.getBoolean("isSend0", true)) {
                    group.add(overVoltageRow);
                }
                Map<String, Object> underVoltageRow = new HashMap<String, Object>();
                underVoltageRow.put("name", getString(R.string.protect_under_v));
                underVoltageRow.put("str1", "NA");
                underVoltageRow.put("str2", "NA");
                underVoltageRow.put("str3", "NA");
                underVoltageRow.put("str4", "NA");
                if (preferences.getBoolean("isSend1", true)) {
                    group.add(underVoltageRow);
                }
                Map<String, Object> overFrequencyRow = new HashMap<String, Object>();
                overFrequencyRow.put("name", getString(R.string.protect_over_fn));
                overFrequencyRow.put("str1", "NA");
                overFrequencyRow.put("str2", "NA");
                overFrequencyRow.put("str3", "NA");
                overFrequencyRow.put("str4", "NA");
                if (preferences.getBoolean("isSend2", true)) {
                    group.add(overFrequencyRow);
                }
                Map<String, Object> underFrequencyRow = new HashMap<String, Object>();
                underFrequencyRow.put("name", getString(R.string.protect_under_fn));
                underFrequencyRow.put("str1", "NA");
                underFrequencyRow.put("str2", "NA");
                underFrequencyRow.put("str3", "NA");
                underFrequencyRow.put("str4", "NA");
                if (preferences.getBoolean("isSend3", true)) {
                    group.add(underFrequencyRow);
                }
                checkGroups.add(group);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (2 == requestCode) {
            refreshNeeded = true;
            if (data != null) {
                // The old selection is cleared before the bundle is read. A result without a
                // bundle therefore leaves the selection empty, and no refresh is sent.
                if (dataSelection != null) {
                    dataSelection.clear();
                }
                Bundle bundle = data.getBundleExtra("data");
                if (bundle != null) {
                    dataSelection = (List<Map<String, Object>>)bundle.get("selectData");
                }

                if (null != dataSelection && dataSelection.size() > 0) {
                    uiHandler.sendEmptyMessage(msgRefresh);
                }
            }
        } else if (1 == requestCode) {
            refreshNeeded = true;
            if (data != null) {
                // Turned back on so the next binds open only row 0, not stale positions from
                // expandedStates.
                expandFirst = true;
                List<DeviceInfo> oldDeviceList = new ArrayList<DeviceInfo>();
                Bundle bundle = data.getBundleExtra("data");
                if (bundle != null) {
                    oldDeviceList = (List<DeviceInfo>)bundle.get("deviceList");
                }

                if ((null != oldDeviceList) && (null != spotDevices)) {
                    LogUtils.logInfo("#############oldDeviceList" + oldDeviceList.size());
                    if (oldDeviceList.size() > 0) {
                        for (DeviceInfo device : oldDeviceList) {
                            spotDevices.add(new DeviceEntry(
                                device));
                        }
                        LogUtils.logInfo("#############deviceList" + spotDevices.size());
                        if (null != dataSelection && (0 == dataSelection.size() || dataSelection.size() != checkGroups.size())) {
                            fillDefaultRows();
                        }
                        uiHandler.sendEmptyMessage(msgRefresh);
                    }
                }
            }
        }
    }

    /**
     * The test firstVisibleItem + visibleItemCount > visibleItemCount reduces to firstVisibleItem
     * > 0. With rows 2 to 5 visible, 2 + 4 > 4 shows the button; with the top row visible it
     * hides.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {
        if (userScrolled || (ScreenUtil.getListHeight(deviceListView)
            >= ScreenUtil.getScreenHeight(activity))) {
            if (firstVisibleItem + visibleItemCount > visibleItemCount) {
                toTopButton.setVisibility(View.VISIBLE);
            } else {
                toTopButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every state counts as a user scroll. Only the idle state moves the button, based on the
     * first visible position.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                userScrolled = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                userScrolled = true;
                if (deviceListView.getFirstVisiblePosition() == 0) {
                    toTopButton.setVisibility(View.GONE);
                } else {
                    toTopButton.setVisibility(View.VISIBLE);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                userScrolled = true;
                break;
        }
    }

    // refresh list
    private void refreshList() {
        // Removes later entries whose device number equals an earlier one, keeping the first. j
        // counts down from the end, so removals never shift positions still to be checked.
        // Example: numbers 3, 5, 3, 7 become 3, 5, 7. Device numbers must parse as ints, or
        // NumberFormatException is thrown.
        if (null != spotDevices && spotDevices.size() > 0) {
            for (int i = 0; i < spotDevices.size(); i++) {
                DeviceInfo currDevice = spotDevices.get(i).device;
                for (int j = spotDevices.size() - 1; j > i; j--) {
                    DeviceInfo nextDevice = spotDevices.get(j).device;
                    int num1 = Integer.parseInt(currDevice.getDeviceNum());
                    int num2 = Integer.parseInt(nextDevice.getDeviceNum());
                    if (num1 == num2) {
                        spotDevices.remove(j);
                    }
                }
            }
            if (null != adapter) {
                // Placeholders are rebuilt when nothing is selected or the group count no longer
                // matches the device count, for example right after devices were added or
                // de-duplicated.
                if ((null != dataSelection && dataSelection.size() == 0)
                    || (null != checkGroups && checkGroups.size() != spotDevices.size())) {
                    fillDefaultRows();
                }
                if (null != checkGroups && checkGroups.size() > 0) {
                    adapter.setDataGroups(checkGroups);
                    adapter.notifyDataSetChanged();
                    deviceListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    if (deleteDeviceLayout != null) {
                        deleteDeviceLayout.setVisibility(View.VISIBLE);
                    }
                    // loadDataOptional belongs to the base class. It is reached only when there
                    // are groups to show.
                    loadDataOptional(true, false);
                }
            }
        } else {
            // With no devices, the delete entry is hidden, since there is nothing to select.
            if (deleteDeviceLayout != null) {
                deleteDeviceLayout.setVisibility(View.GONE);
            }
            toTopButton.setVisibility(View.GONE);
            deviceListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only special models whose freshly read status is 1280 or 1281 and whose model is
     * non-empty. Every key of the map is visited, in ascending order.
     */
    private void loadDeviceList() {
        if ((null != deviceInfoMap) && (deviceInfoMap.size() > 0)) {
            spotDevices.clear();
            supportedDevices = new ArrayList<DeviceInfo>();
            for (DeviceInfo currDevice : new TreeMap<>(deviceInfoMap).values()) {
                String currDeviceModel = currDevice.getDeviceModel();
                if (DeviceCapabilityService.isSpecialModel(currDeviceModel)) {
                    // Each special-model device gets one status read here, before the filter. The
                    // value is stored on the device so getView can label the row.
                    currDevice.setRunningStatus(readStatus(currDevice));
                    if (isSpotCheckable(currDevice)) {
                        if (!TextUtils.isEmpty(currDeviceModel)) {
                            supportedDevices.add(currDevice);
                            LogUtils.logInfo("loasd" + supportedDevices.size());
                            spotDevices.add(new DeviceEntry(currDevice));
                            LogUtils.logInfo("log device status default case." + spotDevices.size());
                        }
                    }
                }
            }
            LogUtils.logInfo("loasd" + supportedDevices.size());
            LogUtils.logInfo("loasd" + spotDevices.size());
            if (null != uiHandler) {
                uiHandler.sendEmptyMessage(msgRefresh);
            }
            FrameHead.setHead((byte)0);
        } else {
            if (null != uiHandler) {
                uiHandler.sendEmptyMessage(msgEmpty);
            }
        }
    }

    /**
     * Rows come from spotDevices and each row's protection data from dataGroups at the same
     * position. dataGroups is the same list object as checkGroups, which fetchData clears and
     * refills off the UI thread. getView therefore keeps cachedGroups, a copy taken whenever
     * dataGroups covers the position being bound.
     */
    public class DeviceAdapter extends BaseAdapter {
        private List<List<Map<String, Object>>> dataGroups;
        private Activity context;
        private List<Map<String, Object>> currentGroup;
        private List<List<Map<String, Object>>> cachedGroups = new ArrayList<List<Map<String, Object>>>();

        private HashMap<Integer, Integer> positionMap = new HashMap<Integer, Integer>();

        public void setDataGroups(List<List<Map<String, Object>>> dataGroups) {
            this.dataGroups = dataGroups;
        }

        /**
         * Constructing the adapter also resets the activity's expandFirst to true.
         */
        public DeviceAdapter(Activity context) {
            this.context = context;
            expandFirst = true;
        }

        /**
         * The count follows spotDevices, not dataGroups, so there can be more rows than groups.
         */
        @Override
        public int getCount() {
            return spotDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return spotDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View conView, ViewGroup parent) {
            // Three cases, tried in order. If dataGroups covers the position, its group is used
            // and the cache is refreshed. Otherwise the cache is used if it covers the position,
            // and failing that the last cached group. Example: with 3 rows, a cache of 3 and
            // dataGroups briefly empty, row 2 takes cachedGroups.get(2). If dataGroups is null,
            // the previous currentGroup is kept.
            if (null != dataGroups && dataGroups.size() >= position + 1) {
                LogUtils.logInfo("######dataListGroup +　position  " + dataGroups.size() + "  " + position);
                currentGroup = dataGroups.get(position);
                cachedGroups.clear();
                cachedGroups.addAll(dataGroups);
            } else if (null != dataGroups && cachedGroups.size() >= position + 1) {
                LogUtils.logInfo("######dataListGroupTMP +　position  " + cachedGroups.size() + "  " + position);
                currentGroup = cachedGroups.get(position);
            } else if (null != dataGroups) {
                int positonTmp = cachedGroups.size() - 1;
                LogUtils.logInfo("######dataListGroupTMP +　positonTmp  " + cachedGroups.size() + "  " + positonTmp);
                currentGroup = cachedGroups.get(positonTmp);
            }
            // A new row is inflated on every call and conView is ignored, so all row state below
            // is set afresh on each bind.
            final ViewHolder holder = new ViewHolder();
            conView = LayoutInflater.from(context).inflate(R.layout.jap_inveter_list, null);
            holder.deviceNameView = conView.findViewById(R.id.list_tv_device_name);
            holder.statusIcon = conView.findViewById(R.id.list_iv_device_status);
            holder.startButton = conView.findViewById(R.id.list_bt_start);
            holder.statusView = conView.findViewById(R.id.check_state);
            holder.gridView = (NestedListView)conView.findViewById(R.id.sinerter_show_gv);
            holder.itemLayout = conView.findViewById(R.id.list_iv_device);
            holder.selectBox = conView.findViewById(R.id.item_select_box);
            themeHelper.adjustView(holder.itemLayout);
            holder.gridView.setDivider(null);
            if (null != currentGroup) {
                holder.gridView.setAdapter(
                    new ProtectDataAdapter(context, currentGroup, themeHelper));
            }
            // Tapping a row flips its grid's visibility and records the choice by position.
            // expandFirst becomes false so later binds follow expandedStates.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expandFirst = false;
                    if (null != expandedStates && holder.gridView.getVisibility() == View.VISIBLE) {
                        expandedStates.put(position, false);
                        holder.gridView.setVisibility(View.GONE);
                    } else {
                        expandedStates.put(position, true);
                        holder.gridView.setVisibility(View.VISIBLE);
                    }
                    ((DeviceAdapter)
                        deviceListView.getAdapter()).notifyDataSetChanged();
                }
            });
            // A long press starts selection mode with no rows ticked, the same as the menu's
            // delete entry, and also resets failCount.
            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectAllBox.setChecked(false);
                    skipImage.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    selectMode = true;
                    refreshNeeded = false;
                    selectAllLayout.setVisibility(View.VISIBLE);
                    failCount = 0;
                    if (checkedDevices != null && checkedDevices.size() > 0) {
                        checkedDevices.clear();
                    }
                    if (null != checkedStates) {
                        checkedStates.clear();
                    }
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });
            conView.setTag(holder);
            // Checkbox visibility follows selectMode on every bind.
            if (selectMode) {
                holder.selectBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
            }
            // A missing key means unticked, because checkedStates stores only true.
            if (null != checkedStates.get(position) && checkedStates.get(position)) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }
            holder.selectBox.setTag(position);
            // Ticks are kept by row position. checkedDevices.remove matches the very same
            // DeviceEntry object taken from spotDevices, since DeviceEntry has no equals of its
            // own.
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currentCheckedPosition = (Integer)view.getTag();
                    if (holder.selectBox.isChecked()) {
                        checkedStates.put(position, true);
                        lastCheckedPosition = currentCheckedPosition;
                        checkedDevices.add(spotDevices.get(position));
                    } else {
                        lastCheckedPosition = currentCheckedPosition;
                        checkedStates.remove(position);
                        checkedDevices.remove(spotDevices.get(position));
                    }
                    syncSelectAllBox();
                    notifyDataSetChanged();
                }
            });

            // An unparseable status is logged and leaves 0. Values above 4 pick a status text and
            // an icon key. A status of 4 or below, or an empty one, only sets the icon with key
            // "45058" and keeps the layout's own status text.
            if (!TextUtils.isEmpty(spotDevices.get(position).device.getRunningStatus())) {
                int status = 0;
                try {
                    status = Integer.parseInt(spotDevices.get(position).device.getRunningStatus());
                    LogUtils.logInfo("#############Status: " + status);
                } catch (Exception e) {
                    LogUtils.logInfo("state Exception read:" + e.getMessage());
                }
                LogUtils.logInfo("state normal read:" + status);
                if (status > 4) {
                    // 45057 and 45056 pass their own value as the icon key, 512 uses "45057", and
                    // every other value uses "45058".
                    if (status == 45057) {
                        holder.statusIcon
                                .setImageResource(
                                        MyApplication.getInverterStatusImage(
                                                spotDevices.get(position).device.getDeviceTypeNo(), "45057",
                                                spotDevices.get(position).device));
                        holder.statusView.setText(getString(R.string.sun8000_status512));
                    } else if (status == 45056) {
                        holder.statusIcon
                                .setImageResource(
                                        MyApplication.getInverterStatusImage(
                                                spotDevices.get(position).device.getDeviceTypeNo(), "45056",
                                                spotDevices.get(position).device));
                        holder.statusView.setText(getString(R.string.inverter_offline));
                    } else {
                        if (status == 1280) {
                            holder.statusView.setText(getString(R.string.spot_check));
                            holder.statusIcon
                                    .setImageResource(
                                            MyApplication.getInverterStatusImage(
                                                    spotDevices.get(position).device.getDeviceTypeNo(), "45058",
                                                    spotDevices.get(position).device));
                        } else if (status == 1281) {
                            holder.statusView.setText(getString(R.string.spot_checking));
                            holder.statusIcon
                                    .setImageResource(
                                            MyApplication.getInverterStatusImage(
                                                    spotDevices.get(position).device.getDeviceTypeNo(), "45058",
                                                    spotDevices.get(position).device));
                        } else if (status == 512) {
                            holder.statusView.setText(getString(R.string.sun8000_status512));
                            holder.statusIcon
                                    .setImageResource(
                                            MyApplication.getInverterStatusImage(
                                                    spotDevices.get(position).device.getDeviceTypeNo(), "45057",
                                                    spotDevices.get(position).device));
                        } else if (status == 768) {
                            holder.statusView.setText(getString(R.string.shutdown_abnormal));
                            holder.statusIcon
                                    .setImageResource(
                                            MyApplication.getInverterStatusImage(
                                                    spotDevices.get(position).device.getDeviceTypeNo(), "45058",
                                                    spotDevices.get(position).device));
                        } else if (status == 773) {
                            holder.statusView.setText(getString(R.string.shutdown_manual));
                            holder.statusIcon
                                    .setImageResource(
                                            MyApplication.getInverterStatusImage(
                                                    spotDevices.get(position).device.getDeviceTypeNo(), "45058",
                                                    spotDevices.get(position).device));
                        } else {
                            holder.statusIcon
                                    .setImageResource(
                                            MyApplication.getInverterStatusImage(
                                                    spotDevices.get(position).device.getDeviceTypeNo(), "45058",
                                                    spotDevices.get(position).device));
                            holder.statusView.setText(getString(R.string.na));
                        }
                    }
                } else {
                    holder.statusIcon
                            .setImageResource(
                                    MyApplication.getInverterStatusImage(
                                            spotDevices.get(position).device.getDeviceTypeNo(), "45058",
                                            spotDevices.get(position).device));
                }
            } else {
                holder.statusIcon
                        .setImageResource(
                                MyApplication.getInverterStatusImage(
                                        spotDevices.get(position).device.getDeviceTypeNo(), "45058",
                                        spotDevices.get(position).device));
            }

            holder.deviceNameView.setText(spotDevices.get(position).device.getDeviceName());
            // Each bind in this mode clears expandedStates and records row 0 as open, so the first
            // row tap starts from that state. Row 0 is shown open only when refreshNeeded is true;
            // all other rows stay collapsed.
            if (expandFirst) {
                expandedStates.clear();
                expandedStates.put(0, true);
                if (position == 0 && refreshNeeded) {
                    holder.gridView.setVisibility(View.VISIBLE);
                } else {
                    holder.gridView.setVisibility(View.GONE);
                }
            } else {
                if (null == expandedStates.get(position)
                    || !expandedStates.get(position)) {
                    holder.gridView.setVisibility(View.GONE);
                } else {
                    holder.gridView.setVisibility(View.VISIBLE);
                }
            }

            if (null != currentGroup) {
                ProtectDataAdapter selfAdapter = (ProtectDataAdapter)holder.gridView
                    .getAdapter();
                if (null != selfAdapter) {
                    selfAdapter.setItems(currentGroup);
                    selfAdapter.notifyDataSetChanged();

                }

            }

            return conView;
        }

        /**
         * Child views of one row. The click listeners above reach the grid and checkbox of their
         * own row through it.
         */
        public class ViewHolder {
            TextView deviceNameView = null;
            TextView statusView = null;
            ImageView statusIcon = null;
            ImageView startButton = null;
            private NestedListView gridView = null;
            private LinearLayout itemLayout = null;
            private CheckBox selectBox = null;
        }
    }

    /**
     * Holds one DeviceInfo per list row. With no equals override, list removal and lookup match by
     * object identity. refreshList and the spot-check removal compare device numbers instead.
     */
    class DeviceEntry {
        DeviceInfo device;

        public DeviceEntry(DeviceInfo currDevice) {
            device = currDevice;
        }
    }
}
