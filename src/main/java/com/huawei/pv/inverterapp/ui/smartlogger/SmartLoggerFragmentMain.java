/*
 * Shows the plant summary page: a background RefreshTask reads a batch of device registers, packs
 * the values as strings into a Bundle, and posts it to uiHandler, which splits each value from its
 * unit and fills the text views. Refreshing is a loop between two handlers. refreshHandler starts
 * a task when the main page is showing and sending is allowed. Each task ends by posting message 1
 * to uiHandler, which re-arms refreshHandler after refreshDelay. Cached last values skip redundant
 * view updates. The task also reports network status to the host activity's handler and reloads
 * the device list when the connected model differs from the cached one. onPause and onDestroy
 * cancel the pending task, and onDestroy also nulls both handlers, which ends the loop.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.CurrencyUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.RegisterValueUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页功能界面.
 * The type Smart logger fragment main.
 *
 */

public class SmartLoggerFragmentMain extends Fragment {
    /**
     * Title change listener.
     */
    private ChangeTitleListener titleListener;
    /**
     * Inflated once in onCreate and handed back by every onCreateView, so the same view tree and
     * its text views outlive any view recreation.
     */
    private View rootView = null;
    private TextView totalPowerCapacityText = null;
    private TextView co2NameText = null;
    private TextView dayPowerCapacityText = null;
    private TextView totalCo2Text = null;
    private TextView powerDispatchModelText = null;
    private TextView currentTotalPowerText = null;
    private TextView inverterNumText = null;
    private TextView ratedTotalPowerText = null;
    private TextView totalIncomeText = null;
    /**
     * Multiplied by incomeRate to give total income. It is set only on a successful read; on old
     * plants it is combined from two register pairs.
     */
    private String totalPowerValue = "0"; // 累计发电量（单位：kwh）
    /**
     * Rate string from the "rate" register. A failed read resets it to "1". After every run it is
     * stored through MyApplication.setLoggerVersion, which is where isIncomeRateZero reads it
     * back.
     */
    private String incomeRate = "1";
    /**
     * Starts as the string resource set in initViews and is replaced by CurrencyUtil.getRegionUnit
     * after every run, on either branch.
     */
    private String moneyUnit = null;
    private TextView incomeUnitText = null;
    private TextView powerCapacityUnit;
    private TextView totalPowerUnit;
    private TextView dayPowerUnit;
    private TextView currentRateUnit;
    private TextView co2CapacityUnit;
    /**
     * Income is computed only while both flags are true. The task sets both on success and clears
     * both on failure.
     */
    private boolean hasPowerData = false;
    private boolean hasRateData = false;
    /**
     * 电站名称.
     */
    private String elecName = "";

    /**
     * 当前主Activity.
     */
    private Activity hostActivity = null;
    private AttrRangeService deviceService = null;
    protected ScreenAdapter screenScale = null;
    private RefreshTask refreshTask;
    /**
     * Milliseconds between the end of one run (message 1) and the start of the next.
     */
    private int refreshDelay = 5000;
    private int refreshWhat = 1;
    /**
     * Last raw values shown in the views, compared with each incoming value to skip reformatting.
     * They start empty, so the first message always updates the views.
     */
    private String totalPowerCapacityValue = "";
    private String totalCo2Value = "";
    private String powerDispatchModelValue = "";
    private String inverterNumValue = "";
    /**
     * Model cached in MyApplication, compared with listNumTemp (the model just read) to decide
     * whether to reload the device list. On a failed read listNumTemp becomes "", so any non-empty
     * cache then triggers a reload attempt.
     */
    private String cachedDeviceListNum = ""; // 设备型号（缓存中）
    private String listNumTemp = "-1"; // 当前设备型号
    /**
     * Set on every run from the probe read at 40897. It is true only when that read returns a
     * result that is not successful; a null result or a success counts as false. It picks which
     * dispatch registers are read and how the dispatch text is built.
     */
    private boolean isNewProtocol = false;
    /**
     * True from the start of a task's register reads until its final message is posted. It is
     * static, so it is read through getRefreshing without an instance.
     */
    private static boolean refreshing;

    /**
     * Handler of the host SmartLoggerMainActivity, taken in onCreateView. collectNetworkStatus
     * sends it message 10 with the network status bundle.
     */
    private Handler parentHandler = null;

