package com.huawei.pv.inverterapp.chart.renderer;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.g.e;
import com.github.mikephil.charting.g.f;
import com.github.mikephil.charting.g.p;
import com.github.mikephil.charting.h.j;

/**
 * Creates the sub-renderers in the chart's draw order, using OutlinedBarRenderer for bars.
 */
public class CombinedDrawOrderRenderer extends f
{

  public CombinedDrawOrderRenderer(CombinedChart chart, com.github.mikephil.charting.a.a animator,
    j viewPortHandler)
  {
    super(chart, animator, viewPortHandler);
  }

  @Override
  public void b()
  {
    // Cleared first so that repeated calls rebuild the list instead of appending to it.
    a_3.clear();

    CombinedChart chart = (CombinedChart) b_3.get();

    // Without a chart, the renderer list stays empty.
    if (chart == null)
      return;

    // Renderers are added in draw-order sequence, which also sets their paint order. A type
    // without data, or one not listed here, adds nothing.
    for (CombinedChart.a type : chart.getDrawOrder())
    {

      switch (type)
      {
        case BAR:
          if (chart.getBarData() != null)
            a_3.add(new OutlinedBarRenderer(chart, g, o));
          break;
        case BUBBLE:
          if (chart.getBubbleData() != null)
            a_3.add(new com.github.mikephil.charting.g.d(chart, g, o));
          break;
        case LINE:
          if (chart.getLineData() != null)
            a_3.add(new com.github.mikephil.charting.g.j(chart, g, o));
          break;
        case CANDLE:
          if (chart.getCandleData() != null)
            a_3.add(new e(chart, g, o));
          break;
        case SCATTER:
          if (chart.getScatterData() != null)
            a_3.add(new p(chart, g, o));
          break;
        default:
          break;
      }
    }
  }

}
