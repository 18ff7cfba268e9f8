/*
 * Stand-in for MPAndroidChart's Description, the name BarChartBuilder uses for the chart
 * description (components.c in the other callers).
 */
package com.github.mikephil.charting.components;

/**
 * The description text of a chart under its plain name.
 */
public class Description extends c {
}
