/*
 * A RecyclerView adapter built around one item layout. Subclasses fill each row in onUpdate, which
 * onBindViewHolder calls with that row's item from the adapter's own list. Every holder is a
 * BaseAdapterHelper that gets, on creation, a click listener reporting the holder, the clicked
 * view and its adapter position.
 */
package com.mirira.classassistant.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<BaseAdapterHelper> {
    private final LayoutInflater mInflater;
    private final int mLayoutResId;
    // A list of its own: callers keep theirs and hand each new item over with add().
    private final List<T> mData;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, View v, int position);
    }

    public CommonRecyclerAdapter(Context context, int layoutResId, List<T> data) {
        mInflater = LayoutInflater.from(context);
        mLayoutResId = layoutResId;
        mData = new ArrayList<>(data);
    }

    public abstract void onUpdate(BaseAdapterHelper helper, T item, int position);

    public void add(T item) {
        // Appends to the end without calling any notify method, so the caller tells the
        // RecyclerView.
        mData.add(item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public BaseAdapterHelper onCreateViewHolder(ViewGroup parent, int viewType) {
        final BaseAdapterHelper helper = new BaseAdapterHelper(mInflater.inflate(mLayoutResId, parent, false));
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so it may be set after holders exist;
                // the position is the holder's adapter position at the moment of the click.
                mOnItemClickListener.onItemClick(helper, v, helper.getAdapterPosition());
            }
        });
        return helper;
    }

    @Override
    public void onBindViewHolder(BaseAdapterHelper holder, int position) {
        onUpdate(holder, mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
