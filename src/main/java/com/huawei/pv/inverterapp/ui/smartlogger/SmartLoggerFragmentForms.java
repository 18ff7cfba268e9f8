/*
 * Shows a solar plant's energy yield on four swipeable pages: day (hourly), month (daily), year
 * (monthly) and a 25-year history. Each page gets a bar chart, a value table and a title with the
 * total, CO2 figure and income. onCreateView or loadData builds the pages, and initPage binds the
 * visible page's views and calls scheduleDataTask. DataLoadTask.run then waits for other fragments
 * to go idle, reads device time, price and CO2 ratio, builds an empty series, merges downloaded
 * records and overwrites the current slot with a live register value. It posts message 0, and the
 * handler calls refreshChart to draw. The task fills the shared values, keys, labels, dateString
 * and chartType fields, which the drawing code reads afterwards.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.chart.ChartFactory;
import com.huawei.pv.inverterapp.chart.bar.BarChartBuilder;
import com.huawei.pv.inverterapp.chart.bar.BarChartConfig;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.update.DeviceInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.update.PropertyData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.util.CurrencyUtil;
import com.huawei.pv.inverterapp.util.DensityUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Fragment for performance
 *
 */
public class SmartLoggerFragmentForms extends BaseFragment implements View.OnClickListener {
    /**
     * Inflated once, by whichever of onCreateView or loadData runs first, and then reused, so the
     * tab views bound in bindChildViews stay valid across view recreation.
     */
    private View rootView = null;

    /**
     * Set by drawStatisticsChart when any scaled history value is non-zero. updateResultView reads
     * it on the history page to choose between a single zero row and the full 25-row table, so
     * drawWithValues must run before updateResultView.
     */
    private boolean hasData = false;

    /**
     * First key of the all-zero history chart. drawEmptyChart reseeds it from dateString and
     * increments it once per bar, so after a call it holds the key after the last bar.
     */
    private int startValue = 0;

    /**
     * Index of the active page and also the ViewPager position: 0 day, 1 month, 2 year, 3 history.
     * Every drawing, loading and date-picker switch branches on it.
     */
    private int chartType = 0;

    private ScreenAdapter layoutHelper = null;

    private TextView dateText = null;

    private TextView dividerOne = null;

    private TextView dividerTwo = null;

    private TextView dividerThree = null;

    private ImageView dateButton = null;

    private TextView monthTab = null;

    private TextView dayTab = null;

    private TextView yearTab = null;

    private ViewPager viewPager = null;

    private TextView titleText = null;

    private LinearLayout columnarLayout = null;

    private LinearLayout chartLayout = null;

    /**
     * Date chosen for the day page. The history page also passes these fields to the date picker.
     * parseDateRange seeds them with the device date when all three year fields are zero.
     */
    private int selectedYear = 0;

    private int selectedMonth = 0;

    private int selectedDay = 0;

    /**
     * Date chosen for the month page. Only the year and month feed dateString, as "year-MM".
     */
    private int pickedYear = 0;

    private int pickedMonth = 0;

    private int pickedDay = 0;

    /**
     * Date chosen for the year page. Only the year feeds dateString.
     */
    private int yearPickedYear = 0;

    private int yearPickedMonth = 0;

    private int yearPickedDay = 0;

    /**
     * Device date parsed by parseDateRange on each load. The picker uses it to reject future month
     * and day choices, and initPage and the title helpers use it for the default date text. Zero
     * means no load has parsed a date yet.
     */
    private int currentYear = 0;

    private int currentMonth = 0;

    private int currentDay = 0;

    /**
     * Static, so one picker instance is shared by every instance of this fragment. setDialog and
     * dismissDialog let other code replace or close it.
     */
    private static DatePickerDialog dialog = null;

    private BarChart barChart = null;

    /**
     * Multiplier from total energy to the CO2 figure in kg. The initializer is replaced on every
     * load by DeviceCapabilityService.getCo2Ratio, and a value of zero makes the title show "--"
     * instead of a number.
     */
    private double energyFactor = 0.997;

    /**
     * Parallel series filled by initSeries with equal lengths. values holds one energy amount per
     * slot, keys the slot number (hour, day, month or year) that mergeRecords matches records
     * against, and labels the table text for each slot.
     */
    private double[] values = {};

    private Integer[] keys = {};

    private String[] labels = {};

    /**
     * Axis unit text ("h", "day", "month" or "year") set by initSeries. DataLoadTask.run clears it
     * first, and updateResultView shows it beside the chart.
     */
    private String axisUnit = "";

    private ArrayList<View> pageViews = new ArrayList<View>();

    /**
     * Debounce flag for onClick. It is cleared on a click and set again when handler message 110
     * arrives 500 ms later.
     */
    private boolean clickEnabled = true;

    /**
     * When true, the title total and the table rows show 0.00 and a load-error toast is shown. The
     * task resets it to false once a record list is parsed.
     */
    private boolean noData = false;

    /**
     * Record-type code passed to ResponseParser.parsePropertyData: 1 day, 2 month, 3 year and 6
     * history, chosen in the task's switch.
     */
    private int queryType = 0;

    /**
     * Guard that stops scheduleDataTask from queuing a second load while a task runs. The task
     * clears it in run and sets it again at the end of run, and refreshChart also sets it once
     * drawing finishes.
     */
    private boolean canRefresh = true;

    /**
     * Period shown on the current page ("year-MM-dd", "year-MM" or "year"), rebuilt by
     * parseDateRange. It is used for the date text, the query time range, the month labels and the
     * check that the shown period contains the device's current time.
     */
    private String dateString = "";

    /**
     * Set on the first onCreateView. loadData returns early until it is set, so lazy loading
     * cannot run before the root view exists.
     */
    private boolean initialized = false;

    /**
     * Rounded energy total of the last table build. It is kept as a field so the CO2 and income
     * lines can multiply it after the title total is written.
     */
    private double total = 0.0;

    /**
     * A Handler created without a looper argument binds to the creating thread's looper, so every
     * redraw and dialog started from handleMessage runs there. Code 0 redraws, 10 restarts the
     * load, 11 redraws and reports a busy device, 110 ends the click debounce, and 111 lets the
     * pager intercept touches again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    refreshChart();
                    break;
                // Cancels any running load before queuing a new one. Because scheduleDataTask
                // checks canRefresh, the reload is skipped if the cancelled task has not yet reset
                // that flag.
                case 10:
                    LogUtils.logInfo("reSend to get time");
                    if (dataTask != null) {
                        dataTask.cancelFuture(true);
                        dataTask = null;
                    }
                    scheduleDataTask();
                    break;
                // Posted by the load task when the device reports busy. It redraws the zeroed
                // series the task just built and then shows the busy dialog over the current
                // activity.
                case 11:
                    handler.sendEmptyMessage(0);
                    DeviceCapabilityService.showProgressDialog(InverterConfig.getCurrentActivity(),
                            getString(R.string.device_is_busy));
                    break;
                case 110: // double click case
                    clickEnabled = true;
                    break;
                case 111: // page over scroll
                    viewPager.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Last task created by scheduleDataTask. It is kept so message 10 and onDestroy can cancel it.
     */
    private DataLoadTask dataTask;

    private TextView historyTab;

    public static void setDialog(DatePickerDialog d) {
        dialog = d;
    }

    /**
     * Unit caption drawn above the chart. chooseUnitScale rewrites it on every refresh, so the
     * initializer only shows until the first refresh.
     */
    String unitLabel = "kWh";

    /**
     * Register reader created fresh for each load in DataLoadTask.run. fillFromDevice uses it for
     * its single live read.
     */
    private RegisterReader2 session = null;

    /**
     * Picks the divisor and caption for chart bars. Any page except history, or any maximum below
     * 1000, keeps raw values with the R.string.ytitle caption. On the history page a maximum of
     * 2500 gives divisor 1000 with the MWh caption, so a bar of 2500 draws as 2.5. The GWh and TWh
     * bands follow the same pattern at each further factor of 1000.
     */
    private double chooseUnitScale(double maxV) {
        double unit = 1000;
        if (maxV < 1000 || chartType != 3) {
            unitLabel = getString(R.string.ytitle);
            unit = 1;
        } else if (maxV >= 1000 && maxV < 1000000) {
            unitLabel = getString(R.string.unit_mwh);
        } else if (maxV >= 1000000 && maxV < 1000000000) {
            unitLabel = getString(R.string.unit_gwh);
            unit = 1000000;
        } else {
            unitLabel = getString(R.string.unit_twh);
            unit = 1000000000;
        }

        return unit;
    }

    /**
     * Runs on the handler's thread after a load. It clamps the series, scales it for the chart,
     * draws, rebuilds the table and title, and then clears the busy state so the next page switch
     * or date pick can load again.
     */
    private void refreshChart() {
        LogUtils.logInfo("sunccess form update_msg..");
        String[] titles = new String[]{getResources().getString(R.string.per_titles)};
        double[] calValues = new double[values.length];
        try {
            double maxV = 0;
            // Negative values are overwritten with zero in the shared values array itself, so the
            // table built afterwards also shows zero for them. The maximum is taken after
            // clamping.
            for (int i = 0; i < labels.length; i++) {
                if (values[i] < 0) {
                    values[i] = 0;
                }
                if (values[i] > maxV) {
                    maxV = values[i];
                }
            }

            // chooseUnitScale is re-evaluated for each element with the same maximum, so every
            // element gets the same divisor and unitLabel ends in the same state. If an exception
            // fires here, the rest of calValues stays zero and is still drawn.
            for (int i = 0; i < labels.length; i++) {
                calValues[i] = (values[i] / chooseUnitScale(maxV));
            }
        } catch (Exception e) {
            LogUtils.logInfo("check snr data exception:" + e.getMessage());
        }

        // Only the history branch of drawWithValues uses the scaled copy. The day, month and year
        // charts draw the clamped raw values, which for those pages equal calValues anyway because
        // the divisor is 1.
        drawWithValues(calValues);

        updateResultView();
        // Reopening the load guard here, as well as at the end of the task, means a load whose
        // task already finished is not blocked by a flag the redraw cleared.
        canRefresh = true;
        ProgressUtil.hideProgress();
    }

