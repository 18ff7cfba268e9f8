/*
 * Empty abstract base that builders accept in setOptions and cast to their own options subclass.
 */
package com.huawei.pv.inverterapp.chart.base;

/**
 * ChartOptions
 */
public abstract class ChartOptions {
    public ChartOptions() {
    }
}
