package com.huawei.solar.link.transport.wifi;

import com.huawei.link.core.Link;
import com.huawei.link.core.StreamConnection;
import com.huawei.solar.link.transport.StreamTransport;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The shared WLAN link: a TCP socket to the device's Modbus TCP service. init must run before
 * connect, since it creates the handler; connect(host, port, timeoutMs) sets the target before
 * connect() opens it.
 */
public class WifiTransport extends StreamTransport {
    private static WifiTransport instance;

    private String host;

    private int port;

    private int timeoutMs;

    private WifiTransport() {
        super("WifiTransport", "LinkWifi");
    }

    public static synchronized WifiTransport getInstance() {
        if (instance == null) {
            instance = new WifiTransport();
        }
        return instance;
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

    @Override
    protected Closeable openSocket() throws IOException {
        if (host == null) {
            return null;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            socket.close();
            throw new IOException("connect " + host + ":" + port, e);
        }
        return socket;
    }

    @Override
    protected StreamConnection openStreams(Closeable socket) throws IOException {
        Socket open = (Socket) socket;
        return new StreamConnection(open.getInputStream(), open.getOutputStream());
    }
}
