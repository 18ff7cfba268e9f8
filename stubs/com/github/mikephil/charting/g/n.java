/*
 * Stand-in for the renderer base of the MPAndroidChart library (obfuscated name g.n), written
 * from the app's calls: every renderer in chart/renderer reads the content area through o.
 */
package com.github.mikephil.charting.g;

/**
 * Base of the renderers: the chart's content area.
 */
public abstract class n {
    /**
     * The content area of the chart.
     */
    protected com.github.mikephil.charting.h.j o;

    /**
     * Creates a renderer for a content area.
     *
     * @param viewPortHandler the content area
     */
    protected n(com.github.mikephil.charting.h.j viewPortHandler) {
        this.o = viewPortHandler;
    }
}
