/*
 * Stand-in for the chart animator of the MPAndroidChart library (obfuscated name a.a), written
 * from the app's calls: the renderers read the two animation phases.
 */
package com.github.mikephil.charting.a;

/**
 * The chart's animator. The stand-in never animates, so both phases stay at 1 (everything shown).
 */
public class a {
    /**
     * Returns the vertical phase, 0 to 1.
     *
     * @return always 1
     */
    public float a() {
        return 1f;
    }

    /**
     * Returns the horizontal phase, 0 to 1.
     *
     * @return always 1
     */
    public float b() {
        return 1f;
    }
}
