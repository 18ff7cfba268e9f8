/*
 * Stand-in for MPAndroidChart's BarEntry, written from the app's calls: one bar, standing at x
 * with height y.
 */
package com.github.mikephil.charting.data;

/**
 * One bar of a bar data set.
 */
public class BarEntry extends Entry {
    /**
     * Creates a bar.
     *
     * @param x where the bar stands
     * @param y its height
     */
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
