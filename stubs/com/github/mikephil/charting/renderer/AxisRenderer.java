/*
 * Stand-in for MPAndroidChart's AxisRenderer, written from what TickXAxisRenderer and
 * TickYAxisRenderer extend and read: the axis (mAxis), its transformer (mTrans) and two paints
 * (mGridPaint for ticks and grid, mAxisLinePaint for the axis line). It works out the values the
 * axis labels stand at; the chart draws them.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Base of the axis renderers.
 */
public abstract class AxisRenderer extends Renderer {
    /**
     * The axis.
     */
    protected AxisBase mAxis;

    /**
     * The transformer of the axis.
     */
    protected Transformer mTrans;

    /**
     * The paint of ticks and grid lines.
     */
    protected Paint mGridPaint;

    /**
     * The paint of the axis line.
     */
    protected Paint mAxisLinePaint;

    /**
     * Creates an axis renderer.
     *
     * @param viewPortHandler the content area
     * @param axis the axis
     * @param transformer the transformer of the axis
     */
    protected AxisRenderer(ViewPortHandler viewPortHandler, AxisBase axis,
        Transformer transformer) {
        super(viewPortHandler);
        this.mAxis = axis;
        this.mTrans = transformer;
        this.mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mGridPaint.setColor(axis.getAxisLineColor());
        this.mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mAxisLinePaint.setColor(axis.getAxisLineColor());
        this.mAxisLinePaint.setStrokeWidth(axis.getAxisLineWidth());
    }

    /**
     * Works out the label values of the axis for the range that the chart shows.
     *
     * @param min lowest value shown
     * @param max highest value shown
     */
    public void computeAxis(float min, float max) {
        computeAxisValues(min, max);
    }

    /**
     * Puts the label values into the axis (mEntries and mEntryCount): the label count spread
     * evenly from min to max, or, with a granularity and no forced count, whole multiples of a
     * step that is a multiple of the granularity.
     *
     * @param min lowest value shown
     * @param max highest value shown
     */
    protected void computeAxisValues(float min, float max) {
        int count = Math.max(mAxis.getLabelCount(), 2);
        float step = (max - min) / (count - 1);
        float first = min;
        float granularity = mAxis.getGranularity();
        if (granularity > 0f && !mAxis.isForceLabelsEnabled()) {
            step = Math.max(granularity, (float) Math.ceil(step / granularity) * granularity);
            first = (float) Math.ceil(min / step) * step;
            count = Math.max(1, (int) Math.floor((max - first) / step) + 1);
        }
        float[] entries = new float[count];
        for (int k = 0; k < count; k++) {
            entries[k] = first + k * step;
        }
        mAxis.mEntries = entries;
        mAxis.mEntryCount = count;
    }
}
