/*
 * Stand-in for MPAndroidChart's Legend, written from the app's calls: LineChartBuilder sets its
 * form to EMPTY.
 */
package com.github.mikephil.charting.components;

/**
 * The legend of a chart: a colour mark and the label of each data set that has one.
 */
public class Legend extends ComponentBase {
    private LegendForm form;

    /**
     * Sets the form of the colour marks.
     *
     * @param form the form; EMPTY draws no legend
     */
    public void setForm(LegendForm form) {
        this.form = form;
    }

    /**
     * Returns the form of the colour marks.
     *
     * @return the form, or null for the plain square
     */
    public LegendForm getForm() {
        return form;
    }

    /**
     * The form of the legend's colour marks.
     */
    public enum LegendForm {
        /** No mark and no legend. */
        EMPTY
    }
}
