/*
 * Stand-in for the axis renderer base of the MPAndroidChart library (obfuscated name g.a), written
 * from what TickXAxisRenderer and TickYAxisRenderer extend and read: the axis (a_3), its
 * transformer (b_3) and two paints (d_3 for ticks and grid, e_3 for the axis line). It works out
 * the values the axis labels stand at; the chart draws them.
 */
package com.github.mikephil.charting.g;

import android.graphics.Paint;

/**
 * Base of the axis renderers.
 */
public abstract class a extends n {
    /**
     * The axis.
     */
    protected com.github.mikephil.charting.components.AxisBase a_3;

    /**
     * The transformer of the axis.
     */
    protected com.github.mikephil.charting.h.g b_3;

    /**
     * The paint of ticks and grid lines.
     */
    protected Paint d_3;

    /**
     * The paint of the axis line.
     */
    protected Paint e_3;

    /**
     * Creates an axis renderer.
     *
     * @param viewPortHandler the content area
     * @param axis the axis
     * @param transformer the transformer of the axis
     */
    protected a(com.github.mikephil.charting.h.j viewPortHandler, com.github.mikephil.charting.components.AxisBase axis,
        com.github.mikephil.charting.h.g transformer) {
        super(viewPortHandler);
        this.a_3 = axis;
        this.b_3 = transformer;
        this.d_3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.d_3.setColor(axis.getAxisLineColor());
        this.e_3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.e_3.setColor(axis.getAxisLineColor());
        this.e_3.setStrokeWidth(axis.getAxisLineWidth());
    }

    /**
     * Works out the label values of the axis for the range that the chart shows.
     *
     * @param min lowest value shown
     * @param max highest value shown
     */
    public void computeAxis(float min, float max) {
        a(min, max);
    }

    /**
     * Puts the label values into the axis (mEntries and mEntryCount): the label count spread
     * evenly from min to max, or, with a granularity and no forced count, whole multiples of a
     * step that is a multiple of the granularity.
     *
     * @param min lowest value shown
     * @param max highest value shown
     */
    protected void a(float min, float max) {
        int count = Math.max(a_3.getLabelCount(), 2);
        float step = (max - min) / (count - 1);
        float first = min;
        float granularity = a_3.getGranularity();
        if (granularity > 0f && !a_3.isForceLabelsEnabled()) {
            step = Math.max(granularity, (float) Math.ceil(step / granularity) * granularity);
            first = (float) Math.ceil(min / step) * step;
            count = Math.max(1, (int) Math.floor((max - first) / step) + 1);
        }
        float[] entries = new float[count];
        for (int k = 0; k < count; k++) {
            entries[k] = first + k * step;
        }
        a_3.mEntries = entries;
        a_3.mEntryCount = count;
    }
}
