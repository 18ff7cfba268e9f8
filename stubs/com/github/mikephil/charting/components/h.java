/*
 * Stand-in for the x axis of the MPAndroidChart library (obfuscated name components.h), written
 * from the app's calls: the builders set its position; TickXAxisRenderer reads it.
 */
package com.github.mikephil.charting.components;

/**
 * The x axis of a chart.
 */
public class h extends com.github.mikephil.charting.components.a {
    private a position = a.BOTTOM;

    /**
     * Sets where the x axis labels stand.
     *
     * @param position the position
     */
    public void a(a position) {
        this.position = position;
    }

    /**
     * Returns where the x axis labels stand.
     *
     * @return the position
     */
    public a y() {
        return position;
    }

    /**
     * Where the x axis stands.
     */
    public enum a {
        /** Above the content. */
        TOP,
        /** Below the content. */
        BOTTOM,
        /** Above and below the content. */
        BOTH_SIDED
    }
}
