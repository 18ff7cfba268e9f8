package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Screen and list heights for screens that cap a view at a share of the screen.
 */
public final class ScreenUtil {
    private ScreenUtil() {
    }

    /**
     * Returns the screen height in pixels.
     *
     * @param context any context
     * @return the height
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns the height that all rows of a list take, with the dividers between them.
     *
     * @param listView the list
     * @return the height in pixels, 0 without an adapter
     */
    public static int getListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int height = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        return height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
    }
}
