package com.huawei.solar.link.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.huawei.link.core.Link;
import com.huawei.link.core.StreamConnection;
import com.huawei.pv.inverterapp.bluetooth.BluetoothConnector;
import com.huawei.solar.link.transport.StreamTransport;

import java.io.Closeable;
import java.io.IOException;

/**
 * The shared classic Bluetooth link: an RFCOMM socket (serial port profile, made by
 * BluetoothConnector). init must run before connect; connect(mac) picks the device that connect()
 * opens.
 */
public class BluetoothTransport extends StreamTransport {
    private static BluetoothTransport instance;

    private String mac;

    private BluetoothTransport() {
        super("BluetoothTransport", "LinkBluetooth");
    }

    public static synchronized BluetoothTransport getInstance() {
        if (instance == null) {
            instance = new BluetoothTransport();
        }
        return instance;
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

    @Override
    protected Closeable openSocket() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null) {
            return null;
        }
        // Discovery slows a connect down, so it is stopped first.
        adapter.cancelDiscovery();
        BluetoothConnector connector = new BluetoothConnector();
        connector.setDevice(adapter.getRemoteDevice(mac));
        BluetoothSocket socket = connector.createSocket();
        try {
            socket.connect();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    protected StreamConnection openStreams(Closeable socket) throws IOException {
        BluetoothSocket open = (BluetoothSocket) socket;
        return new StreamConnection(open.getInputStream(), open.getOutputStream());
    }
}
