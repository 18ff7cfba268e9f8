/*
 * Shows one day of history for two user-chosen inverter attributes as a two-series line chart,
 * with a date picker, a per-chart attribute picker and a menu listing the raw samples.
 * startLoading reads the grid type and string count registers, narrows the attribute groups and
 * posts loadMessage. uiHandler then schedules LoadDataTask, whose loadPowerData settles the day,
 * reads both series through loadFromService or loadFromLegacy and posts message 50 with the
 * samples. The handler draws the chart and re-posts loadMessage after refreshDelay. A load only
 * starts while needsReload is true, and picking a date or an attribute sets it again.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.mpchart.PowerInfo;
import com.huawei.pv.inverterapp.bean.mpchart.PowerRate;
import com.huawei.pv.inverterapp.chart.ChartFactory;
import com.huawei.pv.inverterapp.chart.line.LineChartOptions;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.PerformanceReader;
import com.huawei.pv.inverterapp.update.PropertyData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.service.DeviceParamLoader;
import com.huawei.pv.inverterapp.ui.dialog.ChartMenuDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.ItemSelectDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DataSeriesUtil;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Handles clicks for the date button, both chart labels and the menu row; the back arrow has its
 * own listener. Throughout the class, selectedItems key 0 drives the first series and key 1 the
 * second, in loading, scaling, frame-head choice and labels alike.
 */
public class PerformanceDataActivity extends BaseActivity implements View.OnClickListener {
    private static boolean resumeFlag = false;

    private static boolean refreshFlag = false;

    public static void setResumeFlag(boolean resumeFlag) {
        PerformanceDataActivity.resumeFlag = resumeFlag;
    }

    public static void setRefreshFlag(boolean refreshFlag) {
        PerformanceDataActivity.refreshFlag = refreshFlag;
    }

    private Context appContext;

    private LinearLayout chartContainer = null;

    /**
     * Text of the shown day as yyyy-MM-dd. loadPowerData sets it from the device clock while no
     * date has been picked; the date dialog's confirm listener sets it from the picked date.
     */
    private String selectedDate = "";

    private ImageButton selectDateButton = null;

    private TextView selectDateText = null;

    private RegisterReader2 dataFetcher = null;

    private String typeCode;

    public String getTypeCode() {
        return this.typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    private DatePickerDialog dateDialog = null;

    /**
     * Overwritten by updateDateString with the year of the last loaded day. The date dialog offers
     * years from defaultYear - 24 up to defaultYear.
     */
    private int defaultYear = 2017;

    /**
     * Written as an octal literal, which still equals 5.
     */
    private int defaultMonth = 05;

    private int defaultDay = 25;

    /**
     * Samples of series one from the last load as "time#value|" records. It is set to null at the
     * start of each load and is empty when no sample fell inside the day.
     */
    private String powerInfoText;

    /**
     * Same records for series two. The menu click opens the dialog when at least one of the two
     * texts is non-empty.
     */
    private String powerRateText;

    /** User selected items of the two charts */
    Map<Integer, AttrDefine> selectedItems = new HashMap<Integer, AttrDefine>();

    /**
     * Rebuilt by updateDateString from the selected year, month and day, then turned into the
     * day's start and end seconds by HexConvertUtil.
     */
    private String selectedDateKey = "";// yyyy-MM-dd

    /**
     * 0 until updateDateString seeds it or a date is picked; 0 makes updateDateString copy the
     * default date into all three selected fields.
     */
    private int selectedYear = 0;

    private int selectedMonth = 0;

    private int selectedDay = 0;

    /**
     * Epoch seconds of the picked date, 0 until one is picked. While it is 0, loadPowerData reads
     * the device clock to choose the day; once it is set, the clock is not read again and
     * nowTimeSeconds keeps its last value.
     */
    private long selectedTime;

    private boolean isFirstLoad = true;

    private RegisterReader2 mainFetcher = null;

    private DeviceInfo deviceInfo;

    private String deviceTypeCode = null;

    private RegisterData resultOne = null;

    private RegisterData resultTwo = null;

    private RegisterData resultThree = null;

    private RegisterData resultFour = null;

    private RegisterData resultFive = null;

    private LoadDataTask loadTask = null;

    /**
     * Milliseconds, 50 seconds, before the handler re-posts loadMessage after drawing a chart.
     */
    private int refreshDelay = 50000;

    private int shortDelay = 2000;

    /**
     * Gate for starting a load. The handler clears it when it schedules LoadDataTask;
     * startLoading, refreshAfterSelect, the retry paths and the handler's exception path set it
     * again.
     */
    private boolean needsReload = true;

    /**
     * Counts failed clock reads. Nothing in this class lowers it, so all loads of one activity
     * instance share the same three retries.
     */
    private int retryCount = 0;

    /**
     * What code of the handler message that may start a load; 6 shows a failure toast and closes
     * the activity, and 50 carries loaded samples.
     */
    private int loadMessage = 5;

    private int failMessage = 6;

    /**
     * Set by loadPowerData when not connected, from DeviceCapabilityService.waitSlStatusReady.
     * While true, series one is not read and showChartData shows the busy dialog.
     */
    private boolean deviceBusy = false;

    private String powerInfoCache = null;

    private String rateInfoCache = null;

    /**
     * Chart whose label opened the item dialog; onSelect stores the chosen item under this key.
     */
    private int selectedChart = 0;

    ItemSelectDialog selectDialog;

    /**
     * Device time in epoch seconds. It gives the day when none is picked, and samples later than
     * it are dropped.
     */
    private long nowTimeSeconds;

    private AttrRangeService inverterService = null;

    private ImageView backButton = null;

    private TextView titleText = null;

    private TextView chartOneText;

    private TextView chartTwoText;

    private ImageView menuImage;

    private LinearLayout menuLayout;

    /**
     * PV string count parsed from readDeviceCountText and handed to DeviceParamLoader in
     * filterItemGroups.
     */
    private int deviceCount = 0;

    LoadingDialog2 busyDialog = null;

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * creates the activity. Background loads reach the views only through messages posted to it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // Message 50 is not 5 or 6, so after the chart is drawn the chain below does
                // nothing for it.
                if (msg.what == 50) {
                    showChartData(msg);
                }
                if (msg.what == loadMessage) {
                    // Both needsReload and MyApplication.canSend() must hold; otherwise the
                    // message is dropped and nothing is queued for later.
                    if (needsReload && MyApplication.canSend()) {
                        // Cleared before scheduling, so further loadMessage posts are ignored
                        // until something sets the flag again, and loads do not overlap.
                        needsReload = false;
                        loadTask = new LoadDataTask();
                        TaskScheduler.scheduleOnce(loadTask, 10L);
                    }
                } else if (failMessage == msg.what) {
                    // Reached after the third failed clock read in loadPowerData.
                    ToastUtil.showToast(getString(R.string.faile_get_data_msg));
                    finish();
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception EnergyChartActivity:" + e.getMessage());
                // Re-opens the gate so a later loadMessage can start a fresh load after a drawing
                // or scheduling error.
                needsReload = true;
                ProgressUtil.hideProgress();
            }
        }

