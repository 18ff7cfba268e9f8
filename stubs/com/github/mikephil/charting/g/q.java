/*
 * Stand-in for the x axis renderer of the MPAndroidChart library (obfuscated name g.q), written
 * from what TickXAxisRenderer extends and reads: the x axis (g_3) and a buffer of positions
 * (i_3). The chart draws the axis line and labels itself, so the drawing here is left to
 * subclasses.
 */
package com.github.mikephil.charting.g;

import android.graphics.Canvas;

/**
 * Renderer of an x axis.
 */
public class q extends a {
    /**
     * The x axis.
     */
    protected com.github.mikephil.charting.components.XAxis g_3;

    /**
     * A buffer of positions, two floats per label.
     */
    protected float[] i_3 = new float[2];

    /**
     * Creates the renderer of an x axis.
     *
     * @param viewPortHandler the content area
     * @param xAxis the x axis
     * @param transformer the transformer of the axis
     */
    public q(com.github.mikephil.charting.h.j viewPortHandler, com.github.mikephil.charting.components.XAxis xAxis,
        com.github.mikephil.charting.h.g transformer) {
        super(viewPortHandler, xAxis, transformer);
        this.g_3 = xAxis;
    }

    /**
     * Draws the axis line; the base draws nothing, subclasses may.
     *
     * @param canvas the canvas
     */
    public void b(Canvas canvas) {
    }

    /**
     * Works out the sizes of the labels after their values changed; this stand-in keeps none.
     */
    protected void c() {
    }
}
