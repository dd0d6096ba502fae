/*
 * Keeps one shared instance holding the document types the picker lists, the chosen files and a
 * folder filter. The fields are public and handed out directly, so every caller reads and changes
 * the same lists.
 */
package com.mirira.classassistant.filepicker;

import com.mirira.classassistant.R;
import com.mirira.classassistant.filepicker.model.FileEntity;
import com.mirira.classassistant.filepicker.model.FileType;

import java.util.ArrayList;

/**
 * Holds the picker's document types, the folders whose files it lists and the chosen documents.
 */
public class PickerManager {
    private static PickerManager mInstance;

    public ArrayList<FileType> mFileTypes = new ArrayList<>();
    public ArrayList<FileEntity> files = new ArrayList<>();
    public String[] mFilterFolder = new String[0];

    /**
     * Synchronized so that two threads calling at once cannot each build an instance; the first
     * call creates it, and the static field keeps it from then on.
     */
    public static synchronized PickerManager getInstance() {
        if (mInstance == null) {
            mInstance = new PickerManager();
        }
        return mInstance;
    }

    private PickerManager() {
        // The order of adding is the order getFileTypes returns. A type may own several suffixes,
        // as DOC does with .doc and .docx.
        mFileTypes.add(new FileType("PDF", new String[]{".pdf"}, R.mipmap.icon_pdf));
        mFileTypes.add(new FileType("DOC", new String[]{".doc", ".docx"}, R.mipmap.icon_doc));
        mFileTypes.add(new FileType("PPT", new String[]{".ppt", ".pptx"}, R.mipmap.icon_ppt));
        mFileTypes.add(new FileType("XLS", new String[]{".xls", ".xlsx"}, R.mipmap.icon_xls));
        mFileTypes.add(new FileType("TXT", new String[]{".txt"}, R.mipmap.icon_txt));
    }

    /**
     * Returns the manager's own list, not a copy, so a caller's changes show in every later call.
     */
    public ArrayList<FileType> getFileTypes() {
        return mFileTypes;
    }
}
