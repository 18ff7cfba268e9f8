/*
 * Stand-in for the line data of the MPAndroidChart library (obfuscated name data.l), written from
 * the app's calls: line data sets.
 */
package com.github.mikephil.charting.data;

/**
 * The line data sets of a chart.
 */
public class l extends i {
    /**
     * Creates line data with no data set.
     */
    public l() {
    }

    /**
     * Creates line data holding one data set.
     *
     * @param dataSet the data set
     */
    public l(m dataSet) {
        addDataSet(dataSet);
    }

    /**
     * Adds a data set.
     *
     * @param dataSet the data set
     */
    public void a(m dataSet) {
        addDataSet(dataSet);
    }
}
