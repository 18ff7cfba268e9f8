/*
 * Stand-in for the line renderer of the MPAndroidChart library (obfuscated name g.j), written
 * from its one caller: CombinedDrawOrderRenderer lists one when the chart has line data. The
 * stand-in draws nothing (the chart draws its data itself).
 */
package com.github.mikephil.charting.g;

import com.github.mikephil.charting.charts.Chart;

/**
 * Renderer of lines.
 */
public class j extends g {
    /**
     * Creates the renderer for a chart.
     *
     * @param chart the chart
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    public j(Chart chart, com.github.mikephil.charting.a.a animator,
        com.github.mikephil.charting.h.j viewPortHandler) {
        super(animator, viewPortHandler);
    }
}
