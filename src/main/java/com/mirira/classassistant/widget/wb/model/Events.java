package com.mirira.classassistant.widget.wb.model;

/**
 * Posted by DrawPenView when the strokes of its page change, so undo/redo controls can update.
 */
public class Events {
}
