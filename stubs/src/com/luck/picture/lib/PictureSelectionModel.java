// Stand-in for PictureSelector's PictureSelectionModel: the settings of one pick, started by forResult().
// The device's own gallery and camera do the picking, so the settings of the library's own grid,
// previews and compressor (imageSpanCount, previewImage, previewVideo, enablePreviewAudio, compress,
// minimumCompressSize) have nothing to act on here.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public final class PictureSelectionModel {
    private final Activity mActivity;
    private final Intent mIntent;

    PictureSelectionModel(Activity activity, int mimeType, boolean camera) {
        mActivity = activity;
        mIntent = new Intent(activity, PictureSelectorActivity.class)
                .putExtra(PictureSelectorActivity.EXTRA_MIME_TYPE, mimeType)
                .putExtra(PictureSelectorActivity.EXTRA_CAMERA, camera);
    }

    /** Media chosen before: they stay chosen and the new picks are added to them. */
    public PictureSelectionModel selectionMedia(List<LocalMedia> selection) {
        ArrayList<String> paths = new ArrayList<>();
        if (selection != null) {
            for (LocalMedia media : selection) {
                paths.add(media.getPath());
            }
        }
        mIntent.putStringArrayListExtra(PictureSelectorActivity.EXTRA_SELECTION, paths);
        return this;
    }

    public PictureSelectionModel maxSelectNum(int max) {
        mIntent.putExtra(PictureSelectorActivity.EXTRA_MAX, max);
        return this;
    }

    public PictureSelectionModel minSelectNum(int min) {
        mIntent.putExtra(PictureSelectorActivity.EXTRA_MIN, min);
        return this;
    }

    /** False: GIF pictures are left out of the picks. */
    public PictureSelectionModel isGif(boolean gif) {
        mIntent.putExtra(PictureSelectorActivity.EXTRA_GIF, gif);
        return this;
    }

    public PictureSelectionModel imageSpanCount(int count) {
        return this;
    }

    public PictureSelectionModel previewImage(boolean preview) {
        return this;
    }

    public PictureSelectionModel previewVideo(boolean preview) {
        return this;
    }

    public PictureSelectionModel enablePreviewAudio(boolean preview) {
        return this;
    }

    public PictureSelectionModel compress(boolean compress) {
        return this;
    }

    public PictureSelectionModel minimumCompressSize(int kb) {
        return this;
    }

    /** Starts the pick; the caller's onActivityResult gets requestCode with RESULT_OK and the media. */
    public void forResult(int requestCode) {
        mActivity.startActivityForResult(mIntent, requestCode);
    }
}
