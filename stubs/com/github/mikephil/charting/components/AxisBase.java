/*
 * Stand-in for MPAndroidChart's AxisBase, written from the app's calls: the chart builders set the
 * range, label count, colours and formatter; the axis renderers read the label entries (mEntries,
 * mEntryCount) and the line settings.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * The settings of one axis and the values its labels stand at.
 */
public abstract class AxisBase extends ComponentBase {
    /**
     * The values the labels stand at; the first mEntryCount of them count.
     */
    public float[] mEntries = new float[0];

    /**
     * The number of label values in mEntries.
     */
    public int mEntryCount = 0;

    private final DecimalFormat defaultFormat = new DecimalFormat("0.##");

    private boolean drawGridLines = true;

    private boolean drawAxisLine = true;

    private int axisLineColor = Color.GRAY;

    private float axisLineWidth = 1f;

    private int labelCount = 6;

    private boolean forceLabelCount = false;

    private float granularity = 0f;

    private boolean minimumSet = false;

    private float minimum = 0f;

    private boolean maximumSet = false;

    private float maximum = 0f;

    private IAxisValueFormatter formatter;

    /**
     * Switches the grid lines at the labels on or off.
     *
     * @param enabled true draws them
     */
    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    /**
     * Tells whether grid lines are drawn.
     *
     * @return true when they are
     */
    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /**
     * Switches the axis line on or off.
     *
     * @param enabled true draws it
     */
    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    /**
     * Tells whether the axis line is drawn.
     *
     * @return true when it is
     */
    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /**
     * Sets the colour of the axis line.
     *
     * @param color the colour
     */
    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    /**
     * Returns the colour of the axis line.
     *
     * @return the colour
     */
    public int getAxisLineColor() {
        return axisLineColor;
    }

    /**
     * Sets the width of the axis line.
     *
     * @param width the width in pixels
     */
    public void setAxisLineWidth(float width) {
        this.axisLineWidth = width;
    }

    /**
     * Returns the width of the axis line.
     *
     * @return the width in pixels
     */
    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    /**
     * Sets how many labels the axis shows.
     *
     * @param count the number of labels
     */
    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /**
     * Sets how many labels the axis shows.
     *
     * @param count the number of labels
     * @param force true spreads exactly that many evenly over the range; false lets the
     *     granularity round the steps
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
        this.forceLabelCount = force;
    }

    /**
     * Returns how many labels the axis shows.
     *
     * @return the number of labels
     */
    public int getLabelCount() {
        return labelCount;
    }

    /**
     * Tells whether the label count is kept exactly.
     *
     * @return true when it is
     */
    public boolean isForceLabelsEnabled() {
        return forceLabelCount;
    }

    /**
     * Sets the smallest step between two labels.
     *
     * @param granularity the step; 0 for none
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /**
     * Returns the smallest step between two labels.
     *
     * @return the step; 0 for none
     */
    public float getGranularity() {
        return granularity;
    }

    /**
     * Fixes the lowest value of the axis; without it the data sets it.
     *
     * @param min the lowest value
     */
    public void setAxisMinimum(float min) {
        this.minimum = min;
        this.minimumSet = true;
    }

    /**
     * Fixes the highest value of the axis; without it the data sets it.
     *
     * @param max the highest value
     */
    public void setAxisMaximum(float max) {
        this.maximum = max;
        this.maximumSet = true;
    }

    /**
     * Tells whether the lowest value was fixed.
     *
     * @return true when it was
     */
    public boolean isAxisMinCustom() {
        return minimumSet;
    }

    /**
     * Returns the fixed lowest value.
     *
     * @return the lowest value
     */
    public float getAxisMinimum() {
        return minimum;
    }

    /**
     * Tells whether the highest value was fixed.
     *
     * @return true when it was
     */
    public boolean isAxisMaxCustom() {
        return maximumSet;
    }

    /**
     * Returns the fixed highest value.
     *
     * @return the highest value
     */
    public float getAxisMaximum() {
        return maximum;
    }

    /**
     * Sets the formatter of the labels.
     *
     * @param formatter the formatter; null for plain numbers
     */
    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Returns the label text for a value, through the formatter when one is set.
     *
     * @param value the axis value
     * @return the label text
     */
    public String getFormattedLabel(float value) {
        if (formatter != null) {
            return formatter.getFormattedValue(value, this);
        }
        return defaultFormat.format(value);
    }
}
