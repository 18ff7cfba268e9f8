/*
 * Shows the local logger home screen: a fault summary tile plus entries to real-time data, status,
 * settings, device log and the fault list, and keeps the fault tile current. fetchData waits for
 * the device-manage and real-time screens to finish their own refreshes, then reads two
 * alarm-number registers. Only when either value changed and this screen is current does it
 * rebuild alarmMapList from the active-alarm file, either directly or through the device's logic
 * address when MyApplication reports an update. The result is folded into alarmLevelState, a
 * "level|count" string or an error text, and posted to messageHandler, which recolours the tile
 * and copies the alarms into currentAlarmList for FaultActivity. alarmServiceLock, alarmLoading
 * and activityDestroyed let onDestroy and a running load agree on who releases the shared
 * AttrRangeService.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.FaultActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceNames;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 智能模块
 *
 */
public class MountSmartLoggerMainActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    /**
     * Static flag, true from the start of fetchData's register reads until the end of fetchData,
     * and readable by other screens through getShowFlag.
     */
    private static boolean sShowFlag = false;

    private ImageView backButton; // 返回图标

    private TextView titleView; // 标题文字

    private RelativeLayout faultLayout; // 故障

    private RelativeLayout realTimeDataLayout; // 实时数据

    private RelativeLayout slInfoLayout; // 智能模块状态  // SL状态

    private RelativeLayout deviceLogLayout; // 设备日志

    private RelativeLayout settingControlLayout; // 设置控制

    private ImageView refreshButton = null; // 刷新按钮

    private RelativeLayout headLayoutBg = null; // 标题拦背景颜色

    private ImageView alarmLevelImg = null; // 故障图片

    private TextView alarmNum = null; // 故障数量

    private DeviceInfo deviceInfo = null;

    /**
     * Alarm-mapping service, created lazily in fetchData. loadAlarmsFromDevice uses it for every
     * alarm and loadAlarmsFromLogic uses it for the final status. It is only created, released or
     * nulled while holding alarmServiceLock.
     */
    private AttrRangeService alarmService = null;

    /**
     * Guards alarmService, alarmLoading and activityDestroyed between the fetch path and
     * onDestroy.
     */
    private final Object alarmServiceLock = new Object();

    /**
     * True while an alarm load is using alarmService; while it is set, onDestroy leaves the
     * release to the finally block in fetchData.
     */
    private boolean alarmLoading = false;

    /**
     * Set by onDestroy; if a load is running at that moment, fetchData releases alarmService once
     * the load ends.
     */
    private boolean activityDestroyed = false;

    // 故障告警数
    private String alarmLevelState = "normal|0";

    /**
     * Last value of the current alarm-number register that was acted on, compared with each new
     * read so the alarm file is downloaded only on change. The refresh button and most error
     * results clear it to empty so the next fetch reloads.
     */
    private String currentAlarmNo = "";

    /**
     * Same role as currentAlarmNo, for the register at historyAlarmNoRegister.
     */
    private String historyAlarmNo = "";

    /**
     * Address of the register whose value ends up in currentAlarmNo.
     */
    private int alarmNoRegister = 40568;

    /**
     * Address of the register whose value ends up in historyAlarmNo.
     */
    private int historyAlarmNoRegister = 40570;

    /**
     * True once a message has painted the tile, so a later error message keeps that display
     * instead of reverting to green. fetchData clears it before each reload.
     */
    private boolean alarmShown = false;

    // 等于告警列表
    private ArrayList<HashMap<String, String>> currentAlarmList = new ArrayList<HashMap<String, String>>();

    /**
     * Alarms built by the latest load, one map per alarm with string keys such as alarm_id,
     * alarm_level and warn_no. It is cleared at the start of each load and on errors.
     * currentAlarmList holds the copy made by refreshAlarmList when the last message was handled,
     * and that copy is what FaultActivity receives.
     */
    ArrayList<HashMap<String, String>> alarmMapList = new ArrayList<HashMap<String, String>>();

    /**
     * Reads the two alarm-number registers; created in initDeviceInfo and recreated in fetchData
     * if null.
     */
    private RegisterReader2 dataRequester = null;

    // 判断所加载的布局是否为智能模块增强版
    private boolean isNewLayout = false;

    /**
     * Applies fetch results on the creating thread's looper. What 1001 carries the alarm count in
     * arg1 and the tile level in arg2; what 1002 carries an error text in obj. Every message ends
     * with scheduleRefresh, so polling continues after success, error or a caught exception.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1001) {
                    // Copy first so the fault list handed to FaultActivity matches the count about
                    // to be shown.
                    refreshAlarmList();

                    int count = msg.arg1;
                    int level = msg.arg2;
                    alarmNum.setText(count + ""); // 故障数量
                    // Levels come from computeAlarmLevel's image code: 0 when only level-3 alarms
                    // exist, 1 when level 2 is the worst, 2 when any level-1 alarm exists. Case 3
                    // is also handled. -1 or any other value, including the one parsed from the
                    // initial "normal|0", paints the green normal tile.
                    switch (level) {
                        case 0:
                            alarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_blue));
                            headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_blue));
                            break;
                        case 1:
                            alarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_minor));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_yellow));
                            headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_yellow));
                            break;
                        case 2:
                            alarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_major));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_orange));
                            headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_orange));
                            break;
                        case 3:
                            alarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_critical));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_red));
                            headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_red));
                            break;
                        default:
                            alarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                            faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_green));
                            headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_green));
                            LogUtils.logInfo("###default");
                            break;
                    }

                } else if (msg.what == 1002) { // 错误处理
                    refreshAlarmList();
                    // 当发生错误时再次设置定时器
                    scheduleRefresh();

                    // A tile already painted by an earlier message is left as is, so a failed read
                    // does not flash it back to green.
                    if (alarmShown) {
                        LogUtils.logInfo("has show alarm and auto get data time out");
                        return;
                    }

                    alarmLevelImg.setBackgroundDrawable(null);
                    alarmLevelImg.setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                    faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_green));
                    headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_alam_dark_green));
                    String errorText = (String)msg.obj;
                    alarmNum.setText("0");
                    // 是否为获取到故障提示信息
                    if (!getResources().getString(R.string.get_error_msg).equals(errorText)) {
                        currentAlarmNo = "";
                        historyAlarmNo = "";

                        // 当前activity为本activity时才提示
                        if (!"".equals(errorText) && (InverterConfig
                                .getCurrentActivity() instanceof MountSmartLoggerMainActivity)) {
                            if (TextUtils.isEmpty(errorText) || !errorText.contains("|")) {
                                ToastUtil.showToast(errorText);
                            }
                        } else {
                            refreshAlarmList();
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception mountSl:" + e.getMessage());
            }
            scheduleRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enhanced layout, the only one with the settings/control entry, is chosen when the
        // application flag string is longer than 22 characters and its character at index 10 is
        // "1". For example, a 23-character flag with '1' at index 10 sets isNewLayout. The choice
        // must come before initViews, which wires the settings entry only for that layout.
        if (MyApplication.getFlagData() != null && MyApplication.getFlagData().length() > 22 && MyApplication
                .getFlagData().substring(10, 11).equals("1")) {
            isNewLayout = true;
        } else {
            isNewLayout = false;
        }
        if (isNewLayout) {
            setContentView(R.layout.mount_smartlogger_main);
        } else {
            setContentView(R.layout.mount_smartlogger_main2);
        }
        // Views must exist before initDeviceInfo starts the first load, whose results paint them.
        initViews();
        initDeviceInfo();
    }

    public static boolean getShowFlag() {
        return sShowFlag;
    }

    public static void setShowFlag(boolean showFlag) {
        MountSmartLoggerMainActivity.sShowFlag = showFlag;
    }

    /**
     * True only while InverterConfig records this activity as current; used to skip alarm reloads
     * and the progress dialog when another screen is in front.
     */
    private boolean onFilter() {
        return InverterConfig.getCurrentActivity() instanceof MountSmartLoggerMainActivity;
    }

    @Override
    protected void fetchData() {
        super.fetchData();

        // 等待实时数据及设备管理刷新结束
        waitForBackgroundTasks();
        // Raised after the wait so other screens can see an alarm fetch in progress; lowered at
        // the end of this method.
        setShowFlag(true);
        // Frame head is reset to 0x00 before the register reads; loadAlarmsFromLogic also saves
        // and restores it around its own download.
        FrameHead.setHead((byte)0x00);
        if (dataRequester == null) {
            dataRequester = new RegisterReader2();
        }
        // Blank ESN or version are filled before any alarm work; deviceInfo comes from the
        // starting intent's "deviceInfo" extra.
        fillDeviceDefaults(deviceInfo);

        RegisterData alarmNoReg = dataRequester.readRegisterByAddress(this, alarmNoRegister, 2, 2, 1);
        // "-1" marks a failed read. Because the stored numbers start empty, even a failed first
        // read counts as a change.
        String currentAlarmNoTemp = "-1";
        if (alarmNoReg.isSuccess()) {
            currentAlarmNoTemp = alarmNoReg.getData();
        } else {
            LogUtils.logInfo("###MountSmartLoggerMainActivityget alarm refreshen alarmNo error:" + alarmNoReg.getErrMsg());
        }

        RegisterData historyNoReg = dataRequester.readRegisterByAddress(this, historyAlarmNoRegister, 2,
                2, 1);
        String historyAlarmNoTemp = "-1";
        if (historyNoReg.isSuccess()) {
            historyAlarmNoTemp = historyNoReg.getData();
        } else {
            LogUtils.logInfo("###MountSmartLoggerMainActivityget alarm refreshen historyAlarmNo error:" + historyNoReg.getErrMsg());
        }

        // Reload only when this screen is in front and either number moved. For example, stored
        // 5/7 and read 5/8 reloads, while 5/7 and 5/7 only repaints from the last alarmLevelState.
        boolean isNeedUpdate =
                onFilter() && (!currentAlarmNoTemp.equals(currentAlarmNo) || !historyAlarmNoTemp.equals(historyAlarmNo));
        if (isNeedUpdate) {
            // 当前页面存在，将主动获取到的故障代码放在内存中
            boolean isShow =
                    !(!onFilter() || !alarmNoReg.isSuccess() || !historyNoReg.isSuccess() || ProgressUtil.isShowing());
            if (isShow) {
                ProgressUtil
                        .showProgress(getResources().getString(R.string.loading_data), false);
            }
            alarmShown = false;

            // Store the new readings so that, if they are unchanged on the next fetch, this block
            // is skipped.
            if (TextUtils.isEmpty(currentAlarmNo) || !currentAlarmNoTemp.equals(currentAlarmNo)) {
                currentAlarmNo = currentAlarmNoTemp;
            }

            if (TextUtils.isEmpty(historyAlarmNo) || !historyAlarmNoTemp.equals(historyAlarmNo)) {
                historyAlarmNo = historyAlarmNoTemp;
            }

            // Mark the load as running under the lock so a concurrent onDestroy does not release
            // alarmService while it is in use.
            synchronized (alarmServiceLock) {
                if (alarmService == null) {
                    alarmService = new AttrRangeService(this, this);
                }
                alarmLoading = true;
            }
            try {
                // While MyApplication reports updating, alarms are fetched through the logic
                // address and the returned status replaces alarmLevelState. Otherwise
                // loadAlarmsFromDevice sets alarmLevelState itself.
                if (MyApplication.isUpdating()) {
                    alarmLevelState = loadAlarmsFromLogic();
                } else {
                    loadAlarmsFromDevice();
                }
            } finally {
                // Release here if onDestroy ran during the load, because onDestroy deferred the
                // release while alarmLoading was true.
                synchronized (alarmServiceLock) {
                    alarmLoading = false;
                    if (activityDestroyed && alarmService != null) {
                        alarmService.release();
                        alarmService = null;
                    }
                }
            }
        }
        LogUtils.logInfo("alarmLevel = " + alarmLevelState);
        // 发送消息到ui线程，加载数据
        if (alarmLevelState.contains("|")) {
            sendAlarmLevelMessage(currentAlarmNoTemp, historyAlarmNoTemp);
        } else {
            sendErrorMessage(currentAlarmNoTemp, historyAlarmNoTemp);
        }
        setShowFlag(false);
    }

    /**
     * Posts what 1002 with the error text and empties alarmMapList, so the handler's
     * refreshAlarmList hands FaultActivity an empty list. For the standard get_error_msg text the
     * new readings are stored, so the reload is not repeated until a number changes.
     */
    private void sendErrorMessage(String currentAlarmNoTemp, String historyAlarmNoTemp) {
        // Local copy, because onDestroy may null the field.
        Handler handler = messageHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 1002;
            msg.obj = alarmLevelState;
            alarmMapList.clear();
            if (this.getResources().getString(R.string.get_error_msg).equals(alarmLevelState)) {
                currentAlarmNo = currentAlarmNoTemp;
                historyAlarmNo = historyAlarmNoTemp;
            }
            msg.sendToTarget();
        }
    }

    /**
     * Splits alarmLevelState as level|count; "2|3" gives level 2 and count 3. The count is parsed
     * first, so for the initial "normal|0" the count 0 survives while the level parse fails and
     * stays -1, which the handler paints green. Any split length other than 2 sends 0 and -1.
     */
    private void sendAlarmLevelMessage(String currentAlarmNoTemp, String historyAlarmNoTemp) {
        // 告警信息
        String[] alarmInfo = alarmLevelState.trim().split("\\|");
        int alarmCount = 0;
        int alarmLevel = -1;
        if (2 == alarmInfo.length) {
            try {
                alarmCount = Integer.parseInt(alarmInfo[1]);
                alarmLevel = Integer.parseInt(alarmInfo[0]);
            }
            catch (NumberFormatException e) {
                LogUtils.logInfo("get alarm count and level NumberFormatException:" + e.getMessage());
            }
        }

        // Readings are stored only here, in sendErrorMessage and in fetchData's reload block.
        currentAlarmNo = currentAlarmNoTemp;
        historyAlarmNo = historyAlarmNoTemp;
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage();
            msg.what = 1001;
            msg.arg1 = alarmCount;
            msg.arg2 = alarmLevel;
            msg.sendToTarget();
        }
    }

    /**
     * Downloads the "0xA1" file for device "0", parses its active alarms, turns each into a map in
     * alarmMapList and sets alarmLevelState from their levels. A single entry whose register data
     * carries a non-null error message counts as a failed download: that message becomes
     * alarmLevelState and no maps are built.
     */
    private void loadAlarmsFromDevice() {
        alarmMapList.clear();
        List<WarnInfo> list =
                ResponseParser.getActiveWarns(FileTransfer.downloadFile(this, "0xA1",
                        new com.huawei.pv.inverterapp.update.DeviceInfo("0")), true);
        int number = list.size();
        boolean staArm = true;
        if (1 == number) {
            WarnInfo warn = list.get(0);
            if (warn != null) {
                RegisterData reg = warn.getRegisterData();
                if (reg != null) {
                    String fault = reg.getErrMsg();
                    if (fault != null) {
                        alarmLevelState = fault;
                        staArm = false;
                    }
                }
            }
        }
        if (staArm) {
            LogUtils.logInfo("MountSmartLoggerMainActivity#############ListVarn:" + list.size());
            // Entries lacking a warn id or reason id are skipped; the ids and start time are
            // parsed as numbers.
            for (int i = 0; i < number; i++) {
                if (!TextUtils.isEmpty(list.get(i).getWarnId())
                        && !TextUtils.isEmpty(list.get(i).getReasonId())) {
                    int alarm = Integer.parseInt(list.get(i).getWarnId());
                    int reason = Integer.parseInt(list.get(i).getReasonId());
                    long happenTime1 = Long.parseLong(list.get(i).getStartTime());
                    LogUtils.logInfo("MountSmartLoggerMainActivity###############occurTime:"
                            + happenTime1);
                    String level = list.get(i).getWarnName();
                    String faultLevel = list.get(i).getExtraArg();
                    // An empty or "0" extra argument is stored as an empty fault_id.
                    if (TextUtils.isEmpty(faultLevel) || "0".equals(faultLevel)) {
                        faultLevel = "";
                    }
                    String serialNo = list.get(i).getWarnNo();
                    List<SettingBean> mappingList = alarmService.getAlarmList(alarm, reason, happenTime1, 0L);
                    // With exactly one mapping, the name, time, level and clear time come from the
                    // mapped bean, and the unit "ADMC" marks the alarm as manually cleared. Mapped
                    // alarms are kept whatever their level.
                    if (1 == mappingList.size()) {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("alarm_id", "" + mappingList.get(0).getType());
                        hashMap.put("reason_id", "" + mappingList.get(0).getAddress());
                        hashMap.put("alarm_name", mappingList.get(0).getName());
                        hashMap.put("occured_time", mappingList.get(0).getMinValue());
                        hashMap.put("alarm_level", "" + mappingList.get(0).getLength());
                        hashMap.put("clear_time", "" + mappingList.get(0).getMaxValue());
                        if (!TextUtils.isEmpty(mappingList.get(0).getUnit()) && mappingList.get(0).getUnit()
                                .equals("ADMC")) {
                            hashMap.put("manual_clear", "true");
                        } else {
                            hashMap.put("manual_clear", "false");
                        }
                        hashMap.put("warn_no", serialNo);
                        hashMap.put("clear_flg", "false");
                        hashMap.put("fault_id", faultLevel);
                        alarmMapList.add(hashMap);
                    } else {
                        // With no single mapping, the map keeps the raw ids, the formatted start
                        // time and the warn name as level, with the name "NULL". Such an alarm is
                        // listed only when its level is 1, 2 or 3.
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("alarm_id", "" + alarm);
                        hashMap.put("reason_id", "" + reason);
                        hashMap.put("alarm_name", "NULL");
                        hashMap.put("occured_time",
                                AttrRangeService.formatDateTime(happenTime1));
                        hashMap.put("alarm_level", level);
                        hashMap.put("clear_time", "0");
                        hashMap.put("manual_clear", "false");
                        hashMap.put("warn_no", serialNo);
                        hashMap.put("clear_flg", "false");
                        hashMap.put("fault_id", faultLevel);
                        if ("1".equalsIgnoreCase(level) || "2".equalsIgnoreCase(level) || "3"
                                .equalsIgnoreCase(level)) {
                            alarmMapList.add(hashMap);
                        }
                    }
                }
            }
            // 读取寄存器告警
            resolveAlarmNames(alarmMapList);

            // Must follow resolveAlarmNames, which can change the alarm_level values counted here.
            computeAlarmLevel();
        }
    }

    /**
     * Polls up to 20 times at 500 ms, about 10 s, for the device-manage refresh to stop, then up
     * to 20 times again for the real-time data screen. On a timeout it clears that screen's flag
     * itself and allows sending. In the worst case the caller is blocked for about 20 s.
     */
    private void waitForBackgroundTasks() {
        // 等待刷新结束
        int count = 0;
        while (SmartLoggerFragmentDeviceManage.isLoading() && count < 20) {
            InverterConfig.setLoading(false, 45);
            count++;
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait FragmentDeviceManage run end" + e.getMessage());
            }
            // Checked inside the loop so the forced reset happens on the 20th pass, just before
            // the loop condition ends it.
            if (count >= 20) {
                LogUtils.logInfo("wait FragmentDeviceManage run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }

        count = 0;
        while (MountSmartLoggerRealTimeData.onShow2() && count < 20) {
            InverterConfig.setLoading(false, 46);
            count++;
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait MountSmartLoggerRealTimeData run end" + e.getMessage());
            }
            if (count >= 20) {
                LogUtils.logInfo("wait MountSmartLoggerRealTimeData run end over 10s");
                MountSmartLoggerRealTimeData.setRunning(false);
                MyApplication.setCanSend(true);
            }
        }
        // After both waits, loading is marked on and sending is permitted for this screen's own
        // reads.
        InverterConfig.setLoading(true, 47);
        MyApplication.setCanSend(true);
    }


    /**
     * Counts alarms by alarm_level; non-numeric levels are logged and skipped. Writes
     * alarmLevelState as imageCode|total, where the image code reflects the most severe level
     * present: any level 1 gives 2, else any level 2 gives 1, else any level 3 gives 0, else -1.
     * For example, levels 3, 1, 3 give "2|3". The total counts every map, including maps with
     * other levels.
     */
    private void computeAlarmLevel() {
        if (alarmMapList != null) {
            int tipSize = 0;
            int wrnSize = 0;
            int errSize = 0;
            for (int a = 0; a < alarmMapList.size(); a++) {
                HashMap<String, String> oneAlarm = alarmMapList.get(a);
                try {
                    int ii = Integer.parseInt(oneAlarm.get("alarm_level"));
                    if (3 == ii) {
                        tipSize += 1;
                    } else if (2 == ii) {
                        wrnSize += 1;
                    } else if (1 == ii) {
                        errSize += 1;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("" + e.toString());
                }
            }
            String imgCode = "-1"; // 无效
            if (errSize > 0) {
                imgCode = "2";
            } else if (wrnSize > 0) {
                imgCode = "1";
            } else if (tipSize > 0) {
                imgCode = "0";
            }
            alarmLevelState = new StringBuffer().append(imgCode).append("|").append(alarmMapList.size()).toString();
        }
    }

    /**
     * Takes deviceInfo from the "deviceInfo" extra of the starting intent, then starts the first
     * load; deviceInfo stays null if the extra is absent.
     */
    private void initDeviceInfo() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        }
        dataRequester = new RegisterReader2();
        loadDataWithDialog(false);
    }

    /**
     * Header views are looked up inside head_layout, and the header's skip_layout image serves as
     * the refresh button. The settings entry is wired only for the enhanced layout; in the other
     * layout settingControlLayout stays null.
     */
    private void initViews() {
        headLayoutBg = (RelativeLayout) findViewById(R.id.head_layout).findViewById(R.id.head_layout_bg);
        backButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.head_layout).findViewById(R.id.title_view);
        refreshButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.skip_layout);
        refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        titleView.setText("Logger(Local)");

        faultLayout = (RelativeLayout) findViewById(R.id.fault_layout);

        realTimeDataLayout = (RelativeLayout) findViewById(R.id.real_time_data);
        slInfoLayout = (RelativeLayout) findViewById(R.id.sl_info_layout);
        deviceLogLayout = (RelativeLayout) findViewById(R.id.device_log);

        if (isNewLayout) {
            settingControlLayout = (RelativeLayout) findViewById(R.id.setting_control);
            settingControlLayout.setOnClickListener(this);
        }

        alarmLevelImg = (ImageView) findViewById(R.id.alarm_level_img);
        alarmNum = (TextView) findViewById(R.id.alarm_num);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        backButton.setOnClickListener(this);
        realTimeDataLayout.setOnClickListener(this);
        slInfoLayout.setOnClickListener(this);
        faultLayout.setOnClickListener(this);
        deviceLogLayout.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload on every return to this screen, for example after FaultActivity closes.
        loadDataWithDialog(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drop pending results and null the handler; both send methods check for null, so a fetch
        // that finishes later posts nothing.
        if (messageHandler != null) {
            this.messageHandler.removeMessages(1001);
            this.messageHandler.removeMessages(1002);
            messageHandler = null;
        }
        // Release alarmService now unless a load is using it; in that case activityDestroyed makes
        // fetchData's finally block release it.
        synchronized (alarmServiceLock) {
            activityDestroyed = true;
            if (!alarmLoading) {
                if (alarmService != null) {
                    alarmService.release();
                }
                alarmService = null;
            }
        }
        backButton = null;
        titleView = null;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Rapid repeated clicks are ignored before any navigation.
        if (ClickDebouncer.isRapidClick()) {
            return;
        }
        int i = v.getId();
        if (i == R.id.back_bt) {
            finish();
        } else if (i == R.id.fault_layout) {
            // FaultActivity receives the alarm list copied by the last handled message, the
            // current alarm number and the device info.
            Intent intent = new Intent(this, FaultActivity.class);
            Bundle bundle = new Bundle();

            bundle.putSerializable("currAlarmList", currentAlarmList);
            LogUtils.logInfo("MountSmartLoggerMainActivity####alarmNo : " + currentAlarmNo);
            intent.putExtra("currAlarmSerialNO", currentAlarmNo);

            bundle.putSerializable("deviceInfo", deviceInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (i == R.id.real_time_data) {
            Intent intentReal = new Intent(this, MountSmartLoggerRealTimeData.class);
            intentReal.putExtra("deviceInfo", deviceInfo);
            startActivity(intentReal);
        } else if (i == R.id.sl_info_layout) {
            Intent RealDataIntent = new Intent(this, SLInverterateInfoActivity.class);
            RealDataIntent.putExtra("DeviceInfo", deviceInfo);
            startActivity(RealDataIntent);
        } else if (i == R.id.setting_control) {
            Intent setIntent = new Intent(this, MountSmartloggerSettingActivity.class);
            setIntent.putExtra("deviceInfo", deviceInfo);
            startActivity(setIntent);
        } else if (i == R.id.device_log) {
            // The Operator user name is refused the device log and gets a permission toast.
            if (MyApplication.getOrLoadUserName().equals("Operator")) {
                showNoPermission();
            } else {
                // 跳转到设备日志界面
                Intent intentLog = new Intent(this, LogManagementActivity.class);
                intentLog.putExtra("esn", deviceInfo.getDeviceEsn());
                startActivity(intentLog);
            }
        } else if (i == R.id.skip_layout) {
            // Clearing both stored numbers makes the next fetch treat the readings as changed and
            // reload the alarms.
            currentAlarmNo = "";
            historyAlarmNo = "";
            loadDataWithDialog(false);
        }
    }

    private void showNoPermission() {
        ToastUtil.showToast(getString(R.string.power_msg));
    }

    /**
     * Refills currentAlarmList with the same map objects that alarmMapList holds. Later clears of
     * alarmMapList do not empty this list, but a change to a map is seen through both lists.
     */
    private void refreshAlarmList() {
        if (currentAlarmList != null) {
            currentAlarmList.clear();
        } else {
            currentAlarmList = new ArrayList<HashMap<String, String>>();
        }
        if (alarmMapList != null) {
            for (int i = 0; i < alarmMapList.size(); i++) {
                currentAlarmList.add(alarmMapList.get(i));
            }
        }
    }

    /**
     * Fills a blank ESN with the selected device name and a blank version with the equipment
     * version, using "NA" when those are blank too; values already present are never overwritten.
     */
    private void fillDeviceDefaults(DeviceInfo device) {
        if (InverterConfig.isBlank(device.getDeviceEsn())) {
            device.setDeviceEsn(
                    InverterConfig.isBlank(DeviceUtil.getSelectedDeviceName()) ? "NA" : DeviceUtil.getSelectedDeviceName());
        }
        if (InverterConfig.isBlank(device.getDeviceVersion())) {
            device.setDeviceVersion(InverterConfig.isBlank(MyApplication.getEquipVersion()) ? "NA"
                    : MyApplication.getEquipVersion());
        }
    }

    // 根据寄存器中的告警信息更新告警名称和级别
    protected void resolveAlarmNames(ArrayList<HashMap<String, String>> alarmMapList) {
        // For alarm ids 1107 to 1114, reads a register block at 20000 plus 24 per id step (1107 at
        // 20000, 1110 at 20072, 1114 at 20168) and applies its level|name text. With two parts, a
        // name other than empty or "NULL" replaces alarm_name and a non-empty level replaces
        // alarm_level. With any other part count, only the first part is used as the level. Other
        // ids are left alone.
        for (int i = 0; i < alarmMapList.size(); i++) {
            HashMap<String, String> oneAlarm = alarmMapList.get(i);
            if ("1107".equals(oneAlarm.get("alarm_id"))) {
                // A failed read yields "1|NULL", which keeps the name but sets the level to 1, so
                // computeAlarmLevel counts the alarm as most severe.
                String alarmInfo = InverterConfig.trimToEmpty(getAlarmInfo(20000));
                String[] strs = alarmInfo.split("\\|");
                if (2 == strs.length) {
                    if (!TextUtils.isEmpty(strs[1]) && !"NULL".equals(strs[1])) {
                        oneAlarm.put("alarm_name", strs[1]);
                    }
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                }
            } else if ("1108".equals(oneAlarm.get("alarm_id"))) {
                String alarmInfo = InverterConfig.trimToEmpty(getAlarmInfo(20024));
                String[] strs = alarmInfo.split("\\|");
                if (2 == strs.length) {
                    if (!TextUtils.isEmpty(strs[1]) && !"NULL".equals(strs[1])) {
                        oneAlarm.put("alarm_name", strs[1]);
                    }
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                }
            } else if ("1109".equals(oneAlarm.get("alarm_id"))) {
                String alarmInfo = InverterConfig.trimToEmpty(getAlarmInfo(20048));
                String[] strs = alarmInfo.split("\\|");
                if (2 == strs.length) {
                    if (!TextUtils.isEmpty(strs[1]) && !"NULL".equals(strs[1])) {
                        oneAlarm.put("alarm_name", strs[1]);
                    }
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                }
            } else if ("1110".equals(oneAlarm.get("alarm_id"))) {
                String alarmInfo = InverterConfig.trimToEmpty(getAlarmInfo(20072));
                String[] strs = alarmInfo.split("\\|");
                if (2 == strs.length) {
                    if (!TextUtils.isEmpty(strs[1]) && !"NULL".equals(strs[1])) {
                        oneAlarm.put("alarm_name", strs[1]);
                    }
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                }
            } else if ("1111".equals(oneAlarm.get("alarm_id"))) {
                String alarmInfo = InverterConfig.trimToEmpty(getAlarmInfo(20096));
                String[] strs = alarmInfo.split("\\|");
                if (2 == strs.length) {
                    if (!TextUtils.isEmpty(strs[1]) && !"NULL".equals(strs[1])) {
                        oneAlarm.put("alarm_name", strs[1]);
                    }
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                }
            } else if ("1112".equals(oneAlarm.get("alarm_id"))) {
                String alarmInfo = InverterConfig.trimToEmpty(getAlarmInfo(20120));
                String[] strs = alarmInfo.split("\\|");
                if (2 == strs.length) {
                    if (!TextUtils.isEmpty(strs[1]) && !"NULL".equals(strs[1])) {
                        oneAlarm.put("alarm_name", strs[1]);
                    }
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                }
            } else if ("1113".equals(oneAlarm.get("alarm_id"))) {
                String alarmInfo = InverterConfig.trimToEmpty(getAlarmInfo(20144));
                String[] strs = alarmInfo.split("\\|");
                if (2 == strs.length) {
                    if (!TextUtils.isEmpty(strs[1]) && !"NULL".equals(strs[1])) {
                        oneAlarm.put("alarm_name", strs[1]);
                    }
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                }
            } else if ("1114".equals(oneAlarm.get("alarm_id"))) {
                String alarmInfo = InverterConfig.trimToEmpty(getAlarmInfo(20168));
                String[] strs = alarmInfo.split("\\|");
                if (2 == strs.length) {
                    if (!TextUtils.isEmpty(strs[1]) && !"NULL".equals(strs[1])) {
                        oneAlarm.put("alarm_name", strs[1]);
                    }
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(strs[0])) {
                        oneAlarm.put("alarm_level", strs[0]);
                    }
                }
            }
        }
    }

    // 读取告警寄存器，失败时返回默认值"1|NULL"
    private String getAlarmInfo(int alarmReg) {
        // Reads through the application's connection manager rather than dataRequester, with
        // length 24, the same as the address step in resolveAlarmNames. A null or unsuccessful
        // result leaves the "1|NULL" default.
        String alarmInfo = "1|NULL";
        RegisterData regData = MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress(this, alarmReg, 24,
                        14, 1);
        if (regData != null && regData.isSuccess()) {
            alarmInfo = regData.getData();
        }
        return alarmInfo;
    }

    /**
     * Alarm load used while an update runs. It downloads the "0xA1" file addressed through
     * deviceInfo's logic address, using 0 if that address does not parse, and builds maps like
     * loadAlarmsFromDevice plus device_num, device_type and device_name. It returns alarmService's
     * status for the list, or the previous alarmLevelState when that status is empty. A single
     * error entry leaves the list empty and, unlike the device path, does not copy its message
     * into alarmLevelState.
     */
    private String loadAlarmsFromLogic() {
        // The frame head is saved, forced to 0x00 for the download and register reads, and
        // restored after resolveAlarmNames.
        byte src = FrameHead.getHead();
        FrameHead.setHead((byte)0x00);
        alarmMapList.clear();
        String logicAddressTmp = deviceInfo.getLogicAddress();
        LogUtils.logInfo("MountSmartLoggerMainActivity ####logicTmp" + logicAddressTmp);
        int logicAddress = 0;
        try {
            logicAddress = Integer.parseInt(logicAddressTmp);
        }
        catch (NumberFormatException e) {
            LogUtils.logInfo("logicTmp#######" + e.toString());
        }
        List<WarnInfo> list = ResponseParser.getActiveWarns(FileTransfer.downloadFile(this, "0xA1",
                        new com.huawei.pv.inverterapp.update.DeviceInfo("0", 224, logicAddress, 1)),
                true);
        int number = list.size();
        boolean staArm = true;
        if (1 == number) {
            WarnInfo warn = list.get(0);
            if (warn != null) {
                RegisterData reg = warn.getRegisterData();
                if (reg != null) {
                    String fault = reg.getErrMsg();
                    if (fault != null) {
                        staArm = false;
                    }
                }
            }
        }
        if (staArm) {
            for (int i = 0; i < number; i++) {
                if (!TextUtils.isEmpty(list.get(i).getWarnId())
                        && !TextUtils.isEmpty(list.get(i).getReasonId())) {
                    int alarm = Integer.parseInt(list.get(i).getWarnId());
                    int reason = Integer.parseInt(list.get(i).getReasonId());
                    long happenTime1 = Long.parseLong(list.get(i).getStartTime());
                    String subDeviceId = list.get(i).getDeviceId();
                    String subDeviceType = "";
                    String subDeviceName = "";
                    String subDeviceEsn = "";
                    String deviceId = deviceInfo.getDeviceNum();
                    // Name, type and ESN are filled only for alarms whose device id equals this
                    // device's number. Alarms from other devices keep empty strings, and the
                    // per-alarm service is then built with an empty type.
                    if (subDeviceId.equals(deviceId)) {
                        subDeviceName = DeviceNames.resolveName(deviceInfo.getDeviceName(), deviceInfo.getDeviceNickName(),
                                deviceInfo.getPort(), deviceInfo.getPhysicalAddress());
                        subDeviceType = DeviceNames.getDeviceTypeName(deviceId, deviceInfo.getDeviceTypeNo());
                        subDeviceEsn = deviceId;
                    }
                    String level = list.get(i).getWarnName();

                    String faultLevel = list.get(i).getExtraArg();
                    if (TextUtils.isEmpty(faultLevel) || "0".equals(faultLevel)) {
                        faultLevel = "";
                    }
                    String serialNo = list.get(i).getWarnNo();

                    // A separate service per alarm, built for the sub-device type and released
                    // right after the lookup, so the shared alarmService is not used for mapping
                    // here.
                    AttrRangeService service = new AttrRangeService(this, this, subDeviceType);
                    List<SettingBean> mappingList = service.getAlarmList(alarm, reason, happenTime1, 0L);
                    service.release();
                    if (1 == mappingList.size()) {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("device_num", subDeviceEsn);
                        hashMap.put("alarm_id", "" + mappingList.get(0).getType());
                        hashMap.put("reason_id", "" + mappingList.get(0).getAddress());
                        hashMap.put("alarm_name", mappingList.get(0).getName());
                        hashMap.put("occured_time", mappingList.get(0).getMinValue());
                        hashMap.put("alarm_level", "" + mappingList.get(0).getLength());
                        hashMap.put("clear_time", "" + mappingList.get(0).getMaxValue());
                        if (!TextUtils.isEmpty(mappingList.get(0).getUnit()) && mappingList.get(0).getUnit()
                                .equals("ADMC")) {
                            hashMap.put("manual_clear", "true");
                        } else {
                            hashMap.put("manual_clear", "false");
                        }
                        hashMap.put("warn_no", serialNo);
                        hashMap.put("clear_flg", "false");
                        hashMap.put("fault_id", faultLevel);
                        hashMap.put("device_type", subDeviceType);
                        hashMap.put("device_name", subDeviceName);
                        alarmMapList.add(hashMap);
                    } else {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("device_num", subDeviceEsn);
                        hashMap.put("alarm_id", "" + alarm);
                        hashMap.put("reason_id", "" + reason);
                        hashMap.put("alarm_name", "NULL");
                        hashMap.put("occured_time", AttrRangeService.formatDateTime(happenTime1));
                        hashMap.put("alarm_level", level);
                        hashMap.put("clear_time", "0");
                        hashMap.put("device_type", subDeviceType);
                        hashMap.put("device_name", subDeviceName);
                        hashMap.put("manual_clear", "false");
                        hashMap.put("warn_no", serialNo);
                        hashMap.put("clear_flg", "false");
                        hashMap.put("fault_id", faultLevel);
                        if ("1".equalsIgnoreCase(level) || "2".equalsIgnoreCase(level) || "3"
                                .equalsIgnoreCase(level)) {
                            alarmMapList.add(hashMap);
                        }
                    }
                }
            }
        }
        // 读取寄存器告警
        resolveAlarmNames(alarmMapList);
        FrameHead.setHead(src);
        // The shared alarmService summarises the list; fetchData creates it under the lock before
        // calling this method.
        String alarmStatus = alarmService.getAlarmStatus(alarmMapList);
        if (!TextUtils.isEmpty(alarmStatus)) {
            alarmLevelState = alarmStatus;
        }
        return alarmLevelState;
    }
}
