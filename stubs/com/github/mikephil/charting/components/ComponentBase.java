/*
 * Stand-in for MPAndroidChart's ComponentBase: what axes, the description and the legend share.
 * Written from the app's calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A part of a chart that can be switched off and has a text colour and an offset.
 */
public abstract class ComponentBase {
    private boolean enabled = true;

    private int textColor = Color.BLACK;

    private float xOffset = 0f;

    private float yOffset = 0f;

    /**
     * Switches the component on or off.
     *
     * @param enabled false hides it
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Tells whether the component is shown.
     *
     * @return true when it is on
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the colour of the component's text.
     *
     * @param color the colour
     */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Returns the colour of the component's text.
     *
     * @return the colour
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Sets the horizontal offset from the component's place, in pixels.
     *
     * @param offset the offset
     */
    public void setXOffset(float offset) {
        this.xOffset = offset;
    }

    /**
     * Sets the vertical offset from the component's place, in pixels.
     *
     * @param offset the offset
     */
    public void setYOffset(float offset) {
        this.yOffset = offset;
    }

    /**
     * Returns the horizontal offset.
     *
     * @return the offset in pixels
     */
    public float getXOffset() {
        return xOffset;
    }

    /**
     * Returns the vertical offset.
     *
     * @return the offset in pixels
     */
    public float getYOffset() {
        return yOffset;
    }
}
