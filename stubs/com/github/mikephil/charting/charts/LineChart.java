/*
 * Stand-in for MPAndroidChart's LineChart, written from the app's calls: a chart of line data
 * (LineChartBuilder; PerformanceDataActivity shows it). It draws as Chart says.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;

import java.util.Collections;
import java.util.List;

/**
 * A line chart.
 */
public class LineChart extends Chart {
    private LineData data;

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
    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Returns the line data.
     *
     * @return the line data, or null before setData
     */
    public LineData getLineData() {
        return data;
    }

    @Override
    protected List<ChartData> getDrawnData() {
        return Collections.<ChartData>singletonList(data);
    }
}
