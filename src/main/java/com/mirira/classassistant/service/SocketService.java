/*
 * Runs the phone side of a LAN link to a PC. It finds the PC by multicast or broadcast discovery
 * and keeps a framed TCP command channel that reconnects on unexpected drops. Once login succeeds
 * it opens a UDP channel for touch coordinates and acks, moves course-ware files over a second TCP
 * connection, and records the screen for mirroring. Bound clients drive it through MyBinder, and
 * results go back to the UI as EventBus posts rather than return values. Shared volatile flags,
 * chiefly mDestory and mAckReplied, link the binder calls, the network loops and the main-thread
 * Handler, while single-thread executors keep sends, file writes and ack-gated coordinates in
 * order.
 */
package com.mirira.classassistant.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mirira.classassistant.R;
import com.mirira.classassistant.activitys.RemoteScreenModelActivity;
import com.mirira.classassistant.app.App;
import com.mirira.classassistant.constants.Constants;
import com.mirira.classassistant.model.CourseWareChangeFromPcEvent;
import com.mirira.classassistant.model.CourseWareInfo;
import com.mirira.classassistant.model.H264Event;
import com.mirira.classassistant.model.MuticastInfo;
import com.mirira.classassistant.model.PostilInfo;
import com.mirira.classassistant.model.ProjectionEvent;
import com.mirira.classassistant.model.ReceiveSuccessEvent;
import com.mirira.classassistant.model.WBOperationEvent;
import com.mirira.classassistant.utils.ByteDataUtils;
import com.mirira.classassistant.utils.FileUtil;
import com.mirira.classassistant.utils.GsonUtils;
import com.mirira.classassistant.utils.IPUtils;
import com.mirira.classassistant.utils.SPUtil;
import com.mirira.classassistant.utils.SystemUtil;
import com.mirira.classassistant.utils.T;
import com.mirira.classassistant.widget.wb.AppContextUtil;
import com.orhanobut.logger.Logger;
import com.vilyever.socketclient.SocketClient;
import com.vilyever.socketclient.helper.SocketClientDelegate;
import com.vilyever.socketclient.helper.SocketResponsePacket;
import com.vilyever.socketclient.server.SocketServerClient;
import com.vilyever.socketclient.server.SocketServerDelegate;
import com.vilyever.socketclient.util.CharsetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Started and bound service whose state lives in instance fields plus a few statics (IP, PORT,
 * UDP_PORT, mCourseWareInfos) that later connections and other classes read.
 */
public class SocketService extends Service {
    /**
     * Current PC address. connect() and setNetInfo() replace it, and uploadFile, initUdpClient and
     * the H.264 init read it again, so every channel follows the last PC connected.
     */
    public static String IP = "192.168.191.2";//服务器IP地址
    /*建立tcp链接的端口号*/
    private static int PORT = 65272;
    /**
     * Port passed to ComputerScreenService together with IP when an H264Event arrives.
     */
    private static int PORT_H264 = 65208;
    /**
     * UDP port for coordinates and acks. A successful login reply overwrites it with an unsigned
     * 16-bit value before the UDP socket binds, and it serves as both the local bind port and the
     * remote target port.
     */
    private static int UDP_PORT = 65005;
    private static final String TAG = "Net.Utils";
    private static final String GROUP_IP = "230.255.255.230"; // 组播ip
    /**
     * Multicast discovery listens on this port after joining GROUP_IP.
     */
    private static final int MULTICAST_PORT = 65004; // 组播端口号
    /**
     * Broadcast discovery both sends to and listens on this one port.
     */
    private static final int BROADCAST_PORT = 65106;
    /**
     * Course-ware list shared with the UI through MyBinder. It is filled either by incoming name
     * frames during a download or by addPicInfo, and indexed by mCurrentPosition while receiving.
     */
    public static ArrayList<CourseWareInfo> mCourseWareInfos = new ArrayList<>();
    private WifiManager mWifiManager;
    /**
     * Held for the length of a multicast or broadcast discovery run, because Android's Wi-Fi stack
     * may filter multicast and broadcast packets without it; each discovery loop releases it when
     * it ends.
     */
    private WifiManager.MulticastLock multicastLock;
    private static int LOCAL_PORT = 5625;
    /**
     * Command connection to the PC; every frame from sendCommand goes through it, and
     * SocketClientCallBack handles its traffic.
     */
    private SocketClient socketClient;
    private SocketClientCallBack socketClientCallBack;
    /*上传文件的客户端*/
    private SocketClient uploadSocketClient;
    /**
     * mAckSingleThreadExecutor serializes ack-gated coordinate sends. mNewSingleThreadExecutor
     * runs UDP sends, file uploads and download-frame parsing in one queue.
     * mNewSingleFileThreadExecutor orders file writes and their completion posts.
     * mNewCachedThreadPool hosts the long-running loops (UDP receive, discovery).
     */
    private ExecutorService mAckSingleThreadExecutor, mNewSingleThreadExecutor, mNewCachedThreadPool, mNewSingleFileThreadExecutor;
    /**
     * Lets MyBinder and the inner classes reach the outer private methods whose names clash with
     * their own, e.g. MyBinder.sendCommand calling the service's sendCommand instead of itself.
     */
    private final SocketService self = this;
    /**
     * Password sent with the login command; empty until MyBinder.setPwd is called.
     */
    private String pwd = "";
    /**
     * Files to upload. uploadFile reads only the keys, each one a local file path.
     */
    private HashMap<String, Integer> UPLOAD_FILE_PATH = new HashMap<>();
    /**
     * Port of the separate TCP connection opened by uploadFile, on the same IP as the command
     * channel.
     */
    private int UPLOAD_PORT = 6005;//上传文件的端口号
    /**
     * Target of every UDP send; resolved from IP each time initUdpClient starts.
     */
    private InetAddress mInetAddress;
    private AsyncTask<Void, Void, Void> mUdpClientTask, UploadTask;
    private DatagramSocket mUdpSocket, mSendDatagramSocket, mReceiveDatagramSocket;
    /**
     * mAckReplied gates sendCoordinateUdpCommand, mDestory suppresses reconnects and ends the UDP
     * receive loop, and muticastFinish ends multicast discovery. They are volatile because binder,
     * executor and Handler threads all read and write them.
     */
    private volatile boolean mAckReplied = true, muticastFinish = false, mutiBroadcastFinish = false, mDestory = false;
    /**
     * True until the first count frame of a download arrives. It makes only that frame reset the
     * list and announce the download; initFileTransferParam sets it back.
     */
    private boolean isFirstReceive = true;
    /**
     * Sent as the event type when a download starts.
     */
    private byte playMode = Constants.HEX.PLAY_PPT;
    /**
     * Milliseconds after a tracked coordinate send before CheckAckReplyRunnable stops resending
     * and releases the wait.
     */
    private final int ACK_WAIT_TIMEOUT = 3000;

