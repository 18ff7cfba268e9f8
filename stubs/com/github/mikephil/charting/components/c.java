/*
 * Stand-in for the chart description of the MPAndroidChart library (obfuscated name
 * components.c), written from the app's calls: a text that the chart shows in a corner.
 */
package com.github.mikephil.charting.components;

/**
 * The description text of a chart, drawn at its lower right corner.
 */
public class c extends b {
    private String text = "";

    /**
     * Sets the text.
     *
     * @param text the text; null or empty shows none
     */
    public void a(String text) {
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
