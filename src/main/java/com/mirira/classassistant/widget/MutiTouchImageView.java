/*
 * Lets the user drag, pinch-scale and rotate an image by changing its image matrix on each touch
 * event. A gesture starts by saving the current matrix and a start point. Each move rebuilds the
 * matrix from that saved copy: drag mode translates it by the finger's offset, and zoom mode
 * scales it by the ratio of finger distances and rotates it by the change in angle about the pinch
 * midpoint. Every event ends by setting the resulting matrix and consuming the event.
 */
package com.mirira.classassistant.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class MutiTouchImageView extends ImageView {
    private OnSendCoordinateListener mListener;
    private OnSendSpotLaserListener mSpotLaserListener;

    private Context context;
    private float oldRotation =0,rotation=0;
    private float startDis;
    private PointF startPoint= new PointF();
    private Matrix matrix = new Matrix(), currentMatrix = new Matrix();
    private float posX,posY;
    private Bitmap bitmap;
    private boolean isEditable = true;
    private int mWidth;
    private int mHeight;
    private float mImageWidth;
    private float mImageHeight;
    private MODE mode = MODE.NONE;
    private PointF midPoint;
    public static final int TOUCH_STATE_NORMAL = 0;
    public static final int TOUCH_STATE_LASER = 2;


    private int touch_mode = 0;
    public MutiTouchImageView(Context context) {
        super(context);
        initView();
    }

    public MutiTouchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MutiTouchImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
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

    public void setOnSendSpotLaserListener(OnSendSpotLaserListener mSpotLaserListener) {
        this.mSpotLaserListener = mSpotLaserListener;
    }

    public interface OnSendSpotLaserListener {
        void sendData(float x, float y, byte state);
        void sendScaleData(float scale);
    }


    private enum MODE {
        NONE, DRAG, ZOOM;
    }

    public void initView() {
        // The listener removes itself on its first call, so width and height are recorded once,
        // after the first layout pass; until then both stay 0.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mWidth = getWidth();
                mHeight = getHeight();
            }
        });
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
     * @param event
     * @return
     */
    private float rotation(MotionEvent event) {
        // atan2 gives the angle of the line from pointer 1 to pointer 0 in degrees between -180
        // and 180. Only the difference between two readings is used, as the pinch rotation.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // mb is rebuilt on each move from the snapshot in currentMatrix plus the total offset
        // since the gesture began, so per-event errors do not pile up.
        // getImageMatrix() may return the view's own matrix, so mb is a copy: setImageMatrix then
        // sees the change and redraws.
        Matrix mb = new Matrix(getImageMatrix());
        float[] values = new float[9];
        mb.getValues(values);//读取数据
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                // A first finger always starts a drag, and the saved matrix and start point set
                // here are what every following drag move is measured from.
                mode = MODE.DRAG;
                Log.d("MutiTouchImageView","按下");
                currentMatrix.set(getImageMatrix());
                // Copying the saved matrix into mb keeps the matrix set at the end of this event
                // equal to the current one, so the image does not jump on touch down.
                mb.set(currentMatrix);
                startPoint.set(event.getX(), event.getY());
                postInvalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldRotation = rotation(event);
                startDis = distance(event);
                Log.d("MutiTouchImageView","第二只手按下");
                // Under 10 px the two pointers are treated as one spot. The mode, midpoint and
                // snapshot are then left as they were.
                if (startDis > 10f) {
                    mode = MODE.ZOOM;
                    midPoint = middlePoint(event);
                    currentMatrix.set(getImageMatrix());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("MutiTouchImageView","移动");
                float lastx = posX,lasty = posY;
                if (mode == MODE.DRAG) {
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                    mb.set(currentMatrix);
                    mb.postTranslate(dx, dy);
                    Log.d("MutiTouchImageView","拖动");
                } else if (mode == MODE.ZOOM) {
                    Log.d("MutiTouchImageView","放大");
                    float newDis = distance(event);
                    float newRotation = rotation(event);
                    rotation = newRotation - oldRotation;
                    // At 10 px or less the fingers count as one spot. mb then keeps the copy of
                    // the current image matrix, so the picture stays where the last move left it.
                    if (newDis > 10f) {
                        // Example: startDis 200 and newDis 300 give a scale of 1.5 about the
                        // midpoint saved on second-pointer down, followed by the rotation since
                        // then, such as 15 degrees if the angle went from 30 to 45.
                        float scale = (newDis / startDis);
                        mb.set(currentMatrix);
                        mb.postScale(scale, scale, midPoint.x, midPoint.y);
                        mb.postRotate(rotation, midPoint.x, midPoint.y);
                    }
                }
                break;
            // Falls through to pointer-up, so either way the mode becomes NONE. After one finger
            // of a pinch lifts, the remaining finger moves nothing until a new touch down.
            case MotionEvent.ACTION_UP:
                mode = MODE.NONE;
            case MotionEvent.ACTION_POINTER_UP:
                mode = MODE.NONE;
                break;
        }
        setImageMatrix(mb);
        return true;
    }


}
