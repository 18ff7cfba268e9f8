/*
 * Gives socket-style access to an inverter link built on ConnectManager, WifiTransport and
 * MyApplication's request channel. connect() moves the client from Disconnected to Connecting,
 * loads a RequestBuilder with copies of address, packet settings and options, and starts a
 * ConnectThread. That thread registers a ConnectCallback, opens the transport and starts
 * ConnectManager. The callback then sets Connected or Disconnected and notifies listeners on the
 * main thread. StubSocket stands in for network I/O: bytes written to it go to
 * MyApplication.sendRequest, and replies arriving through ReceiveCallback are buffered until a
 * read polls them out. State, listeners, queue and threads are lazily created fields, touched from
 * the caller, the connect and disconnect threads and handler callbacks.
 */
package com.huawei.pv.inverterapp.wifi.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.link.core.ConnectCallback;
import com.huawei.link.core.ConnectManager;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.pv.inverterapp.wifi.protocol.ByteBuffer2;
import com.huawei.pv.inverterapp.wifi.socket.packet.Packet;
import com.huawei.pv.inverterapp.wifi.socket.packet.PacketSender;
import com.huawei.pv.inverterapp.wifi.socket.packet.PacketSequence;
import com.huawei.pv.inverterapp.wifi.socket.packet.RequestBuilder;
import com.huawei.pv.inverterapp.wifi.socket.packet.SocketAddress;
import com.huawei.pv.inverterapp.wifi.socket.packet.SocketListener;
import com.huawei.pv.inverterapp.wifi.socket.packet.SocketOptions;
import com.huawei.solar.link.transport.wifi.WifiTransport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * relay client to modbus
 */
public class SocketClient {
    /**
     * log tag
     */
    public static final String TAG = "a";

    /**
     * Started only by the no-argument constructor; its looper backs mainHandler, which the connect
     * callback and every ReceiveCallback are given.
     */
    private HandlerThread workerThread = new HandlerThread("stub socket");

    /**
     * Despite its name, this handler runs on workerThread's looper, not the main looper; it stays
     * null when the client is built through the address constructor.
     */
    private Handler mainHandler;

    /**
     * -1 marks that no packet has been seen; onSuccess resets it to -1 on each new connection.
     */
    private long lastPacketId = -1L;

    private String hostName;

    private SocketAddress address;

    private SocketOptions socketOptions;

    private Packet packetSettings;

    private Socket socket;

    private ConnectThread connectThread;

    private DisconnectThread disconnectThread;

    private RequestBuilder requestBuilder;

    /**
     * getState reads null as Disconnected, so a freshly built client passes connect's guard.
     */
    private ConnectionState state;

    /**
     * Lazily created queue; enqueuePacket adds to it only while the state is Connected.
     */
    private LinkedBlockingQueue<PacketSequence> packetQueue;

    private ArrayList<SocketListener> listeners;

    private ClientHandler replyHandler;

    private long connectedAt;

    private long lastActiveAt;

    private PacketSequence pendingPacket;

    private PacketSender packetSender;

    private boolean disconnecting;

    /**
     * Stores the address only; unlike the no-argument constructor it starts no worker thread and
     * leaves mainHandler null.
     */
    public SocketClient(SocketAddress inAddress) {
        address = inAddress;
    }

    public SocketClient() {
        this(new SocketAddress());
        // HandlerThread.getLooper returns null for a thread that was never started, so start must
        // come before the Handler is built.
        workerThread.start();
        mainHandler = new Handler(workerThread.getLooper());
    }

    /**
     * relay to the private enqueue for classes in this package
     */
    static void enqueueFor(SocketClient client, PacketSequence packet) {
        // Lets package classes such as EnqueueRunnable reach the private enqueuePacket, which
        // drops the packet unless the client is connected.
        client.enqueuePacket(packet);
    }

    /**
     * make connection
     */
    public void connect() {
        // Calls made while Connecting or Connected return here without effect.
        if (!isDisconnected()) {
            return;
        }
        if (getAddress() == null) {
            throw new IllegalArgumentException(
                    "IllegalArgumentException we need a SocketClientAddress to connect");
        }
        // Prepares address and options, then gives the builder copies of address, packet settings
        // and options, so edits made after this call do not reach that snapshot.
        getAddress().prepare();
        getSocketOptions().prepare();
        getRequestBuilder().setTarget(getHostName()).setConfig(getAddress()).setPayload(getPacketSettings())
                .setOptions(getSocketOptions());
        // State becomes Connecting before the thread starts, so a second connect() issued
        // meanwhile returns at the guard above.
        setState(ConnectionState.Connecting);
        // The stored ConnectThread is reused until onSuccess or onFailure clears it. A Thread can
        // be started only once.
        getConnectThread().start();
    }

