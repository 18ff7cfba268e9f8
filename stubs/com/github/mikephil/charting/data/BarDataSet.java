/*
 * Stand-in for MPAndroidChart's BarDataSet, written from the app's calls: a series of bars;
 * OutlinedBarRenderer reads the border colour and width.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * A series of bars. The app sets no border, so the border width stays 0 (none drawn).
 */
public class BarDataSet extends DataSet implements IBarDataSet {
    /**
     * Creates a bar data set.
     *
     * @param entries the bars
     * @param label the label
     */
    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /**
     * Returns the colour of the bars' border.
     *
     * @return black
     */
    @Override
    public int getBarBorderColor() {
        return Color.BLACK;
    }

    /**
     * Returns the width of the bars' border in dp.
     *
     * @return 0: no border
     */
    @Override
    public float getBarBorderWidth() {
        return 0f;
    }
}
