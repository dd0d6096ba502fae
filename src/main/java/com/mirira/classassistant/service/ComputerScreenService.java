/*
 * Receives a framed H.264 stream over TCP from the given ip and port and hands each frame to the
 * H264DecoderManager singleton for decoding. One shared instance is reached through getInstance.
 * init builds the socket client and a one-thread executor, then connects. Each incoming packet
 * carries the two header bytes, then a four-byte length, then that many payload bytes, and the
 * client delivers the payload to onResponse. destory closes the connection and stops the executor.
 */
package com.mirira.classassistant.service;

import android.support.annotation.NonNull;

import com.mirira.classassistant.manager.H264DecoderManager;
import com.orhanobut.logger.Logger;
import com.vilyever.socketclientnew.SocketClient;
import com.vilyever.socketclientnew.helper.SocketClientDelegate;
import com.vilyever.socketclientnew.helper.SocketPacketHelper;
import com.vilyever.socketclientnew.helper.SocketResponsePacket;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ComputerScreenService {
    private final String TAG = "H264StreamManager :";
    /**
     * Two-byte marker expected at the start of every incoming packet, ahead of the length field.
     */
    private static final byte[] HEARDER_DATA = new byte[]{(byte) 0xEF, (byte) 0xEC};
    /**
     * Holds the single instance. The JVM builds it only when getInstance first touches this class,
     * and class initialization runs once, so concurrent first calls still get one instance.
     */
    private static class Holder {
        private static final ComputerScreenService instance = new ComputerScreenService();
    }

    public static ComputerScreenService getInstance() {
        return Holder.instance;
    }

    private ExecutorService mNewSingleThreadExecutor;

    private SocketClient mSocketClient;
    private byte[] getData;

    private void H264StreamManager() {
    }

    /**
     * Each call creates a fresh executor and socket client and replaces the ones held in the
     * fields. The port goes to the client as text.
     */
    public void init(String ip, int port) {
        mNewSingleThreadExecutor = Executors.newSingleThreadExecutor();
        mSocketClient = new SocketClient();
        mSocketClient.getAddress().setRemoteIP(ip);
        mSocketClient.getAddress().setRemotePort(port + "");
        // 15 * 1000 ms, so a connect attempt waits up to 15 seconds.
        mSocketClient.getAddress().setConnectionTimeout(15 * 1000);
        mSocketClient.setCharsetName("UTF-8");
        mSocketClient.getSocketPacketHelper().setReadStrategy(SocketPacketHelper.ReadStrategy.AutoReadByLength);
        mSocketClient.getSocketPacketHelper().setReceiveHeaderData(HEARDER_DATA);
        mSocketClient.getSocketPacketHelper().setReceivePacketLengthDataLength(4);
        mSocketClient.getSocketPacketHelper().setReceivePacketDataLengthConvertor(new SocketPacketHelper.ReceivePacketDataLengthConvertor() {
            @Override
            public int obtainReceivePacketDataLength(SocketPacketHelper socketPacketHelper, byte[] headerData) {
                if (mNewSingleThreadExecutor == null) return 0;
                // Reads the four length bytes as a big-endian int, which is ByteBuffer's default
                // order; bytes 00 00 01 00 give a 256-byte payload.
                return ByteBuffer.wrap(headerData).getInt();
            }
        });
        mSocketClient.getSocketPacketHelper().setSendTimeout(30000);
        mSocketClient.getSocketPacketHelper().setSendTimeoutEnabled(true);
        // Outgoing data is written in 1024-byte segments, under the 30-second send timeout set
        // above.
        mSocketClient.getSocketPacketHelper().setSendSegmentLength(1024);
        mSocketClient.getSocketPacketHelper().setSendSegmentEnabled(true);
        mSocketClient.registerSocketClientDelegate(new SocketClientDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                Logger.e(TAG + "onConnected");
            }

            @Override
            public void onDisconnected(SocketClient client) {
                Logger.e(TAG + "onDisconnected");
            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                // Packets without a payload are skipped before any task is queued.
                if (responsePacket.getData() == null) return;
                try {
                    // The single worker thread decodes frames one at a time in arrival order, off
                    // the socket callback thread. Once destory has shut the executor down, execute
                    // throws RejectedExecutionException, which is caught and printed, so late
                    // packets are dropped.
                    mNewSingleThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            H264DecoderManager.getInstance().onFrame(responsePacket.getData(), 0, responsePacket.getData().length);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
        mSocketClient.connect();
    }

    /**
     * shutdownNow interrupts the frame being decoded and discards queued ones. The fields keep
     * their objects, so a later init replaces them.
     */
    public void destory() {
        if (mSocketClient != null) {
            mSocketClient.disconnect();
        }
        if (mNewSingleThreadExecutor != null) {
            mNewSingleThreadExecutor.shutdownNow();
        }
    }
}
