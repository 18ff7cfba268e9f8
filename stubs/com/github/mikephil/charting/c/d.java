/*
 * Stand-in for the axis value formatter interface of the MPAndroidChart library (obfuscated name
 * c.d), written from the app's calls: the chart builders install one per axis.
 */
package com.github.mikephil.charting.c;

/**
 * Turns an axis value into the label text that the chart draws.
 */
public interface d {
    /**
     * Returns the label for a value.
     *
     * @param value the axis value
     * @param axis the axis the label belongs to
     * @return the label text
     */
    String a(float value, com.github.mikephil.charting.components.a axis);
}
