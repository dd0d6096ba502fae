package com.mirira.classassistant.widget.floatball.libarary.floatball;

import android.graphics.drawable.Drawable;

/**
 * How the floating ball looks and where it starts: its size in pixels, its icon and the screen edge
 * it starts on. Both callers turn hiding half of it off, and the ball never hides half.
 */
public class FloatBallCfg {
    public int mSize;
    public Drawable mIcon;
    public Gravity mGravity;

    public FloatBallCfg(int size, Drawable icon, Gravity gravity) {
        mSize = size;
        mIcon = icon;
        mGravity = gravity;
    }

    public void setHideHalfLater(boolean hideHalfLater) {
    }

    public enum Gravity {
        LEFT_CENTER
    }
}
