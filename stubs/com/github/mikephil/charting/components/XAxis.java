/*
 * Stand-in for MPAndroidChart's XAxis, the name BarChartBuilder uses for the x axis (components.h
 * in the other callers). Every chart's x axis is one of these.
 */
package com.github.mikephil.charting.components;

/**
 * The x axis under its plain name.
 */
public class XAxis extends h {
    /**
     * Sets where the x axis labels stand.
     *
     * @param position the position
     */
    public void setPosition(h.a position) {
        a(position);
    }

    /**
     * The positions under their plain names; they are the h.a constants.
     */
    public static final class XAxisPosition {
        /** Below the content. */
        public static final h.a BOTTOM = h.a.BOTTOM;

        private XAxisPosition() {
        }
    }
}
