/*
 * Runs a full-screen annotation screen over course-ware pages and mirrors every tool choice, touch
 * and page turn to a PC through a bound SocketService. onStart registers with EventBus and binds
 * the service. Once the binder arrives, it fills the pager, sends the initial pen state and
 * becomes the listener for PC coordinates. Toolbar taps go through changePenState, which turns off
 * the active tool, toggles the chosen one and sends the matching command; touches on the overlay
 * are normalized and sent over UDP. EventBus events from the service drive page sync, PC-side tool
 * switches, undo and exits, sharing mCurrentPosition, the button selected flags and the
 * OperationUtils singleton.
 */
package com.mirira.classassistant.activitys;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.adapters.CourseWarePostilContentVpStateAdapter;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.CourseWareChangeFromPcEvent;
import com.mirira.classassistant.model.CourseWareInfo;
import com.mirira.classassistant.model.DisplayValue;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.model.WBOperationEvent;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.T;
import com.mirira.classassistant.widget.NoScrollViewPager;
import com.mirira.classassistant.widget.wb.DrawPenView;
import com.mirira.classassistant.widget.wb.OperationUtils;
import com.mirira.classassistant.widget.wb.model.Events;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the DrawPenView touch-send listener (onEvent, which pushes local coordinates out) and as
 * the service's coordinate listener (receive, which replays PC coordinates onto the current page).
 */
public class CourseWarePostilActivity extends BaseActivity implements DrawPenView.OnTouchSendEventListener, SocketService.OnReceiveCoordinatelistener {

    /**
     * Overlay that catches laser and spotlight touches; setDisplayValue sizes and centres it over
     * the page's content rectangle.
     */
    private TextView mTv_msg;
    /**
     * Pager of course-ware pages; swiping is disabled, so it moves only through setCurrentItem
     * calls.
     */
    private NoScrollViewPager mVp_content;
    private ImageButton mImg_laser_point;
    private ImageButton mImg_spot_light;
    private ImageButton mImg_red;
    private ImageButton mImg_blue;
    private ImageButton mImg_yellow;
    private ImageView mImg_undo;
    /**
     * Previous/next arrow row, hidden in initUI and shown only when the service reports more than
     * one page.
     */
    private LinearLayout mLl_next_pre;
    private TextView mTv_index;

    private CourseWarePostilContentVpStateAdapter mCourseWarePostilContentVpAdapter;
    private Intent mService;
    /**
     * Null until onServiceConnected runs; click and event handlers call it directly, so they rely
     * on the connection having completed.
     */
    public SocketService.MyBinder mMyBinder;


    /**
     * Binding callback; all service-dependent setup happens here because the binder is the only
     * source of the page list and page count.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Registers this activity so that receive gets coordinates coming from the PC.
            mMyBinder = (SocketService.MyBinder) service;
            mMyBinder.setOnReceiveCoordinatelistener(CourseWarePostilActivity.this);

            // Sends a 3-byte payload (mode, normal status, red pen) so the PC starts with no tool
            // selected for the current mode.
            mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_NORMAL).put(Constants.HEX.POSTIL_PEN_RED).array(), Constants.HEX.POSTIL_PEN));
            mCourseWarePostilContentVpAdapter.update(mMyBinder.getCourseWareInfos());
            // Restores the page passed in by the caller; for example, position 2 of 5 shows page 3
            // and the label "3/5".
            mVp_content.setCurrentItem(mCurrentPosition);
            mTv_index.setText((mCurrentPosition + 1) + "/" + mMyBinder.getCourseWareCount());

            Logger.e("infos:" + mMyBinder.getCourseWareInfos().toString());
            Logger.e("model:" + postil_model);
            // With a single page the arrows and index stay invisible, as initUI left them.
            if (mMyBinder.getCourseWareCount() > 1) {
                mLl_next_pre.setVisibility(View.VISIBLE);
                mTv_index.setVisibility(View.VISIBLE);
            }
        }
    };

    private boolean isFirst = true;
    private CourseWarePostilFragment mCurrentFragment;

    /**
     * Static cache of display geometry keyed by page position, shared by every instance of this
     * activity; onPageSelected reads it so a page can be resized without waiting for a new
     * DisplayValue event.
     */
    private static HashMap<Integer, DisplayValue> displayValues = new HashMap<>();


