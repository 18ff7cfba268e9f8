/*
 * Stand-in for the bar data set of the MPAndroidChart library (obfuscated name data.b), written
 * from the app's calls: a series of bars; OutlinedBarRenderer reads the border colour and width.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * A series of bars. The app sets no border, so the border width stays 0 (none drawn).
 */
public class b extends d implements com.github.mikephil.charting.e.b.a {
    /**
     * Creates a bar data set.
     *
     * @param entries the bars
     * @param label the label
     */
    public b(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /**
     * Returns the colour of the bars' border.
     *
     * @return black
     */
    @Override
    public int e() {
        return Color.BLACK;
    }

    /**
     * Returns the width of the bars' border in dp.
     *
     * @return 0: no border
     */
    @Override
    public float d() {
        return 0f;
    }
}
