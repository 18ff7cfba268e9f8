/*
 * Shows and edits a table of four address ranges (DI, AI, DO and AO, each a start and an end) for
 * every device reached through the logger, and hands the finished table to an import dialog as a
 * CSV file. On start and on pull-to-refresh, a runnable on the work thread reads the logger's
 * identifier and takes the device list from the application cache or from AttrRangeService. It
 * then reads each device's status and ESN over the register protocol, downloads the current table
 * file and keys it by slave address. Work-thread results reach uiHandler as numbered messages,
 * which rebuild deviceInfoMap, the map one shared ForwardConfigAdapter shows on the four pager
 * pages. The menu can zero all ranges, compute default ranges from two limit registers, export the
 * table, or import a CSV, CFG or ZIP file found on external storage. Committing first checks every
 * pair of devices for overlapping ranges, then writes the CSV and opens the import dialog for it.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.csv.CsvWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.ExportFileDialog2;
import com.huawei.pv.inverterapp.ui.dialog.ImportFileDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.ForwardConfigAdapter;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.ui.widget.ScrollViewPager;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.FileWriteUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.ZipExtractor;
import com.huawei.pv.inverterapp.util.ZipUtil;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the adapter's change callback to track unsaved edits, and the list's pull-to-refresh
 * callback to reload everything from the device.
 */
