/*
 * Stand-in for MPAndroidChart's YAxisRenderer, written from what TickYAxisRenderer extends and
 * reads: the y axis (mYAxis). The chart draws the axis line and labels itself, so the drawing here
 * is left to subclasses.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Renderer of a y axis.
 */
public class YAxisRenderer extends AxisRenderer {
    /**
     * The y axis.
     */
    protected YAxis mYAxis;

    /**
     * Creates the renderer of a y axis.
     *
     * @param viewPortHandler the content area
     * @param yAxis the y axis
     * @param transformer the transformer of the axis
     */
    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis,
        Transformer transformer) {
        super(viewPortHandler, yAxis, transformer);
        this.mYAxis = yAxis;
    }

    /**
     * Draws the axis line; the base draws nothing, subclasses may.
     *
     * @param canvas the canvas
     */
    public void renderAxisLine(Canvas canvas) {
    }

    /**
     * Draws the labels at the given positions; the base draws nothing, subclasses may.
     *
     * @param canvas the canvas
     * @param fixedPosition the x position of the labels
     * @param positions x and y of each label, alternating
     * @param offset the vertical offset of the text
     */
    protected void drawYLabels(Canvas canvas, float fixedPosition, float[] positions, float offset) {
    }
}
