package com.huawei.solar.link.transport.wifi;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.link.core.DataLink;
import com.huawei.link.core.DataSender;
import com.huawei.link.core.Link;
import com.huawei.link.core.StateLink;
import com.huawei.link.core.StreamConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The shared WLAN link: a TCP socket to the device's Modbus TCP service, read and written through
 * a StreamConnection like UsbAccessoryLink. init must run before connect, since it creates the
 * handler; connect(host, port, timeoutMs) sets the target before connect() opens it.
 */
public class WifiTransport implements Link, DataSender {
    private static final String TAG = "WifiTransport";

    private static WifiTransport instance;

    private Handler handler;

    private StateLink stateListener;

    private DataLink dataListener;

    private String host;

    private int port;

    private int timeoutMs;

    private Socket socket;

    private StreamConnection connection;

    private boolean connected;

    public static synchronized WifiTransport getInstance() {
        if (instance == null) {
            instance = new WifiTransport();
        }
        return instance;
    }

    /**
     * Only the first call takes effect.
     *
     * @param app application
     */
    public synchronized void init(Application app) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("LinkWifi");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Sets the device the next connect() opens.
     *
     * @param targetHost device address
     * @param targetPort Modbus TCP port of the device
     * @param connectTimeoutMs how long one connect may take
     */
    public void connect(String targetHost, int targetPort, int connectTimeoutMs) {
        this.host = targetHost;
        this.port = targetPort;
        this.timeoutMs = connectTimeoutMs;
    }

    @Override
    public Link.LinkType getType() {
        return Link.LinkType.LINK_WIFI;
    }

    /**
     * Returns 0 at once, or 66305 before init, and reports the outcome through the StateLink.
     */
    @Override
    public int connect() {
        if (handler == null) {
            return 66305;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    Logger.log(TAG, "wifi is connected");
                    return;
                }
                if (buildLink()) {
                    notifyState(StateLink.ConnectState.CONNECT_SUCCESS);
                } else {
                    closeLink();
                    notifyState(StateLink.ConnectState.CONNECT_FAIL);
                }
            }
        });
        return 0;
    }

    private boolean buildLink() {
        closeLink();
        if (host == null) {
            Logger.log(TAG, "no host to connect");
            return false;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setTcpNoDelay(true);
            connection = new StreamConnection(socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            Logger.log(TAG, "connect " + host + ":" + port, e);
            return false;
        }
        final StreamConnection current = connection;
        current.setDataListener(dataListener);
        current.setBreakListener(new StreamConnection.ConnectionBreakListener() {
            @Override
            public void onBreak() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later write to the failed connection reports the break again; only
                        // the first report for the open connection counts.
                        if (connection == current) {
                            closeLink();
                            notifyState(StateLink.ConnectState.CONNECT_BREAK);
                        }
                    }
                });
            }
        });
        Logger.log(TAG, "build link success " + host + ":" + port);
        return true;
    }

    /**
     * The break listener is detached first, so a close made here reports no break.
     */
    private void closeLink() {
        if (connection != null) {
            connection.setBreakListener(null);
            connection.close();
            connection = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.log(TAG, "socket close", e);
            }
            socket = null;
        }
    }

    /**
     * Clears connected without any state callback. Returns 66305 before init.
     */
    @Override
    public int disconnect() {
        if (handler == null) {
            return 66305;
        }
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.log(TAG, "close wifi");
                connected = false;
                closeLink();
            }
        });
        return 0;
    }

    @Override
    public void setStateListener(StateLink listener) {
        this.stateListener = listener;
    }

    @Override
    public void setDataListener(DataLink listener) {
        this.dataListener = listener;
        StreamConnection current = connection;
        if (current != null) {
            current.setDataListener(listener);
        }
    }

    /**
     * Queues the bytes for the writer thread; 65794 when no connection is open.
     */
    @Override
    public int write(byte[] data) {
        StreamConnection current = connection;
        if (current == null) {
            return 65794;
        }
        return current.send(data);
    }

    public boolean isConnected() {
        return connected;
    }

    private void notifyState(final StateLink.ConnectState state) {
        Logger.log(TAG, "LinkStatus: " + state);
        connected = state == StateLink.ConnectState.CONNECT_SUCCESS;
        final StateLink listener = stateListener;
        if (listener != null) {
            listener.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(state);
                }
            });
        }
    }
}