public class FowardConfigTableActivity extends BaseActivity implements View.OnClickListener,
    ForwardConfigAdapter.DataChangedListener, MyListView.OnRefreshListener {
    private ImageView backButton;

    private TextView titleView;

    private ImageView menuButton;

    private RelativeLayout tab1Layout;// title -- signaling

    private RelativeLayout tab2Layout;// title -- sensing

    private RelativeLayout tab3Layout;// title -- control

    private RelativeLayout tab4Layout;// title -- regulating

    private TextView commitButton;

    /**
     * Built again each time the menu opens. The menu item handlers dismiss whichever popup was
     * shown last, so they rely on showMenu having run first.
     */
    private DelayedDismissPopupWindow menuPopup;

    // 定义工作线程
    private HandlerThread workThread;

    /**
     * Runs the device load, the default-range assignment and the map resets one at a time on
     * workThread, so those steps never overlap one another. It stays null until onCreate has
     * started the thread.
     */
    private Handler workHandler;

    /**
     * One adapter shared by all four pages; a page change switches its mode and moves it to that
     * page's list. It is created by the first message 1 or 5 and always shows deviceInfoMap.
     */
    private ForwardConfigAdapter listAdapter;

    /**
     * Created once in loadDeviceData and kept across reloads. It serves the identifier read and,
     * outside update mode, the logger IP read.
     */
    private RegisterReader2 protocolReader;

    /**
     * Supplies the device list when the cached one can't be reused, and is released in onDestroy.
     */
    private AttrRangeService deviceService;

    private LinearLayout bottomLayout;

    /**
     * Cleared on each reload and on destroy; nothing in this class puts entries into it.
     */
    private Map<String, String> nameCache = new HashMap<String, String>();

    // 存储设备列表的Map
    private Map<Integer, DeviceInfo> deviceInfoMap = new HashMap<Integer, DeviceInfo>();

    // 存储设备列表的MapTmp
    private Map<Integer, DeviceInfo> deviceInfoMapTmp = new HashMap<Integer, DeviceInfo>();

    // 重新构建指令设备的Map
    private Map<Integer, DeviceInfo> indexedDeviceMap = new HashMap<Integer, DeviceInfo>();

    // 设备编号
    private String inverterModel = "";

    // 存储设备编号
    private String containerModel = "";

    /**
     * Snapshot of the application-wide device map taken by the loader. Its entries are copied into
     * deviceInfoMapTmp only when the identifier read matches the cached one.
     */
    private Map<Integer, DeviceInfo> tempDeviceMap = null;

    private MyListView signalingList = null;// signaling list id

    private MyListView sensingList = null;// sensing list id

    private MyListView controlList = null;// control list id

    private MyListView regulatingList = null;// regulating list id

    private View signalingPage;// signaling view

    private View sensingPage;// sensing view

    private View controlPage;// control view

    private View regulatingPage;// regulating view

    private TextView signalingValue = null;// signaling title id

    /**
     * Only the signaling title is set at start; the other three titles are filled in when their
     * page is selected.
     */
    private TextView sensingValue = null;// sensing title id

    private TextView controlValue = null;// control title id

    private TextView regulatingValue = null;// regulating title id

    /**
     * Each page selection makes exactly one of the four indicators visible, marking the current
     * tab.
     */
    private ImageView indicator1 = null;

    private ImageView indicator2 = null;

    private ImageView indicator3 = null;

    private ImageView indicator4 = null;

    // 从远程获取的最新配置Map
    private HashMap<String, DeviceInfo> remoteDataMap = null;

    /**
     * Its current item decides which list refreshListView stops and updates.
     */
    private ScrollViewPager viewPager = null;

    /**
     * Order here is page order: signaling, sensing, control, regulating. It matches tab1 to tab4
     * and adapter modes 0 to 3.
     */
    ArrayList<View> pageViews = new ArrayList<View>();

    ArrayList<Integer> pageIcons = new ArrayList<Integer>();

    private ArrayList<View> unusedPageViews = new ArrayList<View>();

    /**
     * Assigned in onCreate before anything else uses it; the readers, services and dialogs all
     * take it as their context.
     */
    private Activity activity;

    /**
     * Set by the adapter callback and by the zero and default actions. While true, back asks for
     * confirmation; commit does nothing unless it is true. startExport clears it.
     */
    private boolean hasChanges = false;

    /**
     * Holds the confirmation for whichever menu action or back press was started last.
     */
    private TipDialog actionDialog = null;

    /**
     * An open commit confirmation is dismissed before a new one is built, so at most one shows.
     */
    private TipDialog commitDialog;

    /**
     * Registered in onCreate and unregistered in onDestroy; the receiver reloads the table after a
     * successful import.
     */
    private LocalBroadcastManager localBroadcastManager;

    private MyBroadCastReceiver receiver;

    /**
     * Also the anchor the file popup is centered on.
     */
    private LinearLayout mainLayout = null;

    private RelativeLayout popupLayout = null;

    /**
     * 文件列表
     */
    private List<Map<String, String>> fileList = new ArrayList<Map<String, String>>();

    /**
     * 临时目录
     */
    private String tmpDirPath = StoragePathManager.getInstance().getInternalPath() + "/iec_tmp";

    /**
     * 用户选择的需要导入的文件所在路径
     */
    private String selectedFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_config_table_layout);
        if (workThread == null) {
            workThread = new HandlerThread("fowardConfigDeviceList");
        }
        // Assigned before registerReceiver and loadDeviceData, which both pass it on as the
        // context.
        activity = this;
        // Started before the handler is built, because getLooper on a HandlerThread that is not
        // running gives no looper.
        workThread.start();
        if (workHandler == null) {
            workHandler = new Handler(workThread.getLooper());
        }
        registerReceiver();
        initViews();
        // Queues the first device load on the work thread. The views must exist by now, since
        // loadDeviceData shows the menu button.
        loadDeviceData();
    }

    private void initViews() {
        mainLayout = findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        titleView = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.iec104_transfer_table));
        menuButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        menuButton.setBackgroundResource(R.drawable.forward_menu);
        backButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);

        tab1Layout = findViewById(R.id.forward_config_table_rl1);
        tab2Layout = findViewById(R.id.forward_config_table_rl2);
        tab3Layout = findViewById(R.id.forward_config_table_rl3);
        tab4Layout = findViewById(R.id.forward_config_table_rl4);
        bottomLayout = findViewById(R.id.commit_bottom_layout);

        indicator1 = findViewById(R.id.forward_config_table_imageview1);
        indicator2 = findViewById(R.id.forward_config_table_imageview2);
        indicator3 = findViewById(R.id.forward_config_table_imageview3);
        indicator4 = findViewById(R.id.forward_config_table_imageview4);

        viewPager = findViewById(R.id.main_pager);
        commitButton = (TextView)findViewById(R.id.commit_button_txt);

        commitButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        tab1Layout.setOnClickListener(this);
        tab2Layout.setOnClickListener(this);
        tab3Layout.setOnClickListener(this);
        tab4Layout.setOnClickListener(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        // All four pages inflate the same list layout, so each page holds its own device_list and
        // device_value views, which initListViews then looks up.
        signalingPage = layoutInflater.inflate(R.layout.forward_config_table_layout_list, null);
        sensingPage = layoutInflater.inflate(R.layout.forward_config_table_layout_list, null);
        controlPage = layoutInflater.inflate(R.layout.forward_config_table_layout_list, null);
        regulatingPage = layoutInflater.inflate(R.layout.forward_config_table_layout_list, null);
        // Must run after the four inflations and before the pages are added to pageViews and the
        // pager.
        initListViews();
        pageViews.add(signalingPage);
        pageViews.add(sensingPage);
        pageViews.add(controlPage);
        pageViews.add(regulatingPage);
        pageIcons.add(R.drawable.control);
        pageIcons.add(R.drawable.sensing);
        pageIcons.add(R.drawable.regulating);
        pageIcons.add(R.drawable.signaling);
        // The pager adapter reads pageViews, so it is set up only after that list is filled.
        initViewPager();
    }

    private void initListViews() {
        signalingList = signalingPage.findViewById(R.id.device_list);
        signalingValue = signalingPage.findViewById(R.id.device_value);
        signalingValue.setText(getResources().getString(R.string.signaling));
        // Each list gets pull-to-refresh only. Pulling down on any page calls onRefresh, which
        // reloads the whole table rather than one page.
        signalingList.setPullRefreshEnable(true);
        signalingList.setPullLoadEnable(false);
        signalingList.setXListViewListener(this);
        signalingList.setDivider(null);

        sensingList = sensingPage.findViewById(R.id.device_list);
        sensingValue = sensingPage.findViewById(R.id.device_value);
        sensingList.setPullRefreshEnable(true);
        sensingList.setPullLoadEnable(false);
        sensingList.setXListViewListener(this);
        sensingList.setDivider(null);

        controlList = controlPage.findViewById(R.id.device_list);
        controlValue = controlPage.findViewById(R.id.device_value);
        controlList.setPullRefreshEnable(true);
        controlList.setPullLoadEnable(false);
        controlList.setXListViewListener(this);
        controlList.setDivider(null);

        regulatingList = regulatingPage.findViewById(R.id.device_list);
        regulatingValue = regulatingPage.findViewById(R.id.device_value);
        regulatingList.setPullRefreshEnable(true);
        regulatingList.setPullLoadEnable(false);
        regulatingList.setXListViewListener(this);
        regulatingList.setDivider(null);
    }

    private void loadDeviceData() {
        menuButton.setVisibility(View.VISIBLE);
        // Both helpers are built once and kept across reloads.
        if (protocolReader == null) {
            protocolReader = new RegisterReader2();
        }
        if (deviceService == null) {
            deviceService = new AttrRangeService(activity, activity);
        }

        // These two maps belong to the UI thread and are cleared here directly. The adapter keeps
        // pointing at the now-empty deviceInfoMap until a later message rebuilds it.
        nameCache.clear();
        deviceInfoMap.clear();
        // The maps the work thread uses are reset on that thread, after any load or default
        // assignment already running there has finished.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null == remoteDataMap) {
                    remoteDataMap = new HashMap<String, DeviceInfo>();
                }
                if (null != deviceInfoMapTmp) {
                    deviceInfoMapTmp.clear();
                }
                if (null != indexedDeviceMap) {
                    indexedDeviceMap.clear();
                }
            }
        });
        // Removing first means a reload requested while an earlier one is still queued runs only
        // once. A run already in progress is not stopped.
        workHandler.removeCallbacks(deviceListRunnable);
        workHandler.post(deviceListRunnable);
    }

    // handler message
    private Handler uiHandler = new Handler() {
        // The handler is built during construction on the main thread, so it delivers on the main
        // looper. Work threads hand their results over with the message numbers below. An
        // exception in any case is logged and swallowed, so one failing step does not crash the
        // screen.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    // No devices were found: only the refresh indicator and the progress display
                    // are ended.
                    case 0:
                        refreshListView();
                        ProgressUtil.hideProgress();
                        break;
                    // The device list and remote table are ready. deviceInfoMap is rebuilt, then
                    // the shared adapter is refreshed or created; a new adapter starts on the
                    // signaling list.
                    case 1:
                        fillDeviceList();
                        if (listAdapter != null) {
                            listAdapter.setData(deviceInfoMap);
                            listAdapter.notifyDataSetChanged();
                        } else {
                            listAdapter = new ForwardConfigAdapter(activity, activity, deviceInfoMap, uiHandler, 0, bottomLayout);
                            signalingList.setAdapter(listAdapter);
                        }

                        refreshListView();
                        ProgressUtil.hideProgress();
                        break;
                    case 2:// update item
                        // arg1 is the deviceInfoMap key to replace and obj the new DeviceInfo.
                        // listAdapter must already exist here.
                        int pos = msg.arg1;
                        DeviceInfo deviceItem = (DeviceInfo)msg.obj;
                        deviceInfoMap.put(pos, deviceItem);
                        listAdapter.notifyDataSetChanged();
                        break;
                    case 3:
                        // Local changes to deviceInfoMapTmp (zeroing or default ranges) are copied
                        // into the shown list; the remote table is not consulted.
                        refreshDeviceList();
                        listAdapter.notifyDataSetChanged();
                        ProgressUtil.hideProgress();
                        break;
                    case 4:// Loading preset data
                        loadDeviceData();
                        break;
                    case 5:// Data is cleared
                        // Sent from the work thread when the table download is empty. It only
                        // binds or refreshes the adapter; the loader's following message 1
                        // rebuilds the list itself.
                        if (listAdapter != null) {
                            listAdapter.setData(deviceInfoMap);
                            listAdapter.notifyDataSetChanged();
                        } else {
                            listAdapter = new ForwardConfigAdapter(activity, activity, deviceInfoMap, uiHandler, 0, bottomLayout);
                            signalingList.setAdapter(listAdapter);
                        }
                        break;
                    case 6:
                        // 显示弹框
                        showFilePopup();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception ForwardConfigTable:" + e.getMessage());
            }
        }
    };

    private void initViewPager() {
        viewPager.setNoScroll(false, this);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }

            // Pages are the fixed views in pageViews. Each is added when the pager needs it and
            // removed when it leaves the pager's range, and the view itself serves as the page
            // key.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each case gives the shared adapter the page's mode (0 signaling to 3 regulating)
                // and reattaches it to that page's list, so only the visible list shows data.
                // Before the adapter exists, only titles and indicators change.
                switch (position) {
                    case 0:
                        signalingValue.setText(getResources().getString(R.string.signaling));
                        if (listAdapter != null) {
                            listAdapter.setMode(0);
                            signalingList.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }
                        indicator1.setVisibility(View.VISIBLE);
                        indicator2.setVisibility(View.GONE);
                        indicator3.setVisibility(View.GONE);
                        indicator4.setVisibility(View.GONE);
                        break;
                    case 1:
                        sensingValue.setText(getResources().getString(R.string.sensing));
                        if (listAdapter != null) {
                            listAdapter.setMode(1);
                            sensingList.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }
                        indicator1.setVisibility(View.GONE);
                        indicator2.setVisibility(View.VISIBLE);
                        indicator3.setVisibility(View.GONE);
                        indicator4.setVisibility(View.GONE);
                        break;
                    case 2:
                        controlValue.setText(getResources().getString(R.string.control));
                        if (listAdapter != null) {
                            listAdapter.setMode(2);
                            controlList.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }
                        indicator1.setVisibility(View.GONE);
                        indicator2.setVisibility(View.GONE);
                        indicator3.setVisibility(View.VISIBLE);
                        indicator4.setVisibility(View.GONE);
                        break;
                    case 3:
                        regulatingValue.setText(getResources().getString(R.string.regulation));
                        if (listAdapter != null) {
                            listAdapter.setMode(3);
                            regulatingList.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }
                        indicator1.setVisibility(View.GONE);
                        indicator2.setVisibility(View.GONE);
                        indicator3.setVisibility(View.GONE);
                        indicator4.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * 设备列表刷新程序
     */
    Runnable deviceListRunnable = new Runnable() {
        // Runs on the work thread. It ends by sending message 1 when at least one device is left,
        // or message 0 when the device list is empty or missing.
        @Override
        public void run() {
            LogUtils.logInfo("############################get DeviceList");
            // Head 0 addresses the logger itself for the identifier read. The per-device reads
            // later change the head, and it is set back to 0 after them.
            FrameHead.setHead((byte)0);
            // 请求前显示弹框
            ProgressUtil.showProgress(getResources().getString(R.string.loadmsg_long), false);
            // Reads one register at 65521. Its text is compared with the identifier cached in
            // MyApplication to decide whether the cached device list still belongs to this logger.
            RegisterData registerData
                = protocolReader.readRegisterByAddress(activity, 65521, 1, 1, 1);
            if (registerData.isSuccess()) {
                // 获取成功
                inverterModel = registerData.getData();
            } else {
                // 请求失败
                inverterModel = "";
                LogUtils.logInfo("2 get deviceListNum error:" + registerData.getErrMsg());
            }
            containerModel = MyApplication.getInverterModel();
            tempDeviceMap = MyApplication.getDeviceMap();
            LogUtils.logInfo("1111 storeMap = " + tempDeviceMap);
            if (tempDeviceMap != null) {
                LogUtils.logInfo("1111 storeMap.size = " + tempDeviceMap.size());
            }
            // The cached list is reused only when the identifier was read, equals the cached one
            // and the cached map is not empty. Otherwise the list is loaded again and both values
            // are stored back.
            if (!TextUtils.isEmpty(inverterModel) && inverterModel.equals(containerModel)
                && tempDeviceMap != null && !tempDeviceMap.isEmpty()) {
                LogUtils.logInfo("2 The same equipment serial number");
                if (null != deviceInfoMapTmp && !deviceInfoMapTmp.isEmpty()) {
                    deviceInfoMapTmp.clear();
                }
                if (null != deviceInfoMapTmp) {
                    // putAll copies the entries into this activity's own map, so later clears of
                    // deviceInfoMapTmp leave the cached map's entry set alone; the DeviceInfo
                    // objects themselves are shared.
                    deviceInfoMapTmp.putAll(tempDeviceMap);
                }
            } else {
                LogUtils.logInfo("2 The serial number of different equipment");
                containerModel = inverterModel;
                if (null != deviceInfoMapTmp && !deviceInfoMapTmp.isEmpty()) {
                    deviceInfoMapTmp.clear();
                }
                // During an update the service's mounted-device list is used. Either call replaces
                // the map object rather than filling the old one.
                if (MyApplication.isUpdating()) {
                    deviceInfoMapTmp = deviceService.loadMountedDevices(true);
                } else {
                    deviceInfoMapTmp = deviceService.loadDevices(true);
                }
                // Kept as the other device screens keep it: the import dialog looks the devices'
                // addresses up in it when the table is committed.
                MyApplication.setInverterModel(inverterModel);
                MyApplication.setDeviceMap(deviceInfoMapTmp);
            }
            if (deviceInfoMapTmp != null) {
                LogUtils.logInfo("##### deviceInfoMapTmp.size() = " + deviceInfoMapTmp.size());
            }
            if (deviceInfoMapTmp != null && deviceInfoMapTmp.size() > 0) {
                // 遍历列表获取每个设备的状态
                String deviceProductCode = processDevices();
                // The per-device reads left the head at the last device's address.
                FrameHead.setHead((byte)0);

                // 填充设备名称
                fillDeviceNames(deviceProductCode);
                // indexedDeviceMap holds the same devices with the gaps from null entries closed
                // up, keyed from 0. Copying it back keeps the 0 to n-1 keys that later index loops
                // rely on.
                if (null != deviceInfoMapTmp) {
                    deviceInfoMapTmp.clear();
                    deviceInfoMapTmp.putAll(indexedDeviceMap);
                }

                // 读取远程文件中的数据，更新到map中
                if (deviceInfoMapTmp != null && deviceInfoMapTmp.size() > 0) {
                    loadRemoteMap();
                }
                uiHandler.sendEmptyMessage(1);
            } else {
                uiHandler.sendEmptyMessage(0);
            }
            LogUtils.logInfo("###################getDeviceList finish, do read status");
        }
    };

    /**
     * 读取每个设备的状态和ESN，返回最后读取的产品编码
     */
    private String processDevices() {
        // Holds the type code of the last non-logger device visited, which becomes the return
        // value; it stays empty when every device is the logger.
        String productCode = "";
        // Keys are read as 0 to size-1, the way deviceInfoMapTmp is built. The readers set fields
        // on the DeviceInfo they are given, so the map's objects carry the results.
        for (int i = 0; i < deviceInfoMapTmp.size(); i++) {
            DeviceInfo deviceInfo = deviceInfoMapTmp.get(i);
            // 通过devType判断设备类型并进行处理
            if (deviceInfo.getDeviceNum().equals("0")) {// logger
                deviceInfo = readLoggerInfo(deviceInfo);
            } else {
                productCode = deviceInfo.getDeviceTypeNo();
                if (!TextUtils.isEmpty(productCode)) {
                    // A slave logger, recognised by type code 33280 or address 249, gets no reads.
                    // Clearing the local only skips the ESN read below; the map entry stays, and
                    // isSkippedDevice hides it later.
                    if (productCode.equalsIgnoreCase("33280")
                        || deviceInfo.getDeviceNum().equalsIgnoreCase("249")) {// slave logger
                        deviceInfo = null;// 不显示从机上的slave logger
                    } else if (DeviceCapabilityService.isVersionSupported(productCode)) {
                        deviceInfo = readInverterStatus(deviceInfo);
                    } else if (productCode.equalsIgnoreCase("32773")) {
                        deviceInfo = readSun8000Status(deviceInfo);
                    } else if (productCode.equalsIgnoreCase("33037")) {
                        deviceInfo = readPidStatus(deviceInfo);
                    }
                    // During an update, devices with one of the listed type codes also get their
                    // ESN read from 65510. The null check skips the devices dropped above.
                    if (MyApplication.isUpdating() && (productCode.equalsIgnoreCase("33031")
                        || productCode.equalsIgnoreCase("33033") || productCode.equalsIgnoreCase("33569")
                        || productCode.equalsIgnoreCase("33536") || productCode.equalsIgnoreCase("33537")
                        || productCode.equalsIgnoreCase("33538") || productCode.equalsIgnoreCase("33539")
                        || productCode.equalsIgnoreCase("33540") || productCode.equalsIgnoreCase("33552")
                        || productCode.equalsIgnoreCase("33553") || productCode.equalsIgnoreCase("33554")
                        || productCode.equalsIgnoreCase("33555") || productCode.equalsIgnoreCase("33556")
                        || productCode.equalsIgnoreCase("33031")) && deviceInfo != null) {
                        deviceInfo = readRegisters(deviceInfo, 65510);
                    }
                }
            }
        }
        return productCode;
    }

    // 填充设备名称：设备名称为空时按设备类型生成名称
    private void fillDeviceNames(String deviceProductCode) {
        // num counts only non-null entries, so the devices land in indexedDeviceMap under keys 0,
        // 1, 2 with no gaps. That map was emptied by the reset loadDeviceData posts ahead of the
        // loader.
        int num = 0;
        for (int i = 0; null != deviceInfoMapTmp && i < deviceInfoMapTmp.size(); i++) {
            DeviceInfo deviceItem = deviceInfoMapTmp.get(i);
            if (null == deviceItem) {
                continue;
            }

            // 设备名称
            String devname = deviceItem.getDeviceName();
            String devtypeItem = deviceItem.getDeviceNum();
            String devnameItem = deviceItem.getDeviceName();
            String productCodeItem = deviceItem.getDeviceTypeNo();
            String domainCodeItem = deviceItem.getIpAddress();
            String portItem = deviceItem.getPort();
            String slaveAddrItem = deviceItem.getDeviceNum();
            // A name is generated only when it is empty; names already set are kept.
            if (TextUtils.isEmpty(devname)) {
                if (devtypeItem.equals("0")) {
                    deviceItem.setDeviceName(devnameItem);
                } else if (!TextUtils.isEmpty(productCodeItem) && productCodeItem.equalsIgnoreCase("33280")) {
                    StringBuffer nameBuffer = new StringBuffer();
                    nameBuffer.append("SlaveLogger");
                    if (!TextUtils.isEmpty(domainCodeItem)) {
                        String[] domainIp = domainCodeItem.trim().split("\\.");
                        if (domainIp.length == 4) {
                            nameBuffer.append("(Net.");
                            nameBuffer.append(domainIp[2]);
                            nameBuffer.append(".");
                            nameBuffer.append(domainIp[3]);
                            nameBuffer.append(")");
                        }
                    }
                    deviceItem.setDeviceName(nameBuffer.toString());
                } else if (!TextUtils.isEmpty(deviceItem.getPort())) {
                    StringBuffer nameBuffer = new StringBuffer();
                    nameBuffer.append(devnameItem);
                    nameBuffer.append("(COM");
                    nameBuffer.append(portItem);
                    nameBuffer.append("-");
                    nameBuffer.append(slaveAddrItem);
                    nameBuffer.append(")");
                    String nameItem = nameBuffer.toString();
                    deviceItem.setDeviceName(nameItem);
                } else {
                    deviceItem.setDeviceName(devnameItem);
                }
            }

            if (null != indexedDeviceMap) {
                indexedDeviceMap.put(num, deviceItem);
            }
            num++;
        }
    }

    /**
     * 从设备下载配置数据到Map中。
     */
    private void loadRemoteMap() {
        // 数据更新或首次进入时先清除原来缓存，获取数据后再保存。
        remoteDataMap.clear();
        // 远端数据文件
        byte[] data = FileTransfer.downloadFile(this, "0x9A", null);
        // 解析数据
        remoteDataMap = parseRemoteData(data);
    }

    /**
     * Turns the downloaded file into a map keyed by trimmed slave address. A line like
     * "Inv1,3,151,200,151,200,21,25,21,25" is stored under "3". Returns null on an empty download,
     * an error reply, a file of fewer than 83 bytes, empty text, or when InverterConfig.isLoading()
     * turns false.
     */
    private HashMap<String, DeviceInfo> parseRemoteData(byte[] data) {
        HashMap<String, DeviceInfo> dataMap = new HashMap<String, DeviceInfo>();
        // An empty download also zeroes every device's ranges in deviceInfoMapTmp and asks the UI
        // to rebind. The null result then makes fillDeviceList zero the shown ranges as well.
        if (data == null || data.length == 0) {
            clearDeviceValues();
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(5);
            }
            return null;
        }
        // A 5-byte reply with 0xC1 as its second byte is logged as an error reply and not parsed
        // as file content.
        if (5 == data.length && data[1] == (byte)0xc1) {
            LogUtils.logInfo("parseRemoteDataFile exception!");
            return null;
        }

        LogUtils.logInfo("parseRemoteDataFile data.length= " + data.length);
        // generate DeviceInfo List
        if (data.length < 83) {
            return null;
        }
        byte[] wantData = new byte[data.length - 83];
        // 正式数据体
        System.arraycopy(data, 83, wantData, 0, wantData.length);

        // 截取后字节数组转字符串读取出来
        String remoteDataStr;
        try {
            remoteDataStr = HexConvertUtil.bytesToUtf8UntilNull(wantData);
            LogUtils.logInfo("parseRemoteDataFile wantData.toString = " + remoteDataStr);
        } catch (UnsupportedEncodingException e1) {
            LogUtils.logInfo("parseRemoteDataFile wantData.toString exception.");
            return null;
        }
        if (!TextUtils.isEmpty(remoteDataStr)) {
            // Lines are split on newline after the whole text is trimmed. A file with CRLF line
            // ends still parses, because each line is trimmed again before it is split on commas.
            String[] remoteDataSplitArray = remoteDataStr.trim().split("\\n");
            LogUtils.logInfo("remoteDataSplitArray.length = " + remoteDataSplitArray.length);
            if (remoteDataSplitArray.length > 0) {
                // conversion Map
                for (int i = 0; i < remoteDataSplitArray.length && InverterConfig.isLoading(); i++) {
                    LogUtils.logInfo("remoteDataSplitArray[" + i + "]= " + remoteDataSplitArray[i]);
                    String[] remoteDataArray = remoteDataSplitArray[i].trim().split(",");
                    LogUtils.logInfo("remoteDataArray.length = " + remoteDataArray.length);
                    // Only lines of exactly ten fields are kept: name, address, then start and end
                    // for DI, AI, DO and AO. A header row like the one reportMessage writes also
                    // has ten fields; it would be stored under the key Slave Address, which
                    // matches no device.
                    if (remoteDataArray.length == 10) {
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.setDeviceName(remoteDataArray[0]);
                        deviceInfo.setDeviceNum(remoteDataArray[1]);
                        deviceInfo.setParam1(remoteDataArray[2]);
                        deviceInfo.setParam2(remoteDataArray[3]);
                        deviceInfo.setParam3(remoteDataArray[4]);
                        deviceInfo.setParam4(remoteDataArray[5]);
                        deviceInfo.setParam5(remoteDataArray[6]);
                        deviceInfo.setParam6(remoteDataArray[7]);
                        deviceInfo.setParam7(remoteDataArray[8]);
                        deviceInfo.setParam8(remoteDataArray[9]);
                        // A later line with the same trimmed address replaces the earlier one.
                        dataMap.put(remoteDataArray[1].trim(), deviceInfo);
                    } else {
                        LogUtils.logInfo("remoteDataArray[" + i + "] length exception!");
                    }
                }
                if (!InverterConfig.isLoading()) {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return dataMap;
    }

    /**
     * 读取设备ESN
     *
     * @param deviceInfo device
     * @param startAddress ESN register address
     * @return device
     */
    private DeviceInfo readRegisters(DeviceInfo deviceInfo, int startAddress) {
        String devtype = deviceInfo.getDeviceNum();
        // The head byte selects the device the read goes to. A non-numeric address is logged and
        // the head keeps its previous value. The cast keeps the low eight bits, so address 249
        // goes out as 0xF9.
        try {
            FrameHead.setHead((byte)Integer.parseInt(devtype));
        } catch (Exception e) {
            LogUtils.logInfo(e.getMessage());
        }

        // Reads ten registers from startAddress. Only a successful reply sets the ESN; a failure
        // leaves the old value.
        RegisterData registerData = MyApplication.getInstance()
            .getConnectionManager()
            .readRegisterByAddress(activity, startAddress, 10, 7, 1);

        if (registerData != null && registerData.isSuccess()) {
            deviceInfo.setDeviceEsn(registerData.getData());
        }
        return deviceInfo;
    }

    /**
     * readLoggerInfo
     *
     * @param deviceInfo Logger device
     * @return Logger Information
     */
    private DeviceInfo readLoggerInfo(DeviceInfo deviceInfo) {
        String devtype = deviceInfo.getDeviceNum();
        try {
            FrameHead.setHead((byte)Integer.parseInt(devtype));
        } catch (Exception e) {
            LogUtils.logInfo(e.getMessage());
        }
        // During an update, IP and ESN are read together in one multi-register read with retry.
        // Otherwise only the IP is read.
        if (MyApplication.isUpdating()) {
            List<RegisterReadData> readList = new ArrayList<RegisterReadData>();
            // 读取logger IP address
            readList.add(new RegisterReadData(41161, "logger_ip", 2, 11, 1, ""));

            // The read logger ESN
            if (TextUtils.isEmpty(deviceInfo.getDeviceTypeNo())) {
                // The ESN address depends on whether the logger reported a type code: 40713 when
                // it has none, 65510 when it has one.
                readList.add(new RegisterReadData(40713, "logger_esn", 10, 7, 1, ""));
            } else {
                readList.add(new RegisterReadData(65510, "logger_esn", 10, 7, 1, ""));
            }
            // Both results come back keyed by the names given above. Nothing is set when the
            // compound read fails.
            RegisterData registerData = new MultiRegisterReader().readWithRetry(activity, readList);
            if (registerData.isSuccess()) {
                // 获取成功
                Map<String, String> dataMap = registerData.getCompoundReadsData();
                deviceInfo.setIpAddress(dataMap.get("logger_ip"));
                deviceInfo.setDeviceEsn(dataMap.get("logger_esn"));
            }
        } else {
            // Outside update mode, two registers at 41161 are read through protocolReader. A
            // failed or null result leaves the IP as it was.
            RegisterData registerData = protocolReader.readRegisterWithMode(activity, 41161, 2, 11, 1, 0);

            if (registerData != null && registerData.isSuccess()) {
                deviceInfo.setIpAddress(registerData.getData());
            }
        }

        return deviceInfo;
    }

    /**
     * Whether the device id equals 45057.
     *
     * @param deviceInfo device
     * @return boolean
     */
    private boolean isMoreDeviceType(DeviceInfo deviceInfo) {
        String deviceId = deviceInfo.getDeviceNum();
        if (!TextUtils.isEmpty(deviceId) && deviceId.equals("45057")) {
            return true;
        }
        return false;
    }

    /**
     * read inverter status
     *
     * @param deviceInfo device
     * @return Inverter status information
     */
    private DeviceInfo readInverterStatus(DeviceInfo deviceInfo) {
        String devtype = deviceInfo.getDeviceNum();
        try {
            FrameHead.setHead((byte)Integer.parseInt(devtype));
        } catch (Exception e) {
            LogUtils.logInfo(e.getMessage());
        }
        // Status is read only when the device number is 45057. For any other number the running
        // status is set to 45056, and the most that is read is the ESN, during an update.
        if (isMoreDeviceType(deviceInfo)) {
            List<RegisterReadData> readList = new ArrayList<RegisterReadData>();
            // Status at 32287 (one register), plus the ESN at 32003 (ten registers) during an
            // update, all in one read with retry.
            readList.add(new RegisterReadData(32287, "inver_status", 1, 1, 1, ""));
            if (MyApplication.isUpdating()) {
                // The serial number of the read inverter.
                readList.add(new RegisterReadData(32003, "inver_esn", 10, 7, 1, ""));
            }
            // 取得回到的数据
            RegisterData registerData = new MultiRegisterReader().readWithRetry(activity, readList);
            if (registerData != null && registerData.isSuccess()) {
                Map<String, String> listMap = registerData.getCompoundReadsData();
                // Inverter status
                String status = listMap.get("inver_status");
                // The status string is applied through MyApplication.setInverterStatus, whose
                // returned object stands in for deviceInfo for the rest of this method.
                deviceInfo = MyApplication.setInverterStatus(deviceInfo, status);
                // Inverter ESN.
                if (MyApplication.isUpdating()) {
                    deviceInfo.setDeviceEsn(listMap.get("inver_esn"));
                }
            }
        } else {
            if (MyApplication.isUpdating()) {
                // get ESN
                RegisterData registerESN = MyApplication.getInstance()
                    .getConnectionManager()
                    .readRegisterByAddress(activity, 32003, 10, 7, 1);
                if (registerESN != null && registerESN.isSuccess()) {
                    deviceInfo.setDeviceEsn(registerESN.getData());
                }
            }
            deviceInfo.setRunningStatus("45056");
            LogUtils.logInfo("MoreDeviceMange device is not online.");
        }

        return deviceInfo;
    }

    /**
     * readPidStatus
     *
     * @param deviceInfo device
     * @return device
     */
    private DeviceInfo readPidStatus(DeviceInfo deviceInfo) {
        String devType = deviceInfo.getDeviceNum();
        // The address must parse as an integer here; a NumberFormatException is not caught in this
        // method and reaches processDevices.
        FrameHead.setHead((byte)Integer.parseInt(devType));
        if (isMoreDeviceType(deviceInfo)) {
            List<RegisterReadData> readList = new ArrayList<RegisterReadData>();
            // read the pid status 35066
            readList.add(new RegisterReadData(35066, "pid_status", 1, 1, 1, ""));
            if (MyApplication.isUpdating()) {
                // Read the PID ESN.
                readList.add(new RegisterReadData(34011, "pid_esn", 10, 7, 1, ""));
            }
            RegisterData registerData = new MultiRegisterReader().readWithRetry(activity, readList);
            if (registerData != null && registerData.isSuccess()) {
                Map<String, String> dataMap = registerData.getCompoundReadsData();
                String pidStatus = dataMap.get("pid_status");
                // The raw status value is stored as read, with no mapping.
                deviceInfo.setRunningStatus(pidStatus);
                // Pid ESN
                if (MyApplication.isUpdating()) {
                    deviceInfo.setDeviceEsn(dataMap.get("pid_esn"));
                }
            }
        } else {
            // Without the 45057 number no status is read, and the running status keeps its old
            // value.
            if (MyApplication.isUpdating()) {
                // get ESN
                RegisterData registerESN = MyApplication.getInstance()
                    .getConnectionManager()
                    .readRegisterByAddress(activity, 34011, 10, 7, 1);
                if (registerESN != null && registerESN.isSuccess()) {
                    deviceInfo.setDeviceEsn(registerESN.getData());
                }
            }
            LogUtils.logInfo("MoreDeviceManage get PID status fail.");
        }
        return deviceInfo;
    }

    /**
     * readSun8000Status
     *
     * @param deviceInfo device
     * @return device
     */
    private DeviceInfo readSun8000Status(DeviceInfo deviceInfo) {
        String devType = deviceInfo.getDeviceNum();
        // As in readPidStatus, the address must parse as an integer or the exception propagates to
        // processDevices.
        FrameHead.setHead((byte)Integer.parseInt(devType));
        if (isMoreDeviceType(deviceInfo)) {
            List<RegisterReadData> readList = new ArrayList<RegisterReadData>();
            // read the sun8000 status 40939
            readList.add(new RegisterReadData(40939, "sun8000_status", 1, 1, 1, ""));
            if (MyApplication.isUpdating()) {
                // Read the sun8000 ESN.
                readList.add(new RegisterReadData(40713, "sun8000_esn", 10, 7, 1, ""));
            }
            RegisterData registerData = new MultiRegisterReader().readWithRetry(activity, readList);
            if (registerData != null && registerData.isSuccess()) {
                Map<String, String> dataMap = registerData.getCompoundReadsData();
                String sun8000State = dataMap.get("sun8000_status");
                // Status 0 becomes running status 0, and each listed code becomes 3; any other
                // value leaves the running status unchanged. A failed read, or a device number
                // other than 45057, also gives 3.
                switch (Integer.parseInt(sun8000State)) {
                    case 0:
                        deviceInfo.setRunningStatus("0");
                        break;
                    case 0x0001:
                    case 0x0002:
                    case 0x0100:
                    case 0x0200:
                    case 0x0300:
                    case 0x0301:
                    case 0x0400:
                    case 0x0500:
                    case 0x0501:
                        deviceInfo.setRunningStatus("3");
                        break;
                    default:
                        LogUtils.logInfo("default case.");
                        break;
                }
                // Sun8000 ESN.
                if (MyApplication.isUpdating()) {
                    deviceInfo.setDeviceEsn(dataMap.get("sun8000_esn"));
                }
            } else {
                deviceInfo.setRunningStatus("3");
            }
        } else {
            if (MyApplication.isUpdating()) {
                // get ESN
                RegisterData registerESN = MyApplication.getInstance()
                    .getConnectionManager()
                    .readRegisterByAddress(activity, 40713, 10, 7, 1);
                if (registerESN != null && registerESN.isSuccess()) {
                    deviceInfo.setDeviceEsn(registerESN.getData());
                }
            }
            deviceInfo.setRunningStatus("3");
        }
        return deviceInfo;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.back_bt) {
            // With unsaved edits, back asks first; a positive answer finishes without committing.
            if (hasChanges) {
                actionDialog
                    = new TipDialog(this, getResources().getString(R.string.back_dialog), true, true) {
                @Override
                public void onPositiveClick() {
                    super.onPositiveClick();
                    finish();
                }
            };
                actionDialog.setCancelable(false);
                actionDialog.show();
            } else {
                finish();
            }
        } else if (id == R.id.skip_layout) {
            showMenu();
        } else if (id == R.id.configure_import) {
            // 扫描导入文件
            scanImportFiles();
            // The menu is dismissed at once. The scan runs on its own thread and opens the file
            // popup through message 6.
            menuPopup.dismiss();
        } else if (id == R.id.reset_zero) {
            // Zeroing asks for confirmation, then zeroes every range in deviceInfoMapTmp, marks
            // the table as changed and rebuilds the shown list through message 3. Nothing goes to
            // the device until commit.
            actionDialog
                = new TipDialog(this, getResources().getString(R.string.set_clear_all), true, true) {
                @Override
                public void onPositiveClick() {
                    dismiss();
                    ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
                    hasChanges = true;
                    menuPopup.dismiss();
                    // 清除页面数据
                    clearDeviceValues();
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(3);
                    }
                }
            };
            actionDialog.setCancelable(false);
            actionDialog.show();
            menuPopup.dismiss();// 点击清除后关闭menu窗
        } else if (id == R.id.parameters_export) {
            // Export asks for confirmation, makes sure an iecimp folder exists under the app's
            // file store, then opens ExportFileDialog2 for the table file's point with a .csv
            // suffix.
            actionDialog
                = new TipDialog(this, getResources().getString(R.string.export_logs), true, true) {
                @Override
                public void onPositiveClick() {
                    dismiss();
                    menuPopup.dismiss();
                    FileUtils.createDirectory(
                        MyApplication.getFileStorePath(FowardConfigTableActivity.this.activity, false, false)
                            + "iecimp");
                    ExportFileDialog2 dialog = new ExportFileDialog2(activity, activity,
                        40713, "0x9A", "_", ".csv", true);
                    dialog.show();
                }
            };
            actionDialog.setCancelable(false);
            actionDialog.show();
            menuPopup.dismiss();
        } else if (id == R.id.reset_default) {
            // Default ranges are computed on the work thread by remoteSetRunnable. Removing it
            // first keeps a queued copy from running twice.
            actionDialog
                = new TipDialog(this, getResources().getString(R.string.set_default), true, true) {
                @Override
                public void onPositiveClick() {
                    dismiss();
                    ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
                    hasChanges = true;
                    menuPopup.dismiss();
                    workHandler.removeCallbacks(remoteSetRunnable);
                    workHandler.post(remoteSetRunnable);
                }
            };
            actionDialog.setCancelable(false);
            actionDialog.show();
            menuPopup.dismiss();
        } else if (id == R.id.commit_button_txt) {
            // Commit does nothing until an edit, a zeroing or a default assignment has set
            // hasChanges.
            if (hasChanges) {
                commitConfig();
            }
        } else if (id == R.id.forward_config_table_rl1) {
            // Tab taps only move the pager; the page listener does the mode switch and the
            // indicators.
            viewPager.setCurrentItem(0);
        } else if (id == R.id.forward_config_table_rl2) {
            viewPager.setCurrentItem(1);
        } else if (id == R.id.forward_config_table_rl3) {
            viewPager.setCurrentItem(2);
        } else if (id == R.id.forward_config_table_rl4) {
            viewPager.setCurrentItem(3);
        }
    }

    // 读取上限并重新分配默认地址
    private Runnable remoteSetRunnable = new Runnable() {
        @Override
        public void run() {
            // 请求前显示弹框
            ProgressUtil.showProgress(getString(R.string.loading_data), false);
            RegisterReader2 readerSoft = new RegisterReader2();
            // 1.读取41828
            RegisterData maxSoftPro
                = readerSoft.readRegisterByAddress(activity, 41828, 1, 1, 1);
            // Both limits default to 50 when a read fails or its text is not a number.
            int value = 50;
            if (maxSoftPro.isSuccess()) {
                try {
                    value = Integer.parseInt(maxSoftPro.getData());
                } catch (Exception e) {
                    LogUtils.logInfo("setRemoteRunnable Exception e:" + e.getMessage());
                }
            }
            // 2.读取41829
            RegisterData maxHardPro
                = readerSoft.readRegisterByAddress(activity, 41829, 1, 1, 1);
            int value2 = 50;
            if (maxHardPro != null && maxHardPro.isSuccess()) {
                try {
                    value2 = Integer.parseInt(maxHardPro.getData());
                } catch (Exception e) {
                    LogUtils.logInfo("setRemoteRunnable Exception");
                }
            }
            // With limits of 50 and 50, address 3 gets DI and AI 151 to 200 and DO and AO 21 to
            // 25. assignRegisterAddresses posts message 3 itself.
            assignRegisterAddresses(value, value2);
            ProgressUtil.hideProgress();
        }
    };

    /**
     * Returns true when any of the two devices' four range pairs (params 1-2, 3-4, 5-6, 7-8)
     * overlap. A pair of 0 and 0 counts as unassigned and never overlaps. Every param must parse
     * as an integer, or this throws.
     */
    private boolean isRepeatSection(DeviceInfo deviceInfo, DeviceInfo deviceInfo2) {
        boolean isRepeat = false;
        boolean anddi = false;
        boolean andai = false;
        boolean anddo = false;
        boolean andao = false;
        int startaddrdi = Integer.parseInt(deviceInfo.getParam1());
        int endaddrdi = Integer.parseInt(deviceInfo.getParam2());
        int startaddrdi0 = Integer.parseInt(deviceInfo2.getParam1());
        int endaddrdi0 = Integer.parseInt(deviceInfo2.getParam2());
        int startaddrai = Integer.parseInt(deviceInfo.getParam3());
        int endaddrai = Integer.parseInt(deviceInfo.getParam4());
        int startaddrai0 = Integer.parseInt(deviceInfo2.getParam3());
        int endaddrai0 = Integer.parseInt(deviceInfo2.getParam4());
        int startaddrdo = Integer.parseInt(deviceInfo.getParam5());
        int endaddrdo = Integer.parseInt(deviceInfo.getParam6());
        int startaddrdo0 = Integer.parseInt(deviceInfo2.getParam5());
        int endaddrdo0 = Integer.parseInt(deviceInfo2.getParam6());
        int startaddrao = Integer.parseInt(deviceInfo.getParam7());
        int endaddrao = Integer.parseInt(deviceInfo.getParam8());
        int startaddrao0 = Integer.parseInt(deviceInfo2.getParam7());
        int endaddrao0 = Integer.parseInt(deviceInfo2.getParam8());

        // 判断四个设备范围指令是否有重叠。
        if (startaddrdi != 0 || endaddrdi != 0) {
            if (startaddrdi0 != 0 || endaddrdi0 != 0) {
                if ((startaddrdi0 == startaddrdi || endaddrdi0 == startaddrdi || startaddrdi0 == endaddrdi
                    || endaddrdi0 == endaddrdi)) {
                    anddi = true;
                } else if (startaddrdi0 < startaddrdi && endaddrdi0 > startaddrdi && endaddrdi0 < endaddrdi) {
                    anddi = true;
                } else if (startaddrdi0 > startaddrdi && startaddrdi0 < endaddrdi && endaddrdi0 > startaddrdi
                    && endaddrdi0 < endaddrdi) {
                    anddi = true;
                } else if (startaddrdi0 > startaddrdi && startaddrdi0 < endaddrdi && endaddrdi0 > endaddrdi) {
                    anddi = true;
                } else if (startaddrdi0 < startaddrdi && endaddrdi0 > endaddrdi) {
                    anddi = true;
                }
            }
        }
        if (startaddrai != 0 || endaddrai != 0) {
            if (startaddrai0 != 0 || endaddrai0 != 0) {
                if ((startaddrai0 == startaddrai || endaddrai0 == startaddrai || startaddrai0 == endaddrai
                    || endaddrai0 == endaddrai)) {
                    andai = true;
                } else if (startaddrai0 < startaddrai && endaddrai0 > startaddrai && endaddrai0 < endaddrai) {
                    andai = true;
                } else if (startaddrai0 > startaddrai && startaddrai0 < endaddrai && endaddrai0 > startaddrai
                    && endaddrai0 < endaddrai) {
                    andai = true;
                } else if (startaddrai0 > startaddrai && startaddrai0 < endaddrai && endaddrai0 > endaddrai) {
                    andai = true;
                } else if (startaddrai0 < startaddrai && endaddrai0 > endaddrai) {
                    andai = true;
                }
            }
        }
        if (startaddrdo != 0 || endaddrdo != 0) {
            if (startaddrdo0 != 0 || endaddrdo0 != 0) {
                if ((startaddrdo0 == startaddrdo || endaddrdo0 == startaddrdo || startaddrdo0 == endaddrdo
                    || endaddrdo0 == endaddrdo)) {
                    anddo = true;
                } else if (startaddrdo0 < startaddrdo && endaddrdo0 > startaddrdo && endaddrdo0 < endaddrdo) {
                    anddo = true;
                } else if (startaddrdo0 > startaddrdo && startaddrdo0 < endaddrdo && endaddrdo0 > startaddrdo
                    && endaddrdo0 < endaddrdo) {
                    anddo = true;
                } else if (startaddrdo0 > startaddrdo && startaddrdo0 < endaddrdo && endaddrdo0 > endaddrdo) {
                    anddo = true;
                } else if (startaddrdo0 < startaddrdo && endaddrdo0 > endaddrdo) {
                    anddo = true;
                }
            }
        }
        if (startaddrao != 0 || endaddrao != 0) {
            if (startaddrao0 != 0 || endaddrao0 != 0) {
                if ((startaddrao0 == startaddrao || endaddrao0 == startaddrao || startaddrao0 == endaddrao
                    || endaddrao0 == endaddrao)) {
                    andao = true;
                } else if (startaddrao0 < startaddrao && endaddrao0 > startaddrao && endaddrao0 < endaddrao) {
                    andao = true;
                } else if (startaddrao0 > startaddrao && startaddrao0 < endaddrao && endaddrao0 > startaddrao
                    && endaddrao0 < endaddrao) {
                    andao = true;
                } else if (startaddrao0 > startaddrao && startaddrao0 < endaddrao && endaddrao0 > endaddrao) {
                    andao = true;
                } else if (startaddrao0 < startaddrao && endaddrao0 > endaddrao) {
                    andao = true;
                }
            }
        }
        if (anddi || andai || anddo || andao) {
            isRepeat = true;
        }
        if (isRepeat) {
            LogUtils.logInfo("data is repeat[remoteStart1:" + startaddrdi + ",remoteEnd1:" + endaddrdi
                + ",remoteStart2:" + startaddrdi0 + ",remoteEnd2:" + endaddrdi0 + ",testStart1:" + startaddrai
                + ",testEnd1:" + endaddrai + ",testStart2:" + startaddrai0 + ",testEnd2:" + endaddrai0 + "]");
            LogUtils.logInfo("data is repeat[controlStart1:" + startaddrdo + ",controlEnd1:" + endaddrdo
                + ",controlStart2:" + startaddrdo0 + ",controlEnd2:" + endaddrdo0 + ",debugStart1:" + startaddrao
                + ",debugEnd1:" + endaddrao + ",debugStart2:" + startaddrao0 + ",debugEnd2:" + endaddrao0 + "]");
        }
        return isRepeat;
    }

    // 提交配置
    private void commitConfig() {
        if (deviceInfoMap == null) {
            LogUtils.logInfo("doCommitConfigTabel deviceInfoMap is null!");
            return;
        }
        // 循环检查重复地址
        int size = deviceInfoMap.size();
        // Every pair of shown devices is compared once, over keys 0 to size-1. The first overlap
        // shows a toast and stops the commit before anything is written.
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                DeviceInfo s1 = deviceInfoMap.get(i);
                DeviceInfo s2 = deviceInfoMap.get(j);
                boolean isRep = isRepeatSection(s1, s2);
                if (isRep) {
                    ToastUtil.showToast(getResources().getString(R.string.repeat_section_resume_input));
                    return;
                }
            }
        }
        if (commitDialog != null && commitDialog.isShowing()) {
            commitDialog.dismiss();
            commitDialog = null;
        }
        String dialogMsg = getResources().getString(R.string.confirm_commit);
        commitDialog = new TipDialog(this, dialogMsg, false, true) {
            @Override
            public void onPositiveClick() {
                dismiss();
                // Only the positive answer writes the file and opens the import dialog.
                startExport();
            }
        };
        commitDialog.setCanceledOnTouchOutside(false);
        commitDialog.show();
    }

    private void startExport() {
        hasChanges = false;// 更新后应把修改状态重新负false.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());

        // The 14-digit timestamp keeps each commit's file name distinct down to the second.
        String fileName = "IEC_104_temp_" + format.format(date) + ".csv";
        reportMessage(fileName);
    }

    public void reportMessage(final String fileName) {
        // Runs off the UI thread with its own Looper, so the progress display and the import
        // dialog created here have a looper to post to. Looper.loop at the end keeps this thread
        // running until that looper is quit.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);

                // 获取目标存放地址
                String dir = getExportDir();
                String csvFileName = fileName;

                // 真实目标路径
                String path = dir + csvFileName;

                List<String[]> dataList = new ArrayList<String[]>();
                String[] titles = null;

                // With no devices the file gets only the byte order mark, with no header row.
                if (deviceInfoMap != null && deviceInfoMap.size() > 0) {
                    titles = new String[] {
                            "Name",
                            "Slave Address",
                            "DI:start",
                            "DI:end",
                            "AI:start",
                            "AI:end",
                            "DO:start",
                            "DO:end",
                            "AO:start",
                            "AO:end"};
                    dataList.add(titles);
                    // Rows follow keys 0 to size-1, so the file has the same order as the sorted
                    // list on screen.
                    for (int i = 0; i < deviceInfoMap.size(); i++) {
                        String[] text = new String[] {
                                deviceInfoMap.get(i).getDeviceName(),
                                deviceInfoMap.get(i).getDeviceNum(),
                                deviceInfoMap.get(i).getParam1(),
                                deviceInfoMap.get(i).getParam2(),
                                deviceInfoMap.get(i).getParam3(),
                                deviceInfoMap.get(i).getParam4(),
                                deviceInfoMap.get(i).getParam5(),
                                deviceInfoMap.get(i).getParam6(),
                                deviceInfoMap.get(i).getParam7(),
                                deviceInfoMap.get(i).getParam8()};
                        dataList.add(text);
                    }
                }
                // 创建Writer对象，向文件中写入内容
                StringWriter csvWriter = new StringWriter();
                String utf8bom = new String(new byte[] {-17, -69, -65}, Charset.defaultCharset());
                csvWriter.append(utf8bom);// 写入UTF-8 BOM
                CsvWriter csvSave = new CsvWriter(csvWriter, ',', '\0');
                csvSave.writeAll(dataList);
                // The CSV is built in memory and written in one call to path, the export directory
                // followed by the file name.
                FileWriteUtil.writeString(path, csvWriter.toString());

                try {
                    // Pauses half a second after the write before the import dialog is built.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("deviceMapToCSV fail: " + e.getMessage());
                }
                String title = FowardConfigTableActivity.this.getResources()
                    .getString(R.string.file_import_title);
                String upgradePoint = "0x9A";

                // 向导入框中传递数据
                ImportFileDialog importDialog = new ImportFileDialog(activity, activity,
                    title, upgradePoint, path, false, false, false);
                // Hands the written CSV and the table file's point to the import dialog.
                importDialog.show();

                Looper.loop();
            }
        }.start();
    }

    /**
     * 分配寄存器地址
     */
    private void assignRegisterAddresses(int maxSoftPro, int maxHardPro) {
        // 分配寄存器地址
        ArrayList<Integer> deviceAddrList = new ArrayList<Integer>();
        // Addresses seen a second time collect here. Every device with such an address is zeroed
        // in the second pass, including its first occurrence.
        ArrayList<Integer> deviceAddrAdjList = new ArrayList<Integer>();
        // Sorting re-keys deviceInfoMapTmp 0 to n-1 in address order, which the index loops below
        // need.
        sortDeviceMapTmp();

        for (int i = 0; i < deviceInfoMapTmp.size(); i++) {
            DeviceInfo deviceItem = deviceInfoMapTmp.get(i);
            // Each device number must parse as an integer, or the loop throws.
            int deviceAddrItem = Integer.parseInt(deviceItem.getDeviceNum());// 设备地址
            if (deviceAddrList.contains(deviceAddrItem)) {
                if (!deviceAddrAdjList.contains(deviceAddrItem)) {
                    deviceAddrAdjList.add(deviceAddrItem);
                }
            }
            deviceAddrList.add(deviceAddrItem);
            // Address 0 is the logger: DI runs 1 to the first limit, AI 1 to the second, DO and AO
            // 1 to 10. Devices from address 1 upward therefore start their DO and AO at 11.
            if (deviceItem.getDeviceNum().equals("0")) {
                deviceInfoMapTmp.get(i).setParam1("" + 1);
                deviceInfoMapTmp.get(i).setParam2("" + maxSoftPro);
                deviceInfoMapTmp.get(i).setParam3("" + 1);
                deviceInfoMapTmp.get(i).setParam4("" + maxHardPro);
                deviceInfoMapTmp.get(i).setParam5("" + 1);
                deviceInfoMapTmp.get(i).setParam6("" + 10);
                deviceInfoMapTmp.get(i).setParam7("" + 1);
                deviceInfoMapTmp.get(i).setParam8("" + 10);
            } else {
                // allocate local address
                int addressStartOfDI = 1 + maxSoftPro * deviceAddrItem;
                // Each device gets a block the size of the limit: with limit 50 and address 3, DI
                // runs from 151 to 200, and AI the same way with the second limit. DO and AO share
                // blocks of five starting at 11, so address 3 gives 21 to 25.
                int addressEndOfDI = maxSoftPro * (deviceAddrItem + 1);
                int addressStartOfAI = 1 + maxHardPro * deviceAddrItem;
                int addressEndOfAI = maxHardPro * (deviceAddrItem + 1);
                int addressStartOfDO = 11 + (deviceAddrItem - 1) * 5;
                int addressEndOfDO = 10 + (deviceAddrItem) * 5;

                // A range whose end passes 0x1000 (4096) becomes 0 to 0. With limit 50, address 80
                // ends at 4050 and is kept; address 81 would end at 4100 and is zeroed.
                if (addressEndOfDI > 0x1000) {
                    addressStartOfDI = 0;
                    addressEndOfDI = 0;
                }
                if (addressEndOfAI > 0x1000) {
                    addressStartOfAI = 0;
                    addressEndOfAI = 0;
                }
                // DO and AO ends above 512 are zeroed: address 100 ends at 510, address 101 at
                // 515.
                if (addressEndOfDO > 512) {
                    addressStartOfDO = 0;
                    addressEndOfDO = 0;
                }
                deviceInfoMapTmp.get(i).setParam1(addressStartOfDI + "");
                deviceInfoMapTmp.get(i).setParam2(addressEndOfDI + "");
                deviceInfoMapTmp.get(i).setParam3(addressStartOfAI + "");
                deviceInfoMapTmp.get(i).setParam4(addressEndOfAI + "");
                deviceInfoMapTmp.get(i).setParam5(addressStartOfDO + "");
                deviceInfoMapTmp.get(i).setParam6(addressEndOfDO + "");
                deviceInfoMapTmp.get(i).setParam7(addressStartOfDO + "");
                deviceInfoMapTmp.get(i).setParam8(addressEndOfDO + "");
            }
        }

        // For example, two devices at address 4 both get all eight params zeroed, while the other
        // devices keep their computed ranges.
        for (int i = 0; i < deviceInfoMapTmp.size(); i++) {
            if (deviceAddrAdjList.contains(Integer.parseInt(deviceInfoMapTmp.get(i).getDeviceNum()))) {
                deviceInfoMapTmp.get(i).setParam1("0");
                deviceInfoMapTmp.get(i).setParam2("0");
                deviceInfoMapTmp.get(i).setParam3("0");
                deviceInfoMapTmp.get(i).setParam4("0");
                deviceInfoMapTmp.get(i).setParam5("0");
                deviceInfoMapTmp.get(i).setParam6("0");
                deviceInfoMapTmp.get(i).setParam7("0");
                deviceInfoMapTmp.get(i).setParam8("0");
            }
        }
        // 交给handler填充
        if (uiHandler != null) {
            // Message 3 copies deviceInfoMapTmp into the shown list on the UI thread.
            uiHandler.sendEmptyMessage(3);
        }
    }

    /**
     * 清除所有设备值
     */
    private void clearDeviceValues() {
        // Keys are read as 0 to size-1, and null entries are skipped. Only deviceInfoMapTmp
        // changes here, so callers rely on message 3 or 1 to put the zeros on screen.
        for (int i = 0; i < deviceInfoMapTmp.size(); i++) {
            DeviceInfo deviceSet = deviceInfoMapTmp.get(i);
            if (deviceSet == null) {
                continue;
            }
            deviceInfoMapTmp.get(i).setParam1("0");
            deviceInfoMapTmp.get(i).setParam2("0");
            deviceInfoMapTmp.get(i).setParam3("0");
            deviceInfoMapTmp.get(i).setParam4("0");
            deviceInfoMapTmp.get(i).setParam5("0");
            deviceInfoMapTmp.get(i).setParam6("0");
            deviceInfoMapTmp.get(i).setParam7("0");
            deviceInfoMapTmp.get(i).setParam8("0");
        }
    }

    /**
     * 扫描导入文件<br/>
     */
    private void scanImportFiles() {
        new Thread() {
            @Override
            public void run() {
                // Without mounted external storage only a toast is shown, and the popup never
                // opens.
                if (!FileUtils.isExternalStorageMounted()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showLongToast(getResources().getString(R.string.nosdcard));
                            ProgressUtil.hideProgress();
                        }
                    });
                } else {
                    // The previous scan's list is emptied before searching.
                    fileList.clear();
                    // 先清空临时目录的数据
                    if (!FileUtils.createDirectory(getTempDir())) {
                        LogUtils.logInfo("failed to create empty dir.");
                        return;
                    }

                    // 开始搜索外部存储器上的文件
                    String path = StoragePathManager.getInstance().getPath2() + "/inverterapp";
                    // Files found here and inside matching ZIPs are all gathered before this
                    // returns; only then is the popup shown, through message 6 on the UI thread.
                    searchDirectory(path, null);
                    uiHandler.sendEmptyMessage(6);
                }
            }
        }.start();
    }

    /**
     * 搜索目录下的备份数据文件
     * @param dir 搜索目录
     */
    private void searchDirectory(String dir, String fromZip) {
        File base = new File(dir);// 初始化一个File引用，这个引用指向搜索的目录
        searchFiles(base, fromZip);// 开始搜索
    }

    /**
     * 搜索目录下的文件：CSV/CFG文件和ZIP文件<br/>
     * <ul>
     * <li>CSV/CFG文件：添加到文件列表中</li>
     * <li>ZIP文件：解压后再作为目录搜索</li>
     * </ul>
     * @param file 用来枚举待搜索的目录
     */
    private void searchFiles(File file, String fromZip) {
        try {
            // Directories are walked depth first, and an empty or unreadable folder ends that
            // branch. An exception is logged at the level where it happens, so the branches above
            // carry on.
            if (file != null && file.exists() && file.isDirectory()) {
                File[] fileList = file.listFiles();
                if (fileList == null || fileList.length == 0) {
                    return;
                }
                for (int i = 0; i < fileList.length; i++) {
                    searchFiles(fileList[i], fromZip);
                }
            } else if (file != null && file.exists()) {
                processFile(file, fromZip);
            }
        } catch (Exception e) {
            LogUtils.logInfo("search update package exception:" + e.getMessage());
        }
    }

    private void processFile(File file, String fromZip) {
        String fileName = file.getName();
        // Only names starting with IEC104 matter: .csv and .cfg files are listed, .zip files are
        // extracted and searched, and every other file is ignored.
        if (!fileName.endsWith(".csv") && !fileName.endsWith(".cfg")) {
            if (fileName.endsWith(".zip")) {
                if (fileName.startsWith("IEC104")) {
                    boolean ok = unzipAndProcess(file);
                    if (true != ok) {
                        LogUtils.logMessage("proc zip file fail");
                    }
                }
            }
        } else {
            // add to file list
            if (fileName.startsWith("IEC104")) {
                // fromZip only changes the log. Either way the file is listed by its own name and
                // path, which for ZIP content lies under the temp folder.
                if (fromZip != null) {
                    LogUtils.logMessage("proc zip file:" + file.getPath());
                    addFileEntry(file.getName(), file.getPath());
                } else {
                    addFileEntry(file.getName(), file.getPath());
                }
            }

        }
    }

    private boolean unzipAndProcess(File file) {
        LogUtils.logMessage("proc zip file" + file.getPath());
        String tmpDir = getTempDir();
        if (tmpDir == null) {
            return false;
        }
        String filePath = file.getPath();
        // A ZIP that already lies in the temp folder came out of another ZIP, so it gets its own
        // folder named after it: iec_tmp/IEC104_a.zip extracts into iec_tmp/IEC104_a. split takes
        // a regular expression, so its dot matches any character.
        if (filePath.contains(tmpDir)) {
            tmpDir = filePath.split(".zip")[0];
        }
        boolean ok = unzipFile(filePath, tmpDir);
        if (!ok) {
            return false;
        }
        // The whole target folder is searched after extraction, and ZIPs found there recurse
        // through this method.
        searchDirectory(tmpDir, filePath);
        LogUtils.logMessage("proc zip file end");
        return true;
    }

    private boolean unzipFile(String sourcePath, String targetPath) {
        ZipExtractor ex = new ZipExtractor();
        int res = ex.unzipFile(sourcePath, targetPath);
        // ZipExtractor reports 0 on success; any other code is logged and turned into false.
        if (res != 0) {
            LogUtils.logMessage("unzip fail");
            return false;
        }
        return true;
    }

    private String getTempDir() {
        FileUtils.getTempDir();
        // Same path as the tmpDirPath field, built afresh on each call.
        String tmpDir = StoragePathManager.getInstance().getInternalPath() + "/iec_tmp";
        LogUtils.logMessage("tmp dir:" + tmpDir);
        return tmpDir;
    }

    /**
     * 添加文件项目<br/>
     * @param fileName 文件名
     * @param filePath 文件路径
     */
    private void addFileEntry(String fileName, String filePath) {
        // add to file list
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", fileName);
        map.put("path", filePath);
        // check duplicates
        for (int i = 0; i < fileList.size(); i++) {
            Map<String, String> item = fileList.get(i);
            if (fileName.equals(item.get("name"))) {
                fileList.remove(item);
                break;
            }
        }
        fileList.add(map);
    }

    private PopupWindow filePopup = null;

    /**
     * 显示文件选择列表<br>
     */
    private void showFilePopup() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View popupView = layoutInflater.inflate(R.layout.fowardconfige_filelist, null);
        // Built again on each call. The BitmapDrawable background together with outside
        // touchability lets a tap outside dismiss the popup.
        filePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true);

        filePopup.setBackgroundDrawable(new BitmapDrawable());
        filePopup.setOutsideTouchable(true);

        // The interceptor returns false in every case, so it never consumes a touch and the popup
        // handles touches as usual.
        filePopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (filePopup.isFocusable()) {

                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        initPopupList(popupView);

        filePopup.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
        filePopup.setFocusable(true);
        filePopup.setTouchable(true);
        // The activity window is dimmed to 40% while the popup shows, and the dismiss listener
        // restores it to full.
        setWindowAlpha(0.4f);
        filePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        filePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        filePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
    }

    public void setWindowAlpha(float alpha) {
        // Changes the alpha of this activity's whole window, from 0 transparent to 1 opaque.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().setAttributes(params);
    }

    private void initPopupList(View popupView) {
        // 适配
        popupLayout = popupView.findViewById(R.id.mian_ll);
        ListView reactivepower_pop_listView = popupView.findViewById(R.id.reactivepower_pop_listView);
        Button reactivepower_pop_submit = popupView.findViewById(R.id.reactivepower_pop_submit);
        themeHelper.adjustView(popupLayout);
        // The fixed 400 by 200 params are replaced just below by sizes based on the screen.
        popupLayout.setLayoutParams(new LinearLayout.LayoutParams(400, 200));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        ViewGroup.LayoutParams layoutParams = popupLayout.getLayoutParams();
        // Width is the screen width less a scaled margin of 50. Height is two thirds of the screen
        // height by integer division: a 1920-pixel-high screen gives (1920/3)*2 = 1280.
        layoutParams.width = width - themeHelper.scaleWidth(50);
        layoutParams.height = (height / 3) * 2;
        popupLayout.setLayoutParams(layoutParams);

        // The adapter reads fileList directly, each row showing the entry's name and path keys.
        SimpleAdapter adapter = new SimpleAdapter(this, fileList, R.layout.dialog_item,
                new String[] {"name", "path"}, new int[] {R.id.name, R.id.path});
        reactivepower_pop_listView.setAdapter(adapter);
        reactivepower_pop_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closing first restores the window alpha through the dismiss listener; the chosen
                // entry's path then goes to importSelectedFile.
                filePopup.dismiss();
                // 选择文件
                selectedFilePath = fileList.get(position).get("path");
                importSelectedFile();
            }
        });
        reactivepower_pop_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filePopup.dismiss();
            }
        });
    }

    /**
     * 导入已选文件
     */
    private void importSelectedFile() {
        // A .cfg file is first packed into a ZIP beside it with the same base name, so
        // dir/IEC104_a.cfg becomes dir/IEC104_a.zip, and the import continues with that ZIP.
        if (!TextUtils.isEmpty(selectedFilePath) && selectedFilePath.endsWith(".cfg")) {
            String zipFilePath = selectedFilePath.split(".cfg")[0] + ".zip";
            ZipUtil util = new ZipUtil(zipFilePath);
            util.compressPath(selectedFilePath);
            selectedFilePath = zipFilePath;
        }
        // 检查文件的后缀名
        boolean isCsvOrZip = false;
        // Only .csv and .zip files reach the import; anything else gets a centered toast.
        if (!TextUtils.isEmpty(selectedFilePath) && (selectedFilePath.endsWith(".csv")
            || selectedFilePath.endsWith(".zip"))) {
            isCsvOrZip = true;
        }
        if (!isCsvOrZip) {
            ToastUtil.showCenteredToast(getResources().getString(R.string.not_csv_zip_file));
        } else {
            AttrRangeService deviceManager = new AttrRangeService(activity, activity);
            // The size check runs before the dialog; a file judged too large gets a toast and no
            // import.
            final boolean isFileTooLarge = deviceManager.isFileTooLarge(selectedFilePath, 0x01);
            if (isFileTooLarge) {
                ToastUtil.showToast(getResources().getString(R.string.import_file_large));
            } else {
                String upgradePoint = "";
                // A ZIP goes to point 0x9B and a CSV to 0x9A, the same point the table is
                // downloaded from.
                if (selectedFilePath.endsWith(".zip")) {
                    upgradePoint = "0x9B";
                } else {
                    upgradePoint = "0x9A";
                }
                String title = getResources().getString(R.string.file_import_title);

                // 向导入框中传递数据
                ImportFileDialog importDialog = new ImportFileDialog(activity, activity, title, upgradePoint,
                    selectedFilePath, false, false, true);
                importDialog.show();
            }
        }
    }

    private String getExportDir() {
        String localPath = DeviceUtil.tempDirectory;
        File iecPath = new File(localPath);

        // A failed mkdirs is only logged; reportMessage still writes to the returned path.
        if (!iecPath.exists()) {// 如果路径不存在
            if (!iecPath.mkdirs()) {// 创建文件夹
                LogUtils.logInfo("iec104File make dirs fail!");
            }
        }
        return localPath;
    }

    /**
     * Reloads the table from the device after a successful import by posting message 4. It is
     * registered only with the local broadcast manager, so only broadcasts sent within this app
     * reach it.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action != null && action.equals("com.huawei.iec104.success")) {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(4);
                }
            }
        }
    }

    private void registerReceiver() {
        receiver = new MyBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.iec104.success");
        // Uses activity, which is why onCreate assigns it first; onDestroy unregisters this same
        // receiver instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 29 returns a picked file path in the filePath extra. That path goes through the
        // same extension check, size check and point choice as importSelectedFile, without the
        // .cfg packing.
        if (requestCode == 29) {
            if (data == null) {
                return;
            }
            Bundle bundle = data.getExtras();
            // Without extras, the path from the previous selection is kept and checked again.
            if (bundle != null) {
                selectedFilePath = bundle.getString("filePath");
            }
            boolean isCsvOrZip = false;
            if (!TextUtils.isEmpty(selectedFilePath) && (selectedFilePath.endsWith(".csv")
                || selectedFilePath.endsWith(".zip"))) {
                isCsvOrZip = true;
            }
            if (!isCsvOrZip) {
                ToastUtil.showCenteredToast(getResources().getString(R.string.not_csv_zip_file));
            } else {
                AttrRangeService deviceManager = new AttrRangeService(activity, activity);
                final boolean isFileTooLarge = deviceManager.isFileTooLarge(selectedFilePath, 0x01);
                if (isFileTooLarge) {
                    ToastUtil.showToast(getResources().getString(R.string.import_file_large));
                } else {
                    String upgradePoint = "";
                    if (selectedFilePath.endsWith(".zip")) {
                        upgradePoint = "0x9B";
                    } else {
                        upgradePoint = "0x9A";
                    }
                    String title = getResources().getString(R.string.file_import_title);
                    ImportFileDialog importDialog = new ImportFileDialog(activity, activity, title,
                        upgradePoint, selectedFilePath, false, false, true);

                    // 向导入框中传递数据
                    importDialog.show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loading more is turned off on every list, so nothing is needed here.
     */
    @Override
    public void onLoadMore() {
    }

    /**
     * menu
     */
    private void showMenu() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout parent
            = (LinearLayout)layoutInflater.inflate(R.layout.forward_config_table_menu, null);
        LinearLayout layout = parent.findViewById(R.id.main_layout);
        themeHelper.adjustView(layout);
        LinearLayout configure
            = parent.findViewById(R.id.configure_import);
        LinearLayout parameters
            = parent.findViewById(R.id.parameters_export);
        LinearLayout resetZero = parent.findViewById(R.id.reset_zero);
        LinearLayout resetDefault
            = parent.findViewById(R.id.reset_default);
        // A new popup is built each time, so menuPopup always refers to the last menu shown; the
        // four items route back to onClick by their ids.
        menuPopup = new DelayedDismissPopupWindow(FowardConfigTableActivity.this);
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuPopup.setTouchable(true);
        menuPopup.setOutsideTouchable(true);
        menuPopup.setContentView(parent);
        menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Dropped below the menu button, offset down by one scaled unit.
        menuPopup.showAsDropDown(menuButton, 0, themeHelper.scaleHeightDiagonal(1));
        themeHelper.adjustView(layout);
        menuPopup.update();
        resetZero.setOnClickListener(this);
        resetDefault.setOnClickListener(this);
        configure.setOnClickListener(this);
        parameters.setOnClickListener(this);
    }

    /**
     * 按照序号刷新Map，更新list
     */

    private void fillDeviceList() {
        // Rebuilds the shown list from deviceInfoMapTmp and the downloaded table.
        deviceInfoMap.clear();
        boolean isRemoteEmpty = isRemoteEmpty();
        int num = 0;
        // 跳过不显示的设备，其余按序号放入列表
        for (int i = 0; i < deviceInfoMapTmp.size(); i++) {
            DeviceInfo deviceSet = deviceInfoMapTmp.get(i);
            if (null == deviceSet) {
                continue;
            }
            String devSN = deviceSet.getDeviceNum().trim();
            if (isSkippedDevice(deviceSet)) {
                continue;
            }
            // A device takes its ranges from the table line with the same trimmed address;
            // otherwise all eight params are zero. A line for address 3 gives device 3 DI 151 to
            // 200, while a device at 5 with no line gets 0 everywhere.
            if (isRemoteEmpty || !remoteDataMap.containsKey(devSN)) {
                deviceSet.setParam1("0");
                deviceSet.setParam2("0");
                deviceSet.setParam3("0");
                deviceSet.setParam4("0");
                deviceSet.setParam5("0");
                deviceSet.setParam6("0");
                deviceSet.setParam7("0");
                deviceSet.setParam8("0");
            } else {
                DeviceInfo remoteDeviceSet = remoteDataMap.get(devSN);
                deviceSet.setParam1(remoteDeviceSet.getParam1());
                deviceSet.setParam2(remoteDeviceSet.getParam2());
                deviceSet.setParam3(remoteDeviceSet.getParam3());
                deviceSet.setParam4(remoteDeviceSet.getParam4());
                deviceSet.setParam5(remoteDeviceSet.getParam5());
                deviceSet.setParam6(remoteDeviceSet.getParam6());
                deviceSet.setParam7(remoteDeviceSet.getParam7());
                deviceSet.setParam8(remoteDeviceSet.getParam8());
            }
            deviceSet.resetFlags();
            deviceInfoMap.put(num, deviceSet);
            num++;
        }
        // Sorting re-keys the list 0 to n-1 by address, then by port.
        sortDeviceMap();
    }

    /**
     * Hides type codes 33036 and 33280 and address 249. Calling equalsIgnoreCase on the literal
     * also copes with a null code.
     */
    private boolean isSkippedDevice(DeviceInfo deviceSet) {
        return "33036".equalsIgnoreCase(deviceSet.getDeviceTypeNo())
            || "33280".equalsIgnoreCase(deviceSet.getDeviceTypeNo())
            || "249".equalsIgnoreCase(deviceSet.getDeviceNum());
    }

    /**
     * Same filter and sort as fillDeviceList, but keeps the params already in deviceInfoMapTmp,
     * which is how zeroed or default ranges reach the screen.
     */
    private void refreshDeviceList() {
        deviceInfoMap.clear();
        int num = 0;
        // 跳过不显示的设备，其余按序号放入列表
        for (int i = 0; i < deviceInfoMapTmp.size(); i++) {
            DeviceInfo deviceSet = deviceInfoMapTmp.get(i);
            if (deviceSet == null) {
                continue;
            }
            if (isSkippedDevice(deviceSet)) {
                continue;
            }
            deviceSet.resetFlags();
            deviceInfoMap.put(num, deviceSet);
            num++;
        }
        sortDeviceMap();
    }

    // Ascending order by modbus address.
    private void sortDeviceMap() {
        // Entries are copied out, sorted by EntryAddressComparator and put back under new keys 0
        // to n-1, so the adapter's positions follow address order.
        Map<Integer, DeviceInfo> deviceInfoMapTmp1 = new HashMap<Integer, DeviceInfo>();
        deviceInfoMapTmp1.putAll(deviceInfoMap);
        deviceInfoMap.clear();
        List<Map.Entry<Integer, DeviceInfo>> sensingList1 = new ArrayList<Map.Entry<Integer, DeviceInfo>>(
            deviceInfoMapTmp1.entrySet());
        Collections.sort(sensingList1, new EntryAddressComparator());
        for (int i = 0; i < sensingList1.size(); i++) {
            deviceInfoMap.put(i, sensingList1.get(i).getValue());
        }
        LogUtils.logInfo("sortDeviceMapByAddress deviceInfoMap.size2222= " + deviceInfoMap.size());
    }

    /**
     * Orders by numeric Modbus address, then by numeric port. Null devices sort last, and a field
     * that does not parse sorts after every number.
     */
    private static class EntryAddressComparator
            implements Serializable, Comparator<Map.Entry<Integer, DeviceInfo>> {

        @Override
        public int compare(Map.Entry<Integer, DeviceInfo> entry,
                Map.Entry<Integer, DeviceInfo> other) {
            DeviceInfo deviceInfoMapTmp2 = other.getValue();
            DeviceInfo deviceInfoMapTmp1 = entry.getValue();
            if (deviceInfoMapTmp2 == null || deviceInfoMapTmp1 == null) {
                return deviceInfoMapTmp1 == null ? (deviceInfoMapTmp2 == null ? 0 : 1) : -1;
            }
            // For example, addresses 3, 12 and x sort as 3, 12, x: numbers are compared as
            // integers and a non-number goes last. Two devices at address 3 are then ordered by
            // port.
            int result = compareNumbers(deviceInfoMapTmp1.getDeviceNum(), deviceInfoMapTmp2.getDeviceNum());
            if (result == 0) {// Compare the port.
                result = compareNumbers(deviceInfoMapTmp1.getPort(), deviceInfoMapTmp2.getPort());
            }
            return result;
        }

    }

    /**
     * 按照地址排序设备map
     */
    private void sortDeviceMapTmp() {
        // Same ordering as sortDeviceMap, applied to the work-thread map before addresses are
        // assigned.
        Map<Integer, DeviceInfo> sensingDeviceInfoMap = new HashMap<Integer, DeviceInfo>();
        sensingDeviceInfoMap.putAll(deviceInfoMapTmp);
        deviceInfoMapTmp.clear();
        List<Map.Entry<Integer, DeviceInfo>> sensingList = new ArrayList<Map.Entry<Integer, DeviceInfo>>(
            sensingDeviceInfoMap.entrySet());
        Collections.sort(sensingList, new EntryAddressComparator());
        for (int i = 0; i < sensingList.size(); i++) {
            deviceInfoMapTmp.put(i, sensingList.get(i).getValue());
        }
        LogUtils.logInfo("sortDeviceMapByAddress deviceInfoMapTmp.size2222= " + deviceInfoMap.size());
    }

    /**
     * Orders two numeric strings as integers. A null or unparsable value counts as greater than
     * any number, and two such values count as equal.
     */
    private static int compareNumbers(String first, String second) {
        Integer firstValue = parseNumber(first);
        Integer secondValue = parseNumber(second);
        if (firstValue == null || secondValue == null) {
            return firstValue == null ? (secondValue == null ? 0 : 1) : -1;
        }
        return firstValue.compareTo(secondValue);
    }

    /**
     * Returns null instead of throwing for null, empty or non-integer text, such as 1.5 or a value
     * beyond int range.
     */
    private static Integer parseNumber(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * remoteDataMap是否为空
     *
     * @return 是否为空
     */
    private boolean isRemoteEmpty() {
        // True for a null map as well as an empty one, since parseRemoteData returns null on
        // several failures.
        return !(null != remoteDataMap && remoteDataMap.size() > 0);
    }

    @SuppressLint("SimpleDateFormat")
    private void refreshListView() {
        // Picks the list of the page currently shown. Nothing is updated when there is no such
        // page, and only the refresh is ended when the adapter does not exist yet.
        int f = viewPager.getCurrentItem();
        MyListView ll = null;
        if (f == 0) {
            ll = signalingList;
        } else if (f == 1) {
            ll = sensingList;
        } else if (f == 2) {
            ll = controlList;
        } else if (f == 3) {
            ll = regulatingList;
        }

        if (ll == null) {
            return;
        }
        ll.stopRefresh();
        ll.stopLoadMore();
        if (null == listAdapter) {
            return;
        }
        // 获取系统的当前时间
        SharedPreferences reftime = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = reftime.edit();
        String time = reftime.getString("reftime", null);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date nowdata = new Date();
        String times = formatter.format(nowdata);
        editor.putString("reftime", times);
        editor.commit();
        if (time != null) {
            ll.setRefreshTime(time);
        } else {
            ll.setRefreshTime(times);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Pull-down on any page reloads everything: the device list, the statuses and the
        // downloaded table. The shown ranges are replaced by the device's table.
        loadDeviceData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDataChanged(boolean changed) {
        // Mirrors the adapter's flag, so the adapter can clear it as well as set it.
        if (changed) {
            hasChanges = true;
        } else {
            hasChanges = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a queued device load. quit then stops the work thread and discards whatever was
        // still queued on it.
        workHandler.removeCallbacks(deviceListRunnable);
        backButton = null;
        menuButton = null;
        titleView = null;
        menuPopup = null;
        workHandler = null;
        if (null != workThread) {
            workThread.quit();
        }
        workThread = null;
        if (null != nameCache) {
            nameCache.clear();
        }
        deviceInfoMap = null;
        deviceInfoMapTmp = null;
        indexedDeviceMap = null;
        if (null != deviceService) {
            deviceService.release();
        }
        deviceService = null;
        listAdapter = null;
        protocolReader = null;
        bottomLayout = null;
        selectedFilePath = null;
        // The receiver is unregistered from the same local manager it was registered with.
        if (null != localBroadcastManager && null != receiver) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
        localBroadcastManager = null;
        receiver = null;
        LogUtils.logInfo("FowardConfigTableActivity onDestory.");
    }
}
