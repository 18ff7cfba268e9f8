package com.huawei.pv.inverterapp.wifi.socket.packet;

/**
 * Setters other than setTarget store the copy() of their argument. A null argument there throws
 * NullPointerException.
 */
public class RequestBuilder {

    private String target;

    private SocketAddress config;

    private Packet payload;

    private SocketOptions options;

    /**
     * set target
     * @param host hostname
     * @return RequestBuilder
     */
    public RequestBuilder setTarget(String host) {
        this.target = host;
        return this;
    }

    /**
     * set config
     * @param socketAddress SocketAddress
     * @return RequestBuilder
     */
    public RequestBuilder setConfig(SocketAddress socketAddress) {
        // A null socketAddress throws NullPointerException here.
        config = socketAddress.copy();
        return this;
    }

    /**
     * get config
     * @return SocketAddress
     */
    public SocketAddress getConfig() {
        return config;
    }

    /**
     * set options
     * @param socketOptions SocketOptions
     * @return RequestBuilder
     */
    public RequestBuilder setOptions(SocketOptions socketOptions) {
        options = socketOptions.copy();
        return this;
    }

    /**
     * set packet
     * @param packet Packet
     * @return RequestBuilder
     */
    public RequestBuilder setPayload(Packet packet) {
        payload = packet.copy();
        return this;
    }
}
