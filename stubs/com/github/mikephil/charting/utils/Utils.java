/*
 * Stand-in for MPAndroidChart's Utils, written from the app's calls: OutlinedBarRenderer turns a
 * width in dp into pixels.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/**
 * Chart helpers.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Converts density-independent pixels into pixels of the screen.
     *
     * @param dp the length in dp
     * @return the length in pixels
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