    /**
     * disconnect
     *
     * @param sync
     *            sync flag
     */
    public void disconnect(boolean sync) {
        // A second call while already Disconnected does nothing.
        if (isDisconnected() || isDisconnecting()) {
            return;
        }
        setDisconnecting(true);
        setDisconnecting(false);
        // State is set before ConnectManager.disconnect, so isConnected is already false and
        // enqueuePacket drops packets from this point on.
        setState(ConnectionState.Disconnected);
        ConnectManager manager = ConnectManager.getInstance();
        manager.disconnect();
        // Listeners hear onDisconnected only on the asynchronous path, through DisconnectThread;
        // with sync true no notification is sent from here.
        if (!sync) {
            getDisconnectThread().start();
        }
    }

    /**
     * is connected
     *
     * @return flag
     */
    public boolean isConnected() {
        return getState() == ConnectionState.Connected;
    }

    /**
     * is disconnected
     *
     * @return flag
     */
    public boolean isDisconnected() {
        return getState() == ConnectionState.Disconnected;
    }

    /**
     * add listener
     *
     * @param listener
     *            socket listener
     * @return SocketClient
     */
    public SocketClient addListener(SocketListener listener) {
        // A listener already in the list, judged by equals through contains, is not added again,
        // so it gets one call per event; returns this for chaining.
        if (!getListeners().contains(listener)) {
            getListeners().add(listener);
        }
        return this;
    }

    /**
     * get socket address
     *
     * @return SocketAddress
     */
    public SocketAddress getAddress() {
        if (address == null) {
            address = new SocketAddress();
        }
        return address;
    }

    /**
     * set host name
     *
     * @param hostName host name
     * @return SocketClient
     */
    public SocketClient setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    /**
     * get host name
     *
     * @return host name
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * get socket options
     *
     * @return SocketOptions
     */
    public SocketOptions getSocketOptions() {
        if (socketOptions == null) {
            socketOptions = new SocketOptions();
        }
        return socketOptions;
    }

    /**
     * get packet settings
     *
     * @return Packet
     */
    public Packet getPacketSettings() {
        if (packetSettings == null) {
            packetSettings = new Packet();
        }
        return packetSettings;
    }

    /**
     * get stub socket
     *
     * @return Socket
     */
    public Socket getSocket() {
        // Lazily creates a StubSocket, whose streams go through MyApplication instead of a network
        // connection; later calls return the same instance.
        if (socket == null) {
            socket = new StubSocket();
        }
        return socket;
    }

    protected RequestBuilder getRequestBuilder() {
        if (requestBuilder == null) {
            requestBuilder = new RequestBuilder();
        }
        return requestBuilder;
    }

    protected SocketClient setState(ConnectionState connectionState) {
        state = connectionState;
        return this;
    }

    /**
     * get connection state
     *
     * @return state
     */
    public ConnectionState getState() {
        if (state == null) {
            return ConnectionState.Disconnected;
        }
        return state;
    }

    protected SocketClient setDisconnecting(boolean on) {
        disconnecting = on;
        return this;
    }

    public boolean isDisconnecting() {
        return disconnecting;
    }

    protected LinkedBlockingQueue<PacketSequence> getPacketQueue() {
        if (packetQueue == null) {
            packetQueue = new LinkedBlockingQueue<PacketSequence>();
        }
        return packetQueue;
    }

    protected SocketClient setConnectedAt(long time) {
        connectedAt = time;
        return this;
    }

    protected SocketClient setLastActiveAt(long time) {
        lastActiveAt = time;
        return this;
    }

    protected SocketClient setLastPacketId(long id) {
        lastPacketId = id;
        return this;
    }

    protected SocketClient setPendingPacket(PacketSequence packetSequence) {
        pendingPacket = packetSequence;
        return this;
    }

    protected SocketClient setPacketSender(PacketSender sender) {
        packetSender = sender;
        return this;
    }

    protected SocketClient setConnectThread(ConnectThread thread) {
        connectThread = thread;
        return this;
    }

    protected ConnectThread getConnectThread() {
        if (connectThread == null) {
            connectThread = new ConnectThread();
        }
        return connectThread;
    }

    protected SocketClient setDisconnectThread(DisconnectThread thread) {
        disconnectThread = thread;
        return this;
    }

    protected DisconnectThread getDisconnectThread() {
        // DisconnectThread clears this field when it runs, so each later asynchronous disconnect
        // gets a fresh thread.
        if (disconnectThread == null) {
            disconnectThread = new DisconnectThread();
        }
        return disconnectThread;
    }

