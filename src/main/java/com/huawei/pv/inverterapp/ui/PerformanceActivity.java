/*
 * Shows a device's energy totals as a bar chart plus a table for four periods: hours of a day,
 * days of a month, months of a year, and a 25-year history. The dataLoader runnable runs on a
 * background HandlerThread handler. It works out the device time and the selected period, fills
 * the parallel arrays values, xValues and labels, reads stored records through PerformanceReader
 * or through a file download parsed by ResponseParser, overwrites the current slot with a live
 * register read, and builds barChart. It then sends message 0 so that updateChart, on the UI
 * thread, rebuilds the page's views, table and summary; both sides share the arrays and barChart
 * under dataLock, and the UI side only uses tryLock. Tab clicks, page swipes, the refresh button
 * and date picks change chartType or the per-tab dates and repost the loader, which needs the
 * workHandler that onResume creates.
 */
package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.chart.ChartFactory;
import com.huawei.pv.inverterapp.chart.bar.BarChartBuilder;
import com.huawei.pv.inverterapp.chart.bar.BarChartConfig;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.PerformanceReader;
import com.huawei.pv.inverterapp.update.PropertyData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.InverterateMainActivity;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.CurrencyUtil;
import com.huawei.pv.inverterapp.util.DensityUtil;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The activity is its own click listener for the four tabs, the back and refresh buttons and each
 * page's date button; onClick dispatches by view id.
 */
