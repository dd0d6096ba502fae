package com.mirira.classassistant.utils;

import android.app.Activity;

/**
 * App reports each resumed activity here; nothing in the app asks for it back, so nothing is kept.
 */
public class MyActivetyManager {
    private static MyActivetyManager sInstance = new MyActivetyManager();

    public static MyActivetyManager getInstance() {
        return sInstance;
    }

    public void setCurrentActivity(Activity activity) {
    }
}
