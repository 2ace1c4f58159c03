/*
 * Builds `PropertyValuesHolder` objects for common `View` properties by pairing a fixed property
 * name with the caller's float keyframes, so several can be combined in one `ObjectAnimator`.
 */
package com.zenbeno.unitysdk.common;

import android.animation.PropertyValuesHolder;

/**
 * Animator 相关方法
 */
public class AnimatorUtils {
    /**
     * These strings must match `View` setter names, because the animator finds the setter from the
     * property name at runtime.
     */
    public static final String ROTATION = "rotation";
    public static final String TRANSLATION_X = "translationX";
    public static final String TRANSLATION_Y = "translationY";
    public static final String SCALE_X = "scaleX";
    public static final String SCALE_Y = "scaleY";
    public static final String ALPHA = "alpha";

    /**
     * The private constructor keeps this a static-only helper.
     */
    private AnimatorUtils() {
    }

    /**
     * Each factory passes its varargs straight through: one value animates from the current value
     * to it, and several values become evenly spaced keyframes.
     */
    public static PropertyValuesHolder rotation(float... values) {
        return PropertyValuesHolder.ofFloat(ROTATION, values);
    }

    public static PropertyValuesHolder translationX(float... values) {
        return PropertyValuesHolder.ofFloat(TRANSLATION_X, values);
    }

    public static PropertyValuesHolder translationY(float... values) {
        return PropertyValuesHolder.ofFloat(TRANSLATION_Y, values);
    }

    public static PropertyValuesHolder scaleX(float... values) {
        return PropertyValuesHolder.ofFloat(SCALE_X, values);
    }

    public static PropertyValuesHolder scaleY(float... values) {
        return PropertyValuesHolder.ofFloat(SCALE_Y, values);
    }

    public static PropertyValuesHolder alpha(float... values) {
        return PropertyValuesHolder.ofFloat(ALPHA, values);
    }

}
