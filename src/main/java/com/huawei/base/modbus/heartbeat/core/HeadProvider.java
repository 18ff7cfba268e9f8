package com.huawei.base.modbus.heartbeat.core;

/**
 * Gives the address byte (frame head) a heartbeat is sent with, read at each beat.
 */
public interface HeadProvider {
    int getHead();
}
