package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;

/**
 * 
 * This class provides some auto scale functions.
 * 
 */
public class AutoScaleTextView extends TextView
{
    /**
     * Stop the binary search once the bounds are within half a pixel, because sizes are applied in
     * pixels.
     */
    private static final float THRESHOLD = 0.5f;

    private Paint paint;

    /**
     * Always the portrait adapter, even when the hosting activity is landscape.
     */
    private ScreenAdapter sizer = ScreenAdapter.getPortrait();

    // Minimum text size for this text view
    private float minTextSize;

    // Maximum text size for this text view
    private float maxTextSize;

    /**
     * constructor method
     * 
     * @param context
     *            context
     */
    public AutoScaleTextView(Context context)
    {
        this(context, null);
    }

    /**
     * constructor method
     * 
     * @param context
     *            context
     * @param attrs
     *            attrs
     */
    public AutoScaleTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.autoScaleTextViewStyle);
    }

    /**
     * constructor method
     * 
     * @param context
     *            context
     * @param attrs
     *            attrs
     * @param defStyle
     *            defStyle
     */
    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        paint = new Paint();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView, defStyle, 0);
        // Falls back to 10 when the style sets no minimum size.
        minTextSize = a.getDimension(0, 10);
        a.recycle();

        // Retrieve maximum text size
        maxTextSize = sizer.scaleHeightF(getTextSize());
    }

    /**
     * setMinTextSize
     * 
     * @param minTextSize
     *            minimum text size
     */
    public void setMinTextSize(float minTextSize)
    {
        this.minTextSize = minTextSize;
    }

    /**
     * autoScale
     * 
     * <p>
     * Description: binary search for the largest text size that fits the width
     * </p>
     * 
     * @param text
     *            text to fit
     * @param width
     *            view width
     */
    private void autoScale(String text, int width)
    {
        // Only scale with a positive width and non-empty text, minus the padding
        if ((width > 0) && (text != null) && (text.length() != 0))
        {
            float lower = minTextSize;
            float upper = maxTextSize;
            // If the padding is at least the view width, no size fits, so minTextSize is applied.
            int availWidth = width - getPaddingLeft() - getPaddingRight();

            // Retrieve paint
            paint.set(getPaint());

            // If minTextSize is not below maxTextSize the loop never runs and minTextSize is
            // applied as is.
            while ((upper - lower) > THRESHOLD)
            {
                // Example: bounds 10 and 30 test 20, then 15 or 25, and so on, ending after six
                // halvings when the gap drops to about 0.31.
                float sizeTest = (lower + upper) / 2;
                paint.setTextSize(sizeTest);
                // A size whose measured width equals the available width counts as too wide, so
                // lower only ever holds a size that fit or the minimum.
                if (paint.measureText(text) >= availWidth)
                {
                    upper = sizeTest;
                }
                else
                {
                    lower = sizeTest;
                }
            }

            // Set textSize
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lower);
        }
    }

    /**
     * onTextChanged
     * @param text new text
     * @param start start
     * @param before before
     * @param after after
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
            final int after)
    {
        // getWidth() is 0 before the first layout, so early text is scaled later in onSizeChanged.
        autoScale(text.toString(), getWidth());
    }

    /**
     * onSizeChanged
     * @param width new width
     * @param height new height
     * @param oldWidth old width
     * @param oldHeight old height
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        // If text width has changed, perform auto scaling
        if (width != oldWidth)
        {
            autoScale(getText().toString(), width);
        }
    }
}
