// Stand-in for the vilyever socket client's (newer, length-framed) SocketClient: a TCP client. connect()
// opens the connection on a thread of its own, which then reads packets as the packet helper frames
// them (header bytes, length field, body); sendData() queues packets that a second thread writes, each
// whole. Every callback reaches the delegates on the main thread, in order: onConnected,
// onResponse per packet (getData() is the body), then onDisconnected once.
package com.vilyever.socketclientnew;

import android.os.Handler;
import android.os.Looper;

import com.vilyever.socketclientnew.helper.SocketClientAddress;
import com.vilyever.socketclientnew.helper.SocketClientDelegate;
import com.vilyever.socketclientnew.helper.SocketPacketHelper;
import com.vilyever.socketclientnew.helper.SocketResponsePacket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketClient {
    /** How often the reader looks at a running write when the send timeout is enabled. */
    private static final int SEND_CHECK_INTERVAL = 1000;

    private final SocketClientAddress mAddress = new SocketClientAddress();
    private final SocketPacketHelper mSocketPacketHelper = new SocketPacketHelper();
    private final List<SocketClientDelegate> mDelegates = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The current connection, from connect() until it ends or disconnect() is called. */
    private Connection mConnection;

    public SocketClientAddress getAddress() {
        return mAddress;
    }

    public SocketPacketHelper getSocketPacketHelper() {
        return mSocketPacketHelper;
    }

    /** The charset of strings sent; the app sends only bytes through this client, so it is not kept. */
    public void setCharsetName(String charsetName) {
    }

    public void registerSocketClientDelegate(SocketClientDelegate delegate) {
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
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
        /** When the packet being written was started, 0 between packets. */
        private volatile long mSendingSince;

        @Override
        public void run() {
            try {
                mSocket.connect(new InetSocketAddress(mAddress.getRemoteIP(), Integer.parseInt(mAddress.getRemotePort())),
                        mAddress.getConnectionTimeout());
                mSocket.setSoTimeout(mSocketPacketHelper.isSendTimeoutEnabled() ? SEND_CHECK_INTERVAL : 0);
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
                byte[] header = mSocketPacketHelper.getReceiveHeaderData();
                while (true) {
                    byte[] head = readFully(in, new byte[header.length]);
                    while (!Arrays.equals(head, header)) {
                        // Not at a packet start: move on one byte until the header lines up.
                        System.arraycopy(head, 1, head, 0, head.length - 1);
                        readFully(in, head, head.length - 1);
                    }
                    byte[] lengthData = readFully(in, new byte[mSocketPacketHelper.getReceivePacketLengthDataLength()]);
                    int length = mSocketPacketHelper.getReceivePacketDataLengthConvertor()
                            .obtainReceivePacketDataLength(mSocketPacketHelper, lengthData);
                    report(1, readFully(in, new byte[length]));
                }
            } catch (Exception e) {
                // A failed connect, a closed socket, a stalled write or a bad length all end the connection.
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

        private byte[] readFully(InputStream in, byte[] buffer) throws IOException {
            return readFully(in, buffer, 0);
        }

        /** Fills buffer from offset on; while waiting, ends the connection if a write outlasts the send timeout. */
        private byte[] readFully(InputStream in, byte[] buffer, int offset) throws IOException {
            while (offset < buffer.length) {
                int read;
                try {
                    read = in.read(buffer, offset, buffer.length - offset);
                } catch (SocketTimeoutException e) {
                    long since = mSendingSince;
                    if (since != 0 && System.currentTimeMillis() - since > mSocketPacketHelper.getSendTimeout()) {
                        throw e;
                    }
                    continue;
                }
                if (read < 0) {
                    throw new EOFException();
                }
                offset += read;
            }
            return buffer;
        }

        private void writeLoop() {
            try {
                OutputStream out = mSocket.getOutputStream();
                while (!mClosed) {
                    byte[] packet = mQueue.poll(1, TimeUnit.SECONDS);
                    if (packet == null || mClosed) {
                        continue;
                    }
                    mSendingSince = System.currentTimeMillis();
                    out.write(packet);
                    out.flush();
                    mSendingSince = 0;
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
