/*
 * Stand-in for MPAndroidChart's LineDataSet, written from the app's calls: a series of points joined by a line.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * A series of points joined by a line, with a dot at each point unless switched off.
 */
public class LineDataSet extends DataSet {
    private boolean drawCircles = true;

    /**
     * Creates a line data set.
     *
     * @param entries the points
     * @param label the label
     */
    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * Sets whether a dot marks each point.
     *
     * @param enabled true draws the dots
     */
    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    /**
     * Tells whether a dot marks each point.
     *
     * @return true when it does
     */
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }
}
