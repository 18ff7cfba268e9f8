/*
 * Draws a ring split into colored arcs, one for each value in an array, with the total of the
 * values written in its center. Callers pass colors and values through setProgress on the UI
 * thread, or setProgressNotInUiThread from other threads. Both copy the arrays and request a
 * redraw. onDraw turns each value into its share of 360 degrees and draws the arcs clockwise from
 * the top with drawArcs. It then writes the total with drawProgressText, reusing the shared paint
 * and bounds.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.pv.inverterapp.util.LogUtils;

public class CircleProgressBar extends View {
    /**
     * colors[i] paints the arc for progress[i], so there must be at least as many colors as
     * values.
     */
    int[] colors = {Color.rgb(252, 80, 67), Color.rgb(255, 162, 53), Color.rgb(239, 24, 52),
        Color.rgb(39, 162, 210)};

    /**
     * With these defaults the total is -1, so the first entry maps to 360 degrees: a full ring in
     * the first color, with "0" in the center.
     */
    float[] progress = {-1, 0, 0, 0};

    private float strokeWidth = 50;

    private boolean hasText = true;

    /**
     * Ratio of ring size to stroke width; a 400 px view with 8 gives a 50 px stroke.
     */
    private float rateWith = 8;

    /**
     * Selects the two-line layout in drawProgressText.
     */
    private boolean res = false;

    RectF bounds = new RectF();
    Paint paint = new Paint();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void reset() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        // Using the smaller side keeps the ring circular in a non-square view.
        if (width != height) {
            int min = Math.min(width, height);
            width = min;
            height = min;
        }

        float totalProgress = 0;
        for (int i = 0; i < progress.length; i++) {
            totalProgress += progress[i];
        }
        // Each value becomes its share of the circle: values {30, 20, 0, 10} total 60 and give
        // 180, 120, 0 and 60 degrees. If all values are 0, the shares are NaN and no arc is drawn.
        float[] relativeProgress = new float[progress.length];
        for (int i = 0; i < relativeProgress.length; i++) {
            relativeProgress[i] = 360 * (progress[i] / totalProgress);
        }

        // Recomputed on every draw, so a new rateWith applies at the next redraw.
        strokeWidth = width / rateWith;
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(strokeWidth);
        // STROKE is set again on each draw because drawProgressText leaves the paint in FILL.
        paint.setStyle(Paint.Style.STROKE);
        // Insetting by half the stroke keeps the thick line inside the view.
        bounds.left = strokeWidth / 2;
        bounds.top = strokeWidth / 2;
        bounds.right = width - strokeWidth / 2;
        bounds.bottom = height - strokeWidth / 2;

        // Canvas angles run clockwise from 3 o'clock, so 270 starts at 12 o'clock.
        float startDegree = 270;

        startDegree = drawArcs(canvas, relativeProgress, startDegree);

        if (270 == startDegree) {
            LogUtils.logInfo("startDegree:" + startDegree);
        }
        LogUtils.logInfo(270.0F + "");
        reset();
        paint.setColor(Color.rgb(155, 155, 155));
        paint.setStrokeWidth(1);
        float drawedSum = 0;
        for (int i = 0; i < progress.length; i++) {
            drawedSum += progress[i];
        }
        drawProgressText(canvas, width, height, drawedSum);
    }

    private float drawArcs(Canvas canvas, float[] arcDegrees, float startDegree) {

        for (int i = 0; i < arcDegrees.length; i++) {
            paint.setColor(colors[i]);
            if (arcDegrees[i] > 0) {
                // Starting half a degree early and sweeping one degree extra makes neighbouring
                // arcs overlap, hiding seams between colors.
                canvas.drawArc(bounds, startDegree - 0.5f, arcDegrees[i] + 1, false, paint);
            }
            // The angle advances even for empty arcs, so later arcs keep their positions.
            startDegree += arcDegrees[i];
        }

        return startDegree;
    }

    private void drawProgressText(Canvas canvas, int width, int height, float progress) {

        if (!res) {
            String text;
            // The cast truncates, so a total of 59.9 shows "59"; a negative total shows "0".
            if (progress >= 0) {
                text = ((int) progress) + "";
            } else {
                text = "0";
            }
            int textheight = height / 6;
            paint.setTextSize(textheight);
            // The text is drawn at a third of the height, while the baseline offset still uses the
            // sixth.
            paint.setTextSize(height / 3.0F);
            paint.setColor(Color.rgb(72, 72, 72));
            int textWidth = (int) paint.measureText(text, 0, text.length());
            paint.setStyle(Paint.Style.FILL);
            if (hasText) {
                // Subtracting half the measured width centers the text horizontally; y is the
                // baseline.
                canvas.drawText(text, width / 2 - textWidth / 2, height / 2 + textheight / 2,
                    paint);
            }
        } else {
            String text;
            if (progress >= 0) {
                text = ((int) progress) + "";
            } else {
                text = "0";
            }
            int textheight = height / 10;
            paint.setTextSize(textheight);
            // A small label sits just above the center, with the total one text line below it.
            String rooms = "rooms";
            int textWidth = (int) paint.measureText(rooms, 0, rooms.length());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText("rooms", width / 2 - textWidth / 2, height / 2 + textheight / 2 - 10,
                paint);
            textheight = height / 8;
            paint.setTextSize(textheight);
            textWidth = (int) paint.measureText(text, 0, text.length());
            canvas.drawText(text, width / 2 - textWidth / 2, height / 2 + textheight / 2
                + textheight, paint);
        }
    }

    /**
     * Copies the inputs so later changes to the caller's arrays don't affect the view; null
     * restores the defaults. invalidate must be called on the UI thread.
     */
    public void setProgress(int[] colors, float[] progress) {
        if (colors != null) {
            this.colors = new int[colors.length];
            System.arraycopy(colors, 0, this.colors, 0, colors.length);
        }
        else {
            this.colors = new int[] {Color.rgb(252, 80, 67), Color.rgb(255, 162, 53),
                Color.rgb(239, 24, 52), Color.rgb(39, 162, 210)};
        }

        if (progress != null) {
            this.progress = new float[progress.length];
            System.arraycopy(progress, 0, this.progress, 0, progress.length);
        }
        else {
            this.progress = new float[] {-1, 0, 0, 0};
        }
        invalidate();
    }

    public void setProgressNotInUiThread(int[] colors, float[] progress1) {
        if (colors != null) {
            this.colors = new int[colors.length];
            System.arraycopy(colors, 0, this.colors, 0, colors.length);
        }
        else {
            this.colors = new int[] {Color.rgb(252, 80, 67), Color.rgb(255, 162, 53),
                Color.rgb(239, 24, 52), Color.rgb(39, 162, 210)};
        }

        if (progress1 != null) {
            this.progress = new float[progress1.length];
            System.arraycopy(progress1, 0, this.progress, 0, progress1.length);
        }
        else {
            this.progress = new float[] {-1, 0, 0, 0};
        }
        // postInvalidate can be called from any thread.
        postInvalidate();
    }

    public void setHasText(boolean hasText) {
        // setHasText and setRes don't redraw; they take effect at the next draw.
        this.hasText = hasText;
    }

    public float getRateWith() {
        return rateWith;
    }

    public void setRateWith(float rateWith) {
        this.rateWith = rateWith;
    }

    public void setRes(boolean res) {
        this.res = res;
    }
}
