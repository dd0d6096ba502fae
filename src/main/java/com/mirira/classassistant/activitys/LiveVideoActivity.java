/*
 * Streams camera preview frames to an H.264 encoder for a live mirroring session controlled
 * through a bound SocketService. onStart registers for events and binds the service; once
 * connected it sends MIRROR_START, and a MIRROR_START_SUCCESS event creates the encoder, the
 * LiveVideoService thread and the frame thread pool, then enables the start button. Surface
 * callbacks open the camera and show the preview. startPreview attaches a buffered frame callback
 * that passes each frame to the encoder on the pool, and stopPreview detaches it while keeping the
 * elapsed live time. onStop sends MIRROR_STOP and unbinds, and onDestroy releases the camera,
 * encoder, thread and pool.
 */
package com.mirira.classassistant.activitys;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.manager.H264EncoderManager;
import com.mirira.classassistant.model.LiveVideoEvent;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.service.LiveVideoService;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.T;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveVideoActivity extends BaseActivity
        implements SurfaceHolder.Callback, View.OnClickListener {

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Chronometer mChronometer;

    private Camera.Parameters parameters;
    private Camera mCamera;
    /**
     * Requested preview and picture size; if the camera rejects it, setParameters throws and
     * createCamera returns false.
     */
    private int width = 640;
    private int height = 480;
    /**
     * True while frames flow to the encoder; stops startPreview from running twice and decides
     * whether stopPreview saves the elapsed time.
     */
    private boolean started = false;

    private H264EncoderManager mEncoder;
    private LiveVideoService mLiveVideoService;

    private ImageView mSwitch;
    private ImageView mChangeCamera;
    private ImageView mBack;

    /**
     * Set only on MIRROR_START_SUCCESS; until then the start button does nothing.
     */
    private boolean isCanLive = false;

    /**
     * Byte size of one preview frame: 640x480 NV21 at 12 bits per pixel gives 307200 * 12 / 8 =
     * 460800.
     */
    private int preSize;//预览缓冲
    private ExecutorService mNewCachedThreadPool;
    /**
     * Allocated once and queued as the single callback buffer; it is reused after camera switches
     * because the preview size stays fixed.
     */
    private byte[] mPreBuffer;

    /**
     * Compared with the facing constants, but createCamera stores the camera index it opened here,
     * and changeCamera then overwrites it with the facing constant.
     */
    private int cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;


    /**
     * Accumulated live time in milliseconds, so the chronometer continues from where it paused.
     */
    private long mRecordTime = 0;
    private Intent mService;
    /**
     * Null until the service connects; onStop sends MIRROR_STOP only when it is set.
     */
    private SocketService.MyBinder mMyBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video_layout);
        initUI();
        initData();

    }

    @Override
    protected void initUI() {
        mSwitch = (ImageView) findViewById(R.id.start_img);
        mSwitch.setOnClickListener(this);

        mChangeCamera = findView(R.id.change_img);
        mChangeCamera.setOnClickListener(this);

        mBack = findView(R.id.back_img);
        mBack.setOnClickListener(this);

        mChronometer = findView(R.id.timing);

        surfaceView = (SurfaceView) findViewById(R.id.SurfaceViewPlay);
        surfaceView.setKeepScreenOn(true);
        surfaceView.setFocusable(true); //设置焦点
        surfaceView.getHolder().addCallback(this);
        surfaceView
                .getHolder()
                .setFixedSize(getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels);
    }

    @Override
    protected void initData() {
        // 传输控制服务
        mService = new Intent(this, SocketService.class);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("LiveVideoActivity", "onRestart");
    }

    @Override
    protected void onStart() {
        // Registering before binding means this activity is subscribed before the start command
        // can produce a reply event.
        EventBus.getDefault().register(this);
        bindService(mService, conn, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Preview stops first so no more frames reach the encoder, then the PC is told to stop
        // mirroring before the service is unbound.
        stopPreview();
        EventBus.getDefault().unregister(this);
        if (conn != null) {
            if (mMyBinder != null) {
                mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.MIRROR_STOP));
            }
            unbindService(conn);
        }
        super.onStop();
        Log.d("LiveVideoActivity", "onStop");
    }

    /**
     * 获取支持的最大帧率。
     *
     * @param p 获取相机参数
     * @return 支持的最大帧率
     */
    public static int[] determineMaximumSupportedFramerate(Camera.Parameters p) {
        // Picks the range with the highest upper bound and breaks ties by the higher lower bound;
        // for {15000,30000}, {30000,30000}, {7500,24000} the second wins. An empty list yields
        // {0,0}.
        int[] maxFps = new int[]{0, 0};
        for (Iterator it = p.getSupportedPreviewFpsRange().iterator(); it.hasNext(); ) {
            int[] range = (int[]) it.next();
            if (range[1] > maxFps[1] || (range[0] > maxFps[0] && range[1] == maxFps[1])) {
                maxFps = range;
            }
        }
        return maxFps;
    }

    /**
     * Starts at 30 and is only ever raised by createCamera, so it ends up as the larger of 30 and
     * the best supported rate, carried across camera switches.
     */
    private int fpsMax = 30;

    private boolean createCamera(SurfaceHolder surfaceHolder, int cameraPosition) {
        try {
            this.cameraPosition = cameraPosition;
            mCamera = Camera.open(cameraPosition);
            parameters = mCamera.getParameters();

            List rates = parameters.getSupportedPreviewFrameRates();
            for (Iterator i = rates.iterator(); i.hasNext(); ) {
                Integer fps = (Integer) i.next();
                if (fpsMax < fps) {
                    fpsMax = fps;
                }
            }
            int[] range = determineMaximumSupportedFramerate(parameters);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraPosition, info);
            int rotation = info.orientation;
            // Example: a back camera with orientation 90 gives 90 when the display rotation is 0,
            // and 0 when the display is rotated 90.
            int degrees = (rotation - getDgree() + 360) % 360;
            parameters.setRotation(degrees);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPictureSize(width, height);
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFrameRate(fpsMax);
            parameters.setPreviewFpsRange(range[0], range[1]);
            mCamera.setParameters(parameters);
            int displayOrientation;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // 前置摄像头预览为镜像
                displayOrientation = (360 - (rotation + getDgree()) % 360) % 360;
            } else {
                displayOrientation = (rotation - getDgree() + 360) % 360;
            }
            mCamera.setDisplayOrientation(displayOrientation);
            mCamera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String errorStr = writer.toString();
            destroyCamera();
            if (mNewCachedThreadPool != null) {
                mNewCachedThreadPool.shutdownNow();
            }
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        // The front camera is always opened when a surface appears, whatever was showing before.
        createCamera(this.surfaceHolder, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Uses the stored holder; stopping a preview that has not started can throw, so that error
        // is ignored before the preview is re-attached and restarted.
        if (surfaceHolder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
        }
        try {
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releases the camera together with the surface; stopPreview also resets started.
        stopPreview();
        destroyCamera();
        surfaceView = null;
    }

    /**
     * Synchronized with stopPreview and destroyCamera. The base is pushed back by mRecordTime, so
     * with 12000 ms saved the timer resumes at 00:12.
     */
    public synchronized void startPreview() {
        if (mCamera != null && !started) {
            //显示直播时间
            mChronometer.setFormat("%s");
            mChronometer.setBase(SystemClock.elapsedRealtime() - mRecordTime);
            mChronometer.start();
            mSwitch.setBackground(getResources().getDrawable(R.mipmap.start_live));

            mCamera.startPreview();
            // The frame callback is attached only here, so frames reach the encoder only while
            // live.
            previewCallbackWithBuffer();
            if (cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) {
                //后置摄像头时自动对焦
                doAutoFocus();
            }
            started = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null) {
            //停止直播计时
            mChronometer.stop();
            // While live, saves the elapsed time so the next startPreview resumes from it.
            if (started) {
                mRecordTime = (SystemClock.elapsedRealtime() - mChronometer.getBase());
            }
            mSwitch.setBackground(getResources().getDrawable(R.mipmap.stop_live));

            mCamera.stopPreview();
            // Detaching the callback stops frames from reaching the encoder until the next
            // startPreview.
            mCamera.setPreviewCallbackWithBuffer(null);
            started = false;
        }
    }

    /**
     * Finds the first camera facing the other way, reopens it and restarts its preview. Frames are
     * re-attached only when live, so a paused session just shows the new preview. With no opposite
     * camera nothing is switched.
     */
    private void changeCamera() throws IOException {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    destroyCamera();
                    createCamera(surfaceHolder, i);

                    mCamera.startPreview();
                    if (mCamera != null && started) {
                        previewCallbackWithBuffer();
                    }
                    cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    break;
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    destroyCamera();
                    createCamera(surfaceHolder, i);
                    mCamera.startPreview();
                    if (mCamera != null && started) {
                        previewCallbackWithBuffer();
                    }

                    cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
                    break;
                }
            }
        }

        if (cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) {
            //后置摄像头时自动对焦
            doAutoFocus();
        }
    }

    /**
     * Each frame is handed to the encoder on mNewCachedThreadPool with the current cameraPosition,
     * keeping encoding off the camera callback thread; frames are dropped while mEncoder is null.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            if (data == null) {
                return;
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (mEncoder != null) {
                        mEncoder.startEncoder(data, camera, cameraPosition);
                    }
                    return null;
                }
            }.executeOnExecutor(mNewCachedThreadPool);
        }
    };

    private void previewCallbackWithBuffer() {
        int format = mCamera.getParameters().getPreviewFormat();
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        // Frame size = width * height * bits per pixel / 8, taken from the parameters the camera
        // actually accepted.
        preSize = size.width * size.height * ImageFormat.getBitsPerPixel(format) / 8;
        if (mPreBuffer == null) {
            mPreBuffer = new byte[preSize];
        }
        mCamera.addCallbackBuffer(mPreBuffer);
        mCamera.setPreviewCallbackWithBuffer(previewCallback);
    }

    /**
     * Runs one auto-focus pass; on success it switches to continuous-picture focus, and on failure
     * it stays in auto mode.
     */
    private void doAutoFocus() {
        //自动对焦
        parameters = mCamera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(parameters);
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    camera.cancelAutoFocus();
                    parameters = camera.getParameters();
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setParameters(parameters);
                }
            }
        });
    }

    /**
     * The callback is cleared before stopping and release errors are ignored; mCamera becomes
     * null, so repeated calls do nothing.
     */
    protected synchronized void destroyCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            try {
                mCamera.release();
            } catch (Exception e) {
            }
            mCamera = null;
        }
    }

    /**
     * Maps the display rotation constant to 0, 90, 180 or 270 degrees for the orientation math in
     * createCamera.
     */
    private int getDgree() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        return degrees;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.change_img:
                try {
                    changeCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.start_img:
                // Toggles live streaming only after the PC has accepted the mirror request.
                if (isCanLive) {
                    if (!started) {
                        startPreview();
                    } else {
                        stopPreview();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the shared LVSERVICE.DISCONNECT flag before the camera and streaming objects are
        // released.
        Constants.LVSERVICE.DISCONNECT = true;
        destroyCamera();
        if (mEncoder != null) {
            mEncoder.release();
        }
        if (mLiveVideoService != null) {
            mLiveVideoService.destory();
        }

        // The streaming thread is stopped before the pool is shut down.
        destroyThread();
        if (mNewCachedThreadPool != null) {
            mNewCachedThreadPool.shutdownNow();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent event) {
        switch (event.getType()) {
            case Constants.HEX.MIRROR_START_SUCCESS:
                mEncoder = new H264EncoderManager(this);
                mLiveVideoService = new LiveVideoService(mEncoder);
                mLiveVideoService.start();

                // The pool is created here, together with the encoder, before isCanLive enables
                // the button, so previewCallback always has an executor when frames start.
                mNewCachedThreadPool = Executors.newCachedThreadPool();
                isCanLive = true;
                break;
            case Constants.HEX.MIRROR_START_FAIL:
                T.showShort(this, getString(R.string.request_live_fail));
                finish();
                break;
            case Constants.HEX.MIRROR_STOP_FROM_PC:
                finish();
                break;
            // Reinitialises the encoder and reconnects the video channel; it only runs once live
            // is allowed, when mLiveVideoService has been created.
            case Constants.HEX.AGAIN__SLIDEORLIVE:
                if (isCanLive) {
                    // 重新初始化编码器
                    if (mEncoder != null) {
                        mEncoder.release();
                        mEncoder.initMediaCodec(this);
                    }
                    // 重连视频通道
                    mLiveVideoService.socketRelay();
                }
                break;
            // Opens LinkActivity without finishing this activity.
            case Constants.HEX.EXIT_FROM_PC:
                Intent intent = new Intent(this, LinkActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(LiveVideoEvent event) {
        switch (event.getType()) {
            // Type 1 shows the event message and closes the activity.
            case 1:
                T.showShort(this, event.getMsg());
                finish();
                break;
        }
    }

    /**
     * Once connected, the binder sends MIRROR_START, and the PC's reply comes back as a
     * ReceiveSuccessEvent handled above.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMyBinder = (SocketService.MyBinder) service;
            mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.MIRROR_START));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * 停止并销毁线程.
     */
    private void destroyThread() {
        // A running thread gets 500 ms before it is interrupted; the field is cleared in finally,
        // even if sleeping or interrupting fails.
        try {
            if (mLiveVideoService != null && Thread.State.RUNNABLE == mLiveVideoService.getState()) {
                try {
                    Thread.sleep(500);
                    mLiveVideoService.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLiveVideoService = null;
        }
    }
}
