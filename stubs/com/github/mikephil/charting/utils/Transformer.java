/*
 * Stand-in for MPAndroidChart's Transformer, written from the app's calls: the renderers turn
 * value pairs into pixel positions in place.
 */
package com.github.mikephil.charting.utils;

/**
 * Maps chart values onto the content area of a view port handler: x grows to the right and y
 * upwards. The chart sets the value ranges each time it draws.
 */
public class Transformer {
    private final ViewPortHandler viewPortHandler;

    private float xMin = 0f;

    private float xRange = 1f;

    private float yMin = 0f;

    private float yRange = 1f;

    /**
     * Creates a transformer for the given content area.
     *
     * @param viewPortHandler the content area
     */
    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /**
     * Sets the value ranges that span the content area. An empty range counts as 1.
     *
     * @param xMin value at the left edge
     * @param xMax value at the right edge
     * @param yMin value at the bottom edge
     * @param yMax value at the top edge
     */
    public void setRanges(float xMin, float xMax, float yMin, float yMax) {
        this.xMin = xMin;
        this.xRange = xMax > xMin ? xMax - xMin : 1f;
        this.yMin = yMin;
        this.yRange = yMax > yMin ? yMax - yMin : 1f;
    }

    /**
     * Turns (x, y) value pairs into pixel positions, in place.
     *
     * @param pts x and y values, alternating
     */
    public void pointValuesToPixel(float[] pts) {
        float left = viewPortHandler.contentLeft();
        float width = viewPortHandler.contentRight() - left;
        float bottom = viewPortHandler.contentBottom();
        float height = bottom - viewPortHandler.contentTop();
        for (int k = 0; k + 1 < pts.length; k += 2) {
            pts[k] = left + (pts[k] - xMin) / xRange * width;
            pts[k + 1] = bottom - (pts[k + 1] - yMin) / yRange * height;
        }
    }
}
