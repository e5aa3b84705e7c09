// Stand-in for Flashbar's animation builder: how the bar comes in or goes out (fade, slide, timing).
package com.andrognito.flashbar.anim;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Holds the animation settings in public fields that Flashbar reads directly; with ignores its
 * context, and animateBar returns the same object.
 */
public class FlashAnim {

    public long duration = 300;
    public boolean fade;
    public TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

    private FlashAnim() {
    }

    public static FlashAnim with(Context context) {
        return new FlashAnim();
    }

    public FlashAnim animateBar() {
        return this;
    }

    public FlashAnim duration(long millis) {
        duration = millis;
        return this;
    }

    public FlashAnim alpha() {
        fade = true;
        return this;
    }

    public FlashAnim overshoot() {
        interpolator = new OvershootInterpolator();
        return this;
    }

    public FlashAnim accelerateDecelerate() {
        interpolator = new AccelerateDecelerateInterpolator();
        return this;
    }
}
