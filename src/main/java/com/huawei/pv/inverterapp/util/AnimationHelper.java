package com.huawei.pv.inverterapp.util;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

/**
 * This Class is to play animation.
 * 
 */
public final class AnimationHelper {
    /**
     * this method is to play the image animation.
     * 
     * @param imgRunIcon view that shows the animation
     * @param animationDrawable frame animation to play
     */
    public static void playAnimationBackground(ImageView imgRunIcon, AnimationDrawable animationDrawable) {
        imgRunIcon.clearAnimation();
        imgRunIcon.setBackgroundDrawable(animationDrawable);
        if (!animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        // start() has no effect on a running AnimationDrawable, so a running animation continues
        // rather than restarting.
        animationDrawable.start();
    }
}
