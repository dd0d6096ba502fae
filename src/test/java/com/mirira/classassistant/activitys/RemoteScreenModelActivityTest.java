/*
 * Tests the mirror-mode screen RemoteScreenModelActivity with PcStandIn. The PC row sends CMD 0x02
 * and starts RemoteScreenH264TextureActivity, whose packets are recorded by a shadow decoder. The
 * phone row sends 0x22 and asks for screen capture, and a mirror_stop intent sends 0x23.
 * recordDecodedFrames is called before the player is built, so the "video/avc" decoder it installs
 * is in place when the screen asks for one.
 */
package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v7.app.AlertDialog;
import android.view.TextureView;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreenModelActivityTest {

    /** A "video/avc" decoder for the host that keeps every packet it is given. */
    public static List<byte[]> recordDecodedFrames() {
        // The list is synchronized because the test polls its size while packets are being added.
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Each input packet is copied whole into the list and echoed unchanged to
                        // the output buffer. The two 4096 values size the codec's buffers.
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        frames.add(frame);
                        out.put(frame);
                    }
                }));
        return frames;
    }

    /** Before the service has connected, a row tap does nothing and back leaves. */
    @Test
    public void beforeTheServiceConnectsARowTapWaitsAndBackLeaves() {
        PcStandIn.get().pointAppAtIt();
        Application app = RuntimeEnvironment.getApplication();
        // Declaring SocketService unbindable makes the bind fail, so the service never connects
        // during this test.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SocketService.class));
        RemoteScreenModelActivity model = Robolectric.buildActivity(RemoteScreenModelActivity.class).setup().get();
        // The tap must neither start a screen nor throw. Only the finish after back is checked.
        model.findViewById(R.id.ll_remote_screen_pc).performClick();
        model.onBackPressed();
        assertTrue(model.isFinishing());
    }

    @Test
    public void pcRowShowsThePcScreenAndLeavingTellsThePc() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        List<byte[]> frames = recordDecodedFrames();
        // The decoder is installed before the screen opens.
        RemoteScreenModelActivity model = MainActivityTest.open(RemoteScreenModelActivity.class);

        pc.mark();
        model.findViewById(R.id.ll_remote_screen_pc).performClick();
        pc.await("^CMD 0x02$");
        Intent screen = MainActivityTest.next(model);
        assertEquals(RemoteScreenH264TextureActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(1, screen.getByteExtra("mirror_mode", (byte) 0));

        ActivityController<RemoteScreenH264TextureActivity> player = Robolectric.buildActivity(RemoteScreenH264TextureActivity.class, screen).setup();
        // The view system reports the texture once it is drawn; the host draws nothing.
        TextureView texture = player.get().findViewById(R.id.surfaceView_play);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1366, 768);
        pc.await("H264 sent 5");
        // await covers the sending side; this wait covers the decoding side, by waiting until five
        // packets have been recorded.
        PcStandIn.waitUntil(() -> frames.size() == 5);
        assertEquals(0x67, frames.get(0)[4]);
        assertEquals(0x65, frames.get(2)[4]);

        pc.mark();
        // Tearing the player down sends 0x0A with no payload.
        player.pause().stop().destroy();
        pc.await("^CMD 0x0A$");
    }

    @Test
    public void phoneRowAsksThePcThenForScreenCaptureAndStartsTheMirror() {
        PcStandIn pc = PcStandIn.get();
        SocketService.MyBinder binder = pc.logIn();
        Activity activity = MainActivityTest.open(RemoteScreenModelActivity.class);

        pc.mark();
        activity.findViewById(R.id.tv_remote_screen_mobile_quality).performClick();
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third quality item, index 2, sends 0x20 03 and stores 2 under mirror_quality_mobile.
        // The 1 is the default that the check would read back if nothing had been stored.
        quality.getListView().performItemClick(null, 2, 2);
        pc.await("^CMD 0x20 03$");
        assertEquals(2, SPUtil.get(activity, "mirror_quality_mobile", 1));

        pc.mark();
        activity.findViewById(R.id.ll_remote_screen_mobile).performClick();
        pc.await("^CMD 0x22$");
        ShadowActivity shadow = shadowOf(activity);
        // The capture request comes as a start for result with request code 1, after 0x22 has gone
        // out.
        PcStandIn.waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(1, capture.requestCode);

        // The user allows the capture. The host's answer carries no MediaProjection, so the
        // recorder cannot draw the screen: the service ends the mirror and tells the PC.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        pc.await("^CMD 0x23$");
        // The wait passes once the binder reports no mirror link.
        PcStandIn.waitUntil(() -> !binder.isMirrorLink());
    }

    @Test
    public void theNotificationsStopIntentStopsTheMirrorOnlyOnce() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), RemoteScreenModelActivity.class);
        stop.putExtra("mirror_stop", true);

        pc.mark();
        // Opening the screen with mirror_stop set to true sends 0x23 as soon as the screen is set
        // up.
        ActivityController<RemoteScreenModelActivity> model = Robolectric.buildActivity(RemoteScreenModelActivity.class, stop).setup();
        pc.await("^CMD 0x23$");
        // Coming back binds again: the quality goes out again, the stop must not.
        model.pause().stop().start().resume();
        pc.mark();
        model.get().findViewById(R.id.ll_remote_screen_pc).performClick();
        // The pattern accepts either 0x23 or 0x02. Getting 0x02 first shows that the restart did
        // not send the stop again.
        assertEquals("CMD 0x02", pc.await("^CMD 0x(23|02)$"));
    }
}
