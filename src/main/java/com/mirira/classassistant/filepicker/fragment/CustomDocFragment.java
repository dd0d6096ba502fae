/*
 * Lists device files whose MIME type matches one of the types passed in the fragment arguments,
 * and lets the user toggle them in a shared selection or upload one. onCreateView reads
 * "SelectionNum" and "SelectionArgsArrayList" from the arguments, builds the views, then initData
 * joins one MIME-type clause per count with "or" and hands the selection and its values to
 * FileScannerTask. When the scan reports back, the list replaces the progress bar and is given to
 * a CommonFileAdapter. iniEvent then wires row clicks and upload clicks against that same list.
 * Selected files live in PickerManager's shared files list, and each toggle reports a positive or
 * negative size change to the optional listener.
 */
package com.mirira.classassistant.filepicker.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.filepicker.CustomFilePickerActivity;
import com.mirira.classassistant.filepicker.FileScannerTask;
import com.mirira.classassistant.filepicker.OnUpdateDataListener;
import com.mirira.classassistant.filepicker.PickerManager;
import com.mirira.classassistant.filepicker.adapter.CommonFileAdapter;
import com.mirira.classassistant.filepicker.adapter.OnFileItemClickListener;
import com.mirira.classassistant.filepicker.model.FileEntity;

import java.util.ArrayList;
import java.util.List;

public class CustomDocFragment extends Fragment {

    private TextView mEmptyView;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private StringBuffer stringBuffer;//拼接Selection语句
    private CommonFileAdapter mCommonFileAdapter;
    /**
     * Optional; it is null-checked before each size update.
     */
    private OnUpdateDataListener mOnUpdateDataListener;

    private String selection;//最终的条件字符串
    private String[] selectionArgs;//条件对应值数组
    private int mSelectionNum;// 有内容多少条被勾选的，这个不能超过selectionArgs.length
    private ArrayList<String> mSelectionArgsArrayList;//多个相应条件数组

    public void setOnUpdateDataListener(OnUpdateDataListener onUpdateDataListener) {
        mOnUpdateDataListener = onUpdateDataListener;
    }

    public static CustomDocFragment newInstance() {
        return new CustomDocFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_file_normal, null);
        // Both argument keys are read unconditionally, so the fragment needs an arguments Bundle
        // before it is shown.
        mSelectionNum = getArguments().getInt("SelectionNum");
        mSelectionArgsArrayList = getArguments().getStringArrayList("SelectionArgsArrayList");
        initView(view);
        initData();
        return view;
    }

    @SuppressLint("WrongConstant")
    private void initView(View view) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rl_normal_file);
        mRecyclerView.setLayoutManager(layoutManager);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mProgressBar.setVisibility(View.VISIBLE);
    }
    private void initData() {
        // A zero or negative count returns before any scan, so the progress bar stays visible and
        // no adapter is ever set.
        if (mSelectionNum <= 0) {
            return;
        }
        //开始采用Android原生MediaStore进行数据扫描
        stringBuffer =new StringBuffer();
        selectionArgs =new String[mSelectionArgsArrayList.size()];
        // For a count of 3 this builds "mime_type = ? " followed by " or mime_type = ? " twice;
        // the single-count branch yields the same text as q == 0. The number of ? placeholders
        // equals mSelectionNum, while selectionArgs gets one entry per list element, so the two
        // are expected to agree.
        for (int q = 0; q < mSelectionNum; q++) {
            //MediaStore.Files.FileColumns.MIME_TYPE即文件类型：image、video、audio、text
            if (mSelectionNum == 1) {
                stringBuffer.append(MediaStore.Files.FileColumns.MIME_TYPE+" = ? ");
            } else {
                if (q == 0) {
                    stringBuffer.append(MediaStore.Files.FileColumns.MIME_TYPE+" = ? ");
                } else {
                    stringBuffer.append(" or "+MediaStore.Files.FileColumns.MIME_TYPE+" = ? ");
                }
            }
        }
        selection =stringBuffer.toString();

        for (int j =0; j<mSelectionArgsArrayList.size(); j++){
            selectionArgs[j] = mSelectionArgsArrayList.get(j);
            Log.e("CustomDocFragment",selectionArgs[j]+"");
        }

        FileScannerTask task = new FileScannerTask(getContext(), selection, selectionArgs, new FileScannerTask.FileScannerListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void scannerResult(List<FileEntity> list) {
                // The progress bar is hidden on every result, and the empty view is shown only
                // when the scan found nothing.
                mProgressBar.setVisibility(View.GONE);
                if (list.size() > 0) {
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                mCommonFileAdapter = new CommonFileAdapter(getContext(), list);
                mRecyclerView.setAdapter(mCommonFileAdapter);
                // Listeners are attached here, after the adapter exists, because iniEvent calls
                // methods on mCommonFileAdapter.
                iniEvent(list);
            }
        });
        task.execute();
    }

    private void iniEvent(final List<FileEntity> entities) {
        mCommonFileAdapter.setOnItemClickListener(new OnFileItemClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void click(int position) {
                // NO_POSITION while the list is re-laid out: there is no row to toggle.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The position indexes the same list that was given to the adapter, so rows and
                // entities line up.
                FileEntity fileModel = entities.get(position);
                fileModel.getPath();
                ArrayList<FileEntity> selectedList = PickerManager.getInstance().files;
                // Membership uses FileEntity equality. Selecting a file whose size is "2048" sends
                // update(2048), and deselecting it sends update(-2048). A non-numeric size makes
                // Long.parseLong throw.
                if (selectedList.contains(fileModel)) {
                    selectedList.remove(fileModel);
                    if (null != mOnUpdateDataListener) {
                        mOnUpdateDataListener.update(-Long.parseLong(fileModel.getSize()));
                    }
                    // The entity's own flag is flipped so the adapter can redraw its checked
                    // state, and notifyDataSetChanged rebinds every row.
                    fileModel.setSelected(!fileModel.isSelected());
                    mCommonFileAdapter.notifyDataSetChanged();
                } else {
                    selectedList.add(fileModel);
                    if (null != mOnUpdateDataListener) {
                        mOnUpdateDataListener.update(Long.parseLong(fileModel.getSize()));
                    }
                    fileModel.setSelected(!fileModel.isSelected());
                    mCommonFileAdapter.notifyDataSetChanged();
                }
            }
        });
        mCommonFileAdapter.setOnUploadClickListener(new CommonFileAdapter.OnUploadClickListener() {
            @Override
            public void click(int position) {
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ((CustomFilePickerActivity) getActivity()).uploadFiles(entities.get(position));
                Log.e("CustomDocFragment上传文件路径",entities.get(position).getPath()+"");
            }
        });
    }


}
