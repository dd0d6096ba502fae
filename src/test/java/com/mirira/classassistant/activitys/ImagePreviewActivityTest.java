/*
 * Tests the picture preview. The media list hands it the paths left after a delete, and the pager
 * opens on the tapped picture. Touches on the shown page, the float ball menu and the activity's
 * teardown are then checked against the lines the PC receives. The list is built with
 * ImageOrVideoListActivityTest's helpers, and touch() sends a down and an up through
 * CourseWarePostilActivityTest.touch. A second test drives MutiTouchImageView alone and counts its
 * invalidate calls during a drag.
 */
package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.widget.MutiTouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {
    private PcStandIn pc;

    @Before
    public void setUp() {
        pc = PcStandIn.get();
        pc.logIn();
    }

    /**
     * A tap is a down then an up at one point, which the PC logs as type=1 then type=3.
     */
    private static void touch(View view, float x, float y) {
        CourseWarePostilActivityTest.touch(view, MotionEvent.ACTION_DOWN, x, y);
        CourseWarePostilActivityTest.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The page on screen: the one the pager has scrolled to. */
    private static View shown(ViewPager pager) {
        // ViewPager keeps nearby pages as children, and the shown one is the child whose left edge
        // equals the pager's scroll offset. Returns null if no child matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    /**
     * After a delete in the grid, a tapped item opens the preview on the pictures shown, at it; touches on
     * the page shown, pens and spotlight reach the PC; paging drops far pages; the menu's Exit closes it.
     */
    @Test
    public void previewShowsPicturesAndSendsTouchesAndMenu() throws Exception {
        ActivityController<ImageOrVideoListActivity> screen = ImageOrVideoListActivityTest.openWithGallery();
        Uri[] four = new Uri[4];
        for (int i = 0; i < 4; i++) {
            four[i] = ImageOrVideoListActivityTest.file("p" + i + ".png", ImageOrVideoListActivityTest.bytes(500 + i));
        }
        ImageOrVideoListActivityTest.pick(screen, null, ImageOrVideoListActivityTest.gallery(four));
        // Deleting child 0 removes p0, so grid child 1 is now p2.
        ImageOrVideoListActivityTest.grid(screen.get()).getChildAt(0).findViewById(R.id.grid_delete).performClick();
        ImageOrVideoListActivityTest.grid(screen.get()).getChildAt(1).performClick();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        List<String> paths = intent.getStringArrayListExtra(Constants.PREVIEW.FILEPATHS);
        // The preview gets the three remaining paths in grid order, p1 to p3.
        assertEquals(Arrays.asList(four[1].getPath(), four[2].getPath(), four[3].getPath()), paths);

        // Marked before the preview is built, so the CMD 0x1D it sends on start is awaited.
        pc.mark();
        ActivityController<ImagePreviewActivity> controller = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup();
        ImagePreviewActivity preview = controller.get();
        pc.await("^CMD 0x1D 02$");
        ViewPager pager = preview.findViewById(R.id.preview_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // p2 is index 1 of [p1, p2, p3], so the pager opens there.
        assertEquals(1, pager.getCurrentItem());

        View page = shown(pager);
        // At width/2 and height/4 the PC receives x=0.5000 and y=0.2500, so coordinates go out as
        // fractions of the page size.
        touch(page, page.getWidth() / 2f, page.getHeight() / 4f);
        pc.await("^UDP 0xFE type=1 x=0\\.5000 y=0\\.2500$");
        pc.await("^UDP 0xFE type=3 x=0\\.5000 y=0\\.2500$");

        // The float ball's menu: the first pen on, then the spotlight, whose touches go as 0x1A.
        RemoteScreenH264TextureActivityTest.menuRow(0).performClick();
        pc.await("^CMD 0x06 01 01 03$");
        RemoteScreenH264TextureActivityTest.menuRow(5).performClick();
        pc.await("^CMD 0x0F 01$");
        // Width/4 and height/2 give x=0.2500 and y=0.5000; only the down event is awaited.
        touch(page, page.getWidth() / 4f, page.getHeight() / 2f);
        pc.await("^UDP 0x1A type=1 x=0\\.2500 y=0\\.5000$");

        // On the last of three pages ViewPager's default off-screen limit of one keeps pages 1 and
        // 2 and drops page 0, leaving two children.
        pager.setCurrentItem(2);
        assertEquals(2, pager.getChildCount());
        // Row 9 finishes the preview at once.
        RemoteScreenH264TextureActivityTest.menuRow(9).performClick();
        assertTrue(preview.isFinishing());

        // By the time the preview is stopped the float ball is gone; CMD 0x0A reaches the PC only
        // after destroy.
        controller.pause().stop();
        assertNull(RemoteScreenH264TextureActivityTest.floatBall());
        controller.destroy();
        pc.await("^CMD 0x0A$");

        // Left before the service has connected, the preview closes without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(preview, SocketService.class));
        // With SocketService unbindable the service never connects, and the preview runs its whole
        // life. The test passes if nothing throws.
        Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().pause().stop().destroy();
    }

    /** The touch picture view redraws on each drag step, and takes a second finger landing on the first. */
    @Test
    public void touchPictureRedrawsEachDragAndTakesCloseFingers() {
        // A one-element array lets the anonymous subclass count calls from inside invalidate.
        final int[] redraws = new int[1];
        MutiTouchImageView view = new MutiTouchImageView(RuntimeEnvironment.getApplication()) {
            @Override
            public void invalidate() {
                super.invalidate();
                redraws[0]++;
            }
        };
        // MATRIX makes the ImageView draw through its image matrix, which the view moves during
        // the gesture.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // A 200x200 layout around the 100x100 bitmap leaves room to drag.
        view.layout(0, 0, 200, 200);
        RemoteScreenH264TextureActivityTest.touches(view, MotionEvent.ACTION_DOWN, 50, 50);
        RemoteScreenH264TextureActivityTest.touches(view, MotionEvent.ACTION_MOVE, 60, 50);
        // The count is reset after the first move, so exactly one invalidate is required for the
        // second drag step.
        redraws[0] = 0;
        RemoteScreenH264TextureActivityTest.touches(view, MotionEvent.ACTION_MOVE, 70, 50);
        assertEquals(1, redraws[0]);
        // Pointer index 1 lands at (75, 50), five pixels from the first finger at (70, 50). This
        // step and the spreading move to (150, 50) pass when no exception is thrown.
        RemoteScreenH264TextureActivityTest.touches(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 70, 50, 75, 50);
        RemoteScreenH264TextureActivityTest.touches(view, MotionEvent.ACTION_MOVE, 70, 50, 150, 50);
    }
}
