/*
 * Displays content on a TextureView that can be dragged and pinch-zoomed within limits, while
 * every touch is reported to listeners as a position relative to the current transform. After the
 * first layout, the transform's x scale becomes the minimum scale and twice that value becomes the
 * maximum. onTouchEvent reads the live transform on each event, sends down, move and up reports,
 * and changes the transform only in TOUCH_STATE_NORMAL. In that mode drags are clamped so the
 * scaled content keeps covering the view, and zoom steps are clamped to the scale range.
 * TOUCH_STATE_POSTIL reports through the coordinate listener without moving anything, and any
 * other mode reports to the spot-laser listener.
 */
package com.mirira.classassistant.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import com.mirira.classassistant.constants.Constants;
import com.orhanobut.logger.Logger;

public class ZoomTextureView extends TextureView {
    public static final int TOUCH_STATE_NORMAL = 0;
    public static final int TOUCH_STATE_POSTIL = 1;
    public static final int TOUCH_STATE_LASER = 2;
    private OnSendCoordinateListener mListener;
    private OnSendSpotLaserListener mSpotLaserListener;
    private int touch_mode = 0;

    public ZoomTextureView(Context context) {
        super(context);
        init();
    }

    public ZoomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 绑定更新坐标和触屏方式的监听器
     * @param sendCoordinateListener
     */
    public void setOnSendCoordinateListener(OnSendCoordinateListener sendCoordinateListener) {
        mListener = sendCoordinateListener;
    }

    public interface OnSendCoordinateListener {
        void sendData(float x, float y, byte state);
    }

    public void setOnSendSpotLaserListener(OnSendSpotLaserListener sendSpotLaserListener) {
        mSpotLaserListener = sendSpotLaserListener;
    }

    public interface OnSendSpotLaserListener {
        void sendData(float x, float y, byte state);
        void sendScaleData(float scale);
    }

    public void changeTouchMode(int mode) {
        this.touch_mode = mode;
    }

    public float startDis;

