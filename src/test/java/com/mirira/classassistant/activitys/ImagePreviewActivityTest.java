package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {
    private PcStandIn pc;

    @Before
    public void setUp() {
        pc = PcStandIn.get();
        pc.logIn();
    }

    private static void touch(View view, float x, float y) {
        CourseWarePostilActivityTest.touch(view, MotionEvent.ACTION_DOWN, x, y);
        CourseWarePostilActivityTest.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** A grid item opens the preview on it: a page per picture; touches, pens and spotlight reach the PC. */
    @Test
    public void previewShowsPicturesAndSendsTouchesAndMenu() throws Exception {
        ActivityController<ImageOrVideoListActivity> screen = ImageOrVideoListActivityTest.openWithGallery();
        ImageOrVideoListActivityTest.pick(screen, null, ImageOrVideoListActivityTest.gallery(
                ImageOrVideoListActivityTest.file("p1.png", ImageOrVideoListActivityTest.bytes(500)),
                ImageOrVideoListActivityTest.file("p2.png", ImageOrVideoListActivityTest.bytes(600))));
        ImageOrVideoListActivityTest.grid(screen.get()).getChildAt(1).performClick();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), intent.getComponent().getClassName());

        pc.mark();
        ActivityController<ImagePreviewActivity> controller = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup();
        ImagePreviewActivity preview = controller.get();
        pc.await("^CMD 0x1D 02$");
        ViewPager pager = preview.findViewById(R.id.preview_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, pager.getChildCount());
        assertEquals(1, pager.getCurrentItem());

        View page = pager.getChildAt(0);
        touch(page, page.getWidth() / 2f, page.getHeight() / 4f);
        pc.await("^UDP 0xFE type=1 x=0\\.5000 y=0\\.2500$");
        pc.await("^UDP 0xFE type=3 x=0\\.5000 y=0\\.2500$");

        // The float ball's menu: the first pen on, then the spotlight, whose touches go as 0x1A.
        RemoteScreenH264TextureActivityTest.menuRow(0).performClick();
        pc.await("^CMD 0x06 01 01 03$");
        RemoteScreenH264TextureActivityTest.menuRow(5).performClick();
        pc.await("^CMD 0x0F 01$");
        View lastPage = ReflectionHelpers.getField(preview, "imageView");
        touch(lastPage, lastPage.getWidth() / 4f, lastPage.getHeight() / 2f);
        pc.await("^UDP 0x1A type=1 x=0\\.2500 y=0\\.5000$");

        controller.pause().stop();
        assertNull(RemoteScreenH264TextureActivityTest.floatBall());
        controller.destroy();
        pc.await("^CMD 0x0A$");
    }
}
