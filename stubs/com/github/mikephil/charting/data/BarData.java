/*
 * Stand-in for MPAndroidChart's BarData, written from the app's calls: bar data sets and the bar
 * width.
 */
package com.github.mikephil.charting.data;

/**
 * The bar data sets of a chart and the width of their bars.
 */
public class BarData extends ChartData {
    private float barWidth = 0.85f;

    /**
     * Creates bar data holding one data set.
     *
     * @param dataSet the data set
     */
    public BarData(BarDataSet dataSet) {
        addDataSet(dataSet);
    }

    /**
     * Sets the width of each bar, in x values.
     *
     * @param width the width
     */
    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    /**
     * Returns the width of each bar, in x values.
     *
     * @return the width
     */
    public float getBarWidth() {
        return barWidth;
    }
}
