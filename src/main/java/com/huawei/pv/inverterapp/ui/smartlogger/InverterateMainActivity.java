/*
 * Drives the main screen for one inverter. Each refresh reads the device's identity and status
 * registers, fills in its ESN and software version, and reads the current and history alarm serial
 * numbers. While this activity is current, it reloads the alarm list and its "level|count" summary
 * only when either serial number changed or was cleared. fetchData never touches the alarm views
 * itself: it posts message 1001 (count and level) or 1002 (no parsed summary) to the handler,
 * which recolors the fault tile and header and copies alarmRecords into currAlarmList. Clicks
 * point the frame head at this device and open the detail screens with deviceInfo, device status
 * and alarm data.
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
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.ui.FaultActivity;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.ui.PerformanceActivity;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceNames;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 逆变器设备主界面
 *
 */
// CHECKSTYLE:OFF
public class InverterateMainActivity extends BaseAutoRefreshenActivity
        implements View.OnClickListener {
    // CHECKSTYLE:ON
    /**
     * resumed
     */
    private boolean resumed = true;

    /**
     * Tile that opens FaultActivity; its background color follows the alarm level painted by the
     * handler.
     */
    private RelativeLayout faultLayout = null;

    private RelativeLayout functionListLayout;

    private RelativeLayout settingLayout = null;

    private RelativeLayout settingControlLayout = null;

    private RelativeLayout performanceLayout;

    private RelativeLayout logManageLayout = null;

    private RelativeLayout inverterInfoLayout = null;

    private ImageView backButton = null;

    /**
     * Header background, repainted in the darker shade of the fault tile's color.
     */
    private RelativeLayout headLayoutBg = null;

    private ImageView alarmLevelImg = null;

    private TextView alarmNumText = null;

    private TextView titleView = null;

    /**
     * Alarm summary in "level|count" form, e.g. "2|5" for five alarms at level 2. It is replaced
     * only when the alarm list is reloaded and keeps its last value otherwise. The initial
     * "normal|0" has a non-numeric level, which sendAlarmCount turns into count 0 and level -1.
     */
    private String alarmLevelNum = "normal|0";

    /**
     * Device being shown, taken from the intent or created in fetchData from the frame head; it is
     * passed to every screen opened from here.
     */
    private DeviceInfo deviceInfo;

    private ImageView refreshButton = null;

    /**
     * Builds the alarm list and its "level|count" summary; created in initData, recreated in
     * fetchData if missing, released in onDestroy.
     */
    private AttrRangeService alarmLoader = null;

    private RegisterReader2 registerReader = null;

    /**
     * Texts last shown for the ESN and the software version after a failed read.
     */
    private String esnErrText = null;

    private String versionErrText = null;

    /**
     * Raw status register value from the last successful identity read. The value "45057" makes
     * the fault and settings screens receive deviceStatus 1, and log management requires it. It is
     * set to "45056" only when a read fails while this is still empty.
     */
    private String deviceStatus = "";

    /**
     * Current and history alarm serial numbers seen at the last reload; fetchData compares fresh
     * reads against them to decide whether to reload the alarm list. Setting either to "" forces a
     * reload on the next refresh unless the fresh read also yields "".
     */
    private String currAlarmSerialNo = "";

    /**
     * Register addresses of the alarm serial numbers; initData replaces them per device type, and
     * these defaults stay for a disconnected device whose type name it does not match.
     */
    private int alarmRegAddr = 32339;

    private String historyAlarmSerialNo = "";

    private int historyAlarmRegAddr = 32341;

    /**
     * Set when a 1001 message paints a level; while true, a 1002 message leaves that painting
     * alone. onCreate and every alarm reload in fetchData reset it, so the next 1002 can repaint
     * green.
     */
    private boolean hasAlarmShown = false;

    /**
     * CurrentAlarm list
     */
    private List<HashMap<String, String>> currAlarmList = new ArrayList<>();

    /**
     * 实时告警结果
     */
    private List<HashMap<String, String>> alarmRecords = new ArrayList<>();

    /**
     * handler
     */
    private Handler handler = new Handler() {
        // Receives results from sendAlarmCount (1001, count in arg1 and level in arg2) and
        // sendAlarmResult (1002, summary string in obj) and applies them to the alarm badge, fault
        // tile and header colors.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Messages that arrive while the activity is paused skip the painting. The
                // scheduleRefresh call after the if block still runs for every message.
                if ((msg.what == 1001) && resumed) {
                    // alarmRecords is copied first, so the list passed on clicks comes from the
                    // same reload as the count shown.
                    syncCurrentAlarms();
                    int num = msg.arg1;
                    int alarmLevelNum = msg.arg2;
                    alarmNumText.setText("" + num);
                    // Level 0 paints blue, 1 yellow, 2 orange and 3 red, each with its own icon;
                    // for example arg2 2 with arg1 5 shows "5" on an orange tile with the major
                    // icon.
                    switch (alarmLevelNum) {
                        case 0:
                            hasAlarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg
                                    .setBackgroundDrawable(
                                            getResources().getDrawable(R.drawable.fun_normal));
                            faultLayout.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_blue));
                            headLayoutBg.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_dark_blue));
                            break;
                        case 1:
                            hasAlarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg
                                    .setBackgroundDrawable(
                                            getResources().getDrawable(R.drawable.fun_minor));
                            faultLayout.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_yellow));
                            headLayoutBg.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_dark_yellow));
                            break;
                        case 2:
                            hasAlarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg
                                    .setBackgroundDrawable(
                                            getResources().getDrawable(R.drawable.fun_major));
                            faultLayout.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_orange));
                            headLayoutBg.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_dark_orange));
                            break;
                        case 3:
                            hasAlarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg
                                    .setBackgroundDrawable(
                                            getResources().getDrawable(R.drawable.fun_critical));
                            faultLayout.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_red));
                            headLayoutBg.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_dark_red));
                            break;
                        // Reached for level -1, which sendAlarmCount sends when the summary does
                        // not parse (as with the initial "normal|0"); it paints green with the
                        // normal icon.
                        default:
                            hasAlarmShown = true;
                            alarmLevelImg.setBackgroundDrawable(null);
                            alarmLevelImg
                                    .setBackgroundDrawable(
                                            getResources().getDrawable(R.drawable.fun_normal));
                            faultLayout.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_green));
                            headLayoutBg.setBackgroundColor(
                                    getResources().getColor(R.color.color_alam_dark_green));
                            LogUtils.logInfo("###default");
                            break;
                    }
                } else if ((msg.what == 1002)
                        && resumed) {
                    // obj is alarmLevelNum at send time; it lacks "|" unless
                    // InverterConfig.isLoading() read false in fetchData.
                    String alarmLevelNum = (String) msg.obj;
                    syncCurrentAlarms();
                    // Called before the early return below, so a refresh is still scheduled when
                    // hasAlarmShown keeps the previous painting.
                    scheduleRefresh();
                    if (true == hasAlarmShown) {
                        LogUtils.logInfo("has show alarm and auto get data time out");
                        return;
                    }
                    alarmLevelImg.setBackgroundDrawable(null);
                    alarmLevelImg
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.fun_normal));
                    faultLayout.setBackgroundColor(getResources().getColor(R.color.color_alam_green));
                    headLayoutBg.setBackgroundColor(
                            getResources().getColor(R.color.color_alam_dark_green));
                    alarmNumText.setText("0");
                    // When the summary is the error text, sendAlarmResult has already stored the
                    // fresh serial numbers, so nothing is cleared and an unchanged alarm state is
                    // not reloaded. Any other summary clears both serial numbers to force a reload
                    // on the next refresh, and a non-empty one without "|" is shown as a toast.
                    if (!getResources().getString(R.string.get_error_msg).equals(alarmLevelNum)) {
                        currAlarmSerialNo = "";
                        historyAlarmSerialNo = "";
                        if (!"".equals(alarmLevelNum) && resumed) {
                            // only a plain message without "level|count" is shown as a toast
                            if (TextUtils.isEmpty(alarmLevelNum) || !alarmLevelNum.contains("|")) {
                                ToastUtil.showToast(alarmLevelNum);
                            }
                        } else {
                            // An empty summary gets no toast; the alarm list is copied again
                            // instead.
                            syncCurrentAlarms();
                        }
                    }
                }
                scheduleRefresh();
            } catch (Exception e) {
                // Any exception while painting is logged and dropped. In the 1001 path this also
                // skips the scheduleRefresh call for that message.
                LogUtils.logInfo("handler Exception InverterateMainActivity:" + e.getMessage());
            }
        }
    };

    /**
     * Static flag that is true while a fetchData run is in progress; it is exposed through onShow2
     * and set by setRefreshing.
     */
    private static boolean refreshing = false;

    /**
     * initViews must run before initData, which writes the device name into titleView, and before
     * bindClickListeners; hasAlarmShown starts false so the first 1002 result can paint.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverterate_main);
        initViews();
        initData();
        bindClickListeners();
        hasAlarmShown = false;
        loadDataWithDialog(false);
    }

    public static boolean onShow2() {
        return refreshing;
    }

    public static void setRefreshing(boolean flag) {
        refreshing = flag;
    }

    /**
     * True only while the current activity recorded by InverterConfig is an
     * InverterateMainActivity; fetchData skips alarm reloads and the progress dialog otherwise.
     */
    private boolean onFilter() {
        if (InverterConfig.getCurrentActivity() instanceof InverterateMainActivity) {
            return true;
        }
        return false;
    }

    /**
     * Runs one refresh in a fixed order: wait for loading flags set by other screens, point the
     * frame head at this device, read identity and status, fill in ESN and version, read both
     * alarm serial numbers, reload alarms if they changed, then post the result to the handler.
     * The head must be set before any register read so the reads address this device.
     */
    @Override
    protected void fetchData() {
        super.fetchData();
        setRefreshing(true);

        // Can block for up to about 30 seconds in total, about 10 per watched flag.
        waitForBackgroundTasks();
        // Marks loading. The check near the end of this method needs this still set to send a
        // parsed count as 1001.
        InverterConfig.setLoading(true, 35);
        MyApplication.setCanSend(true);
        LogUtils.logInfo("check head...");
        syncDeviceHead();
        // Without intent extras there is no deviceInfo; a fresh one takes the current frame head
        // as its device number, so later reads and the warning device match have a value.
        if (deviceInfo == null) {
            LogUtils.logInfo("inverteMain mDevInfo is null");
            deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceNum(FrameHead.getHead() + "");
        }
        List<RegisterReadData> regAddrs = new ArrayList<>();
        regAddrs.add(new RegisterReadData("deviceTypeNo", 1, 1, 1, ""));
        regAddrs.add(new RegisterReadData("deviceListNo", 1, 1, 1, ""));
        regAddrs.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        regAddrs.add(new RegisterReadData("physicalAddress", 1, 1, 1, ""));
        regAddrs.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
        regAddrs.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        // Reads the six named fields in one request at 65520. On success, port, physical address,
        // status, type number and device number are overwritten, and the new device number is what
        // syncDeviceHead uses next time.
        RegisterData regSingleData = new RegisterReader().readRegisters(this,
                65520, 0x0F, regAddrs);
        if (regSingleData.isSuccess()) {
            deviceInfo.setPort(regSingleData.getCompoundReadsData().get("portNum"));
            deviceInfo.setPhysicalAddress(regSingleData.getCompoundReadsData().get("physicalAddress"));
            deviceStatus = regSingleData.getCompoundReadsData().get("deviceStatus");
            deviceInfo.setDeviceTypeNo(regSingleData.getCompoundReadsData().get("deviceTypeNo"));
            deviceInfo.setDeviceNum(regSingleData.getCompoundReadsData().get("deviceListNo"));
        } else {
            // After a failed read, earlier values are kept. Only when no status was ever stored
            // does the device get placeholders: "?" as port, the error text as physical address
            // and status "45056".
            if (TextUtils.isEmpty(deviceStatus)) {
                deviceInfo.setPort("?");
                deviceInfo.setPhysicalAddress(regSingleData.getErrMsg());
                deviceStatus = "45056";
            }
        }

        RegisterData regSoftType = new RegisterReader2().readRegisterByAddress(this,
                30110, 1, 1, 1);
        if (regSoftType != null && regSoftType.isSuccess()) {
            // getData must hold a decimal integer here, since it is parsed as the soft type id.
            deviceInfo.setSoftTypeId(Integer.parseInt(regSoftType.getData()));
            LogUtils.logInfo("getSoftOnlyId type:" + Integer.parseInt(regSoftType.getData()));
        }

        // Normally created in initData; created here if missing.
        if (registerReader == null) {
            registerReader = new RegisterReader2();
        }
        loadDeviceDetails(deviceInfo);
        RegisterData dataCur = registerReader.readRegisterByAddress(this, alarmRegAddr, 2, 2, 1);
        // "-1" stands for a failed read, so a failure also counts as a change when the stored
        // number differs.
        String currAlarm = "-1";
        if (dataCur.isSuccess()) {
            currAlarm = dataCur.getData();
        } else {
            LogUtils.logInfo("###mDeviceInfo.getDeviceNum():" + deviceInfo.getDeviceNum()
                    + "get alarm refreshen alarmNo error:" + dataCur.getErrMsg());
        }

        RegisterData dataHist = registerReader.readRegisterByAddress(this, historyAlarmRegAddr, 2,
                2, 1);
        String histAlarm = "-1";
        if (dataHist.isSuccess()) {
            histAlarm = dataHist.getData();
        } else {
            LogUtils.logInfo("###mDeviceInfo.getDeviceNum():" + deviceInfo.getDeviceNum()
                    + "get alarm refreshen historyAlarmNo error:" + dataHist.getErrMsg());
        }

        // Reload only while this activity is current and a serial number differs. Example: with
        // stored "12" and "40", a fresh "12" and "41" gives true; a fresh "12" and "40" gives
        // false, and alarmLevelNum keeps its previous value.
        boolean flagAlarmCount = onFilter()
                && ((!currAlarm.equals(currAlarmSerialNo) || !histAlarm.equals(historyAlarmSerialNo)));

        if (flagAlarmCount) {
            // The dialog appears only when both serial reads succeeded and none is already
            // showing.
            if (onFilter() && dataCur.isSuccess() && dataHist.isSuccess() && !ProgressUtil.isShowing()) {
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            }

            // Cleared so the 1002 message for this reload can repaint even if an earlier 1001
            // painted a level.
            hasAlarmShown = false;
            // Both tests amount to storing the fresh values, e.g. "" becomes "12" and "12" stays
            // "12".
            if (TextUtils.isEmpty(currAlarmSerialNo) || !currAlarm.equals(currAlarmSerialNo)) {
                currAlarmSerialNo = currAlarm;
            }
            if (TextUtils.isEmpty(historyAlarmSerialNo) || !histAlarm.equals(historyAlarmSerialNo)) {
                historyAlarmSerialNo = histAlarm;
            }

            if (alarmLoader == null) {
                alarmLoader = new AttrRangeService(this, this);
            }
            // While MyApplication reports an update in progress, alarms come from a file
            // downloaded from the device; otherwise alarmLoader builds the list and its summary.
            if (MyApplication.isUpdating()) {
                alarmLevelNum = loadAlarmLevelFromDevice();
            } else {
                alarmRecords = alarmLoader.getAlarmList(this);
                alarmLevelNum = alarmLoader.getAlarmStatus(alarmRecords);
            }

        }
        LogUtils.logInfo("InverterateMainActivity alarmLevelNum = " + alarmLevelNum);
        boolean hasAlarmNo = false;
        // A summary containing "|" goes out as a parsed count (1001); anything else, such as the
        // error text, goes out as 1002.
        if (InverterConfig.isLoading() && alarmLevelNum.contains("|")) {
            hasAlarmNo = true;
        }
        if (hasAlarmNo) {
            sendAlarmCount(currAlarm, histAlarm);
        } else {
            sendAlarmResult(currAlarm, histAlarm);
        }

        // Cleared only when the method reaches its end.
        setRefreshing(false);
    }

    /**
     * sendAlarmResult
     *
     * @param currAlarm
     * @param histAlarm
     */
    private void sendAlarmResult(String currAlarm, String histAlarm) {
        // Posts 1002 carrying alarmLevelNum and empties alarmRecords, so the handler's copy
        // empties currAlarmList. If the summary is the error text, the fresh serial numbers are
        // stored, so the next refresh reloads only if they change; for other summaries the handler
        // clears them instead.
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 1002;
            message.obj = alarmLevelNum;
            alarmRecords.clear();

            if (getResources().getString(R.string.get_error_msg).equals(alarmLevelNum)) {
                currAlarmSerialNo = currAlarm;
                historyAlarmSerialNo = histAlarm;
            }
            message.sendToTarget();
        }
    }

    /**
     * sendAlarmCount
     *
     * @param currAlarm
     * @param histAlarm
     */
    private void sendAlarmCount(String currAlarm, String histAlarm) {
        // Splits the summary on "|" into level and count; e.g. "3|2" posts arg1 2 and arg2 3. The
        // count is parsed before the level, so "normal|0" keeps count 0 and leaves level -1, and
        // any other number of parts posts 0 and -1.
        String[] alarmCountLevels = alarmLevelNum.trim().split("\\|");
        int alarmNo = 0;
        int alarmLevel = -1;
        if (2 == alarmCountLevels.length) {
            try {
                alarmNo = Integer.parseInt(alarmCountLevels[1]);
                alarmLevel = Integer.parseInt(alarmCountLevels[0]);
            } catch (NumberFormatException ex) {
                LogUtils.logInfo(
                        "get alarm count and level NumberFormatException:" + ex.getMessage());
            }
        }

        // Stored unconditionally, so the next refresh reloads only if a serial number changes.
        currAlarmSerialNo = currAlarm;
        historyAlarmSerialNo = histAlarm;

        // handler is null after onDestroy, so a refresh finishing later posts nothing.
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 1001;
            message.arg1 = alarmNo;
            message.arg2 = alarmLevel;
            message.sendToTarget();
        }
    }

    /**
     * loadDeviceDetails
     *
     * @param devInfo
     */
    private void loadDeviceDetails(DeviceInfo devInfo) {

        // Each value is read while it is empty or still shows the error text of a failed read, so
        // the next refresh retries.
        if (InverterConfig.isBlank(devInfo.getDeviceEsn()) || devInfo.getDeviceEsn().equals(esnErrText)) {
            // readDeviceId fills the ESN; readEsn below fills the software version.
            readDeviceId(devInfo);
        }

        if (InverterConfig.isBlank(devInfo.getDeviceSoftVersion())
                || devInfo.getDeviceSoftVersion().equals(versionErrText)) {
            readEsn(devInfo);
        }
    }

    /**
     * readEsn
     *
     * @param devInfo
     */
    private void readEsn(DeviceInfo devInfo) {
        // Type number "32773" reads from 40819 instead of the address DeviceUtil derives from
        // devInfo.
        int esnAddr = DeviceUtil.getSun2000SoftwareAddr(devInfo);
        if ("32773".equals(devInfo.getDeviceTypeNo())) {
            esnAddr = 40819;
        }

        // 7 registers are read, or 12 when the equipment version is "v3".
        int esnLen = 7;
        if ("v3".equals(MyApplication.getEquipVersion())) {
            esnLen = 12;
        }

        RegisterData data = registerReader.readRegisterByAddress(this, esnAddr, 0x0F, esnLen, 1);
        // A failed read stores the error text both as the version and in versionErrText, so
        // loadDeviceDetails retries. A null result sets nothing, and the unchanged blank or error
        // value is retried as well.
        if (data == null || !data.isSuccess()) {
            LogUtils.logInfo("read esn fail!");
            if (data != null) {
                versionErrText = data.getErrMsg();
                devInfo.setDeviceSoftVersion(versionErrText);
            }
        } else {
            devInfo.setDeviceSoftVersion(data.getData());
        }
    }

    /**
     * readDeviceId
     *
     * @param devInfo
     */
    private void readDeviceId(DeviceInfo devInfo) {
        // Type number "32773" reads the ESN at 40713; other types use the address DeviceUtil
        // derives, always 7 registers long.
        int id = DeviceUtil.getSun2000EsnAddr(devInfo);
        if ("32773".equals(devInfo.getDeviceTypeNo())) {
            id = 40713;
        }
        RegisterData data = registerReader.readRegisterByAddress(this, id, 0x0A, 7, 1);
        // As for the version, a failed read stores its error text as the ESN and in esnErrText so
        // the next refresh retries; a null result leaves the ESN unchanged.
        if (data == null || !data.isSuccess()) {
            if (data != null) {
                LogUtils.logInfo("read esn fail!");
                esnErrText = data.getErrMsg();
                devInfo.setDeviceEsn(esnErrText);
            }

        } else {
            devInfo.setDeviceEsn(data.getData());
        }
    }

    /**
     * Points FrameHead at this device's number when the two differ, so register reads and the
     * screens opened from clicks address this device. Nothing happens without deviceInfo or with
     * an empty device number.
     */
    private void syncDeviceHead() {
        if (deviceInfo != null
                && !TextUtils.isEmpty(deviceInfo.getDeviceNum())
                && !(FrameHead.getHead() + "")
                .equals(deviceInfo.getDeviceNum())) {
            try {
                // The number is narrowed to a byte, e.g. "3" becomes head 3 while "200" becomes
                // -56. A non-numeric number is logged and the head is left unchanged.
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
            } catch (NumberFormatException nfe) {
                LogUtils.logInfo(
                        "set head fail:" + nfe.getMessage() + ",DeviceNum:"
                                + deviceInfo.getDeviceNum());
            }
        }
    }

    /**
     * waitForBackgroundTasks
     */
    private void waitForBackgroundTasks() {
        // Each wait polls every 50 ms for at most 200 rounds, about 10 seconds, then clears the
        // other screen's flag itself. InverterConfig loading is switched off on every round spent
        // waiting.
        int interval = 50;
        // wait fragmentDeviceManage Loop end
        int times = 0;
        while (SmartLoggerFragmentDeviceManage.isLoading() && (times < 200)) {
            InverterConfig.setLoading(false, 36);
            times++;
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait FragmentDeviceManage run end" + e.getMessage());
            }
            if (times >= 200) {
                LogUtils.logInfo("wait FragmentDeviceManage run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }

        times = 0;
        while (EnergyChartActivity.isLoadingData() && (times < 200)) {
            InverterConfig.setLoading(false, 37);
            times++;
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait EnergyChartActivity run end" + e.getMessage());
            }
            if (times >= 200) {
                LogUtils.logInfo("wait EnergyChartActivity run end over 10s");
                EnergyChartActivity.setLoadingData(false);
                MyApplication.setCanSend(true);
            }
        }

        times = 0;
        // Unlike the first two waits, a timeout here does not call MyApplication.setCanSend.
        while (LogManagementActivity.isLogTaskRunning() && (times < 200)) {
            InverterConfig.setLoading(false, 38);
            times++;
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait LogManagementActivity run end" + e.getMessage());
            }
            if (times >= 200) {
                LogUtils.logInfo("wait LogManagementActivity run end over 10s");
                LogManagementActivity.setLoadingFlag(false);
            }
        }
    }

    /**
     * loadAlarmLevelFromDevice
     *
     * @return String
     */
    private String loadAlarmLevelFromDevice() {
        // The head is saved and set to 0 for the file download, then restored below so later
        // register reads address this device again.
        byte currHead = FrameHead.getHead();
        FrameHead.setHead((byte) 0);
        int deviceLogicAddr = 0;
        alarmRecords.clear();
        String tmp = deviceInfo.getLogicAddress();

        try {
            // A missing or non-numeric logic address falls back to 0.
            deviceLogicAddr = Integer.parseInt(tmp);
        } catch (NumberFormatException e) {
            // Catch exceptions to avoid stopping the operation
            LogUtils.logInfo("logicTmp#######" + e.toString());
        }

        // Fully qualified because the imported DeviceInfo is a different class.
        com.huawei.pv.inverterapp.update.DeviceInfo devInfo =
            new com.huawei.pv.inverterapp.update.DeviceInfo("0", 224, deviceLogicAddr);
        List<WarnInfo> warnInfos = ResponseParser.getActiveWarns(
                FileTransfer.downloadFile(this, "0xA1", devInfo), true);
        int warnNum = warnInfos.size();

        // Records are built unless the parser returned a single entry whose register data carries
        // an error message.
        boolean isNoResPonse = isNoDataResponse(true, warnInfos, warnNum);
        if (isNoResPonse) {
            buildAlarmRecords(warnInfos, warnNum);
        }

        FrameHead.setHead(currHead);
        // An empty status from alarmLoader keeps the previous summary, which is then returned
        // unchanged.
        String ans = alarmLoader.getAlarmStatus(alarmRecords);
        if (!TextUtils.isEmpty(ans)) {
            alarmLevelNum = ans;
        }
        return alarmLevelNum;
    }

    /**
     * Entries lacking a warning id or a reason id are skipped before any parsing.
     */
    private boolean isInvalidRecord(WarnInfo wi) {
        return TextUtils.isEmpty(wi.getWarnId()) || TextUtils.isEmpty(wi.getReasonId());
    }

    /**
     * Turns each downloaded warning into a map in alarmRecords; warning id, reason id and start
     * time must parse as numbers. Device number, type and name are filled only for warnings whose
     * device id equals this device's number, and are left empty otherwise.
     */
    private void buildAlarmRecords(List<WarnInfo> warnInfos, int warnNum) {
        for (int i = 0; i < warnNum; i++) {
            if (isInvalidRecord(warnInfos.get(i))) {
                continue;
            }
            int warningId = Integer.parseInt(warnInfos.get(i).getWarnId());
            int warningCause = Integer.parseInt(warnInfos.get(i).getReasonId());
            long occurredTime = Long.parseLong(warnInfos.get(i).getStartTime());
            String ownDeviceId = warnInfos.get(i).getDeviceId();
            String mDeviceId = deviceInfo.getDeviceNum();
            String deviceType = "";
            String deviceName = "";
            String deviceNumber = "";

            if (ownDeviceId.equals(mDeviceId)) {
                deviceName = DeviceNames.resolveName(deviceInfo.getDeviceType(),
                        deviceInfo.getDeviceName(), deviceInfo.getDeviceModel(),
                        deviceInfo.getDeviceVersion());
                deviceType = DeviceNames.getDeviceTypeName(mDeviceId,
                        deviceInfo.getDeviceTypeNo());
                deviceNumber = mDeviceId;
            }

            String alarmName = warnInfos.get(i).getWarnName();
            String faultId = warnInfos.get(i).getExtraArg();
            // A fault id of "0" or empty is stored as empty.
            faultId = (TextUtils.isEmpty(faultId) || "0".equals(faultId))
                    ? ""
                    : faultId;
            String alarmNo = warnInfos.get(i).getWarnNo();
            // A separate service per warning, scoped to the device type, looks up the alarm
            // definition and is released right after.
            AttrRangeService attrRangeService = new AttrRangeService(this,
                    this, deviceType);
            List<SettingBean> alarmInfoList = attrRangeService.getAlarmList(warningId,
                    warningCause, occurredTime, 0L);
            attrRangeService.release();

            // With exactly one match, the map is filled from the definition: its type, address,
            // length, min value and max value are stored as alarm id, reason id, level, occurrence
            // time and clear time.
            if (1 == alarmInfoList.size()) {
                HashMap<String, String> alarmDetailMap = new HashMap<>();
                alarmDetailMap.put("device_num", deviceNumber);
                alarmDetailMap.put("alarm_id", alarmInfoList.get(0).getType() + "");
                alarmDetailMap.put("reason_id", alarmInfoList.get(0).getAddress() + "");
                alarmDetailMap.put("alarm_name", alarmInfoList.get(0).getName());
                alarmDetailMap.put("occured_time", alarmInfoList.get(0).getMinValue());
                alarmDetailMap.put("alarm_level", alarmInfoList.get(0).getLength() + "");
                alarmDetailMap.put("clear_time", alarmInfoList.get(0).getMaxValue() + "");
                if (isManualClear(alarmInfoList.get(0))) {
                    alarmDetailMap.put("manual_clear", "true");
                } else {
                    alarmDetailMap.put("manual_clear", "false");
                }
                alarmDetailMap.put("warn_no", alarmNo);
                alarmDetailMap.put("clear_flg", "false");
                alarmDetailMap.put("fault_id", faultId);
                alarmDetailMap.put("device_type", deviceType);
                alarmDetailMap.put("device_name", deviceName);
                alarmRecords.add(alarmDetailMap);
            } else {
                // With zero or several matches, the raw ids are kept, the name is "NULL" and the
                // warning name is used as the level; such a record is added only when that level
                // is "1", "2" or "3".
                HashMap<String, String> alarmDetailMap = new HashMap<>();
                alarmDetailMap.put("device_num", deviceNumber);
                alarmDetailMap.put("alarm_id", warningId + "");
                alarmDetailMap.put("reason_id", warningCause + "");
                alarmDetailMap.put("alarm_name", "NULL");
                alarmDetailMap.put("occured_time", AttrRangeService.formatDateTime(occurredTime));
                alarmDetailMap.put("alarm_level", alarmName);
                alarmDetailMap.put("clear_time", "0");
                alarmDetailMap.put("device_type", deviceType);
                alarmDetailMap.put("device_name", deviceName);
                alarmDetailMap.put("manual_clear", "false");
                alarmDetailMap.put("warn_no", alarmNo);
                alarmDetailMap.put("clear_flg", "false");
                alarmDetailMap.put("fault_id", faultId);
                if (reportMessage(alarmName)) {
                    alarmRecords.add(alarmDetailMap);
                }
            }
        }
    }

    /**
     * True only for "1", "2" or "3"; for example "4" or null gives false.
     */
    private boolean reportMessage(String level) {
        if ("1".equalsIgnoreCase(level) || "2".equalsIgnoreCase(level)
                || "3".equalsIgnoreCase(level)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A definition with unit "ADMC" is flagged as manually cleared.
     */
    private boolean isManualClear(SettingBean bean) {
        if (!TextUtils.isEmpty(bean.getUnit()) && bean.getUnit().equals("ADMC")) {
            return true;
        }
        return false;
    }

    /**
     * Returns logFlag as passed, except with exactly one entry that has register data: an error
     * message there gives false, none gives true.
     */
    private boolean isNoDataResponse(boolean logFlag, List<WarnInfo> list, int warnNum) {
        if (1 == warnNum) {
            WarnInfo warnInfo = list.get(0);
            if (warnInfo != null) {
                RegisterData data = warnInfo.getRegisterData();
                if (data != null) {
                    if (data.getErrMsg() != null) {
                        logFlag = false;
                    } else {
                        logFlag = true;
                    }
                }
            }
        }
        return logFlag;
    }

    /**
     * Every listed view routes to onClick, which tells them apart by view id.
     */
    private void bindClickListeners() {
        faultLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        settingControlLayout.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        functionListLayout.setOnClickListener(this);
        performanceLayout.setOnClickListener(this);
        logManageLayout.setOnClickListener(this);
        inverterInfoLayout.setOnClickListener(this);
    }

    /**
     * Takes deviceInfo from the "deviceInfo" extra, creates the alarm and register helpers, and
     * picks the alarm serial register addresses.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle
                        .getSerializable("deviceInfo");
            }
        } else {
            LogUtils.logInfo("inverter intent is null");
        }

        // The device name, when present, replaces the generic title set in initViews.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            titleView.setText(deviceInfo.getDeviceName());
        }

        alarmLoader = new AttrRangeService(this, this);
        registerReader = new RegisterReader2();

        // When connected, DeviceUtil supplies the addresses for any device. Otherwise the SUN2000
        // type names use DeviceUtil, the SUN8000 names use 40568 and 40570, and other names keep
        // the defaults.
        if (MyApplication.isConnectFlag()) {
            alarmRegAddr = DeviceUtil.getAlarmNoAddr(deviceInfo);
            historyAlarmRegAddr = DeviceUtil.getHistoryAlarmNoAddr(deviceInfo);
        } else {
            if (MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN2000")) {
                alarmRegAddr = DeviceUtil.getAlarmNoAddr(deviceInfo);
                historyAlarmRegAddr = DeviceUtil.getHistoryAlarmNoAddr(deviceInfo);

            } else if (MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN2000V1")) {
                alarmRegAddr = DeviceUtil.getAlarmNoAddr(deviceInfo);
                historyAlarmRegAddr = DeviceUtil.getHistoryAlarmNoAddr(deviceInfo);

            } else if (MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN2000V2")) {
                alarmRegAddr = DeviceUtil.getAlarmNoAddr(deviceInfo);
                historyAlarmRegAddr = DeviceUtil.getHistoryAlarmNoAddr(deviceInfo);

            } else if (MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN2000V3R1")) {
                alarmRegAddr = DeviceUtil.getAlarmNoAddr(deviceInfo);
                historyAlarmRegAddr = DeviceUtil.getHistoryAlarmNoAddr(deviceInfo);

            } else if (MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN8000")
                    || MyApplication.getDeviceTypeName().equalsIgnoreCase("SUN8000V1")) {
                alarmRegAddr = 40568;
                historyAlarmRegAddr = 40570;
            }
        }
    }

    /**
     * The back, title, refresh and header views sit inside the head layout; the header starts dark
     * green until an alarm level repaints it.
     */
    private void initViews() {
        faultLayout = findViewById(R.id.fault_layout);
        functionListLayout = findViewById(R.id.function_list_status);
        performanceLayout = findViewById(R.id.performance_layout);
        logManageLayout = findViewById(R.id.log_manage_ment_layout);
        inverterInfoLayout = findViewById(R.id.inverter_info_layout);
        settingLayout = findViewById(R.id.setting_layout);
        settingControlLayout = findViewById(R.id.setting_control);
        backButton = findViewById(R.id.head_layout_id)
                .findViewById(R.id.back_bt);
        headLayoutBg = findViewById(R.id.head_layout_id)
                .findViewById(R.id.head_layout_bg);
        headLayoutBg.setBackgroundColor(getResources().getColor(R.color.color_dark_green));
        alarmLevelImg = findViewById(R.id.alarm_level_img);
        alarmNumText = findViewById(R.id.alarm_num);
        titleView = findViewById(R.id.head_layout_id)
                .findViewById(R.id.title_view);
        refreshButton = findViewById(R.id.head_layout_id)
                .findViewById(R.id.skip_layout);
        refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));

        // Sets a generic title by device type name; any other name keeps the layout's title.
        if (MyApplication.getDeviceTypeName().equals("SUN2000V1")
                || MyApplication.getDeviceTypeName().equals("SUN2000V2")
                || MyApplication.getDeviceTypeName().equals("SUN2000")) {
            titleView.setText("SUN2000");

        } else if (MyApplication.getDeviceTypeName().equals("SUN8000V1")
                || MyApplication.getDeviceTypeName().equals("SUN8000")) {
            titleView.setText("SUN8000");
        }

        LinearLayout linearLayout = findViewById(R.id.main_layout);
        themeHelper.adjustView(linearLayout);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are ignored.
        if (ClickDebouncer.isRapidClick()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.fault_layout) {
            // Every navigation branch first syncs the frame head, so the opened screen addresses
            // this device.
            syncDeviceHead();
            Intent faultActivityIntent = new Intent(this, FaultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("currAlarmList", (Serializable) currAlarmList);
            // Screens receive deviceStatus 1 only when the status register read "45057", otherwise
            // 0.
            if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                faultActivityIntent.putExtra("deviceStatus", 1);
            } else {
                faultActivityIntent.putExtra("deviceStatus", 0);
            }
            faultActivityIntent.putExtra("currAlarmSerialNO", currAlarmSerialNo);
            bundle.putSerializable("deviceInfo", deviceInfo);
            faultActivityIntent.putExtras(bundle);
            startActivityForResult(faultActivityIntent, 1);
        } else if (id == R.id.setting_layout) {
            syncDeviceHead();
            // The "Operator" user gets a toast instead of the settings screen; log management
            // below uses the same check.
            if (MyApplication.getOrLoadUserName().equals("Operator")) {
                ToastUtil.showToast(getString(R.string.power_msg));
            } else {
                Intent settingIntent = new Intent(this, InverterateConfigureActivity.class);
                // group_id is 26 for an empty or SUN2000 device type and 27 for SUN8000; any other
                // type sends none.
                if (TextUtils.isEmpty(deviceInfo.getDeviceType())) {
                    LogUtils.logInfo("InverterateMainActivity getDeviceType() isEmpty "
                            + deviceInfo);
                    settingIntent.putExtra("group_id", 26);
                } else {
                    if (deviceInfo.getDeviceType().contains("SUN2000")) {
                        settingIntent.putExtra("group_id", 26);
                    } else if (deviceInfo.getDeviceType()
                            .contains("SUN8000")) {
                        settingIntent.putExtra("group_id", 27);
                    }
                }
                settingIntent.putExtra("function", "setting");
                settingIntent.putExtra("deviceInfo", deviceInfo);
                if (!TextUtils.isEmpty(deviceStatus)
                        && "45057".equals(deviceStatus)) {
                    settingIntent.putExtra("deviceStatus", 1);
                } else {
                    settingIntent.putExtra("deviceStatus", 0);
                }
                startActivity(settingIntent);
            }
        } else if (id == R.id.function_list_status) {
            syncDeviceHead();
            Intent functionActivityIntent = new Intent(this, EnergyChartActivity.class);
            functionActivityIntent.putExtra("deviceInfo", deviceInfo);
            functionActivityIntent.putExtra("currAlarmSerialNO", currAlarmSerialNo);
            functionActivityIntent.putExtra("historyAlarmSerialNO", historyAlarmSerialNo);
            functionActivityIntent.putExtra("alarmLevelNum", alarmLevelNum);
            Bundle functionBundle = new Bundle();
            functionBundle.putSerializable("currAlarmList", (Serializable) currAlarmList);
            functionActivityIntent.putExtras(functionBundle);
            startActivity(functionActivityIntent);
        } else if (id == R.id.setting_control) {
            syncDeviceHead();
            // Unlike the settings branch, the control screen gets no group_id or function extra.
            Intent settingControlIntent = new Intent(this, InverterateConfigureActivity.class);
            if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                settingControlIntent.putExtra("deviceStatus", 1);
            } else {
                settingControlIntent.putExtra("deviceStatus", 0);
            }
            settingControlIntent.putExtra("deviceInfo", deviceInfo);
            startActivity(settingControlIntent);
        } else if (id == R.id.performance_layout) {
            syncDeviceHead();
            Intent peformanceActivityIntent = new Intent(this, PerformanceActivity.class);
            peformanceActivityIntent.putExtra("deviceInfo", deviceInfo);
            startActivity(peformanceActivityIntent);
        } else if (id == R.id.log_manage_ment_layout) {
            syncDeviceHead();
            if (MyApplication.getOrLoadUserName().equals("Operator")) {
                ToastUtil.showToast(getString(R.string.power_msg));
            } else {
                // Log management opens only for status "45057" and receives the ESN; otherwise a
                // toast is shown.
                if (!TextUtils.isEmpty(deviceStatus)
                        && "45057".equals(deviceStatus)) {
                    Intent logManagementIntent = new Intent(
                            this, LogManagementActivity.class);
                    logManagementIntent.putExtra("esn", deviceInfo.getDeviceEsn());
                    startActivity(logManagementIntent);
                } else {
                    ToastUtil.showToast(getString(R.string.disconnect_load_log_fail));
                }
            }
        } else if (id == R.id.inverter_info_layout) {
            syncDeviceHead();
            Intent slInverterIntent = new Intent(this, SLInverterateInfoActivity.class);
            // This screen receives the device under the key "DeviceInfo", unlike the "deviceInfo"
            // key used elsewhere.
            slInverterIntent.putExtra("DeviceInfo", deviceInfo);
            startActivity(slInverterIntent);
        } else if (id == R.id.back_bt) {
            finish();
        } else if (id == R.id.skip_layout) {
            // Clearing both serial numbers makes the next fetchData see a change and reload the
            // alarm list.
            currAlarmSerialNo = "";
            historyAlarmSerialNo = "";
            loadDataWithDialog(false);
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables painting in the handler and requests a load each time the screen returns.
        resumed = true;
        this.loadDataWithDialog(false);
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // From here on, handler messages skip painting until onResume.
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending results are dropped and handler is set to null, so sendAlarmResult and
        // sendAlarmCount post nothing afterwards.
        if (handler != null) {
            handler.removeMessages(1001);
            handler.removeMessages(1002);
            handler = null;
        }
        titleView = null;

        if (null != alarmLoader) {
            alarmLoader.release();
        }
        alarmLoader = null;
    }

    /**
     * syncCurrentAlarms
     */
    private void syncCurrentAlarms() {
        // Rebuilds currAlarmList with the same map objects as alarmRecords. A change to one of
        // those maps shows in both lists, while a later clear of alarmRecords does not empty
        // currAlarmList.
        if (null != currAlarmList) {
            currAlarmList.clear();
        } else {
            currAlarmList = new ArrayList<HashMap<String, String>>();
        }
        for (int i = 0; i < alarmRecords.size(); i++) {
            currAlarmList.add(alarmRecords.get(i));
        }
    }
}
