/*
 * Stand-in for MPAndroidChart's DataSet (with the members of its BaseDataSet), written from the
 * app's calls: the builders set the label, colour, side and whether values are shown; the
 * renderers read the side and colours.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled series of points drawn in one colour against the left or the right y axis.
 */
public abstract class DataSet {
    private final List<? extends Entry> entries;

    private String label;

    private final List<Integer> colors = new ArrayList<Integer>();

    private YAxis.AxisDependency side = YAxis.AxisDependency.LEFT;

    private boolean drawValues = true;

    /**
     * Creates a data set.
     *
     * @param entries the points
     * @param label the label
     */
    protected DataSet(List<? extends Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
        colors.add(Color.DKGRAY);
    }

    /**
     * Returns the points.
     *
     * @return the points, in the order given
     */
    public List<? extends Entry> getEntries() {
        return entries;
    }

    /**
     * Sets the label.
     *
     * @param label the label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets whether each point's value is written beside it.
     *
     * @param enabled true writes the values
     */
    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    /**
     * Tells whether each point's value is written beside it.
     *
     * @return true when it is
     */
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /**
     * Sets the one colour of the set.
     *
     * @param color the colour
     */
    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    /**
     * Returns the colours of the set.
     *
     * @return the colours; point k takes colour k modulo their number
     */
    public List<Integer> getColors() {
        return colors;
    }

    /**
     * Returns the first colour of the set.
     *
     * @return the colour
     */
    public int getColor() {
        return colors.get(0);
    }

    /**
     * Returns the colour of a point.
     *
     * @param index the point's index
     * @return the colour
     */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    /**
     * Sets the y axis the set is drawn against.
     *
     * @param side the side of the axis
     */
    public void setAxisDependency(YAxis.AxisDependency side) {
        this.side = side;
    }

    /**
     * Returns the y axis the set is drawn against.
     *
     * @return the side of the axis
     */
    public YAxis.AxisDependency getAxisDependency() {
        return side;
    }
}
