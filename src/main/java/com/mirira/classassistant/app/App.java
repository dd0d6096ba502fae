/*
 * Holds process-wide state: static references to the Application and its context, a shared
 * executor, and a map of files keyed by path. onCreate sets up the ActiveAndroid database, the
 * Logger tag and AppContextUtil, and creates the map before calling the framework's onCreate. The
 * static getters return null until onCreate has run, and the file-map methods that do not check
 * for null need the map to exist first.
 */
package com.mirira.classassistant.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.mirira.classassistant.filepicker.util.FileInfo;
import com.mirira.classassistant.utils.MyActivetyManager;
import com.mirira.classassistant.widget.wb.AppContextUtil;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class App extends Application {
    /**
     * Fixed pool of five threads shared by all callers; tasks submitted while all five are busy
     * wait in the pool's queue.
     */
    public static Executor MAIN_EXECUTOR = Executors.newFixedThreadPool(5);
    private static App mAppContext;
    private static Context mContext;

    public static Context getAppContext() {
        return mContext;
    }

    public static int width;
    public static int height;

    Map<String, FileInfo> mFileInfoMap;

    @Override
    public void onCreate() {
        mAppContext = this;
        mContext = getApplicationContext();
        ActiveAndroid.initialize(this);
        initLogger();
        AppContextUtil.init(this);
        // The map is created here rather than at its declaration, which is why delAllFileInfo and
        // isExist check for null.
        mFileInfoMap = new HashMap<>();

        super.onCreate();
    }


    public static App getApp() {
        return mAppContext;
    }

    private void initLogger() {
        Logger.init("ClassAssistant");
    }

    public void getCurrentActivity() {
        // Each call registers one more listener, and every resumed activity is then handed to
        // MyActivetyManager, so it holds the most recently resumed one.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                MyActivetyManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public void addFileInfo(FileInfo fileInfo) {
        // Keeps the first entry for a path: a later FileInfo with the same path is ignored,
        // whereas updateFileInfo replaces it.
        if (!mFileInfoMap.containsKey(fileInfo.getFilePath())) {
            mFileInfoMap.put(fileInfo.getFilePath(), fileInfo);
        }
    }

    public void updateFileInfo(FileInfo fileInfo) {
        mFileInfoMap.put(fileInfo.getFilePath(), fileInfo);
    }

    public void delFileInfo(FileInfo fileInfo) {
        if (mFileInfoMap.containsKey(fileInfo.getFilePath())) {
            mFileInfoMap.remove(fileInfo.getFilePath());
        }
    }

    public void delAllFileInfo() {
        if (mFileInfoMap == null) return;
        mFileInfoMap.clear();
    }

    public boolean isExist(FileInfo fileInfo) {
        if (mFileInfoMap == null) return false;
        return mFileInfoMap.containsKey(fileInfo.getFilePath());
    }

    public Map<String, FileInfo> getFileInfoMap() {
        // Returns the live map, not a copy, so a caller's changes are seen by every method here.
        return this.mFileInfoMap;
    }
}
