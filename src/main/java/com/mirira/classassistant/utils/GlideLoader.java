package com.mirira.classassistant.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Singleton image loader. The nested Holder class creates the single instance the first time
 * newInstance is called, and the JVM's class initialisation makes that creation happen once. Each
 * load skips both the memory cache and the disk cache, so the image at that path is fetched again
 * and drawn with no transition animation.
 */
public class GlideLoader implements BaseImageLoader  {
    private GlideLoader() {}
    private static class Holder {
        private static final GlideLoader instance = new GlideLoader();
    }

    public static GlideLoader newInstance() {
        return Holder.instance;
    }

    @Override
    public void load(Context mContext, String path, ImageView targetImg) {
        RequestOptions options = new RequestOptions()
                // 跳过内存缓存
                .skipMemoryCache(true)
                // 不使用磁盘缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                // 去除默认过渡动画
                .dontAnimate();
        Glide.with(mContext)
                .load(path)
                .apply(options)
                .into(targetImg);
    }
}
