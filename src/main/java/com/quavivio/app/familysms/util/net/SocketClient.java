/*
 * Runs one shared TCP connection that writes queued requests and reads framed replies on two
 * background threads. connect stores the endpoint and runs the connect step on a new thread; that
 * step reopens the socket, wakes any waiting workers and starts a SendThread and RecvThread if
 * none is alive. sendData queues a request, and SendThread writes and rewrites each unanswered one
 * until it is answered or has used its tries. RecvThread reads frames, matches each to a queued
 * request by message id and protocol number, and hands the frame to the Callback. init must come
 * first, because both workers poll the network manager it supplies.
 */
package com.quavivio.app.familysms.util.net;

import android.util.Log;

import com.quavivio.app.familysms.AppConstant;
import com.quavivio.app.familysms.util.NetWorkManager;
import com.quavivio.app.familysms.util.ProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketClient implements Runnable {

    /**
     * Static and set by init, so the single instance and both workers share the same manager and
     * listener.
     */
    private static NetWorkManager mNetWorkManager = null;
    private static Callback mCallback = null;

    public final String TAG = "SocketClient";
    private String mHost;
    private int mPort, mTimeout;
    private SendThread mSendThread;
    private RecvThread mRecvThread;
    private Socket mSocket;
    private DataInputStream mSocketReader;
    private DataOutputStream mSocketWriter;

    private static SocketClient instance = null;

    private ClientHandler mClientHandler = new ClientHandler();

    // Added to by the app, walked by RecvThread and cleared out by SendThread at once, so it is a
    // thread-safe list; RecvThread walks a snapshot.
    public List<SendData> requestQueue = new CopyOnWriteArrayList<SendData>();

    public boolean isDestroy = false;
    public boolean isConnected = false;

    private Object requestQueueLock = new Object();
    private Object netMgrLock = new Object();


    private SocketClient() {
    }

    public static void init(NetWorkManager netWorkManager, Callback callbackListener) {
        mNetWorkManager = netWorkManager;
        mCallback = callbackListener;
    }

    /**
     * Lazily builds the single instance; the second null check inside the class lock stops two
     * racing callers from each constructing one.
     */
    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {

                    instance = new SocketClient();
                }
            }
        }
        return instance;
    }

    /**
     * The timeout is in milliseconds, as given to Socket.connect.
     */
    public void connect(String host, int port, int timeout) {
        this.mHost = host;
        this.mPort = port;
        this.mTimeout = timeout;
        // Runs the singleton held in instance rather than this, so call it on the object from
        // getInstance.
        new Thread(instance).start();
    }

    /**
     * Reuses the host, port and timeout from the last connect, so connect must have run at least
     * once.
     */
    public void reconnect() {
        new Thread(instance).start();
    }

    @Override
    public void run() {
        try {
            // Closes any previous socket before building a new one, so reconnect reuses this
            // object.
            if (mSocket != null && mSocket.isConnected()) {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
            }
            mSocket = null;
            mSocket = new Socket();
            mSocket.setKeepAlive(true);
            mSocket.setSendBufferSize(1024);
            mSocket.setReceiveBufferSize(1024);
            // With linger on, close blocks for up to the given number of seconds while unsent data
            // is flushed.
            mSocket.setSoLinger(true, AppConstant.SO_LINGER_TIMEOUT);
            mSocket.connect(new InetSocketAddress(mHost, mPort), mTimeout);
            // 获取Socket的输出流，用来发送数据到服务端
            mSocketWriter = new DataOutputStream(mSocket.getOutputStream());
            // 获取Socket的输入流，用来接收从服务端发送过来的数据
            mSocketReader = new DataInputStream(mSocket.getInputStream());
            // The listener hears of success before isConnected is set and the workers are woken.
            if (mCallback != null) {
                mCallback.onConnectSuccessed();
            }
            isConnected = true;
            synchronized (netMgrLock) {
                // notifyAll rather than notify, because both workers may be blocked on this lock
                // and each must resume.
                netMgrLock.notifyAll();
            }
        } catch (Exception e) {
            if (AppConstant.DEBUG) {
                Log.d(TAG, "catch exception:" + e.getMessage(), e);
            }
            // Closes the half-built socket before reporting the failure with code -1.
            if (mCallback != null) {
                closeConnection();
                mCallback.onConnectError(-1);
            }
        } finally {
            // Runs even after a failed connect; new workers then wait on netMgrLock until a later
            // successful connect wakes them. Only absent or dead threads are replaced, so repeated
            // reconnects do not add extra workers.
            if (mSendThread == null || !mSendThread.isAlive()) {
                mSendThread = new SendThread();
                mSendThread.start();
            }
            if (mRecvThread == null || !mRecvThread.isAlive()) {
                mRecvThread = new RecvThread();
                mRecvThread.start();
            }

        }
    }


    /**
     * Adding and notifying under requestQueueLock means the sender cannot check for an empty queue
     * and then start waiting between the two steps, so no wake-up is lost.
     */
    public void sendData(SendData data) {
        synchronized (requestQueueLock) {
            if (mSendThread != null) {
                Log.i(TAG, "SendThread isAlive :" + mSendThread.isAlive());
            }
            if (mRecvThread != null) {
                Log.i(TAG, "RecvThread isAlive :" + mRecvThread.isAlive());
            }

            // Records the message id against the UI's client code; the sender drops that record
            // when the request succeeds or is given up.
            mClientHandler.addClient(data.messageId, data.clientCode);
            Log.e(TAG, "requestQueue："+requestQueue);
            Log.e(TAG, "data："+data);
            requestQueue.add(data);
            requestQueueLock.notify();
        }
    }

    /**
     * Clears isConnected first, so each worker waits at its next check. Output is flushed and
     * half-closed before input, and each step has its own try, so one failure does not skip the
     * rest; mSocket ends as null either way.
     */
    public void closeConnection() {
        isConnected = false;
        if (mSocket != null) {
            if (mSocketWriter != null) {
                try {
                    mSocketWriter.flush();
                    if (!mSocket.isOutputShutdown()) {
                        mSocket.shutdownOutput();
                    }
                    mSocketWriter.close();
                } catch (Exception e) {
                    Log.d(TAG, "catch exception:" + e.getMessage(), e);
                }
            }
            if (mSocketReader != null) {
                try {
                    if (!mSocket.isInputShutdown()) {
                        mSocket.shutdownInput();
                    }
                    mSocketReader.close();
                } catch (Exception e) {
                    Log.d(TAG, "catch exception:" + e.getMessage(), e);
                }
            }
            try {
                mSocket.close();
            } catch (Exception e) {
                Log.d(TAG, "catch exception:" + e.getMessage(), e);
            } finally {
                mSocket = null;
            }
        }
    }

    /**
     * Interrupting breaks any wait in the workers, and closing the socket makes a blocked read
     * throw; with isDestroy set, both loops then end.
     */
    public void stop() {
        isDestroy = true;
        if (mSendThread != null) {
            mSendThread.interrupt();
        }
        if (mRecvThread != null) {
            mRecvThread.interrupt();
        }
        closeConnection();
    }

    /**
     * 清空发送队列。
     */
    public void destroy() {

        // Only the queue is cleared; threads and socket stay as they are, so use stop for a full
        // shutdown.
        Log.w(TAG, "SocketClient destroy");
        if (requestQueue != null) {
            requestQueue.clear();
        }
        System.gc();
    }

    /**
     * Queues an empty request without registering a client or notifying, so the sender only sees
     * it on its next pass.
     */
    public void test(){
        SendData mData = new SendData();
        Log.e(TAG, "requestQueue："+requestQueue);
        Log.e(TAG, "data："+mData);
        requestQueue.add(mData);
    }


    /**
     * Reads one frame per outer pass. The frame is 0x68 0x68, a 2-byte length, a 2-byte message
     * id, a 1-byte protocol number, then length-1 body bytes; length 5 gives a 4-byte body and an
     * 11-byte frame.
     */
    private class RecvThread extends Thread {

        /** 每次读取的数据长度 */
        private byte[] buffer = new byte[1024];
        /**
         * Rebuilds the whole frame, header included, so the callback gets exactly the bytes read.
         */
        private ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
        private DataOutputStream dos = new DataOutputStream(bytesBuffer);
        private int length;
        private int messageId;
        private int protocolNo;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (AppConstant.DEBUG) {
                Log.d(TAG, "RecvThread[" + this.getId() + "]start to run...");
            }
            while (!this.isInterrupted() && !isDestroy) {
                try {
                    synchronized (netMgrLock) {
                        // Checked once per pass; after a wake-up the thread goes straight to
                        // reading without checking again.
                        if (!mNetWorkManager.isNetWorkConnected() || !isConnected) {
                            Log.i(TAG, "RecvThread[" + this.getId()
                                    + "]: network is not connected... just wait");
                            netMgrLock.wait();
                            Log.d(TAG, "RecvThread[" + this.getId() + "] continue to work...");
                        }
                    }
                    // Emptied per frame so bytes from the last frame do not leak into the next.
                    bytesBuffer.reset();
                    // Scans one byte at a time, dropping bytes until a 0x68 0x68 pair is seen; it
                    // leaves only by the break after a full frame or by an exception.
                    while (true) {
                        //先读取第一位，校验协议
                        int sign1 = mSocketReader.read();
                        if (sign1 == -1) {
                            throw new SocketException("remote socket is closed");
                        }
                        Log.i(TAG, "RecvThread[" + this.getId() + "] read header first 0x68: " + sign1);
                        if (sign1 == 0x68) {
                            int sign2 = mSocketReader.read();
                            if (sign2 == -1) {
                                throw new SocketException("read -1: remote socket is closed");
                            }
                            if (sign1 == 0x68 && sign2 == 0x68) {
                                // 26728 is 0x6868, so writeChar puts back the two 0x68 header
                                // bytes already used up.
                                dos.writeChar(26728);
                                length = mSocketReader.readUnsignedShort();
                                Log.i(TAG, "RecvThread[" + this.getId() + "] read length: " + length);
                                dos.writeShort(length);
                                messageId = mSocketReader.readUnsignedShort();
                                Log.i(TAG, "RecvThread[" + this.getId() + "] read messageId: " + messageId);
                                dos.writeShort(messageId);
                                protocolNo = mSocketReader.readUnsignedByte();
                                Log.i(TAG, "RecvThread[" + this.getId() + "] read protocolNo: " + protocolNo);
                                dos.write(protocolNo);

                                // 读取数据体
                                if (length < 1) {
                                    throw new IOException("invalid length: " + length);
                                }
                                // Length counts the protocol byte plus the body, hence minus one.
                                int bodyLength = length - 1;
                                // The buffer only grows, to the largest body seen, and never
                                // shrinks.
                                if (bodyLength > buffer.length) {
                                    buffer = new byte[bodyLength];
                                }
                                // Blocks until the full body has arrived; stream end here raises
                                // EOFException, which is handled by the IOException branch.
                                mSocketReader.readFully(buffer, 0, bodyLength);
                                dos.write(buffer, 0, bodyLength);
                                boolean find = false;
                                byte[] source = bytesBuffer.toByteArray();
                                //查找匹配发送列表
                                for (SendData sendData : requestQueue) {
                                    if (sendData.messageId == messageId && sendData.protocolNo == protocolNo) {
                                        if (mCallback != null) {
                                            if (AppConstant.DEBUG){
                                                Log.d(TAG, "source:" + ProtocolUtil.bytesToHexString(source));
                                            }
                                            if (mCallback != null) {
                                                
                                                mCallback.onRecvData(source, sendData);
                                                Log.i(TAG, "RecvThread[" + this.getId() + "] onRecvData()" + sendData.toString());
                                            }
                                        }
                                        find = true;
                                        // Set after the callback returns; the sender sees it and
                                        // removes the entry on its next pass.
                                        sendData.isSuccessed = true;
                                        break;
                                    }
                                }
                                // An unmatched frame is treated as a server push: a fresh SendData
                                // carries only the protocol number, so its messageId stays 0.
                                if (!find && mCallback != null) {
                                    SendData sendData = new SendData();
                                    sendData.protocolNo = protocolNo;
                                    mCallback.onRecvData(source, sendData);
                                    Log.d(TAG, "source:" + ProtocolUtil.bytesToHexString(source));
                                    Log.i(TAG, "RecvThread[" + this.getId()
                                            + "] onRecvData() receive a pushed message");
                                }
                                break;
                            } else {
                                Log.i(TAG, "RecvThread[" + this.getId() + "] read header second 0x68: " + sign2);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                } catch (SocketException e) {
                    // A -1 read or a socket error drops the connection, so the next pass waits on
                    // netMgrLock until a reconnect.
                    if (mCallback != null) {
                        closeConnection();
                        mCallback.onConnectError(-1);
                    }
                    Log.d(TAG, "catch exception:" + e.getMessage(), e);
                } catch (IOException e) {
                    Log.d(TAG, "catch exception:" + e.getMessage(), e);
                } catch (Exception e) {
                    Log.d(TAG, "catch exception:" + e.getMessage(), e);
                }
            }

            if (AppConstant.DEBUG) {
                Log.d(TAG, "RecvThread[" + this.getId() + "] exit...");
            }
        }
    }

    /**
     * Each pass walks the queue by index and sorts each entry into one of three states: answered,
     * to be removed; still under MAX_TRY_SEND tries, to be sent again; or out of tries, to be
     * reported and removed.
     */
    private class SendThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (AppConstant.DEBUG) {
                Log.d(TAG, "SendThread[" + this.getId() + "]  start to run...");
            }
            while (!this.isInterrupted() && !isDestroy) {
                try {
                    synchronized (netMgrLock) {
                        if (!mNetWorkManager.isNetWorkConnected() || !isConnected) {
                            Log.i(TAG, "SendThread[" + this.getId()
                                    + "]: network is not connected... just wait");
                            netMgrLock.wait();
                            Log.i(TAG, "SendThread[" + this.getId() + "] continue to work, requestQueue size is:"
                                    + requestQueue.size());
                        }
                    }
                    for (int i = 0; i < requestQueue.size(); i++) {
                        SendData sendData = requestQueue.get(i);
                        if (sendData != null) {
                            if (!sendData.isSuccessed) {
                                if (sendData.tryTimes < AppConstant.MAX_TRY_SEND) {
                                    // Intervals are in milliseconds. sendTimestamp starts at 0, so
                                    // a new entry goes out on the first pass; after that it is
                                    // rewritten only once TRY_SEND_INTERVAL has passed since the
                                    // last write.
                                    if (System.currentTimeMillis() - sendData.sendTimestamp >= AppConstant.TRY_SEND_INTERVAL) {
                                        sendRequest(sendData);
                                        if (AppConstant.DEBUG) {
                                            Log.i(TAG, "SendThread[" + this.getId() + "] send data "
                                                    + sendData.toString());
                                        }
                                    }
                                } else {
                                    if (mCallback != null) {
                                        
                                        mCallback.onSendFailed(sendData);
                                    }
                                    mClientHandler.removeClient(sendData.messageId);
                                    boolean removed = requestQueue.remove(sendData);
                                    if (AppConstant.DEBUG) {
                                        Log.w(TAG, "SendThread[" + this.getId()
                                                + "] remove send failed data " + removed + " "
                                                + sendData.toString());
                                    }
                                }
                            } else {
                                mClientHandler.removeClient(sendData.messageId);
                                boolean removed = requestQueue.remove(sendData);
                                if (AppConstant.DEBUG) {
                                    Log.d(TAG, "SendThread[" + this.getId()
                                            + "] remove send successed data" + removed + " "
                                            + sendData.toString());
                                }
                            }
                            // A 50 ms pause after each entry; a queue holding only entries still
                            // waiting out their interval is therefore rechecked about every 50 ms
                            // per entry, not in a tight loop.
                            this.sleep(50);
                        }
                    }
                    synchronized (requestQueueLock) {
                        // Sleeps only when the queue is empty; sendData's notify or stop's
                        // interrupt wakes it.
                        if (requestQueue.size() == 0) {
                            if (AppConstant.DEBUG) {
                                Log.i(TAG, "SendThread[" + this.getId() + "] requestQueue size is:"
                                        + requestQueue.size() + " : queue is empty just wait! ");
                            }
                            requestQueueLock.wait();
                            if (AppConstant.DEBUG) {
                                Log.i(TAG, "SendThread[" + this.getId() + "] requestQueue size is:"
                                        + requestQueue.size() + " : queue is not empty,continue to running! ");
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed write lands here and is only logged; the entry stays queued for the
                    // next pass.
                    Log.d(TAG, "catch exception:" + e.getMessage(), e);
                }
            }

            if (AppConstant.DEBUG) {
                Log.d(TAG, "SendThread[" + this.getId() + "] exit...");
            }
        }

        private void sendRequest(SendData sendData) throws IOException {
            // The timestamp is set before the write and the count after it, so a write that throws
            // delays the next try by the interval but does not use up a try.
            sendData.sendTimestamp = System.currentTimeMillis();
            mSocketWriter.write(sendData.data);
            mSocketWriter.flush();
            sendData.tryTimes++;
        }
    }

    /**
     * Methods are called on background threads: onRecvData on RecvThread, onSendFailed on
     * SendThread, and the connect methods on the connecting thread or RecvThread.
     */
    public interface Callback {
        /** 返回结果 */
        void onRecvData(byte[] buffer, SendData sendData);

        /**
         * 链接错误
         *
         * @param errCode
         *            错误码
         */
        void onConnectError(int errCode);

        void onConnectSuccessed();

        void onSendFailed(SendData sendData);

    }
}
