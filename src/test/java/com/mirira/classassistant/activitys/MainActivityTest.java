/*
 * Drives the main menu screen under Robolectric against PcStandIn. It checks that each tile and
 * each options-menu item starts its screen, and that the left title sends CMD 0x21 and goes to
 * LinkActivity. It also checks how the disconnect dialog behaves when no PC answers. The static
 * helpers work as a chain: open builds a screen, then next and started read what that screen
 * launched.
 */
package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.mirira.classassistant.filepicker.CustomFilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the whole create-to-visible lifecycle through setup, then idles the main looper so that
     * work the screen posted during startup runs before the test touches it.
     */
    public static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the next screen a starts; returns its intent. */
    static Intent next(final Activity a) {
        // A one-slot array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one start.
        // The loop polls until a start appears.
        PcStandIn.waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Returns the class name of the next started screen, and throws a NullPointerException if that
     * intent carries no component.
     */
    static String started(Activity a) {
        return next(a).getComponent().getClassName();
    }

    @Test
    public void tilesAndMenuOpenTheirScreensAndDisconnectReturnsToLink() {
        PcStandIn pc = PcStandIn.get();
        pc.logIn();
        MainActivity main = open(MainActivity.class);

        // Tiles and screens are paired by index, so both arrays must keep the same length and
        // order. Each click is checked before the next one, so exactly one start is consumed per
        // tile.
        int[] tiles = {R.id.ll_main_course_ware, R.id.ll_main_screen_sync, R.id.ll_main_camera, R.id.ll_main_live};
        Class<?>[] screens = {PlayModeActivity.class, RemoteScreenModelActivity.class, ImageOrVideoListActivity.class, LiveVideoActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
        int[] items = {R.id.main_options_touch, R.id.main_optins_upload, R.id.main_options_about};
        Class<?>[] menuScreens = {TouchPadActivity.class, CustomFilePickerActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(menuScreens[i].getName(), started(main));
        }

        pc.mark();
        main.findViewById(R.id.txt_left_title).performClick();
        // await returns the matching line, so comparing it to the bare "CMD 0x21" also proves the
        // frame carries no payload.
        assertEquals("CMD 0x21", pc.await("^CMD 0x21"));
        assertEquals(LinkActivity.class.getName(), started(main));
        // The PC's answer stops the 2 s fallback: the screen is not closed by it.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutAnAnswerTheMenuClosesAfterTwoSeconds() {
        // Not logged in: the disconnect command reaches no PC, so nothing answers it.
        PcStandIn.get().pointAppAtIt();
        MainActivity main = open(MainActivity.class);
        // Back does not close the screen at once. It shows the loading dialog with the
        // disconnecting text.
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_disconnecting),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_loading_msg)).getText().toString());
        // After 1.9 s the screen is still open, and 200 ms more closes it, so the close falls
        // between 1.9 and 2.1 s after back.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(main.isFinishing());
        // With no answer, the screen finishes without starting LinkActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tilesShowTheirLabelAndArt() {
        PcStandIn.get().pointAppAtIt();
        MainActivity main = open(MainActivity.class);
        View tile = main.findViewById(R.id.ll_main_live);
        assertEquals(main.getString(R.string.main_tile_live), ((TextView) tile.findViewById(R.id.tv_Chinese)).getText().toString());
        // Outside CN/TW the English line hides unless the layout says otherwise.
        assertEquals(View.INVISIBLE, tile.findViewById(R.id.tv_English).getVisibility());
        // Checks the art: both the icon's drawable and the tile's background must be non-null.
        assertNotNull(((ImageView) tile.findViewById(R.id.img_icon)).getDrawable());
        assertNotNull(tile.findViewById(R.id.ll_main_item).getBackground());
    }
}
