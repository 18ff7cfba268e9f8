/*
 * Returns this same builder from createChart, setData and initChart without making a chart or
 * keeping any data, so chained calls still run.
 */
package com.huawei.pv.inverterapp.chart;

import android.content.Context;

import com.huawei.pv.inverterapp.chart.base.ChartBuilder;

import java.util.List;

/**
 * Builder used for unknown chart types; it does nothing.
 */
public class EmptyChartBuilder extends ChartBuilder {
    @Override
    public ChartBuilder createChart(Context act) {
        return initChart(act);
    }

    @Override
    public ChartBuilder setData(List<Float> xVals, List<Float> yVals) {
        return this;
    }

    public EmptyChartBuilder initChart(Context act) {
        return this;
    }
}
