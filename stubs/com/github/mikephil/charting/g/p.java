/*
 * Stand-in for the scatter renderer of the MPAndroidChart library (obfuscated name g.p), written
 * from its one caller: CombinedDrawOrderRenderer lists one when the chart has scatter data. The
 * stand-in draws nothing (the chart draws its data itself).
 */
package com.github.mikephil.charting.g;

import com.github.mikephil.charting.charts.Chart;

/**
 * Renderer of scatter points.
 */
public class p extends g {
    /**
     * Creates the renderer for a chart.
     *
     * @param chart the chart
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    public p(Chart chart, com.github.mikephil.charting.a.a animator,
        com.github.mikephil.charting.h.j viewPortHandler) {
        super(animator, viewPortHandler);
    }
}
