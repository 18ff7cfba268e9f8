/*
 * Stand-in for MPAndroidChart's BarChartRenderer, written from what OutlinedBarRenderer extends
 * and reads: the chart (mChart), one bar buffer per data set (mBarBuffers) and the border paint
 * (mBarBorderPaint). Its per-data-set drawing is left to subclasses.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Base of the bar renderers.
 */
public class BarChartRenderer extends DataRenderer {
    /**
     * The chart whose bars are drawn.
     */
    protected BarDataProvider mChart;

    /**
     * One bar buffer per data set of the chart's bar data.
     */
    protected BarBuffer[] mBarBuffers;

    /**
     * The paint of the bars' border.
     */
    protected Paint mBarBorderPaint;

    /**
     * Creates a bar renderer for a chart.
     *
     * @param chart the chart
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator,
        ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.mChart = chart;
        BarData data = chart.getBarData();
        int count = data == null ? 0 : data.getDataSetCount();
        this.mBarBuffers = new BarBuffer[count];
        for (int k = 0; k < count; k++) {
            this.mBarBuffers[k] = new BarBuffer();
        }
        this.mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mBarBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws one data set; the base draws nothing, subclasses do.
     *
     * @param canvas the canvas
     * @param dataSet the data set
     * @param index its index in the bar data
     */
    protected void drawDataSet(Canvas canvas, IBarDataSet dataSet, int index) {
    }
}
