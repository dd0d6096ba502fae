/*
 * Lets the user choose files to send to the PC. Four tabs are shown: picture, video and music
 * pages from FileInfoFragment, and a document page from CustomDocFragment limited to
 * DOC_MIME_TYPES. All four share one listener that adds to the selected-size total. The top-right
 * button uploads the chosen pictures, and uploadFiles uploads a single document. Both paths
 * confirm first, then pass the paths to SocketService, show a loading dialog and send an upload
 * request. A FILE_UPLOAD ReceiveSuccessEvent ends the wait: success closes the picker and opens
 * RemoteScreenH264TextureActivity in window mode, and failure shows a toast. Binding and EventBus
 * registration run from onStart to onStop.
 */
package com.mirira.classassistant.filepicker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.activitys.RemoteScreenH264TextureActivity;
import com.mirira.classassistant.app.App;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.filepicker.fragment.CustomDocFragment;
import com.mirira.classassistant.filepicker.fragment.FileInfoFragment;
import com.mirira.classassistant.filepicker.model.FileEntity;
import com.mirira.classassistant.filepicker.util.FileInfo;
import com.mirira.classassistant.filepicker.util.FileUtils;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.DialogManager;
import com.mirira.classassistant.utils.OnMultiClickListener;
import com.mirira.classassistant.utils.T;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Pages of the phone's pictures, videos, music and documents; chosen files are uploaded to the PC
 * through SocketService.
 */
public class CustomFilePickerActivity extends BaseActivity {

    /**
     * MIME types the document page lists: pdf, doc, docx, ppt, pptx, xls, xlsx, txt.
     */
    private static final String[] DOC_MIME_TYPES = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain"};

    /**
     * Null until SocketService binds after onStart; upload calls it.
     */
    public SocketService.MyBinder mMyBinder;

    /**
     * The chosen pictures, at most FileUtils.PHOTO_NUMBER_LIMIT; FileInfoFragment fills it.
     */
    public List<FileInfo> mJPGFileInfoList = new ArrayList<>();

    /**
     * Built once in onCreate and reused for every bind.
     */
    private Intent mService;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it; each new prompt
     * replaces it.
     */
    private AlertDialog mConfirmDialog;
    private TextView mTvSelectedSize;
    /**
     * Running total of the sizes the pages report, formatted for display by FileUtils.getFileSize.
     */
    private long mSelectedSize;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMyBinder = (SocketService.MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        mService = new Intent(this, SocketService.class);
        initUI();
        initData();
    }

