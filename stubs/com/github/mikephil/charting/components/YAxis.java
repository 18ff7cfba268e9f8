/*
 * Stand-in for MPAndroidChart's YAxis, the name BarChartBuilder uses for a y axis (components.i
 * in the other callers). Every chart's y axes are these.
 */
package com.github.mikephil.charting.components;

/**
 * A y axis under its plain name.
 */
public class YAxis extends i {
    /**
     * Creates the y axis of one side.
     *
     * @param side the side
     */
    public YAxis(i.a side) {
        super(side);
    }

    /**
     * The sides under their plain names; they are the i.a constants.
     */
    public static final class AxisDependency {
        /** The left axis. */
        public static final i.a LEFT = i.a.LEFT;

        private AxisDependency() {
        }
    }
}
