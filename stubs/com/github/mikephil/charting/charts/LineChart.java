/*
 * Stand-in for MPAndroidChart's LineChart, written from the app's calls: a chart of line data
 * (LineChartBuilder; PerformanceDataActivity shows it). It draws as Chart says.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * A line chart.
 */
public class LineChart extends Chart {
    private com.github.mikephil.charting.data.l data;

    /**
     * Creates a line chart.
     *
     * @param context the context
     */
    public LineChart(Context context) {
        super(context);
    }

    /**
     * Sets the line data.
     *
     * @param data the line data
     */
    public void setData(com.github.mikephil.charting.data.l data) {
        this.data = data;
        invalidate();
    }

    /**
     * Returns the line data.
     *
     * @return the line data, or null before setData
     */
    public com.github.mikephil.charting.data.l getLineData() {
        return data;
    }

    @Override
    protected List<com.github.mikephil.charting.data.i> getDrawnData() {
        return Collections.<com.github.mikephil.charting.data.i>singletonList(data);
    }
}
