/*
 * TextView that draws its text centred along a straight path in one of four directions: down, up,
 * left to right or right to left. The direction comes from styled attribute index 0 or from
 * setDirection. onMeasure caches the text bounds and swaps width and height for the vertical
 * directions, and onDraw builds the path from those cached bounds.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;

public class VerticalTextView extends TextView
{
    // textBounds
    Rect textBounds = new Rect();

    // direction
    private int direction;

    public VerticalTextView(final Context context)
    {
        super(context);
    }

    /**
     * constructing method
     * 
     * @param context
     *            context
     * @param attrs
     *            attrs
     */
    public VerticalTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.verticaltextview);
        // Attribute index 0, defaulting to 0 (top to bottom) when unset.
        direction = a.getInt(0, 0);
        a.recycle();
        // Layout and redraw are both requested because the direction changes both the measured
        // size and the path.
        requestLayout();
        invalidate();
    }

    /**
     * Sets the text direction.
     * 0: top to bottom, 1: bottom to top, 2: left to right, 3: right to left
     */
    public void setDirection(final int direction)
    {
        this.direction = direction;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // Bounds are measured on every onMeasure and reused by onDraw, so drawing relies on the
        // last measure pass.
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), textBounds);
        if (direction == 2 || direction == 3)
        {
            setMeasuredDimension(measureWidth(widthMeasureSpec),
                    measureHeight(heightMeasureSpec));
        }
        else if (direction == 0 || direction == 1)
        {
            // Vertical directions swap the axes. With bounds of 100×20, no padding and unspecified
            // specs, the view becomes 20 wide and 100 tall.
            setMeasuredDimension(measureHeight(widthMeasureSpec),
                    measureWidth(heightMeasureSpec));
        }
    }

    private int measureHeight(final int measureSpec)
    {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // With EXACTLY the spec size is used; AT_MOST caps the content size at it; UNSPECIFIED
        // uses the content size.
        if (specMode != MeasureSpec.EXACTLY)
        {
            int result =
                    textBounds.height() + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST)
            {
                result = Math.min(result, specSize);
            }
            specSize = result;
        }
        return specSize;
    }

    private int measureWidth(final int measureSpec)
    {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode != MeasureSpec.EXACTLY)
        {
            int result = textBounds.width() + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST)
            {
                result = Math.min(result, specSize);
            }
            specSize = result;
        }
        return specSize;
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        canvas.save();
        Path path = new Path();
        if (direction == 0)
        {
            // The shifts halve the values. In a 40×200 view with bounds of 100×20, the path runs
            // down at x=10 from y=50 to y=150, so the text reads top to bottom.
            int x1 = (getWidth() - textBounds.height()) >> 1;
            int y1 = (getHeight() - textBounds.width()) >> 1;
            int x2 = (getWidth() - textBounds.height()) >> 1;
            int y2 = (getHeight() + textBounds.width()) >> 1;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
        }
        else if (direction == 1)
        {
            // Same example: the path runs up at x=30 from y=150 to y=50, so the text reads bottom
            // to top.
            int x1 = (getWidth() + textBounds.height()) >> 1;
            int y1 = (getHeight() + textBounds.width()) >> 1;
            int x2 = (getWidth() + textBounds.height()) >> 1;
            int y2 = (getHeight() - textBounds.width()) >> 1;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
        }
        else if (direction == 2)
        {
            // A horizontal baseline at half of height plus text height, running left to right and
            // centred.
            int x1 = (getWidth() - textBounds.width()) >> 1;
            int y1 = (getHeight() + textBounds.height()) >> 1;
            int x2 = (getWidth() + textBounds.width()) >> 1;
            int y2 = (getHeight() + textBounds.height()) >> 1;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
        }
        else if (direction == 3)
        {
            // The path runs right to left at half of height minus text height, so the glyphs are
            // drawn upside down.
            int x1 = (getWidth() + textBounds.width()) >> 1;
            int y1 = (getHeight() - textBounds.height()) >> 1;
            int x2 = (getWidth() - textBounds.width()) >> 1;
            int y2 = (getHeight() - textBounds.height()) >> 1;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
        }
        // drawTextOnPath uses the paint directly, so the current text colour has to be copied onto
        // it first.
        getPaint().setColor(getCurrentTextColor());
        canvas.drawTextOnPath(getText().toString(), path, 0, 0, getPaint());
        canvas.restore();
    }

}
