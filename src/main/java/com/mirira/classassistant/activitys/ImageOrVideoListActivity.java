/*
 * Lets the user pick up to six images or videos through PictureSelector, from the gallery or the
 * camera as the start intent asks, and shows them in a two-column grid. The picker opens as soon
 * as the screen is created, and its result replaces the list shown in the grid. On confirm, the
 * chosen paths go into the bound SocketService binder, and a FILE_UPLOAD command carrying the file
 * count is sent. The outcome comes back as a ReceiveSuccessEvent. A success closes this screen and
 * opens the remote screen in postil window mode. The EventBus registration and the service binding
 * both start in onStart and end in onStop.
 */
package com.mirira.classassistant.activitys;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.adapters.GridImageAdapter;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.filepicker.util.FileUtils;
import com.mirira.classassistant.manager.FullyGridLayoutManager;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.DialogManager;
import com.mirira.classassistant.utils.FileUtil;
import com.mirira.classassistant.utils.OnMultiClickListener;
import com.mirira.classassistant.utils.T;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.shaohui.bottomdialog.BaseBottomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Describe： 上传图片、视频列表页
 **/

public class ImageOrVideoListActivity extends BaseActivity {


  private static final String TAG = "ImageOrVideoListActivity";
  private RecyclerView mRecyclerView;
  private GridImageAdapter adapter;
  /**
   * Picker mode read from the start intent and passed to openGallery or openCamera.
   */
  private int chooseGalleryMode;
  /**
   * Paths of the current selection, rebuilt from selectList after each pick and before each
   * preview.
   */
  private List<String> mFilePaths = new ArrayList<>();
  private Button button;
  private Intent intent;
  /**
   * Count shown in the confirm button text; it is reset from selectList in onResume and lowered by
   * one on each grid delete.
   */
  private int selectNum;
  /**
   * 上传底部弹窗
   */
  private BaseBottomDialog mBottomDialog;

  private TextView mTvConfirm;


  /**
   * 取消上传
   */
  private TextView mTv_upload_close;
  /**
   * 上传按钮
   */
  private TextView mTv_upload_button;

  /**
   * Socket 服务
   */
  private Intent mService;

  /**
   * These constants set the picker limits (at least 1, at most 6, 4 columns) and are the only
   * counts getFilePathsSize accepts.
   */
  private static final int ONEFILEPATHSIZE = 1;

  private static final int TWOFILEPATHSIZE = 2;

  private static final int THREEFILEPATHSIZE = 3;

  private static final int FOURFILEPATHSIZE = 4;

  private static final int FIVEILEPATHSIZE = 5;

  private static final int SIXFILEPATHSIZE = 6;

  /**
   * Binder方式绑定的MyBinder类，调用Socket方法
   */
  private SocketService.MyBinder mMyBinder;

