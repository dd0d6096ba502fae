package com.mirira.classassistant.widget.wb;

/**
 * Fixed values of the whiteboard tools.
 */
public class WhiteBoardVariable {

    /**
     * Eraser widths in pixels.
     */
    public static class EraserSize {
        public static final int MIDDLE = 40;
    }
}
