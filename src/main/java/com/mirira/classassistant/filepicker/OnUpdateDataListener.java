/*
 * Callback that hands its implementer a position as a long.
 */
package com.mirira.classassistant.filepicker;

public interface OnUpdateDataListener {
    void update(long position);
}
