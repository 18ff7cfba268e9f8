/*
 * Stand-in for the y axis of the MPAndroidChart library (obfuscated name components.i), written
 * from the app's calls: a chart has a left and a right one; data sets name the side they belong
 * to; TickYAxisRenderer reads the side and whether the top label is drawn.
 */
package com.github.mikephil.charting.components;

/**
 * A y axis of a chart, on the left or the right side.
 */
public class i extends com.github.mikephil.charting.components.a {
    private final a side;

    /**
     * Creates the y axis of one side.
     *
     * @param side the side
     */
    public i(a side) {
        this.side = side;
    }

    /**
     * Returns the side of the axis.
     *
     * @return the side
     */
    public a y() {
        return side;
    }

    /**
     * Tells whether the label at the top value is drawn; in this stand-in it always is.
     *
     * @return true
     */
    public boolean C() {
        return true;
    }

    /**
     * The side of a y axis, and so the axis a data set is drawn against.
     */
    public enum a {
        /** The left axis. */
        LEFT,
        /** The right axis. */
        RIGHT
    }
}
