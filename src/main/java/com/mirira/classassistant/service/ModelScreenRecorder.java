package com.mirira.classassistant.service;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.ProjectionEvent;
import com.orhanobut.logger.Logger;
import com.vilyever.socketclientnew.SocketClient;
import com.vilyever.socketclientnew.helper.SocketClientDelegate;
import com.vilyever.socketclientnew.helper.SocketPacketHelper;
import com.vilyever.socketclientnew.helper.SocketResponsePacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Mirrors the phone's screen to the PC: the MediaProjection draws the screen into a VirtualDisplay
 * whose surface is the input of an H.264 encoder, and each encoded packet goes to the PC on the
 * live-video channel as LiveVideoService sends the camera (TCP 55005 at Constants.PCIP.GETPCIP,
 * EF EC + int32 length + H.264 bytes). The codec configuration (SPS/PPS) is sent again in front of
 * every key frame: the encoder may give it out before the connection is up, and the PC needs it to decode.
 * When the projection is stopped by the system, the link to the PC is lost for good, or recording
 * fails, a ProjectionEvent of type 1 tells SocketService to end the mirror.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ModelScreenRecorder extends Thread {
    private static final String TAG = "ModelScreenRecorder";
    private static final String MIME_TYPE = Constants.CONFIG.VIDEO_MIME; // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 15;
    private static final int IFRAME_INTERVAL = 10; // 10 seconds between I-frames
    private static final int TIMEOUT_US = 10000;
    private static final int TCP_PORT = 55005;
    private static final byte[] HEARDER_DATA = new byte[]{(byte) 0xEF, (byte) 0xEC};

    private volatile int mWidth;
    private volatile int mHeight;
    private int mBitRate;
    private int mDpi;
    private MediaProjection mMediaProjection;
    private MediaCodec mEncoder;
    private Surface mSurface;
    private VirtualDisplay mVirtualDisplay;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private AtomicBoolean mRestarting = new AtomicBoolean(false);
    private SocketClient mSocketClient;
    private int time_out_count = 0;
    private byte[] mConfig;

    private MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            EventBus.getDefault().post(new ProjectionEvent(1));
        }
    };

    public ModelScreenRecorder(int width, int height, int bitrate, int dpi, MediaProjection mp) {
        super(TAG);
        mWidth = width;
        mHeight = height;
        mBitRate = bitrate;
        mDpi = dpi;
        mMediaProjection = mp;
    }

    /** Stops recording at once; the callers always pass true. */
    public final void quit(boolean quitNow) {
        mQuit.set(true);
        // Taken off at once, so that stopping the projection right after this ends no second mirror.
        if (mMediaProjection != null) mMediaProjection.unregisterCallback(mProjectionCallback);
    }

    /** The screen changed size (rotation): the recording thread rebuilds the encoder at that size. */
    public void restart(int width, int height) {
        mWidth = width;
        mHeight = height;
        mRestarting.set(true);
    }

    @Override
    public void run() {
        try {
            initTcpClient();
            prepareEncoder();
            mMediaProjection.registerCallback(mProjectionCallback, new Handler(Looper.getMainLooper()));
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG + "-display", mWidth, mHeight, mDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
            Logger.e(TAG + " created virtual display: " + mVirtualDisplay);
            recordVirtualDisplay();
        } catch (Exception e) {
            Logger.e(TAG + " recording failed: " + e);
            if (!mQuit.get()) EventBus.getDefault().post(new ProjectionEvent(1));
        } finally {
            release();
        }
    }

    private void initTcpClient() {
        mSocketClient = new SocketClient();
        mSocketClient.getAddress().setRemoteIP(Constants.PCIP.GETPCIP);
        mSocketClient.getAddress().setRemotePort(TCP_PORT + "");
        mSocketClient.getAddress().setConnectionTimeout(15 * 1000);
        mSocketClient.setCharsetName("UTF-8");
        mSocketClient.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadByLength);
        mSocketClient.getSocketPacketHelper().setReceiveHeaderData(HEARDER_DATA);
        mSocketClient.getSocketPacketHelper().setReceivePacketLengthDataLength(4);
        mSocketClient.getSocketPacketHelper().setReceivePacketDataLengthConvertor(new SocketPacketHelper.ReceivePacketDataLengthConvertor() {
            @Override
            public int obtainReceivePacketDataLength(SocketPacketHelper socketPacketHelper, byte[] headerData) {
                return ByteBuffer.wrap(headerData).getInt();
            }
        });
        mSocketClient.getSocketPacketHelper().setSendTimeout(30000);
        mSocketClient.getSocketPacketHelper().setSendTimeoutEnabled(true);
        mSocketClient.getSocketPacketHelper().setSendSegmentLength(1024);
        mSocketClient.getSocketPacketHelper().setSendSegmentEnabled(true);
        mSocketClient.registerSocketClientDelegate(new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                time_out_count = 0;
                Logger.e(TAG + " onConnected " + Constants.PCIP.GETPCIP);
            }

            @Override
            public void onDisconnected(SocketClient client) {
                Logger.e(TAG + " onDisconnected");
                if (mQuit.get()) return;
                // Reconnect unless this was the third loss in a row; then the mirror ends.
                time_out_count++;
                if (time_out_count < 3) {
                    client.connect();
                } else {
                    EventBus.getDefault().post(new ProjectionEvent(1));
                }
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
            }
        });
        mSocketClient.connect();
    }

    private void prepareEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    private void recordVirtualDisplay() throws IOException {
        while (!mQuit.get()) {
            if (mRestarting.getAndSet(false)) {
                mVirtualDisplay.setSurface(null);
                releaseEncoder();
                prepareEncoder();
                mVirtualDisplay.resize(mWidth, mHeight, mDpi);
                mVirtualDisplay.setSurface(mSurface);
            }
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index < 0) continue;
            ByteBuffer encoded = mEncoder.getOutputBuffer(index);
            byte[] data = new byte[mBufferInfo.size];
            encoded.position(mBufferInfo.offset);
            encoded.get(data);
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mConfig = data;
            } else if (data.length > 0) {
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && mConfig != null) {
                    byte[] withConfig = new byte[mConfig.length + data.length];
                    System.arraycopy(mConfig, 0, withConfig, 0, mConfig.length);
                    System.arraycopy(data, 0, withConfig, mConfig.length, data.length);
                    data = withConfig;
                }
                sendData(data);
            }
            mEncoder.releaseOutputBuffer(index, false);
        }
    }

    /** One packet as the PC reads it: EF EC, the length as int32 BE, the H.264 bytes. */
    private void sendData(byte[] h264) {
        if (mSocketClient == null || !mSocketClient.isConnected()) return;
        byte[] packet = ByteBuffer.allocate(HEARDER_DATA.length + 4 + h264.length)
                .put(HEARDER_DATA).putInt(h264.length).put(h264).array();
        mSocketClient.sendData(packet);
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                Logger.e(TAG + " encoder was not running: " + e.getMessage());
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    private void release() {
        mQuit.set(true);
        if (mMediaProjection != null) mMediaProjection.unregisterCallback(mProjectionCallback);
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        releaseEncoder();
        if (mSocketClient != null) {
            mSocketClient.disconnect();
            mSocketClient = null;
        }
    }
}
