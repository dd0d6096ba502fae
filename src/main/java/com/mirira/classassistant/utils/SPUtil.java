/*
 * Reads and writes values in the app's private SharedPreferences file; get picks the typed getter
 * from the default's class.
 */
package com.mirira.classassistant.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private static final String FILE_NAME = "share_data";

    public static Object get(Context context, String key, Object def) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The callers read ints and strings.
        if (def instanceof Integer)
            return sp.getInt(key, (Integer) def);
        // Every other default is read as a String; a null default lands here and gives null for a
        // missing key.
        return sp.getString(key, (String) def);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() returns before the write reaches disk.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
