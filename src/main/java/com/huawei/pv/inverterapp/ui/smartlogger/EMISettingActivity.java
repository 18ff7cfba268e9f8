/*
 * Shows one group of device parameters for viewing and editing, or, when started without extras, a
 * list of parameter groups to pick from. onCreate wires the views, reads the intent extras and
 * schedules either DataLoadTask or SettingLoadTask on a background scheduler. The task fills
 * settingItems, reads each value from the device through the connection manager, filters the rows,
 * and posts message 1 to messageHandler. On the main thread the handler copies settingItems into
 * displayItems and refreshes the adapter. For groups 64 to 73 each row's register address comes
 * from the per-group table built in onShow2. The loading flag is set before a task is scheduled
 * and cleared when it ends, and pull-to-refresh and reloads are ignored while it is set.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.ItemTypes.ItemType;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.ui.EnumActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.EmiAdapter;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes the list's pull callbacks: onRefresh reloads the whole screen, and onLoadMore stays empty
 * because onFilter turns loading more off.
 */
public class EMISettingActivity extends BaseAutoRefreshenActivity implements MyListView.OnRefreshListener {

    private MyListView settingList = null;

    /**
     * Extras of the launching intent. When null, the screen lists groups rather than one group's
     * parameters, and every reload picks startInitTask instead of startLoadTask.
     */
    private Bundle intentExtras = null;

    private ImageView backButton = null;

    private TextView titleView = null;

    /**
     * Created in readArguments and released in onDestroy. DataLoadTask builds its own
     * AttrRangeService instances instead of using this one.
     */
    private AttrRangeService dataService = null;

    /**
     * Set to this in onFilter, which runs before readArguments, so the service and the
     * EnumActivity intent get a non-null context.
     */
    private Context activityContext = null;

    private TextView emptyText = null;

    private TextView skipText = null;

    /**
     * "setting" makes DataLoadTask load the parameters of groupId. "quick_setting" is only passed
     * on to EnumActivity as a boolean.
     */
    private String functionName;

    /**
     * Attribute id to value, rebuilt by readAttrValues. The filter pass in DataLoadTask looks up
     * the values of 9000 and 9006 here.
     */
    private Map<String, String> attrValueMap = new HashMap<>();

    /**
     * One string map per row, with keys such as "attr_id", "register", "attr_value" and
     * "get_value_flag". It is filled and cleared on the background task thread.
     */
    private List<HashMap<String, String>> settingItems = new ArrayList<>();

    /**
     * The list the adapter actually holds. syncDisplayItems refills it from settingItems on the
     * handler's thread, so the adapter does not see settingItems while a task is filling it.
     */
    private List<HashMap<String, String>> displayItems = new ArrayList<>();

    private EmiAdapter adapter = null;

    /**
     * Passed to adapter.setEnabled. readAttrValues sets it to false when one of four mode
     * registers reads "10" or "11".
     */
    private boolean refreshFlag = true;

    /**
     * Index of the last clicked row within displayItems. onActivityResult uses it to find the row
     * in settingItems, which holds the same map objects in the same order after a sync.
     */
    private int selectedPosition = 0;

    /**
     * Stays -1 when no extras are given. A Bundle without "group_id" yields 0. Groups 64 to 73 use
     * the address table, and group 34 triggers loadEmiAddresses.
     */
    private int groupId = -1;

    private DataLoadTask loadTask = null;

    private SettingLoadTask initTask = null;

    // 控制数据未加载完毕时不能进行刷新
    private boolean loading = false;

    /**
     * Ten rows, one for each group from 64 to 73 in order. Entry i of a row replaces the register
     * of the i-th parameter of that group. A 0 drops the row, and a 1 shows fixed text from
     * reportMessage instead of reading a register.
     */
    private List<int[]> emiAddresses = null;

    /**
     * Starts as the "EMIType" extra. readAttrValues overwrites it with the value read for
     * attribute 9000. The values "2" and "3" hide some table positions in getEmiAddress.
     */
    private String emiType = null;

    private String port = null;

    /**
     * True only when the "port" extra is exactly "0". It is forwarded to child screens and changes
     * which rows DataLoadTask keeps.
     */
    private boolean isPort = false;

    /**
     * Last value read from any of the eight mode registers listed in readAttrValues. In port mode,
     * "9" narrows the range of 9024 and 9025 to [-10.0,10.0].
     */
    private String modeValue = "-1";

    @Override
    protected void fetchData() {
        super.fetchData();
    }

    /**
     * onFilter has to run before readArguments, because createAdapter calls settingList.setAdapter
     * and the service needs activityContext.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        onFilter();
        final Intent intent = getIntent();
        if (intent != null) {
            intentExtras = intent.getExtras();
        }
        readArguments(intentExtras);
    }

    /**
     * With extras, reads the group and its options, builds the service and the adapter, prepares
     * the address table for groups 64 to 73, and starts DataLoadTask. Without extras, only the
     * service is built, and SettingLoadTask lists the groups. In that case the adapter is created
     * later by the handler.
     */
    private void readArguments(Bundle argBundle) {
        if (argBundle != null) {
            groupId = argBundle.getInt("group_id");
            functionName = argBundle.getString("function");
            emiType = argBundle.getString("EMIType");
            port = argBundle.getString("port");
            // isBlank runs before the comparison, so a missing or blank port leaves isPort false.
            if (!InverterConfig.isBlank(port) && "0".equals(port)) {
                isPort = true;
            }
            dataService = new AttrRangeService(this, activityContext);
            createAdapter();

            // Mode 1 is the starting mode. Message 8 can later replace it with its arg1.
            adapter.setMode(1);

            // Built early here. getEmiAddress and loadEmiAddresses rebuild the table themselves
            // whenever it is null or does not have exactly ten rows.
            if (groupId >= 64 && groupId <= 73) {
                onShow2();
            }
            startLoadTask();
        } else {
            dataService = new AttrRangeService(this, activityContext);
            startInitTask();
        }
    }

