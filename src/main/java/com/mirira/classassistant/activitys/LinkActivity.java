/*
 * Lists devices found by the bound SocketService's multicast broadcasts and logs into one picked
 * from the list or read from a scanned QR code. onStart starts and binds the service. Once it is
 * connected, the binder listens and broadcasts, and each MuticastInfo posted on EventBus is merged
 * with its saved database row, then added to the list or updated in place. A tap checks storage
 * and camera permission, then logs in with a stored password or one typed into a dialog;
 * login(MuticastInfo) hands the target to the binder and connects. CONNECT and LOGIN replies
 * return as ReceiveSuccessEvent, and a successful login saves the time and the remember choice,
 * then opens MainActivity.
 */
package com.mirira.classassistant.activitys;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.hugo.android.scanner.CaptureActivity;

import com.activeandroid.query.Select;
import com.google.gson.JsonSyntaxException;
import com.mirira.classassistant.R;
import com.mirira.classassistant.adapters.BaseAdapterHelper;
import com.mirira.classassistant.adapters.CommonRecyclerAdapter;
import com.mirira.classassistant.adapters.LinearLayoutColorDivider;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.MuticastInfo;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.CommonUtils;
import com.mirira.classassistant.utils.DialogFragmentInput;
import com.mirira.classassistant.utils.DialogManager;
import com.mirira.classassistant.utils.GsonUtils;
import com.mirira.classassistant.utils.IPUtils;
import com.mirira.classassistant.utils.StringUtils;
import com.mirira.classassistant.utils.T;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class LinkActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout mSwipeRefreshLayout_refresh;
    private TextView mTv_ip;
    private LinearLayout mLl_none, mLl_exist;
    private RecyclerView mRcv_device;
    private CommonRecyclerAdapter<MuticastInfo> mRcvDeviceAdapter;
    /**
     * Set to true only by setCameraPermissionAllow; nothing in this class sets it back to false,
     * so once granted during this instance it stays true.
     */
    private boolean mCameraPermissionAllow;
    /**
     * Like the camera flag, set to true only by setStoragePermissionAllow and never reset in this
     * class.
     */
    private boolean mStoragePermissionAllow;
    /**
     * Kept in a field so the button listeners installed after show() can dismiss it.
     */
    private AlertDialog mInputDialog;
    private SimpleDateFormat mDf;
    /**
     * The entry passed to the latest login(MuticastInfo) call; the LOGIN reply handler stamps and
     * saves it, so it must be set before that reply arrives.
     */
    private MuticastInfo mCurrentLoginInfo;//点击登陆的
    /**
     * Null until onServiceConnected runs; onStop and onDestroy check it before use.
     */
    private SocketService.MyBinder mMyBinder;
    /**
     * Whether the password of the current login is to be remembered; read by the LOGIN reply
     * handler when it saves the device.
     */
    private boolean isChecked;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        mService = new Intent(this, SocketService.class);
        // Pattern for the last-login time stamped on a successful login and shown in each row
        // after the last-login label.
        mDf = new SimpleDateFormat("yy-MM-dd HH:mm");
        initUI();

    }


    /**
     * Runs on every onStart, so each time the screen becomes visible any permission not yet
     * granted is requested again.
     */
    private void permissionCheck() {
        LinkActivityPermissionsDispatcher.setCameraPermissionAllowWithCheck(this);
        LinkActivityPermissionsDispatcher.setStoragePermissionAllowWithCheck(this);
    }

    /**********
     * Activity 生命周期
     ****************/
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {          //绑定Service成功调用
            // The cast holds because SocketService is bound in this process and hands back its
            // MyBinder.
            mMyBinder = (SocketService.MyBinder) service;
            // Discovery starts only on Wi-Fi; otherwise a toast is shown and nothing is started
            // until a refresh finds Wi-Fi.
            if (CommonUtils.isNetworkAvailable() && CommonUtils.isWifiConnected()) {
                mMyBinder.receiveBroadcast();
                mMyBinder.startBroadcast();
                String thisip = IPUtils.getIpAddress(LinkActivity.this);
                mTv_ip.setText("ip:" + thisip);
            } else {
                T.showShort(LinkActivity.this, getString(R.string.notice_network_error));
            }
        }
    };
    /**
     * Built in onCreate and used by onStart both to start the service, which keeps it running
     * after unbinding, and to bind to it.
     */
    private Intent mService;

    @Override
    protected void onStart() {
        // Registering with EventBus before binding means events the service posts once connected
        // already reach the subscribers below.
        ByteDataUtils.clear();
        permissionCheck();
        EventBus.getDefault().register(this);
        startService(mService);
        // The binder arrives later and asynchronously in onServiceConnected, which is where
        // discovery is started.
        bindService(mService, conn, BIND_AUTO_CREATE);
        super.onStart();
    }


    //断开服务
    @Override
    protected void onStop() {
        // Unregistering first stops list and login events from reaching a stopped screen; the
        // broadcast is closed before unbinding, while the binder is still in hand.
        EventBus.getDefault().unregister(this);
        if (mMyBinder != null)
            mMyBinder.broadcastPacketClose();//断开数据包
        if (conn != null) {
            unbindService(conn);//断开服务
        }
        super.onStop();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initUI() {
        Toolbar toolbar = ((Toolbar) findView(R.id.tb_title));
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.main_more));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar shows only the layout's own title views, so the built-in title and home
        // icons are hidden.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.txt_left_title)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_right)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_top_title)).setText(R.string.tittl_link_scanner);
        mSwipeRefreshLayout_refresh = (SwipeRefreshLayout) findView(R.id.swipe_Link_refresh);
        mSwipeRefreshLayout_refresh.setOnRefreshListener(this);
        mSwipeRefreshLayout_refresh.setColorSchemeResources(R.color.blue_800);
        // The spinner shows from the start; it stops when the service posts MUTICAST_END or a
        // MuticastInfo without a unique id, or when a refresh begins on Wi-Fi.
        mSwipeRefreshLayout_refresh.setRefreshing(true);
        mTv_ip = (TextView) findView(R.id.tv_link_ip);
        ((ImageView) findView(R.id.img_link_scanner_none)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_connection)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_connectionTwo)).setOnClickListener(this);
        mLl_none = (LinearLayout) findView(
                R.id.ll_link_none_device);
        mLl_exist = (LinearLayout) findView(
                R.id.ll_link_exist_device);
        ((ImageView) findView(R.id.img_link_scanner_exist)).setOnClickListener(this);
        mRcv_device = (RecyclerView) findView(R.id.rcv_link_device);
        mRcv_device.addItemDecoration(
                new LinearLayoutColorDivider(
                        getResources(),
                        R.color.transparent,
                        R.dimen.line_height,
                        1)); //Item 分割线
        mRcv_device.setHasFixedSize(true);
        // Rows are bound from muticastInfos; onUpdate fills in the hostname, the last-login text
        // and the remember icon.
        mRcvDeviceAdapter = new CommonRecyclerAdapter<MuticastInfo>(this, R.layout.item_link_device, muticastInfos) {

            @Override
            public void onUpdate(BaseAdapterHelper helper, MuticastInfo item, int position) {
                // A null time means no successful login has been saved for this device, so the
                // "none" text is shown instead of the label plus time.
                String time = item.getTime();
                helper.setText(R.id.tv_link_name, item.getHostname())
                        .setText(R.id.tv_link_history, time == null ? getString(R.string.link_history_none) : getString(R.string.link_history_last) + time)
                        .setImageResource(R.id.img_link_remember, item.isRemember() ? R.drawable.ic_link_remembered : R.drawable.ic_link_remember);
            }
        };
        mRcvDeviceAdapter.setOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, View v, int position) {
                // Storage is checked before camera, and each tap raises at most one missing
                // permission, so a first tap may only request storage and a later one the camera.
                if (mStoragePermissionAllow) {
                    if (mCameraPermissionAllow) {
                        // mPosition must be set before login(position), which reads the entry at
                        // mPosition; the LOGIN reply handler also uses it to find the row.
                        mPosition = position;
                        login(position);
                    } else
                        LinkActivityPermissionsDispatcher.setCameraPermissionAllowWithCheck(LinkActivity.this);
                } else
                    LinkActivityPermissionsDispatcher.setStoragePermissionAllowWithCheck(LinkActivity.this);
            }
        });
        ((DefaultItemAnimator) mRcv_device.getItemAnimator()).setSupportsChangeAnimations(false);
        mRcv_device.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRcv_device.addItemDecoration(new LinearLayoutColorDivider(getResources(), R.color.white, R.dimen.line_height, 1));
        mRcv_device.setAdapter(mRcvDeviceAdapter);

    }

    /**
     * With a stored password the dialog is skipped and isChecked takes the row's remember flag;
     * otherwise the dialog asks for the password.
     */
    private void login(int position) {
        MuticastInfo muticastInfo = muticastInfos.get(mPosition);
        if (!StringUtils.isEmpty(muticastInfo.getPwd())) {
            isChecked = muticastInfo.isRemember();
            login(muticastInfo);
        } else
            showLoginInputDialog(position);
    }

    private void showLoginInputDialog(int position) {
        final MuticastInfo muticastInfo = muticastInfos.get(position);
        View inflate = getLayoutInflater().inflate(R.layout.dialog_login_input, null);
        EditText edt_pwd = (EditText) findView(R.id.edt_login_pwd, inflate);
        final CheckBox cb_remember = (CheckBox) findView(R.id.cb_login_remember, inflate);
        // The entry's remember flag and isChecked start from the checkbox's initial state and
        // follow each click, so they match what is ticked when confirm is pressed.
        muticastInfo.setRemember(cb_remember.isChecked());
        isChecked = cb_remember.isChecked();
        cb_remember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muticastInfo.setRemember(cb_remember.isChecked());
                isChecked = cb_remember.isChecked();
            }
        });
        // The builder's button listeners do nothing; the real ones are installed after show().
        mInputDialog = new AlertDialog.Builder(this)
                .setTitle(muticastInfo.getHostname())
                .setView(inflate)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        // show() must come first because getButton returns the buttons only once the dialog is
        // created; replacing the positive listener this way keeps the dialog open when the
        // password is empty.
        mInputDialog.show();
        mInputDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputDialog.dismiss();
            }
        });
        mInputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is trimmed, so "  abc " is used as "abc", and an input of only
                // spaces counts as empty and shows the notice.
                String pwd = edt_pwd.getText().toString().trim();
                if (StringUtils.isEmpty(pwd))
                    T.showShort(LinkActivity.this, getString(R.string.notice_pwd_not_null));
                else {
                    mInputDialog.dismiss();
                    // The password is written into the list entry itself, so it stays there unless
                    // a successful LOGIN reply without remembering clears it.
                    muticastInfo.setPwd(pwd);
                    login(muticastInfo);
                }
            }
        });
    }


    @Override
    protected void initData() {

    }


    @Override
    protected void onDestroy() {
        // Ending the binder and then killing this process shuts down the service and every other
        // component running in it; this happens only if the service ever connected.
        if (mMyBinder != null) {
            mMyBinder.finish();
            Process.killProcess(Process.myPid());  //获取PID
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Both scanner images take one path: open the scanner when camera access is granted,
        // otherwise request it.
        switch (v.getId()) {
            case R.id.img_link_scanner_none:
            case R.id.img_link_scanner_exist:
                if (mCameraPermissionAllow) {
                    // The scanned text comes back in onActivityResult under REQUEST_CODE_SCANNER.
                    startActivityForResult(new Intent(LinkActivity.this, CaptureActivity.class), Constants.KEY.REQUEST_CODE_SCANNER);
                } else {
                    LinkActivityPermissionsDispatcher.setCameraPermissionAllowWithCheck(LinkActivity.this);
                }
                break;
            case R.id.tv_connection:
                startActivity(new Intent(LinkActivity.this, com.mirira.classassistant.activitys.ConnectionInstructionActivity.class));
                break;
            case R.id.tv_connectionTwo:
                startActivity(new Intent(LinkActivity.this, com.mirira.classassistant.activitys.ConnectionInstructionActivity.class));
                break;
        }
    }

    /*******************************************
     * 运行时权限申请
     *******************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the generated dispatcher can call the granted, denied or
        // never-ask-again method.
        LinkActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void setCameraPermissionAllow() {
        // Reached only through the dispatcher, once camera permission is granted.
        mCameraPermissionAllow = true;
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    void showRationaleForCamera(PermissionRequest request) {
        // The request object lets the rationale dialog proceed with or cancel the pending
        // permission request.
        DialogManager.showRationaleDialog(this, R.string.permission_camera_rationale, request);
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void onCameraNeverAskAgain() {
        // Shown when the user has chosen never to be asked again, so no further system prompt will
        // appear.
        DialogManager.showDeniedDialog(this, R.string.permission_camera_never_askagain);
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void onCameraDenied() {
        DialogManager.showDeniedDialog(this, R.string.permission_camera_denied);
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void setStoragePermissionAllow() {
        // Reached only through the dispatcher, once storage permission is granted.
        mStoragePermissionAllow = true;
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForStorage(PermissionRequest request) {
        DialogManager.showRationaleDialog(this, R.string.permission_storage_rationale, request);
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStorageNeverAskAgain() {
        DialogManager.showDeniedDialog(this, R.string.permission_storage_never_askagain);
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStorageDenied() {
        DialogManager.showDeniedDialog(this, R.string.permission_storage_denied);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.KEY.REQUEST_CODE_SCANNER:
                if (resultCode == RESULT_OK) {
                    // The scanner returns its text in the "result" extra.
                    String result = data.getStringExtra("result");
                    Log.d("扫描到：", result + "");
                    if (!StringUtils.isEmpty(result)) {
                        MuticastInfo muticastInfo;
                        try {
                            // Text that is not valid JSON ends up as null through the catch below.
                            muticastInfo = GsonUtils.parseJSON(result, MuticastInfo.class);
                        } catch (JsonSyntaxException e) {
                            muticastInfo = null;
                        }
                        // A scanned code that is no device JSON or has no IP is rejected before
                        // any connection is tried.
                        if (muticastInfo == null || muticastInfo.getIp() == null || muticastInfo.getIp().size() == 0)
                            T.showShort(this, getString(R.string.notice_pc_not_link));
                        else {//这里没必要保存。这里只是连接不存到list
                            // Only the password, IP list and the two ports are copied, so no
                            // hostname or unique id from the scanned data is carried over; the
                            // LOGIN handler saves history only for entries with a unique id.
                            MuticastInfo muticastInfo1 = new MuticastInfo();
                            muticastInfo1.setPwd(muticastInfo.getPwd());
                            muticastInfo1.setIp(muticastInfo.getIp());
                            muticastInfo1.setCmdPort(muticastInfo.getCmdPort());
                            muticastInfo1.setPointPort(muticastInfo.getPointPort());
                            // Reset so that reply handling does not use the row of an earlier tap.
                            mPosition = -1;
                            login(muticastInfo1);
                        }
                    }
                }
                break;
        }
    }

    private void login(MuticastInfo muticastInfo) {
        mCurrentLoginInfo = muticastInfo;
        // List rows reach this check without the empty-list test the scan path makes first.
        if (muticastInfo.getIp().size() == 0)
            T.showShort(this, getString(R.string.notice_pc_not_link));
        else if (muticastInfo.getIp().get(0).equals("0.0.0.0"))
            T.showShort(this, getString(R.string.notice_pc_wifi_error));
        else {
            // The chosen address is also stored in a static field where other code can read it.
            Constants.PCIP.GETPCIP = muticastInfo.getIp().get(0);
            // Net info and password are handed to the binder before connect() starts.
            mMyBinder.setNetInfo(muticastInfo);
            mMyBinder.setPwd(muticastInfo.getPwd());
            mMyBinder.connect(muticastInfo.getIp().get(0));
            // The loading dialog stays up until a CONNECT or LOGIN reply replaces or dismisses it.
            showLoading(getString(R.string.notice_connecting));
        }
    }

    /**
     * Devices seen so far; mPosition indexes into this list.
     */
    private ArrayList<MuticastInfo> muticastInfos = new ArrayList<>();
    /**
     * -1 when no row has been tapped yet or when the current login came from a scan.
     */
    private int mPosition = -1;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainMuticastInfoReceiveEvent(MuticastInfo muticastInfo) {
        // An event with an empty unique id is not listed; it only stops the spinner.
        if (StringUtils.isEmpty(muticastInfo.getUniqueId())) {
            mSwipeRefreshLayout_refresh.setRefreshing(false);
            return;
        }
        //如果此设备之前存在保存值。则取出
        MuticastInfo fromDbMuticastInfo = new Select().from(MuticastInfo.class).where("Hostname = ? and UniqueId = ?", muticastInfo.getHostname(), muticastInfo.getUniqueId()).executeSingle();
        if (fromDbMuticastInfo != null) {
            // The saved password, time and remember flag replace the broadcast values, so a
            // remembered device logs in without the dialog.
            muticastInfo.setPwd(fromDbMuticastInfo.getPwd());
            muticastInfo.setTime(fromDbMuticastInfo.getTime());
            muticastInfo.setRemember(fromDbMuticastInfo.isRemember());
        }
        mLl_none.setVisibility(View.GONE);
        mLl_exist.setVisibility(View.VISIBLE);
        // indexOf goes by MuticastInfo's equals; a match updates the existing row in place instead
        // of adding a second one.
        int position = muticastInfos.indexOf(muticastInfo);
        if (position != -1) {
            MuticastInfo fromAdapter = muticastInfos.get(position);
            fromAdapter.setIp(muticastInfo.getIp());
            fromAdapter.setRemember(muticastInfo.isRemember());
            fromAdapter.setTime(muticastInfo.getTime());
            fromAdapter.setPwd(muticastInfo.getPwd());
            fromAdapter.setCmdPort(muticastInfo.getCmdPort());
            fromAdapter.setPointPort(muticastInfo.getPointPort());
            muticastInfos.set(position, fromAdapter);
            mRcvDeviceAdapter.notifyItemChanged(position);
        } else {
            muticastInfos.add(muticastInfo);
            mRcvDeviceAdapter.add(muticastInfo);
            // The new item is the last one, so its index is the item count minus one; with three
            // items after the add, position 2 is announced.
            mRcvDeviceAdapter.notifyItemInserted(mRcvDeviceAdapter.getItemCount() - 1);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)//如果收到ReceiveSuccessEvent调取这个方法
    public void onMainReceiveEvent(ReceiveSuccessEvent receiveSuccessEvent) {
        switch (receiveSuccessEvent.getType()) {
            case Constants.HEX.LOGIN://登录回复
                if (receiveSuccessEvent.isSuccess()) {
                    showLoading(getString(R.string.notice_login_success));
                    // An entry without a unique id still logs in and opens MainActivity but saves
                    // no history.
                    if (!StringUtils.isEmpty(mCurrentLoginInfo.getUniqueId())) {
                        // This time is copied to the saved row or saved with the new entry, and
                        // later shown as the last login.
                        mCurrentLoginInfo.setTime(mDf.format(new Date()));
                        MuticastInfo fromDbMuticastInfo = new Select().from(MuticastInfo.class).where("Hostname = ? and UniqueId = ?", mCurrentLoginInfo.getHostname(), mCurrentLoginInfo.getUniqueId()).executeSingle();
                        if (fromDbMuticastInfo != null) {
                            fromDbMuticastInfo.setTime(mCurrentLoginInfo.getTime());
                            // isChecked holds the checkbox state of the login dialog, or the row's
                            // remembered state when a stored password skips the dialog.
                            if (isChecked) {
                                fromDbMuticastInfo.setPwd(mCurrentLoginInfo.getPwd());
                                fromDbMuticastInfo.setRemember(true);
                            } else {
                                fromDbMuticastInfo.setRemember(false);
                                // Clearing the row's password makes the next tap on it show the
                                // dialog again.
                                muticastInfos.get(mPosition).setPwd("");
                            }
                            fromDbMuticastInfo.save();
                        } else {
                            // For a device with no saved row, the current entry is saved; its
                            // password only when it is to be remembered.
                            if (!isChecked) {
                                mCurrentLoginInfo.setPwd("");
                            }
                            mCurrentLoginInfo.save();
                        }
                        // Refreshes the tapped row so its last-login text and remember icon
                        // update.
                        mRcvDeviceAdapter.notifyItemChanged(mPosition, fromDbMuticastInfo);
                    }
                    // Opens on every successful login, whether or not history was saved.
                    startActivity(new Intent(LinkActivity.this, MainActivity.class));
                } else {
                    switch (receiveSuccessEvent.getRet()) {
                        case Constants.HEX.RET_PWD_FAILURE://密码错误
                            T.showShort(LinkActivity.this, getString(R.string.notice_login_failure_pwd_failure));
                            // mPosition is -1 until a list item has been tapped and again for a
                            // scanned code, so the password dialog is only reopened for a list entry.
                            if (mPosition != -1) {
                                showLoginInputDialog(mPosition);
                            }
                            break;
                        // After a busy reply the connection is dropped, so another attempt begins
                        // with a new connect().
                        case Constants.HEX.RET_DEVICE_BUSY://连接失败
                            T.showShort(LinkActivity.this, getString(R.string.notice_login_failure));
                            //连接成功，再失败。则将连接断开
                            mMyBinder.disConnect();
                            break;
                    }
                }
                // Runs after every LOGIN reply, closing the loading dialog whatever the outcome.
                dismissDialog();
                break;
            case Constants.HEX.MUTICAST_END://扫描结束
                // The service posts this at the end of a discovery round.
                mSwipeRefreshLayout_refresh.setRefreshing(false);
                break;
            case Constants.HEX.CONNECT://连接结果
                if (receiveSuccessEvent.isSuccess()) {
                    showLoading(getString(R.string.notice_connect_success));
                } else {
                    // On failure the loading dialog stays up until tapped; the tap drops the
                    // connection and then closes it.
                    showLoading(getString(R.string.notice_connect_failure), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mMyBinder.disConnect();
                            dismissDialog();
                        }
                    });

                    T.showShort(LinkActivity.this, getString(R.string.notice_pc_not_link));
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Uses the same Wi-Fi check as onServiceConnected; a refresh restarts listening and
        // broadcasting and shows the current IP.
        if (CommonUtils.isNetworkAvailable() && CommonUtils.isWifiConnected()) {
            mSwipeRefreshLayout_refresh.setRefreshing(false);
            mMyBinder.receiveBroadcast();
            mMyBinder.startBroadcast();
            String thisip = IPUtils.getIpAddress(LinkActivity.this);
            mTv_ip.setText("ip:" + thisip);

        } else {
            T.showShort(this, getString(R.string.notice_network_error));
        }
    }


    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // Only the support library's MenuBuilder declares the hidden method; calling it through
        // reflection makes overflow items show their icons.
        if (menu != null && menu.getClass() == MenuBuilder.class) {
            try {
                // Any reflection failure is ignored, which leaves the menu without icons.
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.link, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.link_menu_load:
                DialogFragmentInput.newInstance().show(getSupportFragmentManager(), "Tag");    //ipdialog
                return true;
            case R.id.link_menu_about:
                startActivity(new Intent(LinkActivity.this, AboutActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
