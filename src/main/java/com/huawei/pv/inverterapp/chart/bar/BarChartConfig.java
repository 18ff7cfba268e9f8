/*
 * Holds bar chart settings read by BarChartBuilder.applyConfig, and a new instance carries the
 * defaults used when applyConfig gets null. Several values serve other purposes than their names:
 * axisMin and axisMax set the description offsets, barAlpha sets the bar width, and valueFormat
 * becomes the data set label.
 */
package com.huawei.pv.inverterapp.chart.bar;

import android.graphics.Color;

import com.huawei.pv.inverterapp.chart.base.ChartOptions;

public class BarChartConfig extends ChartOptions {
    private String title = new String();

    private float axisMin = 0f;

    private float axisMax = 0f;

    private boolean scaleEnabled = false;

    private boolean xAxisCentered = false;

    private boolean showGrid = false;

    private float axisSpacing = 10f;

    private int barColor = Color.BLACK;

    /**
     * Used as divisor and modulus when the builder counts x ticks, so it must not be 0; a value
     * other than 1 also forces the x label count.
     */
    private int xLabelGranularity = 1;

    private float barAlpha = 0.6f;

    /**
     * Read by the builder as whether the x tick renderer draws its first tick.
     */
    private boolean showValues = false;

    /**
     * Colours both the bars and the left axis labels.
     */
    private int valueColor = Color.BLUE;

    private String valueFormat = "";

    /**
     * Becomes the x axis minimum in applyConfig, unless applyRenderer(false) resets it to 0
     * afterwards.
     */
    private float labelOffset = 0f;

    /**
     * When set, these become custom tick positions and the tick count is the x value count divided
     * by their number, rounded up.
     */
    private float[] stackValues = null;

    /**
     * The value 0 means no x axis maximum is set.
     */
    private float maxValue = 0f;

    public BarChartConfig() {

    }

    public String getTitle() {
        return title;
    }

    public float getAxisMin() {
        return axisMin;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public boolean isXAxisCentered() {
        return xAxisCentered;
    }

    public int getXLabelGranularity() {
        return xLabelGranularity;
    }

    public void setXLabelGranularity(int size) {
        xLabelGranularity = size;
    }

    public float getAxisMax() {
        return axisMax;
    }

    public boolean isShowValues() {
        return showValues;
    }

    public void setShowValues(boolean showValues) {
        this.showValues = showValues;
    }

    public int getValueColor() {
        return valueColor;
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
    }

    public String getValueFormat() {
        return valueFormat;
    }

    public void setValueFormat(String valueFormat) {
        this.valueFormat = valueFormat;
    }

    public float getBarAlpha() {
        return barAlpha;
    }

    public void setBarAlpha(float barAlpha) {
        this.barAlpha = barAlpha;
    }

    public float getLabelOffset() {
        return labelOffset;
    }

    public void setLabelOffset(float labelOffset) {
        this.labelOffset = labelOffset;
    }

    public float[] getStackValues() {
        return stackValues;
    }

    public void setStackValues(float[] stackValues) {
        this.stackValues = stackValues;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }
}
