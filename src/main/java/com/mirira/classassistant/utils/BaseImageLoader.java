/*
 * Declares the contract for loading an image at a path into an ImageView.
 */
package com.mirira.classassistant.utils;

import android.content.Context;
import android.widget.ImageView;

public interface BaseImageLoader {
    /**
     * 加载图片
     */
    void load(Context context, String path, ImageView img);
}
