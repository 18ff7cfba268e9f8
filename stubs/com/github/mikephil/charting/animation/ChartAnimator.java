/*
 * Stand-in for MPAndroidChart's ChartAnimator, written from the app's calls: the renderers read
 * the two animation phases.
 */
package com.github.mikephil.charting.animation;

/**
 * The chart's animator. The stand-in never animates, so both phases stay at 1 (everything shown).
 */
public class ChartAnimator {
    /**
     * Returns the vertical phase, 0 to 1.
     *
     * @return always 1
     */
    public float getPhaseY() {
        return 1f;
    }

    /**
     * Returns the horizontal phase, 0 to 1.
     *
     * @return always 1
     */
    public float getPhaseX() {
        return 1f;
    }
}
