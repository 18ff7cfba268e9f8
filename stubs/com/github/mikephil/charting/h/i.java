/*
 * Stand-in for the chart utilities of the MPAndroidChart library (obfuscated name h.i), written
 * from the app's calls: OutlinedBarRenderer turns a width in dp into pixels.
 */
package com.github.mikephil.charting.h;

import android.content.res.Resources;

/**
 * Chart helpers.
 */
public final class i {
    private i() {
    }

    /**
     * Converts density-independent pixels into pixels of the screen.
     *
     * @param dp the length in dp
     * @return the length in pixels
     */
    public static float a(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