public class PerformanceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Selected period: 0 is day by hour, 1 is month by day, 2 is year by month and 3 is history by
     * year. It always equals the pager position set in onPageSelected, and it picks the query
     * bounds, the array size, the drawing path and the table layout.
     */
    private int chartType = 0;
    /**
     * Click debounce flag: onClick clears it and message 110, sent 500 ms later, sets it again, so
     * further taps within that window are ignored.
     */
    private boolean clickable = true;
    /**
     * Recomputed on each load, but only in the not-connected branch; when true the live reads use
     * the 38000-range register addresses instead of the default or "v3" ones.
     */
    private boolean isAlternateDevice = false;
    /**
     * Date label of the page that is currently bound; bindTabView repoints it, together with the
     * other per-page view fields, every time a page is bound.
     */
    private TextView selectedDateText = null;
    private TextView divider1 = null;
    private TextView divider2 = null;
    private TextView divider3 = null;
    private ImageView selectDateButton = null;
    private ImageView refreshButton = null;
    private TextView dayTab = null;
    private TextView monthTab = null;
    private TextView yearTab = null;
    private TextView historyTab = null;
    private TextView titleView = null;
    private ImageView backButton = null;
    private ViewPager viewPager = null;
    private DatePickerDialog dateDialog = null;
    private TextView chartTitleView = null;
    private LinearLayout columnarLayout = null;
    private LinearLayout chartLayout = null;
    /**
     * Set only by drawChart and only for the history chart, true when any slot is non-zero;
     * updateChart uses it to choose between a single zero row and addDayRows.
     */
    private boolean hasValues = false;
    /**
     * Selected period text built by updateDate: "yyyy-MM-dd" for day, "yyyy-MM" for month and
     * "yyyy" for year and history. The loader's bounds, slot labels and current-period checks all
     * derive from it.
     */
    private String dateText = "";
    /**
     * Device date from the most recent load, split into parts; it stays 0 until the first
     * updateDate, which is why the label helpers skip setting text while currentYear is 0.
     */
    private int currentYear = 0;
    private int currentMonth = 0;
    private int currentDay = 0;
    /**
     * Running year used by drawEmptyChart; it is reset from dateText and then advanced once per
     * bar, so after one empty draw it sits 26 past the start year.
     */
    private int historyYearCursor = 0;

    // Day
    private int dayYear = 0;
    /**
     * Day-tab date fields; when dayYear, monthYear and yearYear are all 0, updateDate seeds the
     * day, month and year tab dates from the device date.
     */
    private int dayMonth = 0;
    private int dayDay = 0;

    // Month
    private int monthYear = 0;
    private int monthMonth = 0;
    private int monthDay = 0;

    // Year
    private int yearYear = 0;
    private int yearMonth = 0;
    private int yearDay = 0;

    /**
     * Chart built by the loader and placed by updateChart; it is set to null at the start of each
     * load and stays null if drawing throws.
     */
    private BarChart barChart = null;
    /**
     * Parallel arrays of one load: values[i] is the raw energy for x position xValues[i], listed
     * in the table as labels[i]. Each load reallocates all three with one common length, and
     * drawChart, addRows and the parse methods index them together.
     */
    private double[] values = new double[0];
    private Integer[] xValues = new Integer[0];
    private String[] labels = new String[0];
    /**
     * Held by the loader for a whole load; updateChart only tries it, so a redraw requested while
     * a load runs is skipped, and the load's own message 0 redraws afterwards.
     */
    private final ReentrantLock dataLock = new ReentrantLock();
    /**
     * Y-axis unit text picked by drawChart from the largest value; "kWh" is only the starting
     * value.
     */
    private String unitLabel = "kWh";
    /**
     * Multiplier for the CO2 line in updateSummary; loads in the not-connected branch replace it
     * with DeviceCapabilityService.getCo2Ratio. A value of 0 makes that line show "--"; otherwise
     * 100 kWh times 0.997 gives 99.7 kg.
     */
    private double electricityPrice = 0.997;
    /**
     * Rounded total of the listed rows, set by updateSummary and reset by bindTabView; the CO2 and
     * income lines are computed from it.
     */
    private double totalEnergy = 0.0;
    /**
     * Filled lazily by loadTypeCode when empty and connected; stored records come from
     * PerformanceReader only when it is 16 characters long and starts with "1".
     */
    private String typeCode = null;
    private ArrayList<View> pages = new ArrayList<View>();
    /**
     * Handler on the "perform" HandlerThread; every load is posted here after removeCallbacks, so
     * at most one copy of the loader waits in its queue. onResume replaces it and onDestroy quits
     * its looper.
     */
    private Handler workHandler = null;
    /**
     * Main-thread handler built in initHandler; the loader checks it for null before sending
     * because onDestroy clears it.
     */
    private Handler uiHandler;
    /**
     * Set when a live read or the device time fails; it makes the table show "0.00" rows, the
     * summary show zero and updateChart show an error toast. bindTabView and loadData reset it.
     */
    private boolean hasError = false;
    private DeviceInfo deviceInfo;
    /**
     * Record type handed to ResponseParser.parsePropertyData on the download path; it is set per
     * chartType together with the tags.
     */
    private int queryType = 0;
    /**
     * Period unit shown beside the chart ("h", "day", "month" or "year"), copied from newUnit at
     * the end of a full load.
     */
    private String timeUnit = "";
    /**
     * Back listener for the date dialog; it does nothing, so going back from the dialog leaves the
     * stored dates and the data untouched.
     */
    static DialogInterface.OnClickListener noOpClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    /**
     * Background load for the current chartType, posted on workHandler by bindTabView, the refresh
     * button, the date dialog and its own retry. It sleeps while waiting for other screens and the
     * whole-hour delay, so it has to stay off the UI thread.
     */
    Runnable dataLoader = new Runnable() {

        @SuppressLint("UseSparseArrays")
        @Override
        public void run() {
            // Taken first and released before each return below, so updateChart never renders
            // arrays that are halfway through being rebuilt.
            dataLock.lock();
            waitForReadEnd();

            // 0 means the device time is unknown; the history bounds, the record filtering and the
            // live top-up below all test for it.
            long nowTime = 0;
            RegisterReader2 reader2 = null;
            // Start and end of the selected period as text from timeRangeToEpochSeconds; the
            // PerformanceReader path parses both with Long.parseLong.
            String dayfirstSerial = "";
            String daylastSerial = "";
            // Query tag and sub-tag for the download path; both depend on chartType, and the tag
            // also depends on the connect flag.
            String tag = "";
            String newTag = "";

            // Series index for PerformanceReader, 0 to 3 in the same order as chartType.
            int indexOfOtherValue = 0;
            String newUnit = "";

            // Blocks this thread until three other screens' busy flags clear, waiting up to about
            // 10 s for each, before any register traffic starts.
            waitForOtherActivities();
            // Connected mode: frame head 1, and the device time comes from a register read parsed
            // as a long; a failed read or non-numeric text leaves nowTime at 0.
            if (MyApplication.isConnectFlag()) {
                FrameHead.setHead((byte) 1);
                reader2 = new RegisterReader2();
                RegisterData data = reader2.readRegisterByAddress(PerformanceActivity.this, 40000, 2, 2, 1);
                if (data.isSuccess()) {
                    try {
                        // Only a numeric reply is used, and the number is taken directly as the
                        // device time.
                        nowTime = Long.parseLong(data.getData());
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("get now time NumberFormatException:" + e.getMessage());
                    }
                }
            } else {
                // Not-connected mode: head 0 is set before the time read and then replaced by the
                // numeric device number.
                FrameHead.setHead((byte) 0);
                electricityPrice = DeviceCapabilityService.getCo2Ratio(PerformanceActivity.this);
                reader2 = new RegisterReader2();

                // alternate register addresses when switch bit 5 is on and the device supports them
                if (DeviceCapabilityService.isSwitchBitOn(PerformanceActivity.this, 5) && DeviceCapabilityService.isSpecialDevice(deviceInfo)) {
                    isAlternateDevice = true;
                } else {
                    isAlternateDevice = false;
                }

                nowTime = NumberFormatUtil.getDeviceTime(PerformanceActivity.this);
                try {
                    // If the device number is not numeric, the head set above stays in place and
                    // the failure is only logged.
                    FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("set head NumberFormatException:" + e.getMessage() + ",DeviceNum:" + deviceInfo.getDeviceNum());
                }
            }
            // Device time as text; the whole-hour check and the live top-up split it on the space,
            // "-" and ":", expecting "yyyy-MM-dd HH:mm:ss".
            String nowTimeStr = AttrRangeService.formatDateTime(nowTime);
            boolean isWholePoint = isWholePoint(nowTimeStr);
            // At "HH:00:00" or "HH:00:01" the load waits 1.5 s before reading; nowTime is not read
            // again, so the period worked out below is unchanged.
            if (isWholePoint) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("wait time error1:" + e.getMessage());
                }
            }

            // Must run before the switches: it fixes dateText for the current chartType and seeds
            // the per-tab dates on first use, and everything below derives from dateText.
            updateDate(nowTime);
            try {
                if (barChart != null) {
                    barChart.destroyDrawingCache();
                }
                barChart = null;
                // Bounds for the selected period; the second argument to timeRangeToEpochSeconds
                // differs per period and the third picks the start (0) or the end (1).
                switch (chartType) {
                    case 0:
                        dayfirstSerial = HexConvertUtil.timeRangeToEpochSeconds(dateText, 30, 0);
                        daylastSerial = HexConvertUtil.timeRangeToEpochSeconds(dateText, 30, 1);

                        LogUtils.logInfo("C year-month-day:" + dateText);
                        LogUtils.logInfo("S year-month-day:" + dayfirstSerial);
                        LogUtils.logInfo("E year-month-day:" + daylastSerial);
                        // Day and month share the connected tag and year has its own; the
                        // not-connected tag is used for all periods in that mode and for history
                        // in both modes.
                        tag = MyApplication.isConnectFlag() ? "0X3002" : "0X00FF";
                        queryType = 1;
                        newTag = "6";
                        indexOfOtherValue = 0;
                        break;
                    case 1:
                        dayfirstSerial = HexConvertUtil.timeRangeToEpochSeconds(dateText, 20, 0);
                        daylastSerial = HexConvertUtil.timeRangeToEpochSeconds(dateText, 20, 1);

                        LogUtils.logInfo("C year-month:" + dateText);
                        LogUtils.logInfo("S year-month:" + dayfirstSerial);
                        LogUtils.logInfo("E year-month:" + daylastSerial);
                        tag = MyApplication.isConnectFlag() ? "0X3002" : "0X00FF";
                        queryType = 2;
                        newTag = "7";
                        indexOfOtherValue = 1;
                        break;
                    case 2:
                        dayfirstSerial = HexConvertUtil.timeRangeToEpochSeconds(dateText, 10, 0);
                        daylastSerial = HexConvertUtil.timeRangeToEpochSeconds(dateText, 10, 1);

                        LogUtils.logInfo("C year:" + dateText);
                        LogUtils.logInfo("S year:" + dayfirstSerial);
                        LogUtils.logInfo("E year:" + daylastSerial);
                        tag = MyApplication.isConnectFlag() ? "0X3003" : "0X00FF";
                        queryType = 3;
                        newTag = "15";
                        indexOfOtherValue = 2;
                        break;
                    case 3:
                        // History spans 25 years back from the device year, or from the phone
                        // clock when the device time is 0 or its year does not parse. Example:
                        // device year Y gives a start bound from year Y-25 and an end bound from
                        // year Y.
                        String nowDataYear = "";
                        int nowYear = 0;
                        try {
                            if (nowTime != 0) {
                                nowDataYear = AttrRangeService.formatYear(nowTime);
                            } else {
                                nowDataYear = AttrRangeService.formatYear(System.currentTimeMillis());
                            }
                            nowYear = Integer.parseInt(nowDataYear);
                        } catch (NumberFormatException e) {
                            nowDataYear = AttrRangeService.formatYear(System.currentTimeMillis());
                            nowYear = Integer.parseInt(nowDataYear);
                            LogUtils.logInfo("get year exception:" + e.getMessage());
                        }
                        dayfirstSerial = HexConvertUtil.timeRangeToEpochSeconds((nowYear - 25) + "", 10, 0);
                        daylastSerial = HexConvertUtil.timeRangeToEpochSeconds(nowDataYear, 10, 1);
                        LogUtils.logInfo("C nowDataYear:" + nowDataYear);
                        tag = "0X00FF";
                        queryType = 6;
                        newTag = "30";
                        indexOfOtherValue = 3;
                        break;
                    default:
                        break;
                }
                // True when dateText has the number of "-" parts expected for chartType: 3 for
                // day, 2 for month, 1 for year and history. Despite the name it says nothing about
                // the values.
                boolean allZero = false;
                switch (chartType) {
                    case 0:
                        // Day: 24 hourly slots with x equal to the hour and zero-padded labels, so
                        // i = 5 gives "05:00:00" and i = 13 gives "13:00:00".
                        allZero = dateText.split("-").length == 3;

                        values = new double[24];
                        xValues = new Integer[24];
                        labels = new String[24];
                        for (int i = 0; i < 24; i++) {
                            values[i] = 0.00;
                            xValues[i] = i;
                            if (i > 9) {
                                labels[i] = i + ":00:00";
                            } else {
                                labels[i] = "0" + i + ":00:00";
                            }
                        }
                        newUnit = "h";
                        break;
                    case 1:
                        allZero = dateText.split("-").length == 2;
                        String[] date2 = dateText.split("-");
                        // 31 is kept only when dateText lacks two parts, and in that case the
                        // loader reposts itself below anyway.
                        int days = 31;
                        if (date2.length == 2) {
                            // Setting the 1st and rolling DATE back by one wraps to the last day
                            // of the same month without changing the month, so get(DATE) is the
                            // month length: 30 for April, 29 for February of a leap year.
                            Calendar a = Calendar.getInstance();
                            a.set(Calendar.YEAR, Integer.parseInt(date2[0]));
                            a.set(Calendar.MONTH, Integer.parseInt(date2[1]) - 1);
                            a.set(Calendar.DATE, 1);
                            a.roll(Calendar.DATE, -1);
                            days = a.get(Calendar.DATE);
                        }

                        values = new double[days];
                        xValues = new Integer[days];
                        labels = new String[days];
                        // Month: x runs 1..days and each label is dateText plus a zero-padded day,
                        // so i = 0 gives "yyyy-MM-01".
                        for (int i = 0; i < days; i++) {
                            values[i] = 0.00;
                            xValues[i] = i + 1;
                            if (i < 9) {
                                labels[i] = dateText + "-0" + (i + 1);
                            } else {
                                labels[i] = dateText + "-" + (i + 1);
                            }
                        }
                        newUnit = "day";
                        break;
                    case 2:
                        allZero = dateText.split("-").length == 1;

                        // Year: 12 slots, x equal to the month number 1..12, labels made of
                        // dateText plus the zero-padded month.
                        values = new double[12];
                        xValues = new Integer[12];
                        labels = new String[12];
                        for (int i = 0; i < 12; i++) {
                            values[i] = 0.00;
                            xValues[i] = i + 1;
                            if (i < 9) {
                                labels[i] = dateText + "-0" + (i + 1);
                            } else {
                                labels[i] = dateText + "-" + (i + 1);
                            }
                        }
                        newUnit = "month";
                        break;
                    case 3:
                        allZero = dateText.split("-").length == 1;
                        // Local that shadows the field of the same name; 1970 remains only when
                        // dateText does not parse.
                        int currentYear = 1970;
                        try {
                            currentYear = Integer.parseInt(dateText);
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("history get now time NumberFormatException:" + e.getMessage());
                        }

                        values = new double[25];
                        xValues = new Integer[25];
                        labels = new String[25];
                        // Filled from the end, so index 24 is the dateText year and index 0 is 24
                        // years earlier: for year Y, xValues runs Y-24..Y and the labels match as
                        // strings.
                        for (int i = 0; i < 25; i++) {
                            values[i] = 0.00;
                            xValues[24 - i] = currentYear - i;
                            labels[24 - i] = (currentYear - i) + "";
                        }
                        newUnit = "year";
                        break;
                    default:
                        LogUtils.logInfo("default case.");
                }
                // When dateText does not have the expected shape, the load requeues itself and
                // releases the lock; the next run rebuilds dateText through updateDate and tries
                // again.
                if (!allZero && workHandler != null) {
                    workHandler.removeCallbacks(dataLoader);
                    workHandler.post(dataLoader);
                    dataLock.unlock();
                    return;
                }

                // In not-connected mode, when waitSlStatusReady reports true, no data is read: the
                // zero-filled arrays are drawn and message 11 shows the busy dialog before the
                // redraw.
                if (!MyApplication.isConnectFlag() && DeviceCapabilityService.waitSlStatusReady(PerformanceActivity.this)) {
                    if (ProgressUtil.isShowing()) {
                        ProgressUtil.hideProgress();
                    }
                    drawChart();
                    dataLock.unlock();
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(11);
                    }
                    return;
                }
                // isTypeCode is true when the stored type code is empty; only then, and only when
                // connected, is it read from the device.
                boolean isTypeCode = TextUtils.isEmpty(getTypeCode());
                if (isTypeCode && MyApplication.isConnectFlag()) {
                    loadTypeCode(reader2);
                }
                LogUtils.logInfo("typeCode1:" + getTypeCode());

                // Stored records come from PerformanceReader only when connected and the type code
                // is exactly 16 characters starting with "1"; otherwise the download path below is
                // used.
                boolean canGetHistory = MyApplication.isConnectFlag()
                        && !InverterConfig.isBlank(getTypeCode()) && (getTypeCode().length() == 16)
                        && "1".equals(getTypeCode().subSequence(0, 1));

                List<PropertyData> list = new ArrayList<PropertyData>();
                if (canGetHistory) {
                    long startTimeNum = Long.parseLong(dayfirstSerial);
                    long endTimeNum = Long.parseLong(daylastSerial);

                    loadRecords(list, dayfirstSerial, daylastSerial, startTimeNum, endTimeNum, indexOfOtherValue);
                    // An empty result becomes null so that the live-only fallback below runs
                    // instead of loadData.
                    if (list.size() == 0) {
                        list = null;
                    }
                } else {
                    // Download path: the query carries the tag, sub-tag and bounds, the reply is
                    // parsed by queryType, and records stamped after nowTime are dropped, so with
                    // nowTime 0 each positive timestamp is dropped.
                    com.huawei.pv.inverterapp.update.DeviceInfo query =
                        new com.huawei.pv.inverterapp.update.DeviceInfo(tag, newTag, "" + dayfirstSerial, "" + daylastSerial, "");
                    List<PropertyData> records = ResponseParser.parsePropertyData(
                            queryType, FileTransfer.downloadFile(PerformanceActivity.this, "0xA3", query));
                    if (records != null) {
                        for (PropertyData propertyData : records) {
                            try {
                                long statisticTime = Long.parseLong(propertyData.getStatisticTime());
                                if (statisticTime <= nowTime) {
                                    list.add(propertyData);
                                }
                            } catch (NumberFormatException e) {
                                // A record whose time does not parse is skipped; the others are
                                // still kept.
                                LogUtils.logInfo("get performance data NumberFormatException:" + e.getMessage());
                            }
                        }
                    } else {
                        // A null parse result, unlike an empty list, sends the load to the
                        // live-only fallback.
                        list = null;
                    }
                }
                // Three outcomes: records exist, so loadData fills their slots and tops up the
                // current one; no records but a known time, so only the current slot is read live;
                // neither, so the error toast shows and hasError is set.
                if (list != null) {
                    loadData(nowTime, reader2, nowTimeStr, list);
                } else if (nowTime != 0) {
                    LogUtils.logInfo("get data is null, to get now data:" + nowTimeStr + "," + dateText);
                    // strs is [date, time] and date is [yyyy, MM, dd]; the time was already cut
                    // off, so chart[0] is just the day.
                    String[] strs = nowTimeStr.split(" ");
                    String[] date = strs[0].split("-");
                    String[] chart = date[2].split(" ");
                    RegisterData energyData = null;
                    switch (chartType) {
                        case 0:
                            String[] time = strs[1].split(":");
                            // The default day register comes from DeviceUtil; the alternate and
                            // "v3" cases override it, and the two listed device type names read
                            // register 32300 with a different last argument.
                            int nowAddress = DeviceUtil.getDayElectricityAddr(deviceInfo);
                            if (isAlternateDevice) {
                                nowAddress = 38006;
                            } else if ("v3".equals(MyApplication.getProtocolVersion())) {
                                nowAddress = 32112;
                            }
                            // Only when the selected day is today, that is when nowTimeStr
                            // contains dateText; the slot whose x equals the current hour receives
                            // the live value.
                            if (nowTimeStr.contains(dateText)) {
                                for (int i = 0; i < xValues.length; i++) {
                                    if (xValues[i] == Integer.parseInt(time[0])) {
                                        if (!MyApplication.getDeviceTypeName().equals("SUN8000V1")
                                                && !MyApplication.getDeviceTypeName().equals("SUN8000")) {
                                            energyData = reader2.readRegisterByAddress(PerformanceActivity.this, nowAddress, 2, 2, 100);
                                        } else {
                                            energyData = reader2.readRegisterByAddress(PerformanceActivity.this, 32300, 2, 2, 10);
                                        }

                                        // A failed read leaves the slot at 0 without setting
                                        // hasError, while a time without three ":"-separated parts
                                        // does set it.
                                        if (energyData.isSuccess()) {
                                            String[] minuteTime = strs[1].split(":");
                                            if (minuteTime.length == 3) {
                                                values[i] = Double.parseDouble(energyData.getData());
                                                LogUtils.logInfo("day j= " + i + ",value = " + energyData.getData());
                                            } else {
                                                hasError = true;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            String[] currentMonth = dateText.split("-");
                            nowAddress = 32300;
                            if (isAlternateDevice) {
                                nowAddress = 38004;
                            } else if ("v3".equals(MyApplication.getProtocolVersion())) {
                                nowAddress = 32114;
                            }
                            // Month: the slot for today's day of the month is filled only when the
                            // device year and month also equal the selected ones; a failed read
                            // sets hasError.
                            if (nowTimeStr.contains(dateText)) {
                                for (int i = 0; i < xValues.length; i++) {
                                    if (xValues[i] == Integer.parseInt(chart[0])
                                            && date[0].equals(currentMonth[0]) && date[1].equals(currentMonth[1])) {
                                        if (!MyApplication.getDeviceTypeName().equals("SUN8000V1")
                                                && !MyApplication.getDeviceTypeName().equals("SUN8000")) {
                                            energyData = reader2.readRegisterByAddress(PerformanceActivity.this, nowAddress, 2, 2, 100);
                                        } else {
                                            energyData = reader2.readRegisterByAddress(PerformanceActivity.this, 40562, 2, 2, 10);
                                        }

                                        if (energyData.isSuccess()) {
                                            values[i] = Double.parseDouble(energyData.getData());
                                            LogUtils.logInfo("月 j= " + i + ",value = " + values[i]);
                                        } else {
                                            hasError = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            nowAddress = 32302;
                            if (isAlternateDevice) {
                                nowAddress = 38002;
                            } else if ("v3".equals(MyApplication.getProtocolVersion())) {
                                nowAddress = 32116;
                            }
                            // Year: the slot whose x equals the current month number receives the
                            // live value, and a failed read sets hasError.
                            if (nowTimeStr.contains(dateText)) {
                                for (int i = 0; i < xValues.length; i++) {
                                    if (xValues[i] == Integer.parseInt(date[1])) {
                                        if (!MyApplication.getDeviceTypeName().equals("SUN8000V1")
                                                && !MyApplication.getDeviceTypeName().equals("SUN8000")) {
                                            energyData = reader2.readRegisterByAddress(PerformanceActivity.this, nowAddress, 2, 2, 100);
                                        } else {
                                            energyData = reader2.readRegisterByAddress(PerformanceActivity.this, 32302, 2, 2, 10);
                                        }

                                        if (energyData.isSuccess()) {
                                            values[i] = Double.parseDouble(energyData.getData());
                                        } else {
                                            hasError = true;
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                            nowAddress = 32304;
                            if (isAlternateDevice) {
                                nowAddress = 38000;
                            } else if ("v3".equals(MyApplication.getProtocolVersion())) {
                                nowAddress = 32118;
                            }
                            // History: the current year is matched against xValues, which ends at
                            // the dateText year, so the live value lands in index 24 when they
                            // agree; a failed read counts as an error only under protocol "v2".
                            if (dateText != null) {
                                for (int i = 0; i < xValues.length; i++) {
                                    if (xValues[i] == Integer.parseInt(date[0])) {
                                        energyData = reader2.readRegisterByAddress(PerformanceActivity.this, nowAddress, 2, 2, 100);
                                        if (energyData != null && energyData.isSuccess()) {
                                            try {
                                                values[i] = Double.parseDouble(energyData.getData());
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("get current year power to double NumberFormatException"
                                                        + energyData.getData() + "--->" + e.getMessage());
                                            }
                                        } else if ("v2".equals(MyApplication.getProtocolVersion())) {
                                            hasError = true;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // No records and no device time: nothing can be placed, so the arrays stay at
                    // zero and the error is reported.
                    ToastUtil.showToast(getResources().getString(R.string.get_error_msg));
                    hasError = true;
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("" + e.getMessage());
            }
            // timeUnit is updated only here, after a completed load, so the unit text changes
            // together with the new chart.
            timeUnit = newUnit;
            drawChart();
            dataLock.unlock();
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(0);
            }
        }

        // Clamps and scales values into scaledValues, then builds the chart for the current chartType.
        // Failures are logged and leave barChart null.
        private void drawChart() {
            // Index of the first non-zero history year; it stays 0 when none is found.
            int count = 0;
            double[] scaledValues = new double[values.length];
            try {
                // Only the chart gets scaled numbers; values keeps the raw numbers that the table
                // and the totals use.
                double ratio = 1000;
                double maxValue = 0;
                for (int i = 0; i < labels.length; i++) {
                    // Negative readings are clamped to 0 in values itself, so the table and the
                    // totals use the clamped numbers too.
                    if (values[i] < 0) {
                        values[i] = 0;
                    }
                    if (values[i] > maxValue) {
                        maxValue = values[i];
                    }
                }
                // Unit chosen by the largest value: below 1000 the ratio is 1, up to 1e6 it stays
                // 1000, up to 1e9 it is 1e6, and above that 1e9. Example: a maximum of 2500 picks
                // the MWh label and a slot of 1200 is drawn as 1.2.
                if (maxValue < 1000) {
                    ratio = 1;
                    unitLabel = PerformanceActivity.this.getString(R.string.ytitle);
                } else if (maxValue >= 1000 && maxValue < 1000000) {
                    unitLabel = PerformanceActivity.this.getString(R.string.unit_mwh);
                } else if (maxValue >= 1000000 && maxValue < 1000000000) {
                    ratio = 1000000;
                    unitLabel = PerformanceActivity.this.getString(R.string.unit_gwh);
                } else {
                    ratio = 1000000000;
                    unitLabel = PerformanceActivity.this.getString(R.string.unit_twh);
                }
                for (int i = 0; i < labels.length; i++) {
                    scaledValues[i] = (values[i] / ratio);
                }
            } catch (Exception e) {
                LogUtils.logInfo("check snr data exception:" + e.getMessage());
            }
            try {
                // Day draws all 24 hours plus two padding bars, month and year draw their slots as
                // they are, and history starts at the first year with data.
                if (chartType == 0) {
                    drawBarChart(scaledValues);
                } else if (chartType == 1 || chartType == 2) {
                    drawSingleBarChart(scaledValues);
                } else {
                    hasValues = false;
                    // hasValues is set only here and only for history; updateChart reads it to
                    // pick the table layout.
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] != 0) {
                            hasValues = true;
                            count = i;
                            break;
                        }
                    }
                    if (hasValues) {
                        // start the 25-year chart at the first year with data and pad the end
                        double[] tempData = Arrays.copyOfRange(scaledValues, count, scaledValues.length);
                        Integer[] tempX = Arrays.copyOfRange(xValues, count, xValues.length);

                        double[] barValues = new double[25];
                        for (int i = 0; i < barValues.length; i++) {
                            if (i <= tempData.length - 1) {
                                barValues[i] = tempData[i];
                            } else {
                                barValues[i] = 0;
                            }
                        }

                        // Example: data first at index 20 leaves five real years, Y-4..Y; the
                        // remaining 20 bars are zero and their x values continue Y+1, Y+2 and so
                        // on.
                        Integer[] x = new Integer[25];
                        // lastX starts at the last real year and is advanced only for the padding
                        // positions.
                        int lastX = tempX[tempX.length - 1];
                        for (int i = 0; i < x.length; i++) {
                            if (i <= tempX.length - 1) {
                                x[i] = tempX[i];
                            } else {
                                lastX = lastX + 1;
                                x[i] = lastX;
                            }
                        }
                        drawChartWithValues(x, barValues);

                    } else {
                        drawEmptyChart();
                    }
                }
            } catch (Exception e) {
                LogUtils.logNotice("Performance-draw:" + e.getMessage());
            }
        }

        // Day chart: two zero bars follow the 24 hours, and the label granularity is half the
        // padded length, 26 / 2 = 13; custom rendering is off.
        private void drawBarChart(double[] scaledValues) {
            BarChartConfig config = new BarChartConfig();
            config.setValueColor(getResources().getColor(R.color.color_blue));
            config.setValueFormat(getString(R.string.energy_energy));
            Integer[] x = buildXValues();
            double[] barValues = buildYValues(scaledValues);
            config.setXLabelGranularity(x.length / 2);
            BarChartBuilder builder = (BarChartBuilder) ChartFactory.getInstance().createBuilder(1);

            barChart = (BarChart) builder.createChart(PerformanceActivity.this)
                    .setIntegerData(x, barValues)
                    .setOptions(config)
                    .setCustomRendering(false)
                    .getChart();
        }

        // Copies xValues and appends xValues.length and xValues.length + 1; for the day chart with
        // x 0..23 that gives 0..25 in order.
        private Integer[] buildXValues() {
            Integer[] x = new Integer[xValues.length + 2];
            for (int i = 0; i < xValues.length; i++) {
                if (i < x.length) {
                    x[i] = xValues[i];
                }
            }
            x[xValues.length] = xValues.length;
            x[xValues.length + 1] = xValues.length + 1;
            return x;
        }

        // Matching y array: the scaled values followed by two zeros, so each entry lines up with
        // buildXValues.
        private double[] buildYValues(double[] scaledValues) {
            double[] barValues = new double[scaledValues.length + 2];
            for (int i = 0; i < scaledValues.length; i++) {
                if (i < barValues.length) {
                    barValues[i] = scaledValues[i];
                }
            }
            barValues[scaledValues.length] = 0;
            barValues[scaledValues.length + 1] = 0;
            return barValues;
        }

        // Month and year charts: no padding, no values drawn on the bars, label granularity a
        // third of the slot count (31 days gives 10, 12 months gives 4); month bars use alpha 0.5
        // and year bars 0.3.
        private void drawSingleBarChart(double[] scaledValues) {
            BarChartConfig config = new BarChartConfig();
            config.setValueColor(getResources().getColor(R.color.color_blue));
            config.setValueFormat(getString(R.string.energy_energy));
            config.setXLabelGranularity(xValues.length / 3);
            if (1 == chartType) {
                config.setBarAlpha(0.5f);
            } else {
                config.setBarAlpha(0.3f);
            }
            config.setShowValues(false);
            BarChartBuilder builder = (BarChartBuilder) ChartFactory.getInstance().createBuilder(1);
            barChart = (BarChart) builder.createChart(PerformanceActivity.this)
                    .setIntegerData(xValues, scaledValues)
                    .setOptions(config)
                    .getChart();
        }

        // History chart: labels are offset by the first year minus one and the maximum is the last
        // year. With more than 24 points, every fourth x from index 0 to 24, seven years, is
        // passed to setStackValues; custom rendering is on.
        private void drawChartWithValues(Integer[] x, double[] barValues) {
            BarChartConfig config = new BarChartConfig();
            config.setValueColor(getResources().getColor(R.color.color_blue));
            config.setValueFormat(getString(R.string.energy_energy));
            config.setBarAlpha(0.5f);
            config.setShowValues(true);
            config.setLabelOffset(x[0] - 1);
            config.setMaxValue(x[x.length - 1]);
            if (x.length > 24) {
                config.setStackValues(new float[] {
                        x[0], x[4], x[8], x[12], x[16], x[20], x[24]
                });
            }
            BarChartBuilder builder = (BarChartBuilder) ChartFactory.getInstance().createBuilder(1);
            barChart = (BarChart) builder.createChart(PerformanceActivity.this)
                    .setIntegerData(x, barValues)
                    .setOptions(config)
                    .setCustomRendering(true)
                    .getChart();
        }

        // No history data: 26 zero bars on consecutive years starting from the dateText year,
        // drawn through the same history path.
        private void drawEmptyChart() {
            double[] barValues = new double[26];
            Integer[] x = new Integer[26];
            for (int i = 0; i < barValues.length; i++) {
                barValues[i] = 0;
            }
            if (dateText != null) {
                historyYearCursor = Integer.parseInt(dateText);
            }
            for (int i = 0; i < x.length; i++) {
                x[i] = historyYearCursor;
                historyYearCursor = historyYearCursor + 1;
            }
            drawChartWithValues(x, barValues);
        }

        // Each loop polls one other screen's busy flag every 50 ms for at most 200 rounds, about
        // 10 s, and on the last round clears that flag itself so this load can go on. Only after
        // all three is the loading state set and sending enabled.
        private void waitForOtherActivities() {
            int i = 0;
            while (FunctionListActivity.isAlarmVisible() && i < 200) {
                InverterConfig.setLoading(false, 145);
                i++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait FunctionListActivity run end" + e.getMessage());
                }

                if (i >= 200) {
                    LogUtils.logInfo("wait FunctionListActivity run end over 10s");
                    FunctionListActivity.setAlarmVisible(false);
                }
            }
            i = 0;
            while (InverterateMainActivity.onShow2() && i < 200) {
                InverterConfig.setLoading(false, 146);
                i++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait InverterateMainActivity run end" + e.getMessage());
                }
                if (i >= 200) {
                    LogUtils.logInfo("wait InverterateMainActivity run end over 10s");
                    InverterateMainActivity.setRefreshing(false);
                }
            }
            i = 0;
            while (EnergyChartActivity.isLoadingData() && i < 200) {
                InverterConfig.setLoading(false, 147);

                i++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait EnergyChartActivity run end" + e.getMessage());
                }
                if (i >= 200) {
                    LogUtils.logInfo("wait EnergyChartActivity run end over 10s");
                    EnergyChartActivity.setLoadingData(false);
                }
            }
            InverterConfig.setLoading(true, 148);
            MyApplication.setCanSend(true);
        }

        // The type-code address depends on the protocol version. The bytes become spaced
        // upper-case hex, the first two are skipped and each remaining pair becomes one character,
        // so n bytes give n - 2 characters; on failure or exception the type code keeps its
        // previous value.
        private void loadTypeCode(RegisterReader2 reader2) {
            int typeCodeAddress = "v3".equals(MyApplication.getProtocolVersion())
                    ? 30211
                    : 32126;
            RegisterData typeCodeData = reader2.readRegisterWithMode(PerformanceActivity.this, typeCodeAddress, 2, 2, 1, 99);
            if (typeCodeData.isSuccess()) {
                try {
                    LogUtils.logInfo("typeCode1:" + typeCodeData);
                    String typeCodeStr = HexConvertUtil.bytesToSpacedHexUpper(typeCodeData.getByteData());
                    String[] typeCodes = typeCodeStr.split(" ");
                    StringBuffer buf = new StringBuffer();
                    for (int i = 2; i < typeCodes.length; i++) {
                        buf.append(HexConvertUtil.hexToChar(typeCodes[i]));
                    }
                    String tempTypeCode = buf.toString();
                    setTypeCode(tempTypeCode);
                } catch (Exception e) {
                    LogUtils.logInfo("get typeCode Exception:" + e.getMessage());
                }
            }
        }

        // Places each stored record in its slot by its own time, then overwrites the current slot
        // with a live read. With nowTime 0 no live read happens and the load is marked as failed,
        // even though stored slots were filled.
        private void loadData(long nowTime, RegisterReader2 reader2, String nowTimeStr, List<PropertyData> list) {
            hasError = false;
            for (int i = 0; i < list.size(); i++) {
                // The formatted time is expected as "yyyy-MM-dd HH:mm:ss": splitting on "-" gives
                // day = [yyyy, MM, "dd HH:mm:ss"], and time = [dd, HH:mm:ss].
                String[] day = AttrRangeService.formatDateTime(
                        Long.parseLong(list.get(i).getStatisticTime())).split("-");
                String[] time = day[2].split(" ");
                switch (chartType) {
                    case 0:
                        parseDayValue(list, i, time);
                        break;
                    case 1:
                        parseMonthValue(list, i, time);
                        break;
                    case 2:
                        parseYearValue(list, i, day);
                        break;
                    case 3:
                        parseHistoryValue(list, i, day);
                        break;
                    default:
                        LogUtils.logNotice("default case.");
                }
            }
            if (nowTime != 0) {
                String[] strs = nowTimeStr.split(" ");
                LogUtils.logInfo(" get now data:" + nowTimeStr + "," + dateText);
                switch (chartType) {
                    case 0:
                        loadDayNow(reader2, nowTimeStr, strs);
                        break;
                    case 1:
                        loadMonthNow(reader2, nowTimeStr, strs);
                        break;
                    case 2:
                        loadYearNow(reader2, nowTimeStr, strs);
                        break;
                    case 3:
                        loadHistoryNow(reader2);
                        break;
                    default:
                        break;
                }
            } else {
                hasError = true;
                ToastUtil.showToast(getResources().getString(R.string.get_error_msg));
            }
        }

        // Writes the live value straight into values[hour], relying on the day layout where the
        // index equals the hour; "14:05:30" fills values[14]. Only when the selected day is today.
        private void loadDayNow(RegisterReader2 reader2, String nowTimeStr, String[] strs) {
            int nowAddress;
            RegisterData energyData;
            nowAddress = DeviceUtil.getDayElectricityAddr(deviceInfo);
            if (isAlternateDevice) {
                nowAddress = 38006;
            } else if ("v3".equals(MyApplication.getProtocolVersion())) {
                nowAddress = 32112;
            }

            if (strs.length == 2 && nowTimeStr.contains(dateText)) {
                if (!MyApplication.getDeviceTypeName().equals("SUN8000V1")
                        && !MyApplication.getDeviceTypeName().equals("SUN8000")) {
                    energyData = reader2.readRegisterByAddress(PerformanceActivity.this, nowAddress, 2, 2, 100);
                } else {
                    energyData = reader2.readRegisterByAddress(PerformanceActivity.this, 32300, 2, 2, 10);
                }
                if (energyData.isSuccess()) {
                    String[] nowTimes = strs[1].split(":");
                    if (nowTimes.length == 3) {
                        values[Integer.parseInt(nowTimes[0])] = Double.parseDouble(energyData.getData());
                    }
                }
            }
        }

        // The month's live value goes to index day - 1, so day "07" fills values[6]; the two
        // listed device type names read register 40562 instead.
        private void loadMonthNow(RegisterReader2 reader2, String nowTimeStr, String[] strs) {
            RegisterData energyData;
            if (strs.length == 2) {
                String[] dateParts = strs[0].split("-");
                int nowAddress = 32300;
                if (isAlternateDevice) {
                    nowAddress = 38004;
                } else if ("v3".equals(MyApplication.getProtocolVersion())) {
                    nowAddress = 32114;
                }
                if (nowTimeStr.contains(dateText)) {
                    if (!MyApplication.getDeviceTypeName().equals("SUN8000V1")
                            && !MyApplication.getDeviceTypeName().equals("SUN8000")) {
                        energyData = reader2.readRegisterByAddress(PerformanceActivity.this, nowAddress, 2, 2, 100);
                    } else {
                        energyData = reader2.readRegisterByAddress(PerformanceActivity.this, 40562, 2, 2, 10);
                    }
                    if (energyData.isSuccess()) {
                        values[Integer.parseInt(dateParts[2]) - 1] = Double.parseDouble(energyData.getData());
                    }
                }
            }
        }

        // The year's live value goes to index month - 1, so month "03" fills values[2], and only
        // when the selected year is the current one.
        private void loadYearNow(RegisterReader2 reader2, String nowTimeStr, String[] strs) {
            RegisterData energyData;
            if (strs.length == 2) {
                String[] dateParts = strs[0].split("-");
                int nowAddress = 32302;
                if (isAlternateDevice) {
                    nowAddress = 38002;
                } else if ("v3".equals(MyApplication.getProtocolVersion())) {
                    nowAddress = 32116;
                }
                if (nowTimeStr.contains(dateText)) {
                    if (!MyApplication.getDeviceTypeName().equals("SUN8000V1")
                            && !MyApplication.getDeviceTypeName().equals("SUN8000")) {
                        energyData = reader2.readRegisterByAddress(PerformanceActivity.this, nowAddress, 2, 2, 100);
                    } else {
                        energyData = reader2.readRegisterByAddress(PerformanceActivity.this, 32302, 2, 2, 10);
                    }
                    if (energyData.isSuccess()) {
                        values[Integer.parseInt(dateParts[1]) - 1] = Double.parseDouble(energyData.getData());
                    }
                }
            }
        }

        // The history live value always goes to values[24], the dateText year's slot in the layout
        // built by the loader; unlike the other periods it does not compare the device date with
        // dateText.
        private void loadHistoryNow(RegisterReader2 reader2) {
            RegisterData energyData;
            int nowAddress;
            nowAddress = 32304;
            if (isAlternateDevice) {
                nowAddress = 38000;
            } else if ("v3".equals(MyApplication.getProtocolVersion())) {
                nowAddress = 32118;
            }
            if (dateText != null) {
                energyData = reader2.readRegisterByAddress(PerformanceActivity.this, nowAddress, 2, 2, 100);
                if (energyData.isSuccess()) {
                    try {
                        values[24] = Double.parseDouble(energyData.getData());
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("get current year power to double NumberFormatException" + energyData.getData() + "--->"
                                + e.getMessage());
                    }
                }
            }
        }

        // time[1] is "HH:mm:ss"; the record lands in the slot whose x equals the hour, and a later
        // record for the same hour overwrites an earlier one.
        private void parseDayValue(List<PropertyData> list, int i, String[] time) {
            String[] minute = time[1].split(":");
            if (minute.length == 3) {
                for (int j = 0; j < xValues.length; j++) {
                    if (xValues[j] == Integer.parseInt(minute[0])) {
                        values[j] = Double.parseDouble(list.get(i).getProperValue());
                        LogUtils.logInfo("day j= " + j + ",value = " + values[j]);
                    }
                }
            }
        }

        // time[0] is the day of the month, matched against the x values 1..days.
        private void parseMonthValue(List<PropertyData> list, int i, String[] time) {
            for (int j = 0; j < xValues.length; j++) {
                if (xValues[j] == Integer.parseInt(time[0])) {
                    values[j] = Double.parseDouble(list.get(i).getProperValue());
                    LogUtils.logInfo("mouth j= " + j + ",value = " + values[j]);
                }
            }
        }

        // day[1] is the month, matched against the x values 1..12.
        private void parseYearValue(List<PropertyData> list, int i, String[] day) {
            if (day.length == 3) {
                for (int j = 0; j < xValues.length; j++) {
                    if (xValues[j] == Integer.parseInt(day[1])) {
                        values[j] = Double.parseDouble(list.get(i).getProperValue());
                        LogUtils.logInfo("year j= " + j + ",value = " + values[j]);
                    }
                }
            }
        }

        // day[0] is the year; records outside the 25-year window have no matching x and are
        // ignored.
        private void parseHistoryValue(List<PropertyData> list, int i, String[] day) {
            if (day.length == 3) {
                for (int j = 0; j < xValues.length; j++) {
                    if (xValues[j] == Integer.parseInt(day[0])) {
                        values[j] = Double.parseDouble(list.get(i).getProperValue());
                        LogUtils.logInfo("history j= " + j + ",value = " + values[j]);
                    }
                }
            }
        }

        // Formats nowTime as "yyyy-MM-dd", stores the parts in currentYear, currentMonth and
        // currentDay, and seeds the per-tab dates when all three tab years are 0; then builds
        // dateText for chartType.
        private void updateDate(long nowTime) {
            String nowTimeStr = AttrRangeService.formatDate(nowTime);
            try {

                String[] ymd = nowTimeStr.split("-");
                if (ymd != null) {
                    // The parsed year is passed to MyApplication.setSunSpecType before the length
                    // check below.
                    MyApplication.setSunSpecType(Integer.parseInt(ymd[0]));
                }
                if (ymd.length == 3) {
                    currentYear = Integer.parseInt(ymd[0]);
                    currentMonth = Integer.parseInt(ymd[1]);
                    currentDay = Integer.parseInt(ymd[2]);
                    // 启动初始化
                    if (dayYear == 0 && monthYear == 0 && yearYear == 0) {
                        yearYear = monthYear = dayYear = currentYear;
                        yearMonth = monthMonth = dayMonth = currentMonth;
                        yearDay = monthDay = dayDay = currentDay;
                    }
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("get now date exception:" + e.getMessage());
            }
            // Example: the month tab with monthYear Y and monthMonth 3 gives "Y-03"; history
            // always uses the device year, never a picked one.
            switch (chartType) {
                case 1:
                    dateText = monthYear + "-" + (monthMonth > 9 ? monthMonth : "0" + monthMonth);
                    break;
                case 2:
                    dateText = yearYear + "";
                    break;
                case 3:
                    dateText = AttrRangeService.formatYear(nowTime);
                    break;
                default:
                    dateText = dayYear + "-"
                            + (dayMonth > 9 ? dayMonth : "0" + dayMonth) + "-"
                            + (dayDay > 9 ? dayDay : "0" + dayDay);
                    break;
            }
            // Message 1 copies dateText into the bound page's label on the UI thread.
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(1);
            }
        }
    };

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * A Handler built without a looper binds to the calling thread; initHandler is called from
     * onCreate, so its messages run on the main thread.
     */
    private void initHandler() {
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages: 0 redraws; 1 shows dateText; 11 shows the busy dialog and then
                // requests a redraw; 110 ends the click debounce; 111 stops the pager intercepting
                // touches once more after a page change.
                switch (msg.what) {
                    case 0:
                        updateChart();
                        break;
                    case 1:
                        selectedDateText.setText(dateText);
                        break;
                    case 11:
                        DeviceCapabilityService.showProgressDialog(PerformanceActivity.this,
                                getString(R.string.device_is_busy));
                        uiHandler.sendEmptyMessage(0);
                        break;
                    case 110:
                        clickable = true;
                        break;
                    case 111:
                        viewPager.requestDisallowInterceptTouchEvent(true);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void updateChart() {
        // Runs on the UI thread. It rebuilds the chart area, header row, table and summary, and
        // dismisses the progress dialog at the end unless a load is running, whose redraw follows.
        if (!dataLock.tryLock()) {
            return;
        }
        double totalValue = 0;
        try {
            // Order inside the page: the unit label, then the row holding the chart and the period
            // unit, then the header row, then one row per slot.
            if (chartLayout != null) {
                chartLayout.removeAllViews();
                columnarLayout.removeAllViews();

                // barChart is null after a drawing failure, and then only the unit label and the
                // table appear.
                if (barChart != null) {
                    columnarLayout.addView(barChart);
                    TextView monthTextView = new TextView(PerformanceActivity.this);
                    monthTextView.setTextSize(7);
                    monthTextView.setText(timeUnit);
                    monthTextView.setGravity(Gravity.BOTTOM);
                    monthTextView.setPadding(0, 0, 0, DensityUtil.dpToPx(PerformanceActivity.this, 20));
                    LinearLayout.LayoutParams monthTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    columnarLayout.addView(monthTextView, monthTextViewParams);
                }

                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mParams.setMargins(DensityUtil.dpToPx(PerformanceActivity.this, 20), 0, 0, 0);
                TextView mtvY = new TextView(PerformanceActivity.this);
                mtvY.setText(unitLabel);
                mtvY.setTextColor(getResources().getColor(R.color.color_blue));
                mtvY.setTextSize(7);
                chartLayout.addView(mtvY, mParams);

                chartLayout.addView(columnarLayout);

                LayoutInflater inflater = LayoutInflater.from(PerformanceActivity.this);
                View recordView = inflater.inflate(R.layout.perform_value_item, null);
                themeHelper.adjustView(recordView);
                TextView timeTextview = (TextView) recordView.findViewById(R.id.perform_item_time);
                TextView valueTextview = (TextView) recordView.findViewById(R.id.perform_item_value);
                // The header row gets a blue background with white text, apart from the
                // alternating data rows.
                timeTextview.setBackgroundColor(Color.parseColor("#58B5e1"));
                valueTextview.setBackgroundColor(Color.parseColor("#58B5e1"));
                timeTextview.setTextColor(Color.parseColor("#FFFFFF"));
                valueTextview.setTextColor(Color.parseColor("#FFFFFF"));
                chartLayout.addView(recordView);
                // rowsMatch guards the table loop, which reads values and labels by the same
                // index.
                boolean rowsMatch = values != null && values.length == labels.length;
                if (rowsMatch && 3 != chartType) {
                    totalValue = addRows(rowsMatch, inflater, 0.0);
                } else if (!hasValues && 3 == chartType) {
                    View recordView2 = inflater.inflate(R.layout.perform_value_item, null);
                    TextView timeTextview2 = (TextView) recordView2.findViewById(R.id.perform_item_time);
                    TextView valueTextview2 = (TextView) recordView2.findViewById(R.id.perform_item_value);
                    if (dateText != null) {
                        timeTextview2.setText(dateText);
                    }
                    valueTextview2.setText("0.00");
                    timeTextview2.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    valueTextview2.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    chartLayout.addView(recordView2);
                } else if (hasValues && 3 == chartType) {
                    totalValue = addDayRows(inflater, 0.0);
                }
            }

            updateSummary(totalValue);

            if (hasError) {
                ToastUtil.showToast(getResources().getString(R.string.get_error_msg));
            }
        } catch (Resources.NotFoundException e) {
            LogUtils.logInfo("Performance handleMessage" + e.getMessage());
        } catch (IndexOutOfBoundsException e) {
            LogUtils.logInfo("Performance handleMessage" + e.getMessage());
        }
        dataLock.unlock();
        LogUtils.logInfo("performance ProgressUtil.hideProgress()");
        ProgressUtil.hideProgress();
    }

    /**
     * Returns totalValue plus the sum of the listed years. xIndex is the first non-zero slot and
     * xnum becomes the year at that slot, so the row count follows from the gap between the
     * dateText year and that year.
     */
    private double addDayRows(LayoutInflater inflater, double totalValue) {
        // 从有值(不为0)的索引起始开始取.
        int xIndex = 0;
        int xnum = 0;
        int day = 0;

        if (values != null) {
            boolean foundNonZero = false;
            for (int i = 0; i < values.length; i++) {
                if (0.0 == values[i]) {
                    continue;
                } else {
                    foundNonZero = true;
                    xIndex = i;
                    break;
                }
            }

            // With no non-zero value, or one at index 0, xnum points at slot 0; otherwise at the
            // first non-zero slot.
            if (!foundNonZero) {
                xnum = 0;
            } else if (foundNonZero && xIndex == 0) {
                xnum = 0;
            } else if (foundNonZero) {
                xnum = xIndex;
            }
            if (xValues != null) {

                // From here on xnum no longer holds an index but the year stored at that index.
                xnum = xValues[xnum];
            } else {
                xnum = 0;
            }
        }

        if (values != null) {

            // Values are shifted so yearValues[0] is the first non-zero year, then padded with zeros to
            // 25 entries.
            double[] shiftedValues = Arrays.copyOfRange(values, xIndex, values.length);
            double[] yearValues = new double[25];
            for (int i = 0; i < yearValues.length; i++) {
                if (i <= shiftedValues.length - 1) {
                    yearValues[i] = shiftedValues[i];
                } else {
                    yearValues[i] = 0;
                }
            }

            // Example: with xValues Y-24..Y and data first at index 20, xnum is Y-4; if
            // getYearValue gives Y, j runs from 4 down to 0, listing Y with yearValues[4]
            // (values[24]) down to Y-4 with yearValues[0] (values[20]).
            day = DeviceCapabilityService.getYearValue(dateText);

            // one row per year, from the selected year down to the first year with data
            for (int j = day - xnum; j >= 0; j--) {
                View recordView2 = inflater.inflate(R.layout.perform_value_item, null);
                TextView timeTextview2 = (TextView) recordView2.findViewById(R.id.perform_item_time);
                TextView valueTextview2 = (TextView) recordView2.findViewById(R.id.perform_item_value);
                timeTextview2.setText(String.valueOf(day));
                valueTextview2.setText(NumberFormatUtil.formatWithPrecision(yearValues[j], 100));
                totalValue += yearValues[j];
                // Rows with odd j get the light background, so the shading alternates.
                if (1 == j % 2) {
                    timeTextview2.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    valueTextview2.setBackgroundColor(Color.parseColor("#F8F8F8"));
                }
                day -= 1;
                chartLayout.addView(recordView2);
            }

        }
        return totalValue;
    }

    /**
     * Adds one row per label and returns totalValue plus the listed values; for chartType 3 the
     * rows are read from the end, newest first.
     */
    private double addRows(boolean rowsMatch, LayoutInflater inflater, double totalValue) {
        int size;
        for (int i = 0; i < labels.length; i++) {
            size = i;
            View recordView = inflater.inflate(R.layout.perform_value_item, null);
            themeHelper.adjustView(recordView);
            TextView timeTextview = (TextView) recordView.findViewById(R.id.perform_item_time);
            TextView valueTextview = (TextView) recordView.findViewById(R.id.perform_item_value);
            if (3 == chartType) {
                timeTextview.setText(labels[labels.length - size - 1]);
            } else {
                timeTextview.setText(labels[size]);
            }
            // With hasError every row shows "0.00" and nothing is added to the total, so the
            // summary total is 0.
            if (hasError) {
                valueTextview.setText("0.00");
            } else {
                if (3 == chartType) {
                    valueTextview.setText(NumberFormatUtil.formatWithPrecision(values[labels.length - size - 1], 100));
                    totalValue += values[labels.length - size - 1];
                } else {
                    valueTextview.setText(NumberFormatUtil.formatWithPrecision(values[size], 100));
                    totalValue += values[size];
                }
            }
            // Odd rows get the light background, so the shading alternates.
            if (1 == i % 2) {
                timeTextview.setBackgroundColor(Color.parseColor("#F8F8F8"));
                valueTextview.setBackgroundColor(Color.parseColor("#F8F8F8"));
            }
            chartLayout.addView(recordView);
        }
        return totalValue;
    }

    /**
     * Builds the multi-line summary: the total, then a CO2 line for login modes 1 and 3, then the
     * income line. With hasError totalEnergy is 0, so the CO2 and income figures become zero too.
     */
    private void updateSummary(double totalValue) {
        StringBuffer buf = new StringBuffer();
        buf.append(getString(R.string.per_titles));
        if (hasError) {
            totalEnergy = 0;
            buf.append(": 0.00");
            buf.append("(");
            buf.append(getString(R.string.ytitle));
            buf.append(")");
        } else {
            // Rounded to two places before it is shown and before the CO2 and income lines use it.
            totalEnergy = AttrRangeService.roundTo(totalValue, 2);
            String num = NumberFormatUtil.formatWithPrecision(totalEnergy, 100);

            buf.append(": ");
            buf.append(num);
            buf.append("(");
            buf.append(getString(R.string.ytitle));
            buf.append(")");
        }

        if (MyApplication.getLoginMode() == 1 || MyApplication.getLoginMode() == 3) {
            double totalCO2 = 0.0;
            buf.append("\n");
            buf.append(getString(R.string.sl_co2_emission_reduction));
            buf.append(": ");
            if (electricityPrice == 0) {
                buf.append("--");
            } else {
                try {
                    // CO2 is totalEnergy times electricityPrice, rounded to three places.
                    totalCO2 = AttrRangeService.roundTo(totalEnergy * electricityPrice, 3);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("get totalElectricity NumberFormatException" + e.getMessage());
                }
                buf.append(NumberFormatUtil.formatWithPrecision(totalCO2, 100));
                buf.append("(kg)");
            }
        }
        double totalValueI = totalEnergy;

        // The price is the income rate kept in the logger-version slot. A price that does not
        // parse counts as 0, which shows "--". Example: 12.34 kWh at price 0.5 gives 6.17 before
        // formatText.
        double realPrice = DeviceCapabilityService.parseDoubleSafe(MyApplication.getLoggerVersion(), 0);
        String currencyUnit = CurrencyUtil.getRegionUnit(this);
        // The product is turned into text and reformatted with formatIfNumeric unless it equals
        // "NA"; the currency unit is appended after the number.
        String totalSales =String.valueOf(totalValueI * realPrice);
        if(!totalSales.equalsIgnoreCase("NA")){
            totalSales = NumberFormatUtil.formatIfNumeric(totalSales,10);
        }
        if (realPrice == 0) {
            buf.append("\n");
            buf.append(getString(R.string.income));
            buf.append(": --");
        } else {
            buf.append("\n");
            buf.append(getString(R.string.income));
            buf.append(": ");
            buf.append(totalSales);
            buf.append(currencyUnit);
        }
        chartTitleView.setText(buf.toString());
    }

    /**
     * Inflates the layout, takes deviceInfo from the intent, builds the UI handler, wires the tab
     * and header clicks, and gives the pager four pages in chartType order. No load starts here;
     * onResume starts the first one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.performance);

        Intent intent = getIntent();
        if (intent != null) {
            // deviceInfo is used by the loader in not-connected mode for the device number, the
            // alternate check and the day register address.
            deviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
        }
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(layout);
        // The UI handler exists before any load is posted, so the loader's messages always have a
        // target while the activity lives.
        initHandler();

        refreshButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(
                R.id.skip_layout);
        refreshButton.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.refresh_btn));
        refreshButton.setVisibility(View.VISIBLE);

        dayTab = (TextView) findViewById(R.id.day_layout);
        monthTab = (TextView) findViewById(R.id.mouth_layout);
        yearTab = (TextView) findViewById(R.id.year_layout);
        historyTab = (TextView) findViewById(R.id.history_layout);
        divider1 = (TextView) findViewById(R.id.divider_one);
        divider2 = (TextView) findViewById(R.id.divider_two);
        divider3 = (TextView) findViewById(R.id.divider_three);

        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);

        viewPager = (ViewPager) findViewById(R.id.per_viewpager);
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.per_titles));
        dayTab.setOnClickListener(this);
        monthTab.setOnClickListener(this);
        yearTab.setOnClickListener(this);
        historyTab.setOnClickListener(this);
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        getLayoutInflater();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Four separate instances of one layout; page index 0..3 matches chartType, so bindTabView
        // finds the same view ids in each.
        View dayView = layoutInflater.inflate(R.layout.graph_view, null);
        View monthView = layoutInflater.inflate(R.layout.graph_view, null);
        View yearView = layoutInflater.inflate(R.layout.graph_view, null);
        View historyView = layoutInflater.inflate(R.layout.graph_view, null);
        pages.clear();
        pages.add(dayView);
        pages.add(monthView);
        pages.add(yearView);
        pages.add(historyView);
        PerformancePagerAdapter pagerAdapter = new PerformancePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        PageChangeListener pageChangeListener = new PageChangeListener();
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume quits the previous handler thread and starts a new one. The loader is posted
        // through bindTabView below, after the progress dialog is shown.
        if (workHandler != null) {
            workHandler.getLooper().quit();
        }
        HandlerThread thread = new HandlerThread("perform");
        thread.start();
        Looper looper = thread.getLooper();
        if (looper != null) {
            workHandler = new Handler(looper);
        }
        // Any previous dialog is hidden before the new one is shown; updateChart hides it once the
        // load has been drawn.
        ProgressUtil.hideProgress();
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        MyApplication.setCanSend(true);
        // Rebinds the page that matches chartType, which also posts the loader on the new
        // workHandler.
        if (chartType == 0) {
            bindTabView(pages.get(0));
        } else if (1 == chartType) {
            bindTabView(pages.get(1));
        } else if (2 == chartType) {
            bindTabView(pages.get(2));
        } else if (3 == chartType) {
            bindTabView(pages.get(3));
        }
    }

    /**
     * Taps are ignored until message 110 restores clickable, 500 ms after the last accepted tap.
     */
    @Override
    public void onClick(View v) {
        if (!clickable) {
            return;
        }
        clickable = false;
        if (uiHandler != null) {
            uiHandler.removeMessages(110);
            uiHandler.sendEmptyMessageDelayed(110, 500);
        }
        int i = v.getId();
        // Tab clicks only move the pager; the load itself is started by onPageSelected.
        if (i == R.id.day_layout) {
            viewPager.setCurrentItem(0);

        } else if (i == R.id.mouth_layout) {
            viewPager.setCurrentItem(1);

        } else if (i == R.id.year_layout) {
            viewPager.setCurrentItem(2);

        } else if (i == R.id.history_layout) {
            viewPager.setCurrentItem(3);

        } else if (i == R.id.back_bt) {
            finish();
        } else if (i == R.id.skip_layout) {

            // Refresh shows the progress dialog and requeues the loader for the current period and
            // dates.
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
            workHandler.removeCallbacks(dataLoader);
            workHandler.post(dataLoader);
        } else if (i == R.id.select_date_bt) {
            int year = 0, month = 0, day = 0;

            // Each of the first three tabs opens a new dialog prefilled with its own stored date;
            // history has no branch here, since bindTabView hides its date row.
            if (2 == chartType) {
                dateDialog = null;
                year = yearYear;
                month = yearMonth;
                day = yearDay;
            } else if (1 == chartType) {
                dateDialog = null;
                year = monthYear;
                month = monthMonth;
                day = monthDay;
            } else if (chartType == 0) {
                dateDialog = null;
                year = dayYear;
                month = dayMonth;
                day = dayDay;
            }
            if (dateDialog == null) {

                int dialogStyle = MyApplication.getDialogStyle();
                // The dialog's years run from 24 years before the device year up to the device
                // year.
                dateDialog = new DatePickerDialog(PerformanceActivity.this, year, month, day,
                        11, currentYear - 24, currentYear, -1, dialogStyle);
                dateDialog.setConfirmListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog text is expected as "y-m-d"; the parts go into the current
                        // tab's date fields, the label is set, and the requeued loader builds
                        // dateText from those fields.
                        String[] date = dateDialog.getDateString().split("-");

                        int setYear = Integer.parseInt(date[0]);
                        int setMonth = Integer.parseInt(date[1]);
                        int setDay = Integer.parseInt(date[2]);

                        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
                        if (2 == chartType) {
                            yearYear = setYear;
                            yearMonth = setMonth;
                            yearDay = setDay;
                            selectedDateText.setText(yearYear + "");
                            workHandler.removeCallbacks(dataLoader);
                            workHandler.post(dataLoader);
                        } else if (1 == chartType) {
                            monthYear = setYear;
                            monthMonth = setMonth;
                            monthDay = setDay;
                            if (monthMonth > 9) {
                                selectedDateText.setText(monthYear + "-" + monthMonth);
                            } else {
                                selectedDateText.setText(monthYear + "-0" + monthMonth);
                            }
                            workHandler.removeCallbacks(dataLoader);
                            workHandler.post(dataLoader);
                        } else if (chartType == 0) {
                            dayYear = setYear;
                            dayMonth = setMonth;
                            dayDay = setDay;
                            String selectTime = dayYear + "-";
                            if (dayMonth > 9) {
                                selectTime = selectTime + dayMonth + "-";
                            } else {
                                selectTime = selectTime + "0" + dayMonth + "-";
                            }
                            if (dayDay > 9) {
                                selectTime = selectTime + dayDay;
                            } else {
                                selectTime = selectTime + "0" + dayDay;
                            }
                            selectedDateText.setText(selectTime);
                            workHandler.removeCallbacks(dataLoader);
                            workHandler.post(dataLoader);
                        }
                    }
                });
                dateDialog.setBackListener(noOpClickListener);
                dateDialog.show();
                // After show, pickers 2 and 3 are hidden for the year tab and picker 3 for the
                // month tab.
                if (2 == chartType) {
                    dateDialog.hidePicker(2);
                    dateDialog.hidePicker(3);
                } else if (1 == chartType) {
                    dateDialog.hidePicker(3);
                }
            } else {
                if (dateDialog.isShowing()) {
                    dateDialog.dismiss();
                } else {
                    dateDialog.show();
                }
            }
        }
    }

    /**
     * Appends the reader's records for the given series and bounds; a null result leaves the list
     * as it was.
     */
    private void loadRecords(List<PropertyData> list, String dayfirstSerial, String daylastSerial, long startTimeNum, long endTimeNum, int indexOfValue) {
        PerformanceReader reader = new PerformanceReader();
        List<PropertyData> records = reader.readPerformance(indexOfValue, startTimeNum, endTimeNum);
        if (records != null) {
            list.addAll(records);
        }
    }

    /**
     * Points the shared page fields at the given page, resets the error flag and total, highlights
     * the selected tab, and requeues the loader. It needs workHandler, which onResume creates.
     */
    private void bindTabView(View v) {
        hasError = false;
        totalEnergy = 0;
        chartLayout = (LinearLayout) v.findViewById(R.id.chart_layout);
        columnarLayout = (LinearLayout) v.findViewById(R.id.columnar_layout);
        selectedDateText = (TextView) v.findViewById(R.id.select_data_tx);
        selectDateButton = (ImageView) v.findViewById(R.id.select_date_bt);
        // In not-connected mode the date button uses a different drawable.
        if (!MyApplication.isConnectFlag()) {
            selectDateButton.setBackgroundResource(R.drawable.date_selecter_new);
        }

        chartTitleView = (TextView) v.findViewById(R.id.perform_chart_title);
        selectDateButton.setOnClickListener(PerformanceActivity.this);
        if (2 == chartType) {
            // The year label first shows the device year; message 1 from updateDate later replaces
            // it with dateText.
            if (currentYear != 0) {
                selectedDateText.setText(currentYear + "");
            }
            dayTab.setBackgroundResource(R.color.color_light_gray);
            monthTab.setBackgroundResource(R.color.color_light_gray);
            yearTab.setBackgroundResource(R.color.color_setting);
            historyTab.setBackgroundResource(R.color.color_light_gray);
            yearTab.setTextColor(Color.WHITE);
            historyTab.setTextColor(Color.GRAY);
            dayTab.setTextColor(Color.GRAY);
            monthTab.setTextColor(Color.GRAY);
            divider1.setBackgroundResource(R.color.color_gray);
            divider2.setBackgroundResource(R.color.color_transparence);
            workHandler.removeCallbacks(dataLoader);
            workHandler.post(dataLoader);

        } else if (1 == chartType) {
            showMonthLabel();
            dayTab.setBackgroundResource(R.color.color_light_gray);
            monthTab.setBackgroundResource(R.color.color_setting);
            yearTab.setBackgroundResource(R.color.color_light_gray);
            historyTab.setBackgroundResource(R.color.color_light_gray);
            monthTab.setTextColor(Color.WHITE);
            historyTab.setTextColor(Color.GRAY);
            yearTab.setTextColor(Color.GRAY);
            dayTab.setTextColor(Color.GRAY);
            divider1.setBackgroundResource(R.color.color_transparence);
            divider2.setBackgroundResource(R.color.color_transparence);
            workHandler.removeCallbacks(dataLoader);
            workHandler.post(dataLoader);
        } else if (chartType == 0) {
            showDayLabel();
            dayTab.setBackgroundResource(R.color.color_setting);
            monthTab.setBackgroundResource(R.color.color_light_gray);
            yearTab.setBackgroundResource(R.color.color_light_gray);
            historyTab.setBackgroundResource(R.color.color_light_gray);
            dayTab.setTextColor(Color.WHITE);
            historyTab.setTextColor(Color.GRAY);
            monthTab.setTextColor(Color.GRAY);
            yearTab.setTextColor(Color.GRAY);
            divider1.setBackgroundResource(R.color.color_transparence);
            divider2.setBackgroundResource(R.color.color_gray);
            workHandler.removeCallbacks(dataLoader);
            workHandler.post(dataLoader);
        } else if (3 == chartType) {
            // History has no date choice, so the page's top date row is hidden.
            RelativeLayout topLay = (RelativeLayout) v.findViewById(R.id.top_time_layout);
            topLay.setVisibility(View.GONE);
            dayTab.setBackgroundResource(R.color.color_light_gray);
            monthTab.setBackgroundResource(R.color.color_light_gray);
            yearTab.setBackgroundResource(R.color.color_light_gray);
            historyTab.setBackgroundResource(R.color.color_setting);
            historyTab.setTextColor(Color.WHITE);
            yearTab.setTextColor(Color.GRAY);
            dayTab.setTextColor(Color.GRAY);
            monthTab.setTextColor(Color.GRAY);
            divider1.setBackgroundResource(R.color.color_gray);
            divider2.setBackgroundResource(R.color.color_gray);
            divider3.setBackgroundResource(R.color.color_transparence);
            workHandler.removeCallbacks(dataLoader);
            workHandler.post(dataLoader);
        }
    }

    /**
     * Shows the device date as "yyyy-MM" with a zero-padded month, so month 3 gives "-03"; nothing
     * is set before a load has filled currentYear.
     */
    private void showMonthLabel() {
        String setTime = "";
        if (currentMonth > 9) {
            setTime = currentYear + "-" + currentMonth;
        } else {
            setTime = currentYear + "-0" + currentMonth;
        }
        if (currentYear != 0) {
            selectedDateText.setText(setTime);
        }
    }

    /**
     * Same for the day label, padding both month and day into "yyyy-MM-dd".
     */
    private void showDayLabel() {
        String selectTime = currentYear + "-";
        if (currentMonth > 9) {
            selectTime = selectTime + currentMonth + "-";
        } else {
            selectTime = selectTime + "0" + currentMonth + "-";
        }
        if (currentDay > 9) {
            selectTime = selectTime + currentDay;
        } else {
            selectTime = selectTime + "0" + currentDay;
        }
        if (currentYear != 0) {
            selectedDateText.setText(selectTime);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Pending UI messages are dropped and uiHandler is nulled, so a load still running skips
        // its sends; then the worker looper is quit and the page views released.
        if (uiHandler != null) {
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(110);
            uiHandler.removeMessages(111);
            uiHandler.removeMessages(11);
            uiHandler = null;
        }
        if (workHandler != null) {
            workHandler.removeCallbacks(dataLoader);
            workHandler.getLooper().quit();
            workHandler = null;
        }
        selectedDateText = null;
        divider1 = null;
        divider2 = null;
        selectDateButton = null;
        refreshButton = null;
        dayTab = null;
        monthTab = null;
        yearTab = null;
        titleView = null;
        backButton = null;
        viewPager = null;
        dateDialog = null;
        chartTitleView = null;
        columnarLayout = null;
        chartLayout = null;
    }

    // true when the device time is right at a full hour
    private boolean isWholePoint(String nowTimeStr) {
        boolean wholePoint = false;
        // "14:00:00" and "14:00:01" match, "14:00:02" does not: minutes must be zero and the
        // seconds 0 or 1.
        if (nowTimeStr.contains(":00:00") || nowTimeStr.contains(":00:01")) {
            wholePoint = true;
            LogUtils.logInfo("isWholePoint true");
        }
        return wholePoint;
    }

    /**
     * Keeps all four page views in pages and adds or removes them by position; isViewFromObject
     * compares identity because instantiateItem returns the view itself.
     */
    private class PerformancePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            try {
                ((ViewPager) container).removeView(pages.get(position));
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logInfo("performance destroyItem " + e.getMessage());
            }
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            try {
                ((ViewPager) container).addView(pages.get(position));
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logInfo("performance instantiateItem" + e.getMessage());
            }
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Selecting a page stops the pager intercepting touches now and again 500 ms later
            // through message 111.
            viewPager.requestDisallowInterceptTouchEvent(true);
            if (uiHandler != null) {
                uiHandler.removeMessages(111);
                uiHandler.sendEmptyMessageDelayed(111, 500);
            }
            try {
                View view = pages.get(position);

                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
                // Clearing all three tab years makes updateDate reseed the day, month and year
                // dates from the device date on the next load, so a date picked on a tab is
                // dropped.
                dayYear = 0;
                monthYear = 0;
                yearYear = 0;
                // chartType takes the page index before bindTabView, which reads it to style the
                // tabs; the loader reads it for the query.
                if (position == 0) {
                    chartType = position;
                    bindTabView(view);
                } else if (1 == position) {
                    chartType = position;
                    bindTabView(view);
                } else if (2 == position) {
                    chartType = position;
                    bindTabView(view);
                } else if (3 == position) {
                    chartType = position;
                    bindTabView(view);
                }
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logInfo("performance onPageSelected" + e.getMessage());
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

    }

}
