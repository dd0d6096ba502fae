/*
 * Binds a list of FileEntity objects from the file picker to RecyclerView rows. Each row shows the
 * name, the formatted size, a type icon or an image thumbnail, and the selected state. Taps on a
 * row and on its upload label go back as adapter positions to two optional listeners, which the
 * owner sets after construction. The adapter keeps the caller's list itself, so edits to that list
 * appear once the adapter is notified.
 */
package com.mirira.classassistant.filepicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mirira.classassistant.R;
import com.mirira.classassistant.filepicker.model.FileEntity;
import com.mirira.classassistant.filepicker.util.FileUtils;

import java.io.File;
import java.util.List;

public class CommonFileAdapter extends RecyclerView.Adapter<FilePickerViewHolder> {
    private Context mContext;
    private List<FileEntity> mData;
    private OnFileItemClickListener onItemClickListener;

    /**
     * 设置item点击监听事件
     *
     * @param onItemClickListener
     */
    public void setOnItemClickListener(OnFileItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    public CommonFileAdapter(Context context, List<FileEntity> data) {
        this.mContext = context;
        // The list is stored by reference, not copied, so getItemCount and binding always read the
        // caller's current contents.
        this.mData = data;
    }

    @Override
    public FilePickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_filepicker, parent, false);
        return new FilePickerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FilePickerViewHolder holder, int position) {
        FileEntity item = mData.get(position);
        holder.tvName.setText(item.getName());
        // Size is a byte count held as a decimal string. A null size skips the detail text, and a
        // non-numeric value makes parseLong throw NumberFormatException.
        if(item.getSize()!=null){
            long size=Long.parseLong(item.getSize());
            holder.tvDetail.setText(FileUtils.getFileSize(size));
        }
        String fileTypeStr=item.getFileType().getTitle();
        // The tick and the upload label appear together and only for selected entries, so upload
        // is offered just for picked files.
        if(item.isSelected()){
            holder.ivChoose.setVisibility(View.VISIBLE);
            holder.tvUpload.setVisibility(View.VISIBLE);
        }else{
            holder.ivChoose.setVisibility(View.GONE);
            holder.tvUpload.setVisibility(View.GONE);
        }
        // Entries whose type title is "IMG" get a Glide thumbnail of the file itself; all others
        // show the type's icon resource.
        if (fileTypeStr.equals("IMG")){
            Glide.with(mContext).load(new File(item.getPath())).into(holder.ivType);
        }else{
            holder.ivType.setImageResource(item.getFileType().getIconStyle());
        }

        // 条目点击事件
        holder.layoutRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read when the click happens rather than captured at bind
                    // time, so it stays correct after items shift.
                    onItemClickListener.click(holder.getAdapterPosition());
                }
            }
        });

        holder.tvUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onUploadClickListener != null) {
                    onUploadClickListener.click(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private OnUploadClickListener onUploadClickListener;

    public void setOnUploadClickListener(OnUploadClickListener onUploadClickListener) {
        this.onUploadClickListener = onUploadClickListener;
    }

    public interface OnUploadClickListener{
        void click(int position);
    }
}
