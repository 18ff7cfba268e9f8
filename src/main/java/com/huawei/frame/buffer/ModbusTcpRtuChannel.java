/*
 * Switches at run time between Modbus TCP framing, inherited from TcpChannel, and RTU framing from
 * RtuChannel's static helpers, which receive this channel's current command. The mode is set on
 * the channel thread and read by each framing hook. Until setMode has run, the mode is null, and
 * every hook treats that as RTU.
 */
package com.huawei.frame.buffer;

import com.huawei.app.sdk.base.log.Logger;

import java.nio.ByteBuffer;

public class ModbusTcpRtuChannel extends TcpChannel {

    private ProtocolMode mode;

    public ModbusTcpRtuChannel() {
        super("Modbus Tcp&Rtu");
    }

    /**
     * Returns before the mode changes, so getMode can still show the old value until the posted
     * task runs.
     */
    public void setMode(final ProtocolMode mode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyMode(mode);
            }
        });
    }

    public ProtocolMode getMode() {
        return mode;
    }

    private void applyMode(ProtocolMode mode) {
        this.mode = mode;
        //将队列中的数据丢弃
        // At once, on this thread: posted, the discard would come after the commands sent since
        // the switch was posted and take the first of them (its answer ignored).
        discardPending();
        Logger.info("", String.format("work in mode:" + mode.toString()));
    }

    @Override
    protected byte[] parseFrame(ByteBuffer data, int start) {
        byte[] retValue = null;
        if (mode == ProtocolMode.MODBUS_TCP) {
            retValue = super.parseFrame(data, start);
        } else {
            retValue = RtuChannel.parseRtuFrame(currentCommand, data, start);
        }

        return retValue;
    }


    @Override
    protected byte[] buildFrame() {
        byte[] retValue = null;
        if (mode == ProtocolMode.MODBUS_TCP) {
            retValue = super.buildFrame();
        } else {
            retValue = RtuChannel.buildRtuFrame(currentCommand);
        }

        return retValue;

    }

    /**
     * RTU frames carry no serial number, so the counter moves only in TCP mode. In TCP mode
     * onCommandStarted advances it through this override.
     */
    @Override
    protected void advanceSerialNo() {
        if (mode == ProtocolMode.MODBUS_TCP) {
            super.advanceSerialNo();
        }
    }

    @Override
    protected void onCommandStarted() {
        if (mode == ProtocolMode.MODBUS_TCP) {
            super.onCommandStarted();
        } else {
            // rtu no need
        }
    }

    public enum ProtocolMode {
        MODBUS_RTU, MODBUS_TCP
    }

}