    private SocketServerClient mSocketServerClient;
    private SocketServerDelegate mSocketServerDelegate;
    private int mServerPort;
    /**
     * Receives coordinates decoded from UDP. It is called on the UDP receive thread, not the main
     * thread.
     */
    private OnReceiveCoordinatelistener mOnReceiveCoordinatelistener = null;
    /**
     * True while screen recording runs; startMirror checks it to ignore repeated starts.
     */
    private volatile boolean mMirrorLink = false;
    private ModelScreenRecorder mRecorder;
    private MediaProjectionManager mMediaProjectionManager;
    private Notification mNotification;
    private MediaProjection mMediaProjection;
    private ConfigurationChangedBroadCast broadcastReceive;
    /**
     * Current resend runnable; the UDP loop removes it from the Handler when the matching ack
     * arrives.
     */
    private CheckAckReplyRunnable mCheckAckReplyRunnable;
    private String mRtspPath;
    private ArrayList<CourseWareInfo> mPicInfos = new ArrayList<>();
    /**
     * Number of files announced by the PC or held in mPicInfos. A download ends when the md5 frame
     * for index count-1 arrives.
     */
    private int mCourseWareCount = 0;
    /**
     * Set when the upload connection drops. After a file is streamed it decides between sending
     * the end and md5 frames and posting an upload failure.
     */
    private boolean isCallBackError = false;
    /**
     * Created with the looper of the thread that builds the service, so the probe and ack-resend
     * runnables posted here run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Probes the UDP channel every 5 s: it sends a two-byte packet and reschedules itself through
     * checkUdpSuccess. The receive loop removes it once a datagram starting 0x03 0x04 comes in.
     */
    private Runnable checkUdpRunnable = new Runnable() {
        @Override
        public void run() {
            sendUdpCommand(new byte[]{0x01, 0x02});
            checkUdpSuccess();
            Logger.e("checkUdpSuccess");
        }
    };
    /**
     * Records whether mirroring was started from the remote screen model flow; together with
     * mMirrorLink it decides whether AGAIN__SLIDEORLIVE restarts the recorder.
     */
    private boolean isScreenModeling = false;



    private int getServerPort() {
        return mServerPort;
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.e("SocketService : onTrimMemory :" + level);
        super.onTrimMemory(level);
    }

    /**
     * Registers for configuration changes so the recorder can follow the display size, and
     * registers for EventBus. It then creates the four executors and prepares the command client
     * without connecting it.
     */
    @Override
    public void onCreate() {
        Logger.e("SocketService : onCreate");
        broadcastReceive = new ConfigurationChangedBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(broadcastReceive, filter);
        EventBus.getDefault().register(this);
        /*启动发送ack的线程池*/
        mAckSingleThreadExecutor = Executors.newSingleThreadExecutor();
        /*执行其他任务的线程池*/
        mNewSingleThreadExecutor = Executors.newSingleThreadExecutor();
        mNewSingleFileThreadExecutor = Executors.newSingleThreadExecutor();
        mNewCachedThreadPool = Executors.newCachedThreadPool();
        // Used later for the local Wi-Fi address in getIpArray and for the discovery multicast
        // locks.
        mWifiManager = (WifiManager) getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        initSocketClient();
        super.onCreate();
    }

    public void setPlayMode(byte playMode) {
        this.playMode = playMode;
    }

    /**
     * Replaces the whole upload set; putAll copies the entries, so later edits to the caller's map
     * are not seen here.
     */
    private void setUPLOAD_FILE_PATH(HashMap paths) {
        UPLOAD_FILE_PATH.clear();
        UPLOAD_FILE_PATH.putAll(paths);
    }


    /**
     * Only configures the client; connect() registers the delegate and opens the socket. It sets a
     * 30 s connection timeout, 4 KB segments, a -1 no-reply timeout and no heartbeat string.
     * HEART_BEAT frames from the PC over TCP are accepted without reply, while UDP heartbeats are
     * echoed.
     */
    private void initSocketClient() {
        /*监听服务端回复信息*/
        socketClientCallBack = new SocketClientCallBack();
        socketClient = new SocketClient();
        socketClient.getAddress().setRemoteIP(IP);
        socketClient.getAddress().setRemotePort(PORT);
        socketClient.setCharsetName("UTF-8");
        socketClient.getHeartBeatHelper().setRemoteNoReplyAliveTimeout(-1);
        socketClient.getHeartBeatHelper().setSendString(null);
        socketClient.getAddress().setConnectionTimeout(30 * 1000);
        socketClient.getSocketPacketHelper().setSegmentLength(1024 * 4);
    }


    /**
     * Index in mCourseWareInfos of the file being received. It is -1 before the first name frame,
     * advances with each 0x02 frame, and the 0x03 to 0x06 frames that follow use it.
     */
    private int mCurrentPosition = -1;

