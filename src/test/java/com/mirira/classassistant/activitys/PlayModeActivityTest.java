package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.CourseWareInfo;
import com.mirira.classassistant.service.SocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayModeActivityTest {

    private static PlayModeActivity playMode(PcStandIn pc) {
        pc.logIn();
        PlayModeActivity activity = MainActivityTest.open(PlayModeActivity.class);
        pc.mark();
        return activity;
    }

    /** The PPT tile, then the page list once the stand-in's three pages are in. */
    static PlayPPTActivity pptList(PcStandIn pc) {
        PlayModeActivity activity = playMode(pc);
        activity.findViewById(R.id.ll_mode_ppt).performClick();
        // The tile first sends CMD 0x04 with a payload, since the pattern ends in a space. Only
        // after that is the PlayPPTActivity start read.
        pc.await("^CMD 0x04 ");
        Intent intent = MainActivityTest.next(activity);
        assertEquals(PlayPPTActivity.class.getName(), intent.getComponent().getClassName());
        pc.await("PPT sent page3.png");
        PlayPPTActivity list = Robolectric.buildActivity(PlayPPTActivity.class, intent).setup().get();
        final RecyclerView pages = list.findViewById(R.id.rv_ppt_pages);
        PcStandIn.waitUntil(() -> pages.getChildCount() == 3);
        return list;
    }

    /** Taps a page of the list; returns the intent it starts. */
    static Intent tapPage(PlayPPTActivity list, int position) {
        ((RecyclerView) list.findViewById(R.id.rv_ppt_pages)).getChildAt(position).performClick();
        // Reads the start-for-result record, so the tapped row must open its screen with
        // startActivityForResult. If no such start exists, this throws a NullPointerException.
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pptTileFetchesThePagesAndTheListOpensTheTappedOne() {
        PlayPPTActivity list = pptList(PcStandIn.get());
        // The same postil_model 2 must come back on the page intent below, with selected_position
        // equal to the tapped index 1.
        assertEquals(2, list.getIntent().getByteExtra("postil_model", (byte) 0));
        final File page3 = new File(Constants.URL.PPT_SAVE_PATH, "page3.png");
        // Page 3 must reach disk with at least one byte, not just be reported as sent.
        PcStandIn.waitUntil(() -> page3.length() > 0);

        Intent open = tapPage(list, 1);
        assertEquals(CourseWarePostilActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getByteExtra("postil_model", (byte) 0));
        assertEquals(1, open.getIntExtra("selected_position", -1));
    }

    /** A 4 MB page comes in 4096 chunks; it is complete only once all of them are written. */
    @Test
    public void aBigPageIsWholeWhenComplete() throws Exception {
        PcStandIn pc = PcStandIn.get();
        SocketService.MyBinder binder = pc.logIn();
        PlayModeActivity activity = MainActivityTest.open(PlayModeActivity.class);
        // A fresh temporary directory holds only big.png, which is 4 << 20 = 4,194,304 zero bytes.
        File dir = Files.createTempDirectory("ppt").toFile();
        Files.write(new File(dir, "big.png").toPath(), new byte[4 << 20]);
        pc.send("pptdir " + dir);
        activity.findViewById(R.id.ll_mode_ppt).performClick();
        final List<CourseWareInfo> infos = binder.getCourseWareInfos();
        // The wait needs the first course-ware entry to be big.png and marked completed. The
        // length check after it then shows that all 4,194,304 bytes were written.
        PcStandIn.waitUntil(() -> !infos.isEmpty() && infos.get(0).getPath().equals("big.png") && infos.get(0).isCompleted());
        assertEquals(4 << 20, new File(Constants.URL.PPT_SAVE_PATH, "big.png").length());
    }

    @Test
    public void refusalsShowNotFoundAndOpenNothing() {
        PcStandIn pc = PcStandIn.get();
        final PlayModeActivity activity = playMode(pc);

        pc.send("answer 04 01");
        activity.findViewById(R.id.ll_mode_ppt).performClick();
        PcStandIn.waitUntil(() -> activity.getString(R.string.pm_ppt_not_found).equals(ShadowToast.getTextOfLatestToast()));

        pc.send("answer 05 01");
        activity.findViewById(R.id.ll_mode_wb).performClick();
        PcStandIn.waitUntil(() -> activity.getString(R.string.pm_wb_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal, the loading dialog is closed and no screen is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
