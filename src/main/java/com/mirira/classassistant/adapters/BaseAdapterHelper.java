/*
 * A RecyclerView holder whose setters look up a view by id inside the item and return the holder,
 * so calls chain, as in helper.setText(a, s).setImageResource(b, r).
 */
package com.mirira.classassistant.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseAdapterHelper extends RecyclerView.ViewHolder {
    public BaseAdapterHelper(View itemView) {
        super(itemView);
    }

    public BaseAdapterHelper setText(int viewId, String text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
        return this;
    }

    public BaseAdapterHelper setImageResource(int viewId, int imageResId) {
        ((ImageView) itemView.findViewById(viewId)).setImageResource(imageResId);
        return this;
    }
}