    @SuppressLint("StaticFieldLeak")
    private void parseFileDownloadData(final byte[] picData) {
        if (picData.length > 100) {
            Logger.e("数据：" + Arrays.toString(Arrays.copyOfRange(picData, 0, 15)) + "length:" + picData.length);
        } else {
            Logger.e("数据" + Arrays.toString(picData));
        }
        ReceiveSuccessEvent event;
        switch (picData[4]) {
            case 0X01:
                // Big-endian int right after the type byte; a payload of 00 00 00 03 announces 3
                // files.
                int count = ByteBuffer.wrap(picData, 5, picData.length - 5).getInt();
                mCourseWareCount = count;
                Logger.e("文件个数:" + count + "  isFirstReceive:" + isFirstReceive);
                // Only the first count frame of a download clears the list, so a repeated count
                // does not erase files already listed.
                if (isFirstReceive) {
                    isFirstReceive = false;
                    mCourseWareInfos.clear();
                    event = new ReceiveSuccessEvent();
                    event.setSuccess(true);
                    event.setType(playMode);
                    EventBus.getDefault().post(event);
                }
                break;
            case 0x02:
                // The rest of the frame is the file name, decoded with the platform default
                // charset.
                byte[] nameData = Arrays.copyOfRange(picData, 5, picData.length);
                String picName = new String(nameData);
                CourseWareInfo courseWareInfo = new CourseWareInfo();
                courseWareInfo.setPath(picName);
                mCurrentPosition++;
                courseWareInfo.setPosition(mCurrentPosition);
                mCourseWareInfos.add(courseWareInfo);
                // A leftover file of the same name is deleted first because 0x04 chunks are
                // appended. A name that resolves outside PPT_SAVE_PATH stays in the list but is
                // never touched on disk.
                if (isInsidePptSavePath(picName)) {
                    FileUtil.deleteFile(Constants.URL.PPT_SAVE_PATH + picName);
                }
                Logger.e("文件名:" + Constants.URL.PPT_SAVE_PATH + picName);
                break;
            case 0x03:
                byte[] lengthData = Arrays.copyOfRange(picData, 5, picData.length);
                // 8-byte big-endian long stored on the current entry; a name frame must already
                // have advanced mCurrentPosition.
                Long length = ByteBuffer.wrap(lengthData, 0, lengthData.length).getLong();
                CourseWareInfo courseWareInfo1 = mCourseWareInfos.get(mCurrentPosition);
                courseWareInfo1.setLength(length);
                Logger.e("文件大小:" + length);
                break;
            case 0x04:
                // The path is read now, on the parsing thread, so a later name frame that advances
                // mCurrentPosition cannot change which file this chunk belongs to.
                final String path = mCourseWareInfos.get(mCurrentPosition).getPath();
                // Writes go to the single file executor, so chunks reach disk in arrival order
                // without holding up frame parsing.
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (!isInsidePptSavePath(path)) {
                            Logger.e("文件名无效:" + path);
                            return null;
                        }
                        File picFile = new File(Constants.URL.PPT_SAVE_PATH + path);
                        if (!picFile.exists()) {
                            if (!picFile.getParentFile().exists()) {
                                picFile.getParentFile().mkdirs();
                            }
                        }
                        FileOutputStream fileOutputStream = null;
                        try {
                            // Append mode: each chunk extends the file that the name frame
                            // emptied.
                            fileOutputStream = new FileOutputStream(picFile, true);
                            byte[] savData = Arrays.copyOfRange(picData, 5, picData.length);
                            fileOutputStream.write(savData);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(mNewSingleFileThreadExecutor);
                break;
            case 0x05:
                // Captured now so the completion refers to this file even if the next name frame
                // is parsed before the runnable runs.
                final CourseWareInfo courseWareInfo2 = mCourseWareInfos.get(mCurrentPosition);
                /*在写文件的线程之后宣告完成*/
                mNewSingleFileThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        courseWareInfo2.setCompleted(true);
                        courseWareInfo2.setProgress(100);
                        EventBus.getDefault().postSticky(courseWareInfo2);
                    }
                });
                Logger.e("文件下载结束");
                break;
            case 0x06:
                String md5 = new String(ByteBuffer.wrap(picData, 5, picData.length - 5).array());
                Logger.e("mCurrentPosition = " + mCurrentPosition + " & mCourseWareCount = " + mCourseWareCount + "\nmd5:" + md5);
                // The download is over when the md5 frame belongs to the last announced file. With
                // a count of 3 that is the frame arriving while mCurrentPosition is 2; the reset
                // lets the next count frame start a fresh list.
                if (mCurrentPosition + 1 == mCourseWareCount) {
                    initFileTransferParam();
                    Logger.e("ppt下载结束");
                }
                break;
        }
    }

    /**
     * Returns the receiver to its pre-download state; called at the end of a download and whenever
     * the upload connection drops.
     */
    private void initFileTransferParam() {
        isFirstReceive = true;
        mCurrentPosition = -1;
    }

    /**
     * Resolves both the save directory and the candidate to canonical paths and requires the
     * candidate to begin with the directory plus a separator. If the directory resolves to /base,
     * "a/b.png" passes, while "../x" and "../base2/x" fail; the separator is what rejects the
     * base2 sibling. A null name or a resolution error counts as outside.
     */
    private static boolean isInsidePptSavePath(String name) {
        if (name == null) {
            return false;
        }
        try {
            String basePath = new File(Constants.URL.PPT_SAVE_PATH).getCanonicalPath();
            String targetPath = new File(Constants.URL.PPT_SAVE_PATH + name).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets mDestory so a later drop of the command channel is not answered with a reconnect and
     * the UDP loop stops, then tells the UI which exit command arrived.
     */
    private void toLink(byte type) {
        mDestory = true;
        /*反馈接共享桌面*/
        EventBus.getDefault().post(new ReceiveSuccessEvent(true, type));
    }

    /**
     * Posts CONNECT success first, since the TCP link is already up. It then sends LOGIN carrying
     * the phone's four IPv4 bytes and pwd; parseData's LOGIN case handles the reply.
     */
    private void sendLoginCommand() {
        //发送网络通信地址登陆
        EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.CONNECT));
        byte[] ipArray = getIpArray();
        sendCommand(ByteDataUtils.parseSendRawAndStringData(ipArray, pwd, Constants.HEX.LOGIN));
    }

    /**
     * WifiInfo reports the address as an int with the first octet in the low byte, so the shifts
     * emit octets in dotted order: octets 10, 20, 30, 40 arrive as 0x281E140A and become {10, 20,
     * 30, 40}. If Wi-Fi is off it is switched on and this call returns four zero bytes.
     */
    private byte[] getIpArray() {
        byte[] ips = new byte[4];
        int ipAddress;
        boolean wifiEnabled = mWifiManager.isWifiEnabled();
        if (!wifiEnabled) {
            mWifiManager.setWifiEnabled(true);
        } else {
            ipAddress = mWifiManager.getConnectionInfo().getIpAddress();
            ips[0] = (byte) (0xff & ipAddress);
            ips[1] = (byte) (0xff & (ipAddress >> 8));
            ips[2] = (byte) (0xff & (ipAddress >> 16));
            ips[3] = (byte) (0xff & (ipAddress >> 24));
        }
        return ips;
    }

    /**
     * Undoes only the receiver and EventBus registrations from onCreate; MyBinder.stop() and
     * finish() close sockets and executors.
     */
    @Override
    public void onDestroy() {
        Logger.e("SocketService : onDestroy");
        unregisterReceiver(broadcastReceive);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Each bind gets a new MyBinder, and every instance acts on the same service fields.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    /**
     * Public surface for bound components. Most methods forward to private service methods;
     * several only read or flip shared fields.
     */
    public class MyBinder extends Binder {

        public void startMuticast() {
            SocketService.this.startMuticast();
        }

        public void startBroadcast() {
            SocketService.this.startBroadcast();
        }

        public void receiveBroadcast() {
            SocketService.this.receiveBroadcast();
        }

        public void broadcastPacketClose() {
            SocketService.this.broadcastPacketClose();
        }

        public void sendCommand(byte[] data) {
            self.sendCommand(data);
        }

        public void sendUdpCommand(byte[] cmd) {
            self.sendUdpCommand(cmd);
        }

        public void sendCoordinateUdpCommand(byte[] cmd) {
            self.sendCoordinateUdpCommand(cmd);
        }

        /**
         * With a live connection to the same address, only login is sent again. Otherwise
         * connect() registers the delegate and opens a socket, and onConnected sends login.
         * mDestory is cleared first so a drop will be retried.
         */
        public void connect(String ip) {
            mDestory = false;
            if (self.socketClient.isConnected() && ip.equals(IP)) {
                sendLoginCommand();
            } else {
                self.connect(ip);
            }
            Logger.e("ip:" + ip);
        }

        /**
         * Sets only mDestory. No socket is closed here, but the next drop is not retried and the
         * UDP loop exits once its current receive returns.
         */
        public void disConnect() {
            mDestory = true;
        }

        public void setUploadFilePath(HashMap paths) {
            self.setUPLOAD_FILE_PATH(paths);
        }

        /**
         * Returns the live map, not a copy.
         */
        public HashMap<String, Integer> getUploadFilePath() {
            return self.UPLOAD_FILE_PATH;
        }

        public int getServerPort() {
            return self.getServerPort();
        }

        /**
         * Returns the shared static list itself, so callers see later additions and clears.
         */
        public ArrayList<CourseWareInfo> getCourseWareInfos() {
            return mCourseWareInfos;
        }

        public int getCourseWareCount() {
            return mCourseWareCount;
        }

        public void setOnReceiveCoordinatelistener(OnReceiveCoordinatelistener onReceiveCoordinatelistener) {
            mOnReceiveCoordinatelistener = onReceiveCoordinatelistener;
        }

        /**
         * Stops the links, interrupts the tasks of three executors with shutdownNow and stops the
         * service; no further work can be queued on those executors afterwards.
         */
        public void finish() {
            stop();
            mNewCachedThreadPool.shutdownNow();
            mNewSingleThreadExecutor.shutdownNow();
            mNewSingleFileThreadExecutor.shutdownNow();
            self.stopSelf();
        }

        /**
         * Sets mDestory before disconnecting so onDisconnected does not reconnect. Closing
         * mUdpSocket makes a blocked receive throw; the loop then sees mDestory and exits.
         */
        public void stop() {
            mDestory = true;
            if (socketClient != null) {
                socketClient.disconnect();
            }
            if (mUdpClientTask != null) {
                mUdpClientTask.cancel(true);
            }
            if (mUdpSocket != null) {
                mUdpSocket.close();
            }
        }

        public void setPwd(String pwd) {
            self.pwd = pwd;
        }

        public void setDestoryState(boolean isDestory) {
            mDestory = isDestory;
        }

        public void setPlayMode(byte playMode) {
            self.setPlayMode(playMode);
        }

        public void setNetInfo(MuticastInfo muticastInfo) {
            self.setNetInfo(muticastInfo);
        }

        /**
         * An equal entry is moved to the end instead of duplicated. The shared list is then
         * rebuilt from mPicInfos and the count made to match, and the new entry's index is
         * returned: 2 after adding a third distinct picture.
         */
        public int addPicInfo(CourseWareInfo picInfo) {
            if (mPicInfos.contains(picInfo)) {
                mPicInfos.remove(picInfo);
            }
            mPicInfos.add(picInfo);
            mCourseWareInfos.clear();
            mCourseWareInfos.addAll(mPicInfos);
            mCourseWareCount = mCourseWareInfos.size();
            return mCourseWareInfos.size() - 1;
        }

        /**
         * Clears only mPicInfos; mCourseWareInfos keeps its entries until the next addPicInfo or
         * download.
         */
        public void clearPicInfo() {
            mPicInfos.clear();
        }

        /**
         * Releases a coordinate send waiting in sendCoordinateUdpCommand; a pending
         * CheckAckReplyRunnable sees the flag and stops on its next run.
         */
        public void stopAckRunnable() {
            mAckReplied = true;
        }

        public void startMirror(Intent data, MediaProjectionManager mediaProjectionManager, boolean isStartByRemoteScreenModel) {
            self.startMirror(data, mediaProjectionManager, isStartByRemoteScreenModel);
        }

        /**
         * Handled as phone-initiated, so MIRROR_STOP is sent to the PC.
         */
        public void stopMirror(boolean alsoStopVideo) {
            self.stopMirror(alsoStopVideo, false);
        }

        public boolean isMirrorLink() {
            return mMirrorLink;
        }
    }

    /**
     * Takes the first advertised address, so the list must not be empty, and the command port; the
     * next connect() uses both.
     */
    private void setNetInfo(MuticastInfo info) {
        SocketService.IP = info.getIp().get(0);
        SocketService.PORT = info.getCmdPort();
    }

    /**
     * Sends the bytes as given; callers build the frames with ByteDataUtils.
     */
    private void sendCommand(byte[] cmd) {
        socketClient.sendData(cmd);
    }

    /**
     * Removes the delegate first so the disconnect callback neither posts a failure nor
     * reconnects. mUdpSocket must already exist.
     */
    private void disConnect() {
        socketClient.removeSocketClientDelegate(socketClientCallBack);
        socketClient.disconnect();
        mUdpSocket.disconnect();
        mUdpSocket.close();
    }

    /**
     * IP is updated here so later uploads and the UDP channel target the same PC. connect()
     * returns before the link is up, and login follows in onConnected.
     */
    private void connect(String ip) {
        socketClient.registerSocketClientDelegate(socketClientCallBack);
        SocketService.IP = ip;
        socketClient.getAddress().setRemoteIP(IP);
        socketClient.getAddress().setRemotePort(PORT);
        socketClient.connect();
    }

    /**
     * Opens a separate TCP connection on UPLOAD_PORT. With uploadPic true it streams every path in
     * UPLOAD_FILE_PATH to the PC; otherwise it waits for the PC to push course-ware frames.
     * parseData starts it on FILE_UPLOAD or PLAY_PPT, and each call replaces uploadSocketClient,
     * which sendUploadCmd and the FILE_UPLOAD_SUCCESS case use.
     */
    public void uploadFile(final boolean uploadPic) {
        uploadSocketClient = new SocketClient();
        uploadSocketClient.getAddress().setRemoteIP(SocketService.IP);
        uploadSocketClient.getAddress().setRemotePort(UPLOAD_PORT);
        uploadSocketClient.getAddress().setConnectionTimeout(15 * 1000);
        uploadSocketClient.setCharsetName("UTF-8");
        uploadSocketClient.getHeartBeatHelper().setRemoteNoReplyAliveTimeout(-1);
        uploadSocketClient.getHeartBeatHelper().setSendString(null);
        uploadSocketClient.getSocketPacketHelper().setSegmentLength(1024 * 10);
        uploadSocketClient.registerSocketClientDelegate(new SocketClientDelegate() {

            // Bytes left from earlier packets that do not yet form a whole frame; only touched on
            // mNewSingleThreadExecutor.
            private byte[] reMainData = null;

            @Override
            public void onConnected(SocketClient client) {
                isCallBackError = false;
                Logger.e("uploadClient onConnected");
                if (uploadPic) {
                    Set<String> keys = UPLOAD_FILE_PATH.keySet();
                    // canSend is set before queueing so the read loop in startSendFile runs. The
                    // tasks share one thread, so files go out one after another in the map's key
                    // order.
                    canSend = true;
                    for (String key : keys) {
                        startSendFile(key);
                    }
                } else {
                    // Prepares for a download, so the first name frame lands at index 0.
                    mCurrentPosition = -1;
                }
            }

            @Override
            public void onDisconnected(SocketClient client) {
                // Flags the failure for any file still streaming and resets the download state, so
                // a half-received download starts over from a new count frame.
                isCallBackError = true;
                initFileTransferParam();
                Logger.e("uploadClient onDisconnected");
                if (!mDestory) {
                    Logger.e("uploadFinish :" + uploadFinish);
                }
            }

            @Override
            public void onResponse(SocketClient client, @NonNull final SocketResponsePacket responsePacket) {
                Logger.e("uploadClient onResponse");
                // Reassembly runs on mNewSingleThreadExecutor, so packets are joined in order and
                // parseFileDownloadData never runs concurrently with itself.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        byte[] data = responsePacket.getData();
                        byte[] cmdData;
                        if (reMainData != null) {
                            cmdData = new byte[data.length + reMainData.length];
                            System.arraycopy(reMainData, 0, cmdData, 0, reMainData.length);
                            System.arraycopy(data, 0, cmdData, reMainData.length, data.length);
                        } else {
                            cmdData = Arrays.copyOf(data, data.length);
                        }
                        reMainData = Arrays.copyOf(cmdData, cmdData.length);
                        boolean canParse = true;
                        while (canParse) {
                            // Each frame is a 4-byte big-endian length followed by that many
                            // bytes. For example, 00 00 00 0B plus 11 bytes is one 15-byte frame,
                            // and any bytes after it stay in reMainData for the next pass or
                            // packet.
                            if (reMainData.length > 4) {
                                byte[] lengthData = Arrays.copyOfRange(reMainData, 0, 4);
                                ByteBuffer bb = ByteBuffer.wrap(lengthData);
                                int cmdLength = bb.getInt();
                                if (reMainData.length >= cmdLength + 4) {
                                    byte[] piceData = Arrays.copyOfRange(reMainData, 0, 4 + cmdLength);
                                    parseFileDownloadData(piceData);
                                    if (reMainData.length > 4 + cmdLength) {
                                        reMainData = Arrays.copyOfRange(reMainData, 4 + cmdLength, reMainData.length);
                                        canParse = true;
                                    } else {
                                        reMainData = null;
                                        canParse = false;
                                    }
                                } else {
                                    canParse = false;
                                }
                            } else {
                                canParse = false;
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(mNewSingleThreadExecutor);
            }
        });
        uploadSocketClient.connect();
    }

    /**
     * 是否可以发送
     */
    private volatile boolean canSend = true;

    private volatile boolean uploadFinish = false;

    @SuppressLint("StaticFieldLeak")
    private void startSendFile(final String uploadFilePath) {
        UploadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MessageDigest md5 = null;
                InputStream inputStream = null;
                Log.d("SocketService", uploadFilePath);
                // A cancel that lands before the task starts skips the whole file.
                if (isCancelled()) {
                    return null;
                }
                File uploadFile = new File(uploadFilePath);
                byte[] fileNameData = null;
                try {
                    fileNameData = uploadFile.getName().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Logger.e("filename:" + new String(fileNameData) + Arrays.toString(fileNameData));
                sendUploadCmd(fileNameData, (byte) 1);
                //发送文件大小
                long fileLength = uploadFile.length();
                // Big-endian 8 bytes, so a 1024-byte file is announced as 00 00 00 00 00 00 04 00.
                byte[] lengthData = ByteBuffer.allocate(8).putLong(fileLength).array();
                sendUploadCmd(lengthData, (byte) 2);
                try {
                    md5 = MessageDigest.getInstance("MD5");
                    byte[] buf = new byte[20 * 1024];
                    inputStream = new FileInputStream(uploadFile);
                    // For a FileInputStream on a regular file, available() gives the bytes left,
                    // and it serves as the remaining size.
                    int sendSize = inputStream.available();
                    while (true && canSend) {
                        int hasRead = inputStream.read(buf, 0, buf.length);
                        if (hasRead != -1) {
                            // Trims the buffer for the last chunk so no stale bytes go out. For a
                            // 51,200-byte file the reads are 20,480, 20,480 and 10,240; before the
                            // third read sendSize is 10,240, so buf shrinks to that length.
                            if (sendSize < buf.length)
                                buf = Arrays.copyOfRange(buf, 0, sendSize);
                            sendSize = inputStream.available();
                            // The digest covers exactly the bytes read, matching what the PC
                            // receives.
                            md5.update(buf, 0, hasRead);
                            sendUploadCmd(buf, (byte) 3);
                        } else
                            break;
                    }
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                } catch (final IOException e) {
                    e.printStackTrace();
                } catch (final NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } finally {
                    // The end and MD5 frames go out only if the file was opened. If the upload
                    // connection dropped (isCallBackError), a FILE_UPLOAD failure event is posted
                    // instead.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!isCallBackError) {
                            sendUploadCmd(null, (byte) 4);
                            byte[] bytes = md5.digest();
                            Logger.e(ByteDataUtils.byteArray2Hex(bytes));
                            sendUploadCmd(bytes, (byte) 5);
                            Log.d("SocketService", "发送文件！");
                        } else {
                            Log.d("SocketService", "发送文件失败！");
                            ReceiveSuccessEvent event = new ReceiveSuccessEvent();
                            event.setType(Constants.HEX.FILE_UPLOAD);
                            event.setSuccess(false);
                            EventBus.getDefault().post(event);
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(mNewSingleThreadExecutor);
    }

    /**
     * Builds one upload frame: a 4-byte big-endian length that counts the type byte plus payload,
     * the type at index 4 and the payload from index 5. A null payload gives the 5-byte frame 00
     * 00 00 01 type; a 3-byte payload gives length 4 and 8 bytes in all. uploadFile must already
     * have set uploadSocketClient.
     */
    private void sendUploadCmd(byte[] data, byte type) {
        byte[] picCmd;
        if (data == null) {
            picCmd = new byte[5];
            picCmd[3] = 0X01;
        } else {
            byte[] cmdLength;
            picCmd = new byte[data.length + 5];
            cmdLength = ByteBuffer.allocate(4).putInt(data.length + 1).array();
            System.arraycopy(cmdLength, 0, picCmd, 0, cmdLength.length);
            /*拼接数据*/
            System.arraycopy(data, 0, picCmd, 5, data.length);
        }
        picCmd[4] = type;
        if (picCmd.length < 100)
            Logger.e("uploadCmd:" + Arrays.toString(picCmd));
        uploadSocketClient.sendData(picCmd);
    }

    /**
     * Runs multicast discovery on the cached pool. It holds a multicast lock, listens for about 3
     * s, and posts MUTICAST_END when the listen returns or throws.
     */
    private void startMuticast() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                multicastLock = mWifiManager.createMulticastLock("multicast.test");
                multicastLock.acquire();
                Logger.e("multicast acquire");
                startMuticastTime = new Date().getTime();
                muticastFinish = false;
                try {
                    receive();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (multicastLock.isHeld()) {
                        multicastLock.release();
                    }
                }
                ReceiveSuccessEvent event = new ReceiveSuccessEvent(true, Constants.HEX.MUTICAST_END);
                EventBus.getDefault().post(event);
                return null;
            }
        }.executeOnExecutor(mNewCachedThreadPool);
    }

    private long startMuticastTime = 0;

    /**
     * 接收组播
     */
    public void receive() throws IOException {
        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
            if (ni.getName().equals("eth0")) {
                break;
            }
        }
        MulticastSocket ms = new MulticastSocket(MULTICAST_PORT);
        ms.setSoTimeout(3000);
        ms.setLoopbackMode(true);
        ms.joinGroup(InetAddress.getByName(GROUP_IP));
        while (!muticastFinish) {
            // A fresh 256-byte buffer each time keeps a short packet from mixing with a longer
            // earlier one; announcements longer than 256 bytes are cut.
            byte[] buf = new byte[256];
            DatagramPacket recv = new DatagramPacket(buf, buf.length);
            try {
                ms.receive(recv);
                byte[] data = recv.getData();
                String result = new String(data);
                if (result.contains("UniqueId")) {
                    // Takes the text from the first '{' to the first '}', so the announced JSON
                    // has to be flat.
                    int startIndex = result.indexOf("{");
                    int endIndex = result.indexOf("}");
                    String format = result.substring(startIndex, endIndex + 1);
                    Log.e("result", format);
                    MuticastInfo info = GsonUtils.parseJSON(format, MuticastInfo.class);
                    EventBus.getDefault().post(info);
                }
            } catch (SocketTimeoutException e) {
                muticastFinish = true;
                MuticastInfo info = new MuticastInfo();
                EventBus.getDefault().post(info);
            }
            long currentTime = new Date().getTime();
            // Wall-clock cap: even with steady traffic, the loop ends once more than 3000 ms have
            // passed since startMuticast.
            if (currentTime - startMuticastTime > 3000) {
                muticastFinish = true;
                startMuticastTime = 0;
            }
        }
        ms.leaveGroup(InetAddress.getByName(GROUP_IP));
        ms.close();
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void startBroadcast() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                multicastLock = mWifiManager.createMulticastLock("test wifi");
                multicastLock.acquire();
                sendBroadcastPacket();
                return null;
            }
        }.executeOnExecutor(mNewCachedThreadPool);
    }

    private long startBroadCastTime = 0L;
    private boolean isBroadCastFinish = false;
    private final String hhdCastData = "EFEC0100000000000000000004";

    /**
     * Waits 1 s and posts MUTICAST_END, then announces this phone every 5 s to the address saved
     * under "broadcast_ip", or the limited broadcast address if none is saved. It returns early
     * when no local IP is found. The loop ends when broadcastPacketClose closes
     * mSendDatagramSocket and send throws; either way the finally releases the lock.
     */
    private void sendBroadcastPacket() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ReceiveSuccessEvent event = new ReceiveSuccessEvent(true, Constants.HEX.MUTICAST_END);
        EventBus.getDefault().post(event);
        try {
            mSendDatagramSocket = new DatagramSocket();
            mSendDatagramSocket.setTrafficClass(0x14);
            mSendDatagramSocket.setBroadcast(true);
            String ipAddress = IPUtils.getIpAddress(App.getAppContext());
            if (ipAddress == null) {
                return;
            }
            InetAddress network = InetAddress.getByName((String) SPUtil.get(App.getAppContext(), "broadcast_ip", "255.255.255.255"));
            // Payload is the fixed prefix followed by the local address as text from
            // IPUtils.ipToString, UTF-8 encoded.
            byte[] data = (hhdCastData + IPUtils.ipToString(ipAddress)).getBytes("UTF-8");
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, network, BROADCAST_PORT);
            while (!isBroadCastFinish) {
                mSendDatagramSocket.send(sendPacket);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void receiveBroadcast() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    receiveBroadcastPacket();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(mNewCachedThreadPool);
    }

    private long startReceiveTime = 0L;
    private boolean isReceiveFinish = false;

    /**
     * Binds BROADCAST_PORT and posts a MuticastInfo for each datagram containing "UniqueId",
     * pausing 5 s after each one. No timeout is set on this socket, so the loop normally ends only
     * when broadcastPacketClose closes it.
     */
    private void receiveBroadcastPacket() throws IOException {
        mReceiveDatagramSocket = new DatagramSocket(BROADCAST_PORT);
        byte[] buf = new byte[256];
        DatagramPacket recv = new DatagramPacket(buf, buf.length);
        while (!isReceiveFinish) {
            try {
                mReceiveDatagramSocket.receive(recv);
                byte[] data = recv.getData();
                String result = new String(data);
                if (result.contains("UniqueId")) {
                    int startIndex = result.indexOf("{");
                    int endIndex = result.indexOf("}");
                    String format = result.substring(startIndex, endIndex + 1);
                    Log.e("result", format);
                    // Zeroed after a match so bytes from this packet cannot satisfy the "UniqueId"
                    // check or the brace search when a shorter packet arrives next.
                    Arrays.fill(buf, (byte) 0x00);
                    MuticastInfo info = GsonUtils.parseJSON(format, MuticastInfo.class);
                    EventBus.getDefault().post(info);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SocketTimeoutException e) {
                isReceiveFinish = true;
                MuticastInfo info = new MuticastInfo();
                EventBus.getDefault().post(info);
            }
        }
    }

    /**
     * Closing either discovery socket is what ends its loop.
     */
    private void broadcastPacketClose() {
        if (mReceiveDatagramSocket != null) {
            mReceiveDatagramSocket.close();
        }
        if (mSendDatagramSocket != null) {
            mSendDatagramSocket.close();
        }
    }

    /**
     * Finds the entry by equality with a probe that carries only the path. The posted path must
     * already be in mCourseWareInfos, because indexOf gives -1 otherwise and get throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainPostilCacheReceiveEvent(PostilInfo event) {
        CourseWareInfo courseWareInfo = new CourseWareInfo();
        courseWareInfo.setPath(event.getFilePath());
        int indexOf = mCourseWareInfos.indexOf(courseWareInfo);
        mCourseWareInfos.get(indexOf).setCache(event.getCache());
    }

    /**
     * Runs on the cached pool for a whole session. It schedules the 5 s UDP probe, rebinds
     * mUdpSocket to UDP_PORT, then blocks in receive until mDestory is set. Each datagram is read
     * into 22 bytes: function at index 3, ack flag at 4, point id at 13, and x and y as big-endian
     * ints at 14 and 18.
     */
    private void initUdpClient(String ip) {
        checkUdpSuccess();
        try {
            mInetAddress = InetAddress.getByName(ip);
            // An earlier socket is closed first so that binding the same port again can succeed.
            if (mUdpSocket != null) {
                mUdpSocket.disconnect();
                mUdpSocket.close();
            }
            mUdpSocket = new DatagramSocket(null);
            mUdpSocket.setTrafficClass(0x14);
            mUdpSocket.setReuseAddress(false);
            mUdpSocket.setBroadcast(true);
            mUdpSocket.bind(new InetSocketAddress(UDP_PORT));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        while (true) {
            if (mDestory) break;
            // Longer datagrams are cut to 22 bytes, and shorter ones leave zeros in the tail of
            // this fresh buffer.
            byte[] data = new byte[22];
            DatagramPacket datagramPacket = new DatagramPacket(
                    data,
                    data.length
            );
            try {
                if (mUdpSocket != null)
                    mUdpSocket.receive(datagramPacket);
                byte[] rawData = datagramPacket.getData();
                byte function = rawData[3];
                switch (function) {
                    case Constants.HEX.TOUCH_COORDINATE_TO_MOBILE:
                        // When the PC asks for an ack, the same bytes are echoed back with the
                        // flag changed to ACK_REPLY before the point is delivered.
                        if (rawData[4] == Constants.HEX.ACK_NEED) {
                            Logger.e("udp 回复ack");
                            rawData[4] = Constants.HEX.ACK_REPLY;
                            sendUdpCommand(rawData);
                        }
                        // Coordinates are fixed-point with four decimals: 5000 becomes 0.5 and
                        // 10000 becomes 1.0.
                        float x = ByteBuffer.wrap(rawData, 14, 4).getInt() / 10000f;
                        float y = ByteBuffer.wrap(rawData, 18, 4).getInt() / 10000f;
                        if (mOnReceiveCoordinatelistener != null)
                            mOnReceiveCoordinatelistener.receive(x, y, rawData[13]);
                        break;
                    case Constants.HEX.TOUCH_COORDINATE_TO_PC:
                        // Ack for a phone-sent coordinate: it cancels the resend runnable and lets
                        // sendCoordinateUdpCommand send the next packet.
                        if (rawData[4] == Constants.HEX.ACK_REPLY) {
                            Logger.e("udp 收到回复ack");
                            mHandler.removeCallbacks(mCheckAckReplyRunnable);
                            mAckReplied = true;
                        }
                        break;
                    case Constants.HEX.HEART_BEAT:
                        // UDP heartbeats are echoed unchanged.
                        sendUdpCommand(rawData);
                        break;
                    case Constants.HEX.POSTIL_SPOT_LIGHT_MOVE:
                        if (rawData[4] == Constants.HEX.ACK_REPLY) {
                            Logger.e("udp 收到回复聚光灯ack");
                            mHandler.removeCallbacks(mCheckAckReplyRunnable);
                            mAckReplied = true;
                        }
                        break;
                }
                /*识别成功，移除跟踪识别成功的定时器*/
                if (rawData[0] == 0x03 && rawData[1] == 0x04) {
                    mHandler.removeCallbacks(checkUdpRunnable);
                    Logger.e("removeCallbacks");
                }
            } catch (IOException e) {
                Logger.e("udp IOException" + e.getMessage());
                e.printStackTrace();
            }
        }
        Logger.e("udp unReceive");
    }

    /**
     * Schedules one probe in 5 s; the probe reschedules itself, so probing repeats until removed.
     */
    private void checkUdpSuccess() {
        mHandler.postDelayed(checkUdpRunnable, 5000);
    }

    @SuppressLint("StaticFieldLeak")
    private void sendUdpCommand(final byte[] cmd) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (mUdpSocket != null) {
                    DatagramPacket datagramPacket = new DatagramPacket(cmd, cmd.length, mInetAddress, UDP_PORT);
                    try {
                        mUdpSocket.send(datagramPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.executeOnExecutor(mNewSingleThreadExecutor);
    }

    /**
     * Receives x, y and the point id from the UDP loop, on that loop's thread.
     */
    public interface OnReceiveCoordinatelistener {
        void receive(float x, float y, byte id);
    }

    /**
     * Sends one coordinate packet stop-and-wait. The single ack executor polls every 10 ms until
     * the previous packet has been acked or given up, then sends. Packets whose state byte at
     * index 13 is TOUCH_STATE_MOVE are not tracked; any other state clears mAckReplied, stamps
     * ack_time and schedules resends every 500 ms.
     */
    private void sendCoordinateUdpCommand(final byte[] cmd) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                /*强制阻塞当前线程，等待回复ack*/
                while (true) {
                    if (mAckReplied) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mUdpSocket != null) {
                    DatagramPacket datagramPacket = new DatagramPacket(cmd, cmd.length, mInetAddress, UDP_PORT);
                    try {
                        mUdpSocket.send(datagramPacket);
                        Logger.e("send ack cmd:" + Arrays.toString(cmd));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //启动跟踪回复ack的线程
                    if (cmd[13] != Constants.HEX.TOUCH_STATE_MOVE) {
                        mAckReplied = false;
                        ack_time = new Date().getTime();
                        mCheckAckReplyRunnable = new CheckAckReplyRunnable(cmd);
                        mHandler.postDelayed(mCheckAckReplyRunnable, 500);
                    }
                }

                return null;
            }
        }.executeOnExecutor(mAckSingleThreadExecutor);
    }

    /**
     * Time of the last tracked coordinate send; CheckAckReplyRunnable measures its timeout from
     * here.
     */
    private long ack_time = 0L;

    /**
     * Resends mCmd every 500 ms until an ack arrives. Once more than 3000 ms have passed since
     * ack_time it gives up by setting mAckReplied, so queued coordinates can go. With runs at
     * about 500, 1000 … 3000 ms that makes six resends, and the run near 3500 ms gives up.
     */
    private class CheckAckReplyRunnable implements Runnable {
        private byte[] mCmd;

        public CheckAckReplyRunnable(byte[] cmd) {
            this.mCmd = cmd;
        }

        @Override
        public void run() {
            if (!mAckReplied) {
                long current = new Date().getTime();
                if (current - ack_time > ACK_WAIT_TIMEOUT) {
                    mAckReplied = true;
                    return;
                } else {
                    Logger.e("未收到ack重发中..." + Arrays.toString(mCmd));
                    sendUdpCommand(mCmd);
                    mHandler.postDelayed(this, 500);
                }
            }
        }
    }

    /**
     * Delegate for the command connection: it logs in on connect, reconnects after an unexpected
     * drop, and reassembles and dispatches everything the PC sends.
     */
    private class SocketClientCallBack implements SocketClientDelegate {
        private byte[] reMainData;

        @Override
        public void onConnected(SocketClient client) {
            mDestory = false;
            sendLoginCommand();
        }

        /**
         * Unless mDestory is set, the UI is told CONNECT failed and a reconnect starts at once.
         */
        @Override
        public void onDisconnected(SocketClient client) {
            if (!mDestory) {
                EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.CONNECT));
                socketClient.connect();
            }
            Logger.e("onDisconnected");
        }

        @Override
        public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
            byte[] data = responsePacket.getData();
            byte[] cmdData;
            if (reMainData != null) {
                cmdData = new byte[data.length + reMainData.length];
                System.arraycopy(reMainData, 0, cmdData, 0, reMainData.length);
                System.arraycopy(data, 0, cmdData, reMainData.length, data.length);
            } else {
                cmdData = Arrays.copyOf(data, data.length);
            }
            reMainData = Arrays.copyOf(cmdData, cmdData.length);
            boolean canParse = true;
            while (canParse) {
                // With fewer than 13 bytes the length field is not complete yet, so the bytes wait
                // for more data.
                if (reMainData.length >= 13) {
                    byte[] lengthData = Arrays.copyOfRange(reMainData, 9, 13);
                    ByteBuffer bb = ByteBuffer.wrap(lengthData);
                    int cmdLength = bb.getInt();
                    if (reMainData.length >= cmdLength + 13) {
                        byte[] realData = Arrays.copyOfRange(reMainData, 0, 13 + cmdLength);
                        parseData(realData);
                        if (reMainData.length > 13 + cmdLength) {
                            reMainData = Arrays.copyOfRange(reMainData, 13 + cmdLength, reMainData.length);
                            canParse = true;
                        } else {
                            reMainData = null;
                            canParse = false;
                        }
                    } else {
                        canParse = false;
                    }
                } else {
                    canParse = false;
                }
            }
        }

        @SuppressLint("StaticFieldLeak")
        private void parseData(final byte[] data) {
            final byte function = data[3];
            if (function != Constants.HEX.HEART_BEAT) {
                Logger.e("receiver:" + Arrays.toString(data));
            }
            Log.e("解析tcp接收数据：", "" + Arrays.toString(data));
            switch (function) {
                case Constants.HEX.PPT_PLAY_NEXT_PRE:
                    // Animation results are not forwarded; any other sub-type becomes a
                    // course-ware change event.
                    if (data[13] != Constants.HEX.PPT_PLAY_RESULT_ANIM) {
                        CourseWareChangeFromPcEvent event = new CourseWareChangeFromPcEvent();
                        event.setType(data[13]);
                        EventBus.getDefault().post(event);
                    }
                    break;
                case Constants.HEX.PPT_PLAY_EXIT:
                    EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.PPT_PLAY_EXIT));
                    break;
                case Constants.HEX.PIC_POSTIL_EXIT_TO_MOBILE:
                    EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.PIC_POSTIL_EXIT_TO_MOBILE));
                    break;
                case Constants.HEX.LOGIN://反馈输入密码结果
                    if (data[13] == 0x00) {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.LOGIN, data[13]));
                        // Unsigned 16-bit port from indices 14–15, so 0xFF 0xDC reads as 65500
                        // rather than a negative short. It must be set before initUdpClient binds.
                        UDP_PORT = ByteBuffer.wrap(data, 14, 2).getShort() & 0xffff;
                        Logger.e("udp port：" + UDP_PORT);
                        // The UDP loop runs on the cached pool so it does not block the command
                        // channel; the task is kept so stop() can cancel it.
                        mUdpClientTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                self.initUdpClient(SocketService.IP);
                                return null;
                            }
                        }.executeOnExecutor(mNewCachedThreadPool);
                        // After login, the device brand and model are reported as UTF-8 text.
                        String deviceName = SystemUtil.getDeviceBrand() + "-" + SystemUtil.getSystemModel();
                        byte[] deviceNameData = CharsetUtil.stringToData(deviceName, "UTF-8");
                        sendCommand(ByteDataUtils.parseSendRawData(deviceNameData, Constants.HEX.DEVCICE_MODEL));
                    } else {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.LOGIN, data[13]));
                    }
                    break;
                case Constants.HEX.SAME_SCREEN_ENTER:
                    if (data[13] == 0x00) {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.SAME_SCREEN_ENTER, data[13]));
                    } else {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.SAME_SCREEN_ENTER, data[13]));
                    }
                    break;
                case Constants.HEX.FILE_UPLOAD:
                    // The PC is ready to accept files, so the upload connection opens and streams
                    // UPLOAD_FILE_PATH.
                    SocketService.this.uploadFile(true);
                    break;
                case Constants.HEX.PLAY_PPT:
                    // A value of 0x01 is reported as failure; any other value opens the upload
                    // connection to receive the course-ware.
                    if (data[13] == 0x01) {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.PLAY_PPT));
                    } else
                        SocketService.this.uploadFile(false);
                    break;
                case Constants.HEX.PLAY_INTS:
                    if (data[13] == 0x00) {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.PLAY_INTS));
                    } else {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.PLAY_INTS));
                    }
                    break;
                case Constants.HEX.ASYNC_SCREEN_QUALITY_FROM_PC:
                case Constants.HEX.MIRROR_STOP:
                    break;
                case Constants.HEX.EXIT_FROM_MOBILE://接共享桌面
                    toLink(function);
                    break;
                case Constants.HEX.MIRROR_START:
                    // Result values other than success and fail are ignored.
                    if (data[13] == Constants.HEX.MIRROR_START_SUCCESS) {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.MIRROR_START_SUCCESS));
                    } else if (data[13] == Constants.HEX.MIRROR_START_FAIL) {
                        EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.MIRROR_START_FAIL));
                    }
                    break;
                case Constants.HEX.PIC_PLAY_JUMP:
                case Constants.HEX.PIC_PAGE_CHANGE:
                    CourseWareChangeFromPcEvent event = new CourseWareChangeFromPcEvent();
                    event.setType(data[13]);
                    EventBus.getDefault().post(event);
                    break;
                case Constants.HEX.HEART_BEAT:
                    break;
                case Constants.HEX.SWITCH2PEN://白板
                    WBOperationEvent wbEvent = new WBOperationEvent();
                    wbEvent.setType(function);
                    // The pen switch reads its state from the second payload byte (index 14),
                    // while undo reads index 13.
                    wbEvent.setState(data[14]);
                    EventBus.getDefault().post(wbEvent);
                    break;
                case Constants.HEX.SWITCH2SELECT:
                    wbEvent = new WBOperationEvent();
                    wbEvent.setType(function);
                    EventBus.getDefault().post(wbEvent);
                    break;
                case Constants.HEX.PPT_PLAY_EXIT_FROM_PC:
                    EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.PPT_PLAY_EXIT_FROM_PC));
                    break;
                case Constants.HEX.SWITCH2UNDO:
                    wbEvent = new WBOperationEvent();
                    wbEvent.setType(function);
                    wbEvent.setState(data[13]);
                    EventBus.getDefault().post(wbEvent);
                    break;
                case Constants.HEX.FILE_UPLOAD_SUCCESS:
                    // Upload finished: the UI is notified, the upload task is cancelled if still
                    // running, and the upload connection is closed, whose onDisconnected also
                    // resets the download state.
                    EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.FILE_UPLOAD));
                    cancleAsyncTask();
                    if (uploadSocketClient != null) {
                        uploadSocketClient.disconnect();
                    }
                    break;
                /*翻页命令*/
                case Constants.HEX.PPT_PAGE_CHANGE:
                    CourseWareChangeFromPcEvent pcEvent = new CourseWareChangeFromPcEvent();
                    // Page index is a signed big-endian short from indices 13–14.
                    pcEvent.setPageIndex(ByteBuffer.wrap(data, 13, 2).getShort());
                    pcEvent.setType((byte) 0xFF);
                    EventBus.getDefault().post(pcEvent);
                    break;
                case Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE_FROM_PC:
                    EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.POSTIL_SPOT_LIGHT_CLOSE_FROM_PC));
                    break;
                case Constants.HEX.EXIT_FROM_PC://接共享桌面
                    toLink(function);
                    break;
                case Constants.HEX.INTS_EXIT_FROM_PC:
                    EventBus.getDefault().post(new ReceiveSuccessEvent(false, Constants.HEX.INTS_EXIT_FROM_PC));
                    break;
                case Constants.HEX.MIRROR_STOP_FROM_PC:
                    // The PC ended mirroring, so it is stopped locally without sending MIRROR_STOP
                    // back (isPassival true).
                    T.showShort(SocketService.this.self, getString(R.string.msg_notification_disconnected));
                    /*退屏*/
                    stopMirror(true, true);
                    EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.MIRROR_STOP_FROM_PC));
                    break;
                case Constants.HEX.AGAIN__SLIDEORLIVE:
                    EventBus.getDefault().post(new ReceiveSuccessEvent(true, Constants.HEX.AGAIN__SLIDEORLIVE));
                    /*开始是否启动了投屏，并且没有停止投屏*/
                    if (isScreenModeling && mMirrorLink) {
                        screenModelSocketRelay();
                    }
                    break;
            }
        }


    }

    /**
     * Type 1 stops mirroring from the phone side, which sends MIRROR_STOP; like the other
     * subscribers here it runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainCmdReceiveEvent(ProjectionEvent event) {
        if (event.getType() == 1) {
            stopMirror(true, false);
        }
    }

    /**
     * Starts the PC-screen decoder against the current PC address and the H.264 port.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainH264DecodeEvent(H264Event event) {
        ComputerScreenService.getInstance().init(IP,PORT_H264);
    }

    /**
     * isStop is passed to the recorder's quit, and isPassival true skips notifying the PC.
     * mMirrorLink is cleared first so startMirror can run again, and the service leaves the
     * foreground with its notification removed.
     */
    private void stopMirror(boolean isStop, boolean isPassival) {
        mMirrorLink = false;
        if (!isPassival) {
            sendCommand(ByteDataUtils.parseNullSendData(Constants.HEX.MIRROR_STOP));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mRecorder != null)
                mRecorder.quit(isStop);
            if (mMediaProjection != null)
                mMediaProjection.stop();
            mRecorder = null;
        }
        stopForeground(true);
    }

    /**
     * Builds an ongoing notification whose tap reopens RemoteScreenModelActivity with the stop
     * extra, enters the foreground, then records the whole display. Bitrate scales with pixel
     * count: 1080×1920 with a stored quality of 2 gives 1080*1920*3 = 6,220,800. Nothing happens
     * below Lollipop or while already mirroring.
     */
    private void startMirror(Intent data, MediaProjectionManager mediaProjectionManager, boolean isStartByRemoteScreenModel) {
        if (mMirrorLink) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isScreenModeling = isStartByRemoteScreenModel;
            Intent stopIntent = new Intent(AppContextUtil.getContext(), RemoteScreenModelActivity.class);
            stopIntent.putExtra(Constants.KEY.MiRROR_STOP, true);
            stopIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the stop intent be sent only once.
            PendingIntent pIntent = PendingIntent.getActivity(AppContextUtil.getContext(), 0, stopIntent, PendingIntent.FLAG_ONE_SHOT);
            mNotification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(self.getResources(),
                            R.mipmap.ic_launcher))
                    .setAutoCancel(false)
                    .setContentIntent(pIntent)
                    .setContentTitle(getString(R.string.notification_mirror_recording))
                    .setContentText(getString(R.string.notification_mirror_click_to_stop))
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
            // The foreground state and its notification are in place before the projection is
            // obtained, and they stay until stopMirror or a relay.
            startForeground(1, mNotification);
            mMirrorLink = true;
            mMediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
            //获取本机分辨率
            Resources mResources = self.getResources();
            DisplayMetrics dm = mResources.getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            //获取用户选择分辨率、屏幕宽高
            int quality = (int) SPUtil.get(self, Constants.KEY.MIRROR_QUALITY_MOBILE, Constants.KEY.MIRROR_QUALITY_720);
            int desiredBitrate = width * height * (quality + 1);
            mRecorder = new ModelScreenRecorder(width, height, desiredBitrate, 1, mMediaProjection);
            mRecorder.start();
        }
    }

    /**
     * cancel(false) only sets the flag, and startSendFile checks it once, before sending begins.
     */
    private void cancleAsyncTask() {
        if (UploadTask != null && UploadTask.getStatus() == AsyncTask.Status.RUNNING) {
            UploadTask.cancel(false);
        }
    }

    /**
     * Replaces the recorder on the same MediaProjection. It quits the old recorder, leaves the
     * foreground and waits 200 ms, then starts a new recorder at the current display size and
     * bitrate and returns to the foreground with the saved notification. The rebuild sits in
     * finally so it runs even if quitting throws.
     */
    private void screenModelSocketRelay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (mRecorder != null) {
                    mRecorder.quit(true);
                }
                stopForeground(true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //获取本机分辨率
                Resources mResources = self.getResources();
                DisplayMetrics dm = mResources.getDisplayMetrics();
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                //获取用户选择分辨率、屏幕宽高
                int quality = (int) SPUtil.get(self, Constants.KEY.MIRROR_QUALITY_MOBILE, Constants.KEY.MIRROR_QUALITY_720);
                int desiredBitrate = width * height * (quality + 1);

                mRecorder = new ModelScreenRecorder(width, height, desiredBitrate, 1, mMediaProjection);
                mRecorder.start();
                startForeground(1, mNotification);
            }
        }
    }

    /**
     * On any configuration change during recording, restarts the recorder with the display size
     * read after the change, e.g. 1920×1080 after a 1080×1920 screen rotates; the orientation is
     * only logged.
     */
    private class ConfigurationChangedBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mRecorder == null) return;
            Resources mResources = self.getResources();
            DisplayMetrics dm = mResources.getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mRecorder.restart(width, height);
            int mOrientation = context.getResources().getConfiguration().orientation;
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                Logger.i("ConfigurationChanged:横屏！");
            } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                Logger.i("ConfigurationChanged:竖屏！");
            }
        }
    }
}
