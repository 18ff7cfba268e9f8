package com.huawei.pv.inverterapp.ui;

import android.content.res.Configuration;
import android.view.View;

import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * Static entry to ScreenAdapter for the screens: scales a layout, or a design size, to the
 * current screen.
 */
public final class LayoutUtil {
    private LayoutUtil() {
    }

    /**
     * Scales a view and its children to the screen, with the ScreenAdapter of the view's
     * orientation. Nothing happens before ScreenAdapter has a current activity.
     *
     * @param view root of the layout
     */
    public static void adaptLayout(View view) {
        if (view == null) {
            return;
        }
        boolean landscape =
            view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ScreenAdapter adapter = landscape ? ScreenAdapter.getLandscape() : ScreenAdapter.getPortrait();
        if (adapter != null) {
            adapter.adjustView(view);
        }
    }

    /**
     * Scales a size of the design screen to the current screen.
     *
     * @param size design size in pixels, may be negative
     * @return the scaled size; the size itself before ScreenAdapter has a current activity
     */
    public static int scaleSize(int size) {
        ScreenAdapter adapter = ScreenAdapter.getPortrait();
        if (adapter == null) {
            return size;
        }
        return size < 0 ? -adapter.scaleWidth(-size) : adapter.scaleWidth(size);
    }
}
