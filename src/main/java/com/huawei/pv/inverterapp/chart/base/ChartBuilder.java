/*
 * Abstract base for chart builders. A subclass creates an MPAndroidChart chart from a Context and
 * turns paired x and y value lists into series through setData. The array helpers here convert
 * float, Integer and double arrays to Float lists and forward them to setData. setOptions and
 * setCustomRendering return this unchanged unless a subclass overrides them, so calls can be
 * chained. getChart returns the inherited chart field.
 */
package com.huawei.pv.inverterapp.chart.base;

import android.content.Context;

import com.github.mikephil.charting.charts.Chart;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartBuilder {
    /**
     * Returned by getChart. Nothing in this class assigns it, so a subclass must set it or
     * override getChart.
     */
    protected Chart chart;


    public abstract ChartBuilder setData(List<Float> xValue, List<Float> yValue);

    /**
     * 设置浮点型数据.
     *
     * @param xValue : x轴数值
     * @param yValue : y轴数值
     * @return ChartBuilder
     */
    public ChartBuilder setFloatData(float[] xValue, float[] yValue) {
        return setData(toFloatListFromFloats(xValue), toFloatListFromFloats(yValue));
    }

    /**
     * 设置坐标数据.
     *
     * @param xValue : x轴数值
     * @param yValue : y轴数值
     * @return ChartBuilder
     */
    public ChartBuilder setIntegerData(Integer[] xValue, double[] yValue) {
        return setData(toFloatListFromIntegers(xValue), toFloatListFromDoubles(yValue));
    }

    /**
     * A null array yields an empty list rather than null, so setData always receives a list.
     */
    private List<Float> toFloatListFromFloats(float[] data) {
        List<Float> tmp = new ArrayList<Float>();
        if (data != null) {
            for (float item : data) {
                tmp.add(item);
            }
        }
        return tmp;
    }

    private List<Float> toFloatListFromDoubles(double[] data) {
        List<Float> tmp = new ArrayList<Float>();
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                tmp.add((float) data[i]);
            }
        }
        return tmp;
    }

    private List<Float> toFloatListFromIntegers(Integer[] data) {
        List<Float> tmp = new ArrayList<Float>();
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                // Each Integer is unboxed before widening to float, so a null element throws
                // NullPointerException.
                tmp.add((float) data[i]);
            }
        }
        return tmp;
    }

    public abstract ChartBuilder createChart(Context ctx);

    public ChartBuilder setOptions(ChartOptions opt) {
        return this;
    }

    public ChartBuilder setCustomRendering(boolean enabled) {
        return this;
    }

    public Chart getChart() {
        return this.chart;
    }
}
