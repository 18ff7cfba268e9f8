/*
 * Builds a LineChart from series added in call order. initChart creates the chart, takes its axes
 * and loads two series colors from resources. Each addSeries stores a LineDataSet under the next
 * index and tracks the maximum of the first series for the left axis and of all later series for
 * the right axis. applyOptions turns the stored sets into chart data, with even indices on the
 * left axis and odd on the right, and sizes both axes from those maxima. getChart returns the
 * chart with full-size layout params.
 */
package com.huawei.pv.inverterapp.chart.line;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.chart.base.ChartBuilder;
import com.huawei.pv.inverterapp.chart.base.ChartOptions;
import com.huawei.pv.inverterapp.chart.renderer.TickXAxisRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Line chart.
 */
public class LineChartBuilder extends ChartBuilder {
    private LineChart lineChart;
    private XAxis xAxis;
    private YAxis leftAxis;
    private YAxis rightAxis;

    private HashMap<Integer, LineDataSet> dataSets;
    /**
     * Set by initChart. addSeries does nothing while this is false.
     */
    private boolean initialized = false;
    private int seriesCount = 0;
    private LineChartOptions options;
    /**
     * Colors for series 0 and 1. Later series keep LineDataSet's default color.
     */
    private int[] colors = new int[2];

    /**
     * Maximum of the first series only. maxRightValue takes every later series.
     */
    private float maxLeftValue = 0;
    private float maxRightValue = 0;

    @Override
    public ChartBuilder setData(List<Float> xValue, List<Float> yValue) {
        return addSeries(xValue, yValue);
    }

    @Override
    public ChartBuilder createChart(Context ctx) {
        return initChart(ctx);
    }

    @Override
    public ChartBuilder setOptions(ChartOptions opt) {
        return applyOptions(opt);
    }

    /**
     * 初始化.
     *
     * @param ctx : 上下文
     * @return LineChartBuilder
     */
    public LineChartBuilder initChart(Context ctx) {
        lineChart = new LineChart(ctx);
        dataSets = new HashMap<Integer, LineDataSet>();
        leftAxis = lineChart.getAxisLeft();
        rightAxis = lineChart.getAxisRight();
        xAxis = lineChart.getXAxis();
        initialized = true;

        colors[0] = ContextCompat.getColor(ctx, R.color.energy_rate_color);
        colors[1] = ContextCompat.getColor(ctx, R.color.color_blue);

        return this;
    }

    /**
     * 添加数据.
     *
     * @param xValue : x轴数值
     * @param yValue : y轴数值
     * @return LineChartBuilder
     */
    public LineChartBuilder addSeries(List<Float> xValue, List<Float> yValue) {
        // Calls made before initChart are dropped and do not advance seriesCount.
        if (initialized) {
            List<Entry> values = null;

            int countX = xValue.size();
            int countY = yValue.size();

            values = new ArrayList<Entry>();

            // Stops at the shorter list, so 5 x values and 3 y values give 3 entries.
            for (int i = 0; i < countX && i < countY; i++) {
                values.add(new Entry(xValue.get(i), yValue.get(i)));
                //兼容左边单独增长策略
                if (seriesCount == 0) {
                    if (yValue.get(i) > maxLeftValue) {
                        maxLeftValue = yValue.get(i);
                    }
                } else {
                    if (yValue.get(i) > maxRightValue) {
                        maxRightValue = yValue.get(i);
                    }
                }
            }

            // Two empty lists give a single (0, 0) point. If only one list is empty, the set has
            // no entries.
            if (countX == 0 && countY == 0) {
                values.add(new Entry(0, 0));
            }

            LineDataSet dataSet = new LineDataSet(values, "");
            // Post-increment, so the first series is stored under key 0.
            dataSets.put(seriesCount++, dataSet);
        }
        return this;
    }

