/*
 * Stand-in for MPAndroidChart's BarChart, written from the app's calls: a chart of bar data
 * (BarChartBuilder; PerformanceActivity and SmartLoggerFragmentForms show it). It draws as Chart
 * says.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;

import java.util.Collections;
import java.util.List;

/**
 * A bar chart.
 */
public class BarChart extends Chart implements BarDataProvider {
    private BarData data;

    private boolean scaleEnabled = true;

    /**
     * Creates a bar chart.
     *
     * @param context the context
     */
    public BarChart(Context context) {
        super(context);
    }

    /**
     * Sets the bar data.
     *
     * @param data the bar data
     */
    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Returns the bar data.
     *
     * @return the bar data, or null before setData
     */
    @Override
    public BarData getBarData() {
        return data;
    }

    /**
     * Sets whether pinching scales the chart; the stand-in takes no gestures either way.
     *
     * @param enabled the setting
     */
    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    @Override
    protected List<ChartData> getDrawnData() {
        return Collections.<ChartData>singletonList(data);
    }
}
