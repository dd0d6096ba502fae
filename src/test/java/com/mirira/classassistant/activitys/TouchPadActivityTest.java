/*
 * Checks the touch-pad screen against PcStandIn. The left and right buttons send CMD 0x16 press
 * and release frames, and the keyboard panel sends typed text as 0x09. The menu sends 0x18 and
 * 0x1F frames. Finger drags on the pad area go out as UDP 0x17 moves with whole-pixel deltas. The
 * test reuses touch from CourseWarePostilActivityTest and open and started from MainActivityTest.
 * The last two tests cover touches made before the service connects and the PC ending the session.
 */
package com.mirira.classassistant.activitys;

import static com.mirira.classassistant.activitys.CourseWarePostilActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TouchPadActivityTest {

    @Test
    public void buttonsTextMenuAndPointerReachThePc() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        TouchPadActivity pad = MainActivityTest.open(TouchPadActivity.class);

        View left = pad.findViewById(R.id.tv_touchpad_left);
        View right = pad.findViewById(R.id.tv_touchpad_right);
        // Row i holds button i's press and release payloads: left sends 01 01 then 01 02, and
        // right sends 02 01 then 02 02.
        String[][] presses = {{"01 01", "01 02"}, {"02 01", "02 02"}};
        View[] buttons = {left, right};
        for (int i = 0; i < 2; i++) {
            pc.mark();
            touch(buttons[i], MotionEvent.ACTION_DOWN, 5, 5);
            assertEquals("CMD 0x16 " + presses[i][0], pc.await("^CMD 0x16"));
            pc.mark();
            touch(buttons[i], MotionEvent.ACTION_UP, 5, 5);
            assertEquals("CMD 0x16 " + presses[i][1], pc.await("^CMD 0x16"));
        }

        // The menu item shows the keyboard panel. Sending with an empty field shows the input-null
        // toast.
        shadowOf(pad).clickMenuItem(R.id.action_touch_pad_keyboard);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.ll_touchpad_keyboard).getVisibility());
        pc.mark();
        pad.findViewById(R.id.tv_touchpad_send).performClick();
        assertEquals(pad.getString(R.string.notice_input_null), ShadowToast.getTextOfLatestToast());
        EditText input = pad.findViewById(R.id.edt_touchpad_input);
        // The leading and trailing spaces are trimmed, so the frame holds the 8 ASCII bytes of "Hi
        // there", not 10.
        input.setText(" Hi there ");
        pad.findViewById(R.id.tv_touchpad_send).performClick();
        // The first text frame after the empty try is the typed one: the empty one went nowhere.
        assertEquals("CMD 0x09 48 69 20 74 68 65 72 65", pc.await("^CMD 0x09"));
        // Sending a text clears the field and hides the panel again.
        assertEquals("", input.getText().toString());
        assertEquals(View.INVISIBLE, pad.findViewById(R.id.ll_touchpad_keyboard).getVisibility());

        // Close, switch and home are paired by index with the payloads 02, 01 and 03.
        int[] items = {R.id.action_touch_pad_close, R.id.action_touch_pad_switch, R.id.action_touch_pad_home};
        String[] payloads = {"02", "01", "03"};
        for (int i = 0; i < items.length; i++) {
            pc.mark();
            shadowOf(pad).clickMenuItem(items[i]);
            assertEquals("CMD 0x18 " + payloads[i], pc.await("^CMD 0x18"));
        }

        View area = pad.findViewById(R.id.view_touchpad_content);
        pc.mark();
        touch(area, MotionEvent.ACTION_DOWN, 10, 10);
        touch(area, MotionEvent.ACTION_MOVE, 12, 13);
        touch(area, MotionEvent.ACTION_MOVE, 30.8f, 25);
        touch(area, MotionEvent.ACTION_UP, 31, 20);
        // The press goes out with a zero delta.
        assertEquals("UDP 0x17 type=1 dx=0 dy=0", pc.await("^UDP 0x17 type=1"));
        // The first move is under 4 px and dropped; the next goes from the last point sent.
        // Its 0.8 px left over goes with the release, so the PC moves the finger's 21 px.
        assertEquals("UDP 0x17 type=2 dx=20 dy=15", pc.await("^UDP 0x17 type=2"));
        // The 20 px already sent put the PC at x = 30 (from 10) and y = 25. The release at 31, 20
        // therefore sends 1 and -5.
        assertEquals("UDP 0x17 type=3 dx=1 dy=-5", pc.await("^UDP 0x17 type=3"));

        shadowOf(pad).clickMenuItem(R.id.action_touch_pad_shutdown);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        pc.mark();
        // Confirming the shutdown sends 0x1F 02 and returns to LinkActivity.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("CMD 0x1F 02", pc.await("^CMD 0x1F"));
        assertEquals(LinkActivity.class.getName(), MainActivityTest.started(pad));
    }

    /** Touches before the service has connected go nowhere; once it has, they reach the PC. */
    @Test
    public void touchesBeforeTheServiceConnects() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        // Not yet visible: Robolectric has not yet run the posted connection.
        TouchPadActivity pad = Robolectric.buildActivity(TouchPadActivity.class).create().start().resume().get();
        View area = pad.findViewById(R.id.view_touchpad_content);
        touch(pad.findViewById(R.id.tv_touchpad_left), MotionEvent.ACTION_DOWN, 5, 5);
        touch(area, MotionEvent.ACTION_DOWN, 10, 10);
        // Idling runs the posted connection. Only the touch after it is awaited, and it must be
        // the first 0x17 seen after the mark.
        shadowOf(Looper.getMainLooper()).idle();
        pc.mark();
        touch(area, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("UDP 0x17 type=1 dx=0 dy=0", pc.await("^UDP 0x17"));
    }

    @Test
    public void thePcEndingTheSessionReturnsToLink() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        TouchPadActivity pad = MainActivityTest.open(TouchPadActivity.class);
        pc.send("cmd 5c");
        assertEquals(LinkActivity.class.getName(), MainActivityTest.started(pad));
    }
}