    /**
     * Builds the chart object for the current page into the barChart field. Exceptions thrown
     * while building are logged, and barChart keeps whatever the last successful build or the task
     * reset left, which updateResultView then attaches or skips.
     */
    @SuppressLint("UseSparseArrays")
    private void drawWithValues(double[] calValues) {
        try {
            if (chartType == 0) {
                drawDayChart();
            } else if (chartType == 1 || chartType == 2) {
                drawMonthChart();
            } else {
                drawStatisticsChart(calValues);
            }
        } catch (Exception e) {
            LogUtils.logNotice("handler Exception Performance-draw:" + e.getMessage());
        }
    }

    /**
     * Statistics chart.
     *
     * @param calValues
     */
    private void drawStatisticsChart(double[] calValues) {
        // Finds the first non-zero history year so leading empty years are not drawn. With keys
        // running from Y-24 to Y and the first non-zero at index 20, the chart gets five real bars
        // keyed Y-4 to Y.
        int posNoData = 0;
        hasData = false;
        for (int i = 0; i < calValues.length; i++) {
            if (calValues[i] != 0) {
                hasData = true;
                posNoData = i;
                break;
            }
        }
        if (hasData) {
            // The trailing slice is padded back to 25 bars. In the example above, indices 5 to 24
            // become zero bars keyed Y+1 to Y+20, continuing by one from the last real key, so the
            // bar count and the label stride stay fixed.
            double[] drawData = Arrays.copyOfRange(calValues, posNoData, calValues.length);
            Integer[] dateKeys = Arrays.copyOfRange(keys, posNoData, keys.length);
            double[] fixedData = new double[25];
            for (int i = 0; i < fixedData.length; i++) {
                if (i <= drawData.length - 1) {
                    fixedData[i] = drawData[i];
                } else {
                    fixedData[i] = 0;
                }
            }
            Integer[] fixedKeys = new Integer[25];
            // Keys are boxed Integers filled by initSeries. Unboxing a null here would throw
            // inside the caller's try block and end the draw.
            int localKeys = dateKeys[dateKeys.length - 1];
            for (int i = 0; i < fixedKeys.length; i++) {
                if (i <= dateKeys.length - 1) {
                    fixedKeys[i] = dateKeys[i];
                } else {
                    fixedKeys[i] = ++localKeys;
                }
            }
            drawBarChart(fixedKeys, fixedData);
        } else {
            drawEmptyChart();
        }
    }

    /**
     * Empty chart.
     */
    private void drawEmptyChart() {
        // Draws 26 zero bars for a history page with no data. On that page dateString holds the
        // current year, so the keys run from Y to Y+25. If dateString is null, the keys continue
        // from the startValue left by the previous call.
        double fixedData[] = new double[26];
        Integer fixedKeys[] = new Integer[26];
        for (int i = 0; i < fixedData.length; i++) {
            fixedData[i] = 0;
        }
        if (dateString != null) {
            startValue = Integer.parseInt(dateString);
        }
        for (int i = 0; i < fixedKeys.length; i++) {
            fixedKeys[i] = startValue++;
        }
        drawBarChart(fixedKeys, fixedData);
    }

    /**
     * barChart
     *
     * @param calKeys
     * @param calValues
     */
    private void drawBarChart(Integer[] calKeys, double[] calValues) {
        // Shared renderer for the history chart, both the data and empty variants. The label
        // offset is one below the first key, the maximum is the last key, and with more than 24
        // keys every fourth key from index 0 to 24 is passed as seven stack values. Callers pass
        // 25 or 26 keys, so that branch is taken for each of them.
        BarChartConfig customConfigNew = new BarChartConfig();
        customConfigNew.setValueColor(getResources().getColor(R.color.color_blue));
        customConfigNew.setValueFormat(getString(R.string.energy_energy));
        customConfigNew.setBarAlpha(0.5F);
        customConfigNew.setShowValues(true);

        customConfigNew.setLabelOffset((float) (calKeys[0] - 1));
        customConfigNew.setMaxValue(calKeys[calKeys.length - 1]);

        if (calKeys.length > 24) {
            customConfigNew.setStackValues(new float[]{calKeys[0], calKeys[4], calKeys[8], calKeys[12],
                    calKeys[16], calKeys[20], calKeys[24]});
        }

        // Builder type 1 from ChartFactory is cast to BarChartBuilder here and in the other draw
        // methods. The finished chart is only stored; updateResultView attaches it to the layout.
        BarChartBuilder barChartBuilder = (BarChartBuilder) ChartFactory.getInstance().createBuilder(1);
        barChart = (BarChart) barChartBuilder.createChart(getContext()).setIntegerData(calKeys, calValues)
                .setOptions(customConfigNew).getChart();
    }

    /**
     * barChart
     */
    private void drawDayChart() {
        // Day page chart with hourly bars. The 24 hourly slots are extended by two empty slots
        // before drawing, and custom rendering is turned off for this page only.
        BarChartConfig customConfig = new BarChartConfig();
        customConfig.setValueColor(getResources().getColor(R.color.color_blue));
        customConfig.setValueFormat(getString(R.string.energy_energy));

        Integer[] configKeys = padKeys();
        double[] configValues = padValues();

        // Granularity is half the padded key count: 24 hours padded to 26 keys gives 13.
        customConfig.setXLabelGranularity(configKeys.length / 2);

        BarChartBuilder barChartBuilder = (BarChartBuilder) ChartFactory.getInstance().createBuilder(1);
        barChart = (BarChart) barChartBuilder.createChart(getContext()).setIntegerData(configKeys, configValues)
                .setOptions(customConfig).setCustomRendering(false).getChart();
    }

    /**
     * Returns keys with two extra trailing keys equal to the old length and the old length plus
     * one. For the 24 hourly keys 0 to 23 this adds 24 and 25, which keep counting on from the
     * real keys.
     */
    private Integer[] padKeys() {
        Integer[] fixedKeys = new Integer[keys.length + 2];
        for (int i = 0; i < keys.length; i++) {
            if (i < fixedKeys.length) {
                fixedKeys[i] = keys[i];
            }
        }
        fixedKeys[keys.length] = keys.length; // manually added
        fixedKeys[keys.length + 1] = keys.length + 1; // manually added

        return fixedKeys;
    }

    /**
     * Companion to padKeys that appends two zero values, so keys and values stay the same length.
     */
    private double[] padValues() {
        double[] fixedValues = new double[values.length + 2];
        for (int i = 0; i < values.length; i++) {
            if (i < fixedValues.length) {
                fixedValues[i] = values[i];
            }
        }
        fixedValues[values.length] = 0;
        fixedValues[values.length + 1] = 0;
        return fixedValues;
    }

    /**
     * drawMonthChart
     */
    private void drawMonthChart() {
        // Used for both the month and year pages. Only the bar alpha differs: 0.5 for month and
        // 0.3 for year. Values are hidden on the bars because these pages can have up to 31 of
        // them.
        BarChartConfig customConfig = new BarChartConfig();
        customConfig.setValueColor(getResources().getColor(R.color.color_blue));
        customConfig.setValueFormat(getString(R.string.energy_energy));
        // Granularity is a third of the slot count, for example 31 days gives 10 and 12 months
        // gives 4, using integer division.
        customConfig.setXLabelGranularity(keys.length / 3);
        if (1 == chartType) {
            customConfig.setBarAlpha(0.5F);
        } else {
            customConfig.setBarAlpha(0.3F);
        }
        customConfig.setShowValues(false);

        // chartLayout points at the current page's layout, bound by initPage. updateResultView
        // clears it again before rebuilding, so this early clear only matters if building fails.
        chartLayout.removeAllViews();
        // Getting the factory
        BarChartBuilder barChartBuilder = (BarChartBuilder) ChartFactory.getInstance().createBuilder(1);
        barChart = (BarChart) barChartBuilder.createChart(getContext()).setIntegerData(keys, values).setOptions(customConfig)
                .getChart();
    }

