/*
 * Stand-in for the bar data set interface of the MPAndroidChart library (obfuscated name e.b.a),
 * written from the app's calls: what OutlinedBarRenderer and the bar buffer read of a bar data
 * set.
 */
package com.github.mikephil.charting.e.b;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * A bar data set as the bar drawing reads it.
 */
public interface a {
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
    com.github.mikephil.charting.components.YAxis.AxisDependency z();

    /**
     * Returns the colour of the bars' border.
     *
     * @return the colour
     */
    int e();

    /**
     * Returns the width of the bars' border in dp.
     *
     * @return the width; 0 for none
     */
    float d();

    /**
     * Returns the colours of the set.
     *
     * @return the colours
     */
    List<Integer> i();

    /**
     * Returns the first colour of the set.
     *
     * @return the colour
     */
    int j();

    /**
     * Returns the colour of a bar.
     *
     * @param index the bar's index
     * @return the colour
     */
    int a(int index);
}
