/*
 * Looks up a drawable by resource name at run time in the app's own package and loads it with
 * ContextCompat.
 */
package com.mirira.classassistant.widget.floatball.libarary.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class BackGroudSeletor {

    /** The app's drawable resource of that name, e.g. "ic_floatball". */
    public static Drawable getdrawble(String name, Context context) {
        // An unknown name gives id 0, and loading it then throws.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return ContextCompat.getDrawable(context, id);
    }
}
