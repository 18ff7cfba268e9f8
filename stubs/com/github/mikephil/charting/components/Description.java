/*
 * Stand-in for MPAndroidChart's Description, written from the app's calls: a text that the chart
 * shows in a corner.
 */
package com.github.mikephil.charting.components;

/**
 * The description text of a chart, drawn at its lower right corner.
 */
public class Description extends ComponentBase {
    private String text = "";

    /**
     * Sets the text.
     *
     * @param text the text; null or empty shows none
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }
}
