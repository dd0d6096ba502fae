package com.mirira.classassistant.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid that lays out all its rows, so that a wrap_content RecyclerView takes the height of the
 * whole grid; the support library's auto-measure, on by default, does the measuring.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
