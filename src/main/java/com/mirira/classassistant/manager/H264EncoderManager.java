package com.mirira.classassistant.manager;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.mirira.classassistant.constants.Constants;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the camera's NV21 preview frames to H.264 and hands each encoder output, framed as the
 * PC reads it (EF EC, int32 big-endian length, the bytes), to the listener.
 */
public class H264EncoderManager {
    private static final byte[] HEADER_DATA = new byte[]{(byte) 0xEF, (byte) 0xEC};
    /**
     * LiveVideoActivity's preview size. Frames are turned upright for the portrait screen, so the
     * encoder is HEIGHT wide and WIDTH high.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = WIDTH * HEIGHT * 3;
    private static final int IFRAME_INTERVAL = 1;
    private static final int TIMEOUT_US = 10000;

    private MediaCodec mMediaCodec;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private final byte[] mYuv = new byte[WIDTH * HEIGHT * 3 / 2];
    private volatile OnUpdateDataListener mOnUpdateDataListener;

    public interface OnUpdateDataListener {
        void update(byte[] outData);
    }

    public H264EncoderManager(Context context) {
        initMediaCodec(context);
    }

    public void setOnUpdateDataListener(OnUpdateDataListener onUpdateDataListener) {
        mOnUpdateDataListener = onUpdateDataListener;
    }

    public synchronized void initMediaCodec(Context context) {
        MediaFormat format = MediaFormat.createVideoFormat(Constants.CONFIG.VIDEO_MIME, HEIGHT, WIDTH);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        try {
            mMediaCodec = MediaCodec.createEncoderByType(Constants.CONFIG.VIDEO_MIME);
        } catch (IOException e) {
            Logger.e("H264EncoderManager: no encoder " + e.getMessage());
            return;
        }
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
    }

    /**
     * Encodes one frame (frames may arrive from several pool threads, one at a time since the
     * camera has one buffer) and gives the buffer back to the camera for the next frame.
     */
    public synchronized void startEncoder(byte[] nv21, Camera camera, int facing) {
        try {
            if (mMediaCodec != null) {
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotate270ToNV12(nv21, mYuv);
                } else {
                    rotate90ToNV12(nv21, mYuv);
                }
                encode(mYuv);
            }
        } finally {
            try {
                camera.addCallbackBuffer(nv21);
            } catch (RuntimeException e) {
                // Released meanwhile (camera switched or screen closed): the next camera gets its own buffer.
                Logger.e("H264EncoderManager: camera released " + e.getMessage());
            }
        }
    }

    private void encode(byte[] yuv) {
        int inIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex >= 0) {
            ByteBuffer input = mMediaCodec.getInputBuffer(inIndex);
            input.clear();
            input.put(yuv);
            mMediaCodec.queueInputBuffer(inIndex, 0, yuv.length, System.nanoTime() / 1000, 0);
        }
        int outIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
        while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex >= 0) {
                ByteBuffer output = mMediaCodec.getOutputBuffer(outIndex);
                byte[] packet = new byte[HEADER_DATA.length + 4 + mBufferInfo.size];
                ByteBuffer.wrap(packet).put(HEADER_DATA).putInt(mBufferInfo.size);
                output.position(mBufferInfo.offset);
                output.get(packet, HEADER_DATA.length + 4, mBufferInfo.size);
                mMediaCodec.releaseOutputBuffer(outIndex, false);
                OnUpdateDataListener listener = mOnUpdateDataListener;
                if (listener != null) {
                    listener.update(packet);
                }
            }
            outIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
        }
    }

    /**
     * Back camera (sensor turned 90 degrees): turns the frame 90 degrees clockwise and writes it
     * as NV12 (U before V), the encoder's semi-planar input.
     */
    private static void rotate90ToNV12(byte[] nv21, byte[] out) {
        int i = 0;
        for (int x = 0; x < WIDTH; x++) {
            for (int y = HEIGHT - 1; y >= 0; y--) {
                out[i++] = nv21[y * WIDTH + x];
            }
        }
        int uv = WIDTH * HEIGHT;
        for (int x = 0; x < WIDTH; x += 2) {
            for (int y = HEIGHT / 2 - 1; y >= 0; y--) {
                out[i++] = nv21[uv + y * WIDTH + x + 1];
                out[i++] = nv21[uv + y * WIDTH + x];
            }
        }
    }

    /**
     * Front camera (sensor turned 270 degrees): turns the frame 270 degrees clockwise, as NV12.
     */
    private static void rotate270ToNV12(byte[] nv21, byte[] out) {
        int i = 0;
        for (int x = WIDTH - 1; x >= 0; x--) {
            for (int y = 0; y < HEIGHT; y++) {
                out[i++] = nv21[y * WIDTH + x];
            }
        }
        int uv = WIDTH * HEIGHT;
        for (int x = WIDTH - 2; x >= 0; x -= 2) {
            for (int y = 0; y < HEIGHT / 2; y++) {
                out[i++] = nv21[uv + y * WIDTH + x + 1];
                out[i++] = nv21[uv + y * WIDTH + x];
            }
        }
    }

    public synchronized void release() {
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }
}
