/*
 * Stand-in for MPAndroidChart's DataRenderer, written from the app's calls: the data renderers in
 * chart/renderer read the animator (mAnimator) and the paint (mRenderPaint). In this stand-in the
 * chart draws its data itself; renderers are kept, not run.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Base of the renderers that draw data sets.
 */
public abstract class DataRenderer extends Renderer {
    /**
     * The chart's animator.
     */
    protected ChartAnimator mAnimator;

    /**
     * The paint that fills the data.
     */
    protected Paint mRenderPaint;

    /**
     * Creates a data renderer.
     *
     * @param animator the chart's animator
     * @param viewPortHandler the content area
     */
    protected DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(viewPortHandler);
        this.mAnimator = animator;
        this.mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mRenderPaint.setStyle(Paint.Style.FILL);
    }
}