  /**
   * Service绑定连接
   */
  private ServiceConnection conn = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // mMyBinder stays null until the service connects; uploadFiles relies on it being set.
      mMyBinder = (SocketService.MyBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  /**
   * 上传确认提示框
   */
  private AlertDialog mConfirmDialog;

  /**
   * 已选择文件数目 进度条
   */
  private TextView mTv_upload_progress;

  /**
   * 已选择文件百分比
   */
  private ProgressBar mPb_upload;

  /**
   * 文件名称
   */
  private TextView mTv_upload_name;

  /**
   * 已选择的图片、视频
   */
  private List<LocalMedia> selectList = new ArrayList<>();

  /**
   * 添加图片：拍照或相册
   */
  private GridImageAdapter.onAddPicClickListener onAddPicClickListener = new GridImageAdapter.onAddPicClickListener() {
    @Override
    public void onAddPicClick(boolean isTakePhoto, int galleryMode) {
      // Both choices pass true, so the picker opens with the current selection already marked.
      if (isTakePhoto) {
        takePhotosAlone(true, galleryMode);
      } else {
        initPhotoAlbum(true, galleryMode);
      }
    }
  };
  private boolean mTakePhotosAlone = false;
  private Handler handler;
  private TextView mUpload;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_video_layout);
    // Only builds the intent; binding happens in onStart so that it pairs with the unbind in
    // onStop.
    mService = new Intent(this, SocketService.class);
    handler = new Handler();
    initUI();
    initData();
  }

  @Override
  protected void onStart() {
    EventBus.getDefault().register(this);
    bindService(mService, conn, Context.BIND_AUTO_CREATE);
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Recounts on every resume so the button text matches the list after returning from the picker
    // or the preview.
    selectNum = selectList.size();
    updateSelectNum(selectNum);
  }

  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(this);
    if (conn != null) {
      unbindService(conn);
    }
    super.onStop();
  }

  @Override
  protected void initUI() {
    Toolbar tb_title = findView(R.id.tb_title);
    tb_title.setPopupTheme(R.style.DarkPopupTheme);
    TextView tv_right = (TextView) tb_title.findViewById(R.id.tv_right);
    tv_right.setVisibility(View.VISIBLE);
    tv_right.setOnClickListener(this);
    setSupportActionBar(tb_title);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    TextView txt_title = (TextView) findViewById(R.id.txt_left_title);
    txt_title.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
    tv_top_title.setText(R.string.imgOrVdo_grid_list_title);
    mTvConfirm = (TextView) findViewById(R.id.tv_top_right);
    mTvConfirm.setVisibility(View.VISIBLE);
    //点击上传弹出框
    mTvConfirm.setOnClickListener(this);
    mRecyclerView = findView(R.id.image_video_recycler);
  }

  @SuppressLint("LongLogTag")
  @Override
  protected void initData() {
    Intent mIntent = getIntent();
    chooseGalleryMode = mIntent.getIntExtra("GalleryMode", 0);
    mTakePhotosAlone = mIntent.getBooleanExtra("TakePhotoAlone", false);
    // The picker opens before the grid below is set up; its result arrives later in
    // onActivityResult.
    if (mTakePhotosAlone) {
      takePhotosAlone(false, chooseGalleryMode);
    } else {
      //默认进去先跳入相册
      initPhotoAlbum(false, chooseGalleryMode);
    }
    // Grid with two columns, laid out vertically.
    FullyGridLayoutManager manager = new FullyGridLayoutManager(ImageOrVideoListActivity.this, 2, GridLayoutManager.VERTICAL, false);
    mRecyclerView.setLayoutManager(manager);
    adapter = new GridImageAdapter(ImageOrVideoListActivity.this, onAddPicClickListener);
    // The adapter gets the current list; onActivityResult swaps in a new list object, so it calls
    // setList again there.
    adapter.setList(selectList);
    mRecyclerView.setAdapter(adapter);
    adapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
      @Override
      @SuppressLint("LongLogTag")
      public void onItemClick(int position, View v) {
        Log.d(TAG, "点击图片");
        // The grid's list may have lost items since the pick, so the paths are taken from it now.
        mFilePaths.clear();
        for (LocalMedia media : selectList) {
          mFilePaths.add(media.getPath());
        }
        goPreview(position, mFilePaths);
      }
    });
    adapter.setOnUpdateDataListener(new GridImageAdapter.OnUpdateDataListener() {
      @Override
      public void update() {
        // Example: with selectNum 3, a delete shows "(2/6)" and then stores 2.
        updateSelectNum(selectNum - 1);
        selectNum = selectNum - 1;
        Log.e("删除图片", "" + selectNum);
      }
    });
  }

  /**
   * 页面跳转
   *
   * @param context
   * @param mTakePhotosAlone
   */
  public static void startIntentActivity(Context context, boolean mTakePhotosAlone, int chooseGalleryMode) {
    // Extra keys here must match those read in initData: "GalleryMode" defaults to 0 and
    // "TakePhotoAlone" defaults to false.
    Intent intent = new Intent(context, ImageOrVideoListActivity.class);
    intent.putExtra("GalleryMode", chooseGalleryMode);
    intent.putExtra("TakePhotoAlone", mTakePhotosAlone);
    context.startActivity(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // When the picker returns no data and nothing was chosen earlier, the screen closes.
    if (data == null && selectList.size() <= 0) {
      finish();
    }
    switch (resultCode) {
      case RESULT_OK:
        // 188 is the request code that both picker calls pass to forResult.
        if (requestCode == 188) {
          // 图片、视频、音频选择结果回调
          selectList = PictureSelector.obtainMultipleResult(data);
          mFilePaths.clear();
          for (LocalMedia media : selectList) {
            Log.i("图片-----》", media.getPath());
            mFilePaths.add(media.getPath());
          }
          adapter.setList(selectList);
          adapter.notifyDataSetChanged();
        }
        break;
      case RESULT_CANCELED:
        break;
      default:
        break;
    }
  }

  /**
   * 收到EventBus事件操作界面
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMainReceiveEvent(ReceiveSuccessEvent event) {
    // Only FILE_UPLOAD results are handled, and the loading dialog is closed whether the upload
    // worked or not.
    if (event.getType() == Constants.HEX.FILE_UPLOAD) {
      dismissDialog();
      if (event.isSuccess()) {
        finish();
        Intent intent = new Intent(ImageOrVideoListActivity.this, RemoteScreenH264TextureActivity.class);
        intent.putExtra(Constants.KEY.MIRROR_MODE, Constants.HEX.POSTIL_MODE_WINDOW);
        startActivity(intent);
      } else {
        T.showShort(ImageOrVideoListActivity.this, getString(R.string.main_upload_failure));
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_top_right://上传
        uploadFiles();
        break;
      case R.id.tv_upload_dialog_close://取消上传
        mBottomDialog.dismiss();
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * 上传文件
   */

  private void uploadFiles() {
    // Nothing is selected, so no dialog is shown and nothing is sent.
    if (selectList == null || selectList.size() <= 0) {
      return;
    }
    // The first listener only closes the dialog; the second one runs the upload.
    mConfirmDialog = DialogManager.showConfirmDialog(ImageOrVideoListActivity.this, getString(R.string.whether_to_upload), new OnMultiClickListener() {
      @Override
      public void onMultiClick(View v) {
        mConfirmDialog.dismiss();
      }
    }, new OnMultiClickListener() {
      @Override
      public void onMultiClick(View v) {
        mConfirmDialog.dismiss();
        HashMap<String, Integer> map = new HashMap<>();
        // Paths are the map keys with 0 as the value, so a path that appears twice is kept only
        // once.
        for (LocalMedia media : selectList) {
          map.put(media.getPath(), 0);
        }
        boolean pic = FileUtil.isPIC(selectList.get(0).getPath());
        // Only the first file is checked; when it is WEBP it is converted to JPEG and the map then
        // holds the JPEG's path in place of its own.
        if (FileUtil.isWEBP(selectList.get(0).getPath())) {
          showLoading(getString(R.string.main_uploading));

          //filepath for webp
          File oldFile = new File(selectList.get(0).getPath());
          String oldFileName = oldFile.getName();
          // Cuts at the first dot: "a.b.webp" becomes "a", giving CAMERA_SAVE_PATH + "a.jpg".
          int index = oldFileName.indexOf(".");
          if (index != -1) {
            oldFileName = oldFileName.substring(0, index);
          }

          String newFilePath = Constants.URL.CAMERA_SAVE_PATH + oldFileName + ".jpg";

          FileUtils.compressImageToFile(selectList.get(0).getPath(), newFilePath);
          map.remove(selectList.get(0).getPath());
          map.put(newFilePath, 0);
        } else {
          // Both branches show the same uploading message.
          if (pic) {//图片
            showLoading(getString(R.string.main_uploading));
          } else {//视频
            showLoading(getString(R.string.main_uploading));
          }
        }
        // The paths must be set on the binder before the command is sent.
        mMyBinder.setUploadFilePath(map);
        // The count byte comes from getFilePathsSize; for example, three files send 3.
        mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.FILE_UPLOAD, (byte) getFilePathsSize(selectList.size())));
      }
    });
  }

  /**
   * 图片
   */
  private void initPhotoAlbum(boolean chooseWithList, int chooseGalleryMode) {
    // Opens the gallery for 1 to 6 items in 4 columns, with compression on, and returns its result
    // under request code 188.
    PictureSelector.create(ImageOrVideoListActivity.this)
            .openGallery(chooseGalleryMode)
            .selectionMedia(chooseWithList ? selectList : null)
            .maxSelectNum(SIXFILEPATHSIZE)
            .minSelectNum(ONEFILEPATHSIZE)
            .imageSpanCount(FOURFILEPATHSIZE)
            .previewImage(false)
            .previewVideo(false)
            .enablePreviewAudio(true)
            .isGif(false)
            .compress(true)
            .minimumCompressSize(100)
            .forResult(188);
  }

  /**
   * 拍照
   */
  private void takePhotosAlone(boolean chooseWithList, int chooseGalleryMode) {
    // Same settings as initPhotoAlbum, but opens the camera instead of the gallery.
    PictureSelector.create(ImageOrVideoListActivity.this)
            .openCamera(chooseGalleryMode)
            .selectionMedia(chooseWithList ? selectList : null)
            .maxSelectNum(SIXFILEPATHSIZE)
            .minSelectNum(ONEFILEPATHSIZE)
            .imageSpanCount(FOURFILEPATHSIZE)
            .previewImage(false)
            .previewVideo(false)
            .enablePreviewAudio(true)
            .isGif(false)
            .compress(true)
            .minimumCompressSize(100)
            .forResult(188);
  }

  // 双击过滤，防止出现多次启动
  private long lastClickTime;

  /**
   * Returns true for a click within 800 ms of the last accepted one and does not move
   * lastClickTime then. Example: clicks at 1000 ms and 1500 ms give a 500 ms gap, so the second
   * returns true; a click at 1900 ms gives 900 ms, so it returns false.
   */
  public boolean isFastDoubleClick() {
    long time = System.currentTimeMillis();
    long timeD = time - lastClickTime;
    if (0 < timeD && timeD < 800) {
      return true;
    }
    lastClickTime = time;
    return false;
  }


  /**
   * 预览
   *
   * @param mFilePath
   */
  public void goPreview(int position, List<String> mFilePath) {
    if (!isFastDoubleClick()) {
      Intent intent = new Intent(ImageOrVideoListActivity.this, ImagePreviewActivity.class);
      // Sends the field this.mFilePaths, which onItemClick fills just before calling this method.
      intent.putStringArrayListExtra(Constants.PREVIEW.FILEPATHS, (ArrayList<String>) this.mFilePaths);
      intent.putExtra(Constants.PREVIEW.CLICEPOSITION, position);
      intent.putExtra(Constants.KEY.MIRROR_MODE, Constants.HEX.POSTIL_MODE_WINDOW);
      startActivity(intent);
    }
  }

  /**
   * 更改图片选择数量
   *
   * @param selectNum
   */
  public void updateSelectNum(int selectNum) {
    // Example: a selectNum of 2 puts "(2/6)" into the file_select_res string.
    String selectNumStr = "(" + selectNum + "/" + SIXFILEPATHSIZE + ")";
    mTvConfirm.setText(getString(R.string.file_select_res, selectNumStr));
  }

  /**
   * Counts 1 to 6 map to themselves; any other count, including 0 or more than 6, gives 0.
   */
  private int getFilePathsSize(int listSize) {
    int size = 0;
    switch (listSize) {
      case ONEFILEPATHSIZE:
        size = ONEFILEPATHSIZE;
        break;
      case TWOFILEPATHSIZE:
        size = TWOFILEPATHSIZE;
        break;
      case THREEFILEPATHSIZE:
        size = THREEFILEPATHSIZE;
        break;
      case FOURFILEPATHSIZE:
        size = FOURFILEPATHSIZE;
        break;
      case FIVEILEPATHSIZE:
        size = FIVEILEPATHSIZE;
        break;
      case SIXFILEPATHSIZE:
        size = SIXFILEPATHSIZE;
        break;
    }
    return size;
  }


}
