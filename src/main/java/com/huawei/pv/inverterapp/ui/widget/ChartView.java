package com.huawei.pv.inverterapp.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * Draws a characteristic curve: the given points joined in order on axes scaled to the points,
 * with the value of each point written beside it and a title above the plot.
 */
public class ChartView extends View {
    private static final int MARGIN = 60;

    private String title = "";

    private double[] xValues = new double[0];

    private double[] yValues = new double[0];

    private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context) {
        super(context);
        initPaints();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(2);
        linePaint.setColor(Color.parseColor("#7483A5"));
        linePaint.setStrokeWidth(4);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(24);
    }

    /**
     * Sets the curve. Both arrays are read pairwise, so the shorter one decides the point count. A
     * value that is not a number is drawn as 0.
     *
     * @param title title above the plot
     * @param yValues values on the vertical axis
     * @param xValues values on the horizontal axis
     */
    public void setInfo(String title, String[] yValues, String[] xValues) {
        this.title = title == null ? "" : title;
        int count = Math.min(yValues == null ? 0 : yValues.length, xValues == null ? 0 : xValues.length);
        this.xValues = new double[count];
        this.yValues = new double[count];
        for (int i = 0; i < count; i++) {
            this.xValues[i] = toDouble(xValues[i]);
            this.yValues[i] = toDouble(yValues[i]);
        }
    }

    private static double toDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            LogUtils.logInfo("ChartView value error:" + value);
            return 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawText(title, MARGIN, MARGIN / 2, textPaint);
        int left = MARGIN;
        int right = width - MARGIN / 2;
        int top = MARGIN;
        int bottom = height - MARGIN / 2;
        if (right <= left || bottom <= top) {
            return;
        }
        // The vertical range always holds 0, so the horizontal axis can be drawn at y = 0.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = 0;
        double maxY = 0;
        for (int i = 0; i < xValues.length; i++) {
            minX = Math.min(minX, xValues[i]);
            maxX = Math.max(maxX, xValues[i]);
            minY = Math.min(minY, yValues[i]);
            maxY = Math.max(maxY, yValues[i]);
        }
        if (xValues.length == 0) {
            minX = 0;
            maxX = 1;
        }
        if (maxX == minX) {
            maxX = minX + 1;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }
        float zeroY = toScreen(0, minY, maxY, bottom, top);
        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, zeroY, right, zeroY, axisPaint);
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < xValues.length; i++) {
            float pointX = toScreen(xValues[i], minX, maxX, left, right);
            float pointY = toScreen(yValues[i], minY, maxY, bottom, top);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, pointX, pointY, linePaint);
            }
            canvas.drawCircle(pointX, pointY, 6, linePaint);
            canvas.drawText("(" + xValues[i] + "," + yValues[i] + ")", pointX + 8, pointY - 8, textPaint);
            lastX = pointX;
            lastY = pointY;
        }
    }

    /**
     * Maps value in [min, max] onto the pixels from start to end.
     */
    private static float toScreen(double value, double min, double max, int start, int end) {
        return (float) (start + (value - min) / (max - min) * (end - start));
    }
}
