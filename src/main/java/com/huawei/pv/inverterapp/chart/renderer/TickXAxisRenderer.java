/*
 * Draws small tick marks along the X axis each time the axis line is rendered. Between each pair
 * of adjacent axis entries it spaces tickCount ticks evenly. It can also add a tick at the first
 * entry plus ticks back toward the content's left edge, and extraTickCount ticks past the last
 * entry. tickSpacing is shared state that drawTicks recomputes and then reuses for the trailing
 * ticks. Custom positions, when set, replace the entries the base class would compute.
 */
package com.huawei.pv.inverterapp.chart.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class TickXAxisRenderer extends XAxisRenderer
{
  private boolean drawFirstTick = false;
  /**
   * Pixel gap between consecutive ticks; drawTicks writes it, so before the first draw it holds
   * only its initial 0.
   */
  private float tickSpacing = 0.0F;
  private int tickCount = 2;
  private float[] customPositions = null;

  public TickXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans)
  {
    super(viewPortHandler, xAxis, trans);
  }

  public void setDrawFirstTick(boolean drawFirstTick)
  {
    this.drawFirstTick = drawFirstTick;
  }

  public void drawTicks(Canvas c)
  {
    if (!mXAxis.isEnabled())
    {
      return;
    }

    // The buffer is reallocated only when the entry count changed, so repeated draws reuse it.
    if (this.mRenderGridLinesBuffer.length != mAxis.mEntryCount * 2)
    {
      this.mRenderGridLinesBuffer = new float[mXAxis.mEntryCount * 2];
    }

    float[] positions = this.mRenderGridLinesBuffer;

    // Each entry goes into both slots of an x,y pair so pointValuesToPixel can convert the pairs;
    // only the x slots are read afterwards.
    for (int i = 0; i < positions.length; i += 2)
    {
      positions[i] = mXAxis.mEntries[(i / 2)];
      positions[(i + 1)] = mXAxis.mEntries[(i / 2)];
    }

    this.mTrans.pointValuesToPixel(positions);

    for (int i = 0; i < positions.length - 2; i += 2)
    {
      // The spacing comes from the first gap only, so uneven entries still share it. Example:
      // entries at 100 and 160 px with tickCount 2 give 30 px, and the ticks for the entry at 100
      // land on 130 and 160.
      this.tickSpacing = (positions[2] - positions[0]);
      this.tickSpacing /= tickCount;

      // Runs once, on the first gap: a tick on the first entry itself (zero spacing, one tick),
      // then ticks stepping left. Example: first entry at 100, contentLeft 30 and spacing 30 give
      // 70/30 truncated to 2 ticks, at 70 and 40.
      if ((this.drawFirstTick) && (i == 0))
      {
        this.drawTick(c, positions[0], 0.0F, 1);

        float firstSpacings = positions[0] - mViewPortHandler.contentLeft();

        if (firstSpacings > this.tickSpacing)
        {
          int tickTimes = (int) (firstSpacings / this.tickSpacing);
          this.drawTick(c, positions[0], -this.tickSpacing, tickTimes);
        }
      }
      // The loop stops before the last entry, whose position is reached by the previous entry's
      // last tick when tickCount steps fill the gap.
      this.drawTick(c, positions[i], this.tickSpacing, tickCount);

    }
    // Trailing ticks start one spacing past the last entry; each call draws one tick at endX +
    // tickSpacing, then endX moves on by one spacing.
    float endX = positions[(positions.length - 2)];

    for (int i = 0; i < extraTickCount; i++)
    {
      this.drawTick(c, endX, this.tickSpacing, 1);
      endX += this.tickSpacing;
    }
  }

  /**
   * Only BOTTOM honours tickCount: its translation accumulates inside the loop, so tick k sits at
   * positionX + k * tickSpacing and reaches 10 px below contentBottom in the grid paint. TOP and
   * BOTH_SIDED draw a single 20 px inward tick at positionX + tickSpacing in the axis line paint.
   * The outer save/restore returns the canvas to its untranslated state for the next call.
   */
  protected void drawTick(Canvas canvas, float positionX, float tickSpacing, float tickCount)
  {
    float outerTickLength = 10.0F;
    int innerTickLength = 20;

    float top = mViewPortHandler.contentTop();
    float bottom = mViewPortHandler.contentBottom();

    canvas.save();
    if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM)
    {
      canvas.save();
      for (int i = 0; i < tickCount; i++)
      {
        canvas.translate(tickSpacing, 0.0F);
        canvas
          .drawLine(positionX, bottom + outerTickLength, positionX, bottom, mGridPaint);
      }
      canvas.restore();
    }
    else if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP)
    {
      canvas.save();
      canvas.translate(tickSpacing, 0.0F);
      canvas.drawLine(positionX, top + innerTickLength, positionX, top, mAxisLinePaint);
      canvas.restore();
    }
    else if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED)
    {
      canvas.save();
      canvas.translate(tickSpacing, 0.0F);
      canvas.drawLine(positionX, top + innerTickLength, positionX, top, mAxisLinePaint);
      canvas.drawLine(positionX, bottom - innerTickLength, positionX, bottom,
        mAxisLinePaint);
      canvas.restore();
    }
    canvas.restore();
  }

  @Override
  public void renderAxisLine(Canvas c)
  {
    super.renderAxisLine(c);
    // Ticks go on top of the axis line that the base class has just drawn.
    drawTicks(c);
  }

  @Override
  protected void computeAxisValues(float min, float max)
  {
    if (customPositions != null)
    {

      // The array given to setCustomPositions is used directly as the entries, and computeSize
      // then updates the label size for them; min and max are ignored in this branch.
      mAxis.mEntries = customPositions;
      mAxis.mEntryCount = customPositions.length;

      computeSize();
    }
    else
      super.computeAxisValues(min, max);
  }

  public void setTickCount(int tickCount)
  {
    this.tickCount = tickCount;
  }

  private int extraTickCount = 0;

  public void setCustomPositions(float[] customPositions)
  {
    this.customPositions = customPositions;
  }

  public void setExtraTickCount(int extraTickCount)
  {
    this.extraTickCount = extraTickCount;
  }
}
