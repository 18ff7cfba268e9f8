/*
 * Stand-in for MPAndroidChart's IBarDataSet, written from the app's calls: what
 * OutlinedBarRenderer and the bar buffer read of a bar data set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * A bar data set as the bar drawing reads it.
 */
public interface IBarDataSet {
    /**
     * Returns the bars.
     *
     * @return the bars
     */
    List<? extends Entry> getEntries();

    /**
     * Returns the y axis the set is drawn against.
     *
     * @return the side of the axis
     */
    YAxis.AxisDependency getAxisDependency();

    /**
     * Returns the colour of the bars' border.
     *
     * @return the colour
     */
    int getBarBorderColor();

    /**
     * Returns the width of the bars' border in dp.
     *
     * @return the width; 0 for none
     */
    float getBarBorderWidth();

    /**
     * Returns the colours of the set.
     *
     * @return the colours
     */
    List<Integer> getColors();

    /**
     * Returns the first colour of the set.
     *
     * @return the colour
     */
    int getColor();

    /**
     * Returns the colour of a bar.
     *
     * @param index the bar's index
     * @return the colour
     */
    int getColor(int index);
}
