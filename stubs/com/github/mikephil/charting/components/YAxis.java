/*
 * Stand-in for MPAndroidChart's YAxis, written from the app's calls: a chart has a left and a
 * right one; data sets name the side they belong to; TickYAxisRenderer reads the side and whether
 * the top label is drawn.
 */
package com.github.mikephil.charting.components;

/**
 * A y axis of a chart, on the left or the right side.
 */
public class YAxis extends AxisBase {
    private final AxisDependency side;

    /**
     * Creates the y axis of one side.
     *
     * @param side the side
     */
    public YAxis(AxisDependency side) {
        this.side = side;
    }

    /**
     * Returns the side of the axis.
     *
     * @return the side
     */
    public AxisDependency getAxisDependency() {
        return side;
    }

    /**
     * Tells whether the label at the top value is drawn; in this stand-in it always is.
     *
     * @return true
     */
    public boolean isDrawTopYLabelEntryEnabled() {
        return true;
    }

    /**
     * The side of a y axis, and so the axis a data set is drawn against.
     */
    public enum AxisDependency {
        /** The left axis. */
        LEFT,
        /** The right axis. */
        RIGHT
    }
}
