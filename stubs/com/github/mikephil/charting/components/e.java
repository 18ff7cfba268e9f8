/*
 * Stand-in for the chart legend of the MPAndroidChart library (obfuscated name components.e),
 * written from the app's calls: LineChartBuilder sets its form to EMPTY.
 */
package com.github.mikephil.charting.components;

/**
 * The legend of a chart: a colour mark and the label of each data set that has one.
 */
public class e extends com.github.mikephil.charting.components.b {
    private b form;

    /**
     * Sets the form of the colour marks.
     *
     * @param form the form; EMPTY draws no legend
     */
    public void a(b form) {
        this.form = form;
    }

    /**
     * Returns the form of the colour marks.
     *
     * @return the form, or null for the plain square
     */
    public b getForm() {
        return form;
    }

    /**
     * The form of the legend's colour marks.
     */
    public enum b {
        /** No mark and no legend. */
        EMPTY
    }
}
