/*
 * Builds a CombinedChart with one bar series on the left axis and one line series on the right
 * axis. Calls must come in order. initCharts creates the chart and takes its axes. Two addSeries
 * or setData calls follow: the first builds bar data, the second builds line data and assembles
 * and sets the combined data. applyOptions then styles both series and sizes the axes, and
 * applyRendering and getChart may follow. The series calls feed shared state that applyOptions
 * reads: the bar and line maxima, and the bar x values that the x-axis suffix formatter uses.
 */
package com.huawei.pv.inverterapp.chart.combined;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.huawei.pv.inverterapp.chart.base.ChartBuilder;
import com.huawei.pv.inverterapp.chart.base.ChartOptions;
import com.huawei.pv.inverterapp.chart.renderer.CombinedDrawOrderRenderer;
import com.huawei.pv.inverterapp.chart.renderer.TickXAxisRenderer;
import com.huawei.pv.inverterapp.chart.renderer.TickYAxisRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Combined chart.
 */
public class CombinedChartBuilder extends ChartBuilder {

    /**
     * This builder keeps its chart here, not in the inherited chart field, and getChart returns
     * combinedChart.
     */
    private CombinedChart combinedChart;
    /**
     * Created only when the second series is added, and applyOptions reads it.
     */
    private CombinedData combinedData;
    /**
     * Keyed by series number, 0 for bar data and 1 for line data. buildCombinedData looks keys up
     * from 0 upward.
     */
    private HashMap<Integer, ChartData> dataSets;
    private XAxis xAxis;
    private YAxis leftAxis;
    private YAxis rightAxis;

    /**
     * x values of the bar series, which the suffix formatter uses to find the last or
     * second-to-last point.
     */
    private List<Float> xValues;
    private CombinedChartOptions options;

    /**
     * Largest y value of the line series. It starts at 0, so empty or all-negative data counts as
     * below 1 when the axis is sized.
     */
    private float maxRightValue = 0;
    /**
     * Largest y value of the bar series, with the same start at 0.
     */
    private float maxLeftValue = 0;

    /**
     * Number of addSeries calls so far. It picks bar for 0 and line for 1. Later calls still
     * increment it but add nothing.
     */
    private int seriesIndex = 0;

    @Override
    public ChartBuilder setData(List<Float> xValue, List<Float> yValue) {
        return addSeries(xValue, yValue);
    }

    @Override
    public ChartBuilder createChart(Context ctx) {
        return initCharts(ctx);
    }

    @Override
    public ChartBuilder setOptions(ChartOptions opt) {
        return applyOptions(opt);
    }

    @Override
    public ChartBuilder setCustomRendering(boolean enabled) {
        return applyRendering(enabled);
    }

    /**
     * 初始化.
     *
     * @param ctx : 上下文
     * @return CombinedChartBuilder
     */
    public CombinedChartBuilder initCharts(Context ctx) {

        // Must run first, because every other method uses combinedChart or the axes taken from it
        // here.
        combinedChart = new CombinedChart(ctx);
        leftAxis = combinedChart.getAxisLeft();
        rightAxis = combinedChart.getAxisRight();
        xAxis = combinedChart.getXAxis();

        dataSets = new HashMap<Integer, ChartData>(2);
        return this;
    }

    /**
     * 添加数据.
     *
     * @param xValue : x轴数据
     * @param yValue : y轴数据
     * @return CombinedChartBuilder
     */
    public CombinedChartBuilder addSeries(List<Float> xValue, List<Float> yValue) {
        return addSeriesAt(xValue, yValue, seriesIndex);
    }

    private CombinedChartBuilder addSeriesAt(List<Float> xValue, List<Float> yValue, int seriesNo) {
        // Any index other than 0 or 1 builds no data set.
        if (seriesNo == 0) {
            buildBarDataSet(xValue, yValue, seriesNo);
        } else if (seriesNo == 1) {
            buildLineDataSet(xValue, yValue, seriesNo);
        }

        if (seriesNo == 1) {
            //只有两组数据才开始绘制
            buildCombinedData();
            this.combinedChart.setData(this.combinedData);
        }
        // Incremented even when null input skipped the series, so a skipped first call still sends
        // the next call to the line slot.
        seriesIndex++;
        return this;
    }

