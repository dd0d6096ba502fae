/*
 * Leaves a gap of the given dimension below every item and fills it with one colour.
 * getItemOffsets reserves the space, and onDraw paints a band there for each child on screen.
 */
package com.mirira.classassistant.adapters;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line of one colour under each item. The callers' lists are vertical (orientation 1), the one
 * orientation drawn.
 */
public class LinearLayoutColorDivider extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mSize;

    public LinearLayoutColorDivider(Resources resources, int colorRes, int dimenRes, int orientation) {
        mPaint.setColor(resources.getColor(colorRes));
        mSize = resources.getDimensionPixelSize(dimenRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom inset is set, so every item, the last included, gets a gap of mSize
        // pixels below it.
        outRect.set(0, 0, 0, mSize);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The band starts below the child's bottom margin, so it fills exactly the space
            // reserved in getItemOffsets.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            // The band spans the list width inside its left and right padding and is mSize pixels
            // high.
            c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mSize, mPaint);
        }
    }
}
