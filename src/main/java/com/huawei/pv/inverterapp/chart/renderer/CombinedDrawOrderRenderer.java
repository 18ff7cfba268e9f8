/*
 * Rebuilds the combined chart's list of sub-renderers, one per draw-order type that has data, in
 * the order the chart reports. Bar data goes to OutlinedBarRenderer, while bubble, line, candle
 * and scatter data keep the chart library's stock renderers.
 */
package com.huawei.pv.inverterapp.chart.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.renderer.BubbleChartRenderer;
import com.github.mikephil.charting.renderer.CandleStickChartRenderer;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.ScatterChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Creates the sub-renderers in the chart's draw order, using OutlinedBarRenderer for bars.
 */
public class CombinedDrawOrderRenderer extends CombinedChartRenderer
{

  public CombinedDrawOrderRenderer(CombinedChart chart, ChartAnimator animator,
    ViewPortHandler viewPortHandler)
  {
    super(chart, animator, viewPortHandler);
  }

  @Override
  public void createRenderers()
  {
    // Clearing first lets a repeated call rebuild the list instead of appending a second set of
    // renderers.
    mRenderers.clear();

    // mChart is a weak reference held by the chart library's base renderer; once the chart is
    // gone, get() yields null and the list stays empty.
    CombinedChart chart = (CombinedChart) mChart.get();

    if (chart == null)
      return;

    // mRenderers is filled in this loop's order, which is the order the base class draws them, so
    // later types paint over earlier ones.
    for (CombinedChart.DrawOrder type : chart.getDrawOrder())
    {

      switch (type)
      {
        case BAR:
          // A type listed in the draw order but holding no data gets no renderer, so it is skipped
          // rather than drawn empty.
          if (chart.getBarData() != null)
            mRenderers.add(new OutlinedBarRenderer(chart, mAnimator, mViewPortHandler));
          break;
        case BUBBLE:
          if (chart.getBubbleData() != null)
            mRenderers.add(new BubbleChartRenderer(chart, mAnimator, mViewPortHandler));
          break;
        case LINE:
          if (chart.getLineData() != null)
            mRenderers.add(new LineChartRenderer(chart, mAnimator, mViewPortHandler));
          break;
        case CANDLE:
          if (chart.getCandleData() != null)
            mRenderers.add(new CandleStickChartRenderer(chart, mAnimator, mViewPortHandler));
          break;
        case SCATTER:
          if (chart.getScatterData() != null)
            mRenderers.add(new ScatterChartRenderer(chart, mAnimator, mViewPortHandler));
          break;
        default:
          break;
      }
    }
  }

}
