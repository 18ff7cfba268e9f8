/*
 * A ViewPager that, while noScroll is true (the default), neither intercepts nor handles touches,
 * so swipes reach its child views and pages change only through setCurrentItem.
 */
package com.huawei.pv.inverterapp.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 解决viewpager中间放listview，viewpager不分页滑动的问题
 * 
 */
public class ScrollViewPager extends ViewPager {

    private boolean noScroll = true;

    private float lastX = 0;

    /**
     * Only the attributes constructor exists, so the pager is created from a layout.
     */
    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setting false restores normal ViewPager swiping and interception from the next event.
     */
    public void setNoScroll(boolean noScroll, final Activity activity) {
        this.noScroll = noScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (noScroll) {
            // While paging is off, the x of each down event is kept in lastX and the event is
            // still left to the children.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                lastX = ev.getX();
            }
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
