/*
 * Offers the screen sync menu with three actions: view the PC screen on the phone
 * (SAME_SCREEN_ENTER), mirror the phone to the PC (MIRROR_START), and pick the mobile mirror
 * quality. On each onStart it binds SocketService. On connection it shows the stored mobile
 * quality and sends it to the peer. Replies come back as ReceiveSuccessEvent on the main thread.
 * SAME_SCREEN_ENTER opens the texture viewer in window mode. MIRROR_START_SUCCESS asks the system
 * for screen capture, and the result either starts mirroring with MediaProjection or stops it.
 * While a mirror link is active, the actions first offer to stop it through a confirm dialog.
 */
package com.mirira.classassistant.activitys;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.DialogManager;
import com.mirira.classassistant.utils.SPUtil;
import com.mirira.classassistant.utils.T;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteScreenModelActivity extends BaseActivity {
    private Intent mService;
    /**
     * Null until onServiceConnected runs. onClick returns early on null, but sendQuality,
     * onActivityResult and onRequestPermissionsResult call it without a check.
     */
    private SocketService.MyBinder mMyBinder;
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mMyBinder = (SocketService.MyBinder) iBinder;
            // SPUtil.get returns a stored value that is cast to int. MIRROR_QUALITY_720 is the
            // default when nothing is stored. Because onStop unbinds, this runs again on every
            // onStart, so the stored quality is re-sent on each return to the screen.
            int quality = (int) SPUtil.get(RemoteScreenModelActivity.this, Constants.KEY.MIRROR_QUALITY_MOBILE, Constants.KEY.MIRROR_QUALITY_720);
            switch (quality) {
                case Constants.KEY.MIRROR_QUALITY_480:
                    mTv_quality_mobile.setText(getString(R.string.mirror_quality_480));
                    break;
                case Constants.KEY.MIRROR_QUALITY_720:
                    mTv_quality_mobile.setText(getString(R.string.mirror_quality_720));
                    break;
                case Constants.KEY.MIRROR_QUALITY_1080:
                    mTv_quality_mobile.setText(getString(R.string.mirror_quality_1080));
                    break;
            }
            sendQuality(quality);


            // Clearing the extra on the stored intent makes the requested stop happen only once;
            // later rebinds after onStart see false.
            if (getIntent().getBooleanExtra(Constants.KEY.MiRROR_STOP, false)) {
                getIntent().putExtra(Constants.KEY.MiRROR_STOP, false);
                mMyBinder.stopMirror(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private TextView mTv_quality_pc;
    private TextView mTv_quality_mobile;
    private AlertDialog mAlertDialog;
    private AlertDialog mQualityDialog;
    /**
     * Labels for the quality dialog. Built in initData, which onCreate calls before initUI,
     * because initQualityDialog hands this array to setItems when it builds the dialog. Reversing
     * that order would give the dialog a null item list.
     */
    private String[] qualities;
    /**
     * Written only by the dialog's PC branch, alongside the stored MIRROR_QUALITY_PC value.
     */
    private int mQuality_pc;
    /**
     * Request code that onRequestPermissionsResult matches to resume the mirror start after
     * RECORD_AUDIO is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Assigned only on MIRROR_START_SUCCESS on API 21 and above, then passed to startMirror in
     * onActivityResult.
     */
    private MediaProjectionManager mediaProjectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_screen_model);
        mService = new Intent(this, SocketService.class);
        // initData must run before initUI; see qualities.
        initData();
        initUI();
    }

    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        bindService(mService, conn, BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        if (conn != null) unbindService(conn);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initUI() {
        Toolbar toolbar = (Toolbar) findView(R.id.tb_title);
        toolbar.setPopupTheme(R.style.DarkPopupTheme);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView mTxtLeftTitle = (TextView) findViewById(R.id.txt_left_title);
        mTxtLeftTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView mTvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        mTvTopTitle.setText(R.string.screen_sync_mode);

        initQualityDialog();

        LinearLayout ll_remote_screen_pc = (LinearLayout) findView(R.id.ll_remote_screen_pc);
        ll_remote_screen_pc.setOnClickListener(this);
        LinearLayout ll_remote_screen_mobile = (LinearLayout) findView(R.id.ll_remote_screen_mobile);
        ll_remote_screen_mobile.setOnClickListener(this);

        mTv_quality_mobile = (TextView) findView(R.id.tv_remote_screen_mobile_quality);
        mTv_quality_mobile.setOnClickListener(this);


        // 安卓小于 5.0 隐藏手机镜像
        if (Build.VERSION.SDK_INT < 21) {
            // INVISIBLE hides the entries but keeps their layout space. The mirror flow relies on
            // MediaProjection, which exists only from API level 21.
            ll_remote_screen_mobile.setVisibility(View.INVISIBLE);
            mTv_quality_mobile.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses which label and preference the quality dialog updates: 0 targets the PC entry, any
     * other value targets the mobile entry. The shown code only ever sets it to 1.
     */
    private int qualityClickFrom = 1;

    private void initQualityDialog() {
        // Built once and reused; each show() lists the same three labels, and the click handler
        // reads qualityClickFrom at the moment of selection.
        mQualityDialog = new AlertDialog.Builder(this).setTitle(R.string.tittle_mirror_queality)
                .setItems(qualities, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The index "which" follows the order of qualities and of the stored preference
                        // values, so 0 to 2 map to the same labels everywhere.
                        if (qualityClickFrom == 0) {
                            mTv_quality_pc.setText(qualities[which]);
                            SPUtil.putInt(RemoteScreenModelActivity.this, Constants.KEY.MIRROR_QUALITY_PC, which);
                            mQuality_pc = which;
                            sendQuality(which);

                        } else {
                            mTv_quality_mobile.setText(qualities[which]);
                            SPUtil.putInt(RemoteScreenModelActivity.this, Constants.KEY.MIRROR_QUALITY_MOBILE, which);
                            sendQuality(which);
                        }
                    }
                }).create();
    }

    /**
     * Maps a quality option to a one-byte payload and sends it framed by parseSendRawData with 32
     * as the second argument. An option that matches none of the three cases sends nothing.
     */
    private void sendQuality(int option) {
        switch (option) {
            case Constants.KEY.MIRROR_QUALITY_480:
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.ASYNC_QUALITY_LOW}, (byte) 32));
                break;
            case Constants.KEY.MIRROR_QUALITY_720:
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.ASYNC_QUALITY_MIDDLE}, (byte) 32));
                break;
            case Constants.KEY.MIRROR_QUALITY_1080:
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.ASYNC_QUALITY_HIGH}, (byte) 32));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // If a mirror link is active, back asks for confirmation instead of leaving. Confirming
        // stops mirroring but keeps this screen open, so a second back press leaves. Without a
        // binder or a link, back behaves normally.
        if (mMyBinder != null && mMyBinder.isMirrorLink()) {
            mAlertDialog = DialogManager.showConfirmDialog(this, getString(R.string.tittle_mirror_diconnect_msg)
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mAlertDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMyBinder.stopMirror(true);
                            mAlertDialog.dismiss();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void initData() {
        qualities = new String[]{
                getString(R.string.mirror_quality_480),
                getString(R.string.mirror_quality_720),
                getString(R.string.mirror_quality_1080)
        };
    }

    @Override
    public void onClick(View view) {
        // Before the service has connected, a tap does nothing.
        if (mMyBinder == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.ll_remote_screen_pc:
                // With a link active, the user is offered a stop instead of starting a second
                // session. Otherwise a loading dialog is shown until the SAME_SCREEN_ENTER reply
                // arrives in onMainReceiveEvent, which dismisses it.
                if (mMyBinder.isMirrorLink()) {
                    mAlertDialog = DialogManager.showConfirmDialog(this, getString(R.string.tittle_mirror_diconnect_msg)
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mAlertDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mMyBinder.stopMirror(true);
                                    mAlertDialog.dismiss();
                                }
                            });
                } else {
                    showLoading(getString(R.string.notice_connecting));
                    mMyBinder.sendCommand(ByteDataUtils.parseSendData(null, Constants.HEX.SAME_SCREEN_ENTER));
                }
                break;
            case R.id.ll_remote_screen_mobile:
                if (mMyBinder.isMirrorLink()) {
                    mAlertDialog = DialogManager.showConfirmDialog(this, getString(R.string.msg_mirror_connected)
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mAlertDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mMyBinder.stopMirror(true);
                                    mAlertDialog.dismiss();
                                }
                            });
                } else {
                    // Without RECORD_AUDIO, the permission is requested and this tap ends.
                    // onRequestPermissionsResult repeats the loading-and-send steps once the
                    // permission is granted.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                        return;
                    }
                    showLoading(getString(R.string.notice_connecting));
                    mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.MIRROR_START));
                }
                break;
            case R.id.tv_remote_screen_mobile_quality:
                if (mMyBinder.isMirrorLink()) {
                    mAlertDialog = DialogManager.showConfirmDialog(this, getString(R.string.tittle_mirror_diconnect_msg)
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mAlertDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // After mirroring is stopped, the dialog opens for the mobile
                                    // entry, so a new quality applies to the next session.
                                    mMyBinder.stopMirror(true);
                                    mAlertDialog.dismiss();
                                    qualityClickFrom = 1;
                                    mQualityDialog.show();
                                }
                            });
                } else {
                    qualityClickFrom = 1;
                    mQualityDialog.show();
                }

                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent event) {
        switch (event.getType()) {
            case Constants.HEX.SAME_SCREEN_ENTER:
                // Closes the loading dialog that the PC entry's tap opened before it sent
                // SAME_SCREEN_ENTER.
                dismissDialog();
                Intent intent = new Intent(this, RemoteScreenH264TextureActivity.class);
                intent.putExtra(Constants.KEY.MIRROR_MODE, Constants.HEX.POSTIL_MODE_WINDOW);
                startActivity(intent);

                break;
            case Constants.HEX.MIRROR_START_FAIL:
                T.showShort(this, getString(R.string.request_screen_fail));
                break;
            case Constants.HEX.MIRROR_START_SUCCESS:
                // MEDIA_PROJECTION_SERVICE is available from API 21. The system capture prompt's
                // answer comes back through onActivityResult.
                if (Build.VERSION.SDK_INT >= 21) {
                    mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1);
                } else {
                    startActivityForResult(null, 1);
                }
                break;
            case Constants.HEX.EXIT_FROM_PC:
                // The PC ended the session, so the app opens the link screen.
                startActivity(new Intent(this, LinkActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dismisses the loading dialog on either outcome of the capture prompt.
        dismissDialog();
        if (resultCode == RESULT_OK) {
            // On approval, the returned intent holds the capture grant and is passed to
            // startMirror together with the manager stored when MIRROR_START_SUCCESS arrived. The
            // task then moves to the background while mirroring continues.
            mMyBinder.startMirror(data, mediaProjectionManager, true);
            moveTaskToBack(true);
        } else {
            // A refused or cancelled prompt stops the mirror session that the peer had accepted,
            // and a message asks the user to allow the permission.
            mMyBinder.stopMirror(true);
            T.showLong(this, getString(R.string.msg_mirror_permission_allow));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO) {
            // grantResults is empty when the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showLoading(getString(R.string.notice_connecting));
                mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.MIRROR_START));
            }
        } else {
            // Request codes other than RECORD_AUDIO fall through to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
