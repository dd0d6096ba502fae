package com.mirira.classassistant.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * The table of saved whiteboard strokes; the app only clears it (PlayModeActivity), so it has no columns.
 */
@Table(name = "SavePoints")
public class SavePoints extends Model {
}
