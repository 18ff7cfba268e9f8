/*
 * Stand-in for the combined data of the MPAndroidChart library (obfuscated name data.j), written
 * from the app's calls: the bar data and line data of a combined chart.
 */
package com.github.mikephil.charting.data;

/**
 * The bar data and line data that a combined chart draws.
 */
public class j {
    private a barData;

    private l lineData;

    /**
     * Sets the bar data.
     *
     * @param data the bar data
     */
    public void a(a data) {
        this.barData = data;
    }

    /**
     * Sets the line data.
     *
     * @param data the line data
     */
    public void a(l data) {
        this.lineData = data;
    }

    /**
     * Returns the bar data.
     *
     * @return the bar data, or null
     */
    public a m() {
        return barData;
    }

    /**
     * Returns the line data.
     *
     * @return the line data, or null
     */
    public l l() {
        return lineData;
    }
}
