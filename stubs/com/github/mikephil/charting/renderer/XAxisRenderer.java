/*
 * Stand-in for MPAndroidChart's XAxisRenderer, written from what TickXAxisRenderer extends and
 * reads: the x axis (mXAxis) and a buffer of positions (mRenderGridLinesBuffer). The chart draws
 * the axis line and labels itself, so the drawing here is left to subclasses.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Renderer of an x axis.
 */
public class XAxisRenderer extends AxisRenderer {
    /**
     * The x axis.
     */
    protected XAxis mXAxis;

    /**
     * A buffer of positions, two floats per label.
     */
    protected float[] mRenderGridLinesBuffer = new float[2];

    /**
     * Creates the renderer of an x axis.
     *
     * @param viewPortHandler the content area
     * @param xAxis the x axis
     * @param transformer the transformer of the axis
     */
    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis,
        Transformer transformer) {
        super(viewPortHandler, xAxis, transformer);
        this.mXAxis = xAxis;
    }

    /**
     * Draws the axis line; the base draws nothing, subclasses may.
     *
     * @param canvas the canvas
     */
    public void renderAxisLine(Canvas canvas) {
    }

    /**
     * Works out the sizes of the labels after their values changed; this stand-in keeps none.
     */
    protected void computeSize() {
    }
}
