/*
 * Shows the inverter's main function menu with a live alarm summary tile, and opens the other
 * screens from its tiles and its pop-up menu. On each refresh, fetchData waits for other screens'
 * loading flags to clear and reads the current and history alarm serial numbers. When this screen
 * is current and either number changed, it downloads the active alarm list, resolves each entry
 * through AttrRangeService and reduces the result to a "level|count" string in alarmState. It then
 * posts message 1001 (level and count) or 1002 (error text) to messageHandler, which recolours the
 * tile, copies alarmList into currAlarmList for FaultActivity, and schedules the next refresh with
 * a 5000 interval. isActive, set in onResume and cleared in onPause, decides whether the handler
 * touches the views at all.
 */
package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.DeviceInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeTimer;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.sdk.core.common.startup.AppInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The lint suppression covers messageHandler, an anonymous Handler holding this activity;
 * onDestroy removes its pending messages and drops the reference.
 */
@SuppressLint("HandlerLeak")
public class FunctionListActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    /**
     * Static so other screens can read it without a reference to this activity; only fetchData
     * sets it.
     */
    private static boolean sAlarmVisible = false;
    /**
     * Delay passed to TaskScheduler.scheduleOnce when onCreate queues clearLogTask.
     */
    private final int DELAY_TIME = 10;
    private ClearLogTask clearLogTask;
    /**
     * True between onResume and onPause. While it is false, messageHandler skips both message
     * kinds, although the 5000 interval and reschedule at the end of handleMessage still run.
     */
    private boolean isActive = true;
    /**
     * Created anew by each showPopupMenu call and null until the menu is first opened, which
     * dismissPopupIfShowing allows for.
     */
    private DelayedDismissPopupWindow popupMenu = null;
    private RelativeLayout faultLayout = null;
    private LinearLayout settingLayout = null;
    private LinearLayout inverterUpdateLayout = null;
    private LinearLayout logManagementLayout = null;
    private LinearLayout inverterInfoLayout = null;
    private ImageView backButton = null;
    private LinearLayout performanceLayout = null;
    private RelativeLayout headLayout = null;
    private ImageView alarmLevelImage = null;
    private TextView alarmNumText = null;
    private TextView titleText = null;
    /**
     * Holds either "level|count" from computeAlarmLevel or an error text from parseAlarmResult;
     * fetchData picks message 1001 or 1002 by whether it contains "|". The initial value splits
     * into "normal" and "0": count parses to 0 but "normal" fails, so level stays -1 and the tile
     * shows the default green colours.
     */
    private String alarmState = "normal|0";
    private ImageView menuButton = null;
    private AttrRangeService alarmService = null;
    private RegisterReader2 queryService = null;
    /**
     * Last alarm serial number stored. An empty string forces fetchData to download the alarm list
     * again, which the refresh menu item and the 1002 error branch rely on.
     */
    private String lastAlarmNo = "";
    /**
     * Register address read by fetchData for the current alarm serial number; the history address
     * below is read the same way.
     */
    private int alarmRegAddr = DeviceUtil.getAlarmNoAddr(null);
    /**
     * Set once a 1001 message has painted a level. While it is true, a later 1002 message leaves
     * the tile as it is; fetchData clears it before each new download.
     */
    private boolean hasAlarmShown = false;
    private String lastHistoryAlarmNo = "";
    private int historyAlarmRegAddr = DeviceUtil.getHistoryAlarmNoAddr(null);
    /**
     * Snapshot of alarmList taken by copyAlarmList in the handler. This is the list handed to
     * FaultActivity, so it stays intact when fetchData clears alarmList for the next download.
     */
    private ArrayList<HashMap<String, String>> currAlarmList = new ArrayList<HashMap<String, String>>();
    /**
     * Working list filled by buildAlarmList; each map uses the keys alarm_id, reason_id,
     * alarm_name, occured_time, alarm_level, clear_time, manual_clear, warn_no, clear_flg and
     * fault_id.
     */
    ArrayList<HashMap<String, String>> alarmList = new ArrayList<HashMap<String, String>>();
    private LinearLayout statusLayout;
    /**
     * True until the handler processes its first message; only while it is true can fetchData set
     * showMaskWarning.
     */
    private boolean isFirstLoad = true;
    private boolean showMaskWarning = false; // 是否弹出mask没查询到时的提醒

    /**
     * Applies fetchData's results to the views. A message with what 1001 carries the alarm count
     * in arg1 and the level in arg2; what 1002 carries alarmState's error text in obj.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1001 && isActive) {
                    // 第一次进来并且是v3，弹出提醒
                    isFirstLoad = false;
                    if (showMaskWarning) {
                        // 采用二次提醒
                        ToastUtil.showDialogWithTitle(getResources().getString(R.string.pleace_check),
                            getResources().getString(R.string.set_dialog_warn));
                    }
                    // Copied before painting, so the list FaultActivity receives matches the count
                    // shown on the tile.
                    copyAlarmList();
                    int count = msg.arg1;
                    int level = msg.arg2;
                    alarmNumText.setText("" + count);
                    LogUtils.logInfo("count" + count + "#######level" + level);
                    // Levels 0 to 3 pick an icon and a blue, yellow, orange or red pair of
                    // colours. Any other value, including the -1 sent when alarmState cannot be
                    // parsed, falls to the green default with the normal icon.
                    switch (level) {
                        case 0:
                            // 正常状态
                            LogUtils.logInfo("alarm NORMAL_ALARM");
                            hasAlarmShown = true;
                            alarmLevelImage.setBackgroundDrawable(null);
                            alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_blue));
                            headLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_blue));
                            break;
                        case 1:
                            // 1级告警
                            LogUtils.logInfo("alarm MINOR_ALARM");
                            hasAlarmShown = true;
                            alarmLevelImage.setBackgroundDrawable(null);
                            alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_minor));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_yellow));
                            headLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_yellow));
                            break;
                        case 2:
                            // 2纪告警
                            LogUtils.logInfo("alarm MAJOR_ALARM");
                            hasAlarmShown = true;
                            alarmLevelImage.setBackgroundDrawable(null);
                            alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_major));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_orange));
                            headLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_orange));
                            break;
                        case 3:
                            // 最高级告警启用
                            LogUtils.logInfo("alarm CRITICAL_ALARM");
                            hasAlarmShown = true;
                            alarmLevelImage.setBackgroundDrawable(null);
                            alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_critical));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_red));
                            headLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_red));
                            break;
                        default:
                            LogUtils.logInfo("alarm default");
                            hasAlarmShown = true;
                            alarmLevelImage.setBackgroundDrawable(null);
                            alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_green));
                            headLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_green));
                            break;
                    }
                } else if (msg.what == 1002 && isActive) {
                    // 第一次进来并且是v3，弹出提醒
                    isFirstLoad = false;
                    if (showMaskWarning) {
                        ToastUtil.showDialogWithTitle(getResources().getString(R.string.pleace_check),
                            getResources().getString(R.string.set_dialog_warn));
                    }
                    // 获取数据超时
                    String str = (String) msg.obj;
                    // Rescheduled here because the early return below skips the reschedule at the
                    // end of the method.
                    scheduleRefresh();

                    // Once a level has been painted, a failed refresh keeps the last known alarm
                    // state on screen.
                    if (hasAlarmShown) {
                        LogUtils.logInfo("has show alarm and auto get data time out");
                        return;
                    } else {
                        alarmLevelImage.setBackgroundDrawable(null);
                        alarmLevelImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                        faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_green));
                        headLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_green));
                        alarmNumText.setText("0");
                        // When the text equals get_error_msg, sendAlarmUpdate has already stored
                        // the new serial numbers, so the list is only copied. For any other text,
                        // both numbers are reset to empty so the next fetchData downloads again,
                        // and a non-empty text is shown as a toast.
                        if (getResources().getString(R.string.get_error_msg).equals(str)) {
                            copyAlarmList();
                        } else {
                            lastAlarmNo = "";
                            lastHistoryAlarmNo = "";
                            if (!"".equals(str) && isActive) {
                                ToastUtil.showToastIfCurrent(FunctionListActivity.this, str);
                            }
                        }
                    }
                }

                // Every message, including those skipped while paused, sets the 5000 interval and
                // queues the next fetchData; onCreate sets the interval to 0 instead.
                setRefreshInterval(5000);
                scheduleRefresh();
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception FunctionListAcitivity:" + e.getMessage());
            }
        }
    };

    /**
     * Services must exist before the views, and the views before bindClickListeners, which
     * dereferences every layout found in initViews. The log check and the first data load are
     * started last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.huawei.a.a.c.c.c.a().b();
        setContentView(R.layout.function_list);
        LogUtils.logInfo("come in to inverter");
        hasAlarmShown = false;
        initServices();
        initViews();
        bindClickListeners();
        clearLogTask = new ClearLogTask();
        // Queues the one-off log-size check; onDestroy cancels it through cancelFuture.
        TaskScheduler.scheduleOnce(clearLogTask, DELAY_TIME);
        loadDataWithDialog(false);
        setRefreshInterval(0);
    }

    public static boolean isAlarmVisible() {
        return sAlarmVisible;
    }

    public static void setAlarmVisible(boolean visible) {
        FunctionListActivity.sAlarmVisible = visible;
    }

    /**
     * Reads the current activity recorded in InverterConfig, so the alarm download and its
     * progress dialog happen only while this screen is on top.
     */
    private boolean isCurrentScreen() {
        if (InverterConfig.getCurrentActivity() instanceof FunctionListActivity) {
            return true;
        }
        return false;
    }

    /**
     * sAlarmVisible is true only while this method runs. Other screens can read it through
     * isAlarmVisible.
     */
    @Override
    protected void fetchData() {
        super.fetchData();
        setAlarmVisible(true);

        // Blocks for up to about 10 s per flag, so this screen's register reads start only after
        // the other screens' loading work ends or times out.
        waitForActivitiesToFinish();

        // The mask check runs only on the first load and only for equipment version "v3". A null
        // or empty list of supported codes sets showMaskWarning, which the handler then shows as a
        // dialog.
        if (isFirstLoad && "v3".equals(MyApplication.getEquipVersion())) {
            ArrayList<Integer> arrayList =
                DeviceCapabilityService.getSupportedCodes(this, getResources().getStringArray(R.array.mask));
            if (arrayList == null || arrayList.size() < 1) {
                showMaskWarning = true;
            } else {
                showMaskWarning = false;
            }
        } else {
            showMaskWarning = false;
        }

        // Recreated on demand; initServices is the only other place that assigns it.
        if (null == queryService) {
            queryService = new RegisterReader2();
        }

        // Pauses 500 ms before the register reads; an interrupt is only logged and the reads still
        // go ahead.
        try {
            Thread.sleep(500);
        } catch (InterruptedException interruptedException) {
            LogUtils.logInfo("sleep wait autoRun :" + interruptedException.getMessage());
        }

        // Both serial-number reads use the same argument pattern with different addresses. A
        // failed read leaves the value at "-1", which still differs from an empty last number and
        // so still triggers a download on the first refresh.
        RegisterData currAlarmNoReg =
            queryService.readRegisterByAddress(this, alarmRegAddr, 2, 2, 1);

        String alarmNo = "-1";
        if (currAlarmNoReg.isSuccess()) {
            alarmNo = currAlarmNoReg.getData();
        } else {
            LogUtils.logInfo("FunctionListActivity-->get alarm refreshen alarmNo error:" + currAlarmNoReg.getErrMsg());
        }

        RegisterData historyAlarmNoReg =
            queryService.readRegisterByAddress(this, historyAlarmRegAddr, 2, 2, 1);

        String historyAlarmNo = "-1";
        if (historyAlarmNoReg.isSuccess()) {
            historyAlarmNo = historyAlarmNoReg.getData();
        } else {
            LogUtils.logInfo("FunctionListActivity-->get alarm refreshen historyAlarmNo error:"
                    + historyAlarmNoReg.getErrMsg());
        }

        // Example: stored numbers "5" and "7" with reads of "5" and "8" mean the history number
        // changed, so the list is downloaded again. With both unchanged, or with another screen on
        // top, the previous alarmState is sent again instead.
        boolean needAlarm =// 当前界面在前台且告警序列号有变化时才去获取告警
        isCurrentScreen() && ((!alarmNo.equals(lastAlarmNo) || !historyAlarmNo.equals(lastHistoryAlarmNo)));

        if (needAlarm) {
            // The progress dialog appears only when both reads succeeded and no other progress
            // dialog is showing.
            boolean show =
                isCurrentScreen() && currAlarmNoReg.isSuccess() && historyAlarmNoReg.isSuccess() && !ProgressUtil.isShowing();
            if (show) {
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            }

            // Cleared so that a 1002 message for a failed download may reset the tile to green.
            hasAlarmShown = false;
            // 更新序列号
            boolean updateCurrAlarm = !TextUtils.isEmpty(lastAlarmNo) && alarmNo.equals(lastAlarmNo) ? false : true;
            if (updateCurrAlarm) {
                lastAlarmNo = alarmNo;
            }
            // 更新序列号
            boolean updateHisAlarm =
                TextUtils.isEmpty(lastHistoryAlarmNo) || !historyAlarmNo.equals(lastHistoryAlarmNo) ? true : false;
            if (updateHisAlarm) {
                lastHistoryAlarmNo = historyAlarmNo;
            }
            // Emptied before the download, so a failed download leaves an empty list rather than
            // stale entries.
            this.alarmList.clear();

            // 调用实时告警
            boolean canExecute = true;
            // The active alarm list is downloaded with the "0xA1" file id for device "0". A
            // one-element result is checked first, because parseAlarmResult treats an entry
            // carrying an error message as a failure report rather than an alarm.
            DeviceInfo deviceInfo = new DeviceInfo("0");
            List<WarnInfo> listVarn = ResponseParser
                .getActiveWarns(FileTransfer.downloadFile(this, "0xA1", deviceInfo), true);
            int listSize = listVarn.size();
            if (1 == listSize) {
                WarnInfo warnInfo = listVarn.get(0);
                if (warnInfo != null) {
                    canExecute = parseAlarmResult(canExecute, warnInfo);
                }
            }
            // When the single entry carried an error, alarmState now holds that text and
            // computeAlarmLevel is skipped, so fetchData sends message 1002.
            if (canExecute) {
                LogUtils.logInfo("FunctionListActivity#############ListVarn:" + listVarn.size());
                buildAlarmList(listVarn, listSize);
            }
            LogUtils.logInfo("alarmLevel = " + alarmState);
        }
        // alarmState keeps its value across refreshes, so when no download happened the previous
        // level and count are sent again.
        if (alarmState.contains("|")) {
            sendAlarmLevelMessage(alarmNo, historyAlarmNo);
        } else {
            sendAlarmUpdate(alarmNo, historyAlarmNo);
        }
        setAlarmVisible(false);
    }

    /**
     * Posts the error text as message 1002. The just-read serial numbers are stored only when the
     * text equals get_error_msg, so that state does not trigger another download until a number
     * changes; for other texts the handler clears the numbers.
     */
    private void sendAlarmUpdate(String alarmNo, String historyAlarmNo) {
        // messageHandler is set to null in onDestroy, which this check allows for.
        if (null != messageHandler) {
            Message message = messageHandler.obtainMessage();
            message.what = 1002;
            message.obj = alarmState;
            if (getResources().getString(R.string.get_error_msg).equals(alarmState)) {
                lastAlarmNo = alarmNo;
                lastHistoryAlarmNo = historyAlarmNo;
            }
            message.sendToTarget();
        }
    }

    /**
     * Splits "level|count"; for example, "2|3" gives count 3 and level 2, which paints orange.
     * Count is parsed first, so a bad count leaves count 0 and level -1, while a bad level keeps
     * the parsed count with level -1. The serial numbers are stored before posting, so the next
     * refresh with the same numbers skips the download.
     */
    private void sendAlarmLevelMessage(String alarmNo, String historyAlarmNo) {
        String[] alarmStateArray = InverterConfig.trimToEmpty(alarmState).split("\\|");

        int count = 0;
        int level = -1;

        if (null != alarmStateArray && 2 == alarmStateArray.length) {
            try {
                count = Integer.parseInt(alarmStateArray[1]);
                level = Integer.parseInt(alarmStateArray[0]);
            } catch (NumberFormatException e) {
                LogUtils.logInfo("FunctionListActivity NumberFormatException" + e.getMessage());
            }
        }

        lastAlarmNo = alarmNo;
        lastHistoryAlarmNo = historyAlarmNo;
        if (null != messageHandler) {
            // 从消息池中获取一个消息对象
            Message message = messageHandler.obtainMessage();
            message.what = 1001;
            message.arg1 = count;// 当前告警数量
            message.arg2 = level;// 告警级别
            message.sendToTarget();// 将消息发送到消息队列中
        }
    }

    /**
     * Turns each downloaded alarm into a map in alarmList and then recomputes alarmState. Entries
     * with an empty warn id or reason id are skipped. The ids and the start time are parsed as
     * numbers, so a non-numeric value throws a NumberFormatException out of fetchData.
     */
    private void buildAlarmList(List<WarnInfo> listVarn, int listSize) {
        LogUtils.logInfo("FunctionListActivity#############ListVarn:" + listVarn.size());
        for (int i = 0; i < listSize; i++) {
            if (TextUtils.isEmpty(listVarn.get(i).getWarnId()) || TextUtils.isEmpty(listVarn.get(i).getReasonId())) {
                continue;
            }
            int tmpAlarmID = Integer.parseInt(listVarn.get(i).getWarnId());
            int tmpReasonID = Integer.parseInt(listVarn.get(i).getReasonId());
            long tmpOccuredTime = Long.parseLong(listVarn.get(i).getStartTime());
            String tmpAlarmLevel = listVarn.get(i).getWarnName();
            String faultId = listVarn.get(i).getExtraArg();
            // An empty or "0" extra argument is stored as an empty fault_id.
            if (TextUtils.isEmpty(faultId) || "0".equals(faultId)) {
                faultId = "";
            }
            String warnNo = listVarn.get(i).getWarnNo();
            // With no alarmService, which onDestroy sets to null, no entries are added, and
            // computeAlarmLevel yields "-1|0".
            if (alarmService != null) {
                List<SettingBean> tempList = alarmService.getAlarmList(tmpAlarmID, tmpReasonID, tmpOccuredTime, 0L);

                // A single matching definition supplies the stored fields through SettingBean's
                // fields: type holds the alarm id, address the reason id, minValue the time,
                // length the level and maxValue the clear time.
                if (null != tempList && 1 == tempList.size()) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("alarm_id", "" + tempList.get(0).getType());
                    map.put("reason_id", "" + tempList.get(0).getAddress());
                    map.put("alarm_name", "" + tempList.get(0).getName());
                    map.put("occured_time", "" + tempList.get(0).getMinValue());
                    map.put("alarm_level", "" + tempList.get(0).getLength());
                    map.put("clear_time", "" + tempList.get(0).getMaxValue());
                    if (!TextUtils.isEmpty(tempList.get(0).getUnit())
                            && tempList.get(0).getUnit().equals("ADMC")) {
                        // only ADMC will be manual clear
                        map.put("manual_clear", "true");
                    } else {
                        map.put("manual_clear", "false");
                    }
                    map.put("warn_no", warnNo);
                    map.put("clear_flg", "false");
                    map.put("fault_id", faultId);
                    alarmList.add(map);
                } else {
                    // Without exactly one definition, a fallback map keeps the raw ids, "NULL" as
                    // the name and the warn name as the level. It is kept only when that level is
                    // "1", "2" or "3".
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("alarm_id", "" + tmpAlarmID);
                    map.put("reason_id", "" + tmpReasonID);
                    map.put("alarm_name", "NULL");
                    map.put("occured_time", AttrRangeService.formatDateTime(tmpOccuredTime));
                    map.put("alarm_level", tmpAlarmLevel);
                    map.put("clear_time", "0");
                    map.put("manual_clear", "false");
                    map.put("warn_no", warnNo);
                    map.put("clear_flg", "false");
                    map.put("fault_id", faultId);
                    if ("1".equalsIgnoreCase(tmpAlarmLevel) || "2".equalsIgnoreCase(tmpAlarmLevel)
                            || "3".equalsIgnoreCase(tmpAlarmLevel)) {
                        alarmList.add(map);
                    }
                }
            }
        }
        computeAlarmLevel();
    }

    /**
     * Returns false and puts the error text in alarmState when the entry's register data has a
     * non-null error message; otherwise it returns canExecute unchanged.
     */
    private boolean parseAlarmResult(boolean canExecute, WarnInfo warnInfo) {
        RegisterData registerData = warnInfo.getRegisterData();
        if (registerData != null) {
            String errMsg = registerData.getErrMsg();
            if (errMsg != null) {
                // 获取告警信息失败
                alarmState = errMsg;
                canExecute = false;
            }
        }
        return canExecute;
    }

    /**
     * Polls four flags in turn: EnergyChartActivity loading, LogManagementActivity's log task,
     * FaultActivity's history load and MyApplication's smart logger flag. Each loop sleeps 50 ms
     * up to 200 times, about 10 s, and on the 200th pass clears the flag itself so a flag left set
     * cannot hold refreshes forever. It ends by calling setLoading with true and allowing sends.
     */
    private void waitForActivitiesToFinish() {
        // 等待EnergyChartActivity任务执行完
        int count2 = 0;
        while (EnergyChartActivity.isLoadingData() && count2 < 200) {
            InverterConfig.setLoading(false, 125);
            count2 += 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait EnergyChartActivity run end:" + e.getMessage());
            }
            // Checked inside the loop, so the flag is cleared on the last pass, just before the
            // loop condition ends it.
            if (count2 >= 200) {
                LogUtils.logInfo("wait EnergyChartActivity run end over 10s,");
                // This timeout also re-enables sends at once; the other three timeouts leave that
                // to the end of the method.
                EnergyChartActivity.setLoadingData(false);
                MyApplication.setCanSend(true);
            }
        }
        int count3 = 0;
        while (LogManagementActivity.isLogTaskRunning() && count3 < 200) {
            InverterConfig.setLoading(false, 126);
            count3 += 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait LogManagementActivity run end" + e.getMessage());
            }
            if (count3 >= 200) {
                LogUtils.logInfo("wait LogManagementActivity run end over 10s");
                LogManagementActivity.setLoadingFlag(false);
            }
        }
        int count4 = 0;
        while (FaultActivity.isHistoryLoading() && count4 < 200) {
            InverterConfig.setLoading(false, 126);
            count4 += 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait FaultActivity run end" + e.getMessage());
            }
            if (count4 >= 200) {
                LogUtils.logInfo("wait FaultActivity run end over 10s");
                FaultActivity.setHistoryLoading(false);
            }
        }
        int count5 = 0;
        while (MyApplication.isSmartLoggerFlag() && count5 < 200) {
            InverterConfig.setLoading(false, 126);
            count5 += 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait setFaultActivity run end" + e.getMessage());
            }
            if (count5 >= 200) {
                LogUtils.logInfo("wait setFaultActivity run end over 10s");
                MyApplication.setSmartLoggerFlag(false);
            }
        }
        InverterConfig.setLoading(true, 127);
        MyApplication.setCanSend(true);
    }

    /**
     * Counts entries by alarm_level and reduces them to "level|count". The level sent is decided
     * in this order: any level-1 entry gives "2", else any level-2 entry gives "1", else any
     * level-3 entry gives "0", else "-1". Example: levels 3, 3 and 1 give countOne 1, so
     * alarmState becomes "2|3". Entries whose level does not parse are logged but still counted in
     * the size.
     */
    private void computeAlarmLevel() {
        if (null != alarmList) {
            HashMap<String, String> map = null;
            int countOne = 0;
            int countTwo = 0;
            int countThird = 0;
            for (int i = 0; i < alarmList.size(); i++) {
                map = alarmList.get(i);
                try {
                    int level = Integer.parseInt(map.get("alarm_level"));
                    if (3 == level) {
                        countThird += 1;
                    } else if (2 == level) {
                        countTwo += 1;
                    } else if (1 == level) {
                        countOne += 1;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("" + e.toString());
                }
            }
            String alarmLevel = "-1";
            if (countOne > 0) {
                alarmLevel = "2";
            } else if (countTwo > 0) {
                alarmLevel = "1";
            } else if (countThird > 0) {
                alarmLevel = "0";
            }
            alarmState = new StringBuffer().append(alarmLevel).append("|").append(alarmList.size()).toString();
        }
    }

    /**
     * Every tile shares onClick, which branches on the view id. This must run after initViews,
     * since each field here is dereferenced.
     */
    private void bindClickListeners() {
        faultLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        performanceLayout.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        settingControlLayout.setOnClickListener(this);
        inverterUpdateLayout.setOnClickListener(this);
        logManagementLayout.setOnClickListener(this);
        inverterInfoLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        statusLayout.setOnClickListener(this);
    }

    /**
     * Creates the alarm definition lookup and the register reader that fetchData uses.
     */
    private void initServices() {
        alarmService = new AttrRangeService(this, this);
        queryService = new RegisterReader2();
        AppInitializer.getInstance().init();
    }

    /**
     * Assigned in initViews like the other tiles; its click opens SettingActivity with group_id 5.
     */
    private RelativeLayout settingControlLayout;

    /**
     * Finds the tiles and the header views inside the included head layout, hides the back arrow
     * and paints the header dark green until the first alarm message recolours it.
     */
    private void initViews() {
        faultLayout = (RelativeLayout) findViewById(R.id.fault_layout);
        settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
        performanceLayout = (LinearLayout) findViewById(R.id.performance_layout);
        settingControlLayout = (RelativeLayout) findViewById(R.id.setting_control);
        inverterUpdateLayout = (LinearLayout) findViewById(R.id.inverter_update_layout);
        logManagementLayout = (LinearLayout) findViewById(R.id.log_manage_ment_layout);
        inverterInfoLayout = (LinearLayout) findViewById(R.id.inverter_info_layout);
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backButton.setVisibility(View.GONE);
        headLayout = (RelativeLayout) findViewById(R.id.head_layout_id).findViewById(R.id.head_layout_bg);
        headLayout.setBackgroundColor(getResources().getColor(R.color.color_dark_green));
        statusLayout = (LinearLayout) findViewById(R.id.function_list_status);
        alarmLevelImage = (ImageView) findViewById(R.id.alarm_level_img);
        alarmNumText = (TextView) findViewById(R.id.alarm_num);
        titleText = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        menuButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu));
        titleText.setText(getResources().getString(R.string.fun_list));
        LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
        // 修改为auto
        LayoutUtil.adaptLayout(layout);
    }

    /**
     * Shown instead of opening update or log management when the user name is "Operator".
     */
    private void showOperatorWarning() {
        ToastUtil.showToast(getString(R.string.power_msg));
    }

    /**
     * Ignores rapid repeat clicks. For each tile, an open pop-up menu is dismissed first and the
     * click goes no further, so one tap closes the menu rather than navigating. The ids
     * ll_refresh, advice_submit and exit_app are attached only in showPopupMenu, so popupMenu is
     * set when they arrive.
     */
    @Override
    public void onClick(View view) {
        if (ClickDebouncer.isRapidClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.fault_layout) {
            if (dismissPopupIfShowing()) {
                return;
            }
            Intent intent = new Intent(FunctionListActivity.this, FaultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("deviceStatus", 1);
            bundle.putSerializable("currAlarmList", currAlarmList);
            LogUtils.logInfo("FunctionListActivity####alarmNo : " + lastAlarmNo);
            // FaultActivity receives the snapshot list together with the serial number stored when
            // it was taken.
            intent.putExtra("currAlarmSerialNO", lastAlarmNo);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        } else if (id == R.id.setting_layout) {
            if (dismissPopupIfShowing()) {
                return;
            }
            startActivity(new Intent(FunctionListActivity.this, SettingActivity.class));
        } else if (id == R.id.performance_layout) {
            if (dismissPopupIfShowing()) {
                return;
            }
            startActivity(new Intent(FunctionListActivity.this, PerformanceActivity.class));
        } else if (id == R.id.setting_control) {
            if (dismissPopupIfShowing()) {
                return;
            }
            Intent intent = new Intent(FunctionListActivity.this, SettingActivity.class);
            intent.putExtra("group_id", 5);
            intent.putExtra("function", "setting");
            startActivity(intent);
        } else if (id == R.id.inverter_update_layout) {
            if (dismissPopupIfShowing()) {
                return;
            }
            // Update and log management are refused for the "Operator" user name.
            if (MyApplication.getOrLoadUserName().equals("Operator")) {
                showOperatorWarning();
            } else {
                startActivity(new Intent(FunctionListActivity.this, ChooseUpdateActivity.class));
            }
        } else if (id == R.id.log_manage_ment_layout) {
            if (dismissPopupIfShowing()) {
                return;
            }
            if (MyApplication.getOrLoadUserName().equals("Operator")) {
                showOperatorWarning();
            } else {
                startActivity(new Intent(FunctionListActivity.this, LogManagementActivity.class));
            }
        } else if (id == R.id.inverter_info_layout) {
            if (dismissPopupIfShowing()) {
                return;
            }
            startActivity(new Intent(FunctionListActivity.this, InverterateInfoActivity.class));
        } else if (id == R.id.function_list_status) {
            if (dismissPopupIfShowing()) {
                return;
            }
            startActivity(new Intent(FunctionListActivity.this, EnergyChartActivity.class));
        } else if (id == R.id.back_bt) {
            // The back arrow is hidden in initViews, but its click still opens the exit dialog,
            // like the hardware back key.
            MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
        } else if (id == R.id.skip_layout) {
            if (dismissPopupIfShowing()) {
                return;
            }
            showPopupMenu();
        } else if (id == R.id.ll_refresh) {
            popupMenu.dismiss();

            // Emptying both numbers makes the next fetchData see a change and download the alarm
            // list again.
            lastAlarmNo = "";
            lastHistoryAlarmNo = "";
            loadDataWithDialog(false);
        } else if (id == R.id.advice_submit) {
            popupMenu.dismiss();
            startActivity(new Intent(FunctionListActivity.this, AdviceToSubmitActivity.class));
            popupMenu.dismiss();
        } else if (id == R.id.exit_app) {
            popupMenu.dismiss();
            MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
        }
    }

    /**
     * Builds a fresh pop-up from sl_show_menu on each call, drops it below the menu button, and
     * routes its three items to onClick. The listeners are attached after showing, and onClick
     * dismisses the menu before acting on an item.
     */
    private void showPopupMenu() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.sl_show_menu, null);
        LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.sl_main_layout);
        // 修改为auto
        LayoutUtil.adaptLayout(layout);
        LinearLayout refreshLayout = (LinearLayout) popupView.findViewById(R.id.ll_refresh);
        LinearLayout adviceSubmitLayout = (LinearLayout) popupView.findViewById(R.id.advice_submit);
        LinearLayout exitAppLayout = (LinearLayout) popupView.findViewById(R.id.exit_app);
        LinearLayout sll = (LinearLayout) popupView.findViewById(R.id.line_refresh);
        LayoutUtil.adaptLayout(refreshLayout);
        LayoutUtil.adaptLayout(adviceSubmitLayout);
        LayoutUtil.adaptLayout(exitAppLayout);
        popupMenu = new DelayedDismissPopupWindow(FunctionListActivity.this);
        popupMenu = new DelayedDismissPopupWindow(FunctionListActivity.this);
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setTouchable(true);
        popupMenu.setContentView(popupView);
        popupMenu.setWidth(LayoutParams.WRAP_CONTENT);
        popupMenu.setHeight(LayoutParams.WRAP_CONTENT);
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.showAsDropDown(menuButton, 0, LayoutUtil.scaleSize(1));
        refreshLayout.setOnClickListener(this);
        adviceSubmitLayout.setOnClickListener(this);
        exitAppLayout.setOnClickListener(this);
    }

    /**
     * Marks the screen active so the handler updates the views again, stops the upgrade timer and
     * pauses file transfer through UpgradeController, passing send state 2 as is.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        MyApplication.setRelogin(false);

        // 停止文件传输计时器
        UpgradeTimer.stop();
        // 文件传输暂停
        UpgradeController.setPaused(true);
        UpgradeController.setSendState(2);
    }

    /**
     * Handler messages that arrive after this leave the views untouched until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Removes pending messages and drops the handler so no message reaches the destroyed views. It
     * then releases alarmService, re-enables sends and cancels the log task.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageHandler != null) {
            messageHandler.removeMessages(1001);
            messageHandler.removeMessages(1002);
            messageHandler = null;
        }

        if (alarmService != null) {
            alarmService.release();
            alarmService = null;
        }
        titleText = null;
        MyApplication.setCanSend(true);
        if (clearLogTask != null) {
            clearLogTask.cancelFuture(true);
            clearLogTask = null;
        }
    }

    /**
     * A first back press opens the exit dialog instead of reaching super.onKeyDown; held-key
     * repeats and other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((KeyEvent.KEYCODE_BACK == keyCode) && event.getRepeatCount() == 0) {

            MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the map references, not the maps, into currAlarmList, and recreates the list if it
     * was null.
     */
    private void copyAlarmList() {
        if (currAlarmList != null) {
            currAlarmList.clear();
        } else {
            currAlarmList = new ArrayList<HashMap<String, String>>();
        }
        if (alarmList != null) {
            for (int i = 0; i < alarmList.size(); i++) {
                currAlarmList.add(alarmList.get(i));
            }
        }
    }

    /**
     * Runs once after the delay set in onCreate. For user names other than "Operator", it rotates
     * oversized logs and, when isLogSizeWithinLimit returned true before the rotation, asks
     * whether to export the logs.
     */
    class ClearLogTask extends ScheduledTask {
        @Override
        public void run() {
            // 超级管理员
            if (!MyApplication.getOrLoadUserName().equals("Operator")) {
                boolean isFull = LogUtils.isLogSizeWithinLimit();
                LogUtils.rotateOversizedLogs();
                if (isFull) {
                    // runOnUiThread keeps the dialog's creation on the main thread, whatever
                    // thread the scheduler runs this task on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ConfirmDialog(FunctionListActivity.this,
                                getString(R.string.app_clear_log)) {
                                @Override
                                public void onClick(View v) {
                                    super.onClick(v);
                                    LogUtils.exportLogs();
                                }

                                @Override
                                public void onNoClick() {
                                    super.onNoClick();
                                    dismiss();
                                }
                            }.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true when it closed an open menu, which callers use to swallow the click.
     */
    private boolean dismissPopupIfShowing() {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
            return true;
        }
        return false;
    }
}
