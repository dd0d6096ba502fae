/*
 * Shows the device's JPEG, MP3 or MP4 files in a RecyclerView and lets the user pick or upload
 * them. The type from the arguments chooses the layout manager in onCreateView. init then starts
 * GetFileInfoListTask, which queries the media store off the main thread and, in onPostExecute,
 * builds the adapter and wires its item and upload clicks. Item clicks toggle a file in the
 * App-wide selection; for JPEG they also keep the host activity's mJPGFileInfoList, capped at
 * PHOTO_NUMBER_LIMIT, and report size changes to mOnUpdateDataListener. Upload clicks confirm
 * through a dialog and then hand the path to the activity's binder.
 */
package com.mirira.classassistant.filepicker.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.App;
import com.mirira.classassistant.app.BaseFragment;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.filepicker.CustomFilePickerActivity;
import com.mirira.classassistant.filepicker.OnUpdateDataListener;
import com.mirira.classassistant.filepicker.adapter.CustomFileShowAdapter;
import com.mirira.classassistant.filepicker.util.FileInfo;
import com.mirira.classassistant.filepicker.util.FileUtils;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.DialogManager;
import com.mirira.classassistant.utils.FileUtil;
import com.mirira.classassistant.utils.OnMultiClickListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 文件浏览Fragment界面
 */
public class FileInfoFragment extends BaseFragment {
    /**
     * Type selects the layout, the query and the adapter mode. It also travels in the arguments,
     * so a fragment the system recreates through the no-arg constructor gets it back; one made
     * with no arguments stays TYPE_APK, and nothing is loaded for that type.
     */
    private int mType = FileUtils.TYPE_APK;

    /**
     * 请求码：获取文件信息列表
     */
    public static final int REQUEST_CODE_GET_FILE_INFOS = 200;

    /**
     * Views are null until onCreateView. The adapter below stays null until the load task finishes
     * with at least one file, so its callers null-check it.
     */
    private RecyclerView mRecyclerView;
    private CustomFileShowAdapter mFileInfoAdapter;
    /**
     * Filled on the background thread by GetFileInfoListTask. mFileInfoList is set to the same
     * list, so item clicks index one and upload clicks the other with identical results.
     */
    private List<FileInfo> sFileInfoList = null;
    private List<FileInfo> mFileInfoList;
    /**
     * Loading indicator and empty-state text, both looked up in onCreateView.
     */
    private ProgressBar mLoading;
    private TextView mEmptyView;
    /**
     * Told the signed size of each JPEG selection change. It must be set before a JPEG row is
     * clicked, since the click handler calls it without a null check.
     */
    private OnUpdateDataListener mOnUpdateDataListener;
    /**
     * Kept so the dialog's own button listeners can dismiss it; they only run after
     * showConfirmDialog has returned and this field is assigned.
     */
    private AlertDialog mConfirmDialog;

    public void setOnUpdateDataListener(OnUpdateDataListener onUpdateDataListener) {
        mOnUpdateDataListener = onUpdateDataListener;
    }

    @SuppressLint("ValidFragment")
    public FileInfoFragment() {}

    @SuppressLint("ValidFragment")
    public FileInfoFragment(int type) {
        this.mType = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    public static FileInfoFragment newInstance(int type) {
        return new FileInfoFragment(type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments override the field. getInt gives 0 when the key is absent, which matches none
        // of the TYPE_ constants, so nothing is laid out or loaded.
        if (getArguments() != null) {
            mType = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fileinfo, container,
                false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.gv);
        mLoading = (ProgressBar) view.findViewById(R.id.pb);
        mEmptyView = (TextView) view.findViewById(R.id.fileInfo_empty_view);
        // JPEG gets a four-column grid, MP3 and MP4 a vertical list; APK sets no layout manager.
        if (mType == FileUtils.TYPE_APK) {
        } else if (mType == FileUtils.TYPE_JPEG) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else if (mType == FileUtils.TYPE_MP3) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(linearLayoutManager);
        } else if (mType == FileUtils.TYPE_MP4) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(linearLayoutManager);
        }

        // Starts loading once the views exist. onPreExecute runs right away inside
        // executeOnExecutor, so mLoading must already be found for the indicator to show.
        init();

        return view;
    }

    @Override
    protected void initUI() {

    }

    @Override
    protected void initData() {

    }

