package com.huawei.pv.inverterapp.chart.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bar renderer that shifts each bar by half its width scaled with the bar data
 * setting and draws an outline when a border width is set.
 */
public class OutlinedBarRenderer extends BarChartRenderer
{


  public OutlinedBarRenderer(BarDataProvider chart, ChartAnimator animator,
    ViewPortHandler viewPortHandler)
  {
    super(chart, animator, viewPortHandler);
  }

  @Override
  protected void drawDataSet(Canvas canvas, IBarDataSet dataSet, int index)
  {
    Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

    mBarBorderPaint.setColor(dataSet.getBarBorderColor());
    mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));

    final float dataSetOffset = mChart.getBarData().getBarWidth();
    // The outline is drawn only for a positive data set width; that same width, passed through
    // Utils.convertDpToPixel, is the outline's stroke width.
    final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;

    final float phaseX = mAnimator.getPhaseX();
    final float phaseY = mAnimator.getPhaseY();

    BarBuffer buffer = mBarBuffers[index];
    buffer.setPhases(phaseX, phaseY);
    buffer.setDataSet(index);
    buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
    buffer.setBarWidth(mChart.getBarData().getBarWidth());
    buffer.feed(dataSet);
    trans.pointValuesToPixel(buffer.buffer);

    final boolean isSingleColor = dataSet.getColors().size() == 1;

    if (isSingleColor)
    {
      mRenderPaint.setColor(dataSet.getColor());
    }

    // The buffer holds four floats per bar, in drawRect order: left, top, right and bottom.
    for (int j = 0; j < buffer.size(); j += 4)
    {

      if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]))
        continue;

      if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
        break;

      if (!isSingleColor)
      {
        // Set the color for the currently drawn value.
        mRenderPaint.setColor(dataSet.getColor(j / 4));
      }

      // Example: with a bar from 10 to 30 and a bar data value of 0.5, the half width is 10 and
      // the offset is 15, so the bar is drawn from 25 to 45.
      float halfGroupWidth = (buffer.buffer[j + 2] - buffer.buffer[j]) / 2.0F;
      float offset = halfGroupWidth + halfGroupWidth * dataSetOffset;
      canvas.drawRect(buffer.buffer[j] + offset, buffer.buffer[j + 1], buffer.buffer[j + 2] + offset,
        buffer.buffer[j + 3], mRenderPaint);
      if (drawBorder)
      {
        // The outline uses the same shifted rectangle and is drawn after the fill, so it sits on
        // top.
        canvas.drawRect(buffer.buffer[j] + offset, buffer.buffer[j + 1], buffer.buffer[j + 2] + offset,
          buffer.buffer[j + 3], mBarBorderPaint);
      }
    }
  }
}
