/*
 * Stand-in for MPAndroidChart's Entry, written from the app's calls: one (x, y) point of a data
 * set.
 */
package com.github.mikephil.charting.data;

/**
 * One point of a data set.
 */
public class Entry {
    private final float x;

    private final float y;

    /**
     * Creates a point.
     *
     * @param x the x value
     * @param y the y value
     */
    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the x value.
     *
     * @return the x value
     */
    public float getX() {
        return x;
    }

    /**
     * Returns the y value.
     *
     * @return the y value
     */
    public float getY() {
        return y;
    }
}
