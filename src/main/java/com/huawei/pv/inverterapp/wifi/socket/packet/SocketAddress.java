package com.huawei.pv.inverterapp.wifi.socket.packet;

/**
 * Address of the device that a SocketClient connects to. The port is set as text and read as a
 * number; prepare checks both before a connect.
 */
public class SocketAddress {

    private String hostName;

    private String port;

    private int timeout;

    /**
     * set host name
     * @param hostName host name or IP address
     * @return SocketAddress
     */
    public SocketAddress setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    /**
     * get host
     * @return host name or IP address
     */
    public String getHost() {
        return hostName;
    }

    /**
     * set port
     * @param port port as decimal text
     * @return SocketAddress
     */
    public SocketAddress setPort(String port) {
        this.port = port;
        return this;
    }

    /**
     * get port
     * @return port, -1 when the text is not a number
     */
    public int getPort() {
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * set timeout
     * @param timeout timeout in ms
     * @return SocketAddress
     */
    public SocketAddress setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Checks the address before a connect.
     *
     * @throws IllegalArgumentException when the host is empty or the port is not 0 to 65535
     */
    public void prepare() {
        if (hostName == null || hostName.isEmpty()) {
            throw new IllegalArgumentException("no host to connect");
        }
        int value = getPort();
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("invalid port " + port);
        }
    }

    /**
     * copy
     * @return a new SocketAddress with the same values
     */
    public SocketAddress copy() {
        return new SocketAddress().setHostName(hostName).setPort(port).setTimeout(timeout);
    }
}
