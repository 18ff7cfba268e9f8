/*
 * Renders a Y axis whose line starts topOffset pixels above the content area, and adds short
 * horizontal ticks at the label positions. renderAxisLine picks the left or right content edge
 * from the axis dependency. drawYLabels lets the base class draw the labels first, then draws
 * ticks 2 × halfTickLength (10 px) long, centred on that same edge, in the axis line paint.
 */
package com.huawei.pv.inverterapp.chart.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class TickYAxisRenderer extends YAxisRenderer
{
  private float topOffset = 20;
  private float halfTickLength = 5;

  public TickYAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans)
  {
    super(viewPortHandler, yAxis, trans);
  }

  @Override
  public void renderAxisLine(Canvas canvas)
  {

    // The axis line is drawn only when both the isEnabled() and isDrawAxisLineEnabled() checks
    // pass.
    if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled())
      return;

    // The paint is reset from the axis on every call, so changes to colour and width show on the
    // next redraw.
    mAxisLinePaint.setColor(mYAxis.getAxisLineColor());
    mAxisLinePaint.setStrokeWidth(mYAxis.getAxisLineWidth());

    if (mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT)
    {
      // The line starts topOffset (20 px) above contentTop().
      canvas.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop() - topOffset,
        mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(), mAxisLinePaint);
    }
    else
    {
      // An axis that is not LEFT-dependent gets the same extended line on the content's right
      // edge.
      canvas.drawLine(mViewPortHandler.contentRight(), mViewPortHandler.contentTop() - topOffset,
        mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mAxisLinePaint);
    }
  }

  @Override
  protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset)
  {
    super.drawYLabels(c, fixedPosition, positions, offset);

    // When isDrawTopYLabelEntryEnabled() is false, the last entry gets no tick. Starting at 1 also
    // skips the first entry.
    int drawCount = mYAxis.isDrawTopYLabelEntryEnabled() ? mYAxis.mEntryCount : mYAxis.mEntryCount - 1;

    // positions holds x,y pairs, so each tick's y is at index i * 2 + 1. Example: 5 entries with
    // the top label disabled give drawCount 4 and ticks for entries 1 to 3.
    if (mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT)
    {

      for (int i = 1; i < drawCount; i++)
      {
        c.drawLine(mViewPortHandler.contentLeft() - halfTickLength, positions[i * 2 + 1],
          mViewPortHandler.contentLeft() + halfTickLength, positions[i * 2 + 1], mAxisLinePaint);
      }
    }
    else
    {

      for (int i = 1; i < drawCount; i++)
      {
        c.drawLine(mViewPortHandler.contentRight() - halfTickLength, positions[i * 2 + 1],
          mViewPortHandler.contentRight() + halfTickLength, positions[i * 2 + 1], mAxisLinePaint);
      }
    }
  }
}