    private void init() {
        if (mType == FileUtils.TYPE_APK) {

        } else if (mType == FileUtils.TYPE_JPEG) {
            // Each call starts a fresh query on App.MAIN_EXECUTOR, so every newly created view
            // loads its list again.
            new GetFileInfoListTask(getContext(), FileUtils.TYPE_JPEG).executeOnExecutor(App.MAIN_EXECUTOR);
        } else if (mType == FileUtils.TYPE_MP3) {
            new GetFileInfoListTask(getContext(), FileUtils.TYPE_MP3).executeOnExecutor(App.MAIN_EXECUTOR);
        } else if (mType == FileUtils.TYPE_MP4) {
            new GetFileInfoListTask(getContext(), FileUtils.TYPE_MP4).executeOnExecutor(App.MAIN_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        // Redraws rows so selection changes made elsewhere in the App-wide list show when the
        // fragment returns; it does nothing before the first load finishes.
        updateFileInfoAdapter();
        super.onResume();
    }

    /**
     * Fragment数据刷新
     */
    public void updateFileInfoAdapter() {
        if (mFileInfoAdapter != null) {
            mFileInfoAdapter.notifyDataSetChanged();
        }
    }

    //加入数据

    public void udateCustomFileShowAdapter(FileInfo fileInfo) {
        // Appends one file to the shown list; the file is dropped silently if the load task has
        // not yet built the adapter.
        if (mFileInfoAdapter != null) {
            mFileInfoAdapter.addFileInfo(fileInfo);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Loads one media type: doInBackground runs the media-store query and the detail pass off the
     * main thread, and onPostExecute binds the result on the main thread. It writes the fragment's
     * list fields directly rather than relying only on the returned result.
     */
    class GetFileInfoListTask extends AsyncTask<String, Integer, List<FileInfo>> {

        Context sContext = null;
        int sType = FileUtils.TYPE_APK;

        public GetFileInfoListTask(Context context, int type) {
            this.sContext = context;
            this.sType = type;
        }

        @Override
        protected void onPreExecute() {
            showProgressBar();
            super.onPreExecute();
        }

        @Override
        protected List<FileInfo> doInBackground(String... params) {
            if (sType == FileUtils.TYPE_APK) {

            } else if (sType == FileUtils.TYPE_JPEG) {
                // Two steps: getSpecificTypeFiles matches paths by suffix, then getDetailFileInfos
                // fills in name, size text, type and, for MP4, a thumbnail.
                sFileInfoList = FileUtils.getSpecificTypeFiles(sContext, new String[]{".jpg", ".jpeg"});
                sFileInfoList = FileUtils.getDetailFileInfos(sContext, sFileInfoList, FileUtils.TYPE_JPEG);
            } else if (sType == FileUtils.TYPE_MP3) {
                sFileInfoList = FileUtils.getSpecificTypeFiles(sContext, new String[]{".mp3"});
                sFileInfoList = FileUtils.getDetailFileInfos(sContext, sFileInfoList, FileUtils.TYPE_MP3);
            } else if (sType == FileUtils.TYPE_MP4) {
                sFileInfoList = FileUtils.getSpecificTypeFiles(sContext, new String[]{".mp4"});
                sFileInfoList = FileUtils.getDetailFileInfos(sContext, sFileInfoList, FileUtils.TYPE_MP4);
            }
            mFileInfoList = sFileInfoList;
            return sFileInfoList;
        }

        @Override
        protected void onPostExecute(List<FileInfo> fileInfoList) {
            hideProgressBar();
            // A null or empty list shows the empty view and creates no adapter, which leaves
            // clicks and refreshes with nothing to act on.
            if (sFileInfoList != null && sFileInfoList.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                if (mType == FileUtils.TYPE_APK) {

                } else if (mType == FileUtils.TYPE_JPEG) {
                    mFileInfoAdapter = new CustomFileShowAdapter(sContext, sFileInfoList, FileUtils.TYPE_JPEG);
                } else if (mType == FileUtils.TYPE_MP3) {
                    mFileInfoAdapter = new CustomFileShowAdapter(sContext, sFileInfoList, FileUtils.TYPE_MP3);
                } else if (mType == FileUtils.TYPE_MP4) {
                    mFileInfoAdapter = new CustomFileShowAdapter(sContext, sFileInfoList, FileUtils.TYPE_MP4);
                }
                mRecyclerView.setAdapter(mFileInfoAdapter);
                // Item clicks toggle selection: a file already in the App-wide list is removed,
                // otherwise it is added.
                mFileInfoAdapter.setOnItemClickListener(new CustomFileShowAdapter.OnItemClickListener() {
                    @Override
                    public void click(int position) {
                        // NO_POSITION while the list is re-laid out: there is no row to toggle.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        FileInfo fileInfo = mFileInfoList.get(position);
                        if (App.getApp().isExist(fileInfo)) {
                            App.getApp().delFileInfo(fileInfo);
                            // For JPEG, removal also drops the file from the activity's list and
                            // reports a negative size, e.g. -204800 for a 200 KB photo.
                            if (mType == FileUtils.TYPE_JPEG) {
                                ((CustomFilePickerActivity) getActivity()).mJPGFileInfoList.remove(fileInfo);
                                mOnUpdateDataListener.update(-fileInfo.getSize());
                            }
                        } else {
                            if (mType == FileUtils.TYPE_JPEG) {
                                // With six photos already chosen (PHOTO_NUMBER_LIMIT), a seventh
                                // click returns before any change or redraw.
                                if (((CustomFilePickerActivity) getActivity()).mJPGFileInfoList.size() >= FileUtils.PHOTO_NUMBER_LIMIT) {
                                    return;
                                }
                                App.getApp().addFileInfo(fileInfo);
                                ((CustomFilePickerActivity) getActivity()).mJPGFileInfoList.add(fileInfo);
                                mOnUpdateDataListener.update(fileInfo.getSize());
                            } else {
                                // Non-JPEG types have no count limit and send no size update.
                                App.getApp().addFileInfo(fileInfo);
                            }
                            if (getActivity() != null && getActivity() instanceof CustomFilePickerActivity) {
                                CustomFilePickerActivity currentActivity = (CustomFilePickerActivity) getActivity();
                            }
                        }
                        // Redraws all rows so the toggled item's selected state shows.
                        mFileInfoAdapter.notifyDataSetChanged();
                    }
                });
/**
 * 上传文件
 */
                mFileInfoAdapter.setOnUploadClickListener(new CustomFileShowAdapter.OnUploadClickListener() {
                    @Override
                    public void click(int position) {
                        // Upload acts on MP3 and MP4 rows only; JPEG rows and NO_POSITION clicks
                        // are ignored.
                        if (mType != FileUtils.TYPE_JPEG && position != RecyclerView.NO_POSITION) {
                            uploadImgVideoAudioFiles(sFileInfoList.get(position));
                        }
                    }
                });
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

/**
 * 显示加载动画
 */
    public void showProgressBar() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏加载动画
     */
    public void hideProgressBar() {
        // isShown also requires every ancestor to be visible, so under a hidden parent the bar's
        // own visibility is left unchanged.
        if (mLoading != null && mLoading.isShown()) {
            mLoading.setVisibility(View.GONE);
        }
    }

    /**
     * 上传图片、视频和音频文件
     */
    public void uploadImgVideoAudioFiles(final FileInfo fileInfo) {
        // A null file shows no dialog. The first listener only dismisses; the second confirms and
        // starts the upload.
        if (fileInfo != null) {
            mConfirmDialog = DialogManager.showConfirmDialog(getActivity(), getString(R.string.whether_to_upload), new OnMultiClickListener() {

                @Override
                public void onMultiClick(View v) {
                    mConfirmDialog.dismiss();
                }
            }, new OnMultiClickListener() {

                @Override
                public void onMultiClick(View v) {
                    mConfirmDialog.dismiss();
                    // Maps each path to upload to 0; the binder receives this whole map.
                    HashMap<String, Integer> sTempHashMap = new HashMap<String, Integer>();
                    sTempHashMap.put(fileInfo.getFilePath(), 0);
                    boolean imageSuffix = FileUtil.isPIC(fileInfo.getFilePath());
                    boolean videoSuffix = FileUtil.isWEBP(fileInfo.getFilePath());
                    // When FileUtil.isWEBP reports true, the file is re-encoded as JPEG under
                    // CAMERA_SAVE_PATH and that copy replaces it in the map. The name is cut at
                    // its first dot, so "clip.v2.webp" becomes "clip.jpg". Compression runs
                    // synchronously inside this click handler.
                    if (videoSuffix) {
                        showVideoOrMp3Loading(getString(R.string.main_uploading));
                        //压缩图片成jpg
                        File file = new File(fileInfo.getFilePath());
                        String name = file.getName();
                        int index = name.indexOf(".");
                        if (index != -1) {
                            name = name.substring(0, index);
                        }

                        String savePath = Constants.URL.CAMERA_SAVE_PATH + name + ".jpg";
                        FileUtils.compressImageToFile(fileInfo.getFilePath(), savePath);//压缩图片
                        sTempHashMap.clear();//清空map元素
                        sTempHashMap.put(savePath, 0);//压缩后的图片添加进map
                    } else if (imageSuffix) {
                        showVideoOrMp3Loading(getString(R.string.main_uploading));
                    } else {
                        showVideoOrMp3Loading(getString(R.string.main_uploading));
                    }

                    // The cast needs the host to be CustomFilePickerActivity. The path map is set
                    // on the binder before the FILE_UPLOAD command is sent, so the command finds
                    // the paths in place.
                    if (getActivity() != null) {
                        ((CustomFilePickerActivity) getActivity()).mMyBinder.setUploadFilePath(sTempHashMap);
                        ((CustomFilePickerActivity) getActivity()).mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.FILE_UPLOAD, (byte) 1));
                    }
                }
            });
        }
    }
}
