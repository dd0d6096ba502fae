/*
 * One instance, created when the class loads, stores the last Activity passed to
 * setCurrentActivity; each call replaces the previous one.
 */
package com.mirira.classassistant.utils;

import android.app.Activity;

/**
 * Keeps the activity App reports as resumed.
 */
public class MyActivetyManager {
    private static MyActivetyManager sInstance = new MyActivetyManager();
    private Activity mCurrentActivity;

    public static MyActivetyManager getInstance() {
        return sInstance;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
