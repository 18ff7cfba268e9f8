/*
 * Stand-in for MPAndroidChart's IAxisValueFormatter, written from the app's calls: the chart
 * builders install one per axis.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns an axis value into the label text that the chart draws.
 */
public interface IAxisValueFormatter {
    /**
     * Returns the label for a value.
     *
     * @param value the axis value
     * @param axis the axis the label belongs to
     * @return the label text
     */
    String getFormattedValue(float value, AxisBase axis);
}
