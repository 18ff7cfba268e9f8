/*
 * Stand-in for MPAndroidChart's CombinedChart, written from the app's calls: a chart of bar data
 * and line data together (CombinedChartBuilder, CombinedDrawOrderRenderer). It draws as Chart
 * says, in its draw order. The app gives it no bubble, candle or scatter data.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart of bars and lines together.
 */
public class CombinedChart extends Chart implements BarDataProvider {
    private final DrawOrder[] drawOrder =
        {DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER};

    private CombinedData data;

    private boolean drawBarShadow = false;

    private boolean highlightFullBar = false;

    /**
     * Creates a combined chart.
     *
     * @param context the context
     */
    public CombinedChart(Context context) {
        super(context);
    }

    /**
     * Sets the data.
     *
     * @param data the bar and line data
     */
    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Returns the bar data.
     *
     * @return the bar data, or null
     */
    @Override
    public BarData getBarData() {
        return data == null ? null : data.getBarData();
    }

    /**
     * Returns the line data.
     *
     * @return the line data, or null
     */
    public LineData getLineData() {
        return data == null ? null : data.getLineData();
    }

    /**
     * Returns the bubble data, which the stand-in never holds.
     *
     * @return null
     */
    public ChartData getBubbleData() {
        return null;
    }

    /**
     * Returns the candle data, which the stand-in never holds.
     *
     * @return null
     */
    public ChartData getCandleData() {
        return null;
    }

    /**
     * Returns the scatter data, which the stand-in never holds.
     *
     * @return null
     */
    public ChartData getScatterData() {
        return null;
    }

    /**
     * Returns the order in which the kinds of data are drawn.
     *
     * @return bars, bubbles, lines, candles, scatter points
     */
    public DrawOrder[] getDrawOrder() {
        return drawOrder.clone();
    }

    /**
     * Sets whether a shadow stands behind each bar; the stand-in draws none either way.
     *
     * @param enabled the setting
     */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    /**
     * Sets whether a touch highlights a whole stacked bar; the stand-in takes no touches.
     *
     * @param enabled the setting
     */
    public void setHighlightFullBarEnabled(boolean enabled) {
        this.highlightFullBar = enabled;
    }

    @Override
    protected List<ChartData> getDrawnData() {
        List<ChartData> drawn = new ArrayList<ChartData>();
        for (DrawOrder kind : drawOrder) {
            if (kind == DrawOrder.BAR) {
                drawn.add(getBarData());
            } else if (kind == DrawOrder.LINE) {
                drawn.add(getLineData());
            }
        }
        return drawn;
    }

    /**
     * The kinds of data a combined chart draws.
     */
    public enum DrawOrder {
        /** Bars. */
        BAR,
        /** Bubbles. */
        BUBBLE,
        /** Lines. */
        LINE,
        /** Candles. */
        CANDLE,
        /** Scatter points. */
        SCATTER
    }
}
