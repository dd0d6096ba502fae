/*
 * Screen for choosing how courseware is played on the PC: as a PPT or as a whiteboard. A tap
 * clears saved whiteboard points and asks the bound SocketService to start that mode, sending the
 * service's server port as the payload. The activity then waits on EventBus for the matching reply
 * and opens the PPT player or the H.264 mirror screen, or shows a not-found toast. The service is
 * bound in onStart and unbound in onStop, and EventBus is registered and unregistered at the same
 * points.
 */
package com.mirira.classassistant.activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.mirira.classassistant.R;
import com.mirira.classassistant.app.BaseActivity;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.model.SavePoints;
import com.mirira.classassistant.service.SocketService;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.T;
import com.mirira.classassistant.widget.wb.OperationUtils;
import com.mirira.classassistant.widget.wb.model.WhiteBoardPoints;

import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 播放课件模式选择界面(课件传输)
 */

public class PlayModeActivity extends BaseActivity {

    /**
     * Set in onServiceConnected; the mode taps use it, so they assume binding has finished.
     */
    private SocketService.MyBinder mMyBinder;
    private Intent mService;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMyBinder = (SocketService.MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_mode);
        mService = new Intent(PlayModeActivity.this, SocketService.class);
        initUI();
    }

    @Override
    protected void onStart() {
        // Registration comes before binding so that a reply to a mode request is not missed while
        // the screen is visible.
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

    @Override
    protected void initUI() {
        Toolbar toolbar = (Toolbar) findView(R.id.tb_title);
        //设置ActionBar,要继承AppCompatActivity
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(false);
        //设置 ActionBar 取消 应用程序图标
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        // The left title only closes this screen, returning to the main screen beneath it.
        TextView tv_left_title = (TextView) findViewById(R.id.txt_left_title);
        tv_left_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.tv_top_title);
        title.setText(R.string.play_mode);

        findView(R.id.ll_mode_ppt).setOnClickListener(this);
        findView(R.id.ll_mode_wb).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    /**
     * Either tap starts a new session. The SavePoints table is emptied and the in-memory
     * whiteboard point list is cleared, both only when present, so old strokes do not carry over.
     */
    @Override
    public void onClick(View v) {
        byte mode = 0;
        new Delete().from(SavePoints.class).execute();
        WhiteBoardPoints whiteBoardPoints = OperationUtils.getInstance().getWhiteBoardPoints();
        if (whiteBoardPoints != null) {
            if (whiteBoardPoints.getWhiteBoardPoints() != null) {
                whiteBoardPoints.getWhiteBoardPoints().clear();
            }
        }
        // mode stays 0 for any id other than the two tiles; each tile also shows its own
        // connecting message.
        switch (v.getId()) {
            case R.id.ll_mode_ppt:
                mode = Constants.HEX.PLAY_PPT;
                showLoading(getString(R.string.pm_ppt_connecting));
                break;
            case R.id.ll_mode_wb:
                mode = Constants.HEX.PLAY_INTS;
                showLoading(getString(R.string.pm_wb_connecting));
                break;
        }
        // The mode is stored on the binder before the command is sent, so the service already
        // knows which mode a reply belongs to.
        mMyBinder.setPlayMode(mode);
        // The port is packed as a 2-byte big-endian short; for example port 8888 (0x22B8) becomes
        // bytes 0x22, 0xB8, and the mode is the command type.
        mMyBinder.sendCommand(ByteDataUtils.parseSendRawData(ByteBuffer.allocate(2).putShort((short) mMyBinder.getServerPort()).array(), mode));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replies arrive on the main thread. Each reply closes the progress dialog, then opens
     * PlayPPTActivity in PPT annotation mode or the H.264 mirror screen in whiteboard annotation
     * mode, or shows that mode's not-found toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainReceiveEvent(ReceiveSuccessEvent successEvent) {
        switch (successEvent.getType()) {
            case Constants.HEX.PLAY_PPT:
                dismissDialog();
                if (successEvent.isSuccess()) {
                    Intent intent = new Intent(PlayModeActivity.this, PlayPPTActivity.class);
                    intent.putExtra(Constants.KEY.POSTIL_MODEL, Constants.HEX.POSTIL_MODE_PPT);
                    startActivity(intent);
                } else {
                    T.showShort(this, getString(R.string.pm_ppt_not_found));
                }
                break;
            case Constants.HEX.PLAY_INTS:
                dismissDialog();
                if (successEvent.isSuccess()) {
                    Intent intent = new Intent(PlayModeActivity.this, RemoteScreenH264TextureActivity.class);
                    intent.putExtra(Constants.KEY.MIRROR_MODE, Constants.HEX.POSTIL_MODE_INTS);
                    startActivity(intent);
                } else {
                    T.showShort(this, getString(R.string.pm_wb_not_found));
                }
                break;
            // When the PC ends the session, the link screen opens; this screen stays on the back
            // stack.
            case Constants.HEX.EXIT_FROM_PC://结束通信
                startActivity(new Intent(PlayModeActivity.this, LinkActivity.class));
                break;
        }
    }


}
