/*
 * Stand-in for MPAndroidChart's chart view base (Chart, with the members of its bar-line base
 * that the app calls), written from the app's calls. A chart keeps the data and settings it is
 * given and draws them plainly in onDraw: axis lines, grid lines and labels, bars and lines in
 * their data sets' colours, the legend and the description. The renderers that the app sets are
 * kept; of them only the axis renderers' label values are used (see AxisRenderer.computeAxis), since the
 * chart draws everything else itself.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart view with an x axis and a left and a right y axis.
 */
public abstract class Chart extends View {
    private static final YAxis.AxisDependency LEFT =
        YAxis.AxisDependency.LEFT;

    private static final YAxis.AxisDependency RIGHT =
        YAxis.AxisDependency.RIGHT;

    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    private final ChartAnimator animator = new ChartAnimator();

    private final Transformer leftTransformer =
        new Transformer(viewPortHandler);

    private final Transformer rightTransformer =
        new Transformer(viewPortHandler);

    private final XAxis xAxis = new XAxis();

    private final YAxis axisLeft = new YAxis(LEFT);

    private final YAxis axisRight = new YAxis(RIGHT);

    private final Legend legend = new Legend();

    private Description description = new Description();

    private XAxisRenderer xAxisRenderer;

    private YAxisRenderer leftAxisRenderer;

    private YAxisRenderer rightAxisRenderer;

    private DataRenderer renderer;

    private boolean touchEnabled = true;

    private boolean drawMarkers = true;

    private boolean drawGridBackground = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final DecimalFormat valueFormat = new DecimalFormat("0.##");

    /**
     * Creates a chart.
     *
     * @param context the context
     */
    protected Chart(Context context) {
        super(context);
        xAxisRenderer = new XAxisRenderer(viewPortHandler, xAxis, leftTransformer);
        leftAxisRenderer = new YAxisRenderer(viewPortHandler, axisLeft, leftTransformer);
        rightAxisRenderer = new YAxisRenderer(viewPortHandler, axisRight, rightTransformer);
    }

    /**
     * Returns the data the chart draws, in drawing order: bar data (BarData) and line data
     * (LineData).
     *
     * @return the data; null items are skipped
     */
    protected abstract List<ChartData> getDrawnData();

    /**
     * Returns the x axis.
     *
     * @return the x axis
     */
    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * Returns the left y axis.
     *
     * @return the left y axis
     */
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * Returns the right y axis.
     *
     * @return the right y axis
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Returns the description.
     *
     * @return the description
     */
    public Description getDescription() {
        return description;
    }

    /**
     * Replaces the description.
     *
     * @param description the description
     */
    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    /**
     * Returns the legend.
     *
     * @return the legend
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * Sets whether the chart takes touch gestures; the stand-in takes none either way.
     *
     * @param enabled the setting
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /**
     * Sets whether a marker shows the touched value; the stand-in shows none either way.
     *
     * @param enabled the setting
     */
    public void setDrawMarkers(boolean enabled) {
        this.drawMarkers = enabled;
    }

    /**
     * Sets whether the content area gets a grey background.
     *
     * @param enabled true fills it
     */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    /**
     * Returns the animator.
     *
     * @return the animator
     */
    public ChartAnimator getAnimator() {
        return animator;
    }

    /**
     * Returns the content area.
     *
     * @return the view port handler
     */
    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /**
     * Returns the transformer of one y axis.
     *
     * @param side the side of the axis
     * @return the transformer
     */
    public Transformer getTransformer(YAxis.AxisDependency side) {
        return side == RIGHT ? rightTransformer : leftTransformer;
    }

    /**
     * Tells whether one y axis grows downwards; in this stand-in none does.
     *
     * @param side the side of the axis
     * @return false
     */
    public boolean isInverted(YAxis.AxisDependency side) {
        return false;
    }

