package com.huawei.pv.inverterapp.chart.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.g.t;
import com.github.mikephil.charting.h.g;
import com.github.mikephil.charting.h.j;

public class TickYAxisRenderer extends t
{
  private float topOffset = 20;
  private float halfTickLength = 5;

  public TickYAxisRenderer(j viewPortHandler, YAxis yAxis, g trans)
  {
    super(viewPortHandler, yAxis, trans);
  }

  @Override
  public void b(Canvas canvas)
  {

    // The axis line is drawn only when both the isEnabled() and isDrawAxisLineEnabled() checks
    // pass.
    if (!g_3.isEnabled() || !g_3.isDrawAxisLineEnabled())
      return;

    e_3.setColor(g_3.getAxisLineColor());
    e_3.setStrokeWidth(g_3.getAxisLineWidth());

    if (g_3.getAxisDependency() == YAxis.AxisDependency.LEFT)
    {
      // The line starts topOffset (20 px) above o.e().
      canvas.drawLine(o.f(), o.e() - topOffset, o.f(), o.h(), e_3);
    }
    else
    {
      canvas.drawLine(o.g(), o.e() - topOffset, o.g(), o.h(), e_3);
    }
  }

  @Override
  protected void a(Canvas c, float fixedPosition, float[] positions, float offset)
  {
    super.a(c, fixedPosition, positions, offset);

    // When isDrawTopYLabelEntryEnabled() is false, the last entry gets no tick. Starting at 1 also
    // skips the first entry.
    int drawCount = g_3.isDrawTopYLabelEntryEnabled() ? g_3.mEntryCount : g_3.mEntryCount - 1;

    if (g_3.getAxisDependency() == YAxis.AxisDependency.LEFT)
    {

      for (int i = 1; i < drawCount; i++)
      {
        // The tick is 2 * halfTickLength = 10 px long, centred on the axis line. Odd indices hold
        // y values.
        c.drawLine(o.f() - halfTickLength, positions[i * 2 + 1],
          o.f() + halfTickLength, positions[i * 2 + 1], e_3);
      }
    }
    else
    {

      for (int i = 1; i < drawCount; i++)
      {
        c.drawLine(o.g() - halfTickLength, positions[i * 2 + 1],
          o.g() + halfTickLength, positions[i * 2 + 1], e_3);
      }
    }
  }
}
