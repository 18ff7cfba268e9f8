/*
 * Stand-in for the bar data of the MPAndroidChart library (obfuscated name data.a), written from
 * the app's calls: bar data sets and the bar width.
 */
package com.github.mikephil.charting.data;

/**
 * The bar data sets of a chart and the width of their bars.
 */
public class a extends i {
    private float barWidth = 0.85f;

    /**
     * Creates bar data holding one data set.
     *
     * @param dataSet the data set
     */
    public a(b dataSet) {
        addDataSet(dataSet);
    }

    /**
     * Sets the width of each bar, in x values.
     *
     * @param width the width
     */
    public void a(float width) {
        this.barWidth = width;
    }

    /**
     * Returns the width of each bar, in x values.
     *
     * @return the width
     */
    public float a() {
        return barWidth;
    }
}
