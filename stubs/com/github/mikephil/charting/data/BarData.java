/*
 * Stand-in for MPAndroidChart's BarData, the name BarChartBuilder uses for bar data (data.a in
 * the other callers).
 */
package com.github.mikephil.charting.data;

/**
 * Bar data under its plain name.
 */
public class BarData extends a {
    /**
     * Creates bar data holding one data set.
     *
     * @param dataSet the data set
     */
    public BarData(BarDataSet dataSet) {
        super(dataSet);
    }
}
