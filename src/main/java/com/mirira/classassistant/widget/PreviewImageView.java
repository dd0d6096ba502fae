/*
 * Shows a bitmap that can be dragged and pinch-zoomed while each touch is reported to a listener
 * as a position relative to the image. initView decodes a resource, centres it and switches to
 * matrix scaling. onTouchEvent keeps two matrices: currentMatrix holds the matrix saved at gesture
 * start, and matrix holds the result rebuilt from it, which is set on the view after each editable
 * event. touch_mode picks the receiver: TOUCH_STATE_NORMAL sends to the coordinate listener, and
 * any other value sends to the spot-laser listener, which in laser mode also gets the pinch scale.
 * When the view is not editable, touches are consumed without moving the image or sending reports.
 */
package com.mirira.classassistant.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mirira.classassistant.constants.Constants;

public class PreviewImageView extends ImageView {

    private OnSendCoordinateListener mListener;
    private OnSendSpotLaserListener mSpotLaserListener;

    private float oldRotation = 0, rotation = 0;
    private float startDis;
    private PointF startPoint = new PointF();
    private Matrix matrix = new Matrix(), currentMatrix = new Matrix();
    private float posX, posY;
    private Bitmap bitmap;
    private boolean isEditable = true;

    private MODE mode = MODE.NONE;
    private PointF midPoint;
    private float mMaxScale = 2f;
    public static final int TOUCH_STATE_NORMAL = 0;
    public static final int TOUCH_STATE_LASER = 2;


    private int touch_mode = 0;

    public PreviewImageView(Context context) {
        super(context);
    }

    public PreviewImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 绑定更新坐标和触屏方式的监听器
     *
     * @param sendCoordinateListener
     */
    public void setOnSendCoordinateListener(OnSendCoordinateListener sendCoordinateListener) {
        mListener = sendCoordinateListener;
    }

    public interface OnSendCoordinateListener {
        void sendData(float x, float y, byte state);
    }

    public void setOnSendSpotLaserListener(OnSendSpotLaserListener mSpotLaserListener) {
        this.mSpotLaserListener = mSpotLaserListener;
    }

    public interface OnSendSpotLaserListener {
        void sendData(float x, float y, byte state);
        void sendScaleData(float scale);
    }

    public void changeTouchMode(int mode) {
        this.touch_mode = mode;
    }

    private enum MODE {
        NONE, DRAG, ZOOM;
    }