    /**
     * updateResultView update Result View
     */
    private void updateResultView() {
        // Rebuilds the current page's content in a fixed order: unit caption, chart with its axis
        // unit, header row, value rows, then the multi-line title. The whole build is skipped when
        // initPage has not yet bound chartLayout; the date text is set regardless.
        try {
            dateText.setText(dateString);
            // columnarLayout is cleared and refilled before it is re-added to chartLayout, so the
            // chart object from this refresh replaces any previous one.
            if (chartLayout != null) {
                chartLayout.removeAllViews();
                columnarLayout.removeAllViews();
                if (barChart != null) {
                    columnarLayout.addView(barChart);

                    LayoutParams layouParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

                    TextView unitTextView = new TextView(getActivity());
                    unitTextView.setTextSize(7);
                    unitTextView.setText(axisUnit);
                    unitTextView.setGravity(Gravity.BOTTOM);
                    unitTextView.setPadding(0, 0, 0, DensityUtil.dpToPx(getActivity(), 20));
                    columnarLayout.addView(unitTextView, layouParam);
                }

                // The 20 dp margins and paddings are converted to pixels with DensityUtil against
                // the current activity.
                LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                p.setMargins(DensityUtil.dpToPx(getActivity(), 20), 0, 0, 0);

                TextView unitText = new TextView(getActivity());
                unitText.setText(unitLabel); // with updated unitLabel
                unitText.setTextSize(7);
                chartLayout.addView(unitText, p);

                chartLayout.addView(columnarLayout);

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // First inflated row acts as the header. It keeps the text from its layout and
                // gets the blue background with white text so it stands apart from the data rows.
                View item = inflater.inflate(R.layout.perform_value_item, null);
                layoutHelper.adjustView(item);
                TextView time = (TextView) item.findViewById(R.id.perform_item_time);
                TextView value = (TextView) item.findViewById(R.id.perform_item_value);
                time.setBackgroundColor(Color.parseColor("#58B5e1"));
                value.setBackgroundColor(Color.parseColor("#58B5e1"));
                time.setTextColor(Color.parseColor("#FFFFFF"));
                value.setTextColor(Color.parseColor("#FFFFFF"));
                chartLayout.addView(item);

                double totalElectricity = 0.0;
                // Despite its name, hasValueMismatch is true when the value and label arrays match
                // and the page is not history. The day, month and year pages take this branch, and
                // the history page falls through to the two cases below.
                if (hasValueMismatch()) {
                    totalElectricity = addValueRows(inflater, item, totalElectricity);
                } else {
                    // A history page with no non-zero year, as decided by drawStatisticsChart in
                    // the same refresh, gets one row labelled with the current year and 0.00.
                    // Otherwise the 25-row table is built.
                    if (!hasData && 3 == chartType) {
                        View picItem = inflater.inflate(R.layout.perform_value_item, null);
                        TextView picTime = (TextView) picItem.findViewById(R.id.perform_item_time);
                        TextView picValue = (TextView) picItem.findViewById(R.id.perform_item_value);
                        if (dateString != null) {
                            picTime.setText(dateString);
                        }
                        picValue.setText("0.00");
                        picTime.setBackgroundColor(Color.parseColor("#F8F8F8"));
                        picValue.setBackgroundColor(Color.parseColor("#F8F8F8"));
                        chartLayout.addView(picItem);
                    } else if (hasData && 3 == chartType) {
                        totalElectricity = addEmptyRows(inflater, totalElectricity);
                    }
                }
                // Title line one holds the total in R.string.ytitle units. It is taken from the
                // rows summed above, or forced to 0.00 when noData is set, and the result is also
                // kept in the total field.
                StringBuffer titlesb = new StringBuffer();
                titlesb.append(getString(R.string.per_titles));
                if (noData) {
                    total = 0.0;
                    titlesb.append(": 0.00");
                    titlesb.append("(");
                    titlesb.append(getString(R.string.ytitle));
                    titlesb.append(")");
                } else {
                    // Rounded via roundTo with 2 before being stored, so the CO2 and income lines
                    // multiply the same figure the title shows.
                    totalElectricity = AttrRangeService.roundTo(totalElectricity, 2);
                    total = totalElectricity;
                    String totalTmp = NumberFormatUtil.formatWithPrecision(totalElectricity, 100);
                    titlesb.append(": ");
                    titlesb.append(totalTmp);
                    titlesb.append("(");
                    titlesb.append(getString(R.string.ytitle));
                    titlesb.append(")");
                }

                // CO2
                titlesb.append("\n");
                titlesb.append(getString(R.string.sl_co2_emission_reduction));
                titlesb.append(": ");
                // CO2 line: total times energyFactor, passed through roundTo with 3 and shown in
                // kg. A zero factor shows "--". With a total of 100.00 and factor 0.997 the line
                // shows the formatted 99.7.
                if (energyFactor == 0) {
                    titlesb.append("--");
                } else {
                    double co2 = 0d;
                    try {
                        co2 = AttrRangeService.roundTo(total * energyFactor, 3);
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("get totalElectricity NumberFormatException" + e.getMessage());
                        co2 = 0d;
                    }
                    String co2Str = NumberFormatUtil.formatWithPrecision(co2, 100);
                    titlesb.append(co2Str);
                    titlesb.append("(kg)");
                }

                // price
                double money = 0d;
                String priceStr = "";
                double priceValue = 0d;
                // The per-unit price is read back from the string that loadPrice stored through
                // MyApplication.setLoggerVersion. An unparseable string counts as zero.
                try {
                    priceValue = Double.parseDouble(MyApplication.getLoggerVersion());
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("" + e.toString());
                    priceValue = 0d;
                }
                // Income is total times price. A price of zero, which includes a failed register
                // read because loadPrice then stores "0.000", shows "--" instead of an amount.
                money = total * (priceValue);
                String unit = CurrencyUtil.getRegionUnit(getActivity());
                priceStr = String.valueOf(money);
                if (!priceStr.equalsIgnoreCase("NA")) {
                    priceStr = NumberFormatUtil.formatIfNumeric(priceStr, 10);
                }

                if (priceValue == 0.0) {
                    titlesb.append("\n");
                    titlesb.append(getString(R.string.income));
                    titlesb.append(": --");
                } else {
                    titlesb.append("\n");
                    titlesb.append(getString(R.string.income));
                    titlesb.append(": ");
                    titlesb.append(priceStr);
                    titlesb.append(unit);
                }

                titleText.setText(titlesb.toString());
            }

            // The toast is shown after the title is built, so the zeroed title is visible behind
            // it.
            if (noData) {
                int msg = R.string.get_error_msg;
                ToastUtil.showToast(getResources().getString(msg));
            }
        } catch (Resources.NotFoundException e) {
            LogUtils.logInfo("performance add view exception:" + e.getMessage());
        }

    }

    /**
     * True only for a non-null values array whose length equals labels and a page other than
     * history. updateResultView uses it to choose the plain row builder.
     */
    private boolean hasValueMismatch() {
        return values != null && values.length == labels.length && (3 != chartType);
    }

    /**
     * Normal fill rows view
     */
    private double addValueRows(LayoutInflater inflater, View item, double totalElectricity) {
        // Builds one table row per label and adds each value to the running total it returns.
        // Negative values are clamped to zero first, as refreshChart also does. When noData is set
        // the rows show 0.00 and nothing is added to the total.
        for (int i = 0; i < labels.length; i++) {
            if (values[i] < 0) {
                values[i] = 0;
            }
            View currentitem = inflater.inflate(R.layout.perform_value_item, null);

            layoutHelper.adjustView(currentitem);

            TextView currentTime = (TextView) currentitem.findViewById(R.id.perform_item_time);
            TextView currentValue = (TextView) currentitem.findViewById(R.id.perform_item_value);
            if (3 == chartType) {
                currentTime.setText(labels[labels.length - i - 1]);
            } else {
                currentTime.setText(labels[i]);
            }
            if (noData) {
                currentValue.setText("0.00");
            } else {
                if (3 == chartType) {
                    int reversedIndex = labels.length - i - 1;
                    currentValue.setText(NumberFormatUtil.formatWithPrecision(values[reversedIndex], 100));
                    totalElectricity += values[reversedIndex];
                } else {
                    currentValue.setText(NumberFormatUtil.formatWithPrecision(values[i], 100));
                    totalElectricity += values[i];
                }
            }

            // Odd rows get a light grey background for striping. Even rows keep the layout's
            // default.
            if (1 == i % 2) {
                currentTime.setBackgroundColor(Color.parseColor("#F8F8F8"));
                currentValue.setBackgroundColor(Color.parseColor("#F8F8F8"));
            }
            chartLayout.addView(currentitem);
        }
        return totalElectricity;
    }

    /**
     * History rows, newest year first, padded to 25 rows
     */
    private double addEmptyRows(LayoutInflater inflater, double totalElectricity) {
        // Builds the 25-row history table, newest year first, and returns the running total plus
        // the sum of all 25 values. showButTime starts at the last key, which initSeries sets to
        // the current year.
        int showHisTim = 0;
        int showButTime = 0;
        if (values != null) {
            for (int str = values.length - 1; str >= 0; str--) {
                if (0 != values[str]) {
                    showHisTim = str;
                    break;
                }
            }

            if (keys != null) {
                showButTime = keys[keys.length - 1];
            }
            LogUtils.logInfo("showButTime=" + showButTime + "---showHisTim=" + showHisTim);
        }

        double[] tmpValues = new double[25];

        if (values != null) {
            // Reverses a copy so the shared values array keeps its ascending order for the chart.
            // Index 0 of the copy then holds the current year's value.
            double[] dstValues = Arrays.copyOfRange(values, 0, values.length);
            for (int i = 0; i < dstValues.length / 2; i++) {
                double temp = dstValues[i];
                dstValues[i] = dstValues[dstValues.length - 1 - i];
                dstValues[dstValues.length - 1 - i] = temp;
            }

            // Pads or truncates the reversed copy to exactly 25 entries, so the row loop below
            // never reads past it.
            for (int i = 0; i < tmpValues.length; i++) {
                if (i <= dstValues.length - 1) {
                    tmpValues[i] = dstValues[i];
                } else {
                    tmpValues[i] = 0;
                }
            }

            // Row i is labelled with the current year minus i. For example, row 0 shows Y with the
            // reversed value at index 0, and row 24 shows Y-24.
            for (int i = 0; i < 25; i++) {
                View currentitem = inflater.inflate(R.layout.perform_value_item, null);
                TextView currentTime = (TextView) currentitem.findViewById(R.id.perform_item_time);
                TextView currentValue = (TextView) currentitem.findViewById(R.id.perform_item_value);
                currentTime.setText(String.valueOf(showButTime));
                currentValue.setText(NumberFormatUtil.formatWithPrecision(tmpValues[i], 100));

                totalElectricity += tmpValues[i];

                if (1 == i % 2) {
                    currentTime.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    currentValue.setBackgroundColor(Color.parseColor("#F8F8F8"));
                }
                showButTime--;

                chartLayout.addView(currentitem);
            }
        }
        return totalElectricity;
    }

