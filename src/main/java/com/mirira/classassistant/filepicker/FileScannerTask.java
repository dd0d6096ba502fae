/*
 * Queries the MediaStore external files table on a background thread using a selection supplied by
 * the caller, turns the matching rows into FileEntity objects, and hands the list to a listener on
 * the main thread. The caller builds the task with a context, a SQL selection and its arguments,
 * then executes it. doInBackground runs the query newest-first. getFiles keeps only rows whose
 * path matches a file type configured in PickerManager, skips directories, and marks rows that
 * PickerManager already holds as selected. onPostExecute passes the result to the
 * FileScannerListener if one was given.
 */
package com.mirira.classassistant.filepicker;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.mirira.classassistant.filepicker.model.FileEntity;
import com.mirira.classassistant.filepicker.model.FileType;
import com.mirira.classassistant.filepicker.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileScannerTask extends AsyncTask<Void, Void, List<FileEntity>> {
    private Context context;
    /**
     * SQL WHERE clause with ? placeholders, passed unchanged to the ContentResolver query;
     * selectionArgs fills those placeholders in order.
     */
    String selection;
    String[] selectionArgs;
    /**
     * Columns requested from MediaStore; getFiles reads them with getColumnIndexOrThrow, so each
     * column it reads must appear here.
     */
    private final String[] DOC_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.TITLE};

    private FileScannerListener mFileScannerListener;

    /**
     * Called once, from onPostExecute, with the filtered list.
     */
    public interface FileScannerListener {
        void scannerResult(List<FileEntity> resultList);
    }

    public FileScannerTask(Context context, String selection, String[] selectionArgs, FileScannerListener fileScannerListener) {
        this.context = context;
        this.mFileScannerListener = fileScannerListener;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    protected List<FileEntity> doInBackground(Void... params) {
        List<FileEntity> fileList = new ArrayList<>();
        // selectionArgs must not be null, since this loop iterates it directly before the query
        // runs.
        for (String s : selectionArgs) {
            Log.i("selectionArgs", "" + s);
        }
        // Sorting by DATE_ADDED descending puts the newest files first, and getFiles keeps that
        // order because it only appends.
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), DOC_PROJECTION, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        // A null cursor leaves the empty list, so the listener still receives a non-null list.
        if (cursor != null) {
            fileList = getFiles(cursor);
            cursor.close();
        }
        return fileList;
    }

    @Override
    protected void onPostExecute(List<FileEntity> fileEntityList) {
        super.onPostExecute(fileEntityList);
        // The listener is optional; without one the result is simply dropped.
        if (mFileScannerListener != null) {
            mFileScannerListener.scannerResult(fileEntityList);
        }
    }

    private List<FileEntity> getFiles(Cursor cursor) {
        List<FileEntity> resultList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));
            // Rows without a path are skipped, because both type matching and the directory check
            // need it.
            if (path != null) {
                // A null type means the path matches none of the types PickerManager accepts, so
                // the row is left out.
                FileType type = FileUtils.getFileType(PickerManager.getInstance().getFileTypes(), path);
                if (type != null) {
                    // A directory can have a name that matches a type, so the filesystem is
                    // checked and directories are excluded.
                    if (new File(path).isDirectory()) {
                        continue;
                    } else {
                        FileEntity fileEntity = new FileEntity(id, name, path);
                        fileEntity.setFileType(type);
                        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                        if (mimeType != null && !TextUtils.isEmpty(mimeType)) {
                            fileEntity.setMimeType(mimeType);
                        } else {
                            fileEntity.setMimeType("");
                        }
                        // SIZE is kept as a string; CommonFileAdapter later parses it with
                        // Long.parseLong.
                        fileEntity.setSize(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)));
                        // Entries already in PickerManager's files list come back pre-selected, so
                        // a rescan keeps earlier picks marked.
                        if(PickerManager.getInstance().files.contains(fileEntity)){
                            fileEntity.setSelected(true);
                        }
                        // Duplicates, as judged by FileEntity.equals, are kept only once, and the
                        // first (newest) one wins.
                        if (!resultList.contains(fileEntity)) {
                            resultList.add(fileEntity);
                        }
                    }
                }
            }
        }
        return resultList;
    }
}
