/*
 * Runs the station-level parameter setup screen. It loads a parameter list for one network type
 * (RS485, MBUS or N/A) through PowerStationParamSync, lets the user edit entries and keep a list
 * of sub-device SNs, then searches for devices and pushes the configuration. The service reports
 * back through listener callbacks, which switch to the UI thread with runOnUiThread. Search
 * progress reaches handleProgressMessage either straight from onParamSynced or through
 * progressHandler, fed by ProgressThread and by the onTypeChanged worker. A value above 100 there
 * ends the search and leads to showSearchResult or showDeviceCountDialog, which calls
 * startSendConfig. Shared state (configItems, esnList, foundDeviceSns, currentType and the
 * volatile searchStatus) is read by several of these callbacks.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.common.base.comm.task.CommTaskManager;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.ToggleBean;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.service.PowerStationParamSync;
import com.huawei.pv.inverterapp.ui.adapter.ConfigItemAdapter;
import com.huawei.pv.inverterapp.ui.adapter.FileListAdapter;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.DeviceSearchDialog;
import com.huawei.pv.inverterapp.ui.dialog.SelectDialog;
import com.huawei.pv.inverterapp.ui.dialog.SearchResultDialog;
import com.huawei.pv.inverterapp.ui.dialog.SyncProgressDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.dialog.TitledDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DensityUtil;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

/**
 * 电站级参数设置
 */
