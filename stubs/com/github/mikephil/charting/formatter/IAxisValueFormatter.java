/*
 * Stand-in for MPAndroidChart's IAxisValueFormatter, the name BarChartBuilder uses for the axis
 * value formatter. It is the same formatter as c.d: a chart calls a(), which hands on to
 * getFormattedValue.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Axis value formatter under its plain name.
 */
public interface IAxisValueFormatter extends com.github.mikephil.charting.c.d {
    /**
     * Returns the label for a value.
     *
     * @param value the axis value
     * @param axis the axis the label belongs to
     * @return the label text
     */
    String getFormattedValue(float value, AxisBase axis);

    /**
     * Hands the value on to {@link #getFormattedValue}.
     */
    @Override
    default String a(float value, com.github.mikephil.charting.components.a axis) {
        return getFormattedValue(value, axis);
    }
}