    /**
     * Fills emiAddresses with fixed arrays of eleven entries each. loadEmiAddresses reads entry 2
     * of every row, and getEmiAddress indexes a row by a parameter's position in its group.
     */
    private void onShow2() {
        emiAddresses = new ArrayList<>();

        // 每个EMI分组(64~73)对应的寄存器地址表
        emiAddresses.add(new int[] {41118, 0, 41008, 0, 0, 0, 0, 0, 41009, 0, 1});

        emiAddresses.add(new int[] {41138, 0, 41010, 0, 0, 0, 0, 0, 41011, 0, 1});

        emiAddresses
                .add(new int[] {41158, 41014, 41012, 41015, 41017, 41019, 41020, 41022, 41013, 0, 1});

        emiAddresses
                .add(new int[] {41178, 41026, 41024, 41027, 41029, 41031, 41032, 41034, 41025, 0, 1});

        // Rows for groups 68 to 71 start with 1, so the first parameter of these groups gets its
        // text from reportMessage and is never read from the device.
        emiAddresses
                .add(new int[] {1, 41038, 41036, 41039, 41041, 41043, 41044, 41046, 41037, 41239, 1});

        emiAddresses
                .add(new int[] {1, 41050, 41048, 41051, 41053, 41055, 41056, 41058, 41049, 41241, 1});

        emiAddresses
                .add(new int[] {1, 41062, 41060, 41063, 41065, 41067, 41068, 41070, 41061, 0, 1});

        // The last entry of the group 71 row is 0, so the eleventh parameter of that group is
        // dropped from the list.
        emiAddresses
                .add(new int[] {1, 41074, 41072, 41075, 41077, 41079, 41080, 41082, 41073, 0, 0});

        // Groups 72 and 73 have real addresses in both their first and last positions, so neither
        // of those rows uses fixed text.
        emiAddresses
                .add(new int[] {41198, 41086, 41084, 41087, 41089, 41091, 41092, 41094, 41085, 0, 41108});

        emiAddresses
                .add(new int[] {41218, 41098, 41096, 41099, 41101, 41103, 41104, 41106, 41097, 0, 41113});

    }

    /**
     * Finds the views, enables pull-to-refresh but not load-more, registers this activity as the
     * refresh listener, and attaches the back and item-click listeners.
     */
    private void onFilter() {
        final LinearLayout mainLayout = (LinearLayout)this.findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        settingList = (MyListView)this.findViewById(R.id.setting_list);
        settingList.setPullRefreshEnable(true);
        settingList.setPullLoadEnable(false);
        settingList.setXListViewListener(this);

        backButton = (ImageView)this.findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = (TextView)this.findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        emptyText = (TextView)this.findViewById(R.id.none_text);
        skipText = (TextView)this.findViewById(R.id.head_layout_id).findViewById(R.id.txt_skip_layout);
        settingList.setDivider(null);
        activityContext = this;

        titleView.setText(getResources().getString(R.string.setting));

        skipText.setOnClickListener(new BackButtonListener());
        backButton.setOnClickListener(new BackButtonListener());
        settingList.setOnItemClickListener(new SettingItemClickListener());
    }

