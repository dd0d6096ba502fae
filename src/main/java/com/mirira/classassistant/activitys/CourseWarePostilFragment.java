/*
 * Shows one courseware page as a background image and lays a drawing view over it, sized and
 * centred to the loaded bitmap. onAttach keeps the host activity, and onCreate uses it to read
 * this page's position and info from the activity's binder list. onCreateView then runs initUI,
 * initData and initWB in that order, so the views exist before the image load and pen setup touch
 * them. Once the image has a size, a DisplayValue with both sizes is posted on EventBus. When the
 * view is destroyed, the drawing's cache bitmap is written back into the binder list and a
 * PostilCacheEvent is posted.
 */
package com.mirira.classassistant.activitys;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseFragment;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.CourseWareInfo;
import com.mirira.classassistant.model.DisplayValue;
import com.mirira.classassistant.model.PostilCacheEvent;
import com.mirira.classassistant.widget.wb.DrawPenView;
import com.mirira.classassistant.widget.wb.OperationUtils;
import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * 课件批注ViewPager的Fragment
 */
public class CourseWarePostilFragment extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the page position that onCreate reads back.
     */
    private static final String COURSE_WARE_POSITION = "course_ware_position";

    private CourseWarePostilActivity mContext;
    private boolean mIsCreated = false;
    private int mCurrentPosition = 0;
    private CourseWareInfo mInfo;

    //界面元素--------------------------------
    private View root_view;
    private ImageView mImg_bg;
    /**
     * Drawing overlay; its layout params are rewritten in initData to match the loaded bitmap's
     * pixel size.
     */
    public DrawPenView mDpv_content;

    //初始化数据
    private int mContentHeight;
    private int mContentWidth;

    @Override
    protected void initData() {
        String filePath;
        // A path with no "/" is treated as a bare file name inside PPT_SAVE_PATH; otherwise it is
        // used as given.
        if (!mInfo.getPath().contains("/")) {
            filePath = Constants.URL.PPT_SAVE_PATH + mInfo.getPath();
        } else {
            filePath = mInfo.getPath();
        }
        Logger.e("filePath:" + filePath);
        // Memory and disk caching are both off, so every load decodes the file again instead of
        // reusing a stored bitmap.
        RequestOptions options = new RequestOptions()
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(this)
                .asBitmap().load(filePath)
                .apply(options)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // getSize waits until the ImageView target has a measured size, so width
                        // and height below are the target's area, not the bitmap's.
                        target.getSize(new SizeReadyCallback() {
                            @Override
                            public void onSizeReady(int width, int height) {
                                mContentWidth = resource.getWidth();
                                mContentHeight = resource.getHeight();
                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mDpv_content.getLayoutParams();
                                layoutParams.width = mContentWidth;
                                layoutParams.height = mContentHeight;
                                // Centres the overlay in the target area: with a 1000x800 target
                                // and an 800x600 bitmap, leftMargin = left + 100 and topMargin =
                                // top + 100.
                                layoutParams.leftMargin = mDpv_content.getLeft() + (width - mContentWidth) / 2;
                                layoutParams.topMargin = mDpv_content.getTop() + (height - mContentHeight) / 2;
                                mDpv_content.setLayoutParams(layoutParams);
                                // Redraws stored points after the overlay has been resized.
                                mDpv_content.showPoints();

                                Constants.isPostilFragmentFirstStart = false;

                                DisplayValue displayValue = new DisplayValue();
                                displayValue.setContentHeight(mContentHeight);
                                displayValue.setContentWidth(mContentWidth);
                                displayValue.setImgH(height);
                                displayValue.setImgW(width);
                                displayValue.setPosition(mCurrentPosition);
                                EventBus.getDefault().post(displayValue);
                            }
                        });
                        // Returning false lets Glide still set the bitmap into mImg_bg.
                        return false;
                    }
                }).into(mImg_bg);
    }

    /**
     * The position goes into the arguments so that onCreate reads it back whenever the fragment is
     * created.
     */
    public static CourseWarePostilFragment newInstance(int position) {
        CourseWarePostilFragment fragment = new CourseWarePostilFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(COURSE_WARE_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CourseWarePostilActivity; any other host fails this cast.
        mContext = (CourseWarePostilActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentPosition = getArguments().getInt(COURSE_WARE_POSITION);
            // Needs the activity's mMyBinder to be connected already, since the page info comes
            // from its list.
            mInfo = mContext.mMyBinder.getCourseWareInfos().get(mCurrentPosition);
        }
    }

    @Override
    protected void initUI() {
        mImg_bg = findView(R.id.img_bg, root_view);
        mDpv_content = findView(R.id.dpv_content, root_view);
        mDpv_content.setIndex(mCurrentPosition);
        // Touch events from the overlay are sent on to the host activity.
        mDpv_content.setOnTouchSendEventListener((CourseWarePostilActivity) getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.fragment_course_ware_postil, container, false);
        mIsCreated = true;
        initUI();
        initData();
        initWB();
        return root_view;
    }

    /**
     * Resets the shared OperationUtils state for this page's position before any drawing happens,
     * and sets its pen value to 2.
     */
    private void initWB() {
        OperationUtils.getInstance().init(mCurrentPosition);
        mDpv_content.setPaint(null);
        OperationUtils.getInstance().mCurrentOPerationPen = 2;
        // Redraws points whenever the overlay's layout changes, for example after initData sets
        // new layout params.
        mDpv_content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mDpv_content.showPoints();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Saves only if this position is still inside the binder's list, which may have shrunk
        // since the fragment was made.
        if (mCurrentPosition < mContext.mMyBinder.getCourseWareInfos().size()) {
            // The drawing's cache bitmap is stored in the page info, which is then put back at the
            // same index.
            mInfo.setCache(mDpv_content.getCacheBitmap());
            mContext.mMyBinder.getCourseWareInfos().set(mCurrentPosition, mInfo);
            PostilCacheEvent postilCacheEvent = new PostilCacheEvent();
            postilCacheEvent.setPosition(mCurrentPosition);
            EventBus.getDefault().post(postilCacheEvent);
            Logger.e("cache save" + mCurrentPosition);
        }
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

}
