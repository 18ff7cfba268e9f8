/*
 * Stand-in for MPAndroidChart's BubbleChartRenderer, written from its one caller:
 * CombinedDrawOrderRenderer lists one when the chart has bubble data. The stand-in draws nothing
 * (the chart draws its data itself).
 */
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Renderer of bubbles.
 */
public class BubbleChartRenderer extends DataRenderer {
    /**
     * Creates the renderer for a chart.
     *
     * @param chart the chart
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    public BubbleChartRenderer(Chart chart, ChartAnimator animator,
        ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
    }
}
