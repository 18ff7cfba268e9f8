/*
 * Stand-in for MPAndroidChart's ViewPortHandler, written from the app's calls: the renderers read
 * the edges of the chart's content area and test whether an x position lies inside it.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Holds the content area of a chart: the part inside the axes where the data is drawn. The chart
 * sets it each time it draws.
 */
public class ViewPortHandler {
    private final RectF content = new RectF();

    /**
     * Sets the content area in view pixels.
     *
     * @param left left edge
     * @param top top edge
     * @param right right edge
     * @param bottom bottom edge
     */
    public void setContentRect(float left, float top, float right, float bottom) {
        content.set(left, top, right, bottom);
    }

    /**
     * Returns the top edge of the content area.
     *
     * @return the top edge in pixels
     */
    public float contentTop() {
        return content.top;
    }

    /**
     * Returns the left edge of the content area.
     *
     * @return the left edge in pixels
     */
    public float contentLeft() {
        return content.left;
    }

    /**
     * Returns the right edge of the content area.
     *
     * @return the right edge in pixels
     */
    public float contentRight() {
        return content.right;
    }

    /**
     * Returns the bottom edge of the content area.
     *
     * @return the bottom edge in pixels
     */
    public float contentBottom() {
        return content.bottom;
    }

    /**
     * Tells whether x lies at or right of the left edge.
     *
     * @param x position in pixels
     * @return true when x is not left of the content area
     */
    public boolean isInBoundsLeft(float x) {
        return x >= content.left;
    }

    /**
     * Tells whether x lies at or left of the right edge.
     *
     * @param x position in pixels
     * @return true when x is not right of the content area
     */
    public boolean isInBoundsRight(float x) {
        return x <= content.right;
    }
}
