/*
 * Stand-in for MPAndroidChart's LineData, written from the app's calls: line data sets.
 */
package com.github.mikephil.charting.data;

/**
 * The line data sets of a chart.
 */
public class LineData extends ChartData {
    /**
     * Creates line data with no data set.
     */
    public LineData() {
    }

    /**
     * Creates line data holding one data set.
     *
     * @param dataSet the data set
     */
    public LineData(LineDataSet dataSet) {
        addDataSet(dataSet);
    }
}
