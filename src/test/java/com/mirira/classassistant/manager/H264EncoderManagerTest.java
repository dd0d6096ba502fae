package com.mirira.classassistant.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H264EncoderManagerTest {
    private static final int W = 640, H = 480, SIZE = W * H * 3 / 2;
    private final List<byte[]> packets = new ArrayList<>();
    private H264EncoderManager encoder;
    private Camera camera;
    private byte[] frame;

    @Before
    public void setUp() {
        // An encoder that hands out its input unchanged, so the frame as the encoder got it can be read.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(SIZE, SIZE, (in, out) -> out.put(in)));
        encoder = new H264EncoderManager(RuntimeEnvironment.getApplication());
        encoder.setOnUpdateDataListener(packets::add);
        camera = Camera.open(0);
        // NV21: Y = x + y, then per 2x2 block V = 1, U = 2.
        frame = new byte[SIZE];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                frame[y * W + x] = (byte) (x + y);
            }
        }
        for (int i = W * H; i < SIZE; i += 2) {
            frame[i] = 1;
            frame[i + 1] = 2;
        }
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
    }

    /** Encodes the frame as the n-th (from 1); returns the packet's YUV after its EF EC + length head. */
    private ByteBuffer encode(int facing, int n) {
        encoder.startEncoder(frame, camera, facing);
        assertEquals(n, packets.size());
        ByteBuffer packet = ByteBuffer.wrap(packets.get(n - 1));
        assertEquals((byte) 0xEF, packet.get());
        assertEquals((byte) 0xEC, packet.get());
        assertEquals(SIZE, packet.getInt());
        assertEquals(6 + SIZE, packet.capacity());
        // The frame buffer goes back to the camera.
        assertSame(frame, shadowOf(camera).getAddedCallbackBuffers().get(n - 1));
        return packet.slice();
    }

    /**
     * Back camera: turned 90 degrees clockwise into a 480 x 640 picture; chroma as NV12, U before V.
     * Front camera: turned 270 degrees clockwise.
     */
    @Test
    public void framesAreTurnedForTheirCameraAsNv12() {
        ByteBuffer yuv = encode(Camera.CameraInfo.CAMERA_FACING_BACK, 1);
        // Output (col, row) comes from input (x = row, y = H - 1 - col).
        assertEquals((byte) (0 + H - 1), yuv.get(0));
        assertEquals((byte) (0 + 0), yuv.get(H - 1));
        assertEquals((byte) (5 + H - 1 - 7), yuv.get(5 * H + 7));
        assertArrayEquals(new byte[]{2, 1}, new byte[]{yuv.get(W * H), yuv.get(W * H + 1)});

        yuv = encode(Camera.CameraInfo.CAMERA_FACING_FRONT, 2);
        // Output (col, row) comes from input (x = W - 1 - row, y = col).
        assertEquals((byte) (W - 1), yuv.get(0));
        assertEquals((byte) (W - 1 - 5 + 7), yuv.get(5 * H + 7));
        assertArrayEquals(new byte[]{2, 1}, new byte[]{yuv.get(SIZE - 2), yuv.get(SIZE - 1)});
    }

    /** A frame that comes while the encoder is released (the PC's 0x60 restarts it) is dropped, its buffer given back. */
    @Test
    public void releasedEncoderDropsTheFrameButGivesTheBufferBack() {
        encoder.release();
        encoder.startEncoder(frame, camera, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(0, packets.size());
        assertSame(frame, shadowOf(camera).getAddedCallbackBuffers().get(0));
    }
}
