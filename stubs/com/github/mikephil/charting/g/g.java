/*
 * Stand-in for the data renderer base of the MPAndroidChart library (obfuscated name g.g), written
 * from the app's calls: the data renderers in chart/renderer read the animator (g) and the paint
 * (h). In this stand-in the chart draws its data itself; renderers are kept, not run.
 */
package com.github.mikephil.charting.g;

import android.graphics.Paint;

/**
 * Base of the renderers that draw data sets.
 */
public abstract class g extends n {
    /**
     * The chart's animator.
     */
    protected com.github.mikephil.charting.a.a g;

    /**
     * The paint that fills the data.
     */
    protected Paint h;

    /**
     * Creates a data renderer.
     *
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    protected g(com.github.mikephil.charting.a.a animator, com.github.mikephil.charting.h.j viewPortHandler) {
        super(viewPortHandler);
        this.g = animator;
        this.h = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.h.setStyle(Paint.Style.FILL);
    }
}
