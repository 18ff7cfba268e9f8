package com.huawei.pv.inverterapp.chart.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.h.g;
import com.github.mikephil.charting.h.i;
import com.github.mikephil.charting.h.j;

/**
 * Bar renderer that shifts each bar by half its width scaled with the bar data
 * setting and draws an outline when a border width is set.
 */
public class OutlinedBarRenderer extends com.github.mikephil.charting.g.b
{


  public OutlinedBarRenderer(com.github.mikephil.charting.e.a.a chart, com.github.mikephil.charting.a.a animator,
    j viewPortHandler)
  {
    super(chart, animator, viewPortHandler);
  }

  @Override
  protected void a(Canvas canvas, IBarDataSet dataSet, int index)
  {
    g trans = a.a(dataSet.getAxisDependency());

    e_3.setColor(dataSet.getBarBorderColor());
    e_3.setStrokeWidth(i.a(dataSet.getBarBorderWidth()));

    final float dataSetOffset = a.getBarData().getBarWidth();
    // The outline is drawn only for a positive data set width; that same width, passed through
    // i.a, is the outline's stroke width.
    final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;

    final float phaseX = g.b();
    final float phaseY = g.a();

    com.github.mikephil.charting.b.b buffer = c[index];
    buffer.a(phaseX, phaseY);
    buffer.a(index);
    buffer.a(a.d(dataSet.getAxisDependency()));
    buffer.a(a.getBarData().getBarWidth());
    buffer.a(dataSet);
    trans.a(buffer.b);

    final boolean isSingleColor = dataSet.getColors().size() == 1;

    if (isSingleColor)
    {
      h.setColor(dataSet.getColor());
    }

    // The buffer holds four floats per bar, in drawRect order: left, top, right and bottom.
    for (int j = 0; j < buffer.b(); j += 4)
    {

      if (!o.g(buffer.b[j + 2]))
        continue;

      if (!o.h(buffer.b[j]))
        break;

      if (!isSingleColor)
      {
        // Set the color for the currently drawn value.
        h.setColor(dataSet.getColor(j / 4));
      }

      // Example: with a bar from 10 to 30 and a bar data value of 0.5, the half width is 10 and
      // the offset is 15, so the bar is drawn from 25 to 45.
      float halfGroupWidth = (buffer.b[j + 2] - buffer.b[j]) / 2.0F;
      float offset = halfGroupWidth + halfGroupWidth * dataSetOffset;
      canvas.drawRect(buffer.b[j] + offset, buffer.b[j + 1], buffer.b[j + 2] + offset, buffer.b[j + 3], h);
      if (drawBorder)
      {
        // The outline uses the same shifted rectangle and is drawn after the fill, so it sits on
        // top.
        canvas.drawRect(buffer.b[j] + offset, buffer.b[j + 1], buffer.b[j + 2] + offset, buffer.b[j + 3], e_3);
      }
    }
  }
}
