/*
 * Stand-in for MPAndroidChart's BarDataSet, the name BarChartBuilder uses for the bar data set
 * (data.b in the other callers).
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * A series of bars under its plain name.
 */
public class BarDataSet extends b {
    /**
     * Creates a bar data set.
     *
     * @param entries the bars
     * @param label the label
     */
    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