    /**
     * Called from DataLoadTask, so the work is run on the UI thread of the current activity. true
     * means the group has no parameters: the progress is hidden, the main activity opens and this
     * screen finishes. false reveals the list and hides the empty text.
     */
    private void openMainOrShowList(final boolean flag) {
        InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (flag) {
                    ProgressUtil.hideProgress();
                    Intent intent = new Intent(EMISettingActivity.this, SmartLoggerMainActivity.class);
                    startActivity(intent);
                    EMISettingActivity.this.finish();
                } else {
                    // 显示界面
                    settingList.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Sets loading before scheduling, so refreshes and message 6 are ignored until DataLoadTask
     * clears it. For "setting" screens other than group 34, the title becomes the group name. The
     * task runs once after 10 ms.
     */
    private void startLoadTask() {
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        loading = true;
        if (groupId != 34 && functionName != null && functionName.equals("setting")) {
            AttrRangeService attrRangeService = new AttrRangeService(this, this);
            String name = attrRangeService.getGroupNameFromId(groupId);
            titleView.setText(name);
        }
        loadTask = new DataLoadTask();
        TaskScheduler.scheduleOnce(loadTask, 10L);
    }

    /**
     * Runs on the task thread and makes one blocking register read for each row that needs a
     * value. The result is written into the row's "attr_value" and "get_value_flag" and copied
     * into attrValueMap. Rows that are not read keep the value from their definition.
     */
    private void readAttrValues() {
        attrValueMap.clear();
        for (int i = 0; i < settingItems.size(); i++) {
            HashMap<String, String> hashMap = settingItems.get(i);
            String attrId = hashMap.get("attr_id");
            String attr_dataType = hashMap.get("attr_datatype");
            if (needReadValue(attrId, attr_dataType)) {
                // These keys are always numeric strings here, because DataLoadTask stores them
                // with "" + int before calling this method.
                int register = Integer.parseInt(hashMap.get("register"));
                int addrLength = Integer.parseInt(hashMap.get("addr_length"));
                int valType = Integer.parseInt(hashMap.get("attr_val_type"));
                int modLength = Integer.parseInt(hashMap.get("mod_length"));
                // Shows the progress again when the global loading flag is off, for example after
                // waitForOtherPages cleared it.
                if (!InverterConfig.isLoadingFlag()) {
                    ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
                }

                // A register of 1 comes from the address table. The row gets fixed text such as a
                // unit string and is marked as read, without any device access.
                if (register == 1) {
                    hashMap.put("attr_value", reportMessage(attrId));
                    hashMap.put("get_value_flag", "true");
                    continue;
                }
                RegisterData registerData = MyApplication.getInstance().getConnectionManager()
                        .readRegisterByAddress(EMISettingActivity.this, register, addrLength, valType, modLength);

                // 获取参数数据成功
                if (registerData.isSuccess()) {

                    // Some attribute ids also update global state. 9000 sets emiType, and 9006,
                    // 9007 and 9008 set values in InverterConfig. A non-numeric reply is logged,
                    // and the global value stays unchanged.
                    if ("9000".equals(attrId)) {
                        emiType = registerData.getData();
                    } else if ("9006".equals(attrId)) {
                        try {
                            InverterConfig.setTimeoutCount(Integer.parseInt(registerData.getData()));
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get start addr error:" + e.getMessage());
                        }
                    } else if ("9007".equals(attrId)) {
                        try {
                            InverterConfig.setLanguageIndex(Integer.parseInt(registerData.getData()));
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get start addr error:" + e.getMessage());
                        }
                    } else if ("9008".equals(attrId)) {
                        try {
                            InverterConfig.setBaudRateIndex(Integer.parseInt(registerData.getData()));
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get end addr error:" + e.getMessage());
                        }
                    }

                    // A blank reply for 9019 shows the group title instead. A blank reply for
                    // 9027, or one containing "E", shows "0.0". Example: "1.2E3" is stored as
                    // "0.0".
                    if ("9019".equals(attrId)
                            && InverterConfig.isBlank(registerData.getData())) {
                        hashMap.put("attr_value", getTitleForGroup());
                    } else if ("9027".equals(attrId)) {
                        if (InverterConfig.isBlank(registerData.getData())
                                || registerData.getData().trim().contains("E")) {
                            hashMap.put("attr_value", "0.0");
                        } else {
                            hashMap.put("attr_value", registerData.getData());
                        }
                    } else {
                        hashMap.put("attr_value", registerData.getData());
                    }
                    // Four registers control refreshFlag. Example: a reply of "10" or "11"
                    // disables the adapter, and any other reply enables it again.
                    if (register == 41098 || register == 41086 || register == 41038 || register == 41050) {
                        if ("10".equals(registerData.getData()) || "11".equals(registerData.getData())) {
                            refreshFlag = false;
                        } else {
                            refreshFlag = true;
                        }
                    }
                    // When more than one of these registers is read in a pass, the one that comes
                    // last in settingItems decides modeValue.
                    if (register == 41014 || register == 41026 || register == 41062 || register == 41074
                            || register == 41098 || register == 41086 || register == 41038 || register == 41050) {
                        modeValue = registerData.getData();
                    }

                    hashMap.put("get_value_flag", "true");
                    // 获取参数数据失败
                } else {
                    // A failed read of 9020 whose error text is the illegal-value message still
                    // counts as success and stores "65535". Any other failure stores the error
                    // text with get_value_flag "false", and the click listener then ignores taps
                    // on that row.
                    if ("9020".equals(attrId) && getString(R.string.illegal_value_msg)
                            .equals(registerData.getErrMsg())) {
                        hashMap.put("attr_value", "65535");
                        hashMap.put("get_value_flag", "true");
                    } else {
                        hashMap.put("attr_value", registerData.getErrMsg());
                        hashMap.put("get_value_flag", "false");
                    }
                }
            }
            // Rows that were not read also go into the map, so every row id has an entry after
            // each pass.
            attrValueMap.put(attrId, hashMap.get("attr_value"));
        }
    }

    /**
     * Fallback title for a blank 9019 reply. Groups 64 to 67, 72 and 73 have a string. Any other
     * group gets "".
     */
    private String getTitleForGroup() {
        String title = "";
        switch (groupId) {
            case 64:
                title = getString(R.string.day_radiation21);
                break;
            case 65:
                title = getString(R.string.day_radiation22);
                break;
            case 66:
                title = getString(R.string.current_radiation21);
                break;
            case 67:
                title = getString(R.string.current_radiation22);
                break;
            case 72:
                title = getString(R.string.self_definition1);
                break;
            case 73:
                title = getString(R.string.self_definition2);
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Text for rows whose table entry is 1. Only 9028 and 9019 in groups 64 to 71 get a string,
     * and every other pair returns "NA". Example: group 70 with 9028 gives the emi_unit4 string.
     */
    private String reportMessage(String attrId) {
        String messsage = "NA";
        switch (groupId) {
            case 64:
                if ("9028".equals(attrId)) {
                    messsage = getString(R.string.emi_unit1);
                }
                break;
            case 65:
                if ("9028".equals(attrId)) {
                    messsage = getString(R.string.emi_unit1);
                }
                break;
            case 66:
                if ("9028".equals(attrId)) {
                    messsage = getString(R.string.emi_unit2);
                }
                break;
            case 67:
                if ("9028".equals(attrId)) {
                    messsage = getString(R.string.emi_unit2);
                }
                break;
            case 68:
                if ("9019".equals(attrId)) {
                    messsage = getString(R.string.emi_temp);
                } else if ("9028".equals(attrId)) {
                    messsage = getString(R.string.emi_unit3);
                }
                break;
            case 69:
                if ("9019".equals(attrId)) {
                    messsage = getString(R.string.emi_plates_temp);
                } else if ("9028".equals(attrId)) {
                    messsage = getString(R.string.emi_unit3);
                }
                break;
            case 70:
                if ("9019".equals(attrId)) {
                    messsage = getString(R.string.emi_wind_speed);
                } else if ("9028".equals(attrId)) {
                    messsage = getString(R.string.emi_unit4);
                }
                break;
            case 71:
                if ("9019".equals(attrId)) {
                    messsage = getString(R.string.emi_wind_direction);
                }
                break;
        }
        return messsage;
    }

    /**
     * 判断参数是否需要读取数据
     * 
     * @param attrId
     *            属性ID
     * @param dataType
     *            数据类型
     * @return 是否需要读取参数值
     */
    private boolean needReadValue(String attrId, String dataType) {
        // Settings, group and next-page rows have no register value, and neither do ids 9009 to
        // 9012, 9017 and 9018. dataType must be non-null, because equals is called on it.
        return (!dataType.equals(ItemType.settingType.toString()) && !dataType.equals(ItemType.group.toString())
                && !dataType.equals(ItemType.nextPage.toString()) && !"9009".equals(attrId)
                && !"9010".equals(attrId) && !"9011".equals(attrId)
                && !"9012".equals(attrId) && !"9017".equals(attrId)
                && !"9018".equals(attrId));
    }

    /**
     * Hides any progress still showing before showing a new one, then sets loading and schedules
     * SettingLoadTask once after 10 ms.
     */
    private void startInitTask() {
        ProgressUtil.hideProgress();
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        loading = true;
        initTask = new SettingLoadTask();
        TaskScheduler.scheduleOnce(initTask, 10L);
    }

    /**
     * Handles results from child screens such as EnumActivity. An "error_msg" is shown as a toast
     * and then message 2 redraws the list. An "attr_value" is stored in the selected row. Results
     * with neither are passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            String errorMsg = data.getStringExtra("error_msg");
            String attrValue = data.getStringExtra("attr_value");
            if (errorMsg != null) {
                ToastUtil.showToast(errorMsg);
                if (messageHandler != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 2;
                    messageHandler.sendMessage(msg);
                }
                return;
            }
            // The size check keeps a stale selectedPosition from throwing after a reload has made
            // the list shorter.
            if (attrValue != null && settingItems != null && settingItems.size() > selectedPosition) {
                HashMap<String, String> hashMap = settingItems.get(selectedPosition);
                hashMap.put("attr_value", attrValue);
                hashMap.put("get_value_flag", "true");
                // When InverterConfig.isValidErrorCode accepts the row's id, the whole group is
                // reloaded through message 6. Removing queued 6 messages first leaves at most one
                // reload pending.
                if (InverterConfig.isValidErrorCode(hashMap.get("attr_id"))) {
                    if (messageHandler != null) {
                        messageHandler.removeMessages(6);
                        messageHandler.sendEmptyMessage(6);
                    }
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clicks are debounced. Rows whose read failed are ignored. Spinner rows open EnumActivity for
     * result 300 with the register details. Rows carrying a group_id open a nested
     * EMISettingActivity for that group.
     */
    private class SettingItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            HashMap<String, String> itemMap = (HashMap<String, String>)settingList.getItemAtPosition(position);
            // The clicked map is matched by identity against displayItems, so selectedPosition is
            // its index in that list rather than the list view's position.
            for (int i = 0; i < displayItems.size(); i++) {
                if (displayItems.get(i) == itemMap) {
                    selectedPosition = i;
                }
            }
            if (itemMap != null && !itemMap.isEmpty()) {
                String getValueFlag = itemMap.get("get_value_flag");
                if (getValueFlag != null && getValueFlag.equals("false")) {
                    return;
                }
                String dataType = itemMap.get("attr_datatype");
                if (dataType != null && dataType.equals(ItemType.spinnerType.toString())) {
                    int register = Integer.parseInt(itemMap.get("register"));
                    int addrLength = Integer.parseInt(itemMap.get("addr_length"));
                    int modLength = Integer.parseInt(itemMap.get("mod_length"));
                    String enumVal = itemMap.get("attr_enum_name");
                    Intent intent = new Intent(activityContext, EnumActivity.class);
                    intent.putExtra("enum_val", enumVal);
                    intent.putExtra("registerAddress", register);
                    intent.putExtra("addrLength", addrLength);
                    intent.putExtra("modLength", modLength);
                    intent.putExtra("position", position);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("attr_name", itemMap.get("attr_name"));
                    intent.putExtra("attrNo", itemMap.get("attr_id"));
                    intent.putExtra("from", "EMISetting");
                    intent.putExtra("quick_setting", functionName != null && functionName.equals("quick_setting"));
                    startActivityForResult(intent, 300);
                } else if (itemMap.get("group_id") != null) {
                    String attrId = itemMap.get("attr_id");
                    int groupId = attrId != null ? groupIdForAttr(Integer.parseInt(attrId))
                            : Integer.parseInt(itemMap.get("group_id"));
                    Intent intent = new Intent(EMISettingActivity.this, EMISettingActivity.class);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("function", "setting");
                    intent.putExtra("EMIType", emiType);
                    // The port extra is forwarded only in port mode, so the child screen keeps
                    // isPort true.
                    if (isPort) {
                        intent.putExtra("port", port);
                    }
                    startActivity(intent);
                }
            }
        }

        /**
         * Maps 9010 to 9018 onto groups 65 to 73 in order. Any other id, 9009 included, gives 64.
         */
        private int groupIdForAttr(int attrId) {
            int groupId = 64;
            switch (attrId) {
                case 9010:
                    groupId = 65;
                    break;
                case 9011:
                    groupId = 66;
                    break;
                case 9012:
                    groupId = 67;
                    break;
                case 9013:
                    groupId = 68;
                    break;
                case 9014:
                    groupId = 69;
                    break;
                case 9015:
                    groupId = 70;
                    break;
                case 9016:
                    groupId = 71;
                    break;
                case 9017:
                    groupId = 72;
                    break;
                case 9018:
                    groupId = 73;
                    break;
                default:
                    break;
            }
            return groupId;
        }
    }

    private class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only a click whose view id is back_bt finishes the screen.
            if (view.getId() == R.id.back_bt) {
                EMISettingActivity.this.finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen. Every key returns false, so other keys, and back as well, are
        // still passed on for default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Removes every queued message type the handler uses and then nulls the handler. The
     * background tasks check for null before posting, so a finished load no longer reaches a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageHandler != null) {
            messageHandler.removeMessages(6);
            messageHandler.removeMessages(1);
            messageHandler.removeMessages(2);
            messageHandler.removeMessages(7);
            messageHandler.removeMessages(3);
            messageHandler.removeMessages(5);
            messageHandler = null;
        }
        backButton = null;
        titleView = null;

        // 释放线程资源
        if (initTask != null) {
            // cancelFuture(true) interrupts a running task. DataLoadTask ends if the interrupt
            // arrives during its first sleep.
            initTask.cancelFuture(true);
            initTask = null;
        }

        if (loadTask != null) {
            loadTask.cancelFuture(true);
            loadTask = null;
        }

        if (dataService != null) {
            dataService.release();
        }
        dataService = null;
        if (emiAddresses != null) {
            emiAddresses.clear();
        }
    }

    /**
     * Created when the activity is constructed, so it runs on the main thread. Codes: 1 load done,
     * 2 redraw, 3 write result, 5 read result, 6 reload, 7 notify, 8 set adapter mode from arg1.
     * Any exception is logged, so a bad message does not crash the screen.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 1:
                        handleLoadDone();
                        break;
                    case 2:
                        applyDisplayState();
                        break;
                    case 3:
                        handleWriteResult(msg);
                        break;
                    case 5:
                        handleReadResult(msg);
                        break;
                    case 6:
                        reloadItems();
                        break;
                    case 7:
                        refreshOrShowEmpty();
                        break;
                    case 8:
                        if (adapter != null) {
                            int stateFlag = msg.arg1;
                            adapter.setMode(stateFlag);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception slConfig:" + e.getMessage());
            }
        }

        // msg.obj is the RegisterData and arg1 is the row index in settingItems. On success the
        // value is stored, the lists are synced and a toast is shown. On failure the error is
        // shown unless it is "NA". The progress is hidden in both cases when data is non-null.
        private void handleReadResult(Message msg) {
            RegisterData data = (RegisterData)msg.obj;
            if (data != null) {
                boolean getSuccess = data.isSuccess();
                if (getSuccess) {
                    int clickPosition = msg.arg1;
                    HashMap<String, String> itemMap = settingItems.get(clickPosition);
                    itemMap.put("attr_value", data.getData());
                    itemMap.put("get_value_flag", "true");
                    int value = Integer.parseInt(itemMap.get("attr_id"));
                    // 系统时间参数按日期或时间格式显示
                    if (6087 == value) {
                        try {
                            String name = itemMap.get("attr_name");
                            // For attribute 6087, the row name decides whether the number is
                            // formatted as a date or as a time. A value that is not a long falls
                            // back to the raw text.
                            if (name.equals(EMISettingActivity.this.getResources().getString(R.string.date_setting))) {
                                String date = AttrRangeService.formatDate(Long.parseLong(data.getData()));
                                itemMap.put("attr_value", date);
                            } else if (name
                                    .equals(EMISettingActivity.this.getResources().getString(R.string.time_setting))) {
                                String time = AttrRangeService.formatTime(Long.parseLong(data.getData()));
                                itemMap.put("attr_value", time);
                            }
                        } catch (Exception e) {
                            LogUtils.logNotice("show time(String to Long):" + e.getMessage());
                            itemMap.put("attr_value", data.getData());
                        }
                    } else {
                        itemMap.put("attr_value", data.getData());
                    }
                    syncDisplayItems();
                    adapter.notifyDataSetChanged();
                    String msgText = getString(R.string.get_success);
                    ToastUtil.showToast(msgText);
                } else {
                    String errorHint = data.getErrMsg();
                    if (!errorHint.equals("NA")) {
                        ToastUtil.showToast(errorHint);
                    }
                }
                ProgressUtil.hideProgress();
            }
        }

        // Same flow as handleReadResult, but for a write, and without any date or time formatting.
        // arg1 must be a valid index into settingItems.
        private void handleWriteResult(Message msg) {
            RegisterData data = (RegisterData)msg.obj;
            if (data != null) {
                boolean isSuccess = data.isSuccess();
                if (isSuccess) {
                    int clickPosition = msg.arg1;
                    HashMap<String, String> itemMap = settingItems.get(clickPosition);
                    itemMap.put("attr_value", data.getData());
                    itemMap.put("get_value_flag", "true");
                    syncDisplayItems();
                    adapter.notifyDataSetChanged();
                    String msgSuccess = getString(R.string.set_success);
                    ToastUtil.showToast(msgSuccess);
                } else {
                    String errorHint = data.getErrMsg();
                    if (!"NA".equals(errorHint)) {
                        ToastUtil.showToast(errorHint);
                    }
                }
                ProgressUtil.hideProgress();
            }
        }

        // Re-notifies the adapter, or creates it if the init path has not made one yet.
        private void refreshOrShowEmpty() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                createAdapter();
            }
        }

        // Copies settingItems into displayItems, then applies refreshFlag to the adapter. The
        // adapter is created on first use.
        private void applyDisplayState() {
            syncDisplayItems();
            if (adapter != null) {
                adapter.setEnabled(refreshFlag);
                adapter.notifyDataSetChanged();
            } else {
                createAdapter();
            }
        }

        // Runs after a task posts message 1: redraws the list, stops the pull animation and hides
        // the progress.
        private void handleLoadDone() {
            applyDisplayState();
            refreshList();
            ProgressUtil.hideProgress();
        }

        // Ignored while a task runs. Otherwise empties settingItems and restarts the task that
        // matches how the screen was opened.
        private void reloadItems() {
            if (loading) {
                return;
            }
            if (settingItems != null && !settingItems.isEmpty()) {
                settingItems.clear();
            }
            if (intentExtras != null) {
                startLoadTask();
            } else {
                startInitTask();
            }
        }
    };

    /**
     * Ignored while loading. Otherwise clears settingItems, starts the matching task, and stops
     * the pull animation at once through refreshList. Message 1 redraws the list again when the
     * task ends.
     */
    @Override
    public void onRefresh() {
        if (loading) {
            return;
        }
        if (settingItems != null && !settingItems.isEmpty()) {
            settingItems.clear();
            adapter.notifyDataSetChanged();
        }
        if (intentExtras != null) {
            startLoadTask();
        } else {
            startInitTask();
        }
        refreshList();
    }

    /**
     * Stops both pull animations and stores the current time under "reftime". It shows the time
     * stored there before, if there is one, otherwise the current time.
     */
    @SuppressLint("SimpleDateFormat")
    private void refreshList() {
        if (settingList != null) {
            settingList.stopRefresh();
            settingList.stopLoadMore();
            SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String refreshTimeStr = sharedPreferences.getString("reftime", null);
            String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            editor.putString("reftime", timeStr);
            editor.commit();
            if (refreshTimeStr != null) {
                settingList.setRefreshTime(refreshTimeStr);
            } else {
                settingList.setRefreshTime(timeStr);
            }
        }
        // Also applies the current refreshFlag to the adapter, or creates the adapter if it does
        // not exist yet.
        if (adapter != null) {
            adapter.setEnabled(refreshFlag);
            adapter.notifyDataSetChanged();
        } else {
            createAdapter();
        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * The adapter gets displayItems, messageHandler and groupId. Rows therefore change only after
     * a sync, and the adapter can post messages back to this screen.
     */
    private void createAdapter() {
        adapter = new EmiAdapter(EMISettingActivity.this, EMISettingActivity.this, displayItems, messageHandler,
                groupId);
        adapter.setEnabled(refreshFlag);
        settingList.setAdapter(adapter);
    }

    /**
     * Copies references, not maps, so a value written into a row shows in both lists.
     */
    private void syncDisplayItems() {
        displayItems.clear();
        for (int i = 0; i < settingItems.size(); i++) {
            displayItems.add(settingItems.get(i));
        }
    }

    /**
     * Background load for one group. It pauses, waits for other pages to finish, builds the row
     * maps from the group's definitions, reads their values, filters the rows by the values read,
     * reads the group-34 addresses, and finally posts message 1.
     */
    class DataLoadTask extends ScheduledTask {
        @Override
        public void run() {
            try {
                // Pauses 500 ms before waiting for other pages and loading. An interrupt (onDestroy
                // cancels the task) ends the task.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("settingAcitivity sleep InterruptedException");
                Thread.currentThread().interrupt();
                ProgressUtil.hideProgress();
                return;
            }
            // Blocks for up to about 10 s for each of six other screens that may still be using
            // the connection.
            waitForOtherPages();
            String deviceTypeName = MyApplication.getDeviceTypeName();
            LogUtils.logInfo("CurrentDeviceType :" + deviceTypeName);
            // Only "setting" screens load parameters here. Other functions go straight to
            // loadEmiAddresses and the completion message.
            if (functionName != null && functionName.equals("setting")) {
                AttrRangeService attrRangeService = new AttrRangeService(EMISettingActivity.this, EMISettingActivity.this,
                        "EMISetting");
                List<AttrDefine> mainParamList = attrRangeService.getGridCodeParams(groupId,
                        "mySortId", "-1", -1);
                // A group with no parameters sends the user back to the main activity instead of
                // showing an empty list.
                if (mainParamList.isEmpty()) {
                    LogUtils.logInfo("main param list is null :" + groupId);
                    openMainOrShowList(true);
                } else {
                    openMainOrShowList(false);
                    for (int i = 0; i < mainParamList.size(); i++) {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        AttrDefine attrDefine = mainParamList.get(i);
                        int attrId = attrDefine.getAttrId();
                        hashMap.put("attr_name", attrDefine.getAttrName());
                        hashMap.put("attr_value", attrDefine.getAttrValue());
                        hashMap.put("attr_datatype", attrDefine.getDataType().toString());
                        hashMap.put("attr_enum_name", attrDefine.getEnumName());
                        hashMap.put("attr_unit", attrDefine.getAttrUnit());
                        hashMap.put("register", "" + attrDefine.getRegisterAddress());
                        hashMap.put("addr_length", "" + attrDefine.getAddressLength());
                        hashMap.put("mod_length", "" + attrDefine.getModLength());
                        hashMap.put("attr_val_type", "" + attrDefine.getValType());
                        hashMap.put("attr_id", "" + attrId);
                        hashMap.put("val_range", attrDefine.getValRange());
                        hashMap.put("group_id", "" + attrDefine.getGroupId());
                        // 1.过滤不显示的控件
                        int attrNum = Integer.parseInt(hashMap.get("attr_id"));
                        // Port mode drops the listed ids and gives 9024 and 9025 the range
                        // [0.0,20.0] with unit "V/mA". Outside port mode only 9029 is dropped, so
                        // the 9029 branch below runs only in port mode.
                        if (isPort) {
                            if ((9000 == attrNum) || (9003 == attrNum) || (9004 == attrNum) || (9005 == attrNum)
                                    || (9006 == attrNum) || (9007 == attrNum) || (9008 == attrNum)
                                    || (9020 == attrNum) || (9023 == attrNum) || (9026 == attrNum)
                                    || (9027 == attrNum)) {
                                continue;
                            } else if ((9024 == attrNum) || (9025 == attrNum)) {
                                hashMap.put("val_range", "[0.0,20.0]");
                                hashMap.put("attr_unit", "V/mA");
                            }
                        } else if (9029 == attrNum) {
                            continue;
                        }
                        // The range of 9021 and 9022 depends on the group; see getValueRange.
                        if ((9021 == attrNum) || (9022 == attrNum)) {
                            String valueRange = getValueRange();
                            hashMap.put("val_range", valueRange);
                        }

                        // i counts every definition, including rows skipped above, so a table
                        // position always matches the parameter's place in the unfiltered list.
                        // Example: group 66 at i = 1 takes entry 1 of table row 2, 41014. Group 64
                        // at i = 1 gets 0, and the row is dropped.
                        if (groupId >= 64 && groupId <= 73) {
                            // addr表示具体某行/列属性表示的实际寄存器地址
                            int addr = getEmiAddress(i, groupId);
                            if (addr == 0) {
                                continue;
                            } else {
                                hashMap.put("register", "" + addr);
                            }
                        }

                        // The enum options of 9029 are rebuilt by resolveValue, which may read the
                        // device.
                        if (9029 == attrNum) {
                            String enumName = attrDefine.getEnumName();
                            enumName = resolveValue(enumName);
                            LogUtils.logInfo("enumName == " + enumName);
                            hashMap.put("attr_enum_name", enumName);
                        }

                        settingItems.add(hashMap);
                    }
                    // Reads every kept row now, because the filter below needs the values of 9000
                    // and 9006.
                    readAttrValues();

                    // 根据SmartLogger返回的结果显示相应的参数
                    List<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < settingItems.size(); i++) {
                        HashMap<String, String> hashMap = settingItems.get(i);
                        int attrNum = Integer.parseInt(hashMap.get("attr_id"));
                        if (isPort) {
                            if ((9024 == attrNum) || (9025 == attrNum)) {
                                if ("9".equals(modeValue)) {
                                    hashMap.put("val_range", "[-10.0,10.0]");
                                }
                            }
                        }
                        // 9007/9008 仅在EMI类型为2/3且9006的值为0时显示
                        if ((9007 == attrNum) || (9008 == attrNum)) {

                            // Example: when 9000 reads "2" and 9006 reads "0", rows 9007 and 9008
                            // are kept. When 9000 reads "1", they are dropped whatever 9006 holds.
                            if (!("2".equals(attrValueMap.get("9000")))
                                    && !("3".equals(attrValueMap.get("9000")))) {
                                continue;
                            } else if ("0".equals(attrValueMap.get("9006"))) {
                                tempList.add(hashMap);
                            } else {
                                continue;
                            }
                        } else if ((9003 == attrNum) || (9004 == attrNum) || (9005 == attrNum)
                                || (9006 == attrNum) || (9007 == attrNum) || (9008 == attrNum)
                                || (9009 == attrNum) || (9010 == attrNum) || (9011 == attrNum)
                                || (9012 == attrNum) || (9013 == attrNum) || (9014 == attrNum)
                                || (9015 == attrNum) || (9016 == attrNum) || (9017 == attrNum)
                                || (9018 == attrNum)) {
                            // 端口模式或EMI类型为2/3时才显示对应参数
                            if ((isPort
                                    || ("2".equals(attrValueMap.get("9000")))
                                    || ("3".equals(attrValueMap.get("9000"))))
                                    && ((9009 != attrNum && 9010 != attrNum)
                                            || (!"3".equals(attrValueMap.get("9000")) && !isPort))) {
                                tempList.add(hashMap);
                            }
                        } else {
                            tempList.add(hashMap);
                        }
                    }
                    // The list is refilled in place rather than replaced, so other code that holds
                    // settingItems sees the filtered rows.
                    settingItems.clear();
                    settingItems.addAll(tempList);
                }
            }

            LogUtils.logInfo("to getEmiAddrsData" + emiAddresses);
            loadEmiAddresses();

            // Posts only when the handler still exists and this screen is the current activity.
            // Otherwise it just hides the progress.
            if (messageHandler != null && isCurrentActivity()) {
                Message msg = messageHandler.obtainMessage();
                msg.what = 1;
                messageHandler.sendMessage(msg);
            } else {
                ProgressUtil.hideProgress();
            }
            // Cleared last, so a refresh cannot start a second task while this one is still
            // filtering.
            loading = false;
        }

        /**
         * In login mode 3 the option list is rebuilt locally. Otherwise register 40814 is read
         * with the frame head set to 0 for that one read, and a failed read is treated as the
         * value "2".
         */
        private String resolveValue(String enumName) {
            if (MyApplication.getLoginMode() == 3) {
                enumName = buildOptions(enumName);
            } else {
                byte beat = FrameHead.getHead();
                FrameHead.setHead((byte)0x00);
                RegisterData data = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(EMISettingActivity.this,
                        40814, 1, 3, 1);
                // Restores the saved frame head, so later reads use the head that was set before
                // this call.
                FrameHead.setHead(beat);
                boolean isSucess = data.isSuccess();
                if (isSucess) {
                    enumName = buildLabeledOptions(data.getData(), enumName);
                } else {
                    enumName = buildLabeledOptions("2", enumName);
                }
            }
            return enumName;
        }

        /**
         * Splits the options on "|" and keeps only the first length minus four entries. Entries 10
         * and 11 are dropped except in groups 68, 69, 72 and 73. Entry 1 becomes "1:AI1(" plus the
         * voltage string plus ")". Example: with 14 entries in group 70, entries 0 to 9 are kept,
         * and each one is followed by "|".
         */
        private String buildOptions(String enumName) {
            StringBuffer stringBuffer;
            String[] splitEnum = enumName.split("\\|");
            stringBuffer = new StringBuffer();
            for (int i = 0; i < splitEnum.length - 4; i++) {
                if ((i == 10) || (i == 11)) {
                    if ((groupId != 68) && (groupId != 69) && (groupId != 72)
                            && (groupId != 73)) {
                        continue;
                    }
                }
                if (i == (splitEnum.length - 1)) {
                    stringBuffer.append(splitEnum[i]);
                } else if (i == 1) {
                    stringBuffer.append("1:AI1(" + getString(R.string.voltage) + ")");
                    stringBuffer.append("|");
                } else {
                    stringBuffer.append(splitEnum[i]);
                    stringBuffer.append("|");
                }

            }
            return stringBuffer.toString();
        }

        /**
         * Keeps every option. Entries 10 and 11 are dropped except in groups 68, 69, 72 and 73.
         * Entry 1 gets a current label for "0", a voltage label for "1", and becomes plain "1:AI1"
         * for "2". Example: data "1" with "0:x|1:y|2:z" gives "0:x|1:y(" plus the voltage string
         * plus ")|2:z".
         */
        private String buildLabeledOptions(String data, String enumName) {
            StringBuffer stringBuffer;
            String[] splitEnum = enumName.split("\\|");
            stringBuffer = new StringBuffer();
            for (int i = 0; i < splitEnum.length; i++) {
                if (i == 1 && ("0".equals(data) || "2".equals(data))) {
                    splitEnum[1] = splitEnum[1] + "(" + getString(R.string.current) + ")";
                }
                if (i == 1 && "1".equals(data)) {
                    splitEnum[1] = splitEnum[1] + "(" + getString(R.string.voltage) + ")";
                }
                if ((i == 10) || (i == 11)) {
                    if ((groupId != 68) && (groupId != 69) && (groupId != 72)
                            && (groupId != 73)) {
                        continue;
                    }
                }
                if (i == (splitEnum.length - 1)) {
                    stringBuffer.append(splitEnum[i]);
                } else if (i == 1 && "2".equals(data)) {
                    stringBuffer.append("1:AI1");
                    stringBuffer.append("|");
                } else {
                    stringBuffer.append(splitEnum[i]);
                    stringBuffer.append("|");
                }
            }
            return stringBuffer.toString();
        }

        /**
         * Range text for 9021 and 9022. Example: group 71 gives "[0.0,360.0]", and any group not
         * listed keeps "[-32767.0,32767.0]".
         */
        private String getValueRange() {
            String valueRange = "[-32767.0,32767.0]";
            switch (groupId) {
                case 66:
                case 67:
                    valueRange = "[-32767.0,65535.0]";
                    break;
                case 70:
                    valueRange = "[0.0,65535.0]";
                    break;
                case 71:
                    valueRange = "[0.0,360.0]";
                    break;
                default:
                    break;
            }
            return valueRange;
        }

        /**
         * Group 34 only. Reads entry 2 of each table row, one register for each of groups 64 to
         * 73, into InverterConfig's int array at that row's index. The largest value goes to the
         * parity index and the smallest to the option index. Type "3" marks the first two slots -1
         * without reading them.
         */
        private void loadEmiAddresses() {
            if (groupId == 34) {
                if (emiAddresses == null || emiAddresses.size() != 10) {
                    onShow2();
                }
                for (int deviceIndex = 0; deviceIndex < emiAddresses.size(); deviceIndex++) {
                    if ("3".equals(emiType) && deviceIndex < 2) {
                        InverterConfig.getIntValues()[deviceIndex] = -1;
                        continue;
                    }
                    int registerAddress = emiAddresses.get(deviceIndex)[2];
                    // Every entry-2 address is in isStatusRegister's list, so this flag is true
                    // for each read made here.
                    MyApplication.keepRawMaxValue = isStatusRegister(registerAddress);
                    RegisterData data = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(
                        EMISettingActivity.this, registerAddress, 1, 1, 1);
                    if (data.isSuccess()) {
                        int registerValue;
                        try {
                            registerValue = Integer.parseInt(data.getData());
                        } catch (NumberFormatException e) {
                            // A reply that is not a number is treated like a failed read: the slot
                            // gets -1, and the max and min are not updated.
                            registerValue = -1;
                            LogUtils.logInfo("get end addr error:" + e.getMessage());
                        }
                        if (registerValue != -1) {
                            // Example: replies of 3, 5 and 1 leave the parity index at 5 and the
                            // option index at 1, assuming both started at -1.
                            if (InverterConfig.getParityIndex() == -1
                                    || InverterConfig.getParityIndex() < registerValue) {
                                InverterConfig.setParityIndex(registerValue);
                            }
                            if (InverterConfig.getOptionIndex() == -1
                                    || InverterConfig.getOptionIndex() > registerValue) {
                                InverterConfig.setOptionIndex(registerValue);
                            }
                        }
                        InverterConfig.getIntValues()[deviceIndex] = registerValue;
                    } else {
                        InverterConfig.getIntValues()[deviceIndex] = -1;
                    }
                }
            }
        }

        /**
         * Returns the register for position i of groupID, where 0 means the row is hidden. Type
         * "2" hides positions 3 to 7 and type "3" hides positions 8 and 9, in every group. Groups
         * outside 64 to 73 get 0. Example: group 66 with i = 1 gives 41014.
         */
        private int getEmiAddress(int i, int groupID) {
            int addr = 0;
            if (emiAddresses == null || emiAddresses.size() != 10) {
                onShow2();
            }
            // EMI类型为2或3时跳过部分地址
            if ((("2".equals(emiType)) && (i > 2 && i < 8)) || (("3".equals(emiType)) && (i > 7 && i < 10))) {
                return 0;
            }
            switch (groupID) {
                case 64:
                    addr = emiAddresses.get(0)[i];
                    break;
                case 65:
                    addr = emiAddresses.get(1)[i];
                    break;
                case 66:
                    addr = emiAddresses.get(2)[i];
                    break;
                case 67:
                    addr = emiAddresses.get(3)[i];
                    break;
                case 68:
                    addr = emiAddresses.get(4)[i];
                    break;
                case 69:
                    addr = emiAddresses.get(5)[i];
                    break;
                case 70:
                    addr = emiAddresses.get(6)[i];
                    break;
                case 71:
                    addr = emiAddresses.get(7)[i];
                    break;
                case 72:
                    addr = emiAddresses.get(8)[i];
                    break;
                case 73:
                    addr = emiAddresses.get(9)[i];
                    break;
                default:
                    break;
            }
            return addr;
        }

        /**
         * Stops auto refresh, then waits in turn for six other screens. Each one is polled every
         * 50 ms for up to 200 polls, about 10 s, and setLoading is called with a code for that
         * screen on each poll. An interrupt during a sleep is only logged, and the polling goes
         * on.
         */
        private void waitForOtherPages() {
            stopAutoRefresh();
            int err = 0;
            while (PIDMainActivity.onShow2() && err < 200) {
                InverterConfig.setLoading(false, 58);
                err++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait PIDMainActivity run end" + e.getMessage());
                }
                // After 200 polls the other screen's busy flag is forced to false, and the loop
                // ends.
                if (err >= 200) {
                    LogUtils.logInfo("wait PIDMainActivity run end over 10s");
                    PIDMainActivity.setActive(false);
                }
            }
            err = 0;
            while (SmartLoggerFragmentMain.getRefreshing() && err < 200) {
                InverterConfig.setLoading(false, 59);
                err++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end" + e.getMessage());
                }
                if (err >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                    SmartLoggerFragmentMain.setRefreshing(false);
                }
            }
            err = 0;
            while (SmartLoggerFragmentAlarm.isAlarmRunning() && err < 200) {
                InverterConfig.setLoading(false, 61);
                err++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end" + e.getMessage());
                }
                if (err >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s");
                    SmartLoggerFragmentAlarm.setAlarmRunning(false);
                }
            }
            err = 0;
            while (SmartLoggerFragmentDeviceManage.isLoading() && err < 200) {
                InverterConfig.setLoading(false, 60);
                err++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentDeviceManage run end" + e.getMessage());
                }
                if (err >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentDeviceManage run end over 10s");
                    SmartLoggerFragmentDeviceManage.setLoading(false);
                }
            }
            err = 0;
            while (EnergyChartActivity.isLoadingData() && err < 200) {
                InverterConfig.setLoading(false, 62);
                err++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait EnergyChartActivity run end :" + e.getMessage());
                }
                if (err >= 200) {
                    LogUtils.logInfo("wait EnergyChartActivity run end over 10s .");
                    EnergyChartActivity.setLoadingData(false);
                }
            }
            err = 0;
            while (LogManagementActivity.isLogTaskRunning() && err < 200) {
                InverterConfig.setLoading(false, 63);
                err++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait LogManagementActivity run end :" + e.getMessage());
                }
                if (err >= 200) {
                    LogUtils.logInfo("wait LogManagementActivity run end over 10s .");
                    LogManagementActivity.setLoadingFlag(false);
                }
            }
            // Shows the progress when it is hidden or the global loading flag is off, then lets
            // requests be sent again.
            if (!ProgressUtil.isShowing() || !InverterConfig.isLoadingFlag()) {
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            }
            MyApplication.setCanSend(true);
        }

    }

    /**
     * Builds the group list: one row per group definition, with only a name, the settings data
     * type and a group_id. needReadValue would skip these rows, and a click on one opens the child
     * screen through its group_id.
     */
    class SettingLoadTask extends ScheduledTask {
        @Override
        public void run() {
            List<AttrDefine> mainParamList = dataService.getGroupParamList();
            for (int i = 0; i < mainParamList.size(); i++) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("attr_name", mainParamList.get(i).getAttrName());
                hashMap.put("attr_datatype", ItemType.settingType.toString());
                hashMap.put("group_id", "" + mainParamList.get(i).getGroupId());
                settingItems.add(hashMap);
            }
            // Posts completion before clearing loading, as DataLoadTask does, but without checking
            // that this screen is the current activity.
            if (messageHandler != null) {
                Message msg = messageHandler.obtainMessage();
                msg.what = 1;
                messageHandler.sendMessage(msg);
            }
            loading = false;
            ProgressUtil.hideProgress();
        }
    }

    /**
     * True for exactly the ten addresses found at entry 2 of the address table.
     */
    private boolean isStatusRegister(int attr) {
        if ((attr == 41008) || (attr == 41010) || (attr == 41012) || (attr == 41024) || (attr == 41036)
                || (attr == 41048) || (attr == 41060) || (attr == 41072) || (attr == 41084) || (attr == 41096)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the globally tracked current activity is an EMISettingActivity.
     */
    private boolean isCurrentActivity() {
        return InverterConfig.getCurrentActivity() != null
                && InverterConfig.getCurrentActivity() instanceof EMISettingActivity;
    }

}
