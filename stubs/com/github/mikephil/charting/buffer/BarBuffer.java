/*
 * Stand-in for MPAndroidChart's BarBuffer, written from the app's calls: OutlinedBarRenderer feeds
 * it a bar data set and reads the rectangles from buffer.
 */
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Turns the bars of a data set into rectangles: four floats per bar in buffer (left, top, right,
 * bottom), in values until a transformer turns them into pixels.
 */
public class BarBuffer {
    /**
     * The rectangles, four floats per bar; the first size() of them count.
     */
    public float[] buffer = new float[0];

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
    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    /**
     * Records which data set of the chart the buffer holds.
     *
     * @param index the data set's index
     */
    public void setDataSet(int index) {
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
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Sets the width of a bar, in x values.
     *
     * @param width the width
     */
    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    /**
     * Fills the rectangles from a data set: each bar is barWidth wide around its x and reaches
     * from 0 to its y.
     *
     * @param dataSet the bar data set
     */
    public void feed(IBarDataSet dataSet) {
        List<? extends Entry> entries = dataSet.getEntries();
        int count = (int) Math.ceil(entries.size() * phaseX);
        if (buffer.length < count * 4) {
            buffer = new float[count * 4];
        }
        size = 0;
        float half = barWidth / 2f;
        for (int k = 0; k < count; k++) {
            Entry entry = entries.get(k);
            float y = entry.getY() * phaseY;
            float top = Math.max(y, 0f);
            float bottom = Math.min(y, 0f);
            buffer[size++] = entry.getX() - half;
            buffer[size++] = inverted ? bottom : top;
            buffer[size++] = entry.getX() + half;
            buffer[size++] = inverted ? top : bottom;
        }
    }

    /**
     * Returns how many floats of buffer count.
     *
     * @return four times the number of bars
     */
    public int size() {
        return size;
    }
}
