package com.huawei.pv.inverterapp.wifi.socket.packet;

import java.util.Arrays;

/**
 * 报文
 */
public class Packet {

    private Packet parent;

    private byte[] request;

    private Listener listener;

    private byte[] response;

    private Callback callback;

    private long timeoutMs;

    private boolean needsReply;

    public interface Callback {
    }

    public interface Listener {
    }

    /**
     * The copy records this packet as its parent. The request and response arrays are copied again
     * by the setters, while listener and callback are shared.
     */
    public Packet copy() {
        Packet result = new Packet();
        result.setParent(this);
        result.setRequest(getRequest());
        result.setListener(getListener());
        result.setResponse(getResponse());
        result.setCallback(getCallback());
        result.setTimeoutMs(getTimeoutMs());
        // needsReply is copied as is, independent of the request, listener and timeout.
        result.setNeedsReply(needsReply);
        return result;
    }

    protected Packet setParent(Packet packet) {
        parent = packet;
        return this;
    }

    /**
     * set request
     *
     * @param packetBytes bytes
     * @return Packet
     */
    public Packet setRequest(byte[] packetBytes) {
        // Stores its own copy, so later changes to the caller's array do not reach this packet.
        // Null clears it.
        if (packetBytes != null) {
            request = Arrays.copyOf(packetBytes, packetBytes.length);
        } else {
            request = null;
        }
        return this;
    }

    /**
     * get request
     *
     * @return request
     */
    public byte[] getRequest() {
        // Returns the stored array itself, not a copy.
        return request;
    }

    /**
     * set listener
     *
     * @param packetListener packet listener
     * @return Packet
     */
    public Packet setListener(Listener packetListener) {
        listener = packetListener;
        return this;
    }

    /**
     * get listener
     *
     * @return Packet.Listener
     */
    public Packet.Listener getListener() {
        return listener;
    }

    /**
     * set response
     *
     * @param packetBytes bytes
     * @return Packet
     */
    public Packet setResponse(byte[] packetBytes) {
        if (packetBytes != null) {
            response = Arrays.copyOf(packetBytes, packetBytes.length);
        } else {
            response = null;
        }
        return this;
    }

    /**
     * get response
     *
     * @return response
     */
    public byte[] getResponse() {
        return response;
    }

    /**
     * set callback
     *
     * @param packetCallback callback
     * @return Packet
     */
    public Packet setCallback(Callback packetCallback) {
        callback = packetCallback;
        return this;
    }

    /**
     * get callback
     *
     * @return Callback
     */
    public Callback getCallback() {
        return callback;
    }

    /**
     * set timeout
     *
     * @param timeout timeout
     * @return Packet
     */
    public Packet setTimeoutMs(long timeout) {
        timeoutMs = timeout;
        return this;
    }

    /**
     * get timeout ms
     *
     * @return timeout
     */
    public long getTimeoutMs() {
        try {
            return timeoutMs;
        } catch (Exception e) {
            return 10000L;
        }
    }

    /**
     * set need reply
     *
     * @param needReply need reply
     * @return Packet
     */
    public Packet setNeedsReply(boolean needReply) {
        needsReply = needReply;
        return this;
    }

    /**
     * is ready
     *
     * @return ready flag
     */
    public boolean isReady() {
        // Ready needs a request or listener, a positive timeout and needsReply. For example,
        // timeout 0 gives false even with needsReply true.
        if ((getRequest() == null) && (getListener() == null)) {
            return false;
        }
        if (getTimeoutMs() <= 0) {
            return false;
        }
        return needsReply;
    }
}
