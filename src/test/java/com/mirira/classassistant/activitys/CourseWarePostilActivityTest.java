package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.mirira.classassistant.adapters.CourseWarePostilContentVpStateAdapter;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.widget.wb.DrawPenView;
import com.mirira.classassistant.widget.wb.OperationUtils;
import com.mirira.classassistant.widget.wb.model.WhiteBoardPoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CourseWarePostilActivityTest {

    @Before
    public void noStrokes() {
        // With the points set to null, the next getPage builds a fresh WhiteBoardPoints, so every
        // page starts with empty stroke lists instead of strokes from an earlier test.
        OperationUtils.getInstance().setWhiteBoardPoints(null);
        // open() waits for this flag to turn false, so it must be true before each screen is
        // built.
        Constants.isPostilFragmentFirstStart = true;
    }

    /** Opens the tapped page of the PPT list and waits until the page and its overlay have their size. */
    private static CourseWarePostilActivity open(PcStandIn pc, PlayPPTActivity list, int position) {
        CourseWarePostilActivity activity = Robolectric.buildActivity(CourseWarePostilActivity.class,
                PlayModeActivityTest.tapPage(list, position)).setup().get();
        final CourseWarePostilActivity a = activity;
        // The pen view's size drives the x/y fractions sent to the PC, so touches before layout
        // would send wrong points.
        PcStandIn.waitUntil(() -> !Constants.isPostilFragmentFirstStart && sized(a));
        // Later await() calls only see lines printed after the screen is open, not the lines from
        // the PPT list or from start-up.
        pc.mark();
        return activity;
    }

    /** The shown page's pen view is laid out at its picture's size, and the overlay has that size too. */
    private static boolean sized(CourseWarePostilActivity a) {
        View pen = pen(a), msg = a.findViewById(R.id.tv_postil_msg);
        // The height > 0 check rules out MATCH_PARENT (-1), WRAP_CONTENT (-2) and an unset 0, so
        // only a fixed pixel size laid out by the fragment counts.
        return pen.getLayoutParams().height > 0 && pen.getHeight() == pen.getLayoutParams().height
                && pen.getWidth() == pen.getLayoutParams().width
                && msg.getLayoutParams().height == pen.getHeight() && msg.getLayoutParams().width == pen.getWidth();
    }

    private static DrawPenView pen(CourseWarePostilActivity activity) {
        ViewPager pager = activity.findViewById(R.id.vp_postil_content);
        return ((CourseWarePostilContentVpStateAdapter) pager.getAdapter()).getCurrentFragment().mDpv_content;
    }

    private static List<WhiteBoardPoints.DrawPoints> strokes(int page) {
        // getSavePoints creates the page's lists when they are absent, so a page never drawn on
        // gives an empty list rather than null.
        return OperationUtils.getInstance().getSavePoints(page);
    }

    /** A stroke from (w/2, h/4) to (3w/4, h/2) of the view. */
    static void drawStroke(View view) {
        float w = view.getWidth(), h = view.getHeight();
        touch(view, MotionEvent.ACTION_DOWN, w / 2, h / 4);
        touch(view, MotionEvent.ACTION_MOVE, w * 3 / 4, h / 4);
        touch(view, MotionEvent.ACTION_UP, w * 3 / 4, h / 2);
    }

    public static void touch(View view, int action, float x, float y) {
        // Down and event times of 0 and no meta state are enough for the views' onTouch handlers,
        // which only read the action and x/y.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void annotatesAPageWithThePc() {
        PcStandIn pc = PcStandIn.get();
        final CourseWarePostilActivity activity = open(pc, PlayModeActivityTest.pptList(pc), 0);
        final ViewPager pager = activity.findViewById(R.id.vp_postil_content);

        activity.findViewById(R.id.img_postil_right).performClick();
        pc.await("^CMD 0x13 02$");
        PcStandIn.waitUntil(() -> pager.getCurrentItem() == 1 && sized(activity));
        assertEquals("2/3", ((TextView) activity.findViewById(R.id.tv_postil_index)).getText().toString());

        activity.findViewById(R.id.img_postil_red).performClick();
        pc.await("^CMD 0x06 02 01 01$");
        drawStroke(pen(activity));
        // The touches are sent as fractions of the view's size: down at w/2, h/4 gives x=0.5000
        // y=0.2500, the move gives 0.75/0.25, and up gives 0.75/0.5.
        pc.await("^UDP 0xFE type=1 x=0.5000 y=0.2500$");
        pc.await("^UDP 0xFE type=2 x=0.7500 y=0.2500$");
        pc.await("^UDP 0xFE type=3 x=0.7500 y=0.5000$");
        // Strokes are stored under the pager item, 1 here, not under the page the screen was
        // opened at.
        assertEquals(1, strokes(1).size());

        activity.findViewById(R.id.img_postil_undo).performClick();
        pc.await("^CMD 0x08 01$");
        assertEquals(0, strokes(1).size());

        // Three points with types 1, 2 and 3 make one stroke, whose first point scales back to
        // pixels: 0.25 of the width and 0.5 of the height, within 1 pixel.
        pc.send("stroke 1 0.25 0.5");
        pc.send("stroke 2 0.5 0.5");
        pc.send("stroke 3 0.75 0.5");
        PcStandIn.waitUntil(() -> strokes(1).size() == 1);
        PointF first = strokes(1).get(0).points.get(0);
        assertEquals(pen(activity).getWidth() / 4f, first.x, 1);
        assertEquals(pen(activity).getHeight() / 2f, first.y, 1);
        assertEquals(3, strokes(1).get(0).points.size());
    }

    @Test
    public void laserAndSpotlightSendTheOverlaysPoints() {
        PcStandIn pc = PcStandIn.get();
        CourseWarePostilActivity activity = open(pc, PlayModeActivityTest.pptList(pc), 0);
        View msg = activity.findViewById(R.id.tv_postil_msg);

        activity.findViewById(R.id.img_postil_laser_point).performClick();
        pc.await("^CMD 0x06 02 01 04$");
        assertEquals(View.VISIBLE, msg.getVisibility());
        touch(msg, MotionEvent.ACTION_DOWN, msg.getWidth() / 2f, msg.getHeight() / 2f);
        // A touch at the overlay's centre is sent as 0.5/0.5.
        pc.await("^UDP 0xFE type=1 x=0.5000 y=0.5000$");

        activity.findViewById(R.id.img_postil_spot_light).performClick();
        pc.await("^CMD 0x06 02 02 04$");
        pc.await("^CMD 0x0F 01$");
        touch(msg, MotionEvent.ACTION_DOWN, msg.getWidth() / 4f, msg.getHeight() / 2f);
        pc.await("^UDP 0x1A type=1 x=0.2500 y=0.5000$");
        assertTrue(activity.findViewById(R.id.img_postil_spot_light).isSelected());

        // A point the PC never answers is sent again for 3 s; then the next point goes.
        pc.send("noack");
        touch(msg, MotionEvent.ACTION_DOWN, msg.getWidth() / 2f, msg.getHeight() / 2f);
        touch(msg, MotionEvent.ACTION_UP, msg.getWidth() / 4f, msg.getHeight() / 2f);
        pc.await("^UDP 0x1A type=3 x=0.2500 y=0.5000$");

        // The exit title turns the spotlight off and hands back the page, as back does.
        activity.findViewById(R.id.txt_left_title).performClick();
        pc.await("^CMD 0x0F 02$");
        // No page change happened, so the page handed back is still the opened position 0.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("selected_position", -1));
    }

    @Test
    public void pcJumpsPagesChangesThePenAndClears() {
        PcStandIn pc = PcStandIn.get();
        final CourseWarePostilActivity activity = open(pc, PlayModeActivityTest.pptList(pc), 0);
        final ViewPager pager = activity.findViewById(R.id.vp_postil_content);

        pc.send("cmd 5a 00 03");
        PcStandIn.waitUntil(() -> pager.getCurrentItem() == 2 && sized(activity));
        assertEquals("3/3", ((TextView) activity.findViewById(R.id.tv_postil_index)).getText().toString());

        pc.send("cmd 55 00 02");
        pc.await("^CMD 0x06 02 01 02$");
        assertTrue(activity.findViewById(R.id.img_postil_yellow).isSelected());
        drawStroke(pen(activity));
        // The stroke lands on page index 2, the item shown after the jump.
        PcStandIn.waitUntil(() -> strokes(2).size() == 1);

        pc.send("cmd 58 02");
        PcStandIn.waitUntil(() -> strokes(2).isEmpty());

        // After the PC ends annotation, the same pen can be chosen again.
        pc.send("cmd 56");
        PcStandIn.waitUntil(() -> !activity.findViewById(R.id.img_postil_yellow).isSelected());
        pc.mark();
        pc.send("cmd 55 00 02");
        pc.await("^CMD 0x06 02 01 02$");
        assertTrue(activity.findViewById(R.id.img_postil_yellow).isSelected());
    }

    @Test
    public void undoActsOnTheShownPageAndStrokesStayWithTheirPage() {
        PcStandIn pc = PcStandIn.get();
        PlayPPTActivity list = PlayModeActivityTest.pptList(pc);
        final CourseWarePostilActivity activity = open(pc, list, 0);
        final ViewPager pager = activity.findViewById(R.id.vp_postil_content);

        activity.findViewById(R.id.img_postil_blue).performClick();
        drawStroke(pen(activity));
        pc.send("cmd 13 02");
        PcStandIn.waitUntil(() -> pager.getCurrentItem() == 1 && sized(activity));
        drawStroke(pen(activity));
        // Undo removes only the shown page's stroke, so page 1 becomes empty while page 0 still
        // holds one.
        activity.findViewById(R.id.img_postil_undo).performClick();
        assertEquals(0, strokes(1).size());
        assertEquals(1, strokes(0).size());

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("selected_position", -1));

        // Reopening at position 0 must not reset OperationUtils: the earlier page 0 stroke is
        // expected to survive, because init keeps existing strokes.
        Constants.isPostilFragmentFirstStart = true;
        open(pc, list, 0);
        assertEquals(1, strokes(0).size());
    }
}
