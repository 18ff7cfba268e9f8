/*
 * Shows an Android screen with two ViewPager pages, current alarms and history alarms, and lets
 * the user sort the current list and clear selected alarms on the connected device. Loading,
 * sorting and clearing run as Runnables on one background HandlerThread, so they execute one after
 * another. Each task then reports to uiHandler with a numeric message code, and uiHandler updates
 * the views on the main thread. Alarm rows are HashMaps of strings kept in two lists. The workers
 * fill alarms, and the UI thread copies it into displayAlarms, the list the adapters are bound to;
 * because both lists hold the same map objects, a flag written through one list is seen through
 * the other. onCreate must create the worker thread before setupCurrentTab posts the first query,
 * and styleCurrentTab must assign the clear-bar views before anything touches them.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.AlarmDetailActivity;
import com.huawei.pv.inverterapp.ui.adapter.AlarmListAdapter;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.util.AlarmNavigator;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceNames;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the click listener for the header, the tabs, the sort popup rows, the date
 * buttons and the clear bar; onClick dispatches on the clicked view's id.
 */
public class SmartLoggerFaultActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager viewPager = null;

    private Context context = null;

    private ImageView backButton = null;

    private LinearLayout currentTabLayout = null;

    private LinearLayout historyTabLayout = null;

    private TextView currentTitleText = null;

    private TextView historyTitleText = null;

    private ImageButton startDateButton = null;

    private ImageButton endDateButton = null;

    private TextView startDateText = null;

    private TextView endDateText = null;

    private ImageButton sortButton = null;

    private TextView titleText = null;

    private ImageView refreshButton = null;

    private TextView alarmCountText = null;

    private Calendar calendar = null;

    private ListView currentAlarmList = null;

    private ListView historyAlarmList = null;

    private DelayedDismissPopupWindow sortPopup = null;

    /**
     * Static, so the value is shared by every instance of this activity and outlives any one of
     * them. setupCurrentTab resets it to false, a long press sets it to true, and
     * ItemClickListener reads it to choose between toggling a row's selection and opening its
     * detail screen.
     */
    private static boolean selectMode;

    private LinearLayout mainLayout = null;

    private LinearLayout clearLayout = null;

    private Button cancelButton = null;

    private Button clearAlarmButton = null;

    private ImageView selectAllButton = null;

    private DatePickerDialog startDatePicker = null;

    private DatePickerDialog endDatePicker = null;

    /**
     * The adapters keep a reference to this list object, so copyToDisplayList empties and refills
     * it rather than replacing it; a new list would leave the adapters showing stale data.
     */
    private ArrayList<HashMap<String, String>> displayAlarms = new ArrayList<HashMap<String, String>>();

    /**
     * 实时告警源数据list
     */
    List<HashMap<String, String>> alarms = new ArrayList<HashMap<String, String>>();

    /**
     * Read from the launching intent's extras and possibly null. When it is null, the device name,
     * device type and device number fields of rows built by loadAlarmsFromDevice stay empty
     * strings.
     */
    private DeviceInfo deviceInfo;

    /**
     * Shared lookup service for alarm text, used by loadCurrentAlarms and showAlarmDetail and
     * released in onDestroy. loadAlarmsFromDevice creates its own service per alarm instead.
     */
    private AttrRangeService alarmService;

    /**
     * 日历开始时间年份
     */
    private int startYear;

    /**
     * 日历开始时间月
     */
    private int startMonth;

    /**
     * 日历开始时间日
     */
    private int startDay;

    /**
     * 日历结束时间年份
     */
    private int endYear;

    /**
     * 日历结束时间月份
     */
    private int endMonth;

    /**
     * 日历结束时间日
     */
    private int endDay;

    /**
     * Both adapters are created lazily by uiHandler, and onPageSelected sets the other page's
     * adapter to null. The next load for the selected page therefore binds a fresh adapter to its
     * list.
     */
    private AlarmListAdapter currentAdapter = null;

    private AlarmListAdapter historyAdapter = null;

    List<View> pageViews = new ArrayList<View>();

    private LinearLayout sortLayout;

    private LinearLayout alarmLevelSortLayout, occTimeSortLayout, clearTimeSortLayout;

    private ImageView alarmLevelSortBtn, occTimeSortBtn, clearTimeSortBtn;

    /**
     * At most one of the three sort flags is true after any sort action; sorting by occurred time
     * is the default, and onPageSelected restores it.
     */
    private boolean alarmLevelSortEnabled = false;

    private boolean occTimeSortEnabled = true;

    private boolean clearTimeSortEnabled = false;

    private TextView currentNoneText, historyNoneText;

    /**
     * 0 is the current-alarm page and 1 the history page, matching the order of pageViews;
     * onPageSelected keeps it in step.
     */
    private int currentPage = 0;

    private boolean selectAllFlag = false;

    /**
     * Number of displayed rows whose manual_clear and clear_flg are both "true".
     * countSelectedAlarms recomputes it, and message 5 lowers it by one per successful clear.
     */
    private int selectedCount = 0;

    /**
     * Set after any successful clear, so that closeWithResult reports result code 200 to the
     * caller.
     */
    private boolean dataChanged = false;

    /**
     * Bound to the looper of the "fault" HandlerThread. Queries, sorts and clears posted here run
     * strictly one at a time, and onDestroy quits its looper.
     */
    private Handler workerHandler = null;

    /**
     * A snapshot of displayAlarms taken when Clear is pressed, so clearRunnable walks a list that
     * the UI thread does not refill; the maps inside it are still the shared row objects.
     */
    private List<HashMap<String, String>> clearTargets = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fault);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // Scales the inflated layout in place before any view is looked up.
        LayoutUtil.adaptLayout(mainLayout);
        context = this;
        sortLayout = (LinearLayout) findViewById(R.id.sort_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpage);
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        currentTabLayout = (LinearLayout) findViewById(R.id.current_layout);
        historyTabLayout = (LinearLayout) findViewById(R.id.history_layout);
        currentTitleText = (TextView) findViewById(R.id.current_title_tv);
        historyTitleText = (TextView) findViewById(R.id.history_title_tv);
        sortButton = (ImageButton) findViewById(R.id.sort_bt);
        titleText = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        // The header's right-hand view acts as the refresh button; its click arrives in onClick as
        // R.id.skip_layout and re-posts queryRunnable.
        refreshButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        refreshButton.setOnClickListener(this);
        alarmCountText = (TextView) findViewById(R.id.alarm_count_tv);
        selectAllButton = (ImageView) findViewById(R.id.sel_all_bt);

        alarmCountText.setText("");
        calendar = Calendar.getInstance();
        startYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added. The month fields hold 1 to 12, which is
        // the form setupHistoryTab zero-pads and the date confirm listeners parse back.
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DATE);
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DATE);

        getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Both pages are inflated once and kept in pageViews; index 0 is the current page and
        // index 1 the history page, and AlarmPagerAdapter serves them by that index.
        View currentView = inflater.inflate(R.layout.current_alarms, null);
        View historyView = inflater.inflate(R.layout.history_alarms, null);
        currentNoneText = (TextView) currentView.findViewById(R.id.none_text_current);
        historyNoneText = (TextView) historyView.findViewById(R.id.none_text_history);
        pageViews.add(currentView);
        pageViews.add(historyView);

        backButton.setOnClickListener(this);
        currentTabLayout.setOnClickListener(this);
        historyTabLayout.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);

        alarmService = new AttrRangeService(this, context, "SmartLogger");

        // Runs before the first query, because it may set the global frame head from the device
        // number.
        readDeviceInfoFromIntent();

        viewPager.setAdapter(new AlarmPagerAdapter());
        viewPager.setOnPageChangeListener(new PageChangeListener());

        // The worker thread must be running before setupCurrentTab below; with a null
        // workerHandler, setupCurrentTab would skip posting the first query.
        HandlerThread thread = new HandlerThread("fault");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        // currentPage is still 0 at this point, so the first branch runs and the current page
        // starts loading.
        if (currentPage == 0) {
            setupCurrentTab(pageViews.get(0));
        } else if (1 == currentPage) {
            setupHistoryTab(pageViews.get(1));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume selects the current page. When the pager was on the history page, this
        // change goes through PageChangeListener.onPageSelected, which sets up the current tab
        // again and reloads it.
        viewPager.setCurrentItem(0);
    }

    /**
     * Pulls the serialized DeviceInfo from the extras and, if the device number is present, makes
     * it the frame head. The number is parsed as an int and narrowed to a byte, so "200" becomes
     * -56, and a non-numeric value throws NumberFormatException here.
     */
    private void readDeviceInfoFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        }
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())) {
            FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        }
    }

    /**
     * Called by uiHandler after a list load and does nothing until the sort popup has been built,
     * because the three button views come from the popup layout. The checks run in order, and each
     * matching branch sets the later flags to false, so when one flag is set exactly one sort
     * runnable is posted. That sort rebuilds alarms from the display list and ends with message 2.
     */
    private void updateSortButtons() {
        if (sortPopup != null) {
            if (alarmLevelSortEnabled) {
                alarmLevelSortBtn.setBackgroundResource(R.drawable.check_box_select);
                occTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
                clearTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
                // The other two sorts are removed from the queue so that only the chosen one runs
                // if several were pending.
                workerHandler.removeCallbacks(sortClearTimeRunnable);
                workerHandler.removeCallbacks(sortOccTimeRunnable);
                workerHandler.post(sortLevelRunnable);

                alarmLevelSortEnabled = true;
                occTimeSortEnabled = false;
                clearTimeSortEnabled = false;

            }
            if (occTimeSortEnabled) {
                occTimeSortBtn.setBackgroundResource(R.drawable.check_box_select);
                alarmLevelSortBtn.setBackgroundResource(R.drawable.check_box_normal);
                clearTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
                workerHandler.removeCallbacks(sortLevelRunnable);
                workerHandler.removeCallbacks(sortClearTimeRunnable);
                workerHandler.post(sortOccTimeRunnable);

                occTimeSortEnabled = true;
                alarmLevelSortEnabled = false;
                clearTimeSortEnabled = false;

            }
            if (clearTimeSortEnabled) {
                clearTimeSortBtn.setBackgroundResource(R.drawable.check_box_select);
                alarmLevelSortBtn.setBackgroundResource(R.drawable.check_box_normal);
                occTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
                workerHandler.removeCallbacks(sortLevelRunnable);
                workerHandler.removeCallbacks(sortOccTimeRunnable);
                workerHandler.post(sortClearTimeRunnable);

                clearTimeSortEnabled = true;
                alarmLevelSortEnabled = false;
                occTimeSortEnabled = false;

            }
        }
    }

    /**
     * Runs on the worker thread. While MyApplication reports an update in progress it loads alarms
     * through the device path, otherwise the logger's own alarms; both end by sending message 0 or
     * 3, whose handling hides the progress dialog.
     */
    Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            ProgressUtil.showProgress(
                    getResources().getString(R.string.loading_data), false);
            LogUtils.logInfo("currentAlarmRun ProgressUtil.show ########");
            if (MyApplication.isUpdating()) {
                loadAlarmsFromDevice();
            } else {
                loadCurrentAlarms();
            }
        }
    };

    /**
     * 当前告警查询接口调用结果数据
     */
    WarnInfo queryResult = null;

    /**
     * 从设备获取告警信息
     */
    private void loadAlarmsFromDevice() {
        // The frame head is saved and forced to 0 for this download, then restored at the end of
        // the method on both the success and the failure branch. An exception thrown in between,
        // for example from parsing a non-numeric warn id, leaves it at 0.
        byte originalHead = FrameHead.getHead();
        FrameHead.setHead((byte) 0);
        alarms.clear();
        String deviceId = "";
        if (deviceInfo != null) {
            deviceId = deviceInfo.getLogicAddress();
        }
        // An empty or non-numeric logic address is logged and leaves logicTmp at 0.
        int logicTmp = 0;
        try {
            logicTmp = Integer.parseInt(deviceId);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("logicTmp#######" + e.toString());
        }
        com.huawei.pv.inverterapp.update.DeviceInfo info =
            new com.huawei.pv.inverterapp.update.DeviceInfo("0", 0xE0, logicTmp, 1);
        byte[] fileStr = FileTransfer.downloadFile(SmartLoggerFaultActivity.this, "0xA1",
                info);
        // checkQueryResult fails only for a one-element result whose register data carries an
        // error message; an empty result passes and ends as message 0 with arg1 equal to 0.
        List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(fileStr, true);
        int size = warnInfoList.size();
        boolean sizeCheck = checkQueryResult(size, warnInfoList);
        if (sizeCheck) {
            for (int i = 0; i < size; i++) {
                // Rows missing a warn id or a reason id are skipped silently; the ids and the
                // start time must be numeric strings, or parsing throws.
                if (!TextUtils.isEmpty(warnInfoList.get(i).getWarnId())
                        && !TextUtils.isEmpty(warnInfoList.get(i).getReasonId())) {
                    int alarmIDTmp = Integer.parseInt(warnInfoList.get(i).getWarnId());
                    int reasonIDTmp = Integer.parseInt(warnInfoList.get(i).getReasonId());
                    long occurTimeTmp = Long.parseLong(warnInfoList.get(i).getStartTime());

                    String deviceType = warnInfoList.get(i).getDeviceId();
                    String deviceName = "";
                    String alarmDeviceNum = "";
                    String deviceTypeName = "";
                    if (deviceInfo != null) {
                        String deviceTypeId = deviceInfo.getDeviceNum();
                        // Device name, type name and number are filled only when the alarm's
                        // device id equals the intent's device number; otherwise all three stay
                        // empty strings.
                        if (deviceType.equals(deviceTypeId)) {
                            deviceName = DeviceNames.resolveName(deviceInfo.getDeviceName(), deviceInfo.getDeviceModel(),
                                    deviceInfo.getPort(), deviceInfo.getPhysicalAddress());
                            deviceTypeName = DeviceNames.getDeviceTypeName(deviceTypeId, deviceInfo.getDeviceTypeNo());
                            alarmDeviceNum = deviceTypeId;
                        }
                    }

                    String alarmLevel = warnInfoList.get(i).getWarnName();
                    String alarmNo = warnInfoList.get(i).getExtraArg();
                    // An empty extra argument, or the value "0", is stored as an empty fault_id.
                    if (TextUtils.isEmpty(alarmNo) || "0".equals(alarmNo)) {
                        alarmNo = "";
                    }
                    String warnNo = warnInfoList.get(i).getWarnNo();

                    // A separate service is created for each alarm, keyed by that alarm's device
                    // type name, and released immediately after the lookup.
                    AttrRangeService alarmServiceItem = new AttrRangeService(this, this, deviceTypeName);
                    List<SettingBean> alarmListTmp = alarmServiceItem
                            .getAlarmList(alarmIDTmp, reasonIDTmp, occurTimeTmp, 0L);
                    alarmServiceItem.release();
                    // Exactly one matching setting means a known alarm, and its fields are stored
                    // under these keys: type as alarm_id, address as reason_id, min value as
                    // occured_time, length as alarm_level, max value as clear_time. A unit of
                    // "ADMC" marks the row as manually clearable.
                    if (1 == alarmListTmp.size()) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("device_num", alarmDeviceNum);
                        map.put("alarm_id", "" + alarmListTmp.get(0).getType());
                        map.put("reason_id", "" + alarmListTmp.get(0).getAddress());
                        map.put("alarm_name", alarmListTmp.get(0).getName());
                        map.put("occured_time", alarmListTmp.get(0).getMinValue());
                        map.put("alarm_level", "" + alarmListTmp.get(0).getLength());
                        map.put("clear_time", "" + alarmListTmp.get(0).getMaxValue());
                        if (!TextUtils.isEmpty(alarmListTmp.get(0).getUnit())
                                && alarmListTmp.get(0).getUnit().equals("ADMC")) {
                            map.put("manual_clear", "true");
                        } else {
                            map.put("manual_clear", "false");
                        }
                        map.put("warn_no", warnNo);
                        map.put("clear_flg", "false");
                        map.put("fault_id", alarmNo);
                        map.put("device_type", deviceTypeName);
                        map.put("device_name", deviceName);
                        alarms.add(map);
                    } else {
                        // Unknown alarm: the raw ids, the placeholder name "NULL", the formatted
                        // start time and the warn name as level are kept, but the row is added
                        // only when that level is "1", "2" or "3".
                        HashMap<String, String> errorMap = new HashMap<String, String>();
                        errorMap.put("device_num", alarmDeviceNum);
                        errorMap.put("alarm_id", "" + alarmIDTmp);
                        errorMap.put("reason_id", "" + reasonIDTmp);
                        errorMap.put("alarm_name", "NULL");
                        errorMap.put("occured_time", AttrRangeService.formatDateTime(occurTimeTmp));
                        errorMap.put("alarm_level", alarmLevel);
                        errorMap.put("clear_time", "0");
                        errorMap.put("device_type", deviceTypeName);
                        errorMap.put("device_name", deviceName);
                        errorMap.put("manual_clear", "false");
                        errorMap.put("warn_no", warnNo);
                        errorMap.put("clear_flg", "false");
                        errorMap.put("fault_id", alarmNo);
                        if (reportMessage(alarmLevel)) {
                            alarms.add(errorMap);
                        }
                    }
                }
            }
            // Here rows are sorted before names are applied, so the register-supplied level from
            // applyAlarmNames does not affect this sort.
            sortAlarms();
            applyAlarmNames(alarms);
            Message msg = new Message();
            msg.arg1 = alarms.size();
            msg.what = 0;
            if (uiHandler != null) {
                uiHandler.sendMessage(msg);
            }
        } else {
            // Reached only when checkQueryResult failed, which requires a single row with an error
            // message; queryResult then holds that row.
            refreshFromCache();
        }

        FrameHead.setHead(originalHead);
    }

    /**
     * True only for the strings "1", "2" and "3". For example, "4" or a null level returns false,
     * and the row is dropped.
     */
    private boolean reportMessage(String alarmLevel) {
        return "1".equalsIgnoreCase(alarmLevel)
                || "2".equalsIgnoreCase(alarmLevel)
                || "3".equalsIgnoreCase(alarmLevel);
    }

    /**
     * When reached from loadAlarmsFromDevice, alarms was cleared at the start of that method, so
     * the first branch runs. Message 3 then carries the error text of the row held in queryResult.
     */
    private void refreshFromCache() {
        if (alarms == null || alarms.isEmpty()) {
            Message msgError = new Message();
            msgError.obj = queryResult.getRegisterData().getErrMsg();
            msgError.what = 3;
            if (uiHandler != null) {
                uiHandler.sendMessage(msgError);
            }
            return;
        }
        // Otherwise the source list is rebuilt from the displayed rows and re-sorted before
        // message 0 is sent.
        copyToSourceList();
        sortAlarms();
        Message msg = new Message();
        msg.arg1 = alarms.size();
        msg.what = 0;
        if (uiHandler != null) {
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Any size other than 1, including 0, returns true. With one row, it returns false only if
     * that row has register data whose error message is non-null, and in that case queryResult
     * keeps the row for refreshFromCache.
     */
    private boolean checkQueryResult(int size, List<WarnInfo> warnInfoList) {
        boolean sizeCheck = true;
        if (1 == size) {
            queryResult = warnInfoList.get(0);
            if (queryResult != null) {
                RegisterData tmpData = queryResult.getRegisterData();
                if (tmpData != null && null != tmpData.getErrMsg()) {
                    sizeCheck = false;
                }
            }
        }
        return sizeCheck;
    }

    /**
     * 查询SmartLogger自身的当前告警
     */
    private void loadCurrentAlarms() {
        // Queries the logger's own alarms with the shared alarmService. Unlike
        // loadAlarmsFromDevice, it leaves the frame head unchanged and fills no device number or
        // type.
        alarms.clear();
        byte[] fileStr = FileTransfer.downloadFile(SmartLoggerFaultActivity.this, "0xA1",
                new com.huawei.pv.inverterapp.update.DeviceInfo("0"));
        List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(fileStr, true);
        try {
            // Blocks only the worker thread for one second after parsing; the UI thread stays
            // responsive.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LogUtils.logInfo("--> currentAlarmRun" + e.getMessage());
        }
        WarnInfo response = null;
        int size = warnInfoList.size();
        // 单条结果且带错误信息，或结果为空时，按无告警处理
        boolean hasAlarms;
        // Size 0 means no alarms. A single row counts as alarms unless its register data carries
        // an error message; any larger size counts as alarms.
        if (1 == size) {
            response = warnInfoList.get(0);
            if (response == null) {
                hasAlarms = true;
            } else {
                RegisterData data = response.getRegisterData();
                hasAlarms = data == null || data.getErrMsg() == null;
            }
        } else {
            hasAlarms = size != 0;
        }
        if (hasAlarms) {
            for (int i = 0; i < size; i++) {
                if (!TextUtils.isEmpty(warnInfoList.get(i).getWarnId())
                        && !TextUtils.isEmpty(warnInfoList.get(i).getReasonId())) {
                    int alarmIDTmp = Integer.parseInt(warnInfoList.get(i).getWarnId());
                    int reasonIDTmp = Integer.parseInt(warnInfoList.get(i).getReasonId());
                    long occurTimeTmp = Long.parseLong(warnInfoList.get(i).getStartTime());
                    String alarmLevel = warnInfoList.get(i).getWarnName();
                    String alarmNo = warnInfoList.get(i).getExtraArg();
                    if (TextUtils.isEmpty(alarmNo) || "0".equals(alarmNo)) {
                        alarmNo = "";
                    }
                    String warnNo = warnInfoList.get(i).getWarnNo();
                    // The shared service is used here, so no per-row service is created or
                    // released.
                    List<SettingBean> alarmListTmp = alarmService
                            .getAlarmList(alarmIDTmp, reasonIDTmp, occurTimeTmp, 0L);
                    if (1 == alarmListTmp.size()) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("alarm_id", "" + alarmListTmp.get(0).getType());
                        map.put("reason_id", "" + alarmListTmp.get(0).getAddress());
                        map.put("alarm_name", alarmListTmp.get(0).getName());
                        map.put("occured_time", alarmListTmp.get(0).getMinValue());
                        map.put("alarm_level", "" + alarmListTmp.get(0).getLength());
                        map.put("clear_time", "" + alarmListTmp.get(0).getMaxValue());
                        map.put("fault_id", alarmNo);
                        // Every row from this path gets the same fixed device name.
                        map.put("device_name", "SmartLogger");
                        if (!TextUtils.isEmpty(alarmListTmp.get(0).getUnit())
                                && alarmListTmp.get(0).getUnit().equals("ADMC")) {
                            map.put("manual_clear", "true");
                        } else {
                            map.put("manual_clear", "false");
                        }
                        map.put("warn_no", warnNo);
                        map.put("clear_flg", "false");
                        alarms.add(map);
                    } else {
                        HashMap<String, String> errorMap = new HashMap<String, String>();
                        errorMap.put("alarm_id", "" + alarmIDTmp);
                        errorMap.put("reason_id", "" + reasonIDTmp);
                        errorMap.put("alarm_name", "NULL");
                        errorMap.put("occured_time", AttrRangeService.formatDateTime(occurTimeTmp));
                        errorMap.put("alarm_level", alarmLevel);
                        errorMap.put("clear_time", "0");
                        errorMap.put("manual_clear", "false");
                        errorMap.put("warn_no", warnNo);
                        errorMap.put("clear_flg", "false");
                        errorMap.put("fault_id", alarmNo);
                        // The same level filter as reportMessage: unknown alarms are kept only for
                        // levels "1" to "3".
                        if ("1".equalsIgnoreCase(alarmLevel)
                                || "2".equalsIgnoreCase(alarmLevel)
                                || "3".equalsIgnoreCase(alarmLevel)) {
                            alarms.add(errorMap);
                        }
                    }
                }
            }
            // Names and levels are applied before sorting here, so a level read from registers by
            // applyAlarmNames is the one a level sort uses.
            applyAlarmNames(alarms);
            sortAlarms();
            Message msg = new Message();
            msg.arg1 = displayAlarms.size();
            msg.what = 0;
            uiHandler.sendMessage(msg);
        } else {
            Message msgErr = new Message();
            // For an empty result, response stays null and the message's obj stays null; only a
            // single error row supplies error text.
            if (response != null) {
                msgErr.obj = response.getRegisterData().getErrMsg();
            }
            msgErr.what = 3;
            uiHandler.sendMessage(msgErr);

        }
    }

    /**
     * Bubble-sorts alarms in place by whichever sort flag is set. Levels sort ascending by numeric
     * value, and occurred and clear times sort descending, newest first, via parseDateTime. A pass
     * with no swap ends the sort early. Example by level, [3,1,2]: the first pass gives [1,3,2]
     * and then [1,2,3], and the second pass makes no swap and stops. Swapping only on a strict
     * comparison keeps equal rows in their order, and with no flag set the first pass makes no
     * swap and stops.
     */
    private void sortAlarms() {
        for (int i = 0; i < alarms.size() - 1; i++) {
            boolean swapped = false;
            for (int j = 0; j < alarms.size() - i - 1; j++) {
                HashMap<String, String> current = alarms.get(j);
                HashMap<String, String> next = alarms.get(j + 1);

                if (alarmLevelSortEnabled) {
                    // A level that is not a numeric string makes parseInt throw
                    // NumberFormatException on the worker thread.
                    if (Integer.parseInt(current.get("alarm_level")) > Integer
                            .parseInt(next.get("alarm_level"))) {
                        alarms.set(j, next);
                        alarms.set(j + 1, current);
                        swapped = true;
                    }
                } else if (occTimeSortEnabled) {
                    if (AttrRangeService.parseDateTime(current.get("occured_time")) < AttrRangeService
                            .parseDateTime(next.get("occured_time"))) {
                        alarms.set(j, next);
                        alarms.set(j + 1, current);
                        swapped = true;
                    }
                } else if (clearTimeSortEnabled) {
                    if (AttrRangeService.parseDateTime(current.get("clear_time")) < AttrRangeService
                            .parseDateTime(next.get("clear_time"))) {
                        alarms.set(j, next);
                        alarms.set(j + 1, current);
                        swapped = true;
                    }

                }
            }

            if (!swapped) {
                break;
            }
        }

    }

    @Override
    public void onClick(final View v) {
        int vId = v.getId();

        if (vId == R.id.back_bt) {
            closeWithResult();
        } else if (vId == R.id.current_layout) {
            showCurrentTab();
        } else if (vId == R.id.history_layout) {
            showHistoryTab();
        } else if (vId == R.id.start_date_bt) {
            showStartDatePicker();
        } else if (vId == R.id.end_date_bt) {
            showEndDatePicker();
        } else if (vId == R.id.sort_bt) {
            toggleSortPopup();
        } else if (vId == R.id.alarm_level_sort) {
            sortByAlarmLevel();
        } else if (vId == R.id.occ_time_sort) {
            sortByOccurredTime();
        } else if (vId == R.id.clear_time_sort) {
            sortByClearTime();
        } else if (vId == R.id.cancel_bt) {
            cancelClearMode();
        } else if (vId == R.id.clear_alarm_bt) {
            clearSelectedAlarms();
        } else if (vId == R.id.sel_all_bt) {
            toggleSelectAll();
        } else if (vId == R.id.skip_layout) {

            // Removing any queued copy before posting means rapid refresh taps leave at most one
            // query waiting behind one that is already running.
            if (workerHandler != null) {
                workerHandler.removeCallbacks(queryRunnable);
                workerHandler.post(queryRunnable);
            }

        }

    }

    /**
     * Sets clear_flg on every displayed row, including rows that cannot be cleared manually,
     * because countSelectedAlarms counts only rows with manual_clear "true". If select-all finds
     * nothing clearable, for example three rows all with manual_clear "false", the count is 0: the
     * flag and icon revert and a toast is shown. Message 2 then re-renders the lists and the Clear
     * button.
     */
    private void toggleSelectAll() {
        if (selectAllFlag) {
            selectAllFlag = false;
            selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
            for (int i = 0; i < displayAlarms.size(); i++) {
                HashMap<String, String> map = displayAlarms.get(i);
                map.put("clear_flg", "false");
            }
        } else {
            selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_box_select));
            selectAllFlag = true;
            for (int i = 0; i < displayAlarms.size(); i++) {
                HashMap<String, String> map = displayAlarms.get(i);
                map.put("clear_flg", "true");
            }
        }
        countSelectedAlarms();
        if (selectAllFlag && selectedCount == 0) {
            selectAllFlag = false;
            selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
            ToastUtil.showToast(getResources().getString(R.string.no_clear_alarm));
        }
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Recounts the selection so that message 5 can count down from it. It then snapshots the
     * displayed rows into clearTargets and hands the work to clearRunnable on the worker thread.
     */
    private void clearSelectedAlarms() {
        selectedCount = 0;
        countSelectedAlarms();
        clearTargets = new ArrayList<HashMap<String, String>>(displayAlarms);
        workerHandler.post(clearRunnable);
    }

    /**
     * Leaves selection mode and hides the clear bar and the select-all icon; the rows' clear_flg
     * values stay as they are.
     */
    private void cancelClearMode() {
        setSelectMode(false);
        clearLayout.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Acts only when clear-time sort is not already active, so choosing the active option again
     * neither re-sorts nor posts anything. Inside the branch the flag is false, so negating it
     * sets it to true.
     */
    private void sortByClearTime() {
        if (!clearTimeSortEnabled) {
            clearTimeSortBtn.setBackgroundResource(R.drawable.check_box_select);
            alarmLevelSortBtn.setBackgroundResource(R.drawable.check_box_normal);
            occTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
            workerHandler.removeCallbacks(sortLevelRunnable);
            workerHandler.removeCallbacks(sortOccTimeRunnable);
            workerHandler.post(sortClearTimeRunnable);

            clearTimeSortEnabled = !clearTimeSortEnabled;
            alarmLevelSortEnabled = false;
            occTimeSortEnabled = false;
        }

    }

    /**
     * Same pattern as sortByClearTime for the occurred time: updates the three check boxes, leaves
     * only this sort queued and makes its flag the only one set.
     */
    private void sortByOccurredTime() {
        if (!occTimeSortEnabled) {
            occTimeSortBtn.setBackgroundResource(R.drawable.check_box_select);
            alarmLevelSortBtn.setBackgroundResource(R.drawable.check_box_normal);
            clearTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
            workerHandler.removeCallbacks(sortLevelRunnable);
            workerHandler.removeCallbacks(sortClearTimeRunnable);
            workerHandler.post(sortOccTimeRunnable);

            occTimeSortEnabled = !occTimeSortEnabled;
            alarmLevelSortEnabled = false;
            clearTimeSortEnabled = false;
        }

    }

    /**
     * Same pattern for alarm level; the buttons are those of the popup that delivered this click,
     * because these actions are reached only from the popup rows.
     */
    private void sortByAlarmLevel() {
        if (!alarmLevelSortEnabled) {
            alarmLevelSortBtn.setBackgroundResource(R.drawable.check_box_select);
            occTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
            clearTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
            workerHandler.removeCallbacks(sortClearTimeRunnable);
            workerHandler.removeCallbacks(sortOccTimeRunnable);
            workerHandler.post(sortLevelRunnable);

            alarmLevelSortEnabled = true;
            occTimeSortEnabled = false;
            clearTimeSortEnabled = false;
        }

    }

    /**
     * The InverterConfig loading flag serves as the marker that the sort popup is open:
     * showSortPopupWindow sets it, and while it is true another tap on the sort button opens
     * nothing.
     */
    private void toggleSortPopup() {
        if (!InverterConfig.isLoadingFlag()) {
            showSortPopupWindow();
        }
    }

    /**
     * The dialog is built on the first tap and reused, and later taps toggle it between shown and
     * dismissed. On confirm, the picker's date string is split on "-" and its first, second and
     * third parts become the end year, month and day. A string with fewer than three parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private void showEndDatePicker() {
        if (endDatePicker == null) {
            LogUtils.logMessage("FaultActivity before setted of finish date:myStartYear:" + endYear
                    + ",myEndMonthOfYear:" + endMonth + ",myEndDayOfMonth:" + endDay);
            int dialogStyle = MyApplication.getDialogStyle();
            endDatePicker = new DatePickerDialog(context, endYear, endMonth, endDay,
                    11, dialogStyle);

            endDatePicker.setConfirmListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String dateStr = endDatePicker.getDateString();
                    String[] arr = dateStr.split("-");
                    endYear = Integer.parseInt(arr[0]);
                    endMonth = Integer.parseInt(arr[1]);
                    endDay = Integer.parseInt(arr[2]);
                    endDateText.setText(endDatePicker.getDateString());
                    LogUtils.logMessage("FaultActivity after setted of finish date:"
                            + endDatePicker.getDateString());
                }
            });
            endDatePicker.setBackListener(new EndDateCancelListener());
            endDatePicker.show();
        } else {
            if (endDatePicker.isShowing()) {
                endDatePicker.dismiss();
            } else
                endDatePicker.show();
        }
    }

    /**
     * Does nothing, so going back from the end date dialog leaves endYear, endMonth and endDay
     * unchanged.
     */
    private static class EndDateCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Same lazy build-and-toggle as showEndDatePicker, but for the start date. The confirmed
     * string is written unchanged to startDateText after its three parts are parsed into the start
     * fields.
     */
    private void showStartDatePicker() {
        if (startDatePicker == null) {
            LogUtils.logMessage("FaultActivity Set start time:myStartYear:" + startYear
                    + ",myStartMonthOfYear:" + startMonth + ",myStartDayOfMonth:" + startDay);

            int dialogStyle = MyApplication.getDialogStyle();
            startDatePicker = new DatePickerDialog(context, startYear,
                    startMonth, startDay, 11, dialogStyle);

            startDatePicker.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    String startDateStr = startDatePicker.getDateString();
                    LogUtils.logMessage("FaultActivity after setted start date:" + startDateStr);
                    String[] arr = startDateStr.split("-");
                    startYear = Integer.parseInt(arr[0]);
                    startMonth = Integer.parseInt(arr[1]);
                    startDay = Integer.parseInt(arr[2]);
                    startDateText.setText(startDateStr);
                }
            });
            startDatePicker.setBackListener(new StartDateCancelListener());
            startDatePicker.show();
        } else {
            if (startDatePicker.isShowing()) {
                startDatePicker.dismiss();
            } else {
                startDatePicker.show();
            }
        }
    }

    /**
     * Empty back handler: going back from the start date dialog changes none of the start fields.
     */
    private static class StartDateCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Resets the select-all state and switches the page; the history setup itself happens in
     * PageChangeListener.onPageSelected.
     */
    private void showHistoryTab() {
        selectAllFlag = false;
        selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
        viewPager.setCurrentItem(1);
    }

    private void showCurrentTab() {
        selectAllFlag = false;
        selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
        viewPager.setCurrentItem(0);
    }

    /**
     * Result code 200 is set only when at least one clear succeeded; otherwise no result is set
     * and the caller receives the platform default.
     */
    private void closeWithResult() {
        if (dataChanged) {
            setResult(200);
        }
        finish();
    }

    /**
     * Worker task for level sorting. It rebuilds alarms from the displayed rows, so the sort
     * starts from what is on screen, and it bubble-sorts by ascending numeric level. Message 2,
     * sent 500 ms later, copies the result back to the display list and hides the progress dialog.
     */
    Runnable sortLevelRunnable = new Runnable() {
        @Override
        public void run() {
            ProgressUtil.showProgress(
                    getResources().getString(R.string.loading_data), true);
            copyToSourceList();
            for (int i = 0; i < alarms.size() - 1; i++) {
                boolean swapped = false;
                for (int j = 0; j < alarms.size() - i - 1; j++) {
                    HashMap<String, String> current = alarms.get(j);
                    HashMap<String, String> next = alarms.get(j + 1);
                    if (Integer.parseInt(current.get("alarm_level")) > Integer
                            .parseInt(next.get("alarm_level"))) {
                        alarms.set(j, next);
                        alarms.set(j + 1, current);
                        swapped = true;
                    }
                }
                if (!swapped) {
                    break;
                }
            }
            Message mg = new Message();
            mg.what = 2;
            uiHandler.sendMessageDelayed(mg, 500);

        }
    };

    /**
     * Worker task for occurred-time sorting: rebuilds alarms from the displayed rows, orders them
     * newest first by parsed occured_time, and refreshes the lists through a delayed message 2.
     */
    Runnable sortOccTimeRunnable = new Runnable() {
        @Override
        public void run() {
            ProgressUtil.showProgress(
                    getResources().getString(R.string.loading_data), true);
            copyToSourceList();
            for (int i = 0; i < alarms.size() - 1; i++) {
                boolean swapped = false;
                for (int j = 0; j < alarms.size() - i - 1; j++) {
                    HashMap<String, String> current = alarms.get(j);
                    HashMap<String, String> next = alarms.get(j + 1);
                    if (AttrRangeService.parseDateTime(current.get("occured_time")) < AttrRangeService
                            .parseDateTime(next.get("occured_time"))) {
                        alarms.set(j, next);
                        alarms.set(j + 1, current);
                        swapped = true;
                    }
                }
                if (!swapped) {
                    break;
                }
            }
            Message mg = new Message();
            mg.what = 2;
            uiHandler.sendMessageDelayed(mg, 500);

        }
    };

    /**
     * Worker task for clear-time sorting: the same steps as sortOccTimeRunnable but keyed on
     * clear_time, so rows whose clear_time is "0" are compared by whatever parseDateTime returns
     * for that string.
     */
    Runnable sortClearTimeRunnable = new Runnable() {
        @Override
        public void run() {
            ProgressUtil.showProgress(
                    getResources().getString(R.string.loading_data), true);
            copyToSourceList();
            for (int i = 0; i < alarms.size() - 1; i++) {
                boolean swapped = false;
                for (int j = 0; j < alarms.size() - i - 1; j++) {
                    HashMap<String, String> current = alarms.get(j);
                    HashMap<String, String> next = alarms.get(j + 1);
                    if (AttrRangeService.parseDateTime(current.get("clear_time")) < AttrRangeService
                            .parseDateTime(next.get("clear_time"))) {
                        alarms.set(j, next);
                        alarms.set(j + 1, current);
                        swapped = true;
                    }
                }
                if (!swapped) {
                    break;
                }
            }
            Message mg = new Message();
            mg.what = 2;
            uiHandler.sendMessageDelayed(mg, 500);

        }
    };

    // 0:当前告警加载完成 1:历史告警加载完成 2:刷新列表 3:无告警 4:选中状态变化 5:单条告警清除成功
    private Handler uiHandler = new Handler() {
        // The Handler is created with the activity on the main thread, so every branch here runs
        // on the UI thread and may touch views. Worker tasks and the adapters reach the UI only
        // through these messages.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The freshly loaded source list is copied into the list the adapter is bound
                    // to before the adapter is notified.
                    copyToDisplayList();
                    if (currentAlarmList != null) {
                        currentAlarmList.setVisibility(View.VISIBLE);
                    }
                    if (historyAlarmList != null) {
                        historyAlarmList.setVisibility(View.VISIBLE);
                    }
                    if (currentNoneText != null)
                        currentNoneText.setVisibility(View.GONE);
                    if (historyNoneText != null)
                        historyNoneText.setVisibility(View.GONE);
                    // currentAlarmList is set by setupCurrentTab before the query is posted, so
                    // the first result here can bind a new adapter to it.
                    if (currentAdapter == null) {
                        currentAdapter = new AlarmListAdapter(SmartLoggerFaultActivity.this, displayAlarms, true,
                                uiHandler);
                        currentAlarmList.setAdapter(currentAdapter);
                    }
                    // The count is shown in parentheses, so five rows appear as "(5)".
                    alarmCountText.setText("(" + displayAlarms.size() + ")");
                    currentAdapter.notifyDataSetChanged();
                    // May post the active sort to the worker thread, which later sends message 2
                    // to redraw the list in sorted order.
                    updateSortButtons();
                    hideProgress();
                    break;
                // Same as message 0 but for the history list and its adapter, created with the
                // current-alarm argument set to false.
                case 1:
                    copyToDisplayList();
                    if (currentAlarmList != null) {
                        currentAlarmList.setVisibility(View.VISIBLE);
                    }
                    if (historyAlarmList != null) {
                        historyAlarmList.setVisibility(View.VISIBLE);
                    }
                    if (currentNoneText != null)
                        currentNoneText.setVisibility(View.GONE);
                    if (historyNoneText != null)
                        historyNoneText.setVisibility(View.GONE);
                    if (historyAdapter == null) {
                        historyAdapter = new AlarmListAdapter(SmartLoggerFaultActivity.this, displayAlarms, false,
                                uiHandler);
                        historyAlarmList.setAdapter(historyAdapter);
                    }
                    alarmCountText.setText("(" + displayAlarms.size() + ")");
                    historyAdapter.notifyDataSetChanged();
                    updateSortButtons();
                    hideProgress();
                    break;
                // Redraws after a sort or a selection change. The Clear button is clickable only
                // while at least one clearable row is selected, and its label shows the count, for
                // example "(2)".
                case 2:
                    copyToDisplayList();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                        alarmCountText.setText("(" + displayAlarms.size() + ")");
                    }
                    if (historyAdapter != null) {
                        historyAdapter.notifyDataSetChanged();
                        alarmCountText.setText("(" + displayAlarms.size() + ")");
                    }

                    if (selectedCount <= 0) {
                        clearAlarmButton.setClickable(false);
                        clearAlarmButton.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.layout_bt_cant_click));
                    } else {
                        clearAlarmButton.setClickable(true);
                        clearAlarmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_bt));
                    }
                    clearAlarmButton.setText(getResources().getString(R.string.clear_alarm_bt) + "("
                            + selectedCount + ")");
                    hideProgress();
                    break;
                // No alarms or a failed query: both lists are hidden, both empty-state texts are
                // shown and the count is reset to "(0)".
                case 3:
                    if (currentAlarmList != null) {
                        currentAlarmList.setVisibility(View.GONE);
                    }
                    if (historyAlarmList != null) {
                        historyAlarmList.setVisibility(View.GONE);
                    }
                    if (currentNoneText != null)
                        currentNoneText.setVisibility(View.VISIBLE);
                    if (historyNoneText != null)
                        historyNoneText.setVisibility(View.VISIBLE);
                    alarmCountText.setText("(0)");
                    hideProgress();
                    break;
                // Selection change: arg1 is a position in displayAlarms and obj the new clear_flg,
                // "true" or "false". The copy runs first so that the position indexes the current
                // row order. The recount then decides whether Clear is enabled.
                case 4:
                    copyToDisplayList();
                    String selStr = (String) msg.obj;
                    int selPos = msg.arg1;
                    if (currentAdapter != null) {

                        HashMap<String, String> map = displayAlarms.get(selPos);
                        map.put("clear_flg", selStr);
                        currentAdapter.notifyDataSetChanged();
                    } else {
                        HashMap<String, String> map = displayAlarms.get(selPos);
                        map.put("clear_flg", selStr);
                        currentAdapter = new AlarmListAdapter(SmartLoggerFaultActivity.this, displayAlarms, true,
                                uiHandler);
                        currentAlarmList.setAdapter(currentAdapter);
                    }
                    countSelectedAlarms();
                    if (selectedCount <= 0) {
                        clearAlarmButton.setClickable(false);
                        clearAlarmButton.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.layout_bt_cant_click));

                    } else {
                        clearAlarmButton.setClickable(true);
                        clearAlarmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_bt));
                    }
                    clearAlarmButton.setText(getResources().getString(R.string.clear_alarm_bt) + "("
                            + selectedCount + ")");
                    break;
                // obj is the row map whose clear succeeded. List.remove(Object) compares with
                // HashMap.equals, so the first row with equal contents is removed from alarms and
                // then from the display copy.
                case 5:
                    alarms.remove(msg.obj);
                    copyToDisplayList();
                    selectedCount = selectedCount - 1;
                    dataChanged = true;
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    } else {
                        currentAdapter = new AlarmListAdapter(SmartLoggerFaultActivity.this, displayAlarms, true,
                                uiHandler);
                        currentAlarmList.setAdapter(currentAdapter);
                    }
                    alarmCountText.setText("(" + displayAlarms.size() + ")");
                    // The count reaches 0 once every selected row has been cleared: a success
                    // toast is shown and selection mode is left. If some writes failed, for
                    // example two of three succeeded, the count stays at 1 and the button reads
                    // "(1)".
                    if (selectedCount == 0) {
                        ToastUtil.showToast(
                                getResources().getString(
                                        R.string.clear_alarm_success));

                        setSelectMode(false);
                        selectAllFlag = false;
                        selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
                        clearLayout.setVisibility(View.GONE);
                        selectAllButton.setVisibility(View.GONE);
                        uiHandler.sendEmptyMessage(2);
                    } else {
                        if (selectedCount <= 0) {
                            clearAlarmButton.setClickable(false);
                            clearAlarmButton.setBackgroundDrawable(getResources().getDrawable(
                                    R.drawable.layout_bt_cant_click));
                        } else {
                            clearAlarmButton.setClickable(true);
                            clearAlarmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_bt));
                        }
                        clearAlarmButton.setText(getResources().getString(R.string.clear_alarm_bt) + "("
                                + selectedCount + ")");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Counts only rows with both flags set to "true". A row with clear_flg "true" but manual_clear
     * "false" is not counted, and a missing key is treated as not set.
     */
    private void countSelectedAlarms() {
        selectedCount = 0;
        for (int i = 0; i < displayAlarms.size(); i++) {
            Map<String, String> map = displayAlarms.get(i);
            String ableClear = map.get("manual_clear");
            String sel_flg = map.get("clear_flg");
            if (ableClear != null && ableClear.equals("true") && sel_flg != null && sel_flg.equals("true")) {
                selectedCount++;
            }

        }

    }

    /**
     * Runs on the worker thread and clears each alarm in the copy taken by clearSelectedAlarms that
     * is both manually clearable and selected, with one register write per alarm. After a
     * successful write the entry is handed to the UI thread, which removes it from the lists.
     */
    Runnable clearRunnable = new Runnable() {

        @Override
        public void run() {
            ProgressUtil.showProgress(
                    getResources().getString(R.string.clear_alarm), true);
            RegisterWriter writer = new RegisterWriter();
            LogUtils.logMessage("send clear fault command");
            List<HashMap<String, String>> targets = clearTargets;
            for (int i = 0; i < targets.size(); i++) {
                Map<String, String> map = targets.get(i);
                String ableClear = map.get("manual_clear");
                String selFlag = map.get("clear_flg");
                if (ableClear == null || !ableClear.equals("true") || selFlag == null
                        || !selFlag.equals("true")) {
                    continue;
                }
                // The written value is the alarm_id string followed by the reason_id string, so
                // alarm_id "2011" with reason_id "1" gives "20111". Each selected row gets its own
                // write.
                RegisterData data = writer.writeValue(SmartLoggerFaultActivity.this, 42732,
                        2, map.get("alarm_id") + map.get("reason_id"),
                        1, false, 2);
                // Only a successful write sends message 5; a failure shows the error text, and the
                // row stays selected and counted.
                if (data.isSuccess()) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(5, map));
                } else {
                    ToastUtil.showLongToast(data.getErrMsg());
                }

            }
            // Hidden once the loop ends, though the message 5s it sent may still be waiting in the
            // UI queue.
            ProgressUtil.hideProgress();

        }
    };

    /**
     * True when the setting's length, read as text, is "1", "2" or "3"; showAlarmDetail then takes
     * the suggestion and cause from the stored setting instead of "NA".
     */
    private boolean isDisplayableLevel(SettingBean item) {
        return "1".equalsIgnoreCase(item.getLength() + "") || "2".equalsIgnoreCase(item.getLength() + "")
                || "3".equalsIgnoreCase(item.getLength() + "");
    }

    /**
     * Opens AlarmDetailActivity for a row. The stored setting is looked up by the row's ids, and
     * with no stored setting the method only logs. The row's name wins unless it is empty or
     * "NULL". The row's level wins unless it is empty or "1": row level "2" with setting length 3
     * sends "2", but row level "1" sends "3". For other setting lengths, the row's own values are
     * forwarded with "NA" as suggestion and cause.
     */
    private void showAlarmDetail(HashMap<String, String> map, boolean isCurrentAlarm) {
        // Integer.valueOf throws if alarm_id or reason_id is missing or not numeric.
        int alarmIDTmp = Integer.valueOf(map.get("alarm_id"));
        int reasonIDTmp = Integer.valueOf(map.get("reason_id"));
        String occur_time = map.get("occured_time");
        String clear_time = map.get("clear_time");
        String faultID = map.get("fault_id");
        String alarmLevelLog = map.get("alarm_level");
        String alarmNameLog = map.get("alarm_name");
        SettingBean item = alarmService.getAlarmDetail(alarmIDTmp, reasonIDTmp);
        if (item != null) {
            if (isDisplayableLevel(item)) {
                Intent intent = new Intent(SmartLoggerFaultActivity.this, AlarmDetailActivity.class);
                intent.putExtra("device_info", deviceInfo);
                if (isNameValid(alarmNameLog)) {
                    intent.putExtra("alarm_name", alarmNameLog);
                } else {
                    intent.putExtra("alarm_name", item.getName());
                }
                if (!TextUtils.isEmpty(alarmLevelLog) && !"1".equals(alarmLevelLog)) {
                    intent.putExtra("alarm_level", alarmLevelLog);
                } else {
                    intent.putExtra("alarm_level", "" + item.getLength());
                }
                intent.putExtra("alarm_id", "" + item.getType());
                intent.putExtra("reason_id", "" + item.getAddress());
                intent.putExtra("occured_time", occur_time);
                intent.putExtra("clear_time", clear_time);
                intent.putExtra("suggestion", item.getStep());
                intent.putExtra("occur_reason", item.getDefaultValue());
                intent.putExtra("is_current_alarm", isCurrentAlarm);
                intent.putExtra("fault_id", faultID);
                intent.putExtra("isDynamicAdaptation", item.getOrder());
                startActivity(intent);
            } else {
                Intent intent = new Intent(SmartLoggerFaultActivity.this, AlarmDetailActivity.class);
                intent.putExtra("device_info", deviceInfo);
                intent.putExtra("alarm_name", map.get("alarm_name"));
                intent.putExtra("alarm_id", map.get("alarm_id"));
                intent.putExtra("reason_id", map.get("reason_id"));
                intent.putExtra("alarm_level", map.get("alarm_level"));
                intent.putExtra("occured_time", map.get("occured_time"));
                intent.putExtra("clear_time", map.get("clear_time"));
                intent.putExtra("suggestion", "NA");
                intent.putExtra("occur_reason", "NA");
                intent.putExtra("is_current_alarm",
                        isCurrentAlarm);
                intent.putExtra("fault_id", faultID);
                startActivity(intent);
            }
        } else {
            LogUtils.logInfo("SmartLoggerFaultActivity db no data,alarmID:" + alarmIDTmp
                    + ",reasonID:" + reasonIDTmp);
        }

    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        /**
         * Switching pages empties the shared display list and drops the other page's adapter, so
         * the selected page's next load binds a fresh adapter. The sort flags return to occurred
         * time only when a popup exists, because only popup clicks change them.
         */
        @Override
        public void onPageSelected(final int position) {
            View view = pageViews.get(position);
            currentPage = position;
            if (position == 0) {
                historyAdapter = null;
                if (displayAlarms != null) {
                    displayAlarms.clear();
                }
                // setupCurrentTab removes and re-posts the query itself; removing it here as well
                // keeps only one query waiting.
                workerHandler.removeCallbacks(queryRunnable);
                setupCurrentTab(view);

                if (sortPopup != null) {
                    alarmLevelSortEnabled = false;
                    occTimeSortEnabled = true;
                    clearTimeSortEnabled = false;
                }
            } else if (1 == position) {
                currentAdapter = null;
                if (displayAlarms != null) {
                    displayAlarms.clear();
                }
                setupHistoryTab(view);
                if (sortPopup != null) {

                    alarmLevelSortEnabled = false;
                    occTimeSortEnabled = true;
                    clearTimeSortEnabled = false;

                }
            }

        }
    }

    /**
     * Serves the two pre-inflated pages from pageViews. Each page view is also its own key object,
     * so isViewFromObject is a reference comparison, and saveState returns null, so no paging
     * state is kept across recreation.
     */
    class AlarmPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(final View container, final int position, final Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public void finishUpdate(final View container) {
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(final View container, final int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(final View container) {
        }

    }

    /**
     * Prepares the current page and starts a new query. styleCurrentTab must run first because it
     * assigns clearLayout, cancelButton and clearAlarmButton, which the following lines use.
     */
    private void setupCurrentTab(View view) {
        styleCurrentTab(view);

        currentAlarmList = (ListView) view.findViewById(R.id.current_alarm_list);
        setSelectMode(false);
        selectAllButton.setVisibility(View.GONE);
        clearLayout.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        clearAlarmButton.setOnClickListener(this);
        currentAlarmList.setOnItemClickListener(new ItemClickListener());
        bindLongClickListener();

        if (workerHandler != null) {

            workerHandler.removeCallbacks(queryRunnable);
            workerHandler.post(queryRunnable);
        }
    }

    /**
     * Besides colouring the tabs, it looks up the clear bar and its two buttons in the given page
     * view, so those fields point into the current page.
     */
    private void styleCurrentTab(View view) {
        titleText.setText(getResources().getString(R.string.current_alarms_title));
        refreshButton.setVisibility(View.VISIBLE);
        currentTitleText.setTextColor(getResources().getColor(R.color.color_white));
        historyTitleText.setTextColor(getResources().getColor(R.color.color_dark_gray));
        currentTabLayout.setBackgroundColor(getResources().getColor(
                R.color.color_blue));
        historyTabLayout.setBackgroundColor(getResources().getColor(
                R.color.color_light_gray));
        clearLayout = (LinearLayout) view.findViewById(R.id.clear_layout);
        cancelButton = (Button) view.findViewById(R.id.cancel_bt);
        clearAlarmButton = (Button) view.findViewById(R.id.clear_alarm_bt);
    }

    public static void setSelectMode(boolean set) {
        selectMode = set;
    }

    /**
     * A long press enters selection mode, shows the select-all icon and the clear bar, and selects
     * the pressed row through message 4. Returning true consumes the press, so the list does not
     * also deliver an ordinary item click for it.
     */
    private void bindLongClickListener() {
        currentAlarmList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent,
                                           final View view, final int position, final long id) {
                setSelectMode(true);
                selectAllButton.setVisibility(View.VISIBLE);
                Message mg = new Message();
                mg.obj = "true";
                mg.arg1 = position;
                mg.what = 4;
                uiHandler.sendMessage(mg);
                clearLayout.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    /**
     * Used by both lists. Rapid repeat taps are ignored. In selection mode a tap flips the row's
     * clear_flg through message 4; otherwise the row is read from the visible page's list and its
     * detail screen opens, with the current-alarm flag true only for page 0.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (selectMode) {
                HashMap<String, String> tempMap = displayAlarms.get(i);
                String selFlag = tempMap.get("clear_flg");
                Message mg = new Message();
                if (selFlag != null && selFlag.equals("true")) {
                    mg.obj = "false";
                } else {
                    mg.obj = "true";
                }
                mg.arg1 = i;
                mg.what = 4;
                uiHandler.sendMessage(mg);
            } else {
                HashMap<String, String> map = null;
                boolean isCurrentAlarm = false;
                if (viewPager.getCurrentItem() == 0) {
                    // getItemAtPosition returns the adapter's item, which is the map stored in
                    // displayAlarms.
                    map = (HashMap<String, String>) currentAlarmList.getItemAtPosition(i);
                    isCurrentAlarm = true;
                } else if (1 == viewPager.getCurrentItem()) {
                    map = (HashMap<String, String>) historyAlarmList.getItemAtPosition(i);
                }

                if (map != null) {
                    showAlarmDetail(map, isCurrentAlarm);
                } else {
                    LogUtils.logNotice("FaultActivity onItemClickListener map is null");
                }
            }

        }
    }

    /**
     * Inflates a new popup view on every call and points the three check box fields at it, so
     * later sort clicks update this popup's boxes. It then marks the popup as open through the
     * InverterConfig flag and, on the current page, hides the clear-time option and its divider.
     */
    private void showSortPopupWindow() {
        View view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sort, null);
        LinearLayout popLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        //布局自适应
        LayoutUtil.adaptLayout(popLayout);
        alarmLevelSortBtn = (ImageView) view.findViewById(R.id.alarm_level_sort_btn);
        occTimeSortBtn = (ImageView) view.findViewById(R.id.occ_time_sort_btn);
        clearTimeSortBtn = (ImageView) view.findViewById(R.id.clear_time_sort_btn);
        alarmLevelSortLayout = (LinearLayout) view.findViewById(R.id.alarm_level_sort);
        occTimeSortLayout = (LinearLayout) view.findViewById(R.id.occ_time_sort);
        clearTimeSortLayout = (LinearLayout) view.findViewById(R.id.clear_time_sort);

        LinearLayout divider = (LinearLayout) view.findViewById(R.id.sort_divider);

        alarmLevelSortLayout.setOnClickListener(this);
        occTimeSortLayout.setOnClickListener(this);
        clearTimeSortLayout.setOnClickListener(this);

        if (alarmLevelSortEnabled) {
            alarmLevelSortBtn.setSelected(true);
        }

        if (occTimeSortEnabled) {
            occTimeSortBtn.setSelected(true);

        }
        if (clearTimeSortEnabled) {
            clearTimeSortBtn.setSelected(true);

        }

        sortPopup = new DelayedDismissPopupWindow(this);
        sortPopup.setBackgroundDrawable(new BitmapDrawable());
        sortPopup.setTouchable(true);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setContentView(view);
        sortPopup.setWidth(LayoutParams.WRAP_CONTENT);
        sortPopup.setHeight(LayoutParams.WRAP_CONTENT);

        // Anchored below the sort bar, shifted up by a distance scaled by LayoutUtil from -3.
        sortPopup.showAsDropDown(sortLayout, 0, LayoutUtil.scaleSize(-3));
        LayoutUtil.adaptLayout(popLayout);

        sortPopup.update();
        InverterConfig.setLoadingFlag(true);
        if (alarmLevelSortEnabled) {
            alarmLevelSortBtn.setBackgroundResource(R.drawable.check_box_select);
        } else {
            alarmLevelSortBtn.setBackgroundResource(R.drawable.check_box_normal);
        }

        if (occTimeSortEnabled) {
            occTimeSortBtn.setBackgroundResource(R.drawable.check_box_select);
        } else {
            occTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
        }

        if (clearTimeSortEnabled) {
            clearTimeSortBtn.setBackgroundResource(R.drawable.check_box_select);
        } else {
            clearTimeSortBtn.setBackgroundResource(R.drawable.check_box_normal);
        }

        if (viewPager.getCurrentItem() == 0) {
            clearTimeSortLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the shared progress dialog only when it is showing, so the handler branches can call
     * it unconditionally.
     */
    private void hideProgress() {
        if (isProgressShowing()) {
            ProgressUtil.hideProgress();
        }
    }

    private boolean isProgressShowing() {

        return ProgressUtil.isShowing();
    }

    /**
     * Passes the display list itself, with fixed arguments, to AlarmNavigator.goToAlarmFilter.
     */
    public void queryHistoryAlarms() {
        AlarmNavigator.goToAlarmFilter(this,
                1, 0, true,
                displayAlarms);
    }

    /**
     * Prepares the history page: tab colours, date buttons and the zero-padded range texts. Month
     * 3 and day 12 give "03" and "12". The page then hands off to queryHistoryAlarms.
     */
    private void setupHistoryTab(View view) {
        titleText.setText(getResources().getString(R.string.history_alarms_title));
        currentTitleText.setTextColor(getResources().getColor(R.color.color_dark_gray));
        historyTitleText.setTextColor(getResources().getColor(R.color.color_white));
        currentTabLayout.setBackgroundColor(getResources().getColor(R.color.color_light_gray));
        historyTabLayout.setBackgroundColor(getResources().getColor(R.color.color_blue));
        selectAllButton.setVisibility(View.GONE);

        historyAlarmList = (ListView) view.findViewById(R.id.history_alarm_list);
        startDateButton = (ImageButton) view.findViewById(R.id.start_date_bt);
        endDateButton = (ImageButton) view.findViewById(R.id.end_date_bt);
        startDateText = (TextView) view.findViewById(R.id.start_data_tx);
        endDateText = (TextView) view.findViewById(R.id.end_data_tx);
        startDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        StringBuffer startDate = new StringBuffer(startYear + "-");
        if (startMonth <= 9) {
            startDate.append("0" + startMonth + "-");
        } else {
            startDate.append(startMonth + "-");
        }
        if (startDay <= 9) {
            startDate.append("0" + startDay);
        } else {
            startDate.append(startDay);
        }
        StringBuffer endDate = new StringBuffer(endYear + "-");
        if (endMonth <= 9) {
            endDate.append("0" + endMonth + "-");
        } else {
            endDate.append(endMonth + "-");
        }
        if (endDay <= 9) {
            endDate.append("0" + endDay);
        } else {
            endDate.append(endDay);
        }
        startDateText.setText(startDate);
        endDateText.setText(endDate);
        historyAlarmList.setOnItemClickListener(new ItemClickListener());

        queryHistoryAlarms();
    }

    /**
     * Views and services are released, and open date dialogs are dismissed so no dialog window
     * outlives the activity. Pending query and sort tasks are removed and the worker's looper
     * quits; a task already running continues until it returns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager = null;
        backButton = null;
        currentTabLayout = null;
        historyTabLayout = null;
        currentTitleText = null;
        historyTitleText = null;
        startDateButton = null;
        endDateButton = null;
        startDateText = null;
        endDateText = null;
        sortButton = null;
        titleText = null;
        sortPopup = null;
        alarmLevelSortBtn = null;
        occTimeSortBtn = null;
        clearTimeSortBtn = null;
        calendar = null;
        currentAlarmList = null;
        historyAlarmList = null;
        if (alarmService != null) {
            alarmService.release();
        }
        alarmService = null;
        pageViews = null;
        mainLayout = null;
        currentAdapter = null;
        if (startDatePicker != null) {
            if (startDatePicker.isShowing()) {
                startDatePicker.dismiss();
            }
        }
        if (endDatePicker != null) {
            if (endDatePicker.isShowing()) {
                endDatePicker.dismiss();
            }
        }
        startDatePicker = null;
        endDatePicker = null;

        sortLayout = null;

        if (workerHandler != null) {
            workerHandler.removeCallbacks(queryRunnable);
            workerHandler.removeCallbacks(sortClearTimeRunnable);
            workerHandler.removeCallbacks(sortLevelRunnable);
            workerHandler.removeCallbacks(sortOccTimeRunnable);
            workerHandler.getLooper().quit();
        }
        workerHandler = null;
        sortPopup = null;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first back event of a press is handled. While the popup marker is set and a
        // popup exists, back dismisses the popup instead of leaving.
        if ((KeyEvent.KEYCODE_BACK == keyCode) && (event.getRepeatCount() == 0)) {
            if (InverterConfig.isLoadingFlag()
                    && (sortPopup != null)) {
                sortPopup.dismiss();
            } else {
                closeWithResult();
            }

        }

        // Every key event is reported as handled, so none reaches the default activity handling.
        return true;
    }

    /**
     * Copies row references, not row contents, from alarms into the adapter-bound list, keeping
     * that list object whenever it exists.
     */
    private void copyToDisplayList() {
        if (displayAlarms != null) {
            displayAlarms.clear();
        } else {
            displayAlarms = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < alarms.size(); i++) {
            displayAlarms.add(alarms.get(i));
        }
    }

    /**
     * Rebuilds alarms from what is displayed, so a sort works on the displayed set, including
     * entries already removed after a successful clear.
     */
    private void copyToSourceList() {
        if (alarms != null) {
            alarms.clear();
        } else {
            alarms = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < displayAlarms.size(); i++) {
            alarms.add(displayAlarms.get(i));
        }
    }

    /**
     * Applies register text to rows whose alarm_id is one of "1107" to "1114"; each id reads its
     * own address, 24 above the previous one, so "1109" reads 20048. The text is split on "|" and
     * passed to applyNameAndLevel. The parameter shadows the currentAlarmList field, and only the
     * parameter is used.
     */
    protected void applyAlarmNames(List<HashMap<String, String>> currentAlarmList) {
        for (int i = 0; i < currentAlarmList.size(); i++) {
            HashMap<String, String> mapTmp = currentAlarmList.get(i);
            if ("1107".equals(mapTmp.get("alarm_id"))) {
                String alarmMsgInfo = queryAlarmText(20000);
                List<String> values = Arrays.asList(InverterConfig.trimToEmpty(alarmMsgInfo).split(
                        "\\|"));
                applyNameAndLevel(alarmMsgInfo, mapTmp, values.toArray(new String[values.size()]));
            } else if ("1108".equals(mapTmp.get("alarm_id"))) {
                String alarmMsgInfo = queryAlarmText(20024);
                List<String> values = Arrays.asList(InverterConfig.trimToEmpty(alarmMsgInfo).split(
                        "\\|"));
                applyNameAndLevel(alarmMsgInfo, mapTmp, values.toArray(new String[values.size()]));
            } else if ("1109".equals(mapTmp.get("alarm_id"))) {
                String alarmMsgInfo = queryAlarmText(20048);
                List<String> values = Arrays.asList(InverterConfig.trimToEmpty(alarmMsgInfo).split(
                        "\\|"));
                applyNameAndLevel(alarmMsgInfo, mapTmp, values.toArray(new String[values.size()]));
            } else if ("1110".equals(mapTmp.get("alarm_id"))) {
                String alarmMsgInfo = queryAlarmText(20072);
                List<String> values = Arrays.asList(InverterConfig.trimToEmpty(alarmMsgInfo).split(
                        "\\|"));
                applyNameAndLevel(alarmMsgInfo, mapTmp, values.toArray(new String[values.size()]));
            } else if ("1111".equals(mapTmp.get("alarm_id"))) {
                String alarmMsgInfo = queryAlarmText(20096);
                List<String> values = Arrays.asList(InverterConfig.trimToEmpty(alarmMsgInfo).split(
                        "\\|"));
                applyNameAndLevel(alarmMsgInfo, mapTmp, values.toArray(new String[values.size()]));
            } else if ("1112".equals(mapTmp.get("alarm_id"))) {
                String alarmMsgInfo = queryAlarmText(20120);
                List<String> values = Arrays.asList(InverterConfig.trimToEmpty(alarmMsgInfo).split(
                        "\\|"));
                applyNameAndLevel(alarmMsgInfo, mapTmp, values.toArray(new String[values.size()]));
            } else if ("1113".equals(mapTmp.get("alarm_id"))) {
                String alarmMsgInfo = queryAlarmText(20144);
                List<String> values = Arrays.asList(InverterConfig.trimToEmpty(alarmMsgInfo).split(
                        "\\|"));
                applyNameAndLevel(alarmMsgInfo, mapTmp, values.toArray(new String[values.size()]));
            } else if ("1114".equals(mapTmp.get("alarm_id"))) {
                String alarmMsgInfo = queryAlarmText(20168);
                List<String> values = Arrays.asList(InverterConfig.trimToEmpty(alarmMsgInfo).split(
                        "\\|"));
                applyNameAndLevel(alarmMsgInfo, mapTmp, values.toArray(new String[values.size()]));
            }
        }
    }

    /**
     * Two parts are taken as level then name, for example "2|Name" sets level "2" and name "Name".
     * Any other count sets only the level from the first part, so "3" or "2|A|B" set level only.
     * Split always returns at least one element, so index 0 exists, and an empty text yields one
     * empty part that isLevelValid rejects.
     */
    private void applyNameAndLevel(String alarmMsgInfo, HashMap<String, String> mapTmp, String[] tmpStrs) {
        if (2 == tmpStrs.length) {
            if (isNameValid(tmpStrs[1])) {
                mapTmp.put("alarm_name", tmpStrs[1]);
            }
            if (isLevelValid(tmpStrs[0])) {
                mapTmp.put("alarm_level", tmpStrs[0]);
            }
        } else {
            if (isLevelValid(tmpStrs[0])) {
                mapTmp.put("alarm_level", tmpStrs[0]);
            }
        }
    }

    /**
     * Rejects null, the empty string and the literal "NULL" that unknown-alarm rows carry as their
     * name.
     */
    private boolean isNameValid(String name) {
        if (!TextUtils.isEmpty(name) && !"NULL".equals(name)) {
            return true;
        }

        return false;
    }

    private boolean isLevelValid(String level) {
        if (!TextUtils.isEmpty(level)) {
            return true;
        }

        return false;
    }

    /**
     * Reads the text at the given register address through the application's connection manager.
     * On a null or failed read it returns "1|NULL", which applyNameAndLevel turns into level "1"
     * while leaving the name unchanged.
     */
    private String queryAlarmText(int msgAddr) {
        RegisterData data = MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress(this, msgAddr, 24, 14, 1);
        if (data != null && data.isSuccess()) {
            return data.getData();
        }

        return "1|NULL";
    }
}
