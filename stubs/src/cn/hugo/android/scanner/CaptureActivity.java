// Stand-in for the QR scanner library's CaptureActivity: shows the back camera's preview in a SurfaceView
// and decodes its NV21 preview frames with zxing, one at a time off the main thread. The first QR code
// read ends the screen with RESULT_OK and the String extra "result" = the code's text; leaving it, or
// no camera to open, ends it with RESULT_CANCELED.
package cn.hugo.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /** A frame is being decoded: later frames are skipped until it is done. */
    private volatile boolean mDecoding;
    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The first back camera, as Camera.open() picks; else camera 0.
            Camera.CameraInfo info = new Camera.CameraInfo();
            int id = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            Camera.getCameraInfo(id, info);
            mCamera = Camera.open(id);
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? (info.orientation - degrees + 360) % 360 : (360 - (info.orientation + degrees) % 360) % 360);
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mPreviewWidth = parameters.getPreviewSize().width;
            mPreviewHeight = parameters.getPreviewSize().height;
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            // No camera, or it is in use.
            releaseCamera();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mDecoding || mDone) {
            return;
        }
        mDecoding = true;
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        mDecoder.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mDone) {
                                mDone = true;
                                setResult(RESULT_OK, new Intent().putExtra("result", text));
                                finish();
                            }
                        }
                    });
                } catch (ReaderException e) {
                    // No QR code in this frame.
                } finally {
                    mDecoding = false;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        mDecoder.shutdownNow();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
