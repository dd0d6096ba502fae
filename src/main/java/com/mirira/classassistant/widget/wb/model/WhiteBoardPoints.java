package com.mirira.classassistant.widget.wb.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The strokes of every page: one PagePoints per page index.
 */
public class WhiteBoardPoints {
    private List<PagePoints> whiteBoardPoints = new ArrayList<>();

    public List<PagePoints> getWhiteBoardPoints() {
        return whiteBoardPoints;
    }

    /**
     * The strokes shown on one page (savePoints, oldest first) and those undone (deletePoints).
     */
    public static class PagePoints {
        public int index;
        public List<DrawPoints> savePoints = new ArrayList<>();
        public List<DrawPoints> deletePoints = new ArrayList<>();
    }

    /**
     * One stroke: its tool (1 pen, 3 eraser), colour, width and points in view pixels.
     */
    public static class DrawPoints {
        public int drawType;
        public int color;
        public float width;
        public List<PointF> points = new ArrayList<>();
    }
}
