/*
 * Shows the PC screen sent to this device on a full-screen SurfaceView, using a shared H.264
 * decoder. While the activity is started it is registered on EventBus and bound to SocketService,
 * and it drops both again in onStop. When the surface is created it posts an H264Event, and when
 * the surface is destroyed it releases the decoder. An EXIT_FROM_PC message opens LinkActivity.
 * When the activity is destroyed it sends SAME_SCREEN_EXIT and tears down ComputerScreenService.
 */
package com.mirira.classassistant.activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.manager.H264DecoderManager;
import com.mirira.classassistant.model.H264Event;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.service.ComputerScreenService;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.widget.floatball.libarary.FloatBallManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteScreenH264Activity extends BaseActivity {

    private Intent mService;
    /**
     * Set only in onServiceConnected and never cleared, so it stays null until the first
     * connection; the lifecycle methods check it before use.
     */
    private SocketService.MyBinder mMyBinder;
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mMyBinder = (SocketService.MyBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private SurfaceView mSurfacePlayer;
    private SurfaceHolder mSurfaceHolder;

    private H264DecoderManager mCodecManager;
    private static final int VIDEO_WIDTH = 1366;
    private static final int VIDEO_HEIGHT = 768;
    private FloatBallManager mFloatballManager;
    private ComputerScreenService mComputerScreenService;

    private boolean isDecoded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_screen_h264);
        initUI();
        initData();
        // Both are shared singletons. The surface callback registered in initUI reads
        // mCodecManager only when the surface is destroyed, which comes after onCreate has
        // assigned it.
        mCodecManager = H264DecoderManager.getInstance();
        mComputerScreenService = ComputerScreenService.getInstance();
    }

    @Override
    protected void initUI() {
        mSurfacePlayer = (SurfaceView) findViewById(R.id.surfaceView_play);
        initSurfaceView();
    }

    @Override
    protected void initData() {
        mService = new Intent(this, com.mirira.classassistant.service.SocketService.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onStart() {
        // Registration is paired with the unregister call in onStop, so each start registers this
        // subscriber exactly once.
        EventBus.getDefault().register(this);
        bindService(mService, conn, BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        // The null check covers a stop that arrives before the service has connected.
        if (mMyBinder != null) mMyBinder.stopAckRunnable();
        if (conn != null) unbindService(conn);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent event) {
        switch (event.getType()) {
            case Constants.HEX.EXIT_FROM_PC:
                startActivity(new Intent(this, LinkActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mMyBinder != null) {
            // Tells the peer to leave same-screen mode with an empty-payload command, then stops
            // the ack task. This goes through the binder kept from the last connection, even
            // though onStop has already unbound.
            mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.SAME_SCREEN_EXIT));
            mMyBinder.stopAckRunnable();
        }
        mComputerScreenService.destory();
        super.onDestroy();
    }

    private void initSurfaceView() {
        mSurfaceHolder = mSurfacePlayer.getHolder();

        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Announces on EventBus that a drawing surface now exists. Each recreated surface
                // posts a fresh event.
                EventBus.getDefault().post(new H264Event());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Releases the shared decoder whenever the surface goes away, for example when the
                // activity is stopped.
                mCodecManager.destory();
            }
        });
    }
}
