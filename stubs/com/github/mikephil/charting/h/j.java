/*
 * Stand-in for the view port handler of the MPAndroidChart library (obfuscated name h.j), written
 * from the app's calls: the renderers read the edges of the chart's content area and test whether
 * an x position lies inside it.
 */
package com.github.mikephil.charting.h;

import android.graphics.RectF;

/**
 * Holds the content area of a chart: the part inside the axes where the data is drawn. The chart
 * sets it each time it draws.
 */
public class j {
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
    public float e() {
        return content.top;
    }

    /**
     * Returns the left edge of the content area.
     *
     * @return the left edge in pixels
     */
    public float f() {
        return content.left;
    }

    /**
     * Returns the right edge of the content area.
     *
     * @return the right edge in pixels
     */
    public float g() {
        return content.right;
    }

    /**
     * Returns the bottom edge of the content area.
     *
     * @return the bottom edge in pixels
     */
    public float h() {
        return content.bottom;
    }

    /**
     * Tells whether x lies at or right of the left edge.
     *
     * @param x position in pixels
     * @return true when x is not left of the content area
     */
    public boolean g(float x) {
        return x >= content.left;
    }

    /**
     * Tells whether x lies at or left of the right edge.
     *
     * @param x position in pixels
     * @return true when x is not right of the content area
     */
    public boolean h(float x) {
        return x <= content.right;
    }
}
