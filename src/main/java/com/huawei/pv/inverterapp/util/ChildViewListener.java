/*
 * Re-runs ScreenAdapter.adjustView on the parent each time a child view is added, so newly added
 * children get scaled; removals do nothing.
 */
package com.huawei.pv.inverterapp.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * 
 * ChildViewListener
 * <p>Description: adjusts the parent view when a child view is added</p>
 * 
 */
public class ChildViewListener implements ViewGroup.OnHierarchyChangeListener
{
    ScreenAdapter helper = null;

    public ChildViewListener(ScreenAdapter helper)
    {
        this.helper = helper;
    }

    @Override
    public void onChildViewAdded(View parent, View child)
    {
        if (parent != null)
        {
            // The whole parent is re-adjusted, not only the new child.
            helper.adjustView(parent);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child)
    {

    }

}
