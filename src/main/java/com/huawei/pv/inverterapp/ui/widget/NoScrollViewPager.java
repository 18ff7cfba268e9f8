/*
 * A ViewPager whose swipe paging can be switched off; it starts switched off, so touches reach its
 * child views such as list views, while pages can still be changed from code through
 * setCurrentItem.
 */
package com.huawei.pv.inverterapp.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 解决viewpager中间放listview，viewpager不分页滑动的问题
 * 
 */
public class NoScrollViewPager extends ViewPager {
    private boolean noScroll = true;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super means the pager never handles the gesture itself,
        // so no drag or fling paging happens.
        if (noScroll) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves horizontal moves with the child view instead of letting the
        // pager take them over.
        if (noScroll) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev); // 在NoScroll为false时
                                                    // 考虑响应左右滑动，
                                                    // 拦截ACTION_MOVE事件，
                                                    // 将Touch事件交给 onTouchEvent处理，
                                                    // 表面上看上去是左右滑动
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll); // smoothScroll : 表示是否平滑过渡
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
