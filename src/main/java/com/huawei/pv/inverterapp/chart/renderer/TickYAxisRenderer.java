package com.huawei.pv.inverterapp.chart.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.i;
import com.github.mikephil.charting.g.t;
import com.github.mikephil.charting.h.g;
import com.github.mikephil.charting.h.j;

public class TickYAxisRenderer extends t
{
  private float topOffset = 20;
  private float halfTickLength = 5;

  public TickYAxisRenderer(j viewPortHandler, i yAxis, g trans)
  {
    super(viewPortHandler, yAxis, trans);
  }

  @Override
  public void b(Canvas canvas)
  {

    // The axis line is drawn only when both the x() and b() checks pass.
    if (!g_3.x() || !g_3.b())
      return;

    e_3.setColor(g_3.g());
    e_3.setStrokeWidth(g_3.e());

    if (g_3.y() == i.a.LEFT)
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

    // When C() is false, the last entry gets no tick. Starting at 1 also skips the first entry.
    int drawCount = g_3.C() ? g_3.d : g_3.d - 1;

    if (g_3.y() == i.a.LEFT)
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
