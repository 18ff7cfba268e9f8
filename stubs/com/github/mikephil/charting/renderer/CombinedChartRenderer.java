/*
 * Stand-in for MPAndroidChart's CombinedChartRenderer, written from what CombinedDrawOrderRenderer
 * extends and reads: the list of sub-renderers (mRenderers) and the chart (mChart). Building the
 * list is left to subclasses.
 */
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the renderers of a combined chart: one sub-renderer per kind of data.
 */
public class CombinedChartRenderer extends DataRenderer {
    /**
     * The sub-renderers, in drawing order.
     */
    protected List<DataRenderer> mRenderers = new ArrayList<DataRenderer>();

    /**
     * The chart.
     */
    protected WeakReference<Chart> mChart;

    /**
     * Creates a combined renderer for a chart.
     *
     * @param chart the chart
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    public CombinedChartRenderer(CombinedChart chart, ChartAnimator animator,
        ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.mChart = new WeakReference<Chart>(chart);
    }

    /**
     * Builds the sub-renderers; the base builds none, subclasses do.
     */
    public void createRenderers() {
    }
}
