/*
 * Turns the screen into a remote touchpad and control panel for a connected computer, and sends
 * every gesture through the SocketService binder. onStart binds the service and registers for
 * EventBus, and onStop undoes both. Until onServiceConnected stores mMyBinder, touch input on the
 * pad and buttons is dropped. Finger drags on the pad become relative offsets sent with
 * sendUdpCommand, while button presses, menu actions and typed text go through sendCommand, each
 * payload wrapped with a command code by ByteDataUtils. posX and posY hold the drag anchor shared
 * by the DOWN, MOVE and UP steps, and an exit message from the computer opens LinkActivity.
 */
package com.mirira.classassistant.activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.DialogManager;
import com.mirira.classassistant.utils.OnMultiClickListener;
import com.mirira.classassistant.utils.StringUtils;
import com.mirira.classassistant.utils.T;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPadActivity extends BaseActivity {

    private Intent mService;
    /**
     * Null until onServiceConnected runs; the touch handlers read it on each event, so they start
     * working as soon as it is set.
     */
    public SocketService.MyBinder mMyBinder;
    /**
     * Kept as a field so the dialog's own click listeners can reach it and dismiss it.
     */
    private AlertDialog mConfirmDialog;
    private InputMethodManager mImm;
    private LinearLayout mLl_button,mLl_keyboard;
    private EditText mEdt_input;
    private TextView mTv_send;
    /**
     * Finger position already covered by sent offsets; each MOVE sends the distance from this
     * point, not from the previous event.
     */
    private float posX, posY;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_pad);
        // initUI runs here and again in onServiceConnected, so every step in it must be safe to
        // repeat.
        initData();
        initUI();
    }

    @SuppressWarnings("ConstantConditions")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initUI() {
        //toolbar显示配置
        Toolbar toolbar = (Toolbar) findView(R.id.tb_title);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.main_more));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        final TextView txtLeftTitle = (TextView) findViewById(R.id.txt_left_title);
        txtLeftTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        tv_top_title.setText(R.string.touch_pad);

        ((TextView) findView(R.id.tv_touchpad_left)).setOnTouchListener(new View.OnTouchListener() {
            // Returns true on every action, even with no binder, so the view keeps the gesture and
            // the ACTION_UP matching each ACTION_DOWN still arrives.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first payload byte tells the buttons apart (1 here, 2 for the right button).
                // The second byte is 1 on press and 2 on release. Both go out as command 22.
                // Before the service has connected, a press sends nothing.
                if (mMyBinder == null) {
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(
                                ByteBuffer.allocate(2)
                                        .put((byte) 1)
                                        .put((byte) 1)
                                        .array(), Constants.HEX.TOUCHPAD_BUTTOM));
                        break;
                    case MotionEvent.ACTION_UP:
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(
                                ByteBuffer.allocate(2)
                                        .put((byte) 1)
                                        .put((byte) 2)
                                        .array(), Constants.HEX.TOUCHPAD_BUTTOM));
                        break;
                }
                return true;
            }
        });

        ((TextView) findView(R.id.tv_touchpad_right)).setOnTouchListener(new View.OnTouchListener() {
            // Mirrors the left button with 2 as the first byte, using the same press and release
            // bytes and the same command.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mMyBinder == null) {
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(
                                ByteBuffer.allocate(2)
                                        .put((byte) 2)
                                        .put((byte) 1)
                                        .array(), Constants.HEX.TOUCHPAD_BUTTOM));
                        break;
                    case MotionEvent.ACTION_UP:
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(
                                ByteBuffer.allocate(2)
                                        .put((byte) 2)
                                        .put((byte) 2)
                                        .array(), Constants.HEX.TOUCHPAD_BUTTOM));
                        break;
                }
                return true;
            }
        });
        // Relative-motion pad: DOWN sends a zero offset with the down state and sets the anchor,
        // MOVE sends the distance since the anchor, and UP sends whatever distance remains with
        // the up state.
        findView(R.id.view_touchpad_content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                float dx, dy;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendOffsetData((short) 0, (short) 0, Constants.HEX.TOUCH_STATE_DOWN);

                        posX = x;
                        posY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dx = x - posX;
                        dy = y - posY;
                        // 忽略过小的移动
                        if (Math.abs(dx) < Constants.KEY.TOUCH_TOLERANCE && Math.abs(dy) <= Constants.KEY.TOUCH_TOLERANCE) {
                            // Skipping without moving the anchor lets small moves add up until one
                            // axis reaches the tolerance, so a slow drag still moves the pointer.
                            break;
                        }
                        // The short cast truncates toward zero and posX/posY advance only by what
                        // was sent, so fractions carry over. For example dx=7.8 sends 7 and the
                        // 0.8 goes into the next offset.
                        sendOffsetData((short) dx, (short) dy, Constants.HEX.TOUCH_STATE_MOVE);
                        posX += (short) dx;
                        posY += (short) dy;
                        break;
                    case MotionEvent.ACTION_UP:
                        // UP skips the tolerance check so the last small distance is still
                        // delivered; the anchor is then reset to the raw position because the next
                        // gesture begins with DOWN.
                        dx = x - posX;
                        dy = y - posY;
                        sendOffsetData((short) dx, (short) dy, Constants.HEX.TOUCH_STATE_UP);
                        posX = x;
                        posY = y;
                        break;
                }
                return true;
            }
        });
        mLl_button = (LinearLayout) findView(R.id.ll_touchpad_button);
        mLl_keyboard = (LinearLayout) findView(R.id.ll_touchpad_keyboard);
        mEdt_input = (EditText) findView(R.id.edt_touchpad_input);
        mTv_send = (TextView) findView(R.id.tv_touchpad_send);
        // The send button is handled by onClick in this class.
        mTv_send.setOnClickListener(this);
    }

    /**
     * Packs a 5-byte payload: the touch state byte, then dx and dy as signed 16-bit values in
     * ByteBuffer's default big-endian order. For example dx=-3 and dy=10 give the state byte, FF
     * FD, 00 0A. Pad motion goes through sendUdpCommand rather than sendCommand, and it is dropped
     * without notice before the service connects.
     */
    private void sendOffsetData(short dx, short dy, byte type) {
        byte[] buffer = ByteBuffer.allocate(5)
                .put(type)
                .putShort(dx).putShort(dy)
                .array();
        if (mMyBinder != null) {
            mMyBinder.sendUdpCommand(ByteDataUtils.parseSendRawData(buffer, Constants.HEX.TOUCHPAD_MOVE));
        }
    }

    @Override
    protected void initData() {
        // Explicit intent that bindService uses in onStart.
        mService = new Intent(this, SocketService.class);
        // May be null, so onClick checks it before hiding the keyboard.
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_touchpad_send:
                // Trimmed so that input made only of spaces counts as empty and shows the notice
                // instead of being sent.
                String content = mEdt_input.getText().toString().trim();
                if (StringUtils.isEmpty(content)) {
                    T.showShort(this, getString(R.string.notice_input_null));
                    return;
                }
                if (mImm != null){
                    mImm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
                }
                // Hides the text panel that the keyboard menu item shows; INVISIBLE keeps its
                // layout space.
                mLl_keyboard.setVisibility(View.INVISIBLE);
                // Unlike the touch payloads, the text is sent as a string through parseSendData.
                mMyBinder.sendCommand(ByteDataUtils.parseSendData(content, Constants.HEX.SAME_SCREEN_INPUT));
                mEdt_input.setText("");
                break;
        }
    }

    @Override
    protected void onStart() {
        // Each onStart registers and binds once and each onStop undoes both, which keeps the pair
        // balanced across restarts.
        EventBus.getDefault().register(this);
        bindService(mService, conn, BIND_AUTO_CREATE);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent event) {
        // Only the exit message is handled, and other event types are ignored; this activity is
        // not finished when LinkActivity opens.
        switch (event.getType()) {
            case Constants.HEX.EXIT_FROM_PC:
                startActivity(new Intent(this, LinkActivity.class));
                break;
        }
    }

    /**
     * 加载菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.touchpad, menu);
        return true;
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            // Exact class match, so a MenuBuilder subclass is left alone.
            if (menu.getClass() == MenuBuilder.class) {
                // 通过反射让菜单显示图标
                try {
                    // setOptionalIconsVisible is not public, so it is reached by reflection; any
                    // failure is swallowed and the menu simply shows without icons.
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {

                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_touch_pad_close:
                // The menu commands share one command code and differ only in their single payload
                // byte.
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.TOUCHPAD_MENU_CLOSE}, Constants.HEX.TOUCHPAD_MENU));
                break;
            case R.id.action_touch_pad_switch:
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.TOUCHPAD_MENU_SWITCH}, Constants.HEX.TOUCHPAD_MENU));
                break;
            case R.id.action_touch_pad_keyboard:
                // Only shows the local text panel; nothing is sent until the send button is
                // tapped.
                mLl_keyboard.setVisibility(View.VISIBLE);
                break;
            case R.id.action_touch_pad_home:
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.TOUCHPAD_MENU_HOME}, Constants.HEX.TOUCHPAD_MENU));
                break;
            case R.id.action_touch_pad_shutdown:
                // The first listener only cancels; the second dismisses, sends the shutdown
                // command and opens LinkActivity. mConfirmDialog is assigned before either
                // listener can run, so both can dismiss it.
                mConfirmDialog = DialogManager.showConfirmDialog(this,
                        getString(R.string.tp_shutdown_confirm),
                        new OnMultiClickListener() {
                            @Override
                            public void onMultiClick(View v) {
                                mConfirmDialog.dismiss();
                            }
                        }, new OnMultiClickListener() {
                            @Override
                            public void onMultiClick(View v) {
                                mConfirmDialog.dismiss();
                                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.PC_SHUTDOWN}, Constants.HEX.PC_SHUTDOWN_CONTROL));
                                startActivity(new Intent(TouchPadActivity.this, LinkActivity.class));
                            }
                        });
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Long-press threshold in milliseconds.
     */
    private int LONG_PRESS_TIME = 500;//长按时间
    final Handler mHandler = new Handler();
    /**
     * When run, sends the right-button press payload (2, 1) if the binder is set; it sends no
     * matching release.
     */
    Runnable longPressedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMyBinder != null){
                byte[] buffer = ByteBuffer.allocate(2)
                        .put((byte) 2)
                        .put((byte) 1)
                        .array();

                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(buffer, Constants.HEX.TOUCHPAD_BUTTOM));
            }

        }
    };


    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast depends on SocketService returning its MyBinder. initUI reruns so the
            // toolbar and listeners are set up again with the binder in place.
            mMyBinder = (SocketService.MyBinder) service;
            initUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
