/*
 * Passes a click on to onMultiClick only if a second of elapsed realtime has passed since the last
 * accepted click.
 */
package com.mirira.classassistant.utils;

import android.os.SystemClock;
import android.view.View;

public abstract class OnMultiClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starts one delay in the past so the first click always passes: now 500 gives 500 + 1000 =
     * 1500 >= 1000.
     */
    private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

    public abstract void onMultiClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            onMultiClick(v);
        }
    }
}
