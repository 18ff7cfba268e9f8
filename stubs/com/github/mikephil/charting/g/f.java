/*
 * Stand-in for the combined renderer of the MPAndroidChart library (obfuscated name g.f), written
 * from what CombinedDrawOrderRenderer extends and reads: the list of sub-renderers (a_3) and the
 * chart (b_3). Building the list is left to subclasses.
 */
package com.github.mikephil.charting.g;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the renderers of a combined chart: one sub-renderer per kind of data.
 */
public class f extends g {
    /**
     * The sub-renderers, in drawing order.
     */
    protected List<g> a_3 = new ArrayList<g>();

    /**
     * The chart.
     */
    protected WeakReference<Chart> b_3;

    /**
     * Creates a combined renderer for a chart.
     *
     * @param chart the chart
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    public f(CombinedChart chart, com.github.mikephil.charting.a.a animator,
        com.github.mikephil.charting.h.j viewPortHandler) {
        super(animator, viewPortHandler);
        this.b_3 = new WeakReference<Chart>(chart);
    }

    /**
     * Builds the sub-renderers; the base builds none, subclasses do.
     */
    public void b() {
    }
}
