package com.huawei.pv.inverterapp.wifi.socket.packet;

/**
 * Socket settings of a SocketClient: keep-alive and the connect and read timeouts in ms.
 */
public class SocketOptions {

    private Boolean keepAlive = Boolean.FALSE;

    private long connectTimeout;

    private long readTimeout;

    /**
     * set keep alive
     * @param keepAlive keep alive flag
     * @return SocketOptions
     */
    public SocketOptions setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    /**
     * set connect timeout
     * @param connectTimeout timeout in ms
     * @return SocketOptions
     */
    public SocketOptions setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * set read timeout
     * @param readTimeout timeout in ms
     * @return SocketOptions
     */
    public SocketOptions setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * Checks the settings before a connect.
     *
     * @throws IllegalArgumentException when a timeout is negative
     */
    public void prepare() {
        if (connectTimeout < 0 || readTimeout < 0) {
            throw new IllegalArgumentException("negative timeout");
        }
    }

    /**
     * copy
     * @return a new SocketOptions with the same values
     */
    public SocketOptions copy() {
        return new SocketOptions().setKeepAlive(keepAlive).setConnectTimeout(connectTimeout)
            .setReadTimeout(readTimeout);
    }
}
