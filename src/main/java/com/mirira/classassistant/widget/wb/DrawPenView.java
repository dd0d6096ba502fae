package com.mirira.classassistant.widget.wb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.widget.wb.model.Events;
import com.mirira.classassistant.widget.wb.model.WhiteBoardPoints;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Drawing surface of one page (setIndex). Strokes go into OperationUtils' lists of that page and
 * are drawn into a bitmap the size of the view. A stroke's points are reported to the listener
 * (1 down, 2 move, 3 up); the PC's strokes come in through onTouchEventForPc.
 */
public class DrawPenView extends View {

    public interface OnTouchSendEventListener {
        void onEvent(float x, float y, byte type);
    }

    private Paint mPaint;
    /**
     * Tool of mPaint: 1 pen, 3 eraser.
     */
    private int mDrawType = 1;
    private int mPenColor = Color.RED;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private int mIndex;
    private OnTouchSendEventListener mOnTouchSendEventListener;
    /**
     * The stroke the finger draws now, and the one the PC draws now.
     */
    private WhiteBoardPoints.DrawPoints mDrawPoints, mPcDrawPoints;

    public DrawPenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchSendEventListener(OnTouchSendEventListener listener) {
        mOnTouchSendEventListener = listener;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Sets a pen paint in the current pen colour; the callers pass null.
     */
    public void setPaint(Paint paint) {
        mPaint = createPaint(1, mPenColor, getResources().getDisplayMetrics().density * 3);
        mDrawType = 1;
    }

    /**
     * 1 red, 2 yellow, 3 blue.
     */
    public void setPenColor(byte color) {
        switch (color) {
            case 1:
                mPenColor = Color.RED;
                break;
            case 2:
                mPenColor = Color.YELLOW;
                break;
            case 3:
                mPenColor = Color.BLUE;
                break;
        }
        mPaint.setColor(mPenColor);
    }

    public void changeEraser() {
        mPaint = createPaint(3, 0, OperationUtils.getInstance().mCurrentEraserSize);
        mDrawType = 3;
    }

    /**
     * The caller has already moved the stroke from the page's save list to its delete list.
     */
    public void undo() {
        showPoints();
    }

    /**
     * The caller has already moved the stroke from the page's delete list to its save list.
     */
    public void redo() {
        showPoints();
    }

    public void clearImage() {
        OperationUtils.getInstance().getSavePoints(mIndex).clear();
        OperationUtils.getInstance().getDeletePoints(mIndex).clear();
        showPoints();
        EventBus.getDefault().post(new Events());
    }

    /**
     * Redraws the page's saved strokes.
     */
    public void showPoints() {
        if (mBitmap == null) {
            return;
        }
        mBitmap.eraseColor(Color.TRANSPARENT);
        for (WhiteBoardPoints.DrawPoints drawPoints : OperationUtils.getInstance().getSavePoints(mIndex)) {
            drawStroke(drawPoints);
        }
        invalidate();
    }

    public Bitmap getCacheBitmap() {
        return mBitmap;
    }

    /**
     * A point of the PC's stroke in view pixels; flag 1 down, 2 move, 3 up. It may come from
     * another thread, so it is drawn on the view's thread.
     */
    public void onTouchEventForPc(final float x, final float y, final byte flag) {
        post(new Runnable() {
            @Override
            public void run() {
                if (flag == 1 || mPcDrawPoints == null) {
                    mPcDrawPoints = newStroke(1, mPenColor, getResources().getDisplayMetrics().density * 3);
                }
                addPoint(mPcDrawPoints, x, y);
                if (flag == 3) {
                    saveStroke(mPcDrawPoints);
                    mPcDrawPoints = null;
                }
                invalidate();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            showPoints();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!OperationUtils.getInstance().DISABLE) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDrawPoints = newStroke(mDrawType, mPaint.getColor(), mPaint.getStrokeWidth());
                addPoint(mDrawPoints, x, y);
                sendEvent(x, y, (byte) 1);
                break;
            case MotionEvent.ACTION_MOVE:
                PointF last = mDrawPoints.points.get(mDrawPoints.points.size() - 1);
                if (Math.abs(x - last.x) >= Constants.KEY.TOUCH_TOLERANCE || Math.abs(y - last.y) >= Constants.KEY.TOUCH_TOLERANCE) {
                    addPoint(mDrawPoints, x, y);
                    sendEvent(x, y, (byte) 2);
                }
                break;
            case MotionEvent.ACTION_UP:
                addPoint(mDrawPoints, x, y);
                saveStroke(mDrawPoints);
                mDrawPoints = null;
                sendEvent(x, y, (byte) 3);
                break;
        }
        invalidate();
        return true;
    }

    private void sendEvent(float x, float y, byte type) {
        if (mOnTouchSendEventListener != null) {
            mOnTouchSendEventListener.onEvent(x, y, type);
        }
    }

    /**
     * A finished stroke is kept on the page; nothing undone can be redone after it.
     */
    private void saveStroke(WhiteBoardPoints.DrawPoints drawPoints) {
        OperationUtils.getInstance().getSavePoints(mIndex).add(drawPoints);
        OperationUtils.getInstance().getDeletePoints(mIndex).clear();
        EventBus.getDefault().post(new Events());
    }

    private WhiteBoardPoints.DrawPoints newStroke(int drawType, int color, float width) {
        WhiteBoardPoints.DrawPoints drawPoints = new WhiteBoardPoints.DrawPoints();
        drawPoints.drawType = drawType;
        drawPoints.color = color;
        drawPoints.width = width;
        return drawPoints;
    }

    /**
     * Adds the point and draws the stroke's newest segment.
     */
    private void addPoint(WhiteBoardPoints.DrawPoints drawPoints, float x, float y) {
        List<PointF> points = drawPoints.points;
        points.add(new PointF(x, y));
        if (mCanvas == null) {
            return;
        }
        Paint paint = createPaint(drawPoints.drawType, drawPoints.color, drawPoints.width);
        PointF from = points.get(Math.max(0, points.size() - 2));
        if (points.size() == 1) {
            mCanvas.drawPoint(x, y, paint);
        } else {
            mCanvas.drawLine(from.x, from.y, x, y, paint);
        }
    }

    private void drawStroke(WhiteBoardPoints.DrawPoints drawPoints) {
        Paint paint = createPaint(drawPoints.drawType, drawPoints.color, drawPoints.width);
        List<PointF> points = drawPoints.points;
        if (points.size() == 1) {
            mCanvas.drawPoint(points.get(0).x, points.get(0).y, paint);
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        mCanvas.drawPath(path, paint);
    }

    /**
     * drawType 1 pen in the colour, 3 eraser (clears to transparent).
     */
    private Paint createPaint(int drawType, int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        if (drawType == 3) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setColor(color);
        }
        return paint;
    }
}
