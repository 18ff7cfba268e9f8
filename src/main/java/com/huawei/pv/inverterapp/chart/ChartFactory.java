/*
 * Hands out chart builders by numeric type through one lazily created factory. createBuilder
 * returns a new builder for types 1 to 3 and the factory's single EmptyChartBuilder for any other
 * value.
 */
package com.huawei.pv.inverterapp.chart;

import com.huawei.pv.inverterapp.chart.bar.BarChartBuilder;
import com.huawei.pv.inverterapp.chart.base.ChartBuilder;
import com.huawei.pv.inverterapp.chart.combined.CombinedChartBuilder;
import com.huawei.pv.inverterapp.chart.line.LineChartBuilder;

public class ChartFactory {
    private static final Object LOCK = new Object();

    /**
     * Volatile so the double-checked lock in getInstance never returns a half-built factory to
     * another thread.
     */
    private static volatile ChartFactory instance = null;

    private EmptyChartBuilder defaultBuilder;

    private ChartFactory() {
        defaultBuilder = new EmptyChartBuilder();
    }

    /**
     * get instance
     *
     * @return the shared factory
     */

    public static ChartFactory getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ChartFactory();
                }
            }
        }

        return instance;
    }

    /**
     * create chart
     *
     * @param type type
     * @return builder for the type, or the default builder for unknown types
     */
    public ChartBuilder createBuilder(int type) {
        // Type 1 gives a bar builder, 2 a combined one and 3 a line one, each new per call because
        // builders keep chart state. Every other value, such as 0 or 7, shares the one default
        // builder.
        if (type == 1) {
            return new BarChartBuilder();
        }
        else if (type == 2) {
            return new CombinedChartBuilder();
        }
        else if (type == 3) {
            return new LineChartBuilder();
        }
        else {
            return defaultBuilder;
        }
    }
}
