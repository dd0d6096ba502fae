package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreenH264TextureActivityTest {

    /** The floating ball the screen puts over everything (an overlay window of the app). */
    public static View floatBall() {
        // The ball is in a window added through the application's WindowManager, not in the
        // activity's view tree, so it is searched for among the views the shadow holds.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // The ball is found by being an ImageView whose content description is "Menu". If no
            // such view was added the method returns null, and callers then fail when they use it.
            if (view instanceof ImageView && "Menu".contentEquals(view.getContentDescription())) return view;
        }
        return null;
    }

    private static void touch(View view, int action, float fx, float fy) {
        // Places a single-pointer event at a fraction of the view's size, so 0.25, 0.5 on a 400 x
        // 800 view lands at 100, 400. The PC side sees those same fractions.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() * fx, view.getHeight() * fy, 0));
    }

    /** One event with a pointer (ids 0, 1, ...) at each x, y pair, in pixels. */
    static void touches(View view, int action, float... xy) {
        // The pointer count is xy.length / 2, so an odd trailing value is dropped. Pointer ids
        // follow array order, starting at 0.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // For POINTER_DOWN and POINTER_UP, the caller must put the pointer index into the action,
        // as the pinch test does with its shifted index.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float scale(TextureView view) {
        float[] values = new float[9];
        // getTransform(null) returns a new copy of the matrix. Index 0 of its values is the x
        // scale, which is read as the zoom.
        view.getTransform(null).getValues(values);
        return values[0];
    }

    private static View row(RecyclerView rows, int position) {
        // Measuring and laying out by hand at 480 x 1600 makes the RecyclerView create and bind
        // its rows, so the view-holder lookup finds the row. A position outside the laid-out rows
        // returns null and throws here.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the float ball, which opens the postil menu, and returns the menu's row. */
    static View menuRow(int position) {
        View ball = floatBall();
        // A down followed by an up at the ball's centre counts as a tap. The idle then lets the
        // menu dialog show before it is read.
        touch(ball, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(ball, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        return row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rcv_menu), position);
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void touchesAndThePostilMenuReachThePc() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        pc.await("UDP probe");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteScreenH264TextureActivity.class);
        intent.putExtra("mirror_mode", (byte) 1);
        ActivityController<RemoteScreenH264TextureActivity> controller = Robolectric.buildActivity(RemoteScreenH264TextureActivity.class, intent).setup();
        View screen = controller.get().findViewById(R.id.surfaceView_play);

        pc.mark();
        // A press a quarter of the way across and half way down shows as type=1 with x=0.2500
        // y=0.5000, and the release shows as type=3.
        touch(screen, MotionEvent.ACTION_DOWN, 0.25f, 0.5f);
        pc.await("UDP 0xFE type=1 x=0.2500 y=0.5000");
        touch(screen, MotionEvent.ACTION_UP, 0.25f, 0.5f);
        pc.await("UDP 0xFE type=3 x=0.2500 y=0.5000");

        // One tap on row 0 sends 0x06 01 01 03. Row 4 sends 0x08 with 01 on a click and 02 on a
        // long click.
        menuRow(0).performClick();
        pc.await("^CMD 0x06 01 01 03$");
        menuRow(4).performClick();
        pc.await("^CMD 0x08 01$");
        menuRow(4).performLongClick();
        pc.await("^CMD 0x08 02$");

        // While row 5's spotlight is on, touches go out as 0x1A instead of 0xFE. The release
        // pattern leaves its coordinates unchecked.
        menuRow(5).performClick();
        pc.await("^CMD 0x0F 01$");
        touch(screen, MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
        pc.await("UDP 0x1A type=1 x=0.5000 y=0.2500");
        touch(screen, MotionEvent.ACTION_UP, 0.5f, 0.25f);
        pc.await("UDP 0x1A type=3");
        // The PC closes the spotlight: the phone confirms, and touches are plain points again.
        pc.send("cmd 5B");
        pc.await("^CMD 0x0F 02$");
        pc.mark();
        touch(screen, MotionEvent.ACTION_DOWN, 0.5f, 0.25f);
        pc.await("UDP 0xFE type=1 x=0.5000 y=0.2500");
        touch(screen, MotionEvent.ACTION_UP, 0.5f, 0.25f);

        menuRow(7).performClick();
        AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
        // A positive click with the field still empty leaves the dialog open. After typing, the
        // text goes out as its ASCII bytes ("hello" as 68 65 6C 6C 6F) and the dialog closes.
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(text.isShowing());
        editText(text.getWindow().getDecorView()).setText("hello");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("CMD 0x09 68 65 6C 6C 6F", pc.await("^CMD 0x09"));
        assertFalse(text.isShowing());

        menuRow(8).performClick();
        pc.mark();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        pc.await("^CMD 0x20 03$");
        pc.await("H264 sent 1");

        menuRow(9).performClick();
        // Row 9 finishes the screen.
        assertTrue(controller.get().isFinishing());
    }

    /** PlayModeActivity's whiteboard tile opens this screen in whiteboard mode; its side menus send their rows. */
    @Test
    public void whiteboardTileOpensTheSideMenusThatSendTheirRows() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        PlayModeActivity playMode = MainActivityTest.open(PlayModeActivity.class);
        pc.mark();
        playMode.findViewById(R.id.ll_mode_wb).performClick();
        // The whiteboard tile sends 0x05 with a payload, then opens this screen with mirror_mode
        // 4; the float-ball test above used mirror_mode 1.
        pc.await("^CMD 0x05 ");
        Intent whiteboard = MainActivityTest.next(playMode);
        assertEquals(RemoteScreenH264TextureActivity.class.getName(), whiteboard.getComponent().getClassName());
        assertEquals(4, whiteboard.getByteExtra("mirror_mode", (byte) 0));

        RemoteScreenH264TextureActivity screen = Robolectric.buildActivity(RemoteScreenH264TextureActivity.class, whiteboard).setup().get();
        RecyclerView left = screen.findViewById(R.id.rcv_menu_left);
        RecyclerView right = screen.findViewById(R.id.rcv_menu_right);
        // Both side menus are shown in this mode. Each list opens from its image button and hides
        // again after a row is tapped.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_menu_left).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_menu_right).getVisibility());

        screen.findViewById(R.id.img_menu_left).performClick();
        assertEquals(View.VISIBLE, left.getVisibility());
        pc.mark();
        // Left row 2 sends two frames, 0x1D 02 and then 0x32, before the list hides.
        row(left, 2).performClick();
        pc.await("^CMD 0x1D 02$");
        pc.await("^CMD 0x32$");
        assertEquals(View.GONE, left.getVisibility());

        screen.findViewById(R.id.img_menu_right).performClick();
        row(right, 1).performClick();
        pc.await("^CMD 0x39$");
        assertEquals(View.GONE, right.getVisibility());
    }

    /**
     * A pen tapped on and off leaves plain touches; moving only the second finger zooms; pinching back in stops at
     * the starting scale; a slow drag reaches the PC.
     */
    @Test
    public void pinchZoomsNoLowerThanTheStartAndSlowDragsReachThePc() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        pc.await("UDP probe");
        TextureView screen = Robolectric.buildActivity(RemoteScreenH264TextureActivity.class).setup().get().findViewById(R.id.surfaceView_play);
        menuRow(0).performClick();
        menuRow(0).performClick();
        // Two taps on row 0 turn the pen on and then off. The second frame carries 02 where a
        // single tap sent 01.
        pc.await("^CMD 0x06 01 02 03$");
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touches(screen, MotionEvent.ACTION_DOWN, 20, 20);
        touches(screen, MotionEvent.ACTION_POINTER_DOWN | second, 20, 20, 300, 420);
        touches(screen, MotionEvent.ACTION_MOVE, 20, 20, 310, 460);
        // The first finger stays at 20, 20 while the second moves from 300, 420 to 310, 460. The
        // gap between the fingers grows from sqrt(280² + 400²) ≈ 488 to sqrt(290² + 440²) ≈ 527,
        // and the scale is their ratio, about 1.08.
        assertEquals(527f / 488f, scale(screen), 0.01f);
        touches(screen, MotionEvent.ACTION_MOVE, 40, 40, 290, 420);
        // Here the gap shrinks to sqrt(250² + 380²) ≈ 455, below the starting 488, yet the scale
        // stays at exactly 1.
        assertEquals(1f, scale(screen), 0.0001f);
        touches(screen, MotionEvent.ACTION_POINTER_UP | second, 40, 40, 290, 420);
        touches(screen, MotionEvent.ACTION_UP, 40, 40);

        pc.mark();
        // Each move adds only 2 px in x. The await passes once this 4 px drag has been sent as a
        // type=2 move.
        touches(screen, MotionEvent.ACTION_DOWN, 100, 100);
        touches(screen, MotionEvent.ACTION_MOVE, 102, 100);
        touches(screen, MotionEvent.ACTION_MOVE, 104, 100);
        pc.await("UDP 0xFE type=2");
        touches(screen, MotionEvent.ACTION_UP, 104, 100);
    }
}
