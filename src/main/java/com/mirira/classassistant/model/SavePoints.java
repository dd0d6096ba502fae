package com.mirira.classassistant.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Saved whiteboard strokes: the strokes of one page, as JSON.
 */
@Table(name = "SavePoints")
public class SavePoints extends Model {

    @Column
    private int position;

    @Column
    private String points;
}
