package com.huawei.pv.inverterapp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view for dialogs: it wraps its rows but grows to at most half of the screen height and
 * scrolls beyond that, so the dialog's buttons stay on the screen.
 */
public class ConstraintHeightListView extends ListView {

    public ConstraintHeightListView(Context context) {
        super(context);
    }

    public ConstraintHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = getResources().getDisplayMetrics().heightPixels / 2;
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // A smaller limit from the parent still wins.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && size < maxHeight) {
            maxHeight = size;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