        // Draws the samples, hides the progress spinner and re-arms the periodic load.
        private void showChartData(Message msg) {
            PerformanceDataActivity.this.showChartData(msg);
            ProgressUtil.hideProgress();
            if (PerformanceDataActivity.this.uiHandler != null) {
                // Removing first keeps at most one pending loadMessage, even when a retry was
                // already queued.
                PerformanceDataActivity.this.uiHandler.removeMessages(PerformanceDataActivity.this.loadMessage);
                // After 50 seconds this only starts a load if needsReload has been set in the
                // meantime.
                PerformanceDataActivity.this.uiHandler.sendEmptyMessageDelayed(PerformanceDataActivity.this.loadMessage,
                    PerformanceDataActivity.this.refreshDelay);
            }
        }

    };

    /**
     * Refreshes the date label, warns when the device was busy and swaps in a new chart built from
     * the message's two lists.
     */
    protected void showChartData(Message msg) {
        selectDateText.setText(selectedDate);
        Bundle data = msg.getData();
        if (deviceBusy) {
            // Not cancellable; confirming closes both the dialog and the activity.
            busyDialog = new LoadingDialog2(this, getString(R.string.device_is_busy), false) {
                @Override
                public void onConfirm() {
                    busyDialog.dismiss();
                    finish();
                }
            };
            busyDialog.setCancelable(false);
            busyDialog.show();
        }
        if (data != null) {
            // Keys must match the ones loadPowerData puts into the bundle.
            ArrayList<PowerInfo> listOne = data.getParcelableArrayList("power_info");
            ArrayList<PowerRate> listTwo = data.getParcelableArrayList("power_rate");
            LineChart chart = buildChart(listOne, listTwo);
            if (chartContainer != null) {
                // Each draw replaces the previous chart instead of stacking a new one under it.
                chartContainer.removeAllViews();
                chartContainer.addView(chart);
            }

        }
    }

    /**
     * Builds the line chart showing the two selected series.
     *
     * @param listOne values of the first series
     * @param listTwo values of the second series
     * @return the chart
     */
    private LineChart buildChart(ArrayList<PowerInfo> listOne, ArrayList<PowerRate> listTwo) {
        ArrayList<Float> valueListX = new ArrayList<Float>();
        ArrayList<Float> valueListY = new ArrayList<Float>();

        ArrayList<Float> valueRateListX = new ArrayList<Float>();
        ArrayList<Float> valueRateListY = new ArrayList<Float>();
        fillPowerInfoPoints(valueListX, valueListY, listOne);
        fillPowerRatePoints(valueRateListX, valueRateListY, listTwo);
        // Auto scaling fits the y axis to the data; 12 x labels suit x values that run in hours
        // from 0 to 24.
        LineChartOptions options = new LineChartOptions();
        options.setAutoScale(true);
        options.setTextSize(24);

        options.setXLabelCount(12);

        // The two setData calls become the first and second series in that order, matching
        // selectedItems keys 0 and 1.
        return (LineChart) ChartFactory.getInstance().createBuilder(3)
            .createChart(this).setData(valueListX, valueListY).setData(valueRateListX, valueRateListY)
            .setOptions(options).getChart();
    }

    /**
     * Converts the samples to points with the hour of day on the x axis. Gaps longer than five
     * minutes are filled with zero points every two and a half minutes.
     *
     * @param valueListX receives the x values
     * @param valueListY receives the y values
     * @param dataList the samples
     */
    private void fillPowerInfoPoints(List<Float> valueListX, List<Float> valueListY, ArrayList<PowerInfo> dataList) {
        Calendar calendar = Calendar.getInstance();
        // TimeZone falls back to GMT for an ID it does not recognise, so the hours come out in
        // GMT, the zone loadPowerData formats the day in.
        calendar.setTimeZone(TimeZone.getTimeZone("GTM+0"));
        // An empty list still yields one point, at the current hour with value 0, so the chart
        // always has a series.
        if (dataList.isEmpty()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            valueListX.add((float) calendar.get(Calendar.HOUR_OF_DAY));
            valueListY.add(0.0f);
        } else {
            long lastTime = 0;
            for (int i = 0; i < dataList.size(); i++) {
                PowerInfo info = dataList.get(i);
                // Samples with an empty time are skipped and do not move lastTime.
                if (!TextUtils.isEmpty(info.getTime())) {
                    // Times arrive as epoch seconds; Calendar needs milliseconds.
                    long currentTime = Long.parseLong(info.getTime()) * 1000;
                    // Gaps over 5 minutes get zero points, so the line drops to 0 rather than
                    // joining distant samples. Samples at 10:00 and 10:10 give a 600000 ms gap,
                    // and j takes 150000, 300000 and 450000, adding zeros at 10:02, 10:05 and
                    // 10:07 before the 10:10 sample.
                    if (i != 0 && (currentTime - lastTime > 300000L)) {
                        // The loop stops before j reaches the gap, so no filler lands on the
                        // sample itself.
                        for (long j = 150000L; j < (currentTime - lastTime)
                            ; j += 150000L) {
                            calendar.setTimeInMillis(lastTime + j);
                            valueListX.add((float) calendar.get(Calendar.HOUR_OF_DAY)
                                + (float) calendar.get(Calendar.MINUTE)
                                / 60.0F);
                            valueListY.add(0f);
                        }
                    }
                    calendar.setTimeInMillis(currentTime);
                    // The x value is the hour plus whole minutes / 60, so seconds are dropped:
                    // 10:45:30 becomes 10.75.
                    valueListX.add((float) calendar.get(Calendar.HOUR_OF_DAY)
                        + (float) calendar.get(Calendar.MINUTE) / 60.0F);
                    // Scaling writes its result back into the PowerInfo, so the list in the
                    // message now holds scaled values.
                    info.setPowerValue(scaleValueByRatio(info.getPowerValue(), 0));
                    valueListY.add(Float.parseFloat(info.getPowerValue()));
                    lastTime = currentTime;
                }
            }
        }
    }

    /**
     * Same point building as fillPowerInfoPoints for series two, with scaling taken from
     * selectedItems key 1.
     */
    private void fillPowerRatePoints(List<Float> valueRateListX, List<Float> valueRateListY,
                                     ArrayList<PowerRate> dataRateList) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GTM+0"));
        if (dataRateList.isEmpty()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            valueRateListX.add((float) calendar.get(Calendar.HOUR_OF_DAY));
            valueRateListY.add(0.0f);
        } else {
            long lastTime = 0;
            for (int i = 0; i < dataRateList.size(); i++) {
                PowerRate info = dataRateList.get(i);
                if (!TextUtils.isEmpty(info.getTime())) {
                    long currentTime = Long.parseLong(info.getTime()) * 1000;
                    if (i != 0 && (currentTime - lastTime > 300000L)) {
                        for (long j = 150000L; j < (currentTime - lastTime)
                            ; j += 150000L) {
                            calendar.setTimeInMillis(lastTime + j);
                            valueRateListX.add((float) calendar.get(Calendar.HOUR_OF_DAY)
                                + (float) calendar.get(Calendar.MINUTE)
                                / 60.0F);
                            valueRateListY.add(0f);
                        }
                    }
                    calendar.setTimeInMillis(currentTime);
                    valueRateListX.add((float) calendar.get(Calendar.HOUR_OF_DAY)
                        + (float) calendar.get(Calendar.MINUTE) / 60.0F);
                    info.setRateValue(scaleValueByRatio(info.getRateValue(), 1));
                    valueRateListY.add(Float.parseFloat(info.getRateValue()));
                    lastTime = currentTime;
                }
            }
        }
    }

    /**
     * Divides a value by modLength / 100 of the item for this chart when modLength is non-zero.
     * For example, modLength 10 and value "5" give 5 / 0.1 = "50.0". An unparsable value counts as
     * 0, and a missing item or modLength 0 returns the input unchanged.
     */
    private String scaleValueByRatio(String src, int index) {

        if (null != selectedItems.get(index) && selectedItems.get(index).getModLength() != 0) {
            double data = DeviceCapabilityService.parseFloatSafe(src, 0.0F)
                / (selectedItems.get(index).getModLength() / 100d);
            src = String.valueOf(data);
        }
        return src;
    }

    /**
     * Grid type read by readVoltageType; filterItemGroups keeps group 300 and 400 items by it, and
     * it stays 0 when the read fails.
     */
    private int gridType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance_data);
        mainFetcher = new RegisterReader2();
        appContext = PerformanceDataActivity.this;
        LogUtils.logInfo("###### energyChart start....");

        Intent intent = getIntent();
        // deviceInfo is only taken from the intent when not connected; in connected mode it stays
        // null, and setDeviceCodeByType and filterItemGroups both allow for that.
        if (!(MyApplication.isConnectFlag()) && intent != null && intent.getExtras() != null) {
            Bundle data = intent.getExtras();
            deviceInfo = (DeviceInfo) data.getSerializable("deviceInfo");
        }
        // initViews must run first, since startLoading's filterItemGroups uses inverterService and
        // itemGroups, which initViews sets up.
        initViews();
        startLoading();
    }

    /**
     * Finds the views, wires the listeners and picks the first two items of attribute group 79 as
     * the default series.
     */
    private void initViews() {

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);

        chartOneText = (TextView) findViewById(R.id.chartOne_tv);
        chartTwoText = (TextView) findViewById(R.id.chartTwo_tv);

        View headView = findViewById(R.id.head_layout_id);
        backButton = (ImageView) headView.findViewById(R.id.back_bt);
        titleText = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        menuImage = (ImageView) findViewById(R.id.iv_performance_menu);
        titleText.setText(getResources().getString(R.string.performance_data));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        chartContainer = (LinearLayout) findViewById(R.id.data_char);
        menuLayout = (LinearLayout) findViewById(R.id.menu_lay);

        selectDateButton = (ImageButton) findViewById(R.id.select_date_bt);
        selectDateText = (TextView) findViewById(R.id.select_data_tx);

        selectDateButton.setOnClickListener(this);

        chartOneText.setOnClickListener(this);
        chartTwoText.setOnClickListener(this);
        menuLayout.setOnClickListener(this);

        inverterService = new AttrRangeService(this, this);
        // Replaces itemGroups with the product attributes for group 79; group 79 must hold at
        // least two items, or the two put calls fail.
        itemGroups = inverterService.getProductAttrsByGroup(79);
        selectedItems.put(0, itemGroups.get(79).get(0));
        selectedItems.put(1, itemGroups.get(79).get(1));

        // Hands the current selection to DataSeriesUtil; refreshAfterSelect repeats this after
        // each change.
        DataSeriesUtil.setDeviceMap(selectedItems);
        chartOneText
            .setText(selectedItems.get(0).getAttrName() + "(" + selectedItems.get(0).getAttrUnit() + ")");
        chartTwoText
            .setText(selectedItems.get(1).getAttrName() + "(" + selectedItems.get(1).getAttrUnit() + ")");

        // The labels above already show "A". The stored unit becomes "mA" only afterwards, and
        // that stored unit is what loadFromLegacy passes when parsing the samples.
        if ("A".equals(selectedItems.get(0).getAttrUnit())) {
            selectedItems.get(0).setAttrUnit("mA");
        }
        if ("A".equals(selectedItems.get(1).getAttrUnit())) {
            selectedItems.get(1).setAttrUnit("mA");
        }
    }

    /**
     * Reads the grid type and string count registers, refilters the item groups and queues a load
     * behind the progress spinner. It also runs again after each date pick.
     */
    private void startLoading() {
        readVoltageType();
        String readDeviceCount = readDeviceCountText();
        // The register text must be numeric; a failed read yields "6".
        deviceCount = Integer.parseInt(readDeviceCount);
        filterItemGroups();
        if (uiHandler != null) {
            needsReload = true;
            ProgressUtil.showProgress(getString(R.string.loading_data), false);
            // Clears any pending load message so this request starts right away without a second
            // copy behind it.
            uiHandler.removeMessages(loadMessage);
            uiHandler.sendEmptyMessage(loadMessage);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int i = view.getId();
        if (i == R.id.chartOne_tv) {
            showItemSelectDialog(0);

        } else if (i == R.id.chartTwo_tv) {
            showItemSelectDialog(1);
        } else if (i == R.id.menu_lay) {
            String infoText = this.powerInfoText;
            String rateText = this.powerRateText;
            // Both series empty means there is nothing to list.
            if (TextUtils.isEmpty(infoText) && TextUtils.isEmpty(rateText)) {
                ToastUtil.showToast(getString(R.string.none_text));
            } else {
                ChartMenuDialog menuDialog = new ChartMenuDialog(
                    InverterConfig.getCurrentActivity(), selectedDate,
                    selectedItems.get(0), selectedItems.get(1), themeHelper);

                // Drops the trailing bar: "60#5|120#6|" becomes "60#5|120#6". An empty series is
                // passed as null.
                String oneValue = TextUtils.isEmpty(infoText) ? null
                    : infoText.substring(0, infoText.lastIndexOf("|"));
                String twoValue = TextUtils.isEmpty(rateText) ? null
                    : rateText.substring(0, rateText.lastIndexOf("|"));
                LogUtils.logInfo("oneValue:" + oneValue);
                LogUtils.logInfo("twoValue:" + twoValue);

                menuDialog.setSelectedValues(DataSeriesUtil.recordMerge(oneValue, twoValue));

                menuDialog.setCancelable(false);
                menuDialog.show();
            }
        } else if (i == R.id.select_date_bt) {
            // The first click builds and shows the dialog. Later clicks close it when it is open,
            // or build a fresh one so it starts from the current selection.
            if (null == dateDialog) {
                showDateDialog();
            } else {
                if (dateDialog.isShowing()) {
                    dateDialog.dismiss();
                } else {
                    showDateDialog();
                    dateDialog.show();
                }
            }
        }
    }

    /**
     * Builds a date picker preset to the selected date and, on confirm, stores the new day and
     * reloads.
     */
    private void showDateDialog() {
        int dialogYear = selectedYear;
        int dialogMonth = selectedMonth;
        int dialogDay = selectedDay;

        MyApplication.setSunSpecType(Calendar.getInstance().get(Calendar.YEAR));

        int themeId = MyApplication.getDialogStyle();
        // Years run from defaultYear - 24 to defaultYear, so the range follows the last loaded
        // day.
        dateDialog = new DatePickerDialog(this, dialogYear, dialogMonth, dialogDay, 11,
            defaultYear - 24, defaultYear, -1, themeId);
        dateDialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String dateString = dateDialog.getDateString();
                // parseDate returns milliseconds. Storing seconds here makes selectedTime
                // non-zero, which tells loadPowerData to skip the clock read.
                selectedTime = AttrRangeService.parseDate(dateString) / 1000;
                String[] selectTime = dateString.split("-");
                int historyYear = Integer.parseInt(selectTime[0]);
                int historyMonth = Integer.parseInt(selectTime[1]);
                int historyDay = Integer.parseInt(selectTime[2]);
                selectedYear = historyYear;
                selectedMonth = historyMonth;
                selectedDay = historyDay;
                // Month and day are zero padded, so month 3 and day 7 give "-03-07".
                selectedDate = selectedYear + "-";
                if (selectedMonth > 9) {
                    selectedDate = selectedDate + selectedMonth + "-";
                } else {
                    selectedDate = selectedDate + "0" + selectedMonth + "-";
                }

                if (selectedDay > 9) {
                    selectedDate = selectedDate + selectedDay;
                } else {
                    selectedDate = selectedDate + "0" + selectedDay;
                }
                selectDateText.setText(selectedDate);
                // Reloads through startLoading, so the grid type and string count are read again
                // before the samples.
                startLoading();
            }
        });
        // Back on the date dialog does nothing here.
        dateDialog.setBackListener(emptyClickListener);
        dateDialog.show();
    }

    /**
     * Attribute lists by group key for the item dialog. startLoading rebuilds 100 (PV voltage) and
     * 200 (PV current) and filters 300 and 400 by grid type; showItemSelectDialog narrows 100, 200
     * and 500 when deviceInfo is set.
     */
    Map<Integer, ArrayList<AttrDefine>> itemGroups = new HashMap<Integer, ArrayList<AttrDefine>>();

    /**
     * Opens the attribute picker for one chart. When deviceInfo is present, itemGroups is first
     * narrowed by device type, model name and version; the chosen item then replaces that chart's
     * series and triggers a reload.
     */
    private void showItemSelectDialog(int index) {
        selectedChart = index;
        // the dialog marks the item selected for the other chart
        int chartIndex = (index == 0) ? 1 : 0;

        Map<Integer, ArrayList<AttrDefine>> filterMap100 = new HashMap<Integer, ArrayList<AttrDefine>>();
        Map<Integer, ArrayList<AttrDefine>> filterMap200 = new HashMap<Integer, ArrayList<AttrDefine>>();
        Map<Integer, ArrayList<AttrDefine>> filterMap500 = new HashMap<Integer, ArrayList<AttrDefine>>();
        ArrayList<AttrDefine> attrList100 = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> attrList200 = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> attrList500 = new ArrayList<AttrDefine>();
        // deviceInfo is only set when not connected, so in connected mode the groups go to the
        // dialog unfiltered.
        if (null != deviceInfo) {
            this.deviceTypeCode = deviceInfo.getDeviceTypeNo();
            String deviceName = deviceInfo.getDeviceModel();
            // put on a key that already exists is not a structural change to a HashMap, so setting
            // values to null inside this loop does not break the iteration.
            for (Map.Entry<Integer, ArrayList<AttrDefine>> entry100 : itemGroups.entrySet()) {

                if (100 == entry100.getKey()) {
                    for (int j = 0; j < entry100.getValue().size(); j++) {
                        int id100 = entry100.getValue().get(j).getAttrId();
                        // An id is kept unless a rule drops it: a version clause for
                        // 14202/14204/14206/14208, device types 32771 and 32772 for 14007/14009,
                        // and a trimmed model name of 10KTL-M0 for 2269 through 2275 and
                        // 14007/14009.
                        if (((MyApplication.getEquipVersion() == "v3") || !(id100 == 14202 || id100 == 14204 || id100
                            == 14206 || id100 == 14208)) && !(("32771".equals(deviceTypeCode)
                            || "32772".equals(deviceTypeCode)) && (id100 == 14007 || id100 == 14009))
                            && !("10KTL-M0".equalsIgnoreCase(MyApplication.trimDeviceName(deviceName))
                            && (id100 == 2269 || id100 == 2271 || id100 == 2273 || id100 == 2275 || id100 == 14007
                            || id100 == 14009))) {
                            if (attrList100 != null) {
                                attrList100.add(entry100.getValue().get(j));
                            }

                        }
                    }
                    // The group's slot is nulled here and refilled from filterMap100 after the
                    // loop.
                    itemGroups.put(entry100.getKey(), null);
                    filterMap100.put(entry100.getKey(), attrList100);
                } else if (200 == entry100.getKey()) {
                    for (int j = 0; j < entry100.getValue().size(); j++) {
                        int id200 = entry100.getValue().get(j).getAttrId();
                        // Same rules as group 100, applied to the matching even-numbered neighbour
                        // ids.
                        if (((MyApplication.getEquipVersion() == "v3") || !(id200 == 14203 || id200 == 14205 || id200
                            == 14207 || id200 == 14209)) && !(("32771".equals(deviceTypeCode)
                            || "32772".equals(deviceTypeCode)) && (id200 == 14008 || id200 == 14010))
                            && !("10KTL-M0".equalsIgnoreCase(MyApplication.trimDeviceName(deviceName))
                            && (id200 == 2270 || id200 == 2272 || id200 == 2274 || id200 == 2276 || id200 == 14008
                            || id200 == 14010))) {
                            if (attrList200 != null) {
                                attrList200.add(entry100.getValue().get(j));
                            }

                        }
                    }
                    itemGroups.put(entry100.getKey(), null);
                    filterMap200.put(entry100.getKey(), attrList200);
                }
                else if (500 == entry100.getKey()) {
                    for (int j = 0; j < entry100.getValue().size(); j++) {
                        // Group 500 only drops 14008 and 14010, and only for device types 32771
                        // and 32772.
                        if (("32771".equals(deviceTypeCode) || "32772"
                            .equals(deviceTypeCode)) && (14008 == entry100.getValue().get(j).getAttrId()
                            || 14010 == entry100.getValue().get(j).getAttrId())) {
                            // filtered out for these device types
                        } else {
                            if (attrList200 != null) {
                                attrList500.add(entry100.getValue().get(j));
                            }
                        }
                    }
                    itemGroups.put(entry100.getKey(), null);
                    filterMap500.put(entry100.getKey(), attrList500);
                }
            }
            // Writes the filtered lists back. Since filtering works on itemGroups itself, later
            // openings refilter lists that are already filtered, which gives the same result.
            for (Map.Entry<Integer, ArrayList<AttrDefine>> entry100FilterMap : filterMap100.entrySet()) {
                if (100 == entry100FilterMap.getKey()) {
                    itemGroups.put(entry100FilterMap.getKey(), null);
                    itemGroups.put(entry100FilterMap.getKey(), entry100FilterMap.getValue());
                }
            }
            for (Map.Entry<Integer, ArrayList<AttrDefine>> entry200FilterMap : filterMap200.entrySet()) {
                if (200 == entry200FilterMap.getKey()) {
                    itemGroups.put(entry200FilterMap.getKey(), null);
                    itemGroups.put(entry200FilterMap.getKey(), entry200FilterMap.getValue());

                }
            }
            for (Map.Entry<Integer, ArrayList<AttrDefine>> entry200FilterMap : filterMap500.entrySet()) {
                if (500 == entry200FilterMap.getKey()) {
                    itemGroups.put(entry200FilterMap.getKey(), null);
                    itemGroups.put(entry200FilterMap.getKey(), entry200FilterMap.getValue());

                }
            }
            LogUtils.logInfo("aa" + itemGroups.size());
        }

        // The dialog gets the whole group map and the other chart's item.
        selectDialog = new ItemSelectDialog(PerformanceDataActivity.this, "", itemGroups,
            selectedItems.get(chartIndex));
        selectDialog.setOnItemSelectListener(new ItemSelectDialog.OnItemSelectListener() {
            @Override
            public void onSelect(AttrDefine item) {
                // A blocked item still triggers a reload with the unchanged selection and closes
                // the dialog, and then a toast explains the refusal.
                if (!isAllowedItem(item)) {
                    refreshAfterSelect();
                    ToastUtil.showToast(getResources().getString(R.string.emi_not_onnet));
                    return;
                }
                String names = item.getAttrName();
                if (selectedChart == 0) {
                    selectedItems.put(0, item);
                    // With getFlagIntTwo() equal to 1, the three fu_*voltag names are shown as the
                    // pid_ab_xiang, pid_bc_xiang and pid_ca_xiang strings; only the label changes,
                    // not the stored item.
                    if (1 == MyApplication.getFlagIntTwo()) {
                        if (getResources().getString(R.string.fu_avoltag).equals(names)) {
                            names = getResources().getString(R.string.pid_ab_xiang);
                        } else if (getResources().getString(R.string.fu_bvoltag).equals(names)) {
                            names = getResources().getString(R.string.pid_bc_xiang);
                        } else if (getResources().getString(R.string.fu_cvoltag).equals(names)) {
                            names = getResources().getString(R.string.pid_ca_xiang);
                        } else {
                            names = item.getAttrName();
                        }
                    }
                    chartOneText.setText(names + "(" + item.getAttrUnit() + ")");
                } else {
                    selectedItems.put(1, item);
                    if (1 == MyApplication.getFlagIntTwo()) {
                        if (getResources().getString(R.string.fu_avoltag).equals(names)) {
                            names = getResources().getString(R.string.pid_ab_xiang);
                        } else if (getResources().getString(R.string.fu_bvoltag).equals(names)) {
                            names = getResources().getString(R.string.pid_bc_xiang);
                        } else if (getResources().getString(R.string.fu_cvoltag).equals(names)) {
                            names = getResources().getString(R.string.pid_ca_xiang);
                        } else {
                            names = item.getAttrName();
                        }
                    }
                    chartTwoText.setText(names + "(" + item.getAttrUnit() + ")");
                }
                refreshAfterSelect();
            }

            // Publishes the selection, shows the spinner and re-posts loadMessage with needsReload
            // set, so a load starts at once. It then closes the dialog.
            private void refreshAfterSelect() {
                DataSeriesUtil.setDeviceMap(selectedItems);
                if (PerformanceDataActivity.this.uiHandler != null) {
                    ProgressUtil.showProgress(getString(R.string.loading_data), false);
                    needsReload = true;
                    PerformanceDataActivity.this.uiHandler.removeMessages(loadMessage);
                    PerformanceDataActivity.this.uiHandler.sendEmptyMessage(loadMessage);
                }
                PerformanceDataActivity.this.selectDialog.dismiss();
            }

            // Items 40003-40005 and 40054-40056 are allowed only when some device in
            // MyApplication's device map has type 33031 and status 45057. Every other item is
            // allowed.
            private boolean isAllowedItem(AttrDefine item) {
                boolean isNetFlagContent = true;
                // EMI items
                int id = item.getAttrId();
                if (40003 == id || 40004 == id || 40005 == id || 40054 == id || 40055 == id || 40056 == id) {
                    String flag = null;
                    Map<Integer, DeviceInfo> deviceMap = MyApplication.getDeviceMap();
                    for (Integer key : deviceMap.keySet()) {
                        DeviceInfo info = deviceMap.get(key);
                        if ("33031".equalsIgnoreCase(info.getDeviceTypeNo()) && "45057"
                            .equals(info.getStatusCode())) {
                            // Any non-null value marks a match; flag stays null when no device
                            // matches, and that blocks the item.
                            flag = "";
                            break;
                        }
                    }

                    if (flag == null) {
                        isNetFlagContent = false;
                    }
                }
                return isNetFlagContent;
            }
        });

        selectDialog.setCanceledOnTouchOutside(true);
        selectDialog.setCancelable(true);
        selectDialog.show();
    }

    private static boolean busyFlag = false;

    public static void setBusyFlag(boolean busyFlag) {
        PerformanceDataActivity.busyFlag = busyFlag;
    }

    private static int baseCode = 100;

    private static int nextCode = baseCode + 1;

    /**
     * Listener that ignores the click, used as the date dialog's back action.
     */
    static DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Splits the PV attributes into voltage (100) and current (200) groups and filters the grid
     * groups (300, 400) by the grid type.
     */
    private void filterItemGroups() {
        List<AttrDefine> pvTempList = new ArrayList<AttrDefine>();
        inverterService.loadPvList(pvTempList);
        DeviceParamLoader queryPvAttrNos = new DeviceParamLoader(this, appContext);
        // Connected mode uses the application's device type. Otherwise the type is mapped from
        // deviceInfo's type number and name, and it is -1 when there is no deviceInfo.
        int deviceType = MyApplication.isConnectFlag() ? MyApplication.getDeviceType()
            : this.deviceInfo != null ? MyApplication
            .mapDeviceCodeToType(this.deviceInfo.getDeviceTypeNo(), this.deviceInfo.getDeviceName()) : -1;
        queryPvAttrNos.setDeviceType(deviceType);
        // The string count has to be set before queryPvAttrNos so the loader knows how many PV
        // strings to cover.
        queryPvAttrNos.pvStringCount = deviceCount;
        queryPvAttrNos.queryPvAttrNos();
        ArrayList<AttrDefine> currentAttrDefineList = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> voltageAttrDefineList = new ArrayList<AttrDefine>();
        for (int i = 0; i < pvTempList.size(); i++) {
            AttrDefine attrDefine = pvTempList.get(i);

            int pvId = attrDefine.getAttrId();
            boolean pvAttr = queryPvAttrNos.isPvAttr(pvId);
            if (pvAttr) {
                // Current is checked first, so an id the loader reports as both current and
                // voltage goes to group 200 only; PV ids that are neither are dropped.
                boolean currentAttr = queryPvAttrNos.isCurrentAttr(pvId);
                if (currentAttr) {
                    currentAttrDefineList.add(pvTempList.get(i));
                } else {
                    boolean voltageAttr = queryPvAttrNos.isVoltageAttr(pvId);
                    if (voltageAttr) {
                        voltageAttrDefineList.add(pvTempList.get(i));
                    }
                }
            }
        }
        itemGroups.put(100, voltageAttrDefineList);
        itemGroups.put(200, currentAttrDefineList);
        // Group 300 keeps 40040-40042 for grid type 0 and 40101-40103 for type 1. Types 2, 3 and 4
        // keep only 40101 under a renamed label, and any other type leaves the group empty.
        if (itemGroups.get(300) != null) {
            ArrayList<AttrDefine> filterGroup300 = new ArrayList<AttrDefine>();
            for (int index = 0; index < itemGroups.get(300).size(); index++) {
                AttrDefine attr = itemGroups.get(300).get(index);
                int id = attr.getAttrId();
                boolean isGridType0Item = 40040 == id || 40041 == id || 40042 == id;
                boolean isGridType1Item = 40101 == id || 40102 == id || 40103 == id;
                if (gridType == 0 && isGridType0Item) {
                    filterGroup300.add(attr);
                } else if (1 == gridType && isGridType1Item) {
                    filterGroup300.add(attr);
                } else if (2 == gridType && 40101 == id) {
                    // Renaming changes the shared AttrDefine, so the new name shows wherever that
                    // object is used.
                    attr.setAttrName(appContext.getString(R.string.performance_grid_voltage));
                    filterGroup300.add(attr);
                } else if ((4 == gridType || 3 == gridType) && 40101 == id) {
                    attr.setAttrName(appContext.getString(R.string.uw_grid_voltage));
                    filterGroup300.add(attr);
                }
            }
            // The old list is emptied before being replaced, so any other holder of that list
            // object now sees it empty.
            itemGroups.get(300).clear();
            itemGroups.put(300, filterGroup300);
        }

        if (itemGroups.get(400) != null) {
            ArrayList<AttrDefine> filterGroup400 = new ArrayList<AttrDefine>();
            for (int index = 0; index < itemGroups.get(400).size(); index++) {
                AttrDefine attr = itemGroups.get(400).get(index);
                int id = attr.getAttrId();
                // Grid types 0 and 1 keep all of group 400; any other type keeps only 40043,
                // renamed.
                if ((1 == gridType || 0 == gridType)) {
                    filterGroup400.add(attr);
                } else {
                    if (40043 == id) {
                        attr.setAttrName(appContext.getString(R.string.performance_grid_current));
                        filterGroup400.add(attr);
                    }
                }
            }
            itemGroups.get(400).clear();
            itemGroups.put(400, filterGroup400);
        }
    }

    /**
     * Reads both series for the selected day and posts them as message 50. Without a picked date
     * it first reads the device clock, retrying through loadMessage up to three times before
     * posting failMessage.
     */
    public void loadPowerData() {
        Bundle bundle = new Bundle();
        // Nulling the texts first means a load that returns early leaves no stale menu data.
        this.powerInfoText = null;
        this.powerRateText = null;
        this.dataFetcher = new RegisterReader2();
        if (mainFetcher == null) {
            mainFetcher = new RegisterReader2();
        }
        ArrayList<PowerInfo> listOne;
        ArrayList<PowerRate> listTwo;

        long startTime = 0;
        long endTime = 0;
        String startTimeString = null;
        String endTimeString = null;
        // The type code is read only while the cache is empty and is stored through setTypeCode,
        // so later loads reuse it.
        if (MyApplication.isConnectFlag() && InverterConfig.isBlank(getTypeCode())) {
            setTypeCode(DeviceCapabilityService.getDatasBits(this));
        }

        boolean sunspec = false;
        dataFetcher = new RegisterReader2();
        // No date picked yet, so the day comes from the device clock.
        if (this.selectedTime == 0) {
            if (MyApplication.isConnectFlag()) {
                // Frame head 1 addresses the connected device, the same head setDeviceCodeByType
                // uses when deviceInfo is null.
                FrameHead.setHead((byte) 1);
                RegisterData getTime = this.dataFetcher.readRegisterByAddress(this, 40000, 2, 2, 1);
                if (getTime != null && getTime.isSuccess()) {
                    try {
                        // The register value is used as epoch seconds.
                        this.nowTimeSeconds = Long.parseLong(getTime.getData());
                    } catch (NumberFormatException ex) {
                        LogUtils.logInfo("get nowTime :" + ex.toString());
                        needsReload = true;
                        // A retry re-posts loadMessage after 1 second with needsReload set; after
                        // three retries failMessage closes the activity.
                        if (this.retryCount < 3) {
                            this.retryCount += 1;
                            LogUtils.logInfo("isSuccess re get time:" + this.retryCount);
                            if (this.uiHandler != null) {
                                this.uiHandler.removeMessages(loadMessage);
                                this.uiHandler.sendEmptyMessageDelayed(loadMessage, 1000);
                            }
                        } else {
                            if (this.uiHandler != null) {
                                this.uiHandler.sendEmptyMessage(this.failMessage);
                            }
                        }
                        return;
                    }
                } else if (getTime != null
                    && getTime.getErrMsg().equals(getString(R.string.illegal_value_msg))) {
                    LogUtils.logInfo(getTime.getErrMsg());
                } else {
                    needsReload = true;
                    if (this.retryCount < 3) {
                        this.retryCount += 1;
                        LogUtils.logInfo("re get time:" + this.retryCount);
                        if (this.uiHandler != null) {
                            this.uiHandler.removeMessages(loadMessage);
                            this.uiHandler.sendEmptyMessageDelayed(loadMessage, 1000);
                        }
                    } else {
                        if (this.uiHandler != null) {
                            this.uiHandler.sendEmptyMessage(this.failMessage);
                        }
                    }
                    return;
                }
            } else {
                // The offline clock read only runs while loading is flagged and this activity is
                // on top. Otherwise an empty message 50 is posted and the load retries after 1
                // second.
                if (InverterConfig.isLoading()
                    && InverterConfig
                    .getCurrentActivity() instanceof PerformanceDataActivity) {
                    // The time is read with head 0, then the head is switched to the inverter's
                    // device number for the sample reads that follow.
                    FrameHead.setHead((byte) 0);
                    this.nowTimeSeconds = NumberFormatUtil.getDeviceTime(this);
                    try {
                        FrameHead.setHead((byte) Integer.parseInt(this.deviceInfo.getDeviceNum()));
                    } catch (NumberFormatException ex) {
                        LogUtils.logInfo(
                            "set head to inverter NumberFormatException:" + ex.getMessage());
                    }
                } else {
                    if (this.uiHandler != null) {
                        this.uiHandler.sendEmptyMessage(50);
                    }
                    needsReload = true;
                    if (uiHandler != null) {
                        uiHandler.removeMessages(loadMessage);
                        uiHandler.sendEmptyMessageDelayed(loadMessage, 1000);
                    }
                    return;
                }
            }
            // The day is formatted in GMT to match the zone used for chart hours.
            SimpleDateFormat sdfSelectData = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
            sdfSelectData.setTimeZone(TimeZone.getTimeZone("GMT-0"));
            Date date = new Date(nowTimeSeconds * 1000);
            selectedDate = sdfSelectData.format(date);
        }
        resumeFlag = false;
        refreshFlag = false;

        updateDateString(selectedDate);
        // Start and end of the selected day in epoch seconds, given as decimal strings and parsed
        // below.
        startTimeString = HexConvertUtil.timeRangeToEpochSeconds(this.selectedDateKey,
            TIME_RANGE_DAY, 0);
        endTimeString = HexConvertUtil.timeRangeToEpochSeconds(this.selectedDateKey,
            TIME_RANGE_DAY, 1);
        startTime = Long.parseLong(startTimeString);
        endTime = Long.parseLong(endTimeString);
        LogUtils.logInfo(
            "############# startTime = " + startTime + " ,endTime = " + endTime);
        LogUtils.logInfo("typeCode1:" + getTypeCode());
        // Connected devices whose type code starts with "1" use PerformanceReader; all others use
        // the register file download.
        if (MyApplication.isConnectFlag() && !InverterConfig.isBlank(getTypeCode())
            && "1".equals(getTypeCode().subSequence(0, 1))) {
            sunspec = true;
        }
        deviceBusy = false;
        // Only offline mode checks the busy state; connected mode always reads both series.
        if (!MyApplication.isConnectFlag()) {
            deviceBusy = DeviceCapabilityService.waitSlStatusReady(this);
        }

        List<PropertyData> listOnes = new ArrayList<PropertyData>();
        List<PropertyData> listTwos = new ArrayList<PropertyData>();
        if (sunspec) {
            loadFromService(listOnes, listTwos, startTimeString, endTimeString, startTime, endTime,
                deviceBusy);
        } else {
            loadFromLegacy(listOnes, listTwos, startTimeString, endTimeString, startTime, endTime,
                deviceBusy);
        }

        int listSize1 = listOnes.size();
        int listSize2 = listTwos.size();
        StringBuffer one = new StringBuffer();
        listOne = new ArrayList<PowerInfo>();
        PowerInfo powerInfo = null;
        if (listSize1 > 0) {
            for (PropertyData propertyData : listOnes) {
                long timeTime = Long.parseLong(propertyData.getStatisticTime());
                // Keeps samples from the day's start up to the device time, so for today nothing
                // beyond the device clock is drawn.
                if (timeTime >= startTime && timeTime <= nowTimeSeconds) {
                    powerInfo = new PowerInfo();
                    powerInfo.setTime(propertyData.getStatisticTime());
                    powerInfo.setPowerValue(propertyData.getProperValue());
                    listOne.add(powerInfo);
                    one.append("" + timeTime);
                    one.append("#");
                    one.append(propertyData.getProperValue());
                    one.append("|");
                }
            }
            // The lists are sorted after filtering, so the chart gets them in the order their
            // compareTo defines.
            Collections.sort(listOne);
            // When not blank, the type code must have at least twelve characters for this check.
            if (MyApplication.isConnectFlag() && (InverterConfig.isBlank(getTypeCode())
                || "0".equals(getTypeCode().subSequence(11, 12)))) {
                DeviceUtil.getSun2000RegisterInfo(this.deviceInfo);
                if (DeviceCapabilityService.isSpecialDevice(this.deviceInfo)) {
                    DeviceCapabilityService.isSwitchBitOn(this, 5);
                }
            }
            LogUtils.logMessage("PowerInfo: " + listOne);
        } else {
            LogUtils.logInfo("zhu: get list one data is null");
        }

        StringBuffer two = new StringBuffer();
        listTwo = new ArrayList<PowerRate>();
        PowerRate powerRate = null;
        if (listSize2 > 0) {
            for (PropertyData propertyData : listTwos) {
                long timeTime = Long.parseLong(propertyData.getStatisticTime());
                if (timeTime >= startTime && timeTime <= nowTimeSeconds) {
                    powerRate = new PowerRate();
                    powerRate.setTime(propertyData.getStatisticTime());
                    powerRate.setRateValue(propertyData.getProperValue());
                    listTwo.add(powerRate);
                    two.append("" + timeTime);
                    two.append("#");
                    two.append(propertyData.getProperValue());
                    two.append("0");
                    two.append("|");
                }
            }
            Collections.sort(listTwo);
            LogUtils.logMessage("Rate Info : " + listTwo);
        } else {
            LogUtils.logInfo("qu: get list two data is null");
        }
        // Keeps the raw text for the menu dialog; the chart uses the lists.
        this.powerInfoText = one.toString();
        this.powerRateText = two.toString();
        bundle.putParcelableArrayList("power_info", listOne);
        bundle.putParcelableArrayList("power_rate", listTwo);

        // Message 50 brings the result to the UI thread, where the chart is drawn and the next
        // refresh is armed.
        if (this.uiHandler != null) {
            Message msg = this.uiHandler.obtainMessage();
            msg.setData(bundle);
            msg.what = 50;
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Fills the default date from a yyyy-MM-dd string, and seeds the selection from it while no
     * date is picked (selectedYear or selectedTime is 0). The key is built from the selected
     * fields with zero padding, so month 3 and day 7 give "-03-07". A malformed part is logged and
     * the earlier values stay.
     */
    private void updateDateString(String dateString) {
        try {
            String[] selectTime = dateString.split("-");
            // A string that does not split into three parts leaves both the default and the
            // selected fields as they were.
            if (selectTime.length == 3) {
                defaultYear = Integer.parseInt(selectTime[0]);
                defaultMonth = Integer.parseInt(selectTime[1]);
                defaultDay = Integer.parseInt(selectTime[2]);
                if (selectedYear == 0 || selectedTime == 0) {
                    selectedYear = defaultYear;
                    selectedMonth = defaultMonth;
                    selectedDay = defaultDay;
                }
            }
        } catch (NumberFormatException e1) {
            LogUtils.logInfo("get now date exception:" + e1.getMessage());
        }

        selectedDateKey =
            selectedYear + "-" + (selectedMonth > 9 ? selectedMonth : ("0" + selectedMonth)) + "-"
                + (selectedDay > 9 ? selectedDay : ("0" + selectedDay));
    }

    private static final int TIME_RANGE_DAY = 0x1E;

    /**
     * Fills the two lists from PerformanceReader, setting the frame head for each chart's item
     * before its read. Series one is skipped while the device is busy, and neither series is read
     * once another activity is on top.
     */
    private void loadFromService(List<PropertyData> listOnes, List<PropertyData> listTwos,
                                 String startTimeString, String endTimeString, long startTime, long endTime,
                                 boolean deviceBusy) {
        PerformanceReader performanceReader = new PerformanceReader();

        if (isCurrentActivity() && !deviceBusy) {
            int code = 0;
            setDeviceCodeByType(code);
            List<PropertyData> performances = performanceReader
                .readPerformance(4, startTime, endTime);
            if (performances != null) {
                listOnes.addAll(performances);
            }
        }
        if (isCurrentActivity()) {
            int code = 1;
            setDeviceCodeByType(code);
            List<PropertyData> performances = performanceReader
                .readPerformance(4, startTime, endTime);
            if (performances != null) {
                listTwos.addAll(performances);
            }
        }
    }

    /**
     * Downloads each series as a file for its register address and parses it with the item's unit.
     * The same busy and current-activity checks as loadFromService apply.
     */
    private void loadFromLegacy(List<PropertyData> listOnes, List<PropertyData> listTwos,
                                String startTimeString, String endTimeString, long startTime, long endTime,
                                boolean deviceBusy) {
        int addrOne = selectedItems.get(0).getRegisterAddress();
        int addrTwo = selectedItems.get(1).getRegisterAddress();

        // Address 4096 becomes "0X1000"; toHexString gives lowercase digits without padding.
        String addrHex = "0X" + Integer.toHexString(addrOne);
        String addr2Hex = "0X" + Integer.toHexString(addrTwo);

        new com.huawei.pv.inverterapp.update.DeviceInfo(addrHex, "1", startTimeString, endTimeString, "");

        com.huawei.pv.inverterapp.update.DeviceInfo deviceInfoOne =
            new com.huawei.pv.inverterapp.update.DeviceInfo(addrHex, "1", startTimeString, endTimeString,
            "");
        com.huawei.pv.inverterapp.update.DeviceInfo deviceInfoTwo =
            new com.huawei.pv.inverterapp.update.DeviceInfo(addr2Hex, "1", startTimeString, endTimeString,
            "");

        // Series one is skipped while the device is busy; series two is still read.
        if (isCurrentActivity() && !deviceBusy) {
            int code = 0;
            setDeviceCodeByType(code);
            // The unit is the stored one, so an item whose unit initViews rewrote is parsed as
            // "mA".
            List<PropertyData> powerListOne = ResponseParser
                .parsePropertyDataWithUnit(1, FileTransfer.downloadFile(this, "0xA3", deviceInfoOne),
                    true, selectedItems.get(0).getAttrUnit());
            if (powerListOne != null) {
                listOnes.addAll(powerListOne);
            }
            LogUtils.logInfo("zhu> get list one data is listOne:" + listOnes);
        }
        LogUtils.logInfo("EquipVersion..."
            + MyApplication.getEquipVersion() + MyApplication.getProtocolVersion());

        if (isCurrentActivity()) {
            LogUtils.logInfo("######## start get qu data...");
            int code = 1;
            setDeviceCodeByType(code);
            List<PropertyData> powerListTwo = ResponseParser
                .parsePropertyDataWithUnit(4,
                    FileTransfer.downloadFile(this, "0xA3", deviceInfoTwo), true,
                    selectedItems.get(1).getAttrUnit());
            if (powerListTwo != null) {
                listTwos.addAll(powerListTwo);
            }
        }
    }

    /**
     * Sets the frame head for the chart's item. Items 40054-40056 go to the environment monitor's
     * id; all others go to the inverter's device number.
     */
    private void setDeviceCodeByType(int code) {
        List<Integer> idList = new ArrayList<Integer>() {
            {
                add(40056);
                add(40054);
                add(40055);
            }
        };
        if (idList.contains(selectedItems.get(code).getAttrId())) {
            // Only the low byte fits the head: an id of 300 gives 300 & 0xFF = 44, and an
            // unparsable id gives 0.
            int typeCode = DeviceCapabilityService
                .parseIntSafe(InverterConfig.getEnvironmentMonitorId(), 0) & 0xFF;
            FrameHead.setHead((byte) typeCode);
        } else {
            // Connected mode has no deviceInfo; the connected inverter is head 1, as for the
            // time read.
            FrameHead.setHead((byte) (this.deviceInfo == null ? 1 : DeviceCapabilityService
                .parseIntSafe(this.deviceInfo.getDeviceNum(), 0)));
        }
    }

    /**
     * Loads stop reading once InverterConfig reports another activity as current.
     */
    private boolean isCurrentActivity() {
        return InverterConfig.getCurrentActivity() instanceof PerformanceDataActivity;
    }

    /**
     * Work unit that the handler schedules through TaskScheduler for each load.
     */
    class LoadDataTask extends ScheduledTask {
        @Override
        public void run() {
            InverterConfig.setLoading(true, 116);
            // Re-enables sending, which the handler checks before it will schedule the next load.
            MyApplication.setCanSend(true);
            loadPowerData();
            setBusyFlag(false);
        }
    }

    /**
     * Reads the output-type register into gridType. A failed read leaves the previous value, and
     * an unparsable reply sets 0.
     */
    private void readVoltageType() {
        if (dataFetcher == null) {
            dataFetcher = new RegisterReader2();
        }
        InverterConfig.setLoading(true, 116);
        RegisterData readOutPut = dataFetcher.readRegisterByAddress(this, DeviceUtil.getOutputAddr(null), 1,
            1, 1);
        String getNum = readOutPut.getData();
        LogUtils.logInfo("out put readOutPut:" + readOutPut.toString());
        if (readOutPut.isSuccess()) {
            try {
                this.gridType = Integer.parseInt(getNum);
            } catch (Exception e) {
                this.gridType = 0;
            }
        }
    }

    /**
     * Returns the PV string count register as text, or "6" when the read is null or fails.
     */
    private String readDeviceCountText() {
        if (dataFetcher == null) {
            dataFetcher = new RegisterReader2();
        }
        InverterConfig.setLoading(true, 0);
        RegisterData getNum = dataFetcher.readRegisterByAddress(this,
            DeviceUtil.getVersionAddrC((DeviceInfo) null), 1, 1, 1);
        LogUtils.logInfo("out put getNum:" + getNum);
        if (getNum != null && getNum.isSuccess()) {
            return getNum.getData();
        } else {
            return "6";
        }
    }
}