    private void loadPrice() {

        // Reads one register through the shared connection manager and stores its data string
        // through MyApplication.setLoggerVersion. updateResultView later parses that string as the
        // income price. On a null or failed result it stores "0.000", which shows as "--".
        RegisterData priceData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(

                getActivity(), 41121, 2, 2, 1000);

        if (priceData != null && priceData.isSuccess()) {
            MyApplication.setLoggerVersion(priceData.getData());
        } else {
            MyApplication.setLoggerVersion("0.000");
        }
    }

    /**
     * loadInterval
     */
    private void loadInterval() {
        // Stores the register's data, parsed as an integer, through
        // MyApplication.setProtocolIndex, or 0 when the read returns null or fails.
        RegisterData interval = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(
                getActivity(), 41120, 1, 1, 1);
        if (interval != null && interval.isSuccess()) {
            MyApplication.setProtocolIndex(Integer.parseInt(interval.getData()));
        } else {
            MyApplication.setProtocolIndex(0);
        }
    }

    @Override
    protected void loadData() {
        LogUtils.logInfo("lazyLoad" + chartType);
        // Does nothing until onCreateView has marked the fragment initialized and BaseFragment
        // reports it visible, so pages are built only for the visible fragment.
        if (!initialized || !userVisible) {
            LogUtils.logInfo("lazyLoad  return");
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Covers the case where loadData runs before onCreateView has created the cached root
        // view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.smart_logger_forms, (ViewGroup) getActivity().findViewById(
                    R.id.viewPager), false);
            bindChildViews();
        }
        // Builds four fresh graph_view pages and a new adapter on every call. Each page's chart
        // and table views are bound later by initPage when that page is shown.
        View dayPage = inflater.inflate(R.layout.graph_view, null);
        View monthPage = inflater.inflate(R.layout.graph_view, null);
        View yearPage = inflater.inflate(R.layout.graph_view, null);
        View historyPage = inflater.inflate(R.layout.graph_view, null);

        if (pageViews != null) {
            pageViews.clear();
        } else {
            pageViews = new ArrayList<View>();
        }

        pageViews.add(dayPage);
        pageViews.add(monthPage);
        pageViews.add(yearPage);
        pageViews.add(historyPage);

        // Listener and adapter are replaced each time, so page selection always refers to the
        // pageViews list built just above.
        viewPager.setAdapter(new PerformancePagerAdapter());
        viewPager.setOnPageChangeListener(new PerformancePageChangeListener());
        LogUtils.logInfo("lazyLoad initiew end" + chartType);

        // Resets to the day page and clears all three selected years. parseDateRange then reseeds
        // every page's date from the device date on the coming load.
        chartType = 0;
        selectedYear = 0;
        pickedYear = 0;
        yearPickedYear = 0;
        LogUtils.logInfo("lazyLoad show" + chartType);
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);

        // Setting the adapter does not fire onPageSelected for the first page, so the day page is
        // initialized directly here.
        initPage(pageViews.get(0));
    }

    @Override
    protected void onHide() {
        super.onHide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logInfo("sfl  onCreateView ");

        // Reuses the root view across recreations, so tab bindings and state survive a view
        // rebuild.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.smart_logger_forms,
                    (ViewGroup) getActivity().findViewById(R.id.viewPager), false);
            bindChildViews();
        }
        // A view can only have one parent, so the cached root is detached from any previous
        // container before it is returned. removeAllViewsInLayout also removes that container's
        // other children.
        ViewGroup parent = (ViewGroup) rootView.getParent();

        if (parent != null) {
            parent.removeAllViewsInLayout();
        }

        // Layout scaling follows the activity's requested orientation. updateResultView uses the
        // chosen adapter to adjust each inflated row.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            layoutHelper = ScreenAdapter.getLandscape();
        } else {
            layoutHelper = ScreenAdapter.getPortrait();
        }

        // The first creation triggers loading exactly once. Later visibility changes go through
        // BaseFragment, which calls loadData.
        if (!initialized) {
            initialized = true;
            loadData();
        }

        return rootView;
    }

    private void bindChildViews() {
        // The view ids and field names cross over: monthTab is bound to R.id.day_layout and dayTab
        // to R.id.mouth_layout. initPage highlights accordingly, so a tab change needs both places
        // updated.
        monthTab = (TextView) rootView.findViewById(R.id.day_layout);
        dayTab = (TextView) rootView.findViewById(R.id.mouth_layout);
        yearTab = (TextView) rootView.findViewById(R.id.year_layout);
        historyTab = (TextView) rootView.findViewById(R.id.history_layout);

        dividerOne = (TextView) rootView.findViewById(R.id.divider_one);
        dividerTwo = (TextView) rootView.findViewById(R.id.divider_two);
        dividerThree = (TextView) rootView.findViewById(R.id.divider_three);

        viewPager = (ViewPager) rootView.findViewById(R.id.smart_per_viewpager);

        monthTab.setOnClickListener(this);
        dayTab.setOnClickListener(this);
        yearTab.setOnClickListener(this);
        historyTab.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores the current activity in InverterConfig, where the handler's busy dialog reads it.
        InverterConfig.setCurrentActivity(getActivity());
    }

    /**
     * PerformancePageChangeListener
     */
    private class PerformancePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            LogUtils.logInfo("onPageSelected" + chartType);
            // Blocks parent touch interception during the swipe and re-enables it through message
            // 111 after 500 ms. Removing any pending 111 first keeps quick swipes from restoring
            // it early.
            viewPager.requestDisallowInterceptTouchEvent(true);
            if (handler != null) {
                handler.removeMessages(111);
                handler.sendEmptyMessageDelayed(111, 500);
            }
            try {
                LogUtils.logInfo("onPageSelected show" + chartType + ProgressUtil.isShowing());
                if (!ProgressUtil.isShowing()) {
                    ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
                }

                // Clearing all three selected years makes parseDateRange reseed every page's date
                // from the device date, so switching pages drops any date picked earlier.
                selectedYear = 0;
                pickedYear = 0;
                yearPickedYear = 0;

                // The page position becomes chartType before initPage, because initPage and the
                // load task both branch on chartType.
                View v = pageViews.get(position);
                if (position == 0) {
                    chartType = position;
                    initPage(v);
                } else if (1 == position) {
                    chartType = position;
                    initPage(v);
                } else if (2 == position) {
                    chartType = position;
                    initPage(v);
                } else if (3 == position) {
                    chartType = position;
                    initPage(v);
                }
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logInfo("smartLoggerFragment onPageSelected:" + e.getMessage());
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * PerformancePagerAdapter
     */
    private class PerformancePagerAdapter extends PagerAdapter {
        /**
         * Removes the page view by position from the fixed pageViews list. A stale position after
         * the list is rebuilt is logged instead of thrown.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            try {
                ((ViewPager) container).removeView(pageViews.get(position));
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logInfo("sl_myPagerAdapter:" + e.getMessage());
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object item) {
            super.setPrimaryItem(container, position, item);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        /**
         * The page view itself is returned as the key object, which isViewFromObject compares by
         * identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            try {
                ((ViewPager) container).addView(pageViews.get(position));
            } catch (IndexOutOfBoundsException e) {
                LogUtils.logInfo("sl_myPagerAdapter:" + e.getMessage());
            }
            return pageViews.get(position);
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
            // No state is saved, so after restoration the adapter rebuilds from pageViews.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Static flag readable through isLoading. The load task sets it true after waiting for other
     * fragments and false when it ends or is interrupted.
     */
    private static boolean loading = false;

    public static boolean isLoading() {
        return loading;
    }

    public static void setLoading(boolean loading) {
        SmartLoggerFragmentForms.loading = loading;
    }

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the previous click are ignored. Message 110 sets the flag back.
        if (!clickEnabled) {
            return;
        }

        clickEnabled = false;
        if (handler != null) {
            handler.removeMessages(110);
            handler.sendEmptyMessageDelayed(110, 500);
        }
        int id = v.getId();

        // Tab clicks only move the pager. The page change listener then sets chartType and
        // initializes the page, so loading starts from onPageSelected.
        if (id == R.id.day_layout) {
            viewPager.setCurrentItem(0);
        } else if (id == R.id.mouth_layout) {
            viewPager.setCurrentItem(1);
        } else if (id == R.id.year_layout) {
            viewPager.setCurrentItem(2);
        } else if (id == R.id.history_layout) {
            viewPager.setCurrentItem(3);
        } else if (id == R.id.skip_layout) {
            // Replaces the current progress with one created with true as its second argument,
            // where the other calls pass false, and then starts a load directly.
            ProgressUtil.hideProgress();
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
            scheduleDataTask();
        } else if (id == R.id.select_date_bt) {
            int year = 0;
            int month = 0;
            int day = 0;
            // Each page type clears the shared dialog before building a new picker, and passes in
            // that page's remembered date. The history page uses the day page's date.
            if (2 == chartType) {
                setDialog(null);
                year = yearPickedYear;
                month = yearPickedMonth;
                day = yearPickedDay;
            } else if (1 == chartType) {
                setDialog(null);
                year = pickedYear;
                month = pickedMonth;
                day = pickedDay;
            } else if (chartType == 0) {
                setDialog(null);
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;
            } else if (3 == chartType) {
                setDialog(null);
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;
            }
            if (dialog == null) {
                int style = MyApplication.getDialogStyle();
                // The picker gets the remembered date plus currentYear-24 and currentYear, along
                // with further arguments passed unchanged and the application's dialog style.
                setDialog(new DatePickerDialog(getActivity(), year, month, day, 11, currentYear - 24, currentYear, -1, style));

                dialog.setConfirmListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The picker's date string is split on "-" as year, month and day. Only
                        // the fields of the current page type are updated below.
                        String[] date = dialog.getDateString().split("-");
                        int chooseYear = Integer.parseInt(date[0]);
                        int chooseMonth = Integer.parseInt(date[1]);
                        int chooseDay = Integer.parseInt(date[2]);
                        ProgressUtil.hideProgress();
                        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);

                        if (2 == chartType) {
                            yearPickedYear = chooseYear;
                            yearPickedMonth = chooseMonth;
                            yearPickedDay = chooseDay;
                            dateText.setText("" + yearPickedYear);
                        } else if (1 == chartType) {
                            // A month later than the current month of the current year is rejected
                            // with a hint. The stored month stays unchanged, so the reload below
                            // redraws the previous month.
                            if (chooseYear == currentYear && chooseMonth > currentMonth) {
                                ToastUtil.showDialog(getString(R.string.sl_performance_time_hint));
                                ProgressUtil.hideProgress();
                            } else {
                                pickedYear = chooseYear;
                                pickedMonth = chooseMonth;
                                pickedDay = chooseDay;
                                if (pickedMonth > 9) {
                                    dateText.setText(pickedYear + "-" + pickedMonth);
                                } else {
                                    dateText.setText(pickedYear + "-0" + pickedMonth);
                                }
                            }
                        } else if (chartType == 0) {
                            // Day choices after today are rejected in the same way. The local
                            // dateString shadows the field, which parseDateRange rebuilds from the
                            // selected fields when the load runs.
                            if ((chooseYear == currentYear && chooseMonth > currentMonth)
                                    || (chooseYear == currentYear && chooseMonth == currentMonth && chooseDay > currentDay)) {
                                ToastUtil.showDialog(getString(R.string.sl_performance_time_hint));
                                ProgressUtil.hideProgress();
                            } else {
                                selectedYear = chooseYear;
                                selectedMonth = chooseMonth;
                                selectedDay = chooseDay;
                                String dateString = selectedYear + "-";

                                if (selectedMonth > 9) {
                                    dateString += selectedMonth + "-";
                                } else {
                                    dateString += "0" + selectedMonth + "-";
                                }
                                if (selectedDay > 9) {
                                    dateString += selectedDay;
                                } else {
                                    dateString += "0" + selectedDay;
                                }
                                dateText.setText(dateString);
                            }
                        }
                        // Runs after both accepted and rejected choices. A rejected choice reloads
                        // the date that was already stored.
                        scheduleDataTask();
                    }
                });
                dialog.setBackListener(new EmptyDialogClickListener());
                dialog.show();
                // The year and history pages hide pickers 2 and 3, and the month page hides picker
                // 3. This happens after show(), once the dialog has been displayed.
                if (2 == chartType) {
                    dialog.hidePicker(2);
                    dialog.hidePicker(3);
                } else if (1 == chartType) {
                    dialog.hidePicker(3);
                } else if (3 == chartType) {
                    dialog.hidePicker(2);
                    dialog.hidePicker(3);
                }
            } else {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    dialog.show();
                }
            }
        }
    }

    private static class EmptyDialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

    }

    /**
     * Four interfaces were initialized by the factory interface
     *
     * @param v
     */
    private void initPage(View v) {
        LogUtils.logInfo("pageInitFun show" + chartType);
        // Rebinds the shared view fields to this page's views, so the next refresh draws into the
        // page just selected rather than into any other of the four pages.
        chartLayout = (LinearLayout) v.findViewById(R.id.chart_layout);
        columnarLayout = (LinearLayout) v.findViewById(R.id.columnar_layout);
        dateText = (TextView) v.findViewById(R.id.select_data_tx);
        dateButton = (ImageView) v.findViewById(R.id.select_date_bt);
        dateButton.setBackgroundResource(R.drawable.date_selecter_new);
        titleText = (TextView) v.findViewById(R.id.perform_chart_title);
        dateButton.setOnClickListener(this);

        // Tab highlighting differs for each page. Because of the crossed bindings, monthTab is
        // white on the day page and dayTab is white on the month page. The divider colours are
        // also set for each page.
        if (2 == chartType) {
            if (currentYear != 0) {
                dateText.setText("" + currentYear);
            }
            monthTab.setBackgroundResource(R.color.color_light_gray);
            dayTab.setBackgroundResource(R.color.color_light_gray);

            yearTab.setBackgroundResource(R.color.color_setting);

            historyTab.setBackgroundResource(R.color.color_light_gray);
            historyTab.setTextColor(Color.GRAY);
            yearTab.setTextColor(Color.WHITE);
            monthTab.setTextColor(Color.GRAY);
            dayTab.setTextColor(Color.GRAY);
            dividerOne.setBackgroundResource(R.color.color_gray);
            dividerTwo.setBackgroundResource(R.color.color_transparence);
            dividerThree.setBackgroundResource(R.color.color_transparence);
        } else if (1 == chartType) {
            refreshMonthTitle();

            monthTab.setBackgroundResource(R.color.color_light_gray);
            dayTab.setBackgroundResource(R.color.color_setting);
            yearTab.setBackgroundResource(R.color.color_light_gray);

            historyTab.setBackgroundResource(R.color.color_light_gray);
            historyTab.setTextColor(Color.GRAY);
            dayTab.setTextColor(Color.WHITE);
            yearTab.setTextColor(Color.GRAY);
            monthTab.setTextColor(Color.GRAY);
            dividerOne.setBackgroundResource(R.color.color_transparence);
            dividerTwo.setBackgroundResource(R.color.color_transparence);
            dividerThree.setBackgroundResource(R.color.color_gray);
        } else if (chartType == 0) {
            refreshDayTitle();
            monthTab.setBackgroundResource(R.color.color_setting);
            dayTab.setBackgroundResource(R.color.color_light_gray);
            yearTab.setBackgroundResource(R.color.color_light_gray);

            historyTab.setBackgroundResource(R.color.color_light_gray);
            historyTab.setTextColor(Color.GRAY);
            monthTab.setTextColor(Color.WHITE);
            dayTab.setTextColor(Color.GRAY);
            yearTab.setTextColor(Color.GRAY);
            dividerOne.setBackgroundResource(R.color.color_transparence);
            dividerTwo.setBackgroundResource(R.color.color_gray);
            dividerThree.setBackgroundResource(R.color.color_gray);
        } else if (3 == chartType) {
            // The history page has no date to choose, so its top time bar is hidden.
            RelativeLayout topTime = (RelativeLayout) v.findViewById(R.id.top_time_layout);
            topTime.setVisibility(View.GONE);

            monthTab.setBackgroundResource(R.color.color_light_gray);
            dayTab.setBackgroundResource(R.color.color_light_gray);
            yearTab.setBackgroundResource(R.color.color_light_gray);

            historyTab.setBackgroundResource(R.color.color_setting);
            historyTab.setTextColor(Color.WHITE);
            yearTab.setTextColor(Color.GRAY);
            monthTab.setTextColor(Color.GRAY);
            dayTab.setTextColor(Color.GRAY);
            dividerOne.setBackgroundResource(R.color.color_gray);
            dividerTwo.setBackgroundResource(R.color.color_gray);
            dividerThree.setBackgroundResource(R.color.color_transparence);
        }

        // Every page initialization ends by queuing a load. scheduleDataTask skips it if a load is
        // already running.
        scheduleDataTask();
    }

    /**
     * Shows the device's current year and zero-padded month, for example 3 as "-03". The text is
     * skipped until a load has set currentYear.
     */
    private void refreshMonthTitle() {
        if (currentYear != 0) {
            String dateString = "";
            if (currentMonth > 9) {
                dateString = currentYear + "-" + currentMonth;
            } else {
                dateString = currentYear + "-0" + currentMonth;
            }
            dateText.setText(dateString);
        }
    }

    /**
     * Builds the zero-padded "year-MM-dd" text from the device's current date. Each part below 10
     * gets a leading zero.
     */
    private void refreshDayTitle() {
        if (currentYear != 0) {
            String dateString = currentYear + "-";
            if (currentMonth > 9) {
                dateString += currentMonth + "-";
            } else {
                dateString += "0" + currentMonth + "-";
            }
            if (currentDay > 9) {
                dateString += currentDay;
            } else {
                dateString += "0" + currentDay;
            }
            dateText.setText(dateString);
        }
    }

    /**
     * Starts a new data load unless one is still running.
     */
    private void scheduleDataTask() {
        // The guard is cleared only once the task's run starts, so it blocks scheduling only while
        // a task is running. The new task replaces the dataTask field and is handed to
        // TaskScheduler with a 10L delay argument.
        if (canRefresh) {
            dataTask = new DataLoadTask();
            TaskScheduler.scheduleOnce(dataTask, 10L);
        } else {
            LogUtils.logInfo("GetDataTask has run...");
        }
    }

    /**
     * GetDataTask
     */
    class DataLoadTask extends ScheduledTask {
        /**
         * lastTime holds the device time as a full date-time string from formatDateTime, used for
         * current-slot matching. nowTime holds the raw device time, with 0 meaning it could not be
         * read.
         */
        private String lastTime = "";
        private long nowTime = 0L;

        public DataLoadTask() {
            super();
        }

        @Override
        public void run() {
            // The load guard is closed before waiting, so page switches during the wait do not
            // queue more loads.
            canRefresh = false;
            waitForFragments();
            // waitForFragments returns early on interrupt after restoring the interrupt status.
            // This check then reopens the guard and the static flag and abandons the load.
            if (Thread.currentThread().isInterrupted()) {
                canRefresh = true;
                SmartLoggerFragmentForms.setLoading(false);
                return;
            }
            // Dropping the previous chart means a failed draw later leaves no chart attached,
            // rather than the old page's chart.
            axisUnit = "";
            if (barChart != null) {
                barChart.destroyDrawingCache();
            }
            barChart = null;
            nowTime = 0L;

            // A fresh reader for every load. Only fillFromDevice uses it.
            session = new RegisterReader2();
            loadData();
            canRefresh = true;
            SmartLoggerFragmentForms.setLoading(false);
            FrameHead.setHead((byte) 0);
        }

        /**
         * wait for or cut fragments
         */
        private void waitForFragments() {
            // Polls three other fragments' busy flags in turn. Each wait allows up to 200 checks
            // 50 ms apart, about 10 s, and after that forces the other flag off so this load can
            // proceed.
            waitForReadEnd();
            int t = 0;
            while (SmartLoggerFragmentDeviceManage.isLoading() && t < 200) {
                InverterConfig.setLoading(false, 95);
                t++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait FragmentDeviceManage run end:" + e.getMessage());
                    Thread.currentThread().interrupt();
                    return;
                }
                // Only reached on the 200th check, after the last sleep. Clearing the other
                // fragment's flag also ends the while loop.
                if (t >= 200) {
                    LogUtils.logInfo("wait FragmentDeviceManage run end over 10s;");
                    SmartLoggerFragmentDeviceManage.setLoading(false);
                }
            }

            t = 0;
            while (SmartLoggerFragmentMain.getRefreshing() && t < 200) {
                InverterConfig.setLoading(false, 96);
                t++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end:" + e.getMessage());
                    Thread.currentThread().interrupt();
                    return;
                }
                if (t >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s;");
                    SmartLoggerFragmentMain.setRefreshing(false);
                }
            }

            t = 0;
            while (SmartLoggerFragmentAlarm.isAlarmRunning() && t < 200) {
                InverterConfig.setLoading(false, 99);
                t++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end:" + e.getMessage());
                    Thread.currentThread().interrupt();
                    return;
                }
                if (t >= 200) {
                    LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s;");
                    SmartLoggerFragmentAlarm.setAlarmRunning(false);
                }
            }
            // After the waits, the shared frame head is reset to zero and the global and static
            // loading flags are raised for the duration of this load.
            FrameHead.setHead((byte) 0);
            canRefresh = false;
            InverterConfig.setLoading(true, 98);
            MyApplication.setCanSend(true);
            SmartLoggerFragmentForms.setLoading(true);
        }

        private void loadData() {
            // Device time is read once more if it came back as 0 and no global load is marked. The
            // load is marked first with code 97.
            nowTime = NumberFormatUtil.getDeviceTime(getActivity());
            if (nowTime == 0L && !InverterConfig.isLoading()) {
                LogUtils.logInfo("re get nowTime!");
                InverterConfig.setLoading(true, 97);
                nowTime = NumberFormatUtil.getDeviceTime(getActivity());
            }
            // Interval, price and CO2 ratio are refreshed before any drawing, so the title built
            // later uses values from this load.
            loadInterval();
            loadPrice();
            energyFactor = DeviceCapabilityService.getCo2Ratio(getActivity());
            LogUtils.logInfo("nowTime:" + nowTime + ",charFlg:" + chartType);
            try {
                // parseDateRange sets dateString here. The time range, initSeries and the
                // current-slot checks below all depend on it, so this call has to stay first.
                String formatNowTime = AttrRangeService.formatDate(nowTime);
                lastTime = AttrRangeService.formatDateTime(nowTime);
                parseDateRange(formatNowTime);
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }

                String startStamp = "";
                String endStamp = "";
                String fileCode = "";
                String lang = "";
                // Each page type picks a time-range mode (30, 20 or 10) for
                // timeRangeToEpochSeconds, a file code and a parser query type. The last argument
                // 0 or 1 selects the start or end stamp of the range.
                switch (chartType) {
                    case 0: // day chart
                        startStamp = HexConvertUtil.timeRangeToEpochSeconds(dateString, 30, 0);
                        endStamp = HexConvertUtil.timeRangeToEpochSeconds(dateString, 30, 1);
                        LogUtils.logMessage("C year-month-day:" + dateString);
                        LogUtils.logMessage("S year-month-day:" + startStamp);
                        LogUtils.logMessage("E year-month-day:" + endStamp);
                        fileCode = "6";
                        lang = "0X00FF";

                        queryType = 1;
                        break;

                    case 1: // month chart
                        startStamp = HexConvertUtil.timeRangeToEpochSeconds(dateString, 20, 0);
                        endStamp = HexConvertUtil.timeRangeToEpochSeconds(dateString, 20, 1);
                        LogUtils.logMessage("C year-month:" + dateString);
                        LogUtils.logMessage("S year-month:" + startStamp);
                        LogUtils.logMessage("E year-month:" + endStamp);
                        fileCode = "7";
                        lang = "0X00FF";

                        queryType = 2;
                        break;

                    case 2: // year chart
                        startStamp = HexConvertUtil.timeRangeToEpochSeconds(dateString, 10, 0);
                        endStamp = HexConvertUtil.timeRangeToEpochSeconds(dateString, 10, 1);
                        LogUtils.logMessage("C year:" + dateString);
                        LogUtils.logMessage("S year:" + startStamp);
                        LogUtils.logMessage("E year:" + endStamp);
                        fileCode = "15";
                        lang = "0X00FF";

                        queryType = 3;
                        break;

                    case 3: // statistics chart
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
                            LogUtils.logInfo("get year exception :" + e.getMessage());
                        }
                        // get last 25 year
                        nowYear -= 25;
                        // Starts the request 25 years before the current year and ends with the
                        // current year. If the device time year cannot be parsed, the system clock
                        // year is used.
                        startStamp = HexConvertUtil.timeRangeToEpochSeconds(nowYear + "", 10, 0);
                        endStamp = HexConvertUtil.timeRangeToEpochSeconds(nowDataYear, 10, 1);
                        LogUtils.logMessage("C nowDataYear:" + nowDataYear);
                        fileCode = "30";
                        lang = "0X00FF";
                        queryType = 6;
                        break;
                }
                // Builds the zeroed series for the current page type. The argument 31 is the day
                // count used when the month page's dateString does not split into year and month.
                initSeries(31);

                // When the device reports busy, no file is downloaded. Message 11 redraws the
                // zeroed series and shows the busy dialog.
                if (DeviceCapabilityService.waitSlStatusReady(getActivity())) {
                    if (handler != null) {
                        if (ProgressUtil.isShowing()) {
                            ProgressUtil.hideProgress();
                        }
                        handler.sendEmptyMessage(11);
                    }
                    return;
                }

                // Downloads the record file for the chosen range and parses it with the page's
                // query type into property records.
                DeviceInfo device = new DeviceInfo(lang, fileCode, startStamp + "", endStamp + "", "");
                List<PropertyData> perLst = ResponseParser.parsePropertyData(queryType,
                        FileTransfer.downloadFile(getActivity(), "0xA3", device));

                if (perLst != null) {
                    // Drops records whose statistic time is later than the device's now. The index
                    // only advances when a record is kept, because removal shifts the next record
                    // into the same slot. Unparseable times are kept. With nowTime 0, every record
                    // with a positive time is dropped.
                    for (int i = 0; i < perLst.size();) {
                        try {
                            long temp = Long.parseLong(perLst.get(i).getStatisticTime());
                            if (temp > nowTime) {
                                perLst.remove(i);
                            } else {
                                i++;
                            }
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get performance data NumberFormatException:" + e.getMessage());
                            i++;
                        }
                    }
                }

                // A non-null list, even an empty one, clears noData before the records are summed
                // into their slots.
                if (perLst != null) {
                    noData = false;
                    mergeRecords(perLst);
                }

                // When switch bit 3 is on, the current slot is taken from a paired time-and-value
                // read. Otherwise it comes from a single register read against the task's own
                // time.
                if (DeviceCapabilityService.isSwitchBitOn(getActivity(), 3)) {
                    fillSeriesValue();
                } else {
                    fillFromDevice();
                }

            } catch (NumberFormatException e1) {
                // A parse or index failure ends the load early. The series keeps whatever was
                // filled so far and is still drawn by the message posted below.
                LogUtils.logInfo("History Form 1: " + e1.getMessage());
            } catch (IndexOutOfBoundsException e2) {
                LogUtils.logInfo("History Form 2: " + e2.getMessage());
            }

            // Message 0 triggers refreshChart. The handler is null after onDestroy, so a task
            // finishing after destruction posts nothing.
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            InverterConfig.setLoading(false, 100);
        }

        /**
         * Overwrites the slot for "now" with a live value. The device time from the paired read
         * chooses the slot, and lastTime is the fallback. A failed read leaves current at "0", so
         * on the pages that pass the checks the slot is written as zero.
         */
        private void fillSeriesValue() {
            RegisterData hourCurrent = null;
            lastTime.split(" ");
            String strTimetemp = lastTime;
            String current = "0";

            switch (chartType) {
                case 0: // dayValue
                    // For the day page the slot is the hour of the device time. For example "…
                    // 14:05:09" writes values[14], but only when lastTime contains dateString,
                    // meaning the shown day is today.
                    hourCurrent = readRegisterPair(40884, 40790);

                    // The map keys "time" and "data" are the names readRegisterPair gives its two
                    // entries. The time is formatted the same way as lastTime, so the same
                    // splitting applies.
                    if (hourCurrent != null && hourCurrent.isSuccess()) {
                        Map<String, String> hourCurrentData = hourCurrent.getCompoundReadsData();
                        try {
                            strTimetemp = AttrRangeService.formatDateTime(Long.parseLong(hourCurrentData
                                    .get("time")));
                        } catch (NumberFormatException e) { // use default strTemp
                            LogUtils.logInfo("get now time error :" + e.getMessage());
                        }
                        current = hourCurrentData.get("data");
                    }

                    String[] times = strTimetemp.split(" ");
                    if (times.length == 2 && lastTime.contains(dateString)) {
                        String[] time = times[1].split(":");
                        if (time.length == 3) {
                            try {
                                int localStamp = Integer.parseInt(time[0]);
                                values[localStamp] = Double.parseDouble(current);
                                for (int j = localStamp; j < values.length; j++) {
                                    values[localStamp + 1] = 0;
                                }
                            } catch (NumberFormatException e) { // use default current
                                LogUtils.logInfo("get current hour power to double NumberFormatException"
                                        + current + "--->" + e.getMessage());
                            }
                        }
                    }
                    break;

                case 1: // monthValue
                    hourCurrent = readRegisterPair(40890, 40808);

                    if (hourCurrent != null && hourCurrent.isSuccess()) {
                        Map<String, String> hourCurrentData = hourCurrent.getCompoundReadsData();
                        try {
                            strTimetemp = AttrRangeService.formatDateTime(Long.parseLong(hourCurrentData
                                    .get("time")));
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get now time error :" + e.getMessage());
                        }
                        current = hourCurrentData.get("data");
                    }

                    // For the month page the slot is the day of month minus one, so the 17th
                    // writes values[16]. This also requires the shown month to contain the
                    // device's current time.
                    String[] month = strTimetemp.split(" ");
                    if (month.length == 2) {
                        String[] monthEnd = month[0].split("-");
                        if (monthEnd.length == 3 && lastTime.contains(dateString)) {
                            try {
                                int localMonth = Integer.parseInt(monthEnd[2]);
                                values[localMonth - 1] = Double.parseDouble(current);
                                for (int i = localMonth - 1; i < values.length; i++) {
                                    values[(localMonth - 1) + 1] = 0;
                                }
                            } catch (NumberFormatException e2) {
                                LogUtils.logInfo("get current day power to double NumberFormatException"
                                        + current + "--->" + e2.getMessage());
                            }
                        }
                    }
                    break;

                case 2: // yearValue
                    hourCurrent = readRegisterPair(40886, 40792);

                    if (hourCurrent != null && hourCurrent.isSuccess()) {
                        Map<String, String> hourCurrentData = hourCurrent.getCompoundReadsData();
                        try {
                            strTimetemp = AttrRangeService.formatDateTime(Long.parseLong(hourCurrentData
                                    .get("time")));
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get now time error :" + e.getMessage());
                        }
                        current = hourCurrentData.get("data");
                    }

                    // For the year page the slot is the month part minus one, so month 03 writes
                    // values[2], only for the year that contains the device's current time.
                    String[] year = strTimetemp.split(" ");
                    if (year.length == 2) {
                        String[] yearEnd = year[0].split("-");
                        if (yearEnd.length == 3 && lastTime.contains(dateString)) {
                            try {
                                int localStamp = Integer.parseInt(yearEnd[1]);
                                values[localStamp - 1] = Double.parseDouble(current);
                                for (int i = localStamp - 1; i < values.length; i++) {
                                    values[(localStamp - 1) + 1] = 0;
                                }
                            } catch (NumberFormatException e2) {
                                LogUtils.logInfo("get current mouth power to double NumberFormatException"
                                        + current + "--->" + e2.getMessage());
                            }
                        }
                    }
                    break;

                case 3: // statisticsValue
                    hourCurrent = readRegisterPair(40888, 40794);

                    if (hourCurrent != null && hourCurrent.isSuccess()) {
                        Map<String, String> hourCurrentData = hourCurrent.getCompoundReadsData();
                        try {
                            strTimetemp = AttrRangeService.formatDateTime(Long.parseLong(hourCurrentData
                                    .get("time")));
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get now time error :" + e.getMessage());
                        }
                        current = hourCurrentData.get("data");
                    }

                    // For the history page the target is the current year's slot, 24. If the year
                    // in the paired read's time differs from lastTime's year, in its first four
                    // characters, slot 23 is written instead.
                    if (dateString != null) {
                        int temp = 24;
                        if (strTimetemp.length() > 4 && lastTime.length() > 4) {
                            if (!strTimetemp.subSequence(0, 4).toString()
                                    .equals(lastTime.subSequence(0, 4).toString())) {
                                // New year's eve
                                temp = 23;
                            }
                        }

                        try {
                            values[temp] = Double.parseDouble(current);
                        } catch (NumberFormatException e4) {
                            LogUtils.logInfo("get current year power to double NumberFormatException"
                                    + current + "--->" + e4.getMessage());
                        }
                    }
                    break;
            }
        }

        /**
         * Reads a time register and a value register in one retried request. The two entries are
         * named "time" and "data", which is how callers find them in getCompoundReadsData.
         */
        private RegisterData readRegisterPair(int timeRegister, int powerRegister) {
            List<RegisterReadData> readMulData = new ArrayList<>();
            readMulData.add(new RegisterReadData(timeRegister, "time", 2, 2, 1, ""));
            readMulData.add(new RegisterReadData(powerRegister, "data", 2, 2, 100, ""));
            RegisterData hourCurrent = new MultiRegisterReader().readWithRetry(getActivity(),
                    readMulData);
            return hourCurrent;
        }

        /**
         * Same slot rules as fillSeriesValue, but the slot is chosen from lastTime and the value
         * comes from one register read through session. A failed read leaves the slot untouched.
         */
        private void fillFromDevice() {
            RegisterData smartRegData = null;
            String[] times = lastTime.split(" ");
            LogUtils.logInfo(" get now data:" + lastTime + "," + dateString);
            switch (chartType) {
                case 0: // dayValue
                    // The hour part of lastTime's time picks the slot, and only when the shown day
                    // contains the device's current time.
                    if (times.length == 2 && lastTime.contains(dateString)) {
                        smartRegData = session.readRegisterByAddress(getActivity(), 40790, 2, 2, 100);
                        if (smartRegData.isSuccess() == true) {
                            String[] hour = times[1].split(":");
                            if (hour.length == 3) {
                                try {
                                    values[Integer.parseInt(hour[0])] = Double.parseDouble(smartRegData
                                            .getData());
                                } catch (NumberFormatException e) {
                                    LogUtils.logInfo("get current hour power to double NumberFormatException"
                                            + smartRegData.getData() + "--->" + e.getMessage());
                                }
                            }
                        }
                    }
                    break;

                case 1: // monthValue
                    if (times.length == 2) {
                        String[] month = times[0].split("-");
                        if (month.length == 3 && lastTime.contains(dateString)) {
                            smartRegData = session.readRegisterByAddress(getActivity(), 40808, 2, 2, 100);
                            if (smartRegData.isSuccess() == true) {
                                try {
                                    values[Integer.parseInt(month[2]) - 1] = Double
                                            .parseDouble(smartRegData.getData());
                                } catch (NumberFormatException e) {
                                    LogUtils.logInfo("get current day power to double NumberFormatException"
                                            + smartRegData.getData() + "--->" + e.getMessage());
                                }
                            }
                        }
                    }
                    break;

                case 2: // yearValue
                    if (times.length == 2) {
                        String[] year = times[0].split("-");
                        if (year.length == 3 && lastTime.contains(dateString)) {
                            smartRegData = session.readRegisterByAddress(getActivity(), 40792, 2, 2, 100);
                            if (smartRegData.isSuccess() == true) {
                                try {
                                    values[Integer.parseInt(year[1]) - 1] = Double.parseDouble(smartRegData
                                            .getData());
                                } catch (NumberFormatException e) {
                                    LogUtils.logInfo("get current mouth power to double NumberFormatException"
                                            + smartRegData.getData() + "--->" + e.getMessage());
                                }
                            }
                        }
                    }
                    break;

                // The history page writes the current year's slot, 24, without the year-change
                // check that fillSeriesValue does.
                case 3: // statisticsValue
                    if (dateString != null) {
                        smartRegData = session.readRegisterByAddress(getActivity(), 40794, 2, 2, 100);
                        if (smartRegData.isSuccess() == true) {
                            try {
                                values[24] = Double.parseDouble(smartRegData.getData());
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("get current year power to double NumberFormatException"
                                        + smartRegData.getData() + "--->" + e.getMessage());
                            }
                        }
                    }
                    break;
            }
        }

        private void mergeRecords(List<PropertyData> perLst) {
            String[] dateTemp;
            for (int i = 0; i < perLst.size(); i++) {
                // Each record's time is formatted and split as year-month-day and
                // hours:minutes:seconds. An unparseable time throws here and ends the merge
                // through the caller's catch.
                String recTime = AttrRangeService.formatDateTime(Long.parseLong(perLst.get(i)
                        .getStatisticTime()));
                dateTemp = recTime.split("-");
                String[] time = dateTemp[2].split(" ");

                switch (chartType) {
                    // Records are added into the slot whose key equals the record's hour, so
                    // several records for one hour sum together. A record at "… 09:15:00" adds to
                    // key 9.
                    case 0: // data dayVa
                        String[] day = time[1].split(":");
                        if (day.length == 3) {
                            for (int j = 0; j < keys.length; j++) {
                                if (keys[j].intValue() == Integer.parseInt(day[0])) {
                                    values[j] = values[j]
                                            + Double.parseDouble(perLst.get(i).getProperValue());
                                    LogUtils.logInfo("day j= " + j + ",value = " + values[j]);
                                }
                            }
                        }
                        break;

                    // The month page matches the day of month before the space, so a record on day
                    // 05 adds to key 5, which is index 4.
                    case 1: // data monthValue
                        for (int j = 0; j < keys.length; j++) {
                            if (keys[j].intValue() == Integer.parseInt(time[0])) {
                                values[j] = values[j] + Double.parseDouble(perLst.get(i).getProperValue());
                                LogUtils.logInfo("mouth j= " + j + ",value = " + values[j]);
                            }
                        }
                        break;

                    case 2: // data yearValue
                        if (dateTemp.length == 3) {
                            for (int j = 0; j < keys.length; j++) {
                                if (keys[j].intValue() == Integer.parseInt(dateTemp[1])) {
                                    values[j] = values[j]
                                            + Double.parseDouble(perLst.get(i).getProperValue());
                                    LogUtils.logInfo("year j= " + j + ",value = " + values[j]);
                                }
                            }
                        }
                        break;

                    // The history page matches the record's year against the 25 year keys. Records
                    // from years outside that range, such as the first year of the 25-year request
                    // window, match no key and are ignored.
                    case 3: // data statisticsValue
                        if (dateTemp.length == 3) {
                            for (int j = 0; j < keys.length; j++) {
                                if (keys[j].intValue() == Integer.parseInt(dateTemp[0])) {
                                    values[j] = values[j]
                                            + Double.parseDouble(perLst.get(i).getProperValue());
                                    LogUtils.logInfo("history j= " + j + ",value = " + values[j]);
                                }
                            }
                        }
                        break;
                }

            }
        }

        /**
         * Allocates zeroed values, keys and labels of equal length for the page type and sets the
         * axis unit. Day has 24 hours keyed 0 to 23 with labels such as "09:00:00" and "10:00:00".
         */
        private void initSeries(int days) {
            switch (chartType) {
                case 0: // dayValue
                    values = new double[24];
                    keys = new Integer[24];
                    labels = new String[24];

                    for (int j = 0; j < 24; j++) {
                        values[j] = 0;
                        keys[j] = j;
                        if (j > 9) {
                            labels[j] = j + ":00:00";
                        } else {
                            labels[j] = "0" + j + ":00:00";
                        }
                    }
                    axisUnit = "h";
                    break;

                // The month length comes from dateString. Without a "year-month" form, the passed
                // default of 31 days is used.
                case 1: // monthValue
                    String[] date = dateString.split("-");
                    if (date.length == 2) {
                        Calendar today = Calendar.getInstance();
                        today.set(Calendar.YEAR, Integer.parseInt(date[0])); // year
                        today.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1); // month
                        today.set(Calendar.DATE, 1); // day
                        // Rolling the date back one from the 1st wraps to the last day of the same
                        // month without changing the month, so a 30-day month gives 30 slots keyed
                        // 1 to 30 and labelled "…-01" to "…-30".
                        today.roll(Calendar.DATE, -1); // last day of this month
                        days = today.get(Calendar.DATE);
                    }
                    values = new double[days];
                    keys = new Integer[days];
                    labels = new String[days];
                    for (int j = 0; j < days; j++) {
                        values[j] = 0;
                        keys[j] = j + 1;
                        if (j >= 9) {
                            labels[j] = dateString + "-" + (j + 1);
                        } else {
                            labels[j] = dateString + "-0" + (j + 1);
                        }
                    }
                    axisUnit = "day";
                    break;

                // Twelve month slots keyed 1 to 12, labelled dateString plus "-01" to "-12". The j
                // >= 9 test makes index 9 produce "-10".
                case 2: // yearValue
                    values = new double[12];
                    keys = new Integer[12];
                    labels = new String[12];
                    for (int j = 0; j < 12; j++) {
                        values[j] = 0;
                        keys[j] = j + 1;
                        if (j >= 9) {
                            labels[j] = dateString + "-" + (j + 1);
                        } else {
                            labels[j] = dateString + "-0" + (j + 1);
                        }
                    }
                    axisUnit = "month";
                    break;

                // Uses the device time's year, or the system clock year when the device time is 0.
                // If that year cannot be parsed, a fixed literal year is used.
                case 3: // statisticsValue initSeries
                    int nextYear = 0;
                    try {
                        if (nowTime != 0L) {
                            nextYear = Integer.parseInt(AttrRangeService.formatYear(nowTime));
                        } else {
                            nextYear = Integer.parseInt(AttrRangeService.formatYear(System
                                    .currentTimeMillis()));
                        }
                    } catch (NumberFormatException e) {
                        nextYear = 2016;
                        LogUtils.logInfo("get year exception:" + e.getMessage());
                    }
                    values = new double[25];
                    keys = new Integer[25];
                    labels = new String[25];
                    for (int j = 0; j < 25; j++) {
                        values[j] = 0;
                        // Fills from the end so keys ascend: keys[24] is the current year and
                        // keys[0] is 24 years earlier. addEmptyRows and drawStatisticsChart rely
                        // on this order.
                        keys[24 - j] = nextYear - j;
                        labels[24 - j] = "" + (nextYear - j);
                    }

                    axisUnit = "year";
                    break;
            }
        }

        /**
         * Parses the device date into the current fields, then builds dateString for the page type
         * from that page's remembered date. A parse failure keeps the previous current fields.
         */
        private void parseDateRange(String dateTemp) {
            try {
                String[] str = dateTemp.split("-");
                if (str.length == 3) {
                    currentYear = Integer.parseInt(str[0]);
                    currentMonth = Integer.parseInt(str[1]);
                    currentDay = Integer.parseInt(str[2]);
                    // All three date sets are seeded together, and only when every year is zero.
                    // That happens after loadData or a page change resets them, and a date picked
                    // since then is not overwritten.
                    if (selectedYear == 0 && pickedYear == 0 && yearPickedYear == 0) {
                        yearPickedYear = pickedYear = selectedYear = currentYear;
                        yearPickedMonth = pickedMonth = selectedMonth = currentMonth;
                        yearPickedDay = pickedDay = selectedDay = currentDay;
                    }
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("get now date exception:" + e.getMessage());
            }
            // Initialize label of date
            switch (chartType) {
                case 1:
                    // The month is zero-padded, so pickedMonth 3 gives "year-03". The year page
                    // uses the year alone, and the history page uses the current year.
                    dateString = pickedYear + "-" + (pickedMonth > 9 ? pickedMonth : "0" + pickedMonth);
                    break;
                case 2:
                    dateString = yearPickedYear + "";
                    break;
                case 3:
                    dateString = AttrRangeService.formatYear(nowTime != 0L ? nowTime : System.currentTimeMillis());
                    break;
                default:
                    // The day page and any other type get "year-MM-dd", with month 3 and day 5
                    // giving "year-03-05".
                    dateString = selectedYear + "-" + (selectedMonth > 9 ? selectedMonth : "0" + selectedMonth)
                            + "-" + (selectedDay > 9 ? selectedDay : "0" + selectedDay);
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Every message code this handler uses is dropped before the handler is cleared. Code that
     * checks handler for null then stops posting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(110);
            handler.removeMessages(111);
            handler.removeMessages(10);
            handler.removeMessages(0);
            handler.removeMessages(11);
            handler = null;
        }
        // Interrupts any running load. DataLoadTask.run then skips loading if the interrupt lands
        // during the wait for other fragments.
        if (dataTask != null) {
            dataTask.cancelFuture(true);
            dataTask = null;
        }
    }

    /**
     * Static, so other code can close the shared picker without holding this fragment.
     */
    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
