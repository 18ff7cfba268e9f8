/*
 * Settings that CombinedChartBuilder.applyOptions reads. The defaults are bar width 0.6, blue for
 * the left bar series, green for the right line series, touch, grid and labels off, empty series
 * labels, label count and label rotation of 1, and no x-label suffix. barWidth, showLabels,
 * showGrid, touchEnabled and autoScale have getters but no setters here, so the builder always
 * reads their defaults.
 */
package com.huawei.pv.inverterapp.chart.combined;

import android.graphics.Color;

import com.huawei.pv.inverterapp.chart.base.ChartOptions;

/**
 * CombinedChartOptions
 *
 */
public class CombinedChartOptions extends ChartOptions {
    private float barWidth = 0.6f;
    private boolean drawValues = false;

    private boolean showLabels = false;
    private boolean showGrid = false;

    private int leftColor = Color.BLUE;
    private int rightColor = Color.GREEN;
    private boolean touchEnabled = false;
    /**
     * Read by the builder to decide whether the x-axis tick renderer draws its first tick.
     */
    private boolean autoScale = false;

    /**
     * An empty label leaves the builder's empty data-set label in place.
     */
    private String leftLabel = "";
    private String rightLabel = "";

    /**
     * Passed to TickXAxisRenderer as its tick count.
     */
    private int labelCount = 1;

    public boolean isAutoScale() {
        return autoScale;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int labelCount) {
        this.labelCount = labelCount;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    private float yOffset = 0.0f;
    /**
     * Null by default, so the x axis keeps its own formatter until a suffix is set.
     */
    private String xLabelSuffix;

    /**
     * The builder passes this value to xAxis.setLabelCount. It is not used as a rotation.
     */
    private int labelRotation = 1;
    private boolean animated = false;

    public int getLabelRotation() {
        return labelRotation;
    }

    public void setLabelRotation(int labelRotation) {
        this.labelRotation = labelRotation;
    }

    public int getLeftColor() {
        return leftColor;
    }

    public void setLeftColor(int leftColor) {
        this.leftColor = leftColor;
    }

    public int getRightColor() {
        return rightColor;
    }

    public void setRightColor(int rightColor) {
        this.rightColor = rightColor;
    }

    public String getLeftLabel() {
        return leftLabel;
    }

    public void setLeftLabel(String leftLabel) {
        this.leftLabel = leftLabel;
    }

    public String getRightLabel() {
        return rightLabel;
    }

    public void setRightLabel(String rightLabel) {
        this.rightLabel = rightLabel;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public String getXLabelSuffix() {
        return xLabelSuffix;
    }

    public void setXLabelSuffix(String xLabelSuffix) {
        this.xLabelSuffix = xLabelSuffix;
    }
}
