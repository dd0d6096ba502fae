// Stand-in for PictureSelector's own picker screen: an invisible activity that hands the pick on to the
// device's camera (MediaStore capture into a new media item) or gallery
// (ACTION_GET_CONTENT), copies each chosen item into a file of the app's cache (an item already a file
// keeps its path) and returns the earlier selection plus the new files, at most maxSelectNum, as
// LocalMedia with RESULT_OK; RESULT_CANCELED when the user cancels or fewer than minSelectNum remain.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows no screen of its own, unlike the library's picker with its grid, folders and previews;
 * every pick goes through an outside activity, and with none installed it finishes without a
 * result.
 */
public class PictureSelectorActivity extends Activity {
    static final String EXTRA_MIME_TYPE = "mime_type";
    static final String EXTRA_CAMERA = "camera";
    static final String EXTRA_SELECTION = "selection";
    static final String EXTRA_MAX = "max_select_num";
    static final String EXTRA_MIN = "min_select_num";
    static final String EXTRA_GIF = "gif";
    private static final String STATE_OUTPUT = "output";
    private static final int REQUEST_PICK = 1;

    /** The media item the camera writes into, null for a gallery pick. */
    private Uri mOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mOutput = savedInstanceState.getParcelable(STATE_OUTPUT);
            return;
        }
        int kind = getIntent().getIntExtra(EXTRA_MIME_TYPE, 0);
        Intent pick;
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            boolean video = kind == 2;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
            mOutput = getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            pick = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, mOutput)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType(kind == 1 ? "image/*" : kind == 2 ? "video/*" : "*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX, 9) > 1);
            if (kind == 0) {
                pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
        }
        try {
            startActivityForResult(pick, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_OUTPUT, mOutput);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final List<Uri> picked = new ArrayList<>();
        if (resultCode != RESULT_OK) {
            if (mOutput != null) {
                getContentResolver().delete(mOutput, null, null);
            }
        } else if (mOutput != null) {
            picked.add(mOutput);
        } else if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                picked.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            picked.add(data.getData());
        }
        // Copying may take a while (a video), so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LocalMedia> result = new ArrayList<>();
                ArrayList<String> selection = getIntent().getStringArrayListExtra(EXTRA_SELECTION);
                if (selection != null) {
                    for (String path : selection) {
                        result.add(media(path));
                    }
                }
                int max = getIntent().getIntExtra(EXTRA_MAX, 9);
                boolean gif = getIntent().getBooleanExtra(EXTRA_GIF, true);
                int added = 0;
                for (Uri uri : picked) {
                    if (result.size() >= max) {
                        break;
                    }
                    if (!gif && "image/gif".equals(getContentResolver().getType(uri))) {
                        continue;
                    }
                    String path = toFile(uri);
                    if (path != null) {
                        result.add(media(path));
                        added++;
                    }
                }
                final boolean ok = added > 0 && result.size() >= getIntent().getIntExtra(EXTRA_MIN, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            setResult(RESULT_OK, PictureSelector.putIntentResult(result));
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Sets only the path, while the library's picker also fills in each result's type, size and
     * duration.
     */
    private static LocalMedia media(String path) {
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        return media;
    }

    /** The item's path when it is a file, else a copy of it under its own name in the cache; null when it cannot be read. */
    private String toFile(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // Unlike the library, whose results point at the media's own files, items read from a
        // content Uri come back as copies in the cache, each in a new folder so that equal names
        // don't clash.
        File dir = new File(getCacheDir(), "picked/" + System.nanoTime());
        dir.mkdirs();
        File file = new File(dir, name != null ? name : uri.getLastPathSegment());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
        return file.getPath();
    }
}
