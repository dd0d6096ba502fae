/*
 * Shows FileInfo items in a RecyclerView using one of three row layouts, chosen by a single type
 * code given at construction. Image rows show a thumbnail; video and audio rows show a name, a
 * size and an upload label. Because the type is fixed per adapter, getItemViewType returns the
 * same value for every position and onCreateViewHolder picks the holder class from that field.
 * onBindViewHolder then branches on the holder class. Each row's tick and upload label depend on
 * App.getApp().isExist for that FileInfo. Taps go to optional listeners as adapter positions, and
 * addFileInfo inserts new items at the top.
 */
package com.mirira.classassistant.filepicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mirira.classassistant.R;
import com.mirira.classassistant.app.App;
import com.mirira.classassistant.filepicker.util.FileUtils;
import com.mirira.classassistant.filepicker.util.FileInfo;

import java.util.List;

public class CustomFileShowAdapter extends RecyclerView.Adapter{

    /**
     * Defaults to TYPE_APK, but the constructor always overwrites it; only TYPE_JPEG, TYPE_MP4 and
     * TYPE_MP3 have a layout and a holder class.
     */
    private int mType=FileUtils.TYPE_APK; // 记录是什么文件 (2: 图片, 3: 音频, 4: 视频)
    private List<FileInfo> mFileInfoList;
    private Context mContext;
    private OnItemClickListener onItemClickListener;

    /**
     * When no list was given, the call does nothing.
     */
    public void addFileInfo(FileInfo fileInfo){
        if (mFileInfoList!=null){
            // Inserting at index 0 moves every existing row down by one, which is why the click
            // handlers read getAdapterPosition instead of the bound position.
            mFileInfoList.add(0,fileInfo);
            notifyItemInserted(0);
        }
    }
    /**
     * 设置 容器 和 数据
     * @param context
     * @param fileInfoList
     */
    public CustomFileShowAdapter(Context context, List<FileInfo> fileInfoList,int type) {
        this.mContext = context;
        this.mFileInfoList = fileInfoList;
        this.mType=type;
    }

