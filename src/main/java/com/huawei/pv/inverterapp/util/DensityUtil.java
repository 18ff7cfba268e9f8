package com.huawei.pv.inverterapp.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel.
     *
     * @param context any context
     * @param dp size in dp
     * @return size in pixels
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
