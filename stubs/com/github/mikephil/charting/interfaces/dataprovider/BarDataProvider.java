/*
 * Stand-in for MPAndroidChart's BarDataProvider, written from the app's calls: what
 * OutlinedBarRenderer asks of the chart it draws.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.Transformer;

/**
 * A chart that holds bar data.
 */
public interface BarDataProvider {
    /**
     * Returns the chart's bar data.
     *
     * @return the bar data, or null
     */
    BarData getBarData();

    /**
     * Returns the transformer of one y axis.
     *
     * @param side the side of the axis
     * @return the transformer
     */
    Transformer getTransformer(YAxis.AxisDependency side);

    /**
     * Tells whether one y axis grows downwards.
     *
     * @param side the side of the axis
     * @return true when it does
     */
    boolean isInverted(YAxis.AxisDependency side);
}
