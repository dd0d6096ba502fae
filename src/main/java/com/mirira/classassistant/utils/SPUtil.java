package com.mirira.classassistant.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private static final String FILE_NAME = "share_data";

    public static Object get(Context context, String key, Object def) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (def instanceof Integer)
            return sp.getInt(key, (Integer) def);
        if (def instanceof Boolean)
            return sp.getBoolean(key, (Boolean) def);
        if (def instanceof Long)
            return sp.getLong(key, (Long) def);
        if (def instanceof Float)
            return sp.getFloat(key, (Float) def);
        return sp.getString(key, (String) def);
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