    /**
     * 应用配置.
     *
     * @param opt : 配置参数
     * @return CombinedChartBuilder
     */
    public CombinedChartBuilder applyOptions(ChartOptions opt) {
        // A null opt gets defaults. Any other argument must be a CombinedChartOptions, or the cast
        // throws ClassCastException.
        if (opt == null) {
            options = new CombinedChartOptions();
        } else {
            options = (CombinedChartOptions) opt;
        }

        combinedChart.setBackgroundColor(Color.WHITE);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setHighlightFullBarEnabled(false);

        combinedChart.getDescription().setEnabled(false);

        combinedChart.setTouchEnabled(options.isTouchEnabled());

        // combinedData exists only after the second series, so this method must run after both
        // addSeries calls.
        BarData barData = combinedData.getBarData();

        if (barData != null) {
            barData.setBarWidth(options.getBarWidth());
            barData.setDrawValues(false);
            // Index 0, because each BarData built here wraps exactly one data set.
            BarDataSet barDataSet = (BarDataSet) barData.getDataSetByIndex(0);
            if (barDataSet != null) {
                barDataSet.setDrawValues(false);
                barDataSet.setColor(options.getLeftColor());
                barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                // An empty or null label keeps the empty label given when the data set was built.
                if (!TextUtils.isEmpty(options.getLeftLabel())) {
                    barDataSet.setLabel(options.getLeftLabel());
                }
            }

        }

        LineData lineData = combinedData.getLineData();
        if (lineData != null) {
            lineData.setDrawValues(false);
            LineDataSet lineDataSet = (LineDataSet) lineData.getDataSetByIndex(0);
            if (lineDataSet != null) {
                lineDataSet.setDrawCircles(false);
                lineDataSet.setColor(options.getRightColor());
                lineDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                // Like the bar label, an empty or null right label leaves the line data set's
                // empty label unchanged.
                if (!TextUtils.isEmpty(options.getRightLabel())) {
                    lineDataSet.setLabel(options.getRightLabel());
                }
            }
        }

        // Installs tick renderers on all three axes, then two-decimal formatters on both y axes.
        applyAxes(options);
        applyAxisFormatters();

        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(options.isShowGrid());
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(options.getLeftColor());
        // The value depends on the bar series maximum. Below 1 gives 1f, from 1 up to but not
        // including 10 gives 10f, and anything else gives 1.5 × max. So max 20 gives 30f and max
        // exactly 1 gives 10f.
        if (maxLeftValue < 1) {
            leftAxis.setAxisMaximum(1f);
            leftAxis.setLabelCount(6, true);
        } else if (maxLeftValue >= 1 && maxLeftValue < 10) {
            leftAxis.setAxisMaximum(10f);
        } else {
            leftAxis.setAxisMaximum(1.5f * maxLeftValue);
        }

        rightAxis.setEnabled(true);
        rightAxis.setDrawGridLines(options.isShowGrid());
        rightAxis.setAxisMinimum(0f);
        rightAxis.setTextColor(options.getRightColor());
        // Same thresholds as the left axis, applied to the line series maximum: max 0.5 gives 1f
        // with six forced labels, max 4 gives 10f, and max 40 gives 60f.
        if (maxRightValue < 1) {
            rightAxis.setAxisMaximum(1f);
            rightAxis.setLabelCount(6, true);
        } else if (maxRightValue >= 1 && maxRightValue < 10) {
            rightAxis.setAxisMaximum(10f);
        } else {
            rightAxis.setAxisMaximum(1.5f * maxRightValue);
        }

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Grid lines follow the showLabels option, and the label count comes from labelRotation,
        // whose default is 1.
        xAxis.setDrawGridLines(options.isShowLabels());
        xAxis.setLabelCount(options.getLabelRotation());
        // true puts the suffix on the last x value.
        applyXLabelSuffix(true);

        return this;
    }

    /**
     * 应用渲染器.
     *
     * @param enabled : 是否启用渲染器
     * @return CombinedChartBuilder
     */
    public CombinedChartBuilder applyRendering(boolean enabled) {
        // Only false changes the chart. It installs CombinedDrawOrderRenderer, pins the x-axis
        // minimum to 0 and moves the suffix to the second-to-last x value. applyXLabelSuffix reads
        // options, so applyOptions must run first.
        if (!enabled) {
            this.combinedChart
                    .setRenderer(new CombinedDrawOrderRenderer(combinedChart, this.combinedChart
                            .getAnimator(), this.combinedChart.getViewPortHandler()));
            this.combinedChart.getXAxis().setAxisMinimum(0f);
            applyXLabelSuffix(false);
        }
        return this;
    }

    /**
     * Null lists skip the series. Pairs are taken by index up to the y list's length, so the x
     * list must be at least as long.
     */
    private void buildBarDataSet(List<Float> xValue, List<Float> yValue, int seriesNo) {
        if (xValue == null || yValue == null) {
            return;
        }
        // Kept for the suffix formatter in applyXLabelSuffix.
        xValues = xValue;

        int count = yValue.size();

        List<BarEntry> values = new ArrayList<BarEntry>();

        for (int i = 0; i < count; i++) {

            float val = xValue.get(i);

            float valY = yValue.get(i);
            values.add(new BarEntry(val, valY));
            if (yValue.get(i) > maxLeftValue) {
                maxLeftValue = yValue.get(i);
            }
        }

        // The empty label may be replaced in applyOptions.
        BarDataSet dataSet = new BarDataSet(values, "");

        BarData bardata = new BarData(dataSet);
        // dataSets is null until initCharts has run.
        if (dataSets != null) {
            dataSets.put(seriesNo, bardata);
        }
    }