public class PowerStationConfigActivity extends BaseActivity implements PowerStationParamSync.SyncListener,
        ConfigItemAdapter.ItemActionListener,
    DeviceSearchDialog.OnStopListener, SelectDialog.OnItemSelectListener, SyncProgressDialog.SyncProgressListener,
    SearchResultDialog.SearchListener {
    /**
     * Network type list
     */
    private ArrayList<String> networkTypes;

    /**
     * 当前网络类型
     */
    private String currentType;

    /**
     * Device service
     */
    private PowerStationParamSync deviceService;

    /**
     * Config items bean list
     */
    private List<AttrDefine> configItems;

    /**
     * List view
     */
    private ListView contentListView;

    /**
     * Config item adapter
     */
    private ConfigItemAdapter configAdapter;

    /**
     * Skip button
     */
    private TextView skipLayoutText;

    /**
     * Bottom bar
     */
    private LinearLayout bottomBar;

    /**
     * SN 输入框
     */
    private EditText snInput;

    /**
     * SN 列表
     */
    private List<String> esnList;

    /**
     * 搜索中数据刷新Handler
     */
    private Handler progressHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds the activity,
        // which is the main thread, so progress posted from worker threads is handled where
        // dialogs may be touched.
        @Override
        public void handleMessage(Message msg) {
            // The message's what field carries the progress value; see handleProgressMessage.
            handleProgressMessage(msg);
        }
    };

    /**
     * 同步参数表-同步时间
     */
    private String syncTimeValue;

    /**
     * 标准参数码
     */
    private String standardCode;

    /**
     * 是否跳转过，用于控制是否可返回
     */
    private boolean skipped = false;

    /**
     * 是否包含子设备
     */
    private boolean includeSubDevices = true;

    /**
     * 子设备总开关默认开启
     */
    private boolean subDeviceEnabled = true;

    /**
     * 是否为删除模式
     */
    private boolean deleteMode = false;

    /**
     * 搜索进度对话框
     */
    private DeviceSearchDialog searchProgressDialog;

    /**
     * 搜索到的子设备SN 列表
     */
    private List<String> foundDeviceSns;

    /**
     * 搜索结果对话框
     */
    private SearchResultDialog searchResultDialog;

    /**
     * 同步进度对话框
     */
    private SyncProgressDialog syncProgressDialog;

    /**
     * 标识用户是否点击了停止搜索按钮
     */
    private volatile int searchStatus = 0;

    /**
     * MBUS 搜索个数
     */
    private int mbusSearchCount = 0;

    /**
     * 网络制式频率
     */
    private String networkFrequencyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must come first: it calls setContentView and maps currentType, and initViews
        // needs both to find views and to decide whether to hide the bottom bar.
        initData(); // 加载页面之前请先初始化数据
        initViews();
        // Runs last because the service's load callbacks fill configAdapter, which initViews
        // creates.
        loadDeviceConfig();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Empty defaults, so later code that reads these lists does not meet null when the intent
        // has no extras.
        networkTypes = new ArrayList<>();
        foundDeviceSns = new ArrayList<>();
        // 进入电站配置流程，设置全局标识
        MyApplication.setPidFlag(true);
        MyApplication.getInstance().setConnected(true);
        setContentView(R.layout.power_station_config_activity);
        // The service is created before setListener below and before loadDeviceConfig, so no
        // callback can arrive before this activity is registered.
        deviceService = new PowerStationParamSync(this);
        Intent intent = getIntent();
        if (intent != null) {
            // The intent list replaces the empty default only when present; if it is missing, the
            // option string later built for attribute 60261 stays empty.
            ArrayList<String> types = intent.getStringArrayListExtra("network_type");
            if (types != null) {
                networkTypes = types;
            }
            currentType = intent.getStringExtra("current_type");
        }

        // The intent carries a numeric code: "1" maps to "RS485", "2" to "MBUS", and anything
        // else, including a missing extra, to "N/A". For example, an extra of "2" gives
        // currentType "MBUS".
        if (TextUtils.equals("1", currentType)) {
            currentType = "RS485";
        } else if (TextUtils.equals("2", currentType)) {
            currentType = "MBUS";
        } else {
            currentType = "N/A";
        }

        // The service receives the mapped name, not the raw code from the intent.
        deviceService.setCurrentNetworkType(currentType); // 设置网络制式类型
        LogUtils.logInfo(" Current network type = " + currentType);
        // Filled later by onEsnLoaded, file import or the add dialog; the adapter is handed this
        // same instance.
        esnList = new ArrayList<>();
        deviceService.setListener(this);
        configItems = new ArrayList<>();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        ImageView backButton;
        TextView titleView;
        contentListView = (ListView) findViewById(R.id.content_list);
        skipLayoutText = (TextView) findViewById(R.id.txt_skip_layout);
        // The skip text is always shown; tapping it starts the first search.
        skipLayoutText.setVisibility(View.VISIBLE);
        skipLayoutText.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_view);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        titleView.setText(getResources().getString(R.string.power_station_config));
        backButton = (ImageView) findViewById(R.id.back_bt);

        // The adapter starts empty; onParamListLoaded supplies the items.
        configAdapter = new ConfigItemAdapter();
        configAdapter.setListener(this); // 设置监听
        contentListView.setAdapter(configAdapter);
        contentListView.setDivider(null);
        TextView leadingInButton = (TextView)findViewById(R.id.tvLeadingIn);
        TextView deleteButton = (TextView)findViewById(R.id.tvDelete);
        TextView addButton = (TextView)findViewById(R.id.tvAdd);
        backButton.setOnClickListener(this); // 返回键监听
        // 导入SN按钮，删除按钮，添加按钮监听
        leadingInButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // Item clicks are routed by attribute id in ItemClickListener.
        contentListView.setOnItemClickListener(new ItemClickListener());
        // The bottom bar holds the import, delete and add SN buttons, which only apply to MBUS.
        // Its visibility is changed again by onParamListLoaded, updateSubDeviceSwitch,
        // onActivityResult and onItemSelected.
        if (TextUtils.equals("RS485", currentType) || TextUtils.equals("N/A", currentType)) {
            bottomBar.setVisibility(View.GONE);
        }
        // 屏幕适配
        ScreenAdapter.getPortrait().adjustView(findViewById(R.id.head_layout));
    }

    /**
     * 点击监听处理
     *
     * @param view 被点击视图
     */
    @Override
    public void onClick(View view) {
        // Skip starts a first search (isReSearch false) and sets skipped, after which
        // onBackPressed ignores the back key; the on-screen back button still finishes.
        if (view.getId() == R.id.txt_skip_layout) {
            startSearch(false);
            skipped = true;
            return;
        }
        if (view.getId() == R.id.tvLeadingIn) {
            importEsnFile(); // 导入SN 文件
            return;
        }
        if (view.getId() == R.id.tvDelete) {
            toggleDeleteMode();
            return;
        }
        // Position -1 and type 0 put the dialog in add mode, where the position is not used.
        if (view.getId() == R.id.tvAdd) {
            showSnDialog(getString(R.string.sn_add), -1, 0);
            return;
        }
        if (view.getId() == R.id.back_bt) { // 返回监听
            finish();
            return;
        }
        // The scan view belongs to the layout inflated in showSnDialog, which registers this
        // activity as its click listener.
        if (view.getId() == R.id.scan) { // 扫一扫处理
            startScan();
        }
    }

    /**
     * 开始扫码
     */
    private void startScan() {
        Intent startIntent = new Intent(this, MipcaActivityCapture.class);
        startIntent.setAction("com.google.zxing.client.android.SCAN");
        // Request code 49374 is matched in onActivityResult, which writes the scanned text into
        // the SN input of the open dialog.
        startActivityForResult(startIntent, 49374);
    }

    /**
     * 删除模式切换
     */
    private void toggleDeleteMode() {
        // A second press leaves delete mode by hiding the row buttons in both the main list and
        // the sub list.
        if (deleteMode) { // 退出
            deleteMode = false;
            configAdapter.setShowButtons(false);
            configAdapter.setSubListShowButtons(false);
            configAdapter.notifyDataSetChanged();
        } else if (esnList != null && esnList.size() > 0) { // 进入
            deleteMode = true;
            // The sub devices are pushed before the buttons are shown, and refreshSubList runs
            // after the sub-list flag is set so the rebuilt rows show their selection buttons.
            configAdapter.setSubDevices(esnList);
            configAdapter.setShowButtons(true);
            configAdapter.notifyDataSetChanged();
            configAdapter.setSubListShowButtons(true);
            configAdapter.refreshSubList();
        } else {
            ToastUtil.showToast(getString(R.string.no_device_tip));
        }
    }

    /**
     * 显示操作SN 的弹窗
     *
     * @param title 弹窗标题
     * @param position 操作子设备的位置
     * @param type 弹窗类型：0-增加；1-修改
     */
    private void showSnDialog(String title, int position, int type) {
        LinearLayout snWindow;
        LayoutInflater inflater = LayoutInflater.from(this);
        // 引入窗口配置文件
        snWindow = (LinearLayout) inflater.inflate(R.layout.add_sn_window, null);
        // The field is replaced for each new dialog, so a scan result from onActivityResult lands
        // in the most recently opened SN input.
        snInput = (EditText) snWindow.findViewById(R.id.sn_value);
        LinearLayout scan = (LinearLayout) snWindow.findViewById(R.id.scan);
        scan.setOnClickListener(this);
        // 添加监听
        final TitledDialog dialog = new TitledDialog(this, snWindow, title, false) {
            @Override
            public void onRightClick() {
                // Confirm does nothing on empty input, and the dialog stays open.
                String sn = snInput.getText().toString();
                if (!TextUtils.isEmpty(sn)) {
                    // In add mode a duplicate SN is rejected with a toast and the dialog stays
                    // open; otherwise the SN is appended.
                    if (type == 0) {
                        if (esnList.contains(sn)) {
                            ToastUtil.showToast(getString(R.string.esn_repeat_esn));
                            return;
                        }
                        esnList.add(sn);
                    }
                    // In edit mode the entry at position is replaced after the same duplicate
                    // check.
                    if (type == 1) {
                        if (esnList.contains(sn)) {
                            ToastUtil.showToast(getString(R.string.esn_repeat_esn));
                            return;
                        }
                        esnList.set(position, sn);
                    }
                    // The adapter gets the same list instance, and refreshSubList redraws the
                    // sub-device rows.
                    configAdapter.setSubDevices(esnList);

                    configAdapter.refreshSubList(); // 提醒子项列表更新
                    dismiss();
                }
            }
        };
        // When the watcher reports the text as invalid, the input is reset to the text it supplies
        // and the cursor moves to the end. Confirm is enabled only while the trimmed input is
        // non-empty.
        snInput.addTextChangedListener(new RegexTextWatcher(this) {
            @Override
            public void onTextValidated(boolean isValid, Editable s, String text) {
                if (!isValid) {
                    snInput.setText(text);
                    moveCursorToEnd(snInput);
                }
                if (TextUtils.isEmpty(s.toString().trim())) { // 输入为空时禁用确定按钮
                    dialog.setRightEnabled(false);
                } else {
                    dialog.setRightEnabled(true);
                }
            }

        });
        // When the dialog is shown in edit mode, it is prefilled with the existing SN and confirm
        // is enabled.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (type == 1 && esnList != null && esnList.size() > 0) {
                    snInput.setText(esnList.get(position));
                    moveCursorToEnd(snInput);
                    dialog.setRightEnabled(true);
                }
            }
        });
        dialog.show();
    }
    /**
     * 将光标移动到文本后
     *
     * @param editText 文本框控件
     */
    private void moveCursorToEnd(EditText editText) {
        Editable text = editText.getText();
        // Selecting at the text length puts the cursor after the last character; for "AB12" the
        // index is 4.
        Selection.setSelection(text, text.length());
    }

    /**
     * SN 文件导入
     */
    private void importEsnFile() { // 导入ESN 文件
        final ListView listView = new ListView(this);
        // Each map in the list describes one CSV file found by FileUtils; the adapter renders
        // them.
        List<HashMap<String, String>> fileList = FileUtils.listCsvFiles(this);
        FileListAdapter adapter = new FileListAdapter(this, fileList);
        listView.setAdapter(adapter);
        // 显示列表对话框
        final CustomViewDialog intervalDialog = new CustomViewDialog(this, getString(R.string.file_select_sn), listView,
            "", getString(R.string.cancle), false, true) {
            @Override
            public void onRightClick() {
                dismiss();
            }
        };
        // The list area is fixed at 100 dp, converted to pixels for the current screen density.
        intervalDialog.setContentParams(
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(this, 100.0F)));
        intervalDialog.show();
        // The right (cancel) button is styled after show, and styling is skipped if the dialog
        // returns no button.
        Button rightButton = intervalDialog.getRightButton();
        if (rightButton != null) {
            rightButton.setBackgroundColor(getResources().getColor(R.color.device_search_title_color));
            rightButton.setTextColor(getResources().getColor(R.color.color_white));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is a map of file attributes; a null row is ignored.
                HashMap map = (HashMap)listView.getItemAtPosition(position);
                if (map == null) {
                    return;
                }
                if (map.containsKey("file_name")) {
                    String fileName = (String)map.get("file_name"); // 获取文件名称
                    // The last four characters of the listed name are replaced with ".csv"; for
                    // example "sites.CSV" becomes "sites.csv" and "list.txt" becomes "list.csv".
                    fileName = fileName.substring(0, fileName.length() - 4) + ".csv";
                    // The full path is the application's file store directory followed by the
                    // adjusted name.
                    String fileFullPath = MyApplication.getFileStorePath(PowerStationConfigActivity.this, true, false)
                        + fileName;
                    File esnFile = new File(fileFullPath);
                    // Loading happens only if the file exists and passes checkSnFile; otherwise
                    // the tap has no visible effect.
                    if (esnFile.exists() && FileUtils.checkSnFile(fileFullPath)) {
                        ArrayList<EsnInfo> importedEsnInfoList = MyApplication.getInstance().getMainDeviceList();
                        // loadCsvRows fills the application's main device list, so the list is
                        // fetched again after loading to read the imported rows.
                        if (FileUtils.loadCsvRows(fileFullPath, importedEsnInfoList)) {
                            if (configAdapter != null) {
                                importedEsnInfoList = MyApplication.getInstance().getMainDeviceList();
                                // esnList is replaced by the imported SNs. Duplicates are dropped
                                // and the first occurrence is kept, so rows A, B, A give [A, B].
                                // The toast asks the user to commit, because nothing has been sent
                                // to the device yet.
                                esnList.clear();
                                for (int i = 0; i < importedEsnInfoList.size(); i++) {
                                    if (!esnList.contains(importedEsnInfoList.get(i).getEsnNo())) {
                                        esnList.add(importedEsnInfoList.get(i).getEsnNo());
                                    }
                                    LogUtils.logInfo("esnInfoList.get(i).getESNno():"
                                        + importedEsnInfoList.get(i).getEsnNo());
                                }
                                ToastUtil.showToast(getString(R.string.import_ok_need_commit));
                                configAdapter.setSubDevices(esnList); // 应用列表
                                configAdapter.refreshSubList();
                                // The file dialog closes only after a successful import.
                                intervalDialog.dismiss();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 开始搜索
     */
    private void startSearch(boolean isReSearch) {
        // 开始搜索之前清空之前搜索到的子设备SN
        if (foundDeviceSns != null) {
            // Clears the previous run, so the result dialog and the MBUS empty check only see
            // devices from this search.
            foundDeviceSns.clear();
        }
        if (TextUtils.equals(currentType, "RS485")) { // 485
            // This progress stays up until onNetworkSwitched hides it; for RS485 that callback
            // also opens the search dialog.
            ProgressUtil.showProgressForActivity(this,
                getResources().getString(R.string.start_device_search),
                false);
        } else if (TextUtils.equals(currentType, "MBUS")) { // MBUS
            // For MBUS, the SN list is sent only while the sub-device switch is on. The
            // anti-crosstalk flag follows the switch, and the frequency code comes from attribute
            // 60266 or the enum picker.
            if (subDeviceEnabled) { // 子设备开关开启时下发SN 列表
                List<EsnInfo> list = buildEsnInfoList();
                deviceService.setEsnList(list);
            }
            deviceService.setAntiCrossTalk(subDeviceEnabled);
            deviceService.setNetworkFrequency(networkFrequencyCode); // 设置网络频率
            // For MBUS the search dialog is opened here at once, unlike RS485, where it waits for
            // onNetworkSwitched.
            searchProgressDialog = new DeviceSearchDialog(this, String.valueOf(1));
            searchProgressDialog.show();
        }
        // Resetting to 0 lets ProgressThread and onValueRead accept updates again after an earlier
        // stop set the flag to 1.
        searchStatus = 0;
        // true marks a repeat search started from the result dialog; the first search, from skip,
        // passes false.
        deviceService.setSendFlag(isReSearch);
        deviceService.startSyncThread(currentType);
    }

    /**
     * 列表对象转成参数对象列表
     *
     * @return ESN 信息列表
     */
    private List<EsnInfo> buildEsnInfoList() { // 列表对象转参数对象，处理用户选择的ESN 编号
        // Builds one EsnInfo per SN, in list order. The result is empty when esnList is null or
        // empty, so the service always gets a non-null list.
        List<EsnInfo> list = new ArrayList<>();
        if (esnList != null) {
            for (String s : esnList) {
                EsnInfo esnInfo = new EsnInfo();
                esnInfo.setEsnNo(s);
                list.add(esnInfo);
            }
        }
        return list;
    }

    /**
     * 加载设备配置
     */
    private void loadDeviceConfig() {
        // The progress shown here is hidden by onParamListLoaded. This runs at startup and again
        // whenever the network type changes.
        ProgressUtil.showProgressForActivity(this,
            getResources().getString(R.string.loading_data),
            false);
        deviceService.loadParams(currentType);
    }

    /**
     * 停止搜索
     */
    @Override
    public void onStopSearch() {
        // The volatile flag is read by ProgressThread and onValueRead on other threads, so both
        // stop reporting at once. The progress shown here is hidden by onSyncFinished once the
        // service confirms the stop.
        searchStatus = 1;
        ProgressUtil.showProgressForActivity(this,
            getResources().getString(R.string.cancelling_search),
            false);
        deviceService.startSilentCheck();
    }

    /**
     * 显示隐藏子设备项参数
     *
     * @param on 总开关状态
     */
    private void updateDeviceVisibility(boolean on) {
        int insertIndex = -1;
        // The switch value is stored inverted: isChecked true sets includeSubDevices false, which
        // removes the MBUS beans, and false reinserts them.
        configAdapter.setFirstSwitchOn(!on);
        configAdapter.notifyDataSetChanged();
        includeSubDevices = !on;
        if (!includeSubDevices) {
            // 关闭子设备
            configItems.removeAll(deviceService.getMbusBeanList());
            configAdapter.setConfigItems(configItems);
            configAdapter.notifyDataSetChanged();
        } else {
            // 查找MBUS 的位置
            for (int i = 0; i < configItems.size(); i++) {
                if (configItems.get(i).getAttrId() == 60262) {
                    insertIndex = i;
                }
            }

            // The containsAll guard stops a second copy of the MBUS beans being inserted when the
            // switch is toggled repeatedly.
            if (!configItems.containsAll(deviceService.getMbusBeanList())) {
                configItems.addAll(insertIndex + 1, deviceService.getMbusBeanList());
                configAdapter.setConfigItems(configItems);
                configAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 显示隐藏MBUS 下子设备子路参数
     *
     * @param on 总开关状态
     */
    private void updateSubDeviceSwitch(boolean on) {
        // Attribute 60265 is written as "0" when on is true and "1" when false, the same inverted
        // convention that onParamListLoaded reads, where "1" means enabled.
        for (AttrDefine configItemBean : configItems) {
            if (configItemBean.getAttrId() == 60265) {
                configItemBean.setAttrValue(on ? "0" : "1");
            }
        }
        subDeviceEnabled = !on;
        if (subDeviceEnabled) {
            if (deviceService != null && configItems != null) {
                AttrDefine configItemBean = deviceService.findSwitchBean();
                // The switch bean from the service is appended at the end, and only if it is not
                // already in the list.
                if (configItemBean != null && !configItems.contains(configItemBean)) {
                    configItems.add(configItemBean);
                    configAdapter.setConfigItems(configItems);
                }
            }
            bottomBar.setVisibility(View.VISIBLE);
            configAdapter.setSubDevices(esnList);
        } else {
            if (configItems != null) {
                // Removes the first item with id 60267. The break is required because removing
                // during a for-each and continuing would throw ConcurrentModificationException.
                for (AttrDefine configItemBean : configItems) {
                    if (configItemBean.getAttrId() == 60267) {
                        configItems.remove(configItemBean);
                        break;
                    }
                }
                configAdapter.setConfigItems(configItems);
            }
            bottomBar.setVisibility(View.GONE);
            // An empty list is shown while the switch is off; esnList itself keeps its SNs for
            // when it is turned back on.
            configAdapter.setSubDevices(new ArrayList(0));
        }
        configAdapter.notifyDataSetChanged();
    }

    /**
     * ListAdapter 列表项中的开关状态发生改变
     *
     * @param attrNo 参数ID
     * @param isChecked 开关状态
     */
    @Override
    public void onSwitchChanged(int attrNo, boolean isChecked) {
        // Only ids 60262 and 60265 react to switch changes; any other id is ignored.
        if (attrNo == 60262) {
            updateDeviceVisibility(isChecked);
        } else if (attrNo == 60265) {
            updateSubDeviceSwitch(isChecked);
        }
    }

    /**
     * 子列表项被点击
     *
     * @param position 子项序号
     */
    @Override
    public void onSubItemClick(int position) {
        // Type 1 opens the SN dialog in edit mode for the clicked row.
        showSnDialog(getString(R.string.esn_mod_bt), position, 1);
    }

    /**
     * 点击了确定按钮
     */
    @Override
    public void onConfirm() {
        boolean hasSelection = false;
        // The selection states are indexed in parallel with esnList, so their order must match the
        // list last handed to the adapter.
        List<Boolean> chooseList = configAdapter.getSubListAdapter().getSelectedStates();
        List<String> delEsnList = new ArrayList<>();
        for (int i = 0; i < chooseList.size(); i++) {
            if (chooseList.get(i)) {
                // For example, esnList [A, B, C] with states [false, true, true] collects B and C,
                // leaving [A] after removeAll.
                delEsnList.add(esnList.get(i));
                hasSelection = true;
            }
        }
        // With nothing selected, only a toast is shown and delete mode stays on.
        if (hasSelection) {
            esnList.removeAll(delEsnList);
            // Deletion only changes the local list; the toast asks the user to commit.
            ToastUtil.showToast(getString(R.string.del_ok_need_commit));
            configAdapter.setSubDevices(esnList);
            configAdapter.setShowButtons(false);
            if (deleteMode) {
                deleteMode = false;
                configAdapter.setShowButtons(false);
                configAdapter.setSubListShowButtons(false);
            }
            configAdapter.notifyDataSetChanged();
        } else {
            ToastUtil.showToast(getString(R.string.please_select));
        }
    }

    /**
     * 点击取消按钮
     */
    @Override
    public void onCancel() {
        // Cancel only has an effect in delete mode, where it hides the buttons without removing
        // anything.
        if (deleteMode) {
            deleteMode = false;
            configAdapter.setShowButtons(false);
            configAdapter.setSubListShowButtons(false);
            configAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 重新搜索按钮点击
     */
    @Override
    public void onSearchAgain() {
        if (searchResultDialog != null) {
            searchResultDialog.dismiss();
        }
        // true tells the service through setSendFlag that this is a repeat search.
        startSearch(true);
    }

    /**
     * 开始同步搜索到的设备 按钮点击
     */
    @Override
    public void onSyncStart() {
        if (searchResultDialog != null) {
            searchResultDialog.dismiss();
        }
        // The result dialog is closed before the sync step, which may open the sync progress
        // dialog.
        showDeviceCountDialog();
    }

    /**
     * 参数列表加载完成回调，切换到UI 线程刷新列表
     *
     * @param configList 参数列表
     */
    @Override
    public void onParamListLoaded(final List<AttrDefine> configList) {
        // Service callbacks can arrive off the main thread, so list and view updates are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null list leaves the current items and adapter untouched.
                if (null == configList) {
                    return;
                }
                // The service's list instance is adopted and changed in place by the steps below.
                configItems = configList;
                // If the user turned the 60262 switch so that sub devices are excluded, the MBUS
                // beans stay removed after a reload.
                if (!includeSubDevices) { // 清理mbus 列表,如果已关闭MBUS 则清理掉
                    configItems.removeAll(deviceService.getMbusBeanList());
                }
                // A ListIterator is used so that items with id 60262 can be removed during this
                // pass without ConcurrentModificationException.
                ListIterator<AttrDefine> iterator = configItems.listIterator();
                while (iterator.hasNext()) {
                    AttrDefine configItemBean = iterator.next();
                    // Attribute 60261 shows currentType, and its options are the network types
                    // joined by "|"; for example, ["RS485", "MBUS"] gives "RS485|MBUS".
                    if (configItemBean.getAttrId() == 60261) {
                        // 设置当前网络制式及可选网络制式
                        configItemBean.setAttrValue(currentType);
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < networkTypes.size(); i++) {
                            stringBuilder.append(networkTypes.get(i));
                            if (i != networkTypes.size() - 1) {
                                stringBuilder.append("|");
                            }
                        }
                        configItemBean.setEnumName(stringBuilder.toString());
                    }

                    if (configItemBean.getAttrId() == 60264) {
                        // Only numeric values are kept as the sync time, since ItemClickListener
                        // parses this value as a long.
                        if (configItemBean.getAttrValue() != null && TextUtils.isDigitsOnly(configItemBean.getAttrValue())) {
                            syncTimeValue = configItemBean.getAttrValue();
                        }
                    } else if (configItemBean.getAttrId() == 12072) {
                        // The standard code is taken from the grid code, not the attribute value;
                        // startSendConfig later receives it.
                        standardCode = configItemBean.getGridCode();
                    } else if (configItemBean.getAttrId() == 60266) { // 设置网络制式频率
                        networkFrequencyCode = configItemBean.getAttrValue();
                    } else if (configItemBean.getAttrId() == 60265) { // 判断当前MBUS 子设备开关状态
                        // Only "1" counts as enabled; any other value disables sub devices and
                        // hides the bottom bar.
                        subDeviceEnabled = TextUtils.equals("1", configItemBean.getAttrValue());
                        if (subDeviceEnabled) {
                            bottomBar.setVisibility(View.VISIBLE);
                        } else {
                            bottomBar.setVisibility(View.GONE);
                        }
                    }
                    // 子设备开关关闭时移除对应参数项
                    if (configItemBean.getAttrId() == 60267
                        && !subDeviceEnabled) {
                        iterator.remove();
                    }
                }
                // The loading progress from loadDeviceConfig is hidden here, once the adapter
                // holds the new list.
                if (configAdapter != null) {
                    configAdapter.setConfigItems(configItems);
                    configAdapter.notifyDataSetChanged();
                    ProgressUtil.hideProgress();
                }
            }
        });
    }

    /**
     * SN 列表加载完成回调
     */
    @Override
    public void onEsnLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The service's SNs replace esnList's contents in place, so the adapter keeps the
                // same list instance. If the service returns null, the current SNs are kept.
                List<EsnInfo> importedList = deviceService.getEsnList();
                if (importedList != null) {
                    esnList.clear();
                    for (EsnInfo esnInfoBean : importedList) {
                        esnList.add(esnInfoBean.getEsnNo());
                    }
                }
                // The adapter is only refreshed while the sub-device switch is on, matching the
                // empty list that updateSubDeviceSwitch shows when it is off.
                if (configAdapter != null && subDeviceEnabled) {
                    configAdapter.setSubDevices(esnList);
                    configAdapter.refreshSubList();
                }
            }
        });
    }

    /**
     * 同步结果回调
     *
     * @param registerData 回调数据
     */
    @Override
    public void onSyncResult(final RegisterData registerData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only invalid registers are reported, as disabled but visible rows labelled with
                // the register data. They are dropped when no sync dialog exists.
                if (syncProgressDialog != null && !registerData.isValid()) {
                    ToggleBean toggleBean = new ToggleBean();
                    toggleBean.setLabel(registerData.getData());
                    toggleBean.setEnabled(false);
                    toggleBean.setVisible(true);
                    syncProgressDialog.addItem(toggleBean);
                }
                LogUtils.logInfo("PowerStationConfig : sync index = " + registerData);
            }
        });
    }

    /**
     * 搜索到设备回调
     *
     * @param count 计数
     * @param sn SN号
     * @param isTip 是否为主设备
     */
    @Override
    public void onValueRead(final int count, final String sn, final boolean isTip) {
        // Checked on the calling thread before posting, so results that arrive after a stop are
        // discarded; the field is volatile so the stop is seen across threads.
        if (searchStatus != 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(sn)) {
                    // SNs flagged as master devices are only logged; just the others are recorded
                    // for the result and sync steps.
                    if (!isTip) {
                        foundDeviceSns.add(sn); // 记录搜到的SN 编号
                    }
                    LogUtils.logInfo("Device found : is Master ? " + isTip + " SN: " + sn);
                }
                // For RS485 the count is shown only for non-master devices while the search dialog
                // is visible.
                if (TextUtils.equals(currentType, "RS485")) {
                    if (searchProgressDialog != null && searchProgressDialog.isShowing()
                        && TextUtils.equals(currentType, "RS485")) {
                        if (!isTip) {
                            searchProgressDialog.setSearchedCount(count);
                        }

                        LogUtils.logInfo("RS485 search count = " + count);
                    }
                } else if (TextUtils.equals(currentType, "MBUS")) {
                    // For MBUS only callbacks without an SN carry the running count, which is also
                    // saved for the empty check in handleProgressMessage.
                    if (TextUtils.isEmpty(sn)) {
                        searchProgressDialog.setSearchedCount(count);
                        mbusSearchCount = count;
                        LogUtils.logInfo("MBUS search count = " + count);
                    }
                }
            }
        });
    }

    /**
     * 显示搜索结果
     */
    public void showSearchResult() {
        // Posted to the UI thread; when handleProgressMessage calls it from the main thread,
        // runOnUiThread runs it immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (searchProgressDialog != null) {
                    searchProgressDialog.dismiss();
                }
                searchResultDialog = new SearchResultDialog(PowerStationConfigActivity.this);
                // Results are set only when at least one SN was found; filterUnknownSns drops this
                // device's own entries.
                if (foundDeviceSns != null && foundDeviceSns.size() >= 1) {
                    searchResultDialog.updateResults(filterUnknownSns());
                }
                // With sub devices excluded through the 60262 switch, the result dialog cannot
                // start a sync.
                if (!includeSubDevices) {
                    searchResultDialog.setSyncEnabled(false);
                }
                searchResultDialog.setListener(PowerStationConfigActivity.this);
                searchResultDialog.show();
            }
        });
    }

    /**
     * 过滤掉包含本机地址的SN
     *
     * @return 结果列表
     */
    private List<String> filterUnknownSns() {
        // Drops any SN that contains the selected device name as a substring. For example, with
        // name "A1", found ["XA1Y", "B2"] gives ["B2"].
        List<String> result = new ArrayList<>();
        String deviceRsAddress = DeviceUtil.getSelectedDeviceName();
        for (String sn : foundDeviceSns) {
            if (sn.indexOf(deviceRsAddress) != -1) { // 忽略本机地址
                continue;
            }
            result.add(sn);
        }
        return result;
    }

    /**
     * 参数同步成功回调
     */
    @Override
    public void onParamSyncedByName(final String paramName, final boolean allSynced) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the sync runs, each success marks its row in the sync dialog. The final
                // call, with allSynced true, shows the overall toast.
                if (syncProgressDialog != null && !allSynced) {
                    syncProgressDialog.setItemSuccess(paramName);
                    LogUtils.logInfo("PowerStationConfig : sync success = " + paramName);
                } else {
                    if (allSynced) {
                        // When no sub device was found, the final call also resets the network
                        // state through cancelDeviceSearch, because no sync dialog exists whose
                        // dismissal would do it.
                        if (foundDeviceSns != null && foundDeviceSns.size() == 0) {
                            cancelDeviceSearch();
                        }
                        ToastUtil.showToast(getString(R.string.set_success));
                    }
                }
            }
        });
    }

    /**
     * 参数同步失败回调
     */
    @Override
    public void onParamSyncFailedByName(final String paramName, final boolean allSynced) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mirrors the success callback: per-parameter rows are marked failed, and the
                // final call resets the network when no devices were found and shows the failure
                // toast.
                if (syncProgressDialog != null && !allSynced) {
                    syncProgressDialog.setItemFailed(paramName);
                    LogUtils.logInfo("PowerStationConfig : sync failed = " + paramName);
                } else {
                    if (allSynced) {
                        if (foundDeviceSns != null && foundDeviceSns.size() == 0) {
                            cancelDeviceSearch();
                        }
                        ToastUtil.showToast(getString(R.string.send_fail));
                    }
                }
            }
        });
    }

    /**
     * Shared reset for the paths that end a search: the final sync callbacks with no devices
     * found, the sync dialog's dismissal and the negative button of the no-device tip.
     */
    private void cancelDeviceSearch() {
        if (deviceService != null) {
            deviceService.setNetworkValue(false);
        }
    }

    /**
     * 进度更新
     *
     * @param progress 进度值
     */
    @Override
    public void onProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is ignored when no search dialog is showing, such as after a stop or
                // dismissal.
                if (searchProgressDialog != null && searchProgressDialog.isShowing()) {
                    searchProgressDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * 启动搜索结果回调
     *
     * @param enabled 是否启动成功
     * @param valueType 结果类型
     */
    @Override
    public void onNetworkSwitched(final boolean enabled, final int valueType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // First hides the progress shown by startSearch or loadDeviceConfig.
                ProgressUtil.hideProgress();
                if (TextUtils.equals(currentType, "RS485")) {
                    // For RS485, a failed start shows a tip and ends there. Value type 2 opens the
                    // search dialog with its stop listener; other value types open nothing.
                    if (!enabled) {
                        String tips = getResources().getString(R.string.fail_to_start_device_search);
                        new TipDialog(PowerStationConfigActivity.this, tips, true, false).show();
                        return;
                    }
                    if (valueType == 2) {
                        searchProgressDialog = new DeviceSearchDialog(PowerStationConfigActivity.this);
                        searchProgressDialog.show();
                        // 设置停止搜索监听
                        searchProgressDialog.setStopListener(PowerStationConfigActivity.this);
                    }
                } else if (TextUtils.equals(currentType, "MBUS")) {
                    // For MBUS, only a failure with value type 1 acts: it closes the dialog that
                    // startSearch opened and shows a toast.
                    if (!enabled) {
                        if (valueType == 1) {
                            if (searchProgressDialog.isShowing()) {
                                searchProgressDialog.dismiss();
                            }
                            ToastUtil.showToast(getString(R.string.fail_to_start_device_search));
                        }
                    }
                }
            }
        });
    }

    /**
     * 从当前进度继续逐步推进进度显示
     *
     * @param progress 当前进度
     */
    @Override
    public void onTypeChanged(final int progress) {
        // Advances the progress by one each second on a worker thread. From 95 it takes 6 steps to
        // 101, so the final value passes 100 and handleProgressMessage finishes the search. From
        // any other start it takes 5 steps, for example 90 to 95.
        new Thread() {
            @Override
            public void run() {
                int curProgress = progress;
                int total = curProgress == 95 ? 6 : 5;
                for (int i = 0; i < total; i++) {
                    DeviceCapabilityService.sleepMillis(1000);
                    // Once the value passes 100, the thread waits 2 more seconds before posting
                    // that final message.
                    if (++curProgress > 100) {
                        DeviceCapabilityService.sleepMillis(2000);
                    }
                    if (progressHandler != null) {
                        Message message = progressHandler.obtainMessage(curProgress);
                        progressHandler.sendMessage(message);
                    }
                }
            }
        }.start();
    }

    /**
     * 搜索进度回调
     *
     * @param progress 当前进度
     * @param isFinish 是否完成
     */
    @Override
    public void onParamSynced(int progress, boolean isFinish) {
        LogUtils.logInfo("RS485 current progress = " + progress + " is finished ? " + isFinish);
        // A finished report hands off to ProgressThread, which ramps the value past 100;
        // unfinished values go straight to the handler.
        if (isFinish) {
            new ProgressThread(progress).start();
            return;
        }
        // obtainMessage(int) puts the progress in the what field, which handleProgressMessage
        // reads.
        Message message = progressHandler.obtainMessage(progress);
        progressHandler.sendMessage(message);
    }

    /**
     * 处理进度消息
     * 
     * @param msg 消息
     */
    private void handleProgressMessage(Message msg) {
        // Messages arriving when no search dialog exists are dropped.
        if (msg == null || searchProgressDialog == null) {
            return;
        }
        int progress = msg.what;
        searchProgressDialog.setProgress(progress);
        // Any value above 100 is the completion signal. The dialog closes, pending comm tasks are
        // cleared, and the next step depends on the network type.
        if (progress > 100) {
            searchProgressDialog.dismiss();
            CommTaskManager.getInstance().clearTasks();
            if (TextUtils.equals(currentType, "RS485")) {
                showSearchResult();
            } else if (TextUtils.equals(currentType, "MBUS")) {
                // For MBUS, finding no recorded SN or a zero MBUS count asks the user first.
                // Positive goes on to the sync step anyway; negative resets the network state.
                if (foundDeviceSns.size() == 0 || mbusSearchCount == 0) {
                    String tip = getResources().getString(R.string.no_sub_device_found);
                    TipDialog tipDialog = new TipDialog(this, tip, true, true) {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            showDeviceCountDialog();
                        }

                        @Override
                        public void onNegativeClick() {
                            super.onNegativeClick();
                            if (deviceService != null) {
                                deviceService.setNetworkValue(false);
                            }
                        }
                    };
                    tipDialog.show();
                } else {
                    showDeviceCountDialog();
                }
            }
        }
    }

    /**
     * 显示要同步的设备数量
     */
    private void showDeviceCountDialog() {
        // Nothing happens when sub devices are excluded. The sync dialog opens only when at least
        // one device was found, but startSendConfig runs whenever sub devices are included, even
        // with zero devices found.
        if (includeSubDevices) { // 包含子设备，则显示子设备同步
            if (foundDeviceSns.size() > 0) {
                syncProgressDialog = new SyncProgressDialog(this);
                syncProgressDialog.setListener(this);
                syncProgressDialog.setDeviceCount(foundDeviceSns.size());
                // Closing the sync dialog, by any means, resets the network state through the
                // service.
                syncProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        deviceService.setNetworkValue(false);
                    }
                });
                syncProgressDialog.show();
            }
            LogUtils.logInfo("Totally ,the searched device count is = " + foundDeviceSns.size());
            // Sends the configuration using the sync time and standard code captured from the
            // parameter list or from the pickers.
            deviceService.startSendConfig(currentType, syncTimeValue, standardCode);
        }
    }

    /**
     * 停止搜索结果回调
     *
     * @param enabled 是否停止成功
     */
    @Override
    public void onSyncFinished(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources resources = getResources();
                String tip = enabled ? resources.getString(R.string.device_search_stop_success)
                        : resources.getString(R.string.device_search_stop_fail);
                // Clears pending comm tasks and hides the progress opened by onStopSearch before
                // showing the stop result.
                CommTaskManager.getInstance().clearTasks();
                ProgressUtil.hideProgress();
                new TipDialog(PowerStationConfigActivity.this, tip, true, false).show();
            }
        });
    }

    /**
     * 重新同步指定参数
     *
     * @param name 参数名称
     */
    @Override
    public void reportMessage(String name) {
        if (deviceService != null) {
            LogUtils.logInfo("Begin to synchronize again : " + name);
            // Called when the sync dialog asks to send one named parameter again.
            deviceService.selectParam(name);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开电站配置流程，清除全局标识
        MyApplication.setPidFlag(false);
        MyApplication.getInstance().setConnected(false);
        if (deviceService != null) {
            deviceService.release();
        }
    }

    @Override
    public void onBackPressed() {
        // After skip starts a search, the system back key is ignored; the back button still calls
        // finish.
        if (!skipped) {
            super.onBackPressed();
        }
    }

    /**
     * 显示日期选择框
     *
     * @param dateTimeStamp 时间戳
     */
    private void showDatePicker(long dateTimeStamp) {
        final Calendar instance = Calendar.getInstance();
        // The stored value is in seconds and Calendar needs milliseconds; for example, 86400
        // becomes 86,400,000 ms.
        instance.setTimeInMillis(dateTimeStamp * 1000L);
        // Setting the zone after the time makes Calendar recompute the day, month and year fields
        // for that zone.
        instance.setTimeZone(TimeZone.getTimeZone("GTM-0"));
        int dayValue = instance.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so 1 is added to give 1 to 12 for the picker.
        int monthValue = instance.get(Calendar.MONTH) + 1;
        int yearValue = instance.get(Calendar.YEAR);
        int dialogStyle = MyApplication.getDialogStyle();
        final DatePickerDialog datePicker = new DatePickerDialog(this, yearValue, monthValue, dayValue,
            11, dialogStyle);
        datePicker.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String dateString = datePicker.getDateString();
                // The picked date is joined with the adapter's start time by a space and turned
                // into epoch seconds. The result is written to attribute 60263 and becomes
                // syncTimeValue.
                dateString = new StringBuilder(dateString).append(" ").append(configAdapter.getStartTime()).toString();
                String timeStamp = HexConvertUtil.timeRangeToEpochSeconds(dateString, 0, 0);
                for (AttrDefine configItemBean : configItems) {
                    if (configItemBean.getAttrId() == 60263) {
                        configItemBean.setAttrValue(timeStamp);
                        break;
                    }
                }
                syncTimeValue = timeStamp;
                configAdapter.notifyDataSetChanged();
            }
        });
        // Back leaves the stored values unchanged.
        datePicker.setBackListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        datePicker.setLeapYear(false);
        datePicker.show();
    }

    /**
     * 显示时间选择列表
     *
     * @param dateTimeStamp 时间戳
     */
    private void showTimePicker(long dateTimeStamp) {
        final Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(dateTimeStamp * 1000L);
        instance.setTimeZone(TimeZone.getTimeZone("GTM-0"));
        // HOUR_OF_DAY gives 0 to 23, so the picker receives a 24-hour value.
        int hourValue = instance.get(Calendar.HOUR_OF_DAY);
        int minuteValue = instance.get(Calendar.MINUTE);
        int secondValue = instance.get(Calendar.SECOND);
        int dialogStyle = MyApplication.getDialogStyle();
        final DatePickerDialog timePicker = new DatePickerDialog(this, hourValue, minuteValue, secondValue,
            22, dialogStyle);
        timePicker.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String timeString = timePicker.getDateString();
                // The adapter's end time goes before the picked time, separated by a space; the
                // converted seconds are written to attribute 60264 and syncTimeValue.
                timeString = new StringBuilder(configAdapter.getEndTime()).append(" ").append(timeString).toString();
                String timeStamp = HexConvertUtil.timeRangeToEpochSeconds(timeString, 0, 0);
                for (AttrDefine configItemBean : configItems) {
                    if (configItemBean.getAttrId() == 60264) {
                        configItemBean.setAttrValue(timeStamp);
                        break;
                    }
                }
                syncTimeValue = timeStamp;
                configAdapter.notifyDataSetChanged();
            }
        });
        timePicker.setBackListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        timePicker.setLeapYear(true);
        timePicker.show();
    }
    /**
     * 执行活动后进行返回的数据修改操作
     *
     * @param requestCode 请求编号
     * @param resultCode 结果请求码
     * @param data 请求数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String attrName;
        // Result code 200 comes from the enum picker started by showEnumPicker and is checked
        // before the request code. attr_name is the chosen display text and position the chosen
        // code.
        if (resultCode == 200) {
            String errorMsg = data.getStringExtra("error_msg");
            attrName = data.getStringExtra("attr_name");
            String attrNo = data.getStringExtra("attr_id");
            String position = data.getStringExtra("position");
            // An error message from the picker means the input was rejected; it is shown and
            // nothing changes.
            if (errorMsg != null) {
                ToastUtil.showToast(errorMsg); // 不符合要求输入，toast提示
                return;
            }
            if (attrName == null || attrNo == null) {
                return;
            }
            LogUtils.logInfo("attrValue :" + attrName);
            // A network type change only takes effect when it differs from currentType. The bottom
            // bar is shown for MBUS and hidden otherwise, and the parameters reload for the new
            // type.
            if (attrNo.equalsIgnoreCase(String.valueOf(60261))) {
                for (int i = 0; i < configItems.size(); i++) {
                    if (configItems.get(i).getAttrId() == 60261) {
                        configItems.get(i).setAttrValue(attrName);
                        if (!TextUtils.equals(attrName, currentType)) { // 与当前值类型不同才进行覆盖，刷新，否则忽略
                            currentType = attrName; // 保存用户选择的网络制式
                            if (TextUtils.equals(currentType, "MBUS")) {
                                bottomBar.setVisibility(View.VISIBLE);
                            } else {
                                bottomBar.setVisibility(View.GONE);
                            }
                            loadDeviceConfig();
                        }
                        return;
                    }
                }
            } else if (attrNo.equals(String.valueOf(60266))) { // 对网络频率更改
                for (int i = 0; i < configItems.size(); i++) {
                    if (configItems.get(i).getAttrId() == 60266) {
                        configItems.get(i).setAttrValue(attrName);
                        if (!TextUtils.equals(position, networkFrequencyCode)) {
                            networkFrequencyCode = position;
                            LogUtils.logInfo("networkFrequencyCode :" + networkFrequencyCode);
                        }
                        configAdapter.notifyDataSetChanged(); // 通知刷新
                        return;
                    }
                }
            } else if (TextUtils.equals(String.valueOf(12072), attrNo)) {
                for (int i = 0; i < configItems.size(); i++) {
                    if (configItems.get(i).getAttrId() == 12072) {
                        configItems.get(i).setAttrValue(attrName);
                        if (!TextUtils.equals(position, standardCode)) {
                            standardCode = position;
                            LogUtils.logInfo("Standard code result :" + standardCode);
                        }
                        configAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        } else if (requestCode == 49374 && resultCode == RESULT_OK) { // 扫码返回结果，刷新界面显示
            attrName = DeviceCapabilityService.parseScanResult(requestCode, resultCode, data);
            if (!TextUtils.equals(attrName, "err") && snInput != null) {
                snInput.setText(attrName);
            }
        }
    }
    /**
     * 进度推进线程
     */
    private class ProgressThread extends Thread {
        /**
         * Starts from the reported progress and ramps it past 100 to finish the search.
         */
        private int progress = 0;
        ProgressThread(int progress) {
            this.progress = progress;
        }
        @Override
        public void run() {
            int curProgress = this.progress;
            // Integer division gives total steps, and the loop runs total + 1 times, so the last
            // value exceeds 100. For example, 80 gives 85, 90, 95, 100 and 105, and 83 gives 88,
            // 93, 98 and 103.
            int total = (100 - curProgress) / 5;
            for (int i = 0; i <= total; i++) {
                // 用户停止搜索后不再推进进度
                if (searchStatus != 0) {
                    return;
                }
                curProgress += 5;
                if (progressHandler != null) {
                    Message message = progressHandler.obtainMessage(curProgress);
                    progressHandler.sendMessage(message);
                }
                // Sleeping after sending makes the first step appear immediately, then one step
                // per second.
                DeviceCapabilityService.sleepMillis(1000);
            }
        }
    }
    /**
     * 条目点击
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * 条目点击
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps in quick succession are ignored, so a picker or activity is not opened twice.
            if (ClickDebouncer.isRapidClick()) { // 防止快速点击
                return;
            }
            // The position indexes configItems directly, so the adapter must show exactly this
            // list.
            AttrDefine configBean = configItems.get(position);
            // 需要单独处理的项
            if (configBean.getAttrId() == 60263 || configBean.getAttrId() == 60264) { // 同步时间
                if (TextUtils.isDigitsOnly(configBean.getAttrValue())) {
                    long dateTime = Long.parseLong(configBean.getAttrValue());
                    if (configBean.getAttrId() == 60263) {
                        showDatePicker(dateTime);
                    } else {
                        showTimePicker(dateTime);
                    }
                }
                return;
            }
            // 标准参数码，网络频率，需要使用列表处理的类型
            if (configBean.getAttrId() == 12072 || configBean.getAttrId() == 60266) { // 标准参数码，继续使用枚举对话框显示
                showEnumPicker(configBean);
                return;
            }
            // Only the network type opens the in-place selector; other ids do nothing on click.
            if (configBean.getAttrId() == 60261) {
                showModifyDialog(configBean);
            }
        }
        /**
         * 显示网络制式选择框
         *
         * @param configBean 设置对象
         */
        private void showModifyDialog(final AttrDefine configBean) {
            SelectDialog dialog = new SelectDialog(PowerStationConfigActivity.this);
            dialog.setItems(networkTypes);
            dialog.setListener(PowerStationConfigActivity.this);
            // Preselects the current type; indexOf returns -1 when currentType, such as "N/A", is
            // not in the list. The chosen item arrives in onItemSelected.
            dialog.setSelectedIndex(networkTypes.indexOf(currentType));
            dialog.setTitle(configBean.getAttrName());
            dialog.show();
        }
        /**
         * 跳转至枚举界面
         *
         * @param bean 设置对象
         */
        private void showEnumPicker(AttrDefine bean) {
            Intent intent = new Intent(PowerStationConfigActivity.this, EnumActivity.class);
            int addr = bean.getRegisterAddress();
            int addrLen = bean.getAddressLength();
            int groupId = bean.getGroupId();
            int attrNo = bean.getAttrId();
            // Sets the bean's data type to spinner before launch, which changes the shared
            // configItems entry.
            bean.setDataType(ItemTypes.ItemType.spinnerType);
            String attrName = bean.getAttrName();
            String enumName = bean.getEnumName();
            intent.putExtra("enum_val", enumName);
            intent.putExtra("registerAddress", addr);
            intent.putExtra("addrLength", addrLen);
            intent.putExtra("modLength", 1);
            intent.putExtra("group_id", groupId);
            intent.putExtra("attr_name", attrName);
            intent.putExtra("attrNo", String.valueOf(attrNo));
            intent.putExtra("from", "SettingActivity");
            intent.putExtra("quick_setting", false);
            LogUtils.logInfo("enumName:" + enumName);
            // For both enum ids the current value is stored through InverterConfig and the grid
            // code is passed as the starting position.
            if (bean.getAttrId() == 12072) {
                InverterConfig.setPowerNetName(bean.getAttrValue());
                intent.putExtra("position", bean.getGridCode());
            }
            if (bean.getAttrId() == 60266) {
                InverterConfig.putValueName(bean.getAttrId(), bean.getAttrValue());
                intent.putExtra("position", bean.getGridCode());
            }
            // Request code 200 here, and EnumActivity also answers with result code 200, the value
            // onActivityResult checks.
            startActivityForResult(intent, 200);
        }
    }
    /**
     * 选择网络制式后的回调
     *
     * @param item 已选择的项
     */
    @Override
    public void onItemSelected(String item) {
        // Unlike the enum path, this always reloads, even when the same type is picked again. The
        // bar is hidden only for RS485; for other types onParamListLoaded sets it from attribute
        // 60265.
        currentType = item; // 保存用户选择的网络制式
        if (TextUtils.equals(currentType, "RS485")) {
            bottomBar.setVisibility(View.GONE);
        }
        loadDeviceConfig();
    }
}