    /**
     * 设置item点击监听事件
     *
     * @param onItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder class created here is what onBindViewHolder tests with instanceof, so each
        // type code is paired with exactly one holder class.
        if (mType==FileUtils.TYPE_JPEG){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_jpg, parent, false);
            return new JpgViewHolder(view);
        }else if (mType==FileUtils.TYPE_MP4){
            // Video and audio rows share item_filepicker; Mp3ViewHolder never looks up the type
            // image view, so audio rows leave it as the layout defines it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filepicker, parent, false);
            return new Mp4ViewHolder(view);
        }else if (mType==FileUtils.TYPE_MP3){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filepicker, parent, false);
            return new Mp3ViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Set again on every bind because holders are reused; the position is looked up at click
        // time so it stays right after addFileInfo.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.click(holder.getAdapterPosition());
                }
            }
        });

        if (holder instanceof JpgViewHolder){

            JpgViewHolder jpgViewHolder = (JpgViewHolder) holder;
            if (mFileInfoList!=null){
                // A null entry skips all setup for this row, so the holder keeps what it showed
                // from its previous bind.
                if (mFileInfoList.get(position)!=null){
                    FileInfo fileInfo = mFileInfoList.get(position);
                    // centerCrop fills the thumbnail box, and the placeholder shows until Glide
                    // finishes loading from the file path.
                    RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.mipmap.icon_pixmap);
                    Glide
                            .with(mContext)
                            .load(fileInfo.getFilePath())
                            .apply(requestOptions)
                            .into(jpgViewHolder.iv_shortcut);

                    // The tick shows whether App already holds this FileInfo; both branches set
                    // visibility so a reused holder never keeps an old tick.
                    boolean exist = App.getApp().isExist(fileInfo);
                    if (exist) {
                        jpgViewHolder.iv_ok_tick.setVisibility(View.VISIBLE);
                    } else {
                        jpgViewHolder.iv_ok_tick.setVisibility(View.GONE);
                    }
                }
            }

        }else if (holder instanceof Mp4ViewHolder){
            Mp4ViewHolder mp4ViewHolder = (Mp4ViewHolder)holder;
            if (mFileInfoList!=null){
                if (mFileInfoList.get(position)!=null){
                    FileInfo fileInfo = mFileInfoList.get(position);
                    // The video thumbnail comes from a bitmap already stored in FileInfo, so
                    // nothing is loaded from disk here.
                    mp4ViewHolder.iv_shortcut.setImageBitmap(fileInfo.getBitmap());
                    // A null name or size is shown as an empty string, so a recycled row does not
                    // keep the previous file's text.
                    mp4ViewHolder.tv_name.setText(fileInfo.getName() == null ? "" : fileInfo.getName());
                    mp4ViewHolder.tv_size.setText(fileInfo.getSizeDesc() == null ? "" : fileInfo.getSizeDesc());
                    boolean isExist = App.getApp().isExist(fileInfo);
                    // Upload is offered only for files App already holds, and the tick reflects
                    // the same state.
                    if (isExist) {
                        mp4ViewHolder.iv_ok_tick.setVisibility(View.VISIBLE);
                        mp4ViewHolder.tv_upload.setVisibility(View.VISIBLE);
                    } else {
                        mp4ViewHolder.iv_ok_tick.setVisibility(View.GONE);
                        mp4ViewHolder.tv_upload.setVisibility(View.GONE);
                    }
                }
            }
            // Reports the adapter position of the upload tap; with no upload listener set, the tap
            // does nothing.
            mp4ViewHolder.tv_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onUploadClickListener != null) {
                        onUploadClickListener.click(holder.getAdapterPosition());
                    }
                }
            });


        }else if (holder instanceof Mp3ViewHolder){
            Mp3ViewHolder mp3ViewHolder=(Mp3ViewHolder)holder;
            if (mFileInfoList!=null){
                if (mFileInfoList.get(position)!=null){
                    FileInfo fileInfo = mFileInfoList.get(position);
                    mp3ViewHolder.tv_name.setText(fileInfo.getName() == null ? "" : fileInfo.getName());
                    mp3ViewHolder.tv_size.setText(fileInfo.getSizeDesc() == null ? "" : fileInfo.getSizeDesc());

                    boolean isExist = App.getApp().isExist(fileInfo);
                    if (isExist) {
                        mp3ViewHolder.iv_ok_tick.setVisibility(View.VISIBLE);
                        mp3ViewHolder.tv_upload.setVisibility(View.VISIBLE);
                    } else {
                        mp3ViewHolder.iv_ok_tick.setVisibility(View.GONE);
                        mp3ViewHolder.tv_upload.setVisibility(View.GONE);
                    }

                }
            }
            // Same upload handling as video rows, also reading the position at tap time.
            mp3ViewHolder.tv_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onUploadClickListener != null) {
                        onUploadClickListener.click(holder.getAdapterPosition());
                    }
                }
            });
        }


    }

    @Override
    public int getItemCount() {
        // Unlike addFileInfo and the bind path, this reads the list without a null check, so a
        // list must be passed to the constructor.
        return mFileInfoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same view type, taken from mType; any other code falls back to
        // RecyclerView's default of 0.
        if(mType==FileUtils.TYPE_JPEG){
            return FileUtils.TYPE_JPEG;
        }else if(mType==FileUtils.TYPE_MP4){
            return FileUtils.TYPE_MP4;
        }else if(mType==FileUtils.TYPE_MP3){
            return FileUtils.TYPE_MP3;
        }
        return super.getItemViewType(position);
    }

    /**
     * Holds a video row's views; iv_shortcut is looked up under R.id.iv_type in item_filepicker.
     */
    class Mp4ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_shortcut;
        TextView tv_name, tv_size,tv_upload;
        ImageView iv_ok_tick;

        public Mp4ViewHolder(View itemView) {
            super(itemView);
            iv_shortcut = (ImageView) itemView.findViewById(R.id.iv_type);
            iv_ok_tick = (ImageView) itemView.findViewById(R.id.iv_ok_tick);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_size = (TextView) itemView.findViewById(R.id.tv_size);
            tv_upload = (TextView) itemView.findViewById(R.id.tv_upload);
        }
    }

    /**
     * Audio rows use item_filepicker too, but bind only the text views and the tick.
     */
    class Mp3ViewHolder extends RecyclerView.ViewHolder{
        TextView tv_name,tv_size,tv_upload;
        ImageView iv_ok_tick;
        public Mp3ViewHolder(View itemView) {
            super(itemView);
            iv_ok_tick = (ImageView) itemView.findViewById(R.id.iv_ok_tick);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_size = (TextView) itemView.findViewById(R.id.tv_size);
            tv_upload = (TextView) itemView.findViewById(R.id.tv_upload);
        }
    }

    /**
     * Image row from item_jpg: the thumbnail and the tick that marks files App already holds.
     */
    class JpgViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_ok_tick;
        ImageView iv_shortcut;


        public JpgViewHolder(View itemView) {
            super(itemView);
            iv_ok_tick = (ImageView) itemView.findViewById(R.id.iv_ok_tick);
            iv_shortcut = (ImageView) itemView.findViewById(R.id.iv_shortcut);
        }


    }

    /**
     * item点击事件的实现回调
     */
    public interface OnItemClickListener {
        void click(int position);
    }

    private OnUploadClickListener onUploadClickListener;

    public void setOnUploadClickListener(OnUploadClickListener onUploadClickListener) {
        this.onUploadClickListener = onUploadClickListener;
    }

    /**
     * Kept separate from OnItemClickListener so a tap on the upload label can be told apart from a
     * tap on the row.
     */
    public interface OnUploadClickListener{
        void click(int position);
    }


}
