/*
 * Stand-in for MPAndroidChart's CombinedData, written from the app's calls: the bar data and line
 * data of a combined chart.
 */
package com.github.mikephil.charting.data;

/**
 * The bar data and line data that a combined chart draws.
 */
public class CombinedData {
    private BarData barData;

    private LineData lineData;

    /**
     * Sets the bar data.
     *
     * @param data the bar data
     */
    public void setData(BarData data) {
        this.barData = data;
    }

    /**
     * Sets the line data.
     *
     * @param data the line data
     */
    public void setData(LineData data) {
        this.lineData = data;
    }

    /**
     * Returns the bar data.
     *
     * @return the bar data, or null
     */
    public BarData getBarData() {
        return barData;
    }

    /**
     * Returns the line data.
     *
     * @return the line data, or null
     */
    public LineData getLineData() {
        return lineData;
    }
}
