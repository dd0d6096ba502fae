/*
 * Shows a PC screen decoded from H.264 on a zoomable TextureView and sends touch, pen, spotlight,
 * whiteboard, text and quality commands back through the binder of a bound SocketService. onCreate
 * reads the mirror mode byte, builds every view and dialog, then takes the decoder and
 * screen-service singletons. The binder only arrives once onStart binds the service, and almost
 * every handler calls mMyBinder directly, so those handlers assume the connection already exists.
 * When the texture becomes available the decoder is started at a fixed size and an H264Event is
 * posted. EventBus events from the socket drive screen entry, exit and a PC-side spotlight close,
 * while the lifecycle callbacks switch the decoder buffer timeouts.
 */
package com.mirira.classassistant.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.manager.H264DecoderManager;
import com.mirira.classassistant.manager.PostilMenuManager;
import com.mirira.classassistant.model.H264Event;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.model.SimpleMenu;
import com.mirira.classassistant.service.ComputerScreenService;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.StringUtils;
import com.mirira.classassistant.utils.permission.FloatPermissionManager;
import com.mirira.classassistant.widget.ZoomTextureView;
import com.mirira.classassistant.widget.floatball.libarary.FloatBallManager;
import com.mirira.classassistant.widget.floatball.libarary.floatball.FloatBallCfg;
import com.mirira.classassistant.widget.floatball.libarary.utils.BackGroudSeletor;
import com.mirira.classassistant.widget.floatball.libarary.utils.DensityUtil;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteScreenH264TextureActivity extends BaseActivity {

    /**
     * Fixed frame size given to H264DecoderManager.init, whatever the width and height the
     * TextureView reports.
     */
    private static final int VIDEO_WIDTH = 1366;
    private static final int VIDEO_HEIGHT = 768;
    private ZoomTextureView mSurfacePlayer;

    private Intent mService;

    /**
     * Stores the binder on connect. onServiceDisconnected does nothing, so mMyBinder keeps the
     * last binder it received.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast needs SocketService to return a MyBinder from onBind. Every command in this
            // class goes through this field, which stays null until this callback runs.
            mMyBinder = (SocketService.MyBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private FloatPermissionManager mFloatPermissionManager;
    private FloatBallManager mFloatballManager;
    private List<SimpleMenu> mSimpleMenuList;
    private BaseQuickAdapter<SimpleMenu, BaseViewHolder> mPostilMenuAdapter;
    private AlertDialog mMenuDialog;
    private PostilMenuManager mPostilMenuManager;
    /**
     * Item highlighted among the pens (0 to 3), whiteboard (6) and text (7). The spotlight is
     * tracked apart in mPostilLightSelectedItem, so both can be highlighted at once.
     */
    private SimpleMenu mPostilSelectedItem;
    private SimpleMenu mPostilLightSelectedItem;
    /**
     * Scratch state shared by sameScreenToWhiteboard and the menu click handler. Each of them
     * overwrites it before reading it.
     */
    private SimpleMenu item;
    private boolean isPressed;
    private AlertDialog mTextSendDialog;
    private EditText mEditText;
    private SocketService.MyBinder mMyBinder;
    private LinearLayout mLl_left;
    private RecyclerView mRcv_left;
    private ImageView mImg_left;
    private LinearLayout mLl_right;
    private RecyclerView mRcv_right;
    private ImageView mImg_right;
    /**
     * Read by the menu adapter's convert, which shows the pressed icon for the item named 聚光灯
     * while this is true.
     */
    private boolean isSpotLight = false;
    private SimpleMenu mSimpleMenu;
    private String[] qualities;
    private AlertDialog mQualityDialog;
    private int mQuality_pc;
    private H264DecoderManager mCodecManager;
    private ComputerScreenService mComputerScreenService;
    /**
     * Mode byte from the launching intent, or POSTIL_MODE_WINDOW when the extra is absent. It is
     * sent as the first byte of every pen command, and POSTIL_MODE_INTS also shows the two side
     * menus.
     */
    private byte postil_model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_screen_h264_texture);

        Intent intent = getIntent();
        postil_model = intent.getByteExtra(Constants.KEY.MIRROR_MODE, Constants.HEX.POSTIL_MODE_WINDOW);

        initUI();
        // initData runs after initUI, so the quality dialog exists before menu item 8 can show it.
        initData();

        // The surface listener registered in initUI reads this field only when the texture becomes
        // available.
        mCodecManager = H264DecoderManager.getInstance();
        mComputerScreenService = ComputerScreenService.getInstance();

    }


    @Override
    protected void initUI() {
        mSurfacePlayer = findViewById(R.id.surfaceView_play);

        // Touch points in normal or pen mode go out on the coordinate UDP path. The
        // acknowledgement flag depends on the touch state.
        mSurfacePlayer.setOnSendCoordinateListener(new ZoomTextureView.OnSendCoordinateListener() {
            @Override
            public void sendData(float x, float y, byte state) {
                // Builds a 9-byte payload: one state byte, then x and y each as a big-endian int
                // scaled by 10000 and truncated toward zero. For example, x = 0.25 and y = 0.5
                // become 2500 and 5000.
                byte[] b = ByteBuffer.allocate(9).put(state).putInt((int) (x * 10000)).putInt((int) (y * 10000)).array();
                // The last argument is 0 only for state 2 and 1 for every other state. The spotlight
                // move below uses the same rule with a different command byte.
                byte[] data = ByteDataUtils.parseSendAckRawData(b, Constants.HEX.TOUCH_COORDINATE_TO_PC, state == Constants.HEX.TOUCH_STATE_MOVE ? Constants.HEX.ACK_NONE : Constants.HEX.ACK_NEED);
                mMyBinder.sendCoordinateUdpCommand(data);
                Logger.e("坐标:正常");
            }
        });

        mSurfacePlayer.setOnSendSpotLaserListener(new ZoomTextureView.OnSendSpotLaserListener() {
            @Override
            public void sendScaleData(float s) {
                // Three bytes: a constant 2, then the scale times 10000 as a signed 16-bit value.
                // For example, s = 1.5 gives 15000. Any s above 3.2767 wraps when cast to short: s
                // = 4 gives 40000, which becomes -25536. It is sent with parseSendRawData, without
                // the acknowledgement flag the coordinate commands carry.
                byte[] b = ByteBuffer.allocate(3).put((byte) 2).putShort((short) (s * 10000)).array();
                byte[] rawData = ByteDataUtils.parseSendRawData(b, Constants.HEX.POSTIL_SPOT_LIGHT_ZOOM);
                mMyBinder.sendUdpCommand(rawData);
                Logger.e("坐标:聚光灯缩放");
            }

            @Override
            public void sendData(float x, float y, byte state) {
                byte[] b = ByteBuffer.allocate(9).put(state).putInt((int) ((x) * 10000)).putInt((int) ((y) * 10000)).array();
                byte[] data = ByteDataUtils.parseSendAckRawData(b, Constants.HEX.POSTIL_SPOT_LIGHT_MOVE, state == Constants.HEX.TOUCH_STATE_MOVE ? Constants.HEX.ACK_NONE : Constants.HEX.ACK_NEED);
                mMyBinder.sendCoordinateUdpCommand(data);
                Logger.e("坐标:聚光灯位移");
            }
        });

        mPostilMenuManager = PostilMenuManager.getInstance();
        // The list is replaced by the manager's menu list. The grid adapter is built on this same
        // object, so the positions 4, 5, 6 and 8 used elsewhere index into it.
        mSimpleMenuList = new ArrayList<>();
        mSimpleMenuList = mPostilMenuManager.getPostilMenu();

        initSurfaceView();
        initFloatBall();
        initMemuDialog();
        // Must follow initFloatBall, which creates the mFloatballManager that this registers
        // permission callbacks on.
        setFloatPermission();
        initTextSendDialog();

        initSlideMenu();
    }

    private void initTextSendDialog() {
        mEditText = new EditText(this);
        mEditText.setPadding(24, 24, 24, 24);
        mEditText.setTextSize(20.0f);
        mEditText.setTextColor(getResources().getColor(R.color.white));
        mEditText.setHint("请输入需要发送的文字");

        // The positive button gets no listener here. Case 7 of the menu attaches one through
        // getButton after show(), when the button exists. That listener replaces the default
        // handling, so the dialog stays open when the input is empty and only closes through its
        // own dismiss call.
        mTextSendDialog = new AlertDialog.Builder(this)
                .setTitle("文字发送")
                .setView(mEditText)
                .setCancelable(false)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTextSendDialog.dismiss();
                    }
                })
                .setPositiveButton("发送", null)
                .create();
    }


    /**
     * Two collapsible side panels of quick whiteboard actions. Each arrow image toggles its list,
     * and picking an item first runs sameScreenToWhiteboard, then sends a one-byte command built
     * from the item's position, then collapses the panel.
     */
    private void initSlideMenu() {
        mLl_left = findViewById(R.id.ll_menu_left);
        mRcv_left = findViewById(R.id.rcv_menu_left);
        mImg_left = findViewById(R.id.img_menu_left);
        mImg_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow icon flips with the list: an open left list shows the right-pointing
                // icon, and a closed one shows the left-pointing icon.
                if (mRcv_left.getVisibility() == View.GONE) {
                    mRcv_left.setVisibility(View.VISIBLE);
                    mImg_left.setImageResource(R.drawable.ic_wb_menu_right);
                } else {
                    mRcv_left.setVisibility(View.GONE);
                    mImg_left.setImageResource(R.drawable.ic_wb_menu_left);
                }
            }
        });

        mLl_right = findViewById(R.id.ll_menu_right);
        mRcv_right = findViewById(R.id.rcv_menu_right);
        mImg_right = findViewById(R.id.img_menu_right);

        // The panels are made visible only in this mode. In any other mode they keep the
        // visibility the layout gives them.
        if (postil_model == Constants.HEX.POSTIL_MODE_INTS) {
            mLl_left.setVisibility(View.VISIBLE);
            mLl_right.setVisibility(View.VISIBLE);
        }
        mImg_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRcv_right.getVisibility() == View.GONE) {
                    mRcv_right.setVisibility(View.VISIBLE);
                    mImg_right.setImageResource(R.drawable.ic_wb_menu_left);
                } else {
                    mRcv_right.setVisibility(View.GONE);
                    mImg_right.setImageResource(R.drawable.ic_wb_menu_right);
                }
            }
        });

        BaseQuickAdapter<SimpleMenu, BaseViewHolder> mAdapterLeft = new BaseQuickAdapter<SimpleMenu, BaseViewHolder>(R.layout.item_wb_menu, PostilMenuManager.getInstance().getLeftMenu()) {
            @Override
            protected void convert(BaseViewHolder holder, SimpleMenu item) {
                holder.setImageResource(R.id.img_wb_menu, item.getNormalIdRes())
                        .setText(R.id.tv_wb_menu, item.getName());
            }
        };


        BaseQuickAdapter<SimpleMenu, BaseViewHolder> mAdapterRight = new BaseQuickAdapter<SimpleMenu, BaseViewHolder>(R.layout.item_wb_menu, PostilMenuManager.getInstance().getRightMenu()) {
            @Override
            protected void convert(BaseViewHolder holder, SimpleMenu item) {
                holder.setImageResource(R.id.img_wb_menu, item.getNormalIdRes())
                        .setText(R.id.tv_wb_menu, item.getName());
            }
        };

        mRcv_left.setHasFixedSize(true);
        mRcv_left.setLayoutManager(new LinearLayoutManager(this));
        mAdapterLeft.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // Switches the PC to the whiteboard before the quick action is sent, so the action
                // applies there.
                sameScreenToWhiteboard();

                // Command byte = WB_QUICK_LEFT_START + position. For example, position 3 sends
                // start + 3, cast to byte, so a sum above 127 wraps to a negative byte.
                mMyBinder.sendCommand(ByteDataUtils.parseNullSendData((byte) (Constants.HEX.WB_QUICK_LEFT_START + position)));

                mRcv_left.setVisibility(View.GONE);
                mImg_left.setImageResource(R.drawable.ic_wb_menu_left);
            }
        });
        mRcv_left.setAdapter(mAdapterLeft);

        mRcv_right.setHasFixedSize(true);
        mRcv_right.setLayoutManager(new LinearLayoutManager(this));
        mAdapterRight.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                sameScreenToWhiteboard();

                // Same scheme as the left panel, counting from WB_QUICK_RIGHT_START.
                mMyBinder.sendCommand(ByteDataUtils.parseNullSendData((byte) (Constants.HEX.WB_QUICK_RIGHT_START + position)));

                mRcv_right.setVisibility(View.GONE);
                mImg_right.setImageResource(R.drawable.ic_wb_menu_right);
            }
        });
        mRcv_right.setAdapter(mAdapterRight);

    }

    /**
     * Sends the same 0x1D command with payload {2} as menu case 6 and toggles item 6's highlight
     * the same way. So if the whiteboard item is already highlighted, a quick-menu pick clears the
     * highlight while still sending the command. It needs mPostilMenuAdapter to exist and to hold
     * at least seven items.
     */
    private void sameScreenToWhiteboard() {
        //同屏至白板
        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{2}, (byte) 0x1D));

        item = mPostilMenuAdapter.getItem(6);
        isPressed = mPostilSelectedItem != null && mPostilSelectedItem.equals(item);

        if (isPressed) {
            mPostilSelectedItem = null;

        } else {
            mPostilSelectedItem = item;
        }

        mPostilMenuAdapter.notifyDataSetChanged();
    }


    private void setFloatPermission() {

        mFloatPermissionManager = new FloatPermissionManager();
        // Permission checks and requests are passed to FloatPermissionManager. The request
        // callback always returns true once it has asked.
        mFloatballManager.setPermission(new FloatBallManager.IFloatBallPermission() {
            @Override
            public boolean onRequestFloatBallPermission() {
                requestFloatBallPermission(RemoteScreenH264TextureActivity.this);
                return true;
            }

            @Override
            public boolean hasFloatBallPermission(Context context) {
                return mFloatPermissionManager.checkPermission(context);
            }

            @Override
            public void requestFloatBallPermission(Activity activity) {
                mFloatPermissionManager.applyPermission(activity);
            }
        });
    }


    /**
     * Builds the four-column grid menu shown from the float ball. Position fixes the meaning: 0 to
     * 3 are pens (blue, red, yellow, laser), 4 is undo (a long press undoes all), 5 is spotlight,
     * 6 is same-screen to whiteboard, 7 is text send, 8 is quality and 9 closes the activity.
     */
    private void initMemuDialog() {

        View dialogview = getLayoutInflater().inflate(R.layout.dialog_menu, null);
        RecyclerView rcvMenu = dialogview.findViewById(R.id.rcv_menu);
        mPostilMenuAdapter = new BaseQuickAdapter<SimpleMenu, BaseViewHolder>(R.layout.item_postil_menu, mSimpleMenuList) {

            @Override
            protected void convert(BaseViewHolder helper, SimpleMenu item) {
                helper.setText(R.id.tv_postil, item.getName());
                // The pressed icon shows for the selected item, and for the spotlight item while
                // isSpotLight is set. Every other item shows its normal icon.
                if (mPostilSelectedItem != null && mPostilSelectedItem.equals(item)) {
                    helper.setImageResource(R.id.img_postil, item.getPressedIdRes());

                } else if (isSpotLight && item.getName().equals("聚光灯")) {
                    helper.setImageResource(R.id.img_postil, item.getPressedIdRes());
                } else {
                    helper.setImageResource(R.id.img_postil, item.getNormalIdRes());
                }
            }
        };

        mPostilMenuAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Returning true for position 4 consumes the long press, so the plain click
                // (single undo) does not also fire. Every other position returns false and falls
                // through to normal click handling.
                switch (position) {
                    case 4:
                        mSimpleMenu = mSimpleMenuList.get(4);
                        // Only redraws item 4. Its icon and selection are unchanged.
                        mPostilMenuAdapter.notifyItemChanged(4);
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.UNDO_ALL}, Constants.HEX.POSTIL_UNDO));

                        mMenuDialog.dismiss();

                        return true;

                    default:
                        return false;
                }
            }
        });

        mPostilMenuAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                byte[] data;
                byte[] rawData;
                // The menu closes before any action, so the text and quality dialogs opened by
                // cases 7 and 8 appear on their own.
                mMenuDialog.dismiss();
                item = (SimpleMenu) mPostilMenuAdapter.getItem(position);
                // True when the tapped item is already highlighted, so a second tap on the same
                // tool turns it off.
                isPressed = mPostilSelectedItem != null && mPostilSelectedItem.equals(item);

                // The touch mode resets to 0 on every click. Only items 0 to 3, when they select a
                // tool, switch it to 1 and item 5 to 2, so any other click leaves plain touch behaviour.
                mSurfacePlayer.changeTouchMode(ZoomTextureView.TOUCH_STATE_NORMAL);

                // Pens send three bytes: mode, status and colour. For example, a first tap on item
                // 1 with nothing selected gives isPressed false, pen touch mode, item 1
                // highlighted and {postil_model, POSTIL_STATUS_SELECTED, POSTIL_PEN_RED}. A second
                // tap restores normal mode, clears the highlight and sends POSTIL_STATUS_NORMAL.
                // Tapping item 2 while item 1 is highlighted just selects item 2, and no deselect
                // is sent for item 1.
                switch (position) {
                    case 0:
                        mSurfacePlayer.changeTouchMode(isPressed ? ZoomTextureView.TOUCH_STATE_NORMAL : ZoomTextureView.TOUCH_STATE_POSTIL);
                        if (isPressed)
                            mPostilSelectedItem = null;
                        else
                            mPostilSelectedItem = item;

                        data = ByteBuffer.allocate(3).put(postil_model)
                                .put(isPressed ? Constants.HEX.POSTIL_STATUS_NORMAL : Constants.HEX.POSTIL_STATUS_SELECTED)
                                .put(Constants.HEX.POSTIL_PEN_BLUE).array();
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(data, Constants.HEX.POSTIL_PEN));

                        break;
                    case 1:
                        mSurfacePlayer.changeTouchMode(isPressed ? ZoomTextureView.TOUCH_STATE_NORMAL : ZoomTextureView.TOUCH_STATE_POSTIL);
                        if (isPressed)
                            mPostilSelectedItem = null;
                        else
                            mPostilSelectedItem = item;
                        data = ByteBuffer.allocate(3).put(postil_model)
                                .put(!isPressed ? Constants.HEX.POSTIL_STATUS_SELECTED : Constants.HEX.POSTIL_STATUS_NORMAL)
                                .put(Constants.HEX.POSTIL_PEN_RED).array();
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(data, Constants.HEX.POSTIL_PEN));

                        break;
                    case 2:
                        mSurfacePlayer.changeTouchMode(isPressed ? ZoomTextureView.TOUCH_STATE_NORMAL : ZoomTextureView.TOUCH_STATE_POSTIL);
                        if (isPressed)
                            mPostilSelectedItem = null;
                        else
                            mPostilSelectedItem = item;

                        data = ByteBuffer.allocate(3).put(postil_model)
                                .put(isPressed ? Constants.HEX.POSTIL_STATUS_NORMAL : Constants.HEX.POSTIL_STATUS_SELECTED)
                                .put(Constants.HEX.POSTIL_PEN_YELLOW).array();
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(data, Constants.HEX.POSTIL_PEN));

                        break;
                    case 3:
                        mSurfacePlayer.changeTouchMode(isPressed ? ZoomTextureView.TOUCH_STATE_NORMAL : ZoomTextureView.TOUCH_STATE_POSTIL);
                        if (isPressed)
                            mPostilSelectedItem = null;
                        else
                            mPostilSelectedItem = item;

                        data = ByteBuffer.allocate(3).put(postil_model)
                                .put(isPressed ? Constants.HEX.POSTIL_STATUS_NORMAL : Constants.HEX.POSTIL_STATUS_SELECTED)
                                .put(Constants.HEX.POSTIL_PEN_LASER).array();
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(data, Constants.HEX.POSTIL_PEN));

                        break;
                    case 4:
                        // Single-step undo. It leaves mPostilSelectedItem as it was.
                        data = new byte[]{Constants.HEX.UNDO_SINGLE};
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(data, Constants.HEX.POSTIL_UNDO));

                        break;
                    case 5:
                        //切换聚光灯
                        mSurfacePlayer.changeTouchMode(ZoomTextureView.TOUCH_STATE_LASER);
                        // The spotlight toggles on its own field and never touches
                        // mPostilSelectedItem.
                        boolean isSelected = mPostilLightSelectedItem != null && mPostilLightSelectedItem.equals(item);
                        if (isSelected) {
                            mPostilLightSelectedItem = null;
                            isSpotLight = false;
                        } else {
                            mPostilLightSelectedItem = item;
                            isSpotLight = true;
                        }

                        // Opening sends POSTIL_SPOT_LIGHT_OPEN and keeps laser touch mode. Closing
                        // sends POSTIL_SPOT_LIGHT_CLOSE and returns to normal mode, overriding the
                        // laser mode set at the top of this case.
                        if (isSelected) {
                            data = new byte[]{Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE};
                            rawData = ByteDataUtils.parseSendRawData(data, Constants.HEX.POSTIL_SPOT_LIGHT);
                            mMyBinder.sendCommand(rawData);
                            mSurfacePlayer.changeTouchMode(ZoomTextureView.TOUCH_STATE_NORMAL);
                        } else {
                            data = new byte[]{Constants.HEX.POSTIL_SPOT_LIGHT_OPEN};
                            rawData = ByteDataUtils.parseSendRawData(data, Constants.HEX.POSTIL_SPOT_LIGHT);
                            mMyBinder.sendCommand(rawData);
                            mSurfacePlayer.changeTouchMode(ZoomTextureView.TOUCH_STATE_LASER);
                        }

                        break;
                    case 6:
                        //同屏至白板

                        if (isPressed)
                            mPostilSelectedItem = null;
                        else
                            mPostilSelectedItem = item;

                        // The same command goes out whether the tap highlights or clears item 6.
                        // Only the icon differs.
                        data = new byte[]{2};
                        rawData = ByteDataUtils.parseSendRawData(data, (byte) 0x1D);
                        mMyBinder.sendCommand(rawData);

                        break;
                    case 7:
                        // 文字发送
                        if (isPressed)
                            mPostilSelectedItem = null;
                        else {
                            // Cancelling the dialog leaves item 7 highlighted, so the next tap on
                            // it only clears the highlight, and the tap after that opens the
                            // dialog again.
                            mPostilSelectedItem = item;

                            mTextSendDialog.show();
                            // A new listener is set on each show and replaces the previous one.
                            mTextSendDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    String str = mEditText.getText().toString().trim();
                                    // Input that is empty after trimming shows an error and keeps
                                    // the dialog open. Otherwise the text is sent, the field is
                                    // cleared and the dialog closes.
                                    if (StringUtils.isEmpty(str)) {
                                        mEditText.setError("不得为空");
                                    } else {
                                        byte[] sendData = ByteDataUtils.parseSendData(str, Constants.HEX.SAME_SCREEN_INPUT);
                                        mMyBinder.sendCommand(sendData);
                                        mEditText.setText("");
                                        mTextSendDialog.dismiss();
                                    }


                                }
                            });
                        }
                        break;

                    case 8:
                        mQualityDialog.show();
                        break;

                    case 9:
                        finish();
                        break;

                    default:
                        break;
                }
                // A full refresh, because the item losing its highlight and the item gaining it
                // can both change.
                mPostilMenuAdapter.notifyDataSetChanged();

            }
        });

        rcvMenu.setHasFixedSize(true);
        // Four columns, so the ten positions handled above fill rows of 4, 4 and 2.
        rcvMenu.setLayoutManager(new GridLayoutManager(this, 4));
        rcvMenu.setAdapter(mPostilMenuAdapter);

        mMenuDialog = new AlertDialog.Builder(this, R.style.dialog_notitle_drak)
                .setView(dialogview)
                .create();

    }

    private void initFloatBall() {
        // A 45 dp ball fixed at the left centre that stays fully visible.
        int size = DensityUtil.dip2px(this, 45);
        Drawable drawableNormal = BackGroudSeletor.getdrawble("ic_floatball", this);
        FloatBallCfg ballCfg = new FloatBallCfg(size, drawableNormal, FloatBallCfg.Gravity.LEFT_CENTER);
        ballCfg.setHideHalfLater(false);

        mFloatballManager = new FloatBallManager(getApplicationContext(), ballCfg);
        // Tapping the ball shows or hides the menu dialog. This listener is attached only when the
        // manager reports no menu items.
        if (mFloatballManager.getMenuItemSize() == 0) {
            mFloatballManager.setOnFloatBallClickListener(new FloatBallManager.OnFloatBallClickListener() {
                @Override
                public void onFloatBallClick() {
                    if (mMenuDialog.isShowing()) {
                        mMenuDialog.dismiss();
                    } else {
                        mMenuDialog.show();
                    }
                }
            });
        }
    }

    @Override
    protected void initData() {
        // Bound in onStart and unbound in onStop, so the binder is renewed on every start.
        mService = new Intent(this, SocketService.class);

        // The order must match the indices Constants.KEY.MIRROR_QUALITY_480, _720 and _1080,
        // because sendQuality compares the dialog's index with those constants.
        qualities = new String[]{
                getString(R.string.mirror_quality_480),
                getString(R.string.mirror_quality_720),
                getString(R.string.mirror_quality_1080)};

        initQualityDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    protected void onRestart() {
        // Restores the timeouts that onPause set to -1. onResume sets the same values again.
        mCodecManager.setInputBufferTimeout(100);
        mCodecManager.setOutputBufferTimeout(0);
        super.onRestart();
    }


    @Override
    protected void onStart() {
        // Registration lasts from here until onStop, so socket events are only handled while the
        // activity is started.
        EventBus.getDefault().register(this);
        bindService(mService, conn, Context.BIND_AUTO_CREATE);
        mFloatballManager.show();
        super.onStart();
    }

    @Override
    protected void onResume() {
        mCodecManager.setInputBufferTimeout(100);
        mCodecManager.setOutputBufferTimeout(0);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Both timeouts become -1 while paused. onRestart and onResume put back 100 and 0.
        mCodecManager.setInputBufferTimeout(-1);
        mCodecManager.setOutputBufferTimeout(-1);
        super.onPause();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        // Uses mMyBinder, so it assumes the service connected after onStart.
        mMyBinder.stopAckRunnable();
        if (conn != null)
            unbindService(conn);
        mFloatballManager.hide();
        super.onStop();
    }


    //接收消息处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("LongLogTag")
    public void onMainReceiveEvent(ReceiveSuccessEvent event) {

        // Runs on the main thread, so it may touch views and the menu adapter directly.
        switch (event.getType()) {

            case Constants.HEX.SAME_SCREEN_ENTER:
                // Posts a fresh H264Event, as the surface callback and sendQuality also do.
                EventBus.getDefault().post(new H264Event());
                break;

            case Constants.HEX.EXIT_FROM_PC:
                // Opens LinkActivity without finishing this activity.
                startActivity(new Intent(this, LinkActivity.class));
                break;

            case Constants.HEX.PIC_POSTIL_EXIT_TO_MOBILE:
                finish();
                break;

            case Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE_FROM_PC:
                // 关闭聚光灯
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE}, Constants.HEX.POSTIL_SPOT_LIGHT));
                mSurfacePlayer.changeTouchMode(ZoomTextureView.TOUCH_STATE_NORMAL);
                mPostilLightSelectedItem = null;
                isSpotLight = false;
                mSimpleMenu = mSimpleMenuList.get(5);
                mSimpleMenu.setNormalIdRes(R.drawable.ic_postil_spot_light_normal);
                mPostilMenuAdapter.notifyItemChanged(5);
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Tells the PC that same-screen mode has ended before stopping acknowledgements and
        // tearing down the screen service.
        mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.SAME_SCREEN_EXIT));
        mMyBinder.stopAckRunnable();
        mComputerScreenService.destory();
        super.onDestroy();
    }


    private void initSurfaceView() {

        mSurfacePlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The decoder renders straight into a Surface wrapping this texture, at the fixed
                // 1366x768 size rather than the view's width and height. The H264Event is posted
                // only after init, once the output surface exists.
                mCodecManager.init(new Surface(surface), VIDEO_WIDTH, VIDEO_HEIGHT);
                EventBus.getDefault().post(new H264Event());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    private void initQualityDialog() {

        mQualityDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tittle_mirror_queality)
                .setItems(qualities, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index is stored and then sent. Indices 0 to 2 follow the
                        // qualities array.
                        mQuality_pc = which;
                        sendQuality(which);
                    }
                }).create();

    }

    /**
     * Destroys the screen service, sets item 8's icon to match the chosen quality, sends command
     * 0x20 with the matching quality byte, waits 500 ms, then posts an H264Event. An index that
     * matches no case skips only the icon change and the command.
     */
    private void sendQuality(int which) {
        mComputerScreenService.destory();
        mSimpleMenu = mSimpleMenuList.get(8);
        switch (which) {
            case Constants.KEY.MIRROR_QUALITY_480:
                mSimpleMenu.setNormalIdRes(R.drawable.ic_remote_clarify_sd);
                mPostilMenuAdapter.notifyItemChanged(8);
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.ASYNC_QUALITY_LOW}, (byte) 0x20));
                break;

            case Constants.KEY.MIRROR_QUALITY_720:
                mSimpleMenu.setNormalIdRes(R.drawable.ic_remote_clarify_hd);
                mPostilMenuAdapter.notifyItemChanged(8);
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.ASYNC_QUALITY_MIDDLE}, (byte) 0x20));
                break;

            case Constants.KEY.MIRROR_QUALITY_1080:
                mSimpleMenu.setNormalIdRes(R.drawable.ic_remote_clarify_fhd);
                mPostilMenuAdapter.notifyItemChanged(8);
                mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.ASYNC_QUALITY_HIGH}, (byte) 0x20));
                break;

        }
        try {
            // Called from the dialog's click handler, so this blocks the main thread for half a
            // second before the restart event is posted.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new H264Event());

    }

}
