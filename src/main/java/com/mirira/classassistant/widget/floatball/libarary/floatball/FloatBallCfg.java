package com.mirira.classassistant.widget.floatball.libarary.floatball;

import android.graphics.drawable.Drawable;

/**
 * How the floating ball looks and where it starts: its size in pixels, its icon, the screen edge
 * it starts on, and whether it slides half off that edge a while after it comes to rest.
 */
public class FloatBallCfg {
    public int mSize;
    public Drawable mIcon;
    public Gravity mGravity;
    public boolean mHideHalfLater = true;

    public FloatBallCfg(int size, Drawable icon, Gravity gravity) {
        mSize = size;
        mIcon = icon;
        mGravity = gravity;
    }

    public void setHideHalfLater(boolean hideHalfLater) {
        mHideHalfLater = hideHalfLater;
    }

    public enum Gravity {
        LEFT_CENTER
    }
}
