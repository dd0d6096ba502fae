// Stand-in for the vilyever socket client's SocketClient: a TCP client. connect() opens the connection on
// a thread of its own, which then reads; sendData() queues packets that a second thread writes. Every
// callback reaches the delegates on the main thread, in order: onConnected, onResponse per chunk read
// (the bytes as read), then onDisconnected once. The app turns the heartbeat and the reply timeout off
// and sends only bytes, so the charset, heartbeat and segment settings are taken and not kept.
package com.vilyever.socketclient;

import android.os.Handler;
import android.os.Looper;

import com.vilyever.socketclient.helper.SocketClientAddress;
import com.vilyever.socketclient.helper.SocketClientDelegate;
import com.vilyever.socketclient.helper.SocketHeartBeatHelper;
import com.vilyever.socketclient.helper.SocketPacketHelper;
import com.vilyever.socketclient.helper.SocketResponsePacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketClient {
    private final SocketClientAddress mAddress = new SocketClientAddress();
    private final SocketHeartBeatHelper mHeartBeatHelper = new SocketHeartBeatHelper();
    private final SocketPacketHelper mSocketPacketHelper = new SocketPacketHelper();
    private final List<SocketClientDelegate> mDelegates = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The current connection, from connect() until it ends or disconnect() is called. */
    private Connection mConnection;

    public SocketClientAddress getAddress() {
        return mAddress;
    }

    public SocketHeartBeatHelper getHeartBeatHelper() {
        return mHeartBeatHelper;
    }

    public SocketPacketHelper getSocketPacketHelper() {
        return mSocketPacketHelper;
    }

    public void setCharsetName(String charsetName) {
    }

    public void registerSocketClientDelegate(SocketClientDelegate delegate) {
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void removeSocketClientDelegate(SocketClientDelegate delegate) {
        mDelegates.remove(delegate);
    }

    /** Starts connecting unless a connection is already open or being opened. */
    public synchronized void connect() {
        if (mConnection == null) {
            mConnection = new Connection();
            new Thread(mConnection, "SocketClient-read").start();
        }
    }

    /** Closes the connection; onDisconnected follows. */
    public synchronized void disconnect() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    public synchronized boolean isConnected() {
        return mConnection != null && mConnection.mConnected;
    }

    /** Queues the packet for writing; dropped when not connected. */
    public void sendData(byte[] data) {
        Connection connection;
        synchronized (this) {
            connection = mConnection;
        }
        if (connection != null && connection.mConnected) {
            connection.send(data);
        }
    }

    private void report(final int event, final byte[] data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SocketClientDelegate delegate : mDelegates) {
                    if (event == 0) {
                        delegate.onConnected(SocketClient.this);
                    } else if (event == 1) {
                        delegate.onResponse(SocketClient.this, new SocketResponsePacket(data));
                    } else {
                        delegate.onDisconnected(SocketClient.this);
                    }
                }
            }
        });
    }

    private class Connection implements Runnable {
        private final Socket mSocket = new Socket();
        private final BlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
        private volatile boolean mConnected;
        private volatile boolean mClosed;

        @Override
        public void run() {
            try {
                mSocket.connect(new InetSocketAddress(mAddress.getRemoteIP(), mAddress.getRemotePort()),
                        mAddress.getConnectionTimeout());
                synchronized (SocketClient.this) {
                    mConnected = mConnection == this;
                }
                if (!mConnected) {
                    return;
                }
                report(0, null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeLoop();
                    }
                }, "SocketClient-send").start();
                InputStream in = mSocket.getInputStream();
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    report(1, Arrays.copyOf(buffer, read));
                }
            } catch (Exception e) {
                // A failed connect, a timeout or a closed socket all end the connection.
            } finally {
                close();
                synchronized (SocketClient.this) {
                    if (mConnection == this) {
                        mConnection = null;
                    }
                }
                report(2, null);
            }
        }

        private void writeLoop() {
            try {
                OutputStream out = mSocket.getOutputStream();
                while (!mClosed) {
                    byte[] packet = mQueue.poll(1, TimeUnit.SECONDS);
                    if (packet == null || mClosed) {
                        continue;
                    }
                    out.write(packet);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }

        void send(byte[] data) {
            mQueue.offer(data);
        }

        void close() {
            mClosed = true;
            mConnected = false;
            mQueue.clear();
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
