/*
 * Settings that LineChartBuilder.applyOptions reads. The defaults are an empty description, black
 * primary and secondary colors, 5 labels on each y axis and on the x axis, a textSize of 24 that
 * becomes the x-axis maximum, and autoScale off, which controls whether the first x tick is drawn.
 * Only autoScale, textSize and xLabelCount can be changed here.
 */
package com.huawei.pv.inverterapp.chart.line;

import android.graphics.Color;

import com.huawei.pv.inverterapp.chart.base.ChartOptions;

/**
 * LineChartOptions
 */
public class LineChartOptions extends ChartOptions {
    private String description = new String();

    private boolean drawValues = false;
    private boolean dashedGrid = false;

    private int axisColor = Color.BLACK;

    private int primaryColor = Color.BLACK;
    /**
     * Used as the left axis text color. primaryColor colors the right axis text.
     */
    private int secondaryColor = Color.BLACK;

    /**
     * leftWidth and rightWidth are used as the label counts for the left and right y axes.
     */
    private int leftWidth = 5;
    private int rightWidth = 5;
    private int xLabelCount = 5;
    /**
     * The builder uses this as the x-axis maximum, not as a text size.
     */
    private int textSize = 24;

    private boolean autoScale = false;

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public String getDescription() {
        return description;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getLeftWidth() {
        return leftWidth;
    }

    public int getRightWidth() {
        return rightWidth;
    }

    public int getXLabelCount() {
        return xLabelCount;
    }

    public void setXLabelCount(int xLabelCount) {
        this.xLabelCount = xLabelCount;
    }
}
