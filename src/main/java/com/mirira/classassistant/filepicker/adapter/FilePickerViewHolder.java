/*
 * Looks up the views of one list row once, when the row holder is made, so binding code reaches
 * them through the public fields without searching the layout again.
 */
package com.mirira.classassistant.filepicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirira.classassistant.R;

/**
 * Holds the views of one item_filepicker row.
 */
public class FilePickerViewHolder extends RecyclerView.ViewHolder {
    public TextView tvName;
    public TextView tvDetail;
    public ImageView ivChoose;
    public TextView tvUpload;
    public ImageView ivType;
    public LinearLayout layoutRoot;

    public FilePickerViewHolder(View itemView) {
        super(itemView);
        tvName = (TextView) itemView.findViewById(R.id.tv_name);
        // tvDetail is bound to the tv_size view, so the detail text a binder writes lands in the
        // row's size slot.
        tvDetail = (TextView) itemView.findViewById(R.id.tv_size);
        ivChoose = (ImageView) itemView.findViewById(R.id.iv_ok_tick);
        tvUpload = (TextView) itemView.findViewById(R.id.tv_upload);
        ivType = (ImageView) itemView.findViewById(R.id.iv_type);
        layoutRoot = (LinearLayout) itemView.findViewById(R.id.layout_root);
    }
}