    protected ArrayList<SocketListener> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<SocketListener>();
        }
        return listeners;
    }

    protected ClientHandler getReplyHandler() {
        if (replyHandler == null) {
            // ClientHandler is bound to the main looper and holds the client weakly; the notify
            // methods post to it to reach the main thread.
            replyHandler = new ClientHandler(this);
        }
        return replyHandler;
    }

    private void enqueuePacket(PacketSequence packet) {
        // Packets offered while not Connected are silently dropped.
        if (!isConnected()) {
            return;
        }
        // The queue was created without a capacity, so put does not wait for space; an interrupt
        // is logged and that packet is lost.
        synchronized (getPacketQueue()) {
            try {
                getPacketQueue().put(packet);
            } catch (InterruptedException e) {
                Log.e(TAG, "enqueueNewPacket", e);
            }
        }
    }

    /**
     * notify connected
     */
    public void notifyConnected() {
        // A call from any other thread re-posts this same method to the main-looper ClientHandler,
        // so listeners run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getReplyHandler().post(new Runnable() {
                public void run() {
                    notifyConnected();
                }
            });
            return;
        }
        ArrayList<SocketListener> listeners = getListeners();
        // count is read before the loop, so a listener added during dispatch is not called in this
        // round.
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onConnected(this);
        }
    }

    private void notifyDisconnected() {
        // Same main-thread redirection as notifyConnected, here for onDisconnected.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getReplyHandler().post(new Runnable() {
                public void run() {
                    notifyDisconnected();
                }
            });
            return;
        }
        ArrayList<SocketListener> listeners = getListeners();
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onDisconnected(this);
        }
    }

    private void connectInternal() {
        // Installs the callback that turns ConnectManager's outcome into client state;
        // ConnectCallback is given mainHandler, the worker-thread handler.
        ConnectManager manager = ConnectManager.getInstance();
        // Registered before ConnectThread calls ConnectManager.startConnect().
        manager.setConnectCallback(new ConnectCallback(mainHandler) {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess() {
                // Resets per-connection bookkeeping: both timestamps to now, packet id to -1,
                // pending packet and sender cleared.
                setState(ConnectionState.Connected);
                setConnectedAt(System.currentTimeMillis());
                setLastActiveAt(System.currentTimeMillis());
                setLastPacketId(-1L);
                setPendingPacket(null);
                setPacketSender(null);
                setConnectThread(null);
                notifyConnected();
                // ConnectManager is marked connected after the listeners have been called, or
                // after their call was posted to the main thread.
                ConnectManager.getInstance().setConnected(true);
            }

            @Override
            public void onFailure(int errCode) {
                LogUtils.logInfo("connect fail");
                // Going back to Disconnected lets a later connect() pass its guard, and clearing
                // the thread lets that call start a fresh one.
                setState(ConnectionState.Disconnected);
                setConnectThread(null);
                // When ConnectService is not running only the progress indicator is hidden and
                // listeners hear nothing; otherwise they receive onDisconnected.
                if (!ConnectService.isRunning()) {
                    handleConnectFailure();
                } else {
                    notifyDisconnected();
                }
            }
        });
    }

    private void handleConnectFailure() {
        ProgressUtil.hideProgress();
    }

    /**
     * Main-looper handler used only as a post target; it keeps the client weakly and adds no
     * message handling of its own.
     */
    private static class ClientHandler extends Handler {
        private WeakReference<SocketClient> client;

        public ClientHandler(SocketClient client) {
            super(Looper.getMainLooper());
            this.client = new WeakReference<SocketClient>(client);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private class ConnectThread extends Thread {
        public void run() {
            // Sets the retry policy, registers the callback, opens the transport to the address
            // host and port, then starts ConnectManager, all off the caller's thread.
            SocketAddress config = getRequestBuilder().getConfig();
            ConnectManager manager = ConnectManager.getInstance();
            manager.setRetryPolicy(3, 2000);
            connectInternal();
            // Host and port come from the client's live address, not from the builder's copied
            // config.
            WifiTransport.getInstance().connect(getAddress().getHost(), getAddress().getPort(), 10000);
            ConnectManager.getInstance().startConnect();
        }
    }

    private class DisconnectThread extends Thread {
        public void run() {
            // Clears its own field first so the next asynchronous disconnect creates a new thread
            // instead of restarting this one.
            setDisconnectThread(null);
            notifyDisconnected();
        }
    }

    /**
     * Socket subclass whose streams replace network I/O: output goes to MyApplication.sendRequest,
     * and replies come back through ReceiveCallback into ResponseStream.
     */
    public class StubSocket extends Socket {
        private RequestStream requestStream = new RequestStream();

        private ResponseStream responseStream = new ResponseStream();

        /**
         * One callback instance serves every request, so all replies append to the same response
         * buffer in arrival order.
         */
        private ReceiveCallback receiveCallback = new ReceiveCallback();

        public StubSocket() {
            MyApplication.getInstance().getBaseClient();
        }

        public OutputStream getOutputStream() {
            return requestStream;
        }

        public InputStream getInputStream() {
            return responseStream;
        }

        private class ResponseStream extends InputStream {
            /**
             * Shared between feed on the callback side and reads on the reader's thread; every
             * access locks on it.
             */
            private ByteBuffer2 buffer = new ByteBuffer2();

            ResponseStream() {
            }

            void feed(int result, byte[] recvData) {
                // A null reply is logged with its result code and dropped, so a pending read keeps
                // polling until it times out.
                if (recvData == null) {
                    LogUtils.logTimestamped("modbus recv null, result:" + result);
                    return;
                }
                synchronized (buffer) {
                    buffer.appendBytes(recvData);
                }
            }

            @Override
            public int read() {
                // Single-byte reads only log and return 0 without consuming data; buffered bytes
                // are read through the array overloads.
                Log.i(TAG, "mInputStream.read");
                return 0;
            }

            @Override
            public int read(byte[] b) throws IOException {
                // Waits for at least one byte, then copies up to b.length bytes from what
                // getBuffer returns and consumes that count; with 10 bytes available and a 4-byte
                // array, 4 are copied and consume(4) is called.
                waitForData();
                synchronized (buffer) {
                    int len = 0;
                    byte[] data = buffer.getBuffer();
                    // A null array from getBuffer makes this read return 0.
                    if (data != null) {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                        len = inputStream.read(b);
                        if (len > 0) {
                            buffer.consume(len);
                        }
                    }
                    return len;
                }
            }

            @Override
            public int read(byte[] b, int off, final int len) throws SocketTimeoutException {
                // Waits like read(byte[]), then copies at most len bytes into b starting at off.
                waitForData();
                synchronized (buffer) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer.getBuffer());
                    int result = inputStream.read(b, off, len);
                    if (result > 0) {
                        buffer.consume(len);
                    }
                    return result;
                }
            }

            private void waitForData() throws SocketTimeoutException {
                // Polls every 10 ms for up to 3000 tries, about 30 seconds of sleeping in all,
                // then throws SocketTimeoutException.
                int tryCount = 0;
                do {
                    // The lock covers only the size check, so feed can append while this thread
                    // sleeps.
                    synchronized (buffer) {
                        if (buffer.size() > 0) {
                            return;
                        }
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                        Log.e(TAG, "waitForData", e);
                        // An interrupt restores the thread's interrupt flag and ends the wait as a
                        // timeout.
                        Thread.currentThread().interrupt();
                        throw new SocketTimeoutException("interrupted");
                    }
                } while (++tryCount < 3000);
                throw new SocketTimeoutException();
            }

            @Override
            public int available() throws SocketTimeoutException {
                // Unlike InputStream's default, this waits for data and can throw the timeout;
                // afterwards it reports the buffered byte count.
                waitForData();
                synchronized (buffer) {
                    return buffer.size();
                }
            }
        }

        private class RequestStream extends OutputStream {
            RequestStream() {
            }

            /**
             * Single bytes are ignored; only array writes reach the request channel.
             */
            @Override
            public void write(int oneByte) {
            }

            @Override
            public void write(byte[] buffer) {
                // Each array write is sent at once as one request, so flush has nothing to do.
                MyApplication.getInstance().sendRequest(buffer, receiveCallback);
            }

            @Override
            public synchronized void write(byte[] buffer, int offset,
                    int count) {
                // Copies just the slice, since sendRequest takes a whole array; offset 2 and count
                // 3 send bytes 2 to 4.
                byte[] buf = Arrays.copyOfRange(buffer, offset, offset + count);
                MyApplication.getInstance().sendRequest(buf, receiveCallback);
            }

            @Override
            public void flush() {
            }
        }

        private class ReceiveCallback extends ModbusCallback {

            public ReceiveCallback() {
                // Built with mainHandler, the worker-thread handler; every reply, including a null
                // one, goes to feed.
                super(mainHandler);
            }

            @Override
            public void onResponse(int result, byte[] response) {
                responseStream.feed(result, response);
            }
        }
    }

    public enum ConnectionState {
        /**
         * connect sets Connecting, the callback sets Connected or Disconnected, and disconnect
         * sets Disconnected from any other state.
         */
        Disconnected, Connecting, Connected;
    }
}
