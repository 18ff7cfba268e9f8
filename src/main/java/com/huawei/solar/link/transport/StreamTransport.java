package com.huawei.solar.link.transport;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.link.core.DataLink;
import com.huawei.link.core.DataSender;
import com.huawei.link.core.Link;
import com.huawei.link.core.StateLink;
import com.huawei.link.core.StreamConnection;

import java.io.Closeable;
import java.io.IOException;

/**
 * A shared link over a socket's streams, read and written through a StreamConnection like
 * UsbAccessoryLink. init must run before connect, since it creates the handler on which the socket
 * is opened and closed; the subclass opens the socket.
 */
public abstract class StreamTransport implements Link, DataSender {
    private final String tag;

    private final String threadName;

    private Handler handler;

    private StateLink stateListener;

    private DataLink dataListener;

    private Closeable socket;

    private StreamConnection connection;

    private boolean connected;

    /**
     * @param tag log tag
     * @param threadName name of the link's handler thread
     */
    protected StreamTransport(String tag, String threadName) {
        this.tag = tag;
        this.threadName = threadName;
    }

    /**
     * Opens the socket to the device chosen before.
     *
     * @return the open socket, or null when there is no device to open
     * @throws IOException when the socket can't be opened
     */
    protected abstract Closeable openSocket() throws IOException;

    /**
     * The open socket's streams.
     *
     * @param openSocket what openSocket returned
     * @return a connection over its streams
     * @throws IOException when a stream can't be had
     */
    protected abstract StreamConnection openStreams(Closeable openSocket) throws IOException;

    /**
     * Only the first call takes effect.
     *
     * @param app application
     */
    public synchronized void init(Application app) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(threadName);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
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
                    Logger.log(tag, "link is connected");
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
        try {
            socket = openSocket();
            if (socket == null) {
                Logger.log(tag, "no device to connect");
                return false;
            }
            connection = openStreams(socket);
        } catch (IOException | IllegalArgumentException e) {
            Logger.log(tag, "connect", e);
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
        Logger.log(tag, "build link success");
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
                Logger.log(tag, "socket close", e);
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
                Logger.log(tag, "close link");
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
        Logger.log(tag, "LinkStatus: " + state);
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
