/*
 * Builds a bar chart view from parallel x and y float lists and styles it from a BarChartConfig.
 * The calls must come in order: createChart or initChart makes the chart, setData or addSeries
 * fills the data set, and setOptions or applyConfig styles the data set, axes and tick renderers,
 * which needs the data set and x values from addSeries. setCustomRendering may then swap the bar
 * renderer, and getChart sizes the view for a horizontal layout.
 */
package com.huawei.pv.inverterapp.chart.bar;

import android.content.Context;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.huawei.pv.inverterapp.chart.base.ChartBuilder;
import com.huawei.pv.inverterapp.chart.base.ChartOptions;
import com.huawei.pv.inverterapp.chart.renderer.OutlinedBarRenderer;
import com.huawei.pv.inverterapp.chart.renderer.TickXAxisRenderer;
import com.huawei.pv.inverterapp.chart.renderer.TickYAxisRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BarChartBuilder extends ChartBuilder {
    private BarChart barChart;

    /**
     * Created once in initChart and never cleared, so a second addSeries call appends to the bars
     * already there.
     */
    private ArrayList<BarEntry> entries = null;

    private BarDataSet dataSet;

    private BarData barData;

    private BarChartConfig config;

    /**
     * Keeps initChart from replacing the chart on repeat calls; addSeries does nothing until it is
     * set.
     */
    private boolean initialized = false;

    private List<Float> xValues = null;

    private List<Float> yValues = null;

    private TickXAxisRenderer renderer;

    public BarChartBuilder() {

    }

    @Override
    public ChartBuilder createChart(Context act) {
        return initChart(act);
    }

    /**
     * Takes a raw List, so elements must be Float or the unboxing in addSeries throws
     * ClassCastException.
     */
    @Override
    public ChartBuilder setData(List xVals, List yVals) {
        return addSeries(xVals, yVals);
    }

    @Override
    public ChartBuilder setOptions(ChartOptions options) {
        return applyConfig(options);
    }

    @Override
    public ChartBuilder setCustomRendering(boolean flag) {
        return applyRenderer(flag);
    }

    /**
     * build
     *
     * @param act act
     * @return this builder
     */
    public BarChartBuilder initChart(Context act) {
        if (!initialized) {
            barChart = new BarChart(act);
            entries = new ArrayList<BarEntry>();
            initialized = true;
        }
        return this;
    }

    /**
     * settings data
     *
     * @param xVals data1
     * @param yVals data2
     * @return builder now
     */
    public BarChartBuilder addSeries(List<Float> xVals, List<Float> yVals) {
        if (initialized) {
            xValues = xVals;
            yValues = yVals;
            // The loop runs over yVals, so xVals needs at least as many elements, and any extra x
            // values become no bars.
            int i;
            int count = yVals.size();
            for (i = 0; i < count; i++) {
                entries.add(new BarEntry(xVals.get(i), yVals.get(i)));
            }
            // init data
            dataSet = new BarDataSet(entries, "");
            dataSet.setDrawValues(false);
            barData = new BarData(dataSet);
            barChart.setData(barData);
        }
        return this;
    }

    /**
     * apply bar chart config
     *
     * @param options bar chart options
     * @return chart builder
     */
    public BarChartBuilder applyConfig(ChartOptions options) {
        // null gives default settings; any other options object must be a BarChartConfig or the
        // cast throws ClassCastException.
        if (null == options) {
            config = new BarChartConfig();
        }
        else {
            config = (BarChartConfig) options;
        }

        // Goes by the config getters: the description's x and y offsets come from axisMin and
        // axisMax, the data set label from valueFormat, and the bar width from barAlpha (0.6 by
        // default).
        Description description = new Description();
        description.setXOffset(config.getAxisMin());
        description.setYOffset(config.getAxisMax());
        description.setText(config.getTitle());
        barChart.setDescription(description);

        // dataSet and barData exist only after addSeries, so calling this earlier throws
        // NullPointerException.
        dataSet.setColor(config.getValueColor());
        dataSet.setLabel(config.getValueFormat());
        barData.setBarWidth(config.getBarAlpha());
        barChart.setScaleEnabled(config.isScaleEnabled());
        barChart.setTouchEnabled(false);
        barChart.setDrawMarkers(false);
        applyAxisRenderers(config);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(config.isXAxisCentered());
        // The label count is forced only when granularity is not 1, and the false flag leaves the
        // count unforced.
        if (config.getXLabelGranularity() != 1) {
            xAxis.setLabelCount(config.getXLabelGranularity(), false);
        }
        xAxis.setGranularity(1f);
        xAxis.setAxisMinimum(config.getLabelOffset());
        // A maxValue of 0 leaves the x maximum to the chart's own range; labelOffset always sets
        // the minimum.
        if (config.getMaxValue() != 0) {
            xAxis.setAxisMaximum(config.getMaxValue());
        }
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Casting truncates, so an x value of 3.7 is labelled "3".
                return String.valueOf((int) value);
            }
        });

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextColor(config.getValueColor());
        leftAxis.setAxisMinimum(0f);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Shows two decimals, so 1.5 is labelled "1.50".
                return new DecimalFormat("0.00").format(value);
            }
        });

        // scale the left axis to the largest bar value
        float maxY = getMaxValue();
        if (maxY < 1) {
            leftAxis.setAxisMaximum(1.1f);
            leftAxis.setLabelCount(6);
        }
        else if (maxY < 5) {
            leftAxis.setAxisMaximum(5f);
            leftAxis.setAxisLineWidth(1f);
        }
        else if (maxY < 10) {
            leftAxis.setAxisMaximum(10f);
        }
        else {
            leftAxis.setAxisMaximum(maxY * 1.5f);
        }

        return this;
    }

    @Override
    public Chart getChart() {
        // A width of 0 with weight 1 makes the chart take the space left over in a horizontal
        // LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        barChart.setLayoutParams(params);
        return barChart;
    }

    /**
     * Only false installs the outlined renderer and resets the x minimum to 0 and the bar width to
     * 0.6, overwriting labelOffset and barAlpha set in applyConfig; true changes nothing.
     */
    public BarChartBuilder applyRenderer(boolean reverseDraw) {
        if (!reverseDraw) {
            barChart.setRenderer(new OutlinedBarRenderer(barChart, barChart.getAnimator(), barChart.getViewPortHandler()));
            barChart.getXAxis().setAxisMinimum(0f);
            barData.setBarWidth(0.6f);
        }
        return this;
    }

    /**
     * Sets up tick drawing from xValues, so addSeries must run first. With 24 x values and 5 stack
     * values, ceil(24 / 5) = 5 ticks. Without stack values and with granularity 5, 24 / 5 = 4
     * ticks plus 24 % 5 = 4 extra ticks, and the extra count applies in both branches.
     */
    private void applyAxisRenderers(BarChartConfig config) {
        if (null != barChart) {
            renderer = new TickXAxisRenderer(barChart.getViewPortHandler(), barChart.getXAxis(), barChart
                .getTransformer(YAxis.AxisDependency.LEFT));
            if (null != config) {
                renderer.setDrawFirstTick(config.isShowValues());
                int count = 0;
                if (config.getStackValues() != null) {
                    renderer.setCustomPositions(config.getStackValues());
                    count = (int) Math.ceil(((double) xValues.size()) / config.getStackValues().length);
                }
                else {
                    count = xValues.size() / config.getXLabelGranularity();
                }

                if (xValues.size() % config.getXLabelGranularity() != 0) {
                    renderer.setExtraTickCount(xValues.size() % config.getXLabelGranularity());
                }
                renderer.setTickCount(count);
            }

            barChart.setXAxisRenderer(renderer);
            barChart.setRendererLeftYAxis(new TickYAxisRenderer(barChart.getViewPortHandler(), barChart
                .getAxisLeft(), barChart.getTransformer(YAxis.AxisDependency.LEFT)));
        }
    }

    /**
     * Starts from 0, so empty, null or all-negative data gives 0, which applyConfig maps to an
     * axis top of 1.1.
     */
    private float getMaxValue() {
        float maxY = 0.0f;
        if (yValues != null) {
            for (Float data : yValues) {
                if (data > maxY) {
                    maxY = data;
                }
            }
        }
        return maxY;
    }
}