    private int mWidth;
    private int mHeight;
    private float mMaxScale = 2f;
    private float mMinScale = 1f;
    private static final int MODE_DRAG = 1;//拖拽
    private static final int MODE_ZOOM = 2;//缩放
    /**
     * 0 means neither drag nor zoom, and ACTION_POINTER_UP sets the mode back to it.
     */
    private int mode = 0;//正常

    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Because the listener removes itself, this runs once. The scale limits therefore
                // come from the transform at first layout, and the defaults of 2 and 1 hold until
                // then.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mWidth = ZoomTextureView.this.getWidth();
                mHeight = ZoomTextureView.this.getHeight();
                Matrix transform = getTransform(null);
                float[] values = new float[10];
                transform.getValues(values);
                mMinScale = values[Matrix.MSCALE_X] ;
                // An initial scale of 1.5 gives a minimum of 1.5 and a maximum of 3.
                mMaxScale = values[Matrix.MSCALE_X] * 2;
            }
        });

    }

    private float distance(MotionEvent event) {
        // Returns 0 unless exactly two pointers are down, so with three fingers no zoom step
        // passes the 450 px check.
        if (event.getPointerCount() == 2) {
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 0f;
        }
    }

    private float posX,posY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no coordinate listener, every event is consumed and ignored, laser mode included.
        if (mListener == null) {//监听器未绑定
            return true;
        }
        float x = event.getX();
        float y = event.getY();

        Matrix transform = getTransform(null);
        float[] values = new float[9];
        transform.getValues(values);

        Logger.e("TextureView touch_mode:" + touch_mode + "  left : " + this.getLeft() + " right : " + this.getRight() + " top : " + this.getTop() + " bottom :" + this.getBottom() + " width :" + this.getWidth() + " height :" + this.getHeight() + " x :" + x + " y :" + y + " scale :" + values[Matrix.MSCALE_X] + " transX : " + values[Matrix.MTRANS_X] + " transY : " + values[Matrix.MTRANS_Y]);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touch_mode == TOUCH_STATE_NORMAL || touch_mode == TOUCH_STATE_POSTIL) {
                    // A coordinate is (touch - translation) / (view size * scale). With width
                    // 1000, scale 2, transX -500 and posX 300, the result is 800 / 2000 = 0.4. An
                    // UP sent at the last single-finger position ends that touch for the receiver
                    // before the pinch starts.
                    mListener.sendData((posX - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (posY - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                } else {
                    mSpotLaserListener.sendData((posX - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (posY - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                }
                mode = MODE_ZOOM;
                startDis = distance(event);
                break;
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                if (touch_mode == TOUCH_STATE_NORMAL || touch_mode == TOUCH_STATE_POSTIL) {
                    mListener.sendData((x - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_DOWN);
                } else {
                    mSpotLaserListener.sendData((x - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_DOWN);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touch_mode == TOUCH_STATE_NORMAL || touch_mode == TOUCH_STATE_POSTIL) {
                    mListener.sendData((x - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                } else {
                    mSpotLaserListener.sendData((x - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After one finger of a pinch lifts, the mode is 0. The remaining finger's moves
                // then update posX and posY but neither drag nor report until a new touch down.
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // dx and dy are measured from the last event that moved, not from the gesture start.
                // The transform is read fresh each time, so translations build up step by step.
                float dx = x - posX; // 移动的距离x
                float dy = y - posY;
                // 大于4的判定为移动. In a pinch a change of 4 in the fingers' distance counts too, so
                // moving only the second finger zooms.
                if (Math.abs(dx) >= Constants.KEY.TOUCH_TOLERANCE || Math.abs(dy) > Constants.KEY.TOUCH_TOLERANCE || mode == MODE_ZOOM && Math.abs(distance(event) - startDis) >= Constants.KEY.TOUCH_TOLERANCE) {
                    if (mode == MODE_DRAG) {
                        // Clamping happens before the report, but only the transform uses the
                        // clamped values; the report uses the raw touch position.
                        dx = checkDxBound(values, dx);
                        dy = checkDyBound(values, dy);

                        if (touch_mode == TOUCH_STATE_NORMAL) {
                            //普通状态拖动画面
                            mListener.sendData((x - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_MOVE);
                            transform.postTranslate(dx, dy);
                            this.setTransform(transform);
                        } else if (touch_mode == TOUCH_STATE_POSTIL){
                            mListener.sendData((x - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_MOVE);
                        } else {
                            mSpotLaserListener.sendData((x - values[Matrix.MTRANS_X]) / (this.getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (this.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_MOVE);
                        }
                    } else if (mode == MODE_ZOOM) {
                        float newDis = distance(event);
                        // Zoom steps apply only while the fingers are more than 450 px apart, and
                        // below that startDis keeps its old value.
                        if (newDis > 450f) {
                            float scale = newDis / startDis;// 得到缩放倍数
                            // The laser listener gets the raw ratio, before it is clamped to the
                            // scale range.
                            if (touch_mode == TOUCH_STATE_LASER) {
                                //激光笔状态
                                mSpotLaserListener.sendScaleData(scale);
                            }
                            // Hitting the minimum also resets transform to the identity, so the
                            // postScale below then lands exactly on mMinScale.
                            scale = checkFitScale(transform,scale,values);
                            if (touch_mode == TOUCH_STATE_NORMAL) {
                                //普通状态缩放画面
                                transform.postScale(scale, scale, (event.getX(1) + event.getX(0)) / 2, (event.getY(1) + event.getY(0)) / 2);
                                this.setTransform(transform);
                            }
                            // Resetting the base makes each scale relative to the last applied
                            // step: going from 500 to 550 px gives 1.1, and then 550 to 605 gives
                            // 1.1 again.
                            this.startDis = newDis;
                        }
                    }
                } else {
                    // A smaller step leaves posX and posY where they were, so slow steps add up.
                    return true;
                }

                break;
        }
        posX = x;
        posY = y;

        return true;
    }

    /**
     * 修复适合屏幕的缩放
     *
     * @param delta
     * @return
     */
    private float checkFitScale(Matrix matrix, float delta, float[] values) {
        // With scale 1.5, a maximum of 2 and a delta of 1.6, 2.4 is too large, so delta becomes 2
        // / 1.5 ≈ 1.33 and lands exactly on the maximum.
        if (values[Matrix.MSCALE_X] * delta > mMaxScale) {
            delta = mMaxScale / values[Matrix.MSCALE_X];
        }
        if (values[Matrix.MSCALE_X] * delta < mMinScale) {
            // Here delta is the minimum scale itself rather than a ratio, which matches the
            // identity matrix set below.
            delta = mMinScale;
            // setTranslate replaces the whole matrix, so the postScale that follows starts from no
            // scale and no offset, and ends at the minimum.
            matrix.setTranslate(0,0);
        }
        return delta;
    }

    private float checkDyBound(float[] values, float dy) {
        // Content shorter than the view cannot move vertically. Otherwise transY stays within
        // [-(H*scale - H), 0]: with H 800 and scale 1.5 the range is [-400, 0], so transY -350
        // with dy -100 is cut to dy -50.
        if (mHeight * values[Matrix.MSCALE_Y] < mHeight) {
            dy = 0;
        } else {
            if (values[Matrix.MTRANS_Y] + dy > 0) {
                dy = -values[Matrix.MTRANS_Y];
            } else {
                if (values[Matrix.MTRANS_Y] + dy < -(mHeight * values[Matrix.MSCALE_Y] - mHeight)) {
                    dy = -(mHeight * values[Matrix.MSCALE_Y] - mHeight) - values[Matrix.MTRANS_Y];
                }
            }

        }
        return dy;
    }

    /**
     * 检查X坐标在横向缩放的时候，是否越界
     *
     * @param dx
     * @return
     */
    private float checkDxBound(float[] values, float dx) {

        // Follows the same rule as checkDyBound but uses the width: content narrower than the view
        // cannot move sideways, and the left edge never comes past 0 nor the right edge inside the
        // view.
        if (mWidth * values[Matrix.MSCALE_X] < mWidth) {
            dx = 0;
        } else {
            if (values[Matrix.MTRANS_X] + dx > 0) {
                dx = -values[Matrix.MTRANS_X];
            } else {
                if (values[Matrix.MTRANS_X] + dx < -(mWidth * values[Matrix.MSCALE_X] - mWidth)) {
                    dx = -(mWidth * values[Matrix.MSCALE_X] - mWidth) - values[Matrix.MTRANS_X];
                }
            }

        }
        return dx;
    }

}
