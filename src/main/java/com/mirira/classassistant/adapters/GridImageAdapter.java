/*
 * Builds a grid of Glide-loaded thumbnails for the picked media and a trailing add tile. A tap on
 * the add tile opens a source dialog and passes the choice to onAddPicClickListener as a camera
 * flag plus a gallery kind. A tap on a thumbnail goes to OnItemClickListener with the cell's
 * current position. A delete button removes the item from the shared list in place, rebinds the
 * cells after it and then calls OnUpdateDataListener.
 */
package com.mirira.classassistant.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.entity.LocalMedia;
import com.mirira.classassistant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The picked pictures and videos in a grid, each with a delete button, and an add tile after them
 * while fewer than six are picked. The list given to setList is the one shown and changed.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {
    private static final int TYPE_ADD = 1;
    private static final int TYPE_MEDIA = 2;
    /**
     * Once this many items are picked, getItemCount stops adding the add tile.
     */
    private static final int SELECT_MAX = 6;
    /**
     * Media kinds for PictureSelector: all, image, video.
     */
    private static final int GALLERY_ALL = 0;
    private static final int GALLERY_IMAGE = 1;
    private static final int GALLERY_VIDEO = 2;

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Replaced, not copied, by setList, so deletions here change the caller's list.
     */
    private List<LocalMedia> list = new ArrayList<>();
    private final onAddPicClickListener mOnAddPicClickListener;
    private OnItemClickListener mOnItemClickListener;
    private OnUpdateDataListener mOnUpdateDataListener;

    public interface onAddPicClickListener {
        void onAddPicClick(boolean isTakePhoto, int galleryMode);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    /**
     * Told after an item is deleted.
     */
    public interface OnUpdateDataListener {
        void update();
    }

    public GridImageAdapter(Context context, onAddPicClickListener onAddPicClickListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOnAddPicClickListener = onAddPicClickListener;
    }

    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnUpdateDataListener(OnUpdateDataListener onUpdateDataListener) {
        mOnUpdateDataListener = onUpdateDataListener;
    }

    @Override
    public int getItemCount() {
        // With 3 items the count is 4: positions 0 to 2 are media and 3 is the add tile. With 6
        // items the count is 6, so no add tile appears.
        return list.size() < SELECT_MAX ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The add tile is always the cell just past the last item, which exists only below
        // SELECT_MAX.
        return position == list.size() ? TYPE_ADD : TYPE_MEDIA;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_grid_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            // Clearing first stops an earlier Glide load for this recycled view from overwriting
            // the add drawable.
            Glide.with(mContext).clear(holder.mImage);
            holder.mImage.setImageResource(R.drawable.grid_add_bg);
            holder.mAddLabel.setVisibility(View.VISIBLE);
            holder.mDelete.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseSource();
                }
            });
            return;
        }
        holder.mAddLabel.setVisibility(View.GONE);
        holder.mDelete.setVisibility(View.VISIBLE);
        Glide.with(mContext)
                .load(list.get(position).getPath())
                .apply(new RequestOptions().centerCrop())
                .into(holder.mImage);
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                // A holder being removed or not yet laid out has no position, so the tap is
                // ignored.
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                list.remove(index);
                notifyItemRemoved(index);
                // Cells after the removed one shift down, so they are rebound. For example, with 4
                // items (5 cells), deleting index 1 leaves 3 items and a count of 4, and positions
                // 1 to 3 are refreshed, including the add tile.
                notifyItemRangeChanged(index, getItemCount() - index);
                // Runs after the list and the grid are updated, so the listener sees the new list.
                mOnUpdateDataListener.update();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(holder.getAdapterPosition(), v);
                }
            }
        });
    }

    /**
     * Asks whether to take a photo, record a video or pick from the gallery.
     */
    private void chooseSource() {
        String[] items = new String[]{
                mContext.getString(R.string.grid_take_photo),
                mContext.getString(R.string.grid_record_video),
                mContext.getString(R.string.grid_choose_gallery)};
        new AlertDialog.Builder(mContext)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cases follow the order of items above: 0 takes a photo, 1 records a
                        // video, and any other choice opens the gallery for all media.
                        switch (which) {
                            case 0:
                                mOnAddPicClickListener.onAddPicClick(true, GALLERY_IMAGE);
                                break;
                            case 1:
                                mOnAddPicClickListener.onAddPicClick(true, GALLERY_VIDEO);
                                break;
                            default:
                                mOnAddPicClickListener.onAddPicClick(false, GALLERY_ALL);
                                break;
                        }
                    }
                })
                .show();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImage;
        TextView mAddLabel;
        TextView mDelete;

        ViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.grid_image);
            mAddLabel = (TextView) itemView.findViewById(R.id.grid_add_label);
            mDelete = (TextView) itemView.findViewById(R.id.grid_delete);
        }
    }
}