    /**
     * Sets the renderer of the data; kept only, as the chart draws its data itself.
     *
     * @param renderer the renderer
     */
    public void setRenderer(DataRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Sets the renderer of the x axis, which works out the label values.
     *
     * @param renderer the renderer
     */
    public void setXAxisRenderer(XAxisRenderer renderer) {
        this.xAxisRenderer = renderer;
        invalidate();
    }

    /**
     * Sets the renderer of the left y axis, which works out the label values.
     *
     * @param renderer the renderer
     */
    public void setRendererLeftYAxis(YAxisRenderer renderer) {
        this.leftAxisRenderer = renderer;
        invalidate();
    }

    /**
     * Sets the renderer of the right y axis, which works out the label values.
     *
     * @param renderer the renderer
     */
    public void setRendererRightYAxis(YAxisRenderer renderer) {
        this.rightAxisRenderer = renderer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        List<ChartData> drawn = getDrawnData();

        // data ranges: x, left y and right y as {min, max}; bars need half their width beside x
        float[] xs = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] lefts = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] rights = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float barHalf = 0f;
        for (ChartData data : drawn) {
            if (data == null) {
                continue;
            }
            if (data instanceof BarData) {
                barHalf = Math.max(barHalf, ((BarData) data).getBarWidth() / 2f);
            }
            for (int s = 0; s < data.getDataSetCount(); s++) {
                DataSet set = data.getDataSetByIndex(s);
                float[] ys = set.getAxisDependency() == RIGHT ? rights : lefts;
                for (Entry entry : set.getEntries()) {
                    xs[0] = Math.min(xs[0], entry.getX());
                    xs[1] = Math.max(xs[1], entry.getX());
                    ys[0] = Math.min(ys[0], entry.getY());
                    ys[1] = Math.max(ys[1], entry.getY());
                }
            }
        }
        float[] xRange = range(xAxis, xs, barHalf, false);
        float[] leftRange = range(axisLeft, lefts, 0f, true);
        float[] rightRange = range(axisRight, rights, 0f, true);
        xAxisRenderer.computeAxis(xRange[0], xRange[1]);
        leftAxisRenderer.computeAxis(leftRange[0], leftRange[1]);
        rightAxisRenderer.computeAxis(rightRange[0], rightRange[1]);

