/*
 * One shared decoder, built lazily through a holder class, renders H.264 packets straight to a
 * Surface. init first tears down any earlier codec, and the new codec is published only after
 * start. Because onFrame copies the field once, it sees either a running codec or none. Each
 * onFrame call queues at most one packet, then drains every ready output frame to the surface.
 */
package com.mirira.classassistant.manager;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.mirira.classassistant.constants.Constants;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the PC's H.264 stream onto a surface. init gives the decoder its surface, onFrame feeds it
 * one packet at a time (from ComputerScreenService's reader thread). The two timeouts are the
 * MediaCodec dequeue timeouts in microseconds (negative waits without limit).
 */
public class H264DecoderManager {
    private static final String MIME_TYPE = Constants.CONFIG.VIDEO_MIME;
    /**
     * Used only to space presentation times: packet n gets n * 1000000 / 15 microseconds, e.g.
     * packet 3 gets 200000.
     */
    private static final int FRAME_RATE = 15;

    private static class Holder {
        private static final H264DecoderManager instance = new H264DecoderManager();
    }

    public static H264DecoderManager getInstance() {
        return Holder.instance;
    }

    /**
     * Volatile so the reader thread sees a codec set or cleared by init or destory on another
     * thread.
     */
    private volatile MediaCodec mMediaCodec;
    private volatile long mInputBufferTimeout = 100;
    private volatile long mOutputBufferTimeout = 0;
    private long mFrameCount = 0;

    private H264DecoderManager() {
    }

    public void init(Surface surface, int width, int height) {
        destory();
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(MIME_TYPE);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            codec.configure(format, surface, null, 0);
            codec.start();
            mFrameCount = 0;
            mMediaCodec = codec;
        } catch (IOException e) {
            Logger.e("H264DecoderManager init: " + e.getMessage());
        }
    }

    public void onFrame(byte[] buf, int offset, int length) {
        MediaCodec codec = mMediaCodec;
        if (codec == null) return;
        try {
            // If no input buffer frees within the timeout, the packet is dropped, but the output
            // is still drained below.
            int inIndex = codec.dequeueInputBuffer(mInputBufferTimeout);
            if (inIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffers()[inIndex];
                inputBuffer.clear();
                inputBuffer.put(buf, offset, length);
                // The counter advances only for packets actually queued, so dropped packets leave
                // no gap in timestamps.
                codec.queueInputBuffer(inIndex, 0, length, mFrameCount++ * 1000000 / FRAME_RATE, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outIndex = codec.dequeueOutputBuffer(info, mOutputBufferTimeout);
            // Only the first dequeue waits. This loop uses a 0 timeout and ends when nothing is
            // ready. Negative codes such as format changes are skipped, and each real buffer is
            // released with render true so it is drawn.
            while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outIndex >= 0) {
                    codec.releaseOutputBuffer(outIndex, true);
                }
                outIndex = codec.dequeueOutputBuffer(info, 0);
            }
        } catch (IllegalStateException e) {
            // The decoder was released (destory or a new init) while this frame was on its way.
            Logger.e("H264DecoderManager onFrame: " + e.getMessage());
        }
    }

    public void setInputBufferTimeout(long timeoutUs) {
        mInputBufferTimeout = timeoutUs;
    }

    public void setOutputBufferTimeout(long timeoutUs) {
        mOutputBufferTimeout = timeoutUs;
    }

    public void destory() {
        // Clears the field before stopping, so an onFrame call that starts afterwards gets null.
        // One already holding the codec hits the IllegalStateException handled there.
        MediaCodec codec = mMediaCodec;
        mMediaCodec = null;
        if (codec != null) {
            codec.stop();
            codec.release();
        }
    }
}