    public void initView(Context context, int imageId, int width, int height) {
        bitmap = BitmapFactory.decodeResource(getResources(), imageId);
        // If the resource is missing or cannot be decoded, nothing changes, not even the scale
        // type.
        if (bitmap == null) {
            return;
        }
        setImageBitmap(bitmap);//绘制出来
        setScaleType(ScaleType.MATRIX);
        float scaleWidth = ((float) width) / bitmap.getWidth();     //宽度拉伸用宽屏幕相比
        float scaleHeight = ((float) height) / bitmap.getHeight();   //高度拉伸用屏幕高相比
        Log.d("zony", "scaleWidth:" + scaleWidth + "---scaleHeight:" + scaleHeight);
        // Only the width and height given here centre the image; the two scale factors are just
        // logged. With width 1080 and bitmap width 500 the x offset is 540 - 250 = 290, using
        // integer division. postTranslate adds to whatever currentMatrix already holds, so each
        // call adds its offset on top.
        currentMatrix.postTranslate((width / 2 - bitmap.getWidth() / 2), (height / 2 - bitmap.getHeight() / 2));
        setImageMatrix(currentMatrix);
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean getEditable() {
        return isEditable;
    }

    //计算两点间的距离
    public static float distance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 计算两点的中间点
     *
     * @param event
     * @return
     */
    public static PointF middlePoint(MotionEvent event) {
        float x = (event.getX(1) + event.getX(0)) / 2;
        float y = (event.getY(1) + event.getY(0)) / 2;
        PointF point = new PointF(x, y);
        return point;
    }

    /**
     * 计算两点的坐标角度
     *
     * @param event
     * @return
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float[] values = new float[9];
        // values is read before the switch. Reports during a drag therefore use the matrix saved
        // at touch down, not the one being shown, and on ACTION_DOWN the read happens before that
        // saved matrix is refreshed.
        currentMatrix.getValues(values);//读取数据
        if(isEditable) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mode = MODE.DRAG;
                    currentMatrix.set(getImageMatrix());
                    matrix.set(currentMatrix);
                    startPoint.set(event.getX(), event.getY());
                    postInvalidate();
                    Log.d("PreviewImageView","按下");
                    if (touch_mode == TOUCH_STATE_NORMAL){
                        // The reported x is (x - transX) / (viewWidth * scaleX). With transX -500,
                        // scale 2, width 1000 and a touch at x 300, the result is 800 / 2000 =
                        // 0.4. y is computed the same way from the height.
                        mListener.sendData((x - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_DOWN);
                    } else {
                        mSpotLaserListener.sendData((x - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_DOWN);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Zoom mode is set whatever the distance. The drag report is then closed with
                    // an UP at the last single-pointer position held in posX and posY.
                    mode = MODE.ZOOM;
                    oldRotation = rotation(event);
                    startDis = distance(event);
                    if (startDis > 10f) {
                        midPoint = middlePoint(event);
                        currentMatrix.set(getImageMatrix());
                    }
                    if (touch_mode == TOUCH_STATE_NORMAL){
                        mListener.sendData((posX - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]), (posY - values[Matrix.MTRANS_Y]) / (getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                    } else {
                        mSpotLaserListener.sendData((posX - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]), (posY - values[Matrix.MTRANS_Y]) / (getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float lastx = posX,lasty = posY;
                    if (mode == MODE.DRAG) {
                        float dx = event.getX() - startPoint.x;
                        float dy = event.getY() - startPoint.y;
                        matrix.set(currentMatrix);
                        matrix.postTranslate(dx, dy);
                        if (touch_mode == TOUCH_STATE_NORMAL) {
                            mListener.sendData((x - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_MOVE);
                        } else {
                            mSpotLaserListener.sendData((x - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_MOVE);
                        }
                    } else if (mode == MODE.ZOOM) {
                        float newDis = distance(event);
                        float newRotation = rotation(event);
                        rotation = newRotation - oldRotation;
                        if (newDis > 10f) {
                            // The ratio compares with the distance at second-pointer down, so it
                            // is relative to the gesture start, not to the previous move; for
                            // example 300 / 200 gives 1.5.
                            float scale = (newDis / startDis);
                            matrix.set(currentMatrix);
                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            matrix.postRotate(rotation, midPoint.x, midPoint.y);
                            if (touch_mode == TOUCH_STATE_LASER) {
                                mSpotLaserListener.sendScaleData(scale);
                            }
                            if (touch_mode == TOUCH_STATE_NORMAL) {
                                //缩放
                                matrix.postScale(scale, scale, (event.getX(1) + event.getX(0)) / 2,
                                        (event.getY(1) + event.getY(0)) / 2);
                                // This set discards the scale about the live midpoint and the
                                // rotation added above. In normal mode the result is only the
                                // scale about the saved midpoint, with no rotation, while in other
                                // modes the rotation stays.
                                matrix.set(currentMatrix);
                                matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touch_mode == TOUCH_STATE_NORMAL) {
                        mListener.sendData((x - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                        mode = MODE.NONE;
                    } else {
                        mSpotLaserListener.sendData((x - values[Matrix.MTRANS_X]) / (getWidth() * values[Matrix.MSCALE_X]), (y - values[Matrix.MTRANS_Y]) / (getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                        mode = MODE.NONE;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one finger of a pinch sends no report, and the remaining finger
                    // stays idle until a new touch down.
                    mode = MODE.NONE;
                    break;
            }

            setImageMatrix(matrix);
        }

        // These are stored even when the view is not editable, so the next second-pointer down
        // reports from the first pointer's latest position.
        posX = x;
        posY = y;
        return true;
    }


}
