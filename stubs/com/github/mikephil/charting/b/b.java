/*
 * Stand-in for the bar buffer of the MPAndroidChart library (obfuscated name b.b), written from
 * the app's calls: OutlinedBarRenderer feeds it a bar data set and reads the rectangles from b.
 */
package com.github.mikephil.charting.b;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Turns the bars of a data set into rectangles: four floats per bar in b (left, top, right,
 * bottom), in values until a transformer turns them into pixels.
 */
public class b {
    /**
     * The rectangles, four floats per bar; the first b() of them count.
     */
    public float[] b = new float[0];

    private int size = 0;

    private float phaseX = 1f;

    private float phaseY = 1f;

    private int dataSetIndex = 0;

    private boolean inverted = false;

    private float barWidth = 1f;

    /**
     * Sets the animation phases: the share of bars taken and the share of their height.
     *
     * @param phaseX share of the bars, 0 to 1
     * @param phaseY share of the height, 0 to 1
     */
    public void a(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    /**
     * Records which data set of the chart the buffer holds.
     *
     * @param index the data set's index
     */
    public void a(int index) {
        this.dataSetIndex = index;
    }

    /**
     * Returns which data set of the chart the buffer holds.
     *
     * @return the data set's index
     */
    public int getDataSetIndex() {
        return dataSetIndex;
    }

    /**
     * Sets whether the y axis grows downwards, which swaps top and bottom.
     *
     * @param inverted true when it does
     */
    public void a(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Sets the width of a bar, in x values.
     *
     * @param width the width
     */
    public void a(float width) {
        this.barWidth = width;
    }

    /**
     * Fills the rectangles from a data set: each bar is barWidth wide around its x and reaches
     * from 0 to its y.
     *
     * @param dataSet the bar data set
     */
    public void a(com.github.mikephil.charting.interfaces.datasets.IBarDataSet dataSet) {
        List<? extends Entry> entries = dataSet.getEntries();
        int count = (int) Math.ceil(entries.size() * phaseX);
        if (b.length < count * 4) {
            b = new float[count * 4];
        }
        size = 0;
        float half = barWidth / 2f;
        for (int k = 0; k < count; k++) {
            Entry entry = entries.get(k);
            float y = entry.getY() * phaseY;
            float top = Math.max(y, 0f);
            float bottom = Math.min(y, 0f);
            b[size++] = entry.getX() - half;
            b[size++] = inverted ? bottom : top;
            b[size++] = entry.getX() + half;
            b[size++] = inverted ? top : bottom;
        }
    }

    /**
     * Returns how many floats of b count.
     *
     * @return four times the number of bars
     */
    public int b() {
        return size;
    }
}
