/*
 * Stand-in for the axis base of the MPAndroidChart library (obfuscated name components.a),
 * written from the app's calls: the chart builders set the range, label count, colours and
 * formatter; the axis renderers read the label entries (b_3, d) and the line settings.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.text.DecimalFormat;

/**
 * The settings of one axis and the values its labels stand at.
 */
public abstract class a extends AxisBase {
    /**
     * The values the labels stand at; the first d of them count.
     */
    public float[] b_3 = new float[0];

    /**
     * The number of label values in b_3.
     */
    public int d = 0;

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

    private com.github.mikephil.charting.c.d formatter;

    /**
     * Switches the grid lines at the labels on or off.
     *
     * @param enabled true draws them
     */
    public void a(boolean enabled) {
        this.drawGridLines = enabled;
    }

    /**
     * Tells whether grid lines are drawn.
     *
     * @return true when they are
     */
    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    /**
     * Switches the axis line on or off.
     *
     * @param enabled true draws it
     */
    public void b(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    /**
     * Tells whether the axis line is drawn.
     *
     * @return true when it is
     */
    public boolean b() {
        return drawAxisLine;
    }

    /**
     * Sets the colour of the axis line.
     *
     * @param color the colour
     */
    public void a(int color) {
        this.axisLineColor = color;
    }

    /**
     * Returns the colour of the axis line.
     *
     * @return the colour
     */
    public int g() {
        return axisLineColor;
    }

    /**
     * Sets the width of the axis line.
     *
     * @param width the width in pixels
     */
    public void b(float width) {
        this.axisLineWidth = width;
    }

    /**
     * Returns the width of the axis line.
     *
     * @return the width in pixels
     */
    public float e() {
        return axisLineWidth;
    }

    /**
     * Sets how many labels the axis shows.
     *
     * @param count the number of labels
     */
    public void b(int count) {
        a(count, false);
    }

    /**
     * Sets how many labels the axis shows.
     *
     * @param count the number of labels
     * @param force true spreads exactly that many evenly over the range; false lets the
     *     granularity round the steps
     */
    public void a(int count, boolean force) {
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
    public boolean isForceLabelCount() {
        return forceLabelCount;
    }

    /**
     * Sets the smallest step between two labels.
     *
     * @param granularity the step; 0 for none
     */
    public void a(float granularity) {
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
    public void c(float min) {
        this.minimum = min;
        this.minimumSet = true;
    }

    /**
     * Fixes the highest value of the axis; without it the data sets it.
     *
     * @param max the highest value
     */
    public void d(float max) {
        this.maximum = max;
        this.maximumSet = true;
    }

    /**
     * Tells whether the lowest value was fixed.
     *
     * @return true when it was
     */
    public boolean isAxisMinimumSet() {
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
    public boolean isAxisMaximumSet() {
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
    public void a(com.github.mikephil.charting.c.d formatter) {
        this.formatter = formatter;
    }

    /**
     * Sets the formatter of the labels, under its plain name.
     *
     * @param formatter the formatter; null for plain numbers
     */
    public void setValueFormatter(com.github.mikephil.charting.formatter.IAxisValueFormatter formatter) {
        a(formatter);
    }

    /**
     * Returns the label text for a value, through the formatter when one is set.
     *
     * @param value the axis value
     * @return the label text
     */
    public String getFormattedLabel(float value) {
        if (formatter != null) {
            return formatter.a(value, this);
        }
        return defaultFormat.format(value);
    }
}