        // content area: room for the y labels beside it, the x labels and legend above and below
        float textSize = Utils.convertDpToPixel(10f);
        float gap = textSize / 2f;
        paint.setTextSize(textSize);
        XAxis.XAxisPosition position = xAxis.getPosition();
        boolean xLabelsTop = xAxis.isEnabled() && position != XAxis.XAxisPosition.BOTTOM;
        boolean xLabelsBottom = xAxis.isEnabled() && position != XAxis.XAxisPosition.TOP;
        boolean showDescription = description.isEnabled() && !TextUtils.isEmpty(description.getText());
        float left = gap + (axisLeft.isEnabled() ? widestLabel(axisLeft) + gap : 0f);
        float right = getWidth() - gap - (axisRight.isEnabled() ? widestLabel(axisRight) + gap : 0f);
        float top = gap + textSize + gap + (xLabelsTop ? textSize + gap : 0f);
        float bottom = getHeight() - gap - (xLabelsBottom ? textSize + gap : 0f)
            - (showDescription ? textSize + gap : 0f);
        viewPortHandler.setContentRect(left, top, right, bottom);
        leftTransformer.setRanges(xRange[0], xRange[1], leftRange[0], leftRange[1]);
        rightTransformer.setRanges(xRange[0], xRange[1], rightRange[0], rightRange[1]);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        drawXAxis(canvas, xLabelsTop, xLabelsBottom, textSize, gap);
        drawYAxis(canvas, axisLeft, leftTransformer, left, gap);
        drawYAxis(canvas, axisRight, rightTransformer, right, gap);
        for (ChartData data : drawn) {
            if (data instanceof BarData) {
                drawBars(canvas, (BarData) data, gap);
            } else if (data instanceof LineData) {
                drawLines(canvas, (LineData) data, gap);
            }
        }
        drawLegend(canvas, drawn, left, gap + textSize, textSize);
        if (showDescription) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right - description.getXOffset(),
                getHeight() - gap - description.getYOffset(), paint);
        }
    }

    /**
     * The range an axis shows: its fixed minimum and maximum, else the data's (padded, and
     * reaching 0 for y), else 0 to 1.
     */
    private static float[] range(AxisBase axis, float[] values, float pad,
        boolean fromZero) {
        boolean empty = values[0] > values[1];
        float min = empty ? 0f : values[0] - pad;
        float max = empty ? 1f : values[1] + pad;
        if (fromZero) {
            min = Math.min(min, 0f);
            max = Math.max(max, 0f);
        }
        if (axis.isAxisMinCustom()) {
            min = axis.getAxisMinimum();
        }
        if (axis.isAxisMaxCustom()) {
            max = axis.getAxisMaximum();
        }
        if (max <= min) {
            max = min + 1f;
        }
        return new float[] {min, max};
    }

    private float widestLabel(AxisBase axis) {
        float widest = 0f;
        for (int k = 0; k < axis.mEntryCount; k++) {
            widest = Math.max(widest, paint.measureText(axis.getFormattedLabel(axis.mEntries[k])));
        }
        return widest;
    }

    private void drawXAxis(Canvas canvas, boolean labelsTop, boolean labelsBottom, float textSize, float gap) {
        if (!xAxis.isEnabled()) {
            return;
        }
        float top = viewPortHandler.contentTop();
        float bottom = viewPortHandler.contentBottom();
        float[] pts = new float[xAxis.mEntryCount * 2];
        for (int k = 0; k < xAxis.mEntryCount; k++) {
            pts[k * 2] = xAxis.mEntries[k];
        }
        leftTransformer.pointValuesToPixel(pts);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.LTGRAY);
        for (int k = 0; k < xAxis.mEntryCount && xAxis.isDrawGridLinesEnabled(); k++) {
            canvas.drawLine(pts[k * 2], top, pts[k * 2], bottom, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(xAxis.getAxisLineWidth());
            if (labelsTop) {
                canvas.drawLine(viewPortHandler.contentLeft(), top, viewPortHandler.contentRight(), top, paint);
            }
            if (labelsBottom) {
                canvas.drawLine(viewPortHandler.contentLeft(), bottom, viewPortHandler.contentRight(), bottom, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xAxis.getTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; k < xAxis.mEntryCount; k++) {
            float x = pts[k * 2];
            if (!viewPortHandler.isInBoundsLeft(x + 1f) || !viewPortHandler.isInBoundsRight(x - 1f)) {
                continue;
            }
            String label = xAxis.getFormattedLabel(xAxis.mEntries[k]);
            if (labelsTop) {
                canvas.drawText(label, x, top - gap, paint);
            }
            if (labelsBottom) {
                canvas.drawText(label, x, bottom + gap + textSize, paint);
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer transformer, float lineX,
        float gap) {
        if (!axis.isEnabled()) {
            return;
        }
        float[] pts = new float[axis.mEntryCount * 2];
        for (int k = 0; k < axis.mEntryCount; k++) {
            pts[k * 2 + 1] = axis.mEntries[k];
        }
        transformer.pointValuesToPixel(pts);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.LTGRAY);
        for (int k = 0; k < axis.mEntryCount && axis.isDrawGridLinesEnabled(); k++) {
            canvas.drawLine(viewPortHandler.contentLeft(), pts[k * 2 + 1], viewPortHandler.contentRight(), pts[k * 2 + 1], paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getAxisLineColor());
            paint.setStrokeWidth(axis.getAxisLineWidth());
            canvas.drawLine(lineX, viewPortHandler.contentTop(), lineX, viewPortHandler.contentBottom(), paint);
        }
        boolean isLeft = axis.getAxisDependency() == LEFT;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        int count = axis.isDrawTopYLabelEntryEnabled() ? axis.mEntryCount : axis.mEntryCount - 1;
        for (int k = 0; k < count; k++) {
            canvas.drawText(axis.getFormattedLabel(axis.mEntries[k]), isLeft ? lineX - gap : lineX + gap,
                pts[k * 2 + 1] + paint.getTextSize() / 3f, paint);
        }
    }

    private void drawBars(Canvas canvas, BarData data, float gap) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet set = data.getDataSetByIndex(s);
            if (!(set instanceof IBarDataSet)) {
                continue;
            }
            IBarDataSet barSet = (IBarDataSet) set;
            BarBuffer buffer = new BarBuffer();
            buffer.setPhases(animator.getPhaseX(), animator.getPhaseY());
            buffer.setDataSet(s);
            buffer.setInverted(isInverted(set.getAxisDependency()));
            buffer.setBarWidth(data.getBarWidth());
            buffer.feed(barSet);
            getTransformer(set.getAxisDependency()).pointValuesToPixel(buffer.buffer);
            paint.setStyle(Paint.Style.FILL);
            for (int k = 0; k < buffer.size(); k += 4) {
                paint.setColor(barSet.getColor(k / 4));
                canvas.drawRect(buffer.buffer[k], Math.min(buffer.buffer[k + 1], buffer.buffer[k + 3]), buffer.buffer[k + 2],
                    Math.max(buffer.buffer[k + 1], buffer.buffer[k + 3]), paint);
                if (set.isDrawValuesEnabled()) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(valueFormat.format(set.getEntries().get(k / 4).getY()),
                        (buffer.buffer[k] + buffer.buffer[k + 2]) / 2f, Math.min(buffer.buffer[k + 1], buffer.buffer[k + 3]) - gap / 2f,
                        paint);
                }
            }
        }
    }

    private void drawLines(Canvas canvas, LineData data, float gap) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet set = data.getDataSetByIndex(s);
            List<? extends Entry> entries = set.getEntries();
            float[] pts = new float[entries.size() * 2];
            for (int k = 0; k < entries.size(); k++) {
                pts[k * 2] = entries.get(k).getX();
                pts[k * 2 + 1] = entries.get(k).getY() * animator.getPhaseY();
            }
            getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(Utils.convertDpToPixel(1.5f));
            for (int k = 0; k + 3 < pts.length; k += 2) {
                canvas.drawLine(pts[k], pts[k + 1], pts[k + 2], pts[k + 3], paint);
            }
            boolean circles = set instanceof LineDataSet
                && ((LineDataSet) set).isDrawCirclesEnabled();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int k = 0; k < entries.size(); k++) {
                if (circles) {
                    canvas.drawCircle(pts[k * 2], pts[k * 2 + 1], Utils.convertDpToPixel(2f), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(valueFormat.format(entries.get(k).getY()), pts[k * 2], pts[k * 2 + 1] - gap,
                        paint);
                }
            }
        }
    }

    private void drawLegend(Canvas canvas, List<ChartData> drawn, float x, float baseline,
        float textSize) {
        if (!legend.isEnabled() || legend.getForm() == Legend.LegendForm.EMPTY) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        for (ChartData data : drawn) {
            for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
                DataSet set = data.getDataSetByIndex(s);
                if (TextUtils.isEmpty(set.getLabel())) {
                    continue;
                }
                paint.setColor(set.getColor());
                canvas.drawRect(x, baseline - textSize * 0.8f, x + textSize * 0.8f, baseline, paint);
                x += textSize;
                paint.setColor(legend.getTextColor());
                canvas.drawText(set.getLabel(), x, baseline, paint);
                x += paint.measureText(set.getLabel()) + textSize;
            }
        }
    }
}
