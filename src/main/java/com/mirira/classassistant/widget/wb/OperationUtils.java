package com.mirira.classassistant.widget.wb;

import com.mirira.classassistant.widget.wb.model.WhiteBoardPoints;

import java.util.List;

/**
 * Drawing state shared by the drawing screens and DrawPenView, and the strokes of every page.
 */
public class OperationUtils {
    private static OperationUtils sInstance;

    /**
     * True while a pen or the eraser is chosen: only then do touches draw.
     */
    public boolean DISABLE = false;
    /**
     * 1 pen, 3 eraser.
     */
    public int mCurrentDrawType = 1;
    /**
     * 2 once the pen paint is set up, 1 after switching to the eraser.
     */
    public int mCurrentOPerationPen = 1;
    /**
     * 11 once the eraser paint is set up, 10 after switching to a pen.
     */
    public int mCurrentOPerationEraser = 10;
    public int mCurrentEraserSize = WhiteBoardVariable.EraserSize.MIDDLE;

    private WhiteBoardPoints mWhiteBoardPoints;

    public static synchronized OperationUtils getInstance() {
        if (sInstance == null) {
            sInstance = new OperationUtils();
        }
        return sInstance;
    }

    /**
     * Makes sure the page has its stroke lists; strokes already drawn on it are kept.
     */
    public void init(int index) {
        getPage(index);
    }

    public List<WhiteBoardPoints.DrawPoints> getSavePoints(int index) {
        return getPage(index).savePoints;
    }

    public List<WhiteBoardPoints.DrawPoints> getDeletePoints(int index) {
        return getPage(index).deletePoints;
    }

    public WhiteBoardPoints getWhiteBoardPoints() {
        return mWhiteBoardPoints;
    }

    public void setWhiteBoardPoints(WhiteBoardPoints whiteBoardPoints) {
        mWhiteBoardPoints = whiteBoardPoints;
    }

    private WhiteBoardPoints.PagePoints getPage(int index) {
        if (mWhiteBoardPoints == null) {
            mWhiteBoardPoints = new WhiteBoardPoints();
        }
        for (WhiteBoardPoints.PagePoints page : mWhiteBoardPoints.getWhiteBoardPoints()) {
            if (page.index == index) {
                return page;
            }
        }
        WhiteBoardPoints.PagePoints page = new WhiteBoardPoints.PagePoints();
        page.index = index;
        mWhiteBoardPoints.getWhiteBoardPoints().add(page);
        return page;
    }
}
