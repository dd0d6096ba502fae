package com.mirira.classassistant.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class MyActivetyManager {
    private static MyActivetyManager sInstance = new MyActivetyManager();
    private WeakReference<Activity> mCurrentActivity;

    public static MyActivetyManager getInstance() {
        return sInstance;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }
}
