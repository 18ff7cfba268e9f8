/*
 * Stand-in for the bar data provider interface of the MPAndroidChart library (obfuscated name
 * e.a.a), written from the app's calls: what OutlinedBarRenderer asks of the chart it draws.
 */
package com.github.mikephil.charting.e.a;

/**
 * A chart that holds bar data.
 */
public interface a {
    /**
     * Returns the chart's bar data.
     *
     * @return the bar data, or null
     */
    com.github.mikephil.charting.data.BarData getBarData();

    /**
     * Returns the transformer of one y axis.
     *
     * @param side the side of the axis
     * @return the transformer
     */
    com.github.mikephil.charting.h.g a(com.github.mikephil.charting.components.YAxis.AxisDependency side);

    /**
     * Tells whether one y axis grows downwards.
     *
     * @param side the side of the axis
     * @return true when it does
     */
    boolean d(com.github.mikephil.charting.components.YAxis.AxisDependency side);
}