    /**
     * Pairs by index over the y list's length, like the bar series. Unlike the bar path, this has
     * no null guard on dataSets.
     */
    private void buildLineDataSet(List<Float> xValue, List<Float> yValue, int seriesNo) {
        if (xValue == null || yValue == null) {
            return;
        }
        int count = yValue.size();

        ArrayList<Entry> values = new ArrayList<Entry>();

        for (int i = 0; i < count; i++) {
            float val = xValue.get(i);
            float valY = yValue.get(i);
            values.add(new Entry(val, valY));
            if (yValue.get(i) > maxRightValue) {
                maxRightValue = yValue.get(i);
            }
        }

        LineDataSet dataSet = new LineDataSet(values, "");

        LineData linedata = new LineData(dataSet);
        dataSets.put(seriesNo, linedata);
    }

    /**
     * Looks up keys 0 to size minus 1. If the first series was null, the map holds only key 1 with
     * size 1, so only key 0 is read, it is absent, and the line data is never added.
     */
    private void buildCombinedData() {
        this.combinedData = new CombinedData();
        for (int i = 0; i < dataSets.size(); i++) {
            ChartData idata = dataSets.get(i);
            if (idata instanceof BarData) {
                combinedData.setData((BarData) idata);
            } else if (idata instanceof LineData) {
                combinedData.setData((LineData) idata);
            }
        }
    }

    private void applyAxes(CombinedChartOptions opt) {
        if (combinedChart != null) {
            // The x-axis renderer maps values through the left axis transformer.
            TickXAxisRenderer tickrenderer = new TickXAxisRenderer(
                    this.combinedChart.getViewPortHandler(), this.combinedChart.getXAxis(),
                    this.combinedChart.getTransformer(YAxis.AxisDependency.LEFT));
            if (opt != null) {
                // autoScale decides whether the first tick is drawn, and labelCount sets the tick
                // count.
                tickrenderer.setDrawFirstTick(opt.isAutoScale());
                tickrenderer.setTickCount(options.getLabelCount());
            }

            this.combinedChart.setXAxisRenderer(tickrenderer);
            // The left and right y axes each get a TickYAxisRenderer using their own transformer.
            this.combinedChart.setRendererLeftYAxis(new TickYAxisRenderer(
                    this.combinedChart.getViewPortHandler(), this.combinedChart.getAxisLeft(),
                    this.combinedChart.getTransformer(YAxis.AxisDependency.LEFT)));
            this.combinedChart.setRendererRightYAxis(new TickYAxisRenderer(
                    this.combinedChart.getViewPortHandler(), this.combinedChart.getAxisRight(),
                    this.combinedChart.getTransformer(YAxis.AxisDependency.RIGHT)));
        }
    }

    private void applyXLabelSuffix(final boolean showExtra) {

        // 1 picks the last x value and 2 the second-to-last; with fewer x values than that, no
        // label gets the suffix.
        final int offset = showExtra ? 1 : 2;
        if (!TextUtils.isEmpty(options.getXLabelSuffix())) {
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Uses exact float equality. With xValues [1, 2, 3] and offset 1, the value 3
                    // formats as "3(suffix)" and the others as "1" and "2". The int cast drops any
                    // fraction.
                    if (xValues != null && xValues.size() >= offset
                            && value == xValues.get(xValues.size() - offset)) {
                        return String.valueOf((int) value) + "(" + options.getXLabelSuffix() + ")";
                    } else {
                        return String.valueOf((int) value);
                    }
                }
            });
        }
    }

    private void applyAxisFormatters() {

        if (leftAxis != null) {
            leftAxis.setValueFormatter(new IAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Both y axes show two decimals, so 12.5 becomes "12.50".
                    DecimalFormat df = new DecimalFormat("0.00");
                    return df.format(value);
                }
            });
        }

        if (rightAxis != null) {
            rightAxis.setValueFormatter(new IAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    DecimalFormat df = new DecimalFormat("0.00");
                    return df.format(value);
                }
            });
        }

    }

    @Override
    public Chart getChart() {
        // Layout params are set on every call. combinedChart is null until initCharts runs, so
        // calling this earlier throws NullPointerException.
        combinedChart.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return combinedChart;
    }
}
