/*
 * Sends encoded H.264 output from an H264EncoderManager over TCP to the address in
 * Constants.PCIP.GETPCIP, port 55005. Running the thread connects the socket client and registers
 * a listener on the encoder. Each encoded buffer is then sent through a serial AsyncTask while the
 * link is up. Unexpected disconnects trigger reconnection, and repeated failures post a
 * LiveVideoEvent over EventBus. destory tears the client down, and socketRelay restarts a live
 * connection.
 */
package com.mirira.classassistant.service;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import com.mirira.classassistant.R;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.manager.H264EncoderManager;
import com.mirira.classassistant.model.LiveVideoEvent;
import com.mirira.classassistant.widget.wb.AppContextUtil;
import com.orhanobut.logger.Logger;
import com.vilyever.socketclientnew.SocketClient;
import com.vilyever.socketclientnew.helper.SocketClientDelegate;
import com.vilyever.socketclientnew.helper.SocketPacketHelper;
import com.vilyever.socketclientnew.helper.SocketResponsePacket;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * 教师端H264数据发送服务
 */
public class LiveVideoService extends Thread {
    private static final String TAG = "ScreenRecorder";
    private static final String MIME_TYPE = Constants.CONFIG.VIDEO_MIME; // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 15;
    private static final int IFRAME_INTERVAL = 10; // 10 seconds between I-frames
    private static final int TIMEOUT_US = 10000;
    private int mWidth;
    private int mHeight;
    private int mBitRate;
    private int mDpi;
    private MediaProjection mMediaProjection;
    private MediaCodec mEncoder;
    private Surface mSurface;
    private MediaMuxer mMuxer;
    private int mVideoTrackIndex = -1;
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private VirtualDisplay mVirtualDisplay;


    DatagramSocket mDatagramSocket;
    public String IP = "192.168.2.106";
    private final int TCP_PORT = 55005;
    /**
     * Counts disconnects since the last successful connect. onConnected resets it to 0, and
     * onDisconnected uses it to cap reconnect attempts.
     */
    private int time_out_count = 0;
    private SocketClient mSocketClient;
    private InetAddress address;
    private boolean mQuitNow = false;
    private AtomicBoolean mRestarting = new AtomicBoolean(false);
    private H264EncoderManager mH264EncoderManager;

    /**
     * run attaches its listener to the manager given here.
     */
    public LiveVideoService(H264EncoderManager mH264EncoderManager) {
        this.mH264EncoderManager = mH264EncoderManager;
    }

    private byte[] pps;
    private byte[] sps;
    private ArrayList<ByteBuffer> mList = new ArrayList<>();
    /**
     * The same two-byte packet marker used for framing, placed before the four-byte length.
     */
    private static final byte[] HEARDER_DATA = new byte[]{(byte) 0xEF, (byte) 0xEC};

    public void initTcpClient() {
        mSocketClient = new SocketClient();
        mSocketClient.getAddress().setRemoteIP(Constants.PCIP.GETPCIP);
        mSocketClient.getAddress().setRemotePort(TCP_PORT + "");
        mSocketClient.getAddress().setConnectionTimeout(15 * 1000);
        mSocketClient.setCharsetName("UTF-8");
        mSocketClient.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadByLength);
        mSocketClient.getSocketPacketHelper().setReceiveHeaderData(HEARDER_DATA);
        mSocketClient.getSocketPacketHelper().setReceivePacketLengthDataLength(4);
        mSocketClient.getSocketPacketHelper().setReceivePacketDataLengthConvertor(new SocketPacketHelper.ReceivePacketDataLengthConvertor() {
            @Override
            public int obtainReceivePacketDataLength(SocketPacketHelper socketPacketHelper, byte[] headerData) {
                // Big-endian length taken from the four bytes after the header; 00 00 04 00 yields
                // 1024. The value is logged together with the raw bytes.
                int length = ByteBuffer.wrap(headerData).getInt();
                Logger.e("ScreenRecorder" + "length:" + length + " tostring:" + Arrays.toString(headerData));
                return length;
            }
        });
        mSocketClient.getSocketPacketHelper().setSendTimeout(30000);
        mSocketClient.getSocketPacketHelper().setSendTimeoutEnabled(true);
        mSocketClient.getSocketPacketHelper().setSendSegmentLength(1024);
        mSocketClient.getSocketPacketHelper().setSendSegmentEnabled(true);
        mSocketClient.registerSocketClientDelegate(new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                time_out_count = 0;
                Log.e("socket连接", "onConnected" + Constants.PCIP.GETPCIP);
            }

