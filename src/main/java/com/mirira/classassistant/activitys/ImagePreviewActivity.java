/*
 * Shows a pager of images whose paths come from the launching intent, with a texture view on which
 * video is decoded by H264DecoderManager at a fixed 1366 by 768. Touches on the texture view or on
 * an image page become fixed-point coordinates sent through the bound SocketService binder.
 * Spotlight moves and zoom go out as their own commands. A float ball opens a grid menu of postil
 * tools whose choices send pen, undo and spotlight commands and switch the current page's touch
 * mode. onStart registers for EventBus events, binds the service and shows the ball, and onStop
 * undoes each of these; onDestroy sends SAME_SCREEN_EXIT before releasing the screen service.
 */
package com.mirira.classassistant.activitys;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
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
import com.mirira.classassistant.utils.permission.FloatPermissionManager;
import com.mirira.classassistant.widget.NoScrollViewPager;
import com.mirira.classassistant.widget.PreviewImageView;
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

public class ImagePreviewActivity extends BaseActivity {
    /**
     * The page that menu touch-mode changes act on; the pager adapter reassigns it.
     */
    private PreviewImageView imageView;
    private List<String> mFilePaths = new ArrayList<>();
    private NoScrollViewPager viewPager;
    /**
     * Start page index read from the intent, 0 when the extra is absent.
     */
    private int position=0;
    private LayoutInflater inflater;
    /**
     * Null until onServiceConnected runs; every command sent from this screen goes through it.
     */
    private SocketService.MyBinder mMyBinder;
    private static final String TAG = "ImagePreviewActivity";
    private FloatPermissionManager mFloatPermissionManager;
    private FloatBallManager mFloatballManager;
    private AlertDialog mMenuDialog;
    private BaseQuickAdapter<SimpleMenu, BaseViewHolder> mPostilMenuAdapter;
    /**
     * The one highlighted postil menu item, or null when none; convert compares items to it with
     * equals to pick the pressed icon.
     */
    private SimpleMenu mPostilSelectedItem;
    /**
     * Mode byte read from the intent and sent as the first byte of every pen command.
     */
    private byte postil_model;
    private ZoomTextureView mSurfacePlayer;
    /**
     * Fixed decoder size passed to the codec whatever size the texture view has on screen.
     */
    private static final int VIDEO_WIDTH = 1366;
    private static final int VIDEO_HEIGHT = 768;
    private Intent mService;
    private H264DecoderManager mCodecManager;
    private ComputerScreenService mComputerScreenService;
    /**
     * Kept in fields so pager pages can forward their touches to the same senders as the texture
     * view.
     */
    private ZoomTextureView.OnSendCoordinateListener mCoordinateListener;
    private ZoomTextureView.OnSendSpotLaserListener mSpotLaserListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview_layout);
        initUI();
        initData();
        // The texture listener set in initUI reads mCodecManager only when its surface becomes
        // available, after the view is attached and drawn, so assigning it after initUI is enough.
        mCodecManager=H264DecoderManager.getInstance();
        mComputerScreenService=ComputerScreenService.getInstance();

    }
    @Override
    protected void initUI() {
            inflater=LayoutInflater.from(this);
            viewPager=(NoScrollViewPager)findViewById(R.id.preview_pager);
            postil_model = getIntent().getByteExtra(Constants.KEY.MIRROR_MODE, Constants.HEX.POSTIL_MODE_WINDOW);
            mSurfacePlayer = findViewById(R.id.surfaceView_play);
        mSurfacePlayer.setOnSendCoordinateListener(mCoordinateListener = new ZoomTextureView.OnSendCoordinateListener() {
            @Override
            public void sendData(float x, float y, byte type) {
                // Payload is 9 bytes, big-endian: the touch type, then x and y each multiplied by
                // 10000 and truncated to int; x 0.25 and y 0.5 become 2500 and 5000.
                byte[] bytes = ByteBuffer.allocate(9)
                        .put(type)
                        .putInt((int) (10000*x))
                        .putInt((int) (10000*y))
                        .array();
                // Move events go out with ACK_NONE and every other touch type with ACK_NEED, so
                // the frequent moves ask for no acknowledgement while the rest do.
                mMyBinder.sendCoordinateUdpCommand(ByteDataUtils.parseSendAckRawData(bytes, Constants.HEX.TOUCH_COORDINATE_TO_PC, type == Constants.HEX.TOUCH_STATE_MOVE ? Constants.HEX.ACK_NONE : Constants.HEX.ACK_NEED));
                Logger.e("坐标:正常");
            }
        });
        mSurfacePlayer.setOnSendSpotLaserListener(mSpotLaserListener = new ZoomTextureView.OnSendSpotLaserListener() {
            @Override
            public void sendScaleData(float scaleX) {
                // 3 bytes: a leading 0x02, then the scale times 10000 as a short; scale 1.5 sends
                // 15000.
                byte[] bytes = ByteBuffer.allocate(3)
                        .put((byte) 0x02)
                        .putShort((short) (10000*scaleX)).array();
                mMyBinder.sendUdpCommand(ByteDataUtils.parseSendRawData(bytes, Constants.HEX.POSTIL_SPOT_LIGHT_ZOOM));
                Logger.e("坐标:聚光灯缩放");
            }

            @Override
            public void sendData(float x, float y, byte type) {
                byte[] bytes = ByteBuffer.allocate(9)
                        .put(type)
                        .putInt((int) (10000*x))
                        .putInt((int) (10000*y)).array();
                // Same coordinate layout and ack choice as the normal touch sender, but under
                // POSTIL_SPOT_LIGHT_MOVE.
                mMyBinder.sendCoordinateUdpCommand(ByteDataUtils.parseSendAckRawData(bytes, Constants.HEX.POSTIL_SPOT_LIGHT_MOVE, type == Constants.HEX.TOUCH_STATE_MOVE ? Constants.HEX.ACK_NONE : Constants.HEX.ACK_NEED));
                Logger.e("坐标:聚光灯位移");
            }
        });
            // setFloatPermission must run after initFloatBall, which creates the manager it
            // configures; the float ball click reads mMenuDialog only when clicked, by which time
            // initMemuDialog has built it.
            initSurfaceView();
            initFloatBall();
            initMemuDialog();
            setFloatPermission();
    }

    @Override
    protected void initData() {
        // Built once here and bound in each onStart.
        mService=new Intent(this,SocketService.class);
        // Replaces the empty list with the intent's paths; their order is the page order.
        mFilePaths=getIntent().getStringArrayListExtra(Constants.PREVIEW.FILEPATHS);
        position=getIntent().getIntExtra(Constants.PREVIEW.CLICEPOSITION,0);
        adapter=new SimpleFragmentAdapter();
        // The adapter is set before setCurrentItem so the requested page exists to select.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
    private SimpleFragmentAdapter adapter;

    @Override
    protected void onStart() {
        // Registering here and unregistering in onStop limits EXIT_FROM_PC handling to while the
        // screen is started.
        EventBus.getDefault().register(this);
        // The binding completes asynchronously; mMyBinder is set later in onServiceConnected, not
        // during this call.
        bindService(mService, conn, Context.BIND_AUTO_CREATE);
        mFloatballManager.show();
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        if (mMyBinder != null) {
            // Stops the binder's ack runnable before unbinding; onDestroy stops it again if a
            // binder was ever received.
            mMyBinder.stopAckRunnable();
        }
        if(conn!=null){
            unbindService(conn);
        }
        mFloatballManager.hide();
        super.onStop();
    }

    @Override
    public void onClick(View view) {
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on SocketService returning its MyBinder from onBind.
            mMyBinder = (SocketService.MyBinder) service;
            // Sends command 29 with payload 2 as soon as the connection exists; menu position 6
            // sends the same command.
            mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{2}, (byte) 29));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Pages are built from mFilePaths on demand; each page's key object is the PreviewImageView
     * itself, which isViewFromObject compares by identity.
     */
    public class SimpleFragmentAdapter extends PagerAdapter{
        @Override
        public int getCount() {
            return mFilePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflated layout serves only to produce the image view, which is detached from it
            // below and added alone to the container.
            View view=inflater.inflate(R.layout.item_preview_layout,container,false);
            // imageView is the page just made until setPrimaryItem points it at the page on screen,
            // whose touch mode menu actions change.
            imageView=(PreviewImageView)view.findViewById(R.id.preview_image);
            // A page's touches go to the PC as the surface's do.
            imageView.setOnSendCoordinateListener(new PreviewImageView.OnSendCoordinateListener() {
                @Override
                public void sendData(float x, float y, byte state) {
                    mCoordinateListener.sendData(x, y, state);
                }
            });
            imageView.setOnSendSpotLaserListener(new PreviewImageView.OnSendSpotLaserListener() {
                @Override
                public void sendData(float x, float y, byte state) {
                    mSpotLaserListener.sendData(x, y, state);
                }

                @Override
                public void sendScaleData(float scale) {
                    mSpotLaserListener.sendScaleData(scale);
                }
            });
            // A null path leaves the page empty, with no Glide load.
            String url=mFilePaths.get(position);
            if(url!=null){
                // DiskCacheStrategy.ALL keeps both the source and the transformed images in
                // Glide's disk cache.
                RequestOptions options=new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(ImagePreviewActivity.this).load(url).apply(options).into(imageView);
            }
            // Detaching the image view from its inflated parent is required because addView throws
            // for a child that already has a parent.
            ViewGroup parent=(ViewGroup)imageView.getParent();
            if(parent!=null){
                parent.removeAllViews();
            }
            // Index 0 inserts the new page first among the container's children.
            container.addView(imageView,0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same image view that instantiateItem returned as the key.
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            imageView = (PreviewImageView) object;
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent event) {
        // Opens LinkActivity without finishing this activity, so it stays in the back stack.
        if(event.getType()==Constants.HEX.EXIT_FROM_PC){
            startActivity(new Intent(this,LinkActivity.class));
        }
    }
    @Override
    protected void onDestroy() {
        // Sends SAME_SCREEN_EXIT only if a connection was made at some point; when the service
        // never connected, nothing is sent.
        if (mMyBinder != null) {
            mMyBinder.sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.SAME_SCREEN_EXIT));
            mMyBinder.stopAckRunnable();
        }
        // Releases the ComputerScreenService singleton fetched in onCreate.
        mComputerScreenService.destory();
        super.onDestroy();
    }

    private void initMemuDialog() {
        View dialog = getLayoutInflater().inflate(R.layout.dialog_menu, null);
        RecyclerView rcv_menu = dialog.findViewById(R.id.rcv_menu);
        // Menu items come from PostilMenuManager; their list order fixes the positions the click
        // switch below tests.
        mPostilMenuAdapter = new BaseQuickAdapter<SimpleMenu, BaseViewHolder>(R.layout.item_postil_menu, PostilMenuManager.getInstance().getPostilMenu()) {
            @Override
            protected void convert(BaseViewHolder helper, SimpleMenu item) {
                helper.setText(R.id.tv_postil, item.getName());
                // The selected item gets its pressed icon and every other item its normal one;
                // notifyDataSetChanged after each click reapplies this.
                if (mPostilSelectedItem != null && mPostilSelectedItem.equals(item)) {
                    helper.setImageResource(R.id.img_postil, item.getPressedIdRes());
                } else {
                    helper.setImageResource(R.id.img_postil, item.getNormalIdRes());
                }
            }
        };
        mPostilMenuAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The dialog closes on every choice.
                mMenuDialog.dismiss();
                SimpleMenu item = (SimpleMenu) mPostilMenuAdapter.getItem(position);
                // Computed before the switch changes the selection, so tapping the selected item
                // again turns it off.
                boolean isChecked = mPostilSelectedItem != null && mPostilSelectedItem.equals(item);
                // Every choice first resets the current page to normal touch; only the spotlight
                // case sets laser mode again.
                imageView.changeTouchMode(PreviewImageView.TOUCH_STATE_NORMAL);
                // Positions 7 and 8 fall through to default and only refresh the menu. Position 9
                // closes this screen.
                switch (position) {
                    // Pen cases 0 to 3 differ only in the pen byte; each sends the mode, then
                    // NORMAL when deselecting or SELECTED when choosing, then the pen. Choosing
                    // blue while red is selected replaces the selection and sends SELECTED with
                    // blue; tapping blue again clears it and sends NORMAL.
                    case 0:
                        if (isChecked) {
                            mPostilSelectedItem = null;
                        } else {
                            mPostilSelectedItem = item;
                        }
                        byte[] bytes = ByteBuffer
                                .allocate(3)
                                .put(postil_model)
                                .put(isChecked ? Constants.HEX.POSTIL_STATUS_NORMAL : Constants.HEX.POSTIL_STATUS_SELECTED)
                                .put(Constants.HEX.POSTIL_PEN_BLUE)
                                .array();
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(bytes, Constants.HEX.POSTIL_PEN));
                        break;
                    case 1:
                        if (isChecked) {
                            mPostilSelectedItem = null;
                        } else {
                            mPostilSelectedItem = item;
                        }
                        byte[] bytes1 = ByteBuffer
                                .allocate(3)
                                .put(postil_model)
                                .put(isChecked ? Constants.HEX.POSTIL_STATUS_NORMAL : Constants.HEX.POSTIL_STATUS_SELECTED)
                                .put(Constants.HEX.POSTIL_PEN_RED)
                                .array();
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(bytes1, Constants.HEX.POSTIL_PEN));
                        break;
                    case 2:
                        if (isChecked) {
                            mPostilSelectedItem = null;
                        } else {
                            mPostilSelectedItem = item;
                        }
                        byte[] bytes2 = ByteBuffer
                                .allocate(3)
                                .put(postil_model)
                                .put(isChecked ? Constants.HEX.POSTIL_STATUS_NORMAL : Constants.HEX.POSTIL_STATUS_SELECTED)
                                .put(Constants.HEX.POSTIL_PEN_YELLOW)
                                .array();
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(bytes2, Constants.HEX.POSTIL_PEN));
                        break;
                    case 3:
                        if (isChecked) {
                            mPostilSelectedItem = null;
                        } else {
                            mPostilSelectedItem = item;
                        }
                        byte[] bytes3 = ByteBuffer
                                .allocate(3)
                                .put(postil_model)
                                .put(isChecked ? Constants.HEX.POSTIL_STATUS_NORMAL : Constants.HEX.POSTIL_STATUS_SELECTED)
                                .put(Constants.HEX.POSTIL_PEN_LASER)
                                .array();
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(bytes3, Constants.HEX.POSTIL_PEN));
                        break;
                    case 4:
                        // Sends a single-step undo and leaves the selection as it was.
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.UNDO_SINGLE}, Constants.HEX.POSTIL_UNDO));
                        break;
                    case 5:
                        // Toggles the selection like the pens; opening the spotlight also puts the
                        // current page in laser touch mode, and closing it returns the page to
                        // normal.
                        if (isChecked) {
                            mPostilSelectedItem = null;
                        } else {
                            mPostilSelectedItem = item;
                        }
                        if (!isChecked) {
                            mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.POSTIL_SPOT_LIGHT_OPEN}, Constants.HEX.POSTIL_SPOT_LIGHT));
                            imageView.changeTouchMode(PreviewImageView.TOUCH_STATE_LASER);
                        } else {
                            mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE}, Constants.HEX.POSTIL_SPOT_LIGHT));
                            imageView.changeTouchMode(PreviewImageView.TOUCH_STATE_NORMAL);
                        }
                        break;
                    case 6:
                        // Sends the same command as onServiceConnected and clears the selection
                        // without sending a pen status.
                        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(new byte[]{0x02}, (byte) 29));
                        mPostilSelectedItem = null;
                        break;
                    case 9:
                        finish();
                        break;
                    default:
                        break;
                }
                // Redraws all icons to match mPostilSelectedItem.
                mPostilMenuAdapter.notifyDataSetChanged();
            }
        });

        rcv_menu.setHasFixedSize(true);
        // Three menu items per row.
        rcv_menu.setLayoutManager(new GridLayoutManager(this, 3));
        rcv_menu.setAdapter(mPostilMenuAdapter);
        // Built once and toggled from the float ball click.
        mMenuDialog = new AlertDialog.Builder(this, R.style.dialog_notitle_drak)
                .setView(dialog)
                .create();
    }
    private void initFloatBall() {
        // 45 dp converted to pixels for this screen's density.
        int size = DensityUtil.dip2px(this, 45);
        Drawable drawable = BackGroudSeletor.getdrawble("ic_floatball", this);
        FloatBallCfg ballCfg = new FloatBallCfg(size, drawable, FloatBallCfg.Gravity.LEFT_CENTER);
        ballCfg.setHideHalfLater(false);
        // Built on the application context; onStart shows it and onStop hides it.
        mFloatballManager = new FloatBallManager(getApplicationContext(), ballCfg);
        if (mFloatballManager.getMenuItemSize() == 0) {
            // Without float ball menu items, a click toggles the postil menu dialog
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
    private void setFloatPermission() {
        mFloatPermissionManager = new FloatPermissionManager();
        // Checking permission goes to FloatPermissionManager.checkPermission, and requesting it
        // calls applyPermission with this activity.
        mFloatballManager.setPermission(new FloatBallManager.IFloatBallPermission() {
            @Override
            public boolean onRequestFloatBallPermission() {
                requestFloatBallPermission(ImagePreviewActivity.this);
                // Returns true right after starting the request, before the user has answered.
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
    private void initSurfaceView() {
        mSurfacePlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The decoder renders into a Surface wrapped around the view's texture, sized by
                // the fixed video constants rather than the width and height given here.
                mCodecManager.init(new Surface(surface),VIDEO_WIDTH,VIDEO_HEIGHT);
                // The H264Event is posted only after the decoder has been initialised.
                EventBus.getDefault().post(new H264Event());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView not to release the SurfaceTexture itself when
                // it is destroyed.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

}