    /**
     * Zero-based index of the shown page; the index label adds 1, and pagePre/pageNext and undo
     * all key off it.
     */
    private int mCurrentPosition;

    /**
     * Mode byte sent inside pen commands; in PIC mode page turns use jump commands and onDestroy
     * clears the picture state.
     */
    private byte postil_model = Constants.HEX.POSTIL_MODE_PPT;
    /**
     * Content size in pixels, set by setDisplayValue; onEvent divides by it and receive multiplies
     * by it. Both stay 0 until the first DisplayValue arrives.
     */
    private int mContentWidth;
    private int mContentHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_ware_postil);
        // Defaults to PPT mode and page 0 when the caller passes no extras.
        postil_model = getIntent().getByteExtra(Constants.KEY.POSTIL_MODEL, Constants.HEX.POSTIL_MODE_PPT);
        mCurrentPosition = getIntent().getIntExtra(Constants.KEY.SELECTED_POSITION, 0);
        mService = new Intent(this, SocketService.class);
        initUI();
        initData();
    }

    @Override
    protected void onStart() {
        // Registers for events before binding, so service events raised during connection setup
        // can reach the subscribers below; onStop undoes both in the same pairing.
        EventBus.getDefault().register(this);
        bindService(mService, conn, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        if (conn != null) {
            unbindService(conn);
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Turns off an active laser or spotlight on the PC before leaving, then returns the
        // current page position to the caller.
        operationClose();

        Intent data = new Intent();
        data.putExtra(Constants.KEY.SELECTED_POSITION, mCurrentPosition);
        CourseWarePostilActivity.this.setResult(RESULT_OK, data);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Resets the shared first-start flag. In PIC mode it also drops the whiteboard points and
        // the service's static page list, and tells the PC that picture annotation has ended.
        Constants.isPostilFragmentFirstStart = true;
        if (postil_model == Constants.HEX.POSTIL_MODE_PIC) {
            OperationUtils.getInstance().setWhiteBoardPoints(null);
            SocketService.mCourseWareInfos.clear();
            mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.PIC_POSTIL_EXIT));
        }
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initUI() {
        Toolbar toolbar = (Toolbar) findView(R.id.tb_title);
        toolbar.setBackgroundResource(R.color.black);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // Hides the default home, up and title so only the custom exit text shows in the toolbar.
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(false);

        //退出
        TextView left = (TextView) findViewById(R.id.txt_left_title);
        left.setTextColor(getResources().getColor(R.color.white));
        left.setText(R.string.postil_exit);
        // The exit text routes through onBackPressed, so it shares the same tool shutdown and
        // result handling.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mLl_next_pre = (LinearLayout) findView(R.id.ll_postil_nexr_pre);
        mLl_next_pre.setVisibility(View.INVISIBLE);
        mTv_index = (TextView) findView(R.id.tv_postil_index);
        mTv_index.setVisibility(View.INVISIBLE);
        findView(R.id.img_postil_left).setOnClickListener(this);
        findView(R.id.img_postil_right).setOnClickListener(this);

        mVp_content = (NoScrollViewPager) findView(R.id.vp_postil_content);
        // Disables swiping so that finger drags on the page draw instead of turning it.
        mVp_content.setPagingEnabled(false);
        mVp_content.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                DisplayValue value = displayValues.get(position);
                if (value != null) {
                    setDisplayValue(value.getImgW(), value.getImgH(), value.getContentWidth(), value.getContentHeight());
                }
                int lastP = mCurrentPosition;
                mCurrentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mCourseWarePostilContentVpAdapter = new CourseWarePostilContentVpStateAdapter(getSupportFragmentManager());

        // Keeps up to two pages on each side of the current one alive, so their fragments and
        // drawings survive nearby page turns.
        mVp_content.setOffscreenPageLimit(2);
        mVp_content.setAdapter(mCourseWarePostilContentVpAdapter);

        // 下方
        //激光点
        mImg_laser_point = (ImageButton) findView(R.id.img_postil_laser_point);
        mImg_laser_point.setOnClickListener(this);
        //聚光灯
        mImg_spot_light = (ImageButton) findView(R.id.img_postil_spot_light);
        mImg_spot_light.setOnClickListener(this);
        //红色笔
        mImg_red = (ImageButton) findView(R.id.img_postil_red);
        mImg_red.setOnClickListener(this);
        //蓝色笔
        mImg_blue = (ImageButton) findView(R.id.img_postil_blue);
        mImg_blue.setOnClickListener(this);
        //黄色笔
        mImg_yellow = (ImageButton) findView(R.id.img_postil_yellow);
        mImg_yellow.setOnClickListener(this);
        //回退长按清除
        mImg_undo = (ImageView) findView(R.id.img_postil_undo);
        mImg_undo.setOnClickListener(this);
        // Long-pressing undo tells the PC to clear every mark, then wipes the current fragment's
        // drawing locally.
        mImg_undo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // 清除标记
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.UNDO_ALL}, Constants.HEX.POSTIL_UNDO));
                mCurrentFragment = mCourseWarePostilContentVpAdapter.getCurrentFragment();
                mCurrentFragment.mDpv_content.clearImage();
                return true;
            }
        });
        mTv_msg = (TextView) findView(R.id.tv_postil_msg);
        // Translates overlay touches into laser or spotlight traffic; it consumes every event, so
        // nothing beneath the overlay sees the touch while a tool is active.
        mTv_msg.setOnTouchListener(new View.OnTouchListener() {
            // Spotlight gesture state: 1 drags with one finger, 2 zooms with two fingers, and 0
            // sends nothing until the next ACTION_DOWN.
            private static final int MODE_DRAG = 1;
            private static final int MODE_ZOOM = 2;

            private int mode = 0;
            public float startDis;

            // Distance between the first two pointers; it is called only after
            // ACTION_POINTER_DOWN, when a second pointer exists.
            private float distance(MotionEvent e) {
                float x = e.getX(1) - e.getX(0);
                float y = e.getY(1) - e.getY(0);
                return (float) Math.sqrt(x * x + y * y);
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                // The matrix is created as identity and never changed in this file, so translation
                // is 0 and scale 1. The spotlight coordinates below reduce to x / view width; for
                // example, x=540 on a 1080 px overlay gives 0.5.
                float[] values = new float[9];
                matrix.getValues(values);
                // Masking the action lets a second finger report ACTION_POINTER_DOWN/UP instead of
                // an action code carrying a pointer index.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Laser sends raw pixels and lets onEvent normalize by content size, while
                        // spotlight normalizes here by view size. Only one of the two tools can be
                        // selected at a time.
                        if (mImg_laser_point.isSelected()) {
                            sendLaserPointCoordinateData(x, y, Constants.HEX.TOUCH_STATE_DOWN);
                        } else if (mImg_spot_light.isSelected()) {
                            mode = MODE_DRAG;
                            sendSingleFingerCoordinatesData(
                                    (x - values[Matrix.MTRANS_X]) / (view.getWidth() * values[Matrix.MSCALE_X])
                                    , (y - values[Matrix.MTRANS_Y]) / (view.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_DOWN);

                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Filters jitter against the previous event; posX/posY are overwritten at
                        // the end of every event, even when a move is filtered, so slow drags that
                        // stay under the tolerance per event send nothing.
                        if (Math.abs(x - posX) >= Constants.KEY.TOUCH_TOLERANCE || Math.abs(y - posY) > Constants.KEY.TOUCH_TOLERANCE) {
                            if (mImg_laser_point.isSelected()) {
                                sendLaserPointCoordinateData(x, y, Constants.HEX.TOUCH_STATE_MOVE);
                            } else if (mImg_spot_light.isSelected()) {
                                if (mode == MODE_DRAG) {
                                    sendSingleFingerCoordinatesData(
                                            (x - values[Matrix.MTRANS_X]) / (view.getWidth() * values[Matrix.MSCALE_X])
                                            , (y - values[Matrix.MTRANS_Y]) / (view.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_MOVE);
                                } else if (mode == MODE_ZOOM) {
                                    float newDist = distance(motionEvent);
                                    // Ignores pinches closer than 5 px. The scale is relative to
                                    // the last sent distance: 200 to 220 px gives 1.1, sent as
                                    // 11000. A ratio above about 3.27 wraps when cast to short.
                                    if (newDist > 5) {
                                        float scale = newDist / startDis;
                                        mMyBinder.sendUdpCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put((byte) 2).putShort((short) (scale * 10000)).array(), Constants.HEX.POSTIL_SPOT_LIGHT_ZOOM));
                                        // Rebases the distance so that each message carries an
                                        // incremental ratio rather than a ratio from the pinch
                                        // start.
                                        startDis = newDist;
                                    }
                                }
                            }

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mImg_laser_point.isSelected()) {
                            sendLaserPointCoordinateData(x, y, Constants.HEX.TOUCH_STATE_UP);
                        } else if (mImg_spot_light.isSelected()) {
                            sendSingleFingerCoordinatesData(
                                    (x - values[Matrix.MTRANS_X]) / (view.getWidth() * values[Matrix.MSCALE_X])
                                    , (y - values[Matrix.MTRANS_Y]) / (view.getHeight() * values[Matrix.MSCALE_Y]), Constants.HEX.TOUCH_STATE_UP);
                        }
                        break;
                    // A second finger switches the spotlight from drag to zoom and records the
                    // starting pinch distance.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (mImg_spot_light.isSelected()) {
                            mode = MODE_ZOOM;
                            startDis = distance(motionEvent);
                        }

                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (mImg_spot_light.isSelected()) {
                            // Lifting a second finger leaves mode 0, so further moves send nothing
                            // until a fresh ACTION_DOWN restarts the drag.
                            mode = 0;
                        }
                        break;
                }
                posX = x;
                posY = y;
                return true;
            }
        });
    }

    /**
     * Tells the PC to turn off the laser or spotlight if either is selected; pens need no shutdown
     * message. Called before every tool change and on back press.
     */
    private void operationClose() {

        if (mImg_laser_point.isSelected()) {
            mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_NORMAL).put(Constants.HEX.POSTIL_PEN_LASER).array(), Constants.HEX.POSTIL_PEN));
        }
        if (mImg_spot_light.isSelected()) {
            mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE}, Constants.HEX.POSTIL_SPOT_LIGHT));
        }
    }

    /**
     * x y 转换后的值
     *
     * @param x
     * @param y
     */
    private void sendOffsetData(short x, short y) {
        // Builds a 4-byte payload of two big-endian shorts (ByteBuffer's default order) for the
        // spotlight move command.
        mMyBinder.sendUdpCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(4).putShort(x).putShort(y).array(), Constants.HEX.POSTIL_SPOT_LIGHT_MOVE));
    }

    private void sendSingleFingerCoordinatesData(float offsetX, float offsetY, byte type) {
        // Payload is 9 bytes: touch type, then x and y as ints scaled by 10000 (0.25 becomes
        // 2500). Move packets go without acknowledgement, while down and up request one.
        byte[] bt = ByteBuffer.allocate(9).put(type).putInt((int) (offsetX * 10000)).putInt((int) (offsetY * 10000)).array();
        mMyBinder.sendCoordinateUdpCommand(ByteDataUtils.parseSendSingleFingerCoordinatesRawData(bt, Constants.HEX.POSTIL_SPOT_LIGHT_MOVE, type == Constants.HEX.TOUCH_STATE_MOVE ? Constants.HEX.ACK_NONE : Constants.HEX.ACK_NEED));
    }

    /**
     * Laser points share the DrawPenView send path, so they get the same content-size
     * normalization.
     */
    private void sendLaserPointCoordinateData(float offsetX, float offsetY, byte type) {
        onEvent(offsetX, offsetY, type);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainDisplayValueEvent(DisplayValue wb) {
        displayValues.put(wb.getPosition(), wb);
        if (wb.getPosition() == mCurrentPosition) {
            setDisplayValue(wb.getImgW(), wb.getImgH(), wb.getContentWidth(), wb.getContentHeight());
            Logger.e(wb.toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainDataRefreshEvent(CourseWareInfo data) {
        // Ignores the event payload and reloads the full page list from the binder.
        mCourseWarePostilContentVpAdapter.update(mMyBinder.getCourseWareInfos());
    }

    private void setDisplayValue(final int w, final int h, final int contentWidth, final int contentHeight) {
        // 真实的图片宽高

        mTv_msg.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTv_msg.getLayoutParams();

                params.width = contentWidth;
                params.height = contentHeight;

                mContentHeight = contentHeight;
                mContentWidth = contentWidth;
                // Centres the content inside the image area; for example, w=1080, h=720 and
                // content 960x540 give left 60 and top 90.
                int left = (w - contentWidth) / 2;
                int top = (h - contentHeight) / 2;
                params.leftMargin = left;
                params.topMargin = top;
                mTv_msg.setLayoutParams(params);
            }
        });
    }


    /**
     * 底下工具条点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Tool buttons toggle through changePenState; the arrows only send page requests, and
        // pageNext/pagePre move the pager locally just when called with true.
        switch (v.getId()) {
            case R.id.img_postil_left:
                pagePre(false);
                break;
            case R.id.img_postil_right:
                pageNext(false);
                break;
            case R.id.img_postil_laser_point:
                changePenState(Constants.HEX.POSTIL_PEN_LASER);
                break;
            case R.id.img_postil_spot_light:
                changePenState(Constants.HEX.POSTIL_SPOT_LIGHT);
                break;
            case R.id.img_postil_red:
                changePenState(Constants.HEX.POSTIL_PEN_RED);
                break;
            case R.id.img_postil_blue:
                changePenState(Constants.HEX.POSTIL_PEN_BLUE);
                break;
            case R.id.img_postil_yellow:
                changePenState(Constants.HEX.POSTIL_PEN_YELLOW);
                break;
            case R.id.img_postil_undo:
                // 清除上一次标记
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.UNDO_SINGLE}, Constants.HEX.POSTIL_UNDO));
                undo();
                break;
            default:
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void pageNext(boolean isSynFromPc) {

        // Pages remaining after the current one: with 5 pages at position 3 one remains; at
        // position 4 none remain and nothing happens.
        int leftPages = mMyBinder.getCourseWareCount() - (mCurrentPosition + 1);
        if (mMyBinder.getCourseWareCount() != 0 && leftPages > 0) {
            // Only a PC-originated change moves the local pager and label; a local tap just sends
            // the request below.
            if (isSynFromPc) {
                mCurrentPosition++;
                mVp_content.setCurrentItem(mCurrentPosition);
                mTv_index.setText((mCurrentPosition + 1) + "/" + mMyBinder.getCourseWareCount());
            }
            if (mMyBinder != null && !isSynFromPc) {
                if (postil_model == Constants.HEX.POSTIL_MODE_PIC) {
                    // PIC mode sends a jump with the 1-based current page as a byte, which wraps
                    // to negative above page 127. PPT mode sends 2 here and 1 in pagePre.
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.PIC_PLAY_JUMP_NEXT, (byte) (mCurrentPosition + 1)}, Constants.HEX.PIC_PLAY_JUMP));
                } else {
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{2}, Constants.HEX.PPT_PLAY_NEXT_PRE));
                }
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private void pagePre(boolean isSynFromPc) {

        // At position 0 nothing is sent or moved. The index label still assumes mMyBinder is
        // connected.
        if (mCurrentPosition > 0) {
            if (isSynFromPc) {
                mCurrentPosition--;
                mVp_content.setCurrentItem(mCurrentPosition);
                mTv_index.setText((mCurrentPosition + 1) + "/" + mMyBinder.getCourseWareCount());
            }
            if (mMyBinder != null && !isSynFromPc) {
                if (postil_model == Constants.HEX.POSTIL_MODE_PIC) {
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.PIC_PLAY_JUMP_PRE, (byte) (mCurrentPosition + 1)}, Constants.HEX.PIC_PLAY_JUMP));
                } else {
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{1}, Constants.HEX.PPT_PLAY_NEXT_PRE));
                }
            }
        }
    }

    /**
     * Toggles the chosen tool: tapping the selected one deselects it, and every other tool is
     * cleared. State 0 deselects everything and comes from PC events. Selecting any tool hides the
     * page arrows and index; deselecting shows them again when there is more than one page.
     */
    private void changePenState(byte state) {

        operationClose();

        // 恢复DrawPen状态
        OperationUtils.getInstance().DISABLE = false;

        // DISABLE stays false for every branch except a selected pen, where switch2pen sets it to
        // true; the laser and spotlight never set it.
        switch (state) {
            case 0:
                // 关闭手势和操作模式
                mImg_laser_point.setSelected(false);
                mImg_red.setSelected(false);
                mImg_blue.setSelected(false);
                mImg_yellow.setSelected(false);
                mImg_red.setSelected(false);
                mImg_spot_light.setSelected(false);
                mTv_msg.setVisibility(View.INVISIBLE);
                mTv_index.setVisibility(View.INVISIBLE);

                if (mMyBinder.getCourseWareCount() > 1) {
                    mLl_next_pre.setVisibility(View.VISIBLE);
                    mTv_index.setVisibility(View.VISIBLE);
                }
                break;
            case Constants.HEX.POSTIL_PEN_LASER:
                //激光笔
                boolean isLaserSelected = !mImg_laser_point.isSelected();
                mImg_laser_point.setSelected(isLaserSelected);
                mImg_red.setSelected(false);
                mImg_blue.setSelected(false);
                mImg_yellow.setSelected(false);
                mImg_spot_light.setSelected(false);
                if (isLaserSelected) {
                    mVp_content.setPagingEnabled(false);
                    mLl_next_pre.setVisibility(View.INVISIBLE);
                    mTv_index.setVisibility(View.INVISIBLE);
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_SELECTED).put(Constants.HEX.POSTIL_PEN_LASER).array(), Constants.HEX.POSTIL_PEN));
                    mTv_msg.setText(R.string.notice_laser_point);
                    mTv_msg.setVisibility(View.VISIBLE);
                } else {
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_NORMAL).put(Constants.HEX.POSTIL_PEN_LASER).array(), Constants.HEX.POSTIL_PEN));
                    mTv_msg.setVisibility(View.INVISIBLE);
                    if (mMyBinder.getCourseWareCount() > 1) {
                        mLl_next_pre.setVisibility(View.VISIBLE);
                        mTv_index.setVisibility(View.VISIBLE);
                        mTv_index.setVisibility(View.VISIBLE);
                    }
                }

                break;
            case Constants.HEX.POSTIL_SPOT_LIGHT:
                //聚光灯
                boolean isSpotSelected = !mImg_spot_light.isSelected();
                mImg_spot_light.setSelected(isSpotSelected);
                mImg_laser_point.setSelected(false);
                mImg_red.setSelected(false);
                mImg_yellow.setSelected(false);
                mImg_red.setSelected(false);
                mImg_blue.setSelected(false);
                if (isSpotSelected) {
                    mVp_content.setPagingEnabled(false);
                    mLl_next_pre.setVisibility(View.INVISIBLE);
                    mTv_index.setVisibility(View.INVISIBLE);
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.POSTIL_SPOT_LIGHT_OPEN}, Constants.HEX.POSTIL_SPOT_LIGHT));
                    mTv_msg.setText(R.string.postil_spot_light);
                    mTv_msg.setVisibility(View.VISIBLE);
                } else {
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE}, Constants.HEX.POSTIL_SPOT_LIGHT));
                    mTv_msg.setVisibility(View.INVISIBLE);
                    mTv_index.setVisibility(View.INVISIBLE);

                    if (mMyBinder.getCourseWareCount() > 1) {
                        mLl_next_pre.setVisibility(View.VISIBLE);
                        mTv_index.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case Constants.HEX.POSTIL_PEN_RED:
                //红色
                boolean isRedSelect = !mImg_red.isSelected();
                mImg_red.setSelected(isRedSelect);
                mImg_laser_point.setSelected(false);
                mImg_blue.setSelected(false);
                mImg_yellow.setSelected(false);
                mImg_spot_light.setSelected(false);
                mTv_msg.setVisibility(View.INVISIBLE);
                mTv_index.setVisibility(View.INVISIBLE);

                if (isRedSelect) {
                    mVp_content.setPagingEnabled(false);
                    mLl_next_pre.setVisibility(View.INVISIBLE);
                    mTv_index.setVisibility(View.INVISIBLE);


                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_SELECTED).put(Constants.HEX.POSTIL_PEN_RED).array(), Constants.HEX.POSTIL_PEN));
                    switch2pen(Constants.HEX.PEN_RED);
                } else {
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_NORMAL).put(Constants.HEX.POSTIL_PEN_RED).array(), Constants.HEX.POSTIL_PEN));
                    if (mMyBinder.getCourseWareCount() > 1) {
                        mLl_next_pre.setVisibility(View.VISIBLE);
                        mTv_index.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case Constants.HEX.POSTIL_PEN_YELLOW:
                //黄色笔
                boolean isYellowSelect = !mImg_yellow.isSelected();
                mImg_yellow.setSelected(isYellowSelect);
                mImg_laser_point.setSelected(false);
                mImg_red.setSelected(false);
                mImg_blue.setSelected(false);
                mImg_spot_light.setSelected(false);
                mTv_msg.setVisibility(View.INVISIBLE);
                mTv_index.setVisibility(View.INVISIBLE);


                if (isYellowSelect) {
                    mVp_content.setPagingEnabled(false);
                    mLl_next_pre.setVisibility(View.INVISIBLE);
                    mTv_index.setVisibility(View.INVISIBLE);


                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_SELECTED).put(Constants.HEX.POSTIL_PEN_YELLOW).array(), Constants.HEX.POSTIL_PEN));
                    switch2pen(Constants.HEX.PEN_YELLOW);
                } else {
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_NORMAL).put(Constants.HEX.POSTIL_PEN_YELLOW).array(), Constants.HEX.POSTIL_PEN));
                    if (mMyBinder.getCourseWareCount() > 1) {
                        mLl_next_pre.setVisibility(View.VISIBLE);
                        mTv_index.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case Constants.HEX.POSTIL_PEN_BLUE:
                //蓝色笔
                boolean isBlueSelect = !mImg_blue.isSelected();
                mImg_blue.setSelected(isBlueSelect);
                mImg_laser_point.setSelected(false);
                mImg_red.setSelected(false);
                mImg_yellow.setSelected(false);
                mImg_spot_light.setSelected(false);
                mTv_msg.setVisibility(View.INVISIBLE);
                mTv_index.setVisibility(View.INVISIBLE);


                if (isBlueSelect) {
                    mVp_content.setPagingEnabled(false);
                    mLl_next_pre.setVisibility(View.INVISIBLE);
                    mTv_index.setVisibility(View.INVISIBLE);


                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_SELECTED).put(Constants.HEX.POSTIL_PEN_BLUE).array(), Constants.HEX.POSTIL_PEN));
                    switch2pen(Constants.HEX.PEN_BLUE);
                } else {
                    mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(3).put(postil_model).put(Constants.HEX.POSTIL_STATUS_NORMAL).put(Constants.HEX.POSTIL_PEN_BLUE).array(), Constants.HEX.POSTIL_PEN));
                    if (mMyBinder.getCourseWareCount() > 1) {
                        mLl_next_pre.setVisibility(View.VISIBLE);
                        mTv_index.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }


    }

    /**
     * Sets DISABLE and applies the colour to the current fragment's draw view. Pen attributes are
     * reset only when mCurrentOPerationPen is not already 2, so moving between colours keeps the
     * existing paint and changes only its colour.
     */
    private void switch2pen(byte color) {
        OperationUtils.getInstance().DISABLE = true;
        mCurrentFragment = mCourseWarePostilContentVpAdapter.getCurrentFragment();
        if (OperationUtils.getInstance().mCurrentOPerationPen != 2) {
            // 初始化笔迹属性
            OperationUtils.getInstance().mCurrentDrawType = 1;

            mCurrentFragment.mDpv_content.setPaint(null);
            OperationUtils.getInstance().mCurrentOPerationPen = 2;
            OperationUtils.getInstance().mCurrentOPerationEraser = 10;
        }

        mCurrentFragment.mDpv_content.setPenColor(color);
    }

    /**
     * Position of the previous overlay touch, used by the move tolerance check.
     */
    private float posX;
    private float posY;

    @Override
    public void onEvent(float x, float y, byte type) {
        x = x / mContentWidth;
        y = y / mContentHeight;

        byte[] bt = ByteBuffer.allocate(9).put(type).putInt((int) (x * 10000)).putInt((int) (y * 10000)).array();
        mMyBinder.sendCoordinateUdpCommand(ByteDataUtils.parseSendAckRawData(bt, Constants.HEX.TOUCH_COORDINATE_TO_PC, type == Constants.HEX.TOUCH_STATE_MOVE ? Constants.HEX.ACK_NONE : Constants.HEX.ACK_NEED));
    }

    @Override
    public void receive(float xF, float yF, byte flag) {


        xF *= mContentWidth;
        yF *= mContentHeight;
        mCurrentFragment = mCourseWarePostilContentVpAdapter.getCurrentFragment();
        if (mCurrentFragment.mDpv_content != null) {
            mCurrentFragment.mDpv_content.onTouchEventForPc(xF, yF, flag);
        }
    }

    @Override
    protected void initData() {

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainUndoRedoEvent(Events event) {
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOperationEvent(WBOperationEvent event) {
        switch (event.getType()) {
            case Constants.HEX.SWITCH2PEN:
                // 切换
                if (event.getState() != currentPen) {
                    currentPen = event.getState();
                    changePenState(event.getState());
                }
                break;
            case Constants.HEX.SWITCH2SELECT:
                // 退出标注模式
                currentPen = 0;
                changePenState((byte) 0);
                break;
            case Constants.HEX.SWITCH2UNDO:
                // Undo requested from the PC is applied only locally; nothing is sent back to the
                // PC.
                if (event.getState() == Constants.HEX.UNDO_SINGLE) {
                    // 仅清除当前
                    undo();
                } else {
                    // 清除全部
                    mCurrentFragment = mCourseWarePostilContentVpAdapter.getCurrentFragment();
                    mCurrentFragment.mDpv_content.clearImage();
                }

                break;
            default:

                break;
        }
    }

    /**
     * Last tool set from PC events; local taps in onClick do not update it.
     */
    private byte currentPen = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    public void onMainPPTPageChangeEvent(CourseWareChangeFromPcEvent event) {
        Logger.e("CourseWareChangeFromPcEvent:" + event.toString());
        // Type -1 is an absolute jump with a 1-based page index: index 3 selects item 2 and shows
        // "3/count". mCurrentPosition then updates through onPageSelected. Type 1 goes back a
        // page, and any other type goes forward.
        if (event.getType() == -1) {
            mVp_content.setCurrentItem(event.getPageIndex() - 1);
            mTv_index.setText(event.getPageIndex() + "/" + mMyBinder.getCourseWareCount());
        } else if (event.getType() == 1) {
            pagePre(true);
        } else {
            pageNext(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent event) {

        // Exit notifications open MainActivity or LinkActivity; this activity is not finished
        // here, so it stays on the back stack.
        switch (event.getType()) {
            case Constants.HEX.PIC_POSTIL_EXIT_TO_MOBILE:
            case Constants.HEX.PPT_PLAY_EXIT_FROM_PC:
            case Constants.HEX.INTS_EXIT_FROM_PC:
                startActivity(new Intent(CourseWarePostilActivity.this, MainActivity.class));
                break;
            case Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE_FROM_PC:
                // 退出标注模式
                currentPen = 0;
                // The PC closed the spotlight, so every local tool is cleared as for
                // SWITCH2SELECT.
                changePenState((byte) 0);
                break;
            case Constants.HEX.EXIT_FROM_PC:
                startActivity(new Intent(this, LinkActivity.class));
                break;
        }


    }

    private void chooseImage() {
        // Opens the system chooser for any openable file type; the result arrives under
        // REQUEST_CODE_CHOOSEFILE, and a toast is shown when no app can handle the request.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "请选择需要上传的文件"),
                    Constants.KEY.REQUEST_CODE_CHOOSEFILE);
        } catch (ActivityNotFoundException ex) {
            T.showShort(this, "未找到文件管理器");
        }
    }


    /**
     * Identity matrix read by the spotlight coordinate conversion.
     */
    private Matrix matrix = new Matrix();

    private void undo() {
        // 本页还有绘图时，才实现退回
        int size = OperationUtils.getInstance().getSavePoints(mCurrentPosition).size();
        if (size == 0) {
            return;
        }
        List deletePoints = OperationUtils.getInstance().getDeletePoints(mCurrentPosition);
        List savePoints = OperationUtils.getInstance().getSavePoints(mCurrentPosition);
        deletePoints.add(savePoints.get(size - 1));
        OperationUtils.getInstance().getSavePoints(mCurrentPosition).remove(size - 1);

        mCurrentFragment = mCourseWarePostilContentVpAdapter.getCurrentFragment();
        mCurrentFragment.mDpv_content.undo();
    }
}
