/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, reached
 * through App's application context. Both checks share activeInfo and return false when there is
 * no active network.
 */
package com.mirira.classassistant.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mirira.classassistant.app.App;

public class CommonUtils {
    private static NetworkInfo activeInfo() {
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeInfo();
        // True only when the connected default network is of Wi-Fi type.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
