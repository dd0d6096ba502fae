/*
 * Stores the application context from init for code with no Context of its own; before init,
 * getContext is null and getString throws.
 */
package com.mirira.classassistant.widget.wb;

import android.content.Context;

public class AppContextUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }
}
