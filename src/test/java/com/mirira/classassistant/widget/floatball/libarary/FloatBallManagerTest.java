/*
 * Robolectric tests for the float ball on the PC screen activity. Without the overlay permission,
 * the activity asks for it through the settings screen and shows no ball. With it, the ball starts
 * at the middle of the left edge. A drag moves the ball by the finger's travel and docks it at a
 * side without opening its menu, while a touch that hardly moves opens the menu dialog.
 */
package com.mirira.classassistant.widget.floatball.libarary;

import static com.mirira.classassistant.activitys.CourseWarePostilActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.activitys.RemoteScreenH264TextureActivity;
import com.mirira.classassistant.activitys.RemoteScreenH264TextureActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatBallManagerTest {

    @Test
    public void withoutTheOverlayPermissionThePcScreenAsksForItAndShowsNoBall() {
        PcStandIn.get().pointAppAtIt();
        // Denying the overlay permission is the case under test here; the second test leaves the
        // default in place and does get a ball.
        ShadowSettings.setCanDrawOverlays(false);
        Activity screen = Robolectric.buildActivity(RemoteScreenH264TextureActivity.class).setup().get();

        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The request names this app's package, so the settings screen opens on this app.
        assertEquals("package:" + screen.getPackageName(), asked.getDataString());
        assertNull(RemoteScreenH264TextureActivityTest.floatBall());
    }

    /** The PC screen's ball starts at the left edge's middle; a drag moves and docks it without opening the menu. */
    @Test
    public void aDragMovesTheBallAndDocksItWithoutClickingATapClicks() {
        PcStandIn.get().pointAppAtIt();
        Activity screen = Robolectric.buildActivity(RemoteScreenH264TextureActivity.class).setup().get();
        View ball = RemoteScreenH264TextureActivityTest.floatBall();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        DisplayMetrics dm = screen.getResources().getDisplayMetrics();
        assertEquals(0, params.x);
        // Starting at the left edge, centred: y is half of the screen height minus the ball's
        // height.
        assertEquals((dm.heightPixels - params.height) / 2, params.y);
        int y = params.y;

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // The finger moves half a screen right and 100 pixels down, so the ball's y rises by 100.
        touch(ball, MotionEvent.ACTION_MOVE, 10 + dm.widthPixels / 2, 110);
        touch(ball, MotionEvent.ACTION_UP, 10 + dm.widthPixels / 2, 110);
        // No dialog after the drag: a drag does not count as a click.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(y + 100, params.y);
        // Released past the middle, the ball docks at the right edge, at screen width minus its
        // own width.
        assertEquals(dm.widthPixels - params.width, params.x);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // A one-pixel move between down and up still counts as a tap and opens the menu dialog.
        touch(ball, MotionEvent.ACTION_UP, 11, 11);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
