package com.huawei.solar.link.transport.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.link.core.DataLink;
import com.huawei.link.core.DataSender;
import com.huawei.link.core.Link;
import com.huawei.link.core.StateLink;
import com.huawei.link.core.StreamConnection;
import com.huawei.pv.inverterapp.bluetooth.BluetoothConnector;

import java.io.IOException;

/**
 * The shared classic Bluetooth link: an RFCOMM socket (serial port profile, made by
 * BluetoothConnector) read and written through a StreamConnection like UsbAccessoryLink. init
 * must run before connect; connect(mac) picks the device that connect() opens.
 */
public class BluetoothTransport implements Link, DataSender {
    private static final String TAG = "BluetoothTransport";

    private static BluetoothTransport instance;

    private Handler handler;

    private StateLink stateListener;

    private DataLink dataListener;

    private String mac;

    private BluetoothSocket socket;

    private StreamConnection connection;

    private boolean connected;

    public static synchronized BluetoothTransport getInstance() {
        if (instance == null) {
            instance = new BluetoothTransport();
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
            HandlerThread thread = new HandlerThread("LinkBluetooth");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Sets the device the next connect() opens.
     *
     * @param address MAC address of the device
     */
    public void connect(String address) {
        this.mac = address;
    }

    @Override
    public Link.LinkType getType() {
        return Link.LinkType.LINK_CLASSIC_BULETOOTH;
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
                    Logger.log(TAG, "bluetooth is connected");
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
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null) {
            Logger.log(TAG, "no adapter or device to connect");
            return false;
        }
        try {
            // Discovery slows a connect down, so it is stopped first.
            adapter.cancelDiscovery();
            BluetoothConnector connector = new BluetoothConnector();
            connector.setDevice(adapter.getRemoteDevice(mac));
            socket = connector.createSocket();
            socket.connect();
            connection = new StreamConnection(socket.getInputStream(), socket.getOutputStream());
        } catch (IOException | IllegalArgumentException e) {
            Logger.log(TAG, "connect " + mac, e);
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
                        // Only the first break report for the open connection counts.
                        if (connection == current) {
                            closeLink();
                            notifyState(StateLink.ConnectState.CONNECT_BREAK);
                        }
                    }
                });
            }
        });
        Logger.log(TAG, "build link success");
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
                Logger.log(TAG, "close bluetooth");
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
