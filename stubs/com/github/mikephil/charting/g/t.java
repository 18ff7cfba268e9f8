/*
 * Stand-in for the y axis renderer of the MPAndroidChart library (obfuscated name g.t), written
 * from what TickYAxisRenderer extends and reads: the y axis (g_3). The chart draws the axis line
 * and labels itself, so the drawing here is left to subclasses.
 */
package com.github.mikephil.charting.g;

import android.graphics.Canvas;

/**
 * Renderer of a y axis.
 */
public class t extends a {
    /**
     * The y axis.
     */
    protected com.github.mikephil.charting.components.YAxis g_3;

    /**
     * Creates the renderer of a y axis.
     *
     * @param viewPortHandler the content area
     * @param yAxis the y axis
     * @param transformer the transformer of the axis
     */
    public t(com.github.mikephil.charting.h.j viewPortHandler, com.github.mikephil.charting.components.YAxis yAxis,
        com.github.mikephil.charting.h.g transformer) {
        super(viewPortHandler, yAxis, transformer);
        this.g_3 = yAxis;
    }

    /**
     * Draws the axis line; the base draws nothing, subclasses may.
     *
     * @param canvas the canvas
     */
    public void b(Canvas canvas) {
    }

    /**
     * Draws the labels at the given positions; the base draws nothing, subclasses may.
     *
     * @param canvas the canvas
     * @param fixedPosition the x position of the labels
     * @param positions x and y of each label, alternating
     * @param offset the vertical offset of the text
     */
    protected void a(Canvas canvas, float fixedPosition, float[] positions, float offset) {
    }
}