            @Override
            public void onDisconnected(SocketClient client) {
                // Counts every disconnect, intentional ones included. Starting from 0 after a
                // connect, the first drop makes it 1 and the second makes it 2, and each of these
                // calls connect again. The third makes it 3 and posts event type 1 with the
                // disconnect message instead. When Constants.LVSERVICE.DISCONNECT is true, no
                // reconnect happens and the flag is cleared, so the next drop is treated as
                // unexpected.
                time_out_count++;
                if (!Constants.LVSERVICE.DISCONNECT) {
                    // 非主动断开时重连，连续失败3次后通知界面
                    if (time_out_count < 3) {
                        mSocketClient.connect();
                    } else {
                        LiveVideoEvent event = new LiveVideoEvent();
                        event.setType(1);
                        event.setMsg(AppContextUtil.getString(R.string.disconnect_video_from_PC));
                        EventBus.getDefault().post(event);
                    }
                } else {
                    Constants.LVSERVICE.DISCONNECT = false;
                }
                Log.e("socket连接", "onDisconnected");
            }

            // Incoming packets are ignored; this link is used only for sending.
            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {

            }
        });
        mSocketClient.connect();
    }

    /**
     * Sets up the socket and the encoder listener, then returns, which ends the thread. Frames
     * later reach sendData on whichever thread the encoder manager calls update from.
     */
    @Override
    public void run() {
        initTcpClient();
        mH264EncoderManager.setOnUpdateDataListener(new H264EncoderManager.OnUpdateDataListener() {


            @Override
            public void update(byte[] outData) {
                sendData(outData);
            }
        });
    }

    /**
     * Copies the first outBitSize bytes of outData into a new buffer and appends it to mList. An
     * outBitSize larger than outData.length makes put throw IndexOutOfBoundsException.
     */
    public void pushBuf(byte[] outData, int outBitSize) {
        ByteBuffer buffer = ByteBuffer.allocate(outBitSize);
        buffer.put(outData, 0, outBitSize);
        mList.add(buffer);
    }

    /**
     * SERIAL_EXECUTOR runs these tasks one by one in submission order, so frames leave in encoder
     * order and sends never overlap. A frame that arrives while the client is disconnected is
     * dropped. After destory, the null client makes each task return at once.
     */
    private void sendData(final byte[] outData) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (mSocketClient == null) return null;
                if (mSocketClient.isConnected()) {
                    mSocketClient.sendData(outData);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Disconnects and then drops the client reference, so sendData tasks that are already queued
     * skip sending.
     */
    public void destory() {
        if (mSocketClient != null) {
            mSocketClient.disconnect();
            mSocketClient = null;
        }
    }

    /**
     * Does nothing unless the client is currently connected. The disconnect also passes through
     * onDisconnected, which increments time_out_count; a successful reconnect resets it to 0.
     */
    public void socketRelay() {
        if (mSocketClient != null) {
            if (mSocketClient.isConnected()) {
                mSocketClient.disconnect();
                mSocketClient.connect();
            }
        }
    }

    /**
     * Only swaps the stored reference. The update listener was attached in run to whichever
     * manager was held then, so a manager set afterwards gets no listener unless run executes
     * again.
     */
    public void setH264EncoderManager(H264EncoderManager mH264EncoderManager) {
        this.mH264EncoderManager = mH264EncoderManager;
    }
}
