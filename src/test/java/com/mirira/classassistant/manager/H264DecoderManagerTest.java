/*
 * Checks that H264DecoderManager passes each packet's payload, found from an offset and a length,
 * to the decoder only between init and destory, and that a second init on a new surface keeps
 * decoding. Decoded frames are collected by the recorder from RemoteScreenModelActivityTest.
 */
package com.mirira.classassistant.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.mirira.classassistant.activitys.RemoteScreenModelActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H264DecoderManagerTest {

    @Test
    public void everyPacketReachesTheDecoderOnlyWhileItHasASurface() {
        List<byte[]> frames = RemoteScreenModelActivityTest.recordDecodedFrames();
        H264DecoderManager decoder = H264DecoderManager.getInstance();
        // With offset 1 and length 6, the leading and trailing 9 are left out, so the decoder gets
        // bytes 1 to 6.
        byte[] packet = {9, 0, 0, 0, 1, 0x41, (byte) 0x9A, 9};

        decoder.destory();
        // Before init (or after destory), packets are dropped.
        decoder.onFrame(packet, 1, 6);
        assertEquals(0, frames.size());

        decoder.init(new Surface(new SurfaceTexture(0)), 1366, 768);
        // More packets than the decoder has buffers: each decoded picture must be handed back.
        for (int i = 0; i < 40; i++) {
            decoder.onFrame(packet, 1, 6);
        }
        assertEquals(40, frames.size());
        // The last frame is exactly the six-byte slice, without the 9s around it.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9A}, frames.get(39));

        // A new surface (the screen came back) gets a fresh decoder.
        decoder.init(new Surface(new SurfaceTexture(0)), 1366, 768);
        decoder.onFrame(packet, 1, 6);
        assertEquals(41, frames.size());

        decoder.destory();
        decoder.onFrame(packet, 1, 6);
        // After destory, the count stays at 41.
        assertEquals(41, frames.size());
    }
}
