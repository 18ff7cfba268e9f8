/*
 * Shows current or history alarm lists, narrowed by alarm level and device, and opens a detail
 * screen for a tapped row. For current alarms, fetchData waits for other loaders, rebuilds the
 * device map and downloads active alarms, either in one bulk request or per device, into
 * currentAlarms. It then posts refreshMsgWhat so uiHandler copies them into alarmList and redraws.
 * History is paged ten records per page: historyRunnable loads page 1 and historyMoreRunnable
 * loads pageIndex on the workHandler thread, fill historyAlarms and post message 5, which draws
 * the page. Static flags (alarmBusy, historyRunning, historyMoreRunning, activityVisible) are
 * shared by every instance and read by other loaders, and stop, back and destroy clear the history
 * flags.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.ConfigBean;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.AlarmDetailActivity;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.ui.adapter.AlarmListAdapter;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.AlarmFilterPopup.FilterCallback;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.AlarmNavigator;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 多级联动列表_告警信息等级列表
 *
 */
public class AlarmLevelListInfoActivity extends BaseAutoRefreshenActivity
    implements View.OnClickListener, FilterCallback {
    // activity context
    private Context context = null;
    /**
     * Static device lists grouped by type code; resetDeviceLists clears them on each
     * initDeviceData call and classifyDevice refills them. Being static, they are shared by every
     * instance of this screen and survive it being recreated.
     */
    private static List<DeviceInfo> sun2000V1Devices = new ArrayList<DeviceInfo>();
    /**
     * Receives devices whose type code is 32772 or 32776; buildDeviceGroups lists it when
     * non-empty.
     */
    private static List<DeviceInfo> sun2000V2Devices = new ArrayList<DeviceInfo>();
    /**
     * Receives devices whose type code is 32779.
     */
    private static List<DeviceInfo> sun2000HaDevices = new ArrayList<DeviceInfo>();
    /**
     * Receives devices whose type code is 32781; addExtraGroups lists it after the main groups.
     */
    private static List<DeviceInfo> sun2000V2R2UsDevices = new ArrayList<DeviceInfo>();
    /**
     * Receives devices whose type code is 32788; addExtraGroups lists it after the group for
     * 32781.
     */
    private static List<DeviceInfo> sun2000V2R2C01Devices = new ArrayList<DeviceInfo>();
    /**
     * Receives devices whose type code is 32774.
     */
    private static List<DeviceInfo> sun2000V2R2Devices = new ArrayList<DeviceInfo>();
    /**
     * Receives devices whose type code is 32778.
     */
    private static List<DeviceInfo> sun2000V2R2FeDevices = new ArrayList<DeviceInfo>();
    /**
     * Cleared with the other lists; when it holds devices, buildDeviceGroups appends it before
     * every other type group.
     */
    private static List<DeviceInfo> sun2000Devices = new ArrayList<DeviceInfo>();
    /**
     * Receives devices whose type code is 32773; addExtraGroups lists it when non-empty.
     */
    private static List<DeviceInfo> sun8000Devices = new ArrayList<DeviceInfo>();
    public final int historyMsgWhat = 2;

    /**
     * Message code for a failed history download; uiHandler hides the list and footer, shows the
     * no-data text, and in current mode schedules the next auto refresh.
     */
    private final int errorMsgWhat = 3;

    /**
     * Static flag that fetchData sets before it rebuilds current alarms and that the refresh
     * branch of uiHandler clears. While it is true, dealAlarmSuccess builds a fresh adapter
     * instead of notifying the old one.
     */
    private static boolean alarmBusy = false;

    /**
     * Static flag that is set at the end of onStart and cleared in onPause; fetchData returns at
     * once and restoreCachedList leaves alarmList untouched while it is false.
     */
    private static boolean activityVisible;

    /**
     * Message code that fetchData posts after rebuilding currentAlarms; uiHandler swaps them into
     * alarmList when they changed, clears alarmBusy and schedules the next refresh.
     */
    private final int refreshMsgWhat = 7;

    // alarm title image
    private ImageView backButton = null;

    // select button image
    private ImageView skipButton = null;

    /**
     * Footer with total count, page counter and page buttons; showLoadedData shows it, while
     * dealErrorMessage and current mode in onCreate hide it.
     */
    private RelativeLayout historyLayout = null;

    // alarm title text
    private TextView titleView = null;

    // no data
    private TextView noDataText = null;

    // history next
    private TextView historyGoButton = null;

    // history back
    private TextView historyBackButton = null;

    // history page
    private TextView historyGoText = null;

    /**
     * Page count, ceil(totalCount / 10), recomputed by both history runnables: 25 records give 3
     * pages, 30 give 3, 0 give 0.
     */
    private int totalPages = 0;

    /**
     * 1-based history page; the page buttons, pull gestures and jump dialog change it before
     * posting historyMoreRunnable, which downloads whatever value it holds when it runs.
     */
    private int pageIndex = 1;

    /**
     * Record count that FileTransfer.getFrameTotal returns for the chosen time range; the footer
     * shows it and totalPages is derived from it.
     */
    private int totalCount = 0;

    /**
     * Read from the intent in the history branch of onStart; when true, onFilter takes its
     * single-device branch.
     */
    private boolean isDevice;

    // alarm list
    private MyListView alarmListView = null;

    // current adapter
    private AlarmListAdapter currentAdapter = null;

    // detail info
    private ArrayList<ConfigBean> alarmInfoList = null;

    // selected
    private ArrayList<HashMap<String, String>> alarmInfoSelected = null;

    // AttributeRange service
    private AttrRangeService alarmService = null;

    // total count
    private TextView totalNumText = null;

    /**
     * Message code that uiHandler answers by opening the alarm clean screen with type, level and
     * alarmInfoList.
     */
    private int exportMsgWhat = 1;

    // alarm type: current? history
    private int type;

    // alarm level
    private int level;

    /**
     * Start of the history time range as text from the intent extra startDatePremier; each history
     * run converts it with HexConvertUtil.timeRangeToEpochSeconds using last argument 0.
     */
    private String startDate = null;

    /**
     * End of the range from endDatePremier; converted the same way but with last argument 1.
     */
    private String endDate = null;

    /**
     * Device number text from the intent; each history run parses it with Integer.parseInt and
     * casts it to a byte for the frame head, so a null or non-numeric value throws inside the
     * runnable.
     */
    private String deviceNum = null;

    /**
     * Static flag that historyRunnable sets before its download and that message 5, onStop, the
     * back button and onDestroy clear. historyMoreRunnable and waitForFragments poll it for up to
     * 10 s before forcing it off.
     */
    private static boolean historyRunning = false;

    /**
     * Static flag for historyMoreRunnable; historyRunnable and waitForFragments poll it the same
     * way before starting their own requests.
     */
    private static boolean historyMoreRunning = false;

    /**
     * Device type name from the intent; normalizeDeviceType or resolveDeviceType maps it to the
     * catalog spelling before the alarm catalog lookup.
     */
    private String selectedDeviceType = null;

    /**
     * True when the intent carries a pre-filtered selection. Then msg_alarm_success only hides
     * progress and turns off pull gestures, and filterAlarms keeps the level flags from the intent
     * instead of deriving one from level.
     */
    private boolean alarmListSelected;

    // current/Alarm type
    private int alarmTypeCurr;

    // history Alarm type
    private int alarmTypeHis;

    // list in group
    private ArrayList<String> groupList = null;

    // list in item
    private ArrayList<List<DeviceInfo>> itemList = null;

    // alarm info list
    private ArrayList<HashMap<String, String>> alarmList = null;

    /**
     * When true, filterByLevelFlags returns every row unchanged; it comes from the intent or is
     * set by filterAlarms when level is 0.
     */
    private boolean allFlag;

    /**
     * Keeps rows whose alarm_level is "1"; set from the intent or by filterAlarms when level is 1.
     */
    private boolean criticalFlag;

    /**
     * Keeps rows whose alarm_level is "2"; set from the intent or by filterAlarms when level is 2.
     */
    private boolean majorFlag;

    /**
     * Keeps rows whose alarm_level is "3"; set from the intent or by filterAlarms when level is 3.
     */
    private boolean minorFlag;

    private boolean warningFlag;

    /**
     * Device number that current-alarm rows must match in filterByDeviceNum; the value "-1" skips
     * that filter and keeps rows of every device.
     */
    private String selectDeviceNum;

    /**
     * Chooses the last argument of the history request's DeviceInfo: 0 when true, 1 when false;
     * both history runnables apply the same rule.
     */
    private boolean timeFlag;

    /**
     * Rows of the history page built on the worker thread; message 5 copies them into alarmList
     * through copyHistoryToList, and onCreate may replace the list with the application's cached
     * one.
     */
    ArrayList<HashMap<String, String>> historyAlarms = new ArrayList<HashMap<String, String>>();

    /**
     * Current-alarm rows rebuilt by fetchData on each refresh; the refresh branch of uiHandler
     * compares them with alarmList and copies them in only when they differ.
     */
    ArrayList<HashMap<String, String>> currentAlarms = new ArrayList<HashMap<String, String>>();

    /**
     * Adapter for history pages; showLoadedData creates a new one for every page it draws.
     */
    private AlarmListAdapter listAdapter = null;

    // dialog
    private Dialog dialog = null;

    // dialog
    private CustomViewDialog jumpDialog = null;

    // jump page
    private View jumpView = null;

    // alarm page
    private EditText pageInput = null;

    // all device alarm
    private Map<DeviceInfo, ArrayList<HashMap<String, String>>> deviceAlarmMap = new HashMap<DeviceInfo, ArrayList<HashMap<String, String>>>();

    /**
     * Handler on the background thread named "fault" that onCreate starts; both history runnables
     * run there one after another, and onDestroy quits its looper.
     */
    private Handler workHandler = null;

    // alarm info
    private Handler uiHandler = new Handler() {
        // Runs each message on the thread that created uiHandler, which is the thread constructing
        // this activity. It routes by message code, and any exception is caught and logged so a
        // bad message does not end the screen.
        @Override
        public void dispatchMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Posted by filterByLevel once onCreate has narrowed the passed list to the chosen
                // level.
                if (msg.what == R.string.msg_alarm_success) {
                    LogUtils.logInfo("msg_alarm_succes###########listItem" + alarmList);
                    LogUtils.logInfo("msg_alarm_succes###########listItem##alarmListSelected" + alarmListSelected);
                    // With a pre-selected list, onStart already bound the adapter, so only the
                    // progress and pull gestures are turned off here.
                    if (!alarmListSelected) {
                        dealAlarmSuccess();
                    } else {
                        hideProgress();
                        alarmListView.setPullLoadEnable(false);
                        alarmListView.setPullRefreshEnable(false);
                    }
                } else if (msg.what == exportMsgWhat) {
                    // The cast holds because onCreate sets context to this activity.
                    AlarmNavigator.goToAlarmClean((Activity)context, type, level, false, alarmInfoList);
                } else if (msg.what == 5) {
                    // Code 5 means a history page was built; both history flags are cleared only
                    // after the page is drawn, so loaders polling them resume after the rows are
                    // on screen.
                    showLoadedData();
                    setHistoryRunning(false);
                    setHistoryMoreRunning(false);
                } else if (msg.what == errorMsgWhat) {
                    // A failed request replaces the list with the no-data text, whichever mode is
                    // active.
                    dealErrorMessage();
                    // Only current mode schedules another auto refresh after an error; history
                    // mode waits for the next page action.
                    if (alarmTypeCurr == 0) {
                        // auto refresh when error
                        scheduleRefresh();
                    }
                } else if (msg.what == refreshMsgWhat) {
                    // The rows are compared. A refresh that returns the same alarms leaves the
                    // shown list as it is.
                    boolean isAlarmSame = false;
                    // ArrayList.equals compares row maps pair by pair and HashMap.equals compares
                    // their entries, so two refreshes that return the same rows in the same order
                    // count as the same.
                    if (alarmList != null && currentAlarms != null && alarmList.equals(currentAlarms)) {
                        isAlarmSame = true;
                    }
                    // The log reads currentAlarms.size(), which throws if filterAlarms returned
                    // null; the surrounding catch logs that and skips the rest of this branch.
                    if (alarmList != null) {
                        LogUtils.logInfo("AUTOREFRESHEN###########listItem" + alarmList.size() + "listItemCurrTmp:"
                            + currentAlarms.size());
                    }
                    // Requires current mode, this activity on top and changed rows; otherwise the
                    // new rows stay in currentAlarms and the shown list is left as it is.
                    if (alarmTypeCurr == 0 && isAlarmListVisible() && !isAlarmSame) {
                        // Groups are copied first, then rows are restored, then the list is drawn,
                        // so the adapter redraws with both updated.
                        copyGroupsToView();
                        restoreCachedList();
                        dealAlarmSuccess();
                    }
                    // Busy is cleared before rescheduling so the next fetchData run can mark
                    // itself busy again.
                    setAlarmBusy(false);
                    scheduleRefresh();
                }
            } catch (Exception error) {
                // Exceptions from any branch, for example a null view after onDestroy, end here
                // and the message is dropped.
                LogUtils.logInfo("handler Exception alarmlevel:" + error.getMessage());
            }
        }

        // Hides list and footer, shows the no-data text, and ends any running pull-refresh or
        // load-more animation of the list.
        private void dealErrorMessage() {
            if (alarmListView != null) {
                alarmListView.setVisibility(View.GONE);
            }
            if (historyLayout != null) {
                historyLayout.setVisibility(View.GONE);
            }

            if (noDataText != null) {
                LogUtils.logInfo("dealErrorMessage######222####listItem" + alarmList);
                noDataText.setVisibility(View.VISIBLE);
            }

            // exception
            hideProgress();
            // Runs without a null check, so it relies on alarmListView still being set; after
            // onDestroy it throws and the outer catch logs it.
            alarmListView.stopRefresh();
            alarmListView.stopLoadMore();
        }

        // Draws a history page: copies historyAlarms into alarmList, shows the footer, sets the
        // counter to pageIndex/totalPages (for example 2/3) and the total text, then updates the
        // page buttons.
        private void showLoadedData() {
            // Must run first so the new adapter below is built on the freshly copied rows.
            copyHistoryToList();
            hideProgress();
            if (historyLayout != null) {
                historyLayout.setVisibility(View.VISIBLE);
            }
            if (totalNumText != null) {
                totalNumText.setVisibility(View.VISIBLE);
            }
            if (historyGoButton != null) {
                historyGoButton.setVisibility(View.VISIBLE);
            }
            if (historyBackButton != null) {
                historyBackButton.setVisibility(View.VISIBLE);
            }
            if (noDataText != null) {
                noDataText.setVisibility(View.GONE);
            }
            if (alarmList != null) {
                // Builds a new adapter per page with false as the third argument, where current
                // mode passes true.
                listAdapter = new AlarmListAdapter(AlarmLevelListInfoActivity.this, alarmList, false, uiHandler);
                alarmListView.setAdapter(listAdapter);
                // String concatenation gives, for page 2 of 3, the text "2/3".
                historyGoText.setText(pageIndex + "/" + totalPages);
                historyGoText.setVisibility(View.VISIBLE);
                // set total
                totalNumText.setText(getResources().getString(R.string.total) + totalCount
                    + getResources().getString(R.string.piece));
                totalNumText.setVisibility(View.VISIBLE);
                // Buttons are recomputed after pageIndex and totalPages are final for this page.
                updatePageButtons();
            }
            alarmListView.stopRefresh();
            alarmListView.stopLoadMore();
        }

        // Draws current alarms when this screen is on top: an empty list shows the no-data text,
        // otherwise the list is shown and bound. Progress is hidden and pull gestures turned off
        // in every case, since current mode has no paging.
        private void dealAlarmSuccess() {
            // When another activity is on top nothing is drawn, but progress still ends below so
            // no spinner stays open.
            if (alarmList != null && isAlarmListVisible()) {
                if (alarmList.size() == 0) {
                    if (noDataText != null) {
                        LogUtils.logInfo("dealAlarmSuccess######222####listItem" + alarmList);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                    if (alarmListView != null) {
                        alarmListView.setVisibility(View.GONE);
                    }
                } else {
                    if (noDataText != null) {
                        noDataText.setVisibility(View.GONE);
                    }
                    if (alarmListView != null) {
                        alarmListView.setVisibility(View.VISIBLE);
                    }

                    // The first draw creates the adapter; afterwards a fresh one is made while
                    // onShow2 reports busy, and otherwise the existing adapter is notified.
                    if (currentAdapter == null) {
                        currentAdapter = new AlarmListAdapter(AlarmLevelListInfoActivity.this, alarmList, true, uiHandler);
                        alarmListView.setAdapter(currentAdapter);
                    } else if (onShow2()) {
                        currentAdapter = new AlarmListAdapter(AlarmLevelListInfoActivity.this, alarmList, true, uiHandler);
                        alarmListView.setAdapter(currentAdapter);
                    } else {
                        currentAdapter.notifyDataSetChanged();
                    }
                }
            }
            // Runs whether or not anything was drawn, so a refresh that finds the screen hidden
            // still clears the spinner.
            hideProgress();
            alarmListView.setPullLoadEnable(false);
            alarmListView.setPullRefreshEnable(false);
        }
    };

    // history run or hisrun more
    Runnable historyRunnable = new Runnable() {
        // Loads history page 1 on the worker thread. It waits for other loaders, marks itself
        // running, derives totals and pages, downloads page 1, then builds rows and posts message
        // 5, or posts errorMsgWhat if the device reported an error.
        @Override
        public void run() {
            // First waits up to 10 s for the isAlarmRunning flag, which waitForFaultRun forces off
            // on timeout.
            waitForFaultRun();
            int i = 0;
            // Polls historyMoreRunning every 500 ms, at most 20 times (10 s); the last pass forces
            // the flag off and re-enables sending so this run can proceed.
            while (isHistoryMoreRunning() && i < 20) {
                InverterConfig.setLoading(false, 739);
                i++;
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException error) {
                    LogUtils.logInfo("sleep wait " + "AlarmLevelListInfoActivity HisMorerun end:" + error.getMessage());
                }
                if (i >= 20) {
                    LogUtils.logInfo("wait AlarmLevelListInfoActivity HisMorerun end over 10s." + "");
                    setHistoryMoreRunning(false);
                    MyApplication.setCanSend(true);
                }
            }

            // Marked running before any request so fetchData's waitForFragments holds off until
            // message 5 clears the flag.
            setHistoryRunning(true);
            // Any spinner left from another step is hidden before the loading spinner is shown.
            hideProgress();
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            LogUtils.logInfo("historyRun" + "####" + "ProgressUtil.show");

            // Clearing affects only the worker's buffer; the shown rows live in alarmList and
            // change only when message 5 copies this list.
            historyAlarms.clear();

            // The catalog expects its own spelling of the type; names it does not know pass
            // through unchanged.
            String alarmDevice = normalizeDeviceType(selectedDeviceType);

            // Integer.parseInt throws on a null or non-numeric number; the byte cast keeps the low
            // 8 bits, so 300 would become 44.
            FrameHead.setHead((byte)Integer.parseInt(deviceNum));

            // get total count
            String startDateString = startDate;

            String endDateString = endDate;

            // Start and end are converted by the same call with 30 as the second argument; only
            // the last argument, 0 for start and 1 for end, differs.
            String startDateNumber = HexConvertUtil.timeRangeToEpochSeconds(startDateString, 30, 0);
            String endDateNumber = HexConvertUtil.timeRangeToEpochSeconds(endDateString, 30, 1);

            // The fully qualified name is needed because the imported DeviceInfo is a different
            // class.
            com.huawei.pv.inverterapp.update.DeviceInfo info;
            if (timeFlag) {
                info = new com.huawei.pv.inverterapp.update.DeviceInfo(startDateNumber, endDateNumber, 0);
            } else {
                info = new com.huawei.pv.inverterapp.update.DeviceInfo(startDateNumber, endDateNumber, 1);
            }
            // Pages round up: 25 records give 25 % 10 = 5, so 25 / 10 + 1 = 3 pages; 30 records
            // give exactly 30 / 10 = 3.
            totalCount = FileTransfer.getFrameTotal(AlarmLevelListInfoActivity.this, "0xA2", info);
            if (totalCount % 10 == 0) {
                totalPages = (totalCount / 10);
            } else {
                totalPages = (totalCount / 10) + 1;
            }
            // A run of this runnable restarts from page 1, whatever page was shown before.
            pageIndex = 1;

            byte[] responseBytes = null;
            // Downloads the page held in pageIndex, here 1, of the record set selected by info.
            responseBytes = FileTransfer.downloadFileFrom(AlarmLevelListInfoActivity.this,
                "0xA2", info, true, pageIndex);

            // A result with exactly one entry may carry the device's error instead of an alarm.
            List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(responseBytes, false);
            boolean isSuccess = true;
            WarnInfo warnInfo = null;
            int warnInfoSize = warnInfoList.size();
            // Only a single-entry result is checked; with zero entries the loop below adds nothing
            // and an empty page is drawn.
            if (1 == warnInfoSize) {
                warnInfo = warnInfoList.get(0);
                if (warnInfo != null) {
                    isSuccess = checkResponse(isSuccess, warnInfo);
                }
            }
            if (isSuccess) {
                // The cast needs getActiveWarns to return an ArrayList; any other List type would
                // throw ClassCastException here.
                buildAlarmRecords(alarmDevice, (ArrayList<WarnInfo>)warnInfoList, warnInfoSize);
            } else {
                // Reached only when checkResponse found error text, so warnInfo and its register
                // data are non-null.
                sendErrorMessage(warnInfo);
            }
        }

        // Resets the frame head to 0 and posts errorMsgWhat with the device's error text; nothing
        // is posted after onDestroy because uiHandler is null then.
        private void sendErrorMessage(WarnInfo warnInfo) {
            FrameHead.setHead((byte)0);
            Message message = new Message();
            message.obj = warnInfo.getRegisterData().getErrMsg();
            message.what = errorMsgWhat;
            if (uiHandler != null) {
                uiHandler.sendMessage(message);
            }
        }

        // Returns false when the entry's register data holds an error message, else the passed
        // value unchanged; null register data counts as no error.
        private boolean checkResponse(boolean isSuccess, WarnInfo warnInfo) {
            if (warnInfo.getRegisterData() != null) {
                if (warnInfo.getRegisterData().getErrMsg() != null) {
                    isSuccess = false;
                }
            }
            return isSuccess;
        }

        // Maps the type name to the catalog spelling ignoring case: the spaced and unspaced forms
        // of the logger name both become the unspaced form, and other known names get their
        // mixed-case form. Unknown names are returned unchanged.
        private String normalizeDeviceType(String alarmDevice) {
            if ("Smart Logger".equalsIgnoreCase(alarmDevice) || "SmartLogger".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "SmartLogger";
            } else if ("SUN2000".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "Sun2000";
            } else if ("SUN8000".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "Sun8000";
            } else if ("PID".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "PID";
            }
            return alarmDevice;
        }

        // Turns each record into a row map keyed alarm_id, reason_id, alarm_name, occured_time,
        // alarm_level, clear_time, device_type, manual_clear, warn_no, clear_flg and fault_id. It
        // then resets the frame head, reads display names and posts message 5.
        private void buildAlarmRecords(String alarmDevice, ArrayList<WarnInfo> warnInfoList,  int warnInfoSize) {
            for (int index = 0; index < warnInfoSize; index++) {
                
                // Records without a warn id or reason id are skipped before any parsing.
                if (TextUtils.isEmpty(warnInfoList.get(index).getWarnId())||TextUtils.isEmpty(warnInfoList.get(index).getReasonId())) {
                	continue;
                }
                // parseInt and parseLong throw on non-numeric text; nothing in this runnable
                // catches that, so the run ends without posting a message.
                int alarm_id = Integer.parseInt(warnInfoList.get(index).getWarnId());
                int reason_id = Integer.parseInt(warnInfoList.get(index).getReasonId());
                long occured_time = Long.parseLong(warnInfoList.get(index).getStartTime());
                long clear_time = Long.parseLong(warnInfoList.get(index).getEndTime());
                String alarmLevel = warnInfoList.get(index).getWarnName();
                String warn_no = warnInfoList.get(index).getWarnNo();
                String faultId = warnInfoList.get(index).getExtraArg();
                // A fault id of "0" is treated the same as none and stored as an empty string.
                if (TextUtils.isEmpty(faultId) || "0".equals(faultId)) {
                    faultId = "";
                }
                // The catalog lookup uses both ids, both times and the normalized device type.
                List<SettingBean> alarmList =
                    alarmService.getAlarmListForDevice(alarm_id, reason_id, occured_time, clear_time, alarmDevice);
                // Exactly one catalog match takes the catalog's id, address, name and times; zero
                // or several matches keep the raw record instead.
                if (1 == alarmList.size()) {
                    int alarmType = alarmList.get(0).getType();
                    HashMap<String, String> tmp = new HashMap<String, String>();
                    tmp.put("alarm_id", alarmType + "");
                    tmp.put("reason_id", alarmList.get(0).getAddress() + "");
                    tmp.put("alarm_name", alarmList.get(0).getName());
                    tmp.put("occured_time", alarmList.get(0).getMinValue());
                    tmp.put("alarm_level", alarmLevel);
                    tmp.put("clear_time", alarmList.get(0).getMaxValue() + "");
                    tmp.put("device_type", alarmList.get(0).getDescription());
                    // The catalog unit text ADMC marks the alarm as manually cleared; any other or
                    // empty unit gives false.
                    if (!TextUtils.isEmpty(alarmList.get(0).getUnit())
                        && alarmList.get(0).getUnit().equals("ADMC")) {
                        tmp.put("manual_clear", "true");
                    } else {
                        tmp.put("manual_clear", "false");
                    }
                    tmp.put("warn_no", warn_no);
                    tmp.put("clear_flg", "false");
                    tmp.put("fault_id", faultId);
                    historyAlarms.add(tmp);
                } else {
                    // Unmatched records keep raw ids, the name "NULL" and times formatted by
                    // AttrRangeService.formatDateTime.
                    HashMap<String, String> tmp = new HashMap<String, String>();
                    tmp.put("alarm_id", alarm_id + "");
                    tmp.put("reason_id", reason_id + "");
                    tmp.put("alarm_name", "NULL");

                    // Unmatched records keep the raw times formatted as dates, whereas matched
                    // rows take the catalog's min and max values.
                    tmp.put("occured_time", AttrRangeService.formatDateTime(occured_time));
                    tmp.put("alarm_level", alarmLevel);

                    tmp.put("clear_time", AttrRangeService.formatDateTime(clear_time));
                    // add activity data
                    tmp.put("device_type", alarmDevice);
                    tmp.put("manual_clear", "false");
                    tmp.put("warn_no", warn_no);
                    tmp.put("clear_flg", "false");
                    tmp.put("fault_id", faultId);
                    // Unmatched records are kept only when their level text is 1, 2 or 3; matched
                    // records are kept at any level.
                    if (reportMessage(alarmLevel)) {
                        historyAlarms.add(tmp);
                    }
                }
            }
            // Resets the frame head set at the start of the run before the name lookups.
            FrameHead.setHead((byte)0);
            // Name lookup stays on this worker thread because each id from 1107 to 1114 costs a
            // 500 ms sleep and a register read.
            translateAlarmNames(historyAlarms);

            // uiHandler is null after onDestroy, so a page that finishes after the screen is gone
            // is dropped.
            Message message = new Message();
            message.what = 5;
            if (uiHandler != null) {
                uiHandler.sendMessage(message);
            }
        }
    };

    /**
     * Loads the page held in pageIndex for next, previous, jump and pull gestures; unlike
     * historyRunnable it keeps pageIndex and, for matched rows, takes the level from the catalog
     * unless the id is one of 1107 to 1114.
     */
    Runnable historyMoreRunnable = new Runnable() {
        // Posted by every paging action after both runnables have been removed from workHandler.
        @Override
        public void run() {
            // Waits up to 10 s for the isAlarmRunning flag first.
            waitForFaultRun();
            // Then waits up to 10 s for a first-page load still marked running, so the two
            // requests do not overlap unless that wait times out.
            waitHistoryIdle();
            boolean isSuccess = true;
            // Marked running before the download so historyRunnable and fetchData's waits hold
            // off.
            setHistoryMoreRunning(true);
            hideProgress();
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            LogUtils.logInfo("historyRunMore" + "####" + "ProgressUtil.show");

            // Only the worker buffer is cleared; the page on screen stays until message 5 arrives.
            historyAlarms.clear();

            // Unlike normalizeDeviceType, this mapping also lists PIDV2.
            String alarmDevice = resolveDeviceType();

            // Same parse and byte cast as in historyRunnable, so a non-numeric device number
            // throws here too.
            FrameHead.setHead((byte)Integer.parseInt(deviceNum));
            String startDateString = startDate;

            String endDateString = endDate;

            String startDateNumber = HexConvertUtil.timeRangeToEpochSeconds(startDateString, 30, 0);
            String endDateNumber = HexConvertUtil.timeRangeToEpochSeconds(endDateString, 30, 1);

            com.huawei.pv.inverterapp.update.DeviceInfo info;
            if (timeFlag) {
                info = new com.huawei.pv.inverterapp.update.DeviceInfo(startDateNumber, endDateNumber, 0);
            } else {
                info = new com.huawei.pv.inverterapp.update.DeviceInfo(startDateNumber, endDateNumber, 1);
            }
            // Totals are recomputed on every page request, so the counter and button limits follow
            // the device's current record count.
            totalCount = FileTransfer.getFrameTotal(AlarmLevelListInfoActivity.this, "0xA2", info);
            if (totalCount % 10 == 0) {
                totalPages = (totalCount / 10);
            } else {
                totalPages = (totalCount / 10) + 1;
            }

            // Downloads whatever page pageIndex holds now; callers set it before posting.
            byte[] responseBytes =
                FileTransfer.downloadFileFrom(AlarmLevelListInfoActivity.this, "0xA2", info, true, pageIndex);

            List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(responseBytes, false);
            WarnInfo warnInfo = null;
            int warnInfoSize = warnInfoList.size();
            // As in historyRunnable, only a single-entry result can be treated as a device error.
            if (1 == warnInfoSize) {
                warnInfo = warnInfoList.get(0);
                if (warnInfo != null) {
                    isSuccess = checkResponse(isSuccess, warnInfo);
                }
            }
            if (isSuccess) {
                buildAlarmRecords(alarmDevice, (ArrayList<WarnInfo>)warnInfoList, warnInfoSize);
            } else {
                sendErrorMessage(warnInfo);
            }
        }

        // Polls historyRunning every 500 ms, at most 20 times (10 s); the last pass forces it off
        // and re-enables sending.
        private void waitHistoryIdle() {
            int index = 0;
            while (isHistoryRunning() && index < 20) {
                InverterConfig.setLoading(false, 17);
                index++;
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException error) {
                    LogUtils.logInfo("sleep wait " + "AlarmLevelListInfoActivity Hisrun end:" + error.getMessage());
                }
                if (index >= 20) {
                    LogUtils.logInfo("wait AlarmLevelListInfoActivity Hisrun end over 10s." + "");
                    setHistoryRunning(false);
                    MyApplication.setCanSend(true);
                }
            }
        }

        // Resets the frame head and posts the device's error text under errorMsgWhat; reached only
        // with a non-null entry that has error text.
        private void sendErrorMessage(WarnInfo warnInfo) {
            FrameHead.setHead((byte)0);
            Message message = new Message();
            message.obj = warnInfo.getRegisterData().getErrMsg();
            message.what = errorMsgWhat;
            if (uiHandler != null) {
                uiHandler.sendMessage(message);
            }
        }

        // Builds page rows like historyRunnable's builder, except that matched rows take
        // alarm_level from the catalog's length unless the id is 1107 to 1114. ADMC is checked
        // through isManualClearCode.
        private void buildAlarmRecords(String alarmDevice, ArrayList<WarnInfo> warnInfoList, int warnInfoSize) {
            for (int index = 0; index < warnInfoSize; index++) {
                if (TextUtils.isEmpty(warnInfoList.get(index).getWarnId())
                    || TextUtils.isEmpty(warnInfoList.get(index).getReasonId())) {
                    continue;
                }
                int alarm_id = Integer.parseInt(warnInfoList.get(index).getWarnId());
                int reason_id = Integer.parseInt(warnInfoList.get(index).getReasonId());
                long occured_time = Long.parseLong(warnInfoList.get(index).getStartTime());
                long clear_time = Long.parseLong(warnInfoList.get(index).getEndTime());
                String alarmLevel = warnInfoList.get(index).getWarnName();
                String warn_no = warnInfoList.get(index).getWarnNo();
                String faultId = warnInfoList.get(index).getExtraArg();
                if (TextUtils.isEmpty(faultId) || "0".equals(faultId)) {
                    faultId = "";
                }
                List<SettingBean> alarmList =
                    alarmService.getAlarmListForDevice(alarm_id, reason_id, occured_time, clear_time, alarmDevice);
                if (1 == alarmList.size()) {
                    int alarmType = alarmList.get(0).getType();
                    HashMap<String, String> tmp = new HashMap<String, String>();
                    tmp.put("alarm_id", alarmType + "");
                    tmp.put("reason_id", alarmList.get(0).getAddress() + "");
                    tmp.put("alarm_name", alarmList.get(0).getName());
                    tmp.put("occured_time", alarmList.get(0).getMinValue());
                    // Ids 1107 to 1114 keep the level reported by the device, since their names
                    // and levels are read from registers later.
                    if (isDeviceAlarmId(alarmType)) {
                        tmp.put("alarm_level", alarmLevel);
                    } else {
                        // Other matched ids use the catalog entry's length as the level, turned
                        // into text.
                        tmp.put("alarm_level", alarmList.get(0).getLength() + "");
                    }
                    tmp.put("clear_time", alarmList.get(0).getMaxValue() + "");
                    tmp.put("device_type", alarmList.get(0).getDescription());
                    // Same ADMC rule as the inline check in historyRunnable.
                    if (isManualClearCode(alarmList.get(0).getUnit())) {
                        tmp.put("manual_clear", "true");
                    } else {
                        tmp.put("manual_clear", "false");
                    }
                    tmp.put("warn_no", warn_no);
                    tmp.put("clear_flg", "false");
                    tmp.put("fault_id", faultId);
                    historyAlarms.add(tmp);
                } else {
                    HashMap<String, String> tmp = new HashMap<String, String>();
                    tmp.put("alarm_id", alarm_id + "");
                    tmp.put("reason_id", reason_id + "");
                    tmp.put("alarm_name", "NULL");

                    tmp.put("occured_time", AttrRangeService.formatDateTime(occured_time));
                    tmp.put("alarm_level", alarmLevel);

                    tmp.put("clear_time", AttrRangeService.formatDateTime(clear_time));
                    // add activity data
                    tmp.put("device_type", alarmDevice);
                    tmp.put("manual_clear", "false");
                    tmp.put("warn_no", warn_no);
                    tmp.put("clear_flg", "false");
                    tmp.put("fault_id", faultId);
                    if (reportMessage(alarmLevel)) {
                        historyAlarms.add(tmp);
                    }
                }
            }
            FrameHead.setHead((byte)0);
            translateAlarmNames(historyAlarms);

            Message message = new Message();
            message.arg1 = alarmList.size();
            message.what = 5;
            if (uiHandler != null) {
                uiHandler.sendMessage(message);
            }
        }

        // Returns false only when the single entry's register data carries an error message.
        private boolean checkResponse(boolean isSuccess, WarnInfo warnInfo) {
            if (warnInfo.getRegisterData() != null) {
                if (warnInfo.getRegisterData().getErrMsg() != null) {
                    isSuccess = false;
                }
            }
            return isSuccess;
        }

        // Reads selectedDeviceType and maps known names, ignoring case, to the catalog spelling,
        // PIDV2 included; unknown names pass through unchanged.
        private String resolveDeviceType() {
            String alarmDevice = selectedDeviceType;
            if ("Smart Logger".equalsIgnoreCase(alarmDevice) || "SmartLogger".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "SmartLogger";
            } else if ("SUN2000".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "Sun2000";
            } else if ("SUN8000".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "Sun8000";
            } else if ("PID".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "PID";
            } else if ("PIDV2".equalsIgnoreCase(alarmDevice)) {
                alarmDevice = "PIDV2";
            }
            return alarmDevice;
        }
    };

    /**
     * Stores the new intent so onStart, which reads getIntent, sees the new extras when this
     * instance is brought back instead of recreated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /**
     * Starts the worker thread and service, finds the views, then reads the launch bundle. Current
     * mode takes the cached or passed list, narrows it to the chosen level and starts auto
     * refresh. History mode takes the passed history list and hides the filter button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_logger_alarm_detail_layout);
        context = this;
        // Each creation starts its own thread; onDestroy quits its looper and drops pending
        // runnables.
        HandlerThread handlerThread = new HandlerThread("fault");
        handlerThread.start();
        // Runnables posted to workHandler run one at a time on the new thread, in posting order.
        workHandler = new Handler(handlerThread.getLooper());

        // The service is kept for the screen's lifetime and released in onDestroy.
        alarmService = new AttrRangeService(this, context);
        alarmList = new ArrayList<HashMap<String, String>>();
        groupList = new ArrayList<String>();
        itemList = new ArrayList<List<DeviceInfo>>();
        initViews();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing extra leaves deviceInfo null; the first item click then looks the
                // device up by name.
                deviceInfo = (DeviceInfo)bundle.getSerializable("deviceInfo");
                type = bundle.getInt("type");
                level = bundle.getInt("level");
                selectDeviceNum = bundle.getString("selectDeviceNum");
                alarmTypeCurr = type;
                // Current mode needs type 0 and an alarmTypeHis other than 1; anything else is
                // treated as history.
                if ((type == 0) && (1 != bundle.getInt("alarmTypeHis"))) {
                    // The application's cached list wins over the bundle's list when it exists.
                    if (MyApplication.getParamList() != null) {
                        historyAlarms = MyApplication.getParamList();
                        copyHistoryToList();
                    } else {
                        alarmList = (ArrayList<HashMap<String, String>>)bundle.getSerializable("currAlarmList");
                    }
                    // Both casts assume the bundle holds these serialized types; a missing key
                    // gives null.
                    groupList = (ArrayList<String>)bundle.getSerializable("currGroupList");
                    itemList = (ArrayList<List<DeviceInfo>>)bundle.getSerializable("currItemList");
                    skipButton.setBackgroundResource(R.drawable.selector_filter_btn_backgroud);
                    titleView.setText(getResources().getString(R.string.current_alarms_title));
                    historyLayout.setVisibility(View.GONE);
                    // Filters in place and posts msg_alarm_success, so the narrowed list is drawn
                    // by uiHandler.
                    filterByLevel(level);

                    // Passes 10000 to the base class's refresh interval before loading starts.
                    setRefreshInterval(10000);
                    // Starts the base class's load, which leads to fetchData on refresh.
                    loadDataWithDialog(false);
                } else {
                    // History rows come from the bundle; a later onStart with formFilter set
                    // replaces them with a fresh download.
                    alarmList = (ArrayList<HashMap<String, String>>)bundle.getSerializable("alarmInfoHistoryList");
                    skipButton.setBackgroundResource(R.drawable.selector_filter_popup_btn_backgroud);
                    // Filtering is not offered in this history entry path.
                    skipButton.setVisibility(View.GONE);
                    titleView.setText(getResources().getString(R.string.history_alarms_title));
                }
                // Created for every launch with a bundle and passed to the alarm clean screen by
                // exportMsgWhat.
                alarmInfoList = new ArrayList<ConfigBean>();
            }
        }
    }

    /**
     * Marks the screen invisible so fetchData and restoreCachedList stop touching the list while
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    /**
     * Returns alarmBusy; dealAlarmSuccess builds a new adapter while it is true.
     */
    public static boolean onShow2() {
        return alarmBusy;
    }

    /**
     * Written by fetchData, the refresh handler and the back button.
     */
    public static void setAlarmBusy(boolean alarmBusy1) {
        alarmBusy = alarmBusy1;
    }

    /**
     * Polled by historyMoreRunnable and waitForFragments.
     */
    public static boolean isHistoryRunning() {
        return historyRunning;
    }

    /**
     * Set by historyRunnable and cleared by message 5, onStop, back and onDestroy.
     */
    public static void setHistoryRunning(boolean historyRunning1) {
        AlarmLevelListInfoActivity.historyRunning = historyRunning1;
    }

    /**
     * Polled by historyRunnable and waitForFragments.
     */
    public static boolean isHistoryMoreRunning() {
        return historyMoreRunning;
    }

    /**
     * Set by historyMoreRunnable and cleared in the same places as historyRunning.
     */
    public static void setHistoryMoreRunning(boolean historyMoreRunning1) {
        AlarmLevelListInfoActivity.historyMoreRunning = historyMoreRunning1;
    }

    /**
     * Enables the page buttons, disabling back on the first page and next on the last one.
     */
    private void updatePageButtons() {
        // Both buttons are first enabled, so a state left from an earlier page is undone before
        // the limits are applied.
        historyBackButton.setClickable(true);
        historyGoButton.setClickable(true);
        historyBackButton.setEnabled(true);
        historyGoButton.setEnabled(true);
        // With 0 pages and page 1 both buttons end disabled, since 1 <= 1 and 1 >= 0; with 3 pages
        // on page 2 both stay enabled.
        if (pageIndex <= 1) {
            historyBackButton.setClickable(false);
            historyBackButton.setEnabled(false);
        }
        // Compares with >= so a pageIndex beyond totalPages also disables the next button.
        if (pageIndex >= totalPages) {
            historyGoButton.setClickable(false);
            historyGoButton.setEnabled(false);
        }
    }

    /**
     * Re-reads the stored intent each time the screen starts. alarmTypeCurr 0 means current mode
     * with an optional pre-selected list; otherwise, when alarmTypeHis is 1, history parameters
     * are read and a page-1 load is queued only if formFilter is true.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onNewIntent keeps this intent up to date, so a reused screen sees the latest extras
        // here.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle;
            // Defaults to 1, so an intent without this extra goes to the history branch.
            int alarmType = intent.getIntExtra("alarmTypeCurr", 1);
            bundle = intent.getExtras();
            // Current mode reads the selection only when alarmListSelected is true; otherwise the
            // lists from onCreate stay as they are.
            if (alarmType == 0) {
                if (bundle != null) {
                    // The flag decides whether uiHandler and filterAlarms treat the list as a
                    // fixed selection.
                    alarmListSelected = bundle.getBoolean("alarmListSelected");
                    alarmTypeCurr = 0;
                    if (alarmListSelected) {
                        // The four level flags arrive with the selection; filterAlarms then uses
                        // them as they are.
                        allFlag = bundle.getBoolean("allFlag");
                        criticalFlag = bundle.getBoolean("criticalFlag");
                        majorFlag = bundle.getBoolean("majorFlag");
                        minorFlag = bundle.getBoolean("minorFlag");
                        // The extra key is spelled "waringFlag".
                        warningFlag = bundle.getBoolean("waringFlag");
                        selectDeviceNum = bundle.getString("selectDeviceNum");
                        alarmInfoSelected =
                            (ArrayList<HashMap<String, String>>)bundle.getSerializable("alarmInfoSelected");
                        // Groups come from the intent here, while onCreate read them from the
                        // bundle.
                        groupList = (ArrayList<String>)intent.getSerializableExtra("currGroupList");
                        itemList = (ArrayList<List<DeviceInfo>>)intent.getSerializableExtra("currItemList");
                        // A null selection shows the no-data text; a non-null one is bound to the
                        // list even when it is empty.
                        if (alarmInfoSelected != null) {
                            if (currentAdapter == null) {
                                currentAdapter =
                                    new AlarmListAdapter(AlarmLevelListInfoActivity.this, alarmInfoSelected, true,
                                        uiHandler);
                                alarmListView.setAdapter(currentAdapter);
                            } else {
                                currentAdapter.notifyDataSetChanged();
                            }
                            if (alarmInfoSelected.size() == 0) {
                                noDataText.setVisibility(View.VISIBLE);
                                alarmListView.setVisibility(View.GONE);
                            }
                            // After the adapter is bound to the passed list, the field is replaced
                            // by a copy of the application's cached list, which later filter calls
                            // pass on.
                            alarmInfoSelected = new ArrayList<HashMap<String, String>>();
                            // ArrayList.addAll throws NullPointerException if getParamList returns
                            // null.
                            alarmInfoSelected.addAll(MyApplication.getParamList());
                        } else {
                            // A missing selection also falls back to the cached list and shows the
                            // no-data text.
                            alarmInfoSelected = new ArrayList<HashMap<String, String>>();
                            alarmInfoSelected.addAll(MyApplication.getParamList());
                            LogUtils.logInfo("dealAlarmSuccess" + "######" + "3333" + "####" + "listItem" + alarmList);
                            noDataText.setVisibility(View.VISIBLE);
                            alarmListView.setVisibility(View.GONE);
                        }
                    }
                }
                titleView.setText(getResources().getString(R.string.current_alarms_title));
            } else {
                // History parameters are read only when alarmTypeHis is 1; other intents leave
                // them untouched.
                if ((bundle != null) && (1 == bundle.getInt("alarmTypeHis"))) {
                    // Historical filters
                    boolean formFilter = intent.getBooleanExtra("formFilter", false);

                    // From here on the screen counts as history mode for error handling, onFilter
                    // and item clicks.
                    alarmTypeCurr = 1;

                    // Read with a false default, unlike the current branch, which reads it from
                    // the bundle.
                    alarmListSelected = intent.getBooleanExtra("alarmListSelected", false);
                    alarmTypeHis = intent.getIntExtra("alarmTypeHis", 0);
                    timeFlag = intent.getBooleanExtra("timeFlag", false);
                    isDevice = intent.getBooleanExtra("isDevice", false);
                    startDate = intent.getStringExtra("startDatePremier");
                    endDate = intent.getStringExtra("endDatePremier");
                    deviceNum = intent.getStringExtra("selectDeviceNum");
                    selectedDeviceType = intent.getStringExtra("selectedDeviceType");

                    // The history intent uses the keys groupList and itemList, not the
                    // curr-prefixed keys of current mode.
                    groupList = (ArrayList<String>)intent.getSerializableExtra("groupList");
                    itemList = (ArrayList<List<DeviceInfo>>)intent.getSerializableExtra("itemList");
                    titleView.setText(getResources().getString(R.string.history_alarms_title));
                    titleView.postInvalidate();
                    if (workHandler != null) {
                        // Without formFilter the extras are stored but nothing is loaded, so
                        // coming back to the screen keeps the shown page.
                        if (!formFilter) {
                            return;
                        }
                        LogUtils.logInfo("######" + " is get default " + "historyRun on Page 1");
                        // Removing both runnables drops pending page loads, so the fresh page-1
                        // load is next in line.
                        workHandler.removeCallbacks(historyMoreRunnable);
                        workHandler.removeCallbacks(historyRunnable);
                        // Loads page 1 with the new range, type and device.
                        workHandler.post(historyRunnable);
                        if (intent != null) {
                            // Clears the flag in the stored intent so a later onStart does not
                            // reload the same search.
                            intent.putExtra("formFilter", false);
                        }
                    }
                }
            }
        }
        // Not reached when the history branch returns early, so activityVisible then keeps the
        // false set by onPause.
        activityVisible = true;
    }

    /**
     * init views.
     */
    private void initViews() {
        // Finds views, wires the page buttons, the page-jump dialog and pull gestures, then sets
        // the initial button state and refresh time.
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        // Adjusts the root layout before child views are looked up.
        LayoutUtil.adaptLayout(mainLayout);
        // Back, title and filter views sit inside the shared header layout.
        backButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        alarmListView = (MyListView)findViewById(R.id.current_alarm_list);
        skipButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        skipButton.setVisibility(View.VISIBLE);
        noDataText = (TextView)findViewById(R.id.no_data_text);
        historyLayout = (RelativeLayout)findViewById(R.id.layout_history_totalnum);
        totalNumText = (TextView)findViewById(R.id.text_history_totalnum);
        historyGoButton = (TextView)findViewById(R.id.image_history_go);
        // The next and previous buttons only change pageIndex and post historyMoreRunnable;
        // updatePageButtons keeps them disabled at the ends.
        historyGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });
        historyBackButton = (TextView)findViewById(R.id.image_history_back);
        historyBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goPrevPage();
            }
        });
        // Tapping the page counter opens a dialog to jump to a typed page number.
        historyGoText = (TextView)findViewById(R.id.text_history_go);
        skipButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // A new dialog and input view are inflated on each tap.
        historyGoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // JumpPage
                jumpView = LayoutInflater.from(AlarmLevelListInfoActivity.this).inflate(R.layout.jump_page, null);
                pageInput = (EditText)jumpView.findViewById(R.id.alarm_page);
                // The right button is the set action; the dialog cannot be cancelled by touching
                // outside it.
                jumpDialog =
                    new CustomViewDialog(AlarmLevelListInfoActivity.this, getString(R.string.dialog_title), jumpView,
                        getResources().getString(R.string.cancel), getResources().getString(R.string.set_str), true,
                        true) {
                        @Override
                        public void onRightClick() {
                            // The hint shows the valid range, e.g. "[1,3]" for three pages.
                            String alamMsg =
                                getString(R.string.input_range_hint_tv) + "[1," + totalPages + "]";
                                       // Starts at 0, which is outside the accepted range.
                                       int inputPage = 0;
                            try {
                                // Non-numeric input throws and shows the hint; out-of-range input
                                // shows it too, and both return before dismiss so the dialog stays
                                // open.
                                inputPage = Integer.parseInt(pageInput.getText().toString().trim());
                                // With 0 pages no number passes, so jumping is impossible.
                                if (inputPage >= 1 && inputPage <= totalPages) {
                                    jumpToPage(inputPage);
                                } else {
                                    ToastUtil.showToast(alamMsg);
                                    return;
                                }
                            } catch (Exception error) {
                                // Invalid entry
                                LogUtils.logInfo("jumpToAlarmPage>>>>>>>>>>>>>" + error.toString());
                                ToastUtil.showToast(alamMsg);
                                return;
                            }
                            // The input is cleared only after a valid jump.
                            pageInput.setText("");
                            dismiss();
                        }
                    };
                // Must be set before show so the back key does not close the dialog.
                jumpDialog.setCancelable(false);
                jumpDialog.show();
            }
        });
        // Row taps open the detail screen through AlarmItemClickListener.
        alarmListView.setOnItemClickListener(new AlarmItemClickListener());

        // Both gestures start enabled; in current mode the first gesture turns itself off and
        // dealAlarmSuccess turns both off.
        alarmListView.setPullLoadEnable(true);
        alarmListView.setPullRefreshEnable(true);
        // Pull gestures act only in history mode, which is alarmTypeHis 1.
        alarmListView.setXListViewListener(new MyListView.OnRefreshListener() {

            // Pulling down moves back one page.
            @Override
            public void onRefresh() {
                // On page 1 there is no previous page, so only a toast and the refresh time are
                // shown.
                if (alarmTypeHis == 1) {
                    if (pageIndex > 1) {
                        if (workHandler != null) {
                            // Decremented before posting, since historyMoreRunnable reads
                            // pageIndex when it runs; page 3 becomes 2.
                            pageIndex--;
                            workHandler.removeCallbacks(historyRunnable);
                            workHandler.removeCallbacks(historyMoreRunnable);
                            workHandler.post(historyMoreRunnable);
                        }
                    } else {
                        // top
                        ToastUtil.showToast(getResources().getString(R.string.frist_page_data));
                        // Updates the list's refresh-time label under the same preferences key as
                        // updateRefreshTime.
                        AlarmNavigator.refreshListTime(alarmListView, "refalarmhistorylisttime", (Activity)context);
                    }
                    // The stored refresh time advances on every history pull, whether or not a
                    // page was loaded.
                    updateRefreshTime();
                } else {
                    // not refresh
                    alarmListView.setPullRefreshEnable(false);
                }
            }

            // Pulling up moves forward one page.
            @Override
            public void onLoadMore() {
                // Outside history mode this gesture turns itself off below.
                if (alarmTypeHis == 1) {
                    // Pulling up goes to the next page and stops once pageIndex reaches totalPages.
                    if (pageIndex >= totalPages) {
                        // already end
                        ToastUtil.showToast(getResources().getString(R.string.no_more_data));
                        AlarmNavigator.refreshListTime(alarmListView, "refalarmhistorylisttime", (Activity)context);
                    } else {
                        if (workHandler != null) {
                            // Incremented before posting: on page 2 of 3 it becomes 3 and the
                            // runnable downloads page 3.
                            pageIndex++;
                            workHandler.removeCallbacks(historyRunnable);
                            workHandler.removeCallbacks(historyMoreRunnable);
                            workHandler.post(historyMoreRunnable);
                        }
                    }
                    // The stored time is updated after the decision, as in onRefresh.
                    updateRefreshTime();
                } else {
                    // not load
                    alarmListView.setPullLoadEnable(false);
                }
            }
        });
        // Sets the button state for the initial values, page 1 of 0 pages, which disables both
        // buttons.
        updatePageButtons();
        // Shows the last stored refresh time when the screen opens.
        updateRefreshTime();
    }

    /**
     * updateRefreshTime
     */
    private void updateRefreshTime() {
        // Shows the time saved by the previous call, then stores now as "yyyy-MM-dd HH:mm"; on the
        // first call nothing is stored yet, so now is shown.
        if (alarmListView != null) {
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Read before the write below, so the label reflects the previous refresh rather than
            // this one.
            String time = preferences.getString("refalarmhistorylisttime", null);
            long timestamp = System.currentTimeMillis();
            // Uses the default locale and time zone for formatting.
            String timePoint = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp));
            editor.putString("refalarmhistorylisttime", timePoint);
            // commit writes synchronously on the calling thread and returns only after the write.
            editor.commit();
            // A stored time wins over now, so the label lags one refresh behind.
            if (time != null) {
                alarmListView.setRefreshTime(time);
            } else {
                alarmListView.setRefreshTime(timePoint);
            }
        }
    }

    /**
     * Removes rows whose alarm_level differs from the requested level in place, then posts
     * msg_alarm_success; level 0 or a null list skips the filter and only posts. A non-numeric or
     * missing level throws NumberFormatException.
     */
    private void filterByLevel(int level1) {
        // select all
        if (level1 == 0 || alarmList == null) {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(R.string.msg_alarm_success);
            }
            return;
        }

        // Iterator.remove deletes during the loop without ConcurrentModificationException.
        for (Iterator<HashMap<String, String>> iterator = alarmList.iterator(); iterator.hasNext();) {
            HashMap<String, String> map = iterator.next();
            // Level 2 keeps only rows with alarm_level "2".
            if (Integer.parseInt(map.get("alarm_level")) != level1) {
                iterator.remove();
            }
        }
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(R.string.msg_alarm_success);
        }
    }

    /**
     * Adds nothing to the base class's resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears both history flags so other loaders stop waiting on a screen that has stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logInfo("alarmlevellist" + " onStop");
        // A runnable still running keeps going, but waiters no longer see its flag set.
        setHistoryRunning(false);
        setHistoryMoreRunning(false);
    }

    /**
     * Stops auto refresh, drops pending messages and nulls uiHandler so background posts are
     * skipped, quits the worker looper, clears the flags, releases the service and drops view
     * references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logInfo("alarmlevellist" + " onDestroy");
        // Stops the base class's refresh loop before the handlers are torn down.
        stopAutoRefresh();
        if (uiHandler != null) {
            // Each known code is removed from the queue before the handler reference is dropped.
            uiHandler.removeMessages(refreshMsgWhat);
            uiHandler.removeMessages(R.string.msg_alarm_success);
            uiHandler.removeMessages(exportMsgWhat);
            uiHandler.removeMessages(5);
            uiHandler.removeMessages(errorMsgWhat);
            // Runnables test uiHandler for null before posting, so results that arrive later are
            // dropped.
            uiHandler = null;
        }
        if (workHandler != null) {
            workHandler.removeCallbacks(historyRunnable);
            workHandler.removeCallbacks(historyMoreRunnable);
            // Looper.quit discards runnables not yet started; one already running finishes its
            // current steps.
            workHandler.getLooper().quit();
            workHandler = null;
        }
        // Both flags are cleared so loaders on other screens stop waiting.
        setHistoryRunning(false);
        setHistoryMoreRunning(false);

        backButton = null;
        skipButton = null;
        historyLayout = null;
        titleView = null;
        alarmListView = null;
        currentAdapter = null;
        alarmInfoList = null;
        alarmInfoSelected = null;
        // The release is guarded because onCreate may not have created the service.
        if (alarmService != null) {
            alarmService.release();
        }
        alarmService = null;
        historyGoText = null;
        totalNumText = null;
        listAdapter = null;
    }

    /**
     * onClick.
     *
     */
    @Override
    public void onClick(View v) {
        // page jump
        switch (v.getId()) {
            // back
            case R.id.back_bt:
                // Back clears all three static flags before finishing, so no loader keeps waiting
                // on this screen.
                setAlarmBusy(false);
                setHistoryRunning(false);
                setHistoryMoreRunning(false);
                finish();
                break;
            // Select button.
            case R.id.skip_layout:
                // The filter button delegates to onFilter, which picks the filter screen and its
                // arguments.
                onFilter();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the detail screen for a tapped row. It fills deviceInfo by name when needed, looks up
     * the catalog entry, and passes catalog values when the entry's level is 1 to 3, otherwise the
     * row's own values with NA text.
     */
    class AlarmItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * onItemClick.
         *
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // this prevent double click
            if (ClickDebouncer.isRapidClick()) {
                return;
            }

            // A null row is logged and ignored.
            HashMap<String, String> map = (HashMap<String, String>)alarmListView.getItemAtPosition(position);
            // The detail screen is told whether this is a current alarm, which here means
            // alarmTypeCurr is 0.
            boolean isCurrAlarm = (alarmTypeCurr == 0);
            if (map == null) {
                LogUtils.logNotice("FaultActivity" + " onItemClickListener map is null");
                return;
            }
            // Integer.valueOf throws on a missing or non-numeric id; nothing in this listener
            // catches it.
            int alID = Integer.valueOf(map.get("alarm_id"));
            int reasonID = Integer.valueOf(map.get("reason_id"));
            String occured_time = map.get("occured_time");
            String clear_time = map.get("clear_time");
            String deviceType = map.get("device_type");
            String faultId = map.get("fault_id");

            String alarmLevel = map.get("alarm_level");
            String alarmName = map.get("alarm_name");
            String deviceTypeId = map.get("device_type_id");
            String deviceName = map.get("device_name");
            // get device info
            String deviceNumStr = map.get("device_num");
            // The labelled break stops both loops at the first device with a matching name, and
            // that device stays in deviceInfo for later taps.
            if (deviceInfo == null && itemList != null) {
                loop: for (List<DeviceInfo> list : itemList) {
                    for (DeviceInfo devInfo : list) {
                        // Calls equals on the stored name, so a device with a null name throws
                        // here.
                        if (devInfo.getDeviceName().equals(deviceName)) {
                            deviceInfo = devInfo;
                            break loop;
                        }
                    }
                }
            }

            LogUtils.logInfo("toActivity" + " mDeviceInfo :" + deviceInfo);

            // Catalog lookup by alarm id, reason id and the row's device type; no match logs and
            // does nothing.
            SettingBean detailInfo = alarmService.getAlarmDetailInfo(alID, reasonID, deviceType);
            if (detailInfo != null) {
                boolean isParseSuccess = false;
                int alarmLevel_couple = detailInfo.getLength();
                // A catalog level of 1, 2 or 3 counts as usable; any other length sends the row's
                // raw values.
                if ((1 <= alarmLevel_couple) && (alarmLevel_couple <= 3)) {
                    isParseSuccess = true;
                }

                Intent intent = new Intent(AlarmLevelListInfoActivity.this, AlarmDetailActivity.class);
                intent.putExtra("device_info", deviceInfo);

                intent.putExtra("device_num", deviceNumStr);

                // In the usable case, ids, reason and texts come from the catalog while times come
                // from the row.
                if (isParseSuccess) {
                    // A real row name wins; an empty name or "NULL" falls back to the catalog
                    // name.
                    if (!TextUtils.isEmpty(alarmName) && !("NULL".equals(alarmName))) {
                        intent.putExtra("alarm_name", alarmName);
                    } else {
                        intent.putExtra("alarm_name", detailInfo.getName());
                    }
                    // A row level of "1" or empty is replaced by the catalog level; other values
                    // are kept.
                    if (!TextUtils.isEmpty(alarmLevel) && !("1".equals(alarmLevel))) {
                        intent.putExtra("alarm_level", alarmLevel);
                    } else {
                        intent.putExtra("alarm_level", detailInfo.getLength() + "");
                    }
                    // The detail screen receives the catalog's ids, which may differ from the
                    // row's raw ids.
                    intent.putExtra("alarm_id", detailInfo.getType() + "");
                    intent.putExtra("reason_id", detailInfo.getAddress() + "");
                    intent.putExtra("occured_time", occured_time);
                    intent.putExtra("clear_time", clear_time);
                    intent.putExtra("suggestion", detailInfo.getStep());
                    intent.putExtra("occur_reason", detailInfo.getDefaultValue());
                    intent.putExtra("is_current_alarm", isCurrAlarm);
                    // add flag
                    intent.putExtra("fault_id", faultId);
                    intent.putExtra("isDynamicAdaptation", detailInfo.getOrder());
                } else {
                    // Without a usable catalog level, suggestion and reason are sent as "NA".
                    intent.putExtra("alarm_name", map.get("alarm_name"));
                    intent.putExtra("alarm_id", map.get("alarm_id"));
                    intent.putExtra("reason_id", map.get("reason_id"));
                    intent.putExtra("alarm_level", map.get("alarm_level"));
                    intent.putExtra("occured_time", map.get("occured_time"));
                    intent.putExtra("clear_time", map.get("clear_time"));
                    intent.putExtra("suggestion", "NA");
                    intent.putExtra("occur_reason", "NA");
                    intent.putExtra("is_current_alarm", isCurrAlarm);
                    // addflag
                    intent.putExtra("fault_id", faultId);
                }
                // Both branches pass the same device info and number put above.
                startActivity(intent);
            } else {
                // A tap on an alarm unknown to the catalog opens nothing.
                LogUtils.logInfo("AlarmLevelListInfoActivity db no data,alarmID:" + alID + ",reasonID:" + reasonID);
            }
        }
    }

    /**
     * hideProgress.
     *
     */
    private void hideProgress() {
        // Only hides when a spinner is showing.
        if (ProgressUtil.isShowing()) {
            ProgressUtil.hideProgress();
        }
    }

    /**
     * onFilter.
     *
     */
    @Override
    public void onFilter() {
        // single filter
        if (isDevice) {
            // Single-device screens reopen the filter with isDevice true; with a selection in
            // current mode nothing happens.
            if (alarmListSelected) {
                if (alarmTypeCurr != 0) {
                    // History with a selection passes the selected rows.
                    AlarmNavigator.goToAlarmFilter((Activity)context, 1, level, true, alarmInfoSelected);
                }
            } else {
                // Without a selection the whole list goes to the filter with the current or
                // history type.
                if (alarmTypeCurr == 0) {
                    AlarmNavigator.goToAlarmFilter((Activity)context, 0, level, true, alarmList);
                } else {
                    AlarmNavigator.goToAlarmFilter((Activity)context, 1, level, true, alarmList);
                }
            }
        } else {
            // When filterFlag is true, the selection is passed with the screen's own type.
            if (filterFlag) {
                AlarmNavigator.goToAlarmFilter((Activity)context, type, level, false, alarmInfoSelected);
            } else {
                // filter from list
                if (alarmListSelected) {
                    if (alarmTypeCurr == 0) {
                        // Current mode with a selection passes groups, items and the selected
                        // rows, and the navigator call also finishes this screen.
                        AlarmNavigator.goToAlarmFilterAndFinish((Activity)context, 0, level, false, groupList, itemList,
                            alarmInfoSelected);
                    } else {
                        // History with a selection builds the intent by hand so the device number
                        // and type reach the filter screen, then finishes this one.
                        Intent intent = new Intent((Activity)context, AlarmFilterActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 1);
                        bundle.putInt("level", level);
                        bundle.putBoolean("isDevice", false);
                        bundle.putSerializable("groupList", groupList);
                        bundle.putSerializable("itemList", itemList);
                        bundle.putString("selectDeviceNum", deviceNum);
                        bundle.putString("selectedDeviceType", selectedDeviceType);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        ((Activity)context).finish();
                    }
                } else {
                    if (alarmTypeCurr == 0) {
                        LogUtils.logInfo("AlarmLevelListInfoActivity" + "##############"
                            + "listItem size :" + alarmList.size());
                        AlarmNavigator.goToAlarmFilterAndFinish((Activity)context, 0, level, false, groupList, itemList,
                            alarmList);
                    } else {
                        AlarmNavigator.goToAlarmFilter((Activity)context, 1, level, false, alarmList);
                    }
                }
            }
        }

    }

    /**
     * Export does nothing on this screen.
     */
    @Override
    public void onExport() {
    }

    /**
     * waitForFaultRun.
     *
     */
    private void waitForFaultRun() {
        // Polls the isAlarmRunning flag every 500 ms, at most 20 times (10 s); the last pass
        // forces it off and re-enables sending so the caller can proceed.
        int index = 0;
        // The counter bound ends the loop after 20 passes even if the flag stays set.
        while (SmartLoggerFragmentAlarm.isAlarmRunning() && index < 20) {
            InverterConfig.setLoading(false, 737);
            index++;
            try {
                Thread.sleep(500L);
            } catch (InterruptedException error) {
                LogUtils.logInfo("sleep wait " + "SmartLoggerFragmentAlarm run end:" + error.getMessage());
            }
            // The timeout branch runs inside the loop, so the flag is forced off right before the
            // loop exits.
            if (index >= 20) {
                LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s." + "");
                SmartLoggerFragmentAlarm.setAlarmRunning(false);
                MyApplication.setCanSend(true);
            }
        }
    }

    /**
     * reportMessage.
     *
     */
    private boolean reportMessage(String alarmLevel) {
        // Level text "1", "2" or "3", compared ignoring case; null and any other value give false.
        return "1".equalsIgnoreCase(alarmLevel) || "2".equalsIgnoreCase(alarmLevel) || "3".equalsIgnoreCase(alarmLevel);
    }

    /**
     * isManualClearCode.
     *
     */
    private boolean isManualClearCode(String manualClear) {
        // True only for the unit text ADMC; null or empty gives false.
        return !TextUtils.isEmpty(manualClear) && manualClear.equals("ADMC");
    }

    /**
     * goNextPage.
     *
     */
    public void goNextPage() {
        // No bound check here; updatePageButtons disables the button on the last page.
        pageIndex++;
        if (workHandler != null) {
            workHandler.removeCallbacks(historyRunnable);
            workHandler.removeCallbacks(historyMoreRunnable);
            workHandler.post(historyMoreRunnable);
        }
    }

    /**
     * goPrevPage.
     *
     */
    public void goPrevPage() {
        // No bound check here; updatePageButtons disables the button on page 1.
        pageIndex--;
        if (workHandler != null) {
            workHandler.removeCallbacks(historyRunnable);
            workHandler.removeCallbacks(historyMoreRunnable);
            workHandler.post(historyMoreRunnable);
        }
    }

    /**
     * jumpToPage.
     *
     */
    public void jumpToPage(int index) {
        // Callers must pass 1 to totalPages; the jump dialog checks this before calling.
        pageIndex = index;
        if (workHandler != null) {
            workHandler.removeCallbacks(historyRunnable);
            workHandler.removeCallbacks(historyMoreRunnable);
            workHandler.post(historyMoreRunnable);
        }
    }

    /**
     * copyHistoryToList.
     *
     */
    private void copyHistoryToList() {
        // Reuses the alarmList object, so adapters bound to it see the new rows; it is created
        // only when null.
        if (alarmList != null) {
            alarmList.clear();
        } else {
            alarmList = new ArrayList<HashMap<String, String>>();
        }
        // Copies row references; the maps themselves are shared with historyAlarms.
        alarmList.addAll(historyAlarms);
    }

    /**
     * restoreCachedList.
     *
     */
    private void restoreCachedList() {
        // While the screen is paused, alarmList keeps its rows and currentAlarms waits for the
        // next refresh.
        if (!activityVisible) {
            return;
        }
        if (alarmList != null) {
            alarmList.clear();
        } else {
            alarmList = new ArrayList<HashMap<String, String>>();
        }
        alarmList.addAll(currentAlarms);
    }

    /**
     * translateAlarmNames.
     *
     */
    protected void translateAlarmNames(ArrayList<HashMap<String, String>> list) {
        // For alarm ids 1107 to 1114, reads a 24-register block at 20000 + 24 × (id − 1107), e.g.
        // 1109 at 20048. The text is split at "|" and its second part replaces alarm_name when
        // valid; other ids are left as they are.
        int length = list.size();
        for (int i = 0; i < length; i++) {
            String alarmNameAndLevel = "";
            HashMap<String, String> map = list.get(i);
            // Ids are compared as strings, so a row keyed "1107" matches while " 1107" would not.
            if ("1107".equals(map.get("alarm_id"))) {
                alarmNameAndLevel = queryAlarmName(20000);
                // trimToEmpty keeps the split from failing on null text.
                String[] nameArray = InverterConfig.trimToEmpty(alarmNameAndLevel).split("\\|");
                // The fallback text "1|NULL" splits into two parts but fails the NULL check, so
                // the name stays as it was.
                if (isValidAlarmName(nameArray.length, nameArray)) {
                    map.put("alarm_name", nameArray[1]);
                }
            } else if ("1108".equals(map.get("alarm_id"))) {
                alarmNameAndLevel = queryAlarmName(20024);
                String[] nameArray = InverterConfig.trimToEmpty(alarmNameAndLevel).split("\\|");
                if (isValidAlarmName(nameArray.length, nameArray)) {
                    map.put("alarm_name", nameArray[1]);
                }
            } else if ("1109".equals(map.get("alarm_id"))) {
                alarmNameAndLevel = queryAlarmName(20048);
                String[] nameArray = InverterConfig.trimToEmpty(alarmNameAndLevel).split("\\|");
                if (isValidAlarmName(nameArray.length, nameArray)) {
                    map.put("alarm_name", nameArray[1]);
                }
            } else if ("1110".equals(map.get("alarm_id"))) {
                alarmNameAndLevel = queryAlarmName(20072);
                String[] nameArray = InverterConfig.trimToEmpty(alarmNameAndLevel).split("\\|");
                if (isValidAlarmName(nameArray.length, nameArray)) {
                    map.put("alarm_name", nameArray[1]);
                }
            } else if ("1111".equals(map.get("alarm_id"))) {
                alarmNameAndLevel = queryAlarmName(20096);
                String[] nameArray = InverterConfig.trimToEmpty(alarmNameAndLevel).split("\\|");
                if (isValidAlarmName(nameArray.length, nameArray)) {
                    map.put("alarm_name", nameArray[1]);
                }
            } else if ("1112".equals(map.get("alarm_id"))) {
                alarmNameAndLevel = queryAlarmName(20120);
                String[] nameArray = InverterConfig.trimToEmpty(alarmNameAndLevel).split("\\|");
                if (isValidAlarmName(nameArray.length, nameArray)) {
                    map.put("alarm_name", nameArray[1]);
                }
            } else if ("1113".equals(map.get("alarm_id"))) {
                alarmNameAndLevel = queryAlarmName(20144);
                String[] nameArray = InverterConfig.trimToEmpty(alarmNameAndLevel).split("\\|");
                if (isValidAlarmName(nameArray.length, nameArray)) {
                    map.put("alarm_name", nameArray[1]);
                }
            } else if ("1114".equals(map.get("alarm_id"))) {
                alarmNameAndLevel = queryAlarmName(20168);
                String[] nameArray = InverterConfig.trimToEmpty(alarmNameAndLevel).split("\\|");
                if (isValidAlarmName(nameArray.length, nameArray)) {
                    map.put("alarm_name", nameArray[1]);
                }
            }
            LogUtils.logInfo("alarmNameAndLevel:" + alarmNameAndLevel);
        }
    }

    /**
     * Valid only when the split gave exactly two parts and the second is neither empty nor the
     * literal NULL.
     */
    private boolean isValidAlarmName(int arrayLength, String[] nameArray) {
        return 2 == arrayLength && !TextUtils.isEmpty(nameArray[1]) && !"NULL".equals(nameArray[1]);
    }

    /**
     * Sleeps 500 ms before each read, then returns the register text, or "1|NULL" when the read
     * fails or returns null.
     */
    private String queryAlarmName(int address) {
        try {
            // wait
            Thread.sleep(500L);
        } catch (InterruptedException error) {
            LogUtils.logInfo("e1:" + error.toString());
        }
        // scan the alarm name and level.
        RegisterData registerData =
            MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress(this, address, 24, 14, 1);
        // A failed read is turned into the fallback text instead of an exception.
        if (registerData != null && registerData.isSuccess()) {
            return registerData.getData();
        }
        // The fallback never passes isValidAlarmName, so names remain unchanged on failure.
        return "1|NULL";
    }

    /**
     * Rebuilds current alarms on each auto refresh. It returns early while paused or not on top,
     * else marks busy and waits for other loaders. Then it uses the bulk download when
     * MyApplication reports updating and the per-device path otherwise; in history mode neither
     * runs and busy stays set.
     */
    @Override
    protected void fetchData() {
        // The base class's work runs before any checks here.
        super.fetchData();
        // Paused screens skip everything, busy flag included.
        if (!activityVisible) {
            return;
        }
        // When another activity is on top, only the frame head is reset.
        if (!isAlarmListVisible()) {
            FrameHead.setHead((byte)0);
            return;
        } else {
            // Set before waiting so dealAlarmSuccess treats the next draw as a fresh bind.
            setAlarmBusy(true);
            // Waits, up to 10 s per flag, for other loaders to finish before sending requests.
            waitForTasks();
            // Both branches need current mode; the updating state picks the bulk or per-device
            // path.
            boolean needNewMethod =
                (alarmTypeCurr == 0 && MyApplication.isUpdating());
            boolean needOldMethod =
                (alarmTypeCurr == 0 && !MyApplication.isUpdating());
            if (needNewMethod) {
                // Builds deviceMap, which the loop below uses to match each record's device id.
                initDeviceData();
                currentAlarms.clear();
                byte[] responseBytes = null;
                // One request fetches active alarms of all devices; each record's device id is
                // then matched against deviceMap for name and type.
                responseBytes =
                    FileTransfer.downloadFile(this, "0xA1",
                        new com.huawei.pv.inverterapp.update.DeviceInfo("0", 224));
                // The second argument is true for current alarms, while the history runnables pass
                // false.
                List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(responseBytes, true);
                int warnInfoSize = warnInfoList.size();
                // Proceeds unless the response is a single entry carrying an error message; that
                // error case leaves currentAlarms empty.
                if (isEmptyResponse(warnInfoSize, warnInfoList)) {
                    for (int index = 0; index < warnInfoSize; index++) {
                        // Records without a warn id or reason id are skipped.
                        if (isInvalidItem(warnInfoList, index)) {
                            continue;
                        }
                        int alarm_id = Integer.parseInt(warnInfoList.get(index).getWarnId());
                        int reason_id = Integer.parseInt(warnInfoList.get(index).getReasonId());
                        long occured_time = Long.parseLong(warnInfoList.get(index).getStartTime());
                        // Compared below with each device's number as text.
                        String warnInfoDeviceNum = warnInfoList.get(index).getDeviceId();
                        String activity_type = "";
                        String device_name = "";
                        String deviceNumStr = "";
                        String deviceTypeCode = "";
                        // With no known devices, name, type and number stay empty strings.
                        if (deviceMap != null && deviceMap.size() > 0) {

                            // The scan continues after a match, so if two devices share a number
                            // the later entry wins. Leaving the screen mid-scan clears busy and
                            // abandons the refresh.
                            for (Map.Entry<Integer, DeviceInfo> entry : deviceMap.entrySet()) {

                                // Checked once per device, so a long list stops soon after the
                                // user leaves.
                                if (!isAlarmListVisible()) {
                                    FrameHead.setHead((byte)0);
                                    setAlarmBusy(false);
                                    return;
                                }
                                DeviceInfo deviceInfo = entry.getValue();
                                String deviceNum = deviceInfo.getDeviceNum();
                                // A record whose device id matches nothing keeps empty name and
                                // type.
                                if (warnInfoDeviceNum.equals(deviceNum)) {
                                    device_name =
                                        buildDeviceName(deviceInfo.getDeviceType(), deviceInfo.getDeviceName(),
                                            deviceInfo.getPort(), deviceInfo.getPhysicalAddress());
                                    deviceTypeCode = deviceInfo.getDeviceTypeNo();
                                    // Type text for the catalog lookup, derived from the device
                                    // number and type code.
                                    activity_type = deviceTypeOf(deviceNum, deviceTypeCode);
                                    deviceNumStr = deviceNum;
                                }
                            }
                        }
                        String alarmLevel = warnInfoList.get(index).getWarnName();
                        String faultId = warnInfoList.get(index).getExtraArg();
                        // A fault id of "0" or empty is stored as an empty string.
                        if (!isDeviceNumValid(faultId)) {
                            faultId = "";
                        }
                        String warn_no = warnInfoList.get(index).getWarnNo();
                        // A new service per record, bound to the device type, and released right
                        // after the lookup.
                        AttrRangeService alarmService = new AttrRangeService(this, context, activity_type);
                        List<SettingBean> alarmList =
                            alarmService.getAlarmList(alarm_id, reason_id, occured_time, 0);
                        alarmService.release();
                        // Exactly one catalog match fills the row from the catalog; otherwise raw
                        // ids are kept.
                        if (1 == alarmList.size()) {
                            int alarmType = alarmList.get(0).getType();
                            HashMap<String, String> tmp = new HashMap<String, String>();
                            tmp.put("device_num", deviceNumStr);
                            tmp.put("alarm_id", alarmType + "");
                            tmp.put("reason_id", alarmList.get(0).getAddress() + "");
                            tmp.put("alarm_name", alarmList.get(0).getName());
                            tmp.put("occured_time", alarmList.get(0).getMinValue());
                            tmp.put("alarm_level", alarmLevel);
                            tmp.put("clear_time", alarmList.get(0).getMaxValue() + "");
                            tmp.put("manual_clear", isManualClear(alarmList.get(0).getUnit()) + "");
                            tmp.put("warn_no", warn_no);
                            tmp.put("clear_flg", "false");
                            tmp.put("fault_id", faultId);
                            tmp.put("device_type", activity_type);
                            tmp.put("device_type_id", deviceTypeCode);
                            tmp.put("device_name", device_name);
                            currentAlarms.add(tmp);
                        } else {
                            HashMap<String, String> tmp = new HashMap<String, String>();
                            tmp.put("device_num", deviceNumStr);
                            tmp.put("alarm_id", alarm_id + "");
                            tmp.put("reason_id", reason_id + "");
                            tmp.put("alarm_name", "NULL");

                            tmp.put("occured_time", AttrRangeService.formatDateTime(occured_time));
                            tmp.put("alarm_level", alarmLevel);

                            // Unmatched current alarms carry clear time "0".
                            tmp.put("clear_time", "0");
                            // add activity data
                            tmp.put("device_type", activity_type);
                            tmp.put("device_type_id", deviceTypeCode);
                            tmp.put("device_name", device_name);
                            tmp.put("manual_clear", "false");
                            tmp.put("warn_no", warn_no);
                            tmp.put("clear_flg", "false");
                            tmp.put("fault_id", faultId);
                            // Unmatched rows are kept only for level text 1, 2 or 3.
                            if (isAlarmLevelValid(alarmLevel)) {
                                currentAlarms.add(tmp);
                            }
                        }
                    }

                }
                // Reads display names for ids 1107 to 1114 before filtering.
                translateAlarmNames(currentAlarms);
                // Keeps only rows matching the level flags and device number; in history mode the
                // result is null.
                currentAlarms = (ArrayList<HashMap<String, String>>)filterAlarms();
                // Posted only while this screen is on top; otherwise the rows wait for the next
                // refresh.
                sendRefreshMessage();
            } else if (needOldMethod) {
                // Per-device path, used when MyApplication does not report updating.
                loadAlarmsUsingOldMethod();
            }
        }

    }

    /**
     * Returns false only for a single entry whose register data has an error message; any other
     * size, including 0, returns true.
     */
    private boolean isEmptyResponse(int warnInfoSize, List<WarnInfo> warnInfoList) {
    	boolean warnInfoValid = true;
        if (1 == warnInfoSize) {
            WarnInfo warnInfo = warnInfoList.get(0);
            if (warnInfo != null) {
                if (warnInfo.getRegisterData() != null) {
                    if (warnInfo.getRegisterData().getErrMsg() != null) {
                        warnInfoValid = false;
                    }
                }
            }
        }
        return warnInfoValid;
    }

    /**
     * Posts refreshMsgWhat only while uiHandler exists and this screen is on top.
     */
    private void sendRefreshMessage() {
        if (uiHandler != null && isAlarmListVisible()) {
            Message message = Message.obtain();
            message.what = refreshMsgWhat;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Valid means non-empty and not "0".
     */
    private boolean isDeviceNumValid(String faultId) {
        return !TextUtils.isEmpty(faultId) && !"0".equals(faultId);
    }

    /**
     * True when the record lacks a warn id or a reason id.
     */
    private boolean isInvalidItem(List<WarnInfo> warnInfoList, int index) {
        return TextUtils.isEmpty(warnInfoList.get(index).getWarnId())
            || TextUtils.isEmpty(warnInfoList.get(index).getReasonId());
    }

    /**
     * Same rule as reportMessage: level text 1, 2 or 3, ignoring case.
     */
    private boolean isAlarmLevelValid(String alarmLevel) {
        return "1".equalsIgnoreCase(alarmLevel) || "2".equalsIgnoreCase(alarmLevel)
            || "3".equalsIgnoreCase(alarmLevel);
    }

    /**
     * True only for the unit ADMC; empty or null gives false.
     */
    private boolean isManualClear(String unit) {
        return TextUtils.isEmpty(unit) ? false : unit.equals("ADMC");
    }

    /**
     * Per-device path: downloads each device's alarms with the frame head set to its number and
     * collects rows per device in deviceAlarmMap. It then flattens them into currentAlarms, resets
     * the head, translates names, filters and posts the refresh message.
     */
    private void loadAlarmsUsingOldMethod() {
        initDeviceData();
        // reload current data
        currentAlarms.clear();
        // Cleared together with currentAlarms so rows of removed devices do not remain.
        deviceAlarmMap.clear();
        // get all device alarms
        LogUtils.logInfo("getAlarmUseOldMethod" + "##############" + "start");
        // With no devices, currentAlarms stays empty and an empty list is posted.
        if (deviceMap != null && deviceMap.size() > 0) {
            for (Map.Entry<Integer, DeviceInfo> entry : deviceMap.entrySet()) {
                // Leaving the screen mid-scan resets the head, clears busy and abandons the
                // refresh without posting.
                if (!isAlarmListVisible()) {
                    FrameHead.setHead((byte)0);
                    setAlarmBusy(false);
                    return;
                }
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                DeviceInfo deviceInfo = entry.getValue();
                // get single device alarm
                LogUtils.logInfo("getAlarmUseOldMethod" + "##############" + "getSingleDeviceAlarm" + " start");
                // Each device's rows go into its own list in deviceAlarmMap.
                loadDeviceAlarms(deviceInfo, list, deviceAlarmMap);
                LogUtils.logInfo("getAlarmUseOldMethod" + "##############" + "getSingleDeviceAlarm" + " end");
            }
        }
        LogUtils.logInfo("getAlarmUseOldMethod" + "##############" + "end");
        // deviceAlarmMap is a HashMap, so the flattened order follows its iteration order, not
        // device order.
        Iterator<Map.Entry<DeviceInfo, ArrayList<HashMap<String, String>>>> it =
            deviceAlarmMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<DeviceInfo, ArrayList<HashMap<String, String>>> entry = it.next();
            currentAlarms.addAll(entry.getValue());
        }
        // Resets the head that loadDeviceAlarms set for the last device.
        FrameHead.setHead((byte)0);
        translateAlarmNames(currentAlarms);
        LogUtils.logInfo("getAlarmUseOldMethod" + "#00000#########" + currentAlarms);
        // A null result in history mode becomes currentAlarms, which the refresh handler checks
        // for null.
        currentAlarms = (ArrayList<HashMap<String, String>>)filterAlarms();
        LogUtils.logInfo("getAlarmUseOldMethod" + "##########" + currentAlarms);
        LogUtils.logInfo("getAlarmUseOldMethod" + "##########" + "isAlarmListVisiable:" + isAlarmListVisible());
        // Same condition as sendRefreshMessage.
        if (uiHandler != null && isAlarmListVisible()) {
            Message message = Message.obtain();
            message.what = refreshMsgWhat;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Downloads one device's active alarms and stores its rows in the given map under that device;
     * an error response stores an empty list.
     */
    private void loadDeviceAlarms(DeviceInfo deviceInfo, ArrayList<HashMap<String, String>> list,
        Map<DeviceInfo, ArrayList<HashMap<String, String>>> deviceAlarmMap1) {
        String deviceType = deviceInfo.getDeviceType();
        String deviceName = deviceInfo.getDeviceName();
        String comPort = deviceInfo.getPort();
        String comAddress = deviceInfo.getPhysicalAddress();

        String deviceNum = deviceInfo.getDeviceNum();
        String device_name = buildDeviceName(deviceType, deviceName, comPort, comAddress);

        // The type text chooses catalog entries for this device.
        String activity_type = deviceTypeOf(deviceNum, deviceInfo.getDeviceTypeNo());

        // Integer.parseInt throws on a non-numeric device number; the byte cast keeps the low 8
        // bits.
        FrameHead.setHead((byte)Integer.parseInt(deviceInfo.getDeviceNum()));

        byte[] responseBytes = null;
        // Downloads without a device argument; the frame head set above selects the device.
        responseBytes =
            FileTransfer.downloadFile(this, "0xA1", new com.huawei.pv.inverterapp.update.DeviceInfo("0"));

        List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(responseBytes, true);
        boolean needMore = true;
        int warnInfoSize = warnInfoList.size();
        if (1 == warnInfoSize) {
            WarnInfo warnInfo = warnInfoList.get(0);
            if (warnInfo != null) {
                if (warnInfo.getRegisterData() != null) {
                    if (warnInfo.getRegisterData().getErrMsg() != null) {
                        needMore = false;
                    }
                }
            }
        }
        // Proceeds unless the response is exactly one entry carrying an error message.
        if (1 != warnInfoSize || needMore) {
            for (int index = 0; index < warnInfoSize; index++) {
                if (TextUtils.isEmpty(warnInfoList.get(index).getWarnId()) || TextUtils.isEmpty(warnInfoList.get(index).getReasonId())) {
                	continue;
                }
                int alarm_id = Integer.parseInt(warnInfoList.get(index).getWarnId());
                int reason_id = Integer.parseInt(warnInfoList.get(index).getReasonId());
                long occured_time = Long.parseLong(warnInfoList.get(index).getStartTime());
                String faultId = warnInfoList.get(index).getExtraArg();
                if (TextUtils.isEmpty(faultId) || "0".equals(faultId)) {
                    faultId = "";
                }
                String alarmLevel = warnInfoList.get(index).getWarnName();
                String warn_no = warnInfoList.get(index).getWarnNo();
                // A new service per record, released right after its lookup.
                AttrRangeService alarmService = new AttrRangeService(this, context);
                List<SettingBean> alarmList =
                    alarmService.getAlarmListForDevice(alarm_id, reason_id, occured_time, 0, activity_type);
                alarmService.release();
                if (1 == alarmList.size()) {
                    int alarmType = alarmList.get(0).getType();
                    HashMap<String, String> tmp = new HashMap<String, String>();
                    tmp.put("device_num", deviceInfo.getDeviceNum());
                    tmp.put("alarm_id", alarmType + "");
                    tmp.put("reason_id", alarmList.get(0).getAddress() + "");
                    tmp.put("alarm_name", alarmList.get(0).getName());
                    tmp.put("occured_time", alarmList.get(0).getMinValue());
                    // Ids 1107 to 1114 keep the device's level; other matched ids use the catalog
                    // length.
                    if (isDeviceAlarmId(alarmType)) {
                        tmp.put("alarm_level", alarmLevel);
                    } else {
                        // Catalog length becomes the level text, for example 2 becomes "2".
                        tmp.put("alarm_level", alarmList.get(0).getLength() + "");
                    }
                    tmp.put("clear_time", alarmList.get(0).getMaxValue() + "");

                    // add device type
                    tmp.put("device_type", activity_type);
                    tmp.put("device_name", device_name);

                    if (!TextUtils.isEmpty(alarmList.get(0).getUnit())
                        && alarmList.get(0).getUnit().equals("ADMC")) {
                        tmp.put("manual_clear", "true");
                    } else {
                        tmp.put("manual_clear", "false");
                    }
                    tmp.put("warn_no", warn_no);
                    tmp.put("clear_flg", "false");
                    tmp.put("fault_id", faultId);
                    list.add(tmp);
                } else {
                    HashMap<String, String> tmp = new HashMap<String, String>();
                    tmp.put("device_num", deviceInfo.getDeviceNum());
                    tmp.put("alarm_id", alarm_id + "");
                    tmp.put("reason_id", reason_id + "");
                    tmp.put("alarm_name", "NULL");

                    tmp.put("occured_time", AttrRangeService.formatDateTime(occured_time));
                    tmp.put("alarm_level", alarmLevel);

                    // Unmatched active alarms carry clear time "0".
                    tmp.put("clear_time", "0");
                    // add device type
                    tmp.put("device_type", activity_type);
                    tmp.put("device_name", device_name);
                    tmp.put("manual_clear", "false");
                    tmp.put("warn_no", warn_no);
                    tmp.put("clear_flg", "false");
                    tmp.put("fault_id", faultId);
                    // Unmatched rows are kept only for level text 1, 2 or 3.
                    if ("1".equalsIgnoreCase(alarmLevel) || "2".equalsIgnoreCase(alarmLevel) || "3".equalsIgnoreCase(alarmLevel)) {
                        list.add(tmp);
                    }
                }
            }
        }
        // Stored even when empty, replacing any earlier list for this device key.
        deviceAlarmMap1.put(deviceInfo, list);
    }

    /**
     * filterAlarms.
     *
     */
    private List<?> filterAlarms() {
        // Filters a copy of currentAlarms by level flags and, in current mode, by device number;
        // outside current mode it returns null.
        ArrayList<HashMap<String, String>> tempList = null;
        if (currentAlarms != null) {
            // clone is shallow: the list is new but the row maps are shared with currentAlarms.
            tempList = (ArrayList<HashMap<String, String>>)currentAlarms.clone();
        }

        // filter
        if (!alarmListSelected) {
            // Without a selection, level turns on the matching flag; this method only sets flags,
            // so flags set on earlier calls stay on.
            if (level == 0) {
                allFlag = true;
            } else if (1 == level) {
                criticalFlag = true;
            } else if (2 == level) {
                majorFlag = true;
            } else if (3 == level) {
                minorFlag = true;
            }
        }
        // A null list gives a null result.
        tempList = (ArrayList<HashMap<String, String>>)filterByLevelFlags(allFlag, criticalFlag, majorFlag, minorFlag,
            warningFlag, tempList);

        // Only current mode (type 0) returns rows; any other type returns null.
        if (type == 0) {
            // "-1" keeps the rows of every device.
            if ("-1".equals(selectDeviceNum)) {
                return tempList;
            }
            return filterByDeviceNum(selectDeviceNum, tempList);
        }
        return null;
    }

    /**
     * Removes rows whose device_num is not the given number; rows without device_num are removed
     * too.
     */
    private List<?> filterByDeviceNum(String selectDeviceNum1, ArrayList<HashMap<String, String>> tempList) {
        if (tempList == null) {
            return null;
        }
        Iterator<HashMap<String, String>> iterator = tempList.iterator();
        while (iterator.hasNext()) {
            HashMap<String, String> map = iterator.next();
            String rowDeviceNum = map.get("device_num");
            // Calls equals on the argument, so a null device number throws here.
            if (!selectDeviceNum1.equals(rowDeviceNum)) {
                iterator.remove();
            }
        }
        return tempList;
    }

    /**
     * With allFlag the list comes back unchanged. Otherwise a row of level 1, 2 or 3 is dropped
     * when its flag is off: with only majorFlag on, levels 1 and 3 go and 2 stays. Rows of any
     * other level stay.
     */
    private List<?> filterByLevelFlags(boolean allFlag1, boolean criticalFlag1, boolean majorFlag1, boolean minorFlag1,
        boolean warningFlag1, ArrayList<HashMap<String, String>> tempList) {
        if (tempList == null) {
            return null;
        }
        Iterator<HashMap<String, String>> iterator = tempList.iterator();
        // The iterator is created before this check but unused when allFlag returns early.
        if (allFlag1) {
            return tempList;
        }
        while (iterator.hasNext()) {

            HashMap<String, String> map = iterator.next();
            String alarmLevel = map.get("alarm_level");
            // Calls equals on the row's level, so a row without alarm_level throws
            // NullPointerException.
            if ((!criticalFlag1) && alarmLevel.equals("1")) {
                iterator.remove();
            }
            if ((!majorFlag1) && alarmLevel.equals("2")) {
                iterator.remove();
            }
            if ((!minorFlag1) && alarmLevel.equals("3")) {
                iterator.remove();
            }
        }
        return tempList;
    }

    private DeviceInfo deviceInfo;

    private Map<Integer, DeviceInfo> deviceMap = null;

    int waitCount;

    // Smart Logger
    private List<DeviceInfo> smartLoggerDevices = null;

    // PID
    private List<DeviceInfo> pidDevices = null;

    // Smart PID 2000
    private List<DeviceInfo> smartPid2000Devices = null;

    // Unknow
    private List<DeviceInfo> unknownDevices = null;

    // Name
    private List<String> deviceTypeNames = new ArrayList<String>();

    private List<List<DeviceInfo>> deviceGroups = new ArrayList<List<DeviceInfo>>();

    private boolean filterFlag = false;

    private ArrayList<HashMap<String, String>> alarmBuffer = new ArrayList<HashMap<String, String>>();

    private String deviceListNum = "-2";

    private int emptyDeviceCount = 0;

    /**
     * Waits, each at most 200 × 50 ms = 10 s, for the isAlarmRunning flag and the main refresh
     * flag, then for waitForFragments; stuck flags are forced off on timeout. It finishes by
     * setting loading and re-enabling sending.
     */
    private void waitForTasks() {
        waitCount = 0;
        // The else branch breaks once the count reaches 200, even if the flag stays set.
        while (SmartLoggerFragmentAlarm.isAlarmRunning()) {
            if (waitCount < 200) {
                InverterConfig.setLoading(false, 125);
                waitCount++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException error) {
                    LogUtils.logInfo("sleep wait " + "EnergyChartActivity run end:" + error.getMessage());
                }
                // Forces the flag off on the last pass and re-enables sending.
                if (waitCount >= 200) {
                    LogUtils.logInfo("wait EnergyChartActivity" + " run end over 10s,");
                    SmartLoggerFragmentAlarm.setAlarmRunning(false);
                    MyApplication.setCanSend(true);
                }
            } else {
                break;
            }
        }
        waitCount = 0;
        // Same wait for getRefreshing, without re-enabling sending on timeout.
        while (SmartLoggerFragmentMain.getRefreshing()) {
            if (waitCount < 200) {
                InverterConfig.setLoading(false, 71);
                waitCount++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException error) {
                    LogUtils.logInfo("sleep wait " + "SmartLoggerFragmentMain run end" + error.getMessage());
                }

                if (waitCount >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                    SmartLoggerFragmentMain.setRefreshing(false);
                }
            } else {
                break;
            }
        }
        // The remaining waits run only after the two above.
        waitForFragments();
        // Called after all waits, so it runs whether the waits ended normally or by timeout.
        InverterConfig.setLoading(true, 300);
        // Sending is re-enabled before fetchData starts its requests.
        MyApplication.setCanSend(true);
    }

    /**
     * Waits, each at most 10 s, for the forms loading flag and for both history flags of this
     * class, forcing each off on timeout.
     */
    private void waitForFragments() {
        waitCount = 0;

        // Polled every 50 ms; 200 passes make the 10 s limit.
        while (SmartLoggerFragmentForms.isLoading()) {
            if (waitCount < 200) {

                InverterConfig.setLoading(false, 73);
                waitCount++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException error) {
                    LogUtils.logInfo("sleep wait " + "SmartLoggerFragmentForms run end" + error.getMessage());
                }
                if (waitCount >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentForms run end over 10s");
                    SmartLoggerFragmentForms.setLoading(false);
                }
            } else {
                break;
            }
        }
        waitCount = 0;
        // Keeps fetchData from sending while a first-page history load is running.
        while (isHistoryRunning()) {
            if (waitCount < 200) {
                InverterConfig.setLoading(false, 301);
                waitCount++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException error) {
                    LogUtils.logInfo("sleep wait " + "AlarmLevelListInfoActivity His run end" + error.getMessage());
                }
                if (waitCount >= 200) {
                    LogUtils.logInfo("wait AlarmLevelListInfoActivity His run end over 10s");
                    setHistoryRunning(false);
                }
            } else {
                break;
            }
        }
        waitCount = 0;
        // Keeps fetchData from sending while another history page is loading.
        while (isHistoryMoreRunning()) {
            if (waitCount < 200) {
                InverterConfig.setLoading(false, 301);
                waitCount++;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException error) {
                    LogUtils.logInfo("sleep wait "
                        + "AlarmLevelListInfoActivity HisMore run end" + error.getMessage());
                }
                if (waitCount >= 200) {
                    LogUtils.logInfo("wait AlarmLevelListInfoActivity HisMore run end over 10s");
                    setHistoryMoreRunning(false);
                }
            } else {
                break;
            }
        }
    }

    /**
     * init device data.
     *
     */
    private void initDeviceData() {
        // Resets all device groups, reads the device list number from register 0xFFF1 with frame
        // head 0, and reloads the device map from the service when that number changed or the
        // cache is empty; otherwise it reuses the application's map. Then it classifies and groups
        // the devices.
        String deviceListNumTemp = "-1";
        resetDeviceLists();
        // deviceMap is rebuilt from scratch on every call.
        deviceMap = null;
        // The previous number comes from MyApplication.getInverterModel and is compared with the
        // register value below.
        deviceListNum = MyApplication.getInverterModel();
        FrameHead.setHead((byte)0);
        // Uses register 0xFFF1; a failed read keeps the "-1" default.
        RegisterData registerData =
            new RegisterReader2().readRegisterByAddress(this, 0xFFF1, 1, 1, 1);
        if (registerData != null && registerData.isSuccess()) {
            deviceListNumTemp = registerData.getData();
        }
        // The application's cached map is used when no reload is needed.
        Map<Integer, DeviceInfo> storeMap = MyApplication.getDeviceMap();
        LogUtils.logInfo("1111 " + "AlarmLevelListInfoActivity" + " initDeviceData storeMap = " + storeMap);
        if (storeMap != null) {
            LogUtils.logInfo("1111 " + "AlarmLevelListInfoActivity" + " initDeviceData storeMap.size = "
                + storeMap.size());
        }
        LogUtils.logInfo("initDeviceData" + " deviceListNum:" + deviceListNum + "listNumTemp:"
            + deviceListNumTemp);
        // Reloads when a successful read differs from the stored number, e.g. "-2" versus "5", or
        // when the cache is null or empty; a failed read reloads only for an empty cache.
        if ((!deviceListNumTemp.equals(deviceListNum) && registerData != null && registerData.isSuccess())
            || (storeMap == null) || storeMap.isEmpty()) {
            LogUtils.logInfo("2 " + "AlarmLevelListInfoActivity" + " initDeviceData "
                + "The serial number of different equipment");
            // A local service, used only for this load.
            final AttrRangeService attrService = new AttrRangeService(this, context);
            // The updating state decides whether mounted devices or all devices are loaded.
            if (MyApplication.isUpdating()) {
                deviceMap = attrService.loadMountedDevices(true);
            } else {
                deviceMap = attrService.loadDevices(true);
            }
            // Remembers the register value so later calls compare against it.
            deviceListNum = deviceListNumTemp;
            LogUtils.logInfo("AlarmLevelListInfoActivity" + " initDeviceData" + "#########" + "deviceMap:"
                + deviceMap);
            LogUtils.logInfo("AlarmLevelListInfoActivity" + " initDeviceData" + "#########"
                + "deviceListNum:" + deviceListNum);
        } else {
            // Reuses the cached map as is.
            deviceMap = storeMap;
        }

        // An empty map skips grouping, leaving all device groups empty.
        if (deviceMap.size() == 0) {
            return;
        }

        // Classification must run before grouping, which reads the filled lists.
        classifyDevices();
        buildDeviceGroups();
    }

    /**
     * Sorts deviceMap entries into the per-type lists; leaving the screen mid-scan resets the
     * head, clears busy and stops.
     */
    private void classifyDevices() {
        String deviceTypeCode;
        for (Map.Entry<Integer, DeviceInfo> entry : deviceMap.entrySet()) {

            // Checked per device, as in the alarm download loops.
            if (!isAlarmListVisible()) {
                FrameHead.setHead((byte)0);
                setAlarmBusy(false);
                return;
            }
            DeviceInfo deviceInfo = entry.getValue();
            deviceTypeCode = deviceInfo.getDeviceTypeNo();

            String deviceNum = deviceInfo.getDeviceNum();
            if (!TextUtils.isEmpty(deviceNum)) {
                // Device number "0" goes to its own group before any type-code check.
                boolean isSlave = deviceNum.equals("0");
                if (isSlave) {
                    smartLoggerDevices.add(deviceInfo);
                    continue;
                }
            }

            // Devices without a type code are left out of every group.
            if (TextUtils.isEmpty(deviceTypeCode)) {
                continue;
            }
            // Type code 33280 is logged and placed in no group.
            if (deviceTypeCode.equalsIgnoreCase("33280")) {
                LogUtils.logInfo("33280" + " no Alarm!");

            } else if (deviceTypeCode.equalsIgnoreCase("32771")) {
                // Type code 32771 goes to the first version group; other codes go to
                // classifyDevice.
                if (sun2000V1Devices != null) {
                    sun2000V1Devices.add(deviceInfo);
                }
            } else {
                classifyDevice(deviceTypeCode, deviceInfo);
            }
        }
    }

    /**
     * Places a device by type code; codes not listed here go to no group.
     */
    private void classifyDevice(String deviceTypeCode, DeviceInfo deviceInfo) {
        // Codes 32772 and 32776 share one group.
        if (deviceTypeCode.equalsIgnoreCase("32772") || deviceTypeCode.equalsIgnoreCase("32776")) {
            if (sun2000V2Devices != null) {
                sun2000V2Devices.add(deviceInfo);
            }
        } else if (deviceTypeCode.equalsIgnoreCase("32774")) {
            if (sun2000V2R2Devices != null) {
                sun2000V2R2Devices.add(deviceInfo);
            }
        } else if (deviceTypeCode.equalsIgnoreCase("32778")) {
            if (sun2000V2R2FeDevices != null) {
                sun2000V2R2FeDevices.add(deviceInfo);
            }
        } else if (deviceTypeCode.equalsIgnoreCase("32781")) {
            if (sun2000V2R2UsDevices != null) {
                sun2000V2R2UsDevices.add(deviceInfo);
            }
        } else if (deviceTypeCode.equalsIgnoreCase("32788")) {
            if (sun2000V2R2C01Devices != null) {
                sun2000V2R2C01Devices.add(deviceInfo);
            }
        } else if (deviceTypeCode.equalsIgnoreCase("32779")) {
            if (sun2000HaDevices != null) {
                sun2000HaDevices.add(deviceInfo);
            }
        } else if (deviceTypeCode.equalsIgnoreCase("32773")) {
            // sun8000
            sun8000Devices.add(deviceInfo);
        } else if (deviceTypeCode.equalsIgnoreCase("33037")) {
            // Type code 33037 has its own group.
            pidDevices.add(deviceInfo);
        } else if (deviceTypeCode.equalsIgnoreCase("36864")) {
            // Type code 36864 has its own group.
            smartPid2000Devices.add(deviceInfo);
        }
    }

    /**
     * Appends name and group pairs in a fixed order. addExtraGroups then inserts the
     * device-number-0 group at index 0, so it comes first, and counts one more empty device case
     * when that group is empty.
     */
    private void buildDeviceGroups() {
        // Each pair is added only for a non-empty list, keeping deviceTypeNames and deviceGroups
        // the same length.
        if (hasDevices(sun2000Devices)) {
            deviceTypeNames.add("SUN2000");
            deviceGroups.add(sun2000Devices);
        }
        if (hasDevices(sun2000V1Devices)) {
            deviceTypeNames.add("SUN2000V1");
            deviceGroups.add(sun2000V1Devices);
        }
        if (hasDevices(sun2000V2Devices)) {
            deviceTypeNames.add("SUN2000V2");
            deviceGroups.add(sun2000V2Devices);
        }
        if (hasDevices(sun2000HaDevices)) {
            deviceTypeNames.add("SUN2000HA");
            deviceGroups.add(sun2000HaDevices);
        }
        if (hasDevices(sun2000V2R2Devices)) {
            deviceTypeNames.add("SUN2000V2R2");
            deviceGroups.add(sun2000V2R2Devices);
        }
        if (hasDevices(sun2000V2R2FeDevices)) {
            deviceTypeNames.add("SUN2000V2R2FE");
            deviceGroups.add(sun2000V2R2FeDevices);
        }
        // Extra groups are added after the main version groups.
        addExtraGroups();
        // Counts calls in which no device with number "0" was found.
        if (smartLoggerDevices != null && smartLoggerDevices.size() == 0) {
            emptyDeviceCount++;
        }
    }

    /**
     * True for a non-null, non-empty list.
     */
    private boolean hasDevices(List<DeviceInfo> devices) {
        return devices != null && devices.size() > 0;
    }

    /**
     * Adds the remaining groups after the main ones, except the device-number-0 group, which goes
     * to the front.
     */
    private void addExtraGroups() {
        if (sun2000V2R2UsDevices != null && sun2000V2R2UsDevices.size() > 0) {
            deviceTypeNames.add("SUN2000V2R2US");
            deviceGroups.add(sun2000V2R2UsDevices);
        }
        if (sun2000V2R2C01Devices != null && sun2000V2R2C01Devices.size() > 0) {
            deviceTypeNames.add("SUN2000V2R2C01");
            deviceGroups.add(sun2000V2R2C01Devices);
        }
        if (sun8000Devices != null && sun8000Devices.size() > 0) {
            deviceTypeNames.add("SUN8000V1");
            deviceGroups.add(sun8000Devices);
        }
        // Inserted at index 0 of both lists so names and groups stay aligned.
        if (smartLoggerDevices != null && smartLoggerDevices.size() > 0) {
            // Index 0 puts this name first.
            deviceTypeNames.add(0, "SmartLogger2000");
            deviceGroups.add(0, smartLoggerDevices);
        }
        if (pidDevices != null && pidDevices.size() > 0) {
            deviceTypeNames.add("PID");
            deviceGroups.add(pidDevices);
        }
        if (smartPid2000Devices != null && smartPid2000Devices.size() > 0) {
            deviceTypeNames.add("SmartPID2000");
            deviceGroups.add(smartPid2000Devices);
        }
    }

    /**
     * Clears or creates every per-type list and both group lists, so a new classification starts
     * empty.
     */
    private void resetDeviceLists() {
        smartLoggerDevices = clearOrCreate(smartLoggerDevices);
        sun2000V1Devices = clearOrCreate(sun2000V1Devices);
        sun2000V2Devices = clearOrCreate(sun2000V2Devices);
        sun2000HaDevices = clearOrCreate(sun2000HaDevices);
        sun2000V2R2Devices = clearOrCreate(sun2000V2R2Devices);
        sun2000V2R2FeDevices = clearOrCreate(sun2000V2R2FeDevices);
        sun2000V2R2UsDevices = clearOrCreate(sun2000V2R2UsDevices);
        sun2000V2R2C01Devices = clearOrCreate(sun2000V2R2C01Devices);
        sun2000Devices = clearOrCreate(sun2000Devices);
        sun8000Devices = clearOrCreate(sun8000Devices);
        pidDevices = clearOrCreate(pidDevices);
        smartPid2000Devices = clearOrCreate(smartPid2000Devices);
        unknownDevices = clearOrCreate(unknownDevices);
        // Cleared rather than replaced, so anyone holding these lists sees them empty.
        if (deviceTypeNames != null) {
            deviceTypeNames.clear();
        } else {
            deviceTypeNames = new ArrayList<String>();
        }

        if (deviceGroups != null) {
            deviceGroups.clear();
        } else {
            deviceGroups = new ArrayList<List<DeviceInfo>>();
        }
    }

    /**
     * Returns the same list cleared, or a new empty list when given null.
     */
    private List<DeviceInfo> clearOrCreate(List<DeviceInfo> devices) {
        if (devices != null) {
            devices.clear();
        } else {
            devices = new ArrayList<DeviceInfo>();
        }
        return devices;
    }

    /**
     * Uses the stored name when set. Otherwise, for types other than the literal SmartLogger2000
     * with a port, it gives type(COMport-address), e.g. type X, port 2, address 5 gives X(COM2-5).
     * Otherwise it gives the type itself.
     */
    private String buildDeviceName(String deviceType, String deviceName, String comPort, String comAddress) {
        boolean isCopNotAvailable = TextUtils.isEmpty(comPort);
        String tmpDeviceName = deviceType;
        // A stored name wins over every other rule.
        if (!TextUtils.isEmpty(deviceName)) {
            tmpDeviceName = deviceName;
        } else if (deviceType != null) {
            // This type keeps its plain type text even when a port is known.
            if (!deviceType.equals("SmartLogger2000")) {
                if (!isCopNotAvailable) {
                    tmpDeviceName = new StringBuffer().append(deviceType).append("(COM").append(comPort).append("-")
                        .append(comAddress).append(")").toString();
                }
            }
        }
        return tmpDeviceName;
    }

    /**
     * Device number "0" or type code 33280 give the logger type text; codes accepted by
     * DeviceCapabilityService.isVersionSupported come next, then 32773, 33037 and 36864. Anything
     * else gives an empty string.
     */
    private String deviceTypeOf(String deviceNum, String deviceTypeCode) {
        String deviceType = "";
        // Device number "0" is checked before the type code.
        if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) {
            deviceType = "SmartLogger";
        } else if (!TextUtils.isEmpty(deviceTypeCode) && deviceTypeCode.equalsIgnoreCase("33280")) {
            deviceType = "SmartLogger";
        } else if (DeviceCapabilityService.isVersionSupported(deviceTypeCode)) {
            deviceType = "Sun2000";
        } else if (!TextUtils.isEmpty(deviceTypeCode) && deviceTypeCode.equalsIgnoreCase("32773")) {
            deviceType = "Sun8000";
        } else if (!TextUtils.isEmpty(deviceTypeCode) && deviceTypeCode.equalsIgnoreCase("33037")) {

            deviceType = "PID";
        } else if (!TextUtils.isEmpty(deviceTypeCode) && deviceTypeCode.equalsIgnoreCase("36864")) {

            deviceType = "PIDV2";
        }
        return deviceType;
    }

    /**
     * Copies names and groups into groupList and itemList in place; the device lists themselves
     * are shared, not copied.
     */
    private void copyGroupsToView() {
        groupList.clear();
        itemList.clear();
        for (int index = 0; index < deviceTypeNames.size(); index++) {
            groupList.add(deviceTypeNames.get(index));
        }
        for (int index = 0; index < deviceGroups.size(); index++) {
            itemList.add(deviceGroups.get(index));
        }
    }

    /**
     * Delegates to the static check of whether this activity is on top.
     */
    private boolean isAlarmListVisible() {
        if (!isAlarmActivityVisible()) {
            return false;
        }
        return true;
    }

    /**
     * True only when InverterConfig's current activity is an instance of this class; null gives
     * false.
     */
    public static boolean isAlarmActivityVisible() {
        if (InverterConfig.getCurrentActivity() == null) {
            return false;
        } else if (!(InverterConfig.getCurrentActivity() instanceof AlarmLevelListInfoActivity)) {
            return false;
        }
        return true;
    }

    /**
     * True for alarm ids 1107 to 1114, the same ids whose names translateAlarmNames reads from
     * registers.
     */
    private boolean isDeviceAlarmId(int alarmType) {
        return (alarmType == 1107) || (alarmType == 1108)
            || (alarmType == 1109) || (alarmType == 1110)
            || (alarmType == 1111) || (alarmType == 1112)
            || (alarmType == 1113) || (alarmType == 1114);
    }
}
