/*
 * Main menu screen shown while the phone is linked to the PC through the bound SocketService: its
 * tiles open the courseware, screen sync, camera and live screens, and the overflow menu opens the
 * touch pad, the file picker and the about page. The activity binds the service in onStart and
 * unbinds it in onStop, keeping the binder for commands, and listens on EventBus for replies from
 * the service. Disconnecting sends an exit command and waits for an exit reply; if none arrives
 * within two seconds the activity finishes by itself.
 */
package com.mirira.classassistant.activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.filepicker.CustomFilePickerActivity;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.T;

import java.lang.reflect.Method;
import java.util.ArrayList;

import me.shaohui.bottomdialog.BaseBottomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面
 */

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Null until onServiceConnected runs, so every call through it assumes the service has already
     * bound.
     */
    private SocketService.MyBinder mMyBinder;
    private Intent mService;

    private static final int ONEFILEPATHSIZE = 1;
    private static final int TWOFILEPATHSIZE = 2;
    private static final int THREEFILEPATHSIZE = 3;
    private static final int FOURFILEPATHSIZE = 4;

    private BaseBottomDialog mBottomDialog;
    private TextView mTv_upload_button;
    private TextView mTv_upload_close;
    private TextView mTv_upload_name;
    private ProgressBar mPb_upload;
    private TextView mTv_upload_progress;
    private AlertDialog mConfirmDialog;
    private ArrayList<String> filePaths;//选择的文件列表
    private String cameraFilePath;

    /**
     * The binder arrives asynchronously after bindService in onStart; the disconnect callback does
     * nothing, so a stale binder stays in the field.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMyBinder = (SocketService.MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mService = new Intent(this, SocketService.class);
        initUI();
    }

    @Override
    protected void onStart() {
        // Registers for events before binding, so service replies reach onMainReceiveEvent while
        // the screen is visible; onStop undoes both.
        EventBus.getDefault().register(this);
        bindService(mService, conn, BIND_AUTO_CREATE);
        super.onStart();
    }

    /**
     * Set only by disconnectFromUser; once true, the next onStop also stops the socket through the
     * binder before unbinding.
     */
    private boolean isFinish = false;

    @Override
    protected void onStop() {
        // Unregisters first, so events posted after this point are no longer delivered to this
        // screen.
        EventBus.getDefault().unregister(this);
        if (isFinish)
            mMyBinder.stop();
        if (conn != null) {
            unbindService(conn);
        }
        Log.d(TAG, "进入stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initUI() {
        // The toolbar has its own title views, so the built-in home icon, up arrow and title are
        // all turned off.
        Toolbar toolbar = (Toolbar) findView(R.id.tb_title);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.main_more));
        //设置ActionBar,要继承AppCompatActivity
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(false);
        //设置 ActionBar 取消 应用程序图标
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);

        TextView tv_left_title = (TextView) findViewById(R.id.txt_left_title);
        // setCompoundDrawables uses the drawable's bounds as they are, so the bounds must be set
        // to its minimum size or the icon would not show.
        Drawable leftDrawable = getResources().getDrawable(R.drawable.main_close);
        leftDrawable.setBounds(0, 0,
                leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
        tv_left_title.setCompoundDrawables(leftDrawable, null, null, null);
        tv_left_title.setCompoundDrawablePadding(10);
        tv_left_title.setText(R.string.main_disconnect);
        // The left title acts as the disconnect button, doing the same as the back key.
        tv_left_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectFromUser();
            }
        });
        TextView tv_right_title = (TextView) findViewById(R.id.tv_right);
        tv_right_title.setVisibility(View.VISIBLE);

        TextView title = (TextView) findViewById(R.id.tv_top_title);
        title.setText(R.string.main_title);

        // The four tiles share this activity as their click listener and are told apart by view id
        // in onClick.
        findView(R.id.ll_main_course_ware).setOnClickListener(this);
        findView(R.id.ll_main_screen_sync).setOnClickListener(this);
        findView(R.id.ll_main_camera).setOnClickListener(this);
        findView(R.id.ll_main_live).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    /**
     * Each tile opens its screen; the camera tile goes through ImageOrVideoListActivity's starter
     * with true and 1. The upload-dialog close id only dismisses the bottom dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_main_course_ware:
                Intent courseWare = new Intent(MainActivity.this, PlayModeActivity.class);
                startActivity(courseWare);
                break;
            case R.id.ll_main_screen_sync:
                Intent screenSync = new Intent(MainActivity.this, RemoteScreenModelActivity.class);
                startActivity(screenSync);
                break;
            case R.id.ll_main_camera:
                ImageOrVideoListActivity.startIntentActivity(MainActivity.this, true, 1);
                break;
            case R.id.ll_main_live:
                Intent intent = new Intent(MainActivity.this, LiveVideoActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_upload_dialog_close:
                mBottomDialog.dismiss();
                break;
        }
    }

    /**
     * Uses reflection to call MenuBuilder's non-public setOptionalIconsVisible so overflow items
     * show their icons. The exact-class check skips other Menu types, and any reflection failure
     * is swallowed, leaving the menu without icons.
     */
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            if (menu.getClass() == MenuBuilder.class) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_options_touch:
                startActivity(new Intent(MainActivity.this, TouchPadActivity.class));
                return true;
            case R.id.main_optins_upload:
                // Opens the file picker with request code 10.
                startActivityForResult(new Intent(this, CustomFilePickerActivity.class), 10);
                return true;
            case R.id.main_options_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does not close the screen right away; it starts the same disconnect flow as the left
     * title.
     */
    @Override
    public void onBackPressed() {
        disconnectFromUser();
    }

    /**
     * Shows a progress dialog, schedules finishRunnable, marks the screen as finishing, clears the
     * service's picture info and sends an EXIT_FROM_MOBILE command with no payload.
     */
    private void disconnectFromUser() {
        showLoading(getResources().getString(R.string.main_disconnecting));
        // Fallback: if no exit reply cancels it within 2000 ms, the activity finishes anyway.
        mHandler.postDelayed(finishRunnable, 2000);
        isFinish = true;
        //让socket断开连接
        mMyBinder.clearPicInfo();
        mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.EXIT_FROM_MOBILE));
    }

    /**
     * Runs on the main thread. For an exit reply from either side, it cancels the pending finish
     * and opens LinkActivity. For FILE_UPLOAD_SUCCESS, it closes the progress dialog and then
     * either opens the H.264 mirror screen in window annotation mode or shows an upload-failure
     * toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent successEvent) {
        switch (successEvent.getType()) {
            case Constants.HEX.EXIT_FROM_MOBILE:
            case Constants.HEX.EXIT_FROM_PC:
                mHandler.removeCallbacks(finishRunnable);//停止定时，反之finish()自动执行
                startActivity(new Intent(MainActivity.this, LinkActivity.class));
                break;
            case Constants.HEX.FILE_UPLOAD_SUCCESS:
                dismissDialog();
                if (successEvent.isSuccess()) {
                    Intent intent = new Intent(MainActivity.this, RemoteScreenH264TextureActivity.class);
                    intent.putExtra(Constants.KEY.MIRROR_MODE, Constants.HEX.POSTIL_MODE_WINDOW);
                    startActivity(intent);
                } else {
                    T.showShort(this, getString(R.string.main_upload_failure));
                }
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the delayed finish runs on
     * the main looper.
     */
    private Handler mHandler = new Handler();

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    /**
     * Returns the size itself for 1 to 4 and 0 for anything else; for example 3 gives 3 and 5
     * gives 0.
     */
    private int getFilePathsSize(int size) {
        int sizeOfFilePath = 0;
        switch (size) {
            case ONEFILEPATHSIZE:
                sizeOfFilePath = ONEFILEPATHSIZE;
                break;
            case TWOFILEPATHSIZE:
                sizeOfFilePath = TWOFILEPATHSIZE;
                break;
            case THREEFILEPATHSIZE:
                sizeOfFilePath = THREEFILEPATHSIZE;
                break;
            case FOURFILEPATHSIZE:
                sizeOfFilePath = FOURFILEPATHSIZE;
                break;
        }
        return sizeOfFilePath;
    }
}
