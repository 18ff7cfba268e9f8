/*
 * Stand-in for MPAndroidChart's Renderer, written from the app's calls: every renderer in
 * chart/renderer reads the content area through mViewPortHandler.
 */
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Base of the renderers: the chart's content area.
 */
public abstract class Renderer {
    /**
     * The content area of the chart.
     */
    protected ViewPortHandler mViewPortHandler;

    /**
     * Creates a renderer for a content area.
     *
     * @param viewPortHandler the content area
     */
    protected Renderer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }
}
