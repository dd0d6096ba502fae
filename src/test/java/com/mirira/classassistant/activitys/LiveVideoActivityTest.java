/*
 * Tests the live camera screen, which streams the phone camera to the PC. setUp registers two
 * cameras and a video/avc encoder that emits six bytes per frame, so the PC's packet and byte
 * counts can be predicted. open() starts the screen from MainActivity, fires the surface callbacks
 * and waits for CMD 0x22. awaitVideoChannel() then waits for the service's socket, and frame()
 * feeds one preview buffer and checks both the PC's counts and the buffer's return to the camera.
 * The tests cover streaming, the PC's restart and end commands, leaving early, going to the
 * background and returning, and a refused request.
 */
package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.vilyever.socketclientnew.SocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoActivityTest {
    /**
     * One 640x480 frame at 1.5 bytes per pixel: 640*480*3/2 = 460800 bytes, the size every camera
     * buffer must have.
     */
    private static final int FRAME_SIZE = 640 * 480 * 3 / 2;
    private PcStandIn pc;

    @Before
    public void setUp() {
        pc = PcStandIn.get();
        pc.logIn();
        // Back camera at id 0 facing 90 degrees, front camera at id 1 facing 270.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Robolectric's codec copies input to output; this one hands out a small NAL unit per frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_SIZE, 64,
                (in, out) -> out.put(new byte[]{0, 0, 0, 1, 0x65, in.get(0)})));
    }

    @After
    public void tearDown() {
        // Clears the registered encoder so the next test's setUp adds it afresh.
        ShadowMediaCodec.clearCodecs();
    }

    /** MainActivity's live tile opens the screen; the camera's surface comes up; the screen asks the PC. */
    private ActivityController<LiveVideoActivity> open() {
        MainActivity main = MainActivityTest.open(MainActivity.class);
        main.findViewById(R.id.ll_main_live).performClick();
        // Marked before the screen is built, so the CMD 0x22 it sends on start is awaited.
        pc.mark();
        ActivityController<LiveVideoActivity> controller =
                Robolectric.buildActivity(LiveVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SurfaceView surface = controller.get().findViewById(R.id.SurfaceViewPlay);
        // surfaceCreated is fired on each callback the holder registered; after this the screen
        // holds an open camera, as the background test relies on.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        pc.await("^CMD 0x22$");
        return controller;
    }

    /** Waits until the video channel to the PC is up. */
    private static void awaitVideoChannel(LiveVideoActivity activity) {
        // Two waits: the service field is set first, and its socket client is created and
        // connected only later.
        PcStandIn.waitUntil(() -> ReflectionHelpers.getField(activity, "mLiveVideoService") != null);
        Object service = ReflectionHelpers.getField(activity, "mLiveVideoService");
        PcStandIn.waitUntil(() -> ReflectionHelpers.getField(service, "mSocketClient") != null
                && ((SocketClient) ReflectionHelpers.getField(service, "mSocketClient")).isConnected());
    }

    /** A camera frame, fed in the buffer the camera holds, reaches the PC as the n-th packet of this connection. */
    private void frame(Camera camera, int n, int sent) {
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        // The most recently added buffer is the one the camera holds for the next frame.
        byte[] frame = buffers.get(buffers.size() - 1);
        assertEquals(FRAME_SIZE, frame.length);
        shadowOf(camera).invokePreviewCallback(frame);
        // Each frame becomes one six-byte packet, so after the third frame of a connection the PC
        // reports packets=3 bytes=18.
        pc.await("^LIVE packets=" + n + " bytes=" + 6 * n + "$");
        // The encoder gives the one frame buffer back to the camera for the next frame.
        PcStandIn.waitUntil(() -> shadowOf(camera).getAddedCallbackBuffers().size() == sent + 1);
        // assertSame shows the buffer is reused, not replaced. sent counts the frames this camera
        // has processed, so after frame k the list has k+1 entries, with the buffer at index k.
        assertSame(frame, shadowOf(camera).getAddedCallbackBuffers().get(sent));
    }

    @Test
    public void cameraFramesReachThePcEncoded() {
        ActivityController<LiveVideoActivity> controller = open();
        LiveVideoActivity activity = controller.get();
        awaitVideoChannel(activity);
        // The start image toggles: the first tap starts the preview and the second stops it.
        activity.findViewById(R.id.start_img).performClick();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Three frames on one connection give packet counts 1, 2, 3 and buffer lists of 2, 3 and 4
        // entries.
        for (int i = 1; i <= 3; i++) {
            frame(camera, i, i);
        }
        activity.findViewById(R.id.start_img).performClick();
        assertFalse(shadowOf(camera).isPreviewing());
        controller.pause().stop().destroy();
    }

    /** The PC's 0x60 restarts encoder and connection, and frames go on; its 0x5F ends the screen. */
    @Test
    public void pcRestartsAndEndsTheStream() {
        ActivityController<LiveVideoActivity> controller = open();
        LiveVideoActivity activity = controller.get();
        awaitVideoChannel(activity);
        activity.findViewById(R.id.start_img).performClick();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        frame(camera, 1, 1);

        // The codec object is kept so the restart shows up as a new instance in mMediaCodec.
        Object encoder = ReflectionHelpers.getField(activity, "mEncoder");
        Object codec = ReflectionHelpers.getField(encoder, "mMediaCodec");
        pc.mark();
        pc.send("cmd 60");
        PcStandIn.waitUntil(() -> ReflectionHelpers.getField(encoder, "mMediaCodec") != codec);
        awaitVideoChannel(activity);
        // The new connection counts from packet 1 again while the camera's buffer list keeps
        // growing, hence n=1 and sent=2.
        frame(camera, 1, 2);

        // cmd 5F makes the screen finish.
        pc.send("cmd 5F");
        PcStandIn.waitUntil(activity::isFinishing);
    }

    /** Leaving the screen before the service has connected closes it without a crash. */
    @Test
    public void leavingBeforeTheServiceConnects() {
        // Built without an Intent and never resumed; the test passes when create through destroy
        // throws nothing.
        Robolectric.buildActivity(LiveVideoActivity.class).create().start().stop().destroy();
    }

    /** Going to the background lets the camera go; on return a new one is opened and goes live. */
    @Test
    public void backgroundReleasesTheCameraAndReturnReopensIt() {
        ActivityController<LiveVideoActivity> controller = open();
        LiveVideoActivity activity = controller.get();
        Camera first = ReflectionHelpers.getField(activity, "mCamera");
        SurfaceView surface = activity.findViewById(R.id.SurfaceViewPlay);
        controller.pause().stop();
        // The surface is destroyed by hand after stop, and that releases the first camera.
        activity.surfaceDestroyed(surface.getHolder());
        assertTrue(shadowOf(first).isReleased());
        controller.restart().resume();
        // A fresh surfaceCreated opens a second camera instance.
        activity.surfaceCreated(surface.getHolder());
        Camera second = ReflectionHelpers.getField(activity, "mCamera");
        assertFalse(shadowOf(second).isReleased());
        // The test waits for isCanLive before tapping start.
        PcStandIn.waitUntil(() -> ReflectionHelpers.getField(activity, "isCanLive"));
        activity.findViewById(R.id.start_img).performClick();
        assertTrue(shadowOf(second).isPreviewing());
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedLiveShowsRequestLiveFail() {
        // The PC is told before opening to answer CMD 0x22 with 01; the screen then finishes with
        // the request-failed toast.
        pc.send("answer 22 01");
        ActivityController<LiveVideoActivity> controller = open();
        PcStandIn.waitUntil(() -> controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.request_live_fail), ShadowToast.getTextOfLatestToast());
    }
}
