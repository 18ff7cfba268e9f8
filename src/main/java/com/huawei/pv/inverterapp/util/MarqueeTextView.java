/*
 * TextView that always reports itself as focused, so a marquee ellipsize keeps scrolling even when
 * the view has no real focus.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView
{

    public MarqueeTextView(final Context context, final AttributeSet attrs, final int defTabStyle)
    {
        super(context, attrs, defTabStyle);
    }

    public MarqueeTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MarqueeTextView(final Context context)
    {
        super(context);

    }

    @Override
    public boolean isFocused()
    {
        // Returned for every call, whatever the actual focus state is.
        return true;

    }

}
