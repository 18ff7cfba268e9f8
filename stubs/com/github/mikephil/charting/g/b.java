/*
 * Stand-in for the bar renderer of the MPAndroidChart library (obfuscated name g.b), written from
 * what OutlinedBarRenderer extends and reads: the chart (a), one bar buffer per data set (c) and
 * the border paint (e_3). Its per-data-set drawing is left to subclasses.
 */
package com.github.mikephil.charting.g;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Base of the bar renderers.
 */
public class b extends g {
    /**
     * The chart whose bars are drawn.
     */
    protected com.github.mikephil.charting.e.a.a a;

    /**
     * One bar buffer per data set of the chart's bar data.
     */
    protected com.github.mikephil.charting.b.b[] c;

    /**
     * The paint of the bars' border.
     */
    protected Paint e_3;

    /**
     * Creates a bar renderer for a chart.
     *
     * @param chart the chart
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    public b(com.github.mikephil.charting.e.a.a chart, com.github.mikephil.charting.a.a animator,
        com.github.mikephil.charting.h.j viewPortHandler) {
        super(animator, viewPortHandler);
        this.a = chart;
        com.github.mikephil.charting.data.BarData data = chart.getBarData();
        int count = data == null ? 0 : data.getDataSetCount();
        this.c = new com.github.mikephil.charting.b.b[count];
        for (int k = 0; k < count; k++) {
            this.c[k] = new com.github.mikephil.charting.b.b();
        }
        this.e_3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.e_3.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws one data set; the base draws nothing, subclasses do.
     *
     * @param canvas the canvas
     * @param dataSet the data set
     * @param index its index in the bar data
     */
    protected void a(Canvas canvas, com.github.mikephil.charting.interfaces.datasets.IBarDataSet dataSet, int index) {
    }
}
