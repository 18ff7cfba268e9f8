/*
 * Stand-in for MPAndroidChart's XAxis, written from the app's calls: the builders set its
 * position; TickXAxisRenderer reads it. Every chart's x axis is one of these.
 */
package com.github.mikephil.charting.components;

/**
 * The x axis of a chart.
 */
public class XAxis extends AxisBase {
    private XAxisPosition position = XAxisPosition.BOTTOM;

    /**
     * Sets where the x axis labels stand.
     *
     * @param position the position
     */
    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /**
     * Returns where the x axis labels stand.
     *
     * @return the position
     */
    public XAxisPosition getPosition() {
        return position;
    }

    /**
     * Where the x axis stands.
     */
    public enum XAxisPosition {
        /** Above the content. */
        TOP,
        /** Below the content. */
        BOTTOM,
        /** Above and below the content. */
        BOTH_SIDED
    }
}