    /**
     * 应用配置.
     *
     * @param opt : 配置参数
     * @return LineChartBuilder
     */
    public LineChartBuilder applyOptions(ChartOptions opt) {
        // A null opt gets defaults. Any other argument must be a LineChartOptions, or the cast
        // throws ClassCastException.
        if (opt == null) {
            options = new LineChartOptions();
        } else {
            options = (LineChartOptions) opt;
        }

        // buildData installs an x renderer that reads options, so options must be assigned first.
        buildData();
        // leftWidth is used as the left axis label count.
        leftAxis.setLabelCount(options.getLeftWidth());
        leftAxis.setTextColor(options.getSecondaryColor());
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(colors[0]);
        leftAxis.setAxisMinimum(0f);

        //根据当前数值大小自定义一些范围
        if (maxLeftValue < 5) {
            leftAxis.setAxisMaximum(5f);
        } else if (maxLeftValue < 10) {
            leftAxis.setAxisMaximum(10f);
        } else if (maxLeftValue < 30) {
            leftAxis.setAxisMaximum(30f);
        } else {
            // For example, max 3 gives 5, max 8 gives 10, max 20 gives 30, and max 50 gives 60.
            leftAxis.setAxisMaximum(1.2f*maxLeftValue);
        }

        rightAxis.setAxisLineColor(colors[1]);
        rightAxis.setDrawGridLines(false);
        rightAxis.setLabelCount(options.getRightWidth());
        rightAxis.setTextColor(options.getPrimaryColor());
        rightAxis.setAxisMinimum(0f);

        //根据当前数值大小自定义一些范围
        if (maxRightValue < 5) {
            rightAxis.setAxisMaximum(5f);
        } else if (maxRightValue < 10) {
            rightAxis.setAxisMaximum(10f);
        } else if (maxRightValue < 30) {
            rightAxis.setAxisMaximum(30f);
        } else {
            rightAxis.setAxisMaximum(2f*maxRightValue);
        }

        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(options.getXLabelCount());

        // 设置X轴显示在底端
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // textSize, default 24, sets the x-axis maximum, so the x range is 0 to 24 by default.
        xAxis.setAxisMaximum(options.getTextSize());
        xAxis.setAxisMinimum(0f);

        Description descriptionLabel = new Description();

        // Defaults to the empty description from LineChartOptions.
        descriptionLabel.setText(options.getDescription());

        // touch gestures
        lineChart.setTouchEnabled(false);

        lineChart.setDrawMarkers(false);

        lineChart.setDescription(
                descriptionLabel);

        Legend legend = lineChart.getLegend();
        // The EMPTY form draws no legend shapes.
        legend.setForm(Legend.LegendForm.EMPTY);

        return this;
    }

    private void buildData() {
        LineData data = new LineData();
        // Keys are always consecutive from 0, because addSeries advances seriesCount only when it
        // stores a set.
        for (int index = 0; index < dataSets.size(); index++) {
            LineDataSet dataSet = dataSets.get(index);
            dataSet.setDrawCircles(false);
            if (index < colors.length) {
                dataSet.setColor(colors[index]);
            }

            // Series alternate axes: even indices go on the left and odd on the right.
            if (index % 2 == 0) {
                dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            } else {
                dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            }
            data.addDataSet(dataSet);
        }

        data.setDrawValues(false);
        lineChart.setData(data);
        applyXAxisRenderer();
    }

    @Override
    public Chart getChart() {
        // Both branches return lineChart, which is null before initChart.
        if (lineChart != null) {
            lineChart.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return lineChart;
        } else {
            return lineChart;
        }
    }

    private void applyXAxisRenderer() {
        if (lineChart != null) {
            // The x-axis renderer maps values through the left axis transformer.
            TickXAxisRenderer tickrenderer = new TickXAxisRenderer(this.lineChart.getViewPortHandler(),
                    this.lineChart.getXAxis(), this.lineChart.getTransformer(YAxis.AxisDependency.LEFT));

            if (options != null) {

                tickrenderer.setDrawFirstTick(options.isAutoScale());
            }

            this.lineChart.setXAxisRenderer(tickrenderer);
        }
    }
}
