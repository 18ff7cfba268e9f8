package com.huawei.pv.inverterapp.chart.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.g.q;
import com.github.mikephil.charting.h.g;
import com.github.mikephil.charting.h.j;

public class TickXAxisRenderer extends q
{
  private boolean drawFirstTick = false;
  private float tickSpacing = 0.0F;
  private int tickCount = 2;
  private float[] customPositions = null;

  public TickXAxisRenderer(j viewPortHandler, XAxis xAxis, g trans)
  {
    super(viewPortHandler, xAxis, trans);
  }

  public void setDrawFirstTick(boolean flag)
  {
    this.drawFirstTick = flag;
  }

  public void drawTicks(Canvas c)
  {
    if (!g_3.isEnabled())
    {
      return;
    }

    // The array is reallocated only when its length changes. It holds two floats per entry.
    if (this.i_3.length != a_3.mEntryCount * 2)
    {
      this.i_3 = new float[g_3.mEntryCount * 2];
    }

    float[] positions = this.i_3;

    // Each entry value goes into both the x and y slots. Only the x slots are read after the
    // transform.
    for (int i = 0; i < positions.length; i += 2)
    {
      positions[i] = g_3.mEntries[(i / 2)];
      positions[(i + 1)] = g_3.mEntries[(i / 2)];
    }

    this.b_3.a(positions);

    // There is one pass per gap between neighbouring entries. With a single entry the loop does
    // not run, and tickSpacing keeps its previous value.
    for (int i = 0; i < positions.length - 2; i += 2)
    {
      // The spacing comes from the first two entries only. Example: entries at 100 and 160 px with
      // tickCount 2 give 30 px.
      this.tickSpacing = (positions[2] - positions[0]);
      this.tickSpacing /= tickCount;

      if ((this.drawFirstTick) && (i == 0))
      {
        this.drawTick(c, positions[0], 0.0F, 1);

        // Example: a 70 px gap before the first entry with 30 px spacing draws 2 extra ticks going
        // left.
        float firstSpacings = positions[0] - o.f();

        if (firstSpacings > this.tickSpacing)
        {
          int tickTimes = (int) (firstSpacings / this.tickSpacing);
          this.drawTick(c, positions[0], -this.tickSpacing, tickTimes);
        }
      }
      // Tick k lands at positions[i] + k * spacing for k = 1..tickCount, so the last tick falls on
      // the next entry.
      this.drawTick(c, positions[i], this.tickSpacing, tickCount);

    }
    // This assumes at least one entry.
    float endX = positions[(positions.length - 2)];

    // Ticks continue past the last entry at last + spacing, last + 2 * spacing, and so on.
    for (int i = 0; i < extraTickCount; i++)
    {
      this.drawTick(c, endX, this.tickSpacing, 1);
      endX += this.tickSpacing;
    }
  }

  protected void drawTick(Canvas canvas, float positionX, float tickSpacing, float tickCount)
  {
    float ticksDisTone = 10.0F;
    int tickLengthTwo = 20;

    float top = o.e();
    float bottom = o.h();

    canvas.save();
    if (g_3.getPosition() == XAxis.XAxisPosition.BOTTOM)
    {
      canvas.save();
      // Translations add up inside this save, so each tick is one spacing further right. Bottom
      // ticks are 10 px long and sit below the bottom edge.
      for (int i = 0; i < tickCount; i++)
      {
        canvas.translate(tickSpacing, 0.0F);
        canvas
          .drawLine(positionX, bottom + ticksDisTone, positionX, bottom, d_3);
      }
      canvas.restore();
    }
    else if (g_3.getPosition() == XAxis.XAxisPosition.TOP)
    {
      canvas.save();
      // TOP draws one tick whatever tickCount is. Top ticks are 20 px long and point inward.
      canvas.translate(tickSpacing, 0.0F);
      canvas.drawLine(positionX, top + tickLengthTwo, positionX, top, e_3);
      canvas.restore();
    }
    else if (g_3.getPosition() == XAxis.XAxisPosition.BOTH_SIDED)
    {
      canvas.save();
      canvas.translate(tickSpacing, 0.0F);
      canvas.drawLine(positionX, top + tickLengthTwo, positionX, top, e_3);
      canvas.drawLine(positionX, bottom - tickLengthTwo, positionX, bottom,
        e_3);
      canvas.restore();
    }
    canvas.restore();
  }

  @Override
  public void b(Canvas c)
  {
    super.b(c);
    drawTicks(c);
  }

  @Override
  protected void a(float min, float max)
  {
    // Custom positions replace the computed entries, and their length becomes the entry count. A
    // null value uses the default computation.
    if (customPositions != null)
    {

      a_3.mEntries = customPositions;
      a_3.mEntryCount = customPositions.length;

      c();
    }
    else
      super.a(min, max);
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