    @Override
    protected void onStart() {
        // Registration and binding are undone in onStop, so upload answers are handled only while
        // the activity is started.
        EventBus.getDefault().register(this);
        bindService(mService, conn, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        unbindService(conn);
        super.onStop();
    }

    @Override
    protected void initUI() {
        TextView txt_left_title = findView(R.id.txt_left_title);
        txt_left_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_top_title = findView(R.id.tv_top_title);
        tv_top_title.setText(R.string.file_picker_title);
        TextView tv_right = findView(R.id.tv_right);
        tv_right.setText(R.string.file_picker_upload_pictures);
        tv_right.setVisibility(View.VISIBLE);
        // The activity's onClick handles this button by uploading the chosen pictures.
        tv_right.setOnClickListener(this);
        mTvSelectedSize = findView(R.id.tv_selected_size);
    }

    @Override
    protected void initData() {
        // A new picker starts with nothing chosen.
        App.getApp().delAllFileInfo();
        PickerManager.getInstance().files.clear();
        // The folder filter is reset to a single entry, the external storage root.
        PickerManager.getInstance().mFilterFolder = new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()};
        // Adding 0 leaves the total unchanged and only writes the label.
        updateSelectedSize(0);

        // One listener serves all four pages, so their reports add into a single total.
        OnUpdateDataListener onUpdateDataListener = new OnUpdateDataListener() {
            @Override
            public void update(long size) {
                updateSelectedSize(size);
            }
        };
        // The order of fragments sets the tab order, and the titles below follow it: pictures,
        // videos, music, documents.
        final List<Fragment> fragments = new ArrayList<>();
        FileInfoFragment jpgFragment = FileInfoFragment.newInstance(FileUtils.TYPE_JPEG);
        jpgFragment.setOnUpdateDataListener(onUpdateDataListener);
        fragments.add(jpgFragment);
        FileInfoFragment mp4Fragment = FileInfoFragment.newInstance(FileUtils.TYPE_MP4);
        mp4Fragment.setOnUpdateDataListener(onUpdateDataListener);
        fragments.add(mp4Fragment);
        FileInfoFragment mp3Fragment = FileInfoFragment.newInstance(FileUtils.TYPE_MP3);
        mp3Fragment.setOnUpdateDataListener(onUpdateDataListener);
        fragments.add(mp3Fragment);
        CustomDocFragment docFragment = CustomDocFragment.newInstance();
        Bundle args = new Bundle();
        // SelectionNum carries the number of MIME types, 8, sent next to the list itself.
        args.putInt("SelectionNum", DOC_MIME_TYPES.length);
        args.putStringArrayList("SelectionArgsArrayList", new ArrayList<>(Arrays.asList(DOC_MIME_TYPES)));
        docFragment.setArguments(args);
        docFragment.setOnUpdateDataListener(onUpdateDataListener);
        fragments.add(docFragment);

        final String[] titles = {getString(R.string.file_picker_tab_pictures), getString(R.string.file_picker_tab_videos),
                getString(R.string.file_picker_tab_music), getString(R.string.file_picker_tab_documents)};
        ViewPager viewPager = findView(R.id.vp_file_picker);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page the system restored is not from the list above, so it gets the listener here.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // Any page that is not a FileInfoFragment is the document page.
                if (fragment instanceof FileInfoFragment) {
                    ((FileInfoFragment) fragment).setOnUpdateDataListener(onUpdateDataListener);
                } else {
                    ((CustomDocFragment) fragment).setOnUpdateDataListener(onUpdateDataListener);
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tabLayout = findView(R.id.tl_file_picker);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void updateSelectedSize(long size) {
        // Each call adds its argument to the total: starting from 0, update(2048) and then
        // update(1024) leave 3072.
        mSelectedSize += size;
        mTvSelectedSize.setText(getString(R.string.file_picker_selected_size, FileUtils.getFileSize(mSelectedSize)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right:
                uploadJPGFiles();
                break;
        }
    }

    /**
     * Uploads one document after the user confirms.
     */
    public void uploadFiles(final FileEntity fileEntity) {
        // The first listener only closes the dialog; the second closes it and uploads the one
        // path.
        mConfirmDialog = DialogManager.showConfirmDialog(this, getString(R.string.whether_to_upload), new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                mConfirmDialog.dismiss();
            }
        }, new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                mConfirmDialog.dismiss();
                HashMap<String, Integer> map = new HashMap<>();
                // Every path is stored with the value 0.
                map.put(fileEntity.getPath(), 0);
                upload(map);
            }
        });
    }

    /**
     * Uploads the chosen pictures together after the user confirms; nothing happens with none chosen.
     */
    private void uploadJPGFiles() {
        if (mJPGFileInfoList.size() <= 0) {
            return;
        }
        mConfirmDialog = DialogManager.showConfirmDialog(this, getString(R.string.whether_to_upload), new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                mConfirmDialog.dismiss();
            }
        }, new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                mConfirmDialog.dismiss();
                HashMap<String, Integer> map = new HashMap<>();
                // Map keys merge duplicate paths, so the count sent can be lower than the list
                // size.
                for (FileInfo fileInfo : mJPGFileInfoList) {
                    map.put(fileInfo.getFilePath(), 0);
                }
                upload(map);
            }
        });
    }

    /**
     * Hands the paths to SocketService and asks the PC for an upload of that many files; the PC's
     * answer starts the transfer on the file channel.
     */
    private void upload(HashMap<String, Integer> map) {
        // The dialog stays up until onMainReceiveEvent gets the FILE_UPLOAD answer.
        showLoading(getString(R.string.main_uploading));
        // The paths are stored before the request is sent, so they are in place before any answer.
        mMyBinder.setUploadFilePath(map);
        // The file count is sent as a single byte.
        mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.FILE_UPLOAD, (byte) map.size()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent event) {
        // Events of any other type leave the dialog and the screen as they are.
        if (event.getType() == Constants.HEX.FILE_UPLOAD) {
            dismissDialog();
            if (event.isSuccess()) {
                // finish does not end this method, so the picker closes and the remote screen
                // still opens, with window mode passed in the intent.
                finish();
                Intent intent = new Intent(CustomFilePickerActivity.this, RemoteScreenH264TextureActivity.class);
                intent.putExtra(Constants.KEY.MIRROR_MODE, Constants.HEX.POSTIL_MODE_WINDOW);
                startActivity(intent);
            } else {
                // On failure the picker stays open with its choices kept, so the upload can be
                // tried again.
                T.showShort(CustomFilePickerActivity.this, getString(R.string.main_upload_failure));
            }
        }
    }
}
