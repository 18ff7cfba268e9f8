/*
 * Stand-in for MPAndroidChart's AxisBase, the name that IAxisValueFormatter callers use for an
 * axis. The axis state is in its subclass a (the obfuscated name the other callers use), so
 * every axis is both.
 */
package com.github.mikephil.charting.components;

/**
 * An axis of a chart, under its plain name.
 */
public abstract class AxisBase extends b {
}
