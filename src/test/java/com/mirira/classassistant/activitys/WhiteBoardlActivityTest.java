/*
 * Robolectric tests for the whiteboard screen. Each test picks a colour or the eraser, draws
 * strokes on the dpv_content view with the shared drawStroke helper, and presses undo and redo.
 * The results are read from the OperationUtils singleton's saved and deleted stroke lists for page
 * 0, and from whether the undo and redo buttons are visible. Because that singleton outlives each
 * activity, its state is reset before every test.
 */
package com.mirira.classassistant.activitys;

import static com.mirira.classassistant.activitys.CourseWarePostilActivityTest.drawStroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mirira.classassistant.R;
import com.mirira.classassistant.widget.wb.OperationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhiteBoardlActivityTest {
    private WhiteBoardlActivity activity;
    private View board;

    @Before
    public void openBoard() {
        // OperationUtils is a process-wide singleton, so strokes and the DISABLE flag from an
        // earlier test would otherwise carry over into this one's counts.
        OperationUtils.getInstance().setWhiteBoardPoints(null);
        OperationUtils.getInstance().DISABLE = false;
        activity = Robolectric.buildActivity(WhiteBoardlActivity.class).setup().get();
        // Runs work that setup posted to the main looper, so the board is fully set up before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        board = activity.findViewById(R.id.dpv_content);
    }

    /**
     * Strokes kept for page 0; undone() below counts the strokes that undo moved to the delete
     * list, which redo takes from.
     */
    private static int drawn() {
        return OperationUtils.getInstance().getSavePoints(0).size();
    }

    private static int undone() {
        return OperationUtils.getInstance().getDeletePoints(0).size();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets any work the handler posted finish before a test asserts on
        // the counts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawsUndoesRedoesAndLongPressClears() {
        // A tool has to be chosen before strokes are recorded; the second test shows a stroke with
        // no tool saves nothing.
        click(R.id.img_wb_red);
        drawStroke(board);
        drawStroke(board);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, drawn());
        // Redo stays hidden while the delete list is empty.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_wb_redo).getVisibility());

        // Undo moves the latest stroke across the lists: saved 2 and deleted 0 become 1 and 1, and
        // redo appears.
        click(R.id.img_wb_undo);
        assertEquals(1, drawn());
        assertEquals(1, undone());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_wb_redo).getVisibility());

        click(R.id.img_wb_redo);
        assertEquals(2, drawn());
        assertEquals(0, undone());

        // A long press on undo clears every stroke and also hides undo.
        activity.findViewById(R.id.img_wb_undo).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, drawn());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_wb_undo).getVisibility());
    }

    @Test
    public void onlyAChosenToolDrawsAndANewStrokeEndsRedo() {
        // No tool has been chosen yet, so this stroke is ignored.
        drawStroke(board);
        assertEquals(0, drawn());

        click(R.id.img_wb_eraser);
        drawStroke(board);
        // The eraser's stroke is the first one saved and records drawType 3.
        assertEquals(3, OperationUtils.getInstance().getSavePoints(0).get(0).drawType);

        click(R.id.img_wb_blue);
        drawStroke(board);
        click(R.id.img_wb_undo);
        assertEquals(1, undone());
        // Drawing after an undo empties the redo list: deleted goes from 1 to 0 and saved goes
        // from 1 to 2.
        drawStroke(board);
        assertEquals(0, undone());
        assertEquals(2, drawn());
        assertEquals(1, OperationUtils.getInstance().getSavePoints(0).get(1).drawType);

        // Tapping the already chosen blue deselects it, so the next stroke is not saved and the
        // count stays at 2.
        click(R.id.img_wb_blue);
        drawStroke(board);
        assertEquals(2, drawn());
        assertFalse(activity.findViewById(R.id.img_wb_blue).isSelected());
    }
}
