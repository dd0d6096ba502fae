/*
 * The constructor builds the ball view and its overlay LayoutParams once. onBallTouch moves the
 * window by changing mParams and calling updateViewLayout, so mParams is state shared by dragging,
 * docking and show(). setPermission must be called before show(), which uses mPermission directly.
 * show and hide are guarded by mShowing, so repeated calls do nothing. A touch that never leaves
 * the slop becomes a click through performClick.
 */
package com.mirira.classassistant.widget.floatball.libarary;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.widget.floatball.libarary.floatball.FloatBallCfg;

/**
 * A floating button over every screen (an overlay window, so it needs the overlay permission that
 * the IFloatBallPermission given by the caller checks and requests). It can be dragged; on release
 * it docks to the nearer side edge. A tap calls the OnFloatBallClickListener.
 */
public class FloatBallManager {
    private Context mContext;
    private FloatBallCfg mCfg;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private ImageView mBall;
    private boolean mShowing = false;
    private OnFloatBallClickListener mClickListener;
    private IFloatBallPermission mPermission;
    /**
     * Distance in pixels a finger must move before the touch counts as a drag.
     */
    private int mTouchSlop;
    /**
     * Raw screen coordinates at ACTION_DOWN; drag offsets are measured from them.
     */
    private float mDownX, mDownY;
    /**
     * Window position at ACTION_DOWN, so the ball follows the finger by the same offset.
     */
    private int mStartX, mStartY;
    /**
     * Whether this gesture has passed the slop; on release it decides between docking and
     * clicking.
     */
    private boolean mDragging;

    public FloatBallManager(Context context, FloatBallCfg cfg) {
        mContext = context;
        mCfg = cfg;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mBall = new ImageView(context);
        mBall.setImageDrawable(cfg.mIcon);
        mBall.setContentDescription(context.getString(R.string.floatball_menu));
        // The touch listener consumes every event, so this runs only when onBallTouch calls
        // performClick for a tap.
        mBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) mClickListener.onFloatBallClick();
            }
        });
        mBall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onBallTouch(view, event);
            }
        });

        mParams = new WindowManager.LayoutParams();
        // Android 8 and later refuse TYPE_PHONE for app overlays, so TYPE_APPLICATION_OVERLAY is
        // used there.
        mParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        mParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so keys stay with the app below; not touch modal, so touches outside the
        // ball reach other windows; no limits lets the window sit at the screen edge.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Top-left gravity makes x and y plain pixel offsets from the screen's top-left corner,
        // which the drag and docking maths rely on.
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        mParams.width = cfg.mSize;
        mParams.height = cfg.mSize;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Only LEFT_CENTER exists: the ball starts on the left edge, centred vertically, e.g.
        // height 1920 and size 120 give y = 900.
        switch (cfg.mGravity) {
            case LEFT_CENTER:
                mParams.x = 0;
                mParams.y = (dm.heightPixels - cfg.mSize) / 2;
                break;
        }
    }

    /**
     * Returns true for every event so the view's own click handling never runs; a tap is turned
     * into a click here instead.
     */
    private boolean onBallTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = mParams.x;
                mStartY = mParams.y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // Moves within the slop on both axes are ignored so a shaky tap stays a tap; once
                // past it, the gesture stays a drag until release.
                if (!mDragging && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Offsets are taken from the start position rather than added step by step, so
                    // truncation does not build up.
                    mParams.x = mStartX + (int) dx;
                    mParams.y = mStartY + (int) dy;
                    mWindowManager.updateViewLayout(mBall, mParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    int width = mContext.getResources().getDisplayMetrics().widthPixels;
                    // Docks by the ball's centre and leaves y where it was dropped: with width
                    // 1080 and size 120, x 400 has centre 460 < 540 and goes to 0, while x 500 has
                    // centre 560 and goes to 960.
                    mParams.x = mParams.x + mCfg.mSize / 2 < width / 2 ? 0 : width - mCfg.mSize;
                    mWindowManager.updateViewLayout(mBall, mParams);
                } else {
                    // A release without a drag is the tap.
                    view.performClick();
                }
                break;
        }
        return true;
    }

    /** The ball carries no menu of its own: a tap goes to the click listener. */
    public int getMenuItemSize() {
        return 0;
    }

    /** Adds the ball over the screen, or asks for the overlay permission first. */
    public void show() {
        if (mShowing) return;
        // A missing permission only triggers the request and the returned boolean is ignored; the
        // caller must call show() again once permission is granted.
        if (!mPermission.hasFloatBallPermission(mContext)) {
            mPermission.onRequestFloatBallPermission();
            return;
        }
        // Uses the shared mParams, so a ball hidden after a drag reappears where it was left.
        mWindowManager.addView(mBall, mParams);
        mShowing = true;
    }

    public void hide() {
        // The view is removed only while shown, since removing a view that is not attached to the
        // window manager throws.
        if (!mShowing) return;
        mWindowManager.removeView(mBall);
        mShowing = false;
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        mClickListener = listener;
    }

    public void setPermission(IFloatBallPermission permission) {
        mPermission = permission;
    }

    public interface OnFloatBallClickListener {
        void onFloatBallClick();
    }

    /**
     * show() uses only hasFloatBallPermission and onRequestFloatBallPermission;
     * requestFloatBallPermission is left for callers to invoke.
     */
    public interface IFloatBallPermission {
        /** Called by show() when the permission is missing; returns whether it was requested. */
        boolean onRequestFloatBallPermission();

        boolean hasFloatBallPermission(Context context);

        void requestFloatBallPermission(Activity activity);
    }
}
