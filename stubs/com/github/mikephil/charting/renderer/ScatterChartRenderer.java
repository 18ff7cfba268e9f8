/*
 * Stand-in for MPAndroidChart's ScatterChartRenderer, written from its one caller:
 * CombinedDrawOrderRenderer lists one when the chart has scatter data. The stand-in draws nothing
 * (the chart draws its data itself).
 */
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Renderer of scatter points.
 */
public class ScatterChartRenderer extends DataRenderer {
    /**
     * Creates the renderer for a chart.
     *
     * @param chart the chart
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    public ScatterChartRenderer(Chart chart, ChartAnimator animator,
        ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
    }
}