    // 延时获取数据开启任务
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == refreshWhat) {
                    // When the page is hidden or sending is not allowed, the loop is kept alive by
                    // polling again every 1000 ms instead of stopping.
                    if (isOnMainPage() && MyApplication.canSend()) {
                        // 发送请求
                        startRefreshTask();
                    } else if (refreshHandler != null) {
                        // Removing before sending keeps at most one refresh message queued, so
                        // restarts from onActivityCreated, onResume and this retry do not stack
                        // into parallel refreshes.
                        refreshHandler.removeMessages(refreshWhat);
                        refreshHandler.sendEmptyMessageDelayed(refreshWhat, 1000);
                    }

                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception slmain:" + e.getMessage());
            }
        }
    };


    /**
     * 收到RefreshTask任务的消息后更新页面.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Message 8 carries the bundle built by RefreshTask, and every key read here is
                // put on both of its branches. When the page is not showing, the data is dropped;
                // message 1 still re-arms the loop.
                if (isOnMainPage() && msg.what == 8) {
                    String dataValueTemp = (String) msg.getData().get("inverterNum");
                    // ratedTotalPower sits inside this check, so it is redisplayed only when the
                    // inverter count string changes.
                    if (!dataValueTemp.equals(inverterNumValue)) {
                        inverterNumValue = dataValueTemp;
                        inverterNumText.setText(dataValueTemp);
                        dataValueTemp = (String) msg.getData().get("ratedTotalPower");
                        // The formatted string is split on "#": the part before it goes to the
                        // number view and the part after it to the unit view. For example, a
                        // result of "12.5#kW" gives strs[0] "12.5" and strs[1] "kW".
                        dataValueTemp = AttrRangeService.formatWithUnit(dataValueTemp, 3);
                        String[] strs = dataValueTemp.split("#");
                        dataValueTemp = NumberFormatUtil.formatIfNumeric(strs[0], 1000);
                        ratedTotalPowerText.setText(dataValueTemp);
                        powerCapacityUnit.setText(strs[1]);
                        // A number longer than 8 characters is drawn at 20 px scaled by
                        // screenScale so it fits; no branch here sets the size back.
                        if (!TextUtils.isEmpty(strs[0])
                                && strs[0].length() > 8) {
                            ratedTotalPowerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScale.scaleWidth(20));
                        }
                    }
                    dataValueTemp = (String) msg.getData().get("totalCo2Capacity");
                    if (!dataValueTemp.equals(totalCo2Value)) {
                        totalCo2Value = dataValueTemp;
                        dataValueTemp = AttrRangeService.formatWithUnit(dataValueTemp, 2);
                        String[] datas = dataValueTemp.split("#");
                        dataValueTemp = NumberFormatUtil.formatIfNumeric(datas[0], 100);
                        totalCo2Text.setText(dataValueTemp);
                        co2CapacityUnit.setText(datas[1]);
                        if (!TextUtils.isEmpty(datas[0])
                                && datas[0].length() > 8) {
                            totalCo2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScale.scaleWidth(20));
                        }
                    }

                    // Current power and day power have no cache check and are rewritten on every
                    // message.
                    dataValueTemp = (String) msg.getData().get("currentTotalPower");
                    dataValueTemp = AttrRangeService.formatWithUnit(dataValueTemp, 3);
                    String[] currentRatePowerData = dataValueTemp.split("#");
                    currentTotalPowerText.setText(NumberFormatUtil.formatIfNumeric(currentRatePowerData[0], 100));
                    currentRateUnit.setText(currentRatePowerData[1]);
                    dataValueTemp = (String) msg.getData().get("totalPowerCapacity");
                    if (!dataValueTemp.equals(totalPowerCapacityValue)) {
                        totalPowerCapacityValue = dataValueTemp;
                        dataValueTemp = AttrRangeService.formatWithUnit(dataValueTemp, 1);
                        String[] result = dataValueTemp.split("#");
                        dataValueTemp = NumberFormatUtil.formatIfNumeric(result[0], 100);
                        totalPowerCapacityText.setText(dataValueTemp);
                        totalPowerUnit.setText(result[1]);
                        if (!TextUtils.isEmpty(result[0])
                                && result[0].length() > 8) {
                            totalPowerCapacityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScale.scaleWidth(20));
                        }
                    }

                    dataValueTemp = (String) msg.getData().get("dayPowerCapacity");
                    dataValueTemp = AttrRangeService.formatWithUnit(dataValueTemp, 1);
                    String[] datas = dataValueTemp.split("#");
                    dataValueTemp = NumberFormatUtil.formatIfNumeric(datas[0], 100);
                    dayPowerCapacityText.setText(dataValueTemp);
                    dayPowerUnit.setText(datas[1]);
                    if (!TextUtils.isEmpty(datas[0]) && datas[0].length() > 8) {
                        dayPowerCapacityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScale.scaleWidth(20));
                    }
                    dataValueTemp = (String) msg.getData().get("totalIncome");
                    LogUtils.logInfo("###########dataValue:" + dataValueTemp);
                    dataValueTemp = NumberFormatUtil.formatIfNumeric(dataValueTemp, 10);
                    // A rate of exactly 0, or one that does not parse, shows "--" instead of a
                    // zero income.
                    if(isIncomeRateZero()){
                        totalIncomeText.setText("--");
                    }else{
                        totalIncomeText.setText(NumberFormatUtil.formatIfNumeric(dataValueTemp, 10));
                    }
                    // Income uses a longer threshold than the other values: the trimmed text must
                    // exceed 10 characters before the font shrinks.
                    if (!TextUtils.isEmpty(dataValueTemp)
                            && dataValueTemp.trim().length() > 10) {
                        totalIncomeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScale.scaleWidth(20));
                    }
                    incomeUnitText.setText(moneyUnit);
                    dataValueTemp = (String) msg.getData().get("powerDispatchModel");
                    if (!dataValueTemp.equals(powerDispatchModelValue)) {
                        powerDispatchModelValue = dataValueTemp;
                        powerDispatchModelText.setText(dataValueTemp);
                    }
                }

                // Message 1 marks the end of a run. The progress dialog is hidden only on the main
                // page, but the next refresh is scheduled on any page; the retry branch of
                // refreshHandler then waits until the page returns.
                if (msg.what == 1) {
                    if (isOnMainPage()) {
                        ProgressUtil.hideProgress();
                        LogUtils.logInfo("######### mainpage ProgressUtil.hideProgress()...");
                    }
                    if (refreshHandler != null) {
                        refreshHandler.removeMessages(refreshWhat);
                        refreshHandler.sendEmptyMessageDelayed(refreshWhat, refreshDelay);
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception sl fragment1:" + e.getMessage());
            }
        }
    };

    /**
     * 收入系数是否为0.
     * @return 是否为0
     */
    private boolean isIncomeRateZero() {
        // Reads the rate that RefreshTask saved with setLoggerVersion. An empty value counts as
        // not zero, so the income figure is shown.
        String incomeRate = MyApplication.getLoggerVersion();
        LogUtils.logInfo("MyApplication.getIncomeRate()= " + incomeRate);
        if (!TextUtils.isEmpty(incomeRate)
                && DeviceCapabilityService.parseDoubleSafe(incomeRate, 0) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both conditions are required: the activity's current page index must be 1 and the activity
     * must be in the foreground.
     */
    private boolean isOnMainPage() {
        return SmartLoggerMainActivity.getCurrentPage() == 1 && SmartLoggerMainActivity.isForeground();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        LayoutInflater inflater = hostActivity.getLayoutInflater();
        // The ViewPager is passed only for layout parameters; attach is false, so the view stays
        // unparented until onCreateView returns it.
        rootView = inflater.inflate(R.layout.smart_logger_fragment_main, (ViewGroup) getActivity().findViewById(R.id.viewPager), false);
    }
    /**
     * Called from onActivityCreated before the first refresh is queued, so every view field is set
     * before uiHandler can touch it.
     */
    private void initViews() {
        moneyUnit = this.getString(R.string.money_unit_ch);
        powerDispatchModelText = (TextView) rootView
                .findViewById(R.id.power_dispatch_model_txt);
        currentTotalPowerText = (TextView) rootView
                .findViewById(R.id.current_total_power_txt);
        totalPowerCapacityText = (TextView) rootView
                .findViewById(R.id.total_power_capacity_txt);
        dayPowerCapacityText = (TextView) rootView
                .findViewById(R.id.day_power_capacity_txt);
        co2NameText = (TextView) rootView.findViewById(R.id.co2_name);
        totalCo2Text = (TextView) rootView
                .findViewById(R.id.total_co2_txt);
        inverterNumText = (TextView) rootView
                .findViewById(R.id.inverter_num_txt);
        ratedTotalPowerText = (TextView) rootView
                .findViewById(R.id.rated_total_power_txt);
        totalIncomeText = (TextView) rootView
                .findViewById(R.id.total_income_txt);
        incomeUnitText = (TextView) rootView
                .findViewById(R.id.income_unit_txt);
        powerCapacityUnit = (TextView) rootView
                .findViewById(R.id.power_capacity_unit);
        totalPowerUnit = (TextView) rootView.findViewById(R.id.total_power_unit);
        dayPowerUnit = (TextView) rootView.findViewById(R.id.day_power_main_unit);
        currentRateUnit = (TextView) rootView.findViewById(R.id.current_rate_unit);
        co2CapacityUnit = (TextView) rootView.findViewById(R.id.co2_capacity_unit);

        // Draws the first "2" in the CO2 label at half size by spanning exactly that one
        // character.
        String textName = getString(R.string.co2_capacity);
        int index = textName.indexOf("2");
        SpannableStringBuilder builder = new SpannableStringBuilder(textName);
        RelativeSizeSpan  sizeSpan = new RelativeSizeSpan(0.5f);
        builder.setSpan(sizeSpan, index, index + 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        co2NameText.setText(builder);
        // The scale used to shrink long numbers follows the activity's requested orientation, not
        // the current screen size.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            screenScale = ScreenAdapter.getLandscape();
        } else {
            screenScale = ScreenAdapter.getPortrait();
        }
    }

    /**
     * 首页刷新状态.
     * @return 是否刷新
     */
    public static boolean getRefreshing() {
        return refreshing;
    }

    public static void setRefreshing(boolean refreshing) {
        SmartLoggerFragmentMain.refreshing = refreshing;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity impl ChangeTitleListener
        try {
            // A host that does not implement ChangeTitleListener fails right away at attach, with
            // a message naming it, rather than later when a title change is sent.
            this.titleListener = (ChangeTitleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement changeTitleListener");
        }
    }

    /**
     * Each run gets a new task, started 10 ms later through TaskScheduler. The field keeps it only
     * so onPause and onDestroy can cancel it.
     */
    private void startRefreshTask() {
        refreshTask = new RefreshTask();
        TaskScheduler.scheduleOnce(refreshTask, 10L);
    }

    /**
     * Change title listener.
     */
    public interface ChangeTitleListener {
        /**
         * 在主类(SmartLoggerMainActivity)中在实现该函数,从主界面fragment中调用修改主类的标题.
         * @param title 标题名称
         */
        void onTitleChanged(String title);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cached rootView may still be attached from an earlier view creation; emptying that
        // old parent lets the same view be returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();

        if (parent != null) {

            parent.removeAllViewsInLayout();

        }
        // Casts the host to SmartLoggerMainActivity, so this fragment only works inside that
        // activity.
        parentHandler = ((SmartLoggerMainActivity) hostActivity).handler;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // sendEmptyMessage only queues the message, so deviceService is assigned before the
        // message is handled and the first task can use it.
        initViews();
        ProgressUtil.hideProgress();
        ProgressUtil.showProgress(
                getResources().getString(R.string.loading_data), false);
        if (refreshHandler != null) {
            refreshHandler.removeMessages(refreshWhat);
            refreshHandler.sendEmptyMessage(refreshWhat);
        }
        super.onActivityCreated(savedInstanceState);
        deviceService = new AttrRangeService(hostActivity, hostActivity);
    }

    @Override
    public void onResume() {
        // onPause cancels the running task, so returning to page 1 restarts the loop after 1000
        // ms.
        super.onResume();
        InverterConfig.setCurrentActivity(getActivity());
        if (SmartLoggerMainActivity.getCurrentPage() == 1) {
            if (refreshHandler != null) {
                refreshHandler.removeMessages(refreshWhat);
                refreshHandler.sendEmptyMessageDelayed(refreshWhat, 1000);
            }
            LogUtils.logInfo("SmartLoggerMainActivity.getCurrentPage() == 1");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling uiHandler makes a task that is still running skip its final posts, because it
        // checks a local copy for null. Nulling refreshHandler stops both uiHandler's re-arm and
        // the 1-second retry.
        uiHandler = null;
        if (refreshHandler != null) {

            refreshHandler.removeMessages(refreshWhat);
            refreshHandler = null;
        }

        if (refreshTask != null) {
            refreshTask.cancelFuture(true);
            refreshTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the task is cancelled; any refresh message already queued stays, and it can start a
        // new task once the page is showing again.
        if (refreshTask != null) {
            refreshTask.cancelFuture(true);
            refreshTask = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs through TaskScheduler and does blocking register reads. It writes the fragment's fields
     * directly and reaches the UI only through messages to uiHandler and parentHandler.
     */
    class RefreshTask extends ScheduledTask {
        @Override
        public void run() {
            // 等待其它子页面加载
            waitForSubPages();
            InverterConfig.setLoading(true, 101);

            // 可以发送请求
            MyApplication.setCanSend(true);
            setRefreshing(true);
            FrameHead.setHead((byte) 0);
            collectNetworkStatus();
            Bundle bundle = new Bundle();
            FrameHead.setHead((byte) 0);
            RegisterData loggerVersion = null;
            // Probe read of one register at 40897. Its outcome decides the isNewProtocol branch
            // below.
            loggerVersion = (new RegisterReader2()).readRegisterByAddress(hostActivity, 40897, 1, 1, 1);
            if (loggerVersion != null && !loggerVersion.isSuccess()) {
                isNewProtocol = true;
            } else {
                isNewProtocol = false;
            }
            // Bit 5 of the device switch flags selects the second register set, in which total
            // energy and CO2 are each read as an A/B pair and combined.
            boolean isOldPlant = DeviceCapabilityService.isSwitchBitOn(hostActivity, 5);
            // Each entry pairs a register address with the key under which its value appears in
            // the result map. The whole list is read as one batch, so a single failure turns every
            // value into "NA".
            List<RegisterReadData> connectParamBeanlist = new ArrayList<RegisterReadData>();
            RegisterData result;
            /**
             * 电站名称.
             */
            connectParamBeanlist.add(new RegisterReadData(41000, "elec_name",
                    30, 12, 1, ""));

            connectParamBeanlist.add(new RegisterReadData(40744, "ratedTotalPower",
                    2, 2, 10, ""));
            /**
             * 已安装光伏板.
             */
            connectParamBeanlist.add(new RegisterReadData(40746, "inverterNum",
                    1, 1, 1, ""));
            connectParamBeanlist.add(new RegisterReadData(40525,
                    "currentTotalPower", 2, 4, 1000, ""));
            //老协议的相关参数
            if (!isOldPlant) {
                connectParamBeanlist.add(new RegisterReadData(40560,
                        "totalPowerCapacity", 2, 2, 10, ""));
                connectParamBeanlist.add(new RegisterReadData(40523,
                        "totalCo2Capacity", 2, 2, 10, ""));
            } else {
                connectParamBeanlist.add(new RegisterReadData(40546,
                        "totalPowerCapacityC30A", 2, 16, 100, ""));
                connectParamBeanlist.add(new RegisterReadData(40548,
                        "totalPowerCapacityC30B", 2, 16, 100, ""));
                connectParamBeanlist.add(new RegisterReadData(40550,
                        "totalCo2CapacityC30A", 2, 16, 100, ""));
                connectParamBeanlist.add(new RegisterReadData(40552,
                        "totalCo2CapacityC30B", 2, 16, 100, ""));
            }
            /**
             * 货币单位.
             */
            connectParamBeanlist.add(new RegisterReadData(41120, "money",
                    1, 1, 1, ""));
            /**
             * 收入系数.
             */
            connectParamBeanlist.add(new RegisterReadData(41121, "rate",
                    2, 2, 1000, ""));

            // Builds the power dispatch text that uiHandler shows as-is in powerDispatchModelText.
            StringBuffer sb = new StringBuffer();// 保存页面上显示的值
            if (isNewProtocol) {
                connectParamBeanlist.add(new RegisterReadData(40806,
                        "yougong_switch", 1, 1,
                        1, ""));
                connectParamBeanlist.add(new RegisterReadData(40807,
                        "wugong_switch", 1, 1, 1,
                        ""));
                connectParamBeanlist.add(new RegisterReadData(40802,
                        "p_value", 2, 2, 1, ""));
                connectParamBeanlist.add(new RegisterReadData(40804,
                        "pf_value", 2, 4, 1000, ""));
            } else {
                connectParamBeanlist.add(new RegisterReadData(40897,
                        "powerDispatchModelP_M",
                        1, 1, 1, ""));
                connectParamBeanlist.add(new RegisterReadData(40898,
                        "powerDispatchModelQ_M",
                        1, 1, 1, ""));
                connectParamBeanlist.add(new RegisterReadData(40899,
                        "p_value", 10, 7, 1, ""));
                connectParamBeanlist.add(new RegisterReadData(40909,
                        "q_value", 10, 7, 1, ""));
            }

            // The connected device model is read in the same batch and later compared with the
            // cached model.
            connectParamBeanlist.add(new RegisterReadData(65521, "deviceListNum", 1, 1,
                    1, ""));
            result = (new MultiRegisterReader())
                    .readRegisters(hostActivity, connectParamBeanlist);

            if (result.isSuccess()) {
                Map resultMap = result.getCompoundReadsData();
                String dataValue = (String) resultMap.get("elec_name");
                // The title listener is called, and elecName updated, only when the plant name
                // changes. If no listener is set, the name is checked again on every run.
                if (!elecName.equals(dataValue)) {
                    if (titleListener != null) {
                        elecName = dataValue;
                        titleListener.onTitleChanged(elecName);
                    }
                }
                bundle.putString("ratedTotalPower", result.getCompoundReadsData().get(
                        "ratedTotalPower"));
                bundle.putString("inverterNum", result.getCompoundReadsData().get(
                        "inverterNum"));
                bundle.putString("currentTotalPower", result.getCompoundReadsData().get(
                        "currentTotalPower"));
                if (!isOldPlant) {
                    bundle.putString("totalPowerCapacity", result
                            .getCompoundReadsData().get("totalPowerCapacity"));
                    totalPowerValue = result.getCompoundReadsData().get("totalPowerCapacity");
                    bundle.putString("totalCo2Capacity", result.getCompoundReadsData()
                            .get("totalCo2Capacity"));
                } else {
                    String totalPowerCapacityC30A = result
                            .getCompoundReadsData().get("totalPowerCapacityC30A");
                    String totalPowerCapacityC30B = result
                            .getCompoundReadsData().get("totalPowerCapacityC30B");
                    // The old-plant total is joined from its A and B halves by
                    // RegisterValueUtil.combineValues with 100 as the last argument. The CO2 total
                    // is combined the same way.
                    totalPowerValue = RegisterValueUtil.combineValues(
                            totalPowerCapacityC30A, totalPowerCapacityC30B, 100);
                    LogUtils.logInfo("totalPowerCapacityC30A："
                            + totalPowerCapacityC30A + "--totalPowerCapacityC30B"
                            + totalPowerCapacityC30B + "--totalPower:"
                            + totalPowerValue);
                    bundle.putString("totalPowerCapacity", totalPowerValue);
                    String totalCo2CapacityA = (String) resultMap
                            .get("totalCo2CapacityC30A");
                    String totalCo2CapacityB = (String) resultMap
                            .get("totalCo2CapacityC30B");
                    String totalCo2Capacity = RegisterValueUtil.combineValues(
                            totalCo2CapacityA, totalCo2CapacityB, 100);
                    LogUtils.logInfo("totalCo2CapacityC30A："
                            + totalCo2CapacityA + "--totalCo2CapacityC30B"
                            + totalCo2CapacityB + "--totalPower:" + totalCo2Capacity);
                    bundle.putString("totalCo2Capacity", totalCo2Capacity);

                }
                hasPowerData = true;
                incomeRate = result.getCompoundReadsData().get("rate");
                // The currency register is stored as MyApplication's protocol index before the
                // region unit is looked up, so CurrencyUtil.getRegionUnit runs after that index is
                // set.
                MyApplication.setProtocolIndex(Integer.parseInt(
                        result.getCompoundReadsData().get("money")));
                moneyUnit = CurrencyUtil.getRegionUnit(getActivity());
                //赋值成功后置标志位
                hasRateData = true;

                if (isNewProtocol) {
                    // Any switch value other than "0" counts as on.
                    boolean activePowerOn = !result.getCompoundReadsData().get("yougong_switch")
                            .equals("0");// 有功开关
                    boolean reactivePowerOn = !result.getCompoundReadsData().get("wugong_switch")
                            .equals("0");// 无功开关
                    if (activePowerOn) {
                        // A "NA" value gets no percent sign. For example, p_value "80" with the
                        // reactive switch at "0" gives "P=80% PF=NA".
                        if ("NA".equals(resultMap.get("p_value"))) {
                            sb.append("P=" + resultMap.get("p_value"));
                        } else {
                            sb.append("P=" + resultMap.get("p_value") + "%");
                        }
                        LogUtils.logInfo("isYGSwitch = true , P= "
                                + resultMap.get("p_value"));
                    } else {
                        LogUtils.logInfo("isYGSwitch = false , P=NA ");
                        sb.append("P=NA");
                    }
                    if (reactivePowerOn) {
                        LogUtils.logInfo("isWGSwitch = true , PF= "
                                + resultMap.get("pf_value"));
                        sb.append(" PF=" + result.getCompoundReadsData().get("pf_value"));
                    } else {
                        LogUtils.logInfo("isWGSwitch = false , PF=NA ");
                        sb.append(" PF=NA");
                    }
                } else {

                    String powerModelP = result.getCompoundReadsData().get("powerDispatchModelP_M");
                    String powerModelQ = result.getCompoundReadsData().get("powerDispatchModelQ_M");

                    // Mode codes map to text: P has codes 0 to 2 and Q has codes 0 to 5; any other
                    // code adds nothing. For example, P mode "2" with p_value "100" and Q mode "0"
                    // gives "P=100\nQ:NA".
                    if ("0".equals(powerModelP)) {
                        sb.append("P:NA");
                    } else if ("1".equals(powerModelP)) {
                        sb.append("P:" + getResources().getString(R.string.forbidden_energy));
                    } else if ("2".equals(powerModelP)) {
                        sb.append("P=" + result.getCompoundReadsData().get("p_value"));
                    }

                    sb.append("\n");

                    if ("0".equals(powerModelQ)) {
                        sb.append("Q:NA");
                    } else if ("1".equals(powerModelQ)) {
                        sb.append("Q:" + getResources().getString(R.string.forbidden_energy));
                    } else if ("2".equals(powerModelQ)) {
                        sb.append("PF=" + result.getCompoundReadsData().get("q_value"));
                    } else if ("3".equals(powerModelQ)) {
                        sb.append("Q=" + result.getCompoundReadsData().get("q_value"));
                    } else if ("4".equals(powerModelQ)) {
                        sb.append("Q=" + getResources().getString(R.string.qu_cureve));
                    } else if ("5".equals(powerModelQ)) {
                        sb.append("Q=" + getResources().getString(R.string.cos_cureve));
                    }
                }
                LogUtils.logInfo("############### Power grid dispatching = " + sb.toString());
                bundle.putString("powerDispatchModel", sb.toString());
                // 获得当前正在连接的设备型号
                listNumTemp = (String) resultMap.get("deviceListNum");
            } else {
                // On a failed batch every displayed key becomes "NA". The rate falls back to "1"
                // and both flags clear, so the income below is also "NA".
                bundle.putString("ratedTotalPower", "NA");
                bundle.putString("inverterNum", "NA");
                bundle.putString("totalCo2Capacity", "NA");
                bundle.putString("currentTotalPower", "NA");
                bundle.putString("totalPowerCapacity", "NA");
                hasPowerData = false;
                incomeRate = "1";
                hasRateData = false;
                moneyUnit = CurrencyUtil.getRegionUnit(getActivity());
                LogUtils.logInfo("get yougong wugong shineng fail");
                LogUtils.logInfo("get Power grid dispatching fail");
                if (isNewProtocol) {
                    sb.append("NA");
                } else {
                    sb.append("P:NA");
                    sb.append("\n");
                    sb.append("Q:NA");
                }
                bundle.putString("powerDispatchModel", sb.toString());
                listNumTemp = "";
                LogUtils.logInfo("auto get deviceListNum error");
            }
            // Saves the rate where isIncomeRateZero reads it on the UI thread.
            MyApplication.setLoggerVersion(incomeRate);
            if (hasPowerData && hasRateData) {
                LogUtils.logInfo("############ totalPower = " + totalPowerValue
                        + " , incomeRate= " + incomeRate);
                // Income is total energy multiplied by rate, written as a double string. For
                // example, totalPowerValue "1200.5" with rate "0.5" gives "600.25".
                bundle.putString("totalIncome", ""
                        + (Double.parseDouble(totalPowerValue)
                        * DeviceCapabilityService.parseDoubleSafe(incomeRate, 0)));
            } else {
                bundle.putString("totalIncome", "NA");
            }

            // Day energy is read after the batch, with its own reads and fallback, and is added
            // before the bundle is sent.
            fillDayPowerCapacity(bundle);
            // A local copy is used because onDestroy may null uiHandler between the null check and
            // the send.
            Handler targetHandler = uiHandler;
            if (targetHandler != null) {
                Message dataValue = targetHandler.obtainMessage();
                dataValue.setData(bundle);
                dataValue.what = 8;
                targetHandler.sendMessage(dataValue);
            }
            cachedDeviceListNum = MyApplication.getInverterModel();
            boolean isNeedGetDeviceList = false;
            // A reload happens when no model is cached or the model just read differs from it.
            if (TextUtils.isEmpty(cachedDeviceListNum)
                        || !listNumTemp.equals(cachedDeviceListNum)) {
                    // 如果两个型号数据为空或者不想等，则同步设备信息
                isNeedGetDeviceList = true;
            } else {
                isNeedGetDeviceList = false;
            }
            LogUtils.logInfo("####### mainPage listNumTemp = "
                    + listNumTemp + ",deviceListNum = " + cachedDeviceListNum);

            if (isNeedGetDeviceList) {
                // Skipped once the fragment is destroyed (uiHandler null) or when another page is
                // current.
                if (uiHandler != null && SmartLoggerMainActivity.getCurrentPage() == 1) {
                    LogUtils.logInfo("######### mainpage getDeviceList isNeedGetDeviceList= "
                            + isNeedGetDeviceList);
                    LogUtils.logInfo(
                            "######## MyApplication.isSupport() = "
                                    + MyApplication.isUpdating());
                    Map deviceListMap;
                    // While MyApplication reports an update in progress, only mounted devices are
                    // loaded.
                    if (!MyApplication.isUpdating()) {
                        deviceListMap = deviceService.loadDevices(true);
                    } else {
                        deviceListMap = deviceService.loadMountedDevices(true);
                    }
                    // Only a map with more than one entry is accepted. The cached model is then
                    // set to the model just read, so later runs skip the reload. A smaller map
                    // leaves the cache unchanged, so the next run tries again.
                    if (deviceListMap != null
                            && deviceListMap.size() > 1) {
                        LogUtils.logInfo("######## deviceListMap.size = " + deviceListMap.size());
                        MyApplication.setDeviceMap(deviceListMap);
                        MyApplication.setInverterModel(listNumTemp);
                        MyApplication.setLastStatusCode(listNumTemp);
                    }
                    LogUtils.logInfo("######### mainpage getDeviceList end...");
                } else {
                    LogUtils.logInfo("#########mainpage no need getDeviceList...");
                }
            }

            // Message 1 is posted last, after any device list reload, so the next run is scheduled
            // refreshDelay after this whole run ends.
            targetHandler = uiHandler;
            if (targetHandler != null) {
                targetHandler.sendEmptyMessage(1);
            }
            setRefreshing(false);
            FrameHead.setHead((byte) 0);
        }

        /**
         * 收集网络状态.
         */
        private void collectNetworkStatus() {
            // Runs only in login mode 3; in any other mode parentHandler gets no status message.
            if (3 != MyApplication.getLoginMode()) {
                return;
            }
            RegisterReader2 connManager = new RegisterReader2();
            Bundle netStatusBundle = new Bundle();
            RegisterData netStatusResult = connManager.readRegisterByAddress(hostActivity,
                    44099, 1, 1, 1);
            // Network mode and signal strength are read only after the status read succeeds. The
            // message is still sent when reads fail, carrying a partial or empty bundle.
            if (netStatusResult != null && netStatusResult.isSuccess()) {
                netStatusBundle.putString("netStatus", netStatusResult.getData());
                RegisterData netModeResult = connManager.readRegisterByAddress(hostActivity,
                        44082, 10, 12, 1);
                if (netModeResult != null && netModeResult.isSuccess()) {
                    // 网络类型
                    netStatusBundle.putString("netMode", netModeResult.getData().trim());
                }
                RegisterData signalStrengthResult = connManager
                        .readRegisterByAddress(hostActivity, 44081, 1, 1, 1);
                if (signalStrengthResult != null && signalStrengthResult.isSuccess()) {
                    netStatusBundle.putString("signalStrength",
                            signalStrengthResult.getData());
                }
            }
            if (parentHandler != null) {
                Message message = parentHandler.obtainMessage();
                message.what = 10;
                message.setData(netStatusBundle);
                parentHandler.sendMessage(message);
            }
        }

        private void fillDayPowerCapacity(Bundle params) {
            // Tries register 40892 with scale 1000 first and falls back to 40808 with scale 100.
            // If both fail, the value is "NA".
            RegisterData dayPowerCapacityResult = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(getActivity(),
                    40892, 2, 2, 1000);
            if (dayPowerCapacityResult != null && dayPowerCapacityResult.isSuccess()) {
                params.putString("dayPowerCapacity",
                        dayPowerCapacityResult.getData());
            } else {
                dayPowerCapacityResult = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(getActivity(),
                        40808, 2, 2, 100);
                if (dayPowerCapacityResult != null && dayPowerCapacityResult.isSuccess()) {
                    params.putString("dayPowerCapacity",
                            dayPowerCapacityResult.getData());
                } else {
                    params.putString("dayPowerCapacity", "NA");
                }
            }
        }

        // 等待DevicePage、FormsPage和AlarmPage加载结束
        private void waitForSubPages() {
            // Device codes 1 to 3 add a fixed 1-second pause before the loading checks.
            if (MyApplication.getDeviceCode() >= 1
                    && MyApplication.getDeviceCode() <= 3) {
                LogUtils.logInfo("sleep wait read end:");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    LogUtils.logInfo("sleep wait read run end:"
                            + e1.getMessage());
                }
            }

            // Each wait loop polls every 50 ms for at most 200 rounds, about 10 seconds. After
            // that it clears the other page's loading flag itself so this page is not blocked. The
            // three loops run one after another, so the worst case is about 30 seconds plus the
            // optional 1-second pause.
            int i = 0;
            while (SmartLoggerFragmentDeviceManage.isLoading()
                    && i < 200) {
                InverterConfig.setLoading(
                                false,
                                102);
                i++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait FragmentDeviceManage run end"
                            + e.getMessage());
                }
                if (i >= 200) {
                    LogUtils.logInfo("wait FragmentDeviceManage run end over 10s");
                    SmartLoggerFragmentDeviceManage
                            .setLoading(false);
                }
            }

            int j = 0;
            while (SmartLoggerFragmentForms.isLoading() && j < 200) {
                InverterConfig.setLoading(false,
                        103);
                j++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentForms run end"
                            + e.getMessage());
                }
                if (j >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentForms run end over 10s");
                    SmartLoggerFragmentForms.setLoading(false);
                }
            }
            int k = 0;
            while (SmartLoggerFragmentAlarm.isAlarmRunning() && k < 200) {
                InverterConfig.setLoading(false,
                        104);
                k++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end:"
                            + e.getMessage());
                }
                if (k >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s.");
                    SmartLoggerFragmentAlarm
                            .setAlarmRunning(false);
                }
            }
        }

    }
}
